/*
 * Runs the main screen: a navigation drawer that opens other activities, and a content frame that
 * swaps map, trip, invoice and feedback fragments. On start it checks location permission and
 * connects LocationHelper; onConnected then opens the document screen, shows the map, or requests
 * trip status, whose response leads through provider info to the invoice, trip or map fragment.
 * While polling runs, a background scheduler posts messages that statusHandler, on the main
 * thread, turns into repeated status requests answered to the active fragment. The permission,
 * trip-cancelled and driver dialogs each keep one instance, and onStop ends polling and
 * disconnects location.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalnoria.eber.adapter.DrawerAdapter;
import com.jalnoria.eber.adapter.PlaceAutoCompleteAdapter;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.DriverDetailDialog;
import com.jalnoria.eber.fragment.FeedbackFragment;
import com.jalnoria.eber.fragment.InvoiceFragment;
import com.jalnoria.eber.fragment.MapFragment;
import com.jalnoria.eber.fragment.TripFragment;
import com.jalnoria.eber.interfaces.ApiCallback;
import com.jalnoria.eber.interfaces.OnItemClickListener;
import com.jalnoria.eber.interfaces.RecyclerItemClickListener;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LocationFilter;
import com.jalnoria.eber.utils.LocationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.ondemandbay.brinew.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDrawerActivity extends BaseActivity implements LocationHelper.LocationCallbacks {

    private static final String TAG = "MainDrawerActivity";
    /**
     * Rebuilt in onConnected on every Google client connection, so it is null until the first
     * connection and then holds that connection's client.
     */
    public PlaceAutoCompleteAdapter placeAutoCompleteAdapter;
    /**
     * First taken from getLastLocation in onConnected, then updateLocation writes filtered
     * coordinates into this same object, so anyone holding the reference sees each update without
     * being told.
     */
    public Location currentLocation;
    /**
     * A fresh single-thread executor is made each time polling starts; it is only meaningful while
     * isPollingTrip is true.
     */
    private ScheduledExecutorService tripScheduler;
    private LocationFilter locationFilter;
    /**
     * Created in onCreate on the main thread, so messages sent to it from the scheduler thread are
     * handled on the main thread.
     */
    private Handler statusHandler;
    /**
     * Shared by the call, location and settings permission dialogs; each show method returns early
     * while any of them is visible, so at most one is on screen.
     */
    private ConfirmDialogNoTitle permissionDialog;
    private FrameLayout containerFrame;
    /**
     * Guards startTripStatusPolling and stopTripStatusPolling so a second start does not create
     * another executor and a stop without a start does nothing.
     */
    public boolean isPollingTrip;
    private DrawerAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Position tapped in the drawer list; onDrawerClosed reads it to pick the action.
     */
    private int selectedDrawerItem;
    /**
     * Optional single receiver for location fixes; null means nothing is forwarded.
     */
    private LocationCallback locationListener;
    public LocationHelper locationHelper;
    private ConfirmDialog logoutDialog;
    /**
     * Read by statusHandler: true sends each poll result to the trip fragment, false to the map
     * fragment.
     */
    public boolean tripScreenActive;
    private ConfirmDialog tripCancelledDialog;
    public DriverDetailDialog driverDetailDialog;

    /**
     * A tap only records the position and closes the drawer; the matching screen is opened later
     * in onDrawerClosed, after the drawer has finished closing.
     */
    private void initDrawerList() {
        drawerAdapter = new DrawerAdapter(this);
        drawerList = (RecyclerView) findViewById(R.id.listViewDrawer);
        layoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(layoutManager);
        drawerList.setAdapter(drawerAdapter);
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, drawerList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppLog.log("Call", "call");
                selectedDrawerItem = position;
                drawerLayout.closeDrawer(Gravity.START);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

    }

    /**
     * Sets up the drawer layout and its toggle.
     */
    private void setupDrawerToggle() {
        // The view is looked up again on every call, but it is the same layout view each time, so
        // listeners are moved between toggles on one drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        // This runs again from prepareTripScreen and resetToolbar, so a toggle from an earlier call
        // may already exist before the new one replaces it.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                0, 0) {

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Resets the pick to a value none of the cases 0 to 10 in onDrawerClosed match, so
                // opening and closing the drawer without tapping an item starts nothing.
                selectedDrawerItem = 22;
                drawerAdapter.notifyDataSetChanged();
            }

            // Runs the action of the drawer item picked last.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Positions 0 and 1 both open the profile; position 5 opens documents flagged as
                // coming from the drawer; position 10 only asks for confirmation before logging
                // out.
                switch (selectedDrawerItem) {
                    case 0:
                    case 1:
                        openProfile();
                        break;
                    case 2:
                        openPayment();
                        break;
                    case 3:
                        openBooking();
                        break;
                    case 4:
                        openTripHistory();
                        break;
                    case 5:
                        openDocument(true);
                        break;
                    case 6:
                        openReferralDisplay();
                        break;
                    case 7:
                        openSettings();
                        break;
                    case 8:
                        openEmergencyContacts();
                        break;
                    case 9:
                        openContactUs();
                        break;
                    case 10:
                        showLogoutDialog();
                        break;

                }
            }

        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toolbar icon with the drawer's current open or closed state, needed because
        // the toggle was just created.
        drawerToggle.syncState();
    }

    /**
     * Prepares the layout before the trip or invoice fragment is shown: toolbar and toggle are
     * rebuilt, the drawer icon is restored, and the frame is placed below the toolbar.
     */
    private void prepareTripScreen() {
        initToolbar();
        setupDrawerToggle();
        cacheManager.reset();
        // Must follow setupDrawerToggle, since setBackArrowEnabled works on drawerToggle.
        setBackArrowEnabled(false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Puts the fragment frame under appToolbar instead of letting it start at the top of the
        // parent.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.appToolbar);
        containerFrame.setLayoutParams(layoutParams);
    }

    private void openReferralDisplay() {
        startActivity(new Intent(this, ReferralDisplayActivtiy.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * On grant, the number is rebuilt from apiManager as country code followed by phone; on
     * denial, an explanation is shown if Android still allows asking, else the settings dialog
     * with code 4 sends the user to settings and onActivityResult retries the call on return.
     */
    private void handleCallPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dialPhone(apiManager.getProviderCountryPhoneCode() + apiManager.getProviderPhone());
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Returns false once the user has chosen not to be asked again, which is when only the
            // settings screen can grant the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                showCallPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog(4);
            }
        }
    }

    /**
     * Context.getColor exists from API 23; below that the older Resources.getColor gives the same
     * color. Needs drawerToggle, which onCreate creates.
     */
    public void updateToolbarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawerToggle.getDrawerArrowDrawable().setColor(getColor(R.color.color_app_green));
        } else {
            drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.color_app_green));
        }
    }

    /**
     * Rebuilds the toggle and lays the frame out again without the below-toolbar rule that
     * prepareTripScreen adds.
     */
    public void resetToolbar() {
        setupDrawerToggle();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Anchor 0 removes the rule set in prepareTripScreen, so the container again starts at the
        // top, under the toolbar area.
        layoutParams.addRule(RelativeLayout.BELOW, 0);
        containerFrame.setLayoutParams(layoutParams);
    }

    private void openPayment() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // Tells PaymentActivity it was opened from the drawer.
        intent.putExtra("is_click_inside_drawer", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openEmergencyContacts() {
        startActivity(new Intent(this, EmergencyContactsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void openTripHistory() {
        startActivity(new Intent(this, TripHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void openProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void openContactUs() {
        startActivity(new Intent(this, ContactUsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The flag is true when opened from the drawer and false when onConnected finds that not all
     * documents are uploaded.
     */
    private void openDocument(boolean isClickInsideDrawer) {
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.putExtra("is_click_inside_drawer", isClickInsideDrawer);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The tag lookup keeps an existing map fragment in place instead of replacing it with a new
     * one. commitAllowingStateLoss lets the swap run even after the activity state is saved, as
     * can happen from a network callback, at the cost of that change not being restored.
     */
    public void showMapFragment() {
        if (getSupportFragmentManager().findFragmentByTag("MapFragment") == null) {
            MapFragment mapFragment = new MapFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The four animations are for enter, exit, pop enter and pop exit, in that order.
            ft.setCustomAnimations(R.anim.fade_in_out, R.anim.slide_out_left,
                    R.anim.fade_in_out, R.anim.slide_out_right);
            ft.replace(R.id.contain_frame, mapFragment, "MapFragment");
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * prepareTripScreen runs only when no trip fragment exists, so repeated poll results do not
     * rebuild the toolbar each time.
     */
    public void showTripFragment() {
        if (getSupportFragmentManager().findFragmentByTag("tripFragment") == null) {
            prepareTripScreen();
            TripFragment tripFragment = new TripFragment();
            replaceFragment(tripFragment, false, true, "tripFragment");
        }
    }

    public void showFeedbackFragment() {
        if (getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null) {
            FeedbackFragment feedbackFragment = new FeedbackFragment();
            replaceFragment(feedbackFragment, false, true, "FeedbackFragment");
        }
    }

    public void openBooking() {
        Intent intent = new Intent(this, BookingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same guard as the trip screen: layout preparation and replacement happen only when no
     * invoice fragment is present.
     */
    public void showInvoiceFragment() {
        if (getSupportFragmentManager().findFragmentByTag("InvoiceFragment") == null) {
            prepareTripScreen();
            InvoiceFragment invoiceFragment = new InvoiceFragment();
            replaceFragment(invoiceFragment, false, true, "InvoiceFragment");
        }
    }

    /**
     * Sends the logout request with service code 8 and this activity as callback, so the reply
     * reaches onResponse and then handleLogoutResponse, which removes the progress dialog shown
     * here.
     */
    public void logoutUser() {
        JSONObject parameters = new JSONObject();
        try {
            // On a new object accumulate stores each key once, the same as put.
            parameters.accumulate("user_id", preferences.getUserId());
            parameters.accumulate("token", preferences.getSessionToken());
        } catch (JSONException e) {
            AppLog.handleException(TAG, e);
        }
        new WebRequest(this, "https://api.example/logout",
                parameters, 8, this, "POST");
        AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_log_out), false, null);
    }

    /**
     * The positive button asks for CALL_PHONE again with code 4, whose result returns to
     * onRequestPermissionsResult; the negative button only closes the dialog, so no call is made.
     */
    private void showCallPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        permissionDialog = new ConfirmDialogNoTitle(this,
                getResources().getString(R.string.msg_reason_for_call_permission
                ), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(MainDrawerActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE}, 4);
                dismissPermissionDialog();
            }

            @Override
            public void onNegativeClick() {
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    /**
     * The field is cleared only when the dialog was still showing; a dialog closed another way
     * stays referenced, which the isShowing checks in the show methods allow for.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Unlike the call dialog, refusing here calls finishAffinity, which closes this activity and
     * the ones below it in the task that share its affinity.
     */
    private void showLocationPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        permissionDialog = new ConfirmDialogNoTitle(this,
                getResources().getString(R.string.msg_reason_for_permission_location
                ), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(MainDrawerActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                dismissPermissionDialog();
            }

            @Override
            public void onNegativeClick() {
                dismissPermissionDialog();
                finishAffinity();
            }
        };
        permissionDialog.show();
    }

    /**
     * The request is made only when both coarse and fine are denied; if either is granted,
     * location connects straight away. Runs from onStart and again when returning from settings
     * with code 2.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            locationHelper.connect();
        }
    }

    /**
     * A Handler made with no looper argument binds to the creating thread's looper; onCreate runs
     * on the main thread, so fragment lookups and requests here run there too.
     */
    private void initStatusHandler() {
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppLog.log(TAG, "Check Trip Status");
                FragmentManager fm = getSupportFragmentManager();
                MapFragment mapFragment = (MapFragment) fm
                        .findFragmentByTag("MapFragment");
                TripFragment tripFragment = (TripFragment) fm
                        .findFragmentByTag("tripFragment");

                // The matching fragment is used as callback, so the poll result goes to that
                // fragment instead of to this activity's onResponse.
                if (tripScreenActive) {
                    getTripStatus(tripFragment);
                } else {
                    getTripStatus(mapFragment);
                }
            }
        };
    }

    /**
     * Reads index 1, so it relies on the request holding both location permissions, as every
     * code-2 request in this class does.
     */
    private void handleLocationPermissionResult(int[] grantResults) {
        // For code 2 the results are fine then coarse location; either one is enough.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            locationHelper.connect();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Both rationale flags must be true to show the explanation again; otherwise the
            // settings dialog is shown with code 2, and onActivityResult re-checks permission on
            // return.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog(2);
            }
        }
    }

    private void dismissTripCancelledDialog() {
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            tripCancelledDialog.dismiss();
            tripCancelledDialog = null;
        }
    }


    /**
     * Success stops polling, removes the progress dialog, clears the session token, shows the
     * server message and opens the main activity; a false success shows the error code; a parse
     * error only removes the progress dialog.
     */
    private void handleLogoutResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // Polling stops before the token is cleared and the screen changes, so no further
                // status requests go out from this activity.
                stopTripStatusPolling();
                AppUtils.removeCustomProgressDialog();
                preferences.putSessionToken(null);
                AppUtils.showToast(jsonObject.getString("message"), this);
                openMainActivity();
            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);

            }
        } catch (JSONException e) {
            AppUtils.removeCustomProgressDialog();
            AppLog.handleException(TAG, e);
        }


    }

    /**
     * A status that parses as true leads to a provider info request with this activity as callback
     * (service 21), which handleProviderInfoResponse answers; otherwise the map is shown.
     */
    private void handleTripStatusResponse(String response) {
        if (appConfig.parseTripStatus(response)) {
            getProviderInfo(this);
        } else {
            showMapFragment();
        }
    }

    /**
     * requestCode is passed to startActivityForResult, so on return onActivityResult retries the
     * matching step: 2 re-checks location, 4 retries the call. The other button exits through
     * finishAffinity.
     */
    private void showSettingsPermissionDialog(final int requestCode) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new ConfirmDialogNoTitle(this,
                getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {

            @Override
            public void onPositiveClick() {
                dismissPermissionDialog();
                startActivityForResult(buildAppSettingsIntent(), requestCode);
            }

            @Override
            public void onNegativeClick() {
                dismissPermissionDialog();
                finishAffinity();
            }
        };
        permissionDialog.show();
    }

    /**
     * Only a parsed reply changes the screen: accepted 1 and trip end 1 gives the invoice,
     * accepted 1 and trip end 0 gives the trip screen, any other accepted value gives the map. If
     * parsing fails, the current fragment stays.
     */
    private void handleProviderInfoResponse(String response) {
        if (appConfig.parseProviderInfo(response)) {
            if (apiManager.getIsProviderAccepted() == 1) {
                if (apiManager.getIsTripEnd() == 1) {
                    showInvoiceFragment();
                } else {
                    showTripFragment();
                }
            } else {
                showMapFragment();
            }
        }
    }

    /**
     * Shown at most once at a time; the btnYes view is hidden before show, and onNegativeClick
     * dismisses the dialog and clears the field.
     */
    public void showTripCancelledDialog() {
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            return;
        }
        tripCancelledDialog = new ConfirmDialog(this, getString(R.string.text_trip_cancelled),
                getString(R.string.message_trip_cancel), getString(R.string.text_ok), getString(R.string.text_ok)) {

            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {
                dismissTripCancelledDialog();
            }
        };
        tripCancelledDialog.findViewById(R.id.btnYes).setVisibility(View.GONE);
        tripCancelledDialog.show();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        updateLocation(newLocation);
        if (locationListener != null) {
            locationListener.onLocationChanged(newLocation);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationHelper.startLocationUpdates();
        currentLocation = locationHelper.getLastLocation();
        placeAutoCompleteAdapter = new PlaceAutoCompleteAdapter(this, locationHelper.googleApiClient, null, null, "", "");
        if (preferences.getAllDocumentsUploaded() == 1) {
            if (preferences.getHasTrip() == 1) {
                getTripStatus(this);
            } else {
                showMapFragment();
            }
        } else {
            openDocument(false);
        }
    }

    /**
     * A null fix is ignored. The first fix becomes currentLocation itself; after that, every fix
     * goes through the filter and only the filtered latitude, longitude and accuracy are copied
     * into currentLocation, leaving its other fields as they were.
     */
    private void updateLocation(Location newLocation) {
        if (newLocation == null) {
            return;
        }

        if (currentLocation == null) {
            currentLocation = newLocation;
        }

        locationFilter.process(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy(), newLocation.getTime());

        currentLocation.setLatitude(locationFilter.getLatitude());
        currentLocation.setLongitude(locationFilter.getLongitude());
        currentLocation.setAccuracy(locationFilter.getAccuracy());
    }

    /**
     * Uses service code 15 with the caller's callback, so the reply goes to that callback and not
     * to this activity's onResponse. The progress dialog appears only if the request was built,
     * and it is not removed in this method.
     */
    public void cancelTrip(ApiCallback callback, String cancelReason) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.accumulate("trip_id", preferences.getTripId());
            parameters.accumulate("user_id", preferences.getUserId());
            parameters.accumulate("token", preferences.getSessionToken());
            parameters.accumulate("cancel_reason", cancelReason);
            new WebRequest(this, "https://api.example/canceltrip",
                    parameters, 15, callback, "POST");
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null);
        } catch (JSONException e) {
            AppLog.handleException("MapFragment", e);
        }
    }

    /**
     * With permission, ACTION_DIAL opens the dialer with the number filled in; for country code
     * "+1" and phone "12345" the data is "tel:+112345".
     */
    public void dialPhone(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without CALL_PHONE, the number is not kept. The call is rebuilt from apiManager
            // when the result with code 4 arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE}, 4);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean connected) {
        if (connected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called to get TripStatus
     */
    public void getTripStatus(ApiCallback callback) {
        // Sends user_id and token with service code 17 to the given callback: this activity when
        // called from onConnected, or a fragment when called from statusHandler.
        JSONObject parameters = new JSONObject();

        try {
            parameters.accumulate("user_id", preferences.getUserId());
            parameters.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://api.example/usergettripstatus",
                    parameters, 17, callback, "POST");
        } catch (JSONException e) {
            AppLog.handleException(TAG, e);
        }

    }

    @Override
    public void onGpsConnectionChanged(boolean enabled) {
        if (enabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.log(TAG, connectionResult.getErrorMessage());
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.log(TAG, "Google Client Suspended");
    }

    public void getProviderInfo(ApiCallback callback) {
        // Sends the provider id held by apiManager with service code 21; the reply goes to the
        // given callback.
        JSONObject parameters = new JSONObject();
        try {
            parameters.accumulate("provider_id", apiManager.getProviderId());
            new WebRequest(this, "https://api.example/get_provider_info",
                    parameters, 21, callback, "POST");
        } catch (JSONException e) {
            AppLog.handleException("tripFragment", e);
        }
    }

    /**
     * Enabling hides the drawer icon, shows the left arrow, and makes an arrow tap switch the
     * map's ride view off, so a MapFragment must be present then. Disabling removes that tap
     * handler and restores the drawer icon. drawerToggle must already exist in both cases.
     */
    public void setBackArrowEnabled(boolean enable) {
        if (enable) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_arrow);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
                    mapFragment.toggleRideView(false);
                }
            });
        } else {
            drawerToggle.setToolbarNavigationClickListener(null);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Shown at most once at a time; its cancel action cancels the trip with an empty reason and
     * hands the reply to the given callback.
     */
    public void showDriverDetailDialog(final ApiCallback callback) {
        if (driverDetailDialog != null && driverDetailDialog.isShowing()) {
            return;
        }
        driverDetailDialog = new DriverDetailDialog(this, apiManager.getProviderFirstName(),
                apiManager.getProviderLastName(), apiManager.getProviderProfileImage()) {
            @Override
            public void onCancelClicked() {
                cancelTrip(callback, "");
            }
        };
        driverDetailDialog.show();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2: location permission, 4: call permission
        switch (requestCode) {
            case 32:
                if (resultCode == RESULT_OK) {
                    MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
                    mapFragment.refreshLocation(true);
                }
                break;
            case 2:
                checkLocationPermission();
                break;
            case 4:
                dialPhone(apiManager.getProviderCountryPhoneCode() + apiManager.getProviderPhone());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            showExitDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        // Keeps the screen on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initToolbar();
        initDrawerList();
        setupDrawerToggle();
        initStatusHandler();
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallbacks(this);

        // containerFrame is assigned here and used later by prepareTripScreen and resetToolbar.
        // Neither is called during onCreate.
        containerFrame = (FrameLayout) findViewById(R.id.contain_frame);
        locationFilter = new LocationFilter(25.0F);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted permission request delivers empty results, which are ignored so the
        // handlers can read index 0.
        if (grantResults.length <= 0) {
            return;
        }

        // 2: location permission, 4: call permission
        switch (requestCode) {
            case 2:
                handleLocationPermissionResult(grantResults);
                break;
            case 4:
                handleCallPermissionResult(grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so approval and connectivity callbacks reach this activity
        // again after it returns to the foreground.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
        AppLog.log(activityTag, " onResume");
    }

    @Override
    protected void onStart() {
        // Refreshes drawer items, then starts the permission check that leads to connect and
        // onConnected.
        super.onStart();
        drawerAdapter.notifyDataSetChanged();
        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        // Polling stops and location disconnects, so the next onStart connects again and
        // onConnected repeats its routing.
        super.onStop();
        stopTripStatusPolling();
        locationHelper.disconnect();
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
    }

    /**
     * The first run is immediate (delay 0); each later run starts 5 seconds after the previous one
     * ends, for example at 0, 5 and 10 seconds. The task only posts a message, and statusHandler
     * makes the request on the main thread.
     */
    public void startTripStatusPolling() {
        if (!isPollingTrip) {
            tripScheduler = Executors.newSingleThreadScheduledExecutor();
            tripScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Message message = statusHandler.obtainMessage();
                    statusHandler.sendMessage(message);

                }
            }, 0, 5, TimeUnit.SECONDS);
            AppLog.log(TAG, "Schedule Start");
            isPollingTrip = true;
        }
    }

    /**
     * shutdown stops further runs; the method waits up to 60 seconds, then forces shutdownNow and
     * waits up to 60 seconds more, logging if the pool still runs.
     */
    public void stopTripStatusPolling() {
        if (isPollingTrip) {
            AppLog.log(TAG, "Schedule Stop");
            tripScheduler.shutdown();
            try {
                if (!tripScheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                    tripScheduler.shutdownNow();
                    if (!tripScheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                        AppLog.log(TAG, "Pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                AppLog.handleException(TAG, ie);
                tripScheduler.shutdownNow();
                // Restores the interrupt flag that the caught exception cleared, so code further
                // up can still see it.
                Thread.currentThread().interrupt();
            }
            isPollingTrip = false;
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        // 17: trip status, 21: provider info, 8: logout
        switch (serviceCode) {
            case 17:
                AppLog.log("USER_GET_TRIP_STATUS", response);

                handleTripStatusResponse(response);
                break;
            case 21:
                AppLog.log("GET_PROVIDER_INFO", response);

                handleProviderInfoResponse(response);
                break;
            case 8:
                AppLog.log("LOGOUT", response);

                handleLogoutResponse(response);
                break;

        }
    }

    /**
     * Clears the field only when the dialog was still showing, which lets showDriverDetailDialog
     * build a new one next time.
     */
    public void dismissDriverDetailDialog() {
        if (driverDetailDialog != null && driverDetailDialog.isShowing()) {
            driverDetailDialog.dismiss();
            driverDetailDialog = null;
        }
    }

    public void hideToolbarButton() {
        toolbarButton.setVisibility(View.GONE);
    }

    /**
     * A new dialog is built on every call; confirming closes it and sends the logout request,
     * declining only closes it.
     */
    protected void showLogoutDialog() {
        logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure),
                getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onPositiveClick() {
                logoutDialog.dismiss();
                logoutUser();
            }

            @Override
            public void onNegativeClick() {
                logoutDialog.dismiss();
            }


        };
        logoutDialog.show();
    }

    /**
     * toggleSoftInput flips the keyboard: it shows it if hidden and hides it if shown.
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }


    /**
     * Receives each location fix after filtering, through onLocationChanged.
     */
    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null stops forwarding.
     */
    public void setLocationListener(LocationCallback listener) {
        locationListener = listener;
    }
}
