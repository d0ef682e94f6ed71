// Stand-in for the renamed base ad SDK's init configuration, written from this project's calls
// (MWMWXAdapter, MWMWXNativeAdapter, CyrenoAdViewController).
package com.cyreno.common;

import java.util.HashMap;
import java.util.Map;

public class SdkConfiguration {

    /**
     * Internal ids of the ad server's subsystems, keyed by host without its first label
     * (read by CyrenoAdViewController.generateAdUrl). The stand-in knows none, so no mwxid is sent.
     */
    public static final Map<String, String> serverInternalIds = new HashMap<>();

    private final String mAdUnitId;

    private SdkConfiguration(final String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static class Builder {
        private final String adUnitId;

        public Builder(final String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId);
        }
    }
}
