// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowEvent;

/** A banner is an empty view; an empty or null location fails the cache. */
public class ChartboostBanner extends FrameLayout {

    private final String location;
    private final BannerSize size;
    private ChartboostBannerListener listener;
    private boolean refreshes = true;

    public ChartboostBanner(Context context, String location, BannerSize size, ChartboostBannerListener listener) {
        super(context);
        this.location = location;
        this.size = size;
        this.listener = listener;
    }

    public void setAutomaticallyRefreshesContent(boolean refreshes) {
        this.refreshes = refreshes;
    }

    public void setListener(ChartboostBannerListener listener) {
        this.listener = listener;
    }

    public void cache() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (location == null || location.length() == 0) {
                    listener.onAdCached(new ChartboostCacheEvent(), new ChartboostCacheError(ChartboostCacheError.Code.NO_LOCATION));
                } else {
                    listener.onAdCached(new ChartboostCacheEvent(), null);
                }
            }
        });
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.onAdShown(new ChartboostShowEvent(), null);
            }
        });
    }

    /** Stops the banner: no more callbacks reach the listener. */
    public void detachBanner() {
        listener = null;
    }
}
