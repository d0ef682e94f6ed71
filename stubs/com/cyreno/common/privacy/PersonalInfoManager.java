// Stand-in for the renamed base ad SDK's consent manager, written from this project's calls
// (MWMWXAdapter, MWMWXNativeAdapter grant consent after init).
package com.cyreno.common.privacy;

public class PersonalInfoManager {

    private boolean mConsentGranted;

    public void grantConsent() {
        mConsentGranted = true;
    }
}
