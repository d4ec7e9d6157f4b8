/*
 * Lets the user pick a home or work address by panning a full-screen map or by choosing an
 * autocomplete suggestion, then posts it to the server and stores it in AppPreferences. onCreate
 * wires the views, starts loading the map and creates a LocationHelper; onStart connects the
 * helper, and onConnected builds the places adapter and centres the map on the last known
 * location. When the camera comes to rest, ReverseGeocodeTask turns the map centre into text for
 * the input. Picking a suggestion instead runs GeocodeTask, which sets the coordinates and submits
 * at once. submitAddress sends request code 57, and handleSaveResponse writes the prefs and calls
 * onAddressSaved only when the server reports success.
 */
package com.jalnoria.eber.components;

import android.app.Dialog;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnoria.eber.adapter.PlaceAutoCompleteAdapter;
import com.jalnoria.eber.models.AppPreferences;
import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LocationHelper;
import com.jalnoria.eber.utils.PreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ondemandbay.brinew.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract dialog for getting a address from user, by auto complete its using google auto complete api
 * & selecting location from google map.
 */
public abstract class FavAddressDialog extends Dialog implements View.OnClickListener, ApiCallback, LocationHelper.LocationCallbacks, OnMapReadyCallback {

    private Context context;
    private LocationHelper locationHelper;
    private Location currentLocation;
    private CameraPosition cameraPosition;
    /**
     * Null until the camera first settles or a suggestion geocodes; the confirm button and both
     * save paths read it.
     */
    private LatLng selectedLatLng;

    private CustomEventMapView mapView;
    private GoogleMap googleMap;
    private MyFontButton confirmButton;
    private MyFontAutocompleteView addressInput;
    private ImageView backButton;
    private ImageView clearButton;
    private ImageView locationButton;

    private PreferenceStore session;
    private AppPreferences prefs;
    /**
     * addressName is the full text that is sent to the server and stored as the address;
     * formattedAddress is its shortened form from AppUtils.getShortAddress, shown in the input and
     * passed to onAddressSaved.
     */
    private String formattedAddress, addressName;
    /**
     * Chooses the home_* or work_* request keys and the matching preference setters.
     */
    private boolean isHome;
    private FrameLayout mapFrame;
    /**
     * Static, so every instance of this dialog shares the one flag; it is true while a finger is
     * moving over the map frame.
     */
    private static boolean mapTouched = false;
    private PlaceAutoCompleteAdapter placesAdapter;

    public FavAddressDialog(Context context, boolean isHome) {
        // A full-screen light theme without a title bar, with width and height also forced to
        // MATCH_PARENT below.
        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_fav_address);
        this.context = context;
        this.isHome = isHome;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * Location updates are ignored; currentLocation comes only from the last location read in
     * onConnected.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        locationHelper.startLocationUpdates();
        // The last location may be null, in which case moveToCurrentLocation leaves the map where
        // it is.
        currentLocation = locationHelper.getLastLocation();
        // The adapter needs the connected googleApiClient, which is why autocomplete is set up
        // here and not in onCreate; city and country come from the stored preferences.
        placesAdapter = new PlaceAutoCompleteAdapter(context, locationHelper.googleApiClient, null, null, prefs.getCity(), prefs.getCountry());
        setupAutoComplete();
        // The map and the location connection arrive in either order, and both callbacks call
        // moveToCurrentLocation, so whichever arrives last centres the map.
        moveToCurrentLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        /*Initializing googleMap object*/
        this.googleMap = googleMap;
        AppLog.log("MapFragment","GoogleMapReady");
        initMap();

        // Removes any markers or shapes before the first camera move.
        this.googleMap.clear();

        moveToCurrentLocation();

    }

    /**
     * This is abstract method for get selected formatted address
     *
     * @param address get avaliable address when submit successfully.
     */
    public abstract void onAddressSaved(String address);


    @Override
    public void onResponse(String response, int reqCode) {
        switch (reqCode) {
            // 57 is the request code that submitAddress passes to WebRequest.
            case 57:
                AppLog.log("SET_HOME_ADDRESS", response);
                handleSaveResponse(response);
                break;

        }
    }

    @Override
    public void onError(int reqCode) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnConfirmFavAddress:
                // Until the map settles or a suggestion is found there is no point to save.
                if (selectedLatLng != null) {
                    submitAddress();
                }
                break;
            case R.id.ivClearAddress:
                // Clears the field, focuses it and opens the keyboard so a new search can be typed
                // straight away.
                addressInput.getText().clear();
                addressInput.requestFocus();
                showKeyboard();
                break;
            case R.id.ivDialogLocation:
                moveToCurrentLocation();
                break;
            case R.id.ivDialogBack:
                hideKeyboard();
                // Closes without saving anything.
                dismiss();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance();
        session = PreferenceStore.getInstance(context);
        backButton = (ImageView) findViewById(R.id.ivDialogBack);
        mapFrame=(FrameLayout)findViewById(R.id.frameMap);
        mapView = (CustomEventMapView) findViewById(R.id.favAddressMapView);
        addressInput = (MyFontAutocompleteView) findViewById(R.id.acFavAddress);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmFavAddress);
        clearButton = (ImageView) findViewById(R.id.ivClearAddress);
        locationButton = (ImageView) findViewById(R.id.ivDialogLocation);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        locationHelper = new LocationHelper(context);
        locationHelper.setLocationCallbacks(this);
        // MapView needs its lifecycle calls forwarded, and onCreate with the bundle must run
        // before getMapAsync; onStart and onDetachedFromWindow forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Registers the frame's touch listener that sets mapTouched, which the camera-idle
        // listener reads.
        setMapTouchListener();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The map is destroyed when the dialog's window detaches.
        mapView.onDestroy();
    }

    @Override
    protected void onStart() {
        // The map is started before and resumed after the dialog's own start; connecting the
        // helper then leads to onConnected.
        mapView.onStart();
        super.onStart();
        mapView.onResume();
        locationHelper.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects the helper connected in onStart.
        locationHelper.disconnect();
    }

    private void handleSaveResponse(String response) {
        // The progress dialog from submitAddress is removed before parsing, so it also goes when
        // parsing fails.
        AppUtils.removeCustomProgressDialog();
        try {
            JSONObject responseObject = new JSONObject(response);
            // A missing or non-boolean "success" throws JSONException, which is logged, so nothing
            // is stored; when it is false nothing happens and the dialog stays open.
            boolean isSuccess=responseObject.getBoolean("success");
            if (isSuccess){
                if (isHome) {
                    prefs.setHomeAddress(addressName);
                    prefs.setHomeShortAddress(formattedAddress);
                    // selectedLatLng is always set before a submit, so it is not null here.
                    prefs.setHomeLat(selectedLatLng.latitude);
                    prefs.setHomeLng(selectedLatLng.longitude);
                } else {
                    prefs.setWorkAddress(addressName);
                    prefs.setWorkShortAddress(formattedAddress);
                    prefs.setWorkLat(selectedLatLng.latitude);
                    prefs.setWorkLng(selectedLatLng.longitude);
                }
                onAddressSaved(formattedAddress);
            }

        } catch (JSONException e) {
            AppLog.handleException("favAddressDialog", e);
        }
    }

    private static void setMapTouched(boolean touched) {
        mapTouched = touched;
    }

    private void initMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true consumes marker taps, which stops the map's default info-window and
            // camera reaction.
            boolean consumed = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return consumed;
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // A camera stop that arrives while a move is still being tracked is ignored, and
                // the flag is reset either way, so the next stop is geocoded.
                if (!mapTouched) {
                    selectedLatLng = googleMap.getCameraPosition().target;
                    ReverseGeocodeTask task = new ReverseGeocodeTask();
                    // Runs on the thread pool rather than the default serial executor, so the
                    // lookup does not wait behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedLatLng);
                }
                setMapTouched(false);
            }
        });
    }

    public void setMapTouchListener() {
        mapFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        setMapTouched(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setMapTouched(false);
                        break;
                }
                // Returning true consumes every event that reaches the frame, after the flag has
                // been updated.
                return true;
            }
        });
    }
    /**
     * Turns a map position into address text on a background thread and writes it into the input
     * on the main thread.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Address> {


        @Override
        protected Address doInBackground(LatLng... params) {
            Geocoder geocoder;
            Address address = null;
            List<Address> addresses;
            // The fixed en_US locale makes the returned address lines English, and at most one
            // result is asked for.
            geocoder = new Geocoder(context, new Locale("en", "US"));
            LatLng latLng = params[0];

            try {
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException("MapFragment", e);
            }

            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder addressBuilder = new StringBuilder();
            String addressText = null;
            if (address != null) {
                AppLog.log("ADDRESS", address.toString());
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0, len = address.getMaxAddressLineIndex(); i <= len; i++) {
                        addressBuilder.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    addressBuilder.append(address.getCountryName());
                } else {
                    addressBuilder.append(address.getAddressLine(0));
                }
                // Removes ",null" before "null" so that an absent part leaves no stray comma, then
                // drops "Unnamed" and the newlines: "A,\nB,\nCountry" becomes "A,B,Country". An
                // empty result is skipped.
                addressText = addressBuilder.append("").toString().replace(",null", "").replace("null", "").replace("Unnamed", "").
                        replace("\n", "");
                if (!TextUtils.isEmpty(addressText)) {
                    setAddressText(addressText);
                }
            }


        }
    }

    /**
     * Also updates addressName and formattedAddress, so a confirm press saves the place shown
     * under the map.
     */
    private void setAddressText(final String addressText) {
        addressInput.setFocusable(false);
        addressName = addressText;
        addressInput.setFocusableInTouchMode(false);
        formattedAddress = AppUtils.getShortAddress(addressText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17 and later the text is set with filtering off, so a geocoded address does
            // not open the suggestion list; focus is turned off around the change and turned back
            // on afterwards.
            addressInput.setText(formattedAddress, false);
        } else {
            addressInput.setText(formattedAddress);
        }
        addressInput.setFocusable(true);
        addressInput.setFocusableInTouchMode(true);
    }

    private void setupAutoComplete() {
        addressInput.setAdapter(placesAdapter);
        addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // The chosen suggestion's text becomes the address that is saved.
                addressName = addressInput.getText().toString();
                formattedAddress = AppUtils.getShortAddress(addressInput.getText().toString());
                // Runs on the default serial executor; on a match the address is submitted at
                // once, with no confirm press.
                new GeocodeTask().execute(addressInput.getText().toString());
            }
        });

        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only when there is text; INVISIBLE keeps its space in the
                // layout.
                clearButton.setVisibility(s.length() != 0 ? View.VISIBLE : View.INVISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Turns the chosen suggestion's text into coordinates on a background thread and then saves
     * the address.
     */
    private class GeocodeTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... params) {
            // Without a geocoder backend, or with no match or an IOException, the task yields null
            // and nothing is saved.
            if (Geocoder.isPresent()) {
                Geocoder geoCoder = new Geocoder(context, new Locale("en", "US"));
                List<Address> addressList;
                try {
                    addressList = geoCoder.getFromLocationName(params[0], 1);
                    if (addressList != null && addressList.size() > 0) {
                        AppLog.log("ADDRESSLIST", addressList.toString());
                        return addressList.get(0);
                    } else {
                        return null;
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
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                AppLog.log("AUTO_PICKUP", latLng + "");
                // Replaces any coordinates taken from the map; the camera is not moved to the new
                // spot.
                selectedLatLng = latLng;
                submitAddress();
            }
        }
    }

    private void hideKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
    }
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(addressInput, 0);
    }

    /**
     * Does nothing until both a last location and the map are known.
     */
    private void moveToCurrentLocation() {
        if (currentLocation != null && googleMap != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // Zoom 17 gives a street-level view of the current location.
            cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17.0F).build();
            // The camera jumps without animation; the camera-idle event that follows
            // reverse-geocodes the new centre into the input.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void submitAddress() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Each key is added once to a fresh object, so accumulate stores a plain value, as put
            // would.
            jsonObject.accumulate("user_id", session.getUserId());
            jsonObject.accumulate("token", session.getSessionToken());
            if (isHome) {
                jsonObject.accumulate("home_address", addressName);
                jsonObject.accumulate("home_latitude", selectedLatLng.latitude);
                jsonObject.accumulate("home_longitude", selectedLatLng.longitude);

            } else {
                jsonObject.accumulate("work_address", addressName);
                jsonObject.accumulate("work_latitude", selectedLatLng.latitude);
                jsonObject.accumulate("work_longitude", selectedLatLng.longitude);
            }
            // The progress dialog cannot be cancelled; handleSaveResponse removes it.
            AppUtils.showCustomProgressDialog(context, "", false, null);
            // Request code 57 sends the reply back through onResponse to handleSaveResponse.
            new WebRequest(context, "https://rides.example/set_home_address", jsonObject, 57, this, "POST");
        } catch (JSONException e) {
            // accumulate throws JSONException for a non-finite coordinate; it is logged and no
            // request is sent.
            AppLog.handleException("DialogFavAddress", e);
        }

    }
}
