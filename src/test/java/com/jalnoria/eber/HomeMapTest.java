/*
 * Checks the home map against the local server replacement. Each test opens the map at a device
 * location fix, then reads back the cached pickup and city, the vehicle-type list, map markers,
 * ETA and fare labels, dialogs and the payment mode. openRideToAirport saves the airport as home
 * and taps the Home chip, so most tests start with a destination and a fare already worked out. In
 * that ride view the marker count includes the pickup and destination markers, so the number of
 * cars is the count minus two.
 */
package com.jalnoria.eber;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ondemandbay.brinew.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home map: pickup from the device's fix, vehicle types, nearby cars, fare, payment, filters. */
public class HomeMapTest extends MapTestCase {

    @Test
    public void pickupComesFromTheFixAndTheCityGivesItsVehicleTypes() throws Exception {
        // Coordinates at the Texas State Capitol; the reverse lookup gives its street address and
        // Austin as the city.
        openMap(30.2750, -97.7410);
        assertEquals("Texas State Capitol, 1100 Congress Ave, Austin, TX 78701, United States",
                drawer.cacheManager.getPickupAddress());
        assertEquals("Austin", drawer.cacheManager.getCity());
        assertEquals(3, vehicleList().getAdapter().getItemCount());
        assertEquals(View.GONE, map.findViewById(R.id.llNoService).getVisibility());
    }

    @Test
    public void cityWithoutServiceShowsTheNoServicePanel() throws Exception {
        openMap(32.7767, -96.7970);
        assertEquals("Dallas", drawer.cacheManager.getCity());
        // Dallas has no service: the 481 error toast shows, the no-service panel appears and the
        // type list stays empty.
        assertEquals(app.getString(R.string.error_code_481), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, map.findViewById(R.id.llNoService).getVisibility());
        assertEquals(0, vehicleList().getAdapter().getItemCount());
        click(map.findViewById(R.id.llFareEstimate));
        // With no types, the fare estimate refuses with its own toast rather than opening a
        // dialog.
        assertEquals(app.getString(R.string.msg_no_service_type), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingATypeSelectsItAndLongPressDescribesIt() throws Exception {
        openRideToAirport();
        assertEquals("Sedan", typeName(1).getText().toString());
        int green = app.getResources().getColor(R.color.color_app_green);
        // Sedan at position 1 is the selected type on arrival, shown by its green name.
        assertEquals(green, typeName(1).getCurrentTextColor());
        tapRow(vehicleList(), 0);
        idle();
        assertEquals(green, typeName(0).getCurrentTextColor());
        assertFalse(green == typeName(1).getCurrentTextColor());
        // The fare label follows the newly selected type at position 0.
        assertEquals("$ 18.21", text(R.id.tvFareEst));

        View row = vehicleList().getLayoutManager().findViewByPosition(2);
        long now = SystemClock.uptimeMillis();
        // A held ACTION_DOWN with no ACTION_UP. Idling the main looper past the long-press
        // timeout, with 100 ms to spare, fires the long press on the SUV row.
        vehicleList().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                row.getLeft() + 5, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals("SUV", ((TextView) shownDialog().findViewById(R.id.tvTypeNameDialog)).getText());
        assertEquals("Large car for up to 6 riders",
                ((TextView) shownDialog().findViewById(R.id.tvTypeDescriptionDialog)).getText());
        click(shownDialog().findViewById(R.id.imageButtonOk));
        assertNull(shownDialog());
    }

    @Test
    public void nearbyCarsOfTheTypeShowWithTheNearestOnesEta() throws Exception {
        openRideToAirport();
        // Pickup and destination, then the three sedans within 5 km; the nearest is 1.6 km away.
        assertEquals(5, markers().size());
        // The nearest sedan, 1.6 km away, gives a 3 minute ETA, and having a car nearby enables
        // Ride Now.
        assertEquals("ETA : 3 min", text(R.id.tvMapEta));
        assertTrue(map.findViewById(R.id.btnRideNow).isEnabled());

        tapRow(vehicleList(), 2);
        idle();
        // No SUV is nearby: only the pickup and destination markers remain, Ride Now is disabled
        // and the ETA falls to 0 min.
        assertEquals(2, markers().size());
        assertFalse(map.findViewById(R.id.btnRideNow).isEnabled());
        assertEquals("ETA : 0 min", text(R.id.tvMapEta));
    }

    @Test
    public void fareEstimateComesFromTheDistanceAndTimeToTheDestination() throws Exception {
        openRideToAirport();
        // Sedan: 3 + (11.208 km - 1) x 1.5 + 1345 s / 60 x 0.25.
        assertEquals("$ 23.92", text(R.id.tvFareEst));
        click(map.findViewById(R.id.llFareEstimate));
        assertEquals("$ 23.92",
                ((TextView) shownDialog().findViewById(R.id.tvFareEstimate)).getText().toString());
        click(shownDialog().findViewById(R.id.btnFareOk));
        assertNull(shownDialog());
        // Closing the dialog keeps the ride view: the destination label shows the airport address
        // up to its first comma, and the five markers stay.
        assertEquals(AIRPORT.substring(0, AIRPORT.indexOf(',')), text(R.id.tvMapDestinationAddress));
        assertEquals(5, markers().size());
    }

    @Test
    public void paymentModeDefaultsByTheCityAndTheDialogChangesIt() throws Exception {
        openRideToAirport();
        // The city's settings make cash the default and also offer the cash button in the dialog.
        assertEquals(app.getString(R.string.text_cash), text(R.id.tvPaymentType));
        click(map.findViewById(R.id.llAddPayment));
        assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.btnPaymentCash).getVisibility());
        click(shownDialog().findViewById(R.id.btnPaymentCard));
        assertNull(shownDialog());
        assertEquals(app.getString(R.string.text_card), text(R.id.tvPaymentType));
        // Choosing card stores payment mode 0 in the API manager.
        assertEquals(0, drawer.apiManager.getPaymentMode());
    }

    @Test
    public void driverFiltersChangeWhichDriversComeBack() throws Exception {
        openRideToAirport();
        assertEquals(5, markers().size());
        // The toolbar icon over the map opens the driver filter panel, which lists three
        // languages.
        click(drawer.findViewById(R.id.ivToolbarIcon));
        assertEquals(View.VISIBLE, map.findViewById(R.id.llRequestFilter).getVisibility());
        RecyclerView languages = (RecyclerView) map.findViewById(R.id.rcvSpeakingLanguage);
        assertEquals(3, languages.getAdapter().getItemCount());
        click(map.findViewById(R.id.cbFemale));
        click(languages.getLayoutManager().findViewByPosition(1).findViewById(R.id.cbSelectLanguage));
        click(map.findViewById(R.id.btnApplyFilter));
        assertEquals(View.GONE, map.findViewById(R.id.llRequestFilter).getVisibility());
        // Female drivers speaking the language at position 1 leave one car besides the pickup and
        // destination markers.
        assertEquals(3, markers().size());
    }

    @Test
    public void languageTickedButNotAppliedIsDroppedAndTheShownTickIsSent() throws Exception {
        openRideToAirport();
        click(drawer.findViewById(R.id.ivToolbarIcon));
        RecyclerView languages = (RecyclerView) map.findViewById(R.id.rcvSpeakingLanguage);
        click(languages.getLayoutManager().findViewByPosition(1).findViewById(R.id.cbSelectLanguage));
        // Closing with ivClosed discards the unapplied tick, so the reopened panel shows it
        // cleared.
        click(map.findViewById(R.id.ivClosed));
        click(drawer.findViewById(R.id.ivToolbarIcon));
        CheckBox spanish = languages.getLayoutManager().findViewByPosition(1).findViewById(R.id.cbSelectLanguage);
        assertFalse(spanish.isChecked());
        click(spanish);
        click(map.findViewById(R.id.btnApplyFilter));
        // Applying only the re-ticked language gives the same single car, so the tick shown on
        // screen is the one sent.
        assertEquals(3, markers().size());
    }

    /** The map's Home chip, with the airport saved as home, opens the ride view to it. */
    private void openRideToAirport() throws Exception {
        // Set before openMap, so the map's Home chip carries the airport address and its location.
        user.put("home_address", AIRPORT).put("home_location", new JSONArray("[30.1975,-97.6664]"));
        openMap(30.2750, -97.7410);
        click(map.findViewById(R.id.llHomeAddress));
        // Lets the work started by the tap run before the caller asserts.
        idle();
    }

    private RecyclerView vehicleList() {
        return (RecyclerView) map.findViewById(R.id.rcvMapVehicleType);
    }

    private TextView typeName(int position) {
        return (TextView) vehicleList().getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.tvVehicleTypeFancy);
    }
}
