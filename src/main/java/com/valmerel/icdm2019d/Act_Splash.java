/*
 * Starts crash reporting, then makes sure an FCM token is stored before anything else runs; if
 * none exists yet, it waits for a local broadcast that carries one. Once the token is saved under
 * "USER_GCM", checkPermissions asks for storage access, and whatever the answer, goActivity asks
 * the server for the event. A successful reply stores the event code as "USER_ID" and opens
 * Act_Home one second later; a failure shows the error and closes this screen. On Android O and
 * later it also creates the notification channel whose id is BudUtil.EVENT_CODE.
 */
package com.valmerel.icdm2019d;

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
import com.valmerel.icdm2019d.util.BudUtil;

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
     * Holds this activity so that callbacks and lambdas can reach it as a Context.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        mContext = this;

        Fabric.with(this, new Crashlytics());

        // FCM 토큰이 없으면 발급될 토큰을 기다린다.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only this branch registers the receiver; onDestroy unregisters it in either case.
        if (token == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
        } else {
            Log.d("FCM", "1. token: " + token);
            // This path and tokenReceiver both store the token and then call checkPermissions, so
            // the rest of start-up runs only after a token exists.
            BudUtil.setShareValue(mContext, "USER_GCM", token);
            checkPermissions();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(BudUtil.EVENT_CODE, "알림", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("서비스로 부터 알림을 받습니다.");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            // The pattern waits 100 ms, vibrates 200 ms, pauses 100 ms, then vibrates 200 ms.
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // Private visibility shows the notification on a secure lock screen with its content
            // hidden.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }
    }

    /**
     * Reacts to the local "tokenReceiver" broadcast; an intent without a "token" extra is ignored
     * and the wait continues. Each broadcast that carries a token starts the permission check
     * again.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                // The one-second delay fires on a computation thread, so observeOn is needed to
                // run the following steps on the main thread.
                Observable.just(1)
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(i -> {
                            Log.d("FCM", "2. token: " + token);
                            BudUtil.setShareValue(mContext, "USER_GCM", token);
                            checkPermissions();
                        });
            }
        }
    };

    private void goActivity() {
        RestAdapter mAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC).build();

        // Retrofit 1 delivers success and failure on the main thread, so both can show UI
        // directly.
        mAdapter.create(Imp_API.class).getEventId(BudUtil.EVENT_CODE, new Callback<Event_DAO>() {
            @Override
            public void success(Event_DAO event_dao, Response response) {
                // The stored user id is the event code itself, not anything taken from the reply.
                BudUtil.setShareValue(mContext, "USER_ID", BudUtil.EVENT_CODE);
                Observable.just(1)
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> {
                            Intent intent = new Intent(mContext, Act_Home.class);
                            intent.setAction(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        });
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    new AlertDialog.Builder(mContext)
                            .setMessage(error.getMessage())
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    }

    // 저장소 권한 확인
    private void checkPermissions() {
        // There are three outcomes. If access is already granted, start-up goes straight on. If it
        // was denied before (the rationale check is true), a toast is shown and start-up goes on
        // without the permission. Otherwise the system dialog appears, and its answer arrives in
        // onRequestPermissionsResult with request code 1.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            goActivity();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
            goActivity();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults, as when the request is interrupted, counts as denied; in
            // every case goActivity runs, so start-up never stops here.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
            }
            goActivity();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
