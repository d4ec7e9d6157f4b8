/*
 * Lets a signed-in user view the documents they must supply, and upload a picture, number and
 * expiry date for each one. onCreate builds the list and posts a fetch. onResponse sends each
 * reply to a handler chosen by service code: 52 for the list, 53 for an upload and 8 for logout.
 * Tapping a row records selectedPosition and opens an upload dialog. That dialog's image view,
 * date field and submit button share activity fields (picUri, picturePath, expiredDate,
 * documentImageUrl) with the camera, gallery, date picker and upload code. Picking an image first
 * needs camera and storage permission, requested under code 3; the chosen image then comes back
 * through onActivityResult under code 4 for the gallery or 5 for the camera.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.jalnoria.eber.adapter.DocumentListAdapter;
import com.jalnoria.eber.interfaces.OnItemClickListener;
import com.jalnoria.eber.interfaces.RecyclerItemClickListener;
import com.jalnoria.eber.components.ConfirmDialog;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.components.MyAppTitleFontTextView;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontEdittextView;
import com.jalnoria.eber.components.PicturePickerDialog;
import com.jalnoria.eber.models.DocumentInfo;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.jalnoria.eber.utils.ImageFileHelper;
import com.jalnoria.eber.parser.MultipartUploader;
import com.jalnoria.eber.parser.WebRequest;
import com.ondemandbay.brinew.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentActivity extends BaseActivity {


    /**
     * Source URI of the chosen image: either the gallery item or the file the camera app writes
     * to. It is saved across recreation in onSaveInstanceState and cleared when an upload reply
     * arrives.
     */
    private Uri picUri;
    private Dialog uploadDialog;
    public ImageFileHelper imageFileHelper;
    private RecyclerView recyclerView;
    private DocumentListAdapter documentAdapter;
    private ArrayList<DocumentInfo> documentList;
    private MyFontButton submitButton;
    /**
     * Row whose dialog was opened most recently. handleUploadResponse writes the server reply into
     * this entry, so it must still point at the uploaded row when the reply arrives.
     */
    private int selectedPosition = 0;
    private MyFontEdittextView documentNumberField;
    private MyAppTitleFontTextView documentTitleView;
    private MyFontEdittextView expireDateField;
    private TextInputLayout documentNumberLayout;
    /**
     * ISO-formatted expiry date shared by the dialog, the date picker and the submit check. It is
     * seeded from the document when its dialog opens and reset to "" after a submit.
     */
    private String expiredDate;
    private ImageView documentImageView;
    /**
     * Image URL of the document in the open dialog. The submit check compares it with a host
     * string to decide whether a picture must be picked.
     */
    private String documentImageUrl = "";
    private ConfirmDialogNoTitle permissionDialog;
    private ConfirmDialog logoutDialog;
    private boolean isOpenedFromDrawer;
    private PicturePickerDialog imageSourceDialog;


    /**
     * Local file path sent as pictureData. Empty means no new picture has been picked since the
     * last upload reply.
     */
    private String picturePath = "";

    /**
     * The result arrives in onActivityResult under request code 4 and goes to handleGalleryResult.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 4);

    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isNougatOrAbove()) {
            picUri = FileProvider.getUriForFile(this, getPackageName(),
                    imageFileHelper.createImageFile());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            picUri = Uri.fromFile(imageFileHelper.createImageFile());
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        // Request code 5. onActivityResult calls handleCapturedImage only on RESULT_OK, and that
        // method reads the file at picUri.
        startActivityForResult(intent, 5);

    }
    private void handleCapturedImage() {
        // The camera app wrote its output to picUri, so the local path for the multipart upload is
        // resolved from that URI.
        picturePath =ImageFileHelper.getImageFileFromUri(this,getContentResolver(),picUri).getPath();
        showImagePreview(picUri);

    }

    private void fetchDocuments() {
        JSONObject jsonObject = new JSONObject();

        try {
            // The progress dialog shown below is removed either by handleDocumentsResponse or by
            // the empty-response branch in onResponse.
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            // Service code 52 routes the reply to handleDocumentsResponse in onResponse.
            new WebRequest(this, "https://rides.example/getuserdocument", jsonObject, 52, this, "POST");
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_get_documents), false, null);
        } catch (JSONException e) {
            AppLog.handleException("DOCUMENT_ACTIVITY", e);
        }

    }


    private void showCameraPermissionDialog() {
        // Only one permission dialog exists at a time; a request made while one is showing is
        // ignored.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new ConfirmDialogNoTitle(this
                , getResources().getString(R.string.msg_reason_for_camera_permission)
                , getString(R.string.text_i_am_sure)
                , getString(R.string.text_re_try)) {
            @Override
            public void onPositiveClick() {
                // Uses the same permissions and request code 3 as showImagePicker, so the answer
                // goes through handlePermissionResult again.
                ActivityCompat.requestPermissions(DocumentActivity.this, new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
                dismissPermissionDialog();
            }

            @Override
            public void onNegativeClick() {
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();

    }

    private void dismissPermissionDialog() {

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            // Nulling the field lets the next show call build a fresh dialog.
            permissionDialog = null;
        }
    }


    private void setupRecyclerView() {
        // The adapter holds this same list instance. parseDocuments and handleUploadResponse
        // change it in place and then call refreshList.
        documentList = new ArrayList<>();
        // use a linear layout manager
        recyclerView = findViewById(R.id.rcvDocumentList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // specify an adapter
        documentAdapter = new DocumentListAdapter(this, documentList);
        recyclerView.setAdapter(documentAdapter);


        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Recorded before the dialog opens, so that the later upload reply updates the
                // tapped row.
                selectedPosition = position;
                showDocumentDialog(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

    }

    private void showExpiryDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The date is not taken in onDateSet. The custom positive button below reads it directly
        // from the DatePicker.
        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {

            }
        }, year, month, day);
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The chosen day is written in two forms from the same Calendar: a display string
                // (dateFormat) into the field, and an ISO string (isoDateFormat) into expiredDate,
                // which is the value that gets uploaded.
                if (null != uploadDialog && dialog.isShowing()) {
                    calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                    calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                    expireDateField.setText(appConfig.dateFormat.format(calendar.getTime()));
                    expiredDate = appConfig.isoDateFormat.format(calendar.getTime());
                }
            }
        });

        // The minimum date is one second before now, so days before today can't be chosen.
        long currentTime = System.currentTimeMillis();
        dialog.getDatePicker().setMinDate(currentTime - 1000);
        dialog.show();
    }

    private void showImagePreview(Uri picUri) {
        try {
            // The decoded bitmap isn't kept. If opening the URI throws IOException, the preview is
            // skipped and the exception is logged.
            MediaStore.Images.Media.getBitmap(this.getContentResolver(),
                    picUri);
            // documentImageView belongs to the upload dialog, so the preview is drawn only while
            // that dialog is on screen.
            if (null != uploadDialog && uploadDialog.isShowing()) {
                Glide.with(this)
                        .load(picUri)
                        .error(R.drawable.ellipse)
                        .override(200, 200)                        .into(documentImageView);
            }
        } catch (IOException e) {
            AppLog.handleException("RegisterActivity", e);
        }

    }

    private void uploadDocument(String expiredDate, String documentNumber, String documentId) {
        HashMap<String, String> hashMap = new HashMap<>();
        try {
         // picturePath is not saved in instance state. After the activity is recreated, the path
         // is resolved again from the restored picUri. With neither, no picture is sent.
         String imgPath = TextUtils.isEmpty(picturePath)&&picUri!=null?ImageFileHelper.getImageFileFromUri(this,getContentResolver(),picUri).getPath():picturePath;
            // The path goes into the form map under pictureData and is passed to MultipartUploader
            // together with the text fields.
            hashMap.put("pictureData", imgPath);
            hashMap.put("document_id", documentId);
            hashMap.put("token", preferences.getSessionToken());
            hashMap.put("user_id", preferences.getUserId());
            hashMap.put("unique_code", documentNumber);
            // expired_date is left out of the request entirely when no date is set.
            if (!TextUtils.isEmpty(expiredDate)) {
                hashMap.put("expired_date", expiredDate);
            }

            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_waiting_for_upload_document), false, null);
            // Service code 53 routes the reply through onResponse to handleUploadResponse.
            new MultipartUploader(this, "https://rides.example/uploaduserdocument", hashMap, 53, this, null);
        } catch (Exception e) {
            AppLog.handleException("DOCUMENT_ACTIVITY", e);
        }

    }

    private void handlePermissionResult(int[] grantResults) {
        // Index 0 is CAMERA and index 1 is READ_EXTERNAL_STORAGE, in the order they were
        // requested. If both are granted, the picker reopens.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showImagePicker();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // If the system will still show its prompt, the rationale dialog offers a retry.
            // Otherwise the user is sent to the settings dialog, which also returns under code 3.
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

    private void handleUploadResponse(String response) {
        // Cleared before parsing, so the next dialog starts with no pending picture whether or not
        // this upload succeeded.
        picturePath="";
        picUri=null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // document_picture from the reply is appended to the host string to form the URL
                // the list shows. The entry at selectedPosition receives it.
                documentList.get(selectedPosition).setImageUrl("https://rides.example/" + jsonObject.getString("document_picture"));
                documentList.get(selectedPosition).setIsUploaded(jsonObject.getInt("is_uploaded"));
                if (!TextUtils.isEmpty(jsonObject.optString("expired_date"))) {
                    // This changes the shared isoDateFormat to UTC for every later use as well,
                    // including the value the date picker later writes to expiredDate.
                    appConfig.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The server's ISO string is parsed with the UTC-set isoDateFormat and
                    // reformatted with dateFormat for display.
                    documentList.get(selectedPosition).setExpiryDate(appConfig.dateFormat.format(appConfig.isoDateFormat.parse(jsonObject.getString("expired_date"))));
                } else {
                    documentList.get(selectedPosition).setExpiryDate("");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("unique_code"))) {
                    documentList.get(selectedPosition).setUniqueCode(jsonObject.getString("unique_code"));
                } else {
                    documentList.get(selectedPosition).setUniqueCode("");
                }
                documentAdapter.refreshList();
                // Stores the server's is_document_uploaded flag in preferences.
                preferences.setDocumentUploaded(jsonObject.getInt("is_document_uploaded"));
            }
            // The progress dialog is removed on both success and failure replies, but not when
            // JSON or date parsing throws.
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException |ParseException e) {
            AppLog.handleException("DOCUMENT_ACTIVITY", e);
        }
    }

    private void handleGalleryResult(Intent data) {
        if (data != null) {
            // A null intent leaves picUri and picturePath unchanged.
            picUri = data.getData();
            picturePath = imageFileHelper.getPathFromUri(picUri);
            showImagePreview(picUri);
        }
    }

    private void handleDocumentsResponse(String response) {
        // parseDocuments fills documentList in place; the list is acted on only when it returns
        // true.
        if (appConfig.parseDocuments(response, documentList)) {
            // An empty list means nothing is required, so the user is marked as done and sent on
            // to the main drawer.
            if (documentList.size() == 0) {
                preferences.setDocumentUploaded(1);
                openMainDrawer();
            } else {
                documentAdapter.refreshList();
            }

        }
        AppUtils.removeCustomProgressDialog();
    }

    private void showDocumentDialog(int position) {
        // Prevents a second dialog from stacking on top when a row is tapped again.
        if (null != uploadDialog && uploadDialog.isShowing()) {
            return;
        }
        final DocumentInfo document = documentList.get(position);
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.dialog_document_upload);

        documentImageView = (ImageView) uploadDialog.findViewById(R.id.ivDocumentImage);
        documentNumberField = (MyFontEdittextView) uploadDialog.findViewById(R.id.etDocumentNumber);
        expireDateField = (MyFontEdittextView) uploadDialog.findViewById(R.id.etExpireDate);
        documentNumberLayout = (TextInputLayout) uploadDialog.findViewById(R.id.tilDocumentNumber);
        documentTitleView = (MyAppTitleFontTextView) uploadDialog.findViewById(R.id.tvDocumentTitle);
        documentTitleView.setText(document.getName());

        documentImageUrl = "";
        documentImageUrl = document.getImageUrl();

        Glide.with(this)
                .load(document.getImageUrl())
                .centerCrop()
                .error(R.drawable.ellipse)
                .override(200, 200)                .placeholder(R.drawable.ellipse)
                .into(documentImageView);




        // Each field is made visible only for documents that need it. expiredDate is seeded from
        // the stored date, so an unchanged date still passes the submit check.
        if (document.isExpiryRequired()) {
            expireDateField.setVisibility(View.VISIBLE);
            expireDateField.setText(document.getExpiryDate());
            expiredDate = document.getExpiryDate();
        }
        if (document.isUniqueCodeRequired()) {
            documentNumberLayout.setVisibility(View.VISIBLE);
            documentNumberField.setText(document.getUniqueCode());
        }

        uploadDialog.findViewById(R.id.btnDialogDocumentSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: expiry date, then document number, then picture. The first
                // missing item shows a toast and keeps the dialog open.
                if (TextUtils.isEmpty(expiredDate) && document.isExpiryRequired()) {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_expire_date), DocumentActivity.this);
                } else if (TextUtils.isEmpty(documentNumberField.getText().toString().trim()) && document.isUniqueCodeRequired()) {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_unique_code), DocumentActivity.this);
                } else if (TextUtils.isEmpty(picturePath) && documentImageUrl.equals("https://ride-host.example/")) {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_select_document_image), DocumentActivity.this);
                } else {
                    // The dialog is dismissed before the upload starts. expiredDate is reset
                    // afterwards so the next dialog doesn't inherit it.
                    uploadDialog.dismiss();
                    uploadDocument(expiredDate, documentNumberField.getText().toString(), document.getDocumentId());
                    expiredDate = "";
                }

            }
        });
        uploadDialog.findViewById(R.id.btnDialogDocumentCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();

            }
        });
        documentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });
        expireDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpiryDatePicker();
            }
        });


        // The width is forced to match parent after setContentView. With setCancelable(false),
        // only the two buttons close the dialog.
        final WindowManager.LayoutParams lp = uploadDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        uploadDialog.getWindow().setAttributes(lp);
        uploadDialog.setCancelable(false);
        uploadDialog.show();


    }


    private void handleLogoutResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success the session token is cleared after opening the main activity. On failure
            // the error code is shown as a toast.
            if (jsonObject.getBoolean("success")) {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showToast(jsonObject.getString("message"), this);
                openMainActivity();
                preferences.putSessionToken(null);

            } else {
                AppUtils.removeCustomProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }

        } catch (JSONException e) {
            AppLog.handleException("MainDrawerActivity", e);
        }

    }






    private void showSettingsDialog(final int requestCode) {

        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        // Shown when a permission can no longer be requested in-app. Settings opens app settings
        // for a result under the given code; Exit closes the whole task with finishAffinity.
        permissionDialog = new ConfirmDialogNoTitle(this, getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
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





    @Override
    public void onResponse(String response, int serviceCode) {
        // An empty response is dropped for every service code, with its progress dialog.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeCustomProgressDialog();
            return;
        }

        // Codes match those passed to WebRequest (52) and MultipartUploader (53); 8 is the logout
        // reply. Any other code is ignored.
        switch (serviceCode) {

            case 52:
                AppLog.log("GET_USER_DOCUMENT", response);
                handleDocumentsResponse(response);
                break;
            case 53:
                AppLog.log("UPLOAD_USER_DOCUMENT", response);
                handleUploadResponse(response);

                break;
            case 8:
                AppLog.log("LOG_OUT", response);
                handleLogoutResponse(response);

                break;
        }

    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Connectivity changes show or hide the internet dialog supplied by the base class.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onGpsConnectionChanged(boolean isConnected) {
        if (isConnected) {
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



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the return from app settings. showImagePicker re-checks both permissions and
        // asks again if either is still missing.
        switch (requestCode) {
            case 4:
                handleGalleryResult(data);
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    handleCapturedImage();
                }
                break;
            case 3:
                showImagePicker();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // When opened from the drawer, back returns there with a slide animation. Otherwise back
        // offers to log out.
        if(isOpenedFromDrawer){
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
            return;
        }
        showLogoutDialog();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmitDocument:
                // Leaving is allowed only once preferences report that all documents are uploaded.
                if (preferences.getAllDocumentsUploaded() == 1) {
                    openMainDrawer();
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_upload_all_document), this);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        initToolbar();
        setToolbarTitle(getResources().getString(R.string.text_Document));
        submitButton = findViewById(R.id.btnSubmitDocument);
        submitButton.setOnClickListener(this);
        imageFileHelper = new ImageFileHelper(this);
        // The list and adapter must exist before fetchDocuments, because the reply fills that
        // list.
        setupRecyclerView();
        fetchDocuments();
        if (getIntent() != null) {
            // Tells onBackPressed whether to go back or ask to log out.
            isOpenedFromDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, which Android passes when the request is interrupted, is
        // ignored.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 3:
                    handlePermissionResult(grantResults);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target URI, so a capture that finishes after recreation can still be
        // read and uploadDocument can resolve its path.
        picUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered on every resume so connectivity and approval callbacks reach
        // this screen.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        // The toolbar's navigation button behaves exactly like back.
        onBackPressed();

    }


    protected void showImagePicker() {
        // If either permission is missing, both are requested under code 3. Otherwise a chooser
        // offers camera or gallery and is dismissed before the chosen intent starts.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);

        } else {
            imageSourceDialog = new PicturePickerDialog(this) {
                @Override
                public void onCameraSelected() {
                    imageSourceDialog.dismiss();
                    openCamera();
                }

                @Override
                public void onGallerySelected() {
                    imageSourceDialog.dismiss();
                    openGallery();
                }

            };
            imageSourceDialog.show();
        }
    }




    protected void showLogoutDialog() {
        // A new dialog is built on each call. Yes dismisses it and calls logout for this activity;
        // No only dismisses it.
        logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure),
                getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onPositiveClick() {
                logoutDialog.dismiss();
                logout(DocumentActivity.this);
            }

            @Override
            public void onNegativeClick() {

                logoutDialog.dismiss();
            }
        };
        logoutDialog.show();
    }
}
