/* Stand-in for the Unity Ads SDK (com.unity3d.ads), written from this project's calls. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Everything completes at once and is reported on the main looper. Initialized without
 * per-placement loading, the SDK loads its placements itself: it has no server to name them, so
 * it reports the game id as ready and holds every non-empty placement ready. Otherwise a placement
 * is ready once a load of it succeeds, until it is shown. A show reports start, then completion;
 * the ad is always watched to the end. Empty or null ids fail through the matching error callback.
 */
public class UnityAds {

    public enum FinishState { COMPLETED }

    public enum UnityAdsError { INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INVALID_ARGUMENT }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<String>();
    private static IUnityAdsListener listener;
    private static String token;
    private static boolean initialized;
    private static boolean autoLoad;

    /**
     * This stub always returns true, whereas the SDK returns false on Android versions it does not
     * support.
     */
    public static boolean isSupported() {
        return true;
    }

    public static String getVersion() {
        return "3.7.5";
    }

    /**
     * The context and testMode are ignored here, whereas the SDK serves test ads in test mode; no
     * server checks the game id, so any non-empty id succeeds.
     */
    public static void initialize(Context context, final String gameId, IUnityAdsListener listener, boolean testMode, final boolean perPlacementLoad) {
        UnityAds.listener = listener;
        handler.post(new Runnable() {
            public void run() {
                if (isEmpty(gameId)) {
                    if (UnityAds.listener != null) UnityAds.listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "empty game id");
                    return;
                }
                started(gameId);
                autoLoad = !perPlacementLoad;
                if (autoLoad && UnityAds.listener != null) UnityAds.listener.onUnityAdsReady(gameId);
            }
        });
    }

    /**
     * Here context, testMode and perPlacementLoad are ignored, unlike the SDK. autoLoad is left
     * unset, so placements become ready only through load() unless the other initialize ran.
     */
    public static void initialize(Context context, final String gameId, boolean testMode, boolean perPlacementLoad, final IUnityAdsInitializationListener initializationListener) {
        handler.post(new Runnable() {
            public void run() {
                if (isEmpty(gameId)) {
                    if (initializationListener != null) initializationListener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
                    return;
                }
                started(gameId);
                if (initializationListener != null) initializationListener.onInitializationComplete();
            }
        });
    }

    /** A bid token exists once the SDK is initialized; it names the game and this run. */
    public static String getToken() {
        return token;
    }

    public static void load(final String placementId) {
        handler.post(new Runnable() {
            public void run() {
                if (isEmpty(placementId)) {
                    if (listener != null) listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "empty placement id");
                    return;
                }
                loaded.add(placementId);
                if (listener != null) listener.onUnityAdsReady(placementId);
            }
        });
    }

    /**
     * The options and their ad markup are ignored here, so every non-empty placement loads the
     * same way.
     */
    public static void load(final String placementId, UnityAdsLoadOptions options, final IUnityAdsLoadListener loadListener) {
        handler.post(new Runnable() {
            public void run() {
                if (isEmpty(placementId)) {
                    if (loadListener != null) loadListener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "empty placement id");
                    return;
                }
                loaded.add(placementId);
                if (loadListener != null) loadListener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static boolean isReady(String placementId) {
        if (isEmpty(placementId)) return false;
        return (initialized && autoLoad) || loaded.contains(placementId);
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener showListener) {
        show(placementId, showListener, listener);
    }

    /**
     * The activity and options are ignored, and this stub displays nothing, whereas the SDK shows
     * the ad in the activity.
     */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener showListener) {
        show(placementId, showListener, null);
    }

    private static void show(final String placementId, final IUnityAdsShowListener showListener, final IUnityAdsListener adsListener) {
        final boolean ready = isReady(placementId);
        loaded.remove(placementId);
        handler.post(new Runnable() {
            public void run() {
                if (!ready) {
                    if (showListener != null) showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement is not ready");
                    if (adsListener != null) adsListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement is not ready");
                    return;
                }
                if (adsListener != null) adsListener.onUnityAdsStart(placementId);
                if (showListener != null) showListener.onUnityAdsShowStart(placementId);
                if (showListener != null) showListener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
                if (adsListener != null) adsListener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void started(String gameId) {
        if (!initialized) {
            initialized = true;
            token = gameId + ":" + UUID.randomUUID().toString();
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
