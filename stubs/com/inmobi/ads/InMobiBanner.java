/* Stand-in for the InMobi SDK (com.inmobi), written from this project's calls. */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

/**
 * An empty banner View. load() reports loaded on the main looper, or failed when the placement id
 * is not a positive number; nothing is reported once the listener is cleared.
 */
public class InMobiBanner extends RelativeLayout {

    private final long placementId;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (placementId <= 0) {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("invalid placement id " + placementId));
                } else {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }
}
