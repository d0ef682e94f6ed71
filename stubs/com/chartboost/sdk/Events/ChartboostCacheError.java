// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk.Events;

public class ChartboostCacheError {

    public enum Code {
        /** The location was null or empty. */
        NO_LOCATION
    }

    public final Code code;

    public ChartboostCacheError(Code code) {
        this.code = code;
    }
}
