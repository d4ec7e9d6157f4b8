/*
 * Shows the signed-in user's stored profile and lets them edit and save it. The toolbar icon
 * toggles between view mode and edit mode; in edit mode a tap validates the form, may ask for an
 * SMS code if the phone number changed, may ask for the current password for manual logins, and
 * then uploads the form as multipart data. A new picture goes through permission checks, a camera
 * or gallery pick, then a square crop; its file path is kept in picturePicked for the upload.
 * Server replies come back through onResponse, and activity results through onActivityResult; the
 * integer request codes tie each request to its handler. picUri and editMode are shared across the
 * image steps and survive recreation through the saved instance state.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.CustomCircularProgressView;
import com.jalnoria.eber.components.ForgotPasswordDialog;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.MyFontTextViewMedium;
import com.jalnoria.eber.components.OtpDialog;
import com.jalnoria.eber.components.PicturePickerDialog;
import com.jalnoria.eber.models.Country;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.ImageFileHelper;
import com.jalnoria.eber.parser.MultipartUploader;
import com.jalnoria.eber.parser.WebRequest;
import com.ondemandbay.brinew.R;
import com.soundcloud.android.crop.Crop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private MyFontEdittextView emailField;
    private MyFontEdittextView firstNameField;
    private MyFontEdittextView lastNameField;
    private MyFontEdittextView contactNumberField;
    private MyFontEdittextView addressField;
    private MyFontEdittextView bioField;
    private MyFontEdittextView cityField;
    private MyFontEdittextView zipCodeField;
    private MyFontEdittextView newPasswordField;
    private MyFontEdittextView confirmPasswordField;
    private MyFontEdittextView genderField;
    private MyFontTextView nameLabel;
    private MyFontTextViewMedium countryCodeView;
    private ImageView profileImage;
    /**
     * URI of the image being captured or picked. It is saved in onSaveInstanceState, so a camera
     * round trip that recreates the activity still knows where the photo was written.
     */
    private Uri picUri;
    private String picturePath = null;
    private PicturePickerDialog selectImageDialog;
    private ConfirmDialogNoTitle confirmPermissionDialog;
    private ForgotPasswordDialog forgotPasswordDialog;
    private CustomCircularProgressView progressBar;
    private ImageFileHelper pictureUtility;
    /**
     * False means the fields are read-only and the toolbar shows the edit icon; true means the
     * fields are enabled and the toolbar shows the check icon.
     */
    private boolean editMode;
    /**
     * picturePicked is the file path of the last cropped image and is sent as pictureData; it
     * stays empty when no new picture was chosen.
     */
    private String encodedImage = "", picturePicked = "";
    private ArrayList<Country> countryList;
    /**
     * Filled from the country whose phone code matches the stored one when the country list
     * arrives. Until then, or when no country matches, both stay 0, and any non-empty number fails
     * the length check in isValid (length 10 > 0).
     */
    private int minPhoneLength, maxPhoneLength;
    private OtpDialog otpDialog;
    private LinearLayout llEmail;
    private LinearLayout llNewPassword;
    private LinearLayout llConfirmPassword;
    private LinearLayout llGender;
    private LinearLayout llSelectGender;
    private Spinner spinSelectGender;
    /**
     * Set only by the spinner, which is set up only when no gender is stored yet; updateProfile
     * sends it in that case.
     */
    private String gender;

    /**
     * The spinner shows the localized gender labels, but a selection is stored using the value at
     * the same index in gender_english, so both arrays must keep the same order and length.
     */
    private void initGenderSpinner() {
        spinSelectGender = (Spinner) findViewById(R.id.selectGender);
        String[] genderLabels = getResources().getStringArray(R.array.gender);
        ArrayAdapter genderAdapter = new ArrayAdapter(this, R.layout.item_spinner, genderLabels);

        spinSelectGender.setAdapter(genderAdapter);

        spinSelectGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                String[] genderValues = getResources().getStringArray(R.array.gender_english);
                // Position i from the localized list picks the English value, so the value sent
                // does not depend on the device language.
                gender = genderValues[i];
                AppLog.log("GENDER", gender);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }


    /**
     * Only the profile image is handled here; its listener is attached in setFieldsEnabled, so the
     * picture can only be changed after entering edit mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivProfileImage:
                showImageSourceDialog();
                break;


        }

    }

    // Validates the profile form and shows the first error found.
    @Override
    protected boolean isValid() {
        // Each failed check overwrites error, and the phone check runs last, so its message wins.
        // For example, an empty first name together with an empty phone shows msg_enter_number,
        // not msg_enter_name.
        String error = null;
        if (!TextUtils.isEmpty(firstNameField.getText().toString())) {
            // The password rules apply only when either password field has text; leaving both
            // blank keeps the current password. A new password needs at least 6 characters and
            // must equal the confirmation.
            if (!TextUtils.isEmpty(newPasswordField.getText().toString())
                    || !TextUtils.isEmpty(confirmPasswordField.getText().toString())) {
                newPasswordField.requestFocus();
                if (newPasswordField.getText().toString().length() < 6) {
                    error = getString(R.string.msg_enter_valid_password);
                    newPasswordField.requestFocus();
                } else if (!newPasswordField.getText().toString()
                        .equals(confirmPasswordField.getText().toString())) {
                    error = getString(R.string.msg_incorrect_confirm_password);
                    confirmPasswordField.requestFocus();
                }
            }
        } else {
            error = getString(R.string.msg_enter_name);
            firstNameField.requestFocus();
        }
        // This runs whatever the name and password checks found. The number must be non-empty and
        // its length must lie within minPhoneLength..maxPhoneLength inclusive.
        if (TextUtils.isEmpty(contactNumberField.getText().toString())) {
            error = getString(R.string.msg_enter_number);
            contactNumberField.requestFocus();
        } else if (contactNumberField.getText().toString()
                .length() > maxPhoneLength
                || contactNumberField.getText().toString().length() < minPhoneLength) {
            error = getString(R.string.msg_enter_valid_number);
            contactNumberField.requestFocus();
        }
        if (error == null) {
            return true;
        } else {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Copies the cached profile from preferences into the views. The gender text shows text_male
     * only for the stored value "male"; any other value, empty included, shows text_female.
     */
    private void populateFields() {
        genderField.setText(TextUtils.equals("male", preferences.getGender()) ? getResources()
                .getString(R.string.text_male) : getResources()
                .getString(R.string.text_female));
        firstNameField.setText(preferences.getFirstName());
        lastNameField.setText(preferences.getLastName());
        addressField.setText(preferences.getAddress());
        bioField.setText(preferences.getBio());
        emailField.setText(preferences.getEmail());
        contactNumberField.setText(preferences.getPhone());
        cityField.setText(preferences.getCity());
        bioField.setText(preferences.getBio());
        nameLabel.setText(preferences.getFirstName() + " " + preferences.getLastName());
        zipCodeField.setText(preferences.getZipCode());
        countryCodeView.setText(preferences.getCountryCode());
        // Loads the stored picture URL at 200x200, with the ellipse drawable shown while loading
        // and on error.
        Glide.with(this)
                .load(preferences.getPicture())
                .placeholder(R.drawable.ellipse)
                .dontAnimate()
                .override(200, 200)
                .error(R.drawable.ellipse)
                .into(profileImage);
    }

    /**
     * Used for social-login accounts: the email cannot be edited and the password rows are
     * removed.
     */
    private void hidePasswordFields() {
        emailField.setEnabled(false);
        llNewPassword.setVisibility(View.GONE);
        llConfirmPassword.setVisibility(View.GONE);
    }

    private void pickImageFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 4 routes the picked image to onGalleryResult.
        startActivityForResult(galleryIntent, 4);
    }

    private void handleCapturedImage() {

        AppLog.log("URI_PATH", picUri + "");
        if (!AppUtils.isNougatOrAbove()) {
            picturePath = picUri.getPath();
            picUri = pictureUtility.getUriFromPath(picturePath);
        }
        startCrop(picUri);
    }

    /**
     * Creates an empty image file for the camera to write into. On Nougat and above it is exposed
     * through a FileProvider whose authority is the package name, and read/write grants let the
     * camera app write to it; older versions pass a plain file URI. Request code 5 brings the
     * result to handleCapturedImage.
     */
    private void captureImage() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isNougatOrAbove()) {
            picUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName(),
                    pictureUtility.createImageFile());
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            picUri = Uri.fromFile(pictureUtility.createImageFile().getAbsoluteFile());
        }
        AppLog.log("URI", picUri.toString());
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        startActivityForResult(cameraIntent, 5);
    }

    /**
     * Sends every field as one multipart request with code 12; the reply goes to onResponse and
     * then handleUpdateResponse, which removes the progress dialog shown here. Any exception while
     * building the request is logged, and no request is sent.
     */
    private void updateProfile() {
        HashMap<String, String> updateProfile = new HashMap<>();
        //To hide the keyboard.
        try {
            hideKeyboard();
            // Only manual logins send the current password collected in verifyAccount; social
            // logins send an empty string.
            updateProfile.put("old_password",
                    TextUtils.equals("manual", preferences.getLoginBy())
                            ? oldPassword : "");
            updateProfile.put("first_name", firstNameField.getText().toString());
            updateProfile.put("last_name", lastNameField.getText().toString());
            updateProfile.put("new_password", newPasswordField.getText().toString());
            updateProfile.put("phone", contactNumberField.getText().toString());
            updateProfile.put("bio", bioField.getText().toString());
            updateProfile.put("user_id", preferences.getUserId());
            updateProfile.put("address", addressField.getText().toString());
            updateProfile.put("zipcode", zipCodeField.getText().toString());
            updateProfile.put("pictureData", picturePicked);
            updateProfile.put("country_phone_code", countryCodeView
                    .getText()
                    .toString());
            updateProfile.put("city", cityField.getText().toString().trim());
            updateProfile.put("token", preferences.getSessionToken());
            // otpForSms is null unless the OTP dialog was used during this visit.
            updateProfile.put("otpForSMS", otpForSms);
            // An already stored gender is sent unchanged; only a user without one sends the
            // spinner's choice.
            updateProfile.put("gender", TextUtils.isEmpty(preferences.getGender()) ?
                    gender : preferences.getGender());

            new MultipartUploader(this, "https://server.example/userupdate",
                    updateProfile,
                    12, this, null);
            AppUtils.showCustomProgressDialog(ProfileActivity.this,
                    getResources().getString(R.string.msg_waiting_for_update_profile),
                    false,
                    null);
        } catch (Exception e) {
            AppLog.handleException("ProfileActivity", e);
        }
    }


    /**
     * Returns early if a permission dialog is already open, so repeated denials never stack
     * dialogs. Retrying asks for both permissions again with code 3, and the answer returns to
     * onRequestPermissionsResult.
     */
    private void showPermissionRationale() {
        if (confirmPermissionDialog != null && confirmPermissionDialog.isShowing()) {
            return;
        }
        confirmPermissionDialog = new ConfirmDialogNoTitle(ProfileActivity.this,
                getResources().getString(R.string.msg_reason_for_camera_permission),
                getString(R.string.text_i_am_sure),
                getString(R.string.text_re_try)) {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(ProfileActivity.this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
                dismissPermissionDialog();
            }

            @Override
            public void onNegativeClick() {
                dismissPermissionDialog();
            }
        };
        confirmPermissionDialog.show();

    }

    /**
     * Clearing the field lets the isShowing guards in showPermissionRationale and
     * showSettingsDialog create a fresh dialog next time.
     */
    private void dismissPermissionDialog() {
        if (confirmPermissionDialog != null && confirmPermissionDialog.isShowing()) {
            confirmPermissionDialog.dismiss();
            confirmPermissionDialog = null;
        }
    }

    /**
     * Manual-login users must type their current password before the update is sent; it is stored
     * in oldPassword for updateProfile. An empty entry keeps the dialog open and shows a toast.
     * Accounts with any other login type upload at once.
     */
    private void verifyAccount() {

        if (TextUtils.equals("manual", preferences.getLoginBy())) {
            forgotPasswordDialog =
                    new ForgotPasswordDialog(ProfileActivity.this,
                            getResources().getString(R.string.text_verify_account),
                            getResources().getString(R.string.text_yes),
                            getResources().getString(R.string.text_no),
                            getResources().getString(R.string.text_pass_current_hint),
                            false) {
                        @Override
                        public void onDialogClosed() {
                            dismiss();
                        }

                        @Override
                        public void onPositiveClick(EditText passwordField) {
                            oldPassword = passwordField.getText().toString();
                            if (!oldPassword.isEmpty()) {
                                forgotPasswordDialog.dismiss();
                                updateProfile();

                            } else {
                                AppUtils.showToast(getString(R.string.msg_enter_password),
                                        ProfileActivity.this);
                            }
                        }


                        @Override
                        public void onNegativeClick() {
                            dismiss();
                        }
                    };
            forgotPasswordDialog.show();
        } else {
            updateProfile();
        }
    }

    /**
     * verifiedPhone holds the country code and number joined together at the time a code was
     * entered; the toolbar listener compares it so that saving again with the same number skips
     * another SMS.
     */
    private String otpForSms, verifiedPhone;
    /** The toolbar icon's edit-then-save listener, set again when the state is restored. */
    private View.OnClickListener toolbarIconListener;

    /**
     * Asks the server to text a code to the number being saved (type 1). Request code 41 brings
     * the reply to handleVerificationResponse, which opens the OTP dialog on success.
     */
    private void sendVerificationCode() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("phone", contactNumberField.getText());
            jsonObject
                    .accumulate("country_phone_code",
                            countryCodeView.getText().toString());
            jsonObject.accumulate("type", 1);
            new WebRequest(this,
                    "https://server.example/verification",
                    jsonObject,
                    41,
                    this,
                    "POST");
            AppUtils.showCustomProgressDialog(ProfileActivity.this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("RegisterActivity", e);
        }

    }

    /**
     * Returns early if the dialog is already up, so a second verification reply does not open a
     * second dialog.
     */
    private void showOtpDialog() {
        if (otpDialog != null && otpDialog.isShowing()) {
            return;
        }
        otpDialog = new OtpDialog(ProfileActivity.this, false, true) {
            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onVerifyClicked(EditText emailOtpField, EditText otpField) {
                // The typed code goes with the update and the server checks it; a wrong one is
                // refused with error_code 415 (msg_otp_wrong) and this dialog stays.
                otpForSms = otpField.getText().toString();
                // For manual logins this only opens the password dialog, so the upload may happen
                // later; verifiedPhone is recorded either way.
                verifyAccount();
                // Uses the same concatenation as the toolbar check: for example "+1" and "5550100"
                // give "+15550100".
                verifiedPhone = countryCodeView.getText().toString() + contactNumberField.getText().toString();
            }
        };
        otpDialog.show();
    }

    /**
     * Fetches the country list with request code 51 to learn the phone length limits; the progress
     * dialog has an empty message and is removed in onResponse.
     */
    private void fetchCountries() {
        AppUtils.showCustomProgressDialog(ProfileActivity.this, "", false, null);
        new WebRequest(this,
                "https://server.example/country_list",
                null,
                51,
                this,
                "GET");
    }

    private String oldPassword;

    /**
     * Sends each reply to its handler according to the request code used when it was sent: 12 for
     * the profile update, 51 for the country list, 41 for the SMS code. An empty reply is dropped
     * before any handler runs.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        switch (requestCode) {
            case 12:
                AppLog.log("UP_DATE_PROFILE", response);
                handleUpdateResponse(response, requestCode);
                break;
            case 51:
                AppLog.log("COUNTRIES", response);
                AppUtils.removeCustomProgressDialog();
                // parseCountries fills countryList. The first country whose phone code equals the
                // stored country code sets both limits, and the maximum also caps typing in the
                // number field.
                if (appConfig.parseCountries(response, countryList)) {
                    for (Country country : countryList) {
                        if (TextUtils.equals(country.getCountryPhoneCode(), preferences.getCountryCode())) {
                            maxPhoneLength = country.getPhoneNumberMaxLength();
                            minPhoneLength = country.getPhoneNumberMinLength();
                            setPhoneLengthLimit(maxPhoneLength);
                            break;
                        }
                    }
                }
                break;
            case 41:
                AppLog.log("VERIFICATION", "response received");
                handleVerificationResponse(response);
                break;
        }

    }

    /**
     * Replaces any existing input filters on the number field with a single length filter, so
     * typing stops at the country's maximum length.
     */
    private void setPhoneLengthLimit(int phoneLength) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(phoneLength);
        contactNumberField.setFilters(fArray);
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

    @Override
    public void adminApproved() {
        onAdminApproved();
    }

    @Override
    public void adminUnapproved() {
        onAdminUnapproved();
    }

    /**
     * picUri is written before the superclass call and read back in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Code 4 is the gallery, 5 the camera, Crop.REQUEST_CROP the crop, and 3 a return from the app
     * settings screen. After settings, showImageSourceDialog checks the permissions again and asks
     * for them if they are still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                onGalleryResult(data);
                break;
            case 5:
                // A cancelled camera leaves the empty file unused, and nothing is cropped.
                if (resultCode == RESULT_OK) {
                    handleCapturedImage();
                }
                break;
            case Crop.REQUEST_CROP:
                onCropResult(resultCode, data);
                break;

            case 3:

                showImageSourceDialog();

                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        initToolbar();
        setToolbarTitle(getResources().getString(R.string.text_profile));
        // The first tap enables the fields and swaps the icon to a check mark, passing this same
        // listener again. Later taps validate the form; a phone change then needs an SMS code
        // unless that exact code-plus-number was already verified, and otherwise the save goes
        // through verifyAccount.
        showToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.edit, null),
                toolbarIconListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (editMode) {
                            if (isValid()) {
                                // Example: the stored number is "+1" "5550100" and the user types
                                // 5550199. The number differs and verifiedPhone does not equal
                                // "+15550199", so a code is sent. After a code is entered,
                                // verifiedPhone is "+15550199" and the next tap goes straight to
                                // verifyAccount.
                                if (preferences.isSmsVerificationOn() &&
                                        (!TextUtils.equals(contactNumberField.getText().toString(),
                                                preferences.getPhone())
                                                || !TextUtils.equals(countryCodeView.getText().toString(),
                                                preferences.getCountryCode())) && !TextUtils.equals(
                                        verifiedPhone,
                                        countryCodeView.getText().toString() + contactNumberField.getText().toString())) {
                                    sendVerificationCode();
                                } else {
                                    verifyAccount();
                                }
                            }
                        } else {
                            setFieldsEnabled(true);
                            editMode = true;
                            showToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.check, null),
                                    this);
                        }
                    }
                });
        pictureUtility = new ImageFileHelper(this);
        editMode = false;
        emailField = (MyFontEdittextView) findViewById(R.id.etProfileEmail);
        firstNameField = (MyFontEdittextView) findViewById(R.id.etProfileFirstName);
        lastNameField = (MyFontEdittextView) findViewById(R.id.etProfileLastName);
        addressField = (MyFontEdittextView) findViewById(R.id.etProfileAddress);
        zipCodeField = (MyFontEdittextView) findViewById(R.id.etProfileZipCode);
        contactNumberField = (MyFontEdittextView) findViewById(R.id.etProfileContactNumber);
        bioField = (MyFontEdittextView) findViewById(R.id.etProfileBio);
        newPasswordField = (MyFontEdittextView) findViewById(R.id.etNewPassword);
        confirmPasswordField = (MyFontEdittextView) findViewById(R.id.etConfirmPassword);
        cityField = (MyFontEdittextView) findViewById(R.id.etProfileCity);
        countryCodeView = (MyFontTextViewMedium) findViewById(R.id.tvProfileCountryCode);
        countryCodeView.setOnClickListener(this);
        nameLabel = (MyFontTextView) findViewById(R.id.tvProfileFirstName);
        profileImage = (ImageView) findViewById(R.id.ivProfileImage);
        progressBar = (CustomCircularProgressView) findViewById(R.id.ivProgressBarProfile);
        llEmail = (LinearLayout) findViewById(R.id.llEmail);
        llNewPassword = (LinearLayout) findViewById(R.id.llNewPassword);
        llConfirmPassword = (LinearLayout) findViewById(R.id.llConfirmPassword);

        genderField = (MyFontEdittextView) findViewById(R.id.etGender);

        countryList = new ArrayList<>();

        llSelectGender = (LinearLayout) findViewById(R.id.llSelectGender);
        llGender = (LinearLayout) findViewById(R.id.llGender);


        // The fields are filled from preferences before the country list is requested, and the
        // country-list reply reads the stored country code from preferences again.
        populateFields();
        fetchCountries();

        // A non-empty social id marks a social login, which has no password to change here.
        if (!TextUtils.isEmpty(preferences.getSocialId())) {
            hidePasswordFields();
        }

        // Without a stored gender the spinner row is shown so one can be chosen; with a stored
        // gender both gender rows are hidden.
        if (TextUtils.isEmpty(preferences.getGender())) {
            llGender.setVisibility(View.GONE);
            llSelectGender.setVisibility(View.VISIBLE);
            initGenderSpinner();
        } else {
            llSelectGender.setVisibility(View.GONE);
            llGender.setVisibility(View.GONE);
        }

    }

    /**
     * Used both when entering edit mode and when restoring it. The email becomes editable only for
     * accounts without a social id; the profile image click listener is attached on every call,
     * whatever the flag.
     */
    private void setFieldsEnabled(boolean isEnabled) {
        newPasswordField.setEnabled(isEnabled);
        confirmPasswordField.setEnabled(isEnabled);
        firstNameField.setEnabled(isEnabled);
        lastNameField.setEnabled(isEnabled);
        bioField.setEnabled(isEnabled);
        addressField.setEnabled(isEnabled);
        contactNumberField.setEnabled(isEnabled);
        zipCodeField.setEnabled(isEnabled);
        cityField.setEnabled(isEnabled);
        profileImage.setOnClickListener(this);
        countryCodeView.setEnabled(isEnabled);

        if (TextUtils.isEmpty(preferences.getSocialId())) {
            emailField.setEnabled(isEnabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request can return empty arrays; that case is ignored.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 3:
                    handlePermissionResult(grantResults);
                    break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    /**
     * A saved picUri means a picture was being captured or picked, which only happens in edit
     * mode, so edit mode and the check icon are restored with the same toolbar listener.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        picUri = savedInstanceState.getParcelable("picUri");
        if (picUri != null) {
            setFieldsEnabled(true);
            editMode = true;
            showToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.check, null),
                    toolbarIconListener);
        }
    }

    /**
     * Shown when a permission was denied with no rationale to give. The settings button opens the
     * app's settings screen with requestCode, so returning lands in onActivityResult case 3; the
     * exit button calls finishAffinity, which finishes this activity and the ones below it in the
     * task.
     */
    private void showSettingsDialog(final int requestCode) {
        if (confirmPermissionDialog != null && confirmPermissionDialog.isShowing()) {
            return;
        }
        confirmPermissionDialog = new ConfirmDialogNoTitle(ProfileActivity.this,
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
        confirmPermissionDialog.show();
    }

    /**
     * Both camera and storage permissions are required before the picker is shown; if either is
     * missing, both are requested with code 3, and the grant path calls this method again.
     */
    protected void showImageSourceDialog() {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                ) {
            ActivityCompat.requestPermissions(ProfileActivity.this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE },
                    3);

        } else {
            selectImageDialog = new PicturePickerDialog(this) {
                @Override
                public void onCameraSelected() {
                    selectImageDialog.dismiss();
                    captureImage();
                }

                @Override
                public void onGallerySelected() {
                    selectImageDialog.dismiss();
                    pickImageFromGallery();
                }
            };
            selectImageDialog.show();
        }
    }


    // Index 0 is the camera permission, index 1 the storage permission.
    private void handlePermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1]
                == PackageManager.PERMISSION_GRANTED) {
            showImageSourceDialog();
        } else if (grantResults[0]
                == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                showPermissionRationale();
            } else {
                dismissPermissionDialog();
                showSettingsDialog(3);
            }
        } else if (grantResults[1]
                == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionRationale();
            } else {
                dismissPermissionDialog();
                showSettingsDialog(3);
            }
        }
    }

    /**
     * Shows the cropped image at once, then decodes it into a Bitmap and stores its encoding in
     * encodedImage. A read failure is logged, and the image already shown stays.
     */
    private void loadImage(Uri uri) {
        Glide.with(ProfileActivity.this)
                .load(uri)
                .error(R.drawable.ellipse)
                .placeholder(R.drawable.ellipse)
                .into(profileImage);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            encodedImage = null;
            encodedImage = AppUtils.encodeBitmap(bitmap);
            AppLog.log(ProfileActivity.class.getSimpleName(), encodedImage);
        } catch (IOException e) {
            AppLog.handleException(ProfileActivity.class.getSimpleName(), e);
        }
    }

    /**
     * On success the progress dialog is closed and the OTP dialog opens; otherwise the server's
     * error_code is shown as a toast. A reply that is not valid JSON is only logged.
     */
    private void handleVerificationResponse(String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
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
     * parseUserProfile decides success. On success the OTP dialog is dismissed, if one was opened,
     * and the screen closes through onBackPressed.
     */
    private void handleUpdateResponse(String response, int requestCode) {
        if (appConfig.parseUserProfile(response, requestCode)) {
            AppUtils.removeCustomProgressDialog();
            if (otpDialog != null) {
                otpDialog.dismiss();
            }
            onBackPressed();
        } else {
            AppUtils.removeCustomProgressDialog();
            // A refused code is not sent again: the next save asks for a new one.
            verifiedPhone = "";
        }
    }

    /**
     * A cancelled gallery pick returns no data and is ignored; otherwise the picked URI goes to
     * cropping.
     */
    private void onGalleryResult(Intent data) {
        if (data != null) {
            picUri = data.getData();
            picturePath = pictureUtility.getPathFromUri(picUri);
            startCrop(picUri);
        }
    }

    /**
     * On success the crop output replaces the preview, and its file path becomes picturePicked for
     * the next upload. A cancelled crop keeps the previous picture.
     */
    private void onCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            AppLog.log("RegisterActivity", "Handle crop");
            loadImage(Crop.getOutput(data));
            picturePicked = pictureUtility.getPathFromUri(Crop.getOutput(data));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every crop writes to a new file from the helper, so an earlier pick is never overwritten.
     * The square aspect is forced, and the result comes back with Crop.REQUEST_CROP.
     */
    private void startCrop(Uri sourceUri) {
        Crop.of(sourceUri,
                Uri.fromFile(pictureUtility.createImageFile()))
                .asSquare()
                .start(this);
    }

    /**
     * Adds the slide-out transition to every back navigation, including the one after a successful
     * update.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

}
