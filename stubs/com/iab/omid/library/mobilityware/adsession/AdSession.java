/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import com.iab.omid.library.mobilityware.Omid;

/** Keeps the state it is told (started, impression, ad view). */
public class AdSession {

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private View adView;
    private boolean started;
    boolean impressionOccurred;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) throw new IllegalStateException("OM SDK is not activated");
        if (configuration == null || context == null) throw new IllegalArgumentException("ad session needs a configuration and a context");
        return new AdSession(configuration, context);
    }

    public void registerAdView(View adView) {
        this.adView = adView;
    }

    public void start() {
        started = true;
    }

    /**
     * Empty here, while the OM SDK's finish ends the session and its measurement; start likewise
     * only sets a flag.
     */
    public void finish() {
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (view == null) throw new IllegalArgumentException("friendly obstruction view is null");
    }

    public View getAdView() {
        return adView;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isImpressionOccurred() {
        return impressionOccurred;
    }
}
