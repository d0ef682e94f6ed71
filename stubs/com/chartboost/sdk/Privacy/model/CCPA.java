// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk.Privacy.model;

public class CCPA extends DataUseConsent {

    public enum CCPA_CONSENT { OPT_IN_SALE, OPT_OUT_SALE }

    final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }
}
