/*
 * Runs the rider's screen for a trip in progress. Once the Google map arrives, the activity's
 * status polling and the local broadcasts call fetchTripStatus. That reply is parsed by
 * onTripStatus, which requests the provider position and hands the numeric status to
 * handleTripStatus. handleTripStatus compares the status with expectedTripStatus, so each stage
 * handler (driver started, arrived, trip started, finished) runs once. Provider position replies
 * turn the camera and move the car, pickup and destination markers. Destination changes come from
 * the search box, a pinned map position or a stored geocode, and each one leaves through
 * sendDestination.
 */
package com.jalnoria.eber.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.adapter.PaymentMethodAdapter;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.CustomEventMapView;
import com.jalnoria.eber.components.ForgotPasswordDialog;
import com.jalnoria.eber.components.MyFontAutocompleteView;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.MyFontTextViewMedium;
import com.jalnoria.eber.components.StatusDialog;
import com.jalnoria.eber.models.PaymentGateway;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.route.RouteDrawer;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LatLngInterpolator;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ondemandbay.brinew.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip screen shown while a ride is in progress. It covers the driver's live position, the route,
 * payment choice, destination editing, tip, SOS and cancel flows. Every server reply comes back
 * through onResponse, keyed by the request code passed to each WebRequest.
 */
public class TripFragment extends BaseFragment implements MainDrawerActivity.LocationCallback,
        RouteDrawer.OnResponseListener, OnMapReadyCallback {

    /**
     * Set true by ACTION_MOVE on mapFrame, and false on ACTION_UP and after every camera idle. The
     * idle listener records a pinned destination only while it is false. Because the field is
     * static, every instance of this class shares it.
     */
    public static boolean mapTouched;
    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    private LinearLayout driverDetailLayout, cardLayout, cashLayout,
            destinationLayout, waitTimeLayout, carDetailLayout, tripNoLayout;
    private MyFontTextViewMedium driverNameText, carIdLabelText,
            plateNoLabelText, waitTimeLabelText;
    private MyFontTextView carModelText, carNumberText;
    private ImageView driverCarIcon, clearDestinationButton, callDriverButton, driverPhoto,
            selectPaymentButton, selectDestinationButton, destinationPinIcon, etaShareButton,
            targetLocationButton;
    private ImageButton cashButton, cardButton, promoButton;
    private RouteDrawer routeDrawer;
    private MyFontButton confirmDestinationButton;
    private MyFontAutocompleteView destinationInput;
    private MyFontTextView pickupAddressText, paymentText, tripNumberText, waitTimeValue;
    private StatusDialog statusDialog;
    private ConfirmDialog confirmDialog;
    /**
     * pickupLatLng and providerLatLng are rebuilt on every provider position reply.
     * destinationLatLng is set there too, but only when neither stored destination coordinate is
     * the literal string "null". pinnedLatLng holds the camera target from the last idle in pin
     * mode, and the confirm button sends it.
     */
    private LatLng pickupLatLng, providerLatLng, destinationLatLng, pinnedLatLng;
    /**
     * Each marker stays null until first added. clearMap nulls all three, so updateMarkers and
     * addDestinationMarker create them again on the next update.
     */
    private Marker carMarker, userMarker, destinationMarker;
    /**
     * Rebuilt on every provider update as the provider position followed by pickup or destination.
     * zoomToPoints fits the camera to these points.
     */
    private ArrayList<LatLng> routePoints;
    /**
     * pathLoaded gates addRoutePoint until a path reply has seeded routeOptions. A single
     * soundPlaying flag covers both sounds, so while either plays neither can start again until a
     * reset clears it.
     */
    private boolean pathLoaded, soundPlaying;
    private SoundPool soundPool;
    /**
     * expectedTripStatus is the stage status whose handler should run next. streamId is the stream
     * returned by the last play call, and both reset methods stop it.
     */
    private int bulletinSoundId, arrivedSoundId, expectedTripStatus, streamId;
    private Dialog tipDialog, cancelDialog;
    private MyFontTextView tipTimerText;
    private String city, country, distanceUnit;
    private TripStatusReceiver statusReceiver;
    private LocalBroadcastManager broadcastManager;
    private PolylineOptions routeOptions;
    private Polyline routePolyline;
    private FrameLayout mapFrame, paymentLayout;
    /**
     * autoFollowCamera lets moveCameraWithBearing turn and follow. It goes false once that
     * animation finishes, and the target button or a set destination turns it back on.
     * isTripLoaded guards the work done once per screen. soundLoaded turns true as soon as either
     * sample has loaded. isWaitTimerRunning prevents a second wait timer from starting.
     */
    private boolean autoFollowCamera = true, paymentPanelOpen, isTripLoaded = false,
            soundLoaded, isWaitTimerRunning;
    private CountDownTimer waitTimer;
    private ForgotPasswordDialog promoDialog;
    /**
     * providerBearing comes from the server's "bearing" value, and cameraBearing is the last
     * bearing the camera was animated to. Their difference is the bearing passed for the car
     * marker, e.g. provider 90 and camera 30 gives 60.
     */
    private float providerBearing = 0f, cameraBearing = 0f;

    /**
     * Inflates fragment_trip and binds every view field. Listeners and state are set up later, in
     * onActivityCreated(Bundle).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip, container, false);
        destinationLayout = (LinearLayout) view.findViewById(R.id.llDestination);
        driverNameText = (MyFontTextViewMedium) view.findViewById(R.id.tvDriverName);
        carNumberText = (MyFontTextView) view.findViewById(R.id.tvCarNumber);
        carModelText = (MyFontTextView) view.findViewById(R.id.tvCarModal);
        callDriverButton = (ImageView) view.findViewById(R.id.btnCallDriver);
        driverPhoto = (ImageView) view.findViewById(R.id.ivDriverPhoto);
        mapView = (CustomEventMapView) view.findViewById(R.id.tripMapView);
        cardLayout = (LinearLayout) view.findViewById(R.id.llMapCard);
        cashLayout = (LinearLayout) view.findViewById(R.id.llMapCash);
        destinationInput = (MyFontAutocompleteView) view.findViewById(R.id.acDestinationTrip);
        pickupAddressText = (MyFontTextView) view.findViewById(R.id.tvMapPickupAddress);
        clearDestinationButton = (ImageView) view.findViewById(R.id.ivClearTextDestMap);
        plateNoLabelText = (MyFontTextViewMedium) view.findViewById(R.id.tvLabelPlateNo);
        carIdLabelText = (MyFontTextViewMedium) view.findViewById(R.id.tvLabelCarId);
        destinationPinIcon = (ImageView) view.findViewById(R.id.ivTripDestinationLocation);
        confirmDestinationButton = (MyFontButton) view.findViewById(R.id.btnTripDestinationConfirm);
        selectDestinationButton = (ImageView) view.findViewById(R.id.ivSelectDestination);
        driverDetailLayout = (LinearLayout) view.findViewById(R.id.llDriverDetail);
        cardButton = (ImageButton) view.findViewById(R.id.ivBtnCard);
        cashButton = (ImageButton) view.findViewById(R.id.ivBtnCash);
        selectPaymentButton = (ImageView) view.findViewById(R.id.ivSelectPayment);
        paymentText = (MyFontTextView) view.findViewById(R.id.tvSelectPayment);
        paymentLayout = (FrameLayout) view.findViewById(R.id.llSelectPayment);
        promoButton = (ImageButton) view.findViewById(R.id.ivBtnPromo);
        targetLocationButton = (ImageView) view.findViewById(R.id.ivTripTargetLocation);
        tripNumberText = (MyFontTextView) view.findViewById(R.id.tvTripNumber);
        waitTimeLayout = (LinearLayout) view.findViewById(R.id.llWaitTime);
        carDetailLayout = (LinearLayout) view.findViewById(R.id.llCarAndTimeDetail);
        tripNoLayout = (LinearLayout) view.findViewById(R.id.llTripNo);
        waitTimeLabelText = (MyFontTextViewMedium) view.findViewById(R.id.tvWaitTimeLabel);
        waitTimeValue = (MyFontTextView) view.findViewById(R.id.tvWaitTimeValue);
        etaShareButton = (ImageView) view.findViewById(R.id.ivEtaShare);
        // paymentSpinner and its adapter fields are declared further down the class;
        // setupPaymentSpinner attaches the adapter in onActivityCreated.
        paymentSpinner = (Spinner) view.findViewById(R.id.tripPaymentSpinner);
        mapFrame = (FrameLayout) view.findViewById(R.id.mapTripFrameLayout);
        driverCarIcon = (ImageView) view.findViewById(R.id.ivDriverCar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs its lifecycle calls forwarded, starting with onCreate before getMapAsync.
        // From here on, the map is only available after onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // The loading dialog stays up until the first trip status reply, where onTripStatus
        // removes it on both branches.
        AppUtils.showCustomProgressDialog(activity,
                activity.getResources().getString(R.string.msg_loading),
                false, null);
        destinationLayout.setVisibility(View.VISIBLE);
        paymentLayout.setVisibility(View.VISIBLE);
        selectPaymentButton.setOnClickListener(this);
        // Registers the fragment as the activity's location listener. onLocationChanged here is
        // empty; the provider position comes from server replies instead.
        activity.setLocationListener(this);
        activity.setToolbarTitle(
                activity.getResources().getString(R.string.text_on_going_trip));
        activity.showToolbarButton(
                activity.getResources().getString(R.string.text_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCancelDialog();
                    }
                });
        callDriverButton.setOnClickListener(this);
        etaShareButton.setOnClickListener(this);
        cashButton.setOnClickListener(this);
        cardButton.setOnClickListener(this);
        confirmDestinationButton.setOnClickListener(this);
        selectDestinationButton.setOnClickListener(this);
        promoButton.setOnClickListener(this);
        targetLocationButton.setOnClickListener(this);
        setupDestinationSearch();
        clearDestinationButton.setOnClickListener(this);
        routePoints = new ArrayList<>();
        statusReceiver = new TripStatusReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        // The city and country lookup needs a device location. Without one, city and country stay
        // null, and applyPromoCode sends them as they are.
        if (activity.currentLocation != null) {
            new LocationCityTask().execute();
        }
        // RouteDrawer computes or parses planned paths and reports each finished polyline back
        // through onPolylineReady.
        routeDrawer = new RouteDrawer(activity, this);
        setupTouchListener();
        initSoundPool();
        setupPaymentSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The root view has to be focusable and focused to receive key events. Back is consumed
        // only while pin mode is showing, where it leaves pin mode instead of leaving the screen.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                        && confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    onSelectDestinationClicked();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Releases the map view, cancels any pending Glide load into the driver photo, and frees
        // the sound pool created in onActivityCreated.
        mapView.onDestroy();
        Glide.clear(driverPhoto);
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start asks for a fresh status, and that reply rebuilds the screen state.
        fetchTripStatus();
        activity.tripScreenActive = true;
        activity.preferences.setIsTripRequested(false);
        activity.dismissDriverDetailDialog();
        registerTripReceiver();
        // Polling starts here only if the map already exists; otherwise onMapReady starts it when it
        // receives the map.
        if (googleMap != null) {
            // Status 6 is the one handleTripStatus treats as trip started. The map is wiped and
            // the trip path fetched again, so the markers and recorded route are redrawn from
            // server data.
            if (activity.apiManager.getTripStatus() == 6) {
                clearMap();
                fetchGoogleMapPath();
            }
            activity.startTripStatusPolling();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the timer also swaps the wait-time row back to the trip number. The receiver is
        // unregistered to pair with the registration done in each onStart.
        stopWaitTimer();
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onClick(View v) {
        // Cases that return do their own work. The card and cash cases reach the closing
        // hidePaymentPanel only when the tapped method is already the current one.
        switch (v.getId()) {
            case R.id.btnCallDriver:
                // The dial string is the provider's country phone code directly followed by the
                // phone number.
                activity.dialPhone(activity.apiManager.getProviderCountryPhoneCode()
                        + activity.apiManager.getProviderPhone());
                return;
            // After onTripStarted the toolbar button's listener is this fragment, so a tap begins
            // the SOS flow. Before that, the toolbar button's anonymous listener opens the cancel
            // dialog.
            case R.id.btnToolBar:
                fetchEmergencyContacts();
                return;
            case R.id.btnTripDestinationConfirm:
                // pinnedLatLng stays null until the camera has come to rest at least once in pin
                // mode, so an early tap does nothing.
                if (pinnedLatLng != null) {
                    addDestinationMarker(pinnedLatLng);
                    sendDestination(pinnedLatLng);
                    setDestinationMode(false);
                }
                return;
            case R.id.ivBtnCard:
                // Mode 1 is the value setPaymentMethod(false) stores for cash, so this branch
                // switches cash to card. The screen changes before the server answers, and
                // onPaymentTypeChanged restores it on refusal.
                if (activity.apiManager.getPaymentMode() == 1) {
                    setPaymentMethod(true);
                    hidePaymentPanel();
                    changePaymentType(0);
                    return;
                }
                break;
            case R.id.ivBtnCash:
                // Mirror of the card case: mode 0 is card, so this switches card to cash and sends
                // payment type 1.
                if (activity.apiManager.getPaymentMode() == 0) {
                    setPaymentMethod(false);
                    hidePaymentPanel();
                    changePaymentType(1);
                    return;
                }
                break;
            case R.id.ivBtnPromo:
                showPromoDialog();
                return;
            case R.id.ivClearTextDestMap:
                destinationInput.getText().clear();
                destinationInput.setEnabled(true);
                return;
            case R.id.ivEtaShare:
                // The flag blocks repeated taps while a distance-matrix request is in flight.
                if (etaShareEnabled) {
                    shareEta();
                }
                return;
            case R.id.ivSelectDestination:
                onSelectDestinationClicked();
                return;
            case R.id.ivSelectPayment:
                togglePaymentPanel();
                return;
            case R.id.ivTripTargetLocation:
                // Re-enabling auto-follow lets the next provider update turn the camera again.
                // Before the first provider location there are no points to fit.
                if (!routePoints.isEmpty()) {
                    zoomToPoints(true, routePoints);
                }
                autoFollowCamera = true;
                return;
            default:
                return;
        }
        hidePaymentPanel();
    }

    /**
     * Cleared by shareEta. It is set true again on each non-request exit of shareEta, in
     * onDistanceMatrix and after the share chooser opens.
     */
    private boolean etaShareEnabled = true;

    /**
     * Sharing needs status 6 and a known destination. It then asks for the distance and duration
     * from pickupLatLng to destinationLatLng, and onDistanceMatrix builds the shared text from the
     * reply.
     */
    private void shareEta() {
        etaShareEnabled = false;
        if (activity.apiManager.getTripStatus() == 6) {
            if (destinationLatLng != null) {
                fetchDistanceMatrix(pickupLatLng, destinationLatLng);
            } else {
                etaShareEnabled = true;
                AppUtils.showToast(
                        activity.getResources().getString(R.string.msg_with_out_destination_eta_not_share),
                        activity);
            }
        } else {
            etaShareEnabled = true;
            AppUtils.showToast(
                    activity.getResources().getString(R.string.msg_share_et_after_trip_start), activity);
        }
    }

    /**
     * The confirm button's visibility is the pin-mode flag that the camera idle listener,
     * updateMarkers, the back key and the geocode handlers all test.
     */
    private void setDestinationMode(boolean isDestinationMode) {
        if (isDestinationMode) {
            destinationPinIcon.setVisibility(View.VISIBLE);
            confirmDestinationButton.setVisibility(View.VISIBLE);
            driverDetailLayout.setVisibility(View.GONE);
        } else {
            destinationPinIcon.setVisibility(View.GONE);
            confirmDestinationButton.setVisibility(View.GONE);
            driverDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callers pass 0 when switching to card and 1 when switching to cash. The reply, code 34, goes
     * to onPaymentTypeChanged, which also removes the loading dialog.
     */
    private void changePaymentType(int paymentType) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", activity.preferences.getTripId());
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("token", activity.preferences.getSessionToken());
            params.accumulate("payment_type", paymentType);
            new WebRequest(activity, "https://rides.example/userchangepaymenttype", params, 34,
                    TripFragment.this, "POST");
            AppUtils.showCustomProgressDialog(activity,
                    activity.getResources().getString(R.string.msg_loading),
                    false, null);
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    private void showStatusDialog(String message) {
        // A dialog already showing gets its message replaced, so successive stage changes reuse
        // one dialog instead of stacking new ones.
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.setMessage(message);
        } else {
            statusDialog = new StatusDialog(activity, message) {
                @Override
                public void onClickButton() {
                    dismissStatusDialog();
                }
            };
            statusDialog.show();
        }
    }

    private void dismissStatusDialog() {
        // The field is nulled so the next showStatusDialog builds a fresh dialog. Resetting the
        // bulletin sound stops whatever stage sound is playing.
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
            statusDialog = null;
            resetBullitinSound();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Stores the map, configures it and starts trip status polling. onStart() skips polling until this
     * has run.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLog.log("tripFragment", "GoogleMapReady");
        this.googleMap = googleMap;
        setupMapListeners();
        activity.startTripStatusPolling();
    }

    @Override
    public void onPolylineReady(PolylineOptions polylineOptions) {
        // A null result leaves the previous route in place. Only the RouteDrawer polyline is
        // tracked here; lines added by addRoutePoint are separate map overlays that clearMap
        // removes.
        if (polylineOptions != null) {
            if (routePolyline != null) {
                routePolyline.remove();
            }
            routePolyline = googleMap.addPolyline(polylineOptions);
        }
    }

    /**
     * Slides the marker from its current position to toPosition over 3000 ms. The linear
     * ValueAnimator supplies a fraction from 0 to 1, and latLngInterpolator turns each fraction
     * into a position. A null marker does nothing.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition,
                               final LatLngInterpolator latLngInterpolator, final float markerBearing) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition =
                    new LatLng(toPosition.latitude, toPosition.longitude);
            marker.getRotation();
            new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(3000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition =
                                latLngInterpolator.interpolate(v, startPosition,
                                        endPosition);
                        marker.setPosition(newPosition);
                        marker.setAnchor(0.5f, 0.5f);
                    } catch (Exception es) {
                    }
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * A declined or timed-out tip is sent as amount 0 through the same request. Its reply, code
     * 50, goes to onPaymentResponse, which completes the trip on success.
     */
    private void sendTip(double tipAmount) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("token", activity.preferences.getSessionToken());
            params.accumulate("trip_id", activity.preferences.getTripId());
            params.accumulate("tip_amount", tipAmount);
            AppUtils.showCustomProgressDialog(activity, "", false, null);
            new WebRequest(activity, "https://rides.example/pay_payment", params, 50, this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("MainDrawerActivity", e);
        }
    }

    /**
     * The adapter is built over the paymentTypes list itself, so filling that list later in
     * onTripStatus and calling notifyDataSetChanged updates the spinner.
     */
    private void setupPaymentSpinner() {
        paymentTypes = new ArrayList<>();
        paymentAdapter = new PaymentMethodAdapter(activity, paymentTypes);
        paymentSpinner.setAdapter(paymentAdapter);
    }

    /**
     * There are three cases. With card disabled, the card layout is hidden, the selector locked
     * and the list replaced by a single cash entry with id 1. With cash disabled, the cash layout
     * is hidden and the parsed list is kept. With both enabled, a cash entry is appended to the
     * parsed gateways.
     */
    private void setupPaymentOptions(ArrayList<PaymentGateway> paymentOptions) {
        if (activity.preferences.getPaymentModeCard() == 0) {
            cardLayout.setVisibility(View.GONE);
            selectPaymentButton.setClickable(false);
            paymentOptions.clear();
            PaymentGateway cashPayment = new PaymentGateway();
            cashPayment.setPaymentId(1);
            cashPayment.setName(activity.getResources().getString(R.string.text_cash));
            paymentOptions.add(cashPayment);
        } else if (activity.preferences.getPaymentModeCash() == 0) {
            cashLayout.setVisibility(View.GONE);
            selectPaymentButton.setClickable(false);
        } else {
            PaymentGateway cashPayment = new PaymentGateway();
            cashPayment.setPaymentId(1);
            cashPayment.setName(activity.getResources().getString(R.string.text_cash));
            paymentOptions.add(cashPayment);
        }
        // Reflects the stored mode in the selector; setPaymentMethod also writes the same mode
        // value back to apiManager.
        if (activity.apiManager.getPaymentMode() == 0) {
            setPaymentMethod(true);
        } else {
            setPaymentMethod(false);
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // TextUtils.isEmpty is true for null as well as empty, so neither kind of reply reaches a
        // handler.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        switch (serviceCode) {
            case 23:
                AppLog.log("DISTANCE_MATRIX", response);
                onDistanceMatrix(response);
                break;
            case 15:
                AppLog.log("CANCEL_TRIP", response);
                onCancelTrip(response);
                break;
            case 47:
                AppLog.log("GET_GOOGLE_MAP_PATH", response);
                onGoogleMapPath(response);
                break;
            case 25:
                AppLog.log("GET_PROVIDER_LAT_LONG", response);
                onProviderLocation(response);
                break;
            case 54:
                AppLog.log("GEO_CODER", response);
                onGeocodeResult(response);
                break;
            case 17:
                AppLog.log("USER_GET_TRIP_STATUS", response);
                onTripStatus(response);
                break;
            case 27:
                AppLog.log("APPLY_PROMO_CODE", response);
                onPromoApplied(response);
                break;
            case 33:
                AppLog.log("USER_SET_DESTINATION", response);
                onDestinationSet(response);
                break;
            case 34:
                AppLog.log("USER_CHANGE_PAYMENT_TYPE", response);
                onPaymentTypeChanged(response);
                break;
            case 50:
                AppLog.log(" PAY_PAYMENT", response);
                onPaymentResponse(response);
                break;
            case 45:
                AppLog.log("GET_EMERGENCY_CONTACT_LIST", response);
                onEmergencyContacts(response);
                break;
            case 46:
                AppLog.log("SEND_SMS_TO_EMERGENCY_CONTACT", response);
                onSosSent(response);
                break;
            case 21:
                AppLog.log("GET_PROVIDER_INFO", response);
                onProviderInfo(response);
                break;
            default:
                break;
        }
    }

    private void onProviderInfo(String response) {
        // The driver panel is refreshed only when the info reply parses successfully.
        if (activity.appConfig.parseProviderInfo(response)) {
            updateDriverInfo();
        }
    }

    private void onDistanceMatrix(String response) {
        AppUtils.removeCustomProgressDialog();
        etaShareEnabled = true;
        // Builds text such as "<text_i_will_reach> <destination address> <text_with> <first>
        // <last> <text_in> <duration>". The address comes from the destination_addresses entry and
        // the duration from the text entry of the parsed map. A null map shares nothing.
        HashMap<String, String> paramsMap = activity.appConfig.parseDistanceMatrix(response);
        if (paramsMap != null) {
            String s = activity.getResources().getString(R.string.text_i_will_reach) + " ";
            s += paramsMap.get("destination_addresses") + " ";
            s += activity.getResources().getString(R.string.text_with) + " ";
            s += activity.apiManager.getProviderFirstName() + " "
                    + activity.apiManager.getProviderLastName() + " ";
            s += activity.getResources().getString(R.string.text_in) + " ";
            s += paramsMap.get("text");
            shareEtaText(s);
        }
    }

    private void shareEtaText(String body) {
        // A chooser lets the rider pick the app that sends the plain-text ETA message.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sharingIntent, activity.getResources()
                .getString(R.string.text_wait_share_eta)));
        etaShareEnabled = true;
    }

    private void setDestinationText(String destinationAddress) {
        // Focus is switched off while the text is replaced and restored afterwards. The full
        // address is kept for sendDestination, while the box shows only the short form.
        destinationInput.setFocusable(false);
        destinationInput.setFocusableInTouchMode(false);
        this.destinationAddress = destinationAddress;
        // On API 17 and later, setText with filter false fills the box without running the
        // autocomplete filter, so no suggestion list opens for this text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destinationInput.setText(AppUtils.getShortAddress(this.destinationAddress), false);
        } else {
            destinationInput.setText(AppUtils.getShortAddress(this.destinationAddress));
        }
        AppLog.log("TRIM", AppUtils.getShortAddress(this.destinationAddress));
        destinationInput.setTextColor(Color.WHITE);
        destinationInput.setFocusable(true);
        destinationInput.setFocusableInTouchMode(true);
    }

    private void fetchGoogleMapPath() {
        // Nothing is requested when path drawing is off, so pathLoaded stays false and
        // addRoutePoint never draws.
        if (activity.preferences.getIsPathDraw()) {
            JSONObject params = new JSONObject();
            try {
                params.accumulate("token", activity.preferences.getSessionToken());
                params.accumulate("user_id", activity.preferences.getUserId());
                params.accumulate("trip_id", activity.preferences.getTripId());
                new WebRequest(activity, "https://rides.example/getgooglemappath", params, 47, this, "POST");
            } catch (JSONException e) {
                AppLog.handleException("MainDrawerActivity", e);
            }
        }
    }

    private void addRoutePoint(LatLng latLng) {
        // A point is added only with path drawing on, a loaded path and status 6. Each call adds a
        // new polyline holding all points recorded so far, so the breadcrumb grows by one overlay
        // per call.
        if (activity.preferences.getIsPathDraw() && pathLoaded
                && activity.apiManager.getTripStatus() == 6) {
            routeOptions.add(latLng);
            googleMap.addPolyline(routeOptions);
        }
    }

    private void addDestinationMarker(LatLng latLng) {
        // Each call adds a new marker and overwrites destinationMarker without removing any marker
        // it pointed to before.
        BitmapDescriptor destinationDescriptor =
                BitmapDescriptorFactory
                        .fromBitmap(AppUtils.getBitmapFromResource(activity, R.drawable.destination_pin));
        destinationMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(
                destinationDescriptor));
    }

    /**
     * Registered each time onStart() runs. Every action listed here is handled in TripStatusReceiver.
     */
    private void registerTripReceiver() {
        // The first five actions only trigger a status refresh, while the provider-cancel action
        // leaves the screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("eber.client.TRIP_START");
        intentFilter.addAction("eber.client.TRIP_END");
        intentFilter.addAction("eber.client.PROVIDER_STARTED");
        intentFilter.addAction("eber.client.PROVIDER_ARRIVED");
        intentFilter.addAction("eber.client.WAITING_FOR_TIP");
        intentFilter.addAction("eber.client.TRIP_CANCEL_BY_PROVIDER");
        broadcastManager.registerReceiver(statusReceiver, intentFilter);
    }

    private void initRouteOptions() {
        // Called at the start of every path reply, so the recorded route restarts from the
        // server's list instead of appending to the old one.
        routeOptions = new PolylineOptions();
        routeOptions.color(ResourcesCompat.getColor(activity.getResources(),
                R.color.color_app_red_path, null));
        routeOptions.width(15.0F);
    }

    /**
     * Handles two paths. The planned pickup-to-destination path is parsed from the stored encoded
     * path by RouteDrawer.ParserTask, or computed with drawPath when that string is empty; both
     * end in onPolylineReady. The recorded trip points seed routeOptions but are not drawn here.
     */
    private void onGoogleMapPath(String response) {
        initRouteOptions();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                JSONObject tripLocation =
                        jsonObject.getJSONObject("triplocation");
                String pickupToDestinationPath =
                        tripLocation
                                .getString("googlePickUpLocationToDestinationLocation");
                if (destinationLatLng != null) {
                    if (TextUtils.isEmpty(pickupToDestinationPath)) {
                        routeDrawer.drawPath(pickupLatLng,
                                destinationLatLng, activity.preferences.getIsPathDraw());
                    } else {
                        routeDrawer.new ParserTask().execute(pickupToDestinationPath);
                    }
                } else {
                    AppLog.log("tripFragment", "destLatLng = " + destinationLatLng);
                }
                JSONArray startTripToEndTripLocation =
                        tripLocation.getJSONArray("startTripToEndTripLocations");
                int length = startTripToEndTripLocation.length();
                // Each entry is a [latitude, longitude] array; e.g. [[12.9, 77.6], [12.91, 77.61]]
                // adds two points in that order.
                for (int i = 0; i < length; i++) {
                    JSONArray array = startTripToEndTripLocation.getJSONArray(i);
                    LatLng route =
                            new LatLng(array.getDouble(0), array
                                    .getDouble(1));
                    routeOptions.add(route);
                }
            }
            // pathLoaded is set whether or not success was true, and stays unset only when parsing
            // throws.
            pathLoaded = true;
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }

    }

    private void clearMap() {
        if (googleMap != null) {
            // clear removes every marker and polyline. The references are nulled because those
            // objects are gone from the map, and pathLoaded is reset until the path is fetched
            // again.
            googleMap.clear();
            pathLoaded = false;
            carMarker = null;
            destinationMarker = null;
            userMarker = null;
        }
    }

    private void onPaymentResponse(String response) {
        AppUtils.removeCustomProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A successful payment, including a zero tip, ends the screen through onTripCompleted.
            if (jsonObject.getBoolean("success")) {
                onTripCompleted();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    private void showTipDialog() {
        // Only one tip dialog at a time. Status 9 arrives again with every refresh and calls this
        // method each time.
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        // Thirty seconds at one-second ticks. When time runs out a zero tip is sent and the dialog
        // closes.
        final CountDownTimer timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, e.g. 25400 ms left shows "25s".
                String timeStr = millisUntilFinished / 1000 + "s";
                if (tipDialog != null) {
                    tipTimerText.setText(timeStr);
                }
            }

            @Override
            public void onFinish() {
                sendTip(0);
                if (tipDialog != null && tipDialog.isShowing()) {
                    tipDialog.dismiss();
                }
            }
        };
        tipDialog = new Dialog(activity);
        tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tipDialog.setContentView(R.layout.dialog_give_a_tip);
        MyFontTextView tvTotal = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipTotal);
        MyFontTextView tvPromoBonus = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipPromoBonusValue);
        MyFontTextView tvReferralBonus = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipReferralBonusValue);
        MyFontTextView tvPayments = (MyFontTextView) tipDialog.findViewById(R.id.tvDialogTipPayments);
        tipTimerText = (MyFontTextView) tipDialog.findViewById(R.id.tvTipTimer);
        final MyFontEdittextView tipAmount = (MyFontEdittextView) tipDialog.findViewById(R.id.etTipAmount);
        tvPayments.setText(String.valueOf(activity.apiManager.getTotalAfterSurgeFees()));
        tvPromoBonus.setText(String.valueOf(activity.apiManager.getPromoPayment()));
        tvReferralBonus.setText(String.valueOf(activity.apiManager.getReferralPayment()));
        // Payment modes 11, 12 and 13 show getTotalAfterPayment as the total; every other mode
        // shows getTotal.
        switch (activity.apiManager.getPaymentMode()) {
            case 11:
            case 12:
            case 13:
                tvTotal.setText(String.valueOf(activity.apiManager.getTotalAfterPayment()));
                break;
            default:
                tvTotal.setText(String.valueOf(activity.apiManager.getTotal()));
                break;
        }
        tipDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                sendTip(0);
                tipDialog.dismiss();
            }
        });
        tipDialog.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tipAmountStr = tipAmount.getText().toString();
                if (!TextUtils.isEmpty(tipAmountStr)) {
                    try {
                        // Double.valueOf throws on text such as "1.2.3" before anything is sent.
                        // The dialog then stays open and its countdown keeps running.
                        sendTip(Double.valueOf(tipAmountStr));
                        timer.cancel();
                        tipDialog.dismiss();
                    } catch (NumberFormatException e) {
                        AppUtils.showToast(activity.getResources()
                                .getString(R.string.text_plz_enter_amount), activity);
                    }
                } else {
                    AppUtils.showToast(activity.getResources()
                            .getString(R.string.text_plz_enter_amount), activity);
                }
            }
        });
        WindowManager.LayoutParams lp = tipDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        tipDialog.getWindow().setAttributes(lp);
        // The dialog cannot be dismissed with back, so it ends only through cancel, apply or the
        // timeout, each of which sends a tip request.
        tipDialog.setCancelable(false);
        tipDialog.show();
        timer.start();
    }

    private void setupMapListeners() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Only a camera that has settled in pin mode without an active drag records the
                // pinned target. It then reverse-geocodes that target on the thread pool to fill
                // the destination box.
                if (!mapTouched && confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    pinnedLatLng = googleMap.getCameraPosition().target;
                    new ReverseGeocodeTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    googleMap.getCameraPosition().target);
                }
                // The touch flag is cleared after every idle, so the next settle is judged fresh.
                setMapTouched(false);
            }
        });
    }

    private static void setMapTouched(boolean touched) {
        mapTouched = touched;
    }

    /**
     * The map parsed from the geocode reply must hold "lat" and "lng". The result is sent as the
     * destination, moves the existing marker or adds one, and leaves pin mode. A null map does
     * nothing.
     */
    private void onGeocodeResult(String response) {
        HashMap paramsMap =
                activity.appConfig.parseAddressComponents(response);
        if (paramsMap != null) {
            LatLng destination =
                    new LatLng(Double.parseDouble(paramsMap.get("lat")
                            .toString()), Double.parseDouble(paramsMap
                            .get("lng").toString()));
            AppLog.log("AUTO_DESTINATION", "" + destination);
            if (destination != null) {
                sendDestination(destination);
                if (destinationMarker != null) {
                    destinationMarker.setPosition(destination);
                } else {
                    addDestinationMarker(destination);
                }
                if (confirmDestinationButton.getVisibility() == View.VISIBLE) {
                    setDestinationMode(false);
                }
            } else {
                AppUtils.showToast("Can't get location please drage pin to particular location.", activity);
            }
        }
    }

    /**
     * Each provider position reply refreshes the provider and pickup points. At status 6 it also
     * shows trip totals. It reloads the destination when one is stored, turns the camera and then
     * updates the markers.
     */
    private void onProviderLocation(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // optDouble returns NaN when "bearing" is missing, and the cast keeps it as a
                // float NaN.
                providerBearing = (float) jsonObject.optDouble("bearing");
                JSONArray providerLocation = jsonObject.getJSONArray(
                        "providerLocation");
                Double providerLatitude = providerLocation.getDouble(0);
                Double providerLongitude = providerLocation.getDouble(1);
                providerLatLng =
                        new LatLng(providerLatitude, providerLongitude);
                Double userLatitude = activity.apiManager.getSourceLatitude();
                Double userLongitude = activity.apiManager.getSourceLongitude();
                pickupLatLng =
                        new LatLng(userLatitude, userLongitude);
                if (activity.apiManager.getTripStatus() == 6) {
                    String totalDistance = jsonObject.getString("total_distance");
                    String totalTime = jsonObject.getString("total_time");
                    // The two detail fields, relabelled by onTripStarted, show distance and
                    // duration. A zero or negative value shows "--"; e.g. total_time "0" gives
                    // "--" while "12" gives the formatted 12 and the minutes unit.
                    if (totalDistance != null && totalTime != null) {
                        double tDistance = Double.valueOf(totalDistance);
                        double tTime = Double.valueOf(totalTime);
                        if (tDistance > 0) {
                            carNumberText.setText(
                                    activity.appConfig.decimalFormat.format(
                                            tDistance) + " " + distanceUnit);
                        } else {
                            carNumberText.setText("--");
                        }
                        if (tTime > 0) {
                            carModelText.setText(
                                    activity.appConfig.integerFormat.format(
                                            tTime) + " " + activity.getResources()
                                            .getString(R.string.text_unit_mins));
                        } else {
                            carModelText.setText("--");
                        }
                    }
                }
                // The stored destination is kept as strings, and the literal "null" marks that
                // there is none.
                if (!TextUtils.equals(activity.apiManager.getDestinationLatitude(),
                        "null")
                        && !TextUtils.equals(activity.apiManager.getDestinationLongitude(),
                        "null")) {
                    destinationLatLng =
                            new LatLng(Double.valueOf(activity
                                    .apiManager.getDestinationLatitude()),
                                    Double.valueOf(activity
                                            .apiManager.getDestinationLongitude()));
                }
                // From status 4 on, the camera faces the destination; before that, it faces
                // pickup. bearingBetween returns 0 when the destination is still null.
                if (activity.apiManager.getTripStatus() >= 4) {
                    float bearingTo = bearingBetween(providerLatLng, destinationLatLng);
                    moveCameraWithBearing(bearingTo, providerLatLng);
                } else {
                    float bearingTo = bearingBetween(providerLatLng, pickupLatLng);
                    moveCameraWithBearing(bearingTo, providerLatLng);
                }
                updateMarkers(providerLatLng, pickupLatLng, destinationLatLng, providerBearing - cameraBearing);
            }
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * In pin mode nothing is updated, so the camera and routePoints stay where the rider left
     * them. Otherwise the car marker is created once and animated afterwards. Its icon is rebuilt
     * from driverCarIcon each time, so the Glide image loaded there appears on the next update.
     */
    private void updateMarkers(LatLng providerLatLng, LatLng pickupLatLng, LatLng destinationLatLng, float markerBearing) {
        boolean first = false;
        if (providerLatLng != null) {
            if (confirmDestinationButton.getVisibility() == View.GONE) {
                routePoints.clear();
                if (carMarker == null) {
                    BitmapDescriptor carIcon =
                            BitmapDescriptorFactory
                                    .fromBitmap(AppUtils.bitmapFromDrawable(driverCarIcon.getDrawable()));
                    carMarker = googleMap.addMarker(new MarkerOptions()
                            .position(providerLatLng)
                            .icon(carIcon));
                    carMarker.setAnchor(0.5f, 0.5f);
                } else {
                    BitmapDescriptor carIcon =
                            BitmapDescriptorFactory
                                    .fromBitmap(AppUtils.bitmapFromDrawable(driverCarIcon.getDrawable()));
                    carMarker.setIcon(carIcon);
                    animateMarker(carMarker, providerLatLng, new LatLngInterpolator.Linear(), markerBearing);
                    // The animation has only just started, so the marker still sits at its old
                    // spot. The bearing is therefore the direction of travel, and the camera
                    // follows it only once auto-follow has turned off.
                    Float bearingTo = bearingBetween(carMarker.getPosition(), providerLatLng);
                    if (!Float.isNaN(bearingTo) && !autoFollowCamera)
                        moveCameraToLocation(providerLatLng, bearingTo);
                }
                routePoints.add(providerLatLng);
                if (userMarker == null) {
                    BitmapDescriptor userIcon =
                            BitmapDescriptorFactory
                                    .fromBitmap(AppUtils.getBitmapFromResource(activity, R.drawable.user_pin));
                    userMarker = googleMap.addMarker(new MarkerOptions()
                            .position(pickupLatLng).icon(
                                    userIcon));
                    // first is true only on the call that creates the pickup marker, which happens
                    // again after clearMap. The camera is fitted to the points without animation
                    // then.
                    first = true;
                }
                if (destinationLatLng != null) {
                    if (destinationMarker == null) {
                        addDestinationMarker(destinationLatLng);
                    } else {
                        destinationMarker.setPosition(destinationLatLng);
                    }
                }
                // Before status 4 and 6 the fitted points are provider and pickup; at those
                // statuses they are provider and destination, or provider alone when no
                // destination exists. For example, status 2 gives [provider, pickup].
                if (activity.apiManager.getTripStatus() != 4 && activity.apiManager.getTripStatus() != 6) {
                    routePoints.add(pickupLatLng);
                } else if (destinationLatLng != null) {
                    routePoints.add(destinationLatLng);
                }
                if (first) {
                    try {
                        zoomToPoints(false, routePoints);
                    } catch (Exception e) {
                        AppLog.handleException("tripFragment", e);
                    }
                }
            }
        }
    }

    private void updateDriverInfo() {
        driverNameText.setText(activity.apiManager.getProviderFirstName() + " "
                + activity.apiManager.getProviderLastName());
        // Loads the profile image at 200 by 200, centre-cropped, with the ellipse drawable shown
        // while loading and on error.
        Glide.with(activity)
                .load(activity.apiManager.getProviderProfileImage())
                .dontAnimate()
                .override(200, 200)
                .placeholder(R.drawable.ellipse)
                .error(R.drawable.ellipse)
                .centerCrop()
                .into(driverPhoto);
        // The same two fields later show trip time and distance once onTripStarted relabels them.
        carModelText.setText(activity.apiManager.getCarModel());
        carNumberText.setText(activity.apiManager.getCarNumber());
    }

    private void sendEmergencySms() {
        // Builds a maps link from activity.currentLocation, so a current device location must
        // exist. The reply, code 46, goes to onSosSent.
        String map = "https://www.google.co.in/maps/place/" +
                activity.currentLocation.getLatitude() + ","
                + activity.currentLocation.getLongitude();
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("token", activity.preferences.getSessionToken());
            params.accumulate("map", map);
            new WebRequest(activity, "https://rides.example/send_sms_to_emergency_contact",
                    params, 46, this, "POST");
            AppUtils.showCustomProgressDialog(activity,
                    activity.getResources().getString(R.string.msg_loading),
                    false, null);
        } catch (JSONException e) {
            AppLog.handleException("MainDrawerActivity", e);
        }
    }

    private void fetchEmergencyContacts() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("token", activity.preferences.getSessionToken());
            // The reply, code 45, goes to onEmergencyContacts, which checks only success before
            // starting the SOS countdown.
            new WebRequest(activity, "https://rides.example/get_emergency_contact_list",
                    params, 45, this, "POST");
            AppUtils.showCustomProgressDialog(activity, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * Called on start, from the broadcast receiver, after a payment type change and after a
     * destination is set. It shows no dialog, and its reply, code 17, drives onTripStatus.
     */
    public void fetchTripStatus() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("token", activity.preferences.getSessionToken());
            new WebRequest(activity, "https://rides.example/usergettripstatus", params, 17, this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("MainDrawerActivity", e);
        }
    }

    private void setupDestinationSearch() {
        destinationInput.setAdapter(activity.placeAutoCompleteAdapter);
        destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion hides the keyboard and geocodes the chosen text on the
                // device in DestinationGeocodeTask.
                activity.toggleKeyboard();
                new DestinationGeocodeTask().execute(destinationInput.getText().toString());
            }
        });
        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button appears for any non-empty text and hides when the box is empty.
                if (s.length() != 0)
                    clearDestinationButton.setVisibility(View.VISIBLE);
                else
                    clearDestinationButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Card stores mode 0 and cash stores mode 1 in apiManager, the values the card and cash
     * buttons and the tip dialog read. The promo button is hidden when the preference for the
     * chosen method is 0.
     */
    private void setPaymentMethod(boolean paymentCard) {
        if (paymentCard) {
            selectPaymentButton.setImageDrawable(ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.card_icon, null));
            paymentText.setText(activity.getResources().getString(R.string.text_card));
            activity.apiManager.setPaymentMode(0);
            if (activity.preferences.getIsPromoApplyForCard() == 0) {
                setPromoHidden(true);
            } else {
                setPromoHidden(false);
            }
        } else {
            selectPaymentButton.setImageDrawable(ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.cash_icon, null));
            paymentText.setText(activity.getResources().getString(R.string.text_cash));
            activity.apiManager.setPaymentMode(1);
            if (activity.preferences.getIsPromoApplyForCash() == 0) {
                setPromoHidden(true);
            } else {
                setPromoHidden(false);
            }
        }
    }

    // Passing true hides the promo button.
    void setPromoHidden(boolean hidden) {
        if (hidden) {
            promoButton.setVisibility(View.GONE);
        } else {
            promoButton.setVisibility(View.VISIBLE);
        }
    }

    private void showPromoApplied() {
        // The check icon and the disabled click keep the promo button from starting another apply
        // after a code has been accepted.
        promoButton.setImageDrawable(ResourcesCompat.getDrawable(
                activity.getResources(), R.drawable.check_promo, null));
        promoButton.setClickable(false);
    }

    private void togglePaymentPanel() {
        if (!paymentPanelOpen) {
            Animation animation;
            // The layout that opens is the opposite of the current method, found by comparing the
            // label with the card string, so the panel offers only the switch.
            if (paymentText.getText().toString()
                    .equals(activity.getResources().getString(R.string.text_card))) {
                cashLayout.setVisibility(View.VISIBLE);
                animation =
                        AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                cashLayout.startAnimation(animation);
            } else {
                cardLayout.setVisibility(View.VISIBLE);
                animation =
                        AnimationUtils.loadAnimation(activity, R.anim.flot_slide_out_top);
                cardLayout.startAnimation(animation);
            }
            paymentPanelOpen = true;
        } else {
            hidePaymentPanel();
        }
    }

    private void hidePaymentPanel() {
        Animation animation;
        // Slides out whichever layout is visible, cash first, otherwise card.
        if (cashLayout.getVisibility() == View.VISIBLE) {
            animation =
                    AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cashLayout.startAnimation(animation);
        } else {
            animation =
                    AnimationUtils.loadAnimation(activity, R.anim.flot_slide_in_top);
            cardLayout.startAnimation(animation);
        }
        // Both layouts are hidden after 300 ms so the slide animation can play first. The open
        // flag is cleared at once, so a quick second tap opens the panel again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardLayout.setVisibility(View.GONE);
                cashLayout.setVisibility(View.GONE);
            }
        }, 300);
        paymentPanelOpen = false;
    }

    private void zoomToPoints(boolean animated, ArrayList<LatLng> points) {
        // Builds bounds over every point and applies 180 px padding. LatLngBounds.Builder.build
        // throws on an empty list, which is why the target button checks for points and
        // updateMarkers catches the call.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0, length = points.size(); i < length; i++) {
            boundsBuilder.include(points.get(i));
        }
        int padding = 180;
        CameraUpdate cameraUpdate =
                CameraUpdateFactory.newLatLngBounds(boundsBuilder.build()
                        , padding);
        if (animated) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    public void setupTouchListener() {
        mapFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only move and up events change the flag. Returning true marks every event as
                // handled by this listener.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        setMapTouched(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setMapTouched(true);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private void onTripCompleted() {
        // When the invoice has already been shown (1) the screen goes back to the map fragment;
        // otherwise it opens the invoice fragment.
        if (activity.apiManager.getIsInvoiceShown() == 1) {
            dismissStatusDialog();
            activity.showMapFragment();
        } else {
            dismissStatusDialog();
            activity.hideToolbarButton();
            activity.showInvoiceFragment();
        }
    }

    private void setWaitTimeVisible(boolean flag) {
        // The wait-time row takes the trip-number row's place. Hiding it restores both the trip
        // number and the car and time details.
        if (flag) {
            tripNoLayout.setVisibility(View.GONE);
            waitTimeLayout.setVisibility(View.VISIBLE);
        } else {
            waitTimeLayout.setVisibility(View.GONE);
            tripNoLayout.setVisibility(View.VISIBLE);
            carDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A 24-hour CountDownTimer serves as a one-second ticker, with waitSeconds going up by one on
     * each tick. For example, starting at -3 the box shows 2s, 1s, 0s and then 1s. The label
     * switches to the wait-time text once the count passes zero, but only if it still reads the
     * start-after text.
     */
    private void startWaitTimer(final int seconds) {
        if (!isWaitTimerRunning) {
            AppLog.log("SECONDS", String.valueOf(seconds));
            AppLog.log("WaitTimeCountDownTimerStart", "Start");
            setWaitTimeVisible(true);
            isWaitTimerRunning = true;
            waitTimer = null;
            waitTimer = new CountDownTimer(86400000L, 1000L) {
                // Negative values count down to the start of the wait time.
                long waitSeconds = seconds;

                @Override
                public void onTick(long millisUntilFinished) {
                    waitSeconds += 1;
                    if (waitSeconds > 0 && TextUtils.equals(waitTimeLabelText.getText().toString(),
                            getResources().getString(R.string.text_wait_time_start_after))) {
                        waitTimeLabelText.setText(getResources().getString(R.string.text_wait_time));
                    }
                    if (waitSeconds < 0) {
                        waitTimeValue.setText(String.valueOf(waitSeconds * -1) + "s");
                    } else {
                        waitTimeValue.setText(String.valueOf(waitSeconds) + "s");
                    }
                }

                @Override
                public void onFinish() {
                    isWaitTimerRunning = false;
                }
            }.start();
        }
    }

    private void stopWaitTimer() {
        AppLog.log("WaitTimeCountDownTimerStart", "Stop");
        // Only a running timer is cancelled, and the trip-number row is restored.
        if (isWaitTimerRunning) {
            setWaitTimeVisible(false);
            isWaitTimerRunning = false;
            waitTimer.cancel();
        }
    }

    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            // One stream at most, with notification-ringtone usage on API 21 and later. The older
            // constructor uses the music stream.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(audioAttributes)
                    .build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        }
        // Both samples load at once, and soundLoaded turns true when the first load completes,
        // whichever sample it is.
        bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
        arrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
    }

    /**
     * Stops the current stream whichever sound started it, then unloads and reloads the arrived
     * sample and stores its new id.
     */
    public void resetArrivedSound() {
        if (soundPlaying) {
            soundPool.stop(streamId);
            soundPool.unload(arrivedSoundId);
            arrivedSoundId = soundPool.load(activity, R.raw.driver_arrived_at_pickup, 1);
            soundPlaying = false;
        }
    }

    /**
     * Same reset as the arrived sound, for the bulletin sample. It runs at the start of every
     * status reply and when the status dialog closes.
     */
    public void resetBullitinSound() {
        if (soundPlaying) {
            soundPool.stop(streamId);
            soundPool.unload(bulletinSoundId);
            bulletinSoundId = soundPool.load(activity, R.raw.bullitin, 1);
            soundPlaying = false;
        }
    }

    public void playArrivedSound() {
        if (soundLoaded && !soundPlaying && activity.preferences.isDriverArrivedSoundOn()) {
            // Plays once at full volume on both channels, priority 1, no loop and normal rate.
            // soundPlaying stays true after playback ends, until a reset method clears it.
            streamId = soundPool.play(arrivedSoundId, 1, 1, 1, 0, 1);
            soundPlaying = true;
        }
    }

    public void playStartSound() {
        if (soundLoaded && !soundPlaying && activity.preferences.isTripStatusSoundOn()) {
            streamId = soundPool.play(bulletinSoundId, 1, 1, 1, 0, 1);
            soundPlaying = true;
        }
    }

    private ArrayList<PaymentGateway> paymentTypes;
    private Spinner paymentSpinner;
    private PaymentMethodAdapter paymentAdapter;

    private void onPaymentTypeChanged(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success a status refresh follows so the screen reflects the server's payment
            // state. The loading dialog is removed on both outcomes unless parsing throws.
            if (jsonObject.getBoolean("success")) {
                AppUtils.showToast(jsonObject.getString("message"), activity);
                fetchTripStatus();
            } else {
                // Refused: back to the type the trip had before the tap.
                setPaymentMethod(activity.apiManager.getPaymentMode() == 1);
                AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    private void onEmergencyContacts(String response) {
        AppUtils.removeCustomProgressDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // A success reply opens a 10-second SOS countdown, and a failure tells the rider
                // no emergency contact exists.
                startSosCountdown(10);
            } else {
                AppUtils.showToast(getResources().getString(R.string.text_no_emergency_contact), activity);
            }
        } catch (Exception e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * Counts down time seconds, showing the seconds left as the dialog message, e.g. 4600 ms left
     * shows "4". The contacts get the SMS when the countdown ends or when send is tapped; cancel
     * stops the timer and sends nothing.
     */
    private void startSosCountdown(int time) {
        final CountDownTimer timer = new CountDownTimer(1000L * time, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000L;
                confirmDialog.setMessage(String.valueOf(secondsLeft));
            }

            @Override
            public void onFinish() {
                confirmDialog.dismiss();
                sendEmergencySms();
            }
        };
        confirmDialog = new ConfirmDialog(activity,
                activity.getResources().getString(R.string.text_sos), "",
                activity.getResources().getString(R.string.text_send),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositiveClick() {
                timer.cancel();
                dismiss();
                sendEmergencySms();
            }

            @Override
            public void onNegativeClick() {
                timer.cancel();
                dismiss();
            }
        };
        ((MyFontTextView) confirmDialog.findViewById(R.id.tvDialogMessage))
                .setTextSize(activity.getResources().getDimension(R.dimen.size_general));
        confirmDialog.show();
        // The timer starts only after confirmDialog has been assigned and shown, since both of its
        // callbacks use that field.
        timer.start();
    }

    private void onSosSent(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.getBoolean("success")) {
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        activity);
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    private void fetchProviderLocation() {
        JSONObject params = new JSONObject();
        try {
            // Uses the provider id from the last status reply. The answer, code 25, goes to
            // onProviderLocation.
            params.accumulate("provider_id", activity.apiManager.getProviderId());
            params.accumulate("trip_id", activity.preferences.getTripId());
            new WebRequest(activity, "https://rides.example/getproviderlatlong", params, 25, this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * Locks or unlocks the destination box and hides or shows the select and clear buttons
     * together.
     */
    private void setDestinationLocked(boolean isLocked) {
        if (isLocked) {
            destinationInput.setEnabled(false);
            destinationInput.setFocusableInTouchMode(false);
            selectDestinationButton.setVisibility(View.GONE);
            clearDestinationButton.setVisibility(View.GONE);
        } else {
            destinationInput.setEnabled(true);
            destinationInput.setFocusableInTouchMode(true);
            selectDestinationButton.setVisibility(View.VISIBLE);
            clearDestinationButton.setVisibility(View.VISIBLE);
        }
    }

    private void moveCameraWithBearing(float bearing, LatLng curLatLng) {
        // Keeps the current zoom and tilt, moves the target to the provider and rotates to the
        // bearing over 3000 ms. Finishing turns auto-follow off, so later updates go through
        // updateMarkers instead. A cancelled animation leaves auto-follow on, and the next reply
        // tries again.
        if (curLatLng != null && autoFollowCamera) {
            cameraBearing = bearing;
            AppLog.log("CAMERA_BEARING", String.valueOf(cameraBearing));
            CameraPosition pos = CameraPosition.builder(googleMap.getCameraPosition())
                    .bearing(bearing).target(curLatLng).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos),
                    3000,
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            AppLog.log("CAMERA", "FINISH");
                            autoFollowCamera = false;
                        }

                        @Override
                        public void onCancel() {
                            AppLog.log("CAMERA", "cancelling camera");
                        }
                    });
        }
    }

    private void moveCameraToLocation(LatLng latLng, float bearing) {
        if (latLng != null) {
            CameraPosition pos = CameraPosition.builder(googleMap.getCameraPosition())
                    .bearing(bearing).target(latLng).build();
            // Whether the animation finishes or is cancelled, a route point is added 3000 ms
            // later. That point reads providerLatLng when it runs, so it is the newest position at
            // that time.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos),
                    3000,
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            AppLog.log("CAMERA", "FINISH");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addRoutePoint(providerLatLng);
                                }
                            }, 3000);
                        }

                        @Override
                        public void onCancel() {
                            AppLog.log("CAMERA", "cancelling camera");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addRoutePoint(providerLatLng);
                                }
                            }, 3000);
                        }
                    });
        }
    }

    /**
     * Location.bearingTo returns degrees east of true north, between -180 and 180; e.g. a point
     * due east gives about 90. A null point on either side gives 0.
     */
    private float bearingBetween(LatLng point1, LatLng point2) {
        if (point1 != null && point2 != null) {
            Location loc1 = new Location("start");
            loc1.setLatitude(point1.latitude);
            loc1.setLongitude(point1.longitude);
            Location loc2 = new Location("end");
            loc2.setLatitude(point2.latitude);
            loc2.setLongitude(point2.longitude);
            float bearing = loc1.bearingTo(loc2);
            AppLog.log("BEARING", bearing + "");
            return bearing;
        }
        return 0;
    }

    /**
     * Holds the reason chosen in the cancel dialog. A radio choice sets it at once, while the
     * other-reason text is read only when confirming.
     */
    private String cancelReason = "";

    private void showCancelDialog() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            return;
        }
        cancelDialog = new Dialog(activity);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.dialog_cancle_trip_reason);
        LinearLayout cancelChargeLayout =
                (LinearLayout) cancelDialog.findViewById(R.id.llCancelCharge);
        final MyFontEdittextView otherReasonInput =
                (MyFontEdittextView) cancelDialog.findViewById(R.id.etOtherReason);
        final RadioButton reasonOneRadioButton =
                (RadioButton) cancelDialog.findViewById(R.id.rbReasonOne);
        final RadioButton reasonTwoRadioButton =
                (RadioButton) cancelDialog.findViewById(R.id.rbReasonTwo);
        final RadioButton reasonThreeRadioButton =
                (RadioButton) cancelDialog.findViewById(R.id.rbReasonThree);
        final RadioButton reasonOtherRadioButton =
                (RadioButton) cancelDialog.findViewById(R.id.rbReasonOther);
        final RadioGroup reasonRadioGroup =
                (RadioGroup) cancelDialog.findViewById(R.id.dialogRadioGroup);
        MyFontTextViewMedium cancelChargeText =
                (MyFontTextViewMedium) cancelDialog.findViewById(R.id.tvCancelCharge);
        // The cancellation fee row, currency followed by amount, is shown only at status 4.
        if (activity.apiManager.getTripStatus() == 4) {
            cancelChargeText.setText(activity.apiManager.getCurrency()
                    + activity.apiManager.getCancellationFee());
            cancelChargeLayout.setVisibility(View.VISIBLE);
        }
        cancelDialog.findViewById(R.id.btnIamSure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reasonOtherRadioButton.isChecked()) {
                    cancelReason = otherReasonInput.getText().toString();
                }
                // An empty reason, such as no choice or blank other text, keeps the dialog open
                // with a toast. Otherwise the activity sends the cancel with this fragment as the
                // listener.
                if (!cancelReason.isEmpty()) {
                    activity.cancelTrip(TripFragment.this, cancelReason);
                    cancelDialog.dismiss();
                } else {
                    AppUtils.showToast(activity.getResources()
                            .getString(R.string.msg_plz_give_valid_reason), activity);
                }
            }
        });
        cancelDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();
            }
        });
        reasonRadioGroup.setOnCheckedChangeListener(new RadioGroup
                .OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbReasonOne:
                        cancelReason = reasonOneRadioButton.getText()
                                .toString();
                        otherReasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.rbReasonTwo:
                        cancelReason = reasonTwoRadioButton.getText()
                                .toString();
                        otherReasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.rbReasonThree:
                        cancelReason = reasonThreeRadioButton.getText()
                                .toString();
                        otherReasonInput.setVisibility(View.GONE);
                        break;
                    case R.id.rbReasonOther:
                        otherReasonInput.setVisibility(View.VISIBLE);
                        break;
                }
            }

        });
        WindowManager.LayoutParams lp = cancelDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        cancelDialog.getWindow().setAttributes(lp);
        cancelDialog.setCancelable(false);
        cancelDialog.show();
    }

    private void dismissCancelDialog() {
        // The stage handlers call this so an open cancel dialog closes when the trip moves to the
        // next stage.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    /**
     * The address must already be URL-encoded, which DestinationGeocodeTask does before calling.
     * The web geocoding reply, code 54, goes to onGeocodeResult.
     */
    private void geocodeAddress(String address) {
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + address
                + "&key=" + activity.preferences.getGoogleServerKey();
        new WebRequest(activity, url, null, 54, this, "GET");
    }

    private void onDestinationSet(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                AppUtils.showToast(jsonObject.getString("message"), activity);
                // At status 4 or 6 the planned route is redrawn from pickup to the destination the
                // server returned. Auto-follow is turned back on and the status fetched again.
                JSONArray destinationLocation = jsonObject.optJSONArray("destinationLocation");
                if (activity.apiManager.getTripStatus() == 6 || activity.apiManager.getTripStatus() == 4) {
                    routeDrawer.drawPath(pickupLatLng, new LatLng(destinationLocation.optDouble(0),
                            destinationLocation.getDouble(1)), activity.preferences.getIsPathDraw());
                }
                autoFollowCamera = true;
                AppUtils.removeCustomProgressDialog();
                fetchTripStatus();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
                AppUtils.removeCustomProgressDialog();
            }
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    private void fetchDistanceMatrix(LatLng sourceLatLng, LatLng destinationLatLng) {
        // Produces a query like origins=12.9,77.6&destinations=13.0,77.7&key= followed by the
        // server key. The reply, code 23, goes to onDistanceMatrix.
        String origins = "origins=" + sourceLatLng.latitude + "," + sourceLatLng.longitude;
        String destinations = "&destinations=" + destinationLatLng.latitude + "," + destinationLatLng.longitude + "&key=";
        String url = "https://maps.googleapis.com/maps/api/distancematrix/json?" + origins + destinations
                + activity.preferences.getGoogleServerKey();
        new WebRequest(activity, url, null, 23, this, "GET");
        AppUtils.showCustomProgressDialog(activity, "", false, null);
    }

    private void onCancelTrip(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success the local trip status is set to 2 and the screen returns to the map. On
            // failure only an error toast appears, and the loading dialog is removed only on
            // success or a parse error.
            if (jsonObject.getBoolean("success")) {
                activity.hideToolbarButton();
                AppUtils.removeCustomProgressDialog();
                activity.dismissDriverDetailDialog();
                dismissStatusDialog();
                activity.apiManager.setTripStatus(2);
                activity.showMapFragment();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"),
                        activity);
            }
        } catch (JSONException e) {
            AppUtils.removeCustomProgressDialog();
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * Sets expectedTripStatus to 9, the finished state. The toolbar button
     * changes from cancel to SOS. The two detail labels switch to total time and total distance,
     * starting at 0.
     */
    private void onTripStarted() {
        stopWaitTimer();
        resetArrivedSound();
        expectedTripStatus = 9;
        // From here the toolbar button's clicks reach onClick's btnToolBar case, which starts SOS
        // instead of cancel.
        activity.showToolbarButton(activity.getResources()
                .getString(R.string.text_sos), this);
        showStatusDialog(activity.getResources()
                .getString(R.string.text_trip_started));
        playStartSound();
        carIdLabelText.setText(activity.getResources().getString(R.string.text_total_time));
        plateNoLabelText.setText(activity.getResources().getString(R.string.text_total_distance));
        carModelText.setText("0 " + activity.getResources().getString(R.string.text_unit_mins));
        carNumberText.setText("0 " + distanceUnit);
        // Fetches the recorded path so the breadcrumb and planned route are drawn for the running
        // trip.
        fetchGoogleMapPath();
        dismissCancelDialog();
    }

    private void onDriverArrived() {
        // The next stage due is status 6, which handleTripStatus passes to onTripStarted.
        expectedTripStatus = 6;
        showStatusDialog(activity.getResources().getString(R.string.text_driver_arrvied));
        playArrivedSound();
        // The path request draws the planned pickup-to-destination route when a destination
        // exists.
        fetchGoogleMapPath();
        dismissCancelDialog();
    }

    private void onDriverStarted() {
        // The next stage due is status 4, which handleTripStatus passes to onDriverArrived.
        expectedTripStatus = 4;
        showStatusDialog(activity.getResources().getString(R.string.text_driver_started));
        playStartSound();
        dismissCancelDialog();
    }

    private void onTripStatus(String response) {
        // Stops any stage sound still playing before the new status can start another.
        resetBullitinSound();
        boolean isTripFound = activity.appConfig.parseTripStatus(response);
        if (isTripFound && googleMap != null) {
            // The destination geocode stored with the trip status goes through the same handler as
            // a web geocoding reply, once per screen: that handler sends the destination, and the
            // reply to that fetches the status again.
            if (!isTripLoaded) {
                onGeocodeResult(activity.apiManager.getDestinationGeocode());
            }
            // The car icon loads into the driverCarIcon view, and updateMarkers copies its
            // drawable into the car marker on later updates.
            Glide.with(activity.getApplicationContext()).load(activity.apiManager.getMapPinImageUrl())
                    .override(activity.getResources().getInteger(R.integer.map_car_width),
                            activity.getResources().getInteger(R.integer.map_car_height))
                    .placeholder(R.drawable.driver_car)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(driverCarIcon);
            fetchProviderLocation();
            // Provider info is requested only while the name is still blank, so normally once per
            // screen.
            if (TextUtils.isEmpty(driverNameText.getText().toString())) {
                activity.getProviderInfo(this);
            }
            distanceUnit =
                    AppUtils.getDistanceUnit(activity,
                            activity.apiManager.getUnit());
            tripNumberText.setText(activity.apiManager.getUniqueId());
            pickupAddressText.setText(
                    AppUtils.getShortAddress(activity.apiManager.getPickupAddress()));
            if (activity.apiManager.getIsPromoUsed() == 1) {
                showPromoApplied();
            }
            // The stored destination fills the box only when it is empty, so a refresh never
            // overwrites text the rider is typing.
            if (!TextUtils.isEmpty(activity.apiManager.getDestinationAddress()) && TextUtils
                    .isEmpty(destinationInput.getText().toString())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    destinationInput.setText(
                            AppUtils.getShortAddress(activity.apiManager.getDestinationAddress()), false);
                } else {
                    destinationInput.setText(AppUtils.getShortAddress(activity.apiManager.getDestinationAddress()));
                }
            }
            onTripAction(activity.apiManager.getTripAction());
            // Runs once per screen. Payment options are parsed here and expectedTripStatus is seeded with
            // the current server status. As a result, the current transition in handleTripStatus
            // runs once on first load and earlier ones are skipped.
            if (!isTripLoaded && activity.apiManager.getTripStatus() >= 1) {
                expectedTripStatus = activity.apiManager.getTripStatus();
                activity.appConfig.parseCityGateways(response, paymentTypes);
                setupPaymentOptions(paymentTypes);
                paymentAdapter.notifyDataSetChanged();
                isTripLoaded = true;
            }
            handleTripStatus(activity.apiManager.getTripStatus());
            AppUtils.removeCustomProgressDialog();
        } else {
            AppUtils.removeCustomProgressDialog();
            // A trip found before the map is ready waits for the polling that onMapReady starts.
            if (!isTripFound) {
                activity.showMapFragment();
            }
        }
    }

    // expectedTripStatus is the next status due, so each transition runs only once.
    private void handleTripStatus(int status) {
        // For example, on a first load at status 4, expectedTripStatus is seeded to 4,
        // onDriverArrived runs and sets it to 6. Later refreshes at 4 skip the stage handler but
        // can still start the wait timer. At 6, onTripStarted runs and sets 9. Status 1 only sets
        // expectedTripStatus to 2, so the handler for 2 still runs when it arrives.
        switch (status) {
            case 1:
                expectedTripStatus = 2;
                break;
            case 2:
                if (expectedTripStatus == status) {
                    onDriverStarted();
                }
                break;
            case 4:
                if (expectedTripStatus == status) {
                    onDriverArrived();
                }
                // The wait timer starts only when waiting time is charged, with getTotalWaitTime()
                // as its start value.
                if (activity.apiManager.getPriceForWaitingTime() > 0.0 && !isWaitTimerRunning) {
                    startWaitTimer(activity.apiManager.getTotalWaitTime());
                }
                break;
            case 6:
                if (expectedTripStatus == status) {
                    onTripStarted();
                }
                dismissCancelDialog();
                break;
            // Status 9 is not checked against expectedTripStatus, so it acts on every refresh;
            // showTipDialog refuses a second dialog. With tips off and nothing paid yet, nothing
            // happens until a later refresh.
            case 9:
                activity.hideToolbarButton();
                if (activity.apiManager.getIsTipEnabled()
                        && activity.apiManager.getIsPaid() == 0) {
                    showTipDialog();
                } else if (activity.apiManager.getIsPaid() == 1) {
                    onTripCompleted();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action 1 closes the driver detail dialog, and action 2 has the activity fetch the trip
     * status with this fragment as listener.
     */
    private void onTripAction(int action) {
        switch (action) {
            case 1:
                activity.dismissDriverDetailDialog();
                break;
            case 2:
                activity.getTripStatus(this);
                break;
            default:
                break;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Five actions trigger a status refresh, and
     * the provider-cancel action shows the cancelled dialog and returns to the map.
     */
    public class TripStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "eber.client.PROVIDER_STARTED":
                case "eber.client.PROVIDER_ARRIVED":
                case "eber.client.TRIP_START":
                case "eber.client.TRIP_END":
                case "eber.client.WAITING_FOR_TIP":
                    fetchTripStatus();
                    break;
                case "eber.client.TRIP_CANCEL_BY_PROVIDER":
                    activity.showTripCancelledDialog();
                    activity.showMapFragment();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the coordinates together with destinationAddress, which is the text last passed to
     * setDestinationText or the initial empty string. The reply, code 33, goes to
     * onDestinationSet.
     */
    private void sendDestination(LatLng latLng) {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("trip_id", activity.preferences.getTripId());
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("d_latitude",
                    latLng.latitude);
            params.accumulate("d_longitude",
                    latLng.longitude);
            params.accumulate("token", activity.preferences.getSessionToken());
            params.accumulate("destination_address", destinationAddress);
            new WebRequest(activity, "https://rides.example/usersetdestination", params, 33,
                    TripFragment.this, "POST");
            AppUtils.showCustomProgressDialog(activity,
                    activity.getString(R.string.msg_waiting_for_update_destination),
                    false, null);
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    private void showPromoDialog() {
        // A text-entry dialog reused for promo codes, with input set to capital letters. An empty
        // code shows a toast, and the dialog stays open until a successful reply closes it.
        promoDialog =
                new ForgotPasswordDialog(activity,
                        activity.getResources().getString(R.string.text_promo_apply),
                        activity.getResources().getString(R.string.text_apply),
                        activity.getResources().getString(R.string.text_cancel),
                        activity.getResources()
                                .getString(R.string.text_enter_promo_hint),
                        false) {
                    @Override
                    public void onPositiveClick(EditText editText) {
                        String promoCode = editText.getText().toString();
                        if (!promoCode.isEmpty())
                            applyPromoCode(promoCode);
                        else
                            AppUtils.showToast(activity.getResources()
                                            .getString(R.string.text_enter_promo_code),
                                    activity);
                    }

                    @Override
                    public void onDialogClosed() {
                    }

                    @Override
                    public void onNegativeClick() {
                        dismiss();
                    }
                };
        promoDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promoDialog.show();
    }

    private void onPromoApplied(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                if (promoDialog != null && promoDialog.isShowing()) {
                    promoDialog.dismiss();
                }
                AppUtils.showToast(jsonObject.getString("message"), activity);
                showPromoApplied();
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), activity);
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    private void applyPromoCode(String promoCode) {
        JSONObject params = new JSONObject();
        try {
            // country and city come from LocationCityTask, so they are null when that task has not
            // finished or did not run. The reply, code 27, goes to onPromoApplied.
            params.accumulate("promocode", promoCode);
            params.accumulate("user_id", activity.preferences.getUserId());
            params.accumulate("country", country);
            params.accumulate("city", city);
            params.accumulate("token", activity.preferences.getSessionToken());
            params.accumulate("trip_id", activity.preferences.getTripId());
            new WebRequest(activity, "https://rides.example/apply_promo_code", params, 27,
                    TripFragment.this, "POST");
            AppUtils.showCustomProgressDialog(activity,
                    activity.getResources()
                            .getString(R.string.msg_waiting_for_apply_promo),
                    false, null);
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * Full destination text kept for sendDestination, while the box shows only its short form.
     */
    private String destinationAddress = "";

    private void onSelectDestinationClicked() {
        // Entering pin mode removes the destination marker and zooms to the stored destination at
        // zoom 15. Leaving it puts a marker back at the stored destination and drops any
        // unconfirmed pinned position.
        if (confirmDestinationButton.getVisibility() == View.GONE) {
            if (destinationMarker != null) {
                destinationMarker.remove();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(destinationLatLng).zoom(
                        15.0F).build()));
            }
            setDestinationMode(true);
        } else {
            setDestinationMode(false);
            if (destinationLatLng != null) {
                addDestinationMarker(destinationLatLng);
            }
        }
    }

    /**
     * Reverse-geocodes the device location with an en-US Geocoder, so names come back in English.
     * Country and city then narrow the place autocomplete.
     */
    private class LocationCityTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... param) {
            Geocoder gcd = new Geocoder(activity, new Locale("en", "US"));
            List<Address> addresses;
            try {
                addresses =
                        gcd.getFromLocation(activity.currentLocation.getLatitude(), activity.currentLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    AppLog.log("tripFragment", "Address=" + address);
                    return address;
                }
            } catch (IOException e) {
                AppLog.handleException("MapFragment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address != null) {
                country = address.getCountryName();
                // The city falls back from locality to admin area to sub-admin area, using the
                // first one that is not null.
                city = (address.getLocality() != null) ? address.getLocality() :
                        (address.getAdminArea() != null) ? address.getAdminArea() :
                                address.getSubAdminArea();
                activity.placeAutoCompleteAdapter.setPlaceFilter(city, country);
                AppLog.log("tripFragment", "countryName= " + country);
                AppLog.log("tripFragment", "cityName= " + city);
            }
        }
    }

    /**
     * Geocodes the typed or chosen text on the device. The first match becomes the destination;
     * when no match is found or the device has no Geocoder, the encoded text goes to web geocoding
     * instead.
     */
    private class DestinationGeocodeTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... params) {
            if (Geocoder.isPresent()) {
                Geocoder gc = new Geocoder(activity, new Locale("en", "US"));
                List<Address> addresses;
                try {
                    addresses = gc.getFromLocationName(params[0], 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        return addresses.get(0);
                    }
                } catch (IOException e) {
                    AppLog.handleException("MapFragment", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            if (address != null) {
                double lat = address.getLatitude();
                double lon = address.getLongitude();
                LatLng destinationLatLng = new LatLng(lat, lon);
                // The box text is stored as the full destination address before sendDestination
                // reads it.
                setDestinationText(destinationInput.getText().toString());
                if (destinationLatLng != null) {
                    sendDestination(destinationLatLng);
                    if (destinationMarker != null) {
                        destinationMarker.setPosition(destinationLatLng);
                    } else {
                        addDestinationMarker(destinationLatLng);
                    }
                    if (confirmDestinationButton.getVisibility() == View.VISIBLE) {
                        setDestinationMode(false);
                    }
                }
            } else {
                setDestinationText(destinationInput.getText().toString());
                geocodeAddress(AppUtils.encodeAddress(destinationInput.getText().toString()));
            }
        }
    }

    /**
     * Turns the pinned camera target into address text for the box. The pinned point is sent only
     * when confirm is tapped.
     */
    private class ReverseGeocodeTask extends
            AsyncTask<LatLng, Void, Address> {
        @Override
        protected Address doInBackground(LatLng... param) {
            Geocoder geocoder = new Geocoder(activity, new Locale("en", "US"));
            LatLng latLng = param[0];
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude,
                        1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException("MapFragment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder builder = new StringBuilder();
            if (address != null) {
                AppLog.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    int maxLines = address.getMaxAddressLineIndex();
                    for (int i = 0; i <= maxLines; i++) {
                        builder.append(address.getAddressLine(i));
                        builder.append(",");
                        builder.append("\n");
                    }
                    builder.append(address.getCountryName());
                } else {
                    builder.append(address.getAddressLine(0));
                }
                // Removes ",null", "null" and "Unnamed" left by missing fields. If nothing
                // remains, the box is cleared.
                String addressText = builder.toString().replace(",null", "")
                        .replace("null", "").replace("Unnamed", "");
                if (!TextUtils.isEmpty(addressText)) {
                    setDestinationText(addressText);
                } else {
                    destinationInput.setText("");
                    destinationInput.setTextColor(Color.WHITE);
                }
            }
        }
    }
}
