// Stand-in for the Amazon ad SDK (DTB), written from this project's calls only (no networking, no bids made).
package com.amazon.device.ads;

public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
