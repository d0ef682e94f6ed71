package com.cyreno.advertising;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tier of the ad params: its sources in order, then its backfill. Interstitial and rewarded
 * tiers load one source at a time until one fills (a waterfall), the banner tier loads banners
 * from its sources in order, and the native tier hands a request to its first usable source.
 */
public class MWAdNetTier {

	MWAdNetController controller;
	JSONObject config;
	String name;
	ArrayList<MWTierSource> sources;
	ArrayList<MWAdNetAdapter> backfill;
	MWAdNetAdapter currentAdapter;
	int sessionCap;
	int dailyCap;
	int displays;
	int savedDailyDisplays;
	boolean selectedByBackfill;
	int backfillPosition;
	boolean noBackfillOnError;
	boolean requestInProgress;
	MWAdNetAdapter lastSourceDisplayed;
	long lastAdTime;
	/**
	 * Set once the controller has started the tier's requests; rewarded tiers start when the
	 * host activates them.
	 */
	boolean started;

	private int sourcePosition;
	private MWAdNetAdapter requestingAdapter;
	private MWAdNetAdapter bannerLoading;
	private MWAdNetAdapter bannerReady;
	MWAdNetAdapter bannerDisplayed;
	private int bannerPosition;
	private int nativePosition;

	MWAdNetTier(MWAdNetController controller, JSONObject config) {
		this.controller = controller;
		this.config = config;
		name = config.optString("name");
		JSONArray list = config.optJSONArray("sources");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				MWAdNetAdapter a = controller.getSourceAdapter(list.optString(i));
				if (a == null) continue;
				if (sources == null) sources = new ArrayList<MWTierSource>();
				sources.add(new MWTierSource(a));
				a.addTier(this);
			}
		}
		list = config.optJSONArray("backfill");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				MWAdNetAdapter a = controller.getSourceAdapter(list.optString(i));
				if (a == null) continue;
				if (backfill == null) backfill = new ArrayList<MWAdNetAdapter>();
				backfill.add(a);
				a.addTier(this);
			}
		}
		sessionCap = getPositiveIntParam(config, "sessioncap", 0);
		dailyCap = getPositiveIntParam(config, "dailycap", 0);
		if (dailyCap > 0) {
			// Displays of earlier runs count only on the day they were saved.
			SharedPreferences prefs = controller.getPrefs();
			if (prefs.getInt("daily." + name + ".day", 0) == today()) {
				savedDailyDisplays = prefs.getInt("daily." + name + ".count", 0);
			}
		}
	}

	void log(String msg) {
		if (MWAdNetController.logging) Log.d("MWAdNetTier", name + ": " + msg);
	}

	int getPositiveIntParam(JSONObject config, String key, int def) {
		return MWAdNetAdapter.getPositiveIntParam(config, key, def);
	}

	private static int today() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Saves today's count: the displays of this run on top of those saved before it.
	 */
	void updateDailyDisplays() {
		controller.getPrefs().edit()
				.putInt("daily." + name + ".day", today())
				.putInt("daily." + name + ".count", savedDailyDisplays + displays)
				.apply();
	}

	boolean capped() {
		if (sessionCap > 0 && displays >= sessionCap) return true;
		return dailyCap > 0 && (displays + savedDailyDisplays >= dailyCap);
	}

	protected void removeAdapter(MWAdNetAdapter a) {
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				if (sources.get(i).adapter == a) {
					sources.remove(i);
					if (i <= sourcePosition) sourcePosition--;
					if (i <= bannerPosition) bannerPosition--;
					if (i <= nativePosition) nativePosition--;
					break;
				}
			}
		}
		if (backfill != null) {
			int i = backfill.indexOf(a);
			if (i >= 0) {
				backfill.remove(i);
				if (i <= backfillPosition) backfillPosition--;
			}
		}
		a.removeTier(this);
		log(a.sourceName + " removed");
		if (requestingAdapter == a) {
			// The waterfall goes on with the next source once the current call has returned.
			requestingAdapter = null;
			controller.handler.post(new Runnable() {
				public void run() {
					requestNext();
				}
			});
		}
		if (bannerReady == a) bannerReady = null;
		if (bannerLoading == a) {
			// The adapter can no longer reach this tier, so the next source is tried here.
			bannerLoading = null;
			controller.handler.post(new Runnable() {
				public void run() {
					loadBanner(controller.bannerActivity(), bannerPosition + 1);
				}
			});
		}
	}

	/**
	 * The first enabled source with a ready ad: the current pick, then sources and backfill in
	 * order.
	 */
	MWAdNetAdapter findReadyAdapter() {
		if (currentAdapter != null && currentAdapter.enabled && currentAdapter.isAdReady()) return currentAdapter;
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				MWAdNetAdapter a = sources.get(i).adapter;
				if (a.enabled && a.isAdReady()) return a;
			}
		}
		if (backfill != null) {
			for (int i = 0; i < backfill.size(); i++) {
				MWAdNetAdapter a = backfill.get(i);
				if (a.enabled && a.isAdReady()) return a;
			}
		}
		return null;
	}

	boolean isReady() {
		if (capped()) return false;
		return findReadyAdapter() != null;
	}

	/**
	 * Loads the sources one at a time in config order; when none fills, the backfill in order.
	 * False when the tier is capped.
	 */
	public boolean startRequests() {
		log("startRequests");
		if (capped()) return false;
		if (requestInProgress) return true;
		currentAdapter = findReadyAdapter();
		if (currentAdapter != null) return true;
		backfillPosition = -1;
		sourcePosition = -1;
		requestNext();
		return true;
	}

	private void requestNext() {
		while (true) {
			MWAdNetAdapter a;
			if (sources != null && sourcePosition + 1 < sources.size()) {
				a = sources.get(++sourcePosition).adapter;
			}
			else if (backfill != null && backfillPosition + 1 < backfill.size()) {
				a = backfill.get(++backfillPosition);
			}
			else {
				log("no source filled");
				requestInProgress = false;
				requestingAdapter = null;
				controller.retryTier(this);
				return;
			}
			if (!a.enabled) continue;
			if (a.isAdReady()) {
				currentAdapter = a;
				requestInProgress = false;
				requestingAdapter = null;
				return;
			}
			requestInProgress = true;
			requestingAdapter = a;
			log("request " + a.sourceName);
			if (a.preRequest(this)) return;
			if (requestingAdapter != a) return;
		}
	}

	protected void requestError(MWAdNetAdapter adapter) {
		log("requestError source=" + adapter.sourceName);
		if (currentAdapter == adapter) currentAdapter = null;
		if (adapter != requestingAdapter) return;
		requestingAdapter = null;
		requestNext();
	}

	void requestSuccess(MWAdNetAdapter adapter) {
		log("requestSuccess source=" + adapter.sourceName);
		if (currentAdapter == null || !currentAdapter.isAdReady()) currentAdapter = adapter;
		if (adapter == requestingAdapter) {
			requestingAdapter = null;
			requestInProgress = false;
		}
	}

	void adapterExpired(MWAdNetAdapter adapter) {
		if (currentAdapter == adapter) currentAdapter = null;
		if (started && !requestInProgress) startRequests();
	}

	/**
	 * Shows the ready ad; the controller checks the cap first, for every kind of tier.
	 */
	public boolean display() {
		MWAdNetAdapter a = findReadyAdapter();
		if (a == null) return false;
		boolean success = a.preDisplay(this);
		currentAdapter = null;
		if (success) {
			displays++;
			if (dailyCap > 0) updateDailyDisplays();
		}
		return success;
	}

	//
	// Banner tier
	//

	/**
	 * Starts a banner load from the sources in order, beginning after the given position.
	 */
	boolean loadBanner(Activity act, int from) {
		if (bannerLoading != null) return true;
		if (sources != null) {
			for (int i = Math.max(from, 0); i < sources.size(); i++) {
				MWAdNetAdapter a = sources.get(i).adapter;
				if (!a.enabled) continue;
				a.activeTier = this;
				bannerPosition = i;
				bannerLoading = a;
				if (a.getBanner(act)) return true;
				// a failure reported inside getBanner has already moved on
				if (bannerLoading != a) return true;
				bannerLoading = null;
			}
		}
		log("no banner source could load");
		controller.retryBanner();
		return false;
	}

	void bannerLoaded(MWAdNetAdapter adapter) {
		log("bannerLoaded " + adapter.sourceName);
		if (bannerLoading == adapter) bannerLoading = null;
		bannerReady = adapter;
		controller.bannerReady();
	}

	void bannerLoadFailed(MWAdNetAdapter adapter) {
		log("bannerLoadFailed " + adapter.sourceName);
		if (bannerLoading != adapter) return;
		bannerLoading = null;
		loadBanner(controller.bannerActivity(), bannerPosition + 1);
	}

	boolean hasBanner() {
		return bannerReady != null;
	}

	/**
	 * Hands out the loaded banner's view and starts loading the next one.
	 */
	View takeBanner(Activity act) {
		if (bannerReady == null) {
			loadBanner(act, 0);
			return null;
		}
		MWAdNetAdapter a = bannerReady;
		bannerReady = null;
		// A click on the banner shown before is not this banner's.
		a.clicked = false;
		View v = a.getBannerView();
		bannerDisplayed = a;
		controller.handleRevenueTracking(MWAdNetController.AdTypes.BANNER, a.getBannerPrice());
		controller.storeLastAdNet(MWAdNetController.AdTypes.BANNER, a.netName);
		loadBanner(act, 0);
		return v;
	}

	//
	// Native tier
	//

	boolean getNative(ACNativeAdRequest req) {
		nativePosition = -1;
		return nextNative(req);
	}

	private boolean nextNative(ACNativeAdRequest req) {
		if (sources != null) {
			for (int i = nativePosition + 1; i < sources.size(); i++) {
				MWAdNetAdapter a = sources.get(i).adapter;
				if (!a.enabled || !a.supportsNative()) continue;
				nativePosition = i;
				a.activeTier = this;
				if (a.getNative(req)) return true;
			}
		}
		req.error = true;
		req.nativeAdError();
		return false;
	}

	/**
	 * A failed native request goes to the next source; after the last one it is flagged and
	 * told of the error.
	 */
	void nativeFail(ACNativeAdRequest req) {
		log("nativeFail");
		nextNative(req);
	}
}
