// Stand-in for the Google Mobile Ads SDK, written from this project's calls only (no networking, no ads served).
package com.google.android.gms.ads.rewarded;

/** The reward handed to onUserEarnedReward; the project reads nothing from it. */
public interface RewardItem {
}
