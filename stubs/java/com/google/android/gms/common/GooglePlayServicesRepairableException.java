package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "repairable" exception that the advertising id client
 * declares.
 */
@SuppressWarnings("serial")
public class GooglePlayServicesRepairableException extends Exception {
}
