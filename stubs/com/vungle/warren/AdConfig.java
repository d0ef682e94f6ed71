/* Stand-in for the Vungle SDK (com.vungle.warren), written from this project's calls. */
package com.vungle.warren;

public class AdConfig {

    private boolean backButtonImmediatelyEnabled;
    private boolean muted;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
