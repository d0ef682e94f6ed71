package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

/**
 * Sends one ad request off the main thread and hands the reply to its response handler on the
 * main thread. Ad requests are POSTs, because only the POST carries the device context, the click
 * stats and the Unity and Vungle tokens that the ads set on the handler.
 */
public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse> {

	private final AdRequestUrlBuilder adRequestUrlBuilder;
	private final AdResponseHandler responseHandler;

	public AdRequestHandler(final AdRequestUrlBuilder adRequestUrlBuilder, final AdResponseHandler responseHandler) {
		this.adRequestUrlBuilder = adRequestUrlBuilder;
		this.responseHandler = responseHandler;
	}

	public abstract AdResponse httpGet(RequestData requestData, String url);

	public abstract AdResponse httpPost(RequestData requestData, String url);

	protected AdResponseHandler getResponseHandler() {
		return responseHandler;
	}

	@Override
	protected AdResponse doInBackground(final RequestData... requestData) {
		return httpPost(requestData[0], adRequestUrlBuilder.getAdRequestUrl());
	}

	/**
	 * A reply with an error code goes to processError, any other to processResponse.
	 */
	@Override
	protected void onPostExecute(final AdResponse response) {
		if (response.getErrorCode() != null) {
			responseHandler.processError(response);
		} else {
			responseHandler.processResponse(response);
		}
	}
}
