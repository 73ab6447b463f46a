/*
 * Drives MainActivity under Robolectric as a person would. start launches it with or without both
 * permissions, builds the service from the Intent the activity started and captures the map, while
 * fix, put, answer, click and confirm feed GPS fixes, database writes, permission replies and
 * taps, each ending in idle so callbacks have run before the asserts. setUp clears the whole
 * database and gives the phone the device id "me", so the user's own record is read at
 * locations/me. Markers are found by icon resource, and results are read from the camera,
 * TextViews, preferences and the database.
 */
package com.solvarex.pokemongo.pokemap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvarex.pokemongo.pokemap.dialogs.TeamDialog;
import com.solvarex.pokemongo.pokemap.services.LocationUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class PlayerMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Database node the tests write other players to and read the user's record from, keyed by
     * device id.
     */
    private final DatabaseReference locations = FirebaseDatabase.getInstance().getReference().child("locations");
    /**
     * The app's own preferences file, named after the package, where tests preset team and
     * updateLocation and read back introduction and team.
     */
    private final SharedPreferences sp = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<LocationUpdateService> service;
    /**
     * Fix timestamp in ms, advanced one minute per fix so every fix is newer than the last.
     */
    private long time;
    /**
     * Filled by the getMapAsync callback in start, so it stays null until idle has run that
     * callback.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        // Wipes the database root before each test, so no record from an earlier test shows up as
        // a player.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // The tests expect the app to key the user's own record by this id, hence every
        // valueOf("me").
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("me");
    }

    /** Launches the app as the phone does, with both permissions granted unless told otherwise. */
    private void start(boolean granted) {
        // Without a grant the app goes on to ask, which the test then answers through answer().
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        // setup() runs create, start, postCreate, resume and visible, so onResume has already
        // asked to start the service.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric only records startService; the service is built here from that recorded
        // Intent and started with startId 1.
        Intent started = shadowOf(activity).getNextStartedService();
        service = Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Runs the getMapAsync callback and other posted work, such as the GoogleApiClient's
        // onConnected, before the test goes on.
        idle();
    }

    /** Lets the main looper and the app's background work run. */
    private void idle() {
        // Forty rounds of a 5 ms sleep followed by draining the main looper give other threads,
        // such as the database's, about 200 ms to post their results back.
        for (int i = 0; i < 40; i++) {
            LockSupport.parkNanos(5000000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each call moves time on by one minute, in wall clock ms and elapsed ns alike, so the
        // first fix has time 60000 and elapsed 60000000000 ns.
        location.setTime(time += 60000);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    private void fix(double latitude, double longitude) {
        // Delivers the fix to LocationManager listeners, here the service registered in start, and
        // idle lets its broadcast reach the app.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(latitude, longitude));
        idle();
    }

    private void lastKnown(double latitude, double longitude) {
        // Only sets the last known GPS fix, which no listener hears about; the app sees it only
        // when it asks FusedLocationApi for a last location.
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
    }

    private void put(String key, Object value) {
        // idle waits for the write to reach the database's listeners, the app's included.
        locations.child(key).setValue(value);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses the positive button of the newest AlertDialog, such as OK on the introduction or on
     * a confirmation.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Joins the distance TextView and its unit TextView, giving strings such as "2.23 km away".
     */
    private String nearest() {
        return ((TextView) activity.findViewById(R.id.tvNearestPlayer)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tvDistanceUnits)).getText();
    }

    private Object valueOf(String key) {
        // A one-slot array lets the anonymous listener pass the value out; it stays null for an
        // absent key or if the listener has not fired by the end of idle.
        Object[] value = new Object[1];
        locations.child(key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    private Marker markerWith(int icon) {
        for (Marker marker : map.getMarkers()) {
            // Matched by drawable resource id, so the first marker with that icon wins and markers
            // without an icon are passed over.
            if (marker.getIcon() != null && marker.getIcon().resourceId == icon) return marker;
        }
        return null;
    }

    /** Answers the permission dialog on top, as the person does; the app is paused meanwhile. */
    private void answer(String permission, boolean granted) {
        // Permissions are asked through an Activity started for result, whose Intent names the
        // permissions being asked.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checks the order of asking: this permission, and only this one, must be the one asked
        // now.
        assertEquals(permission, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        if (granted) shadowOf(app).grantPermissions(permission);
        // Pausing before the result matches the phone, where the system prompt covers the
        // activity; resume then runs onResume again, which asks to start the service.
        controller.pause();
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        controller.resume();
        // Delivers that recorded start to the service with startId 2, so it can register now that
        // the permission may have been granted.
        service.startCommand(0, 2);
        idle();
    }

    @Test
    public void firstStartShowsIntroductionOnceThenAsksLocationAndPhoneState() {
        start(false);
        // Kept so the second start can show no new dialog appeared, since the latest dialog is
        // still this one.
        Object introduction = ShadowDialog.getLatestDialog();
        assertEquals("How it works", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        confirm();
        assertTrue(sp.getBoolean("introduction", false));

        lastKnown(51.5, 0);
        answer(ACCESS_FINE_LOCATION, true);
        assertTrue(map.isMyLocationEnabled());
        answer(READ_PHONE_STATE, true);
        assertFalse(activity.isFinishing());
        assertEquals(new LatLng(51.5, 0), markerWith(R.drawable.ic_user_marker).getPosition());
        fix(52, 1);
        assertEquals(new LatLng(52, 1), markerWith(R.drawable.ic_user_marker).getPosition());

        // A second launch in the same test keeps the preferences, so the introduction flag set
        // above keeps the dialog away.
        start(false);
        assertTrue(introduction == ShadowDialog.getLatestDialog());
    }

    @Test
    public void phoneStateDeniedClosesTheApp() {
        start(false);
        answer(ACCESS_FINE_LOCATION, false);
        // Refusing location leaves the app running; refusing phone state below makes it finish.
        assertFalse(activity.isFinishing());
        answer(READ_PHONE_STATE, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherPlayersShowAsTeamMarkersAndTapZoomsToThem() {
        put("mystic", Map.of("latitude", 51.51, "longitude", -0.1, "team", 0));
        put("valor", Map.of("latitude", 51.49, "longitude", -0.1, "team", 1));
        put("nowhere", Map.of("team", 2));
        put("unreadable", "not a player");
        put("me", Map.of("latitude", 51.5, "longitude", -0.12, "team", 2));
        start(true);
        // The counter counts all five children of locations, including those that draw nothing.
        assertEquals("5", ((TextView) activity.findViewById(R.id.tvPlayerCounter)).getText().toString());
        fix(51.5, -0.1);
        // Three markers: mystic, valor and the user's own; nowhere has no position, unreadable is
        // not a map, and me is the user.
        assertEquals(3, map.getMarkers().size());
        assertEquals(new LatLng(51.49, -0.1), markerWith(R.drawable.ic_team_valor_marker).getPosition());
        // Neither nowhere, which lacks coordinates, nor me, the user's own record, gets an
        // instinct marker.
        assertNull(markerWith(R.drawable.ic_team_instinct_marker));

        map.clickMarker(markerWith(R.drawable.ic_team_mystic_marker));
        // A tap on a player's marker centres the camera on that player.
        assertEquals(new LatLng(51.51, -0.1), map.getCameraPosition().target);
    }

    @Test
    public void nearestPlayerDistanceIsShownInItsUnit() {
        lastKnown(51.5, -0.1);
        start(true);
        // 0.1 degree north, about 11.1 km; the test expects the nearest player card to stay hidden
        // for it.
        put("far", Map.of("latitude", 51.6, "longitude", -0.1));
        assertEquals(View.GONE, activity.findViewById(R.id.cvNearestPlayer).getVisibility());
        // Each new player is nearer than the last, so the card always shows the newest one.
        put("km", Map.of("latitude", 51.52, "longitude", -0.1));
        // 0.02 degree of latitude here is about 2225 m, which the app shows as 2.23 km.
        assertEquals("2.23 km away", nearest());
        put("m", Map.of("latitude", 51.5003, "longitude", -0.1));
        // 0.0003 degree is about 33.38 m, shown in metres to one decimal.
        assertEquals("33.4 m away", nearest());
        put("near", Map.of("latitude", 51.50005, "longitude", -0.1));
        // 0.00005 degree is about 5.6 m, under 10 m, so no figure is given.
        assertEquals("< 10 m away", nearest());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvNearestPlayer).getVisibility());
    }

    @Test
    public void yourFixesMoveYourMarkerAndAreWrittenWhileOnTheMap() {
        // Presets opting in and team 2, so fixes are written without going through the add-me
        // dialogs.
        sp.edit().putBoolean("updateLocation", true).putInt("team", 2).apply();
        start(true);
        fix(51.5, -0.1);
        // The first fix zooms in to level 15 and centres on it.
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals(new LatLng(51.5, -0.1), map.getCameraPosition().target);
        fix(51.6, -0.2);
        assertEquals(new LatLng(51.6, -0.2), markerWith(R.drawable.ic_user_marker).getPosition());
        // The second fix overwrites the same record, along with the stored team.
        assertEquals(Map.of("latitude", 51.6, "longitude", -0.2, "team", 2), valueOf("me"));
    }

    @Test
    public void addMePicksATeamFirst() {
        start(true);
        fix(51.5, -0.1);
        click(R.id.fabUpdateLocation);
        confirm();
        ((TeamDialog) ShadowDialog.getLatestDialog()).llTeamValor.performClick();
        idle();
        // The default of 99 keeps a missing team from passing as 0.
        assertEquals(1, sp.getInt("team", 99));
        assertEquals(Map.of("latitude", 51.5, "longitude", -0.1, "team", 1), valueOf("me"));
    }

    @Test
    public void addMeWithATeamThenRemoveMe() {
        sp.edit().putInt("team", 0).apply();
        start(true);
        fix(51.5, -0.1);
        click(R.id.fabUpdateLocation);
        confirm();
        assertEquals(Map.of("latitude", 51.5, "longitude", -0.1, "team", 0), valueOf("me"));
        View fab = activity.findViewById(R.id.fabUpdateLocation);
        // The button's tint shows the state: primary while added, secondary after removal.
        assertEquals(app.getColor(R.color.colorPrimary), fab.getBackgroundTintList().getDefaultColor());

        click(R.id.fabUpdateLocation);
        confirm();
        // Removal deletes the record, so the listener reads null.
        assertNull(valueOf("me"));
        assertEquals("Location removed", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getColor(R.color.colorSecondary), fab.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void searchMovesTheMapToThePickedPlace() {
        start(true);
        click(R.id.fabSearch);
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION, search.getAction());
        shadowOf(activity).receiveResult(search, PlaceAutocomplete.RESULT_ERROR, new Intent().putExtra("status", "No network"));
        // The error reply carries only a status, and the camera stays where it began at 0, 0.
        assertEquals(new LatLng(0, 0), map.getCameraPosition().target);

        click(R.id.fabSearch);
        search = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("name", "Park").putExtra("latitude", 48.8).putExtra("longitude", 2.3));
        // The picked place's coordinates become the camera target.
        assertEquals(new LatLng(48.8, 2.3), map.getCameraPosition().target);
    }

    @Test
    public void moveToMyLocationAfterTheFirstFix() {
        start(true);
        click(R.id.fabMoveToCurrentLocation);
        // Before any fix the button leaves the camera at 0, 0.
        assertEquals(new LatLng(0, 0), map.getCameraPosition().target);
        fix(51.5, -0.1);
        // Moves away first, so the next check proves the button brought the camera back.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, 3), 5));
        click(R.id.fabMoveToCurrentLocation);
        assertEquals(new LatLng(51.5, -0.1), map.getCameraPosition().target);
    }

    @Test
    public void inviteSharesTheAppLink() {
        start(true);
        click(R.id.fabInvite);
        confirm();
        // The app starts a chooser whose EXTRA_INTENT holds the share Intent; its text must end
        // with the app link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_url)));
    }
}
