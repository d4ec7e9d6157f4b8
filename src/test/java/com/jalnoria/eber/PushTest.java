/*
 * Drives the app's messaging service directly with pushes that carry either a message code or
 * plain text, then checks what each one leaves behind: the posted notification, a toast, a dialog,
 * the fragment on screen, the stored approval flag or session, or the activity on top. Every push
 * goes through push(), which settles the host afterwards so the checks see the app's full
 * reaction. The last test drives the instance-id service instead, showing a refreshed token is
 * stored locally before anyone signs in and sent to the server's user record once a user exists.
 */
package com.jalnoria.eber;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jalnoria.eber.utils.PreferenceStore;
import com.ondemandbay.brinew.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the Firebase host hands them to the app, and the device token it refreshes. */
public class PushTest extends ServerTestCase {

    /**
     * The test application, used both to resolve the expected strings and to reach the
     * notification service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void pushShowsItsTextWithSoundAsSetAndTapOpensTheMainScreen() throws Exception {
        signIn();
        // A code such as 209 is shown through its own string resource, while a non-code message
        // further down is shown word for word.
        push("209");
        Notification shown = notification();
        assertEquals(app.getString(R.string.push_message_209),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sound is on by default, so the first notification carries the default-sound flag.
        assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);

        // Toggling the sound switch in settings carries over to later pushes, so the next
        // notification has the flag cleared.
        Activity settings = host.launch(new Intent(app, SettingActivity.class));
        click(settings.findViewById(R.id.switchPushNotificationSound));
        push("Your receipt is ready");
        shown = notification();
        assertEquals("Your receipt is ready",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);

        // Sending the notification's pending intent acts as the user's tap, and settle lets the
        // started activity come up.
        shown.contentIntent.send();
        assertTrue(host.settle() instanceof MainDrawerActivity);
    }

    @Test
    public void tripPushesReachTheMapAndTripScreens() throws Exception {
        signIn();
        // Counts the trip screen's status requests; no answer comes, so the screens stay as shown.
        final AtomicInteger statusAsked = new AtomicInteger();
        // Throwing means the server gives no usable answer, so each poll is counted but none
        // changes what is shown.
        server.on("/usergettripstatus", fields -> {
            statusAsked.incrementAndGet();
            throw new IllegalStateException("no answer");
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        MainDrawerActivity main = (MainDrawerActivity) host.launch(new Intent(app, MainDrawerActivity.class));
        // 213 only toasts that no provider was found, while 203 brings in the trip fragment.
        push("213");
        assertEquals(app.getString(R.string.message_no_provider_found), ShadowToast.getTextOfLatestToast());
        push("203");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("tripFragment"));

        // With polling stopped, any further status request can only come from a push, and each of
        // these four codes must trigger exactly one.
        main.stopTripStatusPolling();
        int asked = statusAsked.get();
        for (String code : new String[]{"200", "204", "206", "209"}) {
            push(code);
            assertEquals(++asked, statusAsked.get());
        }
        // 214 shows the cancellation dialog and brings the map fragment back.
        push("214");
        assertEquals(app.getString(R.string.message_trip_cancel),
                ((TextView) shownDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MapFragment"));
    }

    @Test
    public void approvalPushesReachTheAdminReceiver() throws Exception {
        signIn();
        host.launch(new Intent(app, MainDrawerActivity.class));
        // 216 shows the under-review dialog and stores 0 as the approval flag; 215 then closes
        // that dialog and stores 1.
        push("216");
        assertEquals(app.getString(R.string.msg_under_review),
                ((TextView) shownDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
        assertEquals(0, PreferenceStore.getInstance(app).getIsApproved());
        push("215");
        assertNull(shownDialog());
        assertEquals(1, PreferenceStore.getInstance(app).getIsApproved());
    }

    @Test
    public void forcedLogoutPushOpensTheWelcomeScreen() throws Exception {
        signIn();
        host.launch(new Intent(app, MainDrawerActivity.class));
        // 220 ends the session: the stored token is cleared, the welcome screen is on top, and a
        // notification carries the push's text.
        push("220");
        assertTrue(host.current() instanceof MainActivity);
        assertNull(PreferenceStore.getInstance(app).getSessionToken());
        assertEquals(app.getString(R.string.push_message_220),
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refreshedTokenIsKeptAndSentForASignedInUser() throws Exception {
        // The token Firebase reports is the value both checks below expect.
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no one signed in, the refresh can only store the token locally.
        Robolectric.setupService(FcmInstanceIdService.class).onTokenRefresh();
        host.settle();
        assertEquals(token, PreferenceStore.getInstance(app).getDeviceToken());

        JSONObject user = signIn();
        // The stored token is not part of sign-in, so the user record lacks it until the next
        // refresh sends it, which the toast confirms.
        assertFalse(user.has("device_token"));
        Robolectric.setupService(FcmInstanceIdService.class).onTokenRefresh();
        host.settle();
        assertEquals(token, user.getString("device_token"));
        assertEquals("Device token updated", ShadowToast.getTextOfLatestToast());
    }

    /** Hands the messaging service a push whose data holds this message, as Firebase would. */
    private void push(String message) throws Exception {
        // Each call sets up a new service instance and passes the text as the message data field;
        // settling afterwards puts dialogs, toasts and started screens in place before the caller
        // checks them.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("app@fcm.googleapis.com").addData("message", message).build());
        host.settle();
    }

    /**
     * Reads the notification posted under id 2016, the one every test here checks after its
     * pushes.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2016);
    }
}
