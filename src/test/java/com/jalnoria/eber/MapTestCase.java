/*
 * Base for tests that start on the home map with a signed-in user. A test calls openMap to grant
 * location permissions, optionally feed one GPS fix and launch the app. openMap stores the
 * launched drawer activity and the map fragment's view in shared fields. The other helpers read
 * text from that view, run the main looper and the host until work settles, and reach the
 * GoogleMap behind a MapView. The drawer and map fields stay null until openMap has run, so text,
 * markers and anything that reads the map need it first.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.ondemandbay.brinew.R;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user on the home map, with the device's fix in Austin (or where a test puts it). */
public abstract class MapTestCase extends ServerTestCase {

    protected static final String AIRPORT = "Austin-Bergstrom International Airport, "
            + "3600 Presidential Blvd, Austin, TX 78719, United States";

    protected final Context app = RuntimeEnvironment.getApplication();
    protected JSONObject user;
    protected MainDrawerActivity drawer;
    protected View map;

    @Before
    public void signInFirst() throws Exception {
        // Runs before every subclass test, so user always holds the signed-in user's JSON record,
        // which tests change and read back.
        user = signIn();
    }

    /** Gives the device a fix (none when null) and opens the app on the map. */
    protected void openMap(Double latitude, Double longitude) throws Exception {
        // Permissions are granted before launch so the app can read a location while it starts.
        // longitude is unboxed only when latitude is non-null, so a latitude with a null longitude
        // throws here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (latitude != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(fix);
        }
        // The cast assumes launchApp lands on MainDrawerActivity. If no fragment is tagged
        // "MapFragment", getView is called on null and throws.
        drawer = (MainDrawerActivity) host.launchApp();
        map = drawer.getSupportFragmentManager().findFragmentByTag("MapFragment").getView();
    }

    /** Lets animations and layout passes run, then the app settle. */
    protected void idle() throws Exception {
        // idleFor advances the main looper clock by one second and runs every task that falls due
        // within it, including delayed ones, before the host settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
    }

    protected String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /** The map a map view shows. */
    protected GoogleMap googleMap(View mapView) {
        // A one-element array lets the anonymous callback hand its result out, because captured
        // locals must be effectively final.
        final GoogleMap[] googleMap = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap ready) {
                googleMap[0] = ready;
            }
        });
        // The callback only runs once the main looper is idled. If the map never becomes ready,
        // null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return googleMap[0];
    }

    protected List<Marker> markers() {
        // Reads the map object's field named "markers" by reflection, so a GoogleMap without that
        // field fails here. The element type is not checked.
        return ReflectionHelpers.getField(googleMap(map.findViewById(R.id.mapView)), "markers");
    }
}
