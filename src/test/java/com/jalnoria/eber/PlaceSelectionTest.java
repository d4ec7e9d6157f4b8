/*
 * Exercises the place selection screen opened from the map's "Where to?" card. Addresses are
 * picked from autocomplete suggestions, points are chosen by moving a map camera under the pin,
 * and home is saved through a dialog. Results are read back from the map view's labels, the
 * drawer's cacheManager and the user record. Two nested subclasses change the activity's timing:
 * LateMap holds the GoogleMap until the test releases it, and NoLocation ignores the location
 * client's connection. pick and dragTo act as a user would and then idle, so queued work and
 * server replies land before assertions.
 */
package com.jalnoria.eber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.ondemandbay.brinew.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Choosing the pickup and the destination, and the saved home and work addresses. */
public class PlaceSelectionTest extends MapTestCase {

    /**
     * Full address both dragged Zilker points resolve to. The map labels show only the part before
     * the first comma.
     */
    private static final String ZILKER =
            "Zilker Park, 2100 Barton Springs Rd, Austin, TX 78704, United States";

    @Test
    public void typedPickupAndDestinationAreGeocodedAndOpenTheRideView() throws Exception {
        openMap(30.2750, -97.7410);
        Activity places = whereTo();
        pick((AutoCompleteTextView) places.findViewById(R.id.acPickupLocation), "university");
        // Only the pickup is filled, so the selection screen stays in front.
        assertEquals(new LatLng(30.2849, -97.7341), drawer.cacheManager.getPickupLatLng());
        assertSame(places, host.current());

        // Filling the destination as well returns to the drawer, with the ride view showing both
        // addresses.
        pick((AutoCompleteTextView) places.findViewById(R.id.acDestinationLocation), "airport");
        assertSame(drawer, host.current());
        assertEquals("University of Texas at Austin", text(R.id.tvMapPickupAddress));
        assertEquals("Austin-Bergstrom International Airport", text(R.id.tvMapDestinationAddress));
        // Sedan: 3 + (11.694 km - 1) x 1.5 + 1403 s / 60 x 0.25.
        assertEquals("$ 24.89", text(R.id.tvFareEst));
        // The pickup-only case below counts four markers, and the chosen destination here adds one
        // more.
        assertEquals(5, markers().size());
    }

    @Test
    public void pointUnderThePinBecomesTheDestination() throws Exception {
        openMap(30.2750, -97.7410);
        Activity places = whereTo();
        // Focusing the destination input first makes the pin's point fill the destination. A
        // focused pickup input fills the pickup instead.
        places.findViewById(R.id.acDestinationLocation).requestFocus();
        // Switches the screen to choosing by map pin. dragTo then moves that map.
        click(places.findViewById(R.id.llSetLocation));
        dragTo(places.findViewById(R.id.destinationMapView), 30.2672, -97.7725);
        assertEquals(ZILKER,
                ((TextView) places.findViewById(R.id.tvDestinationAddress)).getText().toString());

        click(places.findViewById(R.id.btnConfirmAddress));
        assertSame(drawer, host.current());
        assertEquals("Zilker Park", text(R.id.tvMapDestinationAddress));
        assertEquals(new LatLng(30.2672, -97.7725), drawer.cacheManager.getDestinationLatLng());
    }

    @Test
    public void destinationLaterNeedsAPickupAndThenOpensTheRideViewWithItAlone() throws Exception {
        // No fix is given, so the pickup is not prefilled and "destination later" is refused with
        // a toast.
        openMap(null, null);
        Activity places = whereTo();
        click(places.findViewById(R.id.llDestinationLater));
        assertEquals(app.getString(R.string.msg_plz_select_pic_up_add),
                ShadowToast.getTextOfLatestToast());
        assertSame(places, host.current());

        pick((AutoCompleteTextView) places.findViewById(R.id.acPickupLocation), "capitol");
        click(places.findViewById(R.id.llDestinationLater));
        // Returning to the drawer needs one more looper pass before its labels and markers are
        // read.
        idle();
        assertSame(drawer, host.current());
        assertEquals("Texas State Capitol", text(R.id.tvMapPickupAddress));
        assertEquals(app.getString(R.string.text_hint_destination), text(R.id.tvMapDestinationAddress));
        // Without a destination, the label shows the hint and cacheManager keeps a null
        // destination.
        assertNull(drawer.cacheManager.getDestinationLatLng());
        // The pickup and the three sedans near it.
        assertEquals(4, markers().size());
    }

    @Test
    public void homeSavedInItsDialogFillsTheFocusedInputAndShowsOnTheMap() throws Exception {
        openMap(30.2750, -97.7410);
        // The map's home shortcut stays hidden until a home address exists.
        assertEquals(View.GONE, map.findViewById(R.id.llHomeAddress).getVisibility());
        Activity places = whereTo();
        TextView home = (TextView) places.findViewById(R.id.tvHomeAddress);
        assertEquals(app.getString(R.string.text_add_home), home.getText().toString());
        click(places.findViewById(R.id.llHome));
        Dialog dialog = shownDialog();
        // The idle lets the dialog's map come up before googleMap looks it up.
        idle();
        dragTo(dialog.findViewById(R.id.favAddressMapView), 30.2670, -97.7729);
        click(dialog.findViewById(R.id.btnConfirmFavAddress));
        // The server stores the full address, while the row label shows only the name before the
        // comma.
        assertEquals(ZILKER, user.getString("home_address"));
        assertEquals("Zilker Park", home.getText().toString());
        assertNull(shownDialog());

        // With home saved and the destination focused, tapping home fills the destination at once
        // and returns to the drawer.
        places.findViewById(R.id.acDestinationLocation).requestFocus();
        click(places.findViewById(R.id.llHome));
        assertSame(drawer, host.current());
        assertEquals("Zilker Park", text(R.id.tvMapDestinationAddress));
        assertEquals(new LatLng(30.2670, -97.7729), drawer.cacheManager.getDestinationLatLng());
        assertEquals(View.VISIBLE, map.findViewById(R.id.llHomeAddress).getVisibility());
    }

    @Test
    public void homeDialogConfirmedBeforeAnyPointIsChosenSavesNothing() throws Exception {
        // No fix and no drag, so the dialog has no point and confirming leaves home_address
        // absent.
        openMap(null, null);
        click(whereTo().findViewById(R.id.llHome));
        click(shownDialog().findViewById(R.id.btnConfirmFavAddress));
        assertFalse(user.has("home_address"));
    }

    /** The place selection, its map handed over only when a test calls mapArrives. */
    public static class LateMap extends DestinationSelectionActivity {
        /**
         * The map handed to onMapReady, kept until mapArrives passes it to the real handler.
         */
        private GoogleMap map;

        /**
         * super is not called, so the activity behaves as if the map has not arrived yet.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
        }

        void mapArrives() {
            // Passes on whatever map was kept, which is null if onMapReady never ran.
            super.onMapReady(map);
        }
    }

    /** The place selection whose location client does not connect. */
    public static class NoLocation extends DestinationSelectionActivity {
        /**
         * The empty body skips the parent's handling of the connection, so the activity gets no
         * location from its client.
         */
        @Override
        public void onConnected(Bundle bundle) {
        }
    }

    @Test
    public void locationBeforeTheMapMovesTheCameraOnceTheMapArrives() throws Exception {
        openMap(30.2750, -97.7410);
        LateMap places = (LateMap) host.launch(new Intent(app, LateMap.class));
        // Pin mode is entered while the map is still held back, so the known location must wait
        // for the map.
        click(places.findViewById(R.id.llSetLocation));
        places.mapArrives();
        // Once the map arrives, its camera centres on the fix that openMap gave.
        assertEquals(new LatLng(30.2750, -97.7410), googleMap(places.findViewById(
                R.id.destinationMapView)).getCameraPosition().target);
    }

    @Test
    public void pinConfirmedWithoutALocationClientBecomesThePickup() throws Exception {
        openMap(30.2750, -97.7410);
        Activity places = host.launch(new Intent(app, NoLocation.class));
        // With no location client, a confirmed pin fills the focused pickup, both its point and
        // its full address.
        places.findViewById(R.id.acPickupLocation).requestFocus();
        click(places.findViewById(R.id.llSetLocation));
        dragTo(places.findViewById(R.id.destinationMapView), 30.2672, -97.7725);
        click(places.findViewById(R.id.btnConfirmAddress));
        assertEquals(new LatLng(30.2672, -97.7725), drawer.cacheManager.getPickupLatLng());
        assertEquals(ZILKER, drawer.cacheManager.getPickupAddress());
    }

    /** Taps "Where to?" on the map, which opens the place selection. */
    private Activity whereTo() throws Exception {
        click(map.findViewById(R.id.cardWhereTo));
        // Assumes the click starts the selection activity synchronously, so it is already current.
        return host.current();
    }

    /** Types into an address input and picks the first suggestion from its list. */
    private void pick(AutoCompleteTextView input, String typed) throws Exception {
        // Focus comes first so the input being edited is the focused one. The idle after setText
        // lets suggestions load.
        input.requestFocus();
        input.setText(typed);
        idle();
        // Robolectric's windows never count as visible to their views, so the list the widget
        // shows by itself on a device is opened here.
        input.showDropDown();
        idle();
        // DPAD_DOWN highlights the first suggestion and ENTER selects it. Each key is sent as a
        // down and up pair, as a full press.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();
    }

    /** Moves a map's camera as a drag would, then lets the address under its centre load. */
    private void dragTo(View mapView, double latitude, double longitude) throws Exception {
        // The camera jumps without animation to a fixed zoom of 17, and the idle lets the app load
        // the address under the new centre.
        googleMap(mapView).moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(17).build()));
        idle();
    }
}
