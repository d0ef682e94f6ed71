// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);
    void onSuccess(DTBAdResponse dtbAdResponse);
}
