/*
 * Shows trip history as one list in which date header rows are mixed with trip rows. The caller
 * passes the trips together with a set of positions that are headers; getItemViewType checks that
 * set, onCreateViewHolder picks the layout for the type, and onBindViewHolder fills either the
 * trip details or a date label taken from the TripData at that same position. Dates are compared
 * and parsed with formats taken from the shared ResponseParser, and tapping a completed trip opens
 * TripHistoryDetailActivity.
 */
package com.jalnoria.eber.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.TripHistoryActivity;
import com.jalnoria.eber.TripHistoryDetailActivity;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.models.TripData;
import com.jalnoria.eber.parser.ResponseParser;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

public class TripHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<TripData> trips;
    private TripHistoryActivity activity;
    private ResponseParser parser;
    private SimpleDateFormat dateFormat;
    /**
     * Positions in trips that are drawn as date headers; the TripData at such a position supplies
     * only its date. It must stay in step with trips, since both are indexed by the same adapter
     * position.
     */
    private TreeSet<Integer> headerPositions;

    public TripHistoryAdapter(TripHistoryActivity activity, ArrayList<TripData> trips, TreeSet<Integer> headerPositions) {
        this.activity = activity;
        this.trips = trips;
        this.headerPositions = headerPositions;
        parser = ResponseParser.getInstance();
        // init runs before any of the parser's formats are read, here or later in
        // onBindViewHolder.
        parser.init(activity);
        // Header dates are matched by formatted string, so TripData.getDate() must use the same
        // pattern as parser.dateFormat.
        dateFormat = parser.dateFormat;
    }


    private class DateViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView dateText;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = (MyFontTextView) itemView.findViewById(R.id.tvDateSeparator);
        }
    }

    /**
     * Hands the trip id, unit and currency to the detail screen as intent extras under the keys
     * trip_id, unit and currency.
     */
    private void openTripDetail(String trip_id, int unit, String currency) {
        Intent intent = new Intent(activity, TripHistoryDetailActivity.class);
        intent.putExtra("trip_id", trip_id);
        intent.putExtra("unit", unit);
        intent.putExtra("currency", currency);
        activity.startActivity(intent);
    }

    private class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyFontTextView driverName;
        MyFontTextView tripCost;
        MyFontTextView tripTime;
        MyFontTextView canceledBy;
        ImageView driverPhoto;
        LinearLayout historyLayout;

        public TripViewHolder(View itemView) {
            super(itemView);
            driverName = (MyFontTextView) itemView.findViewById(R.id.tvHistoryDriverName);
            tripCost = (MyFontTextView) itemView.findViewById(R.id.tvHistoryTripCost);
            tripTime = (MyFontTextView) itemView.findViewById(R.id.tvHistoryTripTime);
            canceledBy = (MyFontTextView) itemView.findViewById(R.id.tvCanceledBy);
            driverPhoto = (ImageView) itemView.findViewById(R.id.ivDriverPhotoDialog);
            historyLayout = (LinearLayout) itemView.findViewById(R.id.llHistory);
            historyLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.llHistory:
                    // The position is read at click time, so the tap acts on the trip bound to
                    // this row now, even after the list has shifted.
                    final int position = getAdapterPosition();
                    // Only trips whose completion flag is 1 open details; taps on any other trip
                    // do nothing.
                    if (trips.get(position).getIsTripCompleted() == 1) {
                        openTripDetail(trips.get(position).getTripId(), trips.get(position).getUnit(), trips.get(position).getCurrency());
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    // 1 marks a date header row, 0 a trip row
    @Override
    public int getItemViewType(int position) {
        // For headerPositions {0, 3}, rows 0 and 3 get type 1 and rows 1, 2 and 4 get type 0.
        return (headerPositions.contains(position)) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_trip_history, parent, false);
            return new TripViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_history_date, parent, false);
            return new DateViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TripViewHolder) {
            TripViewHolder tripViewHolder = (TripViewHolder) holder;
            final TripData tripData = trips.get(position);
            tripViewHolder.driverName.setText(tripData.getProviderFirstName() + " " + tripData.getProviderLastName());
            // Cost text is the currency, a space, then the total, joined by string concatenation.
            tripViewHolder.tripCost.setText(tripData.getCurrency() + " " + tripData.getTotal());
            tripViewHolder.tripTime.setText(tripData.getTime());

            AppLog.log("Cancelled",trips.get(position).getIsTripCancelledByUser()+"");
            if (trips.get(position).getIsTripCancelledByUser() == 1) {
                tripViewHolder.canceledBy.setText(activity.getResources().getString(R.string.text_you_canceled_a_trip));
            } else {
                // Clearing the text matters because rows are recycled; without it a reused row
                // would keep the cancel message of another trip.
                tripViewHolder.canceledBy.setText("");
            }
            // Loads the driver picture at 200 by 200 without a fade-in, showing the ellipse
            // drawable both while loading and if loading fails.
            Glide.with(activity).load(tripData.getProviderPicture()).dontAnimate().error(R.drawable.ellipse).override(200, 200).placeholder(R.drawable.ellipse).into(tripViewHolder.driverPhoto);

        } else {
            // Any holder that is not a TripViewHolder is treated as a date header.
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            Date date = new Date();

            try {
                // Today and yesterday are formatted with the same pattern as the trip's date
                // string, so plain string equality decides whether the label is today or
                // yesterday.
                String currentDate = dateFormat.format(date);
                if (trips.get(position).getDate().equals(currentDate)) {
                    dateViewHolder.dateText.setText(activity.getString(R.string.text_today));
                } else if (trips.get(position).getDate().equals(getYesterdayString())) {
                    dateViewHolder.dateText.setText(activity.getString(R.string.text_yesterday));
                } else {
                    // Older dates are parsed back into a Date so the day and the month with year
                    // can be formatted separately; a string not matching the pattern throws
                    // ParseException, which is only logged, and the header keeps whatever text it
                    // had before.
                    Date tripDate = dateFormat.parse(trips.get(position).getDate());
                    String dayOfMonth = parser.dayFormat.format(tripDate);
                    // dayOfMonth must be a whole number in text form; Integer.valueOf throws
                    // NumberFormatException on anything else, and that exception is not caught
                    // here.
                    String day = AppUtils.getDayOfMonthWithSuffix(Integer.valueOf(dayOfMonth));
                    String monthYear = parser.monthYearFormat.format(tripDate);
                    // The label is the day with its suffix, a space, then the month and year text.
                    dateViewHolder.dateText.setText(day + " " + monthYear);
                }
            } catch (ParseException e) {
                AppLog.handleException("TripHistoryAdaptor", e);
            }

        }
    }

    private String getYesterdayString() {
        // Calendar.add moves across month and year edges, so on the first of a month this yields
        // the last day of the previous month in the same pattern.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return dateFormat.format(yesterday.getTime());
    }


}
