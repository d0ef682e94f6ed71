// Stand-in for the Google Mobile Ads SDK, written from this project's calls only (no networking, no ads served).
package com.google.ads.mediation.admob;

/** Names the AdMob network for AdRequest.Builder.addNetworkExtrasBundle. */
public class AdMobAdapter {
}
