// Stand-in for the renamed base ad SDK's init callback, written from this project's calls.
package com.cyreno.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
