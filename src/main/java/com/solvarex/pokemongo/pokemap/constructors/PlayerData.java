/*
 * Carries one player's key, map position and team number, set once in the constructor and only
 * read back afterwards through getters.
 */
package com.solvarex.pokemongo.pokemap.constructors;

import com.google.android.gms.maps.model.LatLng;

public class PlayerData {

    private String key;
    private LatLng location;
    private int team;

    public PlayerData(String key, LatLng location, String name, int team) {
        this.key = key;
        this.location = location;
        this.team = team;
    }

    public String getKey() {
        return key;
    }

    public LatLng getLocation() {
        return location;
    }

    public int getTeam() {
        return team;
    }
}
