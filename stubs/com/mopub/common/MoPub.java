// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

import java.util.EnumSet;

public class MoPub {

    public static final String SDK_VERSION = "stand-in";

    public enum LocationAwareness { DISABLED }

    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();
    private static final EnumSet<ExternalViewabilitySessionManager.ViewabilityVendor> disabledVendors =
            EnumSet.noneOf(ExternalViewabilitySessionManager.ViewabilityVendor.class);
    private static LocationAwareness locationAwareness;

    /** Init has nothing to fetch: it calls back on the main looper. */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.onInitializationFinished();
            }
        });
    }

    public static void setLocationAwareness(LocationAwareness awareness) {
        locationAwareness = awareness;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static void disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor vendor) {
        disabledVendors.add(vendor);
    }

    /** Revenue of the last loaded ad; null, as no ad served here has a price. */
    public static Double getAdRevenue() {
        return null;
    }
}
