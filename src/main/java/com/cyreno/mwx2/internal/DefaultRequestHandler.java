/*
 * Sends ad requests and turns the HTTP replies into DefaultAdResponse objects. httpGet opens its
 * connection through HttpUtil. httpPost builds a JSON body of device and session context, plus
 * mediation blocks from tokens set earlier through the setters, and writes it before reading the
 * reply. Both paths store any device id header per host, map an ad type of "clear" or a 204 status
 * to NO_FILL, and hand other replies to processResponse, which copies headers and the body into
 * the response. With the NONE ad type, httpPost expects no ad and returns null on success.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler {

	/**
	 * Mediation credentials, set before httpPost. Each block is sent only when its token is
	 * non-null, while its app id and placement may still be null.
	 */
	private String unityToken;
	private String unityAppID;
	private String unityPlacement;
	private String vungleToken;
	private String vungleAppID;
	private String vunglePlacement;

	/**
	 * Fixed at construction; NONE marks a request that sends context only and expects no ad back.
	 */
	private MWXContextualParamsUtil.AdType adType;

	public DefaultRequestHandler(final AdRequestUrlBuilder adRequestUrlBuilder, final AdResponseHandler responseHandler, MWXContextualParamsUtil.AdType adType) {
		super(adRequestUrlBuilder, responseHandler);
		this.adType = adType;
	}

	public void setUnityToken(String s) {
		unityToken = s;
	}
	public void setUnityAppID(String s) { unityAppID = s; }
	public void setUnityPlacement(String s) {unityPlacement = s; }

	public void setVungleToken(String s) { vungleToken = s; }
	public void setVungleAppID(String s) { vungleAppID = s; }
	public void setVunglePlacement(String s) {vunglePlacement = s; }

	@Override
	public AdResponse httpGet(final RequestData requestData, final String url) {
		final DefaultAdResponse response = new DefaultAdResponse();
		HttpURLConnection connection = null;
		try {
			response.setUrl(url);
			connection = HttpUtil.getHttpUrlConnection(url, requestData.getUserAgent());

			String mwxDeviceId = connection.getHeaderField("X-MWX-DEVICE-ID");
			// The id is stored under the host of the connection's URL; a missing or empty header
			// is ignored.
			if (mwxDeviceId != null && mwxDeviceId.length() > 0) {
				RequestData.storeMWXID(connection.getURL().getHost(), mwxDeviceId);
			}
			final String adType = connection.getHeaderField("X-Adtype");
			// A "clear" ad type or a 204 status ends the request as no fill before the body is
			// read. Other non-200 codes reach processResponse, which marks them SERVER_ERROR.
			if((adType != null && adType.equals("clear")) || connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				response.setErrorCode(MWXErrorCode.NO_FILL);
				return response;
			}
			if (adType != null && adType.equals("rewarded_video")) {
				response.setRewardedVideo(true);
			}
			return processResponse(connection, response, adType);
		}
		catch (final Exception ex) {
			response.setException(ex);
			response.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
			return response;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public AdResponse httpPost(RequestData requestData, String url) {
		final DefaultAdResponse response = new DefaultAdResponse();
		HttpURLConnection connection = null;
		try {

			if (adType != MWXContextualParamsUtil.AdType.NONE) {
				response.setUrl(url);
			}
			JSONObject mwxDataAsJSON = new JSONObject();
			mwxDataAsJSON.put("osver", Build.VERSION.RELEASE);

			// Offset in milliseconds for the current instant, so daylight saving is included.
			int offset = TimeZone.getDefault().getOffset(new Date().getTime());

			// Whole minutes without a sign, with the sign added separately. UTC+5:30 gives
			// 19800000 ms, 330 minutes and "+330"; UTC-8 gives "-480"; UTC itself gives "+0".
			int m = Math.abs(offset / (60 * 1000));
			String symbol = offset >= 0 ? "+" : "-";
			String utcOffset = symbol + m;

			mwxDataAsJSON.put("utcoffset", utcOffset);

			JSONArray inputlanguages = new JSONArray();
			// Uses the system configuration's locales in preference order. Only the lowercase
			// language part is sent, so "en-US" and "en-GB" both become "en" and may repeat.
			LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
			for (int i=0;i<localeListCompat.size();i++) {
				inputlanguages.put(localeListCompat.get(i).getLanguage().toLowerCase());
			}

			Context context = requestData.getContext();
			JSONObject mwxExtParamsAsJSON = new JSONObject();
			mwxExtParamsAsJSON.put("apilevel", Build.VERSION.SDK_INT);

			mwxExtParamsAsJSON.put("devicename", Build.MODEL);
			mwxExtParamsAsJSON.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
			mwxExtParamsAsJSON.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
			mwxExtParamsAsJSON.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
			mwxExtParamsAsJSON.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
			mwxExtParamsAsJSON.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
			mwxExtParamsAsJSON.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
			mwxExtParamsAsJSON.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
			mwxExtParamsAsJSON.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
			mwxExtParamsAsJSON.put("fmwname", MWXContextualParamsUtil.isUnity()?"unity":"native");
			// Click and impression counters are kept per ad type, so they are sent only when an ad
			// type is set.
			if (adType != MWXContextualParamsUtil.AdType.NONE) {
				mwxExtParamsAsJSON.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
				mwxExtParamsAsJSON.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
				mwxExtParamsAsJSON.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType));
			}
			mwxExtParamsAsJSON.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
			mwxExtParamsAsJSON.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbMode(context));
			mwxExtParamsAsJSON.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
			mwxExtParamsAsJSON.put("inputlanguage", inputlanguages);
			mwxDataAsJSON.put("ext", mwxExtParamsAsJSON);
			if (adType != MWXContextualParamsUtil.AdType.NONE) {
				if (unityToken != null) {
					JSONObject unityMediationParamsAsJSON = new JSONObject();
					unityMediationParamsAsJSON.put("token", unityToken);
					unityMediationParamsAsJSON.put("appid", unityAppID);
					unityMediationParamsAsJSON.put("placementid", unityPlacement);
					mwxDataAsJSON.put("unity", unityMediationParamsAsJSON);
				}
				if (vungleToken != null) {
					JSONObject vungleMediationParamsAsJSON = new JSONObject();
					vungleMediationParamsAsJSON.put("token", vungleToken);
					vungleMediationParamsAsJSON.put("appid", vungleAppID);
					vungleMediationParamsAsJSON.put("placementid", vunglePlacement);
					mwxDataAsJSON.put("vungle", vungleMediationParamsAsJSON);
				}
			}
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; utf-8");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			byte[] input = mwxDataAsJSON.toString().getBytes("utf-8");
			os.write(input, 0, input.length);

			// Reading a header makes HttpURLConnection send the written body and wait for the
			// response headers, so the request actually goes out here.
			String mwxDeviceId = connection.getHeaderField("X-MWX-DEVICE-ID");
			if (mwxDeviceId != null && mwxDeviceId.length() > 0) {
				RequestData.storeMWXID(connection.getURL().getHost(), mwxDeviceId);
			}
			// A NONE request returns null on success, so callers get no response object for it. On
			// failure it falls through to the catch and returns the empty response instead.
			if (adType == MWXContextualParamsUtil.AdType.NONE) {
				return null;
			}
			else {
				final int responseCode = connection.getResponseCode();
				// This local String shadows the adType field for the rest of the branch; the catch
				// block below still reads the field.
				String adType = connection.getHeaderField("X-Adtype");
				if ((adType != null && adType.equals("clear") || responseCode == HttpURLConnection.HTTP_NO_CONTENT)) {
					response.setErrorCode(MWXErrorCode.NO_FILL);
					return response;
				}
				// Unlike httpGet, this path rejects non-200 codes here, so processResponse is
				// reached only with a 200 status.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e("MWX2", "http response code =" + responseCode);
					response.setErrorCode(MWXErrorCode.SERVER_ERROR);
					return response;
				}
				else {
					if (adType != null && adType.equals("rewarded_video")) {
						response.setRewardedVideo(true);
					}
					return processResponse(connection, response, adType);
				}
			}
		}
		catch(Throwable t)
		{
			// The error code is set only for ad requests; a NONE request that fails returns a
			// response with no error code.
			if (adType != MWXContextualParamsUtil.AdType.NONE) {
				response.setErrorCode(MWXErrorCode.SERVER_ERROR);
			}
			t.printStackTrace();
		}
		finally {
			 if (connection != null) {
			 	try {
					connection.disconnect();
				}
				catch (Throwable t){}
			}
		}
		return response;
	}

	/**
	 * Reads headers and body only for a 200 reply when a response handler exists. A 200 with no
	 * handler returns the response unchanged. Any exception while reading is printed, and the
	 * response comes back with whatever was set so far and no error code.
	 */
	private DefaultAdResponse processResponse(final HttpURLConnection connection, final DefaultAdResponse response, String adType) {
		BufferedInputStream bis = null;
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && getResponseHandler() != null) {
				final String clickTrackingUrl = connection.getHeaderField("X-Clickthrough");
				final String impressionTrackingUrl = connection.getHeaderField("X-Imptracker");
				final String mwx2TrackerUrl = connection.getHeaderField("X-MWX-Tracker");
				final String mwx2FailUrl = connection.getHeaderField("X-Failurl");
				final String mwx2AdTimeout = connection.getHeaderField("X-AdTimeout");
				final String mwx2PrecacheRequired = connection.getHeaderField("X-Precacherequired");
				final String mwx2VASTVideoPlayer = connection.getHeaderField("X-Vastvideoplayer");
				final String customClass = connection.getHeaderField("X-Custom-Event-Class-Name");
				final String customClassData = connection.getHeaderField("X-Custom-Event-Class-Data");
				final String creativeId = connection.getHeaderField("X-CreativeId");
				final String rewardedCurrency = connection.getHeaderField("x-rewarded-currencies");
				final String mwxNativeBrowserClick = connection.getHeaderField("MWX-Native-Browser-Click");
				final String mwxEnableOMViewability = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
				final String mwxOMVendorValues = connection.getHeaderField("X-MWX-Om-Vendor-Values");

				// Each flag is true only when the custom event class header exactly equals its
				// literal name(s), compared case-sensitively.
				boolean unityClass = false;
				boolean vungleClass = false;
				boolean fanClass = false;
				if (customClass != null) {
					fanClass = customClass.equals("com.cyreno.mwx.FacebookInterstitial") || customClass.equals("com.mopub.mobileads.FacebookInterstitial");
					unityClass = customClass.equals("unity");
					vungleClass = customClass.equals("vungle");
				}

				// Same headers as read above. They drive both the OM enabled flag set here and
				// setMWX2EnableOMViewability, which also checks for "1" but additionally calls
				// MWX2OMManager.downloadJavascript.
				String omEnabled = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
				String omVendorValues = connection.getHeaderField("X-MWX-Om-Vendor-Values");

				final StringBuilder sb = new StringBuilder();
				// The body is decoded once, whole, so a character split between two reads stays whole.
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Chunk size for each read only; the body length is not limited by it, since
				// chunks accumulate in the byte stream.
				final byte[] buffer = new byte[8092];
				bis = new BufferedInputStream(connection.getInputStream());

				int numBytes = -1;
				while ((numBytes = bis.read(buffer)) != -1) {
					// Zero-byte reads are skipped; the loop ends only at end of stream (-1).
					if (numBytes > 0) {
						body.write(buffer, 0, numBytes);
					}
				}
				sb.append(body.toString("utf-8"));
				// Only a body with no characters counts as no fill; a whitespace-only body passes
				// this check and is stored as an empty string after trim.
				if (sb.toString().isEmpty()) {
					response.setErrorCode(MWXErrorCode.NO_FILL);
				} else {
					response.setResponse(sb.toString().trim());
					response.setClickTrackingUrl(clickTrackingUrl);
					response.setImpressionTrackingUrl(impressionTrackingUrl);
					response.setMWX2TrackerUrl(mwx2TrackerUrl);
					response.setMWX2FailUrl(mwx2FailUrl);
					// Absent headers reach the setters as null; setMWX2AdTimeout turns that into
					// 45000 and setMWXNativeBrowserClick into "0".
					response.setMWX2AdTimeout(mwx2AdTimeout);
					response.setAdType(adType);
					response.setFANAd(fanClass);
					response.setUnityAd(unityClass);
					response.setVungleAd(vungleClass);
					response.setCustomData(customClassData);
					response.setCreativeId(creativeId);
					response.setRewardedCurrencyData(rewardedCurrency);
					response.setMWXNativeBrowserClick(mwxNativeBrowserClick);
					response.setMWX2EnableOMViewability(mwxEnableOMViewability);
					response.setMWX2OMVendorValues(mwxOMVendorValues);

					// Only an exact "1" turns these flags on; anything else, including null, sets
					// them false explicitly.
					if (omEnabled != null && omEnabled.equals("1")) {
						response.setOMEnabled(true);
					} else {
						response.setOMEnabled(false);
					}

					response.setOMVendorValues(omVendorValues);


					if (mwx2PrecacheRequired != null && mwx2PrecacheRequired.equals("1")) {
						response.setPrecacheRequired(true);
					} else {
						response.setPrecacheRequired(false);
					}

					if (mwx2VASTVideoPlayer != null && mwx2VASTVideoPlayer.equals("1")) {
						response.setVASTVideoPlayer(true);
					} else {
						response.setVASTVideoPlayer(false);
					}
				}
			} else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				// httpGet forwards non-200 codes such as 500 to this method, and they become
				// SERVER_ERROR here.
				response.setErrorCode(MWXErrorCode.SERVER_ERROR);
			}
		}
		catch (final Throwable t) {
			t.printStackTrace();
		}
		finally {
			// The stream is closed even when reading fails; close errors are printed and do not
			// change the response.
			if (bis != null) {
				try {
					bis.close();
				}
				catch (final Throwable t) {
					t.printStackTrace();
				}
			}
		}

		return response;
	}
}
