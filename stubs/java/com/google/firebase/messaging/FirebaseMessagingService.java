// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging): a plain Service. No push
// arrives by itself; a message reaches onMessageReceived only when a caller hands one in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
