// Stand-in for the renamed base ad SDK's static native renderer, written from this project's calls
// (MWMWXNativeAdapter, through AdapterHelper). It inflates the binder's layout and sets the texts.
package com.cyreno.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer {

    private final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    View createAdView(final Context context, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    void renderAdView(final View view, final BaseNativeAd ad) {
        StaticNativeAd staticNativeAd = (StaticNativeAd) ad;
        setText(view, mViewBinder.titleId, staticNativeAd.getTitle());
        setText(view, mViewBinder.textId, staticNativeAd.getText());
        setText(view, mViewBinder.callToActionId, staticNativeAd.getCallToAction());
    }

    private static void setText(final View view, final int id, final String text) {
        View textView = view.findViewById(id);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(text);
        }
    }
}
