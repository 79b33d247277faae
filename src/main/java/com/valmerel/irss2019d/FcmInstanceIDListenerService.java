/*
 * When FCM issues a new token, stores it as "USER_GCM" and broadcasts it locally with action
 * "tokenReceiver" and a "token" extra. Act_Splash listens for that broadcast when it had no token
 * at launch.
 */
package com.valmerel.irss2019d;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valmerel.icdm2019d.util.BudUtil;

public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        BudUtil.setShareValue(getApplicationContext(), "USER_GCM", refreshedToken);

        Log.d("FcmInstanceIDListenerSe", refreshedToken);

        // This action string must equal the IntentFilter in Act_Splash, or the waiting splash
        // screen never moves on.
        Intent intent = new Intent("tokenReceiver");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        intent.putExtra("token", refreshedToken);
        broadcastManager.sendBroadcast(intent);
    }
}
