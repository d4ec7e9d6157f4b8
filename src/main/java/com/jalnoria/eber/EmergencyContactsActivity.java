/*
 * Shows the user's emergency contacts in a list and keeps them in step with the server through
 * four POST calls: list, add, update and delete. The list is fetched once in onCreate. Adding
 * starts at the button, passes the READ_CONTACTS check and opens the system picker, then sends the
 * picked name and number. Toggling sharing or deleting a row sends that row's id. Every reply
 * comes back through onResponse, which routes by service code to a handler that edits the shared
 * contacts list in place and refreshes the adapter; selectedPosition carries the clicked row's
 * index from the click to the update and delete handlers.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.jalnoria.eber.adapter.ContactsAdapter;
import com.jalnoria.eber.components.MyFontButton;
import com.jalnoria.eber.components.MyFontTextView;
import com.jalnoria.eber.components.ConfirmDialogNoTitle;
import com.jalnoria.eber.models.EmergencyContact;
import com.jalnoria.eber.parser.WebRequest;
import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.AppUtils;
import com.ondemandbay.brinew.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactsActivity extends BaseActivity {
    private MyFontButton addContactButton;
    private RecyclerView contactsRecycler;
    /**
     * Backing list handed to the adapter and filled by the list parser; every handler changes this
     * same instance and then notifies the adapter, so the adapter and the handlers always see one
     * list.
     */
    private ArrayList<EmergencyContact> contacts;
    private ContactsAdapter contactsAdapter;
    /**
     * Row index saved when a share toggle or delete is clicked; handleUpdateResponse and
     * handleDeleteResponse read it when the reply arrives, so it must still point at the same row
     * by then.
     */
    private int selectedPosition;
    private MyFontTextView maxContactsText;
    /**
     * Holds the single permission dialog; both dialog builders return early while it is showing,
     * and dismissDialog sets it back to null.
     */
    private ConfirmDialogNoTitle dialog;

    /**
     * Entry point for adding. Without READ_CONTACTS it asks with request code 5, whose answer
     * reaches onRequestPermissionsResult; with it, the picker opens at once with code 10.
     */
    private void checkContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
        } else {
            pickContact(10);
        }
    }

    private void fetchEmergencyContacts() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body carries only the user id and session token; the reply returns as service
            // code 45 and goes to handleContactListResponse.
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            new WebRequest(this, "https://rides.example/get_emergency_contact_list", jsonObject, 45, this, "POST");
            // This progress dialog is removed later by handleContactListResponse or by the
            // empty-reply branch of onResponse.
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
    }

    private void setupContactList() {
        // Starts empty; the adapter is built around this exact instance, and only the list reply
        // and add replies fill it.
        contacts = new ArrayList<>();
        contacts.clear();
        // Both adapter callbacks store the clicked position before sending a request, because the
        // reply handlers find the row by that index.
        contactsAdapter = new ContactsAdapter(this, contacts) {
            @Override
            public void onShareToggled(int position, boolean enabled) {
                selectedPosition = position;
                // A toggle resends the row's current name and phone with its id and changes only
                // the share flag: 1 when switched on, 0 when off.
                if (enabled) {
                    updateContact(contacts.get(position).getName(), contacts.get(position).getPhone(), contacts.get(position).getId(), 1);
                } else {
                    updateContact(contacts.get(position).getName(), contacts.get(position).getPhone(), contacts.get(position).getId(), 0);
                }
            }

            @Override
            public void onDeleteClicked(int position) {
                selectedPosition = position;
                deleteContact(contacts.get(position).getId());
            }
        };
        contactsRecycler = (RecyclerView) findViewById(R.id.rcvEmergencyContact);
        contactsRecycler.setLayoutManager(new LinearLayoutManager(this));
        contactsRecycler.setAdapter(contactsAdapter);
    }

    private void showPermissionRationale() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Shown when the user denied the permission but the system still allows asking again. The
        // positive click repeats the request with code 5; the negative click closes the dialog and
        // opens the main drawer.
        dialog = new ConfirmDialogNoTitle(this, getResources().getString(R.string.msg_reason_for_permission_contacts), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onPositiveClick() {
                ActivityCompat.requestPermissions(EmergencyContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
                dismissDialog();
            }

            @Override
            public void onNegativeClick() {
                dismissDialog();
                openMainDrawer();
            }
        };
        dialog.show();

    }

    /**
     * Dismisses the current dialog and forgets it, so the next builder call can create a new one.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Called once per picked contact that has a number. New contacts are always sent with sharing
     * on (1), and the reply arrives as service code 42.
     */
    private void addContact(String name, String phoneNo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("phone", phoneNo);
            jsonObject.accumulate("name", name);
            jsonObject.accumulate("token", preferences.getSessionToken());
            jsonObject.accumulate("is_always_share_ride_detail", 1);
            new WebRequest(this, "https://rides.example/add_emergency_contact", jsonObject, 42, this, "POST");
            AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
    }

    /**
     * Sends the full contact with the chosen share flag under service code 43. The progress dialog
     * is shown first, with an empty message, before the body is built.
     */
    private void updateContact(String name, String phoneNo, String id, int isAlwaysShare) {
        AppUtils.showCustomProgressDialog(this, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("phone", phoneNo);
            jsonObject.accumulate("name", name);
            jsonObject.accumulate("emergency_contact_detail_id", id);
            jsonObject.accumulate("user_id", preferences.getUserId());
            jsonObject.accumulate("token", preferences.getSessionToken());
            jsonObject.accumulate("is_always_share_ride_detail", isAlwaysShare);
            new WebRequest(this, "https://rides.example/update_emergency_contact", jsonObject, 43, this, "POST");
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        // Null or empty replies only hide the progress dialog. The codes match the ones passed to
        // WebRequest: 42 add, 43 update, 44 delete, 45 list.
        if (!TextUtils.isEmpty(response)) {
            switch (serviceCode) {
                case 42:
                    AppLog.log("ADD_EMERGENCY_CONTACT", response);
                    handleAddResponse(response);
                    break;
                case 43:
                    AppLog.log("UPDATE_EMERGENCY_CONTACT", response);
                    handleUpdateResponse(response);
                    break;
                case 44:
                    AppLog.log("DELETE_EMERGENCY_CONTACT", response);
                    handleDeleteResponse(response);
                    break;
                case 45:
                    AppLog.log("GET_EMERGENCY_CONTACT_LIST", response);
                    handleContactListResponse(response);
                    break;
            }
        } else {
            AppUtils.removeCustomProgressDialog();
        }
    }

    /**
     * Shows maxContactsText while the list holds fewer than five entries and hides it at five or
     * more: 4 entries keep it visible, 5 hide it.
     */
    private void updateMaxContactsVisibility(ArrayList<EmergencyContact> contacts) {
        maxContactsText.setVisibility((contacts.size() >= 5) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the add button is given this listener in onCreate, so any click here starts the add
        // flow.
        checkContactsPermission();
    }

    @Override
    protected boolean isValid() {
        return false;
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contacts);
        initToolbar();
        setToolbarTitle(getResources().getString(R.string.text_emergency_contact));
        addContactButton = (MyFontButton) findViewById(R.id.btnAddContact);
        maxContactsText = (MyFontTextView) findViewById(R.id.tvMaxContacts);
        addContactButton.setOnClickListener(this);
        setupContactList();
        // Runs after setupContactList so that the list and adapter already exist when the reply is
        // parsed into them.
        fetchEmergencyContacts();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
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
    public void onGpsConnectionChanged(boolean isGPSEnable) {
        if (isGPSEnable) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array is ignored; the system can deliver one when the request is
        // interrupted.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 5:
                    handlePermissionResult(grantResults);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are re-registered on every resume.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled picker or settings screen leads to no action.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    // Code 10 is the picker started by pickContact. The returned URI is queried
                    // for all columns, and each row that has a number is sent to the server.
                    case 10:
                        Uri uri = data.getData();
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        String phoneNo;
                        String name;
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                // HAS_PHONE_NUMBER is read as a string and parsed. A value above
                                // zero means the row has a number; otherwise the user gets a toast
                                // and nothing is sent.
                                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                    phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // strip dashes and spaces from the number
                                    for (int i = 0; i < phoneNo.length(); i++) {
                                        // Example: "555-123 4567" ends up as "5551234567".
                                        phoneNo = phoneNo.replace("-", "");
                                        phoneNo = phoneNo.replace(" ", "");
                                    }
                                    // Each qualifying row sends its own add request, and each
                                    // reply later adds its own row.
                                    addContact(name, phoneNo);
                                } else {
                                    AppUtils.showToast(getResources().getString(R.string.msg_selected_contact_is_empty), this);
                                }
                            }
                        }
                        cursor.close();
                        break;
                    // Code 5 also arrives from showSettingsDialog, which launches the app settings
                    // screen under the same code as the permission request.
                    case 5:
                        // back from the app settings screen, ask again
                        checkContactsPermission();
                        break;
                }
                break;
        }
    }

    private void handlePermissionResult(int[] grantResults) {
        // Only the first result is read, since the request asks for READ_CONTACTS alone.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact(10);
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // The rationale check separates two kinds of denial. A plain denial gets the
            // explaining dialog. If the system will no longer show the prompt, the user gets the
            // settings dialog instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showPermissionRationale();
            } else {
                showSettingsDialog(5);
            }
        }
    }

    private void handleDeleteResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean isDeletedSuccess = jsonObject.getBoolean("success");
            if (isDeletedSuccess) {
                // Removes the row by the stored index rather than by id, then refreshes the list
                // and the max-contacts hint.
                contacts.remove(selectedPosition);
                contactsAdapter.notifyDataSetChanged();
                updateMaxContactsVisibility(contacts);
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
    }

    private void handleUpdateResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean isUpdateSuccess = jsonObject.getBoolean("success");
            if (isUpdateSuccess) {
                JSONObject emergencyContactData = jsonObject.getJSONObject("emergency_contact_data");
                // Only the share flag is copied from the reply into the row at the stored
                // position.
                contacts.get(selectedPosition).setIsAlwaysShareRideDetail(emergencyContactData.getInt("is_always_share_ride_detail"));
            }
            AppUtils.removeCustomProgressDialog();
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
    }

    /**
     * Opens the contacts picker, filtered to phone entries. The result arrives in onActivityResult
     * under the given code.
     */
    private void pickContact(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, requestCode);
    }

    private void handleAddResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean isAddSuccess = jsonObject.getBoolean("success");
            if (isAddSuccess) {
                // On success, the server's copy becomes the new row, including its _id, so later
                // updates and deletes send the server's id.
                JSONObject emergencyContact = jsonObject.getJSONObject("emergency_contact_data");
                EmergencyContact emergencyContactObj = new EmergencyContact();
                emergencyContactObj.setId(emergencyContact.getString("_id"));
                emergencyContactObj.setPhone(emergencyContact.getString("phone"));
                emergencyContactObj.setName(emergencyContact.getString("name"));
                emergencyContactObj.setIsAlwaysShareRideDetail(emergencyContact.getInt("is_always_share_ride_detail"));
                contacts.add(emergencyContactObj);
                updateMaxContactsVisibility(contacts);
                contactsAdapter.notifyDataSetChanged();
                AppUtils.removeCustomProgressDialog();
            } else {
                AppUtils.removeCustomProgressDialog();
                // On failure, the server's error_code is passed to showErrorToast.
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
    }

    private void deleteContact(String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("emergency_contact_detail_id", id);
            jsonObject.accumulate("token", preferences.getSessionToken());
            jsonObject.accumulate("user_id", preferences.getUserId());
        } catch (JSONException e) {
            AppLog.handleException("EmergencyContact", e);
        }
        // The reply returns as service code 44 and goes to handleDeleteResponse, which removes the
        // row at selectedPosition.
        new WebRequest(this, "https://rides.example/delete_emergency_contact", jsonObject, 44, this, "POST");
        AppUtils.showCustomProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
    }

    /**
     * Shown when the permission is denied and the system will no longer prompt. The positive click
     * opens the app settings screen under requestCode, so the return lands in onActivityResult.
     * The negative click closes every activity in the task through finishAffinity.
     */
    private void showSettingsDialog(final int requestCode) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new ConfirmDialogNoTitle(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
            @Override
            public void onPositiveClick() {
                dismissDialog();
                startActivityForResult(buildAppSettingsIntent(), requestCode);
            }

            @Override
            public void onNegativeClick() {
                dismissDialog();
                finishAffinity();
            }
        };
        dialog.show();
    }

    private void handleContactListResponse(String response) {
        // parseEmergencyContacts fills the shared list. The view and the hint are refreshed only
        // when it reports success, while the progress dialog is removed either way.
        if (appConfig.parseEmergencyContacts(response, contacts)) {
            contactsAdapter.notifyDataSetChanged();
            updateMaxContactsVisibility(contacts);
        }
        AppUtils.removeCustomProgressDialog();
    }
}
