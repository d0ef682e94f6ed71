// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * A request with no size, or whose slot id is null or empty, fails. Otherwise its bid is made
 * from the request: the keywords are "amznb:SLOT,amznp:SLOT" for the first size's slot id.
 */
public class DTBAdRequest {

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String slot = sizes.length == 0 ? null : sizes[0].slotUUID;
                if (slot == null || slot.length() == 0) {
                    callback.onFailure(new AdError("no slot id in the request"));
                    return;
                }
                callback.onSuccess(new DTBAdResponse("amznb:" + slot + ",amznp:" + slot));
            }
        });
    }
}
