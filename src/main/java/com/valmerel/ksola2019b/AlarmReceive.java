/*
 * Turns an alarm broadcast into a high-priority notification that carries the intent's "msg"
 * extra; tapping it opens Act_Home with its manifest parents behind it.
 */
package com.valmerel.ksola2019b;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class AlarmReceive extends BroadcastReceiver {
    /**
     * A fixed id, so a later alarm overwrites the earlier notification rather than adding a second
     * one.
     */
    static final int mId = 3232123;

    @Override
    public void onReceive(Context context, Intent intent) {
        // channel() creates the channel on Android O and later before it is used, because a
        // notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, FcmListenerService.channel(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("강의 알림")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(intent.getExtras().getString("msg"))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Act_Home.class);
        stackBuilder.addNextIntent(new Intent(context, Act_Home.class));
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is updated on each
        // alarm.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mId, mBuilder.build());
    }
}
