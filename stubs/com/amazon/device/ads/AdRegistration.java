// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {

    public enum CMPFlavor { MOPUB_CMP }

    public enum ConsentStatus { EXPLICIT_YES, EXPLICIT_NO }

    private static AdRegistration instance;
    private static CMPFlavor cmpFlavor;
    private static ConsentStatus consentStatus;
    private static MRAIDPolicy mraidPolicy;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) instance = new AdRegistration(appKey);
        return instance;
    }

    /** The version whose calls this project was written against. */
    public static String getVersion() {
        return "aps-android-8.4.3";
    }

    public static void setCMPFlavor(CMPFlavor flavor) {
        cmpFlavor = flavor;
    }

    public static void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
