/*
 * Receives FCM data messages and routes each one by the static GCM flag. When the flag is true,
 * the call-notifications screen opens at once; otherwise a notification is posted that opens that
 * screen when tapped. Both routes carry the message's "vid" value, and the notification shows the
 * "message" value as its text.
 */
package com.valmerel.ksola2019b;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.icdm2019d.Act_CallNotifications;

import java.util.Date;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    // true while the home screen lives (set by Act_Home)
    public static Boolean GCM = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.e("FCM", data.toString());
        Log.e("FCM", "GCM : " + GCM);

        Intent intent = new Intent(this, Act_CallNotifications.class);
        // A message without a "vid" key puts a null extra.
        intent.putExtra("vid", data.get("vid"));
        if (GCM) {
            // Starting an activity from a service requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            sendNotification(intent, data.get("message"));
        }
    }

    // ksola has no splash screen to create its notification channel: its notifications create it
    static String channel(Context context) {
        // Creating a channel whose id already exists does not change its importance or the user's
        // settings, so this call can run before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("ksola2019b", "알림", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return "ksola2019b";
    }

    private void sendNotification(Intent notifyIntent, String mTitle) {
        // Seconds since the epoch, kept within int range; for example, getTime() of 5,000,999 ms
        // gives id 5000. Two messages in the same second share an id, so the later one replaces
        // the earlier notification and, through FLAG_UPDATE_CURRENT, its PendingIntent extras.
        int id = (int) (new Date().getTime() / 1000 % Integer.MAX_VALUE);
        // CLEAR_TOP with SINGLE_TOP reuses an Act_CallNotifications already in the task and clears
        // the activities above it, instead of creating another.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id also serves as the request code, so messages in different seconds get separate
        // PendingIntents, each with its own "vid".
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channel(this));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // BigTextStyle lets a long message expand beyond one line, the title is left empty, and
        // autoCancel removes the notification once it is tapped.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mTitle))
                .setContentText(mTitle).setContentTitle(null)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }
}
