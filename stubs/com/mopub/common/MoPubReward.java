// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.common;

/** The reward handed to onRewardedVideoCompleted; the project reads nothing from it. */
public class MoPubReward {
}
