/* Stand-in for the InMobi SDK (com.inmobi), written from this project's calls. */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

/** Keeps the account, consent and mute state it is given; nothing is sent anywhere. */
public class InMobiSdk {

    private static String accountId;
    private static JSONObject consent;
    private static boolean applicationMuted;

    /** The project compares no InMobi version. */
    public static String getVersion() {
        return "stand-in";
    }

    public static void init(Context context, String accountId, JSONObject consent) {
        InMobiSdk.accountId = accountId;
        InMobiSdk.consent = consent;
    }

    public static void updateGDPRConsent(JSONObject consent) {
        InMobiSdk.consent = consent;
    }

    public static void setApplicationMuted(boolean muted) {
        applicationMuted = muted;
    }
}
