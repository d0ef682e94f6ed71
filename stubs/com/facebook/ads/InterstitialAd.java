/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads at once on the main looper: an empty or null placement id fails through onError. show()
 * reports displayed, the impression and dismissed, and uses the ad up.
 */
public class InterstitialAd implements Ad {

    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public class InterstitialLoadAdConfig {
        final InterstitialAdListener adListener;
        final String bid;

        InterstitialLoadAdConfig(InterstitialAdListener adListener, String bid) {
            this.adListener = adListener;
            this.bid = bid;
        }
    }

    public class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener adListener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(adListener, bid);
        }
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.adListener;
        loaded = false;
        handler.post(new Runnable() {
            public void run() {
                if (placementId == null || placementId.length() == 0) {
                    if (listener != null) listener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty placement id"));
                    return;
                }
                loaded = true;
                if (listener != null) listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** The stand-in's ads do not expire. */
    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        handler.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onLoggingImpression(InterstitialAd.this);
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    /** Frees the ad: it reports nothing more and cannot be shown. */
    public void destroy() {
        listener = null;
        loaded = false;
    }
}
