/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads at once on the main looper: an empty or null placement id fails through onError. show()
 * reports the impression, the completed video and the close, and uses the ad up.
 */
public class RewardedVideoAd implements Ad {

    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener adListener;
        final String bid;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener adListener, String bid) {
            this.adListener = adListener;
            this.bid = bid;
        }
    }

    public class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener adListener;
        private String bid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(adListener, bid);
        }
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    /**
     * The config's bid is never read in this stub, so a load with a bid acts as a plain load.
     */
    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.adListener;
        loaded = false;
        handler.post(new Runnable() {
            public void run() {
                if (placementId == null || placementId.length() == 0) {
                    if (listener != null) listener.onError(RewardedVideoAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty placement id"));
                    return;
                }
                loaded = true;
                if (listener != null) listener.onAdLoaded(RewardedVideoAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        // This stub plays no video: on the next main-looper pass it fires impression, completion
        // and close in a row, with no UI, unlike the SDK's full-screen player.
        handler.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                listener.onLoggingImpression(RewardedVideoAd.this);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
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
