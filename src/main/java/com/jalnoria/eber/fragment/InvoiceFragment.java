/*
 * Runs in a fixed order. onCreateView inflates the invoice layout and shows the submit button.
 * onActivityCreated sets the title and posts the trip detail request. onResponse hands a non-empty
 * reply to parseInvoice and, if that succeeds, showInvoice copies the AppSettings singleton into
 * the views. A tap on submit moves to the feedback screen, and all view access goes through
 * invoiceView.
 */
package com.jalnoria.eber.fragment;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnoria.eber.models.AppSettings;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice of the trip that just ended. It asks the server for the trip's detail, whose invoice
 * parseInvoice stores in AppSettings, shows it the way the trip history's invoice does, and goes
 * on to the rating screen.
 */
public class InvoiceFragment extends BaseFragment {
    /**
     * Root of the inflated layout; it is set in onCreateView, so showInvoice works only after that
     * has run.
     */
    private View invoiceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        invoiceView = inflater.inflate(R.layout.fragment_invoice, container, false);
        View submitButton = invoiceView.findViewById(R.id.btnInvoiceSubmit);
        // Hidden in the layout, which the trip history also shows as a dialog without it.
        submitButton.setVisibility(View.VISIBLE);
        // The fragment itself is the click listener, and onClick tells views apart by id.
        submitButton.setOnClickListener(this);
        return invoiceView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setToolbarTitle(getResources().getString(R.string.text_invoice));
        // Runs once the view exists, since the reply fills views found under invoiceView.
        fetchInvoice();
    }

    /**
     * The reply arrives as request 19.
     */
    private void fetchInvoice() {
        JSONObject params = new JSONObject();
        try {
            // On a fresh object accumulate acts like put, one value per key; the user, session
            // token and trip all come from the activity's preferences.
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("token", activity.preferences.getSessionToken());
            params.accumulate("trip_id", activity.preferences.getTripId());
            // The reply comes back to this fragment's onResponse with service code 19, the only
            // code it handles.
            new WebRequest(activity, "https://rides.example/usertripdetail", params, 19, this, "POST");
            // The progress dialog shows only after the request is built; if building the params
            // throws, neither happens.
            AppUtils.showCustomProgressDialog(activity, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("InvoiceFragment", e);
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // Removed before any check, so an empty reply or a detached fragment still clears it.
        AppUtils.removeCustomProgressDialog();
        // getResources throws once the fragment is detached, and showInvoice needs it, so the
        // reply is dropped.
        if (TextUtils.isEmpty(response) || !isAdded()) {
            return;
        }
        switch (serviceCode) {
            case 19:
                AppLog.log("USER_TRIP_DETAIL", response);
                // When parseInvoice returns false the views keep whatever the layout holds.
                if (activity.appConfig.parseInvoice(response)) {
                    showInvoice(AppSettings.getInstance());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnInvoiceSubmit:
                activity.showFeedbackFragment();
                break;
        }
    }

    /**
     * The invoice's texts are MyFontTextView and MyFontTextViewMedium views.
     */
    private void setText(int id, String text) {
        ((TextView) invoiceView.findViewById(id)).setText(text);
    }

    /**
     * The row shows only for a strictly positive amount.
     */
    private void showIfPositive(int rowId, double amount) {
        // Example: 0.0 hides the row and 0.01 shows it; negative amounts hide it as well.
        invoiceView.findViewById(rowId).setVisibility(amount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as TripHistoryDetailActivity's invoice: the count shows only above 1.
     */
    private String basePriceDistanceText(int distance, String unit) {
        // Example with unit "km": a distance of 1 or less gives "km", and a distance of 3 gives
        // "/3km".
        return distance <= 1 ? unit : "/" + distance + unit;
    }

    private void showInvoice(AppSettings appSettings) {
        String currency = appSettings.getCurrency();
        String unit = AppUtils.getDistanceUnit(activity, appSettings.getUnit());
        // Starts with a space, so a time reads as the number, a space, then the mins text.
        String mins = " " + getResources().getString(R.string.text_unit_mins);
        // The currency is joined to amounts without a space, unlike the "currency amount" text of
        // FareEstimateDialog.
        setText(R.id.tvPromoBonusValue, currency + appSettings.getPromoPayment());
        setText(R.id.tvReferralBonusValue, currency + appSettings.getReferralPayment());
        setText(R.id.tvTexValue, appSettings.getTax() + "%");
        setText(R.id.tvBasePriceValue, currency + appSettings.getBasePrice());
        setText(R.id.tvBasePriceDistance, basePriceDistanceText(appSettings.getBasePriceDistance(), unit));
        setText(R.id.tvDistanceCostValue, currency + appSettings.getDistanceCost());
        setText(R.id.tvTimeCostValue, currency + appSettings.getTimeCost());
        setText(R.id.tvTotalCost, currency + appSettings.getTotal());
        setText(R.id.tvInvoiceDistance, appSettings.getTotalDistance() + " " + unit);
        setText(R.id.tvInvoiceTripTime, appSettings.getTotalTime() + mins);
        setText(R.id.tvDistancePerCost, currency + appSettings.getPricePerUnitDistance() + "/" + unit);
        setText(R.id.tvTimePerCost, currency + appSettings.getPriceForTotalTime()
                + getResources().getString(R.string.text_unit_per_time));
        setText(R.id.tvTexPriceValue, currency + appSettings.getTaxFee());
        setText(R.id.tvPriceperWaitingTime, appSettings.getTotalWaitingTime() + mins);
        setText(R.id.tvWaitingTimeFeeValue, currency + appSettings.getWaitingTimeCost());
        setText(R.id.tvSurgePriceValue, currency + appSettings.getSurgeFee());
        setText(R.id.tvSurgeMultiplier, "x" + appSettings.getSurgeMultiplier());

        // Trip types 11, 12 and 13, and any fixed-price trip, show one fixed amount in place of
        // the fare breakdown and the other taxes.
        int tripTypeText = 0;
        // Starts at the trip type amount; only the fixed-fare case in the default branch replaces
        // it with the fixed price.
        double fixedAmount = appSettings.getTripTypeAmount();
        switch (appSettings.getTripType()) {
            case 11:
                tripTypeText = R.string.text_airport_trip;
                break;
            case 12:
                tripTypeText = R.string.text_zone_trip;
                break;
            case 13:
                tripTypeText = R.string.text_city_trip;
                break;
            default:
                // Checked only for types other than 11 to 13, so those keep their own label and
                // amount even when the fare is fixed.
                if (appSettings.isFixedFare()) {
                    tripTypeText = R.string.text_fixed_price;
                    fixedAmount = appSettings.getFixedPrice();
                }
                break;
        }
        // Example: trip type 12 shows the zone trip label with getTripTypeAmount and hides the
        // base price box and the other taxes. A type 0 trip without a fixed fare leaves the
        // breakdown as set above.
        if (tripTypeText != 0) {
            invoiceView.findViewById(R.id.llTripType).setVisibility(View.VISIBLE);
            invoiceView.findViewById(R.id.llInvoiceBasePriceBox).setVisibility(View.GONE);
            invoiceView.findViewById(R.id.llInvoiceOtherTax).setVisibility(View.GONE);
            setText(R.id.tvFixedTripValue, currency + fixedAmount);
            setText(R.id.tvInvoiceTripType, getResources().getString(tripTypeText));
        }
        // Only a regular trip, type 0, shows the minimum fare note; when it is not used the view
        // stays as the layout has it.
        if (appSettings.getIsMinFareUsed() == 1 && appSettings.getTripType() == 0) {
            invoiceView.findViewById(R.id.tvInvoiceMinFareApplied).setVisibility(View.VISIBLE);
            setText(R.id.tvInvoiceMinFareApplied, getResources().getString(R.string.start_min_fare)
                    + " " + currency + appSettings.getMinFare() + " " + getResources().getString(R.string.text_applied));
        }

        // Payment mode 1 is cash, any other card.
        boolean cash = appSettings.getPaymentMode() == 1;
        ((ImageView) invoiceView.findViewById(R.id.ivPaymentImage)).setImageDrawable(ResourcesCompat.getDrawable(
                getResources(), cash ? R.drawable.cash : R.drawable.card, null));
        setText(R.id.tvPaymentWith, getResources().getString(cash
                ? R.string.text_payment_with_cash : R.string.text_payment_with_card));
        setText(R.id.tvInvoiceNumber, appSettings.getInvoiceNumber());
        setText(R.id.tvInvoiceWalletAmount, getResources().getString(R.string.text_wallet)
                + " : " + appSettings.getWalletPayment());
        // Any mode other than card shows the cash part. A card trip shows what remains unpaid when
        // that is above zero, and otherwise the card part. Example: mode 0 with 3 remaining shows
        // the text_remain label and 3.
        if (appSettings.getPaymentMode() != 0) {
            setText(R.id.tvInvoiceRemainAmount, getResources().getString(R.string.text_cash) + " : "
                    + appSettings.getCashPayment());
        } else if (appSettings.getRemainingPayment() > 0) {
            setText(R.id.tvInvoiceRemainAmount, getResources().getString(R.string.text_remain) + " : "
                    + appSettings.getRemainingPayment());
        } else {
            setText(R.id.tvInvoiceRemainAmount, getResources().getString(R.string.text_card) + " : "
                    + appSettings.getCardPayment());
        }

        // Each breakdown row hides at zero or below, so only the charges actually made appear.
        showIfPositive(R.id.llBasePriceInvoice, appSettings.getBasePrice());
        showIfPositive(R.id.llDistanceCostInvoice, appSettings.getDistanceCost());
        showIfPositive(R.id.llTimeCostInVoice, appSettings.getTimeCost());
        showIfPositive(R.id.llWaitingTimeCostInvoice, appSettings.getWaitingTimeCost());
        showIfPositive(R.id.llTaxInvoice, appSettings.getTaxFee());
        showIfPositive(R.id.llSurgePriceInvoice, appSettings.getSurgeFee());
        showIfPositive(R.id.llTip, appSettings.getTipAmount());
        // The value text is written even when its row is hidden, and the same holds for toll and
        // the taxes below.
        setText(R.id.tvTipValue, currency + appSettings.getTipAmount());
        showIfPositive(R.id.llToll, appSettings.getTollAmount());
        setText(R.id.tvTollValue, currency + appSettings.getTollAmount());
        showIfPositive(R.id.llUserMiscellaneousTax, appSettings.getUserMiscellaneousFee());
        setText(R.id.tvUserMiscellaneousTaxValue, currency + appSettings.getUserMiscellaneousFee());
        showIfPositive(R.id.llUserCityTax, appSettings.getUserCityTaxFee());
        setText(R.id.tvUserCityTaxValue, currency + appSettings.getUserCityTaxFee());
        setText(R.id.tvUserCityTaxPer, appSettings.getUserCityTax() + "%");
        showIfPositive(R.id.llProviderMiscellaneousTax, appSettings.getProviderMiscellaneousFee());
        setText(R.id.tvProviderMiscellaneousTaxValue, currency + appSettings.getProviderMiscellaneousFee());
        showIfPositive(R.id.llProviderCityTax, appSettings.getProviderCityTaxFee());
        setText(R.id.tvProviderCityTaxValue, currency + appSettings.getProviderCityTaxFee());
        setText(R.id.tvProviderCityTaxPer, appSettings.getProviderCityTax() + "%");
    }
}
