// Stand-in for the renamed base ad SDK's native ad base, written from this project's calls
// (ACNativeAdRequest, CustomEventNative).
package com.cyreno.nativeads;

import android.view.View;

public abstract class BaseNativeAd {

    NativeAd.MoPubNativeEventListener mEventListener;

    public void recordImpression(final View view) {
        if (mEventListener != null) {
            mEventListener.onImpression(view);
        }
    }

    public void handleClick(final View view) {
        if (mEventListener != null) {
            mEventListener.onClick(view);
        }
    }
}
