/* Stand-in for the InMobi SDK (com.inmobi), written from this project's calls. */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
