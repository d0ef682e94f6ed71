// Stand-in for the Google Mobile Ads SDK, written from this project's calls only (no networking, no ads served).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** An empty or null ad unit id fails the load; any other id loads at once. */
public class RewardedAd {

    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adUnitId == null || adUnitId.length() == 0) {
                    loadCallback.onAdFailedToLoad(new LoadAdError("no ad unit id"));
                } else {
                    loadCallback.onAdLoaded(new RewardedAd(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows nothing: on a finishing activity the show fails; otherwise calls back shown, the reward, then dismissed. */
    public void show(final Activity activity, final OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (activity.isFinishing()) {
                    if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError("the activity is finishing"));
                    return;
                }
                if (callback != null) callback.onAdShowedFullScreenContent();
                if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem() { });
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
