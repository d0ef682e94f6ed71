/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * An empty banner View. loadAd reports loaded on the main looper, or onError for an empty or
 * null placement id; nothing is reported once the view is destroyed.
 */
public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public class AdViewLoadConfig {
        final AdListener adListener;

        AdViewLoadConfig(AdListener adListener) {
            this.adListener = adListener;
        }
    }

    public class AdViewLoadConfigBuilder {
        private AdListener adListener;

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(adListener);
        }
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        final AdListener listener = config.adListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed || listener == null) return;
                if (placementId == null || placementId.length() == 0) {
                    listener.onError(AdView.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty placement id"));
                } else {
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
