/*
 * Shows the stored user's trip history as a list grouped under date headers, with an optional
 * inclusive from/to date filter. onCreate wires the views and date pickers and sends the history
 * POST with service code 18; onResponse passes the reply to loadHistory, which fills allTrips and
 * builds the adapter from groupByDate. Search runs filterByDateRange over allTrips and then
 * groupByDate, and the refresh icon resets the filter labels and regroups all trips. groupByDate
 * reuses and clears the displayedTrips, uniqueDates and sectionPositions fields, and the adapter
 * receives those same objects.
 */
package com.jalnoria.eber;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnoria.eber.adapter.TripHistoryAdapter;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.MyTitleFontTextView;
import com.jalnoria.eber.models.TripData;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.ImageFileHelper;
import com.ondemandbay.brinew.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This activity display trip history between any a date range.
 * Here user can search trip by entering a date range.
 * This  histroy is grouped by date.
 */
public class TripHistoryActivity extends BaseActivity {
    public ImageFileHelper activityHelper;
    private ImageView searchButton;
    private MyFontTextView fromDateText, toDateText;
    private RelativeLayout fromDateLayout, toDateLayout;
    private RecyclerView historyRecyclerView;
    /**
     * allTrips holds every trip from the last reply. displayedTrips is the grouped list handed to
     * the adapter, with header rows mixed in among the trips.
     */
    private ArrayList<TripData> allTrips;
    private ArrayList<Date> uniqueDates;
    private ArrayList<TripData> displayedTrips;
    /**
     * Sorted indexes of the header rows inside displayedTrips, shared with the adapter.
     */
    private TreeSet<Integer> sectionPositions;
    private TripHistoryAdapter historyAdapter;
    private MyTitleFontTextView noItemText;
    private Calendar selectedCalendar;
    /**
     * The picked dates as millis at local midnight, used only to bound the other picker.
     */
    private long fromDateMillis, toDateMillis;
    private boolean fromDateSelected, toDateSelected;
    /**
     * Set once to today in onCreate, so both pickers always open on today's date.
     */
    private int pickerDay, pickerMonth, pickerYear;
    private String selectedDateText;
    private DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;

    private void searchHistory() {
        // A date counts as unset while its label still shows the text_select_date placeholder; the
        // three toasts cover both dates unset, only the from date unset, and only the to date
        // unset.
        if (TextUtils.equals(fromDateText.getText().toString(),
                getResources().getString(R.string.text_select_date))
                || TextUtils.equals(toDateText.getText().toString(),
                getResources().getString(R.string.text_select_date))) {
            if (TextUtils.equals(fromDateText.getText().toString(),
                    getResources().getString(R.string.text_select_date))
                    && TextUtils.equals(toDateText.getText().toString(),
                    getResources().getString(R.string.text_select_date))) {
                AppUtils.showToast(
                        getResources().getString(R.string.msg_plz_select_valid_date), this);
            } else if (TextUtils.equals(fromDateText.getText().toString(),
                    getResources().getString(R.string.text_select_date))) {
                AppUtils.showToast(
                        getResources().getString(R.string.msg_plz_select_from_date), this);
            } else {
                AppUtils.showToast(getResources().getString(R.string.msg_plz_select_to_date),
                        this);
            }
        } else {
            // Filtering builds a new list and leaves allTrips whole for refresh, while grouping
            // overwrites the shared lists.
            historyAdapter = new TripHistoryAdapter(this, groupByDate(
                    filterByDateRange(allTrips, fromDateText.getText().toString(),
                            toDateText.getText().toString())), sectionPositions);
            historyRecyclerView.setAdapter(historyAdapter);
        }
    }

    private void fetchHistory() {
        JSONObject jHistory = new JSONObject();
        try {
            jHistory.accumulate("user_id", preferences.getUserId());
            jHistory.accumulate("token", preferences.getSessionToken());
            // The reply comes back to onResponse with code 18; the progress dialog is removed in
            // loadHistory, or directly on an empty reply.
            new WebRequest(this, "https://service.example/userhistory", jHistory, 18, this, "POST");
            AppUtils.showCustomProgressDialog(this,
                    getResources().getString(R.string.msg_waiting_for_history), false, null);
        } catch (JSONException e) {
            AppLog.handleException("TripHistoryActivity", e);
        }
    }

    private void showFromDatePicker() {
        // The dialog opens on pickerYear, pickerMonth and pickerDay, and fromDateListener stores
        // the choice.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, fromDateListener, pickerYear, pickerMonth,
                pickerDay);
        // The from date is never later than the picked to date, or than today.
        if (toDateSelected) {
            datePickerDialog.getDatePicker().setMaxDate(toDateMillis);
        } else {
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        datePickerDialog.show();
    }

    private void showToDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, toDateListener, pickerYear, pickerMonth,
                pickerDay);
        // With a from date picked, the to date is held between that date and now; without one,
        // only now bounds it.
        if (fromDateSelected) {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePickerDialog.getDatePicker().setMinDate(fromDateMillis);
        } else {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        datePickerDialog.show();
    }

    /**
     * Returns the second date compared against the first, so a newer first argument gives a
     * negative value. If either string fails to parse, the result is 0 and the pair counts as
     * equal.
     */
    private int compareDates(String first, String second) {
        int returnVal = 0;
        try {
            // Parses with dateTimeFormat, while grouping and filtering use dateFormat.
            SimpleDateFormat sdf = appConfig.dateTimeFormat;
            Date secondDate = sdf.parse(second);
            Date firstDate = sdf.parse(first);
            returnVal = secondDate.compareTo(firstDate);
        } catch (ParseException e) {
            AppLog.handleException("TripHistoryActivity", e);
        }
        return returnVal;
    }

    private ArrayList<TripData> groupByDate(ArrayList<TripData> trips) {
        // The fields are cleared rather than replaced, so an adapter built from them earlier sees
        // the new contents.
        displayedTrips.clear();
        uniqueDates.clear();
        sectionPositions.clear();
        try {

            SimpleDateFormat dateFormat = appConfig.dateFormat;
            Calendar calendar = Calendar.getInstance();
            // compareDates compares second to first, so this sort puts the newest trip first and
            // the headers run from newest to oldest.
            Collections.sort(trips, new Comparator<TripData>() {
                public int compare(TripData o1, TripData o2) {

                    return compareDates(o1.getDate(), o2.getDate());
                }
            });
            HashSet<Date> uniquedate = new HashSet<>();
            for (int i = 0; i < trips.size(); i++) {
                AppLog.log("TripHistoryActivity", "" + trips.get(i).getDate());
                // HashSet.add returns false for a date already seen, so uniqueDates keeps each
                // date once, in first-seen order.
                if (uniquedate.add(dateFormat.parse(trips.get(i).getDate()))) {
                    uniqueDates.add(dateFormat.parse(trips.get(i).getDate()));
                }
            }
            for (int i = 0; i < uniqueDates.size(); i++) {
                calendar.setTime(uniqueDates.get(i));

                TripData tripData = new TripData();
                // A header row is a TripData carrying only the formatted date, and its index is
                // recorded in sectionPositions. For example, two trips on date A and one on date B
                // give [header A, a1, a2, header B, b1] and positions {0, 3}.
                tripData.setDate(dateFormat.format(uniqueDates.get(i)));
                displayedTrips.add(tripData);
                sectionPositions.add(displayedTrips.size() - 1);
                // Every trip is scanned for each date, matching on the parsed dateFormat value, so
                // the cost grows with dates times trips.
                for (int j = 0; j < trips.size(); j++) {
                    Calendar calendarData = Calendar.getInstance();
                    calendarData.setTime(dateFormat.parse(trips.get(j).getDate()));
                    if (calendar.getTime().compareTo(calendarData.getTime()) == 0) {
                        displayedTrips.add(trips.get(j));
                    }
                }

            }
        } catch (ParseException e) {
            // A parse failure stops grouping and returns the rows built so far.
            AppLog.handleException("TripHistoryActivity", e);
        }

        return displayedTrips;
    }

    private ArrayList<TripData> filterByDateRange(ArrayList<TripData> trips, String fromDate,
                                                  String toDate) {
        ArrayList<TripData> filteredTripsData = new ArrayList<>();
        try {
            SimpleDateFormat dateFormat = appConfig.dateFormat;
            Date firstDate = dateFormat.parse(fromDate);
            Date secondDate = dateFormat.parse(toDate);
            for (int i = 0; i < trips.size(); i++) {
                Date date = dateFormat.parse(trips.get(i).getDate());
                // Both ends are inclusive, so a trip dated exactly on the from or to date is kept.
                if ((date.compareTo(firstDate) >= 0) && (date.compareTo(secondDate) <= 0)) {
                    AppLog.log("date","ok");
                    filteredTripsData.add(trips.get(i));
                }
            }
        } catch (ParseException e) {
            // A parse failure, including one on either bound, returns whatever matched before it.
            AppLog.handleException("TripHistoryActivity", e);
        }
        return filteredTripsData;
    }

    private void loadHistory(String response) {
        allTrips.clear();
        // parseTripHistory fills allTrips and reports success. On failure the old adapter stays
        // set, but the list is hidden behind the empty view.
        boolean isSuccess = appConfig.parseTripHistory(response, allTrips);
        if (isSuccess) {
            historyAdapter = new TripHistoryAdapter(this, groupByDate(allTrips), sectionPositions);
            historyRecyclerView.setAdapter(historyAdapter);
        }
        // The empty view shows when parsing failed or the reply held no trips.
        toggleEmptyView(isSuccess && (allTrips.size() > 0));
        AppUtils.removeCustomProgressDialog();
    }

    private void toggleEmptyView(boolean hasTrips) {
        if (hasTrips) {
            noItemText.setVisibility(View.GONE);
            historyRecyclerView.setVisibility(View.VISIBLE);
        } else {
            noItemText.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // Only code 18 has a case; an empty reply just removes the progress dialog.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }
        switch (serviceCode) {
            case 18:
                AppLog.log("USER_HISTORY", response);
                loadHistory(response);
                break;
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called through the static connectivity listener that onResume points at this activity.
        if (isConnected) {
            dismissInternetDialog();
        } else {

            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isGpsConnected) {
        if (isGpsConnected) {
            dismissGpsDialog();
        } else {

            showGpsDialog();
        }
    }

    @Override
    public void adminApproved() {
        // Admin approval events are forwarded to the base class handlers, which store the status
        // and update the alert.
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides back the opposite way to the forward transitions.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlFromDate:
                showFromDatePicker();
                break;
            case R.id.rlToDate:
                showToDatePicker();
                break;
            case R.id.ivSearchHistory:
                searchHistory();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        initToolbar();
        // initToolbar must run before these calls, which use its views.
        setToolbarTitle(getResources().getString(R.string.text_trip_history));
        showToolbarIcon(
                new BitmapDrawable(getResources(), AppUtils.getBitmapFromResource(this, R.drawable.refresh)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refresh resets both labels to the placeholder and regroups allTrips
                        // without a new request; the stored millis and selected flags are kept, so
                        // the picker bounds still follow earlier choices.
                        fromDateText.setText(
                                getResources().getString(R.string.text_select_date));
                        toDateText.setText(
                                getResources().getString(R.string.text_select_date));
                        historyAdapter = new TripHistoryAdapter(TripHistoryActivity.this,
                                groupByDate(allTrips), sectionPositions);
                        historyRecyclerView.setAdapter(historyAdapter);
                    }
                });
        activityHelper = new ImageFileHelper(this);
        noItemText =
                (MyTitleFontTextView) findViewById(R.id.tvNoItemHistory);
        searchButton = (ImageView) findViewById(R.id.ivSearchHistory);
        searchButton.setOnClickListener(this);
        fromDateText = (MyFontTextView) findViewById(R.id.tvFromDate);
        toDateText = (MyFontTextView) findViewById(R.id.tvToDate);
        fromDateLayout = (RelativeLayout) findViewById(R.id.rlFromDate);
        toDateLayout = (RelativeLayout) findViewById(R.id.rlToDate);
        fromDateLayout.setOnClickListener(this);
        toDateLayout.setOnClickListener(this);
        historyRecyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        historyRecyclerView.setLayoutManager(layoutManager);
        // The lists are created before fetchHistory, so loadHistory can fill them when the reply
        // arrives.
        allTrips = new ArrayList<>();
        displayedTrips = new ArrayList<>();
        sectionPositions = new TreeSet<>();
        uniqueDates = new ArrayList<>();
        selectedCalendar = Calendar.getInstance();

        pickerDay = selectedCalendar.get(Calendar.DAY_OF_MONTH);
        pickerMonth = selectedCalendar.get(Calendar.MONTH);
        pickerYear = selectedCalendar.get(Calendar.YEAR);

        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datepicker, int year, int month, int dayOfMonth) {
                // The picker month is 0-based, hence the +1: month index 2 shows as 3 in the
                // label.
                selectedDateText =
                        year + "-" + (month + 1) + "-" + dayOfMonth;

                fromDateText.setText(selectedDateText);
                // clear() zeroes the time fields, so the millis fall at local midnight of the
                // picked day instead of carrying the current time of day.
                selectedCalendar.clear();
                selectedCalendar.set(year, month, dayOfMonth);
                fromDateMillis = selectedCalendar.getTimeInMillis();
                fromDateSelected = true;
            }
        };
        toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datepicker, int year, int month, int dayOfMonth) {
                selectedDateText =
                        year + "-" + (month + 1) + "-" + dayOfMonth;
                toDateText.setText(selectedDateText);
                selectedCalendar.clear();
                selectedCalendar.set(year, month, dayOfMonth);
                toDateMillis = selectedCalendar.getTimeInMillis();
                toDateSelected = true;
            }
        };
        // The request is sent on every creation, including recreation after a configuration
        // change.
        fetchHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on each resume makes this activity the target of the static receiver
        // listeners.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        // The toolbar's up arrow behaves like the back key, including its transition.
        onBackPressed();
    }
}
