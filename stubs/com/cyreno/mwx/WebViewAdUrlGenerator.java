// Stand-in for the renamed base ad SDK's request URL builder, written from this project's calls
// (CyrenoAdViewController). It writes "&nv=5.0.0", which CyrenoAdViewController rewrites.
package com.cyreno.mwx;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

public class WebViewAdUrlGenerator {

    private static final String SDK_VERSION = "5.0.0";

    private final boolean mIsStorePictureSupported;
    private String mAdUnitId;
    private String mKeywords;
    private Location mLocation;

    public WebViewAdUrlGenerator(final Context context, final boolean isStorePictureSupported) {
        mIsStorePictureSupported = isStorePictureSupported;
    }

    public WebViewAdUrlGenerator withAdUnitId(final String adUnitId) {
        mAdUnitId = adUnitId;
        return this;
    }

    public WebViewAdUrlGenerator withKeywords(final String keywords) {
        mKeywords = keywords;
        return this;
    }

    public WebViewAdUrlGenerator withLocation(final Location location) {
        mLocation = location;
        return this;
    }

    /** Builds "https://" + host and path, with the ad unit, the SDK version, keywords and location. */
    public String generateUrlString(final String serverHostname) {
        StringBuilder url = new StringBuilder("https://").append(serverHostname)
                .append("?id=").append(Uri.encode(mAdUnitId))
                .append("&nv=").append(SDK_VERSION);
        if (!TextUtils.isEmpty(mKeywords)) {
            url.append("&q=").append(Uri.encode(mKeywords));
        }
        if (mLocation != null) {
            url.append("&ll=").append(mLocation.getLatitude()).append(",").append(mLocation.getLongitude());
        }
        url.append("&sp=").append(mIsStorePictureSupported ? 1 : 0);
        return url.toString();
    }
}
