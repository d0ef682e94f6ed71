/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware.adsession;

import android.view.View;

import com.iab.omid.library.mobilityware.Omid;

import java.util.ArrayList;
import java.util.List;

/** Keeps the state it is told (started, finished, loaded, impression, ad view, obstructions). */
public class AdSession {

    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private final List<View> friendlyObstructions = new ArrayList<View>();
    private View adView;
    private boolean started;
    private boolean finished;
    boolean loaded;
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

    public void finish() {
        finished = true;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (view == null) throw new IllegalArgumentException("friendly obstruction view is null");
        if (!friendlyObstructions.contains(view)) friendlyObstructions.add(view);
    }

    public View getAdView() {
        return adView;
    }

    public List<View> getFriendlyObstructions() {
        return friendlyObstructions;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isImpressionOccurred() {
        return impressionOccurred;
    }
}
