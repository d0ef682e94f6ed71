// Stand-in for the renamed base ad SDK's native ad loader, written from this project's calls
// (MWMWXNativeAdapter). A request calls back on the main looper with an ad whose texts are built
// from the ad unit id and server host of the request. Nothing is fetched.
package com.cyreno.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);
        void onNativeFail(NativeErrorCode errorCode);
    }

    private final String mAdUnitId;
    private final MoPubNativeNetworkListener mListener;
    private MoPubStaticNativeAdRenderer mRenderer;

    public MoPubNative(final Context context, final String adUnitId, final MoPubNativeNetworkListener listener) {
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public void registerAdRenderer(final MoPubStaticNativeAdRenderer renderer) {
        mRenderer = renderer;
    }

    /** Requests one ad from the given "host/ads/adserver"; fails when there is no ad unit id. */
    public void makeMBWRequest(final RequestParameters requestParameters, final String serverHostname, final String cyrenoId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mAdUnitId)) {
                    mListener.onNativeFail(NativeErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                mListener.onNativeLoad(new NativeAd(new MBWStaticNativeAd(mAdUnitId, serverHostname,
                        requestParameters), mRenderer));
            }
        });
    }

    /** Only the text assets that were asked for are filled in. */
    static class MBWStaticNativeAd extends StaticNativeAd {
        MBWStaticNativeAd(final String adUnitId, final String serverHostname, final RequestParameters requestParameters) {
            super(requestParameters.wants(RequestParameters.NativeAdAsset.TITLE) ? "Ad " + adUnitId : null,
                    requestParameters.wants(RequestParameters.NativeAdAsset.TEXT) ? "Native ad " + adUnitId + " from " + serverHostname : null,
                    requestParameters.wants(RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT) ? "Open " + adUnitId : null);
        }
    }
}
