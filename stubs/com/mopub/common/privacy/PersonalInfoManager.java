// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.common.privacy;

/** Holds the consent state the project sets; nothing is sent anywhere. */
public class PersonalInfoManager {

    private boolean gdprApplies;
    private boolean consentGranted;

    public void forceGdprApplies() {
        gdprApplies = true;
    }

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
