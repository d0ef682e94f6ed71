package com.cyreno.mwx2;

/**
 * Whether ad requests carry the device's last known location.
 */
public enum LocationSetting {
  DISABLED,
  ENABLED
}
