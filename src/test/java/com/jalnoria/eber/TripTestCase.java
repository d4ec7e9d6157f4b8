/*
 * Base for Robolectric tests that drive an accepted trip. openTrip seeds the trip on the local
 * server, fakes a GPS fix and launches the app on the trip screen. driver posts the driver side's
 * calls to that same server, and push hands the app the matching FCM message; moveOn and startRide
 * chain the two. openTrip must run before the others, because they read the trip it sets.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnoria.eber.utils.PreferenceStore;

import localserver.LocalServer;
import localserver.Trips;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A ride from the Texas State Capitol to the airport that the driver p1 (Ana Ruiz) has accepted. */
public abstract class TripTestCase extends MapTestCase {

    /**
     * Set by openTrip and read by driver for its trip_id, so driver, moveOn and startRide throw
     * NullPointerException if openTrip has not run.
     */
    protected JSONObject trip;
    protected MainDrawerActivity main;

    /** Starts the app with the device at the Capitol while the accepted trip runs. */
    protected View openTrip(Object... tripFields) throws Exception {
        JSONObject driver = LocalServer.data("drivers.json").getJSONArray("drivers").getJSONObject(0);
        trip = Trips.setState(server, user.getString("user_id"), driver, 1)
                .put("service_type_id", "austin-sedan").put("source_address", "Texas State Capitol, "
                        + "1100 Congress Ave, Austin, TX 78701, United States")
                .put("sourceLocation", new JSONArray().put(30.2747).put(-97.7404))
                .put("destination_address", AIRPORT)
                .put("destinationLocation", new JSONArray().put(30.1975).put(-97.6664));
        // tripFields are key-value pairs put after the fixed fields, so a repeated key wins:
        // openTrip("service_type_id", "x") replaces austin-sedan. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < tripFields.length; i += 2) {
            trip.put((String) tripFields[i], tripFields[i + 1]);
        }
        // The trip screen marks the trip as running when it opens, as in an earlier run.
        PreferenceStore.getInstance(app).setIsTripRequested(false);
        // The permission and the simulated fix are set before launchApp, so both are already in
        // place when the app first reads the location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2750);
        fix.setLongitude(-97.7410);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        main = (MainDrawerActivity) host.launchApp();
        // Also stores the trip fragment's view in the inherited map field; with no fragment tagged
        // tripFragment this throws NullPointerException.
        return map = main.getSupportFragmentManager().findFragmentByTag("tripFragment").getView();
    }

    /** Calls a path of the driver's side for this trip's driver, as the driver's app would. */
    protected void driver(String path, Object... fields) throws Exception {
        JSONObject body = new JSONObject().put("provider_id", "p1").put("trip_id", trip.getString("_id"));
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        // Setting doOutput makes HttpURLConnection send a POST.
        HttpURLConnection request = (HttpURLConnection) new URL(server.url() + "/" + path).openConnection();
        request.setDoOutput(true);
        request.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The \A delimiter makes Scanner read the whole response as one token, and the test fails
        // unless its success is true; getInputStream throws on an HTTP error status.
        assertTrue(new JSONObject(new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A")
                .next()).getBoolean("success"));
    }

    /** Hands the app the push the server sends with a trip change, as Firebase would. */
    protected void push(String message) throws Exception {
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("app@fcm.googleapis.com").addData("message", message).build());
        host.settle();
    }

    /** The driver moves the trip on to a status, and the push of that status follows. */
    protected void moveOn(int status, String push) throws Exception {
        driver("providersettripstatus", "is_provider_status", status);
        push(push);
    }

    /** The driver comes, arrives and starts the trip. */
    protected void startRide() throws Exception {
        // Statuses go up in this order, and each push here is 200 plus its status: status 4 pairs
        // with 204.
        moveOn(2, "200");
        moveOn(4, "204");
        moveOn(6, "206");
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
