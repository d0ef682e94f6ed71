package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

/**
 * One ad server reply, as the ad classes and the request handler read it.
 */
public interface AdResponse {

	String getUrl();
	String getResponse();

	/**
	 * Null when the reply holds an ad.
	 */
	MWXErrorCode getErrorCode();

	String getAdType();
	String getCreativeId();
	String getClickTrackingUrl();
	String getImpressionTrackingUrl();
	String getMWX2TrackerUrl();
	String getMWX2FailUrl();
	long getMWX2AdTimeout();
	boolean getPrecacheRequired();
	boolean getVASTVideoPlayer();

	boolean isFANAd();
	boolean isUnityAd();
	boolean isVungleAd();
	void setCustomData(String data);
	String getPlacement();

	void setRewardedCurrencyData(String data);
	String getRewardedCurrencyType();
	String getRewardedCurrencyAmount();

	void setMWXNativeBrowserClick(String value);
	String getMWXNativeBrowserClick();

	String getOMVendorValues();
	void setMWX2EnableOMViewability(String value);
	boolean getMWX2EnableOMViewability();
	void setMWX2OMVendorValues(String v);
	String getMWX2OMVendorValues();
}
