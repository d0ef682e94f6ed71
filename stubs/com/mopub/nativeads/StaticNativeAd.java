// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

/** A native ad made of texts; the ads handed out are direct subclasses of this class. */
public abstract class StaticNativeAd extends BaseNativeAd {

    private String title;
    private String text;
    private String callToAction;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** The stand-in's ads carry no images. */
    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    protected void setText(String text) {
        this.text = text;
    }

    protected void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }
}
