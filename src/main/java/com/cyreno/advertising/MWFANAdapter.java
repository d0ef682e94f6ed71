/*
 * Connects the Audience Network SDK to the MWAdNetAdapter lifecycle for interstitial, rewarded
 * video and banner ads. adapterInit marks the adapter unusable when the platform or support
 * libraries fall short. startNet applies data-processing options and initializes the SDK once per
 * process. request loads a rewarded or interstitial ad depending on the rewarded flag, and the SDK
 * then calls back into this object: onAdLoaded sets adReady for isAdReady and display, while the
 * dismiss and reward callbacks report to the base class. Banners go from getBanner into
 * bannerView, move to displayView in getBannerView and are torn down by clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.lang.reflect.Field;

import org.json.JSONObject;

/** Support for Facebook Audience Network advertising consortium **/

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener, RewardedVideoAdListener, AudienceNetworkAds.InitListener {

  /**
   * Set only by onAdLoaded and cleared by display, so each loaded ad can be shown once; isAdReady
   * checks it before asking the SDK.
   */
  boolean			  adReady;
  /**
   * Records that a rewarded video completed before the base class saw a dismissal, so
   * onRewardedVideoClosed can grant the reward after reporting the dismissal.
   */
  boolean             needReward;
  /**
   * Banner that is loading or loaded but not yet handed out; getBannerView moves it into
   * displayView.
   */
  private AdView      bannerView;
  private AdView      displayView;
  private MWFANAdapter instance;
  private InterstitialAd ad;
  private RewardedVideoAd rad;
  private int         bannerErrors;
  /**
   * Static, so the SDK setup in startNet runs once for all instances in the process.
   */
  private static boolean started;


  public MWFANAdapter() {
    super();
  }

  /**
   * Destroys and drops the interstitial so the next request builds a new one, then tells the base
   * class the ad expired.
   */
  public void expireAd() {
    log("expireAd");
    if (ad != null) ad.destroy();
    ad = null;
    adExpired();
  }

  public void adapterInit(JSONObject inJSON)
  {
    netName = "FAN";
    tdPlacementID = netID;
    instance = this;
    bannerErrors = 0;

    // Each failing check marks the adapter unusable and stops; the version comparison below only
    // logs and leaves the adapter usable.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      unusable = true;
      return;
    }

    if(!controller.supportV4) {
      unusable = true;
      controller.logConfigError("Source=" + sourceName + "disabled, android support v4 is missing ");
      return;
    }

    if(!controller.supportV7Recycler) {
      unusable = true;
      controller.logConfigError("Source=" + sourceName + "disabled, android support recyclerview missing ");
      return;
    }

    String ver = getSDKVersion();
    // getSDKVersion returns "Unknown" when the lookup fails, which also logs a mismatch here.
    if(!ver.equals("6.8.0")) controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + getSDKVersion());

    checkUnity();
  }

  public String getSDKVersion() {
    String rv = "Unknown";
    try {
      // Reads the version through reflection; any failure, such as the class or field being
      // absent, is swallowed and leaves "Unknown".
      Class cl = Class.forName("com.facebook.ads.BuildConfig");
      Field f = cl.getField("VERSION_NAME");
      rv = (String)f.get(cl);
    }
    catch(Throwable t) {
    }
    return rv;
  }

  public boolean startNet()
  {
    // Captured before any SDK call so that a handler installed by the SDK during setup can be
    // undone at the end.
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    String cp;

    if(!started) {
      started = true;

      // Data processing options must be set before the SDK is initialized.
      // A CCPA string of "1YYN" means the user opted out: enable Limited Data Use.
      cp = controller.getCCPAPrivacyString();
      // Any other value, including null or a string whose length is not 4, clears the options with
      // an empty list.
      if (cp != null && cp.length() == 4) {
        if (cp.equals("1YYN")) {
          AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        }
        else {
          AdSettings.setDataProcessingOptions(new String[]{});
        }
      }
      else {
        AdSettings.setDataProcessingOptions(new String[]{});
      }
      // Skips initialization when the SDK already reports itself initialized, for instance by
      // other code in the app.
      if(!AudienceNetworkAds.isInitialized(activity)) {
        AudienceNetworkAds
          .buildInitSettings(activity)
          .withInitListener(this)
          .initialize();
      }
    }

    if(ad == null) {
      ad = new InterstitialAd(activity, netID);
    }

    if(handler != Thread.getDefaultUncaughtExceptionHandler()) {
      log("restoring default exception handler");
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    return true;
  }

  /**
   * The init result is not checked; request loads ads whatever it reports.
   */
  public void onInitialized(AudienceNetworkAds.InitResult result) {

  }

  public boolean request()
  {
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    // The rewarded ad object is reused across requests, and both kinds route their callbacks to
    // this adapter.
    if(rewarded) {
      if(rad == null) {
        rad = new RewardedVideoAd(activity, netID);
      }
      rad.loadAd(rad.buildLoadAdConfig()
        .withAdListener(this)
        .build());
    }
    else {
      if(ad == null) {
        ad = new InterstitialAd(activity, netID);
      }
      ad.loadAd(ad.buildLoadAdConfig()
        .withAdListener(this)
        .build());
    }

    if(handler != Thread.getDefaultUncaughtExceptionHandler()) {
      log("restoring default exception handler");
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    return true;
  }

  public boolean isAdReady() {
    // Both guards are needed: adReady covers the time before onAdLoaded, while the SDK checks
    // below catch an ad that loaded but became unusable.
    if(!adReady) return false;
    try {
      if(rewarded) {
        if(rad == null) return false;
        return rad.isAdLoaded();
      }
      else {
        if(ad == null) return false;
        // An invalidated interstitial is destroyed through expireAd, so a new one is built on the
        // next request.
        if(ad.isAdInvalidated()) {
          log("ad is no longer valid");
          expireAd();
          return false;
        }
        return ad.isAdLoaded();
      }
    }
    catch(Throwable tg) {
    }
    return false;
  }

  public boolean display()
  {
    if(!isAdReady()) return false;

    // adReady is cleared before show, so a repeat call returns false even when show fails below.
    controller.setNoStartStop();
    adReady = false;

    if(rewarded) {
      // Reset so a completion from an earlier video cannot grant a reward for this one.
      needReward = false;
      rad.show();
    }
    else {
      controller.silenceForDSP(netName, null);
      if(!ad.show()) {
        log("show returned false");
        return false;
      }
    }

    return true;
  }

  public boolean supportsBanners() {
    return true;
  }

  public boolean doesNotifyOfReward() {
    return true;
  }

  public int  getAdExpirationTime() {
    return 50;
  }

  /** Interstitial callbacks **/

  public void onError(Ad ad, AdError adError) {
    requestErrorMsg = adError.getErrorMessage();
    requestError();
  }

  public void onAdLoaded(Ad ad) {
    adReady = true;
    requestSuccess();
  }

  public void onAdClicked(Ad ad) {
    reportClick();
  }

  /** Interstitial/Rewarded overlap **/

  public void onInterstitialDisplayed(Ad ad) {
    log("onInterstitialDisplayed");
  }

  public void onInterstitialDismissed(Ad ad) {
    adDismissed();
  }

  public void onLoggingImpression(final Ad ad) {
    log("onLoggingImpression");
  }

  /** Rewarded callbacks **/

  public void onRewardedVideoCompleted() {
    log("onRewardedVideoCompleted");
    // When the base class already recorded a dismissal the reward goes out now; otherwise it waits
    // for onRewardedVideoClosed.
    if(dismissed) {
      adRewarded();
    }
    else {
      needReward = true;
    }
  }

  public void onRewardedVideoClosed() {
    log("onRewardedVideoClosed");
    // Dismissal is reported before the reward, so the base class sees the close first.
    adDismissed();
    if(needReward) adRewarded();
  }

  /** banner ad support **/

  public View getBannerView() {
    // Hands the loaded banner over: after this bannerView is null, so a second call returns null
    // until getBanner loads another.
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
        // The view is detached before being destroyed; if anything throws, the reference is still
        // dropped in the catch.
        displayView.destroy();
        displayView = null;
        dismissTime = System.currentTimeMillis();
        controller.adDisplayEvent(this);
      }
    }
    catch(Throwable tg) {
      tg.printStackTrace();
      displayView = null;
    }
  }

  public boolean getBanner(final Activity act)
  {
    try {
      log("getBanner");
      try {
        // Only logs when off the main thread; the banner is still created and loaded.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
          controller.logCriticalError("getBanner should be called on main thread", null);
        }
      }
      catch(Throwable t) { }

      requestStartTime = System.currentTimeMillis();

      if(MWAdNetController.tablet) bannerView = new AdView(act, netID, AdSize.BANNER_HEIGHT_90);
      else                         bannerView = new AdView(act, netID, AdSize.BANNER_HEIGHT_50);

      AdListener aal = new AdListener() {

        public void onError(Ad ad, AdError error) {
          try {
            if(error != null) log("onError: " + error.getErrorMessage());
            else              log("onError");
            responseTime = System.currentTimeMillis() - requestStartTime;
            bannerErrors++;
            // Failures accumulate across getBanner calls and are only zeroed in adapterInit; with
            // attempts at 3 the fourth failure disables the adapter.
            if(bannerErrors > attempts) disableAdapter();
            if(activeTier != null) activeTier.bannerLoadFailed(instance);
          }
          catch(Throwable tg) { tg.printStackTrace(); }
        }

        public void onAdLoaded(Ad ad) {
          try {
            log("onAdLoaded");
            responseTime = System.currentTimeMillis() - requestStartTime;
            if(activeTier != null) activeTier.bannerLoaded(instance);
          }
          catch(Throwable tg) { tg.printStackTrace(); }
        }

        public void onAdClicked(Ad ad) {
          // Only sets clicked; banner clicks do not go through reportClick.
          clicked = true;
        }

        public void onLoggingImpression(Ad ad) {
          log("onLoggingImpression");
        }
      };

      bannerView.loadAd(bannerView.buildLoadAdConfig().withAdListener(aal).build());

      return true;
    }
    catch(Throwable tg) {
      tg.printStackTrace();
    }

    return false;
  }
}
