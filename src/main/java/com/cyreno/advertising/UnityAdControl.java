package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;

import com.cyreno.sflnativeandroidutils.SFLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * The class that a Unity game calls into. The game's activity extends MWActivity; start hands it
 * to AdControl2, and the controller's events reach the game's UnityAdControlListener. The
 * mediation classes use its activity, the single instance and loadNativeImages.
 */
public class UnityAdControl implements AdTestListener2 {
    /** The Unity activity, set when the game starts the ads. */
    public static Activity activity;
    public static UnityAdControl instance;

    /** The images of a native ad; the ad gives each one's URL as the attribute name + "Url". */
    static final String[] NATIVE_IMAGES = {"IconImage", "MainImage"};

    private UnityAdControlListener listener;
    private AdControl2 adControl;
    private HashMap<String, String> nativeImageFiles = new HashMap<String, String>();

    /**
     * Starts the ads for the game: the activity also becomes the save-data loader's context.
     */
    public static UnityAdControl start(MWActivity act, String paramsName, boolean initialConsent, boolean initialSubjectToGDPR,
                                       String unityVersion, UnityAdControlListener unityListener) {
        activity = act;
        instance = new UnityAdControl();
        instance.listener = unityListener;
        SFLUtils.SetContext(act);
        instance.adControl = new AdControl2(act, paramsName, instance, initialConsent, initialSubjectToGDPR);
        instance.adControl.setUnity(true, unityVersion);
        return instance;
    }

    public AdControl2 getAdControl() {
        return adControl;
    }

    /**
     * Requests a native ad. The game hears requestSuccess once the ad and its images are ready,
     * or requestError. Unity draws the ad itself, so the request has no layout.
     */
    public ACNativeAdRequest getNativeAd() {
        ACNativeAdRequest nativeRequest = new ACNativeAdRequest(0, 0, 0, 0, 0, 0, 0) {
            @Override
            public void nativeAdError() {
                listener.requestError();
            }
        };
        adControl.getNative(activity, nativeRequest);
        return nativeRequest;
    }

    /**
     * The file that loadNativeImages fetched the named image into ("IconImage", "MainImage"), or
     * null when the ad gave no such image.
     */
    public String getNativeImageFile(String name) {
        return nativeImageFiles.get(name);
    }

    /**
     * Called when a native ad is ready for Unity, to load its images: each image URL of the
     * controller's request (the one that is ready) is fetched, off the main thread, into a file in
     * the cache folder; then the game hears requestSuccess.
     */
    public void loadNativeImages() {
        final ACNativeAdRequest req = adControl.getController().nativeRequest;
        nativeImageFiles.clear();
        new Thread(new Runnable() {
            public void run() {
                for (String name : NATIVE_IMAGES) {
                    String url = req.getNativeAdAttribute(name + "Url");
                    if (url == null || url.length() == 0) continue;
                    try {
                        File file = new File(activity.getCacheDir(), "native" + name);
                        InputStream in = new URL(url).openStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                        finally {
                            in.close();
                            out.close();
                        }
                        nativeImageFiles.put(name, file.getPath());
                    }
                    catch (Throwable t) {
                        Log.w("UnityAdControl", "native image " + url + " not loaded: " + t);
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }).start();
    }

    //
    // The controller's events, passed to the game
    //

    public void adParamsReady() {
        listener.adParamsReady();
    }

    public void firstInterstitialLoaded() {
        listener.firstInterstitialLoaded();
    }

    public void adBannerReady() {
        listener.adBannerReady();
    }

    public void adDismissed() {
        listener.adDismissed();
    }

    /**
     * The adapters report no amount, so the game hears one reward per rewarded display.
     */
    public void adRewarded() {
        listener.adRewarded(1);
    }

    public void adDisplayTimeout() {
        listener.adDisplayTimeout();
    }

    public void logEvent(String key, String data) {
        listener.logEvent(key, data);
    }

    public void adCrashData(String className, String methodName) {
        listener.adCrashData(className, methodName);
    }
}
