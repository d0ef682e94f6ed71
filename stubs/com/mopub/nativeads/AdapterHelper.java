// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Builds a native ad's view: the binder's layout with the ad's texts in it (no images). */
public class AdapterHelper {

    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
        StaticNativeAd ad = (StaticNativeAd) nativeAd.getBaseNativeAd();
        setText(view, viewBinder.titleId, ad.getTitle());
        setText(view, viewBinder.textId, ad.getText());
        setText(view, viewBinder.callToActionId, ad.getCallToAction());
        return view;
    }

    private static void setText(View view, int id, String text) {
        View part = view.findViewById(id);
        if (part instanceof TextView) ((TextView) part).setText(text);
    }
}
