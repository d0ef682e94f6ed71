// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

import org.json.JSONObject;

public class DTBAdSize {

    final String slotUUID;
    private JSONObject pubSettings;

    DTBAdSize(String slotUUID) {
        this.slotUUID = slotUUID;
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
