package com.cyreno.mwx2.internal;

/**
 * Receives the result of a tracker call on the main thread.
 */
public interface TrackerResponseHandler {

	/**
	 * The body the tracker URL answered with.
	 */
	void processTrackerResponse(String response);

	void processTrackerError(Throwable error);
}
