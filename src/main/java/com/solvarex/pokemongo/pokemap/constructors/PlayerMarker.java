/*
 * Wraps one player's position and team number as a ClusterItem, so the maps utility clustering can
 * place and group it through getPosition while getTeam stays for the app to read.
 */
package com.solvarex.pokemongo.pokemap.constructors;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PlayerMarker implements ClusterItem {

    private final LatLng position;
    private final int team;

    public PlayerMarker(LatLng position, int team) {
        this.position = position;
        this.team = team;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public int getTeam() {
        return team;
    }
}
