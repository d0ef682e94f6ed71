// Stand-in for the renamed base ad SDK's rewarded videos, written from this project's calls
// (MWMWXAdapter). One listener for all ad units; callbacks come on the main looper.
// Nothing is fetched or played.
package com.cyreno.mwx;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyreno.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {

    private static MoPubRewardedVideoListener sListener;
    private static final Set<String> sLoadedAdUnitIds = new HashSet<>();

    public static void setRewardedVideoListener(final MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /** Loads for the ad unit from the given "host/ads/adserver"; fails when there is no ad unit id. */
    public static void loadRewardedVideo(final String adUnitId, final String serverHostname, final String cyrenoId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (sListener != null) {
                        sListener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    }
                    return;
                }
                sLoadedAdUnitIds.add(adUnitId);
                if (sListener != null) {
                    sListener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(final String adUnitId) {
        return sLoadedAdUnitIds.contains(adUnitId);
    }

    /** Calls back started, completed with its reward, then closed. */
    public static void showRewardedVideo(final String adUnitId) {
        if (!sLoadedAdUnitIds.remove(adUnitId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onRewardedVideoStarted(adUnitId);
                    sListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
                    sListener.onRewardedVideoClosed(adUnitId);
                }
            }
        });
    }
}
