// Stand-in for the renamed base ad SDK's error codes, written from this project's calls
// (MWMWXAdapter compares the first three; the stand-in fails a load with no ad unit id).
package com.cyreno.mwx;

public enum MoPubErrorCode {
    EXPIRED,
    NETWORK_NO_FILL,
    MBW_NO_CONTENT,
    MISSING_AD_UNIT_ID
}
