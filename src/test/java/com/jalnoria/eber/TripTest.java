/*
 * Follows an accepted ride on the main screen's trip fragment while the test plays the driver's
 * side: driver calls the driver's server requests, and push and moveOn deliver status codes to the
 * app. The tests read screen texts, the shown dialog, the sounds the fragment is playing, and the
 * markers and polylines held by the GoogleMap behind the trip map view, reached by reflection. The
 * trip and user objects are the server's own records. Tests change them to steer the next answer
 * and read them back to see what the app sent. Calling the driver, cancelling, the destination,
 * payment type, promo codes, ETA sharing and SOS are covered too.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalnoria.eber.fragment.TripFragment;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import localserver.DeviceSoundPool;
import localserver.LocalServer;
import localserver.Payments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following an accepted ride on the trip screen while the driver's side moves it on. */
public class TripTest extends TripTestCase {

    @Test
    public void rideShowsTheDriverTheCarAndEachStatusWithItsSoundAndRoute() throws Exception {
        // The driver-arrived sound is turned off first, so the arrival status plays nothing.
        PreferenceStore.getInstance(app).putDriverArrivedSoundOn(false);
        openTrip();
        assertEquals("1 Texas State Capitol Ana Ruiz Corolla AB-123", text(R.id.tvTripNumber) + " "
                + text(R.id.tvMapPickupAddress) + " " + text(R.id.tvDriverName) + " "
                + text(R.id.tvCarModal) + " " + text(R.id.tvCarNumber));
        // The pickup marker sits exactly at the trip's source position.
        assertTrue(markedAt(new LatLng(30.2894, -97.741)));

        // Status 2 shows the driver-started message and its sound but no route yet. After a driver
        // location update, status 4 shows the arrival and draws one route line.
        moveOn(2, "200");
        assertEquals(app.getString(R.string.text_driver_started), statusMessage());
        assertEquals(Collections.singletonList(R.raw.bullitin), sounds());
        assertEquals(0, polylines().size());
        driver("providerupdatelocation", "latitude", 30.2747, "longitude", -97.7404);
        moveOn(4, "204");
        assertEquals(app.getString(R.string.text_driver_arrvied), statusMessage());
        // The next status stops the start sound; the arrival sound is switched off.
        assertEquals(Collections.emptyList(), sounds());
        assertEquals(1, polylines().size());

        driver("providersettripstatus", "is_provider_status", 6);
        // The start time is set to 12 minutes ago, which the screen shows as "12 mins" once the
        // trip has started.
        trip.put("start_time", System.currentTimeMillis() - 12 * 60000);
        driver("providerupdatelocation", "latitude", 30.2500, "longitude", -97.7200);
        push("206");
        assertEquals(app.getString(R.string.text_trip_started), statusMessage());
        // Once the trip has started, the toolbar button becomes SOS, and the car model and number
        // fields show time and distance instead.
        assertEquals(app.getString(R.string.text_sos), main.toolbarButton.getText().toString());
        assertEquals("12 mins 3.37 km", text(R.id.tvCarModal) + " " + text(R.id.tvCarNumber));
    }

    @Test
    public void callAsksForThePermissionThenDialsTheDriver() throws Exception {
        click(openTrip().findViewById(R.id.btnCallDriver));
        // Calling first asks for CALL_PHONE with request code 4. The grant reported back with that
        // code dials the driver's number with its country code.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+15550199", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancelNeedsAReasonAndOnceTheDriverHasArrivedCostsTheFee() throws Exception {
        openTrip();
        moveOn(2, "200");
        moveOn(4, "204");
        click(main.toolbarButton);
        Dialog reasons = shownDialog();
        // After the driver has arrived, the reasons dialog shows a cancellation charge of USD4.0.
        assertEquals("USD4.0", text(reasons.findViewById(R.id.llCancelCharge), R.id.tvCancelCharge));
        // Confirming with no reason chosen is refused with a toast and the dialog stays up.
        // Choosing Other and typing a reason lets it through.
        click(reasons.findViewById(R.id.btnIamSure));
        assertEquals(app.getString(R.string.msg_plz_give_valid_reason), ShadowToast.getTextOfLatestToast());
        click(reasons.findViewById(R.id.rbReasonOther));
        ((EditText) reasons.findViewById(R.id.etOtherReason)).setText("Found another ride");
        click(reasons.findViewById(R.id.btnIamSure));
        // A confirmed cancel brings back the map fragment and removes the user's active trip on
        // the server. The trip keeps the reason and a total of 4, the charge shown above.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MapFragment"));
        assertFalse(server.trips.containsKey(user.getString("user_id")));
        assertEquals("Found another ride", trip.getString("cancel_reason"));
        assertEquals(4, trip.getDouble("total"), 0);
    }

    @Test
    public void driverCancellingShowsTheNoticeAndTheMap() throws Exception {
        openTrip();
        // The driver cancels on the server and status 214 reaches the app. The app shows the
        // cancel notice and the map, and the cancelled trip object heads the user's history.
        driver("providercanceltrip");
        push("214");
        assertEquals(app.getString(R.string.message_trip_cancel), text(shownDialog().getWindow()
                .getDecorView(), R.id.tvDialogMessage));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MapFragment"));
        assertSame(trip, server.history.get(user.getString("user_id")).get(0));
    }

    @Test
    public void destinationTypedThenPinnedIsStoredAndMarked() throws Exception {
        AutoCompleteTextView input = (AutoCompleteTextView) openTrip().findViewById(R.id.acDestinationTrip);
        input.requestFocus();
        input.setText("zilker");
        // Each idle lets autocomplete results arrive and the drop-down update before the next key.
        // Down then Enter picks the first suggestion.
        idle();
        input.showDropDown();
        idle();
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();
        assertEquals("Zilker Park, 2100 Barton Springs Rd, Austin, TX 78704, United States",
                trip.getString("destination_address"));
        assertTrue(markedAt(new LatLng(30.2670, -97.7729)));

        // Pin mode: the camera is moved to a point at zoom 17, and confirming stores the address
        // found there and the camera target exactly as the destination, then marks it.
        click(map.findViewById(R.id.ivSelectDestination));
        googleMap(map.findViewById(R.id.tripMapView)).moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(30.2849, -97.7341)).zoom(17).build()));
        idle();
        click(map.findViewById(R.id.btnTripDestinationConfirm));
        assertTrue(trip.getString("destination_address").startsWith("University of Texas at Austin"));
        assertEquals("[30.2849,-97.7341]", trip.getJSONArray("destinationLocation").toString());
        assertTrue(markedAt(new LatLng(30.2849, -97.7341)));
    }

    @Test
    public void paymentTypeBecomesCardOnlyWithACard() throws Exception {
        openTrip();
        click(map.findViewById(R.id.ivSelectPayment));
        // With no card on file, choosing card gets the error_code_442 message and the payment
        // stays cash.
        click(map.findViewById(R.id.ivBtnCard));
        assertEquals(app.getString(R.string.error_code_442), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.text_cash), text(R.id.tvSelectPayment));

        // After a card is added, the switch succeeds and the trip's payment_mode becomes 0.
        Payments.addCard(user, "Visa", "4242", "tok_visa");
        click(map.findViewById(R.id.ivSelectPayment));
        click(map.findViewById(R.id.ivBtnCard));
        assertEquals(app.getString(R.string.text_card), text(R.id.tvSelectPayment));
        assertEquals(0, trip.getInt("payment_mode"));
        // A refused switch back to cash leaves the screen on the trip's card.
        server.on("/userchangepaymenttype", fields -> LocalServer.error(400));
        click(map.findViewById(R.id.ivSelectPayment));
        click(map.findViewById(R.id.ivBtnCash));
        assertEquals(app.getString(R.string.text_card), text(R.id.tvSelectPayment));
    }

    @Test
    public void tripScreenWaitsForItsMapAndForTheDriversPosition() throws Exception {
        // The driver-position request always fails with 431, so the target-location button is
        // pressed while the driver's position is unknown.
        server.on("/getproviderlatlong", fields -> LocalServer.error(431));
        click(openTrip().findViewById(R.id.ivTripTargetLocation));
        final String[] status = new String[1];
        // The status answer is captured as raw text so it can be fed to a second trip fragment
        // below.
        main.getTripStatus((response, serviceCode) -> status[0] = response);
        host.settle();
        // A new trip screen gets its first status before its map is ready.
        TripFragment again = new TripFragment();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.contain_frame, again, "tripFragment").commitNow();
        again.onResponse(status[0], 17);
        host.settle();
        // No map fragment takes over after a status arrives before the new fragment's map is
        // ready.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MapFragment"));
    }

    @Test
    public void promoCodeOfTheCityIsAppliedAndAnUnknownOneRefused() throws Exception {
        // The trip is opened with payment_mode 0 before the promo button is used.
        click(openTrip("payment_mode", 0).findViewById(R.id.ivBtnPromo));
        Dialog promo = shownDialog();
        ((EditText) promo.findViewById(R.id.etDialogInput)).setText("NOPE");
        // "NOPE" gets the error_code_421 message and the dialog stays open. "austin10" is accepted
        // and stored as "AUSTIN10", so case doesn't matter.
        click(promo.findViewById(R.id.btnDialogPositive));
        assertEquals(app.getString(R.string.error_code_421), ShadowToast.getTextOfLatestToast());
        ((EditText) promo.findViewById(R.id.etDialogInput)).setText("austin10");
        click(promo.findViewById(R.id.btnDialogPositive));
        assertFalse(promo.isShowing());
        // After a promo is applied, the promo button can no longer be clicked.
        assertFalse(map.findViewById(R.id.ivBtnPromo).isClickable());
        assertEquals("AUSTIN10", trip.getJSONObject("promo").getString("code"));
    }

    @Test
    public void etaIsSharedOnceTheTripHasStarted() throws Exception {
        View share = openTrip().findViewById(R.id.ivEtaShare);
        click(share);
        // Sharing before the trip starts gets a toast. After startRide, the share text gives the
        // destination, the driver's name and the time to arrive.
        assertEquals(app.getString(R.string.msg_share_et_after_trip_start), ShadowToast.getTextOfLatestToast());
        startRide();
        share.performClick();
        // The chooser opens once the distance matrix answers.
        for (int i = 0; i < 250 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            // The loop gives up after 250 rounds of 20 ms, about five seconds, and otherwise stops
            // as soon as an activity has been started. The chooser wraps the share intent in
            // EXTRA_INTENT.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent chosen = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I will reach " + AIRPORT + " with Ana Ruiz in 22 mins",
                chosen.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sosCountsDownThenTextsTheContactsWhereTheUserIs() throws Exception {
        openTrip();
        startRide();
        click(main.toolbarButton);
        // With no emergency contacts, SOS shows a toast. After one contact is added, SOS starts a
        // countdown.
        assertEquals(app.getString(R.string.text_no_emergency_contact), ShadowToast.getTextOfLatestToast());
        user.put("emergency_contacts", new JSONArray().put(new JSONObject().put("_id", "c1")
                .put("name", "Bo").put("phone", "+15550111").put("is_always_share_ride_detail", 0)));
        click(main.toolbarButton);
        // Moving the main looper's clock ten seconds ahead runs the countdown out, and settle lets
        // the text be sent. The message reaches the contact's phone in server.outbox with a maps
        // link at the user's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.settle();
        assertEquals("SOS from : https://www.google.co.in/maps/place/30.275,-97.741",
                server.outbox.get("+15550111"));
    }

    private static String statusMessage() {
        // Status text of the dialog that shownDialog returns, and fails when none is shown.
        return text(shownDialog().getWindow().getDecorView(), R.id.tvStatusMessage);
    }

    private boolean markedAt(LatLng position) {
        List<Marker> markers = ReflectionHelpers.getField(googleMap(map.findViewById(R.id.tripMapView)), "markers");
        // LatLng.equals compares exact coordinates, so a marker counts only at exactly the given
        // position.
        return markers.stream().anyMatch(marker -> marker.getPosition().equals(position));
    }

    private List<?> polylines() {
        return ReflectionHelpers.getField(googleMap(map.findViewById(R.id.tripMapView)), "polylines");
    }

    /** The sounds the trip screen is playing. */
    private List<Integer> sounds() {
        // The fragment's soundPool field is read by reflection, and its DeviceSoundPool shadow
        // reports which sound resources are playing.
        Object trip = main.getSupportFragmentManager().findFragmentByTag("tripFragment");
        return ((DeviceSoundPool) Shadow.extract(ReflectionHelpers.getField(trip, "soundPool"))).playing();
    }
}
