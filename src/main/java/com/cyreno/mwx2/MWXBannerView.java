package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;

import java.util.Map;

/**
 * The standard banner implementation, {@link MWXBanner}.
 * <p>
 * Wraps a banner that is created on the first load and added as a child view.
 */
public final class MWXBannerView extends MWXBanner {
  private static final int DEFAULT_AUTO_REFRESH_INTERVAL = 10;

  /**
   * Created by the first loadAd and reused afterwards. It is the only child this view adds.
   */
  private MWXBanner banner;
  
  /**
   * hostname, adUnitIdentifier and autoRefreshInterval reach the inner banner only when it is
   * created. Changing them after the first load has no effect on it. autoRefreshInterval is 0 when
   * it was never set.
   */
  private String hostname;
  private String adUnitIdentifier;
  private int autoRefreshInterval;
  private MWXBannerListener listener;

  private Context context;

  public MWXBannerView(final Context context) {
    this( context, null );
  }

  public MWXBannerView(final Context context, final AttributeSet attrs) {
    this( context, attrs, 0 );
  }

  public MWXBannerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    this( context, attrs, defStyleAttr, 0 );
  }

  public MWXBannerView(final Context context, final AttributeSet attrs, final int defStyleAttr,
      final int defStyleRes) {
    super( context, attrs, defStyleAttr, defStyleRes );
    this.context = context;
  }

  /**
   * Alternate the base URL on the server where HTTP GET requests will be sent
   */
  @Override
  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Sets the Ad Unit Identifier for this ad.
   *
   * @param id
   *          The id
   */
  public void setAdUnitIdentifier(final String id) {
    this.adUnitIdentifier = id;
  }

  /**
   * The rate (in seconds) at which the banner should auto-refresh.
   *
   * @param autoRefreshInterval
   *          The rate (in seconds) at which the banner should auto-refresh.
   */
  @Override
  public void setAutoRefreshInterval(final int autoRefreshInterval) {
    this.autoRefreshInterval = autoRefreshInterval;
  }

  /**
   * Sets the listener that will be informed of Banner events.
   *
   * @param listener
   *          The {@link MWXBannerListener banner listener}
   */
  @Override
  public void setListener(final MWXBannerListener listener) {
    this.listener = listener;
  }

  /**
   * Valid only after loadAd has run once; until then banner is null.
   */
  @Override
  public AdResponse getAdResponse() { return banner.getAdResponse(); }

  /**
   * Performs an ad load with the default request parameters.
   */
  @Override
  public void loadAd() {
    loadAd( null );
  }

  /**
   * Perform the actual ad load based on the provided listener and the already-configured
   * ad specification.
   *
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   */
  @Override
  public void loadAd(final Map<String, String> overrideParameters) {
    if( banner == null ) {
      // if autoRefresh is less than 0 build with no autoRefresh
      if ( autoRefreshInterval < 0 ) { autoRefreshInterval = 0; }
      // The interval was clamped to 0 just above and stored back in the field. The Activity is
      // found by unwrapping the constructor context; if there is none, null is passed on.
      banner = Banner.getBanner( getActivity(context), adUnitIdentifier, autoRefreshInterval);
      banner.setHostname( hostname );
      // addView throws when the child already has a parent. Removing first keeps a second add into
      // this view from failing.
      super.removeView( banner );
      super.addView( banner );
    }
    // The listener is reapplied on every load, so a listener set after the first load still takes
    // effect.
    banner.setListener( listener );
    banner.loadAd( overrideParameters );
  }

  @Override
  public void loadAdPayload(String payload) {
    // not used
  }

  /**
   * Walks the ContextWrapper base contexts until it finds an Activity. Activity is itself a
   * ContextWrapper, so it is tested inside that branch. Returns null for a null context or for a
   * chain that has no Activity.
   */
  private static Activity getActivity(final Context context) {
    if ( context == null ) { return null; }
    if ( context instanceof ContextWrapper ) {
      if ( context instanceof Activity ) {
        return (Activity) context;
      }
      return getActivity( ((ContextWrapper) context).getBaseContext() );
    }
    return null;
  }
}
