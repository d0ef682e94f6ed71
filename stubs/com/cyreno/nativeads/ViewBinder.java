// Stand-in for the renamed base ad SDK's native view binder, written from this project's calls
// (ACNativeAdRequest): the layout of the ad view and the ids of its parts.
package com.cyreno.nativeads;

public class ViewBinder {

    /**
     * This stub's renderer reads only layoutId, titleId, textId and callToActionId; the image and
     * privacy icon ids are kept but never used, whereas the public SDK's renderer fills those
     * views.
     */
    final int layoutId;
    final int mainImageId;
    final int iconImageId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int privacyInformationIconImageId;

    private ViewBinder(final Builder builder) {
        layoutId = builder.layoutId;
        mainImageId = builder.mainImageId;
        iconImageId = builder.iconImageId;
        titleId = builder.titleId;
        textId = builder.textId;
        callToActionId = builder.callToActionId;
        privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int mainImageId;
        private int iconImageId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int privacyInformationIconImageId;

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder mainImageId(final int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public Builder iconImageId(final int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder titleId(final int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder textId(final int textId) {
            this.textId = textId;
            return this;
        }

        public Builder callToActionId(final int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder privacyInformationIconImageId(final int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
