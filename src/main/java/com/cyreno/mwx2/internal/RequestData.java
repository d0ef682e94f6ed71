package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebSettings;

import com.cyreno.mwx2.MWXSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What every request needs from the device: a context for the device probes, the user agent, and
 * the MWX device id that each ad host hands out in its X-MWX-DEVICE-ID reply header.
 */
public class RequestData {

	private static final String PREFS_NAME = "com.cyreno.mwx2.ids";
	/**
	 * Key of the id sent by the host the session was started on.
	 */
	private static final String PROD_KEY = "prod";

	private static RequestData instance;
	private static volatile String userAgent;
	private static final Map<String, String> mwxIds = new ConcurrentHashMap<>();

	private final Context context;

	private RequestData(final Context context) {
		this.context = context;
	}

	/**
	 * Holds the application context, and follows it when a call brings another one.
	 */
	public static synchronized RequestData getInstance(final Context context) {
		final Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new RequestData(appContext);
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The platform's default WebView user agent, read once.
	 */
	public static void setUserAgent(final Context context) {
		userAgent = WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * Reads the user agent now when no session has set it yet.
	 */
	public String getUserAgent() {
		if (userAgent == null) {
			setUserAgent(context);
		}
		return userAgent;
	}

	/**
	 * Keeps the id per host, in memory and, when MWXSettings has a context, in the app's
	 * preferences. The id from the host the session was started on is also kept as the prod id.
	 */
	public static void storeMWXID(final String host, final String id) {
		mwxIds.put(host, id);
		final boolean prod = host.equals(getSessionHost());
		if (prod) {
			mwxIds.put(PROD_KEY, id);
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit().putString(host, id);
			if (prod) {
				editor.putString(PROD_KEY, id);
			}
			editor.apply();
		}
	}

	/**
	 * The id stored for a host, or null.
	 */
	public static String getMWXID(final String host) {
		if (host == null) {
			return null;
		}
		final String id = mwxIds.get(host);
		if (id != null) {
			return id;
		}
		final SharedPreferences prefs = getPrefs();
		return prefs == null ? null : prefs.getString(host, null);
	}

	/**
	 * The id from the host the session was started on. It outlives the process, so it is known
	 * before this run's session reply arrives once any session has stored it.
	 */
	public static String getProdMWXID() {
		return getMWXID(PROD_KEY);
	}

	private static SharedPreferences getPrefs() {
		final Context context = MWXSettings.context;
		return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The bare host of MWXSettings' primary host, which may carry a port.
	 */
	private static String getSessionHost() {
		final String primaryHost = MWXSettings.getPrimaryHost();
		return primaryHost == null ? null : Uri.parse("https://" + primaryHost).getHost();
	}
}
