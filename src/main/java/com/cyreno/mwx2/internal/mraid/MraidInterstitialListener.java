package com.cyreno.mwx2.internal.mraid;

import java.util.Map;

/**
 * Events of a full-screen HTML ad, all on the main thread. The FAN and Unity paths call them too,
 * with a null or stale controller.
 */
public interface MraidInterstitialListener {

    /** The ad page has loaded. */
    void onLoaded(MraidInterstitialViewController interstitial);

    /** The ad page did not load before the fail timer ran out. */
    void onFailed(MraidInterstitialViewController interstitial);

    /** show() was called. */
    void onShow(MraidInterstitialViewController interstitial);

    /** The ad is on screen. */
    void onShown(MraidInterstitialViewController interstitial);

    /** A link in the ad was followed. */
    void onClick(MraidInterstitialViewController interstitial);

    /** The ad is being closed; onDismissed follows. */
    void onDismiss(MraidInterstitialViewController interstitial);

    /** The ad has been closed. */
    void onDismissed(MraidInterstitialViewController interstitial);

    /** A bridge command from the ad other than close and open, with its query parameters. */
    void onBridge(MraidInterstitialViewController interstitial, String command, Map<String, String> parameters);
}
