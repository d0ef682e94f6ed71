package com.cyreno.advertising;

import android.app.Activity;

/**
 * The activity that the host's own activity extends; the controller shows ads over it.
 */
public class MWActivity extends Activity {
}
