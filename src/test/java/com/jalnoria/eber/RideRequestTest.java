/*
 * Requests rides from the map fragment set up by MapTestCase, with the user's saved home as the
 * destination, and follows each request through the local server. The tests cover the surge and
 * fixed-fare confirmations, waiting for a driver and cancelling, a declined offer, a pending
 * cancellation charge, an area without service, and scheduling through the date and time pickers.
 * driverAnswers plays the driver's side by posting straight to the server, and the no-driver case
 * passes the push the server queued for the user's device token to the messaging service.
 */
package com.jalnoria.eber;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ondemandbay.brinew.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Asking for a ride from the map's ride view: now, waiting, cancelling, scheduling, bookings. */
public class RideRequestTest extends MapTestCase {

    @Test
    public void surgeAndFixedFareAreConfirmedThenTheTripScreenOpensWhenTheDriverAccepts()
            throws Exception {
        // San Antonio's sedan is in surge hours all day and the city offers fixed fares.
        openRide(29.4260, -98.4861, "[29.5337,-98.4698]");
        click(map.findViewById(R.id.btnRideNow));
        // The surge dialog's title carries the 1.5x multiplier; agreeing leads to the fixed-fare
        // prompt, and agreeing again creates the trip.
        assertEquals(app.getString(R.string.text_surge_pricing) + "\n↑1.5x", dialogText(R.id.tvDialogTitle));
        click(shownDialog().findViewById(R.id.btnYes));
        assertEquals(app.getString(R.string.msg_fixed_rate), dialogText(R.id.tvDialogMessage));
        click(shownDialog().findViewById(R.id.btnYes));
        // The trip is offered to p6 with both surge and fixed fare set, and the estimate shown is
        // the fixed price.
        JSONObject trip = trip();
        assertEquals("p6", trip.getString("current_provider"));
        assertEquals(1, trip.getInt("is_surge_hours"));
        assertTrue(trip.getBoolean("is_fixed_fare"));
        assertEquals(text(R.id.tvFareEst), "$ " + trip.getDouble("fixed_price"));
        // The waiting dialog shows the offered driver's full name and a cancel button.
        assertTrue(shownDialog().findViewById(R.id.btnTripCancel).isShown());
        JSONObject driver = trip.getJSONObject("provider");
        assertEquals(driver.getString("first_name") + " " + driver.getString("last_name"),
                dialogText(R.id.tvDriverNameDialog));

        driverAnswers(true);
        // The next status poll, at most 5 s later, finds the trip accepted; the trip screen's
        // loading dialog closes when its first status reply arrives.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end
                && (drawer.getSupportFragmentManager().findFragmentByTag("tripFragment") == null
                || shownDialog() != null); ) {
            host.settle();
        }
        assertTrue(drawer.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        assertNull(shownDialog());
    }

    @Test
    public void cancelWhileWaitingDropsTheTripAndTheMapStays() throws Exception {
        openRide(30.2750, -97.7410, "[30.1975,-97.6664]");
        click(map.findViewById(R.id.btnRideNow));
        // From this pick-up the trip is offered to p1.
        assertEquals("p1", trip().getString("current_provider"));
        // Cancelling removes the trip from the server, shows a toast, closes the waiting dialog
        // and leaves the map visible.
        click(shownDialog().findViewById(R.id.btnTripCancel));
        assertTrue(server.trips.isEmpty());
        assertEquals("Your trip is cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
        assertTrue(drawer.getSupportFragmentManager().findFragmentByTag("MapFragment").isVisible());
    }

    @Test
    public void whenTheOnlyDriverNearDeclinesNoDriverIsFound() throws Exception {
        // A device token lets the server queue a push for this user, which is read from the outbox
        // below.
        user.put("device_token", "device-1");
        openRide(30.2750, -97.7410, "[30.1975,-97.6664]");
        // Touching the first vehicle-type row picks the type whose offered driver is p4.
        tapRow((RecyclerView) map.findViewById(R.id.rcvMapVehicleType), 0);
        idle();
        click(map.findViewById(R.id.btnRideNow));
        assertEquals("p4", trip().getString("current_provider"));
        // When p4 declines, the server drops the trip; delivering the queued push shows the
        // no-provider toast and closes the waiting dialog.
        driverAnswers(false);
        assertTrue(server.trips.isEmpty());
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage
                .Builder("app@fcm.googleapis.com").addData("message", server.outbox.get("device-1")).build());
        host.settle();
        assertEquals(app.getString(R.string.message_no_provider_found), ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
    }

    @Test
    public void anUnpaidChargeOffersThePaymentScreen() throws Exception {
        // A pending unpaid trip blocks the request: the prompt leads to the payment screen opened
        // as from an invoice, and no trip is created.
        user.put("unpaid_trip_id", "t9");
        openRide(30.2750, -97.7410, "[30.1975,-97.6664]");
        click(map.findViewById(R.id.btnRideNow));
        assertEquals(app.getString(R.string.text_cancellation_charge_pending), dialogText(R.id.tvDialogMessage));
        click(shownDialog().findViewById(R.id.btnYes));
        assertTrue(host.current() instanceof PaymentActivity);
        assertTrue(host.current().getIntent().getBooleanExtra("is_from_invoice", false));
        assertTrue(server.trips.isEmpty());
    }

    @Test
    public void withoutAPaymentModeNoRideIsAskedFor() throws Exception {
        // Dallas has no service, so no vehicle type sets a payment mode.
        openRide(32.7767, -96.7970, "[32.7767,-96.7970]");
        // Without a payment mode the request is refused with a toast and nothing reaches the
        // server.
        click(map.findViewById(R.id.btnRideNow));
        assertEquals(app.getString(R.string.msg_please_select_payment_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(server.trips.isEmpty());
    }

    @Test
    public void aScheduledRideIsBookedAndListedInBookings() throws Exception {
        // Bookings start empty, and that screen is closed before the map opens.
        assertEquals(View.VISIBLE, bookings().findViewById(R.id.tvNoBooking).getVisibility());
        host.close();
        openRide(30.2750, -97.7410, "[30.1975,-97.6664]");
        // Chosen in the city's zone, as the pickers show it: 40 min ahead, past the 30 min lead.
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
        // 40 minutes ahead clears the lead, so the button shows the schedule text with the date
        // and time chosen.
        at.add(Calendar.MINUTE, 40);
        pickDateAndTime(at);
        assertTrue(((TextView) map.findViewById(R.id.btnRideNow)).getText().toString().matches(
                app.getString(R.string.text_schedule_ride) + "\n\\d{4}-\\d\\d-\\d\\d at \\d\\d:\\d\\d:\\d\\d"));
        // Booking shows a toast, hides the address panel and adds one row to bookings, ending with
        // the pickup address.
        click(map.findViewById(R.id.btnRideNow));
        assertEquals("Your ride is scheduled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, map.findViewById(R.id.llMapAddress).getVisibility());

        ListView list = (ListView) bookings().findViewById(R.id.lvBooking);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("\n" + drawer.cacheManager.getPickupAddress()));
        // The trip's zone is not left on the formatter that history and trip details share.
        assertEquals(TimeZone.getDefault(), drawer.appConfig.time12Format.getTimeZone());
    }

    @Test
    public void aTimeInsideTheLeadIsRefused() throws Exception {
        openRide(30.2750, -97.7410, "[30.1975,-97.6664]");
        // The current time falls inside the 30 minute lead, so the choice is refused and the
        // button keeps its ride-now text.
        pickDateAndTime(Calendar.getInstance(TimeZone.getTimeZone("America/Chicago")));
        assertEquals(app.getString(R.string.msg_create_trip_for_onward_time), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.text_ride_now), text(R.id.btnRideNow));
    }

    /** Opens the map at a fix with the user's saved home (there) as the destination. */
    private void openRide(double latitude, double longitude, String home) throws Exception {
        // Home is saved on the server's user record, so the home shortcut sets it as the
        // destination, and idle lets the map's data load.
        user.put("home_address", "Home").put("home_location", new JSONArray(home));
        openMap(latitude, longitude);
        click(map.findViewById(R.id.llHomeAddress));
        idle();
    }

    private void pickDateAndTime(Calendar at) throws Exception {
        // Opens the date picker, sets the day and confirms, then does the same for the hour and
        // minute.
        click(map.findViewById(R.id.ivRideLater));
        DatePickerDialog date = (DatePickerDialog) shownDialog();
        date.getDatePicker().updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog time = (TimePickerDialog) shownDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private BookingActivity bookings() throws Exception {
        // Launched anew on each call, so the list reflects the server's bookings at that moment.
        return (BookingActivity) host.launch(new Intent(app, BookingActivity.class));
    }

    private JSONObject trip() throws Exception {
        // The server keeps the current trip under the user id, and this is null once that trip is
        // dropped.
        return server.trips.get(user.getString("user_id"));
    }

    private String dialogText(int id) {
        return ((TextView) shownDialog().findViewById(id)).getText().toString();
    }

    /** The driver offered the trip answers it from the driver's app. */
    private void driverAnswers(boolean accept) throws Exception {
        // Posts to the server's driver endpoint from outside the app with the trip id, its offered
        // driver and 1 or 0 for the answer; any status but 200 fails the test.
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/provider/respondtrip")
                .openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("trip_id", trip().getString("_id"))
                    .put("provider_id", trip().getString("current_provider"))
                    .put("is_provider_accepted", accept ? 1 : 0).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }
}
