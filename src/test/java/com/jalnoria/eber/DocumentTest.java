/*
 * Drives the documents screen against the local server replacement. Each test signs in, marks the
 * profile as missing documents, launches the screen and then works its rows, dialogs, date picker
 * and image picker, checking toasts, the next screen and the server-side user record. The country
 * phone code given at sign-in decides which documents are required: "+44" needs none and "+1"
 * needs a driving licence.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnoria.eber.parser.ResponseParser;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The documents screen (DocumentActivity) through the server replacement. */
public class DocumentTest extends ServerTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The signed-in user as the server holds it; assertions read uploaded numbers, pictures and
     * the token straight from it.
     */
    private JSONObject user;

    /** Opens the screen as start-up routing does for a user whose documents are missing. */
    private Activity open(String countryPhoneCode) throws Exception {
        // Clearing is_document_uploaded and parsing the resulting profile leaves the app treating
        // documents as missing, the state the screen has on a first run.
        user = signIn().put("country_phone_code", countryPhoneCode).put("is_document_uploaded", 0);
        ResponseParser.getInstance().parseUserProfile(LocalServer.profile(user, "ok").toString(), 3);
        return host.launch(new Intent(app, DocumentActivity.class)
                .putExtra("is_click_inside_drawer", false));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void noRequiredDocumentsMarkTheUserDoneAndOpenTheMainScreen() throws Exception {
        // With "+44" the server lists no documents, so the screen flags all documents as uploaded
        // and moves on by itself.
        open("+44");
        assertTrue(host.current() instanceof MainDrawerActivity);
        assertEquals(1, PreferenceStore.getInstance(app).getAllDocumentsUploaded());
    }

    @Test
    public void documentIsUploadedWithPictureNumberAndExpiryThenSubmitOpensTheMainScreen()
            throws Exception {
        Activity documents = open("+1");
        click(documents.findViewById(R.id.btnSubmitDocument));
        // Submitting before any upload is refused with a toast, and the screen stays open.
        assertEquals(app.getString(R.string.msg_upload_all_document), toast());

        RecyclerView list = documents.findViewById(R.id.rcvDocumentList);
        tapRow(list, 0);
        Dialog upload = shownDialog();
        assertEquals("Driving licence", text(upload, R.id.tvDocumentTitle));
        click(upload.findViewById(R.id.etExpireDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Next year keeps the expiry in the future; updateDate takes a zero-based month, so 2 and
        // 5 show as 03-05.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        picker.updateDate(year, 2, 5);
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals(year + "-03-05", text(upload, R.id.etExpireDate));
        ((EditText) upload.findViewById(R.id.etDocumentNumber)).setText("DL-4471");
        click(upload.findViewById(R.id.btnDialogDocumentSubmit));
        // Without a picture the dialog refuses to submit, even with the number and date filled in.
        assertEquals(app.getString(R.string.msg_plz_select_document_image), toast());

        // A picture from the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both permissions are already granted, so tapping the image opens the camera-or-gallery
        // chooser straight away instead of asking for permissions.
        click(upload.findViewById(R.id.ivDocumentImage));
        click(shownDialog().findViewById(R.id.ivGallery));
        File photo = new File(app.getCacheDir(), "licence.png");
        // Creates an empty file so that the Uri handed back as the gallery result names an
        // existing file.
        new FileOutputStream(photo).close();
        ShadowActivity shadow = shadowOf(documents);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        click(upload.findViewById(R.id.btnDialogDocumentSubmit));
        // After the upload succeeds, the list row shows the chosen expiry, and the server stores
        // the typed number as unique_code.
        assertEquals(year + "-03-05", ((TextView) list.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.tvDocumentExpiryDate)).getText().toString());
        assertEquals("DL-4471", user.getJSONArray("documents").getJSONObject(0).get("unique_code"));
        // With the one required document uploaded, submit now leaves for the main screen.
        click(documents.findViewById(R.id.btnSubmitDocument));
        assertTrue(host.current() instanceof MainDrawerActivity);
    }

    @Test
    public void uploadedDocumentTakesANewNumberWithoutANewPicture() throws Exception {
        open("+1");
        // Marks the licence as already uploaded on the server object before relaunching, so the
        // dialog opens for an existing document.
        JSONObject licence = user.getJSONArray("documents").getJSONObject(0).put("is_uploaded", 1)
                .put("document_picture", "user_documents/dl.jpg").put("expired_date", "2030-03-05T00:00:00.000Z");
        Activity documents = host.launch(new Intent(app, DocumentActivity.class)
                .putExtra("is_click_inside_drawer", true));
        tapRow((RecyclerView) documents.findViewById(R.id.rcvDocumentList), 0);
        ((EditText) shownDialog().findViewById(R.id.etDocumentNumber)).setText("DL-2");
        click(shownDialog().findViewById(R.id.btnDialogDocumentSubmit));
        assertEquals("DL-2", licence.opt("unique_code"));
        // The old picture path survives because no new image was chosen.
        assertEquals("user_documents/dl.jpg", licence.get("document_picture"));
    }

    @Test
    public void pickerWaitsForBothCameraAndStorage() throws Exception {
        Activity documents = open("+1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((RecyclerView) documents.findViewById(R.id.rcvDocumentList), 0);
        click(shownDialog().findViewById(R.id.ivDocumentImage));
        // Only storage is granted, so tapping the image asks for permissions under request code 3
        // instead of opening the picker.
        assertEquals(3, shadowOf(documents).getLastRequestedPermission().requestCode);
        // The user denies the camera and grants the storage.
        documents.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // One denied permission out of the two is enough to bring up the permission notice instead
        // of the picker.
        assertEquals(app.getString(R.string.msg_permission_notification),
                text(shownDialog(), R.id.tvDialogMessage));
    }

    @Test
    public void backOnTheFirstRunLogsOut() throws Exception {
        // On a first run the screen was not opened from the drawer, so back asks for confirmation.
        // Yes logs out, returns to MainActivity and the server drops the token.
        open("+1").onBackPressed();
        click(shownDialog().findViewById(R.id.btnYes));
        assertTrue(host.current() instanceof MainActivity);
        assertNull(user.opt("token"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
