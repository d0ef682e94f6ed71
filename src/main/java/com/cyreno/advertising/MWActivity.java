package com.cyreno.advertising;

import android.app.Activity;

/**
 * The activity that the host's own activity extends; the controller shows ads over it. Its
 * start, stop, pause, resume and back press go to the controller, which passes them on to the
 * adapters.
 */
public class MWActivity extends Activity {
    /** Set by the controller that this activity was handed to. */
    MWAdNetController controller;

    @Override
    protected void onStart() {
        super.onStart();
        if (controller != null) controller.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (controller != null) controller.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (controller != null) controller.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (controller != null) controller.onResume();
    }

    /**
     * An adapter that takes the back press (an ad is showing) keeps it from the host.
     */
    @Override
    public void onBackPressed() {
        if (controller != null && controller.onBackPressed()) return;
        super.onBackPressed();
    }
}
