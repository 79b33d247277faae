/*
 * Handles incoming Firebase data messages by reading the ptype, vid, sid, event and message
 * fields. While the static isBackground flag is false, the fields are sent as a system broadcast
 * whose action is Act_Home's full class name. Otherwise a notification is posted that opens
 * Act_Home with the fields as extras.
 */
package com.valmerel.encoreseoul2019d;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

	/**
	 * Shared static flag read on each message; it starts true, so messages become notifications
	 * until other code sets it false.
	 */
	public static Boolean isBackground = true;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		String pType = data.get("ptype");
		String vid = data.get("vid");
		String sId = data.get("sid");
		String eventName = data.get("event");
		String message = data.get("message");
		Log.e("FCM", remoteMessage.getData().toString());
		Log.e("FCM", "isBackground : " + isBackground);
		// The broadcast action is built as package plus simple name, such as
		// com.valmerel.encoreseoul2019d.Act_Home, so a receiver must filter on that exact string.
		if(!isBackground) {
			String className = Act_Home.class.getPackage().getName() + "." + Act_Home.class.getSimpleName();
			Intent intent = new Intent(className);
			intent.putExtra("message", remoteMessage.getData().get("message"));
			intent.putExtra("event", remoteMessage.getData().get("event"));
			intent.putExtra("vid", remoteMessage.getData().get("vid"));
			intent.putExtra("ptype", remoteMessage.getData().get("ptype"));

			sendBroadcast(intent);
		}
		else
		{
			sendNotification(pType, vid, message, eventName, sId);
		}
	}

	private void sendNotification(String ptype, String vId, String mTitle, String event, String sId) {

		Log.e("FCM", "Send Notification : " + ptype + ", " + vId + ", " + mTitle);
		// Current milliseconds modulo Integer.MAX_VALUE gives a non-negative int. For example,
		// 1,000,000,000,000 ms becomes 1,420,104,145. The same value is both the pending-intent
		// request code and the notification id, so each alert keeps its own extras under
		// FLAG_UPDATE_CURRENT. Two messages in the same millisecond share an id, and the second
		// replaces the first.
		int id = (int)(new Date().getTime()%Integer.MAX_VALUE);

		Intent notifyIntent;
		notifyIntent = new Intent(this, Act_Home.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notifyIntent.putExtra("event", event);
		notifyIntent.putExtra("ptype", ptype);
		notifyIntent.putExtra("vid", vId);
		notifyIntent.putExtra("sid", sId);
		// For vote pushes, the fixed voting text replaces the message body as the notification
		// text.
		if("vote".equals(ptype))
			mTitle = "[Voting] 투표가 시작되었습니다.";

		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "encoreseoul2019d");

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The content title is null, so only the text shows, and BigTextStyle lets long text
		// expand; auto-cancel removes the alert once it is tapped.
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mTitle)).setContentText(mTitle).setContentTitle(null)
				.setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(id, mBuilder.build());
	}
}
