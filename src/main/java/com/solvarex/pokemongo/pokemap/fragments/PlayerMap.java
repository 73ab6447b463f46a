/*
 * Shows other players on a map and lets this device publish its own position and team to the same
 * Firebase "locations" node. Each database change is parsed off the UI thread by
 * ProcessPlayerData, then ProcessMarker adds cluster markers for new keys and
 * CalculateNearestPlayer fills the nearest-player card. The user's position comes from the fused
 * last location when the API client connects and from LocationUpdateService broadcasts. All of it
 * funnels into updateUserLocation, which moves the user marker and, when consent is stored, writes
 * to Firebase. Consent ("updateLocation") and team ("team") live in SharedPreferences and survive
 * restarts.
 */
package com.solvarex.pokemongo.pokemap.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.solvarex.pokemongo.pokemap.R;
import com.solvarex.pokemongo.pokemap.constructors.PlayerData;
import com.solvarex.pokemongo.pokemap.constructors.PlayerMarker;
import com.solvarex.pokemongo.pokemap.dialogs.TeamDialog;
import com.solvarex.pokemongo.pokemap.services.LocationUpdateService;
import com.solvarex.pokemongo.pokemap.utils.LocationUtils;
import com.solvarex.pokemongo.pokemap.utils.PermissionUtils;
import com.solvarex.pokemongo.pokemap.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives the map-ready callback, the Play services connection callbacks and cluster
 * item clicks, so every one of those events runs against this fragment's fields.
 */
public class PlayerMap extends Fragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ClusterManager.OnClusterItemClickListener<PlayerMarker>{

    private String TAG = "PlayerMap";

    /**
     * Records every PlayerData that has passed through ProcessMarker; a key found here means the
     * player already has a cluster marker.
     */
    private ArrayList<PlayerData> playerDataArray = new ArrayList<>();

    private int page;

    private GoogleMap map;
    private GoogleApiClient googleApiClient;
    /**
     * Mirrors the "updateLocation" preference; while true, every updateUserLocation call also
     * writes the position to Firebase.
     */
    private boolean hasPermissionToUpdateUserLocation;
    private ClusterManager<PlayerMarker> mClusterManager;

    /**
     * Created on the first non-null location, then only moved, so the add-and-zoom branch in
     * updateUserLocation runs once.
     */
    private Marker userLocationMarker;
    private FloatingActionButton fabUpdateLocation;
    private FloatingActionButton fabSearch;
    private FloatingActionButton fabInvite;
    private FloatingActionButton fabMoveToCurrentLocation;
    private SupportMapFragment mapFragment;
    /**
     * Last known user position, null until the first fix; read by the buttons, by
     * CalculateNearestPlayer and by the consent handlers.
     */
    private LatLng userLocation;
    private SharedPreferences sp;
    private View rootView;
    private CardView cvNearestPlayer;
    private TextView tvNearestPlayer;
    /**
     * Replaced with a new instance on each registerLocationReceiver call;
     * unregisterLocationReceiver acts on the latest one.
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Key of this user's child under "locations"; when it is null no API client is built.
     */
    private String deviceId;

    private TextView tvPlayerCounter;
    private TextView tvDistanceUnits;

    private DatabaseReference firebaseReference;

    /**
     * Must match the check in onActivityResult that routes the autocomplete result.
     */
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Used both as the starting value of the nearest-distance search and as its display threshold;
     * onPostExecute treats distances as meters, so this is 10 km.
     */
    private int MAX_DISTANCE = 10000;

    /**
     * Storing the page in the arguments bundle lets onCreate read it back after the fragment is
     * recreated.
     */
    public static PlayerMap newInstance(int page) {
        PlayerMap fragment = new PlayerMap();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("page", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated first because setUpViews looks up every view on rootView.
        rootView = inflater.inflate(R.layout.player_map, container, false);

        // setUpGoogleApiClient runs first because it sets deviceId, which the Firebase listener's
        // parsing and the remove-from-map handler both use.
        setUpGoogleApiClient();
        setUpFirebase();
        setUpViews();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Deferred to here because PermissionUtils needs getActivity() to be attached.
        requestPermissions();
    }

    /**
     * Starts the permission chain: location with code 100, whose result in
     * onRequestPermissionsResult then triggers the phone-state request; if location is already
     * granted it goes straight to phone state.
     */
    private void requestPermissions() {

        if (!PermissionUtils.check(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.requestFromFragment(this, Manifest.permission.ACCESS_FINE_LOCATION,
                    100);
        } else {
            requestPhoneStatePermission();
        }
    }

    // One request at a time: the phone state is asked once the location is answered
    private void requestPhoneStatePermission() {
        // Nothing further happens when phone state is already granted; otherwise the answer
        // arrives with code 101.
        if (!PermissionUtils.check(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            PermissionUtils.requestFromFragment(this, Manifest.permission.READ_PHONE_STATE,
                    101);
        }
    }

    /**
     * Also called again when phone state is granted (code 101), which builds the client if the
     * device id can be read then.
     */
    private void setUpGoogleApiClient() {

        deviceId = Utils.getDeviceId(getActivity());

        if (deviceId != null) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Attaches a lasting listener at "locations"; any change under any player delivers the whole
     * node as one snapshot.
     */
    private void setUpFirebase() {

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        firebaseReference = database.getReference();
        firebaseReference.child("locations").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // Process the snapshot off the UI thread
                new ProcessPlayerData(snapshot).execute();

                // Update the player counter
                updatePlayerCounter(snapshot.getChildrenCount());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only logged; markers already on the map stay as they were.
                Log.e(TAG, databaseError.toString());
            }
        });
    }

    private void setUpViews() {

        sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // Restores consent from a previous session; the default false means a fresh install does
        // not publish its position.
        hasPermissionToUpdateUserLocation = sp.getBoolean("updateLocation", false);

        mapFragment =
                (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, so map and mClusterManager stay null until onMapReady
        // runs.
        mapFragment.getMapAsync(this);

        fabUpdateLocation = rootView.findViewById(R.id.fabUpdateLocation);
        fabUpdateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If already visible as a player remove yourself from the map
                if (hasPermissionToUpdateUserLocation) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("Remove you from the map?");
                    dialog.setMessage("This will remove you from the map so you will no longer be " +
                            "visible to other Pokémon Go players.");
                    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasPermissionToUpdateUserLocation = false;

                            // Persisted so the next launch restores the same state in setUpViews.
                            sp.edit().putBoolean("updateLocation", hasPermissionToUpdateUserLocation).apply();

                            // Remove user from list of locations
                            firebaseReference.child("locations").child(deviceId).removeValue();

                            // Stops location broadcasts while the screen stays open; onResume
                            // registers the receiver again whatever the consent.
                            unregisterLocationReceiver();

                            // Colors are passed in the reverse order from the add branch, which is
                            // how the fab shows shared versus not shared.
                            Utils.tintFab(fabUpdateLocation,
                                    getResources().getColor(R.color.colorSecondary),
                                    getResources().getColor(R.color.colorPrimary));
                            Toast.makeText(getActivity(), "Location removed", Toast.LENGTH_SHORT).show();
                        }
                    });

                    dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("Add you to the map?");
                    dialog.setMessage("You are not currently visible to other Pokémon Go players, but " +
                            "this will make your location visible. You can remove yourself at any time.");
                    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If team is 99, user has not selected a team
                            if (sp.getInt("team", 99) == 99) {
                                // On this path consent is set by consentToUpdateUserLocation only
                                // after a team is picked, so the first write carries the chosen
                                // team.
                                showTeamDialog();
                            } else {
                                hasPermissionToUpdateUserLocation = true;

                                sp.edit().putBoolean("updateLocation", hasPermissionToUpdateUserLocation).apply();

                                Utils.tintFab(fabUpdateLocation,
                                        getResources().getColor(R.color.colorPrimary),
                                        getResources().getColor(R.color.colorSecondary));

                                // Pushes the current position straight away instead of waiting for
                                // the next broadcast.
                                updateUserLocation(userLocation);
                            }
                        }
                    });

                    dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        fabSearch = rootView.findViewById(R.id.fabSearch);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), "Search for a place", Toast.LENGTH_LONG).show();
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(getActivity());
                    // The chosen place comes back in onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException |
                        GooglePlayServicesNotAvailableException e) {
                    // Ignored
                }
            }
        });

        fabMoveToCurrentLocation = rootView.findViewById(R.id.fabMoveToCurrentLocation);
        fabMoveToCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.zoomInToCurrentLocation(map, userLocation);
            }
        });

        fabInvite = rootView.findViewById(R.id.fabInvite);
        fabInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Invite a friend");
                dialog.setMessage("Invite a pal to add themselves to the map. That way you can " +
                        "find them wherever they're hunting :-)");
                dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a plain-text share containing the app_url string resource; the
                        // chooser lets the user pick the target app.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey you!");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, "This app lets you see a bunch of other Pokémon Go players around :-) Please check it out here's the link: "
                        + getActivity().getResources().getString(R.string.app_url));
                        startActivity(Intent.createChooser(sharingIntent, "Invite friend via"));
                    }
                });

                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Not cancelable, so only Ok or Cancel close it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        tvPlayerCounter = rootView.findViewById(R.id.tvPlayerCounter);

        // Shown on each launch until OK is pressed, which stores the "introduction" flag.
        if (!sp.getBoolean("introduction", false)) {
            showIntroduction();
        }

        cvNearestPlayer = rootView.findViewById(R.id.cvNearestPlayer);
        // Hidden until CalculateNearestPlayer finds a player closer than MAX_DISTANCE.
        cvNearestPlayer.setVisibility(View.GONE);
        tvNearestPlayer = rootView.findViewById(R.id.tvNearestPlayer);
        tvDistanceUnits = rootView.findViewById(R.id.tvDistanceUnits);

    }

    private void showIntroduction() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("How it works");
        dialog.setMessage("Pokémon Go players add their location to the map, and other players see " +
                "them as different colored markers depending on their team. Yours is green and " +
                "the locations are real-time.");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sp.edit().putBoolean("introduction", true).apply();
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Stores team 0, 1 or 2, the values the renderer's switch maps to icons; 99 in "team" means no
     * team chosen yet.
     */
    private void showTeamDialog() {

        final TeamDialog teamDialog = new TeamDialog(getActivity());
        // A color of 0 is fully transparent, so only the dialog's own layout is visible.
        teamDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        teamDialog.setCancelable(false);
        teamDialog.show();

        teamDialog.llTeamMystic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putInt("team", 0).apply();
                Toast.makeText(getActivity(), "Team Mystic selected", Toast.LENGTH_SHORT).show();

                consentToUpdateUserLocation(teamDialog);
            }
        });

        teamDialog.llTeamValor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sp.edit().putInt("team", 1).apply();
                Toast.makeText(getActivity(), "Team Valor selected", Toast.LENGTH_SHORT).show();

                consentToUpdateUserLocation(teamDialog);
            }
        });

        teamDialog.llTeamInstinct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sp.edit().putInt("team", 2).apply();
                Toast.makeText(getActivity(), "Team Instinct selected", Toast.LENGTH_SHORT).show();

                consentToUpdateUserLocation(teamDialog);
            }
        });
    }

    /**
     * Same steps as the direct Yes branch in setUpViews, plus closing the team dialog; it runs
     * after the team is saved so updateLocationsList writes that team.
     */
    private void consentToUpdateUserLocation(TeamDialog teamDialog) {
        hasPermissionToUpdateUserLocation = true;

        sp.edit().putBoolean("updateLocation", hasPermissionToUpdateUserLocation).apply();

        Utils.tintFab(fabUpdateLocation,
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorSecondary));

        updateUserLocation(userLocation);
        teamDialog.dismiss();
    }

    /**
     * The my-location layer is turned on here only if permission is already granted; otherwise the
     * code-100 result turns it on later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        if (PermissionUtils.check(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);
            // The built-in buttons are turned off; fabMoveToCurrentLocation does the recentering
            // instead.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
        }

        // Add the map clusterer
        setUpClusterer();
    }

    /**
     * Starts one ProcessMarker task per player; each one decides by key whether to add a marker.
     */
    private void setPlayerLocations(ArrayList<PlayerData> updatedPlayerData) {

        for (int i = 0; i < updatedPlayerData.size(); i++) {
            new ProcessMarker(updatedPlayerData.get(i)).execute();
        }
    }

    @Override
    public boolean onClusterItemClick(PlayerMarker playerMarker) {
        Utils.zoomInToCurrentLocation(map, playerMarker.getPosition());
        return true;
    }

    /**
     * Picks a marker icon from the player's team; teams outside 0 to 2 keep the default icon.
     */
    private class PlayerMarkerRenderer extends DefaultClusterRenderer<PlayerMarker> {

        public PlayerMarkerRenderer() {
            super(getActivity(), map, mClusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(PlayerMarker player, MarkerOptions markerOptions) {
            switch (player.getTeam()) {
                case 0:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_team_mystic_marker));
                    break;
                case 1:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_team_valor_marker));
                    break;
                case 2:
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_team_instinct_marker));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<PlayerMarker> cluster, MarkerOptions markerOptions) {
            // Clusters keep the library's default bubble drawing.
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Start clustering if at least 2 items overlap
            return cluster.getSize() > 1;
        }
    }

    /**
     * Needs map to be set, so it is called only from onMapReady.
     */
    private void setUpClusterer() {

        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<PlayerMarker>(getActivity(), map);

        mClusterManager.setRenderer(new PlayerMarkerRenderer());
        mClusterManager.setOnClusterItemClickListener(this);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        map.setOnCameraChangeListener(mClusterManager);
        // Without the camera listener clusters would not be recomputed on zoom, and without the
        // marker listener clicks would never reach onClusterItemClick.
        map.setOnMarkerClickListener(mClusterManager);
    }

    /**
     * Shared entry point for onConnected, the broadcast receiver, the code-100 permission result
     * and both consent paths. A null location skips the marker work but still reaches the publish
     * step.
     */
    private void updateUserLocation(final LatLng userLocation) {

        this.userLocation = userLocation;

        if (userLocation != null) {
            if (userLocationMarker == null) {

                // Added invisible with alpha 0 and then revealed through Utils.showMarker.
                userLocationMarker = map.addMarker(new MarkerOptions()
                        .position(userLocation)
                        .alpha(0)
                        .visible(false));
                // Anchors the icon at 75% of its width and at its bottom edge, so that point sits
                // on the position.
                userLocationMarker.setAnchor(0.75f, 1);
                Utils.showMarker(userLocationMarker);
                userLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_marker));

                // Animated zoom into current player position
                Utils.zoomInToCurrentLocation(map, userLocation);

                // Move to the current player position after a delay
                Handler handler = new Handler();

                // The Handler is created on the calling thread and the run captures this first
                // fix, so the camera goes to that first position 5.5 seconds later even if newer
                // fixes arrived.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Utils.moveInToCurrentLocation(map, userLocation);
                    }
                }, 5500);


            } else {
                // Later fixes animate the existing marker instead of adding a new one.
                Utils.moveMarker(map, userLocationMarker, userLocation);
            }
        }

        // Only users who gave consent are written to the database.
        if (hasPermissionToUpdateUserLocation) {
            // Add user location to locations database
            updateLocationsList();
        }
    }

    /**
     * The background step searches playerDataArray for the player's key; the UI-thread step adds a
     * cluster item when the key is new.
     */
    class ProcessMarker extends AsyncTask<Boolean, Void, Boolean> {

        PlayerData playerData;
        int playerPosition = 0;

        public ProcessMarker(PlayerData playerData) {
            this.playerData = playerData;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            boolean playerAlreadyExists = false;

            for (int i = 0; i < playerDataArray.size(); i++) {
                if (playerDataArray.get(i).getKey().equals(playerData.getKey())) {
                    // Player marker has already been added
                    playerAlreadyExists = true;
                    playerPosition = i;
                    break;
                }
            }

            return playerAlreadyExists;
        }

        @Override
        protected void onPostExecute(Boolean playerAlreadyExists) {
            super.onPostExecute(playerAlreadyExists);

        if (!playerAlreadyExists) {
            // Players whose entry lacks latitude or longitude have a null location and get no
            // marker.
            if (playerData.getLocation() != null) {
                PlayerMarker playerMarker = new PlayerMarker(playerData.getLocation(), playerData.getTeam());
                mClusterManager.addItem(playerMarker);
            }
        }

        playerDataArray.add(playerData);
    }

}

    /**
     * Finds the smallest distance from the user to any located player. It returns MAX_DISTANCE
     * when the user location is unknown or no player has a location, which onPostExecute treats as
     * nothing to show.
     */
    class CalculateNearestPlayer extends AsyncTask<Double, Void, Double> {

        private ArrayList<PlayerData> playerData;

        public CalculateNearestPlayer(ArrayList<PlayerData> playerData) {
            this.playerData = playerData;

        }

        @Override
        protected Double doInBackground(Double... doubles) {

            double nearestDistance = MAX_DISTANCE;

            if (userLocation != null) {

                // Seeds the minimum from the first player; if that player has no location the seed
                // stays MAX_DISTANCE. For distances [none, 3000, 800] the loop goes 10000, then
                // 3000, then 800.
                if (!playerData.isEmpty() && playerData.get(0).getLocation() != null) {
                    nearestDistance = LocationUtils.calculateDistance(userLocation,
                            playerData.get(0).getLocation());
                }

                for (int i = 1; i < playerData.size(); i++) {
                    if (playerData.get(i).getLocation() != null) {
                        double playerDistance = LocationUtils.calculateDistance(userLocation,
                                playerData.get(i).getLocation());

                        if (playerDistance < nearestDistance) {
                            nearestDistance = playerDistance;
                        }
                    }
                }
            }

            return nearestDistance;
        }

        @Override
        protected void onPostExecute(Double nearestDistance) {
            super.onPostExecute(nearestDistance);

            // Only show the nearest player when within the maximum distance
            if (nearestDistance < MAX_DISTANCE) {

                // Example: 2345 m becomes 2.345 km, rounded to two places by Utils.roundDouble;
                // 55.67 m shows with one decimal; 7 m shows "< 10". Exactly 100 falls into the
                // meters branch and exactly 10 into "< 10".
                if (nearestDistance > 100) {
                    double nearestDistanceInKm = nearestDistance/1000;
                    tvNearestPlayer.setText(String.valueOf(Utils.roundDouble(nearestDistanceInKm, 2)));
                    tvDistanceUnits.setText("km away");
                } else if (nearestDistance > 10) {
                    tvNearestPlayer.setText(String.valueOf(Utils.roundDouble(nearestDistance, 1)));
                    tvDistanceUnits.setText("m away");
                } else {
                    tvNearestPlayer.setText("< 10");
                    tvDistanceUnits.setText("m away");
                }

                // Nothing here hides the card again, so a later result at or above MAX_DISTANCE
                // leaves the last text showing.
                cvNearestPlayer.setVisibility(View.VISIBLE);

            }

        }
    }

    /**
     * Listens for LocationUpdateService.FILTER broadcasts carrying "latitude" and "longitude"
     * doubles. It is called from onResume, onConnected and the location-permission grant;
     * registration errors are logged instead of thrown.
     */
    private void registerLocationReceiver() {

        IntentFilter filter = new IntentFilter(LocationUpdateService.FILTER);

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Get extra data included in the Intent
               double latitude = intent.getExtras().getDouble("latitude");
               double longitude = intent.getExtras().getDouble("longitude");

                // Sets the field and passes the same value, which updateUserLocation stores again.
                userLocation = new LatLng(latitude, longitude);
                updateUserLocation(userLocation);
            }
        };

        try {
            getActivity().registerReceiver(locationReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Can run when no receiver is registered, for example in onPause after the remove-from-map
     * dialog already unregistered; Android throws in that case, so the error is only logged.
     */
    private void unregisterLocationReceiver() {
        try {
            getActivity().unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The first write replaces the whole child with the LatLng, and the second adds "team" under
     * it, so the order matters. ProcessPlayerData reads back the keys latitude, longitude and
     * team.
     */
    private void updateLocationsList() {
        firebaseReference.child("locations").child(deviceId).setValue(userLocation);
        firebaseReference.child("locations").child(deviceId).child("team").setValue(sp.getInt("team", 0));
    }

    /**
     * The long child count is widened to float for Utils.formatNumber.
     */
    private void updatePlayerCounter(float playerCount) {
        tvPlayerCounter.setText(Utils.formatNumber(playerCount));
    }

    // Result of the Place Autocomplete Activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful pick moves the camera; an error status is logged and a cancelled
            // search does nothing.
            Place place = PlaceAutocomplete.getPlace(getActivity(), data);
            Utils.zoomInToCurrentLocation(map, place.getLatLng());
            Log.i(TAG, "Place: " + place.getName());
        } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
            Status status = PlaceAutocomplete.getStatus(getActivity(), data);
            Log.i(TAG, status.getStatusMessage());
        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100: {

                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading index 0.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    if (hasPermissionToUpdateUserLocation) {
                        Utils.tintFab(fabUpdateLocation, getResources().getColor(R.color.colorPrimary),
                                getResources().getColor(R.color.colorSecondary));
                    }

                    // Answered while paused: the client connects on resume and onConnected reads it
                    if (googleApiClient != null && googleApiClient.isConnected()) {
                        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                        if (location != null) {
                            LatLng startLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            updateUserLocation(startLocation);
                        }
                    }

                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }
                    // Location broadcasts are only useful once location access is allowed, so
                    // listening starts here.
                    registerLocationReceiver();

                }
                // Phone state is asked whether location was granted or denied.
                requestPhoneStatePermission();
                break;
            }

            case 101: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Granted, set up the location client
                    setUpGoogleApiClient();
                } else {
                    // Permission denied - finish activity
                    getActivity().finish();
                }
                break;
            }
        }
    }

    /**
     * Restores the fab tint for a consenting user, seeds the position from the fused last location
     * if permission allows, then starts listening for service broadcasts.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (hasPermissionToUpdateUserLocation) {

            Utils.tintFab(fabUpdateLocation,
                    getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorSecondary));
        }

        // Get the last known location
        if (PermissionUtils.check(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (location != null) {
                LatLng startLocation = new LatLng(location.getLatitude(), location.getLongitude());
                updateUserLocation(startLocation);
            }
        }

        // Register the location receiver
        registerLocationReceiver();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Converts the snapshot into PlayerData off the UI thread: each child's value is parsed from
     * its string form as JSON. Entries that fail to parse are logged and skipped, and this
     * device's own key is left out.
     */
    class ProcessPlayerData extends AsyncTask<Void, Void, Void> {

        private ArrayList<PlayerData> updatedPlayerData;
        private DataSnapshot snapshot;

        public ProcessPlayerData(DataSnapshot snapshot) {
            this.snapshot = snapshot;
        }


        @Override
        protected Void doInBackground(Void... voids) {

            updatedPlayerData = new ArrayList<>();

            for (DataSnapshot postSnapshot : snapshot.getChildren()) {

                Log.d(TAG, postSnapshot.getValue().toString());

                try {
                    JSONObject playerData = new JSONObject(postSnapshot.getValue().toString());

                    LatLng playerPosition = null;
                    if (playerData.has("latitude") && playerData.has("longitude")) {
                        playerPosition = new LatLng(playerData.getDouble("latitude"), playerData.getDouble("longitude"));
                    }

                    // A missing team falls back to 0.
                    int team = 0;
                    if (playerData.has("team")) {
                        team = playerData.getInt("team");
                    }

                    // Don't add your own location
                    if (!postSnapshot.getKey().equals(deviceId)) {
                        PlayerData currentPlayerData = new PlayerData(postSnapshot.getKey(),
                                playerPosition, null, team);

                        updatedPlayerData.add(currentPlayerData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread, so both tasks start from there and receive the same list.
            setPlayerLocations(updatedPlayerData);
            new CalculateNearestPlayer(updatedPlayerData).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is null when no device id could be read; onConnected follows a successful
        // connect.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        registerLocationReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient != null) {
            // Disconnects only a connected client, and the receiver is released while the fragment
            // is in the background.
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
        unregisterLocationReceiver();
    }
}
