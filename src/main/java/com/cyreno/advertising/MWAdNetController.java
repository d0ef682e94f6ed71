package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the ad params: creates one adapter per source, starts the networks, loads the tiers and
 * shows their ads for AdControl2.
 */
public class MWAdNetController {

	public enum AdTypes { INTERSTITIAL, REWARDED, BANNER, NATIVE }

	/**
	 * A tier or banner that found nothing to load tries again after this many milliseconds.
	 */
	static final long RETRY_TIME = 15000;

	static boolean tablet;
	static String CyrenoID = "";
	static boolean AndroidGo;
	static boolean logging;
	static MWAdNetController _instance;

	String version;
	boolean unity;
	String unityVersion;
	AudioManager audio;
	String mwGender;
	String mwAgeRange;
	int adsShown;
	int rapidAdDelay;
	int adDelayTime;
	boolean adWasDisplayed;
	long lastAdTime;
	String deviceAdvertisingID;
	String placement;
	String backupInternalURL;
	String currentInternalURL;
	String currentInternalKochavaURL;
	boolean internalAdShowing;

	boolean subjectToGDPR;
	boolean consentObtained;
	long consentDate;
	String FBToken;
	boolean AmazonInitialised;
	boolean MoPubMOAT;
	boolean MoPubAVID;
	boolean noSupportAlert;
	long deadmanTime = 30000;
	Handler handler;
	boolean sounds = true;
	boolean supportV4;
	boolean supportV7Recycler;
	boolean testMode;
	boolean unityBidding;
	boolean vungleBidding;

	private MWActivity activity;
	private AdTestListener2 listener;
	private AdParams2 params;
	private SharedPreferences prefs;
	private long startTime;
	private long minAdTime;
	private ArrayList<String> disabledNets = new ArrayList<String>();
	private LinkedHashMap<String, MWAdNetAdapter> adapters = new LinkedHashMap<String, MWAdNetAdapter>();
	private ArrayList<MWAdNetTier> interstitialTiers = new ArrayList<MWAdNetTier>();
	private LinkedHashMap<String, MWAdNetTier> rewardedTiers = new LinkedHashMap<String, MWAdNetTier>();
	private MWAdNetTier bannerTier;
	private MWAdNetTier nativeTier;

	private boolean adDisplaying;
	private MWAdNetAdapter lastInterstitialAdapter;
	private MWAdNetAdapter lastRewardedAdapter;
	private boolean firstInterstitialLoaded;
	private boolean displayPending;
	private boolean noStartStop;
	private boolean netsStarted;
	private boolean muted;
	private String lastDSP;
	private boolean fbTokenRequested;
	private String usPrivacy;

	private int[] adsDisplayed = new int[AdTypes.values().length];
	private double[] adsRevenue = new double[AdTypes.values().length];
	private int[] nextSlot = new int[AdTypes.values().length];
	private String[] lastAdNets = new String[AdTypes.values().length];

	private int bannerRefreshTime;
	private View bannerView;
	private Activity bannerAct;
	private String amazonBannerKeywords;
	ACNativeAdRequest nativeRequest;

	private Runnable displayTimeoutTask = new Runnable() {
		public void run() {
			if (!displayPending) return;
			displayPending = false;
			log("displayAdTime timed out");
			if (listener != null) listener.adDisplayTimeout();
		}
	};

	private Runnable bannerRefreshTask = new Runnable() {
		public void run() {
			refreshBanner();
		}
	};

	public MWAdNetController(MWActivity context, String paramsName, AdTestListener2 testListener, boolean initialConsent, boolean initialSubjectToGDPR) {
		_instance = this;
		activity = context;
		context.controller = this;
		listener = testListener;
		consentObtained = initialConsent;
		subjectToGDPR = initialSubjectToGDPR;
		if (consentObtained) consentDate = System.currentTimeMillis();
		handler = new Handler(Looper.getMainLooper());
		startTime = SystemClock.uptimeMillis();
		prefs = context.getSharedPreferences("MWAdNetController", Context.MODE_PRIVATE);
		usPrivacy = prefs.getString("usprivacy", null);
		tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		supportV4 = classExists("androidx.core.content.ContextCompat") || classExists("android.support.v4.content.ContextCompat");
		supportV7Recycler = classExists("androidx.recyclerview.widget.RecyclerView") || classExists("android.support.v7.widget.RecyclerView");
		fetchAdvertisingID();
		try {
			params = new AdParams2(context, paramsName);
		}
		catch (Throwable t) {
			logConfigError("ad params " + paramsName + " could not be read: " + t);
			return;
		}
		start(params.params);
	}

	private static boolean classExists(String name) {
		try {
			Class.forName(name);
			return true;
		}
		catch (Throwable t) {
			return false;
		}
	}

	void log(String msg) {
		if (logging) Log.d("MWAdNetController", msg);
	}

	SharedPreferences getPrefs() {
		return prefs;
	}

	//
	// Start
	//

	private void start(JSONObject p) {
		adDelayTime = p.optInt("addelaytime", 0);
		rapidAdDelay = p.optInt("rapidaddelay", 0);
		minAdTime = p.optLong("minadtime", 0);
		deadmanTime = p.optLong("deadmantime", deadmanTime);
		testMode = p.optInt("testmode", 0) == 1;
		MWAdTrackMoPub.TrackMoPub = p.optInt("trackmopub", 0) == 1;
		MoPubMOAT = p.optInt("mopubmoat", 1) == 1;
		MoPubAVID = p.optInt("mopubavid", 1) == 1;
		noSupportAlert = p.optInt("nosupportalert", 0) == 1;
		currentInternalURL = p.optString("currentinternalurl", null);
		backupInternalURL = p.optString("backupinternalurl", null);
		currentInternalKochavaURL = p.optString("currentinternalkochavaurl", null);
		JSONArray disable = p.optJSONArray("disable");
		if (disable != null) {
			for (int i = 0; i < disable.length(); i++) disabledNets.add(disable.optString(i));
		}

		// The tiers decide which sources load rewarded ads and which load banners.
		HashSet<String> rewardedSources = new HashSet<String>();
		JSONArray rewardedConfig = p.optJSONArray("rewarded");
		if (rewardedConfig != null) {
			for (int i = 0; i < rewardedConfig.length(); i++) addSourceNames(rewardedConfig.optJSONObject(i), rewardedSources);
		}
		HashSet<String> bannerSources = new HashSet<String>();
		addSourceNames(p.optJSONObject("banner"), bannerSources);

		JSONObject sources = p.optJSONObject("sources");
		HashMap<MWAdNetAdapter, JSONObject> configs = new HashMap<MWAdNetAdapter, JSONObject>();
		if (sources != null) {
			Iterator<String> names = sources.keys();
			while (names.hasNext()) {
				String name = names.next();
				JSONObject s = sources.optJSONObject(name);
				MWAdNetAdapter a = createAdapter(name, s);
				if (a == null) continue;
				a.rewarded = rewardedSources.contains(name);
				a.banners = bannerSources.contains(name);
				adapters.put(name, a);
				configs.put(a, s);
			}
		}
		// Every adapterInit runs before any startNet, as an adapterInit can change how other
		// networks start (the bidding flags).
		for (MWAdNetAdapter a : adapters.values()) {
			try {
				a.adapterInit(configs.get(a));
			}
			catch (Throwable t) {
				logCriticalError("adapterInit failed source=" + a.sourceName, t);
				a.unusable = true;
			}
		}
		for (MWAdNetAdapter a : adapters.values()) {
			if (a.unusable) a.enabled = false;
		}

		try {
			JSONArray tiers = p.optJSONArray("interstitial");
			if (tiers != null) {
				for (int i = 0; i < tiers.length(); i++) {
					JSONObject tc = tiers.getJSONObject(i);
					if (!tc.has("name")) tc.put("name", "interstitial" + i);
					interstitialTiers.add(makeTier(tc));
				}
			}
			if (rewardedConfig != null) {
				for (int i = 0; i < rewardedConfig.length(); i++) {
					JSONObject tc = rewardedConfig.getJSONObject(i);
					if (!tc.has("name")) tc.put("name", "rewarded" + i);
					rewardedTiers.put(tc.getString("name"), makeTier(tc));
				}
			}
			JSONObject tc = p.optJSONObject("banner");
			if (tc != null) {
				if (!tc.has("name")) tc.put("name", "banner");
				bannerTier = new MWAdNetTier(this, tc);
			}
			tc = p.optJSONObject("native");
			if (tc != null) {
				if (!tc.has("name")) tc.put("name", "native");
				nativeTier = new MWAdNetTier(this, tc);
			}
		}
		catch (Throwable t) {
			logConfigError("tier error " + t);
		}

		// The networks start once the constructor has returned, so that what the host sets right
		// after it (setUnity) reaches their startNet. A source that does not start leaves its tiers.
		handler.post(new Runnable() {
			public void run() {
				for (MWAdNetAdapter a : adapters.values()) {
					if (!a.enabled) continue;
					try {
						if (!a.startNet()) {
							log("source " + a.sourceName + " not started");
							a.disableAdapter();
						}
					}
					catch (Throwable t) {
						logCriticalError("startNet failed source=" + a.sourceName, t);
						a.disableAdapter();
					}
				}
				netsStarted = true;
				// Posted again, so the networks' own start callbacks on the main looper run first.
				handler.post(new Runnable() {
					public void run() {
						for (MWAdNetTier t : interstitialTiers) startTier(t);
						if (bannerTier != null) bannerTier.loadBanner(activity, 0);
						if (listener != null) listener.adParamsReady();
					}
				});
			}
		});
	}

	private static void addSourceNames(JSONObject tier, HashSet<String> names) {
		if (tier == null) return;
		String[] keys = {"sources", "backfill"};
		for (String key : keys) {
			JSONArray list = tier.optJSONArray(key);
			if (list == null) continue;
			for (int i = 0; i < list.length(); i++) names.add(list.optString(i));
		}
	}

	/**
	 * The source's "adapter" names its class: "MoPub" is MWMoPubAdapter.
	 */
	private MWAdNetAdapter createAdapter(String name, JSONObject s) {
		if (s == null) return null;
		String type = s.optString("adapter");
		MWAdNetAdapter a;
		try {
			a = (MWAdNetAdapter) Class.forName("com.cyreno.advertising.MW" + type + "Adapter").newInstance();
		}
		catch (Throwable t) {
			logConfigError("unknown adapter " + type + " source=" + name);
			return null;
		}
		a.controller = this;
		a.activity = activity;
		a.sourceName = name;
		a.netID = s.optString("netid", "");
		a.zoneID = s.optString("zoneid", null);
		a.keywords = s.optString("keywords", null);
		a.priceFloor = s.optDouble("pricefloor", 0);
		a.attempts = s.optInt("attempts", 3);
		a.maxAttempts = a.attempts;
		a.testMode = testMode;
		a.enabled = true;
		return a;
	}

	private MWAdNetTier makeTier(JSONObject tc) {
		MWAdNetTier t = new MWAdNetTier(this, tc);
		if (t.getPositiveIntParam(tc, "bidder", 0) == 1) {
			MWAdNetBidderTier.cleanupAdapters(t);
			t = new MWAdNetBidderTier(t);
		}
		return t;
	}

	/**
	 * The adapter of a source that is usable and started, or null.
	 */
	MWAdNetAdapter getSourceAdapter(String name) {
		MWAdNetAdapter a = adapters.get(name);
		if (a == null || a.unusable || !a.enabled) return null;
		return a;
	}

	private void startTier(MWAdNetTier t) {
		t.started = true;
		t.startRequests();
	}

	void retryTier(final MWAdNetTier t) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (t.started && !t.requestInProgress && !t.isReady()) t.startRequests();
			}
		}, RETRY_TIME);
	}

	//
	// Adapter events
	//

	void adLoaded(MWAdNetAdapter a) {
		if (a.rewarded || a.banners) return;
		if (!firstInterstitialLoaded) {
			firstInterstitialLoaded = true;
			if (listener != null) listener.firstInterstitialLoaded();
		}
		if (displayPending && displayAd(true)) {
			displayPending = false;
			handler.removeCallbacks(displayTimeoutTask);
		}
	}

	void adDisplayed(MWAdNetAdapter a, double price) {
		adDisplaying = true;
		adWasDisplayed = true;
		adsShown++;
		lastAdTime = SystemClock.uptimeMillis();
		AdTypes type = a.rewarded ? AdTypes.REWARDED : AdTypes.INTERSTITIAL;
		handleRevenueTracking(type, price);
		storeLastAdNet(type, a.netName);
		if (a.rewarded) lastRewardedAdapter = a;
		else lastInterstitialAdapter = a;
	}

	void adDismissed(MWAdNetAdapter a) {
		log("adDismissed source=" + a.sourceName);
		adDisplaying = false;
		if (muted) {
			muted = false;
			if (audio != null) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
		}
		adDisplayEvent(a);
		// Rewarded ads are not silenced, so the next one must not carry this display's network.
		lastDSP = null;
		if (listener != null) listener.adDismissed();
		// Posted, so the adapter finishes its own dismissal (and reward) before it loads again.
		final MWAdNetTier t = a.activeTier;
		if (t != null && t.started) {
			handler.post(new Runnable() {
				public void run() {
					t.startRequests();
				}
			});
		}
	}

	void adRewarded(MWAdNetAdapter a) {
		log("adRewarded source=" + a.sourceName);
		if (listener != null) listener.adRewarded();
	}

	/**
	 * Builds the display event of the adapter's last display, with what the adapter adds, and
	 * hands it to the host as "AdDisplay".
	 */
	void adDisplayEvent(MWAdNetAdapter a) {
		HashMap<String, Object> event = new HashMap<String, Object>();
		AdTypes type = a.supportsNative() ? AdTypes.NATIVE : a.banners ? AdTypes.BANNER : a.rewarded ? AdTypes.REWARDED : AdTypes.INTERSTITIAL;
		event.put("type", type.toString());
		event.put("network", a.netName);
		event.put("source", a.sourceName);
		event.put("placementid", a.tdPlacementID);
		event.put("displaytime", a.displayTime);
		event.put("duration", a.dismissTime - a.displayTime);
		event.put("responsetime", a.responseTime);
		event.put("clicked", a.clicked ? "Y" : "N");
		if (a.adID != null) event.put("adid", a.adID);
		if (placement != null && type != AdTypes.BANNER && type != AdTypes.NATIVE) event.put("location", placement);
		if (lastDSP != null && type != AdTypes.BANNER && type != AdTypes.NATIVE) event.put("dsp", lastDSP);
		if (version != null) event.put("version", version);
		try {
			a.addInfoToEvent(event);
		}
		catch (Throwable t) {
			logCriticalError("addInfoToEvent failed source=" + a.sourceName, t);
		}
		String data = new JSONObject(event).toString();
		log("AdDisplay " + data);
		if (listener != null) listener.logEvent("AdDisplay", data);
	}

	//
	// Interstitials
	//

	/**
	 * Before the first ad the rapid delay applies, if it is set; the delay counts from the last
	 * ad, or from the start.
	 */
	boolean isTimeForAd() {
		if (adDisplaying || internalAdShowing) return false;
		int delay = (adsShown == 0 && rapidAdDelay > 0) ? rapidAdDelay : adDelayTime;
		long since = (lastAdTime == 0) ? startTime : lastAdTime;
		return SystemClock.uptimeMillis() - since >= delay * 1000L;
	}

	/**
	 * Shows the ad of the first interstitial tier, in config order, that has one ready.
	 */
	boolean displayAd(boolean now) {
		if (adDisplaying || internalAdShowing) return false;
		for (MWAdNetTier t : interstitialTiers) {
			if (!t.capped() && t.display()) return true;
		}
		for (MWAdNetTier t : interstitialTiers) {
			if (!t.requestInProgress) t.startRequests();
		}
		return false;
	}

	/**
	 * Shows an interstitial now, or as soon as one loads within timeDelay milliseconds; after
	 * that the host hears adDisplayTimeout. False when no ad is shown and none is awaited.
	 */
	boolean displayAdTime(int timeDelay) {
		if (displayAd(true)) return true;
		if (timeDelay <= 0 || adDisplaying) return false;
		displayPending = true;
		handler.removeCallbacks(displayTimeoutTask);
		handler.postDelayed(displayTimeoutTask, timeDelay);
		return true;
	}

	boolean isInterstitialReady() {
		for (MWAdNetTier t : interstitialTiers) {
			if (t.isReady()) return true;
		}
		return false;
	}

	boolean isAdDisplaying() {
		return adDisplaying;
	}

	long getMinAdTime() {
		return minAdTime;
	}

	String getLastDisplayAdNetworkName() {
		return lastInterstitialAdapter == null ? null : lastInterstitialAdapter.netName;
	}

	int getAdsShown() {
		return adsShown;
	}

	/**
	 * The highest price among the bidder tiers' sources.
	 */
	double getBidPrice() {
		double price = 0;
		for (MWAdNetTier t : interstitialTiers) {
			if (t instanceof MWAdNetBidderTier) price = Math.max(price, ((MWAdNetBidderTier) t).getHighestBidPrice());
		}
		return price;
	}

	//
	// Rewarded
	//

	boolean displayRewardedAd() {
		if (adDisplaying) return false;
		for (MWAdNetTier t : rewardedTiers.values()) {
			if (!t.capped() && t.display()) return true;
		}
		return false;
	}

	boolean displayRewardedAd(String tierName) {
		MWAdNetTier t = rewardedTiers.get(tierName);
		if (t == null || adDisplaying) return false;
		return !t.capped() && t.display();
	}

	List<String> getRewardedTierNames() {
		return new ArrayList<String>(rewardedTiers.keySet());
	}

	boolean isRewardedAdAvailable() {
		for (MWAdNetTier t : rewardedTiers.values()) {
			if (t.isReady()) return true;
		}
		return false;
	}

	boolean isRewardedAdAvailable(String tierName) {
		MWAdNetTier t = rewardedTiers.get(tierName);
		return t != null && t.isReady();
	}

	/**
	 * Rewarded tiers load only once the host activates them.
	 */
	void activateReward() {
		for (String tierName : rewardedTiers.keySet()) activateReward(tierName);
	}

	void activateReward(final String tierName) {
		if (!netsStarted && params != null) {
			// Activated right after the constructor: the tier starts once the networks have
			// (params that could not be read start none, and leave no tiers to wait for).
			handler.post(new Runnable() {
				public void run() {
					activateReward(tierName);
				}
			});
			return;
		}
		MWAdNetTier t = rewardedTiers.get(tierName);
		if (t != null && !t.started) startTier(t);
	}

	String getLastRewardedAdNetworkName() {
		return lastRewardedAdapter == null ? null : lastRewardedAdapter.netName;
	}

	String getLastRewardedAdSourceName() {
		return lastRewardedAdapter == null ? null : lastRewardedAdapter.sourceName;
	}

	boolean getLastRewardedAdClicked() {
		return lastRewardedAdapter != null && lastRewardedAdapter.clicked;
	}

	//
	// Banners
	//

	Activity bannerActivity() {
		return bannerAct != null ? bannerAct : activity;
	}

	void bannerReady() {
		if (listener != null) listener.adBannerReady();
	}

	void retryBanner() {
		handler.removeCallbacks(bannerRetryTask);
		handler.postDelayed(bannerRetryTask, RETRY_TIME);
	}

	private Runnable bannerRetryTask = new Runnable() {
		public void run() {
			if (bannerTier != null && !bannerTier.hasBanner()) bannerTier.loadBanner(bannerActivity(), 0);
		}
	};

	/**
	 * The view of a loaded banner, or null; the next banner starts loading either way.
	 */
	View getBanner(Activity act) {
		if (bannerTier == null) return null;
		bannerAct = act;
		View v = bannerTier.takeBanner(act);
		if (v != null) {
			bannerView = v;
			scheduleBannerRefresh();
		}
		return v;
	}

	/**
	 * Removes the displayed banner, which records its display event.
	 */
	void clearBanner() {
		handler.removeCallbacks(bannerRefreshTask);
		bannerView = null;
		if (bannerTier != null && bannerTier.bannerDisplayed != null) {
			MWAdNetAdapter a = bannerTier.bannerDisplayed;
			bannerTier.bannerDisplayed = null;
			a.clearBanner();
		}
	}

	/**
	 * Seconds between banner refreshes; 0 turns refresh off.
	 */
	void setBannerRefreshTime(int refreshTime) {
		bannerRefreshTime = refreshTime;
		if (bannerView != null) scheduleBannerRefresh();
	}

	private void scheduleBannerRefresh() {
		handler.removeCallbacks(bannerRefreshTask);
		if (bannerRefreshTime > 0) handler.postDelayed(bannerRefreshTask, bannerRefreshTime * 1000L);
	}

	/**
	 * Puts the next loaded banner in the displayed one's place; without one the refresh waits
	 * for the next period.
	 */
	private void refreshBanner() {
		if (bannerView == null) return;
		ViewGroup parent = (ViewGroup) bannerView.getParent();
		if (parent == null || !bannerTier.hasBanner()) {
			scheduleBannerRefresh();
			return;
		}
		int index = parent.indexOfChild(bannerView);
		Activity act = bannerActivity();
		clearBanner();
		View v = getBanner(act);
		if (v != null) parent.addView(v, index);
	}

	/**
	 * Asks Amazon for a banner bid when the banner tier names an Amazon slot and the Bidder has
	 * registered Amazon.
	 */
	void requestAmazonBid() {
		if (bannerTier == null || !AmazonInitialised || !MWAdNetAdapter.amazonConfigured) return;
		String slot = bannerTier.config.optString("amazonslot", null);
		if (slot == null) return;
		try {
			DTBAdRequest loader = new DTBAdRequest();
			// The size of the MoPub banner that the bid goes to.
			loader.setSizes(tablet ? new DTBAdSize(728, 90, slot) : new DTBAdSize(320, 50, slot));
			loader.loadAd(new DTBAdCallback() {
				public void onFailure(AdError adError) {
					log("Amazon banner bid failed: " + adError.getMessage());
					amazonBannerKeywords = null;
				}

				public void onSuccess(DTBAdResponse response) {
					amazonBannerKeywords = response.getMoPubKeywords();
				}
			});
		}
		catch (Throwable t) {
			logCriticalError("requestAmazonBid", t);
		}
	}

	/**
	 * The keywords of the last Amazon banner bid, used once. With an "amazonprice" table in the
	 * banner tier, a bid priced below the floor is not used; the first keyword that the bid
	 * contains sets its price.
	 */
	String getAmazonKeywords(double priceFloor) {
		String kw = amazonBannerKeywords;
		amazonBannerKeywords = null;
		if (kw == null || bannerTier == null) return kw;
		JSONArray prices = bannerTier.config.optJSONArray("amazonprice");
		if (prices == null) return kw;
		for (int i = 0; i < prices.length(); i++) {
			JSONObject entry = prices.optJSONObject(i);
			if (entry == null) continue;
			String keyword = entry.optString("keyword", null);
			if (keyword != null && kw.contains(keyword)) {
				if (entry.optDouble("price", 0) < priceFloor) return null;
				return kw;
			}
		}
		return kw;
	}

	//
	// Native
	//

	/**
	 * Hands the request, with its activity, to the native tier. Only one request is outstanding
	 * at a time; another one is flagged as an error.
	 */
	boolean getNative(Activity act, ACNativeAdRequest nativeAdReq) {
		if (nativeAdReq == null) return false;
		nativeAdReq.activity = act;
		if (nativeRequest != null && nativeRequest != nativeAdReq && !nativeRequest.ready && !nativeRequest.error) {
			log("only 1 native ad request can be outstanding at a time");
			nativeAdReq.error = true;
			nativeAdReq.nativeAdError();
			return false;
		}
		if (nativeTier == null) {
			nativeAdReq.error = true;
			nativeAdReq.nativeAdError();
			return false;
		}
		nativeRequest = nativeAdReq;
		return nativeTier.getNative(nativeAdReq);
	}

	void storeLastNativeAdNet(String net) {
		storeLastAdNet(AdTypes.NATIVE, net);
	}

	void storeLastAdNet(AdTypes type, String net) {
		lastAdNets[type.ordinal()] = net;
	}

	void incNextSlot(AdTypes type) {
		nextSlot[type.ordinal()]++;
	}

	//
	// Stats
	//

	/**
	 * Counts one display of the type; the price is a CPM, so one display earns price / 1000.
	 */
	void handleRevenueTracking(AdTypes type, double price) {
		adsDisplayed[type.ordinal()]++;
		adsRevenue[type.ordinal()] += price / 1000.0;
	}

	/**
	 * For one type, or all types when the type is null.
	 */
	int getTotalAdsDisplayed(AdTypes type) {
		if (type != null) return adsDisplayed[type.ordinal()];
		int total = 0;
		for (int n : adsDisplayed) total += n;
		return total;
	}

	double getTotalAdsRevenue(AdTypes type) {
		if (type != null) return adsRevenue[type.ordinal()];
		double total = 0;
		for (double r : adsRevenue) total += r;
		return total;
	}

	/**
	 * The last network of each type that showed an ad, e.g. "INTERSTITIAL=MoPub,NATIVE=MWX".
	 */
	String getLastAdNets() {
		StringBuilder sb = new StringBuilder();
		for (AdTypes type : AdTypes.values()) {
			String net = lastAdNets[type.ordinal()];
			if (net == null) continue;
			if (sb.length() > 0) sb.append(",");
			sb.append(type).append("=").append(net);
		}
		return sb.toString();
	}

	/**
	 * One line per ready ad: its source, what the adapter reports of itself and its price, then
	 * the adapter's response info.
	 */
	String getCachedAdInfo() {
		StringBuilder sb = new StringBuilder();
		ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>(interstitialTiers);
		tiers.addAll(rewardedTiers.values());
		for (MWAdNetTier t : tiers) {
			MWAdNetAdapter a = t.findReadyAdapter();
			if (a == null) continue;
			sb.append(t.name).append(": ").append(a.sourceName).append(" ").append(a.getSupportInfo())
					.append(" price=").append(a.getAdPrice()).append("\n");
			String info = a.getAdResponseInfo();
			if (info != null) sb.append(info).append("\n");
		}
		return sb.toString();
	}

	String getSDKVersionFromSource(String source) {
		MWAdNetAdapter a = adapters.get(source);
		return a == null ? null : a.getSDKVersion();
	}

	AdParams2 getAdParams() {
		return params;
	}

	private void fetchAdvertisingID() {
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					final String id = com.cyreno.mwx2.internal.util.AdvertisingInfoUtil.getAdvertiserInfo(context).getAdvertiserId();
					handler.post(new Runnable() {
						public void run() {
							deviceAdvertisingID = id;
						}
					});
				}
				catch (Throwable t) {
					log("advertising id: " + t);
				}
			}
		}).start();
	}

	//
	// Consent and privacy
	//

	void revokeConsent() {
		consentObtained = false;
		consentDate = System.currentTimeMillis();
		for (MWAdNetAdapter a : adapters.values()) {
			if (!a.enabled) continue;
			try {
				a.revokeConsent();
			}
			catch (Throwable t) {
				logCriticalError("revokeConsent failed source=" + a.sourceName, t);
			}
		}
	}

	/**
	 * The IAB US privacy string: "1YYN" after an opt-out of the sale of data, "1YNN" after an
	 * opt-in, null before either. The choice is kept across runs.
	 */
	String getCCPAPrivacyString() {
		return usPrivacy;
	}

	void optOutCCPASaleOfData() {
		usPrivacy = "1YYN";
		prefs.edit().putString("usprivacy", usPrivacy).apply();
	}

	void optInCCPASaleOfData() {
		usPrivacy = "1YNN";
		prefs.edit().putString("usprivacy", usPrivacy).apply();
	}

	/**
	 * The demographic values of the ad params are what getGender() and getAgeRange() return, once
	 * the host allows it.
	 */
	void allowDemographicAds() {
		if (params == null) return;
		mwGender = params.params.optString("mwgender", null);
		mwAgeRange = params.params.optString("mwagerange", null);
	}

	boolean isNetDisabled(String net) {
		return disabledNets.contains(net);
	}

	//
	// Host and device
	//

	void internalAdDismiss() {
		internalAdShowing = false;
		lastAdTime = SystemClock.uptimeMillis();
	}

	boolean onBackPressed() {
		for (MWAdNetAdapter a : adapters.values()) {
			if (a.enabled && a.onBackPressed()) return true;
		}
		return false;
	}

	/**
	 * Called before an ad's own screen opens, so the stop and start it causes are not passed
	 * on to the adapters.
	 */
	void setNoStartStop() {
		noStartStop = true;
	}

	void onStop() {
		if (noStartStop) return;
		for (MWAdNetAdapter a : adapters.values()) a.onStop();
	}

	void onStart() {
		if (noStartStop) {
			noStartStop = false;
			return;
		}
		for (MWAdNetAdapter a : adapters.values()) a.onStart();
	}

	void onPause() {
		for (MWAdNetAdapter a : adapters.values()) a.onPause();
	}

	void onResume() {
		for (MWAdNetAdapter a : adapters.values()) a.onResume();
	}

	/**
	 * Sounds are on unless the host's audio manager says the ringer is silent or vibrating.
	 */
	void updateSounds() {
		if (audio != null) sounds = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Notes which network (and bidder) is about to play; with sounds off the music stream is
	 * muted until the ad is dismissed.
	 */
	void silenceForDSP(String netName, String dsp) {
		lastDSP = dsp == null ? netName : netName + ":" + dsp;
		updateSounds();
		if (!sounds && audio != null && !muted) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			muted = true;
		}
	}

	Handler getHandler() {
		return handler;
	}

	Activity getActivity() {
		return activity;
	}

	boolean isTablet() {
		return tablet;
	}

	/**
	 * Fetches the Audience Network bidder token once, off the main thread, when that SDK is
	 * present.
	 */
	void getFBToken() {
		if (fbTokenRequested) return;
		fbTokenRequested = true;
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					final String token = (String) Class.forName("com.facebook.ads.BidderTokenProvider")
							.getMethod("getBidderToken", Context.class).invoke(null, context);
					handler.post(new Runnable() {
						public void run() {
							FBToken = token;
						}
					});
				}
				catch (Throwable t) {
					log("no FAN bidder token: " + t);
				}
			}
		}).start();
	}

	long getTotalDiskSpace() {
		try {
			return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
		}
		catch (Throwable t) {
			return 0;
		}
	}

	long getAvailableDiskSpace() {
		try {
			return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
		}
		catch (Throwable t) {
			return 0;
		}
	}

	boolean isNetAvail() {
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		}
		catch (Throwable t) {
			return false;
		}
	}

	//
	// Errors
	//

	void logConfigError(String msg) {
		Log.w("MWAdNetController", "config error: " + msg);
		if (listener != null) listener.logEvent("ConfigError", msg);
	}

	/**
	 * Logs the error and tells the host where it happened: the throwing method, or the caller
	 * when there is no throwable.
	 */
	void logCriticalError(String msg, Throwable t) {
		Log.e("MWAdNetController", msg, t);
		StackTraceElement[] stack = (t != null) ? t.getStackTrace() : new Throwable().getStackTrace();
		int i = (t != null) ? 0 : 1;
		if (listener != null && stack.length > i) listener.adCrashData(stack[i].getClassName(), stack[i].getMethodName());
	}

	void errorAlert(final String msg) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
