/* Stand-in for the Unity Ads SDK (com.unity3d.services.banners), written from this project's calls. */
package com.unity3d.services.banners;

/** Why a banner failed to load; the project reads nothing from it. */
public class BannerErrorInfo {
}
