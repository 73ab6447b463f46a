/*
 * Static helpers the map screen calls for camera moves, marker changes, button tinting, the device
 * id and number text; they share only ZOOM_IN and keep no other state.
 */
package com.solvarex.pokemongo.pokemap.utils;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class Utils {

    /**
     * Map zoom level for zoomInToCurrentLocation; larger numbers show a smaller area.
     */
    private static final float ZOOM_IN = 15;

    // The phone's id, or null while the phone state permission is not granted
    public static String getDeviceId(Activity activity) {
        if (!PermissionUtils.check(activity, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static void tintFab(FloatingActionButton fab, int backgroundColour, int iconColour) {
        fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColour));
        fab.setColorFilter(iconColour);
    }

    public static void zoomInToCurrentLocation(GoogleMap map, LatLng latLng) {
        // A null position means no fix yet, so the call does nothing instead of moving the camera.
        if (latLng != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_IN));
        }
    }

    public static void moveInToCurrentLocation(GoogleMap map, LatLng latLng) {
        // Keeps the current zoom level and jumps at once, with no animation.
        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    // Fade the hidden marker in
    public static void showMarker(final Marker marker) {
        // Made visible first; the animator's first frame sets alpha to 0 and later frames raise it
        // to 1 over ValueAnimator's default 300 ms.
        marker.setVisible(true);
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setAlpha((float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public static void moveMarker(GoogleMap map, Marker marker, LatLng latLng) {
        marker.setPosition(latLng);
    }

    public static double roundDouble(double value, int places) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 at 2 places gives
        // 2.68 rather than the 2.67 that rounding the binary value would give.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatNumber(float number) {
        // Integer format for the phone's locale with grouping and half-even rounding, so 12345.6f
        // gives 12,346 in English and 2.5f gives 2.
        return NumberFormat.getIntegerInstance().format(number);
    }
}
