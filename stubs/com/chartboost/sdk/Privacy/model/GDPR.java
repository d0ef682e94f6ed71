// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk.Privacy.model;

public class GDPR extends DataUseConsent {

    public enum GDPR_CONSENT { BEHAVIORAL, NON_BEHAVIORAL }

    final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }
}
