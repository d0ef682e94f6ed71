package com.cyreno.mwx2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;

import java.util.Map;

/**
 * The base class used to load and display banners.
 * <p>
 * Do not extend this class. Use {@link MWXBannerView} or the launching methods
 * {@link MWXBanner#getBanner(Context, String, int)} or
 * {@link MWXBanner#getBanner(Context, String, int, Map)}.
 */
public abstract class MWXBanner extends FrameLayout {
  /**
   * The constructors only forward to FrameLayout, so a subclass can be built in code or inflated
   * from XML with attributes and styles.
   */
  public MWXBanner(final Context context) {
    super( context );
  }

  public MWXBanner(final Context context, final AttributeSet attrs) {
    super( context, attrs );
  }

  public MWXBanner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super( context, attrs, defStyleAttr );
  }

  /**
   * The four-argument FrameLayout constructor exists only from API level 21. Subclasses that chain
   * here, as MWXBannerView does, need that level.
   */
  public MWXBanner(final Context context, final AttributeSet attrs, final int defStyleAttr,
      final int defStyleRes) {
    super( context, attrs, defStyleAttr, defStyleRes );
  }

  /**
   * Creates a banner. Banner tracks view impressions and views clicks.
   *
   * @param context
   *          The view's context.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param autoRefreshInterval
   *          The rate (in seconds) at which the banner should auto-refresh.
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   * @return The newly created banner.
   */
  public static MWXBanner getBanner(final Context context, final String adUnitIdentifier,
      final int autoRefreshInterval, final Map<String, String> overrideParameters) {
    // All factories end in the internal Banner, so instances come from there and not from these
    // constructors. A null overrideParameters means the default request parameters are used. The
    // three-argument overloads pass null for this reason.
    return Banner.getBanner( context, adUnitIdentifier, autoRefreshInterval, overrideParameters );
  }

  /**
   * Creates a banner. Banner tracks view impressions and views clicks.
   *
   * @param vg
   *          The view's context viewGroup.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param autoRefreshInterval
   *          The rate (in seconds) at which the banner should auto-refresh.
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   * @return The newly created banner.
   */
  public static MWXBanner getBanner(final ViewGroup vg, final String adUnitIdentifier,
      final int autoRefreshInterval, final Map<String, String> overrideParameters) {
    // Only the group's context is used. The returned banner is not added to vg, so the caller
    // still has to attach it. vg must not be null.
    return Banner.getBanner( vg.getContext(), adUnitIdentifier, autoRefreshInterval,
        overrideParameters );
  }

  /**
   * Creates a banner. Banner tracks view impressions and views clicks and has auto-refresh.
   *
   * @param context
   *          The view's context.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param autoRefreshInterval
   *          The rate (in seconds) at which the banner should auto-refresh.
   * @return The newly created banner.
   */
  public static MWXBanner getBanner(final Context context, final String adUnitIdentifier,
      final int autoRefreshInterval) {
    // Passes no overrides, so the request keeps its default parameters.
    return getBanner( context, adUnitIdentifier, autoRefreshInterval, null );
  }

  /**
   * Creates a banner. Banner tracks view impressions and views clicks and has auto-refresh.
   *
   * @param vg
   *          The view's context viewGroup.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param autoRefreshInterval
   *          The rate (in seconds) at which the banner should auto-refresh.
   * @return The newly created banner.
   */
  public static MWXBanner getBanner(final ViewGroup vg, final String adUnitIdentifier,
      final int autoRefreshInterval) {
    // Same as the Context overload: vg only supplies its context, and the banner is not attached
    // to it.
    return getBanner( vg.getContext(), adUnitIdentifier, autoRefreshInterval, null );
  }

  /**
   * Alternate the base URL on the server where HTTP GET requests will be sent
   */
  public abstract void setHostname(final String hostname);

  /**
   * Sets the listener that will be informed of Banner events.
   *
   * @param listener
   *          The {@link MWXBannerListener banner listener}
   */
  public abstract void setListener(final MWXBannerListener listener);

  /**
   * The rate (in seconds) at which the banner should auto-refresh.
   *
   * @param autoRefreshInterval
   *          The rate (in seconds) at which the banner should auto-refresh.
   */
  public abstract void setAutoRefreshInterval(final int autoRefreshInterval);

  /**
   * Loads an ad. Spawns a thread to do work, this method will return immediately.
   * Progress is delivered via the listener.
   */
  public abstract void loadAd();

  /**
   * Loads an ad with a map of key values settings that will override the defaults used for server
   * requests. Spawns a thread to do work, this method will return immediately.
   * Progress is delivered via the listener.
   *
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   */
  public abstract void loadAd(final Map<String, String> overrideParameters);

  /**
   * Loads an ad from a given payload.
   */
  public abstract void loadAdPayload(final String payload);

  /**
   * Gets the AdResponse object for this request
   */
  public abstract AdResponse getAdResponse();
}
