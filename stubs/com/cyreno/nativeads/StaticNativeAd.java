// Stand-in for the renamed base ad SDK's text-and-image native ad, written from this project's calls
// (ACNativeAdRequest finds the getters by reflection on the ad's superclass, so they are declared
// here and ads are subclasses).
package com.cyreno.nativeads;

public abstract class StaticNativeAd extends BaseNativeAd {

    private final String mTitle;
    private final String mText;
    private final String mCallToAction;

    StaticNativeAd(final String title, final String text, final String callToAction) {
        mTitle = title;
        mText = text;
        mCallToAction = callToAction;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    /** The stand-in's ads carry no images. */
    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }
}
