// Stand-in for Firebase's FirebaseInstanceId (the library is not served). As with the real service,
// getToken() is null until a token has been issued; the first call issues one asynchronously, keeps it
// in the app's private storage and tells the app's declared FirebaseInstanceIdService (onTokenRefresh).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        Application application = ActivityThread.currentApplication();
        SharedPreferences store = application.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null && !store.getBoolean("issuing", false)) {
            store.edit().putBoolean("issuing", true).apply();
            new Handler(Looper.getMainLooper()).post(() -> issue(application, store));
        }
        return token;
    }

    private void issue(Application application, SharedPreferences store) {
        store.edit().putString("token", UUID.randomUUID().toString().replace("-", "")).remove("issuing").apply();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(application.getPackageName());
        for (ResolveInfo info : application.getPackageManager().queryIntentServices(event, 0)) {
            try {
                FirebaseInstanceIdService service = (FirebaseInstanceIdService) Class.forName(info.serviceInfo.name).newInstance();
                service.attach(application);
                service.onTokenRefresh();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
