// Stand-in for the renamed base ad SDK's interstitial, written from this project's calls
// (MWMWXAdapter, CyrenoInterstitial). load() goes through the interstitial view's ad view
// controller (generateAdUrl); callbacks come on the main looper. Nothing is fetched or drawn.
package com.cyreno.mwx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads through the inner view's ad view controller, which reports back through adLoaded or
 * adFailed; mReady is set on load success and cleared when load starts or show succeeds.
 */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    MoPubInterstitialView mInterstitialView;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public MoPubInterstitial(final Activity activity, final String adUnitId) {
        mInterstitialView = new MoPubInterstitialView(activity);
        mInterstitialView.setAdUnitId(adUnitId);
    }

    void setInterstitialView(final MoPubInterstitialView interstitialView) {
        mInterstitialView = interstitialView;
    }

    public void setInterstitialAdListener(final InterstitialAdListener listener) {
        mListener = listener;
    }

    public void setKeywords(final String keywords) {
        mInterstitialView.setKeywords(keywords);
    }

    public void load() {
        mReady = false;
        mInterstitialView.loadAd();
    }

    public boolean isReady() {
        return mReady;
    }

    /** Calls back shown, then dismissed, on the main looper; false when no ad is loaded. */
    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        // Dismissal is posted right after shown, with nothing drawn; the real SDK reports it only
        // when the user closes the ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public class MoPubInterstitialView extends MoPubView {

        public MoPubInterstitialView(final Context context) {
            super(context);
            setAutorefreshEnabled(false);
        }

        @Override
        void adLoaded() {
            mReady = true;
            if (mListener != null) {
                mListener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        }

        @Override
        void adFailed(final MoPubErrorCode errorCode) {
            if (mListener != null) {
                mListener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
            }
        }
    }
}
