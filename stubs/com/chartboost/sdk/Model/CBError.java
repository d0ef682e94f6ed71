// Stand-in for the Chartboost SDK, written from this project's calls only (no networking, no ads served).
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBClickError { }

    public enum CBImpressionError {
        /** The location was null or empty. */
        NO_LOCATION
    }
}
