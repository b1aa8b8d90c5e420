/* Stand-in for Google Play services (not available on this machine; see README): Play services need a user fix. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
