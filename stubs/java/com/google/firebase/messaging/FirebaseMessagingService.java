// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
// firebase-messaging), written from this app's calls: a Service whose onMessageReceived(RemoteMessage)
// the app overrides. A push is delivered the way the device would: the host creates the service
// and calls onMessageReceived with the message (see RemoteMessage.Builder).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    /** Called for each message received; the default does nothing. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
