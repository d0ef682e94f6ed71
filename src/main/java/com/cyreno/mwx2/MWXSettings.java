package com.cyreno.mwx2;

import android.content.Context;
import android.os.AsyncTask;

import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

/**
 * Implementation to provide controls during pre-requests.
 */
@SuppressWarnings("WeakerAccess")
public final class MWXSettings {

	/**
	 * The Constant SDK_VERSION.
	 */
	public static final String SDK_VERSION = "7.0.2.6";

	/**
	 * The API version.
	 */
	public static final String API_VERSION = "6";

	/**
	 * The location setting.
	 */
	static private LocationSetting LOCATION_SETTING = LocationSetting.DISABLED;

	/**
	 * The Constant DEFAULT_LOCATION_PRECISION.
	 */
	private static final int DEFAULT_LOCATION_PRECISION = 6;

	/**
	 * The location precision.
	 */
	static private int LOCATION_PRECISION = DEFAULT_LOCATION_PRECISION;

	/**
	 * The prefetch flag.
	 */
	static private boolean PREFETCH = false;

	/**
	 * The context.
	 */
	public static Context context = null;

	/**
	 * The primary host.
	 */
	private static String primaryHost = null;

	/**
	 * Instantiates a new mWX settings.
	 */
	private MWXSettings() {
	}

	/**
	 * Gets the location setting.
	 *
	 * @return the location setting
	 */
	public static LocationSetting getLocationSetting() {
		// DISABLED unless setLocationSetting was called.
		return LOCATION_SETTING;
	}

	/**
	 * Sets the location setting.
	 *
	 * @param locationSetting
	 *            the new location setting
	 */
	public static void setLocationSetting(final LocationSetting locationSetting) {
		LOCATION_SETTING = locationSetting;
	}

	/**
	 * Gets the location precision.
	 *
	 * @return the location precision
	 */
	public static int getLocationPrecision() {
		return LOCATION_PRECISION;
	}

	/**
	 * Sets the location precision.
	 *
	 * @param locationPrecision
	 *            the new location precision
	 */
	public static void setLocationPrecision(final int locationPrecision) {
		// Stored as given with no range check; the default is 6.
		LOCATION_PRECISION = locationPrecision;
	}

	/**
	 * Gets the prefetch.
	 *
	 * @return the prefetch
	 */
	public static boolean getPrefetch() {
		return PREFETCH;
	}

	/**
	 * Sets the prefetch.
	 *
	 * @param prefetch
	 *            the new prefetch
	 */
	public static void setPrefetch(final boolean prefetch) {
		PREFETCH = prefetch;
	}

	/**
	 * The host given to startSession, or null before it.
	 */
	public static String getPrimaryHost() {
		return primaryHost;
	}

	/**
	 * Public, so other code can read or reset it. While it is true, startSession returns at once.
	 */
	public static boolean startSessionSent = false;

	/* Sends the start-session request to the given host, only once */
	public static void startSession(Context c, String host) {
		try {
			// Only the first call sends. Later calls change neither context nor host, even when
			// they pass different ones.
			if (startSessionSent) return;
			// context and primaryHost are static and are read by the background task, so they are
			// assigned before the task is created.
			context = c;
			primaryHost = host;
			// Set before the request runs, so a failed request is not retried by a later call.
			startSessionSent = true;
			MWXContextualParamsUtil.setStartTime(System.currentTimeMillis());
			RequestData.setUserAgent(c);
			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... vars) {
					try {
						// host must be a bare host name, because the scheme and path are added
						// here.
						String url = "https://" + primaryHost + "/ads/adserver/startsession";
						AdRequestUrlBuilder builder = new AdRequestUrlBuilder(context, url, null, null);

						String adRequestUrl = builder.getAdRequestUrl();
						DefaultRequestHandler handler = new DefaultRequestHandler(null, null, MWXContextualParamsUtil.AdType.NONE);
						handler.httpPost( RequestData.getInstance( context ), adRequestUrl);
					} catch (Throwable e) {
						// Failures are only printed and are not reported to any caller.
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(String s) { }
			};
			// THREAD_POOL_EXECUTOR runs this in parallel instead of queueing it behind other
			// AsyncTasks on the default serial executor. The null array means doInBackground
			// receives no arguments.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);

		} catch( Throwable t ) { t.printStackTrace(); }
	}



}
