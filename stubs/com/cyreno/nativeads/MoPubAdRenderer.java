// Stand-in for the renamed base ad SDK's native renderer type, written from this project's calls
// (MoPubNative.registerAdRenderer, NativeAd.getMoPubAdRenderer).
package com.cyreno.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface MoPubAdRenderer {
    View createAdView(Context context, ViewGroup parent);
    void renderAdView(View view, BaseNativeAd ad);
}
