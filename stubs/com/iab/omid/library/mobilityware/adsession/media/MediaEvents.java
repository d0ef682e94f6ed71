/* Stand-in for the OM SDK (com.iab.omid.library), written from this project's calls. It measures nothing. */
package com.iab.omid.library.mobilityware.adsession.media;

import com.iab.omid.library.mobilityware.adsession.AdSession;

import java.util.ArrayList;
import java.util.List;

/** Keeps the names of the media events it is told, in order. */
public class MediaEvents {

    private final AdSession adSession;
    private final List<String> events = new ArrayList<String>();
    private VastProperties vastProperties;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    public void loaded(VastProperties vastProperties) {
        this.vastProperties = vastProperties;
        events.add("loaded");
    }

    public void start(float duration, float mediaPlayerVolume) {
        events.add("start");
    }

    public void firstQuartile() {
        events.add("firstQuartile");
    }

    public void midpoint() {
        events.add("midpoint");
    }

    public void thirdQuartile() {
        events.add("thirdQuartile");
    }

    public void complete() {
        events.add("complete");
    }

    public void pause() {
        events.add("pause");
    }

    public void resume() {
        events.add("resume");
    }

    public void skipped() {
        events.add("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        events.add("volumeChange");
    }

    public void adUserInteraction(InteractionType interactionType) {
        events.add("adUserInteraction");
    }

    public List<String> getEvents() {
        return events;
    }
}
