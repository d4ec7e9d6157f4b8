/*
 * Lets the user choose a pickup and a destination in three ways: typing into two
 * place-autocomplete fields, tapping a saved home or work address, or dragging the map under a
 * fixed pin. Autocomplete picks are written to cacheManager at once, and their coordinates then
 * come from a Geocoding web request whose reply arrives in onResponse. Map positions are
 * reverse-geocoded on a background AsyncTask and kept in pending fields until the confirm button
 * copies them into cacheManager. destinationMode decides which of the two addresses the pin edits,
 * and mapDragging stops lookups while a finger is still moving. Several paths end by setting
 * result 1 and closing through onBackPressed once both addresses are present.
 */
package com.jalnoria.eber;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnoria.eber.adapter.PlaceAutoCompleteAdapter;
import com.jalnoria.eber.components.CustomEventMapView;
import com.jalnoria.eber.components.FavAddressDialog;
import com.jalnoria.eber.components.MyFontAutocompleteView;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LocationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ondemandbay.brinew.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The activity receives LocationHelper callbacks and the map from getMapAsync. onConnected and
 * onMapReady may arrive in either order, so moveToCurrentLocation, which needs results from both,
 * is called from each of them.
 */
public class DestinationSelectionActivity extends BaseActivity implements LocationHelper.LocationCallbacks, OnMapReadyCallback {
    @Override
    protected boolean isValid() {
        return false;
    }

    /**
     * The field is static, so every instance of the activity shares the drag state. ACTION_MOVE on
     * the drag frame sets it, and both ACTION_UP and the end of each camera-idle callback clear
     * it.
     */
    private static boolean mapDragging = false;
    private LinearLayout mainLayout;
    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    private MyFontAutocompleteView pickupInput;
    private MyFontAutocompleteView destinationInput;
    private ImageView clearPickupButton;
    private ImageView clearDestinationButton;
    private ImageView currentLocationButton;
    private FrameLayout dragLocationFrame;
    private LinearLayout setLocationLayout;
    private LinearLayout destinationLaterLayout;
    private MyFontTextView pickupAddressView;
    private MyFontTextView destinationAddressView;
    private ImageView pinImage;
    private MyFontButton confirmButton;
    private PlaceAutoCompleteAdapter placesAdapter;
    private LocationHelper locationHelper;
    private Location lastLocation;
    private CameraPosition cameraPosition;
    /**
     * True only while the startup lookup of the default location is in flight. When set,
     * AddressGeocodeTask saves its result straight into cacheManager instead of staging it.
     */
    private boolean useCurrentAddress;
    private LatLng pickupLatLng;
    private LatLng destinationLatLng;
    private FavAddressDialog addressDialog;
    private LinearLayout homeLayout;
    private LinearLayout workLayout;
    private MyFontTextView homeAddressView;
    private MyFontTextView workAddressView;
    private String countryName;
    private String areaName;
    private String cityName;
    /**
     * Chooses which address the map pin edits: true for the destination, false for the pickup.
     * When toggleAddressPin is asked for the mode that is already active, it leaves the map
     * instead of switching.
     */
    private boolean destinationMode;
    /**
     * Pickup and destination lookups share request code 54, so this flag is set just before a
     * pickup suggestion is geocoded. handleGeocodeResponse reads it and clears it to know which
     * address the reply belongs to.
     */
    private boolean pickupSelected = false;
    /**
     * Holds an address found by moving the map until confirmAddresses copies it into cacheManager.
     * An empty string means nothing is staged.
     */
    private String pendingDestinationAddress = "";
    private String pendingPickupAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_selection);
        initToolbar();
        setToolbarTitle(getResources().getString(R.string.text_set_location));

        // The helper is created here so that onStart can connect it. onConnected later builds the
        // autocomplete adapter from the helper's client.
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallbacks(this);
        findViews();
        // MapView needs the activity's lifecycle calls forwarded to it, and onCreate must come
        // before getMapAsync. The matching onResume, onPause, onSaveInstanceState and onDestroy
        // calls are forwarded in the methods below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        setupDragListener();
        // This must run after findViews because it writes into the views. It may also start a
        // background reverse geocode when no pickup is cached.
        populateAddresses();
        showKeyboard();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TranslateAnimation takes pixel offsets, so the main panel starts 1000 px below its place
        // and slides up over 600 ms. With fillAfter false, no transform is left once the animation
        // ends.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, 1000, 0);
        slideUp.setDuration(600);
        slideUp.setFillAfter(false);
        mainLayout.setAnimation(slideUp);
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps location use to the time the screen is
        // visible. The rest of the setup continues in onConnected.
        locationHelper.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationHelper.disconnect();
    }

    private void findViews() {
        mainLayout = (LinearLayout) findViewById(R.id.llMain);
        mapView = (CustomEventMapView) findViewById(R.id.destinationMapView);
        destinationInput = (MyFontAutocompleteView) findViewById(R.id.acDestinationLocation);
        pickupInput = (MyFontAutocompleteView) findViewById(R.id.acPickupLocation);
        clearPickupButton = (ImageView) findViewById(R.id.ivClearPickUpTextMap);
        clearDestinationButton = (ImageView) findViewById(R.id.ivClearTextDestMap);
        currentLocationButton = (ImageView) findViewById(R.id.ivCurrentLocation);
        dragLocationFrame = (FrameLayout) findViewById(R.id.frameDragLocation);
        setLocationLayout = (LinearLayout) findViewById(R.id.llSetLocation);
        destinationLaterLayout = (LinearLayout) findViewById(R.id.llDestinationLater);
        pickupAddressView = (MyFontTextView) findViewById(R.id.tvPickupAddress);
        destinationAddressView = (MyFontTextView) findViewById(R.id.tvDestinationAddress);
        pinImage = (ImageView) findViewById(R.id.ivDragPin);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmAddress);
        homeLayout = (LinearLayout) findViewById(R.id.llHome);
        workLayout = (LinearLayout) findViewById(R.id.llWork);
        homeAddressView = (MyFontTextView) findViewById(R.id.tvHomeAddress);
        workAddressView = (MyFontTextView) findViewById(R.id.tvWorkAddress);

        // The activity itself is the listener for all of these views, and onClick dispatches on
        // the view id.
        clearPickupButton.setOnClickListener(this);
        clearDestinationButton.setOnClickListener(this);
        currentLocationButton.setOnClickListener(this);
        setLocationLayout.setOnClickListener(this);
        destinationLaterLayout.setOnClickListener(this);
        pickupAddressView.setOnClickListener(this);
        destinationAddressView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        workLayout.setOnClickListener(this);
    }

    private void populateAddresses() {
        // The text comes from cacheManager, so returning to this screen shows the last saved short
        // forms of the pickup and destination.
        pickupInput.setText(cacheManager.getPickupDisplay());
        pickupAddressView.setText(cacheManager.getPickupDisplay());

        destinationAddressView.setText(cacheManager.getDestinationShortAddress());
        destinationInput.setText(cacheManager.getDestinationShortAddress());
        if (!TextUtils.isEmpty(cacheManager.getDestinationShortAddress())) {
            clearDestinationButton.setVisibility(View.VISIBLE);
        }

        // With no cached pickup, the default LatLng is reverse-geocoded to give a starting pickup.
        // useCurrentAddress tells AddressGeocodeTask to save that result directly rather than
        // stage it. A new single-thread executor is made just for this one task.
        if (TextUtils.isEmpty(pickupInput.getText().toString())) {
            useCurrentAddress = true;
            new AddressGeocodeTask().executeOnExecutor(Executors.newSingleThreadExecutor(),
                    new LatLng[]{cacheManager.getDefaultLatLng()});
        }

        // The home and work labels keep their layout placeholder text until an address is stored.
        // onClick compares the label against that placeholder to decide between asking for an
        // address and using the saved one.
        if (!TextUtils.isEmpty(cacheManager.getHomeAddress())) {
            homeAddressView.setText(cacheManager.getHomeShortAddress());
        }
        if (!TextUtils.isEmpty(cacheManager.getWorkAddress())) {
            workAddressView.setText(cacheManager.getWorkShortAddress());
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // This runs once the location client connects. The adapter is built here because it needs
        // the connected googleApiClient, and it starts filtered to the cached city and country.
        locationHelper.startLocationUpdates();
        lastLocation = locationHelper.getLastLocation();
        placesAdapter = new PlaceAutoCompleteAdapter(
                this, locationHelper.googleApiClient, null, null,
                cacheManager.getCity(), cacheManager.getCountry());

        // Both inputs share one adapter, so a later setPlaceFilter call in saveLocationDetails
        // narrows the suggestions for both fields.
        setupPickupInput();
        setupDestinationInput();
        moveToCurrentLocation();
    }

    private void setupPickupInput() {
        pickupInput.setAdapter(placesAdapter);

        pickupInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A picked suggestion is saved as the pickup text at once, but its coordinates
                // come later from the Geocoding API. pickupSelected marks the coming reply as a
                // pickup. The progress dialog stays up until onResponse or handleGeocodeResponse
                // removes it.
                hideKeyboard();
                setPickupAddress(pickupInput.getText().toString());
                pickupSelected = true;
                AppUtils.showCustomProgressDialog(DestinationSelectionActivity.this, "", false, null);
                requestGeocode(AppUtils.encodeAddress(pickupInput.getText().toString()));
            }
        });

        pickupInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon follows the field: it is shown for any text and becomes
                // INVISIBLE, still taking its space, when the field is empty.
                clearPickupButton.setVisibility(s.length() != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void setupDestinationInput() {
        destinationInput.setAdapter(placesAdapter);

        destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Unlike the pickup path, this leaves pickupSelected false, so
                // handleGeocodeResponse treats the reply as the destination. The address text is
                // written to cacheManager before any coordinates exist.
                hideKeyboard();
                AppUtils.showCustomProgressDialog(DestinationSelectionActivity.this, "", false, null);
                setDestinationAddress(destinationInput.getText().toString());
                requestGeocode(AppUtils.encodeAddress(destinationInput.getText().toString()));
            }
        });

        destinationInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearDestinationButton.setVisibility(s.length() != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Whether this runs before or after onConnected, the moveToCurrentLocation call below only
        // moves the camera once a last location is also known.
        this.googleMap = googleMap;
        AppLog.log("MapFragment", "GoogleMapReady");
        setupMap();
        this.googleMap.clear();
        moveToCurrentLocation();
    }

    private void setupMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Returning true consumes marker taps, so the map skips its default behaviour of centring
        // on the marker and opening its info window.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean consume = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return consume;
            }
        });

        // Reverse-geocodes the map centre for the pin being placed, unless the user is still dragging
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (!mapDragging) {
                    // In destination mode the map centre becomes destinationLatLng and
                    // DestinationReverseGeocodeTask fills pendingDestinationAddress. Otherwise it
                    // becomes pickupLatLng and AddressGeocodeTask stages a pickup address. Neither
                    // goes into cacheManager until confirmAddresses runs.
                    if (destinationMode) {
                        destinationLatLng = googleMap.getCameraPosition().target;
                        new DestinationReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new LatLng[]{destinationLatLng});
                    } else {
                        pickupLatLng = googleMap.getCameraPosition().target;
                        AppLog.log("pickUpLatLng", pickupLatLng + "");
                        new AddressGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new LatLng[]{pickupLatLng});
                    }
                }
                // The flag is cleared after every idle event. An idle that arrives while dragging
                // was still flagged skips its lookup, and the next idle performs it.
                setMapDragging(false);
            }
        });
    }

    private void showKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(destinationInput.getWindowToken(), 0);
    }

    /**
     * This is called from both onConnected and onMapReady. It does nothing until a last known
     * location and the map both exist.
     */
    private void moveToCurrentLocation() {
        if (lastLocation != null && googleMap != null) {
            // Zoom 17 matches the zoom that moveCamera uses.
            LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng)
                    .zoom(17)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onResponse(String result, int requestCode) {
        // An empty response only hides the progress dialog.
        if (TextUtils.isEmpty(result)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }
        // Only code 54, the address geocode sent by requestGeocode, is handled; replies with any
        // other code are ignored.
        switch (requestCode) {
            case 54:
                AppLog.log("GEOCODE_API_FOR_DESTINATION", result);
                handleGeocodeResponse(result);
                break;
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isGpsOn) {
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    public void applyStatusBarColor(int colorStatusBar) {

    }

    @Override
    public void adminApproved() {
        onAdminApproved();
    }


    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivClearPickUpTextMap:
                // Clearing the text fires the TextWatcher, which hides the clear icon. Focus then
                // goes back to the field for retyping.
                pickupInput.getText().clear();
                pickupInput.requestFocus();
                break;
            case R.id.ivClearTextDestMap:
                destinationInput.getText().clear();
                destinationInput.requestFocus();
                break;
            case R.id.ivCurrentLocation:
                moveToCurrentLocation();
                break;
            case R.id.llSetLocation:
                // Opens the map overlay; showMapSelection picks the pin from which field has
                // focus.
                showMapSelection(true);
                break;
            case R.id.llDestinationLater:
                // The destination may be skipped once any pickup address or pickup coordinate is
                // cached. In that case the destination is wiped from cacheManager before the
                // screen closes with result 1.
                if (!TextUtils.isEmpty(cacheManager.getPickupAddress()) ||
                        cacheManager.getPickupLatLng() != null) {
                    cacheManager.clearDestination();
                    finishWithResult(1);
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_select_pic_up_add), this);
                }
                break;
            case R.id.tvPickupAddress:
                toggleAddressPin(false);
                break;
            case R.id.tvDestinationAddress:
                toggleAddressPin(true);
                break;
            case R.id.btnConfirmAddress:
                confirmAddresses();
                break;
            case R.id.llWork:
                // If the label still shows its placeholder, no work address is saved, so a dialog
                // asks for one. Otherwise the saved address fills whichever field is active.
                if (workAddressView.getText().toString().equals(getString(R.string.text_add_work))) {
                    openAddressDialog(false);
                } else {
                    selectSavedAddress(false);
                }
                break;
            case R.id.llHome:
                if (homeAddressView.getText().toString().equals(getString(R.string.text_add_home))) {
                    openAddressDialog(true);
                } else {
                    selectSavedAddress(true);
                }
                break;
        }

    }

    @Override
    public void onNavigationClick() {
        hideKeyboard();
        onBackPressed();
    }

    private void confirmAddresses() {
        // A pickup staged by moving the map is committed together with pickupLatLng and the place
        // names that applyGeocodedAddress gathered. saveLocationDetails also re-filters the
        // autocomplete adapter to the new city.
        if (!TextUtils.isEmpty(pendingPickupAddress)) {
            setPickupAddress(pendingPickupAddress);
            cacheManager.setPickupLatLng(pickupLatLng);
            saveLocationDetails(cityName, countryName, areaName);
            pendingPickupAddress = "";
        }

        // A staged destination is committed with the destinationLatLng from the last camera idle
        // or geocode reply, and the staging field is then emptied.
        if (!TextUtils.isEmpty(pendingDestinationAddress)) {
            setDestinationAddress(pendingDestinationAddress);
            cacheManager.setDestinationLatLng(destinationLatLng);
            pendingDestinationAddress = "";
        }
        // The checks read cacheManager, not the staged fields, so a suggestion or saved address
        // picked earlier also counts.
        boolean hasPickup = !TextUtils.isEmpty(cacheManager.getPickupAddress()) &&
                cacheManager.getPickupLatLng() != null;
        boolean hasDestination = !TextUtils.isEmpty(cacheManager.getDestinationAddress()) &&
                cacheManager.getDestinationLatLng() != null;
        if (hasPickup && hasDestination) {
            finishWithResult(1);
        } else if (TextUtils.isEmpty(cacheManager.getPickupAddress()) &&
                cacheManager.getPickupLatLng() == null) {
            AppUtils.showToast(getResources()
                    .getString(R.string.msg_plz_select_pic_up_add), this);
        }
        // The map overlay is closed in every case, so after a toast the user is back on the
        // address list.
        showMapSelection(false);
    }

    private void dismissAddressDialog() {
        // The dialog is dismissed only while it is showing, and the reference is then dropped so
        // that the next open builds a fresh one.
        if (addressDialog != null && addressDialog.isShowing()) {
            addressDialog.dismiss();
            addressDialog = null;
        }
    }

    /**
     * Reverse-geocodes one LatLng for the pickup side. It runs both for the startup default
     * location and for camera idles in pickup mode, and useCurrentAddress decides how the result
     * is used.
     */
    private class AddressGeocodeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeLocation((LatLng[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showGeocodedAddress((Address) result);
        }

        protected Address geocodeLocation(LatLng... params) {
            // The Geocoder is asked for US English results, and at most one match is requested. An
            // exception or an empty list gives null, and showGeocodedAddress then does nothing.
            Geocoder geocoder = new Geocoder(getBaseContext(), new Locale("en", "US"));
            LatLng target = params[0];
            try {
                List<Address> addressList = geocoder.getFromLocation(
                        target.latitude, target.longitude, 1);
                if (addressList != null && !addressList.isEmpty()) {
                    return addressList.get(0);
                }
            } catch (Exception ex) {
                AppLog.handleException("MapFragment", ex);
            }
            return null;
        }


        protected void showGeocodedAddress(Address address) {
            super.onPostExecute(address);
            StringBuilder addressText = new StringBuilder();
            if (address != null) {
                AppLog.log("ADDRESS", address.toString());
                String line = "";
                if (address.getMaxAddressLineIndex() > 0) {
                    int maxLines = address.getMaxAddressLineIndex();
                    for (int index = 0; index <= maxLines; index++) {
                        addressText.append(address.getAddressLine(index));
                        addressText.append(",").append("\n");
                    }
                    addressText.append(address.getCountryName());
                } else {
                    line = address.getAddressLine(0);
                    addressText.append(line);
                }
                String fullAddress = addressText.toString()
                        .replace(",null", "")
                        .replace("null", "")
                        .replace("Unnamed", "");
                if (!TextUtils.isEmpty(fullAddress)) {
                    // The startup lookup saves the pickup directly, showing the short form in the
                    // input. It does not gather city or country, and it is used only once.
                    if (useCurrentAddress) {
                        pickupInput.setText(AppUtils.getShortAddress(fullAddress));
                        setPickupAddress(fullAddress);
                        useCurrentAddress = false;
                    } else {
                        // A map-picked pickup is staged and shown, and its place names are
                        // captured for confirmAddresses. Nothing is written to cacheManager yet.
                        pendingPickupAddress = fullAddress;
                        pickupAddressView.setText(pendingPickupAddress);
                        applyGeocodedAddress(address);
                    }
                }
            }
        }
    }

    private void applyGeocodedAddress(Address address) {
        if (address != null) {
            AppLog.log("VALID_ADDRESS", address.toString());
            // Gathers the place names that confirmAddresses stores. The city falls back from
            // locality to sub-admin area, then to admin area, then to the country; for example, an
            // address with no locality but sub-admin area "X" gets city "X". The area uses the
            // sub-admin area, or else the admin area.
            areaName = address.getSubAdminArea();
            countryName = address.getCountryName();
            cityName = address.getLocality() != null ? address.getLocality() :
                    address.getSubAdminArea() != null ? address.getSubAdminArea() :
                            address.getAdminArea() != null ? address.getAdminArea() : countryName;
            if (areaName == null) {
                areaName = address.getAdminArea();
            }
            AppLog.log("MapFragment", "countryName= " + countryName);
            AppLog.log("MapFragment", "cityName= " + cityName);
        }
    }

    private void moveCamera(LatLng latLng) {
        cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(17)
                .build();
        // Before the map arrives there is no camera; onMapReady then moves it.
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * This updates the store and also narrows the autocomplete adapter, once it exists, to the new
     * city and country. An adapter made later in onConnected reads them from the store.
     */
    private void saveLocationDetails(String cityName, String countryName, String areaName) {
        AppLog.log("COUNTRY", countryName);
        cacheManager.setCity(cityName);
        cacheManager.setCountry(countryName);
        cacheManager.setSubAdminCity(areaName);
        if (placesAdapter != null) {
            placesAdapter.setPlaceFilter(cityName, countryName);
        }
    }

    private void setPickupAddress(String address) {
        // Stores the full address and its short form. The label shows the short form while the
        // input receives the full text.
        cacheManager.setPickupAddress(address);
        cacheManager.setPickupDisplay(AppUtils.getShortAddress(address));
        pickupAddressView.setText(cacheManager.getPickupDisplay());
        pickupInput.setFocusable(false);
        pickupInput.setFocusableInTouchMode(false);
        // setText with filter false, available from API 17, changes the text without running the
        // autocomplete filter, so this programmatic change does not reopen the suggestion list.
        // Older versions fall back to the plain setText call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            pickupInput.setText(address, false);
        } else {
            pickupInput.setText(address);
        }
        pickupInput.setFocusable(true);
        pickupInput.setFocusableInTouchMode(true);
    }

    private void setDestinationAddress(String address) {
        cacheManager.setDestinationAddress(address);
        cacheManager.setDestinationShortAddress(AppUtils.getShortAddress(address));
        destinationAddressView.setText(cacheManager.getDestinationShortAddress());
        destinationInput.setFocusable(false);
        destinationInput.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destinationInput.setText(address, false);
        } else {
            destinationInput.setText(address);
        }
        destinationInput.setFocusable(true);
        destinationInput.setFocusableInTouchMode(true);
    }

    /**
     * Reverse-geocodes the map centre in destination mode. Only IOException is caught here, and
     * that case, like an empty result list, gives null.
     */
    private class DestinationReverseGeocodeTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return reverseGeocode((LatLng[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showReverseAddress((Address) result);
        }

        protected Address reverseGeocode(LatLng... params) {
            Geocoder geocoder = new Geocoder(getBaseContext(), new Locale("en", "US"));
            LatLng target = params[0];
            try {
                List<Address> addressList = geocoder.getFromLocation(
                        target.latitude, target.longitude, 1);
                if (addressList != null && addressList.size() > 0) {
                    return addressList.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException("MapFragment", e);
            }
            return null;
        }


        protected void showReverseAddress(Address address) {
            super.onPostExecute(address);
            StringBuilder addressText = new StringBuilder();
            if (address != null) {
                AppLog.log("ADDRESS", address.toString());
                String line = "";
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressText.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    addressText.append(address.getCountryName());
                } else {
                    line = address.getAddressLine(0);
                    addressText.append(line);
                }

                String fullAddress = addressText.toString().replace(",null", "")
                        .replace("null", "")
                        .replace("Unnamed", "");
                // An empty formatted result clears any staged destination, so a later confirm will
                // not commit older text.
                if (!TextUtils.isEmpty(fullAddress)) {
                    pendingDestinationAddress = fullAddress;
                    destinationAddressView.setText(fullAddress);
                } else {
                    pendingDestinationAddress = "";
                }
            }
        }
    }

    /**
     * The caller passes an already encoded address. Responses come back through onResponse
     * with request code 54.
     */
    private void requestGeocode(String address) {
        // Builds a Google Geocoding API request from the encoded address and the server key kept
        // in preferences.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address=" + address + "&key="
                + preferences.getGoogleServerKey();
        new WebRequest(this, url, null,
                54, this,
                "GET");
    }

    /**
     * setResult runs before onBackPressed so that the caller receives the code when the activity
     * finishes. The fade transition from onBackPressed applies here too.
     */
    private void finishWithResult(int resultCode) {
        hideKeyboard();
        setResult(resultCode);
        onBackPressed();
    }

    private void handleGeocodeResponse(String result) {
        AppUtils.removeCustomProgressDialog();
        // The lat and lng entries of the parsed map are read as strings and parsed into doubles. A
        // null map leaves only the removal of the progress dialog.
        HashMap<String, String> mapLocation = appConfig.parseAddressComponents(result);
        if (mapLocation != null) {
            LatLng geocodedLatLng = new LatLng(Double.parseDouble(mapLocation.get("lat")
                    .toString()), Double.parseDouble(mapLocation.get("lng").toString()));
            AppLog.log("AUTO_DESTINATION", "" + geocodedLatLng);
            String message = "";
            if (geocodedLatLng != null) {
                // In the pickup branch, the coordinates go straight into cacheManager together
                // with locality, country and first-level admin area. The second-level area is used
                // when the first is empty.
                if (pickupSelected) {
                    pickupSelected = false;
                    cacheManager.setPickupLatLng(geocodedLatLng);
                    String locality = String.valueOf(mapLocation.get("locality"));
                    String countryName = String.valueOf(mapLocation.get("country"));
                    String administrativeArea = String.valueOf(mapLocation.get("administrative_area_level_1"));
                    if (TextUtils.isEmpty(administrativeArea)) {
                        administrativeArea = String.valueOf(mapLocation.get("administrative_area_level_2"));
                    }
                    saveLocationDetails(locality, countryName, administrativeArea);
                    // The screen closes only if the destination field has text and the
                    // destinationLatLng field, not the cached value, is set.
                    if (!TextUtils.isEmpty(destinationInput.getText().toString().trim()) &&
                            this.destinationLatLng != null) {
                        finishWithResult(1);
                    }
                } else {
                    AppLog.log("MapFragment", "dest=" + geocodedLatLng.latitude + "," + geocodedLatLng.longitude);
                    // The destination text was already saved by the item click, so only the
                    // coordinates are stored here. pendingDestinationAddress is also set, so a
                    // later confirm saves the same text again.
                    this.destinationLatLng = geocodedLatLng;
                    cacheManager.setDestinationLatLng(geocodedLatLng);
                    pendingDestinationAddress = destinationInput.getText().toString();
                    // The screen closes if the pickup field has text and pickup coordinates are
                    // cached; otherwise a toast asks for a pickup.
                    if (!TextUtils.isEmpty(pickupInput.getText().toString().trim()) &&
                            cacheManager.getPickupLatLng() != null) {
                        finishWithResult(1);
                    } else {
                        message = getResources().getString(R.string.msg_plz_select_pic_up_add);
                    }
                }
            } else {
                message = "Can't get location please drag pin to particular location.";
            }
            if (!TextUtils.isEmpty(message)) {
                AppUtils.showToast(message, this);
            }
        }
    }

    public void setupDragListener() {
        // Touches on the overlay frame update the drag flag. Returning true consumes every event
        // that reaches this frame.
        dragLocationFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        setMapDragging(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setMapDragging(true);
                        break;
                }
                return true;
            }
        });
    }

    private static void setMapDragging(boolean dragging) {
        mapDragging = dragging;
    }

    private void showMapSelection(boolean open) {
        if (open) {
            hideKeyboard();
            // When the pickup field has focus, destinationMode is first forced true so that
            // toggleAddressPin(false) switches to pickup mode instead of taking its early return.
            if (pickupInput.hasFocus()) {
                destinationMode = true;
                toggleAddressPin(false);
            } else {
                toggleAddressPin(true);
            }
            // The address list is hidden and the drag frame shown; closing reverses both.
            mainLayout.setVisibility(View.GONE);
            dragLocationFrame.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            dragLocationFrame.setVisibility(View.GONE);
        }
    }

    private void selectSavedAddress(boolean isHome) {
        if (isHome) {
            // The saved address goes to the pickup unless the destination field has focus, and its
            // coordinates are written to cacheManager alongside it.
            if (!destinationInput.hasFocus()) {
                cacheManager.setPickupLatLng(new LatLng(cacheManager.getHomeLat(),
                        cacheManager.getHomeLng()));
                setPickupAddress(cacheManager.getHomeAddress());
            } else {
                cacheManager.setDestinationLatLng(new LatLng(cacheManager.getHomeLat(),
                        cacheManager.getHomeLng()));
                setDestinationAddress(cacheManager.getHomeAddress());
            }
        } else {
            if (!destinationInput.hasFocus()) {
                cacheManager.setPickupLatLng(new LatLng(cacheManager.getWorkLat(),
                        cacheManager.getWorkLng()));
                setPickupAddress(cacheManager.getWorkAddress());
            } else {
                cacheManager.setDestinationLatLng(new LatLng(cacheManager.getWorkLat(),
                        cacheManager.getWorkLng()));
                setDestinationAddress(cacheManager.getWorkAddress());
            }
        }
        // The screen closes once both inputs contain text; this checks the text only, not the
        // coordinates.
        if (!destinationInput.getText().toString().isEmpty() && !pickupInput.getText().toString()
                .isEmpty()) {
            finishWithResult(1);
        }
    }

    private void toggleAddressPin(boolean showDestinationPin) {
        LatLng targetLatLng;
        if (showDestinationPin) {
            // Tapping the destination label while already in destination mode leaves the map and
            // focuses the destination input.
            if (destinationMode) {
                showMapSelection(false);
                destinationInput.requestFocus();
                return;
            }
            destinationMode = true;
            // Context.getColor exists only from API 23; older devices use the Resources variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                destinationAddressView
                        .setBackgroundColor(getColor(R.color.color_gray_lite));
                pickupAddressView
                        .setBackgroundColor(getColor(R.color.color_white));
            } else {
                destinationAddressView.setBackgroundColor(getResources().
                        getColor(R.color.color_gray_lite));
                pickupAddressView.setBackgroundColor(getResources().
                        getColor(R.color.color_white));
            }
            pinImage.setImageResource(R.drawable.destination_pin);
            // The camera goes to the saved destination, or to the pickup if no destination is
            // known yet.
            if (cacheManager.getDestinationLatLng() != null) {
                targetLatLng = cacheManager.getDestinationLatLng();
            } else {
                targetLatLng = cacheManager.getPickupLatLng();
            }
        } else {
            if (!destinationMode) {
                showMapSelection(false);
                pickupInput.requestFocus();
                return;
            }
            destinationMode = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pickupAddressView.
                        setBackgroundColor(getColor(R.color.color_gray_lite));
                destinationAddressView
                        .setBackgroundColor(getColor(R.color.color_white));
            } else {
                pickupAddressView.setBackgroundColor(getResources().
                        getColor(R.color.color_gray_lite));
                destinationAddressView.setBackgroundColor(getResources().
                        getColor(R.color.color_white));
            }
            pinImage.setImageResource(R.drawable.user_pin);
            // For the pickup pin, the camera falls back to the default LatLng when no pickup
            // coordinates are cached.
            if (cacheManager.getPickupLatLng() != null) {
                targetLatLng = cacheManager.getPickupLatLng();
            } else {
                targetLatLng = cacheManager.getDefaultLatLng();
            }
        }
        // Moving the camera ends in a camera-idle event, which reverse-geocodes the new centre
        // into the staged field for the mode just chosen.
        moveCamera(targetLatLng);
    }

    private void openAddressDialog(final boolean isHomeAddress) {
        hideKeyboard();
        // Only one address dialog is open at a time; a tap while one is showing does nothing.
        if (addressDialog == null || !addressDialog.isShowing()) {
            addressDialog = new FavAddressDialog(this, isHomeAddress) {
                @Override
                public void onAddressSaved(String address) {
                    // Once the label text differs from the placeholder, the next tap on this row
                    // uses the saved address through selectSavedAddress.
                    if (isHomeAddress) {
                        homeAddressView.setText(address);
                    } else {
                        workAddressView.setText(address);
                    }
                    dismissAddressDialog();
                }
            };
            addressDialog.show();
        }
    }
}
