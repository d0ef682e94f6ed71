// Stand-in for the renamed base ad SDK's native ad, written from this project's calls
// (MWMWXNativeAdapter, ACNativeAdRequest).
package com.cyreno.nativeads;

import android.view.View;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);
        void onClick(View view);
    }

    private final BaseNativeAd mBaseNativeAd;
    private final MoPubStaticNativeAdRenderer mRenderer;

    NativeAd(final BaseNativeAd baseNativeAd, final MoPubStaticNativeAdRenderer renderer) {
        mBaseNativeAd = baseNativeAd;
        mRenderer = renderer;
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }

    public MoPubStaticNativeAdRenderer getMoPubAdRenderer() {
        return mRenderer;
    }

    /** The listener hears the ad's impression and clicks. */
    public void setMoPubNativeEventListener(final MoPubNativeEventListener listener) {
        mBaseNativeAd.mEventListener = listener;
    }
}
