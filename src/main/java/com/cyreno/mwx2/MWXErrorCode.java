package com.cyreno.mwx2;

/**
 * Why an ad request produced no ad.
 */
public enum MWXErrorCode {
  /** The server had no ad: HTTP 204, X-Adtype "clear", or an empty body. */
  NO_FILL,
  /** The request could not be made or read. */
  INTERNAL_ERROR,
  /** The server answered with an error status, or the POST failed. */
  SERVER_ERROR
}
