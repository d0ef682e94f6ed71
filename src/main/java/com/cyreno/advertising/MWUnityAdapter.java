/*
 * Unity Ads adapter that plugs interstitial, rewarded and banner placements into the shared
 * ad-network framework. Start, readiness and display state are static, so every Unity instance
 * shares one SDK start, one fetched flag and one displaying flag. The zones map lets SDK
 * callbacks, which reach whichever instance initialized the SDK, be forwarded to the instance that
 * owns the placement. A full-screen ad flows through adapterInit, then request (which starts the
 * SDK on first use and rechecks readiness with a delayed task), then display, then
 * onUnityAdsFinish. Banners flow through getBanner, onBannerLoaded, getBannerView and finally
 * clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsListener, IUnityAdsShowListener, BannerView.IListener {

    /**
     * Shared by all Unity zones: started guards the single SDK initialize, fetched turns true on
     * the first ready callback for any zone, and displaying blocks readiness while any Unity
     * full-screen ad is showing.
     */
    private static boolean started, fetched, displaying;
    /**
     * Maps each configured zone id to its adapter so that callbacks for another zone can be routed
     * to the right instance.
     */
    private static HashMap<String, MWUnityAdapter> zones = new HashMap<String, MWUnityAdapter>();
    /**
     * bannerView holds a banner that is loading, or loaded but not yet handed out; displayView is
     * the one handed to the caller, which clearBanner later destroys.
     */
    private BannerView bannerView, displayView;
    private int bannerErrors;
    /**
     * True only while a request made before the SDK had started waits on its 30-second timer, so
     * the first ready callback can shorten that wait.
     */
    private boolean requestWaiting;
    private static boolean noLoad;

    /**
     * Delayed readiness check that reports success if an ad is ready when it runs and an error
     * otherwise; it first removes any other pending copy of itself.
     */
    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            log("requestTask");
            try {controller.getHandler().removeCallbacks(requestTask);} catch (Throwable ignored) {}
            if (isAdReady()) {
                requestSuccess();
            } else {
                requestError();
            }
        }
    };

    @Override
    public void adapterInit(JSONObject jPlacement) {
        netName = "Unity";
        tdPlacementID = zoneID;
        try {
            if (jPlacement.getInt("noload") == 1) {
                noLoad = true;
            }
        } catch (Throwable ignored) {}

        // Unity always runs without explicit loads, whatever the config says
        noLoad = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            unusable = true;
            return;
        }

        if (!UnityAds.isSupported()) {
            unusable = true;
            log("Unity ads not supported on device");
            return;
        }

        // A mismatch is only logged as a config error; the adapter still registers and stays
        // usable.
        if (!getSDKVersion().equals("3.7.5")) {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch:" + getSDKVersion());
        }

        // A missing or empty zone id makes the adapter unusable, because every show, readiness
        // check and banner uses it.
        if (zoneID != null && zoneID.length() > 0) {
            zones.put(zoneID, this);
            log("zoneID=" + zoneID);
            checkUnity();
        } else {
            controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
            unusable = true;
        }
    }

    @Override
    public String getSDKVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public void revokeConsent() {
        MetaData metaData = new MetaData(activity);
        // Consent is withdrawn through SDK metadata: GDPR consent for subjects under GDPR, and
        // privacy consent only when the privacy string is exactly 1YYN; any other string leaves
        // privacy consent untouched.
        if (controller.subjectToGDPR) {
            metaData.set("gdpr.consent", false);
            metaData.commit();
        }

        String privacyStr = controller.getCCPAPrivacyString();
        if (privacyStr != null && privacyStr.length() == 4 && privacyStr.equals("1YYN")) {
            metaData.set("privacy.consent", false);
            metaData.commit();
        }
    }

    @Override
    public boolean startNet() {
        // Returning false under Unity bidding leaves this network to the bidding path. With noLoad
        // set, full-screen zones defer the SDK start to their first request, while banner zones
        // start it here.
        if (controller.unityBidding) {
            return false;
        }
        if (banners || !noLoad) {
            realStartNet();
        }
        return true;
    }

    private void realStartNet() {
        // Only the first caller initializes the SDK, and that instance becomes the listener for
        // every zone, which is why callbacks are forwarded through zones.
        if (!started) {
            started = true;
            // GDPR consent is only ever set to true here; in every other case, including GDPR
            // without consent, the privacy string decides, and strings other than 1YYN and 1YNN
            // set nothing.
            if (controller.subjectToGDPR && controller.consentObtained) {
                MetaData meta = new MetaData(activity);
                meta.set("gdpr.consent", true);
                meta.commit();
            } else {
                String privacyStr = controller.getCCPAPrivacyString();
                if (privacyStr != null && privacyStr.length() == 4) {
                    MetaData metaData = new MetaData(activity);
                    if (privacyStr.equals("1YYN")) {
                        metaData.set("privacy.consent", false);
                        metaData.commit();
                    } else if (privacyStr.equals("1YNN")) {
                        metaData.set("privacy.consent", true);
                        metaData.commit();
                    }
                }
            }
            // Test mode is off in both calls; the last argument turns on per-placement loading
            // only when explicit loads are used.
            if (noLoad) {
                UnityAds.initialize(activity, netID, this, false, false);
            } else {
                UnityAds.initialize(activity, netID, this, false, true);
            }
        }
    }

    @Override
    public boolean request() {
        requestWaiting = false;
        // Captured before realStartNet so that the wait below can tell whether this call is the
        // one that just started the SDK.
        boolean started = MWUnityAdapter.started;
        if (noLoad) {
            realStartNet();
        }
        if (isAdReady()) {
            requestSuccess();
            return true;
        }
        try {
            if (!noLoad) {
                UnityAds.load(zoneID);
                return true;
            } else if (!fetched) {
                // A freshly started SDK gets 30 seconds, which onUnityAdsReady may cut short; an
                // SDK that was already started is rechecked after 5 seconds. In both cases
                // requestTask reports the outcome and true means the result is still pending. Once
                // fetched is true and no ad is ready, false is returned at once.
                if (!started) {
                    requestWaiting = true;
                    controller.getHandler().postDelayed(requestTask, 30000);
                } else {
                    controller.getHandler().postDelayed(requestTask, 5000);
                }
                return true;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isAdReady() {
        // Readiness needs a ready callback for some zone, no Unity ad on screen, and the SDK
        // reporting this zone ready; an SDK exception counts as not ready.
        if (!fetched) {
            return false;
        }
        if (displaying) {
            return false;
        }
        try {
            return UnityAds.isReady(zoneID);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean display() {
        if (!isAdReady()) {
            return false;
        }
        // Set before the show so that isAdReady refuses further shows until onUnityAdsFinish
        // clears it.
        displaying = true;
        if (!rewarded) {
            controller.silenceForDSP(netName, null);
        }
        controller.setNoStartStop();
        UnityAds.show(activity, zoneID, this);
        return true;
    }

    @Override
    public void onUnityAdsReady(final String zoneId) {
        // Callbacks for another zone are forwarded to that zone's adapter; a zone missing from the
        // map falls through and is handled as this instance's own.
        if (zones.size() > 0 && !zoneId.equals(zoneID)) {
            MWUnityAdapter adapter = zones.get(zoneId);
            if (adapter != null) {
                adapter.onUnityAdsReady(zoneId);
                return;
            }
        }
        log("onUnityAdsReady");
        fetched = true;
        // Example: a first request posts requestTask at 30 s; if the SDK reports ready after 4 s,
        // the task is reposted at 100 ms, so the result arrives after about 4.1 s instead of 30 s.
        if (requestWaiting) {
            try {controller.getHandler().removeCallbacks(requestTask);} catch (Throwable ignored) {}
            try {
                requestWaiting = false;
                controller.getHandler().postDelayed(requestTask, 100);
            } catch (Throwable ignored) {}
        }
        // With explicit loads, a ready callback that arrives during a request completes that
        // request directly.
        if (requestInProgress && !noLoad) {
            requestSuccess();
        }
    }

    @Override
    public void onUnityAdsStart(String zoneId) {
    }

    @Override
    public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
        if (zones.size() > 0 && !zoneId.equals(zoneID)) {
            MWUnityAdapter adapter = zones.get(zoneId);
            if (adapter != null) {
                adapter.onUnityAdsFinish(zoneId, result);
                return;
            }
        }
        // Clears the shared display flag and then reports dismissal; a reward follows only for
        // rewarded zones whose ad finished as COMPLETED, so skipped or errored views earn none.
        displaying = false;
        adDismissed();
        if (rewarded && result == UnityAds.FinishState.COMPLETED) {
            adRewarded();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError err, String msg) {
        try {
            log("onUnityAdsError: error=" + err.toString() + " message=" + msg);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message){}

    @Override
    public void onUnityAdsShowStart(String placementId){}

    @Override
    public void onUnityAdsShowClick(String placementId){
        reportClick();
    }

    @Override
    public void onUnityAdsShowComplete(String iPlacementId, UnityAds.UnityAdsShowCompletionState iState){
        log("onUnityAdsShowComplete");
    }

    private int dpToPx(int dp)
    {
        // The result is truncated toward zero: at density 2.625, 50 dp gives 131.25 and is stored
        // as 131 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public BannerView getBannerView() {
        // Hands the loaded banner to the caller and clears bannerView, so each banner shown comes
        // from its own getBanner load.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity act) {
        requestStartTime = System.currentTimeMillis();
        LinearLayout.LayoutParams layoutParams;
        // The layout box is 728x90 dp on tablets and 320x50 dp otherwise, centered horizontally;
        // the banner itself asks the SDK for a size fitted to the activity.
        if (controller.isTablet()) {
            layoutParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
        } else {
            layoutParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        bannerView = new BannerView(act, zoneID, UnityBannerSize.getDynamicSize(act));
        bannerView.setLayoutParams(layoutParams);
        bannerView.setListener(this);
        bannerView.load();
        return true;
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            // Does nothing when no banner is displayed, so the display event is logged once per
            // banner; if an exception occurs, the reference is still dropped.
            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null) {
                    parent.removeView(displayView);
                }
                displayView.setListener(null);
                displayView.destroy();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            displayView = null;
        }

    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public void onBannerLoaded(BannerView bannerView){
        log("onBannerLoaded");
        // Response time is measured from the most recent getBanner call.
        responseTime = System.currentTimeMillis() - requestStartTime;
        if (activeTier != null) {
            activeTier.bannerLoaded(this);
        }
    }

    @Override
    public void onBannerClick(BannerView bannerView){
        clicked = true;
        controller.setNoStartStop();
    }

    @Override
    public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo){
        try {
            log("onBannerFailed");
            responseTime = System.currentTimeMillis() - requestStartTime;
            // Failures accumulate over the adapter's life and nothing in this class resets them:
            // with attempts set to 3, the fourth failure disables the adapter. The tier is told of
            // the failure either way.
            bannerErrors += 1;
            if (bannerErrors > attempts) {
                disableAdapter();
            }
            if (activeTier != null) {
                activeTier.bannerLoadFailed(this);
            }
        } catch (Throwable t) {
            log("onBannerFailed catch");
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerLeftApplication(BannerView bannerView){
        log("onBannerLeftApplication");
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }
}
