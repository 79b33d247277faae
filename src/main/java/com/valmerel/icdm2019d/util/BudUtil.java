/*
 * Groups app-wide helpers around one lazily created singleton plus static methods. GcmCall is the
 * entry point for device registration. It hands the token to postDeviceInfo, which sends device
 * details and the app's version and package to API_URL through Retrofit. When the reply's
 * apps.version is numerically higher than its version, postDeviceInfo passes the download URL to
 * the CallVerCheck callback. The string helpers use the private file PREF_NAME. The map and
 * unique-number helpers use the default preference file, so keys written by one group are not
 * visible to the other.
 */
package com.valmerel.icdm2019d.util;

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
    public static final String BASE_URL = "http://conf-client.example/";
    public static final String EVENT_CODE = "icdm2019d";

    public static final String fileDownloadUrl = "https://s3.ap-northeast-2.amazonaws.com/conference-files/";

    public static final String API_URL = "http://conf-api.example:8002/";
    public static final Boolean useBeacon = false;
    public static final  Boolean usePromotion = false;
    public static final  Boolean sponsorPopup = false;

    public static final String ANDROID_ID = "UserInfo";
    public static final String USER_COLOR = "USER_COLOR";
    public static final String USER_ID = "USER_ID";
    public static final String USER_GCM = "USER_GCM";

    /**
     * Not final, so this is a process-wide mutable value that any caller can reassign.
     */
    public static String BtnRoomColor = "#CCCCCC";

    private static final String PREF_NAME = "com.valmerel.icdm2019d";

    /**
     * volatile lets the double-checked locking below publish a fully built instance to other
     * threads, and the inner null check stops two racing threads from each creating one.
     */
    private static volatile BudUtil INSTANCE = null;
    public static BudUtil getInstance() {
        if (INSTANCE == null) {
            synchronized(BudUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BudUtil();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Yields brand, model and a trailing comma, e.g. brand "google" and model "Pixel 3" give
     * "google,Pixel 3,".
     */
    public String getDeviceData() {
        return getBrandAndModel();

    }

    private String getBrandAndModel() {
        return Build.BRAND + "," + Build.MODEL + ",";
    }

    /**
     * Returns null if the package lookup fails, and that null is still passed on to the post.
     */
    private String getVer(Context mContext) {
        String version = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private String getPackge(Context mContext) {
        String packageName = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Builds a fresh adapter on each call and queues the post asynchronously, so this returns
     * before the server answers. The postGCM arguments run: event id, the literal "Android",
     * token, device string, SDK level, version name, package name.
     */
    private void postDeviceInfo(Context mContext, String eventId, final String registrationId, final CallVerCheck mChack) {
        Log.e("FCM", eventId);
        RestAdapter mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(API_URL)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();

        Imp_API mApiService = mRestAdapter.create(Imp_API.class);

        mApiService.postGCM(eventId, "Android", registrationId, getDeviceData(), String.valueOf(Build.VERSION.SDK_INT), getVer(mContext), getPackge(mContext),new Callback<GcmCall_DAO>(){

            @Override
            public void success(GcmCall_DAO mCallDao, Response response) {
                Log.e("FCM", String.valueOf(response.getStatus()));

                // Notify when the server reports a newer app version
                try {
                    // Only a strictly higher apps.version triggers the callback. "1.2" against
                    // "1.3" differs as text and 1.2 < 1.3, so apps.url is passed on. "1.3" against
                    // "1.3" stops at the text check. A non-numeric version throws and lands in the
                    // catch, so no callback is made.
                    if(!mCallDao.version.equals(mCallDao.apps.version)){
                        if(Float.parseFloat(mCallDao.version) < Float.parseFloat(mCallDao.apps.version)) {
                            mChack.callVerCheck(mCallDao.apps.url);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are only logged; the CallVerCheck callback is not told.
                Log.e("FCM", error.getLocalizedMessage());
            }
        });
    }

    /**
     * A non-empty token is posted right away, while a null or empty one goes through
     * registerInBackground. The two checks exclude each other, so each call posts exactly once.
     */
    public void GcmCall(Context mContext, String gcm, Activity mActivity, String eventId, CallVerCheck mCheck){
        if(!TextUtils.isEmpty(gcm)){
            postDeviceInfo(mContext,eventId,gcm,mCheck);
        }

        if(TextUtils.isEmpty(gcm)){
            registerInBackground(gcm, eventId, mContext,mCheck);
        }
    }

    /**
     * Calls postDeviceInfo from an AsyncTask worker. Because that method only queues the request,
     * the task ends quickly, and onPostExecute logs the same token it was given, wrapped in pipes.
     */
    private void registerInBackground(final String _gcm, final String vId, final Context mContext, final CallVerCheck mCheck) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                postDeviceInfo(mContext,vId ,_gcm, mCheck);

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
     * Returns the empty string, not null, for a key that was never set or was removed.
     */
    public static String getShareValue(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a
     * following getShareValue already sees the new value.
     */
    public static void setShareValue(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void removeShareValue(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    /**
     * Opens a chooser over apps that handle the message/rfc822 type, with the given address as the
     * only recipient.
     */
    public void sendMail(Context mContext, String mail){
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ mail});

        email.setType("message/rfc822");

        mContext.startActivity(Intent.createChooser(email, "Choose an Email client"));
    }

    /**
     * Checks every running service the system reports, with Integer.MAX_VALUE lifting the count
     * limit, by full class name. The loop continues past a match, but any single match makes the
     * result true.
     */
    public Boolean isServiceRunning(Context mContext,String serviceName) {
        Boolean isRunning = false;
        ActivityManager manager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    /**
     * Stores the map as one JSON object string, e.g. {a=3, b=7} becomes {"a":3,"b":7}, in the
     * default preference file rather than PREF_NAME.
     */
    public static void setStringObjectPref(Context context,String key, Map<String, Integer> values) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jsObj = new JSONObject(values);
        if (jsObj != null) {
            editor.putString(key, jsObj.toString());
        }
        editor.apply();
    }

    /**
     * Reverses setStringObjectPref. A missing key yields an empty map, and a value getInt cannot
     * read ends the loop, keeping the entries read so far.
     */
    public static Map<String, Integer> getStringObjectPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString = prefs.getString(key, null);

        Map<String,Integer> myHashMap = new HashMap<>();
        if (jsonString != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                Iterator<?> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String myKey = (String) keysItr.next();
                    int myValue =  jsonObject.getInt(myKey);
                    myHashMap.put(myKey,myValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return myHashMap;
    }

    /**
     * Draws numbers until one matches no value in the stored JSON map and returns it; with nothing
     * stored under the key it returns 1.
     */
    public static int genUniquNumber(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonString = prefs.getString(key, null);

        if (jsonString != null) {
            JSONObject jsonObject = null;
            boolean genUniquack = true;
            int uniquNumber = 1;

            while (genUniquack) {
                genUniquack = false;
                // Math.random() lies in [0,1), so draws range over 1 to 10000. Example: with
                // {"a":5,"b":17} stored, a draw of 17 sets the retry flag, and a next draw of 42
                // matches nothing and is returned.
                uniquNumber = (int) (Math.random() * 10000) + 1;
                try {
                    jsonObject = new JSONObject(jsonString);
                    Iterator<?> keysItr = jsonObject.keys();
                    while (keysItr.hasNext()) {
                        String myKey = (String) keysItr.next();
                        int value = jsonObject.getInt(myKey);

                        if (value != uniquNumber) {
                            genUniquack = false;
                        } else {
                            genUniquack = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // If the stored string is not valid JSON the flag stays false, so the first
                    // draw is returned unchecked.
                    e.printStackTrace();
                }
            }
            return uniquNumber;
        }else{
            return 1;
        }
    }

    public static String getEventURL(Context context){
        // Joins BASE_URL, the stored USER_ID and "#/"; with no stored id only "#/" follows
        // BASE_URL.
        return BASE_URL+getShareValue(context,USER_ID)+"#/";
    }
}
