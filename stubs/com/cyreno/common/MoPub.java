// Stand-in for the renamed base ad SDK's entry point, written from this project's calls
// (MWMWXAdapter, MWMWXNativeAdapter). No network: init finishes at once.
package com.cyreno.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyreno.common.privacy.PersonalInfoManager;

public class MoPub {

    /** Read by reflection in the adapters; the build version the fork reports (see CyrenoInterstitial). */
    public static String MBW_SDK_VERSION = "6.0.0.32";

    public enum LocationAwareness { DISABLED }

    private static LocationAwareness sLocationAwareness;
    private static PersonalInfoManager sPersonalInfoManager;

    /**
     * Creates the consent manager and calls the listener back on the main looper.
     */
    public static void initializeSdk(final Context context, final SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener sdkInitializationListener) {
        sPersonalInfoManager = new PersonalInfoManager();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdkInitializationListener.onInitializationFinished();
            }
        });
    }

    /** Kept only; the stand-in reads no location (AdViewController.getLocation returns null). */
    public static void setLocationAwareness(final LocationAwareness locationAwareness) {
        sLocationAwareness = locationAwareness;
    }

    /** Null until initializeSdk has run. */
    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }
}
