package com.cyreno.mwx2.internal;

/**
 * Receives the result of an ad request on the main thread.
 */
public interface AdResponseHandler {

	/**
	 * The reply holds an ad.
	 */
	void processResponse(AdResponse response);

	/**
	 * The reply holds no ad; response.getErrorCode() tells why. The response is never null.
	 */
	void processError(AdResponse response);
}
