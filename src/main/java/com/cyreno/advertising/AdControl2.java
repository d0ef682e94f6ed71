/*
 * A facade over one MWAdNetController, which only the five-argument constructor creates: each
 * instance method forwards to that controller or reads and writes its fields. Calls that need an
 * ad location store it in controller.placement first and then ask the controller to show the ad.
 * Among the methods that use the controller, only revokeConsent, getGender, getAgeRange and
 * getNative check it for null, so an instance built with the no-argument constructor fails on the
 * others. The static methods change shared state (BuildType, MWXSettings.context,
 * MWAdNetController flags) and need no instance.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.List;

public class AdControl2 {
    private MWAdNetController controller;

    /**
     * Logged when the controller is built and copied into controller.version right after.
     */
    public static final String VERSION = "3.0.4";
    public static int BuildType;

    public static void setBuildType(int type) {
        BuildType = type;
    }

    public AdControl2() {
    }

    public AdControl2(MWActivity context,
                      String paramsName,
                      AdTestListener2 testListener,
                      boolean initialConsent,
                      boolean initialSubjectToGDPR)
    {
        Log.i("AdControl2", "Version=" + VERSION);
        // controller.version is set only after the constructor returns, so the controller's own
        // constructor sees the field's prior value rather than VERSION.
        controller = new MWAdNetController(context, paramsName, testListener, initialConsent, initialSubjectToGDPR);
        controller.version = VERSION;
    }

    /**
     * Before asking RequestData for the id, fills MWXSettings.context from the Unity activity if
     * no context is set yet. If both are null, the context stays null and the lookup runs without
     * one.
     */
    public static String getMWXGlobalID() {
        if (MWXSettings.context == null) {
            if (UnityAdControl.activity != null) {
                MWXSettings.context = UnityAdControl.activity;
            }
        }

        return RequestData.getProdMWXID();
    }

    /**
     * Revokes the user's GDPR consent.
     */
    public void revokeConsent() {
        if (controller != null) controller.revokeConsent();
    }

    /**
     * Deprecated -- the id is ignored and the CyreNo ID is cleared.
     */
    @Deprecated
    public static void setCyreNoID(String id) {
        // The argument is ignored, and the shared id is reset to the empty string on every call.
        MWAdNetController.CyrenoID = "";
    }

    // Marks the device as running Android Go.
    public static void setAndroidGo() {
        MWAdNetController.AndroidGo = true;
    }

    /**
     * Sets the Unity flag in two places, the controller and MWXContextualParamsUtil, so both see
     * the same value.
     */
    protected void setUnity(boolean b, String version) {
        controller.unity = b;
        controller.unityVersion = version;
        MWXContextualParamsUtil.setIsUnity(b);
    }

    public AdParams2 getAdParams() {
        return controller.getAdParams();
    }

    // Getter
    public MWAdNetController getController() {
        return controller;
    }

    // Enable a lot of ad-net log messages
    public void setLogging(boolean mode) {
        MWAdNetController.logging = mode;
    }

    // call to set the Audio Manager used by the controller
    public void setAudioManager(AudioManager audioManager) {
        controller.audio = audioManager;
    }

    public String getCachedAdInfo() {
        return (controller.getCachedAdInfo());
    }

    public boolean onBackPressed() {
        return controller.onBackPressed();
    }

    public String getGender() {
        if (controller == null) return null;
        return controller.mwGender;
    }

    public String getAgeRange() {
        if (controller == null) return null;
        return controller.mwAgeRange;
    }

    public void allowDemographicAds() {
        controller.allowDemographicAds();
    }

    public int getDisplayTaskDelayTime() {
        // Until the first ad has been shown, a positive rapidAdDelay replaces the normal delay.
        // Example: adsShown 0, rapidAdDelay 2, adDelayTime 10 gives 2; once adsShown is 1, or if
        // rapidAdDelay is 0, it gives 10.
        if (controller.adsShown == 0 && controller.rapidAdDelay > 0)
            return controller.rapidAdDelay;

        return controller.adDelayTime;
    }

    public long getMinTime() {
        return controller.getMinAdTime();
    }

    public boolean getAdWasDisplayed() {
        return controller.adWasDisplayed;
    }

    public boolean isAdDisplaying() {
        return controller.isAdDisplaying();
    }

    public String getSDKVersionFromSource(String source) {
        return controller.getSDKVersionFromSource(source);
    }

    public long getLastAdTime() {
        return controller.lastAdTime;
    }

    public String getLastAdNets() {
        return controller.getLastAdNets();
    }

    public String getAdvertisingID() {
        return controller.deviceAdvertisingID;
    }

    public boolean isTimeForAd() {
        return controller.isTimeForAd();
    }

    public boolean displayAd(String contextualLocation) {
        // The location is stored on the shared controller before the display call, so the
        // controller can read it while showing the ad. It stays set after the call returns.
        controller.placement = contextualLocation;
        return controller.displayAd(true);
    }

    public boolean displayAdTime(int timeDelay, String contextualLocation) {
        controller.placement = contextualLocation;
        return controller.displayAdTime(timeDelay);
    }

    /**
     * Passes null, which overwrites any location left by an earlier call.
     */
    public boolean displayAd() {
        return displayAd(null);
    }

    public boolean displayAdTime(int timeDelay) {
        return displayAdTime(timeDelay, null);
    }

    public String getLastDisplayAdNetworkName() {
        return controller.getLastDisplayAdNetworkName();
    }

    public boolean displayRewardedAd(String contextualLocation) {
        controller.placement = contextualLocation;
        return controller.displayRewardedAd();
    }

    /**
     * Leaves controller.placement unchanged, so the location from the previous display call still
     * applies.
     */
    public boolean displayRewardedAdWithTierName(String tierName) {
        return controller.displayRewardedAd(tierName);
    }

    public List<String> getRewardedTierNames() {
        return controller.getRewardedTierNames();
    }

    /**
     * Like displayAd(), clears the stored location by passing null.
     */
    public boolean displayRewardedAd() { return displayRewardedAd(null);}
    public String getLastRewardedAdNetworkName() {
        return controller.getLastRewardedAdNetworkName();
    }
    public String getLastRewardedAdSourceName() {
        return controller.getLastRewardedAdSourceName();
    }
    public boolean getLastRewardedAdClicked() {
        return controller.getLastRewardedAdClicked();
    }

    public boolean isRewardedAdAvailable() {
        return controller.isRewardedAdAvailable();
    }

    public boolean isRewardedAdAvailable(String tierName) {
        return controller.isRewardedAdAvailable(tierName);
    }

    /**
     * Without a tier name the controller picks its own default reward; the overload below names
     * the tier.
     */
    public void activateRewardedAd() {
        controller.activateReward();
    }

    public void activateRewardedAd(String tierName) {
        controller.activateReward(tierName);
    }

    // Banners
    public View getBanner(Activity act) {
        return controller.getBanner(act);
    }

    // Banners
    public void clearBanner() {
        controller.clearBanner();
    }

    /**
     * Requests a native ad for the given request.
     * @param act -- calling activity
     * @param nativeAdReq -- tracked by controller
     * @return false if there is no controller, otherwise the controller's result
     */
    public boolean getNative(Activity act, ACNativeAdRequest nativeAdReq) {
        // Fails with false instead of throwing when the instance was made with the no-argument
        // constructor. Otherwise the controller keeps the request and fills it later.
        if (controller == null)
            return false;
        return controller.getNative(act, nativeAdReq);
    }

    /**
     * Does nothing and does not forward the result to the controller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Internal
    public String getBackupInternalURL() {
        return controller.backupInternalURL;
    }

    public String getCurrentInternalURL() {
        return controller.currentInternalURL;
    }

    public String getCurrentInternalKochavaURL() {
        return controller.currentInternalKochavaURL;
    }

    public boolean getInternalAdShowing() {
        return controller.internalAdShowing;
    }

    public void setInternalAdShowing(boolean internalAdShowing) {
        // Only writes the flag; it does not dismiss the internal ad, which internalAdDismiss asks
        // the controller to do.
        controller.internalAdShowing = internalAdShowing;
    }

    public void internalAdDismiss() {
        controller.internalAdDismiss();
    }

    /**
     * Opts the user out of the sale of data under CCPA.
     */
    public void optOutCCPA() {
        controller.optOutCCPASaleOfData();
    }

    /**
     * Opts the user in to the sale of data under CCPA.
     */
    public void optInCCPA() {
        controller.optInCCPASaleOfData();
    }

    public void setBannerRefreshTime(int refreshTime) {
        controller.setBannerRefreshTime(refreshTime);
    }

    public int getTotalAdsDisplayed() {
        // The no-argument form passes a null type, and the controller decides which ads that
        // covers.
        return getTotalAdsDisplayed(null);
    }
    public int getTotalAdsDisplayed(MWAdNetController.AdTypes adType) {
        return controller.getTotalAdsDisplayed(adType);
    }

    public double getTotalAdsRevenue() {
        // Passes a null type in the same way as getTotalAdsDisplayed().
        return getTotalAdsRevenue(null);
    }
    public double getTotalAdsRevenue(MWAdNetController.AdTypes adType) {
        return controller.getTotalAdsRevenue(adType);
    }

    public boolean isInterstitialReady() {
        return controller.isInterstitialReady();
    }
}
