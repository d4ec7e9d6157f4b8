/*
 * Signs a user in with an email or phone and a password, or through Facebook or Google. When the
 * server refuses a social login, it collects email, phone and country in a dialog and registers
 * the social account instead. Every request goes out through WebRequest or MultipartUploader with
 * a numeric service code, and every reply comes back to onResponse, which routes it by that code
 * to one handler. The Facebook and Google callbacks store the social id, names, email and picture
 * in fields, and loginUser and registerUser later read them. Location permission is asked on each
 * start, and the last known location lets GeocodeTask preselect the country and city used for
 * registration.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.CountryPickerDialog;
import com.jalnoria.eber.components.ForgotPasswordDialog;
import com.jalnoria.eber.components.MyAppTitleFontTextView;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextViewMedium;
import com.jalnoria.eber.components.OtpDialog;
import com.jalnoria.eber.models.Country;
import com.jalnoria.eber.models.SessionManager;
import com.jalnoria.eber.parser.MultipartUploader;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.LocationHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.ondemandbay.brinew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own click listener, as the editor-action listener of the password field and as
 * the LocationHelper callback receiver, so user, network and location events all land on methods
 * of this one object.
 */
public class SignInActivity extends BaseActivity implements TextView.OnEditorActionListener, LocationHelper.LocationCallbacks {
    private TextInputLayout emailInputLayout;
    private MyFontButton signInButton;
    private MyAppTitleFontTextView forgotPasswordLink;
    private MyFontEdittextView emailField, passwordField;
    private MyAppTitleFontTextView registerLink;
    private ImageView facebookIcon, socialProfileImage, googleIcon;
    /**
     * Created in onCreate and handed to LoginManager. onActivityResult forwards every result that
     * is not request 2 or 2001 here, which is how the Facebook callback gets its outcome.
     */
    private CallbackManager callbackManager;
    /**
     * Non-null only while the dialog is built or showing. dismissAdditionalFieldsDialog sets it
     * back to null so the next call builds a fresh dialog.
     */
    private Dialog additionalFieldsDialog;
    private CountryPickerDialog countryPickerDialog;
    private MyFontEdittextView dialogEmailField, dialogPhoneField;
    private MyFontButton dialogRegisterButton;
    private MyFontTextViewMedium countryCodeText;
    /**
     * Set by the Glide listener in loadSocialProfilePicture and written to disk at once by
     * saveProfileImageToFile.
     */
    private Bitmap profileBitmap;
    /**
     * Filled by the Facebook and Google callbacks before loginUser runs. registerUser reads them
     * again if the social login has to become a registration.
     */
    private String socialId, firstName, lastName, socialPictureUrl;
    /**
     * Empty until appConfig.parseCountries fills this same list in place when the country list
     * reply arrives. selectCountry and CountryPickerDialog both read from it.
     */
    private ArrayList<Country> countries;

    /**
     * Copied from the selected country and checked by validateRegistrationFields. Both stay 0
     * until a country is selected, so any non-empty phone then fails the range check: length 8 is
     * greater than max 0.
     */
    private int maxPhoneLength, minPhoneLength;
    /**
     * Set once in onConnected and may stay null. handleCountriesResponse runs GeocodeTask only
     * when it is non-null.
     */
    private Location lastLocation;
    /**
     * countryCode starts as an empty string, so equalsIgnoreCase never meets null and the first
     * selection always differs and clears the phone field. cityName is sent to the server only
     * when non-empty.
     */
    private String countryCode = "", countryName, cityName;
    private OtpDialog otpDialog;
    private ConfirmDialogNoTitle permissionDialog;
    /**
     * Copied from the preferences in onCreate. They decide whether registration first asks for a
     * verification code and which code fields OtpDialog shows.
     */
    private boolean emailVerificationRequired, smsVerificationRequired;
    /**
     * otpForEmail and otpForSms stay null unless the OTP dialog's verify button was pressed.
     * loginBy starts as "manual" and is overwritten by every loginUser call, and registration
     * reuses it.
     */
    private String otpForEmail, otpForSms, loginBy = "manual", socialEmail;
    private LocationHelper locationHelper;
    /**
     * Stays null unless a social picture was downloaded and saved. registerUser passes whatever
     * value it holds at that moment to MultipartUploader.
     */
    private File profileImageFile = null;
    private ForgotPasswordDialog forgotPasswordDialog;

    /**
     * Registers the callback again on every call, then starts a login that asks only for the email
     * read permission. Success continues into requestFacebookProfile; cancelling does nothing; an
     * error shows a toast.
     */
    private void loginWithFacebook() {
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // This progress dialog stays up until the Graph request's callback in
                // requestFacebookProfile removes it.
                AppUtils.showCustomProgressDialog(SignInActivity.this, "", false, null);
                requestFacebookProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                AppLog.log("Facebook error :", "" + error);
                AppUtils.showToast(getString(R.string.message_can_not_signin_facebook),
                        SignInActivity.this);
            }

        });
        // The login result comes back through onActivityResult, which passes it to callbackManager
        // and so to the callback registered above.
        loginManager.logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    private void startGoogleSignIn() {
        // Uses the GoogleApiClient held by locationHelper. The result returns to onActivityResult
        // under request code 2001, which hands it to handleGoogleResult.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(locationHelper.googleApiClient);
        startActivityForResult(intent, 2001);
    }

    private void googleSignOut() {
        // Called before each Google sign-in from onClick. The outcome is only logged, and
        // startGoogleSignIn runs right after without waiting for it.
        Auth.GoogleSignInApi.signOut(locationHelper.googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                AppLog.log("Google SignOut", "" + status);
            }
        });
    }

    /**
     * Writes profileBitmap as a quality-100 JPEG to a fixed name in the app's files directory,
     * replacing any earlier file. The File object is returned even when an exception was caught
     * while writing.
     */
    private File saveProfileImageToFile() {
        File file = new File(getFilesDir(), "image.jpg");
        try {

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    /**
     * Does nothing while the dialog is already showing; otherwise it builds a new dialog each
     * time. The dialog's views are stored in fields shared with validateRegistrationFields,
     * registerUser and the country selection code.
     */
    private void showAdditionalFieldsDialog() {
        if (additionalFieldsDialog != null && additionalFieldsDialog.isShowing()) {
            return;
        }
        additionalFieldsDialog = new Dialog(this);
        additionalFieldsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        additionalFieldsDialog.setContentView(R.layout.layout_additional_fields);
        dialogEmailField = (MyFontEdittextView) additionalFieldsDialog.findViewById(R.id.edtEmailRegDialog);
        dialogPhoneField = (MyFontEdittextView) additionalFieldsDialog.findViewById(R.id.edtContactNumberRegDialog);
        dialogRegisterButton = (MyFontButton) additionalFieldsDialog.findViewById(R.id.btnRegisterDialog);
        countryCodeText = (MyFontTextViewMedium) additionalFieldsDialog.findViewById(R.id.tvCountryCodeRegDialog);
        dialogEmailField.setText(socialEmail);
        // With no social email, the field is emptied and left editable so the user types one. A
        // known email is locked, and focus moves to the phone field.
        if (TextUtils.isEmpty(socialEmail)) {
            dialogEmailField.getText().clear();
            dialogEmailField.setEnabled(true);
        } else {
            dialogEmailField.setEnabled(false);
            dialogPhoneField.requestFocus();
        }
        // Both clicks go to onClick, which tells them apart by the view ids btnRegisterDialog and
        // tvCountryCodeRegDialog.
        dialogRegisterButton.setOnClickListener(this);
        countryCodeText.setOnClickListener(this);
        // Widens the dialog window to the full screen width; the height follows its content.
        WindowManager.LayoutParams layoutParams = additionalFieldsDialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        additionalFieldsDialog.getWindow().setAttributes(layoutParams);

        additionalFieldsDialog.show();
        // The country list is fetched only after the dialog's views exist, because
        // handleCountriesResponse writes into countryCodeText and dialogPhoneField.
        fetchCountries();
    }

    private void dismissAdditionalFieldsDialog() {
        if (additionalFieldsDialog != null && additionalFieldsDialog.isShowing()) {
            additionalFieldsDialog.dismiss();
            additionalFieldsDialog = null;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with NEW_TASK brings up MainActivity on a cleared stack.
     * finishAffinity then closes this activity and the others of its affinity below it.
     */
    private void goBackToMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Builds a new dialog on every call. Send checks the address locally, and only a valid one is
     * sent. The dialog stays open until handleForgotPasswordResponse dismisses it on a successful
     * reply.
     */
    private void showForgotPasswordDialog() {
        forgotPasswordDialog = new ForgotPasswordDialog(this,
                getResources().getString(R.string.text_forgot_password),
                getResources().getString(R.string.text_send),
                getResources().getString(R.string.text_cancel),
                getResources().getString(R.string.text_email), true) {


            @Override
            public void onNegativeClick() {
                dismiss();
            }

            @Override
            public void onPositiveClick(EditText editText) {
                if (AppUtils.isValidEmail(editText.getText().toString())) {
                    sendForgotPasswordRequest(editText.getText().toString());
                } else {
                    AppUtils.showToast(getResources().
                                    getString(R.string.msg_enter_valid_email),
                            SignInActivity.this);
                }
            }

            @Override
            public void onDialogClosed() {
            }

        };
        forgotPasswordDialog.show();
    }

    private void requestLocationPermission() {
        // Asks only when neither coarse nor fine location is granted; holding either one starts
        // updates at once. The answer arrives in onRequestPermissionsResult under request code 2.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            locationHelper.startLocationUpdates();
        }
    }

    /**
     * Shown when the user denied location but may still be asked. Retrying requests both
     * permissions again; the other button closes the activity stack through finishAffinity, so
     * signing in cannot go on without location.
     */
    private void showLocationPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new ConfirmDialogNoTitle(this,
                getResources().getString(R.string.msg_reason_for_permission_location),
                getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(SignInActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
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
     * Clearing the reference lets this rationale dialog or the settings dialog be shown again.
     * Both share permissionDialog, so only one of them is ever up at a time.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    private void fetchCountries() {
        // This progress dialog is removed in handleCountriesResponse, and only after the list
        // parsed.
        AppUtils.showCustomProgressDialog(this, "", false, null);
        // Service code 51 is matched in onResponse, which routes the reply to
        // handleCountriesResponse.
        new WebRequest(this, "https://api.example/country_list", null, 51, this, "GET");
    }

    /**
     * Applies the chosen country to the registration dialog. The phone field is cleared only when
     * the phone code changes: picking another country with the same code keeps the typed number,
     * while moving from one code to a different one clears it.
     */
    private void showCountryPicker() {
        countryPickerDialog = null;
        countryPickerDialog = new CountryPickerDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> arrayList) {
                // Positions refer to the list the picker passes back, which is why this reads from
                // arrayList rather than from countries.
                if (!countryCode.equalsIgnoreCase(arrayList.get(position).getCountryPhoneCode())) {
                    dialogPhoneField.getText().clear();
                    countryCode = arrayList.get(position).getCountryPhoneCode();
                }
                maxPhoneLength = arrayList.get(position).getPhoneNumberMaxLength();
                minPhoneLength = arrayList.get(position).getPhoneNumberMinLength();
                // Replaces the phone field's length cap with the new country's maximum before the
                // keyboard is shown again for phone entry.
                applyPhoneLengthFilter(maxPhoneLength);
                countryName = arrayList.get(position).getCountryName();
                countryCodeText.setText(arrayList.get(position).getCountryPhoneCode());
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryPickerDialog.dismiss();
            }
        };
        countryPickerDialog.show();
    }

    /**
     * Only one OTP dialog at a time. It shows the code fields for whichever verification flags are
     * on, and each verify press sends the whole registration again with the typed codes.
     * handleRegisterResponse dismisses it on success.
     */
    private void showOtpDialog() {
        if (otpDialog != null && otpDialog.isShowing()) {
            return;
        }
        otpDialog = new OtpDialog(this, emailVerificationRequired, smsVerificationRequired) {
            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onVerifyClicked(EditText editTextMail, EditText editTextSms) {
                // The server checks the typed codes with the registration; a wrong one is
                // refused with error_code 415 (msg_otp_wrong) and this dialog stays.
                otpForEmail = editTextMail.getText().toString();
                otpForSms = editTextSms.getText().toString();
                registerUser(loginBy);
            }
        };
        otpDialog.show();
    }

    /**
     * Checks in this order, stopping at the first failure: email present, email well formed, phone
     * present, phone length within the selected country's range. For example, with min 10 and max
     * 10, "98765" has length 5 and fails. The failing field gets focus, and the toast below shows
     * the message.
     */
    private void validateRegistrationFields() {
        int phoneLength = dialogPhoneField.getText().toString().length();
        String errorMessage = null;
        View focusView = null;

        if (TextUtils.isEmpty(dialogEmailField.getText().toString().trim())) {
            errorMessage = getString(R.string.msg_enter_email);
            focusView = dialogEmailField;
            focusView.requestFocus();
        } else if (!AppUtils.isValidEmail(dialogEmailField.getText().toString().trim())) {
            errorMessage = getString(R.string.msg_enter_valid_email);
            focusView = dialogEmailField;
            focusView.requestFocus();
        } else if (TextUtils.isEmpty(dialogPhoneField.getText().toString())) {
            errorMessage = getString(R.string.msg_enter_number);
            focusView = dialogPhoneField;
            focusView.requestFocus();
        } else if (phoneLength > maxPhoneLength || phoneLength < minPhoneLength) {
            errorMessage = getString(R.string.msg_enter_valid_number);
            focusView = dialogPhoneField;
            focusView.requestFocus();
        } else if (emailVerificationRequired || smsVerificationRequired) {
            requestVerification();
        } else {
            registerUser(loginBy);
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestVerification() {
        // Sends the typed email, the phone and the shown phone code. Service code 41 routes the
        // reply to handleVerificationResponse, which opens the OTP dialog on success.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.accumulate("email", dialogEmailField.getText());
            jsonParams.accumulate("phone", dialogPhoneField.getText());
            jsonParams.accumulate("country_phone_code", countryCodeText.getText().toString());
            jsonParams.accumulate("type", 1);
            new WebRequest(this, "https://api.example/verification", jsonParams, 41, this, "POST");
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("SignInActivity", e);
        }
    }

    /**
     * Asks the Graph API for the signed-in user's id, first and last name and email, stores them
     * in the social fields, then tries loginUser("facebook").
     */
    private void requestFacebookProfile(final AccessToken accessToken) {
        final GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject object, GraphResponse response) {
                // Removes the progress dialog shown in onSuccess before anything else, so it goes
                // away on every outcome.
                AppUtils.removeCustomProgressDialog();
                // A failed request (no connection) gives no object.
                if (object == null) {
                    return;
                }
                try {

                    // Builds the profile picture address from the Facebook id with a fixed 250 by
                    // 250 size. It is downloaded only if the login later has to become a
                    // registration.
                    URL imageUrl = new URL("https://graph.facebook.com/" + object.getString("id") + "/picture?width=250&height=250");
                    socialPictureUrl = imageUrl.toString();
                    // The email is read only when present. When socialEmail is empty,
                    // showAdditionalFieldsDialog leaves its email field editable for the user.
                    if (object.has("email")) {
                        socialEmail = object.getString("email");
                    }

                    socialId = object.getString("id");
                    firstName = object.getString("first_name");
                    lastName = object.getString("last_name");
                    // Reached only when the id and both names parsed. A JSONException skips the
                    // login and leaves socialPictureUrl empty.
                    loginUser("facebook");
                } catch (MalformedURLException | JSONException e) {
                    e.printStackTrace();
                    socialPictureUrl = "";
                }
                AppLog.log("fb response", object.toString());
            }
        });
        Bundle parameters = new Bundle();

        // This fields parameter limits the Graph reply to these four values.
        parameters.putString("fields", "id, first_name, last_name, email");
        request.setParameters(parameters);
        // Runs off the calling thread; onCompleted above receives the result later.
        request.executeAsync();
    }

    /**
     * Copies the Google account's id and email, splits the display name at whitespace and tries
     * loginUser("google"). For example, "Ana Maria Lopez" gives first name "Ana" and last name
     * "Maria", and the third part is dropped; a single word "Ana" gives an empty last name.
     */
    private void handleGoogleResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            try {
                GoogleSignInAccount googleAccount = result.getSignInAccount();
                socialId = googleAccount.getId();
                socialEmail = googleAccount.getEmail();
                String googleFullName = googleAccount.getDisplayName();
                if (googleFullName.trim().contains(" ")) {
                    String[] googleFullNameArray = googleFullName.split("\\s+");

                    firstName = googleFullNameArray[0].trim();
                    lastName = googleFullNameArray[1].trim();
                } else {
                    firstName = googleFullName.trim();
                    lastName = "";
                }
                socialPictureUrl = googleAccount.getPhotoUrl().toString();
                loginUser("google");
            } catch (Exception e) {
                loginUser("google");
                AppLog.handleException("SignInActivity", e);
            }
        } else {
            // On failure the status code is logged and a toast is shown; no login request is made.
            AppLog.log("Error", "" + result.getStatus().getStatusCode());
            AppUtils.showToast(getString(R.string.message_can_not_signin_google), this);
        }
    }

    /**
     * The request asked for {FINE, COARSE}, so index 0 is fine location and index 1 is coarse;
     * either grant starts updates. On a denial, the rationale dialog appears only when both
     * permissions may still be explained. Otherwise the settings dialog opens under request code
     * 2, and returning from settings checks the permission again in onActivityResult.
     */
    private void handlePermissionResults(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            locationHelper.startLocationUpdates();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            boolean shouldShowReasonLocation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);


            if (shouldShowReasonLocation) {
                showLocationPermissionDialog();
            } else {
                showPermissionSettingsDialog(2);
            }
        }
    }

    /**
     * Stores loginType in loginBy for handleLoginResponse and for a later registration. A manual
     * login sends the typed value under "email"; a social one sends socialId under
     * "social_unique_id". The password field's text is sent in both cases. Service code 3 routes
     * the reply to handleLoginResponse.
     */
    private void loginUser(String loginType) {
        loginBy = loginType;
        AppLog.log("SignInActivity", "SingIn valid");
        JSONObject jsonParams = new JSONObject();
        try {
            String uniqueKey = TextUtils.equals(loginType, "manual") ? "email" : "social_unique_id";
            String value = TextUtils.equals(loginType, "manual") ? emailField.getText().toString() : socialId;
            jsonParams.accumulate(uniqueKey, value);
            jsonParams.accumulate("password", passwordField.getText().toString());
            jsonParams.accumulate("device_type", "android");
            jsonParams.accumulate("device_token", preferences.getDeviceToken());
            jsonParams.accumulate("login_by", loginType);
            jsonParams.accumulate("app_version", getAppVersionName());
            AppUtils.showCustomProgressDialog(this,
                    getResources().getString(R.string.msg_waiting_for_sing_in), false, null);
            new WebRequest(this, "https://api.example/userslogin", jsonParams, 3, this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("SignInActivity", e);
        }
    }

    private void handleLoginResponse(final String response, int serviceCode) {

        // appConfig.parseUserProfile decides success from the reply. On success the referral
        // screen opens only while referral is enabled and its state is 0; otherwise the main
        // drawer opens.
        if (appConfig.parseUserProfile(response, serviceCode)) {
            AppLog.log("RegisterActivity", "LogIn Success");
            SessionManager.getInstance().clearData();
            AppUtils.removeCustomProgressDialog();
            if (preferences.isReferralEnabled() && preferences.getReferralState() == 0) {
                openReferral();
            } else {
                openMainDrawer();
            }
        } else {
            // A refused social login turns into registration: the picture download starts and the
            // additional-fields dialog opens with the stored social data. A refused manual login
            // only removes the progress dialog.
            if (!TextUtils.equals(loginBy, "manual")) {
                loadSocialProfilePicture(socialPictureUrl);
                showAdditionalFieldsDialog();
            }
            AppUtils.removeCustomProgressDialog();
            AppLog.log("RegisterActivity", "LogIn Failed");
        }

    }

    /**
     * Loads the picture as a Bitmap and caches every form on disk. Both callbacks return true,
     * which in Glide means the event is handled, so the bitmap is not put into socialProfileImage;
     * that view serves only as the load target.
     */
    private void loadSocialProfilePicture(final String socialPictureUrl) {
        Glide.with(getApplicationContext()).load(socialPictureUrl).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                             boolean isFromMemoryCache, boolean isFirstResource) {
                profileBitmap = resource;
                // The file is written as soon as the bitmap arrives. A failed load sets
                // profileImageFile to null, so registration is sent with no picture file.
                profileImageFile = saveProfileImageToFile();
                return true;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target,
                             boolean isFirstResource) {
                AppLog.handleException("Social profile exception", e);
                profileImageFile = null;
                return true;
            }
        }).into(socialProfileImage);
    }

    /**
     * On success it closes the additional-fields and OTP dialogs. It opens the referral screen
     * whenever referral is enabled, without the state check used after login; otherwise it opens
     * the payment screen. On failure only the progress dialog is removed, so the OTP dialog stays
     * for another try.
     */
    private void handleRegisterResponse(final String response, int serviceCode) {
        if (appConfig.parseUserProfile(response, serviceCode)) {
            AppUtils.removeCustomProgressDialog();
            dismissAdditionalFieldsDialog();
            if (otpDialog != null) {
                otpDialog.dismiss();
            }

            if (preferences.isReferralEnabled()) {
                openReferral();
            } else {
                openPaymentScreen();
            }
        } else {
            AppUtils.removeCustomProgressDialog();
        }
    }

    /**
     * On success it closes the forgot-password dialog and shows the server's message. On failure
     * the error code goes to showErrorToast, and the dialog stays open for another address.
     */
    private void handleForgotPasswordResponse(String response) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing())
                    forgotPasswordDialog.dismiss();
                AppUtils.showToast(jsonObject.getString("message"), this);
                AppUtils.removeCustomProgressDialog();
            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException("SignInActivity", e);
        }
    }

    /**
     * Opens when location was denied and cannot be asked for again. Settings opens the app
     * settings screen under requestCode, and returning from it runs requestLocationPermission
     * again through onActivityResult. Exit closes the activity stack.
     */
    private void showPermissionSettingsDialog(final int requestCode) {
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

    private void sendForgotPasswordRequest(String email) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.accumulate("email", email);
            jsonParams.accumulate("type", 1);
            // Service code 37 routes the reply to handleForgotPasswordResponse.
            new WebRequest(this, "https://api.example/forgotpassword", jsonParams, 37, this, "POST");
            AppUtils.showCustomProgressDialog(this,
                    getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("SignInActivity", e);
        }
    }

    /**
     * Applies the entry at position in countries to the phone length limits, the phone code and
     * the country name. countries must hold at least position + 1 entries. As in the picker, the
     * typed phone is cleared only when the phone code really changes.
     */
    private void selectCountry(int position) {

        maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
        minPhoneLength = countries.get(position).getPhoneNumberMinLength();

        if (!countryCode.equalsIgnoreCase(countries.get(position).getCountryPhoneCode())) {
            dialogPhoneField.getText().clear();
            countryCode = countries.get(position).getCountryPhoneCode();
        }
        applyPhoneLengthFilter(maxPhoneLength);
        countryCodeText.setText(countries.get(position).getCountryPhoneCode());
        countryName = countries.get(position).getCountryName();
    }

    /**
     * appConfig.parseCountries fills countries in place. With a known location, GeocodeTask picks
     * the country from the address; without one, the first list entry is selected. Nothing happens
     * when parsing fails.
     */
    private void handleCountriesResponse(String response) {
        if (appConfig.parseCountries(response, countries)) {
            AppUtils.removeCustomProgressDialog();
            if (lastLocation != null) {
                new GeocodeTask().execute();
            } else {
                selectCountry(0);
            }
        }
    }

    /**
     * setFilters replaces every filter on the phone field with this single length cap. For
     * example, max 10 stops the eleventh digit from being typed.
     */
    private void applyPhoneLengthFilter(int maxPhoneLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxPhoneLength);
        dialogPhoneField.setFilters(FilterArray);
    }

    /**
     * Compares names case-insensitively and checks whether a list name starts with the geocoded
     * name; the first match in list order wins. For example, "united states" would select an entry
     * named "United States of America".
     */
    private void selectCountryByName(String countryName) {
        int countrySize = countries.size();
        for (int i = 0; i < countrySize; i++) {
            if (countries.get(i).getCountryName().toUpperCase().
                    startsWith(countryName.toUpperCase())) {
                selectCountry(i);
                return;
            }
        }
        // No country matched, fall back to the first one
        selectCountry(0);
    }

    /**
     * A successful reply opens the OTP dialog, where the user types the codes the server sent. A
     * refusal shows the server's error code as a toast.
     */
    private void handleVerificationResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                AppUtils.removeCustomProgressDialog();
                showOtpDialog();
            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException("RegisterActivity", e);
        }
    }

    /**
     * Builds the registration form from the social fields, the dialog inputs and the geocoded city
     * and country. The fields filled from the OTP dialog are null on the direct path. Service code
     * 2 routes the reply to handleRegisterResponse.
     */
    private void registerUser(String loginType) {
        HashMap<String, String> map = new HashMap<>();
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        map.put("email", dialogEmailField.getText().toString());
        map.put("social_unique_id", socialId);
        map.put("device_type", "android");
        map.put("device_token", preferences.getDeviceToken());
        map.put("phone", dialogPhoneField.getText().toString());
        map.put("bio", "");
        map.put("country_phone_code", countryCodeText.getText().toString());
        // The city is added only when geocoding found one, so the key is left out entirely
        // otherwise.
        if (!TextUtils.isEmpty(cityName)) {
            map.put("city", cityName);
        }
        map.put("device_timezone", AppUtils.getTimeZone());
        map.put("address", "");
        map.put("country", countryName);
        map.put("zipcode", "");
        map.put("login_by", loginType);
        map.put("app_version", getAppVersionName());
        map.put("pictureData", "social");
        map.put("otpForEmail", otpForEmail);
        map.put("otpForSMS", otpForSms);
        AppUtils.showCustomProgressDialog(this,
                getResources().getString(R.string.msg_waiting_for_registering), false, null);
        // Multipart request so the downloaded social profile picture can be uploaded
        new MultipartUploader(this, "https://api.example/userregister", map, 2, this, profileImageFile);
    }

    /**
     * Intentionally empty: only the last location read at connect time is used.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Read once when the location client connects, and it may be null. The country is then
        // chosen by geocoding or falls back to the first entry.
        lastLocation = locationHelper.getLastLocation();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Empty or null replies are dropped before routing. The codes below match those given to each
     * WebRequest and MultipartUploader call in this class.
     */
    @Override
    public void onResponse(final String response, int serviceCode) {

        if (TextUtils.isEmpty(response))
            return;
        switch (serviceCode) {
            case 3:
                AppLog.log("LOGIN", response);
                handleLoginResponse(response, serviceCode);
                break;
            case 2:
                AppLog.log("REGISTER", response);
                handleRegisterResponse(response, serviceCode);
                break;
            case 51:
                AppLog.log("COUNTRIES", response);
                handleCountriesResponse(response);
                break;
            case 41:
                AppLog.log("VERIFICATION", response);
                handleVerificationResponse(response);
                break;
            case 37:
                AppLog.log("FORGOT_PASSWORD", response);
                handleForgotPasswordResponse(response);
                break;
        }
    }

    /**
     * Receives events because onResume registers this activity with setConnectivityListener.
     */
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

    public void applyStatusBarColor(int color) {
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
    public void onNavigationClick() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Everything else goes to the Facebook CallbackManager, which is how the callback
        // registered in loginWithFacebook gets its result.
        super.onActivityResult(requestCode, resultCode, data);
        // 2: back from the app settings screen, 2001: Google sign-in
        if (requestCode == 2) {
            requestLocationPermission();
        } else if (requestCode == 2001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * super.onBackPressed finishes this activity, then goBackToMainActivity starts MainActivity on
     * a cleared stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goBackToMainActivity();
    }

    /**
     * Routes clicks by view id, for this screen's views and for the additional-fields dialog's
     * views. Both social buttons first sign out of any held session, so each tap runs the full
     * login flow again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                if (isValid()) {
                    loginUser("manual");
                }
                break;

            case R.id.btnRegisterDialog:
                validateRegistrationFields();
                break;

            case R.id.tvForgotPassword:
                showForgotPasswordDialog();
                break;

            case R.id.tvGoRegister:
                openRegister();
                break;

            case R.id.ivFacebook:
                LoginManager.getInstance().logOut();
                loginWithFacebook();
                break;

            case R.id.ivGoogle:
                googleSignOut();
                startGoogleSignIn();
                break;

            case R.id.tvCountryCodeRegDialog:
                showCountryPicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_signin);
        SessionManager.getInstance().clearData();
        signInButton = (MyFontButton) findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);
        forgotPasswordLink = (MyAppTitleFontTextView) findViewById(R.id.tvForgotPassword);
        forgotPasswordLink.setOnClickListener(this);
        emailField = (MyFontEdittextView) findViewById(R.id.etSignInEmail);
        emailInputLayout = (TextInputLayout) findViewById(R.id.tilSingInEmail);
        if (preferences.isEmailVerificationOn()) {
            emailInputLayout.setHint(getResources().getString(R.string.text_email_phone));
        } else {
            emailInputLayout.setHint(getResources().getString(R.string.text_number_hint));
            emailField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        passwordField = (MyFontEdittextView) findViewById(R.id.etSignInPassword);
        passwordField.setOnEditorActionListener(this);

        registerLink = (MyAppTitleFontTextView) findViewById(R.id.tvGoRegister);
        registerLink.setOnClickListener(this);
        facebookIcon = (ImageView) findViewById(R.id.ivFacebook);
        facebookIcon.setOnClickListener(this);
        socialProfileImage = (ImageView) findViewById(R.id.ivSocialProfile);
        googleIcon = (ImageView) findViewById(R.id.ivGoogle);
        googleIcon.setOnClickListener(this);
        // Must exist before any Facebook login starts, since loginWithFacebook registers its
        // callback on it.
        callbackManager = CallbackManager.Factory.create();
        // LocationHelper also holds the GoogleApiClient that Google sign-in uses, so it is created
        // before any click can reach startGoogleSignIn.
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallbacks(this);
        countries = new ArrayList<>();
        emailVerificationRequired = preferences.isEmailVerificationOn();
        smsVerificationRequired = preferences.isSmsVerificationOn();
    }


    /**
     * Pressing Done on the password field acts like the sign-in button, and returning true
     * consumes the action. Other fields and actions return false and keep their default behaviour.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (textView.getId() == R.id.etSignInPassword && actionId == EditorInfo.IME_ACTION_DONE) {
            if (isValid()) {
                loginUser("manual");
            }
            return true;
        }
        return false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which comes with an interrupted request, is ignored. Only
        // request code 2 is handled.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 2:
                    handlePermissionResults(grantResults);
                    break;
            }
        }
    }

    /**
     * Registers the approval and connectivity listeners again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onStart() {
        // Runs on every start, including returns from the background, so a permission revoked
        // meanwhile is asked for again.
        super.onStart();
        requestLocationPermission();

    }
    /**
     * Requires a non-empty sign-in field and a password of at least 6 characters after trimming.
     * For example, "abc12" fails, while " abc123 " passes because it trims to 6. loginUser still
     * sends the untrimmed text.
     */
    @Override
    protected boolean isValid() {
        String errorMessage = null;
        View focusView = null;

        if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
            errorMessage = getString(R.string.msg_enter_email_or_phone);
            focusView = emailField;
            focusView.requestFocus();
        } else if (TextUtils.isEmpty(passwordField.getText().toString().trim())) {
            errorMessage = getString(R.string.msg_enter_password);
            focusView = passwordField;
            focusView.requestFocus();
        } else if (passwordField.getText().toString().trim().length() < 6) {
            errorMessage = getString(R.string.msg_enter_valid_password);
            focusView = passwordField;
            focusView.requestFocus();
        }
        if (errorMessage == null) {
            return true;
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Reverse-geocodes lastLocation off the main thread with an en-US locale, so the country name
     * comes back in English before it is compared with the country list's names. Execution follows
     * the AsyncTask order: doInBackground, then onProgressUpdate and onPostExecute on the UI
     * thread.
     */
    protected class GeocodeTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... strings) {
            final Geocoder geocoder = new Geocoder(SignInActivity.this,
                    new Locale("en", "US"));
            try {
                // Asks for at most one address, the closest match for the coordinates.
                final List<Address> addresses = geocoder.getFromLocation(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException("RegisterActivity", e);
                // publishProgress hands control to onProgressUpdate on the UI thread, which
                // selects the first country when the geocoder fails with an IOException.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            // With an address, the country is selected by name. The city falls back from locality
            // to sub-admin area to admin area: an address with no locality but a sub-admin area
            // uses the latter.
            if (address != null) {
                countryName = address.getCountryName();
                selectCountryByName(countryName);
                if (address.getLocality() != null) {
                    cityName = address.getLocality();
                } else if (address.getSubAdminArea() != null) {
                    cityName = address.getSubAdminArea();
                } else {
                    cityName = address.getAdminArea();
                }
                AppLog.log("RegisterActivity", "countryName= " + countryName);
                AppLog.log("RegisterActivity", "cityName= " + cityName);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            selectCountry(0);
        }
    }
}
