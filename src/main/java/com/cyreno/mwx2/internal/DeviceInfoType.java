package com.cyreno.mwx2.internal;

/**
 * Kind of the advertiser id a request carries.
 */
public enum DeviceInfoType {
	/** The platform's advertising id. */
	IFA,
	/** A random UUID used when no advertising id is available. */
	MOPUB
}
