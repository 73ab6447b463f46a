// Stand-in for Google Play services (its app is not on this machine): the result of a failed connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
