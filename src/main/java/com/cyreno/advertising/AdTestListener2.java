package com.cyreno.advertising;

/**
 * What the controller reports to its host. Every call comes on the main thread.
 */
public interface AdTestListener2 {
    /** The ad params were read and the ad networks started. */
    void adParamsReady();

    /** The first interstitial of the run finished loading. */
    void firstInterstitialLoaded();

    /** A banner is loaded; getBanner hands out its view. */
    void adBannerReady();

    /** A full-screen ad was closed. */
    void adDismissed();

    /** The user earned the reward of a rewarded ad; it always follows adDismissed. */
    void adRewarded();

    /** displayAdTime found no ready ad within its time. */
    void adDisplayTimeout();

    /** An event to log, such as "AdDisplay" with the display event as JSON. */
    void logEvent(String key, String data);

    /** Where a critical error happened. */
    void adCrashData(String className, String methodName);
}
