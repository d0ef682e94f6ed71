/* Stand-in for the Audience Network SDK (com.facebook.ads), written from this project's calls. */
package com.facebook.ads;

/** Any ad of this SDK, as handed to the listener callbacks. */
public interface Ad {
}
