/*
 * Serves a fixed client-side ad positioning, ignoring the ad unit ID, and always delivers it to
 * the listener asynchronously.
 */
package com.cyreno.nativeads;

import android.os.Handler;

class ClientPositioningSource implements PositioningSource {
    private final Handler mHandler;
    private final MoPubNativeAdPositioning.MoPubClientPositioning mPositioning;

    ClientPositioningSource(final MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
        // The no-argument Handler binds to the constructing thread's Looper, so listener callbacks
        // run on that thread.
        mHandler = new Handler();
        mPositioning = MoPubNativeAdPositioning.clone(positioning);
    }

    @Override
    public void loadPositions(final String adUnitId, final PositioningListener listener) {
        // Posting means onLoad never runs before loadPositions returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoad(mPositioning);
            }
        });
    }
}
