// Stand-in for the renamed base ad SDK's ad view, written from this project's calls
// (CyrenoInterstitial swaps mAdViewController; the view loads through whichever controller it holds).
package com.cyreno.mwx;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    AdViewController mAdViewController;

    public MoPubView(final Context context) {
        super(context);
        mAdViewController = new AdViewController(context, this);
    }

    public void setAdUnitId(final String adUnitId) {
        mAdViewController.setAdUnitId(adUnitId);
    }

    void setKeywords(final String keywords) {
        mAdViewController.setKeywords(keywords);
    }

    /** The stand-in never refreshes on its own. */
    public void setAutorefreshEnabled(final boolean enabled) {
    }

    void loadAd() {
        mAdViewController.loadAd();
    }

    /** Called on the main looper when the controller's load has finished. */
    void adLoaded() {
    }

    void adFailed(final MoPubErrorCode errorCode) {
    }
}
