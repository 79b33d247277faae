/*
 * Gathers app-wide constants and helpers for device registration, small preference storage and a
 * few system queries. GcmCall is the entry point for registration. A non-empty token is posted
 * directly, while an empty or null one is posted from an AsyncTask. The server's reply compares
 * its version with the app version, and the CallVerCheck callback gets a download url when the
 * app's version is numerically higher. Plain strings live in a private preferences file named by
 * PREF_NAME. Maps live as JSON strings in the default preferences, which is where genUniquNumber
 * also reads.
 */
package com.valmerel.encoreseoul2019d.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.valmerel.icdm2019d.GCM.CallVerCheck;
import com.valmerel.icdm2019d.GCM.GcmCall_DAO;
import com.valmerel.icdm2019d.Imp_API;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BudUtil {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BudUtil INSTANCE = null;
    /**
     * Name of the private preferences file used by getShareValue, setShareValue and
     * removeShareValue; the JSON map helpers use the default preferences file instead.
     */
    private static final String PREF_NAME = "com.valmerel.encoreseoul2019d";

    public static final String EVENT_CODE = "encoreseoul2019d";
    public static final String API_URL = "http://api.example:8002/";
    public final static String BASE_URL = "http://client.example/";
    /**
     * Keys for values kept through the share-value helpers; USER_ID is read back by getEventURL.
     */
    public final static String ANDROID_ID ="UserInfo";
    public final static String USER_GCM ="USER_GCM";
    public final static String USER_ID  ="USER_ID";
    public final static String USER_COLOR ="USER_COLOR";
    public final static String fileDownloadUrl ="https://s3.ap-northeast-2.amazonaws.com/files-bucket/";

    public static final Boolean useBeacon = false;
    public static final Boolean usePromotion = false;
    public static final Boolean sponsorPopup = true;
    /**
     * Mutable, unlike the flags above; it must stay a string that Color.parseColor accepts, such
     * as "#RRGGBB".
     */
    public static String BtnRoomColor = "#CCCCCC";


    /**
     * The outer check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from each creating one.
     */
    public static BudUtil getInstance() {
        if (INSTANCE == null) {
            synchronized (BudUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BudUtil();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Brand and model joined and ended with commas, e.g. "Brand,Model,".
     */
    public String getDeviceData() {
        return getBrandAndModel();
    }

    private String getBrandAndModel() {
        return Build.BRAND + "," + Build.MODEL + ",";
    }

    /**
     * Returns the versionName of this app's own package, or null if the lookup throws
     * NameNotFoundException.
     */
    private String getVer(Context mContext) {
        String version = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Same lookup as getVer, returning the package name, or null on NameNotFoundException.
     */
    private String getPackge(Context mContext) {
        String packageName = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Builds a new adapter on each call with full request logging. It sends the event id, the
     * literal platform "Android", the token, the device string, the SDK level, the version name
     * and the package name.
     */
    private void postDeviceInfo(Context mContext, String eventId, String registrationId, CallVerCheck mChack) {
        Log.e("FCM", eventId);
        RestAdapter mRestAdapter = new RestAdapter.Builder().setEndpoint(API_URL)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        mRestAdapter.create(Imp_API.class)
                .postGCM(eventId, "Android",
                        registrationId
                        , getDeviceData()
                        , String.valueOf(Build.VERSION.SDK_INT)
                        , getVer(mContext), getPackge(mContext), new Callback<GcmCall_DAO>() {
                            @Override
                            public void success(GcmCall_DAO mCallDao, Response response) {
                                Log.e("FCM", "" + response.getStatus());
                                try {
                                    // Equal version strings skip parsing. Otherwise, with "1.2"
                                    // against "1.3", 1.2 < 1.3 fires the callback with the url. A
                                    // null apps field or an unparsable version throws; the
                                    // exception is printed and no callback fires.
                                    if (!mCallDao.version.equals(mCallDao.apps.version)) {
                                        if (Float.parseFloat(mCallDao.version) < Float.parseFloat(mCallDao.apps.version)) {
                                            mChack.callVerCheck(mCallDao.apps.url);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // On failure the error is only logged; the CallVerCheck callback
                                // is not invoked.
                                Log.e("FCM", error.getLocalizedMessage());
                            }
                        });
    }

    /**
     * The two conditions are complementary, so exactly one branch runs; both end up posting the
     * same token.
     */
    public void GcmCall(Context mContext, String gcm, Activity mActivity, String eventId, CallVerCheck mCheck) {
        if (!TextUtils.isEmpty(gcm)) {
            postDeviceInfo(mContext, eventId, gcm, mCheck);
        }
        if (TextUtils.isEmpty(gcm)) {
            registerInBackground(gcm, eventId, mContext, mCheck);
        }
    }

    /**
     * Posts the device info from a background task.
     */
    private void registerInBackground(String _gcm, String vId, Context mContext, CallVerCheck mCheck) {
        // doInBackground posts from a worker thread. onPostExecute logs the token between pipes on
        // the main thread, so an empty token shows as "||".
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                postDeviceInfo(mContext, vId, _gcm, mCheck);
                return _gcm;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(" onPostExecute", "|" + msg + "|");
                Log.e("e", String.valueOf(msg));

            }
        }.execute(null, null, null);
    }


    /**
     * Returns "" when the key was never stored, so callers cannot tell a missing value from an
     * empty one.
     */
    public static String getShareValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);

        return sp.getString(key, "");
    }

    public static void setShareValue(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new value.
        editor.apply();
    }

    public static void removeShareValue(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);

        sp.edit().remove(key).apply();
    }

    /**
     * The "message/rfc822" type makes the chooser offer mail apps; only the recipient is filled
     * in. mContext should be an Activity, since starting an activity from a non-Activity context
     * needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void sendMail(Context mContext, String to) {
        Intent mail = new Intent(android.content.Intent.ACTION_SEND);
        mail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        mail.setType("message/rfc822");
        mContext.startActivity(Intent.createChooser(mail, "Choose an Email client"));
    }

    /**
     * Matches serviceName against the full class name of each running service. From Android 8 on,
     * getRunningServices lists only the caller's own services.
     */
    public Boolean isServiceRunning(Context mContext, String serviceName) {
        Boolean isService = false;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo mService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(mService.service.getClassName())) {
                return isService = true;
            }
        }
        return isService;
    }

    /**
     * Stores the map as one JSON string in the default preferences. For example, {a=3} becomes
     * "{"a":3}" and overwrites any earlier value under that key.
     */
    public static void setStringObjectPref(Context context, String key, Map<String, Integer> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jsonObject = new JSONObject(values);
        if (jsonObject != null) editor.putString(key, jsonObject.toString());

        editor.apply();
    }

    /**
     * Reverses setStringObjectPref. A missing key gives an empty map. Malformed JSON or a
     * non-integer value prints the exception and returns the entries read before it.
     */
    public static Map<String, Integer> getStringObjectPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        HashMap<String, Integer> map = new HashMap<>();
        if (json != null) {

            try {
                JSONObject jObject = new JSONObject(json);
                Iterator<?> keys = jObject.keys();
                while (keys.hasNext()) {
                    String mapKey = (String) keys.next();
                    int value = jObject.getInt(mapKey);
                    map.put(mapKey, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * With no stored map, it returns 1. Otherwise Math.random()*10000 lies in [0,10000), so the
     * cast gives 0..9999 and adding 1 gives 1..10000. Each draw is checked against every stored
     * value, and any match causes a redraw.
     */
    public static int genUniquNumber(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        int number = 1;
        if (json != null) {
            boolean generated = false;
            while (!generated) {
                generated = true;
                number = (int) (Math.random() * 10000) + 1;

                try {
                    JSONObject jObject = new JSONObject(json);
                    Iterator<?> keys = jObject.keys();
                    while (keys.hasNext()) {
                        String mapKey = (String) keys.next();
                        int value = jObject.getInt(mapKey);
                        if (value == number) {
                            generated = false;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return number;
    }

    /**
     * Appends the stored USER_ID and "#/" to BASE_URL. An id of "abc" gives BASE_URL + "abc#/",
     * and an unset id gives BASE_URL + "#/".
     */
    public static String getEventURL(Context mContext) {
        return BudUtil.BASE_URL.concat(BudUtil.getShareValue(mContext, BudUtil.USER_ID) + "#/");
    }

}
