/*
 * Drives the sign-in screen, opened from the welcome screen, against the test server. It checks
 * the form's validation toasts, the server's error messages, which screen follows a successful
 * sign-in, the location-permission dialogs, the forgotten-password dialog, and Facebook and Google
 * sign-in. Each test seeds users with server.addUser and reaches the sign-in activity through
 * openSignIn. It then types and clicks, and reads the latest toast, the shown dialog, or
 * host.current() and host.settle() to learn which activity is on top. The social test accounts set
 * on AccessToken and Auth are static, so they are cleared after every test to keep one test's
 * account out of the next.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.ondemandbay.brinew.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in from the welcome screen: password, forgotten password, Facebook and Google. */
public class SignInTest extends ServerTestCase {

    /**
     * Application context, used only to resolve the expected string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test and resets both social test accounts to null. The social sign-in test
     * relies on starting with no account, so that Facebook and Google fail at first.
     */
    @After
    public void signOutOfSocialAccounts() {
        AccessToken.setTestAccount(null, null, null, null);
        Auth.setTestAccount(null, null, null, null);
    }

    /**
     * The user's country has referral on and the user has not yet handled it, so the first success
     * lands on ReferralEnterActivity. Once is_referral is set to 1, a sign-in with the phone
     * number goes straight to MainDrawerActivity.
     */
    @Test
    public void passwordSignInChecksTheFormThenOpensReferralOrMainScreen() throws Exception {
        JSONObject user = server.addUser("rider@example.com", "secret1", "5550123", "+1");
        user.getJSONObject("country_detail").put("is_referral", true);
        Activity signIn = openSignIn();
        type(signIn, R.id.etSignInEmail, "rider@example.com");
        // The five-character "short" is refused by the form's own password check. The
        // seven-character "wrong12" below gets past it and is refused with the error_code_413
        // message instead, so the two toasts tell the two checks apart.
        type(signIn, R.id.etSignInPassword, "short");
        click(signIn.findViewById(R.id.btnSignIn));
        assertEquals(app.getString(R.string.msg_enter_valid_password), ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.etSignInPassword, "wrong12");
        click(signIn.findViewById(R.id.btnSignIn));
        assertEquals(app.getString(R.string.error_code_413), ShadowToast.getTextOfLatestToast());
        // A refused sign-in leaves the same sign-in activity on top rather than opening another
        // screen.
        assertTrue(host.current() == signIn);

        type(signIn, R.id.etSignInPassword, "secret1");
        ((TextView) signIn.findViewById(R.id.etSignInPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // settle lets the sign-in response and the start of the next activity finish before that
        // activity is read.
        assertTrue(host.settle() instanceof ReferralEnterActivity);

        // This marks the stored user as having dealt with the referral, so the same account now
        // skips the referral screen.
        user.put("is_referral", 1);
        signIn = openSignIn();
        // The phone number, without its "+1" country code, is accepted in the e-mail field as the
        // login name.
        type(signIn, R.id.etSignInEmail, "5550123");
        type(signIn, R.id.etSignInPassword, "secret1");
        click(signIn.findViewById(R.id.btnSignIn));
        assertTrue(host.current() instanceof MainDrawerActivity);
    }

    @Test
    public void refusedLocationAsksAgainOrSendsToSettingsAndGrantedStartsUpdates() throws Exception {
        Activity signIn = openSignIn();
        // These are the permissions the sign-in screen requested as soon as it opened. Indexes 0
        // and 1 are later answered with -1, PackageManager.PERMISSION_DENIED.
        String[] asked = shadowOf(signIn).getLastRequestedPermission().requestedPermissions;
        PackageManager packages = app.getPackageManager();
        // While a rationale may still be shown, a denial brings up the reason dialog, and its
        // Enable button asks again with the same request code 2.
        shadowOf(packages).setShouldShowRequestPermissionRationale(asked[0], true);
        shadowOf(packages).setShouldShowRequestPermissionRationale(asked[1], true);
        signIn.onRequestPermissionsResult(2, asked, new int[]{-1, -1});
        assertEquals(app.getString(R.string.msg_reason_for_permission_location), dialogMessage());
        click(shownDialog().findViewById(R.id.btnEnable));
        assertEquals(2, shadowOf(signIn).getLastRequestedPermission().requestCode);

        // With no rationale allowed for the first permission, it counts as permanently refused, so
        // the dialog now sends the user to the app's details page in Settings.
        shadowOf(packages).setShouldShowRequestPermissionRationale(asked[0], false);
        signIn.onRequestPermissionsResult(2, asked, new int[]{-1, -1});
        assertEquals(app.getString(R.string.msg_permission_notification), dialogMessage());
        click(shownDialog().findViewById(R.id.btnEnable));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(signIn).getNextStartedActivityForResult().intent.getAction());

        // The permissions are granted in the shadow application before the result reports 0
        // (PERMISSION_GRANTED), so any check the screen makes agrees with the result. After
        // settle, a GPS request pending on the shadow LocationManager shows that updates were
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        signIn.onRequestPermissionsResult(2, asked, new int[]{0, 0});
        host.settle();
        assertFalse(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * "rider" is not an e-mail address and gets the valid-email toast. An unknown address gets the
     * error_code_404 message and the dialog stays open for another try. A known address gets the
     * fixed success text, closes the dialog, and leaves an entry in server.outbox keyed by that
     * address.
     */
    @Test
    public void forgotPasswordChecksTheEmailAndSendsANewPasswordToAKnownOne() throws Exception {
        server.addUser("rider@example.com", "secret1", "5550123", "+1");
        Activity signIn = openSignIn();
        click(signIn.findViewById(R.id.tvForgotPassword));
        Dialog dialog = shownDialog();
        type(dialog, R.id.etDialogInput, "rider");
        click(dialog.findViewById(R.id.btnDialogPositive));
        assertEquals(app.getString(R.string.msg_enter_valid_email), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.etDialogInput, "nobody@example.com");
        click(dialog.findViewById(R.id.btnDialogPositive));
        assertEquals(app.getString(R.string.error_code_404), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        type(dialog, R.id.etDialogInput, "rider@example.com");
        click(dialog.findViewById(R.id.btnDialogPositive));
        assertEquals("A new password was sent to your e-mail", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(server.outbox.containsKey("rider@example.com"));
    }

    @Test
    public void socialSignInFailsWithoutAnAccountAndLogsInAKnownSocialId() throws Exception {
        // The stored user carries "g-42" among its social ids, which is what lets the later Google
        // account sign in.
        server.addUser("rider@example.com", "secret1", "5550123", "+1")
                .getJSONArray("social_ids").put("g-42");
        Activity signIn = openSignIn();
        // With no Facebook test account set, because of the reset after each test, the Facebook
        // button fails at once with its toast.
        click(signIn.findViewById(R.id.ivFacebook));
        assertEquals(app.getString(R.string.message_can_not_signin_facebook), ShadowToast.getTextOfLatestToast());
        googleSignIn(signIn);
        assertEquals(app.getString(R.string.message_can_not_signin_google), ShadowToast.getTextOfLatestToast());

        // The Google test account's id matches the stored social id, so the same Google flow now
        // signs in and opens the main drawer.
        Auth.setTestAccount("g-42", "rider@example.com", "Ana Lopez", null);
        googleSignIn(signIn);
        assertTrue(host.current() instanceof MainDrawerActivity);
    }

    @Test
    public void unknownFacebookAccountRegistersThroughTheAdditionalFields() throws Exception {
        // A Facebook account whose id no stored user holds is sent to registration through the
        // additional-fields dialog.
        AccessToken.setTestAccount("fb-7", "Ana", "Lopez", "ana@example.com");
        Activity signIn = openSignIn();
        click(signIn.findViewById(R.id.ivFacebook));
        // topDialog is used here because progress dialogs may open and close above the fields
        // dialog.
        Dialog fields = topDialog();
        EditText email = fields.findViewById(R.id.edtEmailRegDialog);
        assertEquals("ana@example.com", email.getText().toString());
        // The e-mail comes from the Facebook account and is shown locked, so only the contact
        // number can be edited.
        assertFalse(email.isEnabled());
        assertEquals("+1", ((TextView) fields.findViewById(R.id.tvCountryCodeRegDialog)).getText().toString());
        // The six-digit "555019" is refused with the valid-number toast, while the ten-digit
        // "5550190000" below is accepted and moves on to the OTP dialog.
        type(fields, R.id.edtContactNumberRegDialog, "555019");
        click(fields.findViewById(R.id.btnRegisterDialog));
        assertEquals(app.getString(R.string.msg_enter_valid_number), ShadowToast.getTextOfLatestToast());

        type(fields, R.id.edtContactNumberRegDialog, "5550190000");
        click(fields.findViewById(R.id.btnRegisterDialog));
        Dialog otp = topDialog();
        // "000000" is a code that was not sent, so it gets the wrong-OTP toast and the dialog
        // stays for another try.
        type(otp, R.id.etEmailOtp, "000000");
        click(otp.findViewById(R.id.btnOtpVerify));
        assertEquals(app.getString(R.string.msg_otp_wrong), ShadowToast.getTextOfLatestToast());
        // The code that was actually sent is read back from server.outbox under the account's
        // e-mail.
        type(otp, R.id.etEmailOtp, server.outbox.get("ana@example.com"));
        click(otp.findViewById(R.id.btnOtpVerify));
        assertTrue(host.current() instanceof PaymentActivity);
        // The new registration is stored under "u1". It keeps the Facebook id as its first social
        // id and "facebook" as its login method.
        JSONObject user = server.users.get("u1");
        assertEquals("fb-7", user.getJSONArray("social_ids").getString(0));
        assertEquals("facebook", user.getString("login_by"));
    }

    /**
     * Launches the app afresh on every call, taps the welcome screen's sign-in text and returns
     * the activity now on top. The callers expect that to be the sign-in screen.
     */
    private Activity openSignIn() throws Exception {
        click(host.launchApp().findViewById(R.id.tvSingIn));
        return host.current();
    }

    /**
     * Clicking Google starts an activity for a result, and this method answers that same request
     * with RESULT_OK and an empty intent. Whether sign-in then succeeds depends only on the Auth
     * test account. settle lets the result handling and any server call finish.
     */
    private void googleSignIn(Activity signIn) throws Exception {
        click(signIn.findViewById(R.id.ivGoogle));
        Intent asked = shadowOf(signIn).getNextStartedActivityForResult().intent;
        shadowOf(signIn).receiveResult(asked, Activity.RESULT_OK, new Intent());
        host.settle();
    }

    /**
     * screen has to be an Activity or a Dialog, and any other object fails the Dialog cast. The
     * view found by id has to be an EditText.
     */
    static void type(Object screen, int id, String text) {
        ((EditText) (screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : ((Dialog) screen).findViewById(id))).setText(text);
    }

    /** The newest dialog still on screen (progress dialogs come and go over the others). */
    static Dialog topDialog() {
        // The shown-dialog list can still hold dialogs that have since been dismissed. Walking
        // from the newest one and checking isShowing skips them, and the result is null when none
        // is still up.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /**
     * Reads the message of the dialog that shownDialog returns, and fails with a
     * NullPointerException when no dialog is shown.
     */
    private static String dialogMessage() {
        return ((TextView) shownDialog().findViewById(R.id.tvDialogMessage)).getText().toString();
    }
}
