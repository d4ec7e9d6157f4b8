/*
 * Builds the fare estimate dialog once and refills it through setFareDetails. The constructor
 * keeps the context for strings and image loading, caches the vehicle image view, makes the dialog
 * the listener of the close arrow and the OK button, forwards cancellation to the abstract
 * onCancel and widens the window. setFareDetails writes every row through setText and switches the
 * destination, surge and discount rows on or off.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ondemandbay.brinew.R;

/**
 * The fare estimate of the chosen vehicle type: its prices, the trip's addresses and the
 * estimated fare. The back arrow calls onClose, the OK button onConfirm(true) (the caller closes
 * and shows the trip's markers), cancelling the dialog (back key) onCancel. The views are built
 * here, so setFareDetails may run before show() and again while it shows.
 */
public abstract class FareEstimateDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Looked up once so that each setFareDetails call loads the vehicle picture into the same
     * view.
     */
    private ImageView vehicleImage;

    public FareEstimateDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_fare_estimate);
        vehicleImage = (ImageView) findViewById(R.id.ivFareVehicle);
        findViewById(R.id.ivFareClose).setOnClickListener(this);
        findViewById(R.id.btnFareOk).setOnClickListener(this);
        // Inside the anonymous listener a bare onCancel() would resolve to the listener's own
        // onCancel(DialogInterface) and fail to compile, hence the FareEstimateDialog.this
        // qualifier.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FareEstimateDialog.this.onCancel();
            }
        });
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    public abstract void onClose();

    public abstract void onConfirm(boolean isConfirmed);

    public abstract void onCancel();

    /**
     * basePriceDistance is the distance the base price covers; seatCount and maxCapacity are both
     * the type's seats, and estimateBaseFare is not shown. Without a destination the destination
     * row hides; the surge row shows when it is surge hour now or the estimate applied surge
     * (surgeFlag 1).
     */
    public void setFareDetails(String vehicleName, String basePrice, int seatCount,
                               String basePriceDistance, String priceForTime, String maxCapacity,
                               String estimatedFare, String discount, String pickupAddress,
                               String destinationAddress, String currency, Double estimateBaseFare,
                               Double minimumFare, String unitText, double distanceRate,
                               String vehicleImageUrl, boolean hasDestination,
                               String surgeMultiplier, boolean isSurgeHour, int surgeFlag) {
        setText(R.id.tvFareVehicleName, vehicleName);
        setText(R.id.tvFarePickup, context.getString(R.string.text_pick_up) + ": " + pickupAddress);
        setText(R.id.tvFareDestination, context.getString(R.string.text_destination) + ": "
                + destinationAddress);
        // The destination text is still written, only hidden, so a later call with hasDestination
        // true shows current text.
        findViewById(R.id.tvFareDestination).setVisibility(hasDestination ? View.VISIBLE : View.GONE);
        // Example: currency "$", basePrice "5", basePriceDistance "2" and unitText "km" give "Base
        // price: $ 5 (2 km)".
        setText(R.id.tvFareBasePrice, "Base price: " + currency + " " + basePrice + " ("
                + basePriceDistance + " " + unitText + ")");
        // distanceRate is a double, so 1.5 prints as "1.5" and 2 prints as "2.0".
        setText(R.id.tvFareDistancePrice, "Distance price: " + currency + " " + distanceRate + "/"
                + unitText);
        setText(R.id.tvFareTimePrice, "Time price: " + currency + " " + priceForTime
                + context.getString(R.string.text_unit_per_time));
        setText(R.id.tvFareMinFare, context.getString(R.string.start_min_fare) + ": " + currency
                + " " + minimumFare);
        setText(R.id.tvFareCapacity, "Seats: " + maxCapacity);
        setText(R.id.tvFareSurge, context.getString(R.string.text_surge_pricing) + ": x"
                + surgeMultiplier);
        // The surge text is always set; only its visibility depends on isSurgeHour or surgeFlag
        // being 1.
        findViewById(R.id.tvFareSurge).setVisibility(isSurgeHour || surgeFlag == 1
                ? View.VISIBLE : View.GONE);
        setText(R.id.tvFareDiscount, "Discount: " + currency + " " + discount);
        // A null or empty discount hides the row. Otherwise the value is parsed, so "0" or "0.00"
        // hides the row and "2.5" shows it.
        findViewById(R.id.tvFareDiscount).setVisibility(TextUtils.isEmpty(discount)
                || Double.valueOf(discount) == 0 ? View.GONE : View.VISIBLE);
        setText(R.id.tvFareEstimate, currency + " " + estimatedFare);
        // Glide loads vehicleImageUrl into the cached view and falls back to the selected_car
        // drawable when loading fails.
        Glide.with(context).load(vehicleImageUrl).error(R.drawable.selected_car).into(vehicleImage);
    }

    /**
     * Each id passed here must belong to a MyFontTextView, or the cast throws.
     */
    private void setText(int viewId, String text) {
        ((MyFontTextView) findViewById(viewId)).setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFareClose:
                onClose();
                break;
            case R.id.btnFareOk:
                onConfirm(true);
                break;
        }
    }
}
