// Stand-in for Play services' fused location provider (no Play services app here):
// refuses before the client is connected, as Play services does, then hands on to the phone's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        if (client == null || !client.isConnected()) throw new IllegalStateException("not connected");
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Reads only the GPS provider's last fix, where Play services fuses all providers.
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
