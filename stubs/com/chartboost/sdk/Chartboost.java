// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Events for every location go to the one delegate, on the main looper. An empty or null
 * location fails the cache; any other location caches at once.
 */
public class Chartboost {

    public enum CBFramework { CBFrameworkUnity }

    private static final HashMap<Class<?>, DataUseConsent> consents = new HashMap<>();
    private static final HashSet<String> interstitials = new HashSet<>();
    private static final HashSet<String> rewardedVideos = new HashSet<>();
    private static ChartboostDelegate delegate;
    private static boolean autoCacheAds;
    private static boolean prefetchVideoContent;
    private static String appId;
    private static CBFramework framework;
    private static String frameworkVersion;

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        consents.put(consent.getClass(), consent);
    }

    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static void setShouldPrefetchVideoContent(boolean prefetch) {
        prefetchVideoContent = prefetch;
    }

    /** Init has nothing to fetch: didInitialize goes, on the main looper, to the delegate set by then. */
    public static void startWithAppId(Context context, String id, String signature) {
        appId = id;
        post(new Runnable() {
            public void run() {
                if (delegate != null) delegate.didInitialize();
            }
        });
    }

    public static void setFramework(CBFramework cbFramework, String version) {
        framework = cbFramework;
        frameworkVersion = version;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            public void run() {
                if (delegate != null && !delegate.shouldRequestInterstitial(location)) return;
                if (location == null || location.length() == 0) {
                    if (delegate != null) delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_LOCATION);
                    return;
                }
                interstitials.add(location);
                if (delegate != null) delegate.didCacheInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            public void run() {
                if (location == null || location.length() == 0) {
                    if (delegate != null) delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_LOCATION);
                    return;
                }
                rewardedVideos.add(location);
                if (delegate != null) delegate.didCacheRewardedVideo(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    /** Shows nothing: if the delegate allows it, calls back displayed, closed, then dismissed. */
    public static void showInterstitial(final String location) {
        if (!interstitials.contains(location)) return;
        if (delegate != null && !delegate.shouldDisplayInterstitial(location)) return;
        interstitials.remove(location);
        post(new Runnable() {
            public void run() {
                if (delegate == null) return;
                delegate.didDisplayInterstitial(location);
                delegate.didCloseInterstitial(location);
                delegate.didDismissInterstitial(location);
            }
        });
    }

    /** Shows nothing: if the delegate allows it, calls back displayed, completed (no reward amount), closed, then dismissed. */
    public static void showRewardedVideo(final String location) {
        if (!rewardedVideos.contains(location)) return;
        if (delegate != null && !delegate.shouldDisplayRewardedVideo(location)) return;
        rewardedVideos.remove(location);
        post(new Runnable() {
            public void run() {
                if (delegate == null) return;
                delegate.willDisplayVideo(location);
                delegate.didCompleteRewardedVideo(location, 0);
                delegate.didCloseRewardedVideo(location);
                delegate.didDismissRewardedVideo(location);
            }
        });
    }

    /** No ad is ever on screen, so there is nothing for the back key to close. */
    public static boolean onBackPressed() {
        return false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
