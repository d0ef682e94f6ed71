package com.cyreno.advertising;

import android.net.Uri;

import com.cyreno.mwx2.internal.AdResponse;

import java.util.HashMap;

/**
 * Keeps the auction details of the last ad response of each ad unit, when the ad params turn
 * tracking on (trackmopub 1).
 */
public class MWAdTrackMoPub {
    static boolean TrackMoPub;

    private static HashMap<String, MWMoPubAdInfo> responses = new HashMap<String, MWMoPubAdInfo>();

    /**
     * Records an MWX2 response under the ad unit its request named.
     */
    static void trackResponse(AdResponse response) {
        if (!TrackMoPub || response == null || response.getUrl() == null) return;
        String adUnit = Uri.parse(response.getUrl()).getQueryParameter("id");
        if (adUnit == null) return;
        MWMoPubAdInfo info = new MWMoPubAdInfo(adUnit);
        info.adType = response.getAdType();
        info.createiveID = response.getCreativeId();
        if (response.isFANAd()) info.networkType = "FAN";
        else if (response.isUnityAd()) info.networkType = "Unity";
        else if (response.isVungleAd()) info.networkType = "Vungle";
        else info.networkType = "MWX2";
        responses.put(adUnit, info);
    }

    /**
     * The details of the ad unit's last tracked response, or null.
     */
    static MWMoPubAdInfo getResponse(String adUnitId) {
        return responses.get(adUnitId);
    }
}
