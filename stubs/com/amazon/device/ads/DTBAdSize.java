// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

import org.json.JSONObject;

public class DTBAdSize {

    final String slotUUID;
    private JSONObject pubSettings;

    DTBAdSize(String slotUUID) {
        this.slotUUID = slotUUID;
    }

    /** A banner size; the stand-in's bids depend on the slot id only. */
    public DTBAdSize(int width, int height, String slotUUID) {
        this(slotUUID);
    }

    public void setPubSettings(JSONObject pubSettings) {
        this.pubSettings = pubSettings;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(slotUUID);
        }
    }
}
