package com.cyreno.advertising;

import android.app.Activity;

/**
 * The class that a Unity game calls into. The mediation classes use its activity, the single
 * instance and loadNativeImages.
 */
public class UnityAdControl {
    /** The Unity activity, set when the game starts the ads. */
    public static Activity activity;
    public static UnityAdControl instance;

    /**
     * Called when a native ad is ready for Unity, to load its images.
     */
    public void loadNativeImages() {
    }
}
