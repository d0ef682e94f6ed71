/* Stand-in for the Unity Ads SDK (com.unity3d.services.banners), written from this project's calls. */
package com.unity3d.services.banners;

import android.content.Context;

public class UnityBannerSize {

    private final int width;
    private final int height;

    private UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The leaderboard size where the screen is wide enough for it, else the phone banner size. */
    public static UnityBannerSize getDynamicSize(Context context) {
        if (context.getResources().getConfiguration().screenWidthDp >= 728) return new UnityBannerSize(728, 90);
        return new UnityBannerSize(320, 50);
    }
}
