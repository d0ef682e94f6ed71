// Stand-in for the renamed base ad SDK's ad view helper, written from this project's calls
// (ACNativeAdRequest.getViewForDisplay).
package com.cyreno.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {

    private final Context mContext;

    /** The ad positions in a list (start, interval) do not matter for a single ad view. */
    public AdapterHelper(final Context context, final int start, final int interval) {
        mContext = context;
    }

    /** Builds the view of the ad (or fills convertView) through the binder's layout and ids. */
    public View getAdView(final View convertView, final ViewGroup parent, final NativeAd nativeAd, final ViewBinder viewBinder) {
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);
        View view = (convertView != null) ? convertView : renderer.createAdView(mContext, parent);
        renderer.renderAdView(view, nativeAd.getBaseNativeAd());
        return view;
    }
}
