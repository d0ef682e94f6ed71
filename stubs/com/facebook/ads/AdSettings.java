/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

/** Keeps the data processing options it is given; nothing is sent anywhere. */
public class AdSettings {

    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingCountry;
    private static int dataProcessingState;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
