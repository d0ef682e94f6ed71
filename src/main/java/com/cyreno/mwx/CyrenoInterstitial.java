/*
 * Builds an interstitial whose view is a CyrenoInterstitialView, so ad requests go through
 * CyrenoAdViewController with the given hostname and id, and autorefresh is turned off.
 */
package com.cyreno.mwx;

import android.app.Activity;
import android.content.Context;

/**
 * MoPubInterstitial extension that injects a custom MoPubInterstitialView
 *
 */
public final class CyrenoInterstitial extends MoPubInterstitial {

    private static final String DEFAULT_SERVER_HOSTNAME = "mwx.cyreno.com";

    private CyrenoInterstitialView moPubInterstitialView;

    public CyrenoInterstitial(Activity activity, String adUnitId, String serverHostname, String cyrenoId) {
        super(activity, adUnitId);

        // Override MoPubInterstitial.MoPubInterstitialView with the new one
        moPubInterstitialView = new CyrenoInterstitialView(activity, serverHostname, cyrenoId);
        moPubInterstitialView.setAdUnitId(adUnitId);
        // The view gets the ad unit id before it is handed to the superclass.
        super.setInterstitialView(moPubInterstitialView);
    }

    /**
     * Same value that CyrenoAdViewController writes into the nv parameter for cyreno.com hosts.
     */
    public String getBuildVersion() {
        return "6.0.0.32";
    }

    public final class CyrenoInterstitialView extends MoPubInterstitialView {

        private Context context;

        public CyrenoInterstitialView(Context context, String serverHostname, String cyrenoId) {
            super(context);
            // Set after super(context) returns, so mAdViewController holds this hostname-aware
            // controller.
            mAdViewController = new CyrenoAdViewController(context, this, serverHostname, cyrenoId);
            this.context = context;
            // autorefresh is disabled
            super.setAutorefreshEnabled(false);
        }

    }

}
