/*
 * Covers start-up routing and the drawer of MainDrawerActivity, plus the settings, referral and
 * contact-us screens, all against the local server replacement. Most tests sign in and use
 * openMainScreen, which grants location so no permission request interrupts the launch. They then
 * check which fragment fills contain_frame or which activity the host reports as current. Drawer
 * rows are picked by opening the drawer, tapping the row and stepping the closing slide frame by
 * frame, since the row's action runs only once the drawer has closed. Permission results are
 * delivered by calling onRequestPermissionsResult directly.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.TextView;

import com.jalnoria.eber.fragment.InvoiceFragment;
import com.jalnoria.eber.fragment.MapFragment;
import com.jalnoria.eber.fragment.TripFragment;
import com.jalnoria.eber.models.AppPreferences;
import com.jalnoria.eber.parser.ResponseParser;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import localserver.LocalServer;
import localserver.Trips;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's start-up routing and drawer, and the settings, referral and contact screens. */
public class MainScreenTest extends ServerTestCase {

    /**
     * Fine then coarse; the grant-result arrays in the tests follow this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    private MainDrawerActivity openMainScreen() throws Exception {
        // Granting before launch means the activity finds location already allowed and goes
        // straight on to its start-up routing.
        shadowOf(app).grantPermissions(LOCATION);
        return (MainDrawerActivity) host.launch(new Intent(app, MainDrawerActivity.class));
    }

    private static Fragment shownFragment(MainDrawerActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contain_frame);
    }

    @Test
    public void refusedLocationIsAskedAgainThenSettingsGrantItAndTheMapOpens() throws Exception {
        signIn();
        // Launched without a grant, so the screen asks for location with request code 2.
        MainDrawerActivity main = (MainDrawerActivity) host.launch(
                new Intent(app, MainDrawerActivity.class));
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        for (String permission : LOCATION) {
            // With the rationale flag set, a denial counts as a refusal the user can still
            // reverse.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(2, LOCATION, denied);
        assertEquals(app.getString(R.string.msg_reason_for_permission_location), dialogMessage());
        click(shownDialog().findViewById(R.id.btnEnable));
        // Enable requests the permissions again, so the latest request is a new object.
        assertNotSame(asked, shadow.getLastRequestedPermission());

        for (String permission : LOCATION) {
            // Clearing the rationale flag makes the next denial look permanent, which leads to the
            // settings route instead of a new request.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        main.onRequestPermissionsResult(2, LOCATION, denied);
        assertEquals(app.getString(R.string.msg_permission_notification), dialogMessage());
        shownDialog().findViewById(R.id.btnEnable).performClick();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                settings.getAction());
        shadowOf(app).grantPermissions(LOCATION);
        // Even with RESULT_CANCELED, returning from settings makes the activity check the
        // permission again and open the map, now that it is granted.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(shownFragment(main) instanceof MapFragment);

        // A later permanent refusal: EXIT closes the app.
        main.onRequestPermissionsResult(2, LOCATION, denied);
        click(shownDialog().findViewById(R.id.btnDisable));
        assertTrue(main.isFinishing());
    }

    @Test
    public void coarseLocationAloneOpensTheMap() throws Exception {
        signIn();
        MainDrawerActivity main = (MainDrawerActivity) host.launch(new Intent(app, MainDrawerActivity.class));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine denied and coarse granted: either location permission is enough.
        main.onRequestPermissionsResult(2, LOCATION, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertTrue(shownFragment(main) instanceof MapFragment);
    }

    @Test
    public void missingDocumentsOpenTheDocumentsScreen() throws Exception {
        JSONObject user = signIn().put("is_document_uploaded", 0);
        // Start-up routing reads this parsed profile with is_document_uploaded 0, sends the user
        // to documents and marks the launch as not coming from the drawer.
        ResponseParser.getInstance().parseUserProfile(LocalServer.profile(user, "ok").toString(), 3);
        shadowOf(app).grantPermissions(LOCATION);
        host.launch(new Intent(app, MainDrawerActivity.class));
        assertTrue(host.current() instanceof DocumentActivity);
        assertFalse(host.current().getIntent().getBooleanExtra("is_click_inside_drawer", true));
    }

    @Test
    public void runningTripOpensTheTripScreenAndAnEndedOneTheInvoice() throws Exception {
        String userId = signIn().getString("user_id");
        JSONObject driver = new JSONObject().put("_id", "d1").put("first_name", "Ana")
                .put("last_name", "Ruiz").put("picture", "").put("phone", "5550199")
                .put("country_phone_code", "+1").put("car_model", "Corolla")
                .put("car_number", "AB-123");
        // Puts a trip with this driver on the server in state 1, which start-up routing shows as
        // the trip screen; state 9 below gives the invoice.
        Trips.setState(server, userId, driver, 1);
        // The trip screen marks the trip as running when it opens, as in an earlier run.
        PreferenceStore.getInstance(app).setIsTripRequested(false);
        assertTrue(shownFragment(openMainScreen()) instanceof TripFragment);

        Trips.setState(server, userId, driver, 9);
        assertTrue(shownFragment(openMainScreen()) instanceof InvoiceFragment);
    }

    @Test
    public void drawerRowsOpenTheirScreensAndLogoutAsksFirst() throws Exception {
        JSONObject user = signIn();
        MainDrawerActivity main = openMainScreen();
        assertTrue(shownFragment(main) instanceof MapFragment);
        Class<?>[] screens = {ProfileActivity.class, PaymentActivity.class, BookingActivity.class,
                TripHistoryActivity.class, DocumentActivity.class, ReferralDisplayActivtiy.class,
                SettingActivity.class, EmergencyContactsActivity.class, ContactUsActivity.class};
        // Rows 1 to 9 open the screens in array order; row 10 is logout, which shows a
        // confirmation instead of a screen.
        for (int row = 1; row <= 10; row++) {
            pickDrawerRow(main, row);
            if (row < 10) {
                assertEquals(screens[row - 1], host.current().getClass());
                // Only Payment (row 2) and Documents (row 5) are told they were opened from the
                // drawer.
                assertEquals(row == 2 || row == 5, host.current().getIntent()
                        .getBooleanExtra("is_click_inside_drawer", false));
            }
        }
        assertEquals(app.getString(R.string.msg_are_you_sure), dialogMessage());
        click(shownDialog().findViewById(R.id.btnYes));
        // Confirming logout removes the token from the server user and returns to MainActivity.
        assertFalse(user.has("token"));
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void refusedLogoutTakesItsProgressDialogAway() throws Exception {
        signIn();
        MainDrawerActivity main = openMainScreen();
        // Making /logout fail with 400 checks that the progress dialog shown for the request goes
        // away on error and that the screen stays.
        server.on("/logout", fields -> LocalServer.error(400));
        pickDrawerRow(main, 10);
        click(shownDialog().findViewById(R.id.btnYes));
        assertEquals(null, shownDialog());
        assertEquals(main, host.current());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() throws Exception {
        signIn();
        MainDrawerActivity main = openMainScreen();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(Gravity.START);
        drawFrames(drawer);
        // The first back press only closes the open drawer; the second asks before exiting.
        main.onBackPressed();
        drawFrames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        assertEquals(app.getString(R.string.msg_are_you_sure), dialogMessage());
    }

    @Test
    public void settingsStoreSoundsDeleteHomeShowVersionAndChangeLanguage() throws Exception {
        JSONObject user = signIn();
        user.put("home_address", "12 Elm St");
        AppPreferences.getInstance().setHomeAddress("12 Elm St");
        Activity settings = host.launch(new Intent(app, SettingActivity.class));
        assertEquals("1.0", text(settings, R.id.tvVersion));
        click(settings.findViewById(R.id.switchTripStatusSound));
        click(settings.findViewById(R.id.switchDriverArrivedSound));
        click(settings.findViewById(R.id.switchPushNotificationSound));
        PreferenceStore preferences = PreferenceStore.getInstance(app);
        // All three sound switches start on, so one click each stores them as off.
        assertFalse(preferences.isTripStatusSoundOn());
        assertFalse(preferences.isDriverArrivedSoundOn());
        assertFalse(preferences.isPushNotificationSoundOn());

        assertEquals("12 Elm St", text(settings, R.id.tvSettingHome));
        click(settings.findViewById(R.id.tvDeleteHome));
        // Deleting home clears it on the server and in AppPreferences, and the label falls back to
        // the add-home text.
        assertEquals("", user.getString("home_address"));
        assertEquals(app.getString(R.string.text_add_home), text(settings, R.id.tvSettingHome));
        assertEquals("", AppPreferences.getInstance().getHomeAddress());

        click(settings.findViewById(R.id.tvLanguage));
        tapRow((RecyclerView) shownDialog().findViewById(R.id.rcvCountryCode), 1);
        // Choosing row 1 of the language dialog stores "es" and finishes the settings screen.
        assertEquals("es", preferences.getLanguageCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void referralShowsOwnCodeAndCreditAndSharesTheCode() throws Exception {
        JSONObject user = signIn().put("referral_credit", 5);
        Activity referral = host.launch(new Intent(app, ReferralDisplayActivtiy.class));
        assertEquals(user.getString("referral_code"), text(referral, R.id.tvUserReferralCode));
        // The credit from referral_credit is shown after a currency prefix.
        assertEquals("USD 5", text(referral, R.id.tvUserReferralCredit));
        referral.findViewById(R.id.btnShareReferralCode).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent travels inside the chooser, and its text ends with a space and the
        // user's own referral code.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + user.getString("referral_code")));
    }

    @Test
    public void contactUsShowsAdminAddressAndPhoneAndWritesOrDials() throws Exception {
        signIn();
        // The app's normal start-up runs first, and the contact screen is then opened on top of
        // it.
        host.launchApp();
        Activity contact = host.launch(new Intent(app, ContactUsActivity.class));
        assertEquals("admin@localhost", text(contact, R.id.tvAdminEmail));
        assertEquals("+15550101", text(contact, R.id.tvAdminPhone));
        ComponentName gmail = new ComponentName("com.google.android.gm", "Compose");
        // A mail app component with a VIEW filter for mailto is registered, so the email intent
        // resolves to an activity and gets started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gmail);
        IntentFilter mail = new IntentFilter(Intent.ACTION_VIEW);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gmail, mail);
        contact.findViewById(R.id.tvAdminEmail).performClick();
        assertTrue(shadowOf(contact).getNextStartedActivity().getDataString()
                .startsWith("mailto:admin@localhost"));
        contact.findViewById(R.id.tvAdminPhone).performClick();
        // Tapping the phone starts an intent carrying the tel: Uri of the admin phone.
        assertEquals("tel:+15550101", shadowOf(contact).getNextStartedActivity().getDataString());
    }

    /** Opens the drawer, taps a row and lets the drawer close, which runs the row's action. */
    private void pickDrawerRow(MainDrawerActivity main, int row) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(Gravity.START);
        drawFrames(drawer);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.listViewDrawer);
        // Scrolling first ensures the row at that position is laid out before it is tapped.
        list.scrollToPosition(row);
        host.settle();
        tapRow(list, row);
        // The tap closes the drawer; stepping its frames lets the close finish and the row's
        // action run.
        drawFrames(drawer);
    }

    /** Runs the frames a device draws, so that the drawer's slide ends and its callback runs. */
    private void drawFrames(DrawerLayout drawer) throws Exception {
        // 40 frames of 20 ms move the clock on by 800 ms. computeScroll advances the drawer's
        // slide by hand because nothing is drawn in the test.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // Lets any work posted when the slide ended run before returning.
        host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) shownDialog().findViewById(R.id.tvDialogMessage)).getText().toString();
    }
}
