// Stand-in for the renamed base ad SDK's MRAID capability check, written from this project's calls
// (CyrenoAdViewController passes the flag into the request URL).
package com.cyreno.mraid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class MraidNativeCommandHandler {

    /** Pictures can be stored when the app may write to external storage. */
    public static boolean isStorePictureSupported(final Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
