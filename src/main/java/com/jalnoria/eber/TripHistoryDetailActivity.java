/*
 * Shows one finished or past trip, lets the user open its invoice and rate the provider. onCreate
 * reads the trip id, currency and distance unit from the intent, asks for the map asynchronously
 * and posts the detail request. onResponse passes the detail reply to bindTripDetail, which fills
 * the views and collects the recorded path into a polyline. Markers, camera and path are drawn
 * only once both the map and the parsed detail exist, whichever comes last. Rating runs from the
 * rate row to a feedback dialog, then submitRating, then back through onResponse to
 * handleRatingResponse. The invoice dialog takes every figure from the AppSettings singleton, not
 * from the parsed trip.
 */
package com.jalnoria.eber;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.components.CustomEventMapView;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.MyFontTextViewMedium;
import com.jalnoria.eber.models.AppSettings;
import com.jalnoria.eber.models.TripData;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ondemandbay.brinew.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one past trip. It requests the trip detail with service code 19, fills the summary views,
 * draws the recorded path with source and destination markers, and lets the user rate the provider
 * with service code 20. Both replies arrive in onResponse.
 */
public class TripHistoryDetailActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Trip id from the "trip_id" extra; both the detail request and the rating request send it. It
     * stays null when the intent has no extras.
     */
    private String tripId;
    private String userCreateTime;
    /**
     * Prefix for every money text. onCreate sets it from the "currency" extra, and
     * showInvoiceDialog replaces it with the AppSettings currency, so text built after the invoice
     * opens uses the settings value.
     */
    private String currency;
    private LinearLayout llHistoryRate;
    private LinearLayout llDetails;
    private LinearLayout llFromAndTo;
    private Date createdDate, updatedDate;
    private LinearLayout llTimeAndDistance;
    private MyFontTextView tvHistoryDetailCost, tvFareDest, tvHistoryDetailTripTime,
            tvHistoryDetailDistance, tvHistoryTripCreateTime, tvFareSrc, tvHistoryDetailDate, tvHistoryDetailDriverName, tvHistoryDetailRate, tvHistoryTripNumber;
    private ImageView ivHistoryDetailPhotoDialog, ivFullScreen;
    private GoogleMap googleMap;
    /**
     * The source and destination markers are added on the first showRouteMarkers call and only
     * moved on later calls, so repeated draws never stack marker icons.
     */
    private Marker markerFrom;
    private Marker markerTo;
    /**
     * Holds just the source and destination points that showRouteMarkers passes to
     * fitCameraToRoute for the camera bounds. The recorded path lives in routePolyLine instead.
     */
    private ArrayList<LatLng> points;
    /**
     * Recorded trip path. bindTripDetail builds a fresh one for each reply, so points from an
     * earlier reply are not carried over. The polyline is added to the map only after the camera
     * has been fitted.
     */
    private PolylineOptions routePolyLine;
    /**
     * Filled in place by appConfig.parseTripDetail. onMapReady reads its source and destination
     * once isDetailLoaded is true.
     */
    private TripData tripDetail;
    private CardView llCarDetails;
    /**
     * The rating dialog currently on screen. showFeedbackDialog uses it to avoid opening a second
     * one, and handleRatingResponse dismisses it.
     */
    private Dialog feedbackDialog;
    private MyFontTextView tvDriverNameDialog;
    private CustomEventMapView mapView;
    /**
     * Unit code from the "unit" extra, 0 when extras are absent. AppUtils.getDistanceUnit turns it
     * into the label shown after distances.
     */
    private int distanceUnit;
    private FrameLayout marFrameLayout;
    private RatingBar feedbackDialogRatingBar;
    private MyFontButton btnDialogSubmitFeedback;
    private MyFontEdittextView etDialogComment;
    private boolean isRatingSubmitted = false;
    /**
     * Set only after bindTripDetail has parsed the reply and read every path point. onMapReady
     * checks it, so markers are drawn even when the reply arrives before the map.
     */
    private boolean isDetailLoaded = false;
    /**
     * Receives the screen position of the map frame in onCreate. That runs before layout, so the
     * values can still be zero at that point.
     */
    private int[] mapLocation = new int[2];
    /**
     * Static, so every instance of this activity shares the same flag. The camera idle listener
     * clears it.
     */
    private static boolean mapBusy;


    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Called from onMapReady only after googleMap has been assigned. Every call below depends on
     * that map being non-null.
     */
    private void initMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Returning true consumes the marker tap, so the map's default reaction (info window and
        // camera move) never happens.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                //To disable on marker click event.
                return true;
            }
        });
        // Each time the camera stops moving, including after fitCameraToRoute moves it, the shared
        // busy flag is cleared.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                setMapBusy(false);
            }
        });

    }

    /**
     * Makes a new, empty path in the red route color with a width of 15 pixels. bindTripDetail
     * then appends the recorded points to it.
     */
    private void createRoutePolyline() {
        routePolyLine = new PolylineOptions();
        routePolyLine.color(ResourcesCompat.getColor(getResources(), R.color.color_app_red_path, null));
        routePolyLine.width(15.0f);
    }

    /**
     * Adds the whole path as a new polyline on the map. fitCameraToRoute calls this, so each
     * successful fit adds another polyline object.
     */
    private void drawRoutePolyline() {
        googleMap.addPolyline(routePolyLine);

    }

    /**
     * Formats the date one calendar day back with the same appConfig.dateFormat that showTripDate
     * uses for today. The two strings can then be compared directly with the trip date.
     */
    private String getYesterdayDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return appConfig.dateFormat.format(cal.getTime());
    }

    /**
     * Builds a new invoice dialog on every call. Each amount, rate and visibility comes from
     * AppSettings.getInstance(), so it shows whatever trip data that singleton currently holds.
     */
    private void showInvoiceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_invoice);

        LinearLayout llTip = (LinearLayout) dialog.findViewById(R.id.llTip);
        LinearLayout llToll = (LinearLayout) dialog.findViewById(R.id.llToll);
        LinearLayout llUserMiscellaneousTax = (LinearLayout) dialog.findViewById(R.id.llUserMiscellaneousTax);
        LinearLayout llProviderMiscellaneousTax = (LinearLayout) dialog.findViewById(R.id.llProviderMiscellaneousTax);

        LinearLayout llUserCityTax = (LinearLayout) dialog.findViewById(R.id.llUserCityTax);

        LinearLayout llProviderCityTax = (LinearLayout) dialog.findViewById(R.id.llProviderCityTax);

        MyFontTextView tvTipValue = (MyFontTextView) dialog.findViewById(R.id.tvTipValue);
        MyFontTextView tvTollValue = (MyFontTextView) dialog.findViewById(R.id.tvTollValue);
        MyFontTextView tvUserMiscellaneousTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvUserMiscellaneousTaxValue);
        MyFontTextView tvUserCityTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvUserCityTaxValue);
        MyFontTextView tvProviderMiscellaneousTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvProviderMiscellaneousTaxValue);
        MyFontTextView tvProviderCityTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvProviderCityTaxValue);
        final MyFontTextView tvBasePriceValue = (MyFontTextView) dialog.findViewById(R.id.tvBasePriceValue);
        final MyFontTextView tvDistanceCostValue = (MyFontTextView) dialog.findViewById(R.id.tvDistanceCostValue);
        final MyFontTextView tvTimeCostValue = (MyFontTextView) dialog.findViewById(R.id.tvTimeCostValue);
        final MyFontTextView tvReferralBonusValue = (MyFontTextView) dialog.findViewById(R.id.tvReferralBonusValue);
        final MyFontTextView tvPromoBonusValue = (MyFontTextView) dialog.findViewById(R.id.tvPromoBonusValue);
        final MyFontTextView tvTotalCost = (MyFontTextView) dialog.findViewById(R.id.tvTotalCost);
        MyFontTextView tvInvoiceDistance = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceDistance);
        MyFontTextView tvInvoiceTripTime = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceTripTime);
        final MyFontTextView tvTimePerCost = (MyFontTextView) dialog.findViewById(R.id.tvTimePerCost);
        final MyFontTextView tvDistancePerCost = (MyFontTextView) dialog.findViewById(R.id.tvDistancePerCost);
        final MyFontTextView tvTexValue = (MyFontTextView) dialog.findViewById(R.id.tvTexValue);
        final MyFontTextView tvTexPriceValue = (MyFontTextView) dialog.findViewById(R.id.tvTexPriceValue);
        final MyFontTextView tvBasePriceDistance = (MyFontTextView) dialog.findViewById(R.id.tvBasePriceDistance);
        final MyFontTextView tvPriceperWaitingTime = (MyFontTextView) dialog.findViewById(R.id.tvPriceperWaitingTime);
        final MyFontTextView tvWaitingTimeFeeValue = (MyFontTextView) dialog.findViewById(R.id.tvWaitingTimeFeeValue);
        final MyFontTextView tvSurgePriceValue = (MyFontTextView) dialog.findViewById(R.id.tvSurgePriceValue);
        MyFontTextView tvSurgeMultiplier = (MyFontTextView) dialog.findViewById(R.id.tvSurgeMultiplier);
        ImageView ivPaymentImage = (ImageView) dialog.findViewById(R.id.ivPaymentImage);
        MyFontTextView tvPaymentWith = (MyFontTextView) dialog.findViewById(R.id.tvPaymentWith);
        MyFontTextView tvInvoiceNumber = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceNumber);
        MyFontTextView tvInvoiceWalletAmount = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceWalletAmount);
        MyFontTextView tvInvoiceRemainAmount = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceRemainAmount);
        MyFontTextView tvUserCityTaxPer = (MyFontTextView) dialog.findViewById(R.id.tvUserCityTaxPer);
        MyFontTextView tvProviderCityTaxPer = (MyFontTextView) dialog.findViewById(R.id.tvProviderCityTaxPer);
        LinearLayout llInvoiceBasePriceBox = (LinearLayout) dialog.findViewById(R.id.llInvoiceBasePriceBox);
        LinearLayout llInvoiceOtherTax = (LinearLayout) dialog.findViewById(R.id.llInvoiceOtherTax);
        MyFontTextViewMedium tvInvoiceTripType = (MyFontTextViewMedium) dialog.findViewById(R.id.tvInvoiceTripType);
        LinearLayout llTripType = (LinearLayout) dialog.findViewById(R.id.llTripType);
        MyFontTextView tvFixedTripValue = (MyFontTextView) dialog.findViewById(R.id.tvFixedTripValue);
        MyFontTextView tvInvoiceMinFareApplied = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceMinFareApplied);
        LinearLayout llBasePriceInvoice = (LinearLayout) dialog.findViewById(R.id.llBasePriceInvoice);
        LinearLayout llDistanceCostInvoice = (LinearLayout) dialog.findViewById(R.id.llDistanceCostInvoice);
        LinearLayout llTimeCostInvoice = (LinearLayout) dialog.findViewById(R.id.llTimeCostInVoice);
        LinearLayout llWaitingTimeCostInvoice = (LinearLayout) dialog.findViewById(R.id.llWaitingTimeCostInvoice);
        LinearLayout llTaxInvoice = (LinearLayout) dialog.findViewById(R.id.llTaxInvoice);
        LinearLayout llSurgePriceInvoice = (LinearLayout) dialog.findViewById(R.id.llSurgePriceInvoice);
        AppSettings appSettings = AppSettings.getInstance();
        // Overwrites the activity-wide currency field, not just a local value. Later money text in
        // this activity will use this currency.
        currency = appSettings.getCurrency();
        tvPromoBonusValue.setText(currency + String.valueOf(appSettings.getPromoPayment()));
        tvReferralBonusValue.setText(currency + String.valueOf(appSettings.getReferralPayment()));
        tvTexValue.setText(appSettings.getTax() + "%");
        tvBasePriceValue.setText(currency + String.valueOf(appSettings.getBasePrice()));
        // basePriceDistanceText adds the count only above 1. A base price distance of 3 in km gives "/3km",
        // and 1 gives "km".
        tvBasePriceDistance.setText(basePriceDistanceText(appSettings.getBasePriceDistance(), AppUtils.getDistanceUnit(this, appSettings.getUnit())));
        tvDistanceCostValue.setText(currency + String.valueOf(appSettings.getDistanceCost()));
        tvTimeCostValue.setText(currency + String.valueOf(appSettings.getTimeCost()));
        tvTotalCost.setText(currency + String.valueOf(appSettings.getTotal()));
        tvInvoiceDistance.setText(appSettings.getTotalDistance() + " " + AppUtils.getDistanceUnit(this, distanceUnit));
        tvInvoiceTripTime.setText(appSettings.getTotalTime()
                + " " + getResources().getString(R.string.text_unit_mins));
        tvDistancePerCost.setText(currency + appSettings.getPricePerUnitDistance() + "/"
                + AppUtils.getDistanceUnit(this, distanceUnit));
        tvTimePerCost.setText(currency + appSettings.getPriceForTotalTime()
                + getResources().getString(R.string.text_unit_per_time));
        tvTexPriceValue.setText(currency + appSettings.getTaxFee());
        tvPriceperWaitingTime.setText(appSettings.getTotalWaitingTime() + " " + getResources().getString(R.string.text_unit_mins));
        tvWaitingTimeFeeValue.setText(currency + appSettings.getWaitingTimeCost());
        tvSurgePriceValue.setText(currency + appSettings.getSurgeFee());
        tvSurgeMultiplier.setText("x" + appSettings.getSurgeMultiplier());
        // Trip types 11, 12 and 13 all show one fixed trip amount with its own label and hide the
        // base price box and other taxes. Any other type does the same only when the fare is
        // fixed, and then shows the fixed price.
        switch (appSettings.getTripType()) {
            case 11:
                llTripType.setVisibility(View.VISIBLE);
                llInvoiceBasePriceBox.setVisibility(View.GONE);
                llInvoiceOtherTax.setVisibility(View.GONE);
                tvFixedTripValue.setText(String.valueOf(currency + appSettings.getTripTypeAmount()));
                tvInvoiceTripType.setText(getResources().getString(R.string.text_airport_trip));
                break;
            case 12:
                llTripType.setVisibility(View.VISIBLE);
                llInvoiceBasePriceBox.setVisibility(View.GONE);
                llInvoiceOtherTax.setVisibility(View.GONE);
                tvFixedTripValue.setText(String.valueOf(currency + appSettings.getTripTypeAmount()));
                tvInvoiceTripType.setText(getResources().getString(R.string.text_zone_trip));
                break;
            case 13:
                llTripType.setVisibility(View.VISIBLE);
                llInvoiceBasePriceBox.setVisibility(View.GONE);
                llInvoiceOtherTax.setVisibility(View.GONE);
                tvFixedTripValue.setText(String.valueOf(currency + appSettings.getTripTypeAmount()));
                tvInvoiceTripType.setText(getResources().getString(R.string.text_city_trip));
                break;
            default:
                if (appSettings.isFixedFare()) {
                    llTripType.setVisibility(View.VISIBLE);
                    llInvoiceBasePriceBox.setVisibility(View.GONE);
                    llInvoiceOtherTax.setVisibility(View.GONE);
                    tvFixedTripValue.setText(String.valueOf(currency + appSettings.getFixedPrice()));
                    tvInvoiceTripType.setText(getResources().getString(R.string.text_fixed_price));
                }
                break;

        }
        // The minimum-fare note appears only for trip type 0 with the min-fare flag at 1. For
        // example, a zone trip (type 12) never shows it even when the flag is set.
        if (appSettings.getIsMinFareUsed() == 1 && appSettings.getTripType() == 0) {
            tvInvoiceMinFareApplied.setVisibility(View.VISIBLE);
            tvInvoiceMinFareApplied.setText(String.valueOf(getResources().getString(R.string.start_min_fare)
                    + " " + currency + appSettings.getMinFare() + " " + getResources().getString(R.string.text_applied)));
        }
        // Mode 1 gets the cash icon and text. Any other value, not only 0, gets the card icon and
        // text.
        if (appSettings.getPaymentMode() == 1) {
            ivPaymentImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cash, null));
            tvPaymentWith.setText(getResources().getString(R.string.text_payment_with_cash));

        } else {
            ivPaymentImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.card, null));
            tvPaymentWith.setText(getResources().getString(R.string.text_payment_with_card));

        }
        tvInvoiceNumber.setText(appSettings.getInvoiceNumber());
        tvInvoiceWalletAmount.setText(getResources().getString(R.string.text_wallet)
                + " : " + appSettings.getWalletPayment());
        // Mode 0 with a positive remaining amount shows "remain", and mode 0 with nothing
        // remaining shows the card payment. Every other mode shows the cash payment.
        if (appSettings.getPaymentMode() == 0) {
            if (appSettings.getRemainingPayment() > 0) {
                tvInvoiceRemainAmount.setText(getResources().getString(R.string.text_remain)
                        + " : " + appSettings.getRemainingPayment());
            } else {
                tvInvoiceRemainAmount.setText(getResources().getString(R.string.text_card) + " : "
                        + appSettings.getCardPayment());
            }
        } else {
            tvInvoiceRemainAmount.setText(getResources().getString(R.string.text_cash) + " : "
                    + appSettings.getCashPayment());
        }
        // Each fee row is shown only for an amount strictly above zero. For example, a surge fee
        // of 0 hides the surge row, and any negative amount is hidden too.
        if (appSettings.getBasePrice() > 0) {
            llBasePriceInvoice.setVisibility(View.VISIBLE);
        } else {
            llBasePriceInvoice.setVisibility(View.GONE);
        }
        if (appSettings.getDistanceCost() > 0) {
            llDistanceCostInvoice.setVisibility(View.VISIBLE);
        } else {
            llDistanceCostInvoice.setVisibility(View.GONE);
        }
        if (appSettings.getTimeCost() > 0) {
            llTimeCostInvoice.setVisibility(View.VISIBLE);
        } else {
            llTimeCostInvoice.setVisibility(View.GONE);
        }
        if (appSettings.getWaitingTimeCost() > 0) {
            llWaitingTimeCostInvoice.setVisibility(View.VISIBLE);
        } else {
            llWaitingTimeCostInvoice.setVisibility(View.GONE);
        }
        if (appSettings.getTaxFee() > 0) {

            llTaxInvoice.setVisibility(View.VISIBLE);
        } else {
            llTaxInvoice.setVisibility(View.GONE);
        }
        if (appSettings.getSurgeFee() > 0) {
            llSurgePriceInvoice.setVisibility(View.VISIBLE);
        } else {
            llSurgePriceInvoice.setVisibility(View.GONE);
        }

        if (appSettings.getTipAmount() > 0) {
            llTip.setVisibility(View.VISIBLE);
            tvTipValue.setText(String.valueOf(currency + appSettings.getTipAmount()));

        } else {
            llTip.setVisibility(View.GONE);
        }
        if (appSettings.getTollAmount() > 0) {
            llToll.setVisibility(View.VISIBLE);
            tvTollValue.setText(String.valueOf(currency + appSettings.getTollAmount()));


        } else {
            llToll.setVisibility(View.GONE);
        }
        if (appSettings.getUserMiscellaneousFee() > 0) {
            llUserMiscellaneousTax.setVisibility(View.VISIBLE);
            tvUserMiscellaneousTaxValue.setText(String.valueOf(currency + appSettings.getUserMiscellaneousFee()));

        } else {
            llUserMiscellaneousTax.setVisibility(View.GONE);
        }
        if (appSettings.getUserCityTaxFee() > 0) {
            llUserCityTax.setVisibility(View.VISIBLE);
            tvUserCityTaxValue.setText(String.valueOf(currency + appSettings.getUserCityTaxFee()));
            tvUserCityTaxPer.setText(appSettings.getUserCityTax() + "%");


        } else {
            llUserCityTax.setVisibility(View.GONE);
        }
        if (appSettings.getProviderMiscellaneousFee() > 0) {
            llProviderMiscellaneousTax.setVisibility(View.VISIBLE);
            tvProviderMiscellaneousTaxValue.setText(String.valueOf(currency + appSettings.getProviderMiscellaneousFee()));

        } else {
            llProviderMiscellaneousTax.setVisibility(View.GONE);
        }
        if (appSettings.getProviderCityTaxFee() > 0) {
            llProviderCityTax.setVisibility(View.VISIBLE);
            tvProviderCityTaxValue.setText(String.valueOf(currency + appSettings.getProviderCityTaxFee()));
            tvProviderCityTaxPer.setText(appSettings.getProviderCityTax() + "%");


        } else {
            llProviderCityTax.setVisibility(View.GONE);
        }
        // The dialog window's width is widened to match the parent. This is done after
        // setContentView so the window exists, and before show so the dialog opens at that width.
        WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(dialogParams);
        dialog.show();
    }

    /**
     * When a rating dialog is already showing, the call returns at once, so repeated taps on the
     * rate row cannot stack dialogs.
     */
    private void showFeedbackDialog() {
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            return;
        }
        // Any other call builds a fresh dialog and rebinds the rating bar, comment field and
        // submit button fields. onClick and submitRating read those fields, so they always refer
        // to the latest dialog.
        feedbackDialog = new Dialog(this);
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        feedbackDialog.setContentView(R.layout.dialog_feedback_history);
        tvDriverNameDialog = (MyFontTextView) feedbackDialog.findViewById(R.id.tvDriverNameDialog);
        feedbackDialogRatingBar = (RatingBar) feedbackDialog.findViewById(R.id.feedbackDialogRatingBar);
        etDialogComment = (MyFontEdittextView) feedbackDialog.findViewById(R.id.etDialogComment);
        btnDialogSubmitFeedback = (MyFontButton) feedbackDialog.findViewById(R.id.btnDialogSubmitFeedback);
        // The submit button reports to this activity's onClick, which checks the rating before
        // sending.
        btnDialogSubmitFeedback.setOnClickListener(this);
        // The driver name is copied from the detail view, so the dialog shows whatever
        // bindTripDetail last put there.
        tvDriverNameDialog.setText(tvHistoryDetailDriverName.getText().toString());
        WindowManager.LayoutParams dialogParams = feedbackDialog.getWindow().getAttributes();
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        feedbackDialog.getWindow().setAttributes(dialogParams);
        feedbackDialog.show();
    }

    /**
     * Sends the rating under service code 20. The reply goes through onResponse to
     * handleRatingResponse, which hides the progress dialog shown here.
     */
    private void submitRating() {
        JSONObject jsGiveRating = new JSONObject();
        try {
            // The request keys are sent with accumulate on a new object, so each key carries one
            // value. The rating is the star value read from the bar.
            jsGiveRating.accumulate("user_id", preferences.getUserId());
            jsGiveRating.accumulate("trip_id", tripId);
            jsGiveRating.accumulate("review", etDialogComment.getText().toString());
            jsGiveRating.accumulate("rating", feedbackDialogRatingBar.getRating());
            jsGiveRating.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://api.example/usergiverating", jsGiveRating,
                    20,
                    this, "POST");
            // The progress dialog is shown after the request object is created. A JSONException
            // while building the body skips both the request and the progress dialog.
            AppUtils.showCustomProgressDialog(this, getResources()
                    .getString(R.string.msg_waiting_for_ratting), false, null);
        } catch (JSONException e) {
            AppLog.handleException("FeedbackFragment", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id: the full-screen icon, the rate row, and the submit button
        // inside the feedback dialog. Any other id does nothing.
        switch (v.getId()) {

            case R.id.ivFullScreen:
                toggleDetails();
                break;
            case R.id.llHistoryRate:
                showFeedbackDialog();
                break;
            case R.id.btnDialogSubmitFeedback:
                // A rating of 0 means no star was chosen. In that case a toast asks for a rating
                // and nothing is sent.
                if (feedbackDialogRatingBar.getRating() != 0) {
                    submitRating();
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_give_ratting), this);
                }
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

        // The internet dialog is shown or dismissed to follow each connectivity change reported to
        // this activity.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isGpsOn) {

        // The GPS dialog is shown or dismissed in the same way whenever GPS state changes.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void adminUnapproved() {

        onAdminUnapproved();

    }

    @Override
    public void adminApproved() {

        onAdminApproved();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history_detail);

        // Both objects are created before the views are bound and before the detail request is
        // sent, so bindTripDetail always has an object to fill.
        tripDetail = new TripData();
        createdDate = new Date();
        updatedDate = new Date();
        initToolbar();
        setToolbarTitle(getResources().getString(R.string.text_trip_history_detail));
        Bundle extras = getIntent().getExtras();
        // Without extras, tripId and currency stay null and distanceUnit stays 0.
        if (extras != null) {
            tripId = extras.getString("trip_id");
            userCreateTime = extras.getString("user_create_time");
            currency = extras.getString("currency");
            distanceUnit = extras.getInt("unit");
        }
        marFrameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
        mapView = (CustomEventMapView) findViewById(R.id.mapView);
        // Requests the map asynchronously. onMapReady later assigns googleMap, and until then no
        // marker or polyline code can run.
        mapView.getMapAsync(this);
        llCarDetails = (CardView) findViewById(R.id.llCarDetails);
        tvHistoryDetailCost = (MyFontTextView) findViewById(R.id.tvHistoryDetailCost);
        tvFareDest = (MyFontTextView) findViewById(R.id.tvFareDest);
        tvHistoryDetailTripTime = (MyFontTextView) findViewById(R.id.tvHistoryDetailTripTime);
        tvHistoryDetailDistance = (MyFontTextView) findViewById(R.id.tvHistoryDetailDistance);
        tvHistoryTripCreateTime = (MyFontTextView) findViewById(R.id.tvHistoryTripCreateTime);
        tvFareSrc = (MyFontTextView) findViewById(R.id.tvFareSrc);
        tvHistoryDetailDate = (MyFontTextView) findViewById(R.id.tvHistoryDetailDate);
        tvHistoryDetailDriverName = (MyFontTextView) findViewById(R.id.tvHistoryDetailDriverName);
        ivHistoryDetailPhotoDialog = (ImageView) findViewById(R.id.ivHistoryDetailPhotoDialog);
        tvHistoryTripNumber = (MyFontTextView) findViewById(R.id.tvHistoryTripNumber);
        llHistoryRate = (LinearLayout) findViewById(R.id.llHistoryRate);
        tvHistoryDetailRate = (MyFontTextView) findViewById(R.id.tvHistoryDetailRate);
        llDetails = (LinearLayout) findViewById(R.id.llDetails);
        llFromAndTo = (LinearLayout) findViewById(R.id.llFromAndTo);
        llTimeAndDistance = (LinearLayout) findViewById(R.id.llTimeAndDistance);
        ivFullScreen = (ImageView) findViewById(R.id.ivFullScreen);
        ivFullScreen.setOnClickListener(this);
        points = new ArrayList<>();
        llHistoryRate.setOnClickListener(this);
        tvHistoryTripNumber.setOnClickListener(this);
        // The detail request goes out before the map is ready. showRouteMarkers draws through
        // googleMap, which is assigned only in onMapReady, so it runs when the later of the map
        // and the bound reply arrives.
        requestTripDetail(tripId);
        // MapView needs its lifecycle calls forwarded from the activity. This is the first one,
        // and onResume, onPause and onDestroy forward the rest.
        mapView.onCreate(savedInstanceState);
        marFrameLayout.getLocationOnScreen(mapLocation);
    }

    /**
     * Details and the from/to block are always switched together. Checking only llFromAndTo is
     * therefore enough to tell which state the screen is in.
     */
    private void toggleDetails() {
        if (llFromAndTo.getVisibility() == View.VISIBLE) {
            llDetails.setVisibility(View.GONE);
            llFromAndTo.setVisibility(View.GONE);
        } else {
            llDetails.setVisibility(View.VISIBLE);
            llFromAndTo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caller must ensure googleMap is set; both callers check that first. The points list is
     * cleared first, so it holds at most the two points given here. A null source or destination
     * is skipped and gets no marker.
     */
    private void showRouteMarkers(LatLng srcPoint, LatLng destPoint) {
        points.clear();
        if (srcPoint != null) {
            if (markerFrom == null) {
                Bitmap bm =
                        AppUtils.bitmapFromDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.user_pin, null));
                markerFrom = googleMap.addMarker(new MarkerOptions()
                        .position(srcPoint)
                        .title(getResources().getString(R.string.text_from))
                        .icon(BitmapDescriptorFactory.fromBitmap(bm)));
            } else {
                markerFrom.setPosition(srcPoint);
            }

            points.add(srcPoint);
        }

        if (destPoint != null) {
            if (markerTo == null) {
                Bitmap bm =
                        AppUtils.bitmapFromDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.destination_pin, null));

                markerTo = googleMap.addMarker(new MarkerOptions()
                        .position(destPoint)
                        .title(getResources().getString(R.string.text_to))
                        .icon(BitmapDescriptorFactory.fromBitmap(bm)));
            } else {
                markerTo.setPosition(destPoint);
            }
            points.add(destPoint);
        }
        // Fits without animation. When both points are null the list is empty, and
        // fitCameraToRoute then neither moves the camera nor draws the path.
        fitCameraToRoute(false, points);
    }

    /**
     * This method is used for draw bounds for all markers
     */
    private void fitCameraToRoute(boolean isAnimating, ArrayList<LatLng> boundPoints) {

        // All given points go into one bounds box. The padding is 180 pixels on screens denser
        // than DENSITY_HIGH and 0 otherwise. For example, a 320 dpi device gets 180 and a 240 dpi
        // device gets 0.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        CameraUpdate cu;
        int size = boundPoints.size();
        if (size > 0) {

            for (int i = 0; i < size; i++) {
                builder.include(boundPoints.get(i));
            }
            if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 180);
            } else {
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            }
            // showRouteMarkers always passes false, so the camera jumps straight to the bounds.
            if (isAnimating) {
                googleMap.animateCamera(cu);
            } else {
                googleMap.moveCamera(cu);
            }
            // The path is drawn only when there was at least one point to fit. With no points, the
            // recorded path stays off the map.
            drawRoutePolyline();
        }
    }


    /**
     * Service code 19 routes the reply through onResponse to bindTripDetail, which hides the
     * progress dialog shown here.
     */
    private void requestTripDetail(String tripId) {
        JSONObject jsTripDetail = new JSONObject();
        try {
            jsTripDetail.accumulate("user_id", preferences.getUserId());
            jsTripDetail.accumulate("token", preferences.getSessionToken());
            jsTripDetail.accumulate("trip_id", tripId);
            new WebRequest(this, "https://api.example/usertripdetail", jsTripDetail,
                    19, this, "POST");
            AppUtils.showCustomProgressDialog(this,
                    getResources().getString(R.string.msg_waiting_for_detail_history), false, null);
        } catch (JSONException e) {
            AppLog.handleException("HistoryDetailActivity", e);
        }
    }

    /** This method is used to bind trip detail from the json response
     * @param response json response from server
     */
    private void bindTripDetail(String response) {
        try {
            // When parsing reports failure, none of the views change and isDetailLoaded stays
            // false, but the progress dialog below is still removed.
            if (appConfig.parseTripDetail(response, tripDetail)) {
                // A new polyline is started for each successful reply, so the points read below
                // replace any earlier path rather than adding to it.
                createRoutePolyline();
                tvHistoryDetailCost.setText(currency + tripDetail.getTotal());
                tvFareDest.setText(tripDetail.getDestinationAddress());
                tvFareSrc.setText(tripDetail.getSourceAddress());
                tvHistoryDetailTripTime.setText(tripDetail.getTotalTime()
                        + " " + getResources().getString(R.string.text_unit_mins));
                tvHistoryDetailDistance.setText(tripDetail.getTotalDistance()
                        + " " + AppUtils.getDistanceUnit(this, distanceUnit));
                tvHistoryTripCreateTime.setText(tripDetail.getTime());
                tvHistoryDetailDriverName.setText(tripDetail.getProviderFirstName()
                        + " " + tripDetail.getProviderLastName());
                tvHistoryTripNumber.setText(getResources().getString(R.string.text_trip_number)
                        + tripDetail.getUniqueId());
                Glide.with(this)
                        .load(tripDetail.getProviderPicture())
                        .dontAnimate()
                        .override(200, 200)
                        .placeholder(R.drawable.ellipse)
                        .error(R.drawable.ellipse)
                        .into(ivHistoryDetailPhotoDialog);
                // The rate row appears only when neither the user nor the provider has rated. If
                // either flag is not 0, the row is hidden.
                if (tripDetail.getIsUserRated() == 0 && tripDetail.getIsProviderRated() == 0) {
                    llHistoryRate.setVisibility(View.VISIBLE);
                } else {
                    llHistoryRate.setVisibility(View.GONE);
                }
                // The invoice toolbar button is added when the trip is completed. Otherwise it is
                // added only when the invoice is flagged as available.
                if (tripDetail.getIsTripCompleted() == 1) {
                    showToolbarButton(getResources().getString(R.string.text_invoice),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showInvoiceDialog();
                                }
                            });
                } else {
                    if (tripDetail.getIsInvoiceAvailable() == 1) {
                        showToolbarButton(getResources().getString(R.string.text_invoice),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showInvoiceDialog();
                                    }
                                });
                    }
                }
                showTripDate(tripDetail.getDate());
                // Each entry is a two-element array, read as index 0 latitude and index 1
                // longitude. For example, [12.5, 77.6] becomes LatLng(12.5, 77.6).
                JSONArray jsTotalTravelPointArray = tripDetail.getStartTripToEndTripLocations();
                for (int i = 0, l = jsTotalTravelPointArray.length(); i < l; i++) {
                    JSONArray jsLatLng = jsTotalTravelPointArray.getJSONArray(i);
                    LatLng point = new LatLng(jsLatLng.getDouble(0), jsLatLng.getDouble(1));
                    routePolyLine.add(point);
                }
                // The flag is set only after every path point has been read. A JSONException part
                // way through leaves it false, so onMapReady will not draw a half-built trip.
                isDetailLoaded = true;
                // When the map is not ready yet, drawing is left to onMapReady, which checks
                // isDetailLoaded.
                if (googleMap != null) {
                    showRouteMarkers(tripDetail.getSourceLatLng(), tripDetail.getDestinationLatLng());
                }
            }

            // Runs on both the success and the parse-failure branch. The catch removes the dialog
            // again for JSON errors, so the progress indicator never stays up after a reply.
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {

            AppLog.handleException("HistoryDetailActivity", e);
            AppUtils.removeCustomProgressDialog();
        }
    }

    /**
     * The raw date is compared as text with today and yesterday formatted by the same formatter.
     * Only when neither matches is it parsed and shown as day of month plus month and year.
     */
    private void showTripDate(String strDate) {
        Date date = new Date();
        String todayDate = appConfig.dateFormat.format(date);
        AppLog.log("DATE", todayDate);
        if (strDate.equals(todayDate)) {
            tvHistoryDetailDate.setText(getResources().getString(R.string.text_today));
        } else {
            if (strDate.equals(getYesterdayDate())) {
                tvHistoryDetailDate.setText(getResources().getString(R.string.text_yesterday));
            } else {
                try {
                    Date tripDate = appConfig.dateFormat.parse(strDate);
                    // dayFormat gives the day number as text, for example "3". Integer.valueOf
                    // turns it into 3 for AppUtils.getDayOfMonthWithSuffix.
                    String day =
                            AppUtils.getDayOfMonthWithSuffix(Integer.valueOf(appConfig.dayFormat.format(tripDate)));
                    tvHistoryDetailDate.setText(day + " " + appConfig.monthYearFormat.format(tripDate));
                } catch (ParseException e) {
                    AppLog.handleException("HistoryDetailActivity", e);
                }
            }
        }
    }


    private void handleRatingResponse(String response) {
        // The progress dialog is removed before parsing, so it also closes when the reply is not
        // valid JSON.
        AppUtils.removeCustomProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The feedback dialog is closed whether or not the server accepted the rating. A
            // failed rating has to be entered again.
            feedbackDialog.dismiss();
            if (jsonObject.getBoolean("success")) {
                AppUtils.showToast(getResources().getString(R.string.text_succesfully_rated), this);
                // Hiding the rate row after a successful rating removes the only entry point to
                // the dialog on this screen.
                llHistoryRate.setVisibility(View.GONE);
            } else {

                AppUtils.showErrorToast(jsonObject
                        .getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException("HistoryDetailActivity", e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before initMap and showRouteMarkers run, because both draw through
        // this field.
        this.googleMap = googleMap;
        initMap();
        // Covers the case where the detail reply arrived first. In the other order, bindTripDetail
        // does the drawing itself.
        if (isDetailLoaded) {
            showRouteMarkers(tripDetail.getSourceLatLng(), tripDetail.getDestinationLatLng());
        }
    }

    private static void setMapBusy(boolean mapBusy) {
        TripHistoryDetailActivity.mapBusy = mapBusy;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-in-left and slide-out-right animations
        // replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The "/" and the count are prefixed only when distance is above 1. (3, "km") gives "/3km",
     * while (1, "km") and (0, "km") both give "km".
     */
    public String basePriceDistanceText(int distance, String unit) {
        if (distance <= 1) {
            return unit;
        } else {
            return "/" + distance + unit;
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // A null or empty reply only removes the progress dialog. Neither handler runs, so an open
        // feedback dialog stays open.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }
        // Replies are matched by the service code given to WebRequest: 19 from requestTripDetail
        // and 20 from submitRating. Any other code is ignored.
        switch (serviceCode) {
            case 19:
                AppLog.log("USER_TRIP_DETAIL", response);
                bindTripDetail(response);
                break;
            case 20:
                AppLog.log("USER_GIVE_RATING", response);
                handleRatingResponse(response);
                break;
        }
    }


    @Override
    protected void onResume() {

        super.onResume();
        // The connectivity listener is set again on every resume, so network and GPS changes reach
        // this activity each time it returns to the foreground.
        setConnectivityListener(this);
        // The MapView is resumed after the activity, continuing the lifecycle forwarding begun in
        // onCreate.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView is destroyed after the activity's own cleanup, ending the lifecycle
        // forwarding.
        mapView.onDestroy();
    }


}
