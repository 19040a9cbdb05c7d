// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not served
// by the registry). A plain service: a push is delivered by calling onMessageReceived(RemoteMessage)
// on the started service, as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
