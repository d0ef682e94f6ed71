/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

/** The version this stand-in takes the place of, read by reflection. */
public final class BuildConfig {
    public static final String VERSION_NAME = "6.8.0";
}
