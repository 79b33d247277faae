// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the library is not served):
// a push is delivered by calling the app's onMessageReceived with a RemoteMessage holding the data map.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
