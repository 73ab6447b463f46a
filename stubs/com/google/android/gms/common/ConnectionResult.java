// Stand-in for Play services (no Play services app here): the result of a failed connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
