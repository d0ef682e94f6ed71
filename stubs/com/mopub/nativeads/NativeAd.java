// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {

    public interface MoPubNativeEventListener {
        void onImpression(View view);
        void onClick(View view);
    }

    private final MoPubStaticNativeAdRenderer renderer;
    private final BaseNativeAd baseNativeAd;

    NativeAd(MoPubStaticNativeAdRenderer renderer, BaseNativeAd baseNativeAd) {
        this.renderer = renderer;
        this.baseNativeAd = baseNativeAd;
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public MoPubStaticNativeAdRenderer getMoPubAdRenderer() {
        return renderer;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        baseNativeAd.eventListener = listener;
    }
}
