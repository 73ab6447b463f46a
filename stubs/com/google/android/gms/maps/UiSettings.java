// Stand-in for Play services' map settings (no renderer here).
package com.google.android.gms.maps;

public class UiSettings {

    /**
     * Both setters ignore the flag.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
