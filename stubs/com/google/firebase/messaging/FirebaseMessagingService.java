// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push server can't be
// reached here. A push is handed to onMessageReceived directly; nothing is received.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
