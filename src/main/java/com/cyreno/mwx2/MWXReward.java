package com.cyreno.mwx2;

/**
 * The reward to be granted: its currency type and amount, as the ad sent them. Either may be null.
 */
public class MWXReward {

  public final String type;
  public final String amount;

  public MWXReward(final String type, final String amount) {
    this.type = type;
    this.amount = amount;
  }
}
