// Stand-in for Play services' place search (no Play services app, which owns the search screen, on
// this machine): builds the screen's Intent and reads the place or the error from its result Intent.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";

    /**
     * Reads plain name, latitude and longitude extras, with 0 for a missing coordinate, where Play
     * services unpacks a place it parcelled into the result.
     */
    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getStringExtra("name"),
                new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(data.getStringExtra("status"));
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * Ignores the activity and never throws, unlike Play services.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION).setPackage("com.google.android.gms").putExtra("mode", mode);
        }
    }
}
