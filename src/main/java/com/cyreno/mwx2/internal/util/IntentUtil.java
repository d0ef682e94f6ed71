package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helpers for links that leave the browser.
 */
public final class IntentUtil {

    private IntentUtil(){}

    /**
     * A deep link is a URL whose scheme is neither http nor https, e.g. "market://details?id=x".
     * A URL without a scheme is not one.
     */
    public static boolean isDeepLinkUrl(final String url) {
        final String scheme = Uri.parse(url).getScheme();
        return scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https");
    }

    /**
     * True when an installed activity can take the intent.
     */
    public static boolean isIntentPresent(final Context context, final Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
