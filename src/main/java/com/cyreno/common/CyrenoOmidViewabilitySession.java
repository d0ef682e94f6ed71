/*
 * Reports ad viewability to the IAB Open Measurement SDK for two kinds of ad: HTML display ads in
 * a WebView and native video ads in a VideoView. When enabled, each instance activates the SDK,
 * and for playable ads it blocks while it downloads the OM SDK script that video sessions need.
 * Display ads follow createDisplaySession, startDisplaySession, recordWebImpressionEvent and
 * endDisplaySession. Video ads follow createVideoSession, startVideoSession, recordVideoEvent and
 * recordNativeImpressionEvent, then endVideoSession. The activation flag is static and shared by
 * every instance; sessions and media events belong to each instance, and most SDK calls sit in try
 * blocks that turn failures into log lines instead of exceptions.
 */
package com.cyreno.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.iab.omid.library.mobilityware.Omid;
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
import com.iab.omid.library.mobilityware.adsession.media.InteractionType;
import com.iab.omid.library.mobilityware.adsession.media.MediaEvents;
import com.iab.omid.library.mobilityware.adsession.media.Position;
import com.iab.omid.library.mobilityware.adsession.media.VastProperties;
import com.cyreno.common.logging.MoPubLog;
import com.cyreno.mwx.VastVideoConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CyrenoOmidViewabilitySession {

    /**
     * Static, so a successful activation by any enabled instance lets later instances create
     * sessions; it is only written in initialize.
     */
    private static boolean sActivated = false;

    /**
     * Built by createDisplaySession and read by startDisplaySession, so create must run first for
     * the display session to be made.
     */
    private AdSessionContext webAdSessionContext = null;
    private AdSessionConfiguration webAdSessionConfiguration = null;
    private AdSessionContext videoAdSessionContext = null;
    private AdSessionConfiguration videoAdSessionConfiguration = null;
    private AdSession webAdSession = null;
    private AdSession videoAdSession = null;
    /**
     * Skippable-media properties built in createVideoSession; they are only used when AD_LOADED is
     * recorded.
     */
    private VastProperties vProps = null;
    /**
     * Non-null only after createVideoSession made a video session; recordVideoEvent sends nothing
     * while it is null.
     */
    private MediaEvents mediaEvents = null;

    /**
     * When false, every public method except isActivated and registerVideoObstruction returns at
     * once without touching the SDK.
     */
    private Boolean isEnabled;

    private Context context;

    private Boolean isPlayable;

    private String omidJS;


    /**
     * The event names appear in the log lines written by recordVideoEvent.
     */
    public enum VideoEvent {
        AD_LOADED (1, "LoadedEvent"),
        AD_STARTED (2, "StartedEvent"),
        AD_FIRST_QUARTILE (3, "FirstQuartileEvent"),
        AD_MIDPOINT (4, "MidpointEvent"),
        AD_THIRD_QUARTILE (5, "ThirdQuartileEvent"),
        AD_COMPLETE (6, "CompleteEvent"),
        AD_PAUSED (7, "PausedEvent"),
        AD_RESUMED (8, "ResumeEvent"),
        AD_SKIPPED (9, "SkippedEvent"),
        AD_CLICKED (10, "ClickEvent"),
        AD_VOLUME_CHANGED (11, "VolumeChangeEvent"),;

        private Integer id;
        private String eventName;

        VideoEvent(final Integer id, final String eventName) {
            this.id = id;
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }

        public Integer getId() {
            return id;
        }
    }


    public CyrenoOmidViewabilitySession(final Context context, Boolean isEnabled, Boolean isPlayable) {
        Preconditions.checkNotNull(context);
        this.isEnabled = isEnabled;
        this.isPlayable = isPlayable;
        initialize(context);
    }

    private void initialize(final Context context) {
        if (!isEnabled) {
            return;
        }
        try {
            // Stores the application context and activates with it in one step, so this instance
            // holds no reference to an Activity passed in as the context.
            Omid.activate(this.context = context.getApplicationContext());
            // Reads the SDK's own state instead of assuming activate succeeded; if activate
            // throws, this line is skipped and the flag keeps its previous value.
            sActivated = Omid.isActive();
            if (isPlayable) {
                // Blocks until the OM SDK script has been downloaded
                omidJS = (new GetJavascriptFromNetworkTask()).execute().get();
            }
            logEvent("initialize", true, true);
        } catch (final Exception e) {
            logEvent("initialize", false, true);
        }
    }

    public boolean isActivated() {
        return sActivated;
    }

    public void createDisplaySession(final WebView webView, final String mWApiVersion) {
        Preconditions.checkNotNull(webView);
        Preconditions.checkNotNull(mWApiVersion);

        if (!isEnabled) {
            return;
        }

        if (sActivated) {
            try {
                // The empty string is passed as the third argument of the HTML context; only the
                // context and configuration are built here, and the session itself is made in
                // startDisplaySession.
                webAdSessionContext = AdSessionContext.createHtmlAdSessionContext(Partner.createPartner("CyreNo", mWApiVersion), webView, "");
                webAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.HTML_DISPLAY, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NONE, false);
                logEvent("create display session", true, true);
            } catch (final Exception e) {
                logEvent("create display session", false, true);
            }
        }
    }

    public void startDisplaySession(final WebView webView) {
        if (!isEnabled) {
            return;
        }

        try {
            // The session is made lazily and reused, so a second start on the same instance
            // registers the view again without building a new session.
            if (webAdSession == null) {
                webAdSession = AdSession.createAdSession(webAdSessionConfiguration, webAdSessionContext);
            }
            webAdSession.registerAdView(webView);
            // Any exception, including one caused by createDisplaySession not having run, is
            // caught below and logged as a failed start.
            webAdSession.start();
            logEvent("start display session", true, true);
        } catch (final Exception e) {
            logEvent("start display session", false, true);
        }
    }


    public void recordWebImpressionEvent() {
        if (!isEnabled) {
            return;
        }

        try {
            if (webAdSession != null) {
                final AdEvents adEvents = AdEvents.createAdEvents(webAdSession);
                // Loaded is sent before the impression. If no display session exists, nothing is
                // sent, but the success line is still logged.
                adEvents.loaded();
                adEvents.impressionOccurred();
            }
            logEvent("record event", true, true);
        } catch (final Exception e) {
            logEvent("record event", false, true);
        }
    }

    public void endDisplaySession() {
        if (!isEnabled) {
            return;
        }

        try {
            if (webAdSession != null) {
                webAdSession.finish();
                // Clearing the session makes the next startDisplaySession build a new one from the
                // stored context and configuration, which stay set.
                webAdSession = null;
                logEvent("end display session", true, true);
            }
        } catch (final Exception e) {
            logEvent("end display session", false, true);
        }
    }

    public void createVideoSession(final String mWApiVersion, final VastVideoConfig vastVideoConfig, final VideoView videoView, Position position, int skipOffset) {
        if (!isEnabled) {
            return;
        }

        if (sActivated) {
            try {
                final Partner adPartner = Partner.createPartner("CyreNo", mWApiVersion);
                final List<VerificationScriptResource> resources = new ArrayList<>();
                final String verificationVendorKey = vastVideoConfig.getmOmidVerndorKey();
                final String verificationParams = vastVideoConfig.getmOmidVerificationParameters();
                // A malformed URL throws here and aborts the whole creation, which the outer catch
                // logs as a failure.
                for (final String url : vastVideoConfig.getOmidJavascriptResources()) {
                    final URL resourceURL = new URL(url);
                    // Only URLs containing "validation-verification" become verification
                    // resources, and only when both the vendor key and the parameters are present;
                    // every other URL is parsed but dropped.
                    if (verificationVendorKey != null && verificationParams != null && url.contains("validation-verification")) {
                        final VerificationScriptResource resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(verificationVendorKey, resourceURL, verificationParams);
                        resources.add(resource);
                    }
                }

                // Without the downloaded script the context is not rebuilt, so it stays null, or
                // stale from an earlier call, and the check below decides whether a session can be
                // made.
                if (omidJS != null && !omidJS.isEmpty()) {
                    videoAdSessionContext = AdSessionContext.createNativeAdSessionContext(adPartner, omidJS, resources, null);
                }

                videoAdSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false);

                // A session is created only while none exists; after endVideoSession clears it,
                // the next call builds a fresh one.
                if (videoAdSession == null && videoAdSessionConfiguration != null && videoAdSessionContext != null) {
                    videoAdSession = AdSession.createAdSession(videoAdSessionConfiguration, videoAdSessionContext);
                    videoAdSession.registerAdView(videoView);
                    // skipOffset and position come from the caller, and the second argument is
                    // fixed at true.
                    vProps = VastProperties.createVastPropertiesForSkippableMedia(skipOffset, true, position);
                    mediaEvents = MediaEvents.createMediaEvents(videoAdSession);
                    logEvent("create vido display session", true, true);
                } else {
                    logEvent("failed to create video display session", false, true);
                }
            } catch (final Exception e) {
                logEvent("failed to create video display session", false, true);
            }
        }
    }

    public void startVideoSession() {
        if (!isEnabled) {
            return;
        }

        try {
            // If createVideoSession made no session, this throws a NullPointerException, which is
            // caught and logged as a failed start.
            videoAdSession.start();
            logEvent("start video display session", true, true);
        } catch (final Exception e) {
            logEvent("start video display session", false, true);
        }
    }


    public void recordNativeImpressionEvent() {

        if (!isEnabled) {
            return;
        }

        try {
            if (videoAdSession != null) {
                final AdEvents adEvents = AdEvents.createAdEvents(videoAdSession);
                // Only the impression is sent here; the video loaded signal goes through
                // recordVideoEvent with AD_LOADED.
                adEvents.impressionOccurred();
            }
            logEvent("record event - Impression", true, true);
        } catch (final Exception e) {
            logEvent("record event", false, true);
        }
    }

    /**
     * This method does not check isEnabled, but it does nothing unless a video session exists.
     * Only IllegalArgumentException is caught, so any other exception from the SDK reaches the
     * caller.
     */
    public void registerVideoObstruction(View view, FriendlyObstructionPurpose purpose) {
        if (view != null && videoAdSession != null) {
            try{
                // The third argument, the detailed reason, is passed as null.
                videoAdSession.addFriendlyObstruction(view, purpose, null);
            }catch(IllegalArgumentException e){
                logEvent("failed to add obstruction view", false, true);
            }
        }
    }

    /**
     * duration is read only for AD_STARTED. SDK errors are caught by the inner try, so the
     * success line below is still logged after a failed media event.
     */
    public void recordVideoEvent (VideoEvent event, int duration, float playerVolume) {

        if (!isEnabled) {
            return;
        }

        try {
            // When no media events exist, no event is sent, but the success line below is still
            // logged.
            if (mediaEvents != null) {
                try {
                    switch (event) {
                        case AD_CLICKED:
                            mediaEvents.adUserInteraction(InteractionType.CLICK);
                            break;
                        case AD_COMPLETE:
                            mediaEvents.complete();
                            break;
                        case AD_VOLUME_CHANGED:
                            mediaEvents.volumeChange(playerVolume);
                            break;
                        case AD_FIRST_QUARTILE:
                            mediaEvents.firstQuartile();
                            break;
                        case AD_STARTED:
                            mediaEvents.start(duration, playerVolume);
                            break;
                        case AD_MIDPOINT:
                            mediaEvents.midpoint();
                            break;
                        case AD_PAUSED:
                            mediaEvents.pause();
                            break;
                        case AD_LOADED:
                            // Uses the properties built in createVideoSession, with the same skip
                            // offset and position the session was created with.
                            mediaEvents.loaded(vProps);
                            break;
                        case AD_RESUMED:
                            mediaEvents.resume();
                            break;
                        case AD_SKIPPED:
                            mediaEvents.skipped();
                            break;
                        case AD_THIRD_QUARTILE:
                            mediaEvents.thirdQuartile();
                            break;
                        // The cases cover all eleven VideoEvent constants, so this branch runs
                        // only if a constant is added without a matching case.
                        default:
                            MoPubLog.d("Unexpected video event: " + event.getEventName());
                            break;
                    }
                } catch (Exception e) {
                    MoPubLog.d("Video event " + event.getEventName() + " failed. " + e.getMessage());
                }
            }
            logEvent("record event - " + event.getEventName(), true, true);
        } catch (final Exception e) {
            logEvent("record event", false, true);
        }
    }

    public void endVideoSession() {
        if (!isEnabled) {
            return;
        }

        try {
            if (videoAdSession != null) {
                videoAdSession.finish();
                // mediaEvents and vProps keep their values after the session is finished; the next
                // successful createVideoSession replaces them.
                videoAdSession = null;
                logEvent("end video display session", true, true);
            }
        } catch (final Exception e) {
            logEvent("end video display session", false, true);
        }
    }

    private void logEvent(final String type, final Boolean successful, final boolean isVerbose) {
        Preconditions.checkNotNull(type);

        // A null success flag suppresses the log line entirely.
        if (successful == null) {
            return;
        }

        // For example, logEvent("initialize", false, true) produces "OM viewability event: failed
        // to initialize.", while a successful call produces "OM viewability event: initialize.".
        final String successString = successful ? "" : "failed to ";
        final String message = String.format(Locale.US, "%s viewability event: %s%s.",
                "OM", successString, type);

        // Every call in this class passes true, so all of these messages go to the verbose level.
        if (isVerbose) {
            MoPubLog.v(message);
        } else {
            MoPubLog.d(message);
        }
    }

    /**
     * Run through execute().get() in initialize, so the calling thread waits for doInBackground to
     * finish. onPostExecute later assigns the same result again.
     */
    private class GetJavascriptFromNetworkTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // The varargs parameter is ignored; the script always comes from this fixed address.
            String stringUrl = "https://om.adservice.example/v1.3/Service/omsdk-v1.js";
            String result;
            String inputLine;
            StringBuilder sb = new StringBuilder();
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(stringUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStreamReader streamReader = new
                        InputStreamReader(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(streamReader);

                // readLine strips line endings, so each line gets a newline appended; the result
                // always ends with a newline, even if the source did not.
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine).append('\n');
                }

                result = sb.toString();

            } catch (Exception e) {
                Log.d("MBW", "Failed to download Omid JS", e);
                // Any failure while connecting or reading yields null, which leaves omidJS null,
                // so createVideoSession builds no native context.
                return null;
            } finally {
                // Releases the connection and its stream, read to the end or not.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the background work finishes. It writes the same value
            // that get() already returned to initialize.
            omidJS = result;
        }
    }
}
