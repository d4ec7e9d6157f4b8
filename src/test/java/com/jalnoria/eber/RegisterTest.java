/*
 * Walks through registration as a user would, starting from the welcome screen's register link and
 * running against the local server. The tests cover form validation and the emailed code check,
 * the profile photo's path through permissions, the camera and the crop screen, the terms page and
 * the prompt before leaving, the referral code screen, and a failed country list. Shared helpers
 * open the register screen with location granted, fill the same form fields, and read a view's
 * text from either an activity or a dialog, while topDialog and type come from SignInTest.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jalnoria.eber.SignInTest.topDialog;
import static com.jalnoria.eber.SignInTest.type;
import static org.robolectric.Shadows.shadowOf;

/** Register from the welcome screen: the form, its photo, the terms, then the referral code. */
public class RegisterTest extends ServerTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void registerChecksTheFormVerifiesAndSendsTheChosenGender() throws Exception {
        Activity register = openRegister();
        // The country is the United States before any choice is made.
        assertEquals("United States", text(register, R.id.tvRegisterCountryName));
        View button = register.findViewById(R.id.btnRegisterDone);
        // Done stays unclickable until the terms box is ticked.
        assertFalse(button.isClickable());
        ((CheckBox) register.findViewById(R.id.cbTerms)).setChecked(true);
        assertTrue(button.isClickable());
        click(register.findViewById(R.id.llRegisterCountry));
        ((ListView) topDialog().findViewById(R.id.lvCountries)).performItemClick(null, 1, 1);
        assertEquals("+91", text(register, R.id.tvCountryCode));
        // Five digits are refused as a number for that country, so a toast asks for a valid one.
        fillForm(register, "98765");
        ((Spinner) register.findViewById(R.id.selectGender)).setSelection(1);
        click(button);
        assertEquals(app.getString(R.string.msg_enter_valid_number), ShadowToast.getTextOfLatestToast());

        type(register, R.id.etContactNumber, "9876543210");
        click(button);
        // A valid number opens the email code dialog, and the code is read from the server's
        // outbox for that address.
        Dialog otp = topDialog();
        type(otp, R.id.etEmailOtp, server.outbox.get("ana@example.com"));
        click(otp.findViewById(R.id.btnOtpVerify));
        // Verifying completes registration: the new user is the server's first, u1, and its id is
        // stored locally.
        assertTrue(host.current() instanceof ReferralEnterActivity);
        JSONObject user = server.users.get("u1");
        assertEquals("female", user.getString("gender"));
        assertEquals("u1", PreferenceStore.getInstance(app).getUserId());
    }

    @Test
    public void cameraPhotoIsCroppedSquareAndSentWithTheRegistration() throws Exception {
        // With email verification off, Done registers without the code dialog.
        server.appKeys.put("userEmailVerification", false);
        Activity register = openRegister();
        click(register.findViewById(R.id.ivProfilePicture));
        // The tap asks for permissions with the camera first; a result of -1 (denied) for it shows
        // the notice dialog rather than a picker.
        String[] asked = shadowOf(register).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        register.onRequestPermissionsResult(3, asked, new int[]{-1, 0});
        assertEquals(app.getString(R.string.msg_permission_notification),
                text(topDialog(), R.id.tvDialogMessage));
        topDialog().dismiss();
        // The camera alone is not enough: storage is asked for, and refusing it opens no picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(register.findViewById(R.id.ivProfilePicture));
        assertEquals(null, topDialog());
        // Granting the camera but denying the second permission still ends in the notice.
        register.onRequestPermissionsResult(3, asked, new int[]{0, -1});
        assertEquals(app.getString(R.string.msg_permission_notification),
                text(topDialog(), R.id.tvDialogMessage));
        topDialog().dismiss();

        // Once every permission is granted the picker opens, and its camera choice starts a
        // capture for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        register.onRequestPermissionsResult(3, asked, new int[]{0, 0});
        click(topDialog().findViewById(R.id.ivCamera));
        Intent camera = shadowOf(register).getNextStartedActivityForResult().intent;
        // The app hands the camera a file Uri, and the test writes a 40 by 30 JPEG under that name
        // in the pictures folder, acting as the camera.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(
                app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK passes the photo on to the crop screen, which becomes the current activity.
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        Activity crop = host.settle();
        click(crop.findViewById(com.soundcloud.android.crop.R.id.btn_done));
        Intent cropped = shadowOf(crop).getResultIntent();
        Bitmap square = BitmapFactory.decodeFile(cropped.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        // The 40 by 30 source comes back square from the crop.
        assertEquals(square.getWidth(), square.getHeight());
        // The cropped photo shows (Glide's drawable), not the error placeholder.
        assertTrue(((ImageView) register.findViewById(R.id.ivProfilePicture)).getDrawable()
                instanceof GlideDrawable);

        ((CheckBox) register.findViewById(R.id.cbTerms)).setChecked(true);
        fillForm(register, "5550190000");
        click(register.findViewById(R.id.btnRegisterDone));
        // Without email verification Done goes straight to payment, and the server keeps the
        // upload under the user's id.
        assertTrue(host.current() instanceof PaymentActivity);
        assertEquals("uploads/u1.jpg", server.users.get("u1").getString("picture"));
    }

    @Test
    public void termsOpenFromRegisterAndBackAsksBeforeLeaving() throws Exception {
        Activity register = openRegister();
        click(register.findViewById(R.id.tvTerms));
        Activity terms = host.current();
        // The terms link opens a web page titled with the terms string and loaded from the terms
        // address.
        assertEquals(app.getString(R.string.title_terms_condition), text(terms, R.id.tvToolbarTitle));
        assertEquals("https://rideservice.example/terms",
                shadowOf((WebView) terms.findViewById(R.id.webViewTerms)).getLastLoadedUrl());

        // Back on the register screen asks before leaving: No keeps the screen open and Yes
        // returns to the welcome screen.
        register.onBackPressed();
        assertEquals(app.getString(R.string.msg_not_save), text(topDialog(), R.id.tvDialogMessage));
        click(topDialog().findViewById(R.id.btnNo));
        assertFalse(register.isFinishing());
        register.onBackPressed();
        click(topDialog().findViewById(R.id.btnYes));
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void referralCodeIsRefusedWhenUnknownAndAppliedWhenKnownOrSkipped() throws Exception {
        JSONObject user = signIn();
        // A second user whose referral code is the valid one to enter.
        JSONObject friend = server.addUser("friend@example.com", "secret2", "5550124", "+1");
        Intent referral = new Intent(app, ReferralEnterActivity.class);
        Activity screen = host.launch(referral);
        // A rotation keeps the session the request needs.
        screen = host.recreate();
        // An unknown code shows the invalid-referral row and leaves is_referral at 0.
        type(screen, R.id.etReferralCode, "NOSUCHCODE");
        click(screen.findViewById(R.id.btnReferralSubmit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llInvalidReferral).getVisibility());
        assertEquals(0, user.getInt("is_referral"));

        // The friend's code is accepted, sets is_referral to 1 and moves on to payment.
        type(screen, R.id.etReferralCode, friend.getString("referral_code"));
        click(screen.findViewById(R.id.btnReferralSubmit));
        assertTrue(host.current() instanceof PaymentActivity);
        assertEquals(1, user.getInt("is_referral"));

        // Skipping from a new referral screen also goes to payment and keeps the session token
        // stored at sign-in.
        click(host.launch(referral).findViewById(R.id.btnReferralSkip));
        assertTrue(host.current() instanceof PaymentActivity);
        assertEquals(user.getString("token"), PreferenceStore.getInstance(app).getSessionToken());
    }

    @Test
    public void failedCountryListLeavesNoProgressDialog() throws Exception {
        // A 400 reply for the country list must not leave a progress dialog showing.
        server.on("/country_list", fields -> LocalServer.error(400));
        openRegister();
        assertEquals(null, topDialog());
    }

    /** The register screen from the welcome screen, with location allowed so countries load. */
    private Activity openRegister() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // launchApp starts on the welcome screen, and its register link leaves the register screen
        // current once settled.
        click(host.launchApp().findViewById(R.id.tvRegister));
        return host.current();
    }

    private static void fillForm(Activity register, String phone) {
        type(register, R.id.etFirstName, "Ana");
        type(register, R.id.etLastName, "Lopez");
        type(register, R.id.etRegisterEmailId, "ana@example.com");
        type(register, R.id.etRegisterPassword, "secret1");
        type(register, R.id.etContactNumber, phone);
    }

    /**
     * Takes either an activity or a dialog; any other object fails the cast to Dialog.
     */
    private static String text(Object screen, int id) {
        return ((TextView) (screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : ((Dialog) screen).findViewById(id))).getText().toString();
    }
}
