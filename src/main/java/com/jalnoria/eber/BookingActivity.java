/*
 * Fetches the user's scheduled rides once, when the screen is created, and lists them as plain
 * text rows. fetchScheduledTrips posts the user id and session token and shows a progress dialog.
 * onResponse removes the dialog and, for request 28, hands the body to loadScheduledTrips, which
 * refills the backing lists and switches between the list and the empty text. Other request codes
 * go to BaseActivity. On each resume the screen registers itself for admin-decision and
 * connectivity broadcasts.
 */
package com.jalnoria.eber;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.TripData;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's scheduled rides (drawer entry 3): for each, the day and time it starts and its
 * pickup address.
 */
public class BookingActivity extends BaseActivity {
    /**
     * Parallel to bookingRows: row i of the list is the text built from trip i here.
     */
    private ArrayList<TripData> scheduledTrips;
    /**
     * The ArrayAdapter was built on this very list, so it must be changed in place and never
     * replaced, or the adapter would keep showing the old list.
     */
    private ArrayList<String> bookingRows;
    private ArrayAdapter<String> bookingAdapter;
    private ListView bookingList;
    private MyFontTextView noItemText;

    /**
     * The reply arrives as request 28 and is read by parseScheduledTrips.
     */
    private void fetchScheduledTrips() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://api.example/getfuturetrip", jsonObject, 28, this, "POST");
            // Shown only after the request is started, so a JSONException from building the body
            // leaves no dialog open.
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("BookingActivity", e);
        }
    }

    /**
     * The parser answers false both for a failure and for no scheduled ride; either way the
     * empty text shows.
     */
    private void loadScheduledTrips(String response) {
        // Both lists are emptied before parsing so a reload never appends to the previous rows.
        // The parser itself fills scheduledTrips.
        scheduledTrips.clear();
        bookingRows.clear();
        boolean hasTrips = appConfig.parseScheduledTrips(response, scheduledTrips);
        for (TripData trip : scheduledTrips) {
            // Each row is the date, a comma and the time on one line, and the pickup address on
            // the second line of the same list item.
            bookingRows.add(trip.getScheduledDate() + ", " + trip.getScheduledTime() + "\n"
                    + trip.getSourceAddress());
        }
        bookingAdapter.notifyDataSetChanged();
        // The two views are always set opposite, so exactly one of the list and the empty text is
        // visible.
        noItemText.setVisibility(hasTrips ? View.GONE : View.VISIBLE);
        bookingList.setVisibility(hasTrips ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // Removed before any check, so an empty reply still clears the dialog.
        AppUtils.removeCustomProgressDialog();
        // An empty reply changes neither the list nor the empty text, so whatever showed before
        // stays.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        switch (serviceCode) {
            case 28:
                AppLog.log("GET_FUTURE_TRIP", response);
                loadScheduledTrips(response);
                break;
            default:
                // Any other request code is left to BaseActivity's handling.
                super.onResponse(response, serviceCode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        initToolbar();
        setToolbarTitle("Bookings");
        noItemText = (MyFontTextView) findViewById(R.id.tvNoBooking);
        bookingList = (ListView) findViewById(R.id.lvBooking);
        // The lists and adapter exist before fetchScheduledTrips runs, since its reply writes into
        // them.
        scheduledTrips = new ArrayList<>();
        bookingRows = new ArrayList<>();
        bookingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bookingRows);
        bookingList.setAdapter(bookingAdapter);
        fetchScheduledTrips();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume because both listeners are single static slots that another screen
        // may have taken over.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Shows the internet dialog while offline and dismisses it once connectivity returns.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isGpsOn) {
        // Same pattern for GPS: the dialog stays up until the GPS provider is reported on again.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void adminApproved() {
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }
}
