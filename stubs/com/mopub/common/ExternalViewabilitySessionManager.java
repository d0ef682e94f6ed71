// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.common;

public class ExternalViewabilitySessionManager {

    public enum ViewabilityVendor { MOAT, AVID }
}
