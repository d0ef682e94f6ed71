// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A request fails for an empty or null ad unit id; otherwise it gets an ad whose texts are made
 * from the ad unit id, a count of the ads made so far and the request's keywords.
 */
public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);
        void onNativeFail(NativeErrorCode errorCode);
    }

    private static int adsMade;

    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest(final RequestParameters requestParameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adUnitId == null || adUnitId.length() == 0) {
                    listener.onNativeFail(NativeErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                String keywords = requestParameters == null ? null : requestParameters.keywords;
                listener.onNativeLoad(new NativeAd(renderer, new TextAd(adUnitId, ++adsMade, keywords)));
            }
        });
    }

    private static class TextAd extends StaticNativeAd {
        TextAd(String adUnitId, int number, String keywords) {
            setTitle("Ad " + number + " of " + adUnitId);
            setText(keywords == null || keywords.length() == 0 ? "Native ad from " + adUnitId : "Native ad from " + adUnitId + " for " + keywords);
            setCallToAction("Open ad " + number);
        }
    }
}
