package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Interstitial;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class used to load and display interstitials.
 * <p>
 * Do not extend this class. Instead, instantiate a {@link MWXInterstitial} object using one of the static
 * {@link MWXInterstitial#getInterstitial(Context, String)} methods.
 */
public abstract class MWXInterstitial {

  /**
   * Vungle and Unity identifiers are stored here for subclasses to read; this class never uses
   * them.
   */
  protected String vungleToken;
  protected String vungleAppID;
  protected String vunglePlacement;

  protected String unityToken;
  protected String unityAppID;
  protected String unityPlacement;

  /**
   * Public, and never assigned by this class; code that needs it sets it directly.
   */
  public Activity unityActivity;

  /**
   * These setters only store the value and do not check for null or empty input.
   */
  public void setUnityToken(String token) { this.unityToken = token; }
  public void setUnityAppID(String appid) { this.unityAppID = appid; }
  public void setUnityPlacement(String placement) { this.unityPlacement = placement; }

  public void setVungleToken(String token) { this.vungleToken = token; }
  public void setVungleAppID(String appid) { this.vungleAppID = appid; }
  public void setVunglePlacement(String placement) { this.vunglePlacement = placement; }

  /**
   * Creates a interstitial. Interstitial tracks view impressions and views clicks.
   *
   * @param context
   *          The view's context.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @return The newly created interstitial.
   */
  public static MWXInterstitial getInterstitial(final Context context,
      final String adUnitIdentifier) {
    // Passes no overrides, so the default request parameters are used.
    return getInterstitial( context, adUnitIdentifier, null );
  }

  /**
   * Creates a interstitial. Interstitial tracks view impressions and views clicks.
   *
   * @param context
   *          The view's context.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   * @return The newly created interstitial.
   */
  public static MWXInterstitial getInterstitial(final Context context,
      final String adUnitIdentifier, final Map<String, String> overrideParameters) {
    // Every factory ends here, and the internal Interstitial builds the returned object.
    return Interstitial.getInterstitial( context, adUnitIdentifier, overrideParameters );
  }

  /**
   * Turns a flat JSON object into override parameters, mapping each top-level key to its value as
   * a string. A JSONException, for example from an empty string or from text that is not a JSON
   * object, gives default parameters and never a partial map. This holds because parms is used
   * only after the loop completes.
   */
  public static MWXInterstitial getInterstitialWithKeywordsString(final Context context,
                                                          final String adUnitIdentifier, final String overrideParametersJson) {
    try {
      JSONObject json = new JSONObject(overrideParametersJson);
      Iterator<String> keys = json.keys();
      HashMap<String, String> parms = new HashMap<String, String>();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = json.getString(key);
        parms.put(key, value);
      }
      return Interstitial.getInterstitial( context, adUnitIdentifier, parms );
    } catch (JSONException e) {
      // json prob
      return Interstitial.getInterstitial( context, adUnitIdentifier, null );
    }
  }

  /**
   * Creates a interstitial. Interstitial tracks view impressions and views clicks.
   *
   * @param vg
   *          The view's context viewGroup.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   * @return The newly created interstitial.
   */
  public static MWXInterstitial getInterstitial(final ViewGroup vg,
      final String adUnitIdentifier, final Map<String, String> overrideParameters) {
    // Only vg's context is used; vg must not be null.
    return Interstitial.getInterstitial( vg.getContext(), adUnitIdentifier, overrideParameters );
  }

  /**
   * Creates a interstitial. Interstitial tracks view impressions and views clicks.
   *
   * @param vg
   *          The view's context viewGroup.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @return The newly created interstitial.
   */
  public static MWXInterstitial getInterstitial(final ViewGroup vg,
      final String adUnitIdentifier) {
    // Passes no overrides and uses only vg's context.
    return getInterstitial( vg.getContext(), adUnitIdentifier, null );
  }

  /**
   * Alternate the base URL on the server where HTTP GET requests will be sent
   */
  public abstract void setHostname(final String hostname);

  /**
   * Sets the listener that will be informed of Interstitial events.
   * 
   * @param listener
   *          The {@link MWXInterstitialListener interstitial listener}
   */
  public abstract void setListener(final MWXInterstitialListener listener);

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

  public abstract void loadAdFromActivity(final Activity activity);
  public abstract void loadFANPayload(final Activity activity, final String placement, final String payload);

  /**
   * Loads an ad from a given payload.
   */
  public abstract void loadAdPayload(final String payload);

  /**
   * Displays the interstitial full screen. Can be used to defer load and update display from a main thread.
   */
  public abstract void showAd();

  /**
   * Gets whether or not the interstitial is ready to be invoked (an ad has been loaded).
   *
   * @return Whether or not the interstitial is ready to be invoked.
   */
  public abstract boolean isAdReady();

  /**
   * Called when the ad has been shown. Will call listener if not null.
   */
  public abstract void impression();

  /**
   * Called when the ad has been clicked. Will call listener if not null.
   */
  public abstract void click();

  /**
   * Called when the ad has been dismissed. Will call listener if not null.
   */
  public abstract void dismissed();

  /**
   * Called when the ad fails to be loaded.
   */
  public abstract void fail(final String errorMessage);

  /**
   * Gets the AdResponse object for this request
   */
  public abstract AdResponse getAdResponse();
}
