// Stand-in for the MoPub SDK, written from this project's calls only (no networking, no ads served).
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
