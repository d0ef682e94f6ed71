package com.cyreno.mwx2.internal;

/**
 * The advertiser id of the device, its kind, and whether the user limits ad tracking.
 */
public class AdvertiserInfo {

	private final DeviceInfoType deviceInfoType;
	private final String advertiserId;
	private final boolean limitAdTracking;

	public AdvertiserInfo(final DeviceInfoType deviceInfoType, final String advertiserId, final boolean limitAdTracking) {
		this.deviceInfoType = deviceInfoType;
		this.advertiserId = advertiserId;
		this.limitAdTracking = limitAdTracking;
	}

	public DeviceInfoType getDeviceInfoType() { return deviceInfoType; }
	public String getAdvertiserId() { return advertiserId; }
	public boolean isLimitAdTracking() { return limitAdTracking; }
}
