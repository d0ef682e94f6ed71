/*
 * Base for native ad adapters: a subclass loads an ad from the given local and server extras, then
 * reports through the listener either a loaded BaseNativeAd or a NativeErrorCode.
 */
package com.cyreno.nativeads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventNative {

    protected abstract void loadNativeAd(final Context context,
                                         final CustomEventNativeListener customEventNativeListener,
                                         final Map<String, Object> localExtras,
                                         final Map<String, String> serverExtras);

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(final BaseNativeAd nativeAd);

        void onNativeAdFailed(final NativeErrorCode errorCode);
    }
}
