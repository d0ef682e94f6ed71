// Stand-in for the Google Mobile Ads SDK, written from this project's calls only (no networking, no ads served).
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
