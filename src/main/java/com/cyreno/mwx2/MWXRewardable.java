package com.cyreno.mwx2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Rewardable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class used to load and display rewardable ads.
 * <p>
 * Do not extend this class. Instead, instantiate a {@link MWXRewardable} object using one of the static
 * {@link MWXRewardable#getRewardable(Context, String)} methods.
 */
public abstract class MWXRewardable {

  /**
   * Vungle and Unity identifiers kept for subclasses; nothing in this class reads them.
   */
  protected String vungleToken;
  protected String vungleAppID;
  protected String vunglePlacement;

  protected String unityToken;
  protected String unityAppID;
  protected String unityPlacement;

  /**
   * Public and never assigned here; callers set it directly when needed.
   */
  public Activity unityActivity;

  /**
   * Each setter stores its argument as given, null included.
   */
  public void setUnityToken(String token) { this.unityToken = token; }
  public void setUnityAppID(String appid) { this.unityAppID = appid; }
  public void setUnityPlacement(String placement) { this.unityPlacement = placement; }

  public void setVungleToken(String token) { this.vungleToken = token; }
  public void setVungleAppID(String appid) { this.vungleAppID = appid; }
  public void setVunglePlacement(String placement) { this.vunglePlacement = placement; }

  /**
   * Creates a rewardable. Rewarable tracks view impressions and views clicks.
   *
   * @param context
   *          The view's context.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @return The newly created rewardable.
   */
  public static MWXRewardable getRewardable(final Context context,
      final String adUnitIdentifier) {
    // Delegates with a null map, so the request uses its default parameters.
    return getRewardable( context, adUnitIdentifier, null );
  }

  /**
   * Creates a rewardable. Rewardable tracks view impressions and views clicks.
   *
   * @param context
   *          The view's context.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   * @return The newly created Rewarable.
   */
  public static MWXRewardable getRewardable(final Context context,
      final String adUnitIdentifier, final Map<String, String> overrideParameters) {
    // All Context and ViewGroup factories end in the internal Rewardable.
    return Rewardable.getRewardable( context, adUnitIdentifier, overrideParameters );
  }

  /**
   * Declared to return the internal Rewardable type, unlike the other factories. Top-level JSON
   * keys become override parameters with string values. Malformed or non-object JSON, including an
   * empty string, falls back to default parameters, since the map is handed on only after every
   * key is copied.
   */
  public static Rewardable getRewardableWithKeywordsString(final Context context,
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
      return Rewardable.getRewardable( context, adUnitIdentifier, parms );
    } catch (JSONException e) {
      // json prob
      return Rewardable.getRewardable( context, adUnitIdentifier, null );
    }
  }

  /**
   * Creates a rewardable. Rewardable tracks view impressions and views clicks.
   *
   * @param vg
   *          The view's context viewGroup.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @param overrideParameters
   *          The map of keys/values used to ovverride default request parameters.
   * @return The newly created rewardable.
   */
  public static MWXRewardable getRewardable(final ViewGroup vg,
      final String adUnitIdentifier, final Map<String, String> overrideParameters) {
    // vg supplies only its context and must not be null.
    return Rewardable.getRewardable( vg.getContext(), adUnitIdentifier, overrideParameters );
  }

  /**
   * Creates a rewardable. Rewardable tracks view impressions and views clicks.
   *
   * @param vg
   *          The view's context viewGroup.
   * @param adUnitIdentifier
   *          The ad unit identifier.
   * @return The newly created rewardable.
   */
  public static MWXRewardable getRewardable(final ViewGroup vg,
      final String adUnitIdentifier) {
    // No overrides, and vg supplies only its context.
    return getRewardable( vg.getContext(), adUnitIdentifier, null );
  }

  /**
   * Alternate the base URL on the server where HTTP GET requests will be sent
   */
  public abstract void setHostname(final String hostname);

  /**
   * Sets the listener that will be informed of Rewardable events.
   * 
   * @param listener
   *          The {@link MWXRewardableListener Rewardable listener}
   */
  public abstract void setListener(final MWXRewardableListener listener);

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
   * Displays the rewardable. Can be used to defer load and update display from a main thread.
   */
  public abstract void showAd();

  /**
   * Gets whether or not the rewardable is ready to be invoked (an ad has been loaded).
   *
   * @return Whether or not the rewardable is ready to be invoked.
   */
  public abstract boolean isAdReady();

  /**
   * Gets the AdResponse object for this request
   */
  public abstract AdResponse getAdResponse();
}
