package com.cyreno.mwx2.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.cyreno.mwx2.LocationSetting;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Builds the request URL: the base URL (a full URL with scheme and path) with the ad unit id, the
 * "k:v,k:v" keywords, the extra params and the device data as query parameters. For example,
 * ("https://host/ads/adserver/m/ad", "unit1", "gdpr:0") gives
 * "https://host/ads/adserver/m/ad?id=unit1&q=gdpr%3A0&udid=...&udidtype=IFA&dnt=0&v=6&nv=7.0.2.6".
 * It reads the advertising id, so it is called off the main thread.
 */
public class AdRequestUrlBuilder {

	private final Context context;
	private final String baseUrl;
	private final String adUnitId;
	private final String keywords;
	private Map<String, String> extraParams;

	public AdRequestUrlBuilder(final Context context, final String baseUrl, final String adUnitId, final String keywords) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.adUnitId = adUnitId;
		this.keywords = keywords;
	}

	/**
	 * Each entry becomes its own query parameter. Null means none.
	 */
	public void setExtraParams(final Map<String, String> extraParams) {
		this.extraParams = extraParams;
	}

	/**
	 * Null ad unit id, keywords and device id are left out. A null base URL gives null, and the
	 * request then fails.
	 */
	public String getAdRequestUrl() {
		if (baseUrl == null) {
			return null;
		}
		final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
		if (adUnitId != null) builder.appendQueryParameter("id", adUnitId);
		if (keywords != null && !keywords.isEmpty()) builder.appendQueryParameter("q", keywords);
		if (extraParams != null) {
			for (final Map.Entry<String, String> entry : extraParams.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}

		final AdvertiserInfo advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo(context);
		builder.appendQueryParameter("udid", advertiserInfo.getAdvertiserId());
		builder.appendQueryParameter("udidtype", advertiserInfo.getDeviceInfoType().name());
		builder.appendQueryParameter("dnt", advertiserInfo.isLimitAdTracking() ? "1" : "0");

		final String mwxId = RequestData.getMWXID(Uri.parse(baseUrl).getHost());
		if (mwxId != null) builder.appendQueryParameter("mwxid", mwxId);

		final String location = getLocation();
		if (location != null) builder.appendQueryParameter("ll", location);

		builder.appendQueryParameter("v", MWXSettings.API_VERSION);
		builder.appendQueryParameter("nv", MWXSettings.SDK_VERSION);
		return builder.build().toString();
	}

	/**
	 * "lat,long" with MWXSettings' precision, from the newest last known fix of any enabled
	 * provider. Null while location is disabled, or without a fix or the permission.
	 */
	private String getLocation() {
		if (MWXSettings.getLocationSetting() == LocationSetting.DISABLED) {
			return null;
		}
		Location newest = null;
		try {
			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (final String provider : locationManager.getProviders(true)) {
				final Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (final SecurityException e) {
			return null;
		}
		if (newest == null) {
			return null;
		}
		final int precision = MWXSettings.getLocationPrecision();
		return String.format(Locale.US, "%." + precision + "f,%." + precision + "f", newest.getLatitude(), newest.getLongitude());
	}
}
