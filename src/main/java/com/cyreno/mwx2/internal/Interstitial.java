/*
 * Runs one interstitial ad slot per ad unit. It fetches an ad either through a request built from
 * the unit id, hostname and custom parameters, or from a JSON payload handed in by the caller. The
 * result becomes an AdResponse that processAd routes to an MRAID web controller, a
 * com.facebook.ads InterstitialAd, Unity Ads, or a Vungle flag that only records the choice.
 * showAd and showAdFromActivity then read the route flags and adReady to decide what to display.
 * Renderer callbacks feed onLoaded, onFailed, onShown, onClick, onDismiss and onDismissed, which
 * fire tracker URLs, drive open-measurement sessions and notify the listener; failure and
 * dismissal clear the controller, handler and response so the next load starts fresh.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialListener;
import com.cyreno.mwx2.internal.mraid.MraidInterstitialViewController;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every renderer it drives, so MRAID, com.facebook.ads and Unity
 * callbacks all arrive on this one object and share its state.
 */
public class Interstitial extends MWXInterstitial implements MraidInterstitialListener, InterstitialAdListener, IUnityAdsLoadListener, IUnityAdsShowListener {

    /**
     * Holds the application context taken in the constructor, so a cached instance does not keep
     * an Activity alive.
     */
    private final Context context;
    /**
     * Custom key/value targeting, flattened into a "key:value,key:value" string on each request;
     * replaced whenever getInterstitial returns an existing instance.
     */
    private Map<String, String> parameters;
    private String adUnitId;
    private String hostname;
    private MWXInterstitialListener listener;
    /**
     * True only between onLoaded and a failure or dismissal; the MRAID branch of showAd and
     * showAdFromActivity checks it before showing.
     */
    private boolean adReady;

    private MraidInterstitialViewController mraidInterstitialViewController;
    private DefaultRequestHandler requestHandler;
    /**
     * The response of the current load, read by the tracker and open-measurement callbacks; nulled
     * at the start of each request and on failure or dismissal.
     */
    private AdResponse adResponse;

    /**
     * Returns the cached instance for adUnitId, creating it on first use, so repeated calls for
     * one unit share a listener and load state. The context is also stored globally in MWXSettings
     * on every call.
     */
    public static Interstitial getInterstitial(final Context context, final String adUnitId, final Map<String, String> parameters) {
        MWXSettings.context = context;

        Interstitial interstitial = Singleton.interstitialMap.get(adUnitId);

        if (interstitial == null) {
            interstitial = new Interstitial(context, adUnitId, parameters);

            Singleton.interstitialMap.put(adUnitId, interstitial);
        } else {
            // An existing instance keeps its original context and listener; only the parameters
            // are replaced, and they apply from the next load on.
            interstitial.setParameters(parameters);
        }

        return interstitial;
    }

    /**
     * Tells whether getInterstitial has already created an instance for this unit, without
     * creating one.
     */
    public static boolean exists(final String adUnitId) {
        return Singleton.interstitialMap.containsKey(adUnitId);
    }

    /**
     * Holds the per-unit cache in a nested class, so the map is created only when first used.
     */
    private static class Singleton {
        private static final Map<String, Interstitial> interstitialMap = new HashMap<>();
    }

    public Interstitial(final Context context, final String adUnitId, final Map<String, String> parameters) {
        this.context = context.getApplicationContext();

        this.adUnitId = adUnitId;

        this.parameters = parameters;

        // The measurement manager gets the context as passed in, not the application context kept
        // above.
        omManager = new MWX2OMManager(context);
    }

    @Override
    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void setListener(final MWXInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isAdReady() {
        return adReady;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(final Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void loadAd() {
        try {
            loadAd(null);
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void loadAdFromActivity(Activity activity)
    {
        // Posts the load to the activity's UI thread, since loading creates an MRAID view
        // controller.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadAd();
            }
        });
    }


    /**
     * Builds the com.facebook.ads interstitial for the placement and loads it with the bid
     * payload; the result comes back through onAdLoaded or onError on this object.
     */
    private void loadFAN(Activity activity, String payload, String placement){
        try
        {
            Log.e("MWX2", "loadFAN placement=" + placement + " payload=" + payload);
            FANAd = new InterstitialAd(activity, placement);
            FANAd.loadAd(FANAd.buildLoadAdConfig().withAdListener(this).withBid(payload).build());
            // Marks the com.facebook.ads route as the one showAd should use, set as soon as the
            // load has been started rather than once it finishes.
            showFAN = true;
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void loadFANPayload(final Activity activity, final String payload, final String placement) {
        try {
            Log.e("MWX2", "loadFANPayload");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    loadFAN(activity, payload, placement);
                }
            });
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    MWX2OMManager omManager;

    /**
     * The com.facebook.ads interstitial from the most recent loadFAN call; displayFANAd shows it.
     */
    private InterstitialAd FANAd;
    @Override
    public void onError(Ad ad, AdError adError)
    {
        try{
            Log.e("MWX2", "FAN error = " + adError);
            // Reports the error code and message as the fail reason, e.g. code 1001 with message
            // "No fill" becomes "FAN 1001 No fill".
            fail("FAN "+adError.getErrorCode() + " "+adError.getErrorMessage());
        }catch(Throwable e)
        {e.printStackTrace();}
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("MWX2", "FAN loaded");
        // Passes the MRAID controller that loadAd created, so onLoaded's null check lets the
        // com.facebook.ads route through as well.
        onLoaded(mraidInterstitialViewController);

    }

    @Override
    public void onAdClicked(Ad ad)
    {
        // Routed through click() with no controller, so trackers fire but
        // listener.onInterstitialClicked does not.
        try{click();}catch(Throwable e){e.printStackTrace();}
    }

    @Override
    public void onLoggingImpression(Ad ad){}

    @Override
    public void onInterstitialDisplayed(Ad ad){}

    @Override
    public void onInterstitialDismissed(Ad ad)
    {
        try {
            Log.e("MWX2", "FAN dismissed");
            // Runs the full dismissal path: dismiss tracker, state reset, then the listener's
            // dismissed callback.
            dismissed();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    public void loadAdPayloadFromActivity(Activity activity, final String payload) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadAdPayload(payload);
            }
        });
    }
    /**
     * Turns the header array [{"X-Adtype":"html"},{"X-Creativeid":"42"}] into {X-Adtype=html,
     * X-Creativeid=42}. A later duplicate name overwrites an earlier one.
     */
    private HashMap convertjsonArrayToMap(JSONArray ja) {
        HashMap<String, String> hm = new HashMap<String, String>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                // A non-object element throws ClassCastException, and an empty object makes next()
                // throw; neither is a JSONException, so both go past the catch below to the
                // caller's handler.
                JSONObject o2 = (JSONObject) ja.get(i);
                // each header object holds a single name/value pair
                String k = o2.keys().next();
                hm.put(k, o2.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hm;
    }
    /**
     * Maps a missing header to "", so the callers' equals("1") checks and setters never receive
     * null.
     */
    private String getMapValue(HashMap<String, String> hm, String key)
    {
        String ret = hm.get(key);
        if (ret == null)return "";
        return ret;
    }
    @Override
    public void loadAdPayload(String payload) {
        try {
            Log.e("MWX2", "loadAdPayload");
            // Reuses the controller left by an earlier load, or creates one, so onLoaded and the
            // MRAID route have a controller to work with.
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }
            JSONObject data = new JSONObject(payload);

            DefaultAdResponse d = new DefaultAdResponse();

            JSONArray ads = data.getJSONArray("ads");

            JSONObject o = ads.getJSONObject(0);

            JSONArray headers = o.getJSONArray("headers");

            HashMap hm = convertjsonArrayToMap(headers);

            // The URL is empty here, so processAd's base-URL host comes from an empty Uri.
            d.setUrl("");

            d.setClickTrackingUrl(getMapValue(hm, "X-Clickthrough"));
            d.setImpressionTrackingUrl(getMapValue(hm, "X-Imptracker"));
            d.setMWX2TrackerUrl(getMapValue(hm, "X-MWX-Tracker"));
            d.setMWX2FailUrl(getMapValue(hm, "X-Failurl"));
            d.setMWX2AdTimeout(getMapValue(hm, "X-AdTimeout"));
            d.setAdType(getMapValue(hm, "X-Adtype"));

            // Flags count as true only for the exact string "1"; "true", "yes" or a missing header
            // all give false.
            if (getMapValue(hm, "X-Precacherequired").equals("1"))d.setPrecacheRequired(true);
            else                                                                  d.setPrecacheRequired(false);
            if (getMapValue(hm, "X-Vastvideoplayer").equals("1"))d.setVASTVideoPlayer(true);
            else                                                                   d.setVASTVideoPlayer(false);

            d.setMWXNativeBrowserClick(getMapValue(hm, "MWX-Native-Browser-Click"));

            // Either of the two custom event class names routes the ad to com.facebook.ads, and
            // its class data is kept as custom data; any other value, including none, stays on the
            // non-com.facebook.ads routes.
            if (getMapValue(hm, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(hm, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")){
                Log.e("MWX2", "FAN set");
                d.setFANAd(true);
                d.setCustomData(getMapValue(hm, "X-Custom-Event-Class-Data"));
            }else {
                Log.e("MWX2", "FAN NOT set");
                d.setFANAd(false);
            }

            d.setCreativeId(getMapValue(hm, "X-CreativeId"));
            d.setRewardedCurrencyData(getMapValue(hm, "x-rewarded-currencies"));

            if (getMapValue(hm, "X-MWX-Enable-Om-Viewability").equals("1"))d.setOMEnabled(true);
            else                                                           d.setOMEnabled(false);
            d.setOMVendorValues(getMapValue(hm, "X-MWX-Om-Vendor-Values"));

            if (getMapValue(hm, "X-Precacherequired").equals("1"))d.setPrecacheRequired(true);
            else                                                   d.setPrecacheRequired(false);

            // optString yields "" when the ad has no "payload" field, so a missing creative
            // becomes an empty response rather than an exception.
            d.setResponse(o.optString("payload"));

            processAd(d);
        }catch(Throwable e)
        {
            onFailed(mraidInterstitialViewController);
            e.printStackTrace();
        }
    }

    /**
     * Object id shared by UnityAds.load in processAd and UnityAds.show in displayUnity, generated
     * anew for each Unity ad.
     */
    private String unityAdID;

    /**
     * Route flags read by showAd and showAdFromActivity in this order: com.facebook.ads, Unity,
     * Vungle, then MRAID. processAd clears all three for each new response.
     */
    private boolean showFAN;
    private boolean showUnity;
    private boolean showVungle;

    /**
     * Picks the renderer for a response. The com.facebook.ads route hands the payload back to the
     * listener; Unity starts a load; Vungle only sets its flag; everything else is loaded as HTML
     * into the MRAID controller. Exceptions are logged and do not reach onFailed.
     */
    private void processAd(final AdResponse response) {

        try {

            Log.d("MWX2", String.format(Locale.US, "requested ad %s", response.getUrl()));

            // Stored before routing, so the tracker and open-measurement callbacks of whichever
            // renderer loads can read it.
            adResponse = response;

            showFAN = false;
            showUnity = false;
            showVungle = false;

            final Uri url = Uri.parse(response.getUrl());

            if (response.isFANAd()){

                // Without a listener, a com.facebook.ads response goes nowhere: no load starts and
                // no failure is reported.
                if (listener != null) {
                    listener.interstitialHasFANPayload(response.getResponse(), response.getPlacement());
                }

                return;
            }

            if (response.isUnityAd()){
                showUnity = true;

                // A fresh random id ties this load to the matching show call in displayUnity.
                unityAdID = UUID.randomUUID().toString();
                UnityAdsLoadOptions loadOptions = new UnityAdsLoadOptions();
                loadOptions.setAdMarkup(response.getResponse());
                loadOptions.setObjectId(unityAdID);
                UnityAds.load(response.getPlacement(), loadOptions, this);

                return;
            }

            if (response.isVungleAd()){
                showVungle = true;
                return;
            }

            // The controller can be null here if a failure or dismissal cleared it before the
            // response arrived.
            if (mraidInterstitialViewController == null) {
                Log.d("MWX2", String.format(Locale.US, "mraidInterstitialViewController is null"));

                return;
            }

            mraidInterstitialViewController.setMwxNativeBrowserClick(response.getMWXNativeBrowserClick());

            mraidInterstitialViewController.loadHtml(response.getResponse(),
                    String.format(Locale.US, "%s://%s", "http", url.getHost()),
                    response.getMWX2FailUrl(), response.getMWX2AdTimeout(),
                    response.getPrecacheRequired());
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void loadAd(final Map<String, String> parameters) {
        // Below KitKat no request is made; the listener gets onInterstitialFailed at once through
        // onFailed's early branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            onFailed(null);

            return;
        }

        // Locks the instance so a load does not overlap the lock-holding sections of show,
        // onLoaded, onFailed or onDismiss.
        synchronized (this) {

            if (requestHandler != null) {
                Log.e("MWX2", "interstitial requestHandler is not null");
            }

            // Flattens the stored parameters into one string, e.g. {age=30, g=m} becomes
            // "age:30,g:m", in the map's iteration order. The comma goes only before the second
            // and later pairs.
            final StringBuilder customParameters = new StringBuilder();

            if (this.parameters != null) {
                for (final String key : this.parameters.keySet()) {
                    customParameters.append(String.format(Locale.US, "%s%s:%s", customParameters.length() > 0 ? "," : "", key, this.parameters.get(key)));
                }
            }

            final AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, customParameters.toString());
            // The map passed to this call is sent as extra parameters, separate from the stored
            // parameters field.
            adRequestUrlBuilder.setExtraParams(parameters);

            // Every load gets a new controller, which replaces the one held before; that one is
            // destroyed, so neither its web view nor its fail timer outlives it.
            if (mraidInterstitialViewController != null) mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);

            // The anonymous subclass overrides both handler methods, so responses go to processAd
            // and request errors to onFailed.
            requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new InterstitialAdResponseHandler() {
                @Override
                public void processResponse(final AdResponse response) {
                    processAd(response);
                }

                @Override
                public void processError(final AdResponse response) {
                    Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", response.getUrl()));

                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);

            // Cleared before the request so callbacks cannot act on the previous ad's response.
            adResponse = null;

            // Unity and Vungle tokens, app ids and placements are attached only when a token has
            // been set, letting the request carry bidding data for those networks.
            if (unityToken != null) {
                requestHandler.setUnityToken(unityToken);
                requestHandler.setUnityAppID(unityAppID);
                requestHandler.setUnityPlacement(unityPlacement);
            }

            if (vungleToken != null) {
                requestHandler.setVungleToken(vungleToken);
                requestHandler.setVungleAppID(vungleAppID);
                requestHandler.setVunglePlacement(vunglePlacement);
            }

            // Sends the request asynchronously; the outcome arrives through the response handler
            // above.
            requestHandler.execute(RequestData.getInstance(context));
        }
    }

    @Override
    public AdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * Shows the com.facebook.ads interstitial; an impression is recorded only when show() returns
     * true.
     */
    private void displayFANAd(){
        // Cleared first so a second show call cannot display the same ad again, even when show()
        // fails.
        showFAN = false;
        Log.e("MWX2", "showing FAN ad");
        try {
            if (!FANAd.show()) {
                Log.e("MWX2", "FAN show returned false");
                return;
            }
            impression();
        }catch(Throwable e)
        {e.printStackTrace();}
    }

    /**
     * Shows the loaded Unity ad with the object id used at load time; the ad then reports through
     * onUnityAdsShowStart, onUnityAdsShowClick and onUnityAdsShowComplete.
     */
    private void displayUnity(){

        UnityAdsShowOptions showOptions = new UnityAdsShowOptions();
        showOptions.setObjectId(unityAdID);
        UnityAds.show(unityActivity, unityPlacement, showOptions, Interstitial.this);
    }

    private void displayVungle() {
    }

    /**
     * Shows whatever the last processAd chose; the MRAID controller is shown only once onLoaded
     * has set adReady, and otherwise nothing happens.
     */
    @Override
    public void showAd() {
        synchronized(this) {
            if (showFAN) {
                displayFANAd();
                return;
            }
            if (showUnity) {
                displayUnity();
                return;
            }
            if (showVungle) {
                displayVungle();
                return;
            }
            if (adReady)
                mraidInterstitialViewController.show();
        }
    }

    /**
     * Same routing as showAd, but posts the display to the activity's UI thread; the flags are
     * read on the calling thread without taking the lock.
     */
    public void showAdFromActivity(Activity activity) {
        if (showFAN) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    displayFANAd();
                }
            });
            return;
        }

        if (showUnity) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    displayUnity();
                }
            });
            return;
        }

        if (showVungle) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    displayVungle();
                }
            });
            return;
        }
        if (adReady) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mraidInterstitialViewController.show();
                }
            });
        }
    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    /**
     * Marks the ad ready and notifies the listener under the lock. Open-measurement setup then
     * runs outside it, only when the response enables it.
     */
    @Override
    public void onLoaded(final MraidInterstitialViewController interstitial) {
        synchronized (this) {
            // A controller cleared by an earlier failure or dismissal means a stale callback, so
            // it is ignored.
            if (mraidInterstitialViewController == null) {
                return;
            }

            // Stops the controller's fail timer so a load that has already succeeded is not
            // reported as failed later.
            mraidInterstitialViewController.stopFailTimer();

            adReady = true;

            if (listener != null) {
                listener.onInterstitialLoaded(this);
            }
        }

        if (adResponse != null && adResponse.getMWX2EnableOMViewability() && omManager != null) {
            omManager.setOmEnabled(adResponse.getMWX2EnableOMViewability());
            omManager.setVendorValues(adResponse.getOMVendorValues());
            omManager.setAdType(adResponse.getAdType());
            omManager.activate();

            // VAST video ads get a video session that also registers the close button; other ads
            // get a display session on the web view.
            if (adResponse.getVASTVideoPlayer()) {
                omManager.createVideoSession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), MWXSettings.SDK_VERSION);
                omManager.startVideoSession();

            } else {
                omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION);

                omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton());
            }
        }
    }

    /**
     * Resets all load state and reports failure to the listener; on a second failure the
     * controller is already null and only the listener call repeats.
     */
    @Override
    public void onFailed(final MraidInterstitialViewController interstitial) {
        try{
            // Errors while stopping the timer are swallowed so the reset and listener call below
            // still run.
            if (mraidInterstitialViewController != null) mraidInterstitialViewController.stopFailTimer();
        }catch(Throwable e){}

        // Below KitKat only the listener is told, matching the early return in loadAd.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            if (listener != null) {
                listener.onInterstitialFailed(this);
            }
            return;
        }

        synchronized (this) {
            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;
            adResponse = null;

            adReady = false;

            if (listener != null) {
                listener.onInterstitialFailed(this);
            }
        }
    }

    @Override
    public void onShow(final MraidInterstitialViewController interstitial) {
        if (listener != null) {
            listener.onInterstitialShow(this);
        }
    }

    /**
     * Counts the impression for contextual parameters: impression depth goes up by one, e.g. from
     * 2 to 3, and the last-click marker resets to 0. Then it fires the impression tracker and the
     * open-measurement impression.
     */
    @Override
    public void onShown(final MraidInterstitialViewController interstitial) {
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL) + 1);
        MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 0);
        // Only logs when called off the main thread; the call goes ahead either way.
        if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            Log.d("MWX2", "onShown not on main thread");
        }

        if (adResponse != null) {
            final String impressionTrackerUrl = adResponse.getImpressionTrackingUrl();

            TrackerRequestHandler.track(impressionTrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                    Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionTrackerUrl));
                }

                @Override
                public void processTrackerError(final Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionTrackerUrl));
                }
            });

            if (omManager != null){
                // VAST video ads record a native impression event and other ads a web impression
                // event, matching the session type chosen in onLoaded.
                if (adResponse.getVASTVideoPlayer()) {
                    omManager.recordNativeImpressionEvent();
                }
                else {
                    omManager.recordWebImpressionEvent();
                }
            }
        }

        // The listener's shown callback needs a real controller, so calls from impression(), which
        // passes null, skip it.
        if (listener != null && interstitial != null) {
            listener.onInterstitialShown(this);
        }
    }

    /**
     * Increments the click count and sets the last-click marker to 1, then fires the click
     * tracker; the listener is told only when a controller is passed.
     */
    @Override
    public void onClick(final MraidInterstitialViewController interstitial) {
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL);
        MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_INTERSTITIAL, 1);
        if (adResponse != null) {
            final String clickTrackerUrl = adResponse.getClickTrackingUrl();

            TrackerRequestHandler.track(clickTrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                    Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", clickTrackerUrl));
                }

                @Override
                public void processTrackerError(final Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackerUrl));
                }
            });
        }

        if (listener != null && interstitial != null) {
            listener.onInterstitialClicked(this);
        }
    }

    /**
     * Fires the dismiss tracker, then destroys the controller and clears the handler and response
     * so the next load starts fresh; it does not tell the listener.
     */
    @Override
    public void onDismiss(final MraidInterstitialViewController interstitial) {
        // The tracker URL is read here because the reset below nulls adResponse, and onDismissed
        // cannot reach it afterwards.
        if (adResponse != null && adResponse.getMWX2TrackerUrl() != null) {
            final String dismissTrackerUrl = adResponse.getMWX2TrackerUrl();

            TrackerRequestHandler.track(dismissTrackerUrl, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                    Log.d("MWX2", String.format(Locale.US, "ad was dismissed %s", dismissTrackerUrl));
                }

                @Override
                public void processTrackerError(final Throwable error) {
                    Log.d("MWX2", String.format(Locale.US, "failed to dismiss %s", dismissTrackerUrl));
                }
            });
        }

        synchronized (this) {
            adReady = false;

            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }

            requestHandler = null;
            adResponse = null;
        }
    }

    /**
     * Tells the listener of the dismissal; dismissed() calls it after onDismiss has cleared the
     * state.
     */
    @Override
    public void onDismissed(final MraidInterstitialViewController interstitial) {
        adReady = false;

        if (listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }

    /**
     * Handles the two bridge commands from the creative that hide or show the close button; any
     * other command is ignored.
     */
    @Override
    public void onBridge(final MraidInterstitialViewController interstitial, final String command, final Map<String, String> parameters) {
        if (command.equals("MNHideClose")) {
            interstitial.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            interstitial.showCloseButton();
        }
    }

    /**
     * Impression path for the com.facebook.ads and Unity routes; null stands for "no MRAID
     * controller", so the listener's shown callback is skipped.
     */
    @Override
    public void impression()
    {
        onShown(null);
    }
    @Override
    public void click()
    {
        onClick(null);
    }
    /**
     * Dismissal for the non-MRAID routes runs both halves in order: tracker and reset, then the
     * listener callback.
     */
    @Override
    public void dismissed()
    {
        onDismiss(null);
        onDismissed(null);
    }
    /**
     * Reports a renderer failure to the server's fail URL, then runs onFailed. It reads
     * adResponse, so it expects a response from the current load.
     */
    @Override
    public void fail(String errorMessage)
    {
        String fail_url = adResponse.getMWX2FailUrl();
        if (fail_url != null && !fail_url.isEmpty()) {
            // Appends the encoded reason, e.g. "Unity no fill" becomes
            // "&failreason=Unity%20no%20fill"; the "&" assumes the fail URL already has a query.
            if (errorMessage != null)fail_url += "&failreason=" + Uri.encode(errorMessage);
            TrackerRequestHandler.track(fail_url, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                @Override
                public void processTrackerResponse(final String response) {
                    // Do nothing
                }

                @Override
                public void processTrackerError(final Throwable error) {
                    Log.e("MWX2", "Error sending fail url: " + error.toString());
                }
            });
        }

        onFailed(null);
    }

    /**
     * Unity load success goes through onLoaded with the controller created by loadAd, so adReady
     * is set as for MRAID ads.
     */
    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        Log.e("MWX2", "Unity loaded");
        onLoaded(mraidInterstitialViewController);
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        try {
            Log.e("MWX2", "Unity load error = "+message);
            // Prefixes the network name so the server can tell Unity failures from
            // com.facebook.ads ones.
            fail("Unity "+message);
        }catch(Throwable e)
        {e.printStackTrace();}
    }

    /**
     * Unity reports the start of a show as the impression.
     */
    @Override
    public void onUnityAdsShowStart(String placementId) {
        Log.e("MWX2", "Unity Show");
        impression();
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        try{click();}catch(Throwable e){e.printStackTrace();}
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {}

    /**
     * Every completion state, whether skipped or completed, is treated as a dismissal.
     */
    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        try {
            Log.e("MWX2", "Unity dismissed");
            dismissed();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Default response handler whose methods only log; loadAd always passes an anonymous subclass
     * that overrides both, so these bodies are reached only if a subclass does not override them.
     */
    private class InterstitialAdResponseHandler implements AdResponseHandler {

        @Override
        public void processResponse(final AdResponse response) {
            Log.e("MWX2", "failed to overrride processResponse");
        }

        @Override
        public void processError(final AdResponse response) {
            Log.e("MWX2", "failed to overrride processError");
        }
    }
}
