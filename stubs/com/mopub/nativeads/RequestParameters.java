// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset { TITLE, TEXT, CALL_TO_ACTION_TEXT, MAIN_IMAGE, ICON_IMAGE }

    final String keywords;
    final EnumSet<NativeAdAsset> desiredAssets;

    /**
     * Values are only stored, and this stub sends no request, so keywords and desired assets
     * change nothing.
     */
    private RequestParameters(Builder builder) {
        keywords = builder.keywords;
        desiredAssets = builder.desiredAssets;
    }

    public static final class Builder {
        private String keywords;
        private EnumSet<NativeAdAsset> desiredAssets;

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
            this.desiredAssets = desiredAssets;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
