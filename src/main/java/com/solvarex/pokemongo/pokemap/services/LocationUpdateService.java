/*
 * Turns GPS fixes into app-wide broadcasts: each started command registers the service for GPS
 * updates once the fine location permission is held, and each fix goes out as an Intent with
 * action FILTER carrying latitude and longitude as doubles. START_STICKY has the system recreate
 * it after a kill, and onDestroy unregisters.
 */
package com.solvarex.pokemongo.pokemap.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.solvarex.pokemongo.pokemap.utils.PermissionUtils;

public class LocationUpdateService extends Service implements LocationListener {

    public static final String FILTER = "com.solvarex.pokemongo.pokemap.LOCATION_UPDATE";

    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Listen once, and only while the location permission is granted
        if (locationManager == null && PermissionUtils.check(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Left null while permission is missing, so a later start after the grant, such as the
            // next onResume, registers then.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Fixes come at most every 5000 ms and only after 5 m of movement, delivered on the
            // main looper that onStartCommand runs on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
        }

        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(FILTER);
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
