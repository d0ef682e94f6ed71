package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A utility class for common functionality required pertaining to creating and initializing a 
 * Http connection 
 */
public final class HttpUtil{

	private HttpUtil(){}
	/**
	 * Creates an HttpURLConnection upon successfully opening a connection to the provided string
	 * query parameter. This method handles initializing the http connection and sets some default
	 * http properties on the connection such as setting the User-Agent property
	 * 
	 * @param httpQuery
	 * @param userAgent
	 * 
	 * @return httpUrlConnection
	 * @throws IOException
	 */
	public static HttpURLConnection getHttpUrlConnection(final String httpQuery, final String userAgent) 
			throws IOException{
		URL url = new URL(httpQuery);
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
		httpConnection.setRequestProperty("User-Agent", userAgent);
		
		// Each timeout is 10 s; a stalled read or connect surfaces as an IOException.
		httpConnection.setReadTimeout(10000 /* milliseconds */);
		httpConnection.setConnectTimeout(10000 /* milliseconds */);
		return httpConnection;
	}
}
