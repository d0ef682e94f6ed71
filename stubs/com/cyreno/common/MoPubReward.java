// Stand-in for the renamed base ad SDK's reward, written from this project's calls
// (MWMWXAdapter.onRewardedVideoCompleted takes it and reads nothing from it).
package com.cyreno.common;

public class MoPubReward {
}
