package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.mwx2.internal.Native;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.cyreno.nativeads.ViewBinder;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.StaticNativeAd;

import java.lang.reflect.Method;

/**
 * Request for a single native ad.
 *
 * The ad is backed by one of:
 * 1) a MoPub native ad (nativeAdMoPub), rendered with a MoPub view binder (vbMoPub)
 * 2) a Cyreno native ad (nativeAdMWX), rendered with our own view binder (vbMWX)
 * 3) an MWX2 native ad (nativeAdMWX2), which only supplies its texts, impression and click
 */
public class ACNativeAdRequest implements NativeAd.MoPubNativeEventListener, com.cyreno.nativeads.NativeAd.MoPubNativeEventListener {

    /**
     * Layout of the ad view and the ids of the elements in that layout.
     */
    private int layoutId;
    private int titleId;
    private int textId;
    private int callToActionId;
    private int privacyInformationIconImageId;
    protected int mainImageId;
    private int iconImageId;

    /**
     * These are easy -- set when clicked / shown
     */
    public boolean clicked;
    public boolean shown;

    /**
     * error marks a failed request; the view is only built once ready is true
     */
    public boolean error;
    public boolean ready;

    public String adNetwork;

    /**
     * Keeps displayFinished from reporting to the adapter more than once
     */
    protected boolean finished;

    /**
     * One of the following are set (the ones not used are null)
     */
    protected NativeAd nativeAdMoPub;
    protected com.cyreno.nativeads.NativeAd nativeAdMWX;
    protected Native nativeAdMWX2;

    /**
     * Adapter that supplied the ad
     */
    protected MWAdNetAdapter nativeAdapter;
    protected Activity activity;

    /** Called when a native ad is ready for Unity; loads its images. */
    public void unityNativeAdReady() {
        // load the images
        UnityAdControl.instance.loadNativeImages();
    }

    /**
     * Builds the view of the ad for display.
     * @return the view in question, or null if the ad isn't ready.
     */
    public final View getViewForDisplay(ViewGroup parent) {
        View view = null;
        if (ready) {
            // The MoPub pair is checked first, and each binder factory clears the other binder, so
            // only the branch matching the last factory call can run. An MWX2 ad never gets a view
            // here, so null is returned for it.
            if (nativeAdMoPub != null && vbMoPub != null) {
                // A fresh helper is built on every call, and null is passed where a view to reuse
                // would go, so no earlier view is recycled.
                AdapterHelper mAdapterHelper = new AdapterHelper(activity, 0, 2);
                view = mAdapterHelper.getAdView(null, parent, nativeAdMoPub, vbMoPub);
                // The adapter's display time is stamped only when a view is actually built.
                if (nativeAdapter != null)
                    nativeAdapter.displayTime = System.currentTimeMillis();
            }
            else if (nativeAdMWX != null && vbMWX != null) {
                com.cyreno.nativeads.AdapterHelper mAdapterHelper = new com.cyreno.nativeads.AdapterHelper(activity, 0, 2);
                view = mAdapterHelper.getAdView(null, parent, nativeAdMWX, vbMWX);
                if (nativeAdapter != null)
                    nativeAdapter.displayTime = System.currentTimeMillis();
            }
        }
        return view;
    }

    /**
     * Event callbacks from the MoPub/MWX native ads.
     */
    @Override
    public void onImpression(View view) {
        shown = true;
    }
    @Override
    public void onClick(View view) {
        clicked = true;
    }

    /**
     * Hook for when the ad is ready.
     */
    public void nativeAdReady() {
    }

    /**
     * Hook for when an error occurs.
     */
    public void nativeAdError() {
    }

    /**
     * Name of the ad network that supplied the ad.
     * @return name of ad network, or "Unknown".
     */
    public String unityAdNetName() {
        // This reads only the adapter, so a request whose adapter was never set reports "Unknown"
        // even if an ad object is present.
        if (nativeAdapter != null)
            return nativeAdapter.netName;
        return "Unknown";
    }

    /**
     * Creates a MoPub style view binder.
     */
    protected void createViewBinderMoPub() {
        // Clearing the MWX binder keeps getViewForDisplay from building a view with the wrong
        // binder type.
        vbMWX = null;

         // Ids never given to the Builder are still 0 here and are passed to the binder as 0.
         vbMoPub = new com.mopub.nativeads.ViewBinder.Builder(layoutId)
                 .mainImageId(mainImageId)
                 .iconImageId(iconImageId)
                 .titleId(titleId)
                 .textId(textId)
                 .callToActionId(callToActionId)
                 .privacyInformationIconImageId(privacyInformationIconImageId)
                 .build();
    }

    /**
     * Creates a Cyreno style view binder.
     */
    protected void createViewBinderMWX() {
        // Clearing the MoPub binder matters because getViewForDisplay checks the MoPub pair first.
        vbMoPub = null;

        vbMWX = new ViewBinder.Builder(layoutId)
                 .mainImageId(mainImageId)
                 .iconImageId(iconImageId)
                 .titleId(titleId)
                 .textId(textId)
                 .callToActionId(callToActionId)
                 .privacyInformationIconImageId(privacyInformationIconImageId)
                 .build();
    }

    /**
     * Reads a text attribute (e.g. Title, Text, CallToAction) of the ad.
     * @param attr string needed
     * @return string for this particular ad.
     */
    protected String getNativeAdAttribute(String attr) {
        try {
            if (nativeAdMWX2 != null) {
                // MWX2 supports only these three names. Any other name returns null, while the
                // other ad kinds return "" when they fail.
                if (attr.equals("Title"))
                    return nativeAdMWX2.getTitleText();
                if (attr.equals("Text"))
                    return nativeAdMWX2.getMainText();
                if (attr.equals("CallToAction"))
                    return nativeAdMWX2.getCallToActionText();
                Log.d("ACNativeAdRequest", "Unknown native attribute: " + attr);
                return null;
            }
            // The getter is looked up by name on the superclass of the loaded ad
            if (nativeAdMoPub != null) {
                BaseNativeAd baseNativeAd = nativeAdMoPub.getBaseNativeAd();
                // An ad without a base ad yields "" at once, so a MWX ad set alongside it is never
                // consulted.
                if (baseNativeAd == null)
                    return "";
                // The getter is "get" + attr, so "Title" looks up getTitle. It is searched only on
                // the direct superclass of the runtime class. If that class lacks the getter,
                // NoSuchMethodException is caught below and "" is returned.
                Method getMethod = baseNativeAd.getClass().getSuperclass().getDeclaredMethod("get" + attr);
                String res = (String) getMethod.invoke(baseNativeAd);
                // A null result falls through to the MWX ad, and then to "".
                if (res != null)
                    return res;
            }
            if (nativeAdMWX != null) {
                com.cyreno.nativeads.BaseNativeAd baseNativeAd = nativeAdMWX.getBaseNativeAd();
                if (baseNativeAd == null)
                    return "";
                Method getMethod = baseNativeAd.getClass().getSuperclass().getDeclaredMethod("get" + attr);
                String res = (String) getMethod.invoke(baseNativeAd);
                if (res != null)
                    return res;
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Records display time, revenue and the impression of the ad.
     */
    protected void readyToDisplayNativeAd() {
        // Revenue and the last ad network are recorded before the impression call. If that call
        // then throws, revenue has still been counted.
        try {
            if (nativeAdapter != null) {
                nativeAdapter.displayTime = System.currentTimeMillis();
                MWAdNetController._instance.storeLastNativeAdNet(nativeAdapter.netName);
                nativeAdapter.controller.handleRevenueTracking(MWAdNetController.AdTypes.NATIVE, nativeAdapter.getNativePrice());
            }
            // Only one ad kind reports the impression, with MWX2 taking precedence. The native
            // slot advances only for the MoPub and MWX kinds.
            if (nativeAdMWX2 != null)
                nativeAdMWX2.impression();
            else if (nativeAdMoPub != null) {
                // This assumes the base ad is a StaticNativeAd. Any other type throws
                // ClassCastException, which is caught below, so the impression and slot increment
                // are skipped.
                StaticNativeAd staticNativeAd = (StaticNativeAd)nativeAdMoPub.getBaseNativeAd();
                staticNativeAd.recordImpression(null);
                MWAdNetController._instance.incNextSlot(MWAdNetController.AdTypes.NATIVE);
            }
            else if (nativeAdMWX != null) {
                com.cyreno.nativeads.StaticNativeAd staticNativeAd = (com.cyreno.nativeads.StaticNativeAd)nativeAdMWX.getBaseNativeAd();
                staticNativeAd.recordImpression(null);
                MWAdNetController._instance.incNextSlot(MWAdNetController.AdTypes.NATIVE);
            }
        }
        catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs a click on the ad on the UI thread.
     */
    protected void clickOnUIThread() {
        // The activity must be set, or this throws before anything is queued. Failures inside the
        // click are only logged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nativeAdMWX2 != null)
                        nativeAdMWX2.click();
                    else if (nativeAdMoPub != null) {
                        StaticNativeAd staticNativeAd = (StaticNativeAd) nativeAdMoPub.getBaseNativeAd();
                        staticNativeAd.handleClick(null);
                    }
                    else if (nativeAdMWX != null) {
                        com.cyreno.nativeads.StaticNativeAd staticNativeAd = (com.cyreno.nativeads.StaticNativeAd) nativeAdMWX.getBaseNativeAd();
                        staticNativeAd.handleClick(null);
                    }
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Indicates that we are done with the ad -- records the click state and tells the adapter once
     */
    public final void displayFinished() {
        // The last-click flag is written on every call, even after the adapter has been told. A
        // later call still updates it if clicked changed.
        if (clicked)
            MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 1);
        else
            MWXContextualParamsUtil.setLastClick(MWXContextualParamsUtil.AdType.MWX_NATIVE, 0);
        // Only the adapter notification is guarded, so it happens at most once per request.
        if (finished)
            return;
        finished = true;
        if (nativeAdapter != null)
            nativeAdapter.nativeDisplayFinished(this);
    }

    /**
     * ViewBinder for the MoPub Native Ad
     */
    protected com.mopub.nativeads.ViewBinder vbMoPub;

    /**
     * ViewBinder for our Native Ad
     */
    protected ViewBinder vbMWX;

    /**
     * A new request has no ad, no adapter and ready false. getViewForDisplay returns null until
     * those are filled in.
     */
    public ACNativeAdRequest(final Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.callToActionId = builder.callToActionId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    /**
     * Simple constructor -- takes the layout and the ids of its elements
     */
    public ACNativeAdRequest(int layoutId, int titleId, int textId, int callActionId, int mainImageId, int logoId, int privacyId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.textId = textId;
        this.callToActionId = callActionId;
        this.mainImageId = mainImageId;
        this.iconImageId = logoId;
        this.privacyInformationIconImageId = privacyId;
    }

    /**
     * Any id whose setter is not called stays 0. Only layoutId is required.
     */
    public static final class Builder {

        private final int layoutId;

        private int titleId;

        private int textId;

        private int callToActionId;

        private int iconImageId;

        private int mainImageId;

        private int privacyInformationIconImageId;

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder titleId(final int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder textId(final int textId) {
            this.textId = textId;
            return this;
        }

        public final Builder callToActionId(final int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder mainImageId(final int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder iconImageId(final int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder privacyInformationIconImageId(final int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public final ACNativeAdRequest build() {
            return new ACNativeAdRequest(this);
        }

    }
}
