/* Stand-in for the Unity Ads SDK (com.unity3d.services.banners), written from this project's calls. */
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * An empty banner View. load() reports loaded on the main looper, or failed for an empty or null
 * placement id; nothing is reported once the view is destroyed or its listener cleared.
 */
public class BannerView extends RelativeLayout {

    public interface IListener {
        void onBannerLoaded(BannerView bannerView);
        void onBannerClick(BannerView bannerView);
        void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo);
        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed || listener == null) return;
                if (placementId == null || placementId.length() == 0) {
                    listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo());
                } else {
                    listener.onBannerLoaded(BannerView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
