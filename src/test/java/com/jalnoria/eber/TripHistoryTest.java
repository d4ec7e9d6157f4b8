/*
 * Signs in, seeds three finished trips into the test server with History.add and opens
 * TripHistoryActivity. The tests check the day-grouped list, the date filter, a failed request,
 * the detail screen with its map and invoice, a detail whose map arrives late, and rating the
 * driver. trip builds each trip with one shared fare, route and driver but its own id, invoice
 * number and UTC creation time. The list and row helpers scroll a position into view and settle
 * before reading it, because a RecyclerView lays out only the rows on screen.
 */
package com.jalnoria.eber;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ondemandbay.brinew.R;

import localserver.History;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Trip history (TripHistoryActivity) and a trip's detail (TripHistoryDetailActivity). */
public class TripHistoryTest extends ServerTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The newest trip, t3. The server keeps this same object, so tests change its fields to steer
     * the server's answers (is_provider_rated) and read back what the server wrote (user_rating).
     */
    private JSONObject today;
    /**
     * The history list activity launched before each test.
     */
    private Activity history;

    /** Finished trips today, yesterday and on 5 March 2024, as the trip paths keep them. */
    @Before
    public void signInWithThreeTrips() throws Exception {
        // The three start times put each trip on its own day, so the list gets three date headers.
        String userId = signIn().getString("user_id");
        long now = System.currentTimeMillis();
        History.add(server, userId, trip("t1", 1709640000000L));
        History.add(server, userId, trip("t2", now - 24 * 3600 * 1000L));
        History.add(server, userId, today = trip("t3", now));
        history = host.launch(new Intent(app, TripHistoryActivity.class));
    }

    private static JSONObject trip(String id, long start) throws Exception {
        // The pattern writes a literal 'Z', so the formatter has to run in UTC for the text to
        // name the same instant; in the default zone it would be shifted by the local offset.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // org.json accepts the unquoted keys and single quotes used here. The fare adds up:
        // distance_cost 11.4 is 9.5 km × 1.2, time_cost 3.6 is 18 min × 0.2, and 5.5 + 11.4 + 3.6
        // gives the 20.5 total, all paid in cash.
        return new JSONObject("{unique_id:7,total:20.5,currency:'$',unit:1,source_address:'1 Main St',"
                + "destination_address:'Airport',sourceLocation:[30.26,-97.74],destinationLocation:"
                + "[30.2,-97.67],startTripToEndTripLocations:[[30.26,-97.74],[30.2,-97.67]],provider:"
                + "{first_name:'Ana',last_name:'Ruiz',picture:'',phone:'5550199'},is_trip_completed:1,"
                + "total_time:18,total_distance:9.5,total_waiting_time:0,distance_cost:11.4,time_cost:3.6,"
                + "surge_fee:0,tax_fee:0,total_after_tax_fees:20.5,referral_payment:0,promo_payment:0,"
                + "remaining_payment:0,card_payment:0,cash_payment:20.5,tip_amount:0,toll_amount:0,"
                + "user_miscellaneous_fee:0,user_tax_fee:0,provider_miscellaneous_fee:0,provider_tax_fee:0,"
                + "payment_mode:1,tripservice:{base_price:5.5,base_price_distance:1,price_for_total_time:0.2,"
                + "price_per_unit_distance:1.2,price_for_waiting_time:0,surge_multiplier:1,tax:0}}")
                .put("_id", id).put("invoice_number", "INV-" + id).put("user_create_time", iso.format(start));
    }

    /** The texts of views, joined by "|". */
    private static String texts(View parent, int... ids) {
        // The separator goes in only before the second and later texts. Each id has to name a
        // TextView under parent, or the cast or lookup fails.
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) parent.findViewById(id)).getText());
        }
        return texts.toString();
    }

    private RecyclerView list() {
        return history.findViewById(R.id.history_recycler_view);
    }

    /**
     * findViewByPosition returns null for rows that are not laid out, so the row is scrolled to
     * and the layout settled first.
     */
    private View row(int position) throws Exception {
        list().scrollToPosition(position);
        host.settle();
        return list().getLayoutManager().findViewByPosition(position);
    }

    /**
     * Returns the newest toast after the click. If the click shows no toast, an older toast's text
     * comes back instead.
     */
    private String toast(View view) throws Exception {
        click(view);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The month is zero-based, as in Calendar, so 2 is March. The newest dialog after the click is
     * expected to be the date picker.
     */
    private void pickDate(int field, int year, int month, int day) throws Exception {
        click(history.findViewById(field));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
    }

    @Test
    public void tripsAreGroupedByDayNewestFirst() throws Exception {
        // Six items: three date headers, each followed by its one trip. Rows 0, 2 and 4 are
        // headers and row 1 is today's trip, shown with "$ 20.5" from its currency and total.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Today", texts(row(0), R.id.tvDateSeparator));
        assertEquals("Ana Ruiz|$ 20.5", texts(row(1), R.id.tvHistoryDriverName, R.id.tvHistoryTripCost));
        assertEquals("Yesterday", texts(row(2), R.id.tvDateSeparator));
        assertEquals("5th March 2024", texts(row(4), R.id.tvDateSeparator));
    }

    @Test
    public void dateFilterNeedsBothDatesAndResetShowsAllAgain() throws Exception {
        View search = history.findViewById(R.id.ivSearchHistory);
        // Searching with no dates gives the valid-date toast, and a from date alone gives the
        // to-date toast.
        assertEquals(app.getString(R.string.msg_plz_select_valid_date), toast(search));
        pickDate(R.id.rlFromDate, 2024, 2, 1);
        assertEquals(app.getString(R.string.msg_plz_select_to_date), toast(search));
        pickDate(R.id.rlToDate, 2024, 2, 31);
        // Picked again after the to date, the from date still ends at the to date.
        pickDate(R.id.rlFromDate, 2024, 2, 1);
        click(history.findViewById(R.id.rlFromDate));
        Dialog from = ShadowDialog.getLatestDialog();
        // GregorianCalendar gives midnight of 31 March in the default zone, the to date picked
        // above, so the from picker can't go past the to date.
        assertEquals(new GregorianCalendar(2024, 2, 31).getTimeInMillis(),
                ((DatePickerDialog) from).getDatePicker().getMaxDate());
        from.dismiss();
        click(search);
        // 1 to 31 March 2024 keeps only the 5 March trip, so the list has its header and that one
        // trip.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("5th March 2024", texts(row(0), R.id.tvDateSeparator));

        // The toolbar icon clears the filter, which restores all six rows and puts back the
        // from-date placeholder text.
        click(history.findViewById(R.id.ivToolbarIcon));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals(app.getString(R.string.text_select_date), texts(history.getWindow()
                .getDecorView(), R.id.tvFromDate));
    }

    @Test
    public void failedHistoryRequestLeavesTheScreenFree() throws Exception {
        // Pointing the server URL at port 1 on the local host makes the history request fail. The
        // check is that no dialog is left showing afterwards.
        System.setProperty("server.url", "http://127.0.0.1:1");
        host.launch(new Intent(app, TripHistoryActivity.class));
        assertNull(shownDialog());
    }

    /** Opens today's trip from the list. */
    private Activity detail() throws Exception {
        // Row 1 is today's trip, t3. settle returns the detail activity the click opened.
        row(1).performClick();
        return host.settle();
    }

    @Test
    public void detailShowsTheTripItsRouteAndItsInvoice() throws Exception {
        Activity detail = detail();
        // "18 mins" comes from total_time 18 and "9.5 km" from total_distance with unit 1. The
        // date reads "Today" because t3 was created now.
        assertEquals("$20.5|1 Main St|Airport|18 mins|9.5 km|Ana Ruiz|Today", texts(
                detail.getWindow().getDecorView(), R.id.tvHistoryDetailCost, R.id.tvFareSrc,
                R.id.tvFareDest, R.id.tvHistoryDetailTripTime, R.id.tvHistoryDetailDistance,
                R.id.tvHistoryDetailDriverName, R.id.tvHistoryDetailDate));
        // The map is read by reflection. The second marker sits at the destination's longitude
        // -97.67, and the single polyline is the trip's recorded path.
        Object map = ReflectionHelpers.getField(detail, "googleMap");
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(-97.67, markers.get(1).getPosition().longitude, 0);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "polylines")).size());

        // The toolbar button opens the invoice dialog with the trip's total and its "INV-t3"
        // invoice number.
        click(detail.findViewById(R.id.btnToolBar));
        assertEquals("$20.5|INV-t3", texts(shownDialog().getWindow().getDecorView(),
                R.id.tvTotalCost, R.id.tvInvoiceNumber));
    }

    /** The trip detail, its map handed over only when a test calls mapArrives. */
    public static class LateMapDetail extends TripHistoryDetailActivity {
        private GoogleMap map;

        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
        }

        void mapArrives() {
            super.onMapReady(map);
        }
    }

    @Test
    public void detailBoundBeforeTheMapArrivesIsDrawnWhenItDoes() throws Exception {
        // The detail is started directly with the trip id, currency and unit extras instead of
        // through a click on the list.
        LateMapDetail detail = (LateMapDetail) host.launch(new Intent(app, LateMapDetail.class)
                .putExtra("trip_id", "t3").putExtra("currency", "$").putExtra("unit", 1));
        // The driver's name shows before any map, so binding the trip doesn't wait for the map.
        // Once the map arrives, both markers and the route line are drawn.
        assertEquals("Ana Ruiz", texts(detail.getWindow().getDecorView(), R.id.tvHistoryDetailDriverName));
        detail.mapArrives();
        Object map = ReflectionHelpers.getField(detail, "googleMap");
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(map, "markers")).size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map, "polylines")).size());
    }

    @Test
    public void ratingNeedsStarsAndARefusedOneShowsTheServersReason() throws Exception {
        Activity detail = detail();
        click(detail.findViewById(R.id.llHistoryRate));
        View submit = shownDialog().findViewById(R.id.btnDialogSubmitFeedback);
        // Submitting with no stars gives the give-rating toast. With 4 stars, a trip the server
        // sees as already rated gets the error_code_432 message.
        assertEquals(app.getString(R.string.msg_give_ratting), toast(submit));
        ((RatingBar) shownDialog().findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        today.put("is_provider_rated", 1);
        assertEquals(app.getString(R.string.error_code_432), toast(submit));

        today.put("is_provider_rated", 0);
        // With the flag cleared, a new rating dialog succeeds. The rate row is then hidden and the
        // server stores 4 as the user's rating.
        click(detail.findViewById(R.id.llHistoryRate));
        ((RatingBar) shownDialog().findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        assertEquals(app.getString(R.string.text_succesfully_rated),
                toast(shownDialog().findViewById(R.id.btnDialogSubmitFeedback)));
        assertEquals(View.GONE, detail.findViewById(R.id.llHistoryRate).getVisibility());
        assertEquals(4, today.getInt("user_rating"));
    }
}
