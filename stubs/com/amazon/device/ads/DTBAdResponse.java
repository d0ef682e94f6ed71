// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

public class DTBAdResponse {

    private final String moPubKeywords;

    DTBAdResponse(String moPubKeywords) {
        this.moPubKeywords = moPubKeywords;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
