package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.cyreno.common.CyrenoOmidViewabilitySession;
import com.iab.omid.library.mobilityware.adsession.AdEvents;
import com.iab.omid.library.mobilityware.adsession.AdSession;
import com.iab.omid.library.mobilityware.adsession.AdSessionConfiguration;
import com.iab.omid.library.mobilityware.adsession.AdSessionContext;
import com.iab.omid.library.mobilityware.adsession.CreativeType;
import com.iab.omid.library.mobilityware.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.mobilityware.adsession.ImpressionType;
import com.iab.omid.library.mobilityware.adsession.Owner;
import com.iab.omid.library.mobilityware.adsession.Partner;
import com.iab.omid.library.mobilityware.adsession.VerificationScriptResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * OM viewability of one MWX2 ad. A display session goes through CyrenoOmidViewabilitySession. A
 * VAST video session is built here, because that class measures only a VideoView: it registers the
 * WebView and needs the OM script that downloadJavascript fetched. Without activate, or with OM
 * off, every method does nothing.
 */
public class MWX2OMManager {

    private static final String OMID_JS_URL = "https://om.adservice.example/v1.3/Service/omsdk-v1.js";

    /**
     * Fetched once per process, on the first response that enables OM.
     */
    private static volatile String omidJS;

    private final Context context;
    private boolean omEnabled;
    private String vendorValues;
    private String adType;

    CyrenoOmidViewabilitySession session;
    private AdSession videoAdSession;

    public MWX2OMManager(final Context context) {
        // The application context is kept, as the ads that own this manager do.
        this.context = context.getApplicationContext();
    }

    /**
     * Runs on the request's background thread, so the script is there before the ad has loaded.
     * A failed download is tried again by the next response that enables OM.
     */
    public static void downloadJavascript() {
        if (omidJS != null) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(OMID_JS_URL).openConnection();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            omidJS = sb.toString();
        } catch (final Exception e) {
            Log.d("MWX2", "OM script download failed: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void setOmEnabled(final boolean omEnabled) {
        this.omEnabled = omEnabled;
    }

    /**
     * Handed to the video session as its custom reference data.
     */
    public void setVendorValues(final String vendorValues) {
        this.vendorValues = vendorValues;
    }

    public void setAdType(final String adType) {
        this.adType = adType;
    }

    /**
     * Activates the OM SDK for this ad, with the enabled flag set before.
     */
    public void activate() {
        Log.d("MWX2", "OM activate enabled=" + omEnabled + " adType=" + adType);
        session = new CyrenoOmidViewabilitySession(context, omEnabled, false);
        videoAdSession = null;
    }

    public void createDisplaySession(final WebView webView, final String version) {
        if (session != null) {
            session.createDisplaySession(webView, version);
        }
    }

    /**
     * The close button is not registered: CyrenoOmidViewabilitySession takes obstructions only for
     * video.
     */
    public void startDisplaySession(final WebView webView, final View closeButton) {
        if (session != null) {
            session.startDisplaySession(webView);
        }
    }

    public void recordWebImpressionEvent() {
        if (session != null) {
            session.recordWebImpressionEvent();
        }
    }

    /**
     * Without the downloaded script no session is made, and the video calls below do nothing.
     */
    public void createVideoSession(final WebView webView, final View closeButton, final String version) {
        if (session == null || !omEnabled || !session.isActivated() || omidJS == null) {
            return;
        }
        try {
            final AdSessionContext adSessionContext = AdSessionContext.createNativeAdSessionContext(
                    Partner.createPartner("CyreNo", version), omidJS, new ArrayList<VerificationScriptResource>(), vendorValues);
            final AdSessionConfiguration configuration = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false);
            videoAdSession = AdSession.createAdSession(configuration, adSessionContext);
            videoAdSession.registerAdView(webView);
            videoAdSession.addFriendlyObstruction(closeButton, FriendlyObstructionPurpose.CLOSE_AD, null);
        } catch (final Exception e) {
            Log.d("MWX2", "OM video session failed: " + e);
            videoAdSession = null;
        }
    }

    public void startVideoSession() {
        if (videoAdSession != null) {
            videoAdSession.start();
        }
    }

    public void recordNativeImpressionEvent() {
        if (videoAdSession != null) {
            try {
                AdEvents.createAdEvents(videoAdSession).impressionOccurred();
            } catch (final Exception e) {
                Log.d("MWX2", "OM impression failed: " + e);
            }
        }
    }
}
