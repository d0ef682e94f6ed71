// Stand-in for the renamed base ad SDK's argument checks, written from this project's calls
// (CyrenoOmidViewabilitySession, CyrenoOmVerificationScriptExtensionManager).
package com.cyreno.common;

public class Preconditions {

    /** Fails fast on a null argument. */
    public static <T> T checkNotNull(final T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
