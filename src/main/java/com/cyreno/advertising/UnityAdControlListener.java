/*
 * Declares the callbacks a listener implements to receive ad events: clicks, dismissal, rewards,
 * readiness, request results, display timeouts, and log or crash data.
 */
package com.cyreno.advertising;

public interface UnityAdControlListener {
    void adClick(String buttonText, String imageName, String imageURL);

    void adDismissed();

    void adRewarded(int reward);

    void adParamsReady();

    void firstInterstitialLoaded();

    void adBannerReady();

    void adDisplayTimeout();

    void requestSuccess();

    void requestError();

    void logAdData(String data);

    void logEvent(String key, String data);

    void adCrashData(String className, String methodName);
}
