/*
 * Measures the distance between two LatLngs with Location.distanceBetween on the WGS84 ellipsoid;
 * a one-slot array takes only the distance and none of the bearings.
 */
package com.solvarex.pokemongo.pokemap.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {

    // Distance between the two places in metres
    public static double calculateDistance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
