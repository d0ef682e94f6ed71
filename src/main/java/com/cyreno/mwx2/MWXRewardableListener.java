package com.cyreno.mwx2;

/**
 * Interface to be implemented by classes that provide listeners for Rewardable events.
 */
public interface MWXRewardableListener {

  /**
   * Called when a Rewardable has successfully loaded. Note: Rewardable loads will happen in the
   * background outside of Activity transitions.
   * 
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableLoaded(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has failed.
   *
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableFailed(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has been shown. Deprecated: use onRewardableShown()
   *
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableShow(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has been shown.
   *
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableShown(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has been clicked.
   * 
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableClicked(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has been dismissed. Deprecated: use onRewardableDismissed().
   * 
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableDismiss(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has been dismissed.
   * 
   * @param rewardable
   *          The Rewardable invoking the listener
   */
  void onRewardableDismissed(final MWXRewardable rewardable);

  /**
   * Called when a Rewardable has completed a view and user is to be rewarded.
   *
   * @param rewardable
   *          The Rewardable invoking the listener
   * @param reward
   *          Reward object containing the reward to be granted.
   */
  void onRewardableRewardUser(final MWXRewardable rewardable, final MWXReward reward);

  /**
   * Sets the reward currency and amount to use for the current reward.
   */
  void setRewardedCurrencyData(String currency, String amount);

  /**
   * Called with a FAN placement and payload to be used as an interstitial.
   */
  void interstitialHasFANPayload(String payload, String placement);
}
