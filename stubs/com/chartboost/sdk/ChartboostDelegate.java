// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** Receives every interstitial and rewarded video event, for every location. */
public abstract class ChartboostDelegate {

    public boolean shouldRequestInterstitial(String location) {
        return true;
    }

    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }

    public boolean shouldDisplayRewardedVideo(String location) {
        return true;
    }

    public void didInitialize() {
    }

    public void didCacheInterstitial(String location) {
    }

    public void didCacheRewardedVideo(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void willDisplayVideo(String location) {
    }

    public void didClickInterstitial(String location) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didFailToRecordClick(String uri, CBError.CBClickError error) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didCloseRewardedVideo(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didDismissRewardedVideo(String location) {
    }
}
