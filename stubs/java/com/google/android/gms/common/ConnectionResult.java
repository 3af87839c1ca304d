/*
 * Defines only SUCCESS, unlike Play services.
 */
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' result codes (Play services are a host service of the device).
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
