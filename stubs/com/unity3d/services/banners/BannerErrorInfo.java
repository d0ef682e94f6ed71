/* Stand-in for the Unity Ads SDK (com.unity3d.services.banners), written from this project's calls. */
package com.unity3d.services.banners;

public class BannerErrorInfo {

    public final String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
