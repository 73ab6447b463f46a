// Stand-in for Play services (no Play services app here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
