// Stand-in for Play services (no Play services app here): names an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
}
