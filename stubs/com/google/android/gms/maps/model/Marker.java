// Stand-in for Play services' maps API (no renderer here):
// a marker the map holds, with its place and image; alpha, visibility and anchor draw nothing here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;

    /**
     * Public here, while the library makes markers only through the map.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Alpha, visibility and anchor are dropped, not stored.
     */
    public void setAlpha(float alpha) {
    }

    public void setVisible(boolean visible) {
    }

    public void setAnchor(float u, float v) {
    }

    public void remove() {
        map.remove(this);
    }
}
