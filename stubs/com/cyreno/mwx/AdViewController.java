// Stand-in for the renamed base ad SDK's request controller, written from this project's calls
// (CyrenoAdViewController overrides generateAdUrl). A load builds the request URL through
// generateAdUrl; nothing is fetched.
package com.cyreno.mwx;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyreno.mraid.MraidNativeCommandHandler;

public class AdViewController {

    private static final String DEFAULT_SERVER_HOSTNAME = "ads.example/ads/adserver";

    private final Context mContext;
    private final MoPubView mMoPubView;
    private String mAdUnitId;
    private String mKeywords;

    public AdViewController(final Context context, final MoPubView view) {
        mContext = context;
        mMoPubView = view;
    }

    String generateAdUrl() {
        return new WebViewAdUrlGenerator(mContext, MraidNativeCommandHandler.isStorePictureSupported(mContext))
                .withAdUnitId(getAdUnitId())
                .withKeywords(getKeywords())
                .withLocation(getLocation())
                .generateUrlString(DEFAULT_SERVER_HOSTNAME);
    }

    /**
     * Builds the request URL and calls the view back on the main looper: loaded, or failed when
     * there is no ad unit id.
     */
    void loadAd() {
        final boolean missingAdUnitId = TextUtils.isEmpty(mAdUnitId);
        if (!missingAdUnitId) {
            generateAdUrl();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (missingAdUnitId) {
                    mMoPubView.adFailed(MoPubErrorCode.MISSING_AD_UNIT_ID);
                } else {
                    mMoPubView.adLoaded();
                }
            }
        });
    }

    String getAdUnitId() {
        return mAdUnitId;
    }

    void setAdUnitId(final String adUnitId) {
        mAdUnitId = adUnitId;
    }

    String getKeywords() {
        return mKeywords;
    }

    void setKeywords(final String keywords) {
        mKeywords = keywords;
    }

    /** The stand-in reads no location. */
    Location getLocation() {
        return null;
    }
}
