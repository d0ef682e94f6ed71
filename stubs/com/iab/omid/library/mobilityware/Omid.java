/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware;

import android.content.Context;

public class Omid {

    private static boolean active;

    public static boolean activate(Context context) {
        active = true;
        return true;
    }

    public static boolean isActive() {
        return active;
    }
}
