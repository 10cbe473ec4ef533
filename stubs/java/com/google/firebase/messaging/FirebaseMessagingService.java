// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
// com.google.firebase:firebase-messaging), which is served only from Google's Maven repository.
// Only the callbacks the app overrides; nothing here talks to a server.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message that reaches the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token is created or renewed. */
    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
