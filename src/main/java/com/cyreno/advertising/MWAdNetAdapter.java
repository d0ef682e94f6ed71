package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of every ad network adapter. The controller fills controller, netID, zoneID, sourceName,
 * keywords, priceFloor, attempts, testMode, rewarded and banners before adapterInit, and activity
 * before startNet. A tier starts a request with preRequest and a display with preDisplay; the
 * adapter reports back through requestSuccess, requestError, adDismissed, adRewarded and the rest.
 */
public abstract class MWAdNetAdapter {

	/**
	 * Only one Amazon source is allowed per process; the Bidder sets this when its Amazon
	 * configuration is usable.
	 */
	static boolean amazonConfigured;

	MWAdNetController controller;
	Activity activity;
	MWAdNetTier activeTier;
	String netName;
	String netID;
	String zoneID;
	String sourceName;
	String tdPlacementID;
	String keywords;
	String adID;
	String requestErrorMsg;
	boolean unusable;
	boolean enabled = true;
	boolean rewarded;
	boolean banners;
	boolean testMode;
	boolean clicked;
	boolean dismissed;
	boolean requestInProgress;
	boolean bidder;
	int attempts;
	/**
	 * The configured attempts, given back after each successful load.
	 */
	int maxAttempts;
	double priceFloor;
	long requestStartTime;
	long responseTime;
	long displayTime;
	long dismissTime;

	/**
	 * The tiers this adapter is a source or backfill of.
	 */
	private ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>();
	/**
	 * A reward that came before the dismissal waits here, so the host always hears of the
	 * dismissal first. rewardGiven keeps it to one reward per display.
	 */
	private boolean rewardPending;
	private boolean rewardGiven;

	private Runnable deadmanTask = new Runnable() {
		@Override
		public void run() {
			if (!requestInProgress) return;
			log("deadman timeout");
			// An adapter that can still recover (another host) takes the timeout over and has
			// already reported the error.
			if (preemptDeadman()) return;
			requestErrorMsg = "deadman timeout";
			requestError();
		}
	};

	private Runnable expireTask = new Runnable() {
		@Override
		public void run() {
			if (isAdReady()) {
				log("ad expired after " + getAdExpirationTime() + " minutes");
				expireAd();
			}
		}
	};

	public MWAdNetAdapter() {
	}

	//
	// Overridden by the adapters
	//

	public void adapterInit(JSONObject config) {
	}

	public abstract boolean startNet();

	public abstract boolean request();

	public abstract boolean isAdReady();

	public abstract boolean display();

	public abstract String getSDKVersion();

	public void revokeConsent() {
	}

	/**
	 * The configured price floor stands in for a price the network did not report.
	 */
	public double getAdPrice() {
		return priceFloor;
	}

	public double getBannerPrice() {
		return priceFloor;
	}

	public double getNativePrice() {
		return priceFloor;
	}

	public boolean supportsBanners() {
		return false;
	}

	public boolean supportsNative() {
		return false;
	}

	public boolean supportsBidder() {
		return false;
	}

	public boolean getBanner(Activity act) {
		return false;
	}

	public void clearBanner() {
	}

	public View getBannerView() {
		return null;
	}

	public boolean getNative(ACNativeAdRequest req) {
		return false;
	}

	public void nativeDisplayFinished(ACNativeAdRequest req) {
	}

	public void addInfoToEvent(HashMap<String, Object> event) {
	}

	public String getAdResponseInfo() {
		return null;
	}

	public String getSupportInfo() {
		return netName;
	}

	/**
	 * An adapter that does not report rewards gets its reward from the controller at dismissal.
	 */
	public boolean doesNotifyOfReward() {
		return false;
	}

	public boolean preemptDeadman() {
		return false;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public boolean onBackPressed() {
		return false;
	}

	public void readCreativeId(String creativeId) {
	}

	public void expireAd() {
		adExpired();
	}

	/**
	 * Minutes a loaded ad stays valid; 0 means it does not expire.
	 */
	public int getAdExpirationTime() {
		return 0;
	}

	//
	// Helpers for the adapters
	//

	void log(String msg) {
		if (MWAdNetController.logging) Log.d("MWAdNet", netName + "/" + sourceName + ": " + msg);
	}

	/**
	 * The default is used when the key is absent, not a number or not positive.
	 */
	static int getPositiveIntParam(JSONObject config, String key, int def) {
		int v = config.optInt(key, def);
		if (v <= 0) return def;
		return v;
	}

	/**
	 * Last step of a successful adapterInit: notes when the adapter runs inside a Unity host,
	 * which has set its activity before the controller starts.
	 */
	void checkUnity() {
		if (UnityAdControl.activity != null) log("running in Unity");
	}

	void addTier(MWAdNetTier tier) {
		if (!tiers.contains(tier)) tiers.add(tier);
	}

	void removeTier(MWAdNetTier tier) {
		tiers.remove(tier);
		if (activeTier == tier) activeTier = null;
	}

	/**
	 * Starts a request for the tier. True means the result comes later through requestSuccess or
	 * requestError; false means the request could not start.
	 */
	boolean preRequest(MWAdNetTier tier) {
		if (!enabled || unusable) return false;
		activeTier = tier;
		requestInProgress = true;
		requestStartTime = System.currentTimeMillis();
		requestErrorMsg = null;
		handler().removeCallbacks(deadmanTask);
		handler().postDelayed(deadmanTask, controller.deadmanTime);
		boolean started;
		try {
			started = request();
		}
		catch (Throwable t) {
			controller.logCriticalError("exception in request for " + sourceName, t);
			started = false;
		}
		if (!started && requestInProgress) {
			log("request not started");
			requestInProgress = false;
			handler().removeCallbacks(deadmanTask);
		}
		return started;
	}

	void extendDeadMan() {
		log("extendDeadMan");
		handler().removeCallbacks(deadmanTask);
		handler().postDelayed(deadmanTask, controller.deadmanTime);
	}

	void requestSuccess() {
		handler().removeCallbacks(deadmanTask);
		requestInProgress = false;
		responseTime = System.currentTimeMillis() - requestStartTime;
		log("requestSuccess");
		if (attempts < maxAttempts) attempts = maxAttempts;
		handler().removeCallbacks(expireTask);
		if (getAdExpirationTime() > 0) handler().postDelayed(expireTask, getAdExpirationTime() * 60000L);
		if (activeTier != null) activeTier.requestSuccess(this);
		controller.adLoaded(this);
	}

	/**
	 * A failure outside a request (a late callback after the deadman) is only logged. Outside
	 * test mode each failed request uses up one attempt, a successful load gives them back, and
	 * with none left the adapter is disabled: with attempts 3, the third failure in a row.
	 */
	void requestError() {
		handler().removeCallbacks(deadmanTask);
		if (!requestInProgress) {
			log("requestError outside a request: " + requestErrorMsg);
			return;
		}
		requestInProgress = false;
		responseTime = System.currentTimeMillis() - requestStartTime;
		log("requestError " + requestErrorMsg);
		if (activeTier != null) activeTier.requestError(this);
		if (!testMode && --attempts < 1) disableAdapter();
	}

	/**
	 * Shows the ready ad for the tier; the price is read first, as it is 0 once the ad is shown.
	 */
	boolean preDisplay(MWAdNetTier tier) {
		if (!enabled) return false;
		double price = getAdPrice();
		activeTier = tier;
		dismissed = false;
		clicked = false;
		rewardPending = false;
		rewardGiven = false;
		displayTime = System.currentTimeMillis();
		boolean shown;
		try {
			shown = display();
		}
		catch (Throwable t) {
			controller.logCriticalError("exception in display for " + sourceName, t);
			shown = false;
		}
		if (shown) {
			handler().removeCallbacks(expireTask);
			controller.adDisplayed(this, price);
		}
		return shown;
	}

	void adDismissed() {
		if (dismissed) return;
		dismissed = true;
		dismissTime = System.currentTimeMillis();
		controller.adDismissed(this);
		if (rewarded && !doesNotifyOfReward()) adRewarded();
		if (rewardPending) {
			rewardPending = false;
			adRewarded();
		}
	}

	void adRewarded() {
		if (rewardGiven) return;
		if (!dismissed) {
			rewardPending = true;
			return;
		}
		rewardGiven = true;
		controller.adRewarded(this);
	}

	void adExpired() {
		log("adExpired");
		for (MWAdNetTier t : new ArrayList<MWAdNetTier>(tiers)) t.adapterExpired(this);
	}

	void reportClick() {
		clicked = true;
	}

	void disableAdapter() {
		log("disableAdapter");
		enabled = false;
		requestInProgress = false;
		handler().removeCallbacks(deadmanTask);
		handler().removeCallbacks(expireTask);
		for (MWAdNetTier t : new ArrayList<MWAdNetTier>(tiers)) t.removeAdapter(this);
	}

	private android.os.Handler handler() {
		return controller.handler;
	}
}
