/*
 * Vungle adapter that starts the SDK once per process, applies GDPR or privacy-string consent
 * after a successful start, then loads and plays full-screen ads by zone id. request loads through
 * Vungle.loadAd with this object as the load callback, so onAdLoad or onError finish the request.
 * display plays with this object as the play callback, so the three-argument onAdEnd drives click,
 * dismissal and reward reporting. started is static and shared by all instances, and a failed
 * start clears it so a later startNet retries.
 */
package com.cyreno.advertising;

import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements PlayAdCallback, LoadAdCallback {

    /**
     * Set by every startNet call that is not under Vungle bidding; nothing in this class clears
     * it.
     */
    protected static boolean VungleAdapterActive;
    /**
     * completedView records whether the last play ended as a successful view; noSkip comes from
     * the placement's noskip setting.
     */
    boolean completedView, noSkip;
    private static boolean started;

    @Override
    public void adapterInit(JSONObject jPlacement) {
        netName = "Vungle";
        tdPlacementID = zoneID;
        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
            return;
        }
        // Only an exact value of 1 turns noSkip on; a missing value counts as 0.
        if (getPositiveIntParam(jPlacement, "noskip", 0) == 1) {
            noSkip = true;
        } else {
            noSkip = false;
        }
        checkUnity();
    }
    @Override
    public void addInfoToEvent(HashMap<String, Object> eventMap) {
        // Reports the outcome of the most recent play, so before any play it is N.
        if (completedView) {
            eventMap.put("ad_completed", "Y");
        } else {
            eventMap.put("ad_completed", "N");
        }
    }

    @Override
    public String getSDKVersion() {
        // A fixed string, not a value read from the SDK.
        return "6.10.3";
    }

    @Override
    public boolean startNet() {
        if (controller.vungleBidding) {
            return false;
        }
        VungleAdapterActive = true;
        if (!started) {
            started = true;
            Vungle.init(netID, activity.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    log("Vungle initialized");
                    // Under GDPR the opt-in state follows consentObtained, tagged with consent
                    // message version 1.0.0; otherwise, privacy strings other than 1YYN and 1YNN
                    // change nothing.
                    if (controller.subjectToGDPR) {

                        if (controller.consentObtained) {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                        } else {
                            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                        }
                    } else {
                        String privacyStr = controller.getCCPAPrivacyString();
                        if (privacyStr != null && privacyStr.length() == 4) {
                            if (privacyStr.equals("1YYN")) {
                                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);

                            } else if (privacyStr.equals("1YNN")) {
                                Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);

                            }
                        }
                    }
                }

                @Override
                public void onAutoCacheAdAvailable(final String placementReferenceId) {
                    log("onAutoCacheAdAvailable");
                }

                @Override
                public void onError(final VungleException throwable) {
                    // the SDK did not start, so the next startNet tries again
                    started = false;
                }
            });
        }
        return true;
    }

    @Override
    public void revokeConsent() {
        if (controller.subjectToGDPR) {
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
        } else {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
        }
    }

    @Override
    public boolean isAdReady() {
        // A disabled adapter is never ready, whatever the SDK holds.
        if (!enabled) {
            return false;
        }
        try {
            return Vungle.canPlayAd(zoneID);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean request() {
        // Before initialization this fails at once rather than queuing; an ad that is already
        // playable completes the request immediately.
        if (!Vungle.isInitialized()) {
            log("request: not yet initialized");
            return false;
        }
        if (isAdReady() ) {
            requestSuccess();
            return true;
        }
        Vungle.loadAd(zoneID, this);
        return true;
    }

    @Override
    public boolean display() {
        if (!isAdReady()) {
            return false;
        }
        AdConfig adConfig = new AdConfig();
        // The back button is held back for rewarded and no-skip ads; sound follows the app setting
        // only for rewarded ads, while other ads go through silenceForDSP.
        if (rewarded) {
            adConfig.setBackButtonImmediatelyEnabled(false);
        } else if (noSkip) {
            adConfig.setBackButtonImmediatelyEnabled(false);
        } else {
            adConfig.setBackButtonImmediatelyEnabled(true);
        }
        if (!rewarded) {
            controller.silenceForDSP(netName, null);
        } else if (controller.sounds) {
            adConfig.setMuted(false);
        } else {
            adConfig.setMuted(true);
        }
        controller.setNoStartStop();
        Vungle.playAd(zoneID, adConfig, this);
        return true;
    }

    @Override
    public void onAdStart(String placementReferenceId) {
    }

    @Override
    public void onAdEnd(String placementReferenceId) {
    }

    @Override
    public void onAdEnd(String placementReferenceId, boolean wasSuccessFulView, boolean wasCallToActionClicked) {
        log("Old onAdEnd");
        if (wasCallToActionClicked) {
            reportClick();
        }
        // Saved for addInfoToEvent; dismissal is reported before any reward, and a reward needs
        // both a rewarded zone and a successful view.
        completedView = wasSuccessFulView;
        adDismissed();
        if (rewarded && wasSuccessFulView) {
            adRewarded();
        }
    }

    @Override
    public void onAdClick(String placementReferenceId) {
    }

    @Override
    public void onAdRewarded(String placementReferenceId) {
    }

    @Override
    public void onAdLeftApplication(String placementReferenceId) {
    }

    @Override
    public void creativeId(String creativeId) {
    }

    @Override
    public void onAdViewed(String placementReferenceId) {
    }

    @Override
    public void onAdLoad(final String placementReferenceId) {
        log("onAdLoad");
        requestSuccess();
    }

    @Override
    public void onError(String placementReferenceId, VungleException throwable) {
        try {
            if (throwable != null && throwable.getMessage() != null) {
                log("onError: " + throwable.getMessage());
            }
            // Load and play errors both arrive here; only a request in progress is failed, and
            // exception code 9 disables the adapter whatever the phase.
            if (requestInProgress) {
                requestError();
            }
            if (throwable instanceof VungleException && throwable.getExceptionCode() == 9) {
                disableAdapter();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }
}
