// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

import android.view.View;

/** Impressions and clicks go straight to the event listener set on the NativeAd. */
public abstract class BaseNativeAd {

    NativeAd.MoPubNativeEventListener eventListener;

    public void recordImpression(View view) {
        if (eventListener != null) eventListener.onImpression(view);
    }

    public void handleClick(View view) {
        if (eventListener != null) eventListener.onClick(view);
    }
}
