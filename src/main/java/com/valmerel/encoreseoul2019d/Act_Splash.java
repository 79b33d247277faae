/*
 * Splash screen that gets the device's Firebase messaging token, saves it under "USER_GCM", checks
 * the storage permission, then asks the event API for "encoreseoul2019d" before opening Act_Home.
 * If no token exists yet at startup, it waits for the local "tokenReceiver" broadcast sent by
 * FcmInstanceIDListenerService, so that broadcast is what continues the flow. Both token paths
 * meet in doRequestPermission, then checkPermissions, then goActivity. On Android O and later it
 * also creates the notification channel that AlarmReceive and FcmListenerService post to.
 */
package com.valmerel.encoreseoul2019d;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.icdm2019d.GCM.Event_DAO;
import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.encoreseoul2019d.util.BudUtil;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class Act_Splash extends Activity {

	/**
	 * Set to this activity in onCreate; the token receiver, the permission toasts and the Retrofit
	 * callbacks all use it, so it must be assigned before any of them can run.
	 */
	private Context mContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_splash);
		mContext = this;

		Fabric.with(this, new Crashlytics());


		String token = FirebaseInstanceId.getInstance().getToken();
		// On a first launch the token can still be null, so the rest of startup waits for the
		// refresh broadcast instead of going on without a token.
		if(token == null)
		{
			LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
		}
		else
		{
			Log.d("FCM", "1. token: " + token);
			BudUtil.setShareValue(mContext, "USER_GCM", token);
			doRequestPermission();
		}

		// The channel id must equal the one passed to the notification builders in AlarmReceive
		// and FcmListenerService, or their notifications have no channel on Android O and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel("encoreseoul2019d", "알림", NotificationManager.IMPORTANCE_DEFAULT);

			notificationChannel.setDescription("서비스로 부터 알림을 받습니다.");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.GREEN);
			notificationChannel.enableVibration(true);
			// Pattern values alternate off and on in milliseconds: wait 100, vibrate 200, wait
			// 100, vibrate 200.
			notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * Listens for the local broadcast from FcmInstanceIDListenerService; a broadcast without a
	 * "token" extra is ignored and startup keeps waiting.
	 */
	BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String token = intent.getStringExtra("token");
			if(token != null) {
				// delay emits on a background scheduler, so observeOn moves the work back to the
				// main thread before saving the token and touching the UI.
				Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(a -> {
					Log.d("FCM", "2. token: " + token);
					BudUtil.setShareValue(mContext, "USER_GCM", token);
					doRequestPermission();
				});
			}
		}
	};

	@SuppressLint("HardwareIds")
	private void doRequestPermission()
	{
		checkPermissions();
	}

	/**
	 * Last step of startup, reached from every permission outcome; only a successful API call
	 * stores "USER_ID" and moves on.
	 */
	private void goActivity()
	{
		String SERVER_URI = "http://api.example:8002/";
		RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint(SERVER_URI).setLogLevel(RestAdapter.LogLevel.BASIC).build();
		Imp_API api = mAdapter.create(Imp_API.class);

		api.getEventId("encoreseoul2019d", new Callback<Event_DAO>() {
			@Override
			public void success(Event_DAO event_dao, Response response) {
				BudUtil.setShareValue(mContext, "USER_ID", "encoreseoul2019d");
				// After a one second pause on the main thread, Act_Home is launched as a
				// launcher-style main intent, and CLEAR_TOP with SINGLE_TOP reuses an existing
				// instance.
				Observable.just(1).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
					Intent i = new Intent(mContext, Act_Home.class);
					i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				});
			}

			@Override
			public void failure(RetrofitError error) {
				// The dialog needs a live window; if this activity is already gone when the
				// callback arrives, show() throws BadTokenException, which is caught here.
				try {
					new AlertDialog.Builder(mContext).setMessage(error.getMessage()).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
						dialog.dismiss();
						finish();
					}).show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Below Android M, or once storage is granted, it goes straight on. If a rationale is due, it
	 * shows a toast and continues without asking again; otherwise it requests with code 1 and
	 * waits for onRequestPermissionsResult.
	 */
	private void checkPermissions()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (result != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
					goActivity();

				} else {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			} else {
				goActivity();
			}
		} else {
			goActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
	}

	/**
	 * Code 1 matches the request in checkPermissions. Startup continues whether or not the
	 * permission was granted, and a toast is shown only on denial or an empty result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
				}
				goActivity();
				break;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
