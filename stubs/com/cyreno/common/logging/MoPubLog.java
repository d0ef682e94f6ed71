// Stand-in for the renamed base ad SDK's logger, written from this project's calls
// (CyrenoOmidViewabilitySession).
package com.cyreno.common.logging;

import android.util.Log;

public class MoPubLog {
    private static final String TAG = "MWX";

    public static void d(final String message) {
        Log.d(TAG, message);
    }

    public static void v(final String message) {
        Log.v(TAG, message);
    }
}
