package com.cyreno.mwx2;

/**
 * Interface to be implemented by classes that provide listeners for Interstitial events.
 */
public interface MWXInterstitialListener {

  /**
   * Called when an Interstitial has successfully loaded.
   */
  void onInterstitialLoaded(final MWXInterstitial interstitial);

  /**
   * Called when an Interstitial has failed.
   */
  void onInterstitialFailed(final MWXInterstitial interstitial);

  /**
   * Called when an Interstitial is about to be shown. Deprecated: use onInterstitialShown()
   */
  void onInterstitialShow(final MWXInterstitial interstitial);

  /**
   * Called when an Interstitial has been shown.
   */
  void onInterstitialShown(final MWXInterstitial interstitial);

  /**
   * Called when an Interstitial has been clicked.
   */
  void onInterstitialClicked(final MWXInterstitial interstitial);

  /**
   * Called when an Interstitial has been dismissed.
   */
  void onInterstitialDismissed(final MWXInterstitial interstitial);

  /**
   * Called with a FAN payload and placement; the listener loads them through loadFANPayload.
   */
  void interstitialHasFANPayload(String payload, String placement);
}
