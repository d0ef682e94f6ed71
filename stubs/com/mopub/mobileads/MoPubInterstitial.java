// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** An empty or null ad unit id fails the load; any other id loads at once. */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private String keywords;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        handler.post(new Runnable() {
            public void run() {
                if (adUnitId == null || adUnitId.length() == 0) {
                    if (listener != null) listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                ready = true;
                if (listener != null) listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    /** Shows nothing: calls back shown, then dismissed, and the ad is used up. */
    public boolean show() {
        if (!ready) return false;
        ready = false;
        handler.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onInterstitialShown(MoPubInterstitial.this);
                listener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        return true;
    }
}
