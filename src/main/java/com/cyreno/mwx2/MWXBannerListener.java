package com.cyreno.mwx2;

/**
 * Interface to be implemented by classes that provide listeners for Banner events.
 */
public interface MWXBannerListener {

  /**
   * Called when a banner has loaded its ad.
   */
  void onBannerLoaded(final MWXBanner banner);

  /**
   * Called when a banner request got no ad or failed.
   */
  void onBannerFailed(final MWXBanner banner);

  /**
   * Called when the user clicked the banner.
   */
  void onBannerClicked(final MWXBanner banner);

  /**
   * Called when a click on the banner has opened the landing page over the app.
   */
  void onBannerExpanded(final MWXBanner banner);

  /**
   * Called when the user is back on the banner after it was expanded.
   */
  void onBannerCollapsed(final MWXBanner banner);
}
