// Stand-in for the renamed base ad SDK's activity lifecycle callbacks, written from
// this project's BaseLifecycleListener, which is all that uses it.
package com.cyreno.common;

import android.app.Activity;

public interface LifecycleListener {
    void onCreate(Activity activity);
    void onStart(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStop(Activity activity);
    void onRestart(Activity activity);
    void onDestroy(Activity activity);
    void onBackPressed(Activity activity);
}
