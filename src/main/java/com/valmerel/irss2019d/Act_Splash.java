/*
 * Acts as the app's start-up screen. It gets an FCM token, saves it under "USER_GCM", and checks
 * storage permission. It then asks the server for event "irss2019d" and opens Act_Home once that
 * call succeeds. Two routes lead to doRequestPermission. If a token already exists, onCreate calls
 * it at once. If not, the app waits for the "tokenReceiver" local broadcast that
 * FcmInstanceIDListenerService sends, and tokenReceiver calls it one second later. Each permission
 * outcome ends in goActivity. On Android O and later, onCreate also creates the "irss2019d"
 * notification channel that AlarmReceive and FcmListenerService post to.
 */
package com.valmerel.irss2019d;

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
     * Holds the activity itself, so that anonymous callbacks and lambdas can reach a Context where
     * `this` would mean the inner class.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        mContext = this;

        Fabric.with(this, new Crashlytics());

        // FCM 토큰 가져오기
        String token = FirebaseInstanceId.getInstance().getToken();
        // The receiver is registered only when no token exists yet, so a later token refresh
        // reaches this screen only in that case. A refresh comes from
        // FcmInstanceIDListenerService, which broadcasts the "token" extra.
        if (token == null) { // 토큰이 없으면 새로 발급 받을 토큰 리시버를 실행한다.
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
        } else { // 토큰이 있다면 바로 권한을 요청한다.
            Log.d("FCM", "1. token: " + token);
            BudUtil.setShareValue(mContext, "USER_GCM", token);
            doRequestPermission();
        }

        // Notification channels exist only from API 26. The id "irss2019d" must match the channel
        // id given to NotificationCompat.Builder in AlarmReceive and FcmListenerService, or their
        // notifications have no channel on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "irss2019d";
            String name = "알림";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription("서비스로 부터 알림을 받습니다.");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            // The values alternate between off and on times in milliseconds: wait 100, vibrate
            // 200, wait 100, vibrate 200.
            mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * 토큰 리시버
     * 토큰을 받아 권한을 요청한다.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        // A broadcast with no "token" extra is ignored, so the screen keeps waiting. RxJava's
        // delay runs its timer off the main thread, so observeOn moves the save and the permission
        // step back onto the main thread. That step shows toasts and dialogs and starts
        // activities.
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                Observable.just(1)
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(i -> {
                            Log.d("FCM", "2. token: " + token);
                            BudUtil.setShareValue(mContext, "USER_GCM", token);
                            doRequestPermission();
                        });
            }
        }
    };

    @SuppressLint("HardwareIds")
    private void doRequestPermission() {
        checkPermissions();
    }

    /**
     * Builds a new RestAdapter on every call, with BASIC logging of request lines and response
     * status. The returned Event_DAO is not read: only success or failure decides whether Act_Home
     * opens.
     */
    private void goActivity() {
        RestAdapter mAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC).build();

        Imp_API mImp_api = mAdapter.create(Imp_API.class);
        mImp_api.getEventId("irss2019d", new Callback<Event_DAO>() {
            @Override
            public void success(Event_DAO event_dao, Response response) {
                // 유저 아이디 저장
                BudUtil.setShareValue(mContext, "USER_ID", "irss2019d");
                // 홈 실행
                Observable.just(1)
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v->{
                            Intent intent = new Intent(mContext, Act_Home.class);
                            // CLEAR_TOP together with SINGLE_TOP reuses an Act_Home already on the
                            // stack instead of stacking a second copy.
                            intent.setAction(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        });
            }

            @Override
            public void failure(RetrofitError error) {
                // The callback can arrive after this activity's window is gone, and then show()
                // throws BadTokenException. The exception is caught and printed, so no dialog
                // appears and the activity is not finished. When the dialog does show, its OK
                // button closes the splash.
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
        // Unregistering a receiver that was never registered has no effect on
        // LocalBroadcastManager, so this runs whichever token route was taken.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    }

    ///////////////////////////////////////////////////////////////////////////
    // 권한 확인
    ///////////////////////////////////////////////////////////////////////////
    private void checkPermissions() {
        // There are four outcomes. Below API 23, permissions are granted at install, so the app
        // proceeds. If the permission is already granted, it proceeds. If the user denied it
        // before (a rationale is due), it shows a toast and proceeds without asking again.
        // Otherwise it sends request code 1 and continues in onRequestPermissionsResult. The
        // return stops the granted-path goActivity from running as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                    goActivity();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                return;
            }
            goActivity();
        } else {
            goActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array (an interrupted request) counts as a denial. Either
                // way goActivity runs, so storage permission never blocks start-up.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }
                goActivity();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
