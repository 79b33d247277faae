package com.valmerel.icdm2019d.Beacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// The beacon service; the beacon device delivers a place visit as an Intent carrying the place's title
public class AppService extends Service {
    public static Boolean background = true;
    public static Boolean _showVisit = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent == null ? null : intent.getStringExtra("title");
        if (title != null) {
            GimbalDAO.setEvent(this, new GimbalEvent(title, background));
            sendBroadcast(new Intent(this, EventReceiver.class));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
