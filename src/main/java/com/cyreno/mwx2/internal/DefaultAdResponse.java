/*
 * Holds the result of one ad request as a mutable record that the request handler fills from
 * response headers and body, and that later code reads through the AdResponse getters. Most
 * setters store their argument as given. A few normalise their input: the timeout setter converts
 * and defaults its value, the rewarded-currency and custom-data setters parse JSON and keep
 * earlier values when parsing fails, and the OM viewability setter resets its flag before reading
 * the header. Nothing is synchronised, so the object is filled before it is handed on.
 */
package com.cyreno.mwx2.internal;

import com.cyreno.mwx2.MWXErrorCode;

import org.json.JSONObject;

public final class DefaultAdResponse implements AdResponse {
	
	/**
	 * Fallback of 45 seconds, in milliseconds, used by setMWX2AdTimeout when the header value is
	 * missing, non-numeric, zero or negative.
	 */
	private static final long DEFAULT_AD_TIMEOUT = 45000L;
	
	private String response;
	private String clickTrackingUrl;
	private String impressionTrackingUrl;
	private String url;
	private MWXErrorCode errorCode;
	private Throwable exception;
	private String adType;
	private boolean preCacheRequired;
	private boolean vastVideoPlayer;
	private boolean fanAd;
	private boolean unityAd;
	private boolean vungleAd;
	private boolean rewardedVideo;
	private boolean omEnabled;
	private String omVendorValues;
	private String creativeId;
	private String rewardedCurrencyType;
	private String rewardedCurrencyAmount;
	private String mwxNativeBrowserClick;
	private String placement;
	private boolean MWX2EnableOMViewability;
	private String mwx2OMVendorValues;
	
	//MWX2 tracker URL stuff.
	//Set from the X-MWX-Tracker, X-Failurl and X-AdTimeout headers.
	private String mwx2TrackerUrl;
	private String mwx2FailUrl;
	/**
	 * Milliseconds; stays 0 until setMWX2AdTimeout runs, since the field has no initialiser.
	 */
	private long mwx2AdTimeout;
	
	public DefaultAdResponse() { super(); }

	public String getResponse() { return this.response; }
	public void setResponse(final String response) { this.response = response; }

	public String getClickTrackingUrl() { return this.clickTrackingUrl; }
	public void setClickTrackingUrl(final String url) { this.clickTrackingUrl = url; }

	public String getImpressionTrackingUrl() { return this.impressionTrackingUrl; }
	public void setImpressionTrackingUrl(final String url) { this.impressionTrackingUrl = url; }

	public String getUrl() { return this.url; }
	public void setUrl(final String url) { this.url = url; }

	public Throwable getException() { return this.exception; }
	public void setException(final Throwable exception) { this.exception = exception; }

	public MWXErrorCode getErrorCode() { return this.errorCode; }
	public void setErrorCode(final MWXErrorCode errorCode) { this.errorCode = errorCode; }

	//MWX2 tracker URL stuff.
	public String getMWX2TrackerUrl() { return mwx2TrackerUrl; }
	public void setMWX2TrackerUrl(String mwx2TrackerUrl) { this.mwx2TrackerUrl = mwx2TrackerUrl; }
	
	public String getMWX2FailUrl() { return mwx2FailUrl; }
	public void setMWX2FailUrl(String mwx2FailURL) { this.mwx2FailUrl = mwx2FailURL; }
	
	public long getMWX2AdTimeout() { return mwx2AdTimeout; }
	/**
	 * Parses the header string and normalises it to milliseconds. Values from 1 to 999 are read as
	 * seconds, so "30" becomes 30000, while values of 1000 and above are kept as milliseconds, so
	 * "1500" stays 1500. "0" and "-5" end at 45000, and so do null and "abc", because
	 * Long.parseLong throws NumberFormatException on them.
	 */
	public void setMWX2AdTimeout(String mwx2AdTimeout)
	{
		try
		{
			this.mwx2AdTimeout = Long.parseLong(mwx2AdTimeout);
			
			//If there's a value but it's in seconds, not ms, then convert it to ms.
			if ((this.mwx2AdTimeout > 0L) && (this.mwx2AdTimeout < 1000L)) { this.mwx2AdTimeout *= 1000L; }
			
			//If it's zero-ish then set a default.
			else if (this.mwx2AdTimeout <= 0L) { this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT; }
		}
		catch (NumberFormatException ex) { this.mwx2AdTimeout = DEFAULT_AD_TIMEOUT; }
	}
	
	public String getAdType() { return adType; }
	public void setAdType(String adType) { this.adType = adType; }
	
	//MWX2 ad cache required.
	public boolean getPrecacheRequired() { return preCacheRequired; }
	public void setPrecacheRequired(boolean preCacheRequired) { this.preCacheRequired = preCacheRequired; }
	
	public boolean getVASTVideoPlayer() { return vastVideoPlayer; }
	public void setVASTVideoPlayer(boolean vastVideoPlayer) { this.vastVideoPlayer = vastVideoPlayer; }
	
	public boolean isFANAd() { return fanAd; }
	public void setFANAd(boolean fanAd) { this.fanAd = fanAd; }

	public boolean isUnityAd() { return unityAd; }
	public void setUnityAd(boolean unityAd) { this.unityAd = unityAd; }

	public boolean isVungleAd() { return vungleAd; }
	public void setVungleAd(boolean vungleAd) { this.vungleAd = vungleAd; }

	public boolean isRewardedVideo() { return rewardedVideo; }
	public void setRewardedVideo(boolean rewardedVideo) { this.rewardedVideo = rewardedVideo; }
	
	public boolean isOMEnabled() { return omEnabled; }
	public void setOMEnabled(boolean enable) { this.omEnabled = enable; }
	
	public String getOMVendorValues() { return omVendorValues; }
	public void setOMVendorValues(String s) { this.omVendorValues = s; }

	public void setCreativeId(String creativeId) { this.creativeId = creativeId; }
	public String getCreativeId() { return creativeId; }

	@Override
	public void setRewardedCurrencyData(String data)
	{
		if (data != null && !data.isEmpty())
		{
			try
			{
				JSONObject json = new JSONObject(data);
				JSONObject reward = json.getJSONArray("rewards").getJSONObject(0);
				this.rewardedCurrencyType = reward.getString("name");
				this.rewardedCurrencyAmount = reward.getString("amount");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	@Override
	public String getRewardedCurrencyType()
	{
		return rewardedCurrencyType;
	}

	@Override
	public String getRewardedCurrencyAmount()
	{
		return rewardedCurrencyAmount;
	}

	@Override
	public void setMWXNativeBrowserClick(String value)
	{
		// Null or empty input is stored as "0", so the getter returns null only if this setter was
		// never called.
		this.mwxNativeBrowserClick = value == null || value.isEmpty() ? "0" : value;
	}

	@Override
	public String getMWXNativeBrowserClick() {
		return mwxNativeBrowserClick;
	}

	@Override
	public void setCustomData(String data) {
		// Empty input clears the placement, but malformed JSON or a missing placement_id key is
		// caught below and leaves the earlier placement in place.
		if (data == null || data.length() == 0) {
			this.placement = null;
		} else {
			try {
				JSONObject json = new JSONObject(data);
				this.placement = json.getString("placement_id");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	@Override
	public String getPlacement() {
		return placement;
	}

	@Override
	public void setMWX2EnableOMViewability(String value) {
		try {
			// Reset first, so a null or any other value yields false even on an object that was
			// enabled before.
			MWX2EnableOMViewability = false;
			if (value != null) {
				// Only "1" enables the flag. The flag is set before the download call, so it stays
				// true if that call throws, because the empty catch swallows any Throwable.
				if (value.equalsIgnoreCase("1")) {
					MWX2EnableOMViewability = true;
					MWX2OMManager.downloadJavascript();
				}
			}
		} catch (Throwable t) { }
	}

	@Override
	public boolean getMWX2EnableOMViewability()
	{
		return MWX2EnableOMViewability;
	}

	@Override
	public void setMWX2OMVendorValues(String v) {
		mwx2OMVendorValues = v;
	}

	@Override
	public String getMWX2OMVendorValues() {
		return mwx2OMVendorValues;
	}
}
