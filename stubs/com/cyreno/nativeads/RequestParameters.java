// Stand-in for the renamed base ad SDK's native request parameters, written from this project's
// calls (MWMWXNativeAdapter).
package com.cyreno.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset { TITLE, TEXT, CALL_TO_ACTION_TEXT, MAIN_IMAGE, ICON_IMAGE }

    private final String mKeywords;
    private final EnumSet<NativeAdAsset> mDesiredAssets;

    private RequestParameters(final Builder builder) {
        mKeywords = builder.keywords;
        mDesiredAssets = builder.desiredAssets;
    }

    /** With no desired assets given, every asset is wanted. */
    boolean wants(final NativeAdAsset asset) {
        return mDesiredAssets == null || mDesiredAssets.contains(asset);
    }

    public static class Builder {
        private String keywords;
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder keywords(final String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder desiredAssets(final EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = desiredAssets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
