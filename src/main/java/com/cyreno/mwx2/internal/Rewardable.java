/*
 * Requests and runs one rewarded ad per ad unit id, and works out from the response whether to
 * render it as MRAID HTML in its own controller or to hand it to the Facebook Audience Network or
 * Unity Ads SDK. A load starts in loadAd (a server request) or loadAdPayload (a JSON payload), and
 * both end in the same branching on the response type. That branching either sets a showFAN,
 * showUnity or showVungle flag or loads HTML into the MRAID controller. The load, click,
 * impression and close callbacks of every route funnel into onLoaded, onShown, onClick and
 * onDismissed, so tracking and reward handling sit in one place. showAd reads the flags left by
 * the load, so it must come after a load; a reward earned while the ad is shown is held in
 * rewardType and rewardAmount and paid out on dismissal.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for the MRAID controller, the Audience Network rewarded video and
 * Unity Ads load and show, so every route reports back through the methods below.
 */
public class Rewardable extends MWXRewardable implements MraidInterstitialListener, RewardedVideoAdListener, IUnityAdsLoadListener, IUnityAdsShowListener {

    /**
     * Returns the cached instance for adUnitId, creating it on first use; a later call with the
     * same id keeps the original instance and its context but replaces its parameters, e.g. a
     * second call with {level=5} makes the next loadAd send level:5.
     */
    public static Rewardable getRewardable(final Context context, final String adUnitId, final Map<String, String> parameters) {
        // Overwritten with the caller's context on every call, even when an existing instance is
        // returned.
        MWXSettings.context = context;

        Rewardable rewardable = Singleton.rewardableMap.get(adUnitId);
        if (rewardable == null) {
            rewardable = new Rewardable(context, adUnitId, parameters);
            Singleton.rewardableMap.put(adUnitId, rewardable);
        } else {
            rewardable.setParameters(parameters);
        }
        return rewardable;
    }

    /**
     * True once getRewardable has been called for this id; nothing in this class removes entries
     * from the map.
     */
    public static boolean exists(final String adUnitId) {
        return Singleton.rewardableMap.containsKey(adUnitId);
    }

    /**
     * Holder class: the map is created when Singleton is first accessed and is shared by all
     * callers of getRewardable and exists.
     */
    private static class Singleton {
        private static final Map<String, Rewardable> rewardableMap = new HashMap<>();
    }

    private final Context context;

    private String adUnitId;
    private Map<String, String> parameters;
    private DefaultRequestHandler requestHandler;
    private AdResponse adResponse;
    private MWXRewardableListener listener;
    private MraidInterstitialViewController mraidInterstitialViewController;
    /**
     * Set by onLoaded and cleared on failure or dismissal; only the MRAID route of showAd and
     * showAdFromActivity checks it.
     */
    private boolean adReady;
    /**
     * Passed to AdRequestUrlBuilder on each loadAd and stays null if setHostname was never called.
     */
    private String hostname;
    /**
     * Reward held between an MWX2Reward bridge command and onDismissed; null means the current ad
     * has earned nothing yet.
     */
    private String rewardType;
    private String rewardAmount;

    /**
     * The response branching clears all three and may then set showUnity or showVungle, while
     * showFAN is set later by loadFAN; showAd checks them in the order FAN, Unity, Vungle before
     * falling back to the MRAID controller.
     */
    private boolean showFAN;
    private boolean showUnity;
    private boolean showVungle;
    /**
     * Random object id given to UnityAds.load and reused by displayUnity, so the show refers to
     * the markup that was loaded.
     */
    private String unityAdID;
    private RewardedVideoAd FANAd;
    /**
     * Holds this only between loadAd and the Unity load in its response handler, which uses it as
     * the load listener and then sets it to null.
     */
    private Rewardable loadInstance;

    /**
     * Built from the context passed to the constructor, not the application context kept in
     * this.context; it is configured and activated in onLoaded.
     */
    MWX2OMManager omManager;
    public Rewardable(final Context context, final String adUnitId, final Map<String, String> parameters) {
        // Keeps the application context, so a cached instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.parameters = parameters;

        this.omManager = new MWX2OMManager( context );
    }

    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(final MWXRewardableListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return adReady;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(final Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Wraps loadAd(null), so any Throwable from building or sending the request is printed instead
     * of reaching the caller.
     */
    public void loadAd() {
        try {
            loadAd(null); // load ad with the default parameters
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void loadAdFromActivity(Activity activity) {
        // Posts the load to the activity's UI thread, so the call returns before loading starts.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadAd();
            }
        });
    }


    /**
     * Destroys any previous Audience Network ad, then loads the bid payload for the placement with
     * this as listener; showFAN is set as soon as loading starts, so a showAd issued before
     * onAdLoaded already goes to displayFANAd.
     */
    private void loadFAN(Activity activity, String payload, String placement) {
        try {
            Log.e("MWX2", "loadFAN placement=" + placement + " payload=" + payload);
            if( FANAd != null ) FANAd.destroy();
            FANAd = new RewardedVideoAd(activity, placement);
            FANAd.loadAd(FANAd.buildLoadAdConfig().withAdListener(this).withBid(payload).build());
            showFAN = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Entry point for the host once listener.interstitialHasFANPayload has delivered the payload
     * and placement; the load itself runs on the UI thread.
     */
    public void loadFANPayload(final Activity activity, final String payload, final String placement) {
        try {
            Log.e("MWX2", "loadFANPayload");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    loadFAN(activity, payload, placement);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    @Override
    public void onLoggingImpression(Ad ad) {

    }


    /**
     * An Audience Network error counts as a failed load: fail() pings the fail URL, then onFailed
     * resets state and notifies the listener.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        try {
            Log.e("MWX2", "FAN error = " + adError);
            fail();
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Reports the load through the shared onLoaded path, which marks the ad ready and notifies the
     * listener.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("MWX2", "FAN loaded");
        onLoaded(mraidInterstitialViewController);
    }

    /**
     * Routes the click through onClick, which fires the click tracker and updates the click
     * counters.
     */
    @Override
    public void onAdClicked(Ad ad) {
        try {
            click();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        // A completed video earns the reward, as the ad's MWX2Reward command does.
        onBridge(null, "MWX2Reward", null);
    }

    /**
     * Closing the Audience Network video goes through onDismissed, so a reward stored by
     * onRewardedVideoCompleted is paid out here.
     */
    @Override
    public void onRewardedVideoClosed() {
        onDismissed(mraidInterstitialViewController);
    }


    /**
     * Same as loadAdPayload, but posted to the activity's UI thread.
     */
    public void loadAdPayloadFromActivity(Activity activity, final String payload) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                loadAdPayload(payload);
            }
        });
    }

    /**
     * Flattens an array of single-entry objects into one map, taking only the first key of each
     * object; e.g. [{"X-Adtype":"html"},{"X-CreativeId":"7"}] gives {X-Adtype=html,
     * X-CreativeId=7}. A later duplicate key overwrites an earlier one, and a JSONException stops
     * the loop, so the map returned holds the entries read up to that point.
     */
    private HashMap convertjsonArrayToMap(JSONArray arr) {
        HashMap map = new HashMap();
        try {
            for(int i=0;i<arr.length();i++){
                JSONObject job = (JSONObject)arr.get(i);
                Iterator<String> key = job.keys();
                String keyValue = key.next();
                String value = job.getString(keyValue);
                map.put(keyValue, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Turns a missing header into an empty string, so the equals checks and setters below never
     * receive null.
     */
    private String getMapValue(HashMap<String, String> map, String key) {
        String result = map.get(key);
        return result == null ? "" : result;
    }

    /**
     * Builds an AdResponse from a JSON payload instead of a network request: the first element of
     * ads supplies the headers, read as a list of name-value objects, and its payload field
     * becomes the creative. The result then goes through processAd like a fetched response, and
     * any Throwable, such as a missing ads array, is reported through onFailed.
     */
    public void loadAdPayload(String payload) {

        try {
            // Reuses an existing controller, whereas loadAd replaces it; processAd dereferences
            // the controller, so it must exist before that call.
            if (mraidInterstitialViewController == null) {
                mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            }
            JSONObject jsonObject = new JSONObject(payload);
            DefaultAdResponse response = new DefaultAdResponse();

            JSONObject ad0 = jsonObject.getJSONArray("ads").getJSONObject(0);
            HashMap headers = convertjsonArrayToMap( ad0.getJSONArray("headers") );

            // A payload has no request URL, so processAd builds its origin from an empty URL.
            response.setUrl("");
            response.setClickTrackingUrl( getMapValue(headers, "X-Clickthrough") );
            response.setImpressionTrackingUrl( getMapValue(headers, "X-Imptracker") );
            response.setMWX2TrackerUrl( getMapValue(headers, "X-MWX-Tracker") );
            response.setMWX2FailUrl( getMapValue(headers, "X-Failurl") );
            response.setMWX2AdTimeout( getMapValue(headers, "X-AdTimeout") );
            response.setAdType( getMapValue(headers, "X-Adtype") );
            // Only the exact string 1 turns the flag on; a missing header or a value such as true
            // leaves it false.
            if( getMapValue(headers, "X-Precacherequired").equals("1") ) {
                response.setPrecacheRequired(true);
            } else {
                response.setPrecacheRequired(false);
            }

            if( getMapValue(headers, "X-Vastvideoplayer").equals("1") ) {
                response.setVASTVideoPlayer(true);
            } else {
                response.setVASTVideoPlayer(false);
            }

            response.setMWXNativeBrowserClick( getMapValue(headers, "MWX-Native-Browser-Click") );

            // Either of these two class names marks the ad as an Audience Network ad, which
            // processAd hands to the listener instead of rendering it.
            if( getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.cyreno.mwx.FacebookInterstitial") ||
                    getMapValue(headers, "X-Custom-Event-Class-Name").equals("com.mopub.mobileads.FacebookInterstitial")) {
                Log.e("MWX2", "FAN set");
                response.setFANAd(true);
                response.setCustomData( getMapValue(headers, "X-Custom-Event-Class-Data") );
            } else {
                Log.e("MWX2", "FAN NOT set");
                response.setFANAd(false);
            }

            response.setCreativeId( getMapValue(headers, "X-CreativeId") );
            // onBridge later reads the reward type and amount from the response through
            // getRewardedCurrencyType and getRewardedCurrencyAmount.
            response.setRewardedCurrencyData( getMapValue(headers, "x-rewarded-currencies") );

            if( getMapValue(headers, "X-MWX-Enable-Om-Viewability").equals("1") ) {
                response.setOMEnabled(true);
            } else {
                response.setOMEnabled(false);
            }

            response.setOMVendorValues( getMapValue(headers, "X-MWX-Om-Vendor-Values") );

            // X-Precacherequired
            if( getMapValue(headers, "X-Precacherequired").equals("1") ) {
                response.setPrecacheRequired(true);
            } else {
                response.setPrecacheRequired(false);
            }

            // optString gives an empty string when payload is missing, so the load goes on with an
            // empty creative instead of throwing.
            response.setResponse( ad0.optString("payload") );

            processAd(response);

        } catch (Throwable t) {
            onFailed(mraidInterstitialViewController);
            t.printStackTrace();
        }
    }


    /**
     * Requests a new ad from the server. Below Android KitKat it fails at once; otherwise it
     * replaces the MRAID controller, builds the request URL from the unit id, hostname and
     * parameters, and runs the request, whose handler branches on the response type.
     */
    public void loadAd(final Map<String, String> extraParameters) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            onFailed(null);
            return;
        }

        synchronized (this) {
            // A non-null handler means a previous request was not cleared by failure or dismissal;
            // the new request replaces it anyway.
            if( requestHandler != null ) Log.e("MWX2", "rewardable requestHandler is not null");

            // Joins parameters as key:value pairs separated by commas, e.g. {age=30, g=m} becomes
            // age:30,g:m in the map's iteration order; a null map gives an empty string.
            StringBuilder user = new StringBuilder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    user.append(String.format(Locale.US, "%s%s:%s",
                            user.length() > 0 ? "," : "", key, parameters.get(key)));
                }
            }

            final AdRequestUrlBuilder adRequestUrlBuilder = new AdRequestUrlBuilder(context, hostname, adUnitId, user.toString());
            adRequestUrlBuilder.setExtraParams(extraParameters);

            loadInstance = this;
            // The old controller is destroyed before a new one is made, so a new load discards any
            // ad still held.
            if( mraidInterstitialViewController != null ) mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = new MraidInterstitialViewController(context, this, omManager);
            requestHandler = new DefaultRequestHandler(adRequestUrlBuilder, new AdResponseHandler() {

                @Override
                public void processResponse(final AdResponse adResponse) {
                    Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));
                    // The response is stored before branching, so the click, impression, fail and
                    // reward code can read its tracker URLs and currency data.
                    Rewardable.this.adResponse = adResponse;
                    showFAN = false;
                    showUnity = false;
                    showVungle = false;
                    // Audience Network ads are not loaded here; the payload and placement go to
                    // the listener, which can pass them to loadFANPayload.
                    if( adResponse.isFANAd() ) {
                        if (listener != null) {
                            listener.interstitialHasFANPayload(adResponse.getResponse(), adResponse.getPlacement());
                        }
                        return;
                    } else if( adResponse.isUnityAd() ) {
                        showUnity = true;

                        // A new object id on each load ties the later UnityAds.show call to this
                        // markup.
                        unityAdID = UUID.randomUUID().toString();
                        UnityAdsLoadOptions options = new UnityAdsLoadOptions();
                        options.setAdMarkup(adResponse.getResponse());
                        options.setObjectId(unityAdID);
                        // loadInstance is this here, set in loadAd, and is set to null once it has
                        // been passed as the load listener.
                        UnityAds.load( adResponse.getPlacement(), options, loadInstance );
                        loadInstance = null;
                        return;
                    } else if( adResponse.isVungleAd() ) {
                        showVungle = true;
                        return;
                    }

                    final Uri uri = Uri.parse(adResponse.getUrl());
                    mraidInterstitialViewController.loadHtml(
                            adResponse.getResponse(),
                            String.format(Locale.US, "%s://%s:%s",
                                    uri.getScheme(), uri.getHost(), uri.getPort()
                            ), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired() );
                }

                // Request failures go straight to onFailed, which destroys the controller created
                // above and notifies the listener.
                @Override
                public void processError(final AdResponse adResponse) {
                    Log.d("MWX2", String.format(Locale.US, "failed to request ad %s", adResponse.getUrl()));
                    onFailed(mraidInterstitialViewController);
                }
            }, MWXContextualParamsUtil.AdType.MWX_REWARDED);

            // Cleared before execute, so getAdResponse returns null until the new response
            // arrives.
            this.adResponse = null;

            // Unity and Vungle bidding data are attached only when their tokens are set, and the
            // app id and placement go along with each token.
            if( unityToken != null ) {
                requestHandler.setUnityToken( unityToken );
                requestHandler.setUnityAppID( unityAppID );
                requestHandler.setUnityPlacement( unityPlacement );
            }

            if( vungleToken != null ) {
                requestHandler.setVungleToken( vungleToken );
                requestHandler.setVungleAppID( vungleAppID );
                requestHandler.setVunglePlacement( vunglePlacement );
            }

            requestHandler.execute(RequestData.getInstance(context));
        }
    }


    public AdResponse getAdResponse() {
        return adResponse;
    }

    /**
     * Clears showFAN before showing, so a repeated showAd cannot replay the same ad; an impression
     * is counted only when FANAd.show() returns true.
     */
    private void displayFANAd() {
        showFAN = false;

        Log.e("MWX2", "showing FAN ad");
        try {
            if( FANAd.show() ) {
                impression();
            } else {
                Log.e("MWX2", "FAN show returned false");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private void displayVungle( ) {

    }

    /**
     * Shows the ad with unityActivity, unityPlacement and the object id from the load; the results
     * arrive in the IUnityAdsShowListener methods below.
     */
    private void displayUnity( ) {
        UnityAdsShowOptions options = new UnityAdsShowOptions();
            options.setObjectId(unityAdID);
            UnityAds.show(unityActivity, unityPlacement, options, this);
    }

    /**
     * Picks the display route from the flags set while loading; the MRAID controller is shown only
     * after onLoaded has set adReady, and otherwise the call does nothing.
     */
    @Override
    public void showAd() {
        synchronized (this) {
            if( showFAN ) {
                displayFANAd();
                return;
            } else if( showUnity ) {
                displayUnity();
                return;
            } else if( showVungle ) {
                displayVungle();
                return;
            }

            if (adReady) {
                mraidInterstitialViewController.show();
            }
        }
    }

    /**
     * Same routing as showAd, but without the lock and with each display step posted to the
     * activity's UI thread; the flags are read on the calling thread.
     */
    public void showAdFromActivity(Activity activity) {
        if( showFAN ) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    displayFANAd();
                }
            });
            return;
        } else if( showUnity ) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    displayUnity();
                }
            });
            return;
        } else if( showVungle ) {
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


    /**
     * Follows the same branching as loadAd's response handler, but also passes the
     * native-browser-click setting to the controller and registers this directly as the Unity load
     * listener.
     */
    private void processAd(final AdResponse adResponse) {
        Log.d("MWX2", String.format(Locale.US, "requested ad %s", adResponse.getUrl()));
        this.adResponse = adResponse;
        showFAN = false;
        showUnity = false;
        showVungle = false;

        final Uri uri;
        uri = Uri.parse(adResponse.getUrl());
        mraidInterstitialViewController.setMwxNativeBrowserClick( adResponse.getMWXNativeBrowserClick() );

        if( adResponse.isFANAd() ) {
            if (listener != null) {
                listener.interstitialHasFANPayload(adResponse.getResponse(), adResponse.getPlacement());
            }
            return;
        } else if( adResponse.isUnityAd() ) {
            showUnity = true;

            unityAdID = UUID.randomUUID().toString();
            UnityAdsLoadOptions options = new UnityAdsLoadOptions();
            options.setAdMarkup(adResponse.getResponse());
            options.setObjectId(unityAdID);
            UnityAds.load( adResponse.getPlacement(), options, this );
            return;
        } else if( adResponse.isVungleAd() ) {
            showVungle = true;
            return;
        }

        mraidInterstitialViewController.loadHtml(
                adResponse.getResponse(),
                String.format(Locale.US, "%s://%s:%s",
                        uri.getScheme(), uri.getHost(), uri.getPort()
                ), adResponse.getMWX2FailUrl(), adResponse.getMWX2AdTimeout(), adResponse.getPrecacheRequired() );

    }

    public MraidInterstitialViewController getMraidViewController() {
        return mraidInterstitialViewController;
    }

    /**
     * Shared success path for MRAID, Audience Network and Unity loads. It marks the ad ready and
     * notifies the listener first. Then, if the response enables OM viewability, it configures and
     * activates omManager and starts a video session when the VAST player header was 1, or a
     * display session otherwise, both tied to the controller's web view and close button.
     */
    @Override
    public void onLoaded(final MraidInterstitialViewController interstitial) {
        synchronized (this) {
            mraidInterstitialViewController.stopFailTimer();
            adReady = true;
            if (listener != null) {
                listener.onRewardableLoaded(this);
            }

            if( adResponse != null && adResponse.getMWX2EnableOMViewability() ) {
                if( omManager != null ) {
                    omManager.setOmEnabled( adResponse.getMWX2EnableOMViewability() );
                    omManager.setVendorValues( adResponse.getOMVendorValues() );
                    omManager.setAdType( adResponse.getAdType() );
                    omManager.activate();

                    if( adResponse.getVASTVideoPlayer() ) {
                        omManager.createVideoSession( mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton(), MWXSettings.SDK_VERSION );
                        omManager.startVideoSession();
                    } else {
                        omManager.createDisplaySession(mraidInterstitialViewController.getWebView(), MWXSettings.SDK_VERSION );
                        omManager.startDisplaySession(mraidInterstitialViewController.getWebView(), mraidInterstitialViewController.getCloseButton() );
                    }
                }
            }
        }
    }

    /**
     * Shared failure path. The timer stop is wrapped because the controller may already be null,
     * e.g. when loadAd fails below KitKat before creating one. Below KitKat only the listener is
     * told; otherwise the controller is destroyed and the request, response and ready state are
     * cleared before notifying, so a new loadAd starts from empty state.
     */
    @Override
    public void onFailed(final MraidInterstitialViewController interstitial) {
        try {
            mraidInterstitialViewController.stopFailTimer();
        } catch (Throwable t) { }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                listener.onRewardableFailed(this);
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
                listener.onRewardableFailed(this);
            }
        }
    }

    @Override
    public void onShow(final MraidInterstitialViewController interstitial) {
        if (listener != null) {
            listener.onRewardableShow(this);
        }
    }

    /**
     * Counts an impression: raises the rewarded impression depth by one and resets last-click to
     * 0. It then fires the impression tracker with the stored user agent and records an OM native
     * impression for VAST video or a web impression otherwise, before notifying the listener.
     * Tracker results are only logged.
     */
    @Override
    public void onShown(final MraidInterstitialViewController interstitial) {
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED) + 1);
        MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 0);
        if (adResponse != null) {
            final String impressionTrackingUrl = adResponse.getImpressionTrackingUrl();
            TrackerRequestHandler.track(
                    impressionTrackingUrl, RequestData.getInstance(context).getUserAgent(),
                    new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(final String responsestr) {
                            Log.d("MWX2", String.format(Locale.US, "logged impression %s", impressionTrackingUrl));
                        }

                        @Override
                        public void processTrackerError(final Throwable responseError) {
                            Log.d("MWX2", String.format(Locale.US, "failed to log impression %s", impressionTrackingUrl));
                        }
                    });

            if( omManager != null ) {
                if( adResponse.getVASTVideoPlayer() ) {
                    omManager.recordNativeImpressionEvent();
                } else {
                    omManager.recordWebImpressionEvent();
                }
            }
        }

        if (listener != null) {
            listener.onRewardableShown(this);
        }
    }

    /**
     * Counts a click and sets last-click to 1, fires the click tracker when a response is stored,
     * then notifies the listener; tracker results are only logged.
     */
    @Override
    public void onClick(final MraidInterstitialViewController interstitial) {
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_REWARDED);
        MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_REWARDED, 1);

        if( adResponse != null ) {
            final String clickTrackingUrl = adResponse.getClickTrackingUrl();
            TrackerRequestHandler.track(
                    clickTrackingUrl, RequestData.getInstance(context).getUserAgent(),
                    new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(final String responsestr) {
                            Log.d("MWX2", String.format(Locale.US, "logged click tracker %s", clickTrackingUrl));
                        }

                        @Override
                        public void processTrackerError(final Throwable responseError) {
                            Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", clickTrackingUrl));
                        }
                    });
        }

        if (listener != null) {
            listener.onRewardableClicked(this);
        }
    }

    /**
     * Handles a dismiss that comes before the ad is closed: the listener gets onRewardableDismiss
     * and no reward is paid. The controller, request and response are released under the lock. It
     * is reached through dismissed().
     */
    @Override
    public void onDismiss(final MraidInterstitialViewController interstitial) {
        synchronized (this) {
            adReady = false;
            if (listener != null) {
                listener.onRewardableDismiss(this);
            }

            if (mraidInterstitialViewController != null) {
                mraidInterstitialViewController.destroy();
                mraidInterstitialViewController = null;
            }
            requestHandler = null;
            adResponse = null;
        }
    }

    /**
     * Final close path for MRAID, Audience Network and Unity ads. It notifies the listener, pays
     * any reward stored by MWX2Reward and then clears it, so the next ad starts with none. Finally
     * it releases the controller, request and response.
     */
    @Override
    public void onDismissed(final MraidInterstitialViewController interstitial) {
        adReady = false;

        if (listener != null) {
            listener.onRewardableDismissed(this);
            // Only an ad that earned its reward rewards the user, and only with this ad's reward.
            if( rewardType != null ) listener.onRewardableRewardUser(this, new MWXReward(rewardType, rewardAmount));
        }
        rewardType = rewardAmount = null;

        if (mraidInterstitialViewController != null) {
            mraidInterstitialViewController.destroy();
            mraidInterstitialViewController = null;
        }
        requestHandler = null;
        adResponse = null;
    }

    /**
     * Handles commands from the ad creative and from the SDK callbacks. MNReward pays at once from
     * the command's type and amount and is skipped when parameters is null. MWX2Reward only stores
     * the reward from the response, turning an empty type into Dollar and an empty amount into 1,
     * for onDismissed to pay. The close-button commands call methods on interstitial, which the
     * SDK callbacks pass as null.
     */
    @Override
    public void onBridge(final MraidInterstitialViewController interstitial, final String command, Map<String, String> parameters) {
        if (command.equals("MNHideClose")) {
            interstitial.hideCloseButton();
        } else if (command.equals("MNUnhideClose")) {
            interstitial.showCloseButton();
        } else if (command.equals("MNReward")) {
            if (parameters != null) {
                if (listener != null) {
                    listener.onRewardableRewardUser(this, new MWXReward(parameters.get("type"), parameters.get("amount")));
                }
            }
        } else if (command.equals("MWX2Reward")) {
            rewardType = adResponse.getRewardedCurrencyType();
            rewardAmount= adResponse.getRewardedCurrencyAmount();
            if( rewardType == null || rewardType.isEmpty() ) rewardType = "Dollar";
            if( rewardAmount == null || rewardAmount.isEmpty() ) rewardAmount = "1";

            if( listener != null )
                listener.setRewardedCurrencyData(rewardType, rewardAmount);
        }
    }

    /**
     * Lets the SDK callbacks reuse the MRAID impression path; the controller argument is null.
     */
    public void impression() {
        onShown(null);
    }

    /**
     * Lets the SDK callbacks reuse the MRAID click path; the controller argument is null.
     */
    public void click() {
        onClick(null);
    }

    /**
     * Routes to onDismiss, the path that pays no reward, unlike onDismissed.
     */
    public void dismissed() {
        onDismiss(null);
    }

    /**
     * Pings the response's fail URL when it is non-empty, ignoring the result, then runs onFailed.
     * It reads adResponse, so a response must be stored; the Audience Network and Unity error
     * callbacks wrap the call in try-catch.
     */
    public void fail() {

        String failUrl = adResponse.getMWX2FailUrl();
        if (failUrl != null && !failUrl.isEmpty()) {
            TrackerRequestHandler.track(failUrl, RequestData.getInstance(context).getUserAgent(),
                    new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(final String responsestr) {
                        }

                        @Override
                        public void processTrackerError(final Throwable responseError) {
                        }
                    });
        }

        onFailed(null);
    }


    /**
     * A Unity load success joins the shared onLoaded path.
     */
    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        Log.e("MWX2", "Unity loaded");
        onLoaded(mraidInterstitialViewController);

    }

    /**
     * A Unity load error is handled like an Audience Network error, through fail().
     */
    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        try {
            Log.e("MWX2", "Unity load error = " + message);
            fail();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

    }

    /**
     * For Unity ads, the start of the show counts as the impression.
     */
    @Override
    public void onUnityAdsShowStart(String placementId) {
        Log.e("MWX2", "Unity Show");
        impression();
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        try {
            click();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only the COMPLETED state stores the reward before onDismissed pays it; any other state
     * dismisses the ad without a reward.
     */
    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

        try {
            Log.e("MWX2", "Unity dismissed");
            if( state == UnityAds.UnityAdsShowCompletionState.COMPLETED ) onBridge(null, "MWX2Reward", null);
            onDismissed(mraidInterstitialViewController);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
