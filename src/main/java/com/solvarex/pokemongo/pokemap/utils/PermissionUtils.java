/*
 * Small permission helpers: check tells whether one permission is granted to the app right now,
 * and requestFromFragment raises the system prompt for one permission from a support fragment.
 */
package com.solvarex.pokemongo.pokemap.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public static boolean check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // The answer comes back to the fragment's onRequestPermissionsResult
    public static void requestFromFragment(Fragment fragment, String permission, int requestCode) {
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }
}
