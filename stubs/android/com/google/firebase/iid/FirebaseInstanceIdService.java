// Stand-in for Firebase's FirebaseInstanceIdService: FirebaseInstanceId calls the app's declared
// service (action com.google.firebase.INSTANCE_ID_EVENT) once a token has been issued.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    void attach(Context application) {
        attachBaseContext(application);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
