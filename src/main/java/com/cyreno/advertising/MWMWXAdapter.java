/*
 * Connects the ad-net controller to an interstitial and rewarded-video SDK, with host failover.
 * adapterInit reads the hosts and the FAN bidding settings from config, and startNet starts the
 * SDK once for all instances through the static flags. request clears the previous response state,
 * then loads either a rewarded video or an interstitial whose keywords carry slot, bid, privacy,
 * token and storage values. The SDK callbacks fill info and report success, errors, clicks,
 * dismissal and reward to the base class. Load failures take the next alternate host and retry
 * while the request is under 15 seconds old.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.cyreno.common.MoPub;
import com.cyreno.common.MoPubReward;
import com.cyreno.common.SdkConfiguration;
import com.cyreno.common.SdkInitializationListener;
import com.cyreno.common.privacy.PersonalInfoManager;
import com.cyreno.mwx.MoPubErrorCode;
import com.cyreno.mwx.MoPubInterstitial;
import com.cyreno.mwx.MoPubRewardedVideoListener;
import com.cyreno.mwx.MoPubRewardedVideos;
import com.cyreno.mwx.CyrenoInterstitial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWMWXAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener {

    /**
     * Static, so every instance shares it; it is set before SDK initialization finishes, which
     * lets request tell "started but not ready" apart from "never started".
     */
    protected static boolean initialized;
    /**
     * Set only by the initialization callback, and only after the consent step succeeds.
     */
    protected static boolean sdkReady;
    /**
     * Reused across interstitial requests; it is rebuilt only after a host switch sets it to null.
     */
    private CyrenoInterstitial ad;
    private boolean rewardDismissed;
    /**
     * True when the configured primary host already ends in the path, so the interstitial
     * constructor uses it as is instead of appending the path again.
     */
    private boolean hasSuffix;
    private String primaryHost;
    /**
     * Consumed from the front: each failover removes the host it switches to, so every host is
     * tried at most once per init.
     */
    private ArrayList<String> alternateHosts;
    /**
     * Works as a 0/1 flag that decides whether token and placement keywords are sent.
     */
    private int sendFBToken;
    private String appID;
    private String appSignature;
    /**
     * Response details for the last successful load; request clears it, so price and event info
     * fall back to base behaviour until a new load arrives.
     */
    private MWMoPubAdInfo info;
    private long consentTime;
    private boolean displaying;
    /**
     * Records that completion came before close, so the reward is delivered after the dismissal.
     */
    private boolean needReward;

    /**
     * A missing key leaves alternateHosts null. If reading an entry throws, the list keeps the
     * hosts read before it.
     */
    private void processAltHosts(JSONObject adNet) {
        JSONArray altHosts = null;
        alternateHosts = null;
        try {
            altHosts = adNet.getJSONArray("alternatehosts");
        }
        catch (Throwable ignored) {
        }
        if (altHosts != null) {
            alternateHosts = new ArrayList<>();
            String host;

            try {
                for (int i = 0; i < altHosts.length(); i++) {
                    host = altHosts.getString(i);
                    if (host != null) {
                        alternateHosts.add(host);
                    }
                }
            }
            catch (Throwable ignored) {
            }
        }
    }


    @Override
    public void adapterInit(JSONObject adNet) {
        netName = "MWX";

        tdPlacementID = netID;

        // A wrong length is logged but does not stop init.
        if (netID.length() != 36) {
            // may be ok, but check
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }
        hasSuffix = false;
        try {
            primaryHost = adNet.getString("primaryhost");
        }
        catch (Throwable ignored) {
            primaryHost = null;
        }
        // Without a primary host, init stops here, so the FAN settings, alternate hosts and the
        // checkUnity call are all skipped.
        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            return;
        }
        else if (primaryHost.toLowerCase().contains("/ads/adserver")) {
                controller.logConfigError("Source=" + sourceName + ", primaryhost should not contain /ads/adserver");
                hasSuffix = true;
        }

        sendFBToken = 0;
        // If appid is absent, getString throws before appsignature is read, so both keep their
        // previous values.
        try {
            appID = adNet.getString("appid");
            appSignature = adNet.getString("appsignature");

        }
        catch (Throwable ignored) {
        }

        // Either value enables token sending, but both are required; if one is missing, the
        // adapter is marked unusable, and startNet then skips the token fetch.
        if (zoneID != null || appID != null) {
            // could be a FAN integration
            sendFBToken = 1;
            if (zoneID == null) {
                controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured");
                unusable = true;
            }
            if (appID == null) {
                controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured");
                unusable = true;
            }
        }

        // Returning here also skips the API check and the alternate-host setup, so failover is
        // never available when FAN is disabled.
        if (controller.isNetDisabled("FAN")) {
            sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true;
            return; // Minimum supported API version is 16
        }

        processAltHosts(adNet);

        checkUnity();
    }

    @Override
    public double getAdPrice() {
        if (info == null) {
            return super.getAdPrice();
        }
        if (info.chargePrice == null) {
            return super.getAdPrice();
        }

        // When info exists but the ad is gone, the price is 0 rather than the base price.
        if (!isAdReady()) {
            return 0.0;
        }

        try {
            // A charge price of "1.25" yields 1.25; text that does not parse falls through to the
            // base price.
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable ignored) {
        }
        return super.getAdPrice();
    }

    @Override
    public String getAdResponseInfo() {
        if (info == null) {
            return null;
        }

        return info.toString();
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> event) {
        if (info == null) {
            return;
        }

        if (info.adDomain != null) {
            event.put("advertiser", info.adDomain);
        }

        if (info.bidderName != null) {
            event.put("bidder", info.bidderName);
        }

        if (info.bidPrice != null) {
            event.put("bid", info.bidPrice);
        }

        if (info.chargePrice != null) {
            event.put("price", info.chargePrice);
        }

        // The full ad type wins; adType is used only when it is null.
        if (info.fullAdType != null) {
            event.put("adtype", info.fullAdType);
        }
        else if (info.adType != null) {
            event.put("adtype", info.adType);
        }

        if (info.networkType != null) {
            event.put("networktype", info.networkType);
        }
    }

    @Override
    public String getSDKVersion() {
        try {
            // Read by reflection, so a missing class or field gives "Unknown" instead of failing.
            Class<?> monetClass = Class.forName("com.cyreno.common.MoPub");
            return ((String)(monetClass.getField("MBW_SDK_VERSION")).get(monetClass));
        }
        catch (Throwable ignored) {
        }
        return "Unknown";
    }


    @Override
    public boolean preemptDeadman() {
        // Failover only happens while an alternate host remains and the network is up; otherwise
        // false tells the caller nothing was done.
        if (alternateHosts != null && alternateHosts.size() > 0 && controller.isNetAvail()) {
            attempts++;

            primaryHost = alternateHosts.get(0);
            alternateHosts.remove(0);

            log("switching to alternate host: " + primaryHost);
            // The listener is detached and the interstitial dropped, so late callbacks from the
            // old host are ignored and the next request builds a new ad on the new host.
            if (ad != null) {
                ad.setInterstitialAdListener(null);
                ad = null;
            }
            requestError();
            return true;
        }
        return false;
    }

    @Override
    public boolean startNet() {
        if (sendFBToken == 1 && !unusable) {
            // This runs before the initialized check, so each call fetches the token again while
            // it is still missing.
            if (controller.FBToken == null) {
                controller.getFBToken();
            }
        }

        if (initialized) {
            return true;
        }

        // Set before initializeSdk so a second call made while initialization is pending does not
        // start it twice.
        initialized = true;

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());

        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

        return true;
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                log("MWX sdk Initialized");
                try {
                    PersonalInfoManager pim = MoPub.getPersonalInformationManager();
                    if (controller.consentObtained) {
                        pim.grantConsent();
                    }
                    // Kept after the consent step, so if getting the manager or granting consent
                    // throws, sdkReady stays false and every request is refused.
                    sdkReady = true;
                }
                catch (Throwable t) {
                    controller.logCriticalError("MWX post initilization failed ", t);
                }
            }
       };
    }



    @Override
    public boolean request() {
        // Before startNet runs, initialized is false and this check passes.
        if (!sdkReady && initialized) {
            log("MWX sdk not ready");
            return false;
        }

        // Clears the reward-order flags and the previous response so that callbacks from this load
        // start fresh.
        rewardDismissed = false;
        needReward = false;
        info = null;
        adID = null;

        // The rewarded path always appends the path, whatever hasSuffix says, and sends no
        // keywords.
        if (rewarded) {
            String rewardPrimaryHost;
            if (primaryHost != null) {
                rewardPrimaryHost = primaryHost + "/ads/adserver";
            }
            else {
                rewardPrimaryHost = "api.prod.adexchange.example/ads/adserver";
            }
            MoPubRewardedVideos.setRewardedVideoListener(this);
            MoPubRewardedVideos.loadRewardedVideo(netID, rewardPrimaryHost, null);
            return true;
        }

        // A fresh interstitial is built only when none exists; otherwise the same object is loaded
        // again with new keywords.
        if (ad == null) {

            if (primaryHost != null) {
                if (hasSuffix) {
                    ad = new CyrenoInterstitial(activity, netID, primaryHost, MWAdNetController.CyrenoID);
                }
                else {
                    ad = new CyrenoInterstitial(activity, netID, primaryHost + "/ads/adserver", MWAdNetController.CyrenoID);
                }
            }
            else {
                ad = new CyrenoInterstitial(activity, netID, "api.prod.adexchange.example/ads/adserver", MWAdNetController.CyrenoID);
            }
            ad.setInterstitialAdListener(this);

        }

        // With keywords "a,b", 2 ads shown, a bid of 0.5, no GDPR, consent obtained and a
        // consentDate of 90,500 ms, the string starts
        // "a,b,mwadslot:3,mwbidprice:0.5,gdpr:0,consent:1,consentdate:90", because the seconds are
        // truncated.
        StringBuffer kw = new StringBuffer();
        if (keywords != null) {
            kw.append(keywords);
        }
        if (kw.length() > 0) {
            kw.append(",");
        }
        kw.append("mwadslot:" + (controller.getAdsShown() + 1));

        double bidPrice = controller.getBidPrice();
        if (bidPrice > 0.0) {
            kw.append(",mwbidprice:" + bidPrice);
        }

        if (controller.subjectToGDPR) {
            kw.append(",gdpr:1");
        }
        else {
            kw.append(",gdpr:0");
        }
        if (controller.consentObtained) {
            kw.append(",consent:1");
        }
        else {
            kw.append(",consent:0");
        }

        consentTime = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);
        kw.append(",consentdate:" + consentTime);

        log("controller.consentDate=" + controller.consentDate);
        log("consentTime=" + consentTime);

        // Token fields go out only when the token has already arrived; an earlier request sends
        // none.
        if (sendFBToken > 0 && controller.FBToken != null) {
            kw.append(",fbtoken:" + controller.FBToken);
            kw.append(",fbappid:" + appID);
            if (appSignature != null) {
                kw.append(",fbbusinessid:" + appSignature);
            }
            kw.append(",fbplacement:" + zoneID);
        }

        String privacyString = controller.getCCPAPrivacyString();
        // Only a four-character privacy string is sent; any other length is left out.
        if (privacyString != null && privacyString.length() == 4) {
            kw.append(",us_privacy:" + controller.getCCPAPrivacyString());
        }

        long totalDisk = controller.getTotalDiskSpace();
        long availDisk = controller.getAvailableDiskSpace();
        // Storage is sent only when both values are positive.
        if (totalDisk > 0 && availDisk > 0) {
            kw.append(",totstorage:" + totalDisk);
            kw.append(",availstorage:" + availDisk);
        }

        ad.setKeywords(kw.toString());
        ad.load();

        return true;
    }

    @Override
    public boolean isAdReady() {
        // Any SDK exception counts as not ready.
        try {
            if (rewarded) {
                return MoPubRewardedVideos.hasRewardedVideo(netID);
            }
            else {
                if (ad == null) {
                    return false;
                }
                return ad.isReady();
            }
        }
        catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public boolean display() {
        if (!isAdReady()) {
            return false;
        }

        controller.setNoStartStop();

        // The rewarded path neither silences a DSP nor sets displaying, so the display-failure
        // handling in onInterstitialFailed covers interstitials only.
        if (rewarded) {
            MoPubRewardedVideos.showRewardedVideo(netID);
            return true;
        }
        else {
            silenceDSP();
            // Set before show() so that a failure callback fired during show is treated as a
            // display error; it is reset if show() returns false.
            displaying = true;
            if (ad.show()) {
                return true;
            }
            displaying = false;
            return false;
        }
    }

    private void silenceDSP() {
        if (info != null && info.bidderName != null) {
            // The bidder name is lowercased before it reaches the controller; with no response
            // info, null is passed.
            controller.silenceForDSP(netName, info.bidderName.toLowerCase());
        }
        else {
            controller.silenceForDSP(netName, null);
        }
    }


    /**
     * Removes any other pending copies of itself, so one dismissal is reported even if it was
     * posted more than once.
     */
    private Runnable dismissTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                controller.handler.removeCallbacks(dismissTimeout);
            }
            catch (Throwable ignored) {
            }

            log("delayed dismiss because of display error");
            adDismissed();
        }
    };


    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        log("onInterstitialLoaded");
        // Response details are looked up by netID, not read from the interstitial object.
        info = MWAdTrackMoPub.getResponse(netID);
        requestSuccess();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        log("onInterstitialFailed: " + errorCode);

        // Expiry is not a request error: it only clears the in-progress flag, and it reports
        // expiry only when an interstitial object exists.
        if (errorCode == MoPubErrorCode.EXPIRED) {
            if (requestInProgress) {
                log("expired with request in progress");
                requestInProgress = false;
            }
            if (ad != null) {
                adExpired();
            }
            return;
        }

        requestErrorMsg = errorCode.toString();

        // A failure while showing disables the adapter and reports dismissal two seconds later
        // instead of a request error.
        if (displaying) {
            displaying = false;
            try {
                // disable and delay dismiss
                controller.handler.postDelayed(dismissTimeout, 2000);
                disableAdapter();
            }
            catch (Throwable ignored) {
            }
        }
        else if (errorCode == MoPubErrorCode.NETWORK_NO_FILL || errorCode == MoPubErrorCode.MBW_NO_CONTENT || !controller.isNetAvail()
                || alternateHosts == null || alternateHosts.size() == 0) {
            // No fill, no content, no network, or no alternates left all end the request without
            // failover.
            requestError();
        }
        else {
            // switching to alternate host
            primaryHost = alternateHosts.get(0);
            alternateHosts.remove(0);

            log("switching to alternate host: " + primaryHost);
            if (ad != null) {
                ad.setInterstitialAdListener(null);
                ad = null;
            }
            boolean retry = false;
            // A failure 9 s after the request started switches host and reissues the load; at 16 s
            // it counts an attempt and reports an error. If request() refuses because the SDK is
            // not ready, the else branch also reports an error.
            if (System.currentTimeMillis() - requestStartTime < 15000) {
                retry = request();
            }
            if (!retry) {
                attempts++;
                requestError();
            }
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        reportClick();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        displaying = false;
        adDismissed();
    }


    /**
     * A null creative id clears adID.
     */
    @Override
    public void readCreativeId(String creativeId) {
        if (creativeId != null) {
            log("creativeId=" + creativeId);
        }
        adID = creativeId;
    }


    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        log("onRewardedVideoLoadSuccess");
        info = MWAdTrackMoPub.getResponse(netID);
        requestSuccess();
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        log("onRewardedVideoLoadFailure: " + errorCode);

        // The expiry check tests the interstitial field even on this rewarded path.
        if (errorCode == MoPubErrorCode.EXPIRED) {
            if (requestInProgress) {
                log("expired with request in progress");
                requestInProgress = false;
            }
            if (ad != null) {
                adExpired();
            }
            return;
        }

        requestErrorMsg = errorCode.toString();

        // Failover here follows the same rules and 15-second window as the interstitial failure
        // handler.
        if (errorCode == MoPubErrorCode.NETWORK_NO_FILL || errorCode == MoPubErrorCode.MBW_NO_CONTENT || !controller.isNetAvail()
                || alternateHosts == null || alternateHosts.size() == 0) {
            requestError();
        }
        else {
            // switching to alternate host
            primaryHost = alternateHosts.get(0);
            alternateHosts.remove(0);

            log("switching to alternate host: " + primaryHost);
            if (ad != null) {
                ad.setInterstitialAdListener(null);
                ad = null;
            }
            boolean retry = false;
            if (System.currentTimeMillis() - requestStartTime < 15000) {
                retry = request();
            }
            if (!retry) {
                attempts++;
                requestError();
            }
        }
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {

    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {
        reportClick();
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        // Dismissal is always reported before the reward; a completion that arrived earlier is
        // delivered here through needReward.
        rewardDismissed = true;
        displaying = false;
        adDismissed();
        if (needReward) {
            adRewarded();
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // Completion after close rewards at once; completion before close is deferred, so the
        // order stays dismiss then reward either way.
        if (rewarded) {
           if (rewardDismissed) {
                adRewarded();
            }
            else {
                needReward = true;
            }
        }
    }

    /**
     * Rewards are reported through adRewarded in the rewarded callbacks above.
     */
    @Override
    public boolean doesNotifyOfReward() { return true; }

    @Override
    public boolean supportsBidder() {
        return true;
    }

}
