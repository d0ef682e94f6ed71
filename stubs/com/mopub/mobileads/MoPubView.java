// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A banner is an empty view; an empty or null ad unit id fails the load. */
public class MoPubView extends FrameLayout {

    public enum MoPubAdSize { HEIGHT_50, HEIGHT_90 }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private boolean autorefreshEnabled = true;
    private MoPubAdSize adSize;
    private String keywords;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Stored only; unlike MoPub, this banner never reloads on a timer.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        autorefreshEnabled = enabled;
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (adUnitId == null || adUnitId.length() == 0) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                } else {
                    listener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    /**
     * Only drops the listener, so a load still pending reports nothing; MoPub's destroy also frees
     * the banner's ad.
     */
    public void destroy() {
        listener = null;
    }
}
