/*
 * Turns incoming push data messages into notifications and app broadcasts. onMessageReceived reads
 * the "message" value from the data payload, and handleMessage switches on it. Most known codes
 * show a notification whose text comes from a string resource named push_message_ plus the code,
 * and they send a paired action either through LocalBroadcastManager or as a system-wide
 * broadcast. One code also clears the session and restarts at MainActivity, and unrecognised
 * values are shown as the notification text as they are. All notifications share one id, so each
 * new one replaces the last.
 */
package com.jalnoria.eber;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnoria.eber.utils.AppLog;
import com.jalnoria.eber.utils.PreferenceStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ondemandbay.brinew.R;

public class FcmMessagingService extends FirebaseMessagingService {

    /**
     * Set at the start of every onMessageReceived call; sendLocalBroadcast depends on that having
     * happened first.
     */
    private LocalBroadcastManager localBroadcastManager;

    private void showNotification(String message) {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // to MainDrawerActivity, updated in place rather than created anew.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(
                this)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(getResources().getString(R.string.app_name)))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message).setAutoCancel(true).setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Sound and lights are added only when the stored sound preference is on; otherwise the
        // builder sets no defaults.
        if (PreferenceStore.getInstance(this).isPushNotificationSoundOn()) {
            noBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

        }
        // With the fixed id 2016, each notification replaces the one before it instead of
        // stacking.
        notificationManager.notify(2016, noBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop (API 21) on, the dedicated status-bar drawable is used; older versions
        // fall back to the launcher icon.
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.ic_stat_eber : R.mipmap.ic_launcher;
    }

    private void handleMessage(String message) {
        switch (message) {
            case "203":
                showNotification(getLocalizedMessage(message));
                sendLocalBroadcast("eber.client.ACCEPTED");
                break;
            case "200":
                showNotification(getLocalizedMessage(message));
                sendLocalBroadcast("eber.client.PROVIDER_STARTED");
                break;
            case "204":
                showNotification(getLocalizedMessage(message));
                sendLocalBroadcast("eber.client.PROVIDER_ARRIVED");
                break;
            case "206":
                showNotification(getLocalizedMessage(message));
                sendLocalBroadcast("eber.client.TRIP_START");
                break;
            case "209":
                showNotification(getLocalizedMessage(message));
                sendLocalBroadcast("eber.client.TRIP_END");
                break;
            case "214":
                showNotification(getLocalizedMessage(message));
                sendLocalBroadcast("eber.client.TRIP_CANCEL_BY_PROVIDER");
                break;
            // This code only broadcasts and shows no notification.
            case "240":
                sendLocalBroadcast("eber.client.WAITING_FOR_TIP");
                break;
            case "213":
                sendLocalBroadcast("eber.client.NO_PROVIDER_FOUND");
                message = getLocalizedMessage(message);
                showNotification(message);
                break;
            case "220":
                showNotification(getLocalizedMessage(message));
                logoutAndRestart();
                break;
            // The two cases below use sendBroadcastAction, a system-wide broadcast, so only
            // receivers registered through the Context or the manifest get them, not local-manager
            // receivers.
            case "215":
                showNotification(getLocalizedMessage(message));
                sendBroadcastAction("eber.client.CLIENT_APPROVED");
                break;
            case "216":
                showNotification(getLocalizedMessage(message));
                sendBroadcastAction("eber.client.CLIENT_DECLINE");
                break;
            // Unrecognised values are shown as the notification text as they are, without a
            // resource lookup.
            default:
                showNotification(message);
                break;
        }

    }

    private String getLocalizedMessage(String message) {
        // Example: "203" looks up push_message_203. If no such resource exists, getIdentifier
        // returns 0 and getString throws Resources.NotFoundException.
        String key = "push_message_" + message;
        return getResources().getString(getResources().
                getIdentifier(key, "string", getPackageName()));
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);

    }

    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void logoutAndRestart() {
        // Logs out locally by clearing the stored session token. The flags then start MainActivity
        // in a fresh task, and NEW_TASK is required to start an activity from a service context.
        PreferenceStore.getInstance(this).putSessionToken(null);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Fetched before anything else so that handleMessage can broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (remoteMessage == null) {
            return;
        }
        AppLog.log("FcmMessagingService", "From:" + remoteMessage.getFrom());
        AppLog.log("FcmMessagingService", "Data:" + remoteMessage.getData());
        String message = remoteMessage.getData().get("message");
        // Messages without a non-empty "message" entry are only logged by the lines above.
        if (message != null && !message.isEmpty()) {
            handleMessage(message);
            AppLog.log("message", message);
        }
    }

}
