// Stand-in for the renamed base ad SDK's VAST video settings, written from this project's calls
// (CyrenoOmidViewabilitySession, which nothing in the project reaches). Nothing parses VAST here.
package com.cyreno.mwx;

import java.util.HashSet;
import java.util.Set;

public class VastVideoConfig {

    private String mOmidVerndorKey;
    private String mOmidVerificationParameters;
    private final Set<String> mOmidJavascriptResources = new HashSet<>();

    public String getmOmidVerndorKey() {
        return mOmidVerndorKey;
    }

    public String getmOmidVerificationParameters() {
        return mOmidVerificationParameters;
    }

    public Set<String> getOmidJavascriptResources() {
        return mOmidJavascriptResources;
    }
}
