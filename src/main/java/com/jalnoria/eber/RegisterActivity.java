/*
 * Drives a sign-up form that collects name, email, password, phone, address, gender, country and
 * an optional cropped profile photo, validates them, and posts them as a multipart upload. On
 * start it asks for location permission and connects the location helper. Once connected, it
 * fetches the country list (service code 51) and preselects a country, either by reverse-geocoding
 * the last known location or by falling back to the first entry; that choice also sets the phone
 * length limits. When email or SMS verification is on, registering first posts a verification
 * request (41), then shows an OTP dialog whose codes travel with the registration request (2).
 * Photo capture runs from the permission check to the source picker, then the camera or gallery,
 * then a square crop whose file path becomes the uploaded picture.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.CountryPickerDialog;
import com.jalnoria.eber.components.MyAppTitleFontTextView;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.MyFontTextViewMedium;
import com.jalnoria.eber.components.OtpDialog;
import com.jalnoria.eber.components.PicturePickerDialog;
import com.jalnoria.eber.models.Country;
import com.jalnoria.eber.models.SessionManager;
import com.jalnoria.eber.parser.MultipartUploader;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.ImageFileHelper;
import com.jalnoria.eber.utils.LocationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.ondemandbay.brinew.R;
import com.soundcloud.android.crop.Crop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration Screen
 */
public class RegisterActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, LocationHelper.LocationCallbacks {

    private ImageView profileImageView, facebookButton, googleButton;
    private CheckBox termsCheckBox;
    private MyFontEdittextView firstNameField, passwordField, emailField, addressField, contactNumberField, lastNameField, zipCodeField, cityField;
    private LinearLayout emailLayout, countryLayout;
    private String cityName,countryName;
    private MyAppTitleFontTextView signInLink;
    private MyFontButton registerButton;
    private MyFontTextView termsView;
    private OtpDialog otpDialog;
    /**
     * Filled only by the OTP dialog's verify action and sent as otpForSMS; it stays null when
     * verification is off.
     */
    private String otpForSms;
    /**
     * Holds the camera output target or the gallery pick. It is saved and restored with instance
     * state because the camera app runs in front of this screen, and this activity may be
     * recreated before the result arrives.
     */
    private Uri picUri;
    private ImageFileHelper imageHelper;
    private MyFontTextViewMedium countryNameView, countryCodeView;
    private static final String TAG = "RegisterActivity";
    private ArrayList<Country> countries;
    /**
     * The two verification flags are read from preferences once in onCreate. exitConfirmed is set
     * by the exit dialog so that the next onBackPressed really leaves the screen.
     */
    private boolean emailVerificationRequired, phoneVerificationRequired, exitConfirmed;
    private LocationHelper locationHelper;
    /**
     * Stays null until onConnected runs; a null value makes handleCountryListResponse pick the
     * first country instead of geocoding.
     */
    private Location lastLocation;
    private Spinner genderSpinner;
    /**
     * cropPictureData is the file path of the cropped image and is what registerUser sends as
     * pictureData; it stays empty if no photo was chosen. genderEnglish comes from the
     * gender_english array at the spinner's position. previousCountryCode stays empty until a
     * country is applied, and onConnected uses that emptiness to fetch the list only once.
     */
    private String otpForEmail, picturePath = null, pictureData = "", cropPictureData = "",
            loginBy = "manual", previousCountryCode = "", genderEnglish = "";
    private CountryPickerDialog countryPicker;
    private PicturePickerDialog photoSourceDialog;
    private ConfirmDialogNoTitle permissionDialog;
    /**
     * Both are copied from the selected country. They are zero before any selection, so isValid
     * then rejects any non-empty number: for a 5-digit entry, n=5 is greater than max=0.
     */
    private int maxPhoneLength, minPhoneLength;

    // Action of camera button
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isNougatOrAbove()) {
            picUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), imageHelper.createImageFile());
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            picUri = Uri.fromFile(imageHelper.createImageFile());
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        // Request code 5 is routed by onActivityResult to processCapturedPhoto, and only when the
        // result is RESULT_OK.
        startActivityForResult(cameraIntent, 5);
    }



    //Action of gallery button
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 4);
    }


    //Handle image captured from camera
    private void processCapturedPhoto() {
        if (!AppUtils.isNougatOrAbove()) {
            picturePath = picUri.getPath();
            picUri = imageHelper.getUriFromPath(picturePath);
        }
        startCrop(picUri);
    }


    //Action connect to register button
    private void attemptRegister() {
        // isValid shows its own toast on failure. With verification on, registerUser is deferred
        // until the OTP dialog's verify button supplies the codes.
        if (isValid()) {
            if (emailVerificationRequired || phoneVerificationRequired) {
                // When Email or MSG verification is ON
                sendVerificationRequest();
            } else {
                // When Email or MSG verification is OFF
                registerUser(loginBy);
            }
        }
    }


    // Action of country selection
    private void showCountryPicker() {
        // A fresh dialog is built on every tap so that the anonymous subclass can dismiss itself
        // through this field.
        countryPicker = null;
        countryPicker = new CountryPickerDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> countries) {


                // The typed number is cleared only when the phone code actually changes, so
                // switching between two countries that share a code keeps the number. These steps
                // mirror selectCountry, which adds none of the city clearing or keyboard toggling
                // below, so changes to one should be matched in the other.
                if (!previousCountryCode.equalsIgnoreCase(countries.get(position).getCountryPhoneCode())) {
                    contactNumberField.getText().clear();
                    previousCountryCode = countries.get(position).getCountryPhoneCode();
                }
                maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
                minPhoneLength = countries.get(position).getPhoneNumberMinLength();
                setPhoneLengthLimit(maxPhoneLength);
                countryName = countries.get(position).getCountryName();

                countryCodeView.setText(countries.get(position).getCountryPhoneCode());
                countryNameView.setText(countries.get(position).getCountryName());
                countryNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                        R.color.color_app_text, null));
                // The city field is cleared because a city typed for the previous country no
                // longer applies.
                cityField.getText().clear();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                        0);
                countryPicker.dismiss();

            }
        };
        countryPicker.show();
    }


    //Activate register btn
    private void enableRegisterButton() {
        // The button's clickable state tracks the terms checkbox through onCheckedChanged, and
        // onCreate starts it disabled.
        registerButton.setClickable(true);
        registerButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_app_button, null));
    }


    //Diactivate register btn
    private void disableRegisterButton() {
        registerButton.setClickable(false);
        registerButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.color_app_button_deselect, null));
    }


    //Open main screen/Dashbord
    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // finishAffinity closes every activity of this task affinity, so MainActivity becomes the
        // only screen left and back cannot return to registration.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    //Camera permission dialog
    private void showCameraPermissionDialog() {
        // The guard stops a second permission dialog from stacking on one already visible. All
        // permission dialogs share the permissionDialog field.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new ConfirmDialogNoTitle(this, getResources().getString(R.string.msg_reason_for_camera_permission), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onPositiveClick() {
                    // The request reuses code 3, so the answer returns to
                    // onRequestPermissionsResult and then to onCameraPermissionResult.
                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }

                @Override
                public void onNegativeClick() {
                    dismissPermissionDialog();
                }
            };
            permissionDialog.show();
        }
    }


    //Show location permission alert
    private void showLocationPermissionDialog() {
        // Declining here closes the whole task through finishAffinity, so the screen cannot be
        // used without location.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new ConfirmDialogNoTitle(this, getResources().getString(R.string.msg_reason_for_permission_location), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onPositiveClick() {

                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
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
    }


    //Diactivate permission dialog
    private void dismissPermissionDialog() {
        // Nulling the field lets the next show call build a new dialog instead of hitting the
        // isShowing guard.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }


    //Check location permission
    private void checkLocationPermission() {
        // The request is made only when both coarse and fine location are missing. Having either
        // one is enough to connect, which leads to onConnected. This runs from onStart and again
        // after the settings screen returns with code 2.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
            return;
        }
        locationHelper.connect();
    }

    //Show OTP dialog
    private void showOtpDialog() {
        // Returns early so that repeated verification successes do not open a second OTP dialog
        // over the first.
        if (otpDialog != null && otpDialog.isShowing())
            return;

        otpDialog = new OtpDialog(this, emailVerificationRequired,
                phoneVerificationRequired) {
            @Override
            public void onCancelClicked() {
                // Cancelling sends nothing. Pressing register again repeats the verification
                // request and reopens this dialog.
                dismiss();
            }

            @Override
            public void onVerifyClicked(EditText otpEditTextEmail,
                          EditText otpEditTextMsg) {
                // The typed codes go with the registration and the server checks them; a wrong
                // one is refused with error_code 415 (msg_otp_wrong) and this dialog stays.
                otpForEmail = otpEditTextEmail.getText().toString();
                otpForSms = otpEditTextMsg.getText().toString();
                registerUser(loginBy);
            }
        };
        otpDialog.show();
    }


    //Request verification codes
    private void sendVerificationRequest() {
        // Only email, phone, phone code and type 1 are sent here. The reply arrives in onResponse
        // under service code 41, and handleVerificationResponse removes the progress dialog.
        JSONObject params = new JSONObject();
        try {
            params.accumulate("email", emailField.getText());
            params.accumulate("phone", contactNumberField.getText());
            params.accumulate("country_phone_code", countryCodeView.getText().toString());
            params.accumulate("type", 1);
            new WebRequest(RegisterActivity.this,
                    "https://api.example/verification", params, 41,
                    RegisterActivity.this, "POST");
            // The progress dialog is shown only after the request object is built, so a JSON
            // failure shows no spinner.
            AppUtils.showCustomProgressDialog(this, getResources().getString(
                    R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException(TAG, e);
        }
    }


    //Alert message to exit from register screen
    private void showExitDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources()
                .getString(R.string.msg_are_you_sure),
                getResources().getString(R.string.msg_not_save),
                getResources().getString(R.string.text_yes),
                getResources().getString(R.string.text_no)) {
            @Override
            public void onPositiveClick() {
                dismiss();
                // The flag must be set before calling onBackPressed, so that the call takes its
                // exit branch instead of reopening this dialog.
                exitConfirmed = true;
                RegisterActivity.this.onBackPressed();
            }

            @Override
            public void onNegativeClick() {
                dismiss();
            }
        };
        confirmDialog.show();
    }


    //Get countries list
    private void fetchCountryList() {
        // The reply arrives under service code 51. handleCountryListResponse removes this progress
        // dialog on both its success and failure paths.
        AppUtils.showCustomProgressDialog(this, "", false, null);
        new WebRequest(RegisterActivity.this,
                "https://api.example/country_list", null, 51,
                this, "GET");
    }


    //Register with the entered details
    private void registerUser(String loginType) {
        AppLog.log(TAG, "Register valid");
        HashMap<String, String> param = new HashMap<>();
        // Only the manual login type builds and sends a request. Any other value does nothing.
        if (loginType.equalsIgnoreCase("manual")) {

            try {

                param.put("email", emailField.getText().toString());

                param.put("first_name", firstNameField.getText().toString());
                param.put("last_name", lastNameField.getText().toString());

                // genderEnglish is the untranslated label picked by the spinner listener, so the
                // value sent does not depend on the display language.
                param.put("gender", genderEnglish);
                param.put("social_unique_id", "");
                param.put("device_type", "android");
                param.put("device_token", preferences.getDeviceToken());
                param.put("password", passwordField.getText().toString());
                param.put("phone", contactNumberField.getText().toString());
                param.put("country_phone_code", countryCodeView.getText().toString());
                param.put("city", cityField.getText().toString());
                param.put("device_timezone", AppUtils.getTimeZone());
                param.put("address", addressField.getText().toString());
                // countryName is set by selectCountry, the picker or a geocoded address, and is
                // null if none of them has run.
                param.put("country", countryName);
                param.put("zipcode", zipCodeField.getText().toString());
                param.put("login_by", loginType);
                // The server field pictureData carries the cropped file's path from
                // handleCropResult, not the encoded bitmap held in the pictureData field.
                param.put("pictureData", cropPictureData);
                // Both OTP values are null unless the OTP dialog's verify action ran.
                param.put("otpForEmail", otpForEmail);
                param.put("otpForSMS", otpForSms);
                param.put("app_version", getAppVersionName());
                AppUtils.showCustomProgressDialog(RegisterActivity.this, getResources().getString(R.string.msg_waiting_for_registering), false, null);
                // Service code 2 routes the reply through onResponse to handleRegisterResponse,
                // which also removes the progress dialog shown just above.
                new MultipartUploader(RegisterActivity.this,
                        "https://api.example/userregister", param, 2, RegisterActivity.this, null);
            } catch (Exception e) {
                AppLog.handleException(TAG, e);
            }

        }

    }

    private void onLocationPermissionResult(int[] grantResults) {
        // Fine and coarse were requested together, in that order, so either index being granted is
        // enough to connect.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            locationHelper.connect();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // The rationale dialog appears only while the system still allows asking for both
            // permissions. Otherwise the settings dialog is shown with code 2, and returning from
            // settings runs checkLocationPermission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                showSettingsDialog(2);
            }
        }
    }

    private void onCameraPermissionResult(int[] grantResults) {
        // Both camera and storage must be granted, because the gallery and the cropper read images
        // from storage. On success the photo source picker opens right away.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showPhotoSourceDialog();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Camera is checked before storage. When the system will no longer show the prompt,
            // the settings dialog takes code 3, and onActivityResult reopens showPhotoSourceDialog
            // on return.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsDialog(3);
            }
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsDialog(3);
            }
        }
    }

    private void onGalleryResult(Intent data) {
        // The result code is not checked; a null intent, as when the user backs out, is the only
        // thing that stops cropping.
        if (data != null) {
            picUri = data.getData();
            picturePath = imageHelper.getPathFromUri(picUri);
            startCrop(picUri);
        }
    }

    private void handleCropResult(int resultCode, Intent data) {
        // The crop output URI drives both the preview, with its encoded bitmap, and
        // cropPictureData, the file path later sent by registerUser. A cancelled crop leaves all
        // of these unchanged.
        if (resultCode == RESULT_OK) {
            AppLog.log(TAG, "Handle crop");
            showProfilePicture(Crop.getOutput(data));
            cropPictureData = imageHelper
                    .getPathFromUri(Crop.getOutput(data));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void openTerms() {
        Intent intent = new Intent(RegisterActivity.this, TermsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void setupGenderSpinner() {
        genderSpinner = (Spinner) findViewById(R.id.selectGender);
        // The displayed array and gender_english are kept in the same order, so a position in one
        // indexes the matching entry in the other.
        String[] genderList = getResources().getStringArray(R.array.gender);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this,
                R.layout.item_spinner, genderList);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String[] genderList = getResources().getStringArray(R.array.gender_english);
                genderEnglish = genderList[position];
                AppLog.log("GENDER", genderEnglish);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void showProfilePicture(Uri uri) {
        // Glide shows the image or the ellipse drawable on error. The bitmap is then decoded
        // separately so it can be encoded into pictureData.
        Glide.with(this).load(uri)
                .error(R.drawable.ellipse)
                .into(profileImageView);

        try {
            // If decoding throws, the assignments below are skipped and pictureData keeps its
            // previous value.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            pictureData = null;
            pictureData = AppUtils.encodeBitmap(bitmap);
            AppLog.log(TAG, pictureData);
        } catch (IOException e) {
            AppLog.handleException(TAG, e);
        }
    }

    private void startCrop(Uri uri) {
        // The crop is written to a new file from imageHelper. The result returns with
        // Crop.REQUEST_CROP, which onActivityResult routes to handleCropResult.
        Crop.of(uri, Uri.fromFile(imageHelper.createImageFile())).asSquare().start(this);
    }

    //    action click event
    @Override
    public void onClick(View v) {
        // Views that onCreate registers but that are not listed here, such as the social buttons
        // and the country code view, fall through with no action.
        switch (v.getId()) {
            case R.id.btnRegisterDone:
                attemptRegister();
                break;
            case R.id.tvGoSignIn:
                openSignIn();
                break;
            case R.id.tvTerms:
                openTerms();
                break;
            case R.id.llRegisterCountry:
                showCountryPicker();
                break;
            case R.id.ivProfilePicture:
                showPhotoSourceDialog();
                break;
        }
    }


    //    oncreate method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Session data is cleared when the screen opens and again after a successful registration.
        SessionManager.getInstance().clearData();
        // These flags are read once, so a preference change made while the screen is open takes
        // effect only when the screen is recreated.
        emailVerificationRequired = preferences.isEmailVerificationOn();
        phoneVerificationRequired = preferences.isSmsVerificationOn();



        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallbacks(this);
        imageHelper = new ImageFileHelper(this);

        profileImageView = (ImageView) findViewById(R.id.ivProfilePicture);
        profileImageView.setOnClickListener(this);

        facebookButton = (ImageView) findViewById(R.id.btnFacebookLogIn);
        facebookButton.setOnClickListener(this);

        registerButton = (MyFontButton) findViewById(R.id.btnRegisterDone);
        registerButton.setOnClickListener(this);

        firstNameField = (MyFontEdittextView) findViewById(R.id.etFirstName);
        lastNameField = (MyFontEdittextView) findViewById(R.id.etLastName);
        addressField = (MyFontEdittextView) findViewById(R.id.etAddress);
        zipCodeField = (MyFontEdittextView) findViewById(R.id.etZipCode);
        passwordField = (MyFontEdittextView) findViewById(R.id.etRegisterPassword);
        emailField = (MyFontEdittextView) findViewById(R.id.etRegisterEmailId);
        cityField = (MyFontEdittextView) findViewById(R.id.etCity);
        contactNumberField = (MyFontEdittextView) findViewById(R.id.etContactNumber);

        termsCheckBox = (CheckBox) findViewById(R.id.cbTerms);
        termsView = (MyFontTextView) findViewById(R.id.tvTerms);
        emailLayout = (LinearLayout) findViewById(R.id.llEmail);

        termsCheckBox.setOnCheckedChangeListener(this);
        termsView.setOnClickListener(this);

        countryLayout = (LinearLayout) findViewById(R.id.llRegisterCountry);
        countryNameView = (MyFontTextViewMedium) findViewById(R.id.tvRegisterCountryName);
        countryCodeView = (MyFontTextViewMedium) findViewById(R.id.tvCountryCode);
        countryCodeView.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
        googleButton = (ImageView) findViewById(R.id.btnGoogleLogIn);
        googleButton.setOnClickListener(this);
        signInLink = (MyAppTitleFontTextView) findViewById(R.id.tvGoSignIn);
        signInLink.setOnClickListener(this);

        cityField.setOnEditorActionListener(this);
        addressField.setOnEditorActionListener(this);
        zipCodeField.setOnEditorActionListener(this);
        contactNumberField.setOnEditorActionListener(this);
        // The list starts empty and is filled in place by parseCountries. Picker and selection
        // code indexing into it before that reply would find no entries.
        countries = new ArrayList<Country>();
        // The button stays disabled until the terms checkbox is ticked.
        disableRegisterButton();
        setupGenderSpinner();

    }


    /**
     * Only the last known location from onConnected is used, so location updates are ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }


    @Override
    public void onConnected(Bundle bundle) {
        AppLog.log(TAG,
                "GoogleApiClient is Connected Successfully");
        lastLocation = locationHelper.getLastLocation();
        // onStart reconnects every time the screen becomes visible. Checking previousCountryCode
        // keeps a return to the screen from refetching the list and overwriting the user's chosen
        // country.
        if (TextUtils.isEmpty(previousCountryCode)) {
            fetchCountryList();
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.log(TAG, "GoogleApiClient is Failed to Connect ");
    }


    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.log(TAG, "GoogleApiClient is Connection Suspended ");
    }


    @Override
    public void adminApproved() {
        super.onAdminApproved();
    }


    @Override
    public void adminUnapproved() {
        super.onAdminUnapproved();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 2 and 3 come back from the app settings screen opened by showSettingsDialog, so
        // permissions are checked again there. Code 5 is the camera, code 4 the gallery, and
        // Crop.REQUEST_CROP the cropper.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 3:
                showPhotoSourceDialog();
                break;

            case 2:
                checkLocationPermission();
                break;

            case 5:

                if (resultCode == RESULT_OK) {
                    processCapturedPhoto();
                }

                break;

            case Crop.REQUEST_CROP:
                handleCropResult(resultCode, data);
                break;

            case 4:
                onGalleryResult(data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only shows the exit dialog. After confirmation, super finishes this
        // activity and goToMainActivity opens the main screen.
        if (exitConfirmed) {
            super.onBackPressed();
            goToMainActivity();
        } else
            showExitDialog();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking the terms checkbox is the only thing that enables the register button.
        if (isChecked)
            enableRegisterButton();
        else
            disableRegisterButton();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        switch (v.getId()) {
            case R.id.etContactNumber:
                // Done on the phone field moves the scroll focus to the terms text and toggles the
                // keyboard. Returning true consumes the action, while all other fields and actions
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    termsView.getParent().requestChildFocus(
                            termsView, termsView);
                    toggleKeyboard();
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted permission request delivers empty arrays. Returning here keeps the
        // handlers below from indexing into them.
        if (grantResults.length <= 0) {
            return;
        }
        switch (requestCode) {
            case 2:
                onLocationPermissionResult(grantResults);
                break;

            case 3:
                onCameraPermissionResult(grantResults);
                break;
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target saved in onSaveInstanceState, so that processCapturedPhoto
        // can still find the captured file after recreation.
        picUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen for admin-approval and connectivity callbacks each time it returns
        // to the foreground.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the disconnect in onStop, so the location helper is connected only while the
        // screen is visible.
        checkLocationPermission();

    }

    @Override
    protected void onStop() {
        super.onStop();

        locationHelper.disconnect();

        AppLog.log(TAG,
                "GoogleApiClient is Disconnected");
    }


    @Override
    protected boolean isValid() {
        View focusView = null;
        String errorMsg = null;
        // Checks run in order and only the first failure is reported. The email format is enforced
        // only when email verification is on.
        if (!AppUtils.isValidEmail(emailField.getText()
                .toString()) && preferences.isEmailVerificationOn()) {
            errorMsg = getString(R.string.msg_enter_valid_email);
            focusView = emailField;
            focusView.requestFocus();
        } else if (countryNameView
                .getText()
                .toString()
                .equals(getResources().getString(R.string.text_hint_select_country))) {
            errorMsg = getString(R.string.text_please_select_country);
        } else if (passwordField.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(passwordField.getText().toString())) {
                errorMsg = getString(R.string.msg_enter_password);
                focusView = passwordField;
                focusView.requestFocus();
            } else if (passwordField.getText().toString().length() < 6) {
                errorMsg = getString(R.string.msg_enter_valid_password);
                focusView = passwordField;
                focusView.requestFocus();
            } else if (TextUtils.isEmpty(contactNumberField.getText().toString())) {
                errorMsg = getString(R.string.msg_enter_number);
                focusView = contactNumberField;
                focusView.requestFocus();
            } else {
                // Example: with min 8 and max 10, a 7-digit number gives n=7 < 8 and fails, while
                // 9 digits pass. The length filter already stops typing beyond max.
                int n = contactNumberField.getText().toString().length();
                if (n < minPhoneLength || n > maxPhoneLength) {
                    errorMsg = getString(R.string.msg_enter_valid_number);
                    contactNumberField.requestFocus();
                }
            }
        } else if (passwordField.getVisibility() == View.GONE) {
            if (!TextUtils.isEmpty(pictureData))
                pictureData = AppUtils.encodeBitmap(AppUtils
                        .bitmapFromDrawable(profileImageView.getDrawable()));
        }
        if (errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onResponse(String response, int serviceCode) {
        // An empty response returns before dispatch, so none of the handlers below run for it.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        switch (serviceCode) {

            case 2:
                AppLog.log("REGISTER", response);
                handleRegisterResponse(response, serviceCode);
                break;

            case 51:
                AppLog.log("COUNTRIES", response);
                handleCountryListResponse(response);
                break;

            case 41:
                AppLog.log("VERIFICATION", "Verification response received");
                handleVerificationResponse(response);
                break;


        }
    }


    private void handleRegisterResponse(String response, int serviceCode) {
        // parseUserProfile decides success. Only then are the OTP dialog and session data cleared
        // and the flow moves on; on failure the OTP dialog stays open so the user can correct the
        // codes.
        if (appConfig.parseUserProfile(response, serviceCode)) {
            AppUtils.removeCustomProgressDialog();
            if (otpDialog != null) {
                otpDialog.dismiss();
            }
            SessionManager.getInstance().clearData();

            // When referrals are enabled the referral screen comes next; otherwise the payment
            // screen does.
            if (preferences.isReferralEnabled()) {
                openReferral();
            } else {
                openPaymentScreen();
            }


        } else {
            AppUtils.removeCustomProgressDialog();
        }
    }


    private void handleCountryListResponse(String response) {
        // parseCountries fills the shared countries list in place. Geocoding runs only when
        // onConnected produced a last location; otherwise the first entry is selected.
        if (appConfig.parseCountries(response,
                countries)) {
            AppUtils.removeCustomProgressDialog();
            if (lastLocation != null) {
                new ReverseGeocodeTask().execute();

            } else {
                selectCountry(0);
            }
        } else {
            AppUtils.removeCustomProgressDialog();
        }
    }


    private void selectCountry(int position) {
        // Assumes countries holds at least one entry, since position 0 is used as the fallback.
        // The number is cleared only when the phone code differs from the one previously applied.
        maxPhoneLength = countries.get(position).getPhoneNumberMaxLength();
        minPhoneLength = countries.get(position).getPhoneNumberMinLength();
        if (!previousCountryCode.equalsIgnoreCase(countries.get(position)
                .getCountryPhoneCode())) {
            contactNumberField.getText().clear();
            previousCountryCode = countries.get(position)
                    .getCountryPhoneCode();
        }

        setPhoneLengthLimit(maxPhoneLength);
        countryCodeView.setText(countries.get(position).getCountryPhoneCode());
        countryNameView.setText(countries.get(position).getCountryName());
        countryNameView.setTextColor(ResourcesCompat.getColor(getResources(),
                R.color.color_app_text, null));
        countryName = countries.get(position).getCountryName();
    }

    private void setPhoneLengthLimit(int max) {
        // Replaces every filter on the phone field with a single length filter.
        InputFilter[] EditTextFilters = new InputFilter[1];
        EditTextFilters[0] = new InputFilter.LengthFilter(max);
        contactNumberField.setFilters(EditTextFilters);
    }

    private void selectCountryByName(String countryName) {
        int length = countries.size();

        for (int index = 0; index < length; index++) {
            // The match is a case-insensitive prefix test of each list name against the geocoded
            // name, and the first hit in list order wins. A shorter geocoded name can therefore
            // match a longer entry that starts with it. When nothing matches, the first country is
            // used.
            if (countries.get(index).getCountryName().toUpperCase()
                    .startsWith(countryName.toUpperCase())) {
                selectCountry(index);
                return;
            }
        }
        selectCountry(0);
    }


    private void handleVerificationResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // On success the OTP dialog opens for the codes; otherwise the server's error_code is
            // turned into a toast by AppUtils.
            boolean success = object.getBoolean("success");
            if (success) {
                AppUtils.removeCustomProgressDialog();
                showOtpDialog();
            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(object.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException(TAG, e);
        }
    }


    private void showSettingsDialog(final int permissionRequestCode) {
        // Shares the permissionDialog field and guard with the rationale dialogs.
        // permissionRequestCode comes back through onActivityResult once the settings screen
        // closes, so the matching permission check runs again.
        if (permissionDialog == null || !permissionDialog.isShowing()) {

            permissionDialog = new ConfirmDialogNoTitle(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps),
                    getResources().getString(R.string.text_settings)) {


                @Override
                public void onPositiveClick() {
                    dismissPermissionDialog();
                    startActivityForResult(buildAppSettingsIntent(), permissionRequestCode);
                }


                @Override
                public void onNegativeClick() {
                    dismissPermissionDialog();
                    // Declining closes the whole task, so the flow cannot continue without the
                    // permission.
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }


    protected void showPhotoSourceDialog() {
        // Both permissions are needed before the picker opens. If either is missing they are
        // requested with code 3, and onCameraPermissionResult calls back here once both are
        // granted.
        if (ContextCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            return;
        }

        // Each tap builds a new picker. Each choice dismisses it before starting the camera or
        // gallery intent.
        photoSourceDialog = new PicturePickerDialog(RegisterActivity.this) {
            @Override
            public void onCameraSelected() {
                photoSourceDialog.dismiss();
                openCamera();
            }

            @Override
            public void onGallerySelected() {
                photoSourceDialog.dismiss();
                openGallery();
            }
        };
        photoSourceDialog.show();
    }


    // Resolves the country and city of the last known location
    protected class ReverseGeocodeTask extends AsyncTask<String, Void, Address> {
        @Override
        protected Address doInBackground(String... params) {
            // The geocoder lookup can block, so it runs on the background thread. onPostExecute
            // then applies the result on the main thread.
            return geocodeLocation(params);
        }


        @Override
        protected void onPostExecute(Address result) {
            showAddress(result);
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            // Reached only through publishProgress in geocodeLocation, and runs on the main
            // thread, so it may touch views.
            onGeocodeFailed(values);
        }


        protected Address geocodeLocation(String... params) {
            Address address = null;
            // The locale is fixed to en-US so the returned country name does not depend on the
            // device language, which keeps the name comparison in selectCountryByName stable.
            Geocoder geocoder = new Geocoder(RegisterActivity.this, new Locale("en", "US"));
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(), 1);
                // Only the single best match is requested and used. An I/O failure publishes
                // progress so the main thread can fall back to the first country, then null is
                // returned.
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                AppLog.handleException(TAG, e);
                publishProgress();
            }
            return address;
        }


        protected void showAddress(Address address) {
            if (address != null) {
                // Selecting by name applies the phone code and length limits. cityName is stored
                // and logged, but the city field is not filled from it.
                countryName = address.getCountryName();
                selectCountryByName(countryName);
                if (address.getLocality() != null) {
                    // The city is taken from locality first, then the sub-admin area, then the
                    // admin area.
                    cityName = address.getLocality();
                } else if (address.getSubAdminArea() != null) {
                    cityName = address.getSubAdminArea();
                } else {
                    cityName = address.getAdminArea();
                }
                AppLog.log(TAG, "countryName= " + countryName);
                AppLog.log(TAG, "cityName= " + cityName);
            }
        }


        protected void onGeocodeFailed(Void... values) {
            super.onProgressUpdate(values);

            // Geocoding failed, so the first entry of the country list is applied.
            selectCountry(0);
        }
    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Shows or hides the no-internet dialog as connectivity changes.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isConnect) {
        // Shows or hides the GPS dialog as the GPS state changes.
        if (isConnect) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }


    @Override
    public void onNavigationClick() {

    }


}
