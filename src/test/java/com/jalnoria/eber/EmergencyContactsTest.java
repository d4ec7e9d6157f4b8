/*
 * Exercises the emergency contacts screen against the local server replacement. A shared JSONArray
 * is installed as the user's contact list, so every add, delete or switch change the screen sends
 * is checked by reading that array afterwards. Phone picks are simulated by answering the picker
 * intent with a content Uri and a cursor registered for that Uri.
 */
package com.jalnoria.eber;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ondemandbay.brinew.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The emergency contacts screen (EmergencyContactsActivity) through the server replacement. */
public class EmergencyContactsTest extends ServerTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's copy of the contacts; the tests both seed it and inspect it.
     */
    private final JSONArray contacts = new JSONArray();
    private Activity screen;

    @Before
    public void signInWithTwoContacts() throws Exception {
        // The array is attached before it is filled. The contacts added afterwards still reach the
        // server because both refer to one instance.
        signIn().put("emergency_contacts", contacts);
        contacts.put(contact(1, "Ann", 1)).put(contact(2, "Bob", 1));
    }

    /**
     * Contact n gets the id "ec" + n and the phone "555010" + n, so contact 2 is ec2 with 5550102.
     */
    private static JSONObject contact(int n, String name, int share) throws Exception {
        return new JSONObject().put("_id", "ec" + n).put("name", name).put("phone", "555010" + n)
                .put("is_always_share_ride_detail", share);
    }

    private void open() throws Exception {
        screen = host.launch(new Intent(app, EmergencyContactsActivity.class));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.rcvEmergencyContact);
    }

    private int rows() {
        return list().getAdapter().getItemCount();
    }

    private View row(int position, int id) {
        // findViewByPosition returns null for a row the list has not laid out, so only visible
        // positions work here.
        return list().getLayoutManager().findViewByPosition(position).findViewById(id);
    }

    @Test
    public void listsTheContactsWithTheHintBelowFive() throws Exception {
        open();
        assertEquals(2, rows());
        assertEquals("Bob", ((TextView) row(1, R.id.tvContactName)).getText());
        // Fewer than five contacts keeps the hint about the limit visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvMaxContacts).getVisibility());
    }

    @Test
    public void shareSwitchIsStoredOnTheServer() throws Exception {
        open();
        click(row(0, R.id.switchShareRideDetail));
        // Ann starts shared (1); one click turns her switch off, and the server stores 0.
        assertEquals(0, contacts.getJSONObject(0).getInt("is_always_share_ride_detail"));
    }

    @Test
    public void deletedContactLeavesTheListAndTheServer() throws Exception {
        open();
        click(row(0, R.id.ivDeleteContact));
        assertEquals(1, rows());
        // Deleting row 0 removes ec1 from both the adapter and the server's array.
        assertEquals("ec2", contacts.getJSONObject(0).get("_id"));
        assertEquals(1, contacts.length());
    }

    @Test
    public void phoneContactIsAddedAfterThePermission() throws Exception {
        open();
        click(screen.findViewById(R.id.btnAddContact));
        // Without READ_CONTACTS granted, the add button first requests it with code 5; the picker
        // opens only after the grant arrives.
        assertEquals(5, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] permission = {Manifest.permission.READ_CONTACTS};
        shadowOf(app).grantPermissions(permission);
        screen.onRequestPermissionsResult(5, permission, new int[]{0});
        pick("Cy Dale", "555-010 3");
        assertEquals(3, rows());
        // The picked "555-010 3" is stored as "5550103" with its dash and space removed, and the
        // new contact starts with sharing switched on.
        assertEquals("5550103", contacts.getJSONObject(2).get("phone"));
        assertEquals(1, contacts.getJSONObject(2).get("is_always_share_ride_detail"));
    }

    @Test
    public void contactWithoutNumberAndASixthContactAreRefused() throws Exception {
        // Three more contacts bring the list to five, the limit.
        for (int i = 3; i <= 5; i++) {
            contacts.put(contact(i, "Friend", 0));
        }
        // Granted up front, so the add button opens the picker without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        open();
        assertEquals(View.GONE, screen.findViewById(R.id.tvMaxContacts).getVisibility());
        click(screen.findViewById(R.id.btnAddContact));
        pick("No Number", null);
        assertEquals(app.getString(R.string.msg_selected_contact_is_empty),
                ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.btnAddContact));
        pick("Dee Sixth", "5550106");
        // The sixth contact is turned away with the error-486 message, and the server still holds
        // five.
        assertEquals(app.getString(R.string.error_code_486), ShadowToast.getTextOfLatestToast());
        assertEquals(5, contacts.length());
    }

    /** Hands back the phone row the system picker gives, as the contacts provider holds it. */
    private void pick(String name, String number) throws Exception {
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Phone.CONTENT_TYPE, picker.intent.getType());
        Uri row = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone.NUMBER));
        // A null number becomes HAS_PHONE_NUMBER "0" with a null NUMBER, the shape of a contact
        // without a phone.
        cursor.setResults(new Object[][]{{name, number == null ? "0" : "1", number}});
        // The cursor is registered for exactly the Uri returned below, so the screen's query on
        // that result reads this row.
        shadowOf(app.getContentResolver()).setCursor(row, cursor);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(row));
        // Lets the request the screen sends for the new contact finish before the caller asserts.
        host.settle();
    }
}
