package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "not available" exception that the advertising id client
 * declares.
 */
@SuppressWarnings("serial")
public class GooglePlayServicesNotAvailableException extends Exception {
}
