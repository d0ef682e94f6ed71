/*
 * Connects the Chartboost SDK to the ad controller for interstitial, rewarded and banner
 * placements, one adapter per Chartboost location. The first adapter to start sets consent, starts
 * the SDK and installs its delegate; every SDK callback then reaches that one delegate and is
 * forwarded to the adapter registered under the callback's location. Full-screen ads follow
 * request, the SDK's cache callbacks, then display and the dismiss, close and reward callbacks.
 * Banners follow getBanner, then onAdCached, then getBannerView, then clearBanner, moving a
 * pending banner into a displayed slot. The static registry and the started and initialized flags
 * are shared by all adapters.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostBanner;
import com.chartboost.sdk.ChartboostBannerListener;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostClickError;
import com.chartboost.sdk.Events.ChartboostClickEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;

import java.util.HashMap;

import org.json.JSONObject;

public class MWChartboostAdapter extends MWAdNetAdapter implements ChartboostBannerListener
{
    private String          appID;
    private String          appSignature;
    private boolean         primary;
    private boolean         adShowing;
    private boolean         needReward;
    private boolean         rewardDismissed;
    
    /**
     * Maps each adapter's location to that adapter so the single installed delegate can hand
     * callbacks to the right instance; adapterInit fills it.
     */
    private static HashMap<String,MWChartboostAdapter>  chartboostAdapters;
    private ChartboostDelegate      cbDelegate;
    /**
     * Pending banner being cached; getBannerView moves it into displayAd, so at most one pending
     * and one shown banner exist per adapter.
     */
    private ChartboostBanner        bannerAd;
    private ChartboostBanner        displayAd;
    private FrameLayout             bannerView;
    private FrameLayout             displayView;
    /**
     * Set by display and cleared by the first shouldDisplay call, so the SDK is allowed to show an
     * ad only when this adapter asked for one.
     */
    private boolean                 chartboostShouldShow;
    /**
     * Counts failed banner loads; only adapterInit resets it, so failures add up over the
     * adapter's lifetime.
     */
    private int                     bannerErrors;


    /**
     * Shared by all instances: started marks that some adapter has started the SDK, and
     * initialized is set only by the SDK's didInitialize callback.
     */
    private static boolean started;
    private static boolean initialized;

@Override
public void adapterInit(JSONObject adData)
{
    netName   = "Chartboost";
    // Reports the Chartboost location as the placement ID.
    tdPlacementID = netID;
    
    try
    {
        // getString throws when the key is absent, so appID stays null and the check below marks
        // the adapter unusable.
        appID = adData.getString("appid");
    }
    catch (Throwable t){}
    if (appID == null)
    {
        unusable = true;
        controller.logConfigError("appid missing source=" + sourceName);
        return;
    }
    
    try
    {
        appSignature  = adData.getString("appsignature");
    }
    catch (Throwable t){}
    if (appSignature == null)
    {
        unusable = true;
        controller.logConfigError("appsignature missing source=" + sourceName);
        return;
    }
    
    // The adapter is marked unusable before it is registered, so older devices never enter the
    // location map.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
        // Android 5.0 and up only
        unusable = true;
        return;
    }
    
    if (chartboostAdapters == null)
        chartboostAdapters = new HashMap<>();
    
    // Registering under netID lets the primary delegate route callbacks for this location here; a
    // second adapter with the same netID replaces the first.
    chartboostAdapters.put(netID,this);
    bannerErrors = 0;
}

@Override
public String getSDKVersion() { return Chartboost.getSDKVersion(); }


@Override
public void revokeConsent()
{
    // Consent is downgraded per regime: GDPR users get non-behavioral, everyone else gets a CCPA
    // opt-out of sale.
    if (controller.subjectToGDPR)
        Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
    else
        Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
}
    
@Override
public boolean startNet() 
{
    // Each adapter builds its own delegate, but only the first adapter installs it in the SDK; the
    // others are reached only through forwarding from that one.
    cbDelegate = new chartBoostDelegate();
    if (!started)
    {
        started = true;
        // Only the adapter that starts the SDK is primary, and onBackPressed reaches the SDK only
        // through it.
        primary = true;
        
        if (controller.subjectToGDPR)
        {
            if (controller.consentObtained)
                Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
            else
                Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
        }
        else
        {
            String privString = controller.getCCPAPrivacyString();
            // Only the exact string "1YYN" selects opt-out of sale; a null, a missing value or any
            // other string opts in.
            if (privString == null || privString.length() != 4  || !privString.equals("1YYN"))
                Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));
            else
                Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
        }
        
        // Auto-caching is off so that ads load only when request calls cacheRewardedVideo or
        // cacheInterstitial.
        Chartboost.setAutoCacheAds(false);
        Chartboost.setShouldPrefetchVideoContent(false);
        // Consent is set before startWithAppId so that the SDK has it at startup.
        Chartboost.startWithAppId(activity, appID, appSignature);
        Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, controller.unityVersion);
        Chartboost.setDelegate(cbDelegate);
        Chartboost.setAutoCacheAds(false);
    }
    return true;
}
    
@Override
public boolean request()
{   
    // Until didInitialize sets the flag, requests fail at once and the controller receives false.
    if (!initialized)
    {
        log("Not initialized");
        return false;
    }
    // The outcome arrives later through didCache or didFailToLoad on the delegate; true means only
    // that the cache call was made.
    if (rewarded)
        Chartboost.cacheRewardedVideo(netID);
    else
        Chartboost.cacheInterstitial(netID);
    return true;
}

@Override
public boolean isAdReady()
{
    // Any exception from the SDK is treated as no ad ready.
    try
    {
        if (rewarded)
            return Chartboost.hasRewardedVideo(netID);
        return Chartboost.hasInterstitial(netID);
    }
    catch (Throwable t)
    {
        return false;
    }
}

@Override
public boolean supportsBanners()
{
    return true;
}

@Override
public boolean display()
{
    // Resets the reward handshake so flags from an earlier showing cannot grant or delay this one.
    needReward = false;
    rewardDismissed = false;
    if (!isAdReady()) return false;
    adShowing = true;
    // Both flags are set before show, because the SDK asks shouldDisplay during the show call and
    // would be refused otherwise.
    chartboostShouldShow = true;
    controller.setNoStartStop();
    if (rewarded)
        Chartboost.showRewardedVideo(netID);
    else
    {
        controller.silenceForDSP(netName, null);
        Chartboost.showInterstitial(netID);
    }
    return true;
}

@Override
public void onPause()
{
    if (!enabled) return;
}
    
@Override
public void onResume()
{
    if (!enabled) return;
}

@Override
public void onStart()
{
    if (!enabled) return;
}

@Override
public void onStop()
{
    if (!enabled) return;
}

@Override
public boolean onBackPressed()
{
    // The SDK sees back presses only while a full-screen ad is showing, and only through the
    // primary adapter; otherwise false passes the press on.
    if (!enabled || !adShowing || !primary) return false;
    return Chartboost.onBackPressed();
}

@Override
public View getBannerView()
{
    displayTime = System.currentTimeMillis();
    // Moves the cached banner into the display slots and empties the pending ones so that
    // getBanner can cache the next one; this needs a successful getBanner and bannerLoaded first,
    // or displayAd is null.
    displayView = bannerView;
    bannerView = null;
    displayAd = bannerAd;
    bannerAd = null;
    displayAd.show();
    return displayView;
}

/**
 * Scales dp by the system display density and truncates; at density 2.0, 320 dp gives 640 px and
 * 50 dp gives 100 px.
 */
private int dpToPx(int dp)
{
    float pix = (dp * Resources.getSystem().getDisplayMetrics().density);
    return (int)pix;
}
        
@Override
public boolean getBanner(Activity act)
{
    try
    {
        log("getBanner");
        if (!initialized) return false;
        LinearLayout.LayoutParams bannerParams;
        // Tablets get a 728x90 leaderboard and other devices a 320x50 banner, with the view sized
        // to match.
        if (MWAdNetController.tablet)
        {
            bannerParams = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
            bannerAd = new ChartboostBanner(activity, netID,BannerSize.LEADERBOARD, this);
        }
        else
        {
            bannerParams = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
            bannerAd = new ChartboostBanner(activity, netID, BannerSize.STANDARD, this);
        }
        // Auto-refresh is off, so each banner holds one ad and the next comes from a new
        // getBanner.
        bannerAd.setAutomaticallyRefreshesContent(false);
        bannerView = new FrameLayout(controller.getActivity(), null);
        bannerView.setHorizontalScrollBarEnabled(false);
        bannerView.setVerticalScrollBarEnabled(false);
        bannerView.addView(bannerAd, bannerParams);
        // Start time for the responseTime computed in onAdCached.
        requestStartTime = System.currentTimeMillis();
        // The result comes back through onAdCached, because this adapter is the banner listener.
        bannerAd.cache();
        return true;
    }
    catch (Throwable t)
    {
        log("Exception in getBanner");
        t.printStackTrace();
        return false;
    }
}

@Override
public void clearBanner()
{
    try
    {
        log("clearBanner");
        // Does nothing when no banner is displayed, so repeated calls are harmless.
        if (displayView != null)
        {
            ViewGroup parent = (ViewGroup)displayView.getParent();
            if (parent != null)
                parent.removeView(displayView);
            displayAd.detachBanner();
            // The listener is removed before the reference is dropped, so later SDK events for the
            // old banner do not reach this adapter.
            displayAd.setListener(null);
            displayAd = null;
            displayView = null;
            dismissTime = System.currentTimeMillis();
            // The dismiss time is stamped before the display event is reported to the controller.
            controller.adDisplayEvent(this);
        }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // The shown banner is forgotten even on failure, so the next clearBanner does not retry it.
      displayView = null;  
    }
}


@Override
public void onAdCached(ChartboostCacheEvent event, ChartboostCacheError error)
{
    responseTime = System.currentTimeMillis() - requestStartTime;
    if (error != null)
    {
        log("onAdCached=" + error.code);
        // Once failures exceed attempts the adapter is disabled; with attempts 3 the fourth
        // failure disables it.
        bannerErrors++;
        if (bannerErrors > attempts)
            disableAdapter();
        // The failed banner is dropped before the tier is told, so a retry starts from an empty
        // pending slot.
        bannerView = null;
        bannerAd.setListener(null);
        bannerAd = null;
        if (activeTier != null)
            activeTier.bannerLoadFailed(this);
        return;
    }
    if (activeTier != null)
        activeTier.bannerLoaded(this);
}

@Override
public boolean doesNotifyOfReward() { return true; }

// Routes callbacks for other locations to the adapter that owns that location
private class chartBoostDelegate extends ChartboostDelegate
{
    @Override
    public boolean shouldDisplayInterstitial(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null) return d.shouldDisplayInterstitial(location);
        }
        // This gives a one-shot permission: a display request lets exactly one show through, and
        // SDK attempts without a request are refused.
        if (chartboostShouldShow)
        {
            chartboostShouldShow = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldDisplayRewardedVideo(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null) return d.shouldDisplayRewardedVideo(location);
        }
        if (chartboostShouldShow)
        {
            chartboostShouldShow = false;
            return true;
        }
        return false;
    }

    @Override
    public void didDisplayInterstitial(String location) { }

    @Override
    public void didCacheInterstitial(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didCacheInterstitial(location);
                return;
            }
        }
        // A cache callback that is not forwarded is reported as a success of this adapter's
        // request.
        requestSuccess();
    }

    @Override
    public void didCacheRewardedVideo(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && chartboostAdapters != null && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didCacheRewardedVideo(location);
                return;
            }
        }
        requestSuccess();
    }

    @Override
    public void didFailToRecordClick(String uri, CBError.CBClickError error) { }

    @Override
    public boolean shouldRequestInterstitial(String location)
    {
        return true;
    }
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didFailToLoadInterstitial(location,error);
                return;
            }
        }
        // A load failure while an ad is showing counts as a display error: the ad is closed out
        // and the adapter disabled. Otherwise it is a failed request.
        if (adShowing)
        {
            log("error while displaying ad: " + error.toString());
            adShowing = false;
            adDismissed();
            disableAdapter();
        } 
        else
            requestError();
    }
    
    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didFailToLoadRewardedVideo(location,error);
                return;
            }
        }
        if (adShowing)
        {
            log("error while displaying rewarded ad: " + error.toString());
            adShowing = false;
            adDismissed();
            disableAdapter();
        } 
        else
            requestError();
    }
        
    @Override
    public void didDismissInterstitial(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didDismissInterstitial(location);
                return;
            }
        }
        adShowing = false;
        adDismissed();
    }
    
    @Override
    public void didDismissRewardedVideo(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didDismissRewardedVideo(location);
                return;
            }
        }
        adShowing = false;
        adDismissed();
        // The reward is granted by whichever of dismiss and completion comes second. Dismiss first
        // sets rewardDismissed and completion then grants it. Completion first sets needReward and
        // dismiss then grants it.
        if (rewarded)
        {
            if (needReward)
                adRewarded();
            else
                rewardDismissed = true;
        }
    }
    
    @Override
    public void didCloseInterstitial(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didCloseInterstitial(location);
                return;
            }
        }
        // Close only clears the showing flag; adDismissed is reported from the dismiss callback.
        adShowing = false;
    }
    
    @Override
    public void didCloseRewardedVideo(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didCloseRewardedVideo(location);
                return;
            }
        }
        adShowing = false;
    }
    
    @Override
    public void didClickInterstitial(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didClickInterstitial(location);
                return;
            }
        }
        // Clicks on a full-screen ad are reported at once, without waiting for dismissal.
        reportClick();
    }
    
    @Override
    public void didClickRewardedVideo(String location)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didClickRewardedVideo(location);
                return;
            }
        }
        reportClick();
    }

    @Override
    public void willDisplayVideo(String location) { }
    
    @Override
    public void didCompleteRewardedVideo(String location, int reward)
    {
        MWChartboostAdapter chartboostAdapter;
        if (location != null && !location.equals(netID) && (chartboostAdapter = chartboostAdapters.get(location)) != null)
        {
            ChartboostDelegate d = chartboostAdapter.cbDelegate;
            if (d != null)
            {
                d.didCompleteRewardedVideo(location, reward);
                return;
            }
        }
        // See didDismissRewardedVideo for the ordering; the reward amount passed in is not used.
        if (rewarded)
        {
            if (rewardDismissed)
                adRewarded();
            else
                needReward = true;
        }
    }
    
    @Override
    public void didInitialize()
    {
        log("didInitialize");
        // Shared by every adapter, since the SDK starts only once.
        initialized = true;
    }
}

@Override
public void onAdShown(ChartboostShowEvent event, ChartboostShowError error)
{
}

@Override
public void onAdClicked(ChartboostClickEvent event, ChartboostClickError error)
{
    // Only banner clicks set this flag; full-screen clicks go through reportClick in the delegate.
    clicked = true;
}


}
