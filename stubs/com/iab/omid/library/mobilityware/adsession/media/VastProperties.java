/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware.adsession.media;

public class VastProperties {

    private final float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(float skipOffset, boolean autoPlay, Position position) {
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay, Position position) {
        return new VastProperties(skipOffset, autoPlay, position);
    }
}
