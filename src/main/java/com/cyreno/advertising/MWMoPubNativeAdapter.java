/*
 * Serves MoPub native ads through the MWAdNetAdapter contract, while request, isAdReady and
 * display all refuse. It shares the static initialized and sdkReady flags of MWMoPubAdapter, so
 * SDK setup happens once whichever adapter starts first. getNative accepts one outstanding
 * ACNativeAdRequest, stored in adRequest, and builds the MoPubNative request on the UI thread.
 * onNativeLoad fills that request with the loaded ad and bidder info, and onNativeFail reports the
 * failure and counts down attempts. Both callbacks clear adRequest so another request can start.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.os.Looper;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class MWMoPubNativeAdapter extends MWAdNetAdapter implements MoPubNative.MoPubNativeNetworkListener {

	private ACNativeAdRequest adRequest;
	private MWMoPubAdInfo info;
	/**
	 * Captured at init; both native callbacks restore it if the global handler changed while the
	 * request ran.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	

	@Override
	public void adapterInit(JSONObject props) {

		netName = "MoPub";

		tdPlacementID = netID;
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Only logs a config error; the adapter still runs.
		if (netID.length() != 32) {
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			unusable = true;
		}
	}

	@Override
	public boolean request() {
		// Always false; ads from this adapter are obtained only through getNative.
		return false;
	}

	@Override
	public boolean isAdReady() {
		return false;
	}

	@Override
	public boolean display() {
		return false;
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
		if (!controller.subjectToGDPR) {
			mgr.forceGdprApplies();
		}
		mgr.revokeConsent();
	}
	
	
	public boolean startNet() {
		// Uses the flags of MWMoPubAdapter, so once either adapter has started, this returns
		// immediately. No rewarded listener is registered here.
		if (MWMoPubAdapter.initialized) {
			return true;
		}
		MWMoPubAdapter.initialized = true;
		
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(netID).build();
        MoPub.initializeSdk(activity, sdkConfiguration, initSdkListener());
			
		MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);

		return true;
	}
	
    
    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
            	
				log("MoPub sdk Initialized");
				try {
					PersonalInfoManager mgr = MoPub.getPersonalInformationManager();
	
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
					
        			// Sets the shared flag read by both adapters, only after consent and
        			// viewability setup succeed.
        			MWMoPubAdapter.sdkReady = true;
				}
				catch (Throwable e) {
					controller.logCriticalError("MoPub post initilization failed ",  e);
				}
            }
        };
    }    
    

	@Override
	public boolean supportsNative() {
		return true;
	}
	
	@Override
	public void addInfoToEvent(HashMap<String, Object> map) {

		// Does nothing until onNativeLoad has fetched info. fullAdType wins over adType for the
		// "adtype" key.
		if (info == null) {
			return;
		}

		if (info.adDomain != null) {
			map.put("advertiser", info.adDomain);
		}
		if (info.bidderName != null) {
			map.put("bidder", info.bidderName);
		}
		if (info.bidPrice != null) {
			map.put("bid", info.bidPrice);
		}
		if (info.chargePrice != null) {
			map.put("price", info.chargePrice);
		}
		if (info.fullAdType != null) {
			map.put("adtype", info.fullAdType);
		}
		else if (info.adType != null) {
			map.put("adtype", info.adType);
		}
		if (info.networkType != null) {
			map.put("networktype", info.networkType);
		}
	}
		
	private void getNativeOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					finishGetNative();
				}
				catch (Throwable e) {
					controller.logCriticalError("Exception getnativeOnUIThread", e);
				}
			}
		});
	}

	private void finishGetNative() {

		// The renderer uses the view binder that getNative created on the request.
		MoPubNative m = new MoPubNative(adRequest.activity, netID, this);

		m.registerAdRenderer(new MoPubStaticNativeAdRenderer(adRequest.vbMoPub));

		EnumSet<RequestParameters.NativeAdAsset> desiredAssets;

		// A mainImageId of 0 means the layout has no main image, so MAIN_IMAGE is not requested.
		if (adRequest.mainImageId == 0) {
			desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
					RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
					RequestParameters.NativeAdAsset.ICON_IMAGE);
		} else {
			desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
					RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
					RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.ICON_IMAGE);
		}

		RequestParameters rp = new RequestParameters.Builder().keywords(keywords).desiredAssets(desiredAssets).build();
		// Start time from which both callbacks compute responseTime.
		requestStartTime = System.currentTimeMillis();
		m.makeRequest(rp);		
	}
	
	@Override
	public boolean getNative(ACNativeAdRequest ad) {
	
		// When the SDK is not ready, the request is marked as failed if one was given.
		if (MWMoPubAdapter.sdkReady == false) {
			log("MoPub sdk not ready");
			if (ad != null) {
				ad.error = true;
			}
			return false;
		}

		// A non-null adRequest means a request is still pending; only onNativeLoad and
		// onNativeFail clear it.
		if (adRequest != null) {
			log("only 1 native ad request can be outstanding at a time");
			ad.error = true;
			return false;
		}
		
		info = null;
		ad.nativeAdapter = this;
		ad.createViewBinderMoPub();
		ad.ready = false;
		ad.error = false;
		// Stored before dispatch, because finishGetNative reads adRequest, including when it runs
		// later on the UI thread.
		adRequest = ad;

		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			finishGetNative();
		} else {
			getNativeOnUIThread();
		}
		return true;
	}
	
    public void nativeDisplayFinished(ACNativeAdRequest ad) {

		dismissTime = System.currentTimeMillis();
		// Copies the click state from the finished request so the display event reports it.
		clicked = ad.clicked;
		controller.adDisplayEvent(this);
    }
    
    private String getNetworkName(NativeAd ad) {
    	// "MoPub" is the default if no known name matches or anything throws. The base ad class is
    	// checked first and the renderer class only when that fails; the first match wins.
    	String an = "MoPub";
    	try {
	    	BaseNativeAd bna  = ad.getBaseNativeAd();
	    	String s;
	    	
	    	s = bna.getClass().getSimpleName().toLowerCase();
	    	if (s.indexOf("facebook") >= 0) {
	    		an = "Facebook";
	    	}
	    	else if (s.indexOf("millennial") >= 0) {
	    		an = "Millennial Media";
	    	}
	    	else if (s.indexOf("flurry") >= 0) {
	    		an = "Flurry";
	    	}
	    	else {
	    		s = ad.getMoPubAdRenderer().getClass().getSimpleName().toLowerCase();
		    	if (s.indexOf("facebook") >= 0) {
		    		an = "Facebook" ;
		    	}
		    	else if (s.indexOf("millennial") >= 0) {
		    		an = "Millennial Media" ;
		    	}
		    	else if (s.indexOf("flurry") >= 0) {
		    		an = "Flurry" ;
		    	}
	    	}
    	}
    	catch (Throwable t) {
    	}
    	return an;
    }

	@Override
	public void onNativeLoad(final NativeAd nativeAd) {
		try {
	
			responseTime = System.currentTimeMillis() - requestStartTime;
			String name = getNetworkName(nativeAd);
			log("onNativeLoad network=" + name);
			
			if (defaultExceptionHandler != null) {
				if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
					log ("restoring default exception handler");
					Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
				}
			}
			// Bidder and price details are looked up by ad unit id; addInfoToEvent later reads
			// them.
			info = MWAdTrackMoPub.getResponse(netID);
			if (adRequest != null) {
				adRequest.shown = false;
				adRequest.clicked = false;
				adRequest.finished = false;
				adRequest.adNetwork = name;
				adRequest.ready = true;
				adRequest.nativeAdMWX = null;
				adRequest.nativeAdMoPub = nativeAd;
				// The request object receives the native ad's events, and its flags are reset
				// before nativeAdReady is signalled.
				nativeAd.setMoPubNativeEventListener(adRequest);
				adRequest.nativeAdReady();
				if (controller.unity == true) {
	                UnityAdControl.instance.loadNativeImages();
				}
			}
			// Cleared even when no request was pending, freeing the single slot for the next
			// getNative.
			adRequest = null;
		}
		catch (Throwable e) {
			controller.logCriticalError("Exception in onNativeLoad", e);
		}
	}

	@Override
	public void onNativeFail(final NativeErrorCode errorCode) {
		try {
			responseTime = System.currentTimeMillis() - requestStartTime;
	
			log("onNativeFail: " + errorCode.toString());
			if (defaultExceptionHandler != null) {
				if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
					log ("restoring default exception handler");
					Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
				}
			}
			if (adRequest != null) {
				// Failure goes to the active tier if there is one; otherwise the request is
				// flagged and notified directly.
				if (activeTier != null) {
					activeTier.nativeFail(adRequest);
				}
				else {
					adRequest.error = true;
					adRequest.nativeAdError();
				}
			}
			adRequest = null;
			if (testMode == false) {
				// Each failure outside test mode uses up an attempt, e.g. attempts 2 gives 1 and
				// then 0, when the adapter is turned off and disabled.
				if (--attempts < 1) {
					enabled = false;
				}
			}
			if (testMode == false) {
				if (attempts < 1) {
					disableAdapter();
				}
			}
		}
		catch (Throwable e) {
			controller.logCriticalError("Exception in onNativeFail", e);
		}		
	}

}
