/* Stand-in for the Unity Ads SDK (com.unity3d.ads), written from this project's calls. */
package com.unity3d.ads;

public class UnityAdsShowOptions {

    private String objectId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
