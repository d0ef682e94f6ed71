/* Stand-in for the Unity Ads SDK (com.unity3d.ads), written from this project's calls. */
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Values set here take effect for the whole process on commit(); nothing is sent anywhere. */
public class MetaData {

    private static final Map<String, Object> committed = new HashMap<String, Object>();

    private final Map<String, Object> entries = new HashMap<String, Object>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        entries.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(entries);
        }
    }
}
