/*
 * Hosts the app's one screen: a PlayerMap is added on a fresh launch only, and
 * LocationUpdateService is started on every resume, which is harmless to repeat because the
 * service registers for fixes only once.
 */
package com.solvarex.pokemongo.pokemap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solvarex.pokemongo.pokemap.fragments.PlayerMap;
import com.solvarex.pokemongo.pokemap.services.LocationUpdateService;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored state already holds the fragment, so adding it again here would stack a
        // second map over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PlayerMap.newInstance(0))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start (or keep) the live location updates that PlayerMap listens to
        startService(new Intent(this, LocationUpdateService.class));
    }
}
