// Stand-in for Google Play services (its app is not on this machine).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
