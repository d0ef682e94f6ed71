package com.cyreno.mwx2.internal.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a WebView with its activity.
 */
public final class WebViewUtil {

    private WebViewUtil(){}

    /**
     * A finishing activity also stops the page from loading, so nothing keeps running behind it.
     */
    public static void onPause(final WebView webView, final boolean isFinishing) {
        if (webView == null) {
            return;
        }
        if (isFinishing) {
            webView.stopLoading();
        }
        webView.onPause();
    }

    public static void onResume(final WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }
}
