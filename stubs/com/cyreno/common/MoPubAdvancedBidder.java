// Stand-in for the renamed base ad SDK's advanced bidder type, written from this project's
// AdvancedBiddersInitializedListener, which only names it.
package com.cyreno.common;

public interface MoPubAdvancedBidder {
}
