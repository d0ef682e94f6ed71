/*
 * Callback interface that receives the list of advanced bidders once they are initialized.
 */
package com.cyreno.common;

import java.util.List;

interface AdvancedBiddersInitializedListener {
    void onAdvancedBiddersInitialized(final List<MoPubAdvancedBidder> advancedBidders);
}
