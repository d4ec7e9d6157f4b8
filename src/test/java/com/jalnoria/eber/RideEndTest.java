/*
 * Takes a trip set up by TripTestCase to its end and checks the screens that follow in the main
 * drawer's content frame: the tip dialog, the invoice, the feedback form and the map again, plus
 * the trip history list. endRide drives the driver's side through the server until the completion
 * push shows the tip dialog. Each test then goes on from that dialog by tipping, by letting it
 * time out or by cancelling it. Every fare figure comes from the same 12 minute ride.
 */
package com.jalnoria.eber;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.jalnoria.eber.fragment.FeedbackFragment;
import com.jalnoria.eber.fragment.MapFragment;
import com.ondemandbay.brinew.R;

import localserver.Payments;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The end of a ride: the tip, the invoice and the rating. */
public class RideEndTest extends TripTestCase {

    @Test
    public void tipIsPaidWithTheFareFromTheWalletThenTheCard() throws Exception {
        // A saved card and a wallet of 5 with wallet use on mean the wallet pays first.
        Payments.addCard(user, "Visa", "4242", "tok_visa");
        user.put("wallet", 5).put("is_use_wallet", 1);
        Dialog tip = endRide("payment_mode", 0);
        View shown = tip.getWindow().getDecorView();
        // Before any tip the fare of 23.22 shows both as payments and as total.
        assertEquals("23.22 23.22", text(shown, R.id.tvDialogTipPayments) + " "
                + text(shown, R.id.tvDialogTipTotal));
        // The timer counts down in seconds while the dialog waits.
        assertTrue(text(shown, R.id.tvTipTimer).endsWith("s"));
        ((EditText) tip.findViewById(R.id.etTipAmount)).setText("2");
        // A tip of 2 makes 25.22 owed: the wallet pays all of its 5 and is emptied, and the card
        // pays the other 20.22.
        click(tip.findViewById(R.id.btnApply));
        assertEquals("USD2.0", text(shownFragment().getView(), R.id.tvTipValue));
        assertEquals(5, trip.getDouble("wallet_payment"), 0);
        assertEquals(20.22, trip.getDouble("card_payment"), 0);
        assertEquals(0, user.getDouble("wallet"), 0);
    }

    @Test
    public void invoiceShowsTheServersFareAfterTheTipTimesOutThenLeadsToFeedback() throws Exception {
        endRide();
        // Advancing the main looper 30 seconds lets the tip dialog time out with no input, after
        // which the invoice shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle();
        View invoice = shownFragment().getView();
        // Base 3.0 plus distance 17.22 plus time 3.0 gives the total of 23.22, all of it owed in
        // cash.
        assertEquals("USD3.0 USD17.22 USD3.0 USD23.22 INV1 Cash : 23.22", text(invoice, R.id.tvBasePriceValue)
                + " " + text(invoice, R.id.tvDistanceCostValue) + " " + text(invoice, R.id.tvTimeCostValue)
                + " " + text(invoice, R.id.tvTotalCost) + " " + text(invoice, R.id.tvInvoiceNumber)
                + " " + text(invoice, R.id.tvInvoiceRemainAmount));
        click(invoice.findViewById(R.id.btnInvoiceSubmit));
        assertTrue(shownFragment() instanceof FeedbackFragment);
    }

    @Test
    public void feedbackNeedsStarsThenStoresTheRatingAndTheMapReturns() throws Exception {
        // Cancelling the tip dialog skips the tip and goes to the invoice.
        click(endRide().findViewById(R.id.btnCancel));
        click(shownFragment().getView().findViewById(R.id.btnInvoiceSubmit));
        View feedback = shownFragment().getView();
        // The form shows the driver's name, the 12 minutes and the distance of the ride.
        assertEquals("Ana Ruiz 12.0 mins 12.48 km", text(feedback, R.id.tvDriverFullName) + " "
                + text(feedback, R.id.tvTripTime) + " " + text(feedback, R.id.tvTripDistance));
        // Done with no stars only shows a toast asking for a rating.
        click(feedback.findViewById(R.id.btnFeedBackDone));
        assertEquals(app.getString(R.string.msg_give_ratting), ShadowToast.getTextOfLatestToast());
        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.etComment)).setText("Smooth ride");
        // With four stars and a comment, both are saved on the trip, the server drops the user's
        // current trip and the map returns.
        click(feedback.findViewById(R.id.btnFeedBackDone));
        assertEquals(4, trip.getDouble("user_rating"), 0);
        assertEquals("Smooth ride", trip.getString("user_review"));
        assertFalse(server.trips.containsKey(user.getString("user_id")));
        assertTrue(shownFragment() instanceof MapFragment);
    }

    @Test
    public void aFailedOrMalformedRatingReplyStillClosesTheProgress() throws Exception {
        // A thrown error here, and a reply holding only a message below, must both end with the
        // progress dialog closed.
        server.on("/usergiverating", fields -> {
            throw new IllegalStateException("down");
        });
        click(endRide().findViewById(R.id.btnCancel));
        click(shownFragment().getView().findViewById(R.id.btnInvoiceSubmit));
        View feedback = shownFragment().getView();
        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        click(feedback.findViewById(R.id.btnFeedBackDone));
        assertNull(shownDialog());
        server.on("/usergiverating", fields -> new JSONObject().put("message", "busy"));
        click(feedback.findViewById(R.id.btnFeedBackDone));
        assertNull(shownDialog());
    }

    @Test
    public void theEndedRideIsListedInTheHistoryWithItsDriverAndFare() throws Exception {
        endRide();
        RecyclerView list = host.launch(new Intent(app, TripHistoryActivity.class))
                .findViewById(R.id.history_recycler_view);
        // The row at position 1 holds the ended trip with its driver and cost.
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Ana Ruiz USD 23.22", text(row, R.id.tvHistoryDriverName) + " "
                + text(row, R.id.tvHistoryTripCost));
    }

    /** The ride goes 12 minutes to the airport and the driver ends it: the tip dialog shows. */
    private Dialog endRide(Object... tripFields) throws Exception {
        openTrip(tripFields);
        startRide();
        // Backdating the start by 12 minutes gives the ride its time.
        trip.put("start_time", System.currentTimeMillis() - 12 * 60000);
        // The driver reports its location at the destination and completes the trip, then the 209
        // push tells the app the ride has ended.
        driver("providerupdatelocation", "latitude", 30.1975, "longitude", -97.6664);
        driver("providercompletetrip");
        push("209");
        return shownDialog();
    }

    private Fragment shownFragment() {
        // The fragment in the main content frame, where the tip, invoice, feedback and map screens
        // replace one another.
        return main.getSupportFragmentManager().findFragmentById(R.id.contain_frame);
    }
}
