/* Stand-in for the Vungle SDK (com.vungle.warren), written from this project's calls. */
package com.vungle.warren.error;

/** The stand-in's own error codes. */
public class VungleException extends Exception {

    public static final int VUNGLE_NOT_INITIALIZED = 1;
    public static final int PLACEMENT_NOT_FOUND = 2;
    public static final int AD_NOT_LOADED = 3;
    public static final int MISSING_APP_ID = 4;

    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super(messageFor(exceptionCode));
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    private static String messageFor(int code) {
        switch (code) {
            case VUNGLE_NOT_INITIALIZED: return "Vungle is not initialized";
            case PLACEMENT_NOT_FOUND:    return "placement not found";
            case AD_NOT_LOADED:          return "no ad loaded for the placement";
            case MISSING_APP_ID:         return "app id is missing";
            default:                     return "error " + code;
        }
    }
}
