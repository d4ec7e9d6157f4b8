/*
 * Drives ProfileActivity against the local server. Tests sign in, optionally rewrite the user
 * record and push it into app preferences with store, then launch the screen with open. Editing
 * follows a fixed order: the first toolbar-icon tap unlocks the fields, a second tap saves, and
 * saving asks for the current password in a dialog unless the user has a social login. Assertions
 * check both the server's user record and PreferenceStore. Permission, SMS-code and crop flows are
 * driven through Robolectric shadows and the host.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnoria.eber.parser.ResponseParser;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile (ProfileActivity) through the server replacement. */
public class ProfileTest extends ServerTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same PreferenceStore instance the activity reads and writes, so values it saves can be
     * checked here.
     */
    private final PreferenceStore preferences = PreferenceStore.getInstance(app);

    @Test
    public void showsTheStoredProfileReadOnlyWithTheCountrysPhoneLength() throws Exception {
        JSONObject user = signIn();
        user.put("first_name", "Ann").put("last_name", "Lee");
        // The screen shows what preferences hold, so the changed names must be stored before
        // launch.
        store(user);
        Activity profile = open();
        assertEquals("Ann Lee", text(profile, R.id.tvProfileFirstName));
        assertEquals("Ann", text(profile, R.id.etProfileFirstName));
        assertEquals("rider@example.com", text(profile, R.id.etProfileEmail));
        assertEquals("+1", text(profile, R.id.tvProfileCountryCode));
        // Fields stay read-only until the edit icon is tapped.
        assertFalse(profile.findViewById(R.id.etProfileContactNumber).isEnabled());
        field(profile, R.id.etProfileContactNumber).setText("555012345678");
        // Twelve digits are typed and ten are kept, the length the field allows for the +1 country
        // code.
        assertEquals("5550123456", text(profile, R.id.etProfileContactNumber));
    }

    @Test
    public void editsAreSavedOnceTheCurrentPasswordIsRightWithTheNewPassword() throws Exception {
        JSONObject user = signIn();
        Activity profile = open();
        edit(profile, "Bea", "5550123456");
        field(profile, R.id.etNewPassword).setText("secret2");
        field(profile, R.id.etConfirmPassword).setText("secret2");
        // A wrong current password brings error 414, leaves the stored password unchanged and
        // keeps the screen open.
        save(profile, "wrong1");
        assertEquals(app.getString(R.string.error_code_414), ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", user.getString("password"));
        assertFalse(profile.isFinishing());

        // The same screen is saved again. The new-password fields still hold their earlier text,
        // so the password changes too.
        save(profile, "secret1");
        assertEquals("Bea", user.getString("first_name"));
        assertEquals("secret2", user.getString("password"));
        // The new phone is also written to local preferences.
        assertEquals("5550123456", preferences.getPhone());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void socialLoginUsersSeeNoPasswordFieldsAndNeedNoCurrentPassword() throws Exception {
        JSONObject user = signIn();
        user.put("login_by", "google").put("social_ids", new JSONArray().put("g1"));
        // Storing the social profile lets the screen know the user signed in through Google.
        store(user);
        Activity profile = open();
        assertEquals(View.GONE, profile.findViewById(R.id.llNewPassword).getVisibility());
        edit(profile, "Cy", "5550123456");
        // Saving a social user needs no password dialog: the tap saves and finishes at once.
        click(profile.findViewById(R.id.ivToolbarIcon));
        assertEquals("Cy", user.getString("first_name"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void changedPhoneIsVerifiedBySmsFirstWhenTheServerAsks() throws Exception {
        JSONObject user = signIn();
        preferences.setUserSms(true);
        // SMS checks are switched on both in local preferences and in the server's keys, so a
        // changed phone must be confirmed by code.
        server.appKeys.put("userSms", true);
        Activity profile = open();
        edit(profile, "Ann", "5550999999");
        click(profile.findViewById(R.id.ivToolbarIcon));
        Dialog otp = shownDialog();
        ((EditText) otp.findViewById(R.id.etSmsOtp)).setText("x");
        // The code is checked only after the password step, and the wrong code leaves the server's
        // phone unchanged.
        click(otp.findViewById(R.id.btnOtpVerify));
        password("secret1");
        assertEquals(app.getString(R.string.msg_otp_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("5550123", user.getString("phone"));

        ((EditText) otp.findViewById(R.id.etSmsOtp)).setText(server.outbox.get("+15550999999"));
        // The server's outbox, keyed by the number with its country code, holds the code that was
        // sent, so entering it lets the new phone save.
        click(otp.findViewById(R.id.btnOtpVerify));
        password("secret1");
        assertEquals("5550999999", user.getString("phone"));
    }

    @Test
    public void photoNeedsCameraAndStorageAndAPendingOneSurvivesRotation() throws Exception {
        JSONObject user = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity profile = open();
        // No gender stored: the selector shows.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llSelectGender).getVisibility());
        edit(profile, "Ann", "5550123456");
        click(profile.findViewById(R.id.ivProfileImage));
        String[] asked = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        // The first requested permission is denied and the second granted, which brings the
        // permission notice dialog.
        profile.onRequestPermissionsResult(3, asked, new int[]{-1, 0});
        assertEquals(app.getString(R.string.msg_permission_notification),
                ((TextView) shownDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
        shownDialog().dismiss();

        // Once the camera is granted, the camera choice starts a capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(profile.findViewById(R.id.ivProfileImage));
        click(shownDialog().findViewById(R.id.ivCamera));
        // recreate returns a new activity instance, so later views must come from it.
        profile = host.recreate();
        ((Spinner) profile.findViewById(R.id.selectGender)).setSelection(1);
        save(profile, "secret1");
        assertEquals("female", user.getString("gender"));
    }

    @Test
    public void galleryPhotoIsCroppedShownAndSentWithTheSave() throws Exception {
        JSONObject user = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity profile = open();
        edit(profile, "Ann", "5550123456");
        click(profile.findViewById(R.id.ivProfileImage));
        click(shownDialog().findViewById(R.id.ivGallery));
        ShadowActivity shadow = shadowOf(profile);
        // A 40 by 40 PNG in the cache dir is returned as the gallery result for the intent the
        // activity started.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Settling lets the crop screen the activity launches become current.
        host.settle();
        Activity crop = host.current();
        click(crop.findViewById(com.soundcloud.android.crop.R.id.btn_done));
        save(profile, "secret1");
        // The server stores the picture under profile_images/, and preferences keep a value ending
        // in that path.
        assertTrue(user.getString("picture").startsWith("profile_images/"));
        assertTrue(preferences.getPicture().endsWith(user.getString("picture")));
    }

    /** Stores the server's profile of the user in the app, as sign-in does. */
    private static void store(JSONObject user) throws Exception {
        // Parses the server's profile reply into preferences. The 3 is passed through as given.
        ResponseParser.getInstance().parseUserProfile(LocalServer.profile(user, "ok").toString(), 3);
    }

    private Activity open() throws Exception {
        return host.launch(new Intent(app, ProfileActivity.class));
    }

    /** Opens the fields with the edit icon and types a name and a phone. */
    private void edit(Activity profile, String firstName, String phone) throws Exception {
        // The assertion fails early if the first tap did not unlock the fields.
        click(profile.findViewById(R.id.ivToolbarIcon));
        assertTrue(profile.findViewById(R.id.etProfileFirstName).isEnabled());
        field(profile, R.id.etProfileFirstName).setText(firstName);
        field(profile, R.id.etProfileContactNumber).setText(phone);
    }

    private void save(Activity profile, String currentPassword) throws Exception {
        click(profile.findViewById(R.id.ivToolbarIcon));
        password(currentPassword);
    }

    private void password(String currentPassword) throws Exception {
        // Fills whichever dialog is showing, so the password prompt must be the one on top.
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.etDialogInput)).setText(currentPassword);
        click(dialog.findViewById(R.id.btnDialogPositive));
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
