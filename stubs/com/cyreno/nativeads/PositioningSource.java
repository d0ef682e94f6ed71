// Stand-in for the renamed base ad SDK's ad positioning source, written from this project's
// ClientPositioningSource, which nothing in the project reaches.
package com.cyreno.nativeads;

interface PositioningSource {

    interface PositioningListener {
        void onLoad(MoPubNativeAdPositioning.MoPubClientPositioning positioning);
    }

    void loadPositions(String adUnitId, PositioningListener listener);
}
