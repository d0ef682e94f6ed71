package com.cyreno.advertising;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The ad params: a JSON file in the host app's assets, named by paramsName and read when the
 * controller starts. It holds the controller's settings, the sources (one adapter each) and the
 * tiers that use them.
 */
public class AdParams2 {
    final JSONObject params;

    AdParams2(Context context, String name) throws Exception {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            params = new JSONObject(out.toString("UTF-8"));
        }
        finally {
            in.close();
        }
    }
}
