/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** What an ad session measures: an HTML ad in a WebView, or a native ad with its scripts. */
public class AdSessionContext {

    private final Partner partner;
    private final WebView webView;
    private final String omidJsScriptContent;
    private final List<VerificationScriptResource> verificationScriptResources;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
        return new AdSessionContext(partner, webView, null, new ArrayList<VerificationScriptResource>(), customReferenceData);
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
        return new AdSessionContext(partner, null, omidJsScriptContent, new ArrayList<VerificationScriptResource>(verificationScriptResources), customReferenceData);
    }
}
