// Stand-in for the renamed base ad SDK's ad positioning, written from this project's
// ClientPositioningSource, which nothing in the project reaches. A positioning holds no positions here.
package com.cyreno.nativeads;

class MoPubNativeAdPositioning {

    public static class MoPubClientPositioning {
    }

    static MoPubClientPositioning clone(final MoPubClientPositioning positioning) {
        return new MoPubClientPositioning();
    }
}
