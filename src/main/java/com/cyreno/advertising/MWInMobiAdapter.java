/*
 * Connects the InMobi SDK to the MWAdNetAdapter lifecycle for interstitial and banner ads, and
 * reports a bid price when the loaded ad carries one. adapterInit requires a numeric zoneID and a
 * single account netID shared by every instance. startNet builds the GDPR consent object,
 * initializes the SDK once per process and then guards the default uncaught exception handler.
 * request creates a fresh interstitial per load, whose listener records the creative ID and price
 * before calling requestSuccess, and display sets the mute state and shows it on the UI thread.
 * Banners follow getBanner, getBannerView and clearBanner, with bannerView handed off to
 * displayView.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Support for InMobi consortium **/

public class MWInMobiAdapter extends MWAdNetAdapter
{
    /**
     * Banner being loaded and not yet handed out; getBannerView moves it to displayView.
     */
    private InMobiBanner bannerView;
    private InMobiBanner displayView;
    private MWInMobiAdapter instance;
    
    InMobiInterstitial ad;
    static boolean started;
    /**
     * Numeric form of zoneID, parsed in adapterInit and used for both interstitials and banners.
     */
    long placementID;
    /**
     * Set only when load metadata yielded a parseable price; cleared at each request so a price
     * from an earlier ad is not reported.
     */
    boolean havePrice;
    double adPrice;
    /**
     * Handler seen before SDK init; only the instance that runs the first pass of startNet fills
     * it.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;
    int bannerErrors;
    
    /**
     * Static: the first adapter initialized fixes the account, and any later instance with a
     * different netID is marked unusable.
     */
    public static String accountID;
    
    public MWInMobiAdapter()
    {
        super();
    }
    
    public void adapterInit(JSONObject inJSON)
    {
        netName = "InMobi";
        tdPlacementID = zoneID;
        instance = this;
        if(accountID == null) accountID = netID;
        
        // Checks run in order and each failure marks the adapter unusable and stops, so a missing
        // zone is reported before a malformed one.
        if(zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        
        try {
            // For example "12345" gives 12345, while "abc" throws and disables this source.
            placementID = Long.parseLong(zoneID);
        }
        catch(Throwable tg) {
            unusable = true;
            controller.logConfigError("zoneid must be a number source=" + sourceName);
            return;
        }
        
        if(!accountID.equals(netID)) {
            controller.logConfigError("multiple netid values for InMobi detected source=" + sourceName);
            unusable = true;
            return;
        }
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            unusable = true;
            return;
        }
        
        checkUnity();
    }
    
    /**
     * Only drops the reference; request always builds a new interstitial anyway.
     */
    public void expireAd() {
        log("expireAd");
        ad = null;
        adExpired();
    }
    
    public void addInfoToEvent(HashMap<String, Object> eventData)
    {
        // Adds nothing unless the last load produced a price.
        if(havePrice) eventData.put("price", String.valueOf(adPrice));
    }
    
    public double getAdPrice()
    {
        // Returns 0 with no ready ad, the parsed price when one was found, otherwise the base
        // class value.
        if(!isAdReady()) return 0;
        if(havePrice)    return adPrice;
        return super.getAdPrice();
    }
    
    public String getSDKVersion()
    {
        return InMobiSdk.getVersion();
    }
    
    /**
     * Reports consent as unavailable while keeping the gdpr flag in line with subjectToGDPR.
     */
    public void revokeConsent() {
        try {
            JSONObject consent = new JSONObject();
            if(controller.subjectToGDPR) consent.put("gdpr","1");
            else                         consent.put("gdpr","0");
            consent.put("gdpr_consent_available", false);
            InMobiSdk.updateGDPRConsent(consent);
        }
        catch (Throwable t) { }
    }
    
    public boolean startNet()
    {
        // started is static, so consent setup and SDK init happen once per process however many
        // instances exist.
        if(!started) {
            started = true;
            
            JSONObject consent = null;
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            
            try {
                consent = new JSONObject();
                // provide parameter "gdpr_consent_available" with "true"/"false" based on whether GDPR is applicable for the user and consent is available or not.
                if(controller.subjectToGDPR) {
                    if(controller.consentObtained) {
                        consent.put("gdpr_consent_available", true);
                    } else {
                        consent.put("gdpr_consent_available", false);
                    }
                }
                
                // and
                // gdpr = "0" or "1" depending on whether or not the user is determined to be subject to GDPR
                if(controller.subjectToGDPR) {
                    consent.put("gdpr","1");
                } else {
                    consent.put("gdpr","0");
                }
            }
            catch(Throwable tg) {
                // On any failure while building it, consent is passed to init as null.
                controller.logCriticalError("exception with InMobi consent object", tg);
                consent = null;
            }
            
            // Initialization
            InMobiSdk.init(activity, netID, consent);
            
            log("InMobi initialized");
            // If init swapped the handler it is restored now; an unchanged handler leads to one
            // delayed recheck instead.
            if(defaultExceptionHandler != null && defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }
            else {
                // check again shortly in case the handler gets replaced later
                controller.getHandler().postDelayed(ProtectCrashesTask, 1000);
            }
        }
        return true;
    }
    
    /**
     * Runs from the delayed post; it cancels any other pending copies of itself and restores the
     * captured handler if it changed, without scheduling another check.
     */
    private Runnable ProtectCrashesTask = new Runnable() {
        public void run() {
            try {
                controller.getHandler().removeCallbacks(ProtectCrashesTask);
            }
            catch(Throwable tg) { }
            if(defaultExceptionHandler != null && defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
                log("restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }
        }
    };
    
    public boolean request()
    {
        // Clearing havePrice first keeps a price from the previous ad from being attached to this
        // one.
        havePrice = false;
        controller.updateSounds();
        // Muting is only applied here when sounds are off; display sets the mute state again
        // either way before showing.
        if(!controller.sounds) InMobiSdk.setApplicationMuted(true);
        
        // Each request replaces any previous interstitial with a new one bound to the shared
        // listener below.
        ad = new InMobiInterstitial(activity, placementID, mInterstitialAdEventListener);
        ad.load();
        
        return true;
    }
    
    public boolean isAdReady()
    {
        if(ad != null) {
            // Any SDK exception counts as not ready.
            try { return ad.isReady(); }
            catch(Throwable ignore) { }
        }
        return false;
    }
    
    public boolean display()
    {
        log("display");
        if(!isAdReady()) {
            log("Ad not ready");
            return false;
        }
        
        // Only non-rewarded ads trigger silenceForDSP.
        if(!rewarded) controller.silenceForDSP(netName, null);
        controller.setNoStartStop();
        
        // Off the main thread the mute and show steps are posted to the UI thread, and true is
        // returned before they run.
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
            if(controller.sounds) InMobiSdk.setApplicationMuted(false);
            else                  InMobiSdk.setApplicationMuted(true);
            ad.show();
        }
        else {
            log("not on main thread");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(controller.sounds) InMobiSdk.setApplicationMuted(false);
                    else                  InMobiSdk.setApplicationMuted(true);
                    ad.show();
                }
            }
            );
        }
        
        return true;
    }
    
    public boolean supportsBidder() {
        return true;
    }
    
    public boolean supportsBanners() {
        return true;
    }
    
    public int  getAdExpirationTime() {
        return 55;
    }
    
    InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdLoadSucceeded(final InMobiInterstitial ad) {
            log("onInterstitialLoaded");
            // The creative ID is recorded before the price lookup, so it is kept even when the
            // metadata is absent.
            adID = ad.getCreativeId();
            if(adID == null) log("adID = null");
            else log("adID = " + adID);
            try {
                JSONObject json = ad.getAdMetaInfo();
                if (json != null) {
                    log("meta=" + json.toString());
                    String price = null;
                    try {
                        // bidValue is preferred and buyerPrice is the fallback; for example a
                        // buyerPrice of "0.85" with no bidValue gives adPrice 0.85.
                        price = json.getString("bidValue");
                    } catch (Throwable ignore) { }
                    if (price == null) {
                        try {
                            price = json.getString("buyerPrice");
                        } catch (Throwable ignore) { }
                    }
                    if (price != null) {
                        // A value that does not parse throws before havePrice is set and lands in
                        // the outer catch, so the load still succeeds without a price.
                        adPrice = Double.parseDouble(price);
                        havePrice = true;
                    }
                }
            }
            catch(Throwable tg) {
                tg.printStackTrace();
            }
            // Called whether or not metadata or a price was found.
            requestSuccess();
        }
        
        @Override
        public void onAdLoadFailed(final InMobiInterstitial ad,
                                   final InMobiAdRequestStatus status) {
            log("onAdLoadFailed: " + status.getMessage());
            requestError();
        }
        
        @Override
        public void onAdDisplayFailed(final InMobiInterstitial inMobiInterstitial) {
            log("onAdDisplayFailed");
            // A failed display is treated as a dismissal, disables the adapter and drops the ad.
            adDismissed();
            disableAdapter();
            ad = null;
        }

				@Override
				public void onAdClicked(final InMobiInterstitial inMobiInterstitial, final Map<Object, Object> map) {
					reportClick();
				}

				@Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            log("onInterstitialDismissed");
            adDismissed();
            // Dropping the ad makes isAdReady false until the next request loads another.
            ad = null;
        }
    };
    
    /** use these methods if you want to have a banner source **/
    
    private int toPixelUnits(int dipUnit) {
        // Converts dp to pixels by screen density, rounding to the nearest pixel: 50 dp at density
        // 2.0 gives 100 px, and 320 dp at 1.5 gives 480 px.
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(dipUnit * density);
    }
    
    /**
     * Requires bannerView to exist already; pins the banner to the bottom centre of a
     * RelativeLayout parent.
     */
    private void setBannerLayoutParams(int widthInDp, int heightInDp) {
        int width = toPixelUnits(widthInDp);
        int height = toPixelUnits(heightInDp);
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
          height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bannerView.setLayoutParams(layoutParams);
    }
    
    /**
     * After this bannerView is null, so a repeat call returns null until getBanner loads a new
     * banner.
     */
    public View getBannerView() {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        return displayView;
    }
    
    public void clearBanner() {
        try {
            log("clearBanner");
            if(displayView != null) {
                ViewGroup vg = (ViewGroup)displayView.getParent();
                if(vg != null) vg.removeView(displayView);
                // The banner listener is removed rather than the view being destroyed.
                displayView.setListener((BannerAdEventListener) null);
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        }
        catch(Throwable tg) {
            tg.printStackTrace();
            // The reference is dropped even when detaching throws.
            displayView = null;
        }
    }
    
    public boolean getBanner(final Activity act) {
        try {
            log("getBanner");
            try {
                // Only logs when off the main thread; creation and loading still proceed.
                if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    controller.logCriticalError("getBanner should be called on main thread", null);
                }
            }
            catch(Throwable t) { }
            
            requestStartTime = System.currentTimeMillis();
            bannerView = new InMobiBanner(activity, placementID);
            
            // Tablets get 728 by 90 dp and other devices 320 by 50 dp, converted to pixels by
            // setBannerLayoutParams.
            if(MWAdNetController.tablet) setBannerLayoutParams(728, 90);
            else                         setBannerLayoutParams(320, 50);
            
            bannerView.setListener(new BannerAdEventListener() {
                @Override
                public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                    try {
                        // Each override calls the default implementation first and catches every
                        // Throwable, so no listener failure propagates out of the callback.
                        super.onAdLoadSucceeded(inMobiBanner);
                        log("onAdLoadSucceeded");
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        if(activeTier != null) activeTier.bannerLoaded(instance);
                    }
                    catch(Throwable tg) { tg.printStackTrace(); }
                }
                @Override
                public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    try {
                        super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                        log("onAdLoadFailed: " + inMobiAdRequestStatus.getMessage());
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        bannerErrors++;
                        // Failures accumulate across banner loads; with attempts at 3 the fourth
                        // failure disables the adapter.
                        if(bannerErrors > attempts) disableAdapter();
                        if(activeTier != null) activeTier.bannerLoadFailed(instance);
                    }
                    catch(Throwable tg) { tg.printStackTrace(); }
                }
                
                @Override
                public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                    try {
                        super.onAdClicked(inMobiBanner, map);
                        // Only sets clicked; banner clicks do not go through reportClick.
                        clicked = true;
                    }
                    catch (Throwable t) { }
                }
                
                @Override
                public void onAdDisplayed(InMobiBanner inMobiBanner) {
                    try {
                        super.onAdDisplayed(inMobiBanner);
                    }
                    catch(Throwable t) { }
                }
                
                @Override
                public void onAdDismissed(InMobiBanner inMobiBanner) {
                    try {
                        super.onAdDismissed(inMobiBanner);
                    }
                    catch(Throwable t) { }
                }
                
                @Override
                public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                    try {
                        super.onUserLeftApplication(inMobiBanner);
                    }
                    catch(Throwable t) { }
                }
                
                @Override
                public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                    try {
                        super.onRewardsUnlocked(inMobiBanner, map);
                    }
                    catch(Throwable t) { }
                }
                
                
                
            });
            // Returns true once loading starts; the outcome arrives through the listener above.
            bannerView.load();
            return true;
        }
        catch(Throwable tg) {
            tg.printStackTrace();
        }
        
        return false;
    }
}
