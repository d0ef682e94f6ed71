/* Stand-in for the Vungle SDK (com.vungle.warren), written from this project's calls. */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

/**
 * Everything completes at once and is reported on the main looper. A placement can be played once
 * a load of it succeeds, until it is played; a play starts, is viewed and ends watched to the end,
 * with no click. Empty or null ids fail through the matching error callback.
 */
public class Vungle {

    public enum Consent { OPTED_IN, OPTED_OUT }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<String>();
    private static boolean initialized;
    private static Consent consentStatus;
    private static String consentMessageVersion;
    private static Consent ccpaStatus;

    public static void init(final String appId, Context context, final InitCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                if (appId == null || appId.length() == 0) {
                    if (callback != null) callback.onError(new VungleException(VungleException.MISSING_APP_ID));
                    return;
                }
                initialized = true;
                if (callback != null) callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The consent values are only stored and never read in this stub, whereas the SDK applies them
     * to its ad requests.
     */
    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consentStatus = status;
        Vungle.consentMessageVersion = consentMessageVersion;
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * Any non-empty id loads here, whereas the SDK fails a placement that its configuration does
     * not name.
     */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!initialized) {
                    if (callback != null) callback.onError(placementId, new VungleException(VungleException.VUNGLE_NOT_INITIALIZED));
                    return;
                }
                if (placementId == null || placementId.length() == 0) {
                    if (callback != null) callback.onError(placementId, new VungleException(VungleException.PLACEMENT_NOT_FOUND));
                    return;
                }
                loaded.add(placementId);
                if (callback != null) callback.onAdLoad(placementId);
            }
        });
    }

    /**
     * The settings are ignored and nothing is displayed. onAdRewarded, onAdClick and creativeId
     * are never called, even when a rewarded placement is watched.
     */
    public static void playAd(final String placementId, AdConfig settings, final PlayAdCallback callback) {
        final boolean playable = loaded.remove(placementId);
        handler.post(new Runnable() {
            public void run() {
                if (callback == null) return;
                if (!playable) {
                    callback.onError(placementId, new VungleException(VungleException.AD_NOT_LOADED));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }
}
