/*
 * Runs an Amazon header bid before each MoPub interstitial load, passes Amazon's keywords into the
 * MoPub request, and reports whichever price is higher. adapterInit must run first to validate
 * config and claim the single Amazon slot. startNet then initializes MoPub once per process
 * through flags shared with MWMoPubAdapter, and Amazon once per controller. A request runs
 * request, then requestAmazonBid, then the Amazon callback or skip, then requestIfReady and
 * mopubRequest. The MoPub listener methods then report requestSuccess or requestError. Per-request
 * state (amazonKeywords, amazonPrice, mopubPrice, bidWinner) is shared by these steps and read
 * later by getAdPrice and the reporting methods.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MWBidderAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener {

    /**
     * True only when both amazonapp and amazonslot were read and no later check cleared it;
     * requestAmazonBid calls Amazon only while it is true.
     */
    private boolean amazonConfigured;
    private String amazonApp;
    private String amazonSlot;
    private String amazonKeywords;
    /**
     * Set by findAmazonPrice from the configured price table and reset to 0 before each Amazon
     * call; 0 means no priced Amazon bid.
     */
    private double amazonPrice;
    /**
     * Config table of objects with keyword and price strings, or null when absent or invalid.
     */
    private JSONArray amazonKeywordsPrices;
    /**
     * Becomes true once the Amazon step has ended for the current request, whether by bid, failure
     * or skip; requestIfReady waits on it.
     */
    private boolean amazonResponded;
    /**
     * Either "MoPub" or "A9", set by getAdPrice and cleared by request.
     */
    private String bidWinner;
    private int noBidAction;        // 0 = fail the request when Amazon has no bid

    private MoPubInterstitial ad;
    /**
     * MoPub revenue scaled by 1000, or null when MoPub gave none; cleared before each load and on
     * any failure.
     */
    private Double mopubPrice;
    /**
     * request resets it to null; silenceDSP reads its bidderName.
     */
    private MWMoPubAdInfo info;

    public MWBidderAdapter() {
    }

    public boolean supportsBidder() {
        return true;
    }

    /**
     * Each entry must be an object with keyword and price strings. Any bad entry drops the whole
     * table and clears amazonConfigured, which turns Amazon bidding off. A missing table just
     * leaves prices unset.
     */
    public void loadAmazonPrices(JSONObject params) {
        String price;

        try {
            amazonKeywordsPrices = params.getJSONArray("amazonprice");
        } catch (Throwable ignored) {
            amazonKeywordsPrices = null;
        }
        if (amazonKeywordsPrices == null) return;
        try {
            for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
                JSONObject keywordprice = amazonKeywordsPrices.getJSONObject(i);
                String keyword = keywordprice.getString("keyword");
                price = keywordprice.getString("price");
                if ((keyword == null) || (price == null)) {
                    amazonKeywordsPrices = null;
                    amazonConfigured = false;
                    controller.logConfigError("amazonprice invalid");
                    return;
                }
            }
        } catch (Throwable e) {
            amazonKeywordsPrices = null;
            amazonConfigured = false;
            controller.logConfigError("amazonprice error");
        }
    }

    /**
     * Each failed check marks the adapter unusable and returns before later ones. Because the
     * Amazon checks run before the price table is loaded, loadAmazonPrices can still clear
     * amazonConfigured before it is published.
     */
    public void adapterInit(JSONObject params) {

        netName = "Bidder";
        tdPlacementID = netID;

        // A wrong length is only logged; the adapter stays usable.
        if (netID.length() != 32) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true;
            return;
        }

        noBidAction = 0;
        try {
            // A missing or non-integer nobidaction leaves 0.
            noBidAction = params.getInt("nobidaction");
        } catch (Throwable ignored) {
        }

        amazonConfigured = false;
        try {
            // If amazonapp is missing, the slot is never read; the check below needs both values.
            amazonApp = params.getString("amazonapp");
            amazonSlot = params.getString("amazonslot");
        } catch (Throwable ignored) {
        }
        if ((amazonApp != null) && (amazonSlot != null)) amazonConfigured = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            unusable = true;
            amazonConfigured = false;
            return;
        }

        if (!MWAdTrackMoPub.TrackMoPub) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + ", trackmopub must be set to 1");
            return;
        }

        if (!amazonConfigured) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + ", Amazon must be configured");
            return;
        }

        // The static flag lets only one adapter own Amazon; at this point the local flag is
        // already known to be true.
        if (amazonConfigured && MWAdNetAdapter.amazonConfigured) {
            unusable = true;
            controller.logConfigError("Source=" + sourceName + ", An Amazon source is already configured");
            return;
        }

        if (amazonConfigured) {
            // Allow config to disable Amazon
            if (controller.isNetDisabled("Amazon")) {
                amazonConfigured = false;
                log("Amazon Disabled by Disable param");
            } else {
                loadAmazonPrices(params);
            }
        }
        // Only a usable adapter publishes its flag, and a flag cleared by the disable param or a
        // bad price table publishes false.
        if (!unusable) MWAdNetAdapter.amazonConfigured = amazonConfigured;

        checkUnity();
    }

    /**
     * Reads MoPub.SDK_VERSION by reflection, so a missing class or field yields "Unknown" instead
     * of an exception.
     */
    public String getSDKVersion() {
        //noinspection CatchMayIgnoreException
        try {
            Class c = Class.forName("com.mopub.common.MoPub");
            return (String) c.getField("SDK_VERSION").get(c);
        } catch (Throwable e) {
            return  "Unknown";
        }
    }

    /**
     * controller.AmazonInitialised stops a second adapter or call from registering Amazon again.
     * Any failure turns Amazon off for this adapter. A missing SDK class also raises an alert
     * unless noSupportAlert is set or BuildType is 1.
     */
    void initOthers() {

        if (amazonConfigured) {
            if (!controller.AmazonInitialised) {
                try {
                    AdRegistration.getInstance(amazonApp, activity);
                    String ver = AdRegistration.getVersion();
                    // A version mismatch is logged but registration continues.
                    if (!ver.equals("aps-android-8.4.3")) {
                        controller.logConfigError("Source=" + sourceName + ", Amazon DTB version mismatch: "  + ver);
                    }
                    // Outside GDPR, no consent status is set here.
                    if (controller.subjectToGDPR) {
                        AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
                        if (controller.consentObtained) {
                            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                        } else {
                            AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
                        }
                    }
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
                    controller.AmazonInitialised = true;
                } catch (Throwable e) {
                    amazonConfigured = false;
                    controller.logCriticalError("Error initializing Amazon", e);
                    if ( (e instanceof NoClassDefFoundError
                            || e instanceof ClassNotFoundException)
                            && (!controller.noSupportAlert)) {
                        if (AdControl2.BuildType != 1) controller.errorAlert("Missing DTBAndroidSDK dependency");
                    }
                }
            }
        }
    }

    /**
     * Makes MoPub treat GDPR as applying when the controller does not, then revokes consent.
     */
    public void revokeConsent() {

        PersonalInfoManager pm = MoPub.getPersonalInformationManager();
        if (!controller.subjectToGDPR) pm.forceGdprApplies();
        pm.revokeConsent();
    }

    /**
     * The flag is set before initializeSdk, so any later caller skips initialization and only runs
     * initOthers. Both paths return true, and MoPub readiness arrives later through sdkReady.
     */
    public boolean startNet() {

        if (MWMoPubAdapter.initialized) {
            initOthers();
            return true;
        }
        MWMoPubAdapter.initialized = true;

        SdkConfiguration.Builder configbuilder = new SdkConfiguration.Builder(netID);
        SdkConfiguration config = configbuilder.build();
        MoPub.initializeSdk(activity, config, initSdkListener());
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

        initOthers();
        return true;
    }

    /**
     * Users under GDPR who have given consent get it granted. Otherwise a 4-character CCPA string
     * equal to 1YYN forces GDPR and revokes consent. sdkReady is set last, so if anything above
     * throws, this listener leaves it unset and request keeps refusing.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                log("MoPub sdk Initialized");

                try {
                    PersonalInfoManager pm = MoPub.getPersonalInformationManager();
                    if (controller.subjectToGDPR) {
                        if (controller.consentObtained) {
                            pm.grantConsent();
                        }
                    } else {
                        // Support passing of CCPA privacy string with downstream networks
                        String pc = controller.getCCPAPrivacyString();
                        int len = 0;
                        if (pc != null) len = pc.length();
                        if (len == 4) {
                            if (pc.equals("1YYN")) {
                                pm.forceGdprApplies();
                                pm.revokeConsent();
                            }
                        }
                    }
                    if (!controller.MoPubMOAT) {
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
                    }
                    if (!controller.MoPubAVID) {
                        MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
                    }

                    MWMoPubAdapter.sdkReady = true;
                } catch (Throwable e) {
                    controller.logCriticalError("MoPub post initilization failed ", e);
                }
            }
        };
    }

    /**
     * Returns 0 with no ready ad outside test mode. Ties go to Amazon: with amazonPrice 2.5 and
     * mopubPrice 2.5 it returns 2.5 and the winner is A9, while mopubPrice 3.0 returns 3.0 and the
     * winner is MoPub. With no MoPub price, any nonzero Amazon price wins; otherwise the base
     * price is returned under MoPub.
     */
    public double getAdPrice() {
        if (!isAdReady() && !controller.testMode) return 0;
        bidWinner = "MoPub";
        if (mopubPrice != null) {
            if (amazonPrice >= mopubPrice) {
                bidWinner = "A9";
                return amazonPrice;
            }
            return mopubPrice;
        }
        log("getAdPrice amazonPrice=" + amazonPrice);
        if (amazonPrice == 0) return super.getAdPrice();
        bidWinner = "A9";
        return amazonPrice;
    }

    // Returns the value following the amznp keyword in the Amazon keywords
    public String getAmznp() {
        // The tokenizer splits on both colon and comma, so "amznp:abc,x:y" returns "abc". If amznp
        // is the last token, nextToken throws and null is returned.
        if (amazonKeywords == null) return null;
        //noinspection CatchMayIgnoreException
        try {
            StringTokenizer split = new StringTokenizer(amazonKeywords, ":,", false);
            while (split.hasMoreTokens()) {
                String k = split.nextToken();
                if (k.equals("amznp")) {
                    return split.nextToken();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * If no winner is recorded yet, getAdPrice is called to set one; with no ready ad outside test
     * mode it stays null and only netName is returned. An A9 winner with amznp value v gives
     * "Bidder:A9:v".
     */
    public String getSupportInfo() {
        if (bidWinner == null) getAdPrice();
        if (bidWinner == null) return netName;
        if (bidWinner.equals("A9")) {
            String v = getAmznp();
            if (v != null) {
                return netName + ":" + bidWinner + ":" + v;
            }
        }
        return netName + ":" + bidWinner;
    }

    private void mopubRequest() {
        long remaining;

        if (!enabled) {
            log("not enabled, not making request");
            return;
        }

        // Elapsed time is taken from deadmanTime: with deadmanTime 30000 and 25000 ms elapsed,
        // 5000 remain, so the deadline is extended before loading.
        remaining = System.currentTimeMillis() - requestStartTime;
        remaining = controller.deadmanTime - remaining;
        if (remaining < 10000) extendDeadMan();

        // One interstitial is created and reused across requests.
        if (ad == null) {
            ad = new MoPubInterstitial(activity, netID);
            ad.setInterstitialAdListener(this);
        }

        // Clears keywords left by the previous request before new ones are set.
        ad.setKeywords("");

        // With nobidaction 0, a missing Amazon keyword set fails the request without loading
        // MoPub.
        if ((amazonKeywords == null) && (noBidAction == 0)) {
            requestError();
            return;
        }

        // Amazon keywords come first and the adapter's own follow, comma-joined: "a:1" and "b"
        // give "a:1,b".
        String keywordlist = amazonKeywords;
        if (keywords != null) {
            if (keywordlist == null) {
                keywordlist = keywords;
            } else {
                keywordlist = keywordlist + "," + keywords;
            }
        }
        if (keywordlist != null) ad.setKeywords(keywordlist);

        // A cached ready ad succeeds at once; otherwise the old price is dropped and the result
        // arrives in onInterstitialLoaded or onInterstitialFailed.
        if (ad.isReady()) {
            requestSuccess();
        } else {
            mopubPrice = null;
            ad.load();
        }
    }

    /**
     * Every Amazon outcome continues here, and the amazonResponded guard holds it back until the
     * Amazon step ends. An exception from mopubRequest still ends the request with requestError.
     */
    private void requestIfReady() {
        if (!amazonResponded) return;
        if ((amazonKeywords == null) && (noBidAction == 0)) {
            requestError();
        } else {
            try {
                mopubRequest();
            } catch (Throwable e) {
                controller.logCriticalError("mopubRequest exception", e);
                requestError();
            }
        }
    }

    /**
     * Refuses until sdkReady is set. True only means the request started; its result comes later
     * through requestSuccess or requestError.
     */
    public boolean request() {

        if (!MWMoPubAdapter.sdkReady) {
            log("MoPub sdk not ready");
            return false;
        }

        info = null;
        bidWinner = null;
        amazonResponded = false;
        requestAmazonBid();
        return true;
    }

    /**
     * Any exception from the SDK counts as not ready.
     */
    public boolean isAdReady() {
        if (ad == null) return false;
        try {
            return ad.isReady();
        } catch (Throwable ignored) {
        }
        return false;
    }

    public boolean display() {

        if (!isAdReady()) return false;
        controller.setNoStartStop();
        // The bid source is silenced before the ad is shown.
        silenceDSP();
        if (ad.show()) return true;
        return false;
    }

    /**
     * Passes the lowercased bidder name when one is known, else null.
     */
    private void silenceDSP() {
        if ((info != null) && (info.bidderName != null)) {
            controller.silenceForDSP(netName, info.bidderName.toLowerCase());
        } else {
            controller.silenceForDSP(netName, null);
        }
    }

    /**
     * The Amazon line is always added, so the text starts with a newline when MoPub gave no price.
     */
    public String getAdResponseInfo() {
        String info = "";
        if (mopubPrice != null) info = "MoPub price: " + mopubPrice.toString();
        if (amazonPrice > 0) {
            info = info + "\nAmazon bid: " + amazonPrice;
        } else {
            info = info + "\nAmazon bid: No bid";
        }
        return info;
    }

    /**
     * Only values that are present are added: a null MoPub price or an Amazon price of 0 adds
     * nothing.
     */
    public void addInfoToEvent(HashMap<String, Object> attrs) {
        if (mopubPrice != null) attrs.put("price", mopubPrice.toString());
        if (amazonPrice > 0) attrs.put("amazonbid", String.valueOf(amazonPrice));
    }

    /**
     * Revenue moves three decimal places right, so 0.0025 becomes 2.5. If BigDecimal rejects the
     * value (NaN or infinite), plain multiplication by 1000 is used instead.
     */
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        log("onInterstitialLoaded");
        Double pr = MoPub.getAdRevenue();
        if (pr != null) {
            try {
                BigDecimal bd = new BigDecimal(pr);
                bd = bd.movePointRight(3);
                mopubPrice = bd.doubleValue();
            } catch (Throwable ignored) {
                mopubPrice = pr * 1000;
            }
        } else {
            mopubPrice = null;
        }
        requestSuccess();
    }

    /**
     * EXPIRED is not treated as a request failure: it clears requestInProgress and reports
     * adExpired when an interstitial exists. Any other code ends the request with requestError.
     */
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorcode) {

        log("onInterstitialFailed");
        mopubPrice = null;
        if (errorcode == MoPubErrorCode.EXPIRED) {
            if (requestInProgress) {
                log("expired with request in progress");
                requestInProgress = false;
            }
            if (ad != null) adExpired();
            return;
        }
        requestError();
    }

    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        reportClick();
    }

    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

        adDismissed();
    }

    public void readCreativeId(String creativeid) {
    }

    /**
     * Entries are checked in table order, and the first keyword found anywhere in amazonKeywords
     * as a substring sets the price. For example, keywords "amznp:abc" and an entry with keyword
     * abc and price 1.2 give 1.2. A null keyword string or a non-numeric price throws and is
     * logged, leaving amazonPrice at 0.
     */
    private void findAmazonPrice() {

        String keyword, price;

        if (amazonKeywordsPrices == null) return;
        try {
            for (int i = 0; i < amazonKeywordsPrices.length(); i++) {
                JSONObject keywordprice = amazonKeywordsPrices.getJSONObject(i);
                keyword = keywordprice.getString("keyword");
                if (keyword == null) continue;
                if (amazonKeywords.indexOf(keyword) > -1) {
                    price = keywordprice.getString("price");
                    if (price != null) {
                        amazonPrice = Double.parseDouble(price);
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            controller.logCriticalError("exception findAmazonPrice", e);
        }
    }

    /**
     * A ready cached ad skips Amazon and keeps the previous keywords and price, so getAdPrice
     * compares against the earlier bid. With Amazon off, keywords and price are reset and the
     * MoPub step runs at once.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    private void requestAmazonBid() {

        try {
            // First check for an cached ad, if so just loads it and avoid a new amazon api call
            if (ad != null && ad.isReady()) {
                amazonResponded = true;
                requestIfReady();
                return;
            }

            amazonKeywords = null;
            amazonPrice = 0;

            // Amazon not configured, go straight to the MoPub request
            if (!amazonConfigured) {
                amazonResponded = true;
                requestIfReady();
                return;
            }

            DTBAdRequest loader = new DTBAdRequest();

            JSONObject bundle = new JSONObject();
            // Support passing of CCPA privacy string with prebid
            String pc = controller.getCCPAPrivacyString();
            // The CCPA string is put under us_privacy only when it has exactly 4 characters;
            // otherwise empty settings are sent.
            int len = 0;
            if (pc != null) len = pc.length();
            if (len == 4) {
                try {
                    bundle.put("us_privacy", pc);
                } catch (JSONException e) {
                    System.out.println(e.getMessage());
                }
            }

            DTBAdSize.DTBInterstitialAdSize s = new DTBAdSize.DTBInterstitialAdSize(amazonSlot);
            s.setPubSettings(bundle);

            loader.setSizes(s);
            loader.loadAd(new DTBAdCallback() {

                // An Amazon failure leaves amazonKeywords null, so nobidaction decides whether
                // MoPub is tried.
                public void onFailure(AdError adError) {
                    log("requestAmazonBid error: " + adError.getMessage());
                    amazonResponded = true;
                    requestIfReady();
                }

                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    try {
                        amazonKeywords = dtbAdResponse.getMoPubKeywords();
                        log("amazonKeywords=" + amazonKeywords);
                        findAmazonPrice();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Set even if reading the keywords threw, so the MoPub step always follows a
                    // successful callback.
                    amazonResponded = true;
                    requestIfReady();
                }

            });

        } catch (Throwable e) {
            // Any exception while starting the Amazon call fails the whole request.
            e.printStackTrace();
            requestError();
        }
    }
}
