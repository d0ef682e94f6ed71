/*
 * Connects Google Mobile Ads interstitial, rewarded and banner ads to the MWAdNetAdapter contract.
 * request builds an AdRequest and loads a rewarded or interstitial ad, chosen by the inherited
 * rewarded flag, on the UI thread; the load callbacks store the ad, set adReady and report through
 * requestSuccess or requestError. display shows the stored ad with one shared
 * FullScreenContentCallback, which reports dismissal and, for rewarded ads, delivers the reward
 * whichever of reward and dismissal comes first. Banners take a separate path: getBanner creates
 * and loads an AdView, getBannerView hands it over as displayView, and clearBanner detaches and
 * destroys it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.json.JSONObject;

public class MWAdMobAdapter extends MWAdNetAdapter {
	
	/**
	 * Created in startNet and shared by every interstitial and rewarded show, so startNet must run
	 * before display.
	 */
	private admobDelegate displayCallback;

	private AdRequest adRequest;
	private InterstitialAd ad;
	private RewardedAd rewardedAd;
	/**
	 * Set only by a successful load and cleared at request and display, so a shown ad is never
	 * reported ready again.
	 */
	private boolean adReady;
	private boolean adShowing;
	/**
	 * Together these let the reward arrive either before or after dismissal: whichever event comes
	 * second calls adRewarded.
	 */
	private boolean rewardDismissed, needReward;
	private String appID;
	
	/**
	 * Static, so MobileAds.initialize runs at most once per process however many AdMob adapters
	 * start.
	 */
	private static boolean started;
	
	/**
	 * bannerView holds the banner still loading; displayView holds the one handed out by
	 * getBannerView and later destroyed by clearBanner.
	 */
	private AdView displayView, bannerView;
	/**
	 * Counts failed banner loads and is reset only in adapterInit, so failures accumulate across
	 * getBanner calls.
	 */
	private int bannerErrors;
	/**
	 * Lets the anonymous banner listener pass this adapter to the tier, since this inside the
	 * listener means the listener.
	 */
	private MWAdNetAdapter instance;
		
	@Override
	public void adapterInit(JSONObject config) {
		netName = "AdMob";
		tdPlacementID = netID;
		instance = this;
		bannerErrors = 0;
		// Only logs a config error; an ID of another length still gets used, and IDs starting with
		// "/" skip the check.
		if ((netID.length() != 38) && (!netID.startsWith("/"))) controller.logConfigError("netid may be the wrong length source: " + sourceName);
		try {
			// appid is optional: a missing key throws, and appID becomes null.
			appID = config.getString("appid");
		}
		catch (Throwable t) {
			appID = null;
		}
	}
	
	@Override
	public boolean startNet() {
		displayCallback = new admobDelegate();
		if (!started) {
			started = true;
			MobileAds.initialize(activity, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					log("AdMob initialization complete");
				}
			});
		}
		return true;
	}
	
	@Override
	public String getSDKVersion() {
		try {
			// Reports the installed Google Play services version; any failure, such as the package
			// being absent, gives "error".
			return activity.getPackageManager().getPackageInfo("com.google.android.gms",0).versionName;
		}
		catch (Throwable t) {
			return "error";
		}
	}
	
	/* (non-Javadoc)
	 * @see com.cyreno.advertising.MWAdNetAdapter#request()
	 */
	@Override
	public boolean request() {
		adReady = false;
		// On the main thread, realRequest runs directly and its exceptions reach the caller. From
		// any other thread it is posted, true is returned at once, and a failure there is reported
		// as a request error and disables the adapter.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			return realRequest();
		}
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					realRequest();
				}
				catch (Throwable t) {
					controller.logCriticalError("* exception in request for " + netName, t);
					requestError();
					MWAdMobAdapter.this.disableAdapter();					
				}
			}			
		});
		return true;
	}
	
	private boolean realRequest() {
		adReady = false;
		controller.updateSounds();
		// Only mutes here; unmuting happens when an interstitial is shown.
		if (!controller.sounds) MobileAds.setAppMuted(true);
		// Without consent under GDPR, the request carries npa=1 so the ad served is
		// non-personalized.
		if (controller.subjectToGDPR && !controller.consentObtained) {
			Bundle extras = new Bundle();
			extras.putString("npa","1");
			adRequest = new AdRequest.Builder()
				.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				.build();
		}
		else {		
			adRequest = new AdRequest.Builder().build();
		}
		if (rewarded) {
			// Clearing the old ad first keeps isAdReady false until the load callback arrives.
			rewardedAd = null;
			RewardedAd.load(activity, netID, adRequest, new RewardedAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					log("onAdFailedToLoad " + loadAdError.getMessage());
					rewardedAd = null;
					requestError();
				}
				@Override
				public void onAdLoaded(RewardedAd r) {
					rewardedAd = r;
					adReady = true;				
					requestSuccess();
				}			
			});
		}
		else {
			ad = null;
			InterstitialAd.load(activity, netID, adRequest, new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					ad = interstitialAd;
					adReady = true;
					requestSuccess();
				}
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					log("onAdFailedToLoad " + loadAdError.getMessage());
					ad = null;
					requestError();
				}
			});
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cyreno.advertising.MWAdNetAdapter#isAdReady()
	 */
	@Override
	public boolean isAdReady() {
		// Needs both a stored ad and adReady; after display the ad reference stays, but adReady is
		// false.
		if (rewarded) {
			if (rewardedAd == null) return false;
		}
		else if (ad == null) return false;
		return adReady;
	}
	
	/**
	 * Same show logic as display's main-thread branch; an exception here is only logged, since
	 * display has already returned true.
	 */
	private void displayOnUIThread() {
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					adShowing = true;
					if (rewarded) {
						rewardedAd.setFullScreenContentCallback(displayCallback);
						rewardedAd.show(activity,new OnUserEarnedRewardListener() {
							@Override
			            	public void onUserEarnedReward(RewardItem rewardItem) {
			            		log("onUserEarnedReward");
			            		// Dismissal already happened, so the reward is delivered now
			            		// rather than deferred.
			            		if (rewardDismissed) {
			                		adRewarded();
			            		}
			            		else
			            			needReward = true;
			            	}			
			            });							
					}
					else {
						controller.silenceForDSP(netName, null);
						if (controller.sounds) MobileAds.setAppMuted(false);
						else MobileAds.setAppMuted(true);
						ad.setFullScreenContentCallback(displayCallback);
						ad.show(activity);
					}
				}
				catch (Throwable t) {
					controller.logCriticalError("Exception showing AdMob", t);					
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.cyreno.advertising.MWAdNetAdapter#display()
	 */
	@Override
	public boolean display() {
		if (!isAdReady()) {
			return false;
		}
		// Reset before showing so flags from a previous show cannot trigger or suppress this ad's
		// reward.
		adReady = false;
		rewardDismissed = false;
		needReward = false;
		controller.setNoStartStop();
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			adShowing = true;
			if (rewarded) {
				rewardedAd.setFullScreenContentCallback(displayCallback);
				rewardedAd.show(activity,new OnUserEarnedRewardListener() {
					@Override
	            	public void onUserEarnedReward(RewardItem rewardItem) {
	            		log("onUserEarnedReward");
	            		if (rewardDismissed) {
	                		adRewarded();
	            		}
	            		else
	            			needReward = true;
	            	}			
	            });					
			}
			else {
				controller.silenceForDSP(netName, null);
				if (controller.sounds) MobileAds.setAppMuted(false);
				else MobileAds.setAppMuted(true);
				ad.setFullScreenContentCallback(displayCallback);
				ad.show(activity);
			}

		}
		else {
			displayOnUIThread();
		}
		return true;
	}
	
	/**
	 * Ends a show on dismissal or on failure to show and, for rewarded ads, settles the reward.
	 */
	private class admobDelegate extends FullScreenContentCallback {
		@Override
		public void onAdDismissedFullScreenContent() {
			adShowing = false;
			adDismissed();
			// a reward earned before dismissal is delivered now, otherwise it is delivered when earned
			if (rewarded) {
				if (needReward)
					adRewarded();
				else
					rewardDismissed = true;
			}
		}

	    @Override
	    public void onAdFailedToShowFullScreenContent(AdError adError) {
			log("onAdFailedToShowFullScreenContent");
			// Nothing was shown, so the ad ends here, unrewarded.
			adShowing = false;
			adDismissed();
	    }

	    @Override
	    public void onAdShowedFullScreenContent() {
	    }

	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}
	
	@Override
	public boolean getBanner(Activity act) {
		try {
			log("getBanner");
			try {
				// Being off the main thread is logged, but the banner is still built.
				if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
					controller.logCriticalError("getBanner should be called on main thread",null);
				}
			}
			catch (Throwable t) {}
			requestStartTime = System.currentTimeMillis();
			bannerView = new AdView(act);
			// Tablets get LEADERBOARD (728x90), other devices BANNER (320x50).
			if (MWAdNetController.tablet) bannerView.setAdSize(AdSize.LEADERBOARD);
			else bannerView.setAdSize(AdSize.BANNER);
			bannerView.setAdUnitId(netID);
			bannerView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {	
					try {
						log("onAdLoaded");
						responseTime = System.currentTimeMillis() - requestStartTime;
						if (activeTier != null) activeTier.bannerLoaded(instance);									
					}
					catch (Throwable t) {
						t.printStackTrace();
					}				
				}
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					try {
						log("onAdFailedToLoad " + loadAdError.getMessage());
						responseTime = System.currentTimeMillis() - requestStartTime;
						bannerErrors++;
						// With attempts = 3, the adapter is disabled on the fourth failed load,
						// and the tier is still told of the failure.
						if (bannerErrors > attempts) disableAdapter();
						if (activeTier != null) activeTier.bannerLoadFailed(instance);	
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				@Override
				public void onAdClicked() {
					clicked = true;
				}
				@Override
				public void onAdClosed() {  }
				@Override
				public void onAdOpened() {  }	    
			});
			AdRequest req = new AdRequest.Builder().build();
			bannerView.loadAd(req);    	
			return true;				
		}
		catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void clearBanner() {
		try {			
			log("clearBanner");
			// Only the handed-out banner is cleared; one still loading in bannerView is left in
			// place.
			if (displayView != null) {
				ViewGroup parent  =  (ViewGroup) displayView.getParent();
				if (parent != null) parent.removeView(displayView);
				displayView.setAdListener(null);
				displayView.destroy();
				displayView = null;
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
			// Dropped even when teardown throws, so a later call does not retry the same view.
			displayView = null;
		}
	}
	
	@Override
	public boolean supportsBanners() {
		return true;
	}

	@Override
	public View getBannerView() {
		// Moves ownership to displayView and clears bannerView, so a second call before another
		// getBanner returns null.
		displayTime = System.currentTimeMillis();
		displayView = bannerView;
		bannerView = null;
		return displayView;
	}	
	
}
