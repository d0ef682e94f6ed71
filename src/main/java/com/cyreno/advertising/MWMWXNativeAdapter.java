/*
 * Requests native ads from the MWX SDK through MoPubNative and hands each loaded ad to the pending
 * ACNativeAdRequest. adapterInit reads the ad server host from the config. startNet initializes
 * the SDK once, and its listener sets the shared sdkReady flag; only after that does getNative
 * accept a request. getNative keeps the single outstanding request in the adRequest field and
 * builds the SDK request on the UI thread, then onNativeLoad or onNativeFail completes it and
 * clears the field so another request can start. Each failure outside test mode uses up one
 * attempt, and the adapter is disabled when none are left.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.os.Looper;

import com.cyreno.common.MoPub;
import com.cyreno.common.SdkConfiguration;
import com.cyreno.common.SdkInitializationListener;
import com.cyreno.common.privacy.PersonalInfoManager;
import com.cyreno.nativeads.MoPubNative;
import com.cyreno.nativeads.MoPubStaticNativeAdRenderer;
import com.cyreno.nativeads.NativeAd;
import com.cyreno.nativeads.NativeErrorCode;
import com.cyreno.nativeads.RequestParameters;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * This adapter gets Native ads only.
 * <p>
 * The ad is delivered in the native listener callbacks.
 * After repeated failures the adapter is disabled.
 */
public class MWMWXNativeAdapter extends MWAdNetAdapter implements MoPubNative.MoPubNativeNetworkListener {
    /**
     * Ad server host from the "primaryhost" config value; null when it is missing, in which case
     * finishGetNative falls back to a built-in default host.
     */
    private String primaryHost;
    /**
     * True when primaryHost already contains the ad server path, so finishGetNative sends the host
     * as is instead of appending "/ads/adserver" a second time.
     */
    private boolean hasSuffix;
    /**
     * The one outstanding request: set by getNative and cleared by onNativeLoad or onNativeFail.
     * While it is non-null, getNative refuses new requests.
     */
    private ACNativeAdRequest adRequest;
    /**
     * Handler captured in adapterInit; both native callbacks put it back if the default handler
     * has been replaced since then.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Response details of the last loaded ad, read by addInfoToEvent; reset to null by each
     * accepted getNative call.
     */
    private MWMoPubAdInfo info;

    public MWMWXNativeAdapter() {
    }

    @Override
    public boolean supportsNative() {
        return true;
    }

    @Override
    public void adapterInit(JSONObject params) {
        netName = "MWX";
        tdPlacementID = netID;

        // save original exception handler, so we can restore it
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The length check only logs a config error; initialization still continues.
        if (netID.length() != 36) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }

        hasSuffix = false;
        // getString throws when the key is absent, and the catch turns that into null so the
        // missing-host branch below handles it.
        try{
            primaryHost = params.getString("primaryhost");
        }catch(Throwable ex)
        {
            primaryHost = null;
        }

        if (primaryHost == null)
        {
            controller.logConfigError("Source="+sourceName+", primaryhost missing");
            // Returning here also skips the API level check below, so unusable is not set on this
            // path.
            return;
        }
        else
        {
            // The match ignores case and can occur anywhere in the string; the host is kept and
            // only flagged, so the path is not appended twice.
            if(primaryHost.toLowerCase().contains("/ads/adserver"))
            {
                controller.logConfigError("Source="+sourceName+", primaryhost should not contain /ads/adserver");
                hasSuffix = true;
            }
        }

        // MWX native ads require Android 4.1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true;                        // permanent error
        }
    }

    /**
     * Reads the public static MBW_SDK_VERSION field of the MoPub class by reflection, so a missing
     * class or field yields "Unknown" instead of an exception.
     */
    @Override
    public String getSDKVersion() {
        try {
            Class sdkClass = null;
            String version = "Unknown";
            try {
                sdkClass = Class.forName("com.cyreno.common.MoPub"); // MWX
            } catch (Throwable ex) {
                return version;
            }

            try {
                // Field.get ignores its argument for a static field, so passing the class object
                // works here.
                version = (String) sdkClass.getField("MBW_SDK_VERSION").get(sdkClass);
            } catch (Throwable ex) {
                version = "Unknown";
            }

            return version;
        } catch (Throwable ex) {
            return "Unknown";
        }
    }


    /**
     * Initializes the MWX sdk once.
     * @return boolean always true.
     */
    @Override
    public boolean startNet() {
        // initialized and sdkReady are static fields on MWMWXAdapter, so this check covers every
        // instance of this adapter, not just this one.
        if( MWMWXAdapter.initialized) {
            return true;
        }

        // The flag is set before initializeSdk runs, so a second call returns at once even while
        // initialization is still in progress.
        MWMWXAdapter.initialized = true;

        // Init SDK Config
        final SdkConfiguration sdkConfiguration;
        sdkConfiguration = new SdkConfiguration.Builder(netID).build();

        // Init sdk
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
        // sdkReady becomes true in onInitializationFinished, so getNative waits for the SDK.

        return true;
    }

    /**
     * Builds the initialization callback. It grants consent when the controller has it and only
     * then sets sdkReady; if either step throws, sdkReady stays false and getNative keeps refusing
     * requests.
     */
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                    log("MWX sdk Initialized");
                try {
                    /* Use the PersonalInformationManager only after initialization has finished. */
                    PersonalInfoManager mwx_personalInfoManager = MoPub.getPersonalInformationManager();
                    // Consent is only ever granted here, never revoked.
                    if (controller.consentObtained) {
                        mwx_personalInfoManager.grantConsent();
                    }
                    MWMWXAdapter.sdkReady = true;
                } catch (Throwable ex) {
                    controller.logCriticalError("MWX post initilization failed ", ex);
                }
            }
        };
    }

    /**
     * Adds the ad info fields to the event.
     * @param details
     */
    @Override
    public void addInfoToEvent(HashMap<String,Object> details) {
        // info is null before the first load, and after each getNative until onNativeLoad fills it
        // in.
        if (info == null) {
            return;
        }

        if (info.adDomain != null) {
            details.put("advertiser", info.adDomain);
        }
        if (info.bidderName != null) {
            details.put("bidder", info.bidderName);
        }
        if (info.bidPrice != null) {
            details.put("bid", info.bidPrice);
        }
        if (info.chargePrice != null) {
            details.put("price", info.chargePrice);
        }

        // fullAdType takes precedence over adType for the single "adtype" key.
        if (info.fullAdType != null) {
            details.put("adtype", info.fullAdType);
        } else if (info.adType != null) {
            details.put("adtype", info.adType);
        }

        if (info.networkType != null) {
            details.put("networktype", info.networkType);
        }
    }

    /**
     * Posts finishGetNative to the UI thread; any exception thrown there is logged rather than
     * propagated.
     */
    private void getNativeOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    finishGetNative();
                } catch (final Throwable ex) {
                    controller.logCriticalError("Exception getnativeOnUIThread", ex);
                }
            }
        });
    }

    /**
     * Builds and sends the SDK request for adRequest. It relies on getNative having already stored
     * the request and created its view binder.
     */
    private void finishGetNative() {
        MoPubNative moPubNative;

        moPubNative = new MoPubNative(adRequest.activity, netID, this);
        moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(adRequest.vbMWX));        // Must register an AdRenderer.

        EnumSet<RequestParameters.NativeAdAsset> assetSet = null;
        // When mainImageId is 0, the main image asset is left out; otherwise all five assets are
        // requested.
        if (adRequest.mainImageId == 0) {
            assetSet = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE);
        } else {
            assetSet = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE);
        }


        // Build the request keywords
        StringBuffer keywordsSb = new StringBuffer();
        if (keywords != null) {
            keywordsSb.append(keywords);
        }
        // add a comma if not first
        if (keywordsSb.length() > 0) {
            keywordsSb.append(",");
        }

        if (controller.subjectToGDPR) {
            keywordsSb.append("gdpr:1");
        } else {
            keywordsSb.append("gdpr:0");
        }

        if (controller.consentObtained) {
            keywordsSb.append(",consent:1");
        } else {
            keywordsSb.append(",consent:0");
        }

        // add CCPA
        String usPrivacy;
        usPrivacy = controller.getCCPAPrivacyString();
        // Only a four-character CCPA string is sent; the value appended is fetched by a second
        // call to the getter.
        if (usPrivacy != null && usPrivacy.length() == 4) {
            keywordsSb.append(",us_privacy:" + controller.getCCPAPrivacyString());
        }

        // Send consent date every time
        keywordsSb.append(",consentdate:" + TimeUnit.MILLISECONDS.toSeconds(controller.consentDate));

        // Send disk space: the 2 values or none.
        long totalBytes = controller.getTotalDiskSpace();
        // Both sizes must be positive; if either one is zero or negative, neither key is added.
        long availableBytes = controller.getAvailableDiskSpace();
        if (totalBytes > 0 && availableBytes > 0 ) {
            keywordsSb.append(",totstorage:" + totalBytes);
            keywordsSb.append(",availstorage:" + availableBytes);
        }

        // The keywords go out as one comma-separated string of key:value pairs.
        RequestParameters requestParameters = new RequestParameters.Builder()
                .keywords(keywordsSb.toString())
                .desiredAssets(assetSet)
                .build();

        // Request from the configured ad server, or the default one
        requestStartTime = System.currentTimeMillis();
        // requestStartTime was set just above, so the responseTime computed in the callbacks
        // measures from this point. A flagged host is sent as is, any other host gets
        // "/ads/adserver" appended, and a null host uses the default.
        if (primaryHost != null) {
            if (hasSuffix) {
                moPubNative.makeMBWRequest(requestParameters, primaryHost, controller.CyrenoID);
            } else {
                String primaryHostURL = primaryHost + "/ads/adserver";
                moPubNative.makeMBWRequest(requestParameters, primaryHostURL, controller.CyrenoID);
            }
        } else {
            moPubNative.makeMBWRequest(requestParameters, "api.prod.adserver.example/ads/adserver", controller.CyrenoID);
        }
    }

    /**
     * Returns false and marks the request with an error when the SDK is not ready or another
     * request is pending. Otherwise it registers this adapter on the request, resets its flags,
     * stores it and issues the SDK request, returning true before the ad arrives.
     */
    @Override
    public boolean getNative(ACNativeAdRequest adRequest) {

        if( !MWMWXAdapter.sdkReady) {
            log("MWX sdk not ready");
            if (adRequest != null) {
                // return error to trigger a new request
                adRequest.error = true;
            }
            return false;
        }
        // Limit to 1 outstanding request.
        if (this.adRequest != null) {
            log("only 1 native ad request can be outstanding at a time");
            adRequest.error = true;
            return false;
        }

        // Clears the previous ad's details so that addInfoToEvent reports nothing for this request
        // until it loads.
        info = null;

        // This adapter gets the ad in the callback.
        adRequest.nativeAdapter = this;

        // Creates the view binder and sets it in the adRequest object.
        adRequest.createViewBinderMWX();

        adRequest.ready = false;
        adRequest.error = false;
        // The request is stored before the SDK request is issued, so the callbacks can find it
        // whenever they run.
        this.adRequest = adRequest;

        // Get ad on UI thread
        if( Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // The current thread is already the main looper's thread, so the SDK request is made
            // synchronously.
            finishGetNative();
        } else {
            getNativeOnUIThread();
        }

        return true;
    }

    /**
     * Records the dismiss time and the click state from the finished request, then reports the
     * display event to the controller.
     */
    @Override
    public void nativeDisplayFinished(ACNativeAdRequest adReq) {
        // track dismiss time
        dismissTime = System.currentTimeMillis();
        // Set the callback parameters in the base class.
        clicked = adReq.clicked;
        controller.adDisplayEvent(this);
    }


    /**
     * Matches three lowercase keywords as substrings, first against the ad's base class name and
     * then against its renderer's class name, and returns the display name of the first match. It
     * falls back to "MWX" when nothing matches or any call throws.
     */
    private String getNetworkName(NativeAd nativeAd) {

        String nwName = "MWX";

        try {
            String adClassName = nativeAd.getBaseNativeAd().getClass().getSimpleName().toLowerCase();
            int iFacebook = adClassName.indexOf("facebook");
            if (iFacebook >=0 ) {
                return "Facebook";
            }

            int iMillenial = adClassName.indexOf("millennial");
            if (iMillenial >=0 ) {
                return "Millennial Media";
            }

            int iFlurry = adClassName.indexOf("flurry");
            if (iFlurry >=0 ) {
                return "Flurry";
            }

            String nameAdRenderer = nativeAd.getMoPubAdRenderer().getClass().getSimpleName().toLowerCase();
            iFacebook = nameAdRenderer.indexOf("facebook");
            if (iFacebook >=0 ) {
                return "Facebook";
            }

            iMillenial = nameAdRenderer.indexOf("millennial");
            if (iMillenial >=0 ) {
                return "Millennial Media";
            }

            iFlurry = nameAdRenderer.indexOf("flurry");
            if (iFlurry >=0 ) {
                return "Flurry";
            }

            return nwName;
        } catch (Throwable ex) {
            return nwName;
        }
    }

    /* MoPub Native Listener */
    @Override
    public void onNativeLoad(final NativeAd nativeAd) {
        try {

            // Measured from the requestStartTime set in finishGetNative.
            responseTime = System.currentTimeMillis() - requestStartTime;

            String networkName = getNetworkName(nativeAd);
            log("onNativeLoad network=" + networkName);

            // Restore the default exception handler if it was replaced.
            if ((defaultExceptionHandler != null) && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
                log( "restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }

            // collect MoPub call adapter info
            info = MWAdTrackMoPub.getResponse(netID);

            // If no request is pending, the ad is attached to nothing, but info is still updated.
            if (this.adRequest != null) {
                // The display flags are reset so a reused request object starts clean for the new
                // ad.
                adRequest.shown = false;
                adRequest.clicked = false;
                adRequest.finished = false;

                adRequest.adNetwork = networkName;

                adRequest.ready = true;
                adRequest.nativeAdMWX = nativeAd;
                adRequest.nativeAdMoPub = null;            // MoPub objects not used for MWX

                // The request object becomes the ad's event listener.
                nativeAd.setMoPubNativeEventListener(adRequest);
                // Called only after all the fields above are set.
                adRequest.nativeAdReady();

                /* Load the native images for Unity */
                if (controller.unity) {
                    UnityAdControl.instance.loadNativeImages();
                }
            }

            // Don't allow the same request to be used twice.
            this.adRequest = null;
        } catch (final Throwable ex) {
            controller.logCriticalError("Exception in onNativeLoad", ex);
        }
    }

    /**
     * Completes the pending request, passing it to the active tier when there is one and otherwise
     * flagging an error, then uses up one attempt unless in test mode.
     */
    @Override
    public void onNativeFail(final NativeErrorCode errorCode) {
        try {
            responseTime = System.currentTimeMillis() - requestStartTime;
            log("onNativeFail: " + errorCode.toString());

            // Restore the default exception handler if it was replaced.
            if ((defaultExceptionHandler != null) && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
                log( "restoring default exception handler");
                Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            }

            if (adRequest != null) {
                // Let the active tier handle the failure if there is one.
                if (activeTier != null) {
                    activeTier.nativeFail(adRequest);
                } else {
                    adRequest.error = true;
                    adRequest.nativeAdError();
                }
            }

            // Don't allow the same request to be used twice.
            this.adRequest = null;

            // Example: with attempts at 1, a failure drops it to 0, which sets enabled to false
            // and calls disableAdapter; test mode skips both steps.
            if (!testMode) {
                attempts--;
                if (attempts < 1) {
                    enabled = false;
                }
            }

            if (!testMode && attempts < 1) {
                disableAdapter();
            }

        } catch (final Throwable ex) {
            controller.logCriticalError("Exception in onNativeFail", ex);
        }
    }

    /**
     * Ads arrive only through getNative and the native callbacks, so these entry points always
     * return false.
     */
    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public boolean display() {
        return false;
    }

    @Override
    public boolean request() {
        return false;
    }
}
