package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * An MWX2 native ad: its three texts, its impression and its click. Only the members the native
 * ad request calls are here. Nothing in the project builds or fills one yet (the reply format of
 * a native ad is not in the code), so its texts are null and its events only count toward the
 * native request stats.
 */
public class Native {

    private String titleText;
    private String mainText;
    private String callToActionText;

    public String getTitleText() { return titleText; }
    public String getMainText() { return mainText; }
    public String getCallToActionText() { return callToActionText; }

    public void impression() {
        MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_NATIVE) + 1);
    }

    /**
     * The request's displayFinished records the last-click flag for natives.
     */
    public void click() {
        MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_NATIVE);
    }
}
