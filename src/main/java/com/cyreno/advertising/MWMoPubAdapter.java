/*
 * Connects the MoPub SDK to the MWAdNetAdapter contract for interstitial, rewarded-video and
 * banner ads. startNet initializes the SDK once per process through the static initialized flag.
 * The init listener then applies consent and viewability settings and sets the static sdkReady,
 * which realRequest and getBanner both require before loading. SDK callbacks report load, failure,
 * click, dismissal and reward back to the base class. Banners move from bannerView (loading) to
 * displayView (shown), where clearBanner destroys them. Prices come from MoPub.getAdRevenue scaled
 * by 1000 into a CPM.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener, MoPubView.BannerAdListener {

	/**
	 * Static, so it is shared by every instance and also read and written by MWMoPubNativeAdapter;
	 * it becomes true only at the end of the SDK init listener.
	 */
	protected static boolean sdkReady;
	/**
	 * Static guard shared with MWMoPubNativeAdapter, so whichever adapter starts first performs
	 * the single SDK initialization.
	 */
	protected static boolean initialized;
	private MoPubInterstitial ad;
	private MoPubView bannerView;
	private MoPubView displayView;
	/**
	 * Banner load failures, compared with attempts in onBannerFailed; it is reset only in
	 * adapterInit.
	 */
	private int bannerErrors;
	/**
	 * needReward and rewardDismissed let the reward be granted whichever order the completed and
	 * closed callbacks arrive in; realRequest clears both.
	 */
	private boolean needReward;
	private boolean rewardDismissed;
	/**
	 * CPM derived from SDK revenue; null means unknown, and getters then fall back to the base
	 * class price.
	 */
	private Double mopubPrice;
 	private MWMoPubAdInfo info;

	@Override
	public void adapterInit(JSONObject props) {

		netName = "MoPub";

		tdPlacementID = netID;
		bannerErrors = 0;
		// Only logs a config error; the adapter still runs with a short id.
		if (netID.length() < 32) {
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		}
		// Below KitKat the adapter is marked unusable and returns before checkUnity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			unusable = true;
			return;
		}
		checkUnity();
	}
	
	public String getSDKVersion() {
		try {
			Class<?> c = Class.forName("com.mopub.common.MoPub");
			Field f = c.getField("SDK_VERSION");
			return (String) f.get(c);

		} catch (Throwable e) {
			return "Unknown";
		}
	}

	public void revokeConsent() {
		PersonalInfoManager mgr = MoPub.getPersonalInformationManager();
		// Forces GDPR to apply first when the controller does not flag it, then revokes, so the
		// revoke is issued under GDPR either way.
		if (!controller.subjectToGDPR) {
			mgr.forceGdprApplies();
		}
		mgr.revokeConsent();
	}
	
	@Override
	public boolean startNet() {
		if (initialized) {
			return true;
		}
		// Set before initializeSdk, so repeated calls return true at once even while
		// initialization is still pending; sdkReady stays false until the listener runs.
		initialized = true;
		
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
			
		MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

		if (rewarded) {
			MoPubRewardedVideos.setRewardedVideoListener(this);
		}
		return true;
	}

	
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
            	
				log("MoPub sdk Initialized");
				try {
					PersonalInfoManager mgr = MoPub.getPersonalInformationManager();

					// GDPR subjects get consent granted only if it was obtained. Otherwise only
					// the exact CCPA string "1YYN" forces GDPR and revokes consent; null or any
					// other value leaves the SDK defaults.
					if (controller.subjectToGDPR) {
			 	        if (controller.consentObtained) {
			 	            mgr.grantConsent();
			 	        }
	        		}
					else {
						String s = controller.getCCPAPrivacyString();
						// do we have a valid IAB string
						if (s != null && s.length() == 4) {
					        // do we have opted out of sale
							if (s.equals("1YYN")) {
								mgr.forceGdprApplies();
								mgr.revokeConsent();
							}
						}
					}
					
					if (controller.MoPubMOAT == false) {
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
					}

					if (controller.MoPubAVID == false) {
						MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
					}
					
					// Set last, so an exception in the consent or viewability steps leaves
					// sdkReady false and every later request fails as "not ready".
					sdkReady = true;
				}
				catch (Throwable e) {
					controller.logCriticalError("MoPub post initilization failed ",  e);
				}
            }
        };
    }    

	@Override
	public double getAdPrice() {
		// Returns 0 when nothing is loaded, so a stale price from an earlier load is never
		// reported.
		if (!isAdReady()) {
			return 0.0;
		}
		if (mopubPrice == null) {
			return super.getAdPrice();
		}
		return mopubPrice;
	}
	
	private boolean realRequest() {

		if (!sdkReady) {
			log("MoPub sdk not ready");
			return false;
		}

		// Per-request reward state and info are cleared before any load, so callbacks from this
		// load start fresh.
		rewardDismissed = false;
		needReward = false;
		info = null;
		adID = null;
		// The rewarded path loads by ad unit id and returns true at once; the outcome arrives
		// through the rewarded callbacks.
		if (rewarded) {
			MoPubRewardedVideos.setRewardedVideoListener(this);
			MoPubRewardedVideos.loadRewardedVideo(netID);
			return true;
		}

		// The interstitial is created once and reused for later requests.
		if(ad == null) {
			ad = new MoPubInterstitial(activity, netID);
			ad.setInterstitialAdListener(this);
		}
		
		if (keywords != null) {
			ad.setKeywords(keywords);
		}

		// An already-loaded interstitial reports success without reloading and keeps the
		// mopubPrice from its own load.
		if (ad.isReady()) {
			requestSuccess();
			return true;
		}

		// reset price before an explicit load
		mopubPrice = null;
		ad.load();
		return true;

	}
    
	@Override
	public boolean request() {

		// On the main thread the result of realRequest is returned. From another thread the work
		// is posted and true is returned at once; a thrown exception is then reported through
		// requestError and disables the adapter.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			return realRequest();
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						realRequest();
					} catch (Throwable e) {
						controller.logCriticalError("* exception in request for " + netName, e);
						requestError();
						disableAdapter();
					}
				}
			});
		}  
		return true;
	}

	@Override
	public boolean isAdReady() {

		// Any SDK exception counts as not ready.
		try {
			if (rewarded) {
				return MoPubRewardedVideos.hasRewardedVideo(netID);
			}
			return (ad == null) ? false : ad.isReady();
		}
		catch (Throwable e) {
			return false;
		}
	}
	
	
	@Override
	public boolean display() {

		if (!isAdReady()) {
			return false;
		}
		
		controller.setNoStartStop();

		if (rewarded) {
			MoPubRewardedVideos.showRewardedVideo(netID);
			return true;
		}
		else {
			// Silencing is applied only on the interstitial path, just before show.
			silenceDSP();
			if (ad.show()) {
				return true;
			}
			return false;
		}
	}

	private void silenceDSP() {

		// With no info or bidder the controller is called with a null bidder; otherwise the bidder
		// name is lowercased.
		if (info == null || info.bidderName == null) {
			controller.silenceForDSP(netName, null);
		}
		else {
			controller.silenceForDSP(netName, info.bidderName.toLowerCase());
		}
		}

	@Override
	public String getAdResponseInfo() {
		if (mopubPrice != null) {
			return "price=" + mopubPrice.toString();
		}
		return null;
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> map) {
		if (mopubPrice != null) {
			map.put("price", mopubPrice.toString());
		}
	}
	
	//
	// Interstitial Listener
	//


	@Override
	public void onInterstitialLoaded(MoPubInterstitial arg0) {
		log("onInterstitialLoaded");
		// Revenue is per impression and is moved three decimal places to a CPM, e.g. 0.0025
		// becomes 2.5. If the BigDecimal conversion throws, a plain multiply by 1000 is used
		// instead.
		Double revenue = MoPub.getAdRevenue();
		
		if (revenue != null) {
			try {
				BigDecimal x = new BigDecimal(revenue);
				BigDecimal revCPM = x.movePointRight(3);
				mopubPrice = revCPM.doubleValue();
			}
			catch (Throwable e) {
				mopubPrice = revenue * 1000.0;
			}
		}
		else {
			mopubPrice = null;
		}
		requestSuccess();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial arg0,
			MoPubErrorCode errorCode) {
		log("onInterstitialFailed");
		// Expiry is not a request error: it clears requestInProgress and calls adExpired, and
		// requestErrorMsg stays unchanged.
		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				log("expired with request in progress");
				requestInProgress = false;
			}
			if (ad != null) {
				adExpired();
			}
			return;
		}
		requestErrorMsg = errorCode.toString();
		requestError();
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial arg0) {
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial ad) {
		reportClick();
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial ad) {
		adDismissed();
	}

	//
	// Reward Listener
	//

	@Override
	public void onRewardedVideoLoadSuccess(String adUnitId) {
		requestSuccess();
	}

	@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
		requestErrorMsg = errorCode.toString();
		requestError();
	}

	
	@Override
	public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
	}

	@Override
	public void onRewardedVideoStarted(String adUnitId) {
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId) {
		// Dismissal is reported before any pending reward. Setting rewardDismissed lets a later
		// completed callback grant the reward directly.
		rewardDismissed = true;
		adDismissed();
		if (needReward) {
			adRewarded();
		}
	}

	@Override
	public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
			// Completed before closed sets needReward, and closed then grants it. Completed after
			// closed grants it here. Either way adRewarded runs once per completion.
			if (rewarded) {
			if (rewardDismissed) {
				adRewarded();
			}
			else {
				needReward = true;
			}
		}
	}

	@Override
	public void onRewardedVideoClicked(String adUnitId) {
		reportClick();
	}
	
	
	public boolean supportsBanners() {
		return true;
	}

	/* Returns a MoPubView Banner View */
	@Override
	public View getBannerView() {
		// Ownership passes from bannerView to displayView, so the next getBanner does not destroy
		// the banner on screen; clearBanner destroys it later. The result is null if no banner was
		// loaded.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}

	@Override
	public double getBannerPrice() {
		// Unlike getAdPrice, this does not check readiness and returns the last banner price.
		if (mopubPrice != null) {
			return mopubPrice.doubleValue();
		}
		return super.getBannerPrice();
	}
	
	@Override
	public boolean getBanner(Activity act) {
		
		try {
			log("getBanner");
			if (sdkReady == false) {
				log("MoPub sdk not ready");
				return false;
			}

				try {
					if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
						controller.logCriticalError("getBanner should be called on main thread", null);
					}
				}
				catch (Throwable t) {
				};

			// Clears the price and destroys any loaded but unshown banner before creating a new
			// view for this request.
			mopubPrice = null;
			controller.requestAmazonBid();
			if (bannerView != null) bannerView.destroy();
			bannerView = new MoPubView(act);
			bannerView.setAdUnitId(netID);
			// Autorefresh is off, so each banner comes only from an explicit getBanner load.
			bannerView.setAutorefreshEnabled(false);

			if (MWAdNetController.tablet) {
				bannerView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_90);
			} else {
				bannerView.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);
			}
			bannerView.setBannerAdListener(this);
			
			// Amazon keywords come first when both exist, e.g. "a" and "k" give "a,k"; if neither
			// exists, null is set.
			String amazonKeywords = controller.getAmazonKeywords(priceFloor);
			
			if (keywords != null) {
				if (amazonKeywords != null) {
					bannerView.setKeywords(amazonKeywords + "," + keywords);
				}
				else {
					bannerView.setKeywords(keywords);
				}
			}
			else {
				bannerView.setKeywords(amazonKeywords);
			}

			requestStartTime = System.currentTimeMillis();
			bannerView.loadAd();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void clearBanner() {
		try {
			log("clearBanner");
			if (displayView != null) {
				ViewGroup par = (ViewGroup) displayView.getParent();
				if (par != null) {
					par.removeView(displayView);
				}
				displayView.setBannerAdListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				// The display event is sent only when a view was actually shown and is now
				// cleared.
				controller.adDisplayEvent(this);
			}

		} catch (Throwable t) {
			t.printStackTrace();
			displayView = null;
		}
	}
	

	@Override
	public void onBannerLoaded(MoPubView arg0) {
		try {
			log("onBannerLoaded");

			responseTime = System.currentTimeMillis() - requestStartTime;

			Double revenue = MoPub.getAdRevenue();
			
			if (revenue != null) {
				// Banner revenue uses a plain multiply by 1000, e.g. 0.001 gives about 1.0.
				mopubPrice = new Double(revenue.doubleValue() * 1000.0);
			}
			else {
				mopubPrice = null;
			}
			if (activeTier != null) {
				activeTier.bannerLoaded(this);
			} 
			// Another Amazon bid is requested after each loaded banner, matching the request made
			// in getBanner.
			controller.requestAmazonBid();
		}
				
		catch (Throwable t)  {
		}
		}

	@Override
	public void onBannerFailed(MoPubView arg0, MoPubErrorCode errorCode) {
		try {
			if (errorCode != null) {
				log("onBannerFailed:" + errorCode.toString());
			}
			else {
				log("onBannerFailed");
			}
			responseTime = System.currentTimeMillis() - requestStartTime;
			// The adapter is disabled once failures exceed attempts, e.g. attempts 3 disables on
			// the fourth failure. The tier is still notified after that.
			if (++bannerErrors > attempts) {
				disableAdapter();
			}
			if (activeTier != null) {
				activeTier.bannerLoadFailed(this);
			}
		}
		catch (Throwable t) {
		}
	}

	@Override
	public void onBannerClicked(MoPubView arg0) {
		clicked = true;
		controller.setNoStartStop();
	}

	@Override
	public void onBannerCollapsed(MoPubView arg0) {
	}

	@Override
	public void onBannerExpanded(MoPubView arg0) {
	}
	
	public boolean doesNotifyOfReward() {
		return true;
	}
}
