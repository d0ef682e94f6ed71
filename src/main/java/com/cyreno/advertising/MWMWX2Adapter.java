/*
 * Connects the ad controller to the MWX2 ad server for interstitial, rewarded and banner ads, and
 * can attach bidder tokens from Facebook Audience Network (FAN) and Unity to each request.
 * adapterInit reads the JSON configuration and decides which tokens to send. startNet starts the
 * needed SDKs and the MWX session. request builds the consent, storage and token parameters and
 * loads an MWXInterstitial or MWXRewardable, waiting two seconds first if a token is not ready.
 * When the server returns a FAN payload for an interstitial, the adapter loads a FAN
 * InterstitialAd itself and relays its events back to the MWX interstitial. Static flags shared by
 * all instances make SDK setup and the session start happen once per process.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One instance receives every callback for its own loads: MWX banner, interstitial and rewardable
 * events, FAN interstitial events and Unity initialization. The info field is therefore
 * overwritten by whichever banner or interstitial load reports last.
 */
public class MWMWX2Adapter extends MWAdNetAdapter
    implements MWXBannerListener, MWXInterstitialListener, InterstitialAdListener, MWXRewardableListener,
               IUnityAdsInitializationListener {
    private MWXInterstitial interstitial;
    private MWXRewardable rewardedAd;
    /**
     * bannerView holds a banner that is loading or loaded but not yet handed out. displayView
     * holds the one handed to the controller by getBannerView, until clearBanner detaches it.
     */
    private MWXBanner bannerView;
    private MWXBanner displayView;

    /**
     * Tracked response of the latest successful load, or null. It is reset at each request and
     * getBanner, and the price and event methods fall back to the base class when it is null.
     */
    private MWMoPubAdInfo info;

    /**
     * Used as 0/1 flags, where 1 means that network's token is attached to requests. A flag can be
     * cleared later by the Disable parameter or by a failed Unity initialization.
     */
    private int sendFBToken;
    private int sendUnityToken;
    private boolean sendVungleToken;

    /**
     * Counts banner load failures for the life of this instance; no shown code resets it.
     */
    private int bannerErrors;

    private String appID;
    private String appSignature;
    private String vungleAppID;
    private String vunglePlacement;
    private String unityGameID;
    private String unityPlacement;
    private String primaryHost;

    /**
     * Static, so each SDK's initialization is started at most once per process even when several
     * sources use this adapter. UnityInitialized is set only by onInitializationComplete.
     */
    private static boolean mwxUnityStarted;
    private static boolean mwxVungleStarted;
    private static boolean UnityInitialized;

    private String currencyType;
    private String currencyAmount;

    @Override
    public void adapterInit(JSONObject jsonParams) {
        netName = "MWX2";
        tdPlacementID = netID;

        try {
            // org.json getString throws when the key is absent, so a missing primaryhost becomes
            // null here. Every ad URL is built from this host, so its absence marks the adapter
            // unusable.
            primaryHost = jsonParams.getString("primaryhost");
        }
        catch (Throwable t) {
            primaryHost = null;
        }

        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            unusable = true;
        }

        sendFBToken = 0;

        try {
            // Both keys are read in one try. If appid is absent, the exception also skips
            // appsignature and leaves both null.
            appID = jsonParams.getString("appid");
            appSignature = jsonParams.getString("appsignature");
        }
        catch (Throwable t) {
        }

        // FAN bidding needs both the inherited zoneID and appID. With only one set, the flag still
        // becomes 1 but the adapter is marked unusable, so startNet never fetches a FAN token.
        if (zoneID != null || appID != null) {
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

        sendUnityToken = 0;

        try {
            // Same single-try pattern as for FAN: a missing unitygameid leaves unityPlacement
            // unread, and the token is sent only when both are present.
            unityGameID = jsonParams.getString("unitygameid");
            unityPlacement = jsonParams.getString("unityplacement");
        }
        catch (Throwable t) {
        }
        if (unityGameID != null && unityPlacement != null) {
            sendUnityToken = 1;
        }

        sendVungleToken = false;

        // Networks named in the Disable parameter are not used as bidders

        if (controller.isNetDisabled("Vungle")) {
            sendVungleToken = false;
            log("Vungle bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("FAN")) {
            sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("Unity")) {
            sendUnityToken = 0;
            log("Unity bidding disabled by Disable param");
        }

        // The controller-wide bidding flags are raised only by a usable adapter, so a
        // misconfigured source does not switch them on.
        if (!unusable) {

            if (sendUnityToken > 0) {
                controller.unityBidding = true;
            }
            if (sendVungleToken) {
                controller.vungleBidding = true;
            }
        }
    }

    // passes revoked consent on to Unity

    @Override // MWAdNetAdapter
    public void revokeConsent() {
        // Does nothing until startUnity has run. Under GDPR it writes gdpr.consent false.
        // Separately, only the CCPA string 1YYN writes privacy.consent false, and any other string
        // leaves the privacy metadata untouched.
        if (mwxUnityStarted) {
            MetaData consentData = new MetaData(activity);
            if (controller.subjectToGDPR) {
                consentData.set("gdpr.consent", false);
                consentData.commit();
            }
            String usPrivacy = controller.getCCPAPrivacyString();
            if (usPrivacy != null && usPrivacy.length() == 4) {
                if (usPrivacy.equals("1YYN")) {
                    consentData.set("privacy.consent", false);
                    consentData.commit();
                }
            }
        }
    }

    protected static boolean initialized;

    private void startUnity() {
        // Runs only on the first call across all instances. Consent metadata is committed before
        // UnityAds.initialize. If GDPR applies but consent was not obtained, the first test fails
        // and the CCPA branch decides instead.
        if (! mwxUnityStarted) {
            mwxUnityStarted = true;

            if (controller.subjectToGDPR && controller.consentObtained) {
                MetaData consentData = new MetaData(activity);
                consentData.set("gdpr.consent", true);
                consentData.commit();
            } else {
                String usPrivacy = controller.getCCPAPrivacyString();
                if (usPrivacy != null && usPrivacy.length() == 4) {
                    MetaData consentData = new MetaData(activity);

                    // CCPA mapping used here: 1YYN gives privacy.consent false and 1YNN gives
                    // true. Any other four-character string sets nothing.
                    if (usPrivacy.equals("1YYN")) {
                        consentData.set("privacy.consent", false);
                        consentData.commit();
                    }
                    else if (usPrivacy.equals("1YNN")) {
                        consentData.set("privacy.consent", true);
                        consentData.commit();
                    }
                }
            }

            // This adapter is passed as the initialization listener. Its onInitializationComplete
            // sets UnityInitialized, which request waits for, and onInitializationFailed clears
            // sendUnityToken.
            UnityAds.initialize(activity, unityGameID, false, true, this);
        }
    }

    private static boolean VungleInitialized;

    private void startVungle() {
        // Consent is pushed to Vungle only after a successful init. Under GDPR it follows
        // consentObtained; otherwise the CCPA string decides, with 1YYN as opted out and 1YNN as
        // opted in.
        if (! mwxVungleStarted) {
            mwxVungleStarted = true;
            Vungle.init(vungleAppID, activity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    log("Vungle initialized");
                    VungleInitialized = true;

                    if (controller.subjectToGDPR) {
                        if (controller.consentObtained) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                        }
                        else {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                        }
                    }
                    else {
                        String usPrivacy = controller.getCCPAPrivacyString();
                        if (usPrivacy != null) {
                            if (usPrivacy.length() == 4) {
                                if (usPrivacy.equals("1YYN")) {
                                    Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
                                }
                                else if (usPrivacy.equals("1YNN")) {
                                    Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
                                }
                            }
                        }
                    }

                }

                @Override
                public void onError(VungleException exception) {
                    log("Vungle init failed: " + exception.getLocalizedMessage());
                    // A failed init stops this adapter from offering a Vungle token.
                    sendVungleToken = false;
                }

                @Override
                public void onAutoCacheAdAvailable(final String placementReferenceID) {
                    log("onAutoCacheAdAvailable");
                }
            });
        }
    }

    @Override
    public boolean startNet() {

        // The FAN token is fetched once into the shared controller.FBToken and only for a usable
        // adapter. request waits for it to appear.
        if (sendFBToken == 1 && !unusable && controller.FBToken == null) {
            controller.getFBToken();
        }

        if (sendUnityToken == 1) {
            startUnity();
        }

        if (sendVungleToken) {

            // The Vungle bidder and the standalone Vungle adapter are mutually exclusive; when the
            // adapter is active the bidder is switched off and the conflict is logged.
            if (MWVungleAdapter.VungleAdapterActive) {
                sendVungleToken = false;
                controller.logConfigError("Source=" + sourceName + " Vungle bidder cannot be used when Vungle adapter is active");
            }
            else {
                startVungle();
            }
        }

        // The MWX session uses the static initialized flag, so it starts once per process, and
        // request refuses to run until it has. startNet itself always returns true.
        if (!initialized) {
            MWXSettings.startSession(activity, primaryHost);
            initialized = true;
        }
        return true;
    }

    @Override // MWAdNetAdapter
    public void addInfoToEvent(HashMap<String, Object> params) {

        // Copies only the non-null fields of the last tracked response into the event. fullAdType
        // takes precedence over adType for the adtype key.
        if (info == null) return;

        if (info.adDomain != null) {
            params.put("advertiser", info.adDomain);
        }

        if (info.bidderName != null) {
            params.put("bidder", info.bidderName);
        }

        if (info.bidPrice != null) {
            params.put("bid", info.bidPrice);
        }

        if (info.chargePrice != null) {
            params.put("price", info.chargePrice);
        }

        if (info.fullAdType != null) {
            params.put("adtype", info.fullAdType);
        }
        else if (info.adType != null) {
            params.put("adtype", info.adType);
        }

        if (info.networkType != null) {
            params.put("networktype", info.networkType);
        }

    }

    @Override // MWAdNetAdapter
    public String getAdResponseInfo() {
        if (info == null) {
            return null;
        }
        return info.toString();
    }

    @Override // MWAdNetAdapter
    public double getAdPrice() {
        // Uses the server's charge price when known, for example "0.85" gives 0.85, while an
        // unparsable value falls back to the base price. It returns 0 when a response exists but
        // the ad is no longer ready, such as an invalidated FAN ad.
        if (info == null) return super.getAdPrice();

        if (info.chargePrice == null) return super.getAdPrice();

        if (! isAdReady()) return 0;

        try {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable t) {
            return super.getAdPrice();
        }
    }

    /**
     * FANAd is created only for non-rewarded FAN payloads. While haveFANAd is true, isAdReady and
     * display use it instead of the MWX interstitial.
     */
    private InterstitialAd FANAd;
    private boolean haveFANAd;

    private void finishRequest() {
        HashMap<String, String> parameters = new HashMap<>();

        // Slot number of the ad about to be shown: with 3 ads already shown, mwadslot is "4".
        parameters.put("mwadslot", String.valueOf(controller.getAdsShown()+1));

        if (controller.subjectToGDPR) {
            parameters.put("gdpr", "1");
        }
        else {
            parameters.put("gdpr", "0");
        }

        if (controller.consentObtained) {
            parameters.put("consent", "1");
        }
        else {
            parameters.put("consent", "0");
        }

        long totStorage = controller.getTotalDiskSpace();
        long availStorage = controller.getAvailableDiskSpace();
        // Storage figures are sent only when both values are positive, so an unknown or zero
        // reading omits both keys.
        if (totStorage > 0 && availStorage > 0) {
            parameters.put("totstorage", String.valueOf(totStorage));
            parameters.put("availstorage", String.valueOf(availStorage));
        }

        // FAN fields are sent only once the token exists. fbbusinessid is optional because
        // appsignature may be absent.
        if (sendFBToken > 0 && controller.FBToken != null) {
            parameters.put("fbtoken", controller.FBToken);
            parameters.put("fbappid", appID);
            if (appSignature != null) {
                parameters.put("fbbusinessid", appSignature);
            }
            parameters.put("fbplacement", zoneID);
        }

        String usPrivacy = controller.getCCPAPrivacyString();
        if (usPrivacy != null) {
            // Only a four-character CCPA string is forwarded, so a malformed value is dropped
            // instead of sent.
            if (usPrivacy.length() == 4) {
                parameters.put("us_privacy", usPrivacy);
            }
        }

        // Milliseconds are truncated to whole seconds: 90500 ms is sent as "90", and a zero
        // consent date is sent as "0".
        long consentSeconds = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);

        parameters.put("consentdate", String.valueOf(consentSeconds));

        // Rewarded and interstitial requests use the same parameter map and host URL. Only the MWX
        // object type and the listener callbacks that follow differ.
        if (rewarded) {
            rewardedAd = MWXRewardable.getRewardable(activity, netID, parameters);
            rewardedAd.unityActivity = activity;
            rewardedAd.setListener(this);
            rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

            // The Unity token is attached only if Unity has finished initializing and returns a
            // token. Otherwise the request goes out without Unity bidding.
            if (sendUnityToken == 1 && UnityInitialized) {
                String unityToken = UnityAds.getToken();
                if (unityToken != null) {
                    rewardedAd.setUnityToken(unityToken);
                    rewardedAd.setUnityAppID(unityGameID);
                    rewardedAd.setUnityPlacement(unityPlacement);
                }
            }

            // On the main thread the ad loads directly. From any other thread the activity is
            // handed to loadAdFromActivity.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                rewardedAd.loadAd();
            }
            else {
                rewardedAd.loadAdFromActivity(activity);
            }
        }
        else {
            interstitial = MWXInterstitial.getInterstitial(activity, netID, parameters);
            interstitial.unityActivity = activity;
            interstitial.setListener(this);
            interstitial.setHostname("https://"+ primaryHost +"/ads/adserver/m/ad");

            if (sendUnityToken == 1 && UnityInitialized) {
                String unityToken = UnityAds.getToken();
                if (unityToken != null) {
                    interstitial.setUnityToken(unityToken);
                    interstitial.setUnityAppID(unityGameID);
                    interstitial.setUnityPlacement(unityPlacement);
                }
            }

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                interstitial.loadAd();
            }
            else {
                interstitial.loadAdFromActivity(activity);
            }
        }
    }

    /**
     * Delayed body of request. It first removes any other pending post of itself, so two delayed
     * requests do not both fire. It then calls finishRequest without checking the tokens again, so
     * a request delayed once always proceeds after two seconds, with or without them. Exceptions
     * are only printed and do not raise a request error.
     */
    private Runnable RequestTask = new Runnable() {

        @Override
        public void run() {
            try {
                controller.getHandler().removeCallbacks(RequestTask);
            }
            catch (Throwable t) {
            }

            try {
                finishRequest();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    @Override
    public boolean request() {

        if (!initialized) return false;

        info = null;
        haveFANAd = false;

        if (sendUnityToken == 1 && UnityInitialized == false) {
            log("Unity not yet initialized, delaying");
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }
        if (sendFBToken > 0 && controller.FBToken == null) {
            log("FAN token not ready, delaying");
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }

        finishRequest();

        return true;
    }

    @Override
    public boolean isAdReady() {
        // Three paths: a FAN ad uses the FAN SDK's state, a rewarded request asks the
        // MWXRewardable, and otherwise the MWX interstitial decides. Any exception counts as not
        // ready.
        if (haveFANAd) {
            if (FANAd == null) return false;

            try {
                // An invalidated FAN ad drops every ad reference and calls expireAd. From then on
                // this method returns false and getAdPrice returns 0.
                if (FANAd.isAdInvalidated()) {
                    log("FAN ad is no longer valid");
                    haveFANAd = false;
                    rewardedAd = null;
                    interstitial = null;
                    FANAd = null;
                    expireAd();
                    return false;
                }
                else {
                    return FANAd.isAdLoaded();
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }
        else if (rewarded) {
            if (rewardedAd == null) return false;

            try {
                return rewardedAd.isAdReady();
            }
            catch (Throwable t) {
                return false;
            }
        }
        else {
            if (interstitial == null) return false;

            try {
                return interstitial.isAdReady();
            }
            catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Relies on display having checked isAdReady, which guarantees the matching ad object is
     * non-null.
     */
    private void mainDisplay() {
        if (rewarded) {
            rewardedAd.showAd();
        }
        else {
            interstitial.showAd();
        }
    }

    @Override
    public boolean display() {
        log("display()");

        if (! isAdReady()) return false;

        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);

        if (haveFANAd) {
            log("showing FAN ad");
            if (!FANAd.show()) {
                log("FAN show returned false");
                return false;
            }
            else {
                try {
                    interstitial.impression();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                return true;
            }
        }
        else {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mainDisplay();
            }
            else {
                log("switching to main thread for display");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainDisplay();
                    }
                });
            }

            return true;
        }
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public View getBannerView() {
        // Hands the loaded banner over to displayView and clears bannerView, so the next getBanner
        // starts a fresh load. It returns null if nothing is loaded or the banner was already
        // taken.
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;

        return displayView;
    }

    private int dpToPx(int dp) {
        // Truncates toward zero. At density 1.5, 50 dp becomes 75 px and 320 dp becomes 480 px.
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override // MWAdNetAdapter
    public double getBannerPrice() {
        // Same charge-price rule as getAdPrice but without the readiness check, since a banner has
        // no ready state here.
        if (info == null) return super.getBannerPrice();

        if (info.chargePrice == null) return super.getBannerPrice();

        try {
            return Double.parseDouble(info.chargePrice);
        }
        catch (Throwable t) {
            return super.getBannerPrice();
        }
    }

    @Override
    public boolean getBanner(Activity origActivity) {
        try {
            log("getBanner");

            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                controller.logCriticalError("getBanner should be called on main thread", null);
            }

            info = null;

            HashMap<String, String> parameters = new HashMap<>();

            if (controller.subjectToGDPR) {
                parameters.put("gdpr", "1");
            } else {
                parameters.put("gdpr", "0");
            }

            if (controller.consentObtained) {
                parameters.put("consent", "1");
            } else {
                parameters.put("consent", "0");
            }

            long consentSeconds = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);

            parameters.put("consentdate", String.valueOf(consentSeconds));

            String usPrivacy = controller.getCCPAPrivacyString();
            if (usPrivacy != null) {
                if (usPrivacy.length() == 4) {
                    parameters.put("us_privacy", usPrivacy);
                }
            }

            LinearLayout.LayoutParams layoutParams;

            // The banner size is fixed in dp: 728x90 on tablets and 320x50 otherwise, converted to
            // pixels and centred horizontally.
            if (controller.isTablet()) {
                layoutParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
            }
            else {
                layoutParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
            }

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            bannerView = MWXBanner.getBanner(origActivity, netID, 0, parameters);
            bannerView.setLayoutParams(layoutParams);
            bannerView.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            bannerView.setListener(this);
            requestStartTime = System.currentTimeMillis();
            bannerView.loadAd();

            return true;
        } catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            log("clearBanner");

            if (displayView != null) {

                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null)
                    parent.removeView(displayView);

                displayView.setListener(null);
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            displayView = null;
        }
    }

    @Override
    public void onBannerLoaded(final MWXBanner banner) {
        try {
            log("onBannerLoaded");
            // responseTime is measured from the requestStartTime set in getBanner. The tracked
            // response is stored and read back by netID to fill info.
            responseTime = System.currentTimeMillis() - requestStartTime;

            MWAdTrackMoPub.trackResponse(banner.getAdResponse());
            info = MWAdTrackMoPub.getResponse(netID);

            if (activeTier != null)
                activeTier.bannerLoaded(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerFailed(final MWXBanner banner) {
        try {
            log("onBannerFailed");
            responseTime = System.currentTimeMillis() - requestStartTime;
            // Since the count is never reset, the adapter is disabled once lifetime failures
            // exceed attempts; with attempts at 2, the third failure disables it. The tier is
            // still told about that failure.
            ++bannerErrors;

            if (bannerErrors > attempts) {
                disableAdapter();
            }

            if (activeTier != null)
                activeTier.bannerLoadFailed(this);
        } catch (Throwable t) {
            log("onBannerFailed catch");
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerClicked(final MWXBanner banner) {
        clicked = true;
        controller.setNoStartStop();
    }

    @Override
    public void onBannerExpanded(final MWXBanner banner) {
        log("onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(final MWXBanner banner) {
        log("onBannerCollapsed");
    }

    @Override
    public void onInterstitialLoaded(MWXInterstitial loadedInterstitial) {
        log("onInterstitialLoaded");

        try {
            MWAdTrackMoPub.trackResponse(loadedInterstitial.getAdResponse());

            String creativeId = loadedInterstitial.getAdResponse().getCreativeId();
            if (creativeId != null && ! creativeId.isEmpty()) {
                log("creativeId=" + creativeId);
                adID = creativeId;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        info = MWAdTrackMoPub.getResponse(netID);

        requestSuccess();
    }

    @Override
    public void onInterstitialFailed(MWXInterstitial failedInterstitial) {
        log("onInterstitialFailed");
        requestError();
    }

    @Override
    public void onInterstitialShow(MWXInterstitial shownInterstitial) {
        log("onInterstitialShow");
    }

    @Override
    public void onInterstitialShown(MWXInterstitial shownInterstitial) {
        log("onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(MWXInterstitial clickedInterstitial) {
        log("onInterstitialClicked");
        reportClick();
        clicked = true;
    }

    @Override
    public void onInterstitialDismissed(MWXInterstitial dismissedInterstitial) {
        log("onInterstitialDismissed");
        adDismissed();
    }

    @Override
    public void interstitialHasFANPayload(final String payload, final String placement) {
        log("interstitialHasFANPayload");

        if (payload == null) {
            log("FAN payload is null");
            return;
        }

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log("interstitialHasFANPayload not on main thread");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialHasFANPayload(payload, placement);
                }
            });
            return;
        }

        try {
            if (rewarded) {
                MWAdTrackMoPub.trackResponse(rewardedAd.getAdResponse());
            }
            else {
                MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());
            }

            info = MWAdTrackMoPub.getResponse(netID);

            String creativeId = rewarded ? rewardedAd.getAdResponse().getCreativeId()
                                         : interstitial.getAdResponse().getCreativeId();
            if (creativeId != null && ! creativeId.isEmpty()) {
                log("creativeId=" + creativeId);
                adID = creativeId;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // A rewarded payload goes to the MWXRewardable. An interstitial payload loads a FAN
            // InterstitialAd on zoneID with this adapter as listener, and success or failure
            // arrives through onAdLoaded or onError. Any exception here becomes a request error.
            if (rewarded) {
                log("placement=" + placement + " payload=" + payload);
                rewardedAd.loadFANPayload(activity, payload, placement);
            }
            else {
                // haveFANAd is set before the load starts, so isAdReady reports the FAN ad's
                // loaded state, false until it loads, rather than the MWX interstitial.
                haveFANAd = true;
                FANAd = new InterstitialAd(activity, zoneID);

                FANAd.loadAd(
                             FANAd.buildLoadAdConfig()
                             .withAdListener(this)
                             .withBid(payload)
                             .build());
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            requestError();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        requestErrorMsg = adError.getErrorMessage();
        requestError();
        haveFANAd = false;

        try {
            interstitial.setListener(null);
            interstitial.fail("FAN " + adError.getErrorCode() + " " + adError.getErrorMessage());
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        requestSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        try {
            reportClick();
            interstitial.click();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        log("onInterstitialDisplayed");
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        haveFANAd = false;
        adDismissed();

        try {
            interstitial.dismissed();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onLoggingImpression(final Ad ad) {
        log("onLoggingImpression");
    }

    @Override
    public boolean supportsBidder() {
        return true;
    }

    @Override
    public void onRewardableLoaded(MWXRewardable rewardable) {
        requestSuccess();
    }

    @Override
    public void onRewardableFailed(MWXRewardable rewardable) {
        requestError();
    }

    @Override
    public void onRewardableShown(MWXRewardable rewardable) {
        log("onRewardableShown");
    }

    @Override
    public void onRewardableClicked(MWXRewardable rewardable) {
        reportClick();
    }

    @Override
    public void onRewardableDismissed(MWXRewardable rewardable) {
        adDismissed();
    }

    @Override
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
        log("onRewardableRewardUser");
        adRewarded();
    }

    @Override
    public void onRewardableShow(MWXRewardable rewardable) {
    }

    @Override
    public void onRewardableDismiss(MWXRewardable rewardable) {
    }

    @Override
    public void setRewardedCurrencyData(String type, String amount) {
        currencyType = type;
        currencyAmount = amount;
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }

    @Override
    public void onInitializationComplete() {
        log("Unity ads init complete");
        UnityInitialized = true;
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        log("Unity ads initialization failed: " + message);
        sendUnityToken = 0;
    }

    @Override
    public String getSDKVersion() {
        return "7.0.2.6";
    }

}
