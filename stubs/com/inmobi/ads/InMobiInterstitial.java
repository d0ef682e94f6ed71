/* Stand-in for the InMobi SDK (com.inmobi), written from this project's calls. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import org.json.JSONObject;

/**
 * load() reports loaded on the main looper, or failed when the placement id is not a positive
 * number. show() reports dismissed, and uses the ad up. The ad carries no price
 * and no creative id.
 */
public class InMobiInterstitial {

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        ready = false;
        handler.post(new Runnable() {
            public void run() {
                if (placementId <= 0) {
                    if (listener != null) listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("invalid placement id " + placementId));
                    return;
                }
                ready = true;
                if (listener != null) listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        final boolean wasReady = ready;
        ready = false;
        handler.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (!wasReady) {
                    listener.onAdDisplayFailed(InMobiInterstitial.this);
                    return;
                }
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    public String getCreativeId() {
        return null;
    }

    public JSONObject getAdMetaInfo() {
        return new JSONObject();
    }
}
