/*
 * Launches the app through host against the test server and checks the start-up path. With no
 * session it stores the server's keys and opens the welcome screen, and after a sign-in it opens
 * the main drawer. Other tests cover forced and optional updates, the welcome screen's version and
 * buttons, a one-time Xiaomi notification dialog, switching language, and the network, GPS,
 * admin-review and exit dialogs that screens share. Broadcasts go through the application context,
 * and host.settle runs their receivers and any follow-up work before the shown dialog is read.
 */
package com.jalnoria.eber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, the welcome screen, the language and the dialogs every screen shares. */
public class StartUpTest extends ServerTestCase {

    /**
     * Application context, used for string resources, system services, broadcasts and the stored
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startUpStoresTheKeysThenOpensWelcomeOrMainScreen() throws Exception {
        // With no session, the launch ends on the welcome screen and the admin e-mail from the
        // server's keys is already stored.
        assertTrue(host.launchApp() instanceof MainActivity);
        assertEquals("admin@localhost", PreferenceStore.getInstance(app).getAdminEmail());

        // After signIn stores a session, the same launch skips the welcome screen and opens the
        // main drawer.
        signIn();
        assertTrue(host.launchApp() instanceof MainDrawerActivity);
    }

    @Test
    public void forcedUpdateRefusesToGoOnWhileAnOptionalOneContinues() throws Exception {
        // The server's version "2.0" is newer than the app's "1.0" shown on the welcome screen, so
        // the update dialog appears on launch.
        server.appKeys.put("android_user_app_version_code", "2.0");
        server.appKeys.put("android_user_app_force_update", true);
        Activity splash = host.launchApp();
        // Declining a forced update finishes the splash without starting anything else, so the
        // finishing splash is still the current activity.
        click(shownDialog().findViewById(R.id.btnNo));
        assertTrue(splash.isFinishing());
        assertTrue(host.current() instanceof SplashScreenActivity);

        server.appKeys.put("android_user_app_force_update", false);
        host.launchApp();
        // Declining an optional update lets start-up go on to the welcome screen.
        click(shownDialog().findViewById(R.id.btnNo));
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void welcomeShowsVersionAndOpensSignInAndRegister() throws Exception {
        Activity welcome = host.launchApp();
        assertEquals("Version 1.0",
                ((TextView) welcome.findViewById(R.id.tvVersion)).getText().toString());
        // Both clicks use the same welcome activity, which is still there after sign-in opens over
        // it.
        click(welcome.findViewById(R.id.tvSingIn));
        assertTrue(host.current() instanceof SignInActivity);
        click(welcome.findViewById(R.id.tvRegister));
        assertTrue(host.current() instanceof RegisterActivity);
    }

    @Test
    public void xiaomiPermissionDialogShowsOnce() throws Exception {
        // The real manufacturer is saved and put back in finally, so other tests see it even when
        // an assertion here fails.
        String maker = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            Intent welcome = new Intent(app, MainActivity.class);
            host.launch(welcome);
            Dialog dialog = shownDialog();
            assertEquals(app.getString(R.string.msg_enable_notification_permission),
                    ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
            dialog.dismiss();
            // A second launch of the same intent shows no dialog, so whether the dialog was
            // already shown is kept across launches.
            host.launch(welcome);
            assertNull(shownDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void newLanguageRestartsTheAppInItAndTheCurrentOneOnlyCloses() throws Exception {
        Activity welcome = host.launchApp();
        click(welcome.findViewById(R.id.tvChangeLanguage));
        // Row 1 of the language list is Spanish. Choosing it stores "es", finishes the welcome
        // screen and starts a new one with Spanish texts.
        tapRow((RecyclerView) shownDialog().findViewById(R.id.rcvCountryCode), 1);
        assertEquals("es", PreferenceStore.getInstance(app).getLanguageCode());
        assertTrue(welcome.isFinishing());
        Activity restarted = host.current();
        assertTrue(restarted instanceof MainActivity);
        assertTrue(((TextView) restarted.findViewById(R.id.tvVersion)).getText().toString()
                .startsWith("Versión"));
        assertEquals("Iniciar sesión Registrarse", ((TextView) restarted.findViewById(R.id.tvSingIn))
                .getText() + " " + ((TextView) restarted.findViewById(R.id.tvRegister)).getText());

        click(restarted.findViewById(R.id.tvChangeLanguage));
        // Choosing the language already in use only closes the dialog, and the screen is not
        // restarted.
        tapRow((RecyclerView) shownDialog().findViewById(R.id.rcvCountryCode), 1);
        assertNull(shownDialog());
        assertFalse(restarted.isFinishing());
    }

    @Test
    public void lostNetworkAndLocationShowTheirDialogs() throws Exception {
        host.launchApp();
        // A null active network followed by the connectivity broadcast makes the app see itself as
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        assertEquals(app.getString(R.string.msg_internet_enable), dialogMessage());
        // The internet dialog is dismissed so that the dialog read next is the GPS one.
        shownDialog().dismiss();

        // The GPS provider is turned off and the providers-changed broadcast announces it, which
        // brings up the GPS dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        host.settle();
        assertEquals(app.getString(R.string.msg_gps_enable), dialogMessage());
    }

    @Test
    public void declinedUserLogsOutFromTheAdminAlertAndApprovalOpensTheMainScreen()
            throws Exception {
        JSONObject user = signIn();
        host.launch(new Intent(app, MainDrawerActivity.class));
        // The decline broadcast shows the under-review dialog. Its No button signs out, which
        // removes the token from the server's user and the stored session, and returns to the
        // welcome screen.
        app.sendBroadcast(new Intent("eber.client.CLIENT_DECLINE"));
        host.settle();
        assertEquals(app.getString(R.string.msg_under_review), dialogMessage());
        click(shownDialog().findViewById(R.id.btnNo));
        assertFalse(user.has("token"));
        assertNull(PreferenceStore.getInstance(app).getSessionToken());
        assertTrue(host.current() instanceof MainActivity);

        signIn();
        host.launch(new Intent(app, MainDrawerActivity.class));
        app.sendBroadcast(new Intent("eber.client.CLIENT_DECLINE"));
        host.settle();
        assertNotNull(shownDialog());
        // If approval arrives while the decline dialog is still up, the dialog closes and the main
        // drawer stays.
        app.sendBroadcast(new Intent("eber.client.CLIENT_APPROVED"));
        host.settle();
        assertNull(shownDialog());
        assertTrue(host.current() instanceof MainDrawerActivity);
    }

    @Test
    public void exitDialogClosesTheApp() throws Exception {
        signIn();
        Activity referral = host.launch(new Intent(app, ReferralEnterActivity.class));
        // Back on the referral screen asks whether to exit, and Yes finishes the activity.
        referral.onBackPressed();
        click(shownDialog().findViewById(R.id.btnYes));
        assertTrue(referral.isFinishing());
    }

    /**
     * Message text of the current shown dialog, and a NullPointerException when none is shown.
     */
    private static String dialogMessage() {
        return ((TextView) shownDialog().findViewById(R.id.tvDialogMessage)).getText().toString();
    }
}
