/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

public class AdError {

    /** The stand-in's own code, for a load with no placement id to fill. */
    static final int NO_FILL_ERROR_CODE = 1;

    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "AdError " + errorCode + ": " + errorMessage;
    }
}
