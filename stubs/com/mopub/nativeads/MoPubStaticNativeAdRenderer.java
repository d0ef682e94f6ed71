// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
