// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.nativeads;

public enum NativeErrorCode {
    /** The ad unit id was null or empty. */
    MISSING_AD_UNIT_ID
}
