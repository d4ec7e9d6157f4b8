/*
 * Runs the rider's main map screen. It sets the pickup from the device location, resolves its
 * city, loads the vehicle types for that city, polls nearby drivers every ten seconds while the
 * ride view is open, and creates immediate or scheduled trips. Every server call goes through
 * WebRequest with a numeric request code, and each reply comes back to onResponse, which routes it
 * by that code to one handle method. Pickup, destination, fare and payment state live in the
 * hosting activity's cacheManager, apiManager and preferences, so values set here are read back by
 * later requests. The chain runs from location to geocoding, vehicle types, the selected type,
 * providers and fare estimate, the ride button, trip creation, and finally trip status polling in
 * the activity.
 */
package com.jalnoria.eber.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalnoria.eber.DestinationSelectionActivity;
import com.jalnoria.eber.MainDrawerActivity;
import com.jalnoria.eber.PaymentActivity;
import com.jalnoria.eber.adapter.LanguageFilterAdapter;
import com.jalnoria.eber.adapter.VehicleTypeAdapter;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.CustomEventMapView;
import com.jalnoria.eber.components.FareEstimateDialog;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.PaymentModeDialog;
import com.jalnoria.eber.models.Language;
import com.jalnoria.eber.models.PaymentGateway;
import com.jalnoria.eber.models.ServiceRequest;
import com.jalnoria.eber.models.ServiceTypeResponse;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LocationHelper;
import com.jalnoria.eber.utils.ResizeAnimation;
import com.ondemandbay.brinew.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment on the map screen. It is the callback for device location updates, for the asynchronous
 * map load, and for every WebRequest it starts. It also acts as the click listener for its own
 * views and for the toolbar filter icon. Many methods touch googleMap directly, so they assume
 * onMapReady has already run.
 */
public class MapFragment extends BaseFragment implements MainDrawerActivity.LocationCallback, OnMapReadyCallback {

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView, so it hears the accepted
     * and no-provider broadcasts only while the view exists.
     */
    private TripStatusReceiver tripStatusReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receives the ticks from nearbyProviderScheduler. It is created with the no-argument Handler
     * constructor during onActivityCreated, so it is bound to the main looper, and the provider
     * request and marker updates run on the UI thread, not the scheduler thread.
     */
    private Handler nearbyProviderHandler;

    private RecyclerView vehicleTypeList;
    /**
     * The same list instance is handed to VehicleTypeAdapter. It is only cleared and refilled in
     * place, never reassigned, so notifyDataSetChanged on the adapter always sees current
     * contents.
     */
    private ArrayList<ServiceRequest> vehicleModels;
    private VehicleTypeAdapter vehicleTypeAdapter;

    private CustomEventMapView mapView;
    private View.OnKeyListener backKeyListener;
    private CardView whereToCard;
    private ImageView targetLocationIcon, carIcon, rideLaterIcon;
    private LinearLayout requestViewLayout, vehicleTypeLayout, addressLayout, fareEstimateLayout,
            addPaymentLayout, rideViewLayout, noServiceLayout, whereToGoLayout, favouriteAddressLayout,
            homeAddressLayout, workAddressLayout, selectLanguageLayout;

    private ArrayList<PaymentGateway> paymentGateways;
    /**
     * A new single-thread executor is built on each start, because a shut-down executor cannot be
     * reused; scheduleRunning tracks whether one is live.
     */
    private ScheduledExecutorService nearbyProviderScheduler;
    private boolean scheduleRunning;
    private MyFontTextView pickupAddressText, destinationAddressText, fareEstimateText,
            paymentTypeText, etaText;
    private MyFontButton rideNowButton, applyFilterButton;
    private GoogleMap googleMap;
    /**
     * Holds every marker the camera should fit: the pickup, the destination and, when a
     * destination exists, the provider markers. showTripMarkers rebuilds it on each call.
     */
    private ArrayList<Marker> markers;
    /**
     * Provider car markers from the latest nearby-provider reply. The list is cleared whenever
     * googleMap.clear() removes them from the map.
     */
    private ArrayList<Marker> providerMarkers;
    private CameraPosition cameraPosition;
    private Marker destinationMarker;
    private Marker pickupMarker;
    /**
     * Null until Glide delivers the selected type's map pin; addProviderMarker falls back to the
     * car icon drawable until then.
     */
    private BitmapDescriptor carImage;
    /**
     * Last distance and duration from the distance-matrix fare lookup. Both are 0 until the first
     * reply, and selectVehicleType reuses them when the rider switches type.
     */
    private double distanceValue;
    private double durationValue;
    private FareEstimateDialog fareDialog;
    private ConfirmDialog fixedRateDialog;
    private ConfirmDialog paymentPendingDialog;
    private PaymentModeDialog paymentModeDialog;
    private Dialog confirmDialog;
    /**
     * Set by checkTripStatus only when the request view is hidden. A status-2 reply then restores
     * the trip's saved pickup and destination once, and restoreSavedLocations clears the flag.
     */
    private boolean tripCheckPending;
    private LatLng pickupLatLng;
    /**
     * scheduledDelayMillis is the gap from now to the chosen scheduled time, not an absolute time.
     * selectedDateMillis is the date chosen in the date picker, carrying the current time of day.
     */
    private long scheduledDelayMillis, selectedDateMillis;
    private String destinationAddress, originAddress, scheduledTimeText;
    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;
    private String serviceTypeId;
    /**
     * Copied from the fare-estimate reply and shown in the next fare dialog. It is reset to 0
     * right after, so one reply's flag is shown once.
     */
    private int surgeFlag = 0;

    /**
     * Per-type pricing text copied from the selected ServiceRequest. lastTripId and pendingTripId
     * start as empty strings, so equals checks on them never meet null.
     */
    private String estimatedFare, vehicleName, basePriceText, basePriceDistanceText, priceForTimeText, maxCapacity,
            discountText, defaultFareText, currencySymbol, vehicleImageUrl, unitText, cityName,
            countryName, lastTripId = "", lastCityName, surgeStartTime, surgeEndTime, surgeMultiplier,
            pendingTripId = "";

    private int seatCount;
    /**
     * Guard against double taps on the ride button. It is set before onRideNowClicked and cleared
     * by every path that ends the attempt: empty or create-trip replies, dialogs waiting for the
     * user, a failed future trip, and the end of hideRequestView.
     */
    private boolean isRequestInProgress = false;
    private double baseFare, minimumFare, distanceRate;
    private ImageView paymentIcon;
    private CheckBox maleCheckBox, femaleCheckBox, handicapCheckBox, babySeatCheckBox, hotspotCheckBox;
    /**
     * The three filter lists are sent as JSON arrays with nearby-provider and trip requests. They
     * change only through applyRequestFilter, and an empty list sends an empty array.
     */
    private ArrayList<String> receivedFromGenders = new ArrayList<>();
    private ArrayList<String> accessibilityOptions = new ArrayList<>();
    private ArrayList<String> providerLanguages = new ArrayList<>();
    private RecyclerView languageList;
    private LanguageFilterAdapter languageAdapter;
    private LinearLayout requestFilterLayout;
    private ImageView closeButton;
    private boolean surgeEnabled;
    /**
     * The two empty flags start true and make a saved address scale in only when it first appears.
     * etaRefreshPending makes the next successful nearby-provider reply fetch an ETA once.
     */
    private boolean homeAddressEmpty, workAddressEmpty, etaRefreshPending;
    /**
     * Shared by the date and time pickers. Each picker clears it and resets it to now in the
     * server zone before reading fields.
     */
    private Calendar calendar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only looks up views here. Listeners, adapters and map setup wait for onActivityCreated,
        // where the hosting activity is available.
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (CustomEventMapView) rootView.findViewById(R.id.mapView);
        targetLocationIcon = (ImageView) rootView.findViewById(R.id.ivTargetLocation);
        vehicleTypeList = (RecyclerView) rootView.findViewById(R.id.rcvMapVehicleType);
        carIcon = (ImageView) rootView.findViewById(R.id.ivMapCar);
        requestViewLayout = (LinearLayout) rootView.findViewById(R.id.llRequestView);
        whereToCard = (CardView) rootView.findViewById(R.id.cardWhereTo);
        vehicleTypeLayout = (LinearLayout) rootView.findViewById(R.id.llVehicleTypeList);
        addressLayout = (LinearLayout) rootView.findViewById(R.id.llMapAddress);
        pickupAddressText = (MyFontTextView) rootView.findViewById(R.id.tvMapPickupAddress);
        destinationAddressText = (MyFontTextView) rootView.findViewById(R.id.tvMapDestinationAddress);
        whereToGoLayout = (LinearLayout) rootView.findViewById(R.id.llWhereToGo);
        rideNowButton = (MyFontButton) rootView.findViewById(R.id.btnRideNow);
        rideLaterIcon = (ImageView) rootView.findViewById(R.id.ivRideLater);
        fareEstimateLayout = (LinearLayout) rootView.findViewById(R.id.llFareEstimate);
        addPaymentLayout = (LinearLayout) rootView.findViewById(R.id.llAddPayment);
        fareEstimateText = (MyFontTextView) rootView.findViewById(R.id.tvFareEst);
        rideViewLayout = (LinearLayout) rootView.findViewById(R.id.llRideView);
        noServiceLayout = (LinearLayout) rootView.findViewById(R.id.llNoService);
        paymentIcon = (ImageView) rootView.findViewById(R.id.ivPaymentIcon);
        paymentTypeText = (MyFontTextView) rootView.findViewById(R.id.tvPaymentType);
        etaText = (MyFontTextView) rootView.findViewById(R.id.tvMapEta);
        favouriteAddressLayout = (LinearLayout) rootView.findViewById(R.id.llFavouriteAddress);
        homeAddressLayout = (LinearLayout) rootView.findViewById(R.id.llHomeAddress);
        workAddressLayout = (LinearLayout) rootView.findViewById(R.id.llWorkAddress);
        // Both flags start true so the first saved-address reply animates the layouts in, not just
        // toggles them.
        homeAddressEmpty = true;
        workAddressEmpty = true;
        languageList = (RecyclerView) rootView.findViewById(R.id.rcvSpeakingLanguage);
        maleCheckBox = (CheckBox) rootView.findViewById(R.id.cbMale);
        femaleCheckBox = (CheckBox) rootView.findViewById(R.id.cbFemale);
        babySeatCheckBox = (CheckBox) rootView.findViewById(R.id.cbBabySeat);
        handicapCheckBox = (CheckBox) rootView.findViewById(R.id.cbHandicap);
        hotspotCheckBox = (CheckBox) rootView.findViewById(R.id.cbHotspot);
        requestFilterLayout = (LinearLayout) rootView.findViewById(R.id.llRequestFilter);
        closeButton = (ImageView) rootView.findViewById(R.id.ivClosed);
        applyFilterButton = (MyFontButton) rootView.findViewById(R.id.btnApplyFilter);
        selectLanguageLayout = (LinearLayout) rootView.findViewById(R.id.llSelectLanguage);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the destination picker result, sent with code 1002 from openDestinationSelection,
        // is handled. The payment screen result (1001) returns here unchanged.
        if (requestCode != 1002) {
            return;
        }
        // Result 1 means a destination was chosen. refreshMapState then redraws from the
        // cacheManager values that screen wrote.
        if (resultCode == 1) {
            refreshMapState();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix. The camera and pickup move later, when refreshLocation reads
        // activity.currentLocation.
        activity.currentLocation = location;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be stored before setupMap and refreshLocation, which both dereference
        // googleMap.
        this.googleMap = googleMap;
        AppLog.log("MapFragment", "GoogleMapReady");
        setupMap();
        this.googleMap.clear();
        // false moves the camera without animation for the first frame. While the address bar is
        // hidden it also sets pickupLatLng, which GeocodeTask reads in onPreExecute.
        refreshLocation(false);
        if (activity.currentLocation != null) {
            // Geocodes the pickup with vehicle-type loading on, which is how the first city and
            // vehicle-type list are fetched after the map appears.
            new GeocodeTask().execute();
        }
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // An empty reply reaches no handler and only releases the ride-button guard, so a failed
        // request cannot leave the button locked.
        if (!TextUtils.isEmpty(response)) {
            switch (requestCode) {
                case 10:
                    AppLog.log("CREATE_TRIP", response);
                    // Cleared before handling, so a rider can tap again once the create-trip reply
                    // arrives, whether it succeeded or failed.
                    isRequestInProgress = false;
                    handleCreateTripResponse(response);
                    break;
                case 11:
                    AppLog.log("GET_VEHICLE_TYPE", response);
                    handleVehicleTypeResponse(response);
                    break;
                case 15:
                    AppLog.log("CANCEL_TRIP", response);
                    handleCancelTripResponse(response);
                    break;
                case 17:
                    AppLog.log("USER_GET_TRIP_STATUS", response);
                    handleTripStatusResponse(response);
                    break;
                case 21:
                    AppLog.log("GET_PROVIDER_INFO", response);
                    handleProviderInfoResponse(response);
                    break;
                case 23:
                    AppLog.log("DISTANCE_MATRIX", response);
                    handleDistanceMatrixFare(response);
                    break;
                case 24:
                    AppLog.log("GET_NEARBY_PROVIDER", response);
                    handleNearbyProvidersResponse(response);
                    break;
                case 26:
                    AppLog.log("GET_FARE_ESTIMATE", response);
                    handleFareEstimateResponse(response);
                    break;
                case 29:
                    AppLog.log("CREATE_FUTURE_TRIP", response);
                    handleFutureTripResponse(response);
                    break;
                case 55:
                    AppLog.log("PAY_PENDING_PAYMENT", response);
                    handlePayPendingResponse(response);
                    break;
                case 58:
                    AppLog.log("GET_HOME_ADDRESS", response);
                    handleHomeAddressResponse(response);
                    break;
                case 60:
                    AppLog.log("GET_DRIVER_ETA", response);
                    handleDriverEtaResponse(response);
                    break;
                // Code 63 comes from fetchLanguages and is the only case handled without logging
                // the reply.
                case 63:
                    handleLanguagesResponse(response);
                    break;
                default:
                    break;
            }
        } else {
            isRequestInProgress = false;
        }


    }

    /**
     * Needs googleMap ready and does nothing without a known location. The default latitude and
     * longitude are always updated, but pickup follows GPS only while the address bar is hidden.
     * Once a destination view is open, recentring does not move the chosen pickup.
     */
    public void refreshLocation(boolean animateCamera) {
        AppLog.log("currentLocation", activity.currentLocation + "");
        if (activity.currentLocation != null) {
            LatLng currentLatLng = new LatLng(activity.currentLocation.getLatitude(), activity.currentLocation.getLongitude());
            AppLog.log("MYLocation", "Lat=" + activity.currentLocation.getLatitude());
            AppLog.log("MYLocation", "Lng=" + activity.currentLocation.getLongitude());
            activity.cacheManager.setDefaultLatLng(currentLatLng);
            // The address bar being GONE means no ride view is open. Only then does the pickup
            // follow the device, get reverse-geocoded into an address, and get its marker moved.
            if (addressLayout.getVisibility() == View.GONE) {
                ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask();
                // The shared thread pool keeps geocoding from queueing behind other AsyncTasks on
                // the default serial executor.
                reverseGeocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentLatLng);
                pickupLatLng = currentLatLng;
                activity.cacheManager.setPickupLatLng(currentLatLng);
                updatePickupMarker();
            }
            // Zoom 17 is used for the rider's own location; showTripMarkers uses 15 when
            // recentring on a pickup with no destination.
            cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng).zoom(17).build();
            if (animateCamera) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

        }
    }

    protected void showFareEstimateDialog(boolean hasDestination, boolean isSurgeHour) {
        // When a fare dialog is already on screen, its contents are replaced instead of stacking a
        // second dialog.
        if (fareDialog != null && fareDialog.isShowing()) {
            fareDialog.setFareDetails(vehicleName, basePriceText,
                    seatCount, basePriceDistanceText, priceForTimeText, maxCapacity,
                    estimatedFare, discountText, activity.cacheManager.getPickupAddress(),
                    activity.cacheManager.getDestinationAddress(), currencySymbol,
                    Double.valueOf(baseFare), Double.valueOf(minimumFare), unitText,
                    distanceRate, vehicleImageUrl, hasDestination, surgeMultiplier, isSurgeHour, surgeFlag);
        } else {
            fareDialog = new FareEstimateDialog(activity) {
                @Override
                public void onClose() {
                    dismiss();
                }

                @Override
                public void onConfirm(boolean isConfirmed) {
                    if (isConfirmed) {
                        dismiss();
                        // Confirming redraws the pickup and destination pins and fits the camera
                        // to them; false means no driver, so the camera is allowed to move.
                        showTripMarkers(pickupLatLng, activity.cacheManager.getDestinationLatLng(), false);
                    }
                }

                @Override
                public void onCancel() {

                }
            };
            fareDialog.setFareDetails(vehicleName, basePriceText, seatCount, basePriceDistanceText, priceForTimeText,
                    maxCapacity, estimatedFare, discountText, activity.cacheManager.getPickupAddress(),
                    activity.cacheManager.getDestinationAddress(), currencySymbol,
                    Double.valueOf(baseFare), Double.valueOf(minimumFare), unitText, distanceRate,
                    vehicleImageUrl, hasDestination, surgeMultiplier, isSurgeHour, surgeFlag);
            fareDialog.show();
        }
        // Reset after each showing, so a surge flag from one fare reply is not shown again unless
        // a new reply sets it.
        surgeFlag = 0;

    }

    public void startNearbyProviderSchedule() {
        // The flag keeps repeated onStart and syncPickupCity calls from starting a second
        // executor.
        if (!scheduleRunning) {
            nearbyProviderScheduler = Executors.newSingleThreadScheduledExecutor();
            // Fixed delay with 0 initial delay and 10 seconds between runs, so the first provider
            // request fires at once. The task only posts a message; the network call happens when
            // nearbyProviderHandler handles it on the main thread.
            nearbyProviderScheduler.scheduleWithFixedDelay(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   Message message = nearbyProviderHandler.obtainMessage();
                                                                   nearbyProviderHandler.sendMessage(message);
                                                               }
                                                           }, 0, 10,
                    TimeUnit.SECONDS);
            AppLog.log("MapFragment", "Near provider Schedule Start");
            scheduleRunning = true;
        }
    }

    /**
     * true opens the ride view: back arrow, request panel and address bar with the current texts.
     * false undoes it, clears the destination and stops provider polling, which is needed because
     * polling is started only when the ride view opens.
     */
    public void toggleRideView(boolean showRideView) {
        if (showRideView) {
            activity.setBackArrowEnabled(true);
            showRequestView();
            whereToGoLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
            favouriteAddressLayout.setVisibility(View.GONE);
            updatePickupDestinationText();
        } else {
            resetRideState();
            stopNearbyProviderSchedule();
            hideRequestView();
            vehicleTypeLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            whereToGoLayout.setVisibility(View.VISIBLE);
            // The destination is cleared from the shared cache, so later fare and trip requests
            // see no destination until a new one is chosen.
            activity.cacheManager.clearDestination();
            favouriteAddressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuts the executor down and waits up to 60 seconds for the running tick to finish. If that
     * fails it forces a shutdown and waits again, logging when the pool still has not ended. The
     * call blocks the calling thread while it waits.
     */
    public void stopNearbyProviderSchedule() {
        if (scheduleRunning) {
            AppLog.log("MapFragment", "Near provider Schedule Stop");
            nearbyProviderScheduler.shutdown();
            try {
                if (!nearbyProviderScheduler.awaitTermination(60, TimeUnit.SECONDS)) {

                    nearbyProviderScheduler.shutdownNow();
                    if (!nearbyProviderScheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                        AppLog.log("MapFragment", "Pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                AppLog.handleException("MapFragment", ie);
                nearbyProviderScheduler.shutdownNow();
                // The interrupt is re-asserted after forcing shutdown, so code further up the
                // stack can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
            }
            scheduleRunning = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before setupViews because the language adapter there wraps apiManager's language
        // list; a request goes out only when that list is empty.
        fetchLanguages();
        setupViews();
        // MapView needs each lifecycle event forwarded (create, resume, pause, destroy, save
        // state); getMapAsync later calls onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Back closes an open ride view and consumes the key. In any other state it returns false
        // so the activity handles back normally. The listener takes effect only after onResume
        // gives the root view focus.
        backKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (requestViewLayout.getVisibility() == View.VISIBLE && addressLayout.getVisibility() == View.VISIBLE) {
                        toggleRideView(false);
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        };
        targetLocationIcon.setOnClickListener(this);
        setupVehicleTypeList();
        calendar = Calendar.getInstance();
        tripStatusReceiver = new TripStatusReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        markers = new ArrayList<>();
        providerMarkers = new ArrayList<>();
        paymentGateways = new ArrayList<>();
        // The receiver and broadcast manager are created above because registration needs both;
        // onDestroyView() unregisters it.
        registerTripReceiver();
        createNearbyProviderHandler();
        whereToCard.setOnClickListener(this);
        rideNowButton.setOnClickListener(this);
        rideLaterIcon.setOnClickListener(this);
        fareEstimateLayout.setOnClickListener(this);
        addPaymentLayout.setOnClickListener(this);
        homeAddressLayout.setOnClickListener(this);
        workAddressLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        applyFilterButton.setOnClickListener(this);
        // Without location permission no fix arrives, and refreshLocation leaves the map unmoved
        // until the permission request is answered.
        if (!AppUtils.hasLocationPermission(activity)) {
            activity.locationHelper.requestLocationPermissions(activity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is told the trip screen is not showing and its status polling stops.
        // checkTripStatus then asks the server once and restarts polling only if a trip is found.
        activity.tripScreenActive = false;
        activity.stopTripStatusPolling();
        checkTripStatus();
        fetchHomeAddress();
        // Provider polling resumes only if the ride view was open, because onStop always stops it.
        if (addressLayout.getVisibility() == View.VISIBLE) {
            startNearbyProviderSchedule();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // MapView keeps its own state in the bundle, so it is saved before the superclass call.
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here means no provider requests run while the screen is not visible.
        stopNearbyProviderSchedule();
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerTripReceiver in onActivityCreated().
        localBroadcastManager.unregisterReceiver(tripStatusReceiver);
        // The receiver is removed before the superclass call, while the broadcast manager and
        // receiver references are still valid.
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The target icon doubles as a close button: with a ride view open it returns to the
            // where-to state; otherwise it fetches a fresh fix and animates to it.
            case R.id.ivTargetLocation:
                if (requestViewLayout.getVisibility() == View.VISIBLE && addressLayout.getVisibility() == View.VISIBLE) {
                    toggleRideView(false);
                } else {
                    // Request code 32 goes to the location helper. Success and the helper's own
                    // result callback both end in refreshLocation(true), so the camera animates
                    // whichever way the fix arrives.
                    activity.locationHelper.getLastLocation(activity, 32, new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object location) {
                            refreshLocation(true);
                        }
                    }, new LocationHelper.OnLocationResult() {
                        @Override
                        public void onResult() {
                            refreshLocation(true);
                        }
                    });
                }
                break;
            case R.id.cardWhereTo:
                // The destination picker opens only on the success callback; the other path just
                // recentres.
                activity.locationHelper.getLastLocation(activity, 32, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object location) {
                        openDestinationSelection();
                        refreshLocation(true);
                    }
                }, new LocationHelper.OnLocationResult() {
                    @Override
                    public void onResult() {
                        refreshLocation(true);
                    }
                });
                break;

            case R.id.btnRideNow:
                // Only the first tap while a request is pending gets through, and each exit path
                // of onRideNowClicked or its dialogs clears the flag again.
                if (!isRequestInProgress) {
                    isRequestInProgress = true;
                    onRideNowClicked();
                }
                break;
            // The toolbar icon gets this fragment as its listener in setupViews, which is how the
            // filter panel opens.
            case R.id.ivToolbarIcon:
                toggleFilterLayout(true);
                break;
            case R.id.ivRideLater:
                showDatePicker();
                break;
            case R.id.llFareEstimate:
                onFareEstimateClicked();
                break;
            case R.id.llAddPayment:
                // With neither card nor cash enabled, tapping the payment row does nothing.
                if (activity.preferences.getPaymentModeCard() == 0 && activity.preferences.getPaymentModeCash() == 0) {
                    return;
                } else {
                    showPaymentModeDialog();
                }
                break;
            case R.id.llHomeAddress:
                useSavedAddress(true);
                break;
            case R.id.llWorkAddress:
                useSavedAddress(false);
                break;
            case R.id.ivClosed:
                toggleFilterLayout(false);
                break;
            case R.id.btnApplyFilter:
                applyRequestFilter();
                // Filters take effect on the next provider request, so one is sent at once instead
                // of waiting up to ten seconds for the next tick.
                if (pickupLatLng != null) {
                    requestNearbyProviders(pickupLatLng);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The root view must be focusable and focused, or backKeyListener never receives the back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(backKeyListener);
        // Alpha 0 makes the shared toolbar transparent over the map each time the screen returns.
        activity.setToolbarAlpha(0);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Geocodes pickupLatLng to one address in the background and passes it to
     * handleResolvedAddress with vehicle-type loading on. The coordinates are copied in
     * onPreExecute on the UI thread, so the background step reads a fixed value.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Address> {
        double latitude, longitude;

        protected Address geocodeCurrentLocation(String... params) {
            // A fixed US English locale makes address parts and city names come back in English,
            // whatever the device language.
            Geocoder geoCoder = new Geocoder(activity, new Locale("en", "US"));
            try {
                // Asks for at most one result. A network or service IOException is logged and the
                // task yields null, which handleResolvedAddress ignores.
                List<Address> geocodeAddress = geoCoder.getFromLocation(latitude, longitude, 1);
                if (geocodeAddress != null && !geocodeAddress.isEmpty()) {
                    return geocodeAddress.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException("MapFragment", e);
            }
            return null;
        }

        protected void handleAddressResult(Address address) {
            handleResolvedAddress(address, true);
        }

        @Override
        protected Address doInBackground(String... params) {
            return geocodeCurrentLocation(params);
        }

        @Override
        protected void onPostExecute(Address address) {
            handleAddressResult(address);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            latitude = pickupLatLng.latitude;
            longitude = pickupLatLng.longitude;
        }
    }

    /**
     * Like GeocodeTask, but takes the position as its argument. It also turns the address into
     * display text and stores it as the pickup address before resolving the city.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Address> {

        protected Address geocodeLatLng(LatLng... params) {
            Geocoder geoCoder = new Geocoder(activity, new Locale("en", "US"));
            LatLng pos = params[0];
            try {
                List<Address> addresses = geoCoder.getFromLocation(pos.latitude, pos.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException("MapFragment", e);
            }
            return null;
        }

        /**
         * Builds display text from the address. With more than one line, every line from index 0
         * to the maximum index is followed by a comma and newline, then the country name is added.
         * With one line, that line is used alone.
         */
        protected void applyResolvedAddress(Address address) {
            super.onPostExecute(address);
            StringBuilder addressInfo = new StringBuilder();
            if (address != null) {
                AppLog.log("ADDRESS", address.toString());
                String countryName;
                // Example: maximum index 1 with lines "5 High St" and "Townsville" and country
                // "Exland" gives "5 High St,\nTownsville,\nExland".
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0, maxAddressLineIndex = address.getMaxAddressLineIndex(); i <= maxAddressLineIndex; i++) {
                        addressInfo.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    countryName = address.getCountryName();
                } else {
                    countryName = address.getAddressLine(0);
                }
                addressInfo.append(countryName).toString();
                // String.valueOf of a null part appends "null", so ",null" is removed first, then
                // any other "null", then "Unnamed". A reply of only a null line and null country
                // ends up empty and is ignored.
                String addressText = addressInfo.toString().replace(",null", "");
                addressText = addressText.replace("null", "");
                addressText = addressText.replace("Unnamed", "");
                // Only a non-empty address updates the pickup text and triggers the city and
                // vehicle-type lookup.
                if (!TextUtils.isEmpty(addressText)) {
                    setPickupAddress(addressText);
                    handleResolvedAddress(address, true);
                }
            }
        }

        @Override
        protected Address doInBackground(LatLng... params) {
            return geocodeLatLng(params);
        }

        @Override
        protected void onPostExecute(Address address) {
            applyResolvedAddress(address);
        }
    }

    /**
     * Listens for the two trip broadcasts registered in registerTripReceiver. On acceptance it
     * closes the waiting dialog and switches to the trip screen. On no provider it clears
     * lastTripId, so the next trip id reopens the waiting dialog, stops polling and tells the
     * rider.
     */
    public class TripStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "eber.client.ACCEPTED":
                    AppLog.log("Reciver", "is_accepted");
                    activity.dismissDriverDetailDialog();
                    activity.showTripFragment();
                    break;

                case "eber.client.NO_PROVIDER_FOUND":
                    lastTripId = "";
                    activity.stopTripStatusPolling();
                    activity.dismissDriverDetailDialog();
                    AppUtils.showToast(getResources()
                            .getString(R.string.message_no_provider_found), activity);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns 1 when the device-zone hour at now plus offset lies in the surge window, else 0; it
     * is always 0 while the selected type has surge off. start and end are whole hours, both ends
     * inclusive. A start greater than or equal to end wraps past midnight. Example: start 22, end
     * 4 gives 1 at hours 23 and 3 and 0 at 10. Start 8, end 10 gives 1 at 10.
     */
    private int isSurgeHourFuture(String start, String end, long offset) {
        if (surgeEnabled) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(offset + System.currentTimeMillis());
            int hour = now.get(Calendar.HOUR_OF_DAY); // Get hour in 24 hour format
            AppLog.log("SERVER_HOUR_FUTURE", hour + "");
            // When start equals end this branch always returns 1: each hour is either at least
            // start or at most end, so a window like 5 to 5 covers the whole day.
            if (Integer.valueOf(start) >= Integer.valueOf(end)) {
                if (Integer.valueOf(start) <= hour || Integer.valueOf(end) >= hour) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                if (Integer.valueOf(start) <= hour && hour <= Integer.valueOf(end)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Same window test as isSurgeHourFuture, but the hour comes from the server's current time in
     * the server zone, not from the device clock. Surge off or an unparsable server time gives 0.
     * The start and end hours must be numeric strings, since only ParseException is caught here.
     */
    private int isSurgeHourAtServerTime(String start, String end, String serverTime) {

        try {
            if (surgeEnabled) {
                // This pattern parses in the device's default zone, and its trailing Z is literal
                // text, which is why the reparse below gives back the server-zone wall clock.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                AppLog.log("SERVER_ZONE", activity.apiManager.getTimeZone());
                // The server time is parsed as UTC, formatted in the server zone, and the result
                // reparsed with a pattern whose Z is a literal. That way the device-zone calendar
                // reads back the server-zone wall hour. Example: 14:30 UTC with a server zone of
                // UTC+5:30 formats as 20:00 and gives hour 20. The reparse works only if
                // isoDateFormat writes text in the sdf pattern; otherwise ParseException makes
                // the result 0. The shared format is left set to the server zone.
                activity.appConfig.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = (activity.appConfig.isoDateFormat.parse(serverTime));
                activity.appConfig.isoDateFormat.setTimeZone(TimeZone.getTimeZone(activity.apiManager.getTimeZone()));
                Date fd = sdf.parse(activity.appConfig.isoDateFormat.format(d));
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(fd.getTime());
                int hour = now.get(Calendar.HOUR_OF_DAY); // Get hour in 24 hour format
                AppLog.log("SERVER_HOUR", hour + "");
                // The wrap test matches isSurgeHourFuture, so immediate and scheduled trips agree
                // on what a window such as 22 to 4 covers.
                if (Integer.valueOf(start) >= Integer.valueOf(end)) {
                    if (Integer.valueOf(start) <= hour || Integer.valueOf(end) >= hour) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (Integer.valueOf(start) <= hour && hour <= Integer.valueOf(end)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            } else {
                return 0;
            }
        } catch (ParseException e) {
            AppLog.handleException("MapFragment", e);
        }
        return 0;
    }

    /**
     * Turns taps and long presses on the vehicle list into item callbacks with the adapter
     * position, without consuming touches, so the list still scrolls.
     */
    private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private VehicleItemListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView,
                                     final VehicleItemListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // Returning true makes gestureDetector.onTouchEvent report the tap
                            // release, which is the event onInterceptTouchEvent turns into
                            // onItemClick.
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // The view under the press point is looked up again; a press between
                            // items finds no child and fires nothing.
                            View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                            if (child != null && listener != null) {
                                listener.onItemLongClick(child, recycleView.getChildAdapterPosition(child));
                            }
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The child is found first, so every event is fed to the detector while a finger is
            // over an item. The click fires only when the detector reports a completed tap.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepting leaves scrolling and the item views' own touch handling to the
            // RecyclerView.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }

    /**
     * Adds a car marker turned to the provider's bearing. carImage is used once Glide has loaded
     * the type's pin; before that, the bitmap comes from carIcon's current drawable, which holds
     * Glide's placeholder.
     */
    private Marker addProviderMarker(LatLng latLng, float bearing) {
        if (carImage != null) {
            return googleMap.addMarker(new MarkerOptions().position(latLng).icon(carImage).rotation(bearing));
        } else {
            BitmapDescriptor carMarkerIcon = BitmapDescriptorFactory
                    .fromBitmap(AppUtils.bitmapFromDrawable(carIcon.getDrawable()));

            return googleMap.addMarker(new MarkerOptions().position(latLng).icon(carMarkerIcon).rotation
                    (bearing));
        }
    }

    /**
     * Sends distance, time and the selected type id, with a surge flag worked out at server time,
     * to the fare estimate call (code 26). Both the pickup and destination LatLng must be set in
     * cacheManager. Any exception while building the body is logged and no request is sent.
     */
    private void requestFareEstimate(double distance, double time, String serviceTypeId) {
        JSONObject fareEstimateRequest = new JSONObject();
        try {
            fareEstimateRequest.accumulate("user_id", activity.preferences.getUserId());
            fareEstimateRequest.accumulate("token", activity.preferences.getSessionToken());
            // The values come from handleDistanceMatrixFare, or from the stored distanceValue and
            // durationValue when the type changes, in whatever unit the parser returned.
            fareEstimateRequest.accumulate("distance", distance);
            fareEstimateRequest.accumulate("time", time);
            fareEstimateRequest.accumulate("service_type_id", serviceTypeId);
            fareEstimateRequest.accumulate("is_surge_hours", isSurgeHourAtServerTime(surgeStartTime, surgeEndTime, activity.apiManager.getServerTime()));
            fareEstimateRequest.accumulate("pickup_latitude", String.valueOf(activity.cacheManager.getPickupLatLng().latitude));
            fareEstimateRequest.accumulate("pickup_longitude", String.valueOf(activity.cacheManager.getPickupLatLng().longitude));
            fareEstimateRequest.accumulate("destination_latitude", String.valueOf(activity.cacheManager.getDestinationLatLng().latitude));
            fareEstimateRequest.accumulate("destination_longitude", String.valueOf(activity.cacheManager.getDestinationLatLng().longitude));
            new WebRequest(activity, "https://api.rideapp.example/getfareestimate", fareEstimateRequest, 26, this,
                    "POST");
        } catch (Exception e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * Builds the horizontal vehicle type list over vehicleModels. A tap marks that entry as the
     * only active one and selects it; a long press opens its details.
     */
    private void setupVehicleTypeList() {
        vehicleModels = new ArrayList<>();

        vehicleTypeAdapter = new VehicleTypeAdapter(activity, vehicleModels);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vehicleTypeList.setLayoutManager(mLayoutManager);
        vehicleTypeList.addOnItemTouchListener(new RecyclerTouchListener(activity, vehicleTypeList, new VehicleItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Exactly one entry is active after a tap; the adapter uses the flag when it is
                // refreshed below.
                for (int i = 0; i < vehicleModels.size(); i++) {
                    boolean isActive = i == position;
                    vehicleModels.get(i).active = isActive;
                }
                selectVehicleType(position);
                vehicleTypeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showVehicleTypeDetails(position);
            }
        }));
        vehicleTypeList.setAdapter(vehicleTypeAdapter);
    }

    private void animateVehicleListIn() {
        Animation slideUpAnimation = AnimationUtils
                .loadAnimation(activity, R.anim.car_slide_in_left);
        vehicleTypeList.startAnimation(slideUpAnimation);
    }

    /**
     * Called from the date dialog's positive button. The month is zero-based, as both DatePicker
     * and Calendar use it. The calendar keeps the time of day set in showDatePicker, so the
     * selected date carries the current server-zone time.
     */
    private void onDateSelected(int year, int month, int day) {
        calendar.set(year, month, day);
        long maxDate = datePickerDialog.getDatePicker().getMaxDate();
        long minDate = datePickerDialog.getDatePicker().getMinDate();
        selectedDateMillis = calendar.getTimeInMillis();
        Date max = new Date(maxDate), min = new Date(minDate), selected = new Date(selectedDateMillis);
        AppLog.log("maxDate", "" + maxDate);
        AppLog.log("minDate", "" + minDate);
        // A date outside the picker's minimum or maximum is rejected with the 48-hour message and
        // no time picker opens.
        if ((selected.compareTo(max) == 1 || selected.compareTo(min) == -1)) {
            AppLog.log("selectedDate=", "notValid");
            AppUtils.showToast(activity.getResources().getString(R.string.msg_create_request_48_hrs), activity);

        } else {
            // scheduledTimeText holds only the formatted date for now; onTimeSelected appends " at
            // " and the time.
            scheduledTimeText = "";
            String date = activity.appConfig.dateFormat.format(selectedDateMillis);
            scheduledTimeText = activity.appConfig.dateFormat.format(selectedDateMillis);
            AppLog.log("selectedDate=", date);
            // The chosen day is passed on, so the time picker can apply the minimum lead time when
            // the date is today.
            showTimePicker(day);

        }
    }

    /**
     * Null addresses are ignored. With updateVehicleTypes, the city falls back from locality to
     * sub-admin area, then admin area, then country. City and country are stored and set on the
     * place autocomplete filter, and vehicle types are requested unless the city is unchanged and
     * types are already loaded. Both calls in this class pass true.
     */
    private void handleResolvedAddress(Address address, boolean updateVehicleTypes) {
        if (address != null) {
            AppLog.log("VALID_ADDRESS", address.toString());
            if (updateVehicleTypes) {
                String subAdminArea = address.getSubAdminArea();
                countryName = address.getCountryName();
                // Example: locality null, sub-admin area "North District", admin area "Westshire"
                // gives city "North District"; with all three null the country name is used.
                cityName = address.getLocality() != null ? address.getLocality()
                        : address.getSubAdminArea() != null ? address.getSubAdminArea()
                        : address.getAdminArea() != null ? address.getAdminArea() : countryName;
                activity.cacheManager.setCity(cityName);
                activity.cacheManager.setCountry(countryName);
                activity.placeAutoCompleteAdapter.setPlaceFilter(cityName, countryName);
                // The sub-city sent to the server prefers the sub-admin area and otherwise uses
                // the admin area.
                String subAdminCity = subAdminArea == null ? address.getAdminArea() : subAdminArea;
                AppLog.log("MapFragment", "countryName= " + countryName);
                AppLog.log("MapFragment", "cityName= " + cityName);
                // Skips the reload when the city is unchanged and types exist, so recentring
                // within one city does not reset the selected type.
                if (TextUtils.equals(lastCityName, cityName) && vehicleModels.size() > 0) {
                    return;
                }
                requestVehicleTypes(countryName, cityName, address.getLatitude(), address.getLongitude(), subAdminCity);
                // Recorded after the request goes out; syncPickupCity compares against the same
                // field before reloading.
                lastCityName = cityName;
                return;
            }
            countryName = address.getCountryName();
            cityName = address.getSubAdminArea();
            AppLog.log("MapFragment", "countryName= " + countryName);
            AppLog.log("MapFragment", "cityName= " + cityName);
        }
    }

    /**
     * Turns the picked hour and minute on the selected date into a delay from now.
     * scheduledDelayMillis is the chosen instant minus the current instant, so a time 30 minutes
     * ahead gives 1,800,000. A surge window at that future moment asks for confirmation before the
     * button switches to scheduled mode.
     */
    private void onTimeSelected(TimePicker view, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(new Date(selectedDateMillis));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.setTimeZone(TimeZone.getTimeZone(activity.apiManager.getTimeZone()));
        // Completes the label text started in onDateSelected, which updateRideButton shows under
        // the schedule caption.
        scheduledTimeText = scheduledTimeText + " at " + activity.appConfig.timeFormat.format(calendar.getTime());
        Calendar systemCalendar = Calendar.getInstance();
        systemCalendar.setTimeZone(TimeZone.getTimeZone(activity.apiManager.getTimeZone()));
        // getTimeInMillis is zone-independent, so systemCalendar contributes just the current
        // instant; its zone setting does not change the difference.
        scheduledDelayMillis = calendar.getTimeInMillis() - systemCalendar.getTimeInMillis();
        if (isSurgeHourFuture(surgeStartTime, surgeEndTime, scheduledDelayMillis) == 1) {
            showSurgePricingDialog(surgeMultiplier, true);
        } else {
            updateRideButton(true);
        }
    }

    /**
     * Asks for drivers near a point for the selected type and payment mode, with the rider's
     * gender, accessibility and language filters. The reply goes to handleNearbyProvidersResponse
     * as code 24.
     */
    private void requestNearbyProviders(LatLng latLng) {
        JSONObject nearbyProvider = new JSONObject();
        try {
            nearbyProvider.accumulate("user_id", activity.preferences.getUserId());
            nearbyProvider.accumulate("token", activity.preferences.getSessionToken());
            nearbyProvider.accumulate("latitude", String.valueOf(latLng.latitude));
            nearbyProvider.accumulate("longitude", String.valueOf(latLng.longitude));
            nearbyProvider.accumulate("service_type_id", serviceTypeId);
            nearbyProvider.accumulate("payment_mode", activity.apiManager.getPaymentMode());
            nearbyProvider.accumulate("accessibility", new JSONArray(accessibilityOptions));
            nearbyProvider.accumulate("received_trip_from_gender", new JSONArray(receivedFromGenders));
            nearbyProvider.accumulate("provider_language", new JSONArray(providerLanguages));
            // Nothing is sent until vehicle types are loaded, so polling before the first type
            // reply is a no-op.
            if (vehicleModels.size() > 0) {
                new WebRequest(activity, "https://api.rideapp.example/getnearbyprovider", nearbyProvider, 24, this,
                        "POST");
            }
        } catch (Exception e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * Draws the pickup and destination pins, replacing earlier ones, and records them in markers.
     * hasDriver true leaves the camera alone, which is how the ten-second provider refresh redraws
     * pins without moving the view. Otherwise it fits every marker, or centres on the pickup when
     * there is no destination.
     */
    private void showTripMarkers(LatLng pickUp, LatLng destination, boolean hasDriver) {
        // The fit list is rebuilt on each call, so markers removed by googleMap.clear() do not
        // linger in it.
        markers.clear();
        if (pickUp != null) {
            if (pickupMarker != null) {
                pickupMarker.remove();
            }
            // The pickup pin is always recreated, since a googleMap.clear() may already have
            // removed the old one from the map.
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.bitmapFromDrawable(ResourcesCompat.getDrawable
                    (activity.getResources(), R.drawable.user_pin, null)));
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(pickUp).title(activity.getResources().getString(R.string.text_pick_up)).icon(markerIcon));
            markers.add(pickupMarker);
        }

        if (destination != null) {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }

            BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(AppUtils.getBitmapFromResource(activity, R.drawable.destination_pin));
            destinationMarker = googleMap.addMarker(new MarkerOptions().position(destination).title(activity.getResources().getString(R.string.text_destination)).icon(marker));
            markers.add(destinationMarker);
            // Provider markers join the fit only when a destination exists, so the camera frames
            // pickup, destination and nearby cars together.
            markers.addAll(providerMarkers);
            if (!hasDriver) {
                try {
                    // newLatLngBounds can throw before the map has been laid out, so a fit failure
                    // is logged and the camera stays where it is.
                    fitMarkersInView(true, markers);
                } catch (Exception ie) {
                    AppLog.handleException("tripFragment", ie);
                }
            }
        } else {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (!hasDriver) {
                // Padding is cleared first, so the zoom-15 pickup view is centred on the whole
                // map, not the padded area fitMarkersInView leaves behind.
                googleMap.setPadding(0, 0, 0, 0);
                cameraPosition = new CameraPosition.Builder()
                        .target(activity.cacheManager.getPickupLatLng()).zoom(15).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Sends country, city, coordinates and sub-city to the vehicle-type call (code 11). The list
     * is hidden until handleVehicleTypeResponse shows it again or switches to the no-service view.
     * Both the caller's cityName and lastCityName decide whether this runs.
     */
    private void requestVehicleTypes(String country, String city, double latitude, double longitude, String subCity) {
        JSONObject vehicle = new JSONObject();
        try {
            vehicle.accumulate("country", country);
            vehicle.accumulate("city", city);
            vehicle.accumulate("latitude", latitude);
            vehicle.accumulate("longitude", longitude);
            vehicle.accumulate("subAdminCity", subCity);
            vehicle.accumulate("user_id", activity.preferences.getUserId());
            vehicle.accumulate("token", activity.preferences.getSessionToken());
            new WebRequest(activity, "https://api.rideapp.example/typelist_selectedcountrycity", vehicle, 11, this,
                    "POST");
            vehicleTypeList.setVisibility(View.GONE);
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * Asks the rider to accept surge pricing, with a title such as "↑1.5x". The ride guard is
     * released because the flow now waits for the dialog. Accepting a scheduled trip only switches
     * the button to scheduled mode. Accepting an immediate trip continues to the fixed-rate offer
     * when available, or requests the trip directly.
     */
    private void showSurgePricingDialog(String multiplier, boolean isFutureTrip) {
        isRequestInProgress = false;
        final boolean scheduled = isFutureTrip;
        new ConfirmDialog(activity, activity.getResources().getString(R.string.text_surge_pricing) + "\n↑" + multiplier + "x",
                activity.getResources().getString(R.string.msg_surge_pricing),
                activity.getResources().getString(R.string.text_confirm),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositiveClick() {
                dismiss();
                if (scheduled) {
                    updateRideButton(true);
                } else if (activity.apiManager.isFixedRateAvailable()) {
                    showFixedRateDialog(false);
                } else {
                    requestTrip(!TextUtils.isEmpty(activity.cacheManager
                            .getDestinationAddress()), false);
                }
            }

            @Override
            public void onNegativeClick() {
                dismiss();
            }
        }.show();
    }

    /**
     * Padding is zeroed before building the bounds update and set to the top and bottom dimensions
     * before applying it, so the fitted area stays clear of the overlays at both edges. An empty
     * marker list makes LatLngBounds.Builder.build throw; the only caller wraps this in a try.
     */
    private void fitMarkersInView(boolean animateCamera, ArrayList<Marker> markers) {
        googleMap.setPadding(0, 0, 0, 0);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0, markersSize = markers.size(); i < markersSize; i++) {
            builder.include(markers.get(i).getPosition());
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), (int) activity.getResources().getDimension(R.dimen.map_bound));
        googleMap.setPadding(0, (int) activity.getResources().getDimension(R.dimen.map_padding_top), 0, (int) activity.getResources().getDimension(R.dimen.map_padding_bottom));
        if (animateCamera) {
            googleMap.animateCamera(cu);
        } else {
            googleMap.moveCamera(cu);
        }
    }

    /**
     * Collapses the request panel over 500 ms. When the animation ends, the vehicle list shows
     * only if types exist, the panel is hidden, and the map is wiped and recentred. The ride guard
     * is also released there. resetRideState has already set pickupMarker to null, so
     * refreshLocation adds a new pickup pin after the clear.
     */
    private void hideRequestView() {

        final ResizeAnimation resizeAnimation = new ResizeAnimation(requestViewLayout, 1,
                (int) activity.getResources().getDimension(R.dimen.dimen_request_view_height));
        requestViewLayout.setAnimation(resizeAnimation);
        resizeAnimation.setDuration(500);

        resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVehicleListVisible(!vehicleModels.isEmpty());
                requestViewLayout.setVisibility(View.GONE);
                googleMap.clear();
                refreshLocation(true);
                isRequestInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Resets the fare label, then starts the chain of distance matrix (code 23),
     * handleDistanceMatrixFare and requestFareEstimate (code 26), ending with
     * handleFareEstimateResponse writing the label. This needs a destination and loaded types;
     * after a city change the list is empty, and selectVehicleType requests the estimate once the
     * types arrive.
     */
    private void refreshFareEstimate() {
        fareEstimateText.setText(getString(R.string.text_fare_est));
        if (!TextUtils.isEmpty(activity.cacheManager.getDestinationAddress()) && vehicleModels.size() > 0) {
            AppLog.log("RES", "call");
            fetchDistanceMatrix(activity.cacheManager.getPickupLatLng(), activity.cacheManager.getDestinationLatLng(), true);
        }
    }

    /**
     * Only one payment dialog at a time. It shows the card and cash options from preferences, and
     * a choice goes through setPaymentMode before the dialog closes.
     */
    private void showPaymentModeDialog() {
        if (paymentModeDialog != null && paymentModeDialog.isShowing()) {
            return;
        }
        paymentModeDialog = new PaymentModeDialog(activity) {
            @Override
            public void onPaymentModeSelected(int mode) {
                setPaymentMode(mode);
                dismissPaymentModeDialog();
            }
        };
        paymentModeDialog.setAvailableModes(activity.preferences.getPaymentModeCard(), activity.preferences.getPaymentModeCash());
        paymentModeDialog.show();
    }

    private void dismissPaymentModeDialog() {
        if (paymentModeDialog != null && paymentModeDialog.isShowing()) {
            paymentModeDialog.dismiss();
            paymentModeDialog = null;
        }
    }

    /**
     * Requests the saved home and work addresses (code 58) on every onStart, so
     * handleHomeAddressResponse can show or hide their shortcuts.
     */
    private void fetchHomeAddress() {
        JSONObject homeAddress = new JSONObject();

        try {
            homeAddress.accumulate("user_id", activity.preferences.getUserId());
            homeAddress.accumulate("token", activity.preferences.getSessionToken());
            new WebRequest(activity, "https://api.rideapp.example/get_home_address", homeAddress, 58, this,
                    "POST");
        } catch (JSONException e) {
            AppLog.handleException("DestinationSelectionActivity", e);
        }

    }

    /**
     * Languages are fetched once per process: the request (code 63) goes out only while
     * apiManager's list is empty, with an empty JSON body.
     */
    private void fetchLanguages() {

        if (activity.apiManager.getLanguages().isEmpty()) {
            JSONObject getLanguage = new JSONObject();
            new WebRequest(activity, "https://api.rideapp.example/getlanguages", getLanguage, 63, this,
                    "POST");
        }

    }

    /**
     * Opening rebuilds each checkbox and language flag from the last applied filters, so edits
     * made and then closed with the close button are discarded. Closing only hides the panel.
     */
    private void toggleFilterLayout(boolean isShow) {
        if (isShow) {
            maleCheckBox.setChecked(false);
            femaleCheckBox.setChecked(false);
            hotspotCheckBox.setChecked(false);
            babySeatCheckBox.setChecked(false);
            handicapCheckBox.setChecked(false);
            for (String gender : receivedFromGenders) {
                if (TextUtils.equals("male", gender)) {
                    maleCheckBox.setChecked(true);
                }
                if (TextUtils.equals("female", gender)) {
                    femaleCheckBox.setChecked(true);
                }
            }
            for (String accessibility : accessibilityOptions) {
                if (TextUtils.equals("baby_seat", accessibility)) {
                    babySeatCheckBox.setChecked(true);
                }
                if (TextUtils.equals("hotspot", accessibility)) {
                    hotspotCheckBox.setChecked(true);
                }
                if (TextUtils.equals("handicap", accessibility)) {
                    handicapCheckBox.setChecked(true);
                }
            }
            // All languages are unselected first, then only the codes in providerLanguages are
            // marked, so selections from an earlier opening do not carry over.
            for (Language data : activity.apiManager.getLanguages()) {
                data.setSelected(false);
            }
            for (String language : providerLanguages) {
                for (Language data : activity.apiManager.getLanguages()) {
                    if (TextUtils.equals(language, data.getCode())) {
                        data.setSelected(true);
                    }
                }
            }
            languageAdapter.notifyDataSetChanged();
            requestFilterLayout.setVisibility(View.VISIBLE);
        } else {
            requestFilterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all three filter lists with the current checkbox and language selections, in a
     * fixed order, then hides the panel. The onClick caller sends a new provider request
     * afterwards.
     */
    private void applyRequestFilter() {
        receivedFromGenders.clear();
        accessibilityOptions.clear();
        providerLanguages.clear();
        if (maleCheckBox.isChecked()) {
            receivedFromGenders.add("male");
        }
        if (femaleCheckBox.isChecked()) {
            receivedFromGenders.add("female");
        }
        if (handicapCheckBox.isChecked()) {
            accessibilityOptions.add("handicap");
        }
        if (hotspotCheckBox.isChecked()) {
            accessibilityOptions.add("hotspot");
        }
        if (babySeatCheckBox.isChecked()) {
            accessibilityOptions.add("baby_seat");
        }
        for (Language language : activity.apiManager.getLanguages()) {
            if (language.isSelected()) {
                providerLanguages.add(language.getCode());
            }
        }
        requestFilterLayout.setVisibility(View.GONE);
    }

    /**
     * Configures the shared activity chrome for the map: transparent status bar, reset and blank
     * toolbar, filter icon bound to this fragment. It registers this fragment for location updates
     * and builds the language filter list over apiManager's languages and providerLanguages.
     */
    private void setupViews() {
        activity.applyTransparentStatusBar();
        activity.resetToolbar();
        activity.setLocationListener(this);
        activity.setToolbarAlpha(0);
        activity.setToolbarTitle("");
        activity.updateToolbarColor();
        // Below Lollipop the where-to card is pushed down by a fixed top margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) whereToCard.getLayoutParams();
            params.setMargins(0, (int) activity.getResources().getDimension(R.dimen.dimen_where_to_go_card_margin), 0, 0); //substitute parameters for left, top, right, bottom
            whereToCard.setLayoutParams(params);
        }
        requestFilterLayout.setVisibility(View.GONE);
        activity.showToolbarIcon(AppCompatResources.getDrawable(activity, R.drawable.ic_filter), this);
        languageList.setLayoutManager(new LinearLayoutManager(activity));
        languageAdapter = new LanguageFilterAdapter(activity, activity.apiManager.getLanguages(), providerLanguages);
        languageList.setAdapter(languageAdapter);
        languageList.setNestedScrollingEnabled(false);
    }

    /**
     * Turns on the my-location button, turns off the map toolbar and uses the normal map type. The
     * marker listener returns true, which stops the default info window and camera move on marker
     * taps.
     */
    private void setupMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean consumeClick = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return consumeClick;
            }
        });
    }

    /**
     * Copies the active trip's pickup and destination from apiManager into cacheManager and
     * rebuilds the ride view from them. The flag is cleared first, so this runs once per status
     * check. The destination is set only when the trip has a destination address, with its
     * coordinates parsed from strings.
     */
    private void restoreSavedLocations() {
        tripCheckPending = false;
        activity.cacheManager.setPickupLatLng(new LatLng(activity.apiManager.getSourceLatitude(), activity.apiManager.getSourceLongitude()));
        activity.cacheManager.setPickupAddress(activity.apiManager.getPickupAddress());
        activity.cacheManager.setPickupDisplay(AppUtils.getShortAddress(activity.apiManager.getPickupAddress()));
        if (!TextUtils.isEmpty(activity.apiManager.getDestinationAddress())) {
            activity.cacheManager.setDestinationLatLng(new LatLng(Double.valueOf(activity.apiManager.getDestinationLatitude()), Double.valueOf(activity.apiManager.getDestinationLongitude())));
            activity.cacheManager.setDestinationAddress(activity.apiManager.getDestinationAddress());
            activity.cacheManager.setDestinationShortAddress(AppUtils.getShortAddress(activity.apiManager.getDestinationAddress()));
        }
        refreshMapState();
    }

    /**
     * The ride button's label picks the flow. The ride-now text means an immediate trip: surge
     * check first, then the fixed-rate offer when available, then the request. Any other label is
     * a scheduled trip, which goes to the fixed-rate offer or the future-trip request. The payment
     * label still reading "pay by" means no mode is set, so the tap is refused and the guard
     * released.
     */
    private void onRideNowClicked() {
        tripCheckPending = false;
        if (paymentTypeText.getText().toString().equals(getString(R.string.text_pay_by))) {
            AppUtils.showToast(getString(R.string.msg_please_select_payment_mode), activity);
            isRequestInProgress = false;
        } else {
            if (getString(R.string.text_ride_now).equals(rideNowButton.getText().toString())) {
                if (isSurgeHourAtServerTime(surgeStartTime, surgeEndTime, activity.apiManager.getServerTime()) == 1) {
                    showSurgePricingDialog(surgeMultiplier, false);
                } else {
                    if (activity.apiManager.isFixedRateAvailable()) {
                        showFixedRateDialog(false);
                    } else {
                        requestTrip(!TextUtils.isEmpty(activity.cacheManager
                                .getDestinationAddress()), false);
                    }
                }
            } else {
                if (activity.apiManager.isFixedRateAvailable()) {
                    showFixedRateDialog(true);
                } else {
                    requestFutureTrip(!TextUtils.isEmpty(activity.cacheManager
                            .getDestinationAddress()), false);
                }
            }
        }
    }

    /**
     * Shows the fare dialog for the selected type with the surge state at server time. With no
     * destination, the fare fields are reset to the type's minimum fare and the dialog is told
     * there is no destination. With no types loaded, only a toast appears.
     */
    private void onFareEstimateClicked() {
        if (!vehicleModels.isEmpty()) {
            if (activity.cacheManager.getDestinationAddress().isEmpty()) {
                resetFareState();
                showFareEstimateDialog(false, isSurgeHourAtServerTime(surgeStartTime, surgeEndTime, activity.apiManager.getServerTime()) == 1);
            } else {
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
                showFareEstimateDialog(true, isSurgeHourAtServerTime(surgeStartTime, surgeEndTime, activity.apiManager.getServerTime()) == 1);
            }
        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.msg_no_service_type), activity);
        }
    }

    /**
     * Asks the server for the rider's trip status (code 17). The pending flag is set only while
     * the request panel is hidden, so a status-2 reply restores the saved trip locations only when
     * the rider is not already in a ride view.
     */
    private void checkTripStatus() {
        JSONObject tripStatus = new JSONObject();
        if (requestViewLayout.getVisibility() == View.GONE) {
            tripCheckPending = true;
        }
        try {
            tripStatus.accumulate("user_id", activity.preferences.getUserId());
            tripStatus.accumulate("token",
                    activity.preferences.getSessionToken());
            new WebRequest(activity,
                    "https://api.rideapp.example/usergettripstatus", tripStatus,
                    17, this,
                    "POST");
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * Opens a date picker that starts today in the server zone and allows dates from just before
     * now up to 48 hours ahead. The calendar is reset before the duplicate check, so a second tap
     * while the dialog is open still resets it.
     */
    private void showDatePicker() {
        calendar.clear();
        Date currentDate = new Date();
        calendar.setTimeZone(TimeZone.getTimeZone(activity.apiManager.getTimeZone()));
        calendar.setTime(currentDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            return;
        }
        // The listener is empty on purpose: the date is read from the picker when the custom
        // positive button is pressed.
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view,
                                  int year, int monthOfYear,
                                  int dayOfMonth) {

            }
        };

        datePickerDialog = new DatePickerDialog(activity, onDateSetListener, year, month, day);
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getResources().getString(R.string.text_select),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDateSelected(datePickerDialog.getDatePicker().getYear()
                                , datePickerDialog.getDatePicker().getMonth(),
                                datePickerDialog.getDatePicker()
                                        .getDayOfMonth());
                    }
                });
        long minDate = currentDate.getTime();
        // The minimum is set one second before now, so today itself stays selectable.
        datePickerDialog.getDatePicker().setMinDate(minDate - 1000);
        // 48 × 3600 × 1000 = 172,800,000 ms, well inside int range, so the maximum is exactly two
        // days from now.
        datePickerDialog.getDatePicker().setMaxDate(minDate + (48 * 3600 * 1000));
        datePickerDialog.show();
    }

    /**
     * Clears per-destination fare values. The estimate falls back to the selected type's minimum
     * fare text, which the no-destination fare dialog shows.
     */
    private void resetFareState() {
        destinationAddress = "";
        discountText = "0";
        baseFare = 0;
        estimatedFare = defaultFareText;
    }

    /**
     * Picks the starting payment mode: when card is turned off (0) the result is cash (1); when
     * only cash is off it is card (0); when both are on it stays cash (1).
     */
    private void selectDefaultPaymentMode() {
        int mode = 1;
        if (activity.preferences.getPaymentModeCard() == 0) {
            mode = 1;
        } else if (activity.preferences.getPaymentModeCash() == 0) {
            mode = 0;
        } else if (activity.preferences.getPaymentModeCard() == 0 && activity.preferences.getPaymentModeCash() == 0) {
            mode = -1;
        }
        setPaymentMode(mode);
    }

    /**
     * Offers to settle a pending charge. Retrying opens the payment screen and closes this dialog;
     * cancelling just closes it. The showing check keeps a second dialog from opening.
     */
    private void showPaymentPendingDialog() {
        if (paymentPendingDialog != null && paymentPendingDialog.isShowing()) {
            return;
        }
        paymentPendingDialog = new ConfirmDialog(activity,
                activity.getResources().getString(R.string.text_payment_pending_title),
                activity.getResources().getString(R.string.text_cancellation_charge_pending),
                activity.getResources().getString(R.string.text_try_again),
                activity.getResources().getString(R.string.text_cancel)) {
            @Override
            public void onPositiveClick() {
                openPaymentActivity();
                dismissPaymentPendingDialog();
            }

            @Override
            public void onNegativeClick() {
                dismissPaymentPendingDialog();
            }
        };
        paymentPendingDialog.show();
    }

    private void dismissPaymentPendingDialog() {
        if (paymentPendingDialog != null) {
            paymentPendingDialog.dismiss();
            paymentPendingDialog = null;
        }
    }

    /**
     * Moves the existing pickup pin, or adds one when none is tracked, for example after
     * resetRideState set it to null.
     */
    private void updatePickupMarker() {
        if (pickupMarker != null) {
            pickupMarker.setPosition(activity.cacheManager.getPickupLatLng());
        } else {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.bitmapFromDrawable(ResourcesCompat.getDrawable
                    (activity.getResources(), R
                            .drawable.user_pin, null)));
            pickupMarker = googleMap.addMarker(new MarkerOptions().position(activity.cacheManager.getPickupLatLng()).title(activity.getResources().getString(R.string.text_pick_up)).icon(markerIcon));
        }
    }

    /**
     * Registers the receiver for exactly the two actions TripStatusReceiver switches on; any other
     * action would reach its default branch.
     */
    private void registerTripReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("eber.client.ACCEPTED");
        filter.addAction("eber.client.NO_PROVIDER_FOUND");
        localBroadcastManager.registerReceiver(tripStatusReceiver, filter);
    }

    /**
     * Each tick from the scheduler requests providers around the current pickup. Ticks before a
     * pickup is known are skipped.
     */
    private void createNearbyProviderHandler() {
        nearbyProviderHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppLog.log("MainDrawerActivity", "Check Trip Status");
                if (pickupLatLng != null) {
                    requestNearbyProviders(pickupLatLng);
                }
            }
        };
    }

    /**
     * Opens the payment screen with the invoice flag set. Code 1001 returns through
     * onActivityResult, which handles only 1002.
     */
    private void openPaymentActivity() {
        Intent i = new Intent(activity, PaymentActivity.class);
        i.putExtra("is_from_invoice", true);
        startActivityForResult(i, 1001);
    }

    /**
     * Opens destination selection for result 1002, which onActivityResult turns into
     * refreshMapState.
     */
    private void openDestinationSelection() {
        Intent destinationSelection =
                new Intent(activity, DestinationSelectionActivity.class);
        startActivityForResult(destinationSelection, 1002);
        activity.overridePendingTransition(R.anim.slide_in_buttom,
                R.anim.slide_up);
    }

    /**
     * Rebuilds the ride view from cacheManager: city check and provider polling first, then
     * pickup, pins, panel and fare. syncPickupCity runs first because it may clear the map and the
     * type list, which the later steps then redraw or wait on.
     */
    private void refreshMapState() {
        syncPickupCity();
        pickupLatLng = activity.cacheManager.getPickupLatLng();
        showTripMarkers(activity.cacheManager.getPickupLatLng(), activity.cacheManager.getDestinationLatLng(), false);
        toggleRideView(true);
        refreshFareEstimate();
    }

    /**
     * A pickup in a new city clears the map and the type list and requests that city's types.
     * Either way, an ETA lookup is queued and provider polling is started, which is a no-op if it
     * is already running.
     */
    private void syncPickupCity() {
        if (!TextUtils.equals(lastCityName, activity.cacheManager.getCity())) {
            googleMap.clear();
            vehicleModels.clear();
            requestVehicleTypes(activity.cacheManager.getCountry(),
                    activity.cacheManager.getCity(),
                    activity.cacheManager.getPickupLatLng().latitude,
                    activity.cacheManager.getPickupLatLng().longitude,
                    activity.cacheManager.getSubAdminCity());
            lastCityName = activity.cacheManager.getCity();
        }
        etaRefreshPending = true;
        startNearbyProviderSchedule();
    }

    /**
     * Returns the map and button to the idle state. pickupMarker is set to null because
     * hideRequestView will clear the map and a new pin must then be added.
     */
    private void resetRideState() {
        googleMap.setPadding(0, 0, 0, 0);
        pickupMarker = null;
        fareEstimateText.setText(getString(R.string.text_fare_est));
        updateRideButton(false);
        activity.setBackArrowEnabled(false);
    }

    /**
     * An empty short destination shows the hint text in the hint colour; otherwise the short
     * address appears in the normal text colour.
     */
    private void updatePickupDestinationText() {
        pickupAddressText.setText(activity.cacheManager.getPickupDisplay());
        if (TextUtils.isEmpty(activity.cacheManager.getDestinationShortAddress())) {
            destinationAddressText.setText(getString(R.string.text_hint_destination));
            destinationAddressText.setTextColor(ContextCompat.getColor(activity,
                    R.color.color_app_hint_autocomplete));
        } else {
            destinationAddressText.setTextColor(ContextCompat.getColor(activity,
                    R.color.color_app_text));
            destinationAddressText.setText(activity.cacheManager.getDestinationShortAddress());
        }
    }

    /**
     * Shows the request panel with an 800 ms resize. The vehicle list stays hidden during the
     * animation and slides in once it ends.
     */
    private void showRequestView() {
        requestViewLayout.setVisibility(View.VISIBLE);
        ResizeAnimation animation = new ResizeAnimation(requestViewLayout,
                (int) activity.getResources().getDimension(R.dimen.dimen_request_view_height), 0);
        requestViewLayout.setAnimation(animation);
        animation.setDuration(800);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vehicleTypeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vehicleTypeLayout.setVisibility(View.VISIBLE);
                animateVehicleListIn();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Scales the view from 0 to full size around its centre over 500 ms, making it visible as the
     * animation starts.
     */
    private void animateScaleIn(View view) {
        final Animation secondaryAnimation = new ScaleAnimation(
                0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        secondaryAnimation.setDuration(500);
        view.startAnimation(secondaryAnimation);
        view.requestLayout();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Calls the Google Distance Matrix API for one origin and one destination with the server key
     * from preferences, as a GET with no body. Fare lookups return as code 23 and driver ETA
     * lookups as code 60.
     */
    private void fetchDistanceMatrix(LatLng source, LatLng destination, boolean isFareEstimate) {
        String origin = "origins=" + source.latitude
                + "," + source.longitude;
        String dest = "&destinations=" + destination.latitude
                + "," + destination.longitude + "&key=";
        String url = "https://maps.googleapis.com/maps/api/distancematrix/json?"
                + origin + dest
                + activity.preferences.getGoogleServerKey();
        if (isFareEstimate) {
            new WebRequest(activity, url, null, 23, this,
                    "GET");
        } else {
            new WebRequest(activity, url, null, 60, this,
                    "GET");
        }

    }

    /**
     * Success removes the progress dialog, starts the activity's trip status polling and stores
     * the destination on the trip. Error 464 saves the trip id and offers the pending payment; 899
     * logs the rider out; other codes show their error toast. The progress dialog is removed on
     * every path, including a reply that cannot be parsed.
     */
    private void handleCreateTripResponse(String response) {
        if (activity.appConfig.isSuccess(response)) {
            AppUtils.removeCustomProgressDialog();
            activity.startTripStatusPolling();
            if (!activity.cacheManager.getDestinationAddress().isEmpty())
                activity.apiManager.setDestinationAddress(activity.cacheManager
                        .getDestinationAddress());
        } else {
            try {
                JSONObject errorResponse = new JSONObject(response);
                if (errorResponse.getString("error_code").equals("464")) {
                    pendingTripId = errorResponse.getString("trip_id");
                    showPaymentPendingDialog();
                } else if (errorResponse.getString("error_code").equals("899")) {
                    activity.logoutUser();
                } else {
                    AppUtils.showErrorToast(errorResponse.getString("error_code"), activity);
                }
            } catch (JSONException e) {
                AppLog.handleException("MapFragment", e);
            }
        }
        AppUtils.removeCustomProgressDialog();
    }

    /**
     * Sends an immediate trip request (code 10) behind a progress dialog. With no destination,
     * empty strings go in the destination fields. Pickup coordinates are sent as numbers, and the
     * zone is the device's. The fixed price is apiManager's estimate when fixed-rate is chosen and
     * 0.0 otherwise. Surge is worked out at server time.
     */
    private void requestTrip(boolean hasDestination, boolean isFixedRate) {
        AppUtils.showCustomProgressDialog(activity,
                activity.getResources().getString(R.string.msg_waiting_for_request_trip), false, null);
        JSONObject jo = new JSONObject();
        try {
            if (hasDestination && activity.cacheManager.getDestinationLatLng() != null) {
                jo.accumulate("d_latitude",
                        activity.cacheManager.getDestinationLatLng().latitude);
                jo.accumulate("d_longitude",
                        activity.cacheManager.getDestinationLatLng().longitude);
                jo.accumulate("destination_address",
                        activity.cacheManager.getDestinationAddress());
            } else {
                jo.accumulate("destination_address", "");
                jo.accumulate("d_latitude", "");
                jo.accumulate("d_longitude", "");
            }

            jo.accumulate("user_id",
                    activity.preferences.getUserId());
            jo.accumulate("token",
                    activity.preferences.getSessionToken());
            jo.accumulate("latitude",
                    activity.cacheManager.getPickupLatLng().latitude);
            jo.accumulate("longitude",
                    activity.cacheManager.getPickupLatLng().longitude);
            jo.accumulate("source_address",
                    activity.cacheManager.getPickupAddress());
            jo.accumulate("timezone", AppUtils.getTimeZone());
            jo.accumulate("payment_mode", activity.apiManager.getPaymentMode());
            jo.accumulate("service_type_id", serviceTypeId);
            jo.accumulate("is_surge_hours", isSurgeHourAtServerTime(surgeStartTime, surgeEndTime, activity.apiManager.getServerTime()));
            jo.accumulate("is_fixed_fare", isFixedRate);
            jo.accumulate("fixed_price", (isFixedRate ? activity.apiManager.getEstimatedFare() : 0.0));
            jo.accumulate("accessibility", new JSONArray(accessibilityOptions));
            jo.accumulate("received_trip_from_gender", new JSONArray(receivedFromGenders));
            jo.accumulate("provider_language", new JSONArray(providerLanguages));
            new WebRequest(activity, "https://api.rideapp.example/createtrip", jo,
                    10,
                    this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }

    }

    /**
     * Refills the type and gateway lists from the reply. On success it selects the middle type,
     * for example index 2 of 5 or of 4 and index 0 of 1, and picks the default payment mode. A
     * parse failure shows the no-service layout. A true result from parseCityTypes is taken to
     * mean at least one type was added.
     */
    private void handleVehicleTypeResponse(String response) {
        vehicleModels.clear();
        paymentGateways.clear();
        if (activity.appConfig.parseCityTypes(response, vehicleModels)) {
            activity.appConfig.parseCityGateways(response, paymentGateways);
            setVehicleListVisible(true);
            int middlePosition = vehicleModels.size() / 2;
            vehicleModels.get(middlePosition).active = true;
            selectVehicleType(middlePosition);
            vehicleTypeAdapter.notifyDataSetChanged();
            selectDefaultPaymentMode();
        } else {
            setVehicleListVisible(false);
        }
    }

    /**
     * Like requestTrip but for a scheduled trip (code 29). start_time carries
     * scheduledDelayMillis, the gap from now, not a clock time. The pickup coordinates go as
     * strings and the zone is the server's. Surge is tested at the scheduled moment with
     * isSurgeHourFuture.
     */
    private void requestFutureTrip(boolean hasDestination, boolean isFixedRate) {
        AppUtils.showCustomProgressDialog(activity,
                activity.getResources().getString(R.string.msg_waiting_for_booking), false, null);
        JSONObject jo = new JSONObject();
        try {
            if (hasDestination && activity.cacheManager.getDestinationLatLng() != null) {
                jo.accumulate("d_latitude",
                        activity.cacheManager.getDestinationLatLng().latitude);
                jo.accumulate("d_longitude",
                        activity.cacheManager.getDestinationLatLng().longitude);
                jo.accumulate("destination_address",
                        activity.cacheManager.getDestinationAddress());
            } else {
                jo.accumulate("destination_address", "");
                jo.accumulate("d_latitude", "");
                jo.accumulate("d_longitude", "");
            }

            jo.accumulate("user_id",
                    activity.preferences.getUserId());
            jo.accumulate("token",
                    activity.preferences.getSessionToken());
            jo.accumulate("latitude",
                    String.valueOf(activity.cacheManager.getPickupLatLng().latitude));
            jo.accumulate("longitude",
                    String.valueOf(activity.cacheManager.getPickupLatLng().longitude));
            jo.accumulate("source_address",
                    activity.cacheManager.getPickupAddress());
            jo.accumulate("timezone", activity.apiManager.getTimeZone());
            jo.accumulate("payment_mode", activity.apiManager.getPaymentMode());
            jo.accumulate("service_type_id", serviceTypeId);
            jo.accumulate("start_time", scheduledDelayMillis);
            jo.accumulate("is_surge_hours", isSurgeHourFuture(surgeStartTime, surgeEndTime, scheduledDelayMillis));
            jo.accumulate("is_fixed_fare", isFixedRate);
            jo.accumulate("fixed_price", (isFixedRate ? activity.apiManager.getEstimatedFare() : 0.0));
            jo.accumulate("accessibility", new JSONArray(accessibilityOptions));
            jo.accumulate("received_trip_from_gender", new JSONArray(receivedFromGenders));
            jo.accumulate("provider_language", new JSONArray(providerLanguages));
            new WebRequest(activity, "https://api.rideapp.example/createfuturetrip", jo,
                    29,
                    this, "POST");
        } catch (Exception e) {
            AppLog.handleException("MapFragment", e);
        }

    }

    /**
     * Copies the tapped type's pricing, surge settings, currency and pin image into fields, resets
     * the fare label to "--" and refreshes what depends on the type. A fare request uses the
     * stored distance and duration only when a destination is set. An ETA refresh is queued when
     * the ride view is open, and providers are requested at once for the new type.
     */
    private void selectVehicleType(int position) {
        if (vehicleModels.size() > 0) {
            loadCarIcon(vehicleModels.get(position).getMapPinImageUrl());
            serviceTypeId = vehicleModels.get(position).getTypeId();
            vehicleName = vehicleModels.get(position).getTypeName();
            basePriceText = String.valueOf(vehicleModels.get(position).getBasePrice());
            seatCount = vehicleModels.get(position).getMaxSpace();
            priceForTimeText = String.valueOf(vehicleModels.get(position).getPriceForTotalTime());
            basePriceDistanceText = String.valueOf(vehicleModels.get(position).getBasePriceDistance());
            maxCapacity = String.valueOf(vehicleModels.get(position).getMaxSpace());
            defaultFareText = String.valueOf(vehicleModels.get(position).getMinimumFare());
            currencySymbol = vehicleModels.get(position).getCurrency();
            activity.apiManager.setCurrency(currencySymbol);
            minimumFare = vehicleModels.get(position).getMinimumFare();
            unitText = AppUtils.getDistanceUnit(activity, vehicleModels.get(position).getUnit());
            distanceRate = vehicleModels.get(position).getPricePerUnitDistance();
            vehicleImageUrl = vehicleModels.get(position).getTypeImageUrl();
            surgeStartTime = vehicleModels.get(position).getSurgeStartHour();
            surgeEndTime = vehicleModels.get(position).getSurgeEndHour();
            surgeEnabled = vehicleModels.get(position).isSurgeHours();
            surgeMultiplier = vehicleModels.get(position).getSurgeMultiplier();
            fareEstimateText.setText("--");
            if (!TextUtils.isEmpty(activity.cacheManager.getDestinationAddress())) {
                requestFareEstimate(distanceValue, durationValue, serviceTypeId);
            }
            if (addressLayout.getVisibility() == View.VISIBLE) {
                etaRefreshPending = true;
            }
            requestNearbyProviders(activity.cacheManager.getPickupLatLng());
        }
    }

    /**
     * Clears lastTripId whatever the outcome, so the next trip id reopens the waiting dialog. Both
     * branches close the driver dialog and the progress dialog; only success stops trip status
     * polling.
     */
    private void handleCancelTripResponse(String response) {
        try {
            lastTripId = "";
            JSONObject jResponse = new JSONObject(response);
            if (jResponse.getBoolean("success")) {
                activity.stopTripStatusPolling();
                activity.dismissDriverDetailDialog();
                AppUtils.removeCustomProgressDialog();
                AppUtils.showToast(jResponse.getString("message"), activity);
            } else {
                AppUtils.removeCustomProgressDialog();
                activity.dismissDriverDetailDialog();
                AppUtils.showErrorToast(jResponse.getString("error_code"), activity);
            }
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * 0 is card and 1 is cash, and both are stored in apiManager. Any other value shows the "pay
     * by" label without changing the stored mode, which is the label onRideNowClicked checks to
     * refuse a ride.
     */
    private void setPaymentMode(int mode) {
        if (mode == 0) {
            paymentTypeText.setText(getString(R.string.text_card));
            paymentIcon.setImageResource(R.drawable.card_icon);
            activity.apiManager.setPaymentMode(0);
        } else if (mode == 1) {
            paymentTypeText.setText(getString(R.string.text_cash));
            paymentIcon.setImageResource(R.drawable.cash_icon);
            activity.apiManager.setPaymentMode(1);
        } else {
            paymentTypeText.setText(getString(R.string.text_pay_by));
            paymentIcon.setImageResource(R.drawable.card_icon);
        }
    }

    /**
     * On a parsed status, 0 means the trip is still waiting: polling, the driver dialog and a
     * provider info request start. 1 switches to the trip screen. 2 restores saved locations if
     * pending, polls, and opens the waiting dialog once per trip id. Otherwise the tracking state
     * is cleared; 899 logs out and an unapproved account is reported to the activity.
     */
    private void handleTripStatusResponse(String response) {
        if (activity.appConfig.parseTripStatus(response)) {
            AppUtils.removeCustomProgressDialog();
            switch (activity.apiManager.getTripStatus()) {
                case 0:
                    activity.startTripStatusPolling();
                    activity.showDriverDetailDialog(this);
                    activity.getProviderInfo(this);
                    break;
                case 1:
                    activity.dismissDriverDetailDialog();
                    activity.showTripFragment();
                    break;
                case 2:
                    if (tripCheckPending) {
                        restoreSavedLocations();
                    }
                    activity.startTripStatusPolling();
                    onTripIdReceived(activity.preferences.getTripId());
                    break;
                default:
                    break;
            }
            return;
        }
        tripCheckPending = false;
        lastTripId = "";
        activity.dismissDriverDetailDialog();
        try {
            if (new JSONObject(response).getString("error_code").equals("899")) {
                activity.logoutUser();
                return;
            }
            if (activity.preferences.getIsApproved() == 0) {
                activity.onAdminUnapproved();
            }
        } catch (Exception e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * Opens a 24-hour time picker at now in the server zone. For today the start time is pushed
     * forward by the minimum lead minutes, and earlier choices are refused. Times on a later day
     * are accepted as picked.
     */
    private void showTimePicker(final int day) {
        calendar.clear();
        Date currentDate = new Date();
        calendar.setTimeZone(TimeZone.getTimeZone(activity.apiManager.getTimeZone()));
        calendar.setTime(currentDate);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        final int today = calendar.get(Calendar.DAY_OF_MONTH);
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }
        timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                AppLog.log("onTimeSet", "onTimeSetCalled");
                // for today, the chosen time must be at least the minimum lead time ahead
                if (day == today
                        && hourOfDay * 60 + minuteOfHour < hour * 60 + minute + activity.preferences.getMinScheduleMinutes()) {
                    AppUtils.showToast(activity.getResources()
                            .getString(R.string.msg_create_trip_for_onward_time), activity);
                    return;
                }
                onTimeSelected(view, hourOfDay, minuteOfHour);
            }
        }, hour, minute, true);
        // The calendar was just set to now, so this compares the chosen day with today's day of
        // month.
        if (day == calendar.get(Calendar.DAY_OF_MONTH)) {
            // Calendar is lenient, so minutes past 59 carry into the hour. 10:50 plus a 15-minute
            // lead sets minute 65, which reads back as 11:05. Near midnight the day rolls too:
            // 23:50 becomes 00:05 of the next day.
            calendar.set(Calendar.MINUTE, minute + activity.preferences.getMinScheduleMinutes());
            timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        } else {
            timePickerDialog.updateTime(hour, minute);
        }
        timePickerDialog.show();
    }

    private void onTripIdReceived(String tripId) {
        // The waiting dialog opens once per trip id. lastTripId is cleared on no-provider,
        // cancel and a failed status check, so the next id opens it again.
        if (!tripId.equals(lastTripId)) {
            activity.showDriverDetailDialog(this);
            lastTripId = tripId;
        }
    }

    /**
     * Shows the long-pressed type's name, description and a 200 × 200 image, with a fallback
     * drawable on load failure, in a full-width dialog. It cannot be cancelled, so only the OK
     * button closes it.
     */
    private void showVehicleTypeDetails(int position) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_type_descreption);
        MyFontTextView typeDescriptionText = (MyFontTextView) dialog.findViewById(R.id.tvTypeDescriptionDialog);
        MyFontTextView typeNameText = (MyFontTextView) dialog.findViewById(R.id.tvTypeNameDialog);
        ImageView typeImage = (ImageView) dialog.findViewById(R.id.ivTypeImageDialog);
        dialog.findViewById(R.id.imageButtonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        typeNameText.setText(vehicleModels.get(position).getTypeName());
        typeDescriptionText.setText(vehicleModels.get(position).getDescription());
        Glide.with(activity).load(vehicleModels.get(position).getTypeImageUrl()).dontAnimate().override(200, 200).error(R.drawable.ellipse).into(typeImage);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The type list and ride panel are shown together and the no-service message is shown as their
     * opposite.
     */
    private void setVehicleListVisible(boolean isVisible) {

        if (isVisible) {
            vehicleTypeList.setVisibility(View.VISIBLE);
            rideViewLayout.setVisibility(View.VISIBLE);
            noServiceLayout.setVisibility(View.GONE);
        } else {
            vehicleTypeList.setVisibility(View.GONE);
            rideViewLayout.setVisibility(View.GONE);
            noServiceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null parse result sends nothing. Otherwise the distance and duration are stored and passed
     * straight to the fare estimate for the selected type. The parsed origin and destination
     * addresses are kept in fields; destinationAddress is the one showFixedRateDialog checks for
     * immediate trips.
     */
    private void handleDistanceMatrixFare(String response) {
        HashMap<String, String> stringStringHashMap = activity.appConfig.parseDistanceMatrix
                (response);
        if (stringStringHashMap != null) {
            String distance = stringStringHashMap.get("distance");
            String duration = stringStringHashMap.get("duration");
            Double distanceInKm = Double.valueOf(distance);
            destinationAddress = stringStringHashMap.get("destination_addresses");
            originAddress = stringStringHashMap.get("origin_addresses");
            distanceValue = distanceInKm;
            // Time goes out in the unit the distance-matrix parser returned, not in minutes.
            // distanceValue and durationValue are kept so selectVehicleType can reuse them
            // when the type changes.
            durationValue = Double.valueOf(duration);
            requestFareEstimate(distanceInKm, durationValue, serviceTypeId);
        }
    }

    /**
     * Shows the nearest provider's travel time as whole minutes: the parsed duration divided by 60
     * and formatted with "##". The default half-even rounding turns 450 into 7.5 and then "8", and
     * 510 into 8.5 and then "8".
     */
    private void handleDriverEtaResponse(String response) {
        HashMap<String, String> stringStringHashMap = activity.appConfig.parseDistanceMatrix
                (response);
        if (stringStringHashMap != null) {
            String distance = stringStringHashMap.get("distance");
            String duration = stringStringHashMap.get("duration");
            Double durationInMinute = Double.valueOf(duration) / 60;
            Double distanceInKm = Double.valueOf(distance);
            destinationAddress = stringStringHashMap.get("destination_addresses");
            originAddress = stringStringHashMap.get("origin_addresses");
            DecimalFormat minuteFormat = new DecimalFormat("##");
            String etaMinutes = "" + minuteFormat.format(durationInMinute);
            etaText.setText(AppUtils.getEtaText(activity, "" + etaMinutes));
        }
    }

    /**
     * A parsed estimate copies the fare, base fare, surge flag and discount from apiManager and
     * shows the currency and fare on the label. Either way the progress dialog is removed.
     */
    private void handleFareEstimateResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            if (activity.appConfig.parseEstimate(response)) {
                AppUtils.removeCustomProgressDialog();
                estimatedFare = String.valueOf(activity.apiManager.getEstimatedFare());
                baseFare = activity.apiManager.getBaseFare();
                surgeFlag = activity.apiManager.getSurgeFlag();
                discountText = String.valueOf(activity.apiManager.getDiscount());
                fareEstimateText.setText(currencySymbol + " " + estimatedFare);
            } else {
                AppUtils.removeCustomProgressDialog();
            }
        }
    }

    /**
     * Ignored once the ride view is closed, so a late reply cannot draw on the idle map. With no
     * providers the map is cleared, the pins are redrawn without moving the camera and the ETA
     * shows 0. The ride-now button is disabled, but a scheduled ride stays enabled. Otherwise
     * every provider gets a rotated car marker and an ETA lookup may be sent.
     */
    private void handleNearbyProvidersResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            if (addressLayout.getVisibility() == View.GONE) {
                return;
            }
            try {
                JSONObject jResponse = new JSONObject(response);
                boolean isProviderFound = jResponse.optBoolean("success");
                if (!isProviderFound) {
                    googleMap.clear();
                    providerMarkers.clear();
                    if (getString(R.string.text_ride_now).equals(rideNowButton.getText().toString())) {
                        rideNowButton.setEnabled(false);
                        rideNowButton.setAlpha(.5f);
                    }
                    showTripMarkers(activity.cacheManager.getPickupLatLng(), activity.cacheManager.getDestinationLatLng(), true);
                    String eta = getString(R.string.text_eta) + " : " + 0 + " " +
                            getString(R.string.text_unit_min);
                    etaText.setText(eta);
                    return;
                }
                rideNowButton.setEnabled(true);
                rideNowButton.setAlpha(1);
                JSONArray providers = jResponse.getJSONArray("providers");
                // The first provider in the reply is the one used for the ETA. The location array
                // is read as latitude at index 0 and longitude at index 1.
                JSONArray providerLocation = providers.getJSONObject(0).getJSONArray("providerLocation");
                Double providerLatitude = providerLocation.getDouble(0);
                Double providerLongitude = providerLocation.getDouble(1);
                if (etaRefreshPending) {
                    fetchDistanceMatrix(activity.cacheManager.getPickupLatLng(), new LatLng(providerLatitude, providerLongitude), false);
                    etaRefreshPending = false;
                }
                // googleMap.clear() also removes the pickup and destination pins, so
                // showTripMarkers must run after it and before the car markers are added.
                googleMap.clear();
                providerMarkers.clear();
                showTripMarkers(activity.cacheManager.getPickupLatLng(), activity.cacheManager.getDestinationLatLng(), true);
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    JSONArray local = provider.getJSONArray("providerLocation");
                    Double latitude = local.getDouble(0);
                    Double longitude = local.getDouble(1);
                    LatLng providerPosition = new LatLng(latitude, longitude);
                    float rotation = (float) provider.optDouble("bearing");
                    Marker m = addProviderMarker(providerPosition, rotation);
                    providerMarkers.add(m);

                }
            } catch (JSONException e) {
                AppLog.handleException("MapFragment", e);
            }
        }
    }

    /**
     * Success closes the ride view, which also clears the destination, and shows the server's
     * message. Failure releases the ride guard; 464 saves the trip id and offers the pending
     * payment, and other codes show their error toast.
     */
    private void handleFutureTripResponse(String response) {
        if (!TextUtils.isEmpty(response)) {

            try {
                JSONObject jResponse = new JSONObject(response);
                if (jResponse.getBoolean("success")) {
                    AppUtils.removeCustomProgressDialog();
                    toggleRideView(false);
                    AppUtils.showToast(jResponse.getString("message"), activity);
                } else {
                    isRequestInProgress = false;
                    AppUtils.removeCustomProgressDialog();
                    if (jResponse.getString("error_code").equals("464")) {
                        pendingTripId = jResponse.getString("trip_id");
                        showPaymentPendingDialog();
                    } else {
                        AppUtils.showErrorToast(jResponse.getString("error_code"), activity);
                    }
                }
            } catch (JSONException e) {
                AppLog.handleException("MapFragment", e);
            }
        }
    }

    /**
     * Uses the saved home or work address as the destination and rebuilds the ride view. It
     * refuses while no pickup address has been resolved, since the trip would have no source
     * address.
     */
    private void useSavedAddress(boolean isHome) {
        if (TextUtils.isEmpty(activity.cacheManager.getPickupAddress())) {
            AppUtils.showToast(getString(R.string.message_cant_get_current_address), activity);
        } else {
            if (isHome) {
                activity.cacheManager.setDestinationShortAddress(activity.cacheManager.getHomeShortAddress());
                activity.cacheManager.setDestinationAddress(activity.cacheManager.getHomeAddress());
                activity.cacheManager
                        .setDestinationLatLng(new LatLng(activity.cacheManager
                                .getHomeLat(), activity.cacheManager
                                .getHomeLng()));
            } else {
                activity.cacheManager.setDestinationShortAddress(activity.cacheManager.getWorkShortAddress());
                activity.cacheManager.setDestinationAddress(activity.cacheManager.getWorkAddress());
                activity.cacheManager
                        .setDestinationLatLng(new LatLng(activity.cacheManager
                                .getWorkLat(), activity.cacheManager
                                .getWorkLng()));
            }
            refreshMapState();
        }

    }

    /**
     * Updates the driver dialog's name and photo only when it is open and the reply parses.
     */
    private void handleProviderInfoResponse(String response) {
        if (activity.appConfig.parseProviderInfo(response)) {
            if (activity.driverDetailDialog != null) {
                activity.driverDetailDialog.updateDriver(activity.apiManager.getProviderFirstName(), activity.apiManager.getProviderLastName()
                        , activity.apiManager.getProviderProfileImage());
            }
        }
    }

    /**
     * Offers a fixed fare before booking. Accepting needs a destination and a positive estimate
     * and base fare, then books with the fixed price. Declining books at the normal fare.
     * Immediate trips decide hasDestination from the destinationAddress field; scheduled trips
     * decide it from cacheManager.
     */
    private void showFixedRateDialog(final boolean isFutureTrip) {
        if (fixedRateDialog != null && fixedRateDialog.isShowing()) {
            return;
        }
        // The ride guard is released because the booking now waits on this dialog's buttons.
        isRequestInProgress = false;
        fixedRateDialog = new ConfirmDialog(activity,
                activity.getResources().getString(R.string.text_fixed_rate_available),
                activity.getResources().getString(R.string.msg_fixed_rate),
                activity.getResources().getString(R.string.text_yes),
                activity.getResources().getString(R.string.text_no)) {
            @Override
            public void onPositiveClick() {
                dismiss();
                if (!TextUtils.isEmpty(activity.cacheManager
                        .getDestinationAddress())) {
                    if (activity.apiManager.getEstimatedFare() > 0 && activity.apiManager
                            .getBaseFare() > 0) {
                        if (isFutureTrip) {
                            requestFutureTrip(!TextUtils.isEmpty(activity.cacheManager
                                    .getDestinationAddress()), true);
                        } else {
                            requestTrip(!TextUtils.isEmpty(destinationAddress), true);
                        }
                    } else {
                        AppUtils.showToast(getResources().getString(R.string
                                .msg_eta_not_available), activity);
                    }
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_add_destination_first), activity);
                }
            }

            @Override
            public void onNegativeClick() {
                dismiss();
                if (isFutureTrip) {
                    requestFutureTrip(!TextUtils.isEmpty(activity.cacheManager
                            .getDestinationAddress()), false);
                } else {
                    requestTrip(!TextUtils.isEmpty(destinationAddress), false);
                }
                activity.dismissDriverDetailDialog();
            }
        };
        fixedRateDialog.show();
    }

    /**
     * Loads the type's map pin with Glide 3, sized from integer resources and cached on disk, into
     * carImage for provider markers. Both listener methods return true, which tells Glide the
     * result is handled, so carIcon keeps the driver_car placeholder. A failed load uses that same
     * drawable as the marker bitmap.
     */
    private void loadCarIcon(final String carUrl) {
        Glide.with(activity.getApplicationContext()).load(carUrl).asBitmap().override(activity.getResources().getInteger(R.integer
                .map_car_width), activity.getResources().getInteger(R.integer.map_car_height
        )).placeholder(R.drawable.driver_car).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache,
                             boolean isFirstResource) {
                carImage = BitmapDescriptorFactory.fromBitmap(resource);
                return true;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target,
                             boolean isFirstResource) {
                carImage = BitmapDescriptorFactory.fromBitmap(AppUtils.getBitmapFromResource(activity,
                        R.drawable.driver_car));
                return true;
            }
        }).into(carIcon);
    }

    /**
     * The scheduled label combines the schedule caption and the chosen date and time, and
     * re-enables the button. Because onRideNowClicked compares the label with the ride-now text,
     * this switch alone moves later taps to the scheduled flow. Switching back changes only the
     * text, not the enabled state.
     */
    private void updateRideButton(boolean isScheduled) {
        if (isScheduled) {
            rideNowButton.setText(getString(R.string.text_schedule_ride) + "\n"
                    + scheduledTimeText);
            rideNowButton.setEnabled(true);
            rideNowButton.setAlpha(1);
        } else {
            rideNowButton.setText(getString(R.string.text_ride_now));
        }
    }

    /**
     * Stores both the full pickup address and its short form, which updatePickupDestinationText
     * shows.
     */
    private void setPickupAddress(String address) {
        activity.cacheManager.setPickupAddress(address);
        activity.cacheManager.setPickupDisplay(AppUtils.getShortAddress(address));
    }

    /**
     * Success removes the progress dialog and confirms the payment. Failure shows the pending
     * payment dialog again, so the rider can retry.
     */
    private void handlePayPendingResponse(String response) {
        try {
            JSONObject jResponse = new JSONObject(response);
            if (jResponse.getBoolean("success")) {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showToast(getResources().getString(R.string.text_success_paid_pending_payment), activity);
            } else {
                showPaymentPendingDialog();
                AppUtils.removeCustomProgressDialog();
            }
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * Each shortcut scales in only when its address goes from empty to set. An address that
     * becomes empty hides the shortcut and re-arms the animation, and a failed parse leaves both
     * as they are.
     */
    private void handleHomeAddressResponse(String response) {

        if (activity.appConfig.parseSavedAddresses(response)) {
            if (!TextUtils.isEmpty(activity.cacheManager.getHomeAddress())) {
                if (homeAddressEmpty) {
                    animateScaleIn(homeAddressLayout);
                    homeAddressEmpty = false;
                }
            } else {
                homeAddressLayout.setVisibility(View.GONE);
                homeAddressEmpty = true;
            }
            if (!TextUtils.isEmpty(activity.cacheManager.getWorkAddress())) {
                if (workAddressEmpty) {
                    animateScaleIn(workAddressLayout);
                    workAddressEmpty = false;
                }
            } else {
                workAddressLayout.setVisibility(View.GONE);
                workAddressEmpty = true;
            }
        }

    }

    /**
     * Parses the reply with Gson. On success the language list is replaced and the filter list
     * refreshed; on failure an error toast shows the server's code. The language section of the
     * filter panel is shown only when at least one language is known.
     */
    private void handleLanguagesResponse(String response) {
        ServiceTypeResponse serviceTypeResponse =
                new Gson().fromJson(response, new TypeToken<ServiceTypeResponse>() {
                }.getType());
        if (serviceTypeResponse.isSuccess()) {
            activity.apiManager.setLanguages((ArrayList) serviceTypeResponse.getData());
            languageAdapter.notifyDataSetChanged();
        } else {
            AppUtils.showErrorToast("" + serviceTypeResponse.getErrorCode(), activity);
        }
        selectLanguageLayout.setVisibility(activity.apiManager
                .getLanguages().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Click callbacks for the vehicle list, fired by RecyclerTouchListener with the adapter
     * position of the touched child.
     */
    private interface VehicleItemListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

}
