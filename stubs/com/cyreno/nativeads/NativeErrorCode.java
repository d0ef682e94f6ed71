// Stand-in for the renamed base ad SDK's native error codes, written from this project's calls
// (the stand-in fails a request with no ad unit id).
package com.cyreno.nativeads;

public enum NativeErrorCode {
    MISSING_AD_UNIT_ID
}
