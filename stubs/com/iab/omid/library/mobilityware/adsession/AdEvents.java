/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware.adsession;

public class AdEvents {

    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    public void loaded() {
    }

    public void impressionOccurred() {
        adSession.impressionOccurred = true;
    }
}
