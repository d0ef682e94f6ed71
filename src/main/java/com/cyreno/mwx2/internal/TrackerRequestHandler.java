package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fires a tracker URL with a GET off the main thread.
 */
public class TrackerRequestHandler extends AsyncTask<Void, Void, Object> {

	private final String url;
	private final String userAgent;
	private final TrackerResponseHandler handler;

	private TrackerRequestHandler(final String url, final String userAgent, final TrackerResponseHandler handler) {
		this.url = url;
		this.userAgent = userAgent;
		this.handler = handler;
	}

	/**
	 * A null or empty URL (a header the reply did not carry) sends nothing and tells no one.
	 * Trackers run in parallel, so they never wait behind an ad request.
	 */
	public static void track(final String url, final String userAgent, final TrackerResponseHandler handler) {
		if (url == null || url.isEmpty()) {
			return;
		}
		new TrackerRequestHandler(url, userAgent, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns the body as a String, or the Throwable that stopped the call. A status other than
	 * 200 counts as an error.
	 */
	@Override
	protected Object doInBackground(final Void... voids) {
		HttpURLConnection connection = null;
		try {
			connection = HttpUtil.getHttpUrlConnection(url, userAgent);
			final int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return new IOException("tracker response code " + responseCode);
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (final Throwable t) {
			return t;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		if (handler == null) {
			return;
		}
		if (result instanceof Throwable) {
			handler.processTrackerError((Throwable) result);
		} else {
			handler.processTrackerResponse((String) result);
		}
	}
}
