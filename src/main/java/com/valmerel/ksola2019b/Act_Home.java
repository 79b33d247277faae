/*
 * Hosts the event web app in one WebView and turns the page's custom-scheme navigations, console
 * messages and JavaScript bridge calls into native actions. onCreate configures the WebView,
 * registers four bridge objects and calls LoadURl, which loads a page and installs a
 * WebViewClient. That client's shouldOverrideUrlLoading dispatches on URL prefixes to open viewer,
 * map, photo, promotion and QR screens, to place calls or mails, to store login data, and to
 * schedule or cancel session alarms. Alarm request codes live in a shared-preference map keyed by
 * type and session id; createAlarm fills it and removeAlarm reads it. The flags isPopUp, isLogin
 * and isCategory are set by page commands and the back bridge, and they steer what the hardware
 * back key does in onKeyDown. Permission requests started in several places are finished by
 * request code in onRequestPermissionsResult.
 */
package com.valmerel.ksola2019b;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.icdm2019d.Act_CodeCertification;
import com.valmerel.icdm2019d.Act_MapView;
import com.valmerel.icdm2019d.Act_PdfView;
import com.valmerel.icdm2019d.Act_QrReader;
import com.valmerel.icdm2019d.DialogAdActivity;
import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.icdm2019d.Beacon.AppService;
import com.valmerel.icdm2019d.Beacon.UI.Act_Promotion;
import com.valmerel.icdm2019d.Beacon.UI.Act_PromotionDetails;
import com.valmerel.icdm2019d.GCM.CallGCM;
import com.valmerel.icdm2019d.GCM.CallGCM_IMP;
import com.valmerel.icdm2019d.GCM.CallVerCheck;
import com.valmerel.icdm2019d.GCM.SessionInfo_DAO;
import com.valmerel.icdm2019d.util.BudUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static android.location.LocationManager.GPS_PROVIDER;

/**
 * Implementing CallVerCheck and CallGCM_IMP lets CallGCM and BudUtil.GcmCall call back into
 * callVerCheck and getGCM, with this activity passed as the target.
 */
public class Act_Home extends AppCompatActivity implements CallVerCheck, CallGCM_IMP {

    /**
     * Prefix of the in-app pages. The stored USER_ID is appended to form the start page. The back
     * handlers then append paths such as /agenda/all and /agendaList to that start page and
     * compare the result with the current URL.
     */
    private static final String BASE_URL = "http://event-app.example/#/event/";
    /**
     * Endpoint of the Retrofit adapters built for the bookmark and login commands.
     */
    private static final String API_URL = "http://event-api.example:8002/";

    /**
     * Static and reassigned in every onCreate, so it refers to the view of the most recently
     * created instance.
     */
    public static WebView webView;
    public Context mContext;
    Boolean isPopUp = false;
    /**
     * Shared by all instances. It makes onPageFinished start the CallGCM request only once, until
     * the exit dialog's confirm button sets it back to true.
     */
    static Boolean isFirstGcm = true;
    /**
     * Reset to false in onCreate. callVerCheck flips it after showing its dialog, so a later
     * version-check callback in the same activity shows nothing.
     */
    private static Boolean isCheck;
    ProgressBar progress;
    /**
     * True after the back handlers reached an agenda page by their own reload instead of through
     * page history. With it set, back from the full agenda reloads the agenda list, and back from
     * the list reloads the start page, instead of calling goBack.
     */
    private boolean isCategory = false;
    private static final int PERMISSION_REQUEST_CALL_PHONE = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Shares the value 1 with the storage permission code without conflict: this one is matched
     * only in onActivityResult, the other only in onRequestPermissionsResult.
     */
    private static final int ACT_RESULT_QR = 1;
    private String Url;
    boolean isLogin = false;
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        // The anonymous clients, bridges and callbacks below use mContext as the activity context
        // for intents, dialogs and preferences.
        mContext = this;
        isCheck = false;
        // Arms the one-time fine location request in onResume for this instance; a location
        // permission result clears it.
        isfirst = true;

        assert getSupportActionBar() != null;
        getSupportActionBar().hide();
        webView = findViewById(R.id.wb_home);
        progress = findViewById(R.id.progress);

        // This plain chrome client is temporary: LoadURl replaces it with one that drives the
        // progress bar and reads console messages.
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Universal access from file URLs exists only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Each object is exposed to page scripts under the given global name, so the page can call
        // android.setKeyboardDown(), android_back.back(), android_home.home() and
        // android_info.userInfo(). Only methods marked @JavascriptInterface are reachable from the
        // page.
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.addJavascriptInterface(new AndroidBack(), "android_back");
        webView.addJavascriptInterface(new AndroidHome(), "android_home");
        webView.addJavascriptInterface(new AndroidGetUserInfo(), "android_info");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The start page is BASE_URL directly followed by the stored user id, with no separator
        // added. For an id abc the page is BASE_URL plus abc.
        Url = BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID"));

        // From API 21, mixed content is blocked, the view draws on a hardware layer, and remote
        // debugging follows the app's debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        // From API 19, debuggable builds turn remote debugging on. On API 21 and later this gives
        // the same result as the call above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)))
                WebView.setWebContentsDebuggingEnabled(true);
        }

        // Below API 19 the WebView needs an explicit location for its database storage; a private
        // app directory named database is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setDatabasePath(databasePath);
        }

        // A fresh start loads the user's start page. After recreation, the URL saved by
        // onSaveInstanceState is loaded instead.
        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }
        /**
         * Bluetooth Enable
         * */
        checkBT();

        // Tells FcmListenerService that this screen is alive; onDestroy sets the flag back to
        // false.
        FcmListenerService.GCM = true;
        // The token that getGCM saved earlier is sent as a cookie and registered with the server
        // through isDoneToken.
        String token = BudUtil.getShareValue(mContext, "USER_GCM");
        isDoneToken(token);

        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }
        // A launch intent carrying noti=true opens the promotion detail screen for the given id on
        // top of this one. onStop removes both extras from this intent.
        boolean noti = this.getIntent().getBooleanExtra("noti", false);
        if (noti) {
            String id = this.getIntent().getStringExtra("id");
            startActivity(new Intent(mContext, Act_PromotionDetails.class).putExtra("id", id));
        }
        BudUtil.getShareValue(mContext, "reg_date");
        // The ad dialog appears only when BudUtil.sponsorPopup is set.
        if (BudUtil.sponsorPopup)
            showAdDialog();
    }
    /**
     * Does something only when beacons are enabled and the device runs API 23 or later. It opens
     * the Bluetooth enable prompt and the location settings screen if either is off, then requests
     * coarse location. When that permission is granted, onRequestPermissionsResult starts
     * AppService.
     */
    @SuppressLint("NewApi")
    private void checkBT() {
        if (BudUtil.useBeacon) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A device with no adapter takes the same path as one with Bluetooth switched off.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBtIntent);
                }
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(GPS_PROVIDER)) {
                    Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(enableLocationIntent);
                }

                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {


                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
        }
    }

    /**
     * Starts loading the page, then installs a fresh WebViewClient and WebChromeClient. Every call
     * replaces the previous clients with identical ones, so the command handling below is the same
     * whichever caller loaded the page.
     */
    public void LoadURl(String Url) {
        webView.loadUrl(Url);
        webView.setWebViewClient(new WebViewClient() {

            // Receives every navigation the page starts. It returns false only when the current
            // page fails the host check below. Every other path returns true, so a native action
            // runs, or the final else loads the URL explicitly in this view.
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // commands are taken only from the event's own pages
                if (!String.valueOf(view.getUrl()).startsWith("http://event-app.example/")) {
                    // String.valueOf turns a null current URL into the text null, so a view with
                    // no page yet fails the prefix test and the WebView loads the URL itself.
                    return false;
                }
                if (url.startsWith("cfm://m/event/")) {
                    String trimString = "";
                    String type = "";
                    // The resource test matches the word anywhere in the URL and runs first, so a
                    // pdfviewer URL whose name contains resource takes the resource path.
                    if (url.matches(".*resource.*")) {
                        trimString = url.replace("cfm://m/event/icla/resource/", "").trim();
                        type = "resource";
                    } else if (url.matches(".*pdfviewer.*")) {
                        trimString = url.replaceAll("cfm://m/event/pdfviewer/", "").trim();
                        type = "pdf";
                    } else {
                        trimString = url.replace("cfm://m/event/icla/abstract/", "").trim();
                        type = "abstract";
                    }
                    // replace never returns null, so in practice only the length test matters. It
                    // skips a URL that is nothing but the prefix.
                    if (trimString != null && trimString.length() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and later the viewer opens only when storage permission is
                            // already granted. Otherwise checkStoragePermission starts the request
                            // and this tap opens nothing. The result handler only shows a toast on
                            // denial, so the user taps the link again.
                            if (checkStoragePermission()) {
                                Intent pdfIntent = new Intent(mContext, Act_PdfView.class).putExtra("pdfName", trimString).putExtra("type", type);
                                startActivity(pdfIntent);
                            }
                        } else {
                            Intent pdfIntent = new Intent(mContext, Act_PdfView.class).putExtra("pdfName", trimString).putExtra("type", type);
                            startActivity(pdfIntent);
                        }
                    }
                } else if (url.startsWith("tel")) {
                    // Kept in a field so that onRequestPermissionsResult can dial this number once
                    // CALL_PHONE is granted.
                    tel = url;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheckCall = checkSelfPermission(Manifest.permission.CALL_PHONE);

                        if (permissionCheckCall != PackageManager.PERMISSION_GRANTED) {
                            try {
                                // If the call intent throws SecurityException, the code falls back
                                // to requesting CALL_PHONE.
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                            } catch (SecurityException se) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                            }
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                        }
                    } else {
                        // Below API 23 the permission is granted at install time, so the call
                        // starts directly.
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
                    }
                } else if (url.startsWith("mailto")) {
                    // Removes the mailto: prefix and passes the rest as the single recipient of a
                    // send intent shown through a chooser.
                    String trimString = url.replace("mailto:", "").trim();

                    Intent ei = new Intent(Intent.ACTION_SEND);
                    ei.setType("message/rfc822");
                    ei.putExtra(Intent.EXTRA_EMAIL, new String[]{trimString});
                    startActivity(Intent.createChooser(ei, "Sending EMail"));
                } else if (url.startsWith("cfm://exit")) {
                    // Removes the stored user id before closing this screen.
                    BudUtil.removeShareValue(mContext, "USER_ID");
                    finish();
                } else if (url.startsWith("unsafe:cfm://link/")) {
                    String link;
                    if (url.replace("unsafe:cfm://link/", "").trim().matches(".*https?://.*"))
                        link = url.replace("unsafe:cfm://link/", "").trim();
                    else
                        link = "http://".concat(url.replace("unsafe:cfm://link/", "").trim());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    // A specific browser package is tried first. If it is missing,
                    // ActivityNotFoundException clears the package so that any app that handles
                    // the URL can open it.
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(intent.setPackage(null));
                    }
                } else if (url.startsWith("cfm://link/")) {
                    String link;
                    // Unlike the unsafe: form, this tail is used as it is, with no scheme added.
                    link = url.replace("cfm://link/", "").trim();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(intent.setPackage(null));
                    }
                } else if (url.startsWith("cfm://qa/sendOk")) {

                } else if (url.startsWith("cfm://close")) {
                    // Below API 21 close goes back one history entry; on newer versions the
                    // command is taken with no action.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        webView.goBack();
                    }
                } else if (url.startsWith("cfm://testEvent")) {
                    // Opens the code certification screen and closes this one, so back does not
                    // return here.
                    startActivity(new Intent(mContext, Act_CodeCertification.class));
                    finish();
                } else if (url.startsWith("cfm://showPopover")) {
                    // The pattern [||] is a character class holding the pipe, so the string splits
                    // at every single pipe. Example: Title||red||pic.png splits into Title, empty,
                    // red, empty, pic.png. The loop drops the empty pieces, which leaves title,
                    // color and image name in that order.
                    String[] tmpContents = url.replace("cfm://showPopover/", "").trim().split("[||]");
                    ArrayList<String> mStrings = new ArrayList<String>();
                    for (String tmpContent : tmpContents) {
                        if (!tmpContent.equals("")) {
                            mStrings.add(tmpContent);
                        }
                    }
                    // With fewer than three pieces, get throws IndexOutOfBoundsException; it is
                    // caught, and no photo screen opens.
                    try {
                        startActivity(new Intent(mContext, Act_PhotoView.class).putExtra("title", mStrings.get(0)).putExtra("color", mStrings.get(1)).putExtra("imageName", mStrings.get(2)));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("https://maps.google.com/")) {
                    // Map links open the native map screen. SINGLE_TOP reuses that screen if it is
                    // already on top.
                    startActivity(new Intent(getApplicationContext(), Act_MapView.class).putExtra("map", url).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else if (url.startsWith("https://www.google.com/mps")) {

                } else if (url.startsWith("cfm://loginOk/")) {
                    try {
                        // The tail is URL-decoded as UTF-8 and stored as UserInfo. pullUserInfo
                        // later hands it back to the page.
                        String userInfo = URLDecoder.decode(url.replace("cfm://loginOk/", "").trim(), "utf-8");
                        BudUtil.setShareValue(mContext, "UserInfo", userInfo);
                        Log.e("loginOk", userInfo);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("cfm://loginPopShow")) {
                    isLogin = true;
                } else if (url.startsWith("cfm://loginPopClose")) {
                    isLogin = false;
                } else if (url.startsWith("cfm://popupShow")) {
                    isPopUp = true;
                } else if (url.startsWith("cfm://popupClose")) {
                    isPopUp = false;
                } else if (url.startsWith("cfm://promotion")) {
                    startActivity(new Intent(mContext, Act_Promotion.class));
                } else if (url.startsWith("cfm://agendaAll")) {

                } else if (url.startsWith("cfm://agendaList")) {

                } else if (url.startsWith("cfm://clearCache")) {
                    // Clears the WebView's cache, including disk files, and reloads the start
                    // page.
                    webView.clearCache(true);
                    webView.loadUrl(Url);
                } else if (url.startsWith("cfm://bookmark")) {
                    // Fetches the session's details from the API. On success, a dialog offers an
                    // alarm 5, 10 or 15 minutes before the session starts. Alarms made here are
                    // stored under the type my.
                    String sessionId = url.replace("cfm://bookmark/", "").trim();
                    RestAdapter mAdapter = new RestAdapter.Builder()
                            .setEndpoint(API_URL)
                            .setLogLevel(RestAdapter.LogLevel.BASIC).build();

                    mAdapter.create(Imp_API.class).getSessionInfo("icola2019c", sessionId, new Callback<SessionInfo_DAO>() {
                        @Override
                        public void success(SessionInfo_DAO sessionInfo, Response response) {
                            // The fourth item, index 3, has no case in the switch, so choosing it
                            // only closes the dialog.
                            final CharSequence[] info = new CharSequence[]{"5min prior", "10min prior", "15min prior", "No alarm needed"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Would you like to set up an alarm?");
                            builder.setItems(info, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            createAlarm(sessionInfo, 5, "my");
                                            break;
                                        case 1:
                                            createAlarm(sessionInfo, 10, "my");
                                            break;
                                        case 2:
                                            createAlarm(sessionInfo, 15, "my");
                                            break;
                                    }
                                }
                            });
                            builder.show();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try {
                                // BadTokenException is caught for the case where the activity's
                                // window is already gone when the network reply arrives.
                                new AlertDialog.Builder(mContext).setMessage(error.getMessage()).setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (url.startsWith("cfm://del-bookmark")) {
                    String sessionId = url.replace("cfm://del-bookmark/", "").trim();
                    // Cancels only the alarm of type my for this session; the member1 and member2
                    // alarms from login stay scheduled.
                    removeAlarm(sessionId, "my");
                } else if (url.startsWith("cfm://qr")) {
                    // BarCode
                    if (ActivityCompat.checkSelfPermission(Act_Home.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(Act_Home.this, Act_QrReader.class), ACT_RESULT_QR);
                    } else {
                        ActivityCompat.requestPermissions(Act_Home.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                } else if (url.startsWith("cfm://login")) {
                    String memberId = url.replace("cfm://login/", "").trim();
                    BudUtil.setShareValue(mContext, "memberId", memberId);
                    RestAdapter mAdapter = new RestAdapter.Builder()
                            .setEndpoint(API_URL)
                            .setLogLevel(RestAdapter.LogLevel.BASIC).build();

                    mAdapter.create(Imp_API.class).getSessionInfoBymemberId("icola2019c", memberId, new Callback<ArrayList<SessionInfo_DAO>>() {
                        @Override
                        public void success(ArrayList<SessionInfo_DAO> result, Response response) {
                            // Each session of the member gets two alarms, 5 and 60 minutes before
                            // its start. Any earlier alarm of the same type is cancelled first, so
                            // a repeated login leaves one alarm of each type per session.
                            for (SessionInfo_DAO sessionInfo : result) {
                                removeAlarm(sessionInfo.session.id, "member1");
                                createAlarm(sessionInfo, 5, "member1");
                                removeAlarm(sessionInfo.session.id, "member2");
                                createAlarm(sessionInfo, 60, "member2");
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            try {
                                // Every failure, network or otherwise, shows the same fixed
                                // message instead of the error text.
                                new AlertDialog.Builder(mContext).setMessage("There is sessions associated with your account.")
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            dialog.dismiss();
                                        }).show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if (url.startsWith("cfm://export-memo")) {
                    // Asks the page for its memos. evaluateJavascript hands back the script's
                    // result as JSON text, so a returned array arrives as array text. A null or
                    // undefined result arrives as the text null, which makes new JSONArray throw;
                    // the catch below handles that.
                    webView.evaluateJavascript("getMemo();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if (value != null) {
                                final int length = value.length();
                                try {
                                    if (length > 0) {
                                        JSONArray data = new JSONArray(value);
                                        if (data.length() > 0) {
                                            // Row 0 holds the keys of the first object as headers,
                                            // and each object fills the row at its index plus one.
                                            // Each object's keys are read in that object's own
                                            // order, so columns line up only when all objects list
                                            // their keys alike. Example: [{"a":"1","b":"2"}] gives
                                            // a header row a, b and a data row 1, 2.
                                            Workbook workBook = new HSSFWorkbook();
                                            Sheet sheet = workBook.createSheet();
                                            Row row = sheet.createRow(0);
                                            JSONObject rowData = (JSONObject) data.get(0);
                                            Iterator<String> it = rowData.keys();
                                            int index = 0;
                                            while (it.hasNext()) {
                                                Cell cell = row.createCell(index);
                                                String key = it.next();
                                                cell.setCellValue(key);
                                                index++;
                                            }
                                            for (int i = 0; i < data.length(); i++) {
                                                JSONObject rowData1 = (JSONObject) data.get(i);
                                                row = sheet.createRow(i + 1);
                                                index = 0;
                                                it = rowData1.keys();
                                                while (it.hasNext()) {
                                                    Cell cell = row.createCell(index);
                                                    String key = it.next();
                                                    // getString turns numbers and booleans into text, so
                                                    // every data cell is a string cell.
                                                    cell.setCellValue(rowData1.getString(key));
                                                    index++;
                                                }
                                            }
                                            // The file goes to the public Downloads folder under a
                                            // fixed name, which replaces any earlier export.
                                            File xlsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memo.xls");
                                            xlsFile.deleteOnExit();

                                            try {
                                                FileOutputStream os = new FileOutputStream(xlsFile);
                                                workBook.write(os);
                                                os.close();
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                intent.setType("message/rfc822");
                                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                                                intent.putExtra(Intent.EXTRA_SUBJECT, "메모 전송");
                                                intent.putExtra(Intent.EXTRA_TEXT, "메모를 전송합니다.");

                                                // Before API 24 a file URI is attached. From API 24
                                                // a FileProvider content URI is attached instead;
                                                // its authority is the package name plus
                                                // .fileprovider and must match the provider declared
                                                // for the app.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsFile));
                                                } else {
                                                    Uri uri = FileProvider.getUriForFile(Act_Home.this, getApplicationContext().getPackageName() + ".fileprovider", xlsFile);
                                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                                }
                                                startActivity(Intent.createChooser(intent, "메모를 보낼 앱을 선택하세요."));
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // Any other URL is loaded in this WebView, so links inside the event app stay
                    // in the app.
                    webView.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the bar that onPageStarted showed and the chrome client's progress updates
                // filled.
                progress.setVisibility(View.GONE);

                // The first finished page starts CallGCM with this activity as both callbacks; its
                // results come back through getGCM and callVerCheck.
                if (isFirstGcm) {
                    isFirstGcm = false;
                    new CallGCM().GcmCall(mContext, Act_Home.this, Act_Home.this);
                }
                Log.e("Act_Home", url);
                // Only the full agenda page may follow the device rotation; every other page is
                // locked to portrait.
                if (url.equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")))) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // After each page load the current Firebase token, if there is one, is passed to
                // the page's saveToken function: with evaluateJavascript from API 19, with a
                // javascript: URL below that.
                final String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null && token.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(String.format("saveToken('%s');", token), null);
                    } else {
                        webView.loadUrl(String.format("javascript:saveToken('%s')", token));
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the progress bar for each load; onPageFinished hides it again.
                progress.setVisibility(View.VISIBLE);
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                // progress is the page load percentage, 0 to 100, and is copied straight into the
                // bar.
                Act_Home.this.progress.setProgress(progress);
            }

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                try {
                    Log.e("logs", consoleMessage.message());
                    if (consoleMessage.message().trim().equals("home")) {

                        // home() posts its work to the UI thread, so calling it from this callback
                        // is the same as a bridge call from the page.
                        new AndroidHome().home();
                    } else if (consoleMessage.message().trim().equals("all")) {

                    } else {
                        String[] temp = consoleMessage.message().split("'");
                        if (temp[1].matches(".*maps.*")) {
                            startActivity(new Intent(getApplicationContext(), Act_MapView.class).putExtra("map", temp[1]));
                        }
                    }
                }catch (Exception e){
                    return super.onConsoleMessage(consoleMessage);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Returns true when storage permission is already granted. Otherwise it starts the request and
     * returns false, and the answer arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    final boolean checkStoragePermission() {
        boolean granted;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            granted = false;
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Exposed to the page as android. setKeyboardDown hides the soft keyboard for whichever view
     * holds focus in this activity.
     */
    class AndroidBridge {

        @JavascriptInterface
        public void setKeyboardDown() {
            // The delay expression evaluates to 0 ms, so the hide is posted to run on the next
            // turn of the handler's looper.
            new Handler().postDelayed(() -> {
                Activity mActivity = (Activity) mContext;
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
            }, 400 * 0);
        }
    }

    /**
     * Exposed as android_back; the page uses it for back navigation that takes the agenda pages
     * into account. Bridge calls arrive off the main thread, and the WebView has to be used on the
     * main thread, so everything runs through runOnUiThread.
     */
    class AndroidBack {

        @JavascriptInterface
        public void back() {
            runOnUiThread(() -> {
                // With history, the full agenda and the agenda list reload their parent page when
                // isCategory is set, and every other page goes back one entry. Without history,
                // agenda pages reload their parent and set isCategory, so the next back press
                // follows the reload path.
                if (webView.canGoBack()) {
                    if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")))) {
                        if (isCategory) {
                            webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList")));
                        } else {
                            webView.goBack();
                        }
                    } else if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList")))) {
                        if (isCategory) {
                            webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID")));
                            // clearHistory keeps only the current entry. Delaying it 500 ms lets
                            // the start page become current first, so the page left behind is not
                            // kept as a back entry.
                            new Handler().postDelayed(() -> webView.clearHistory(), 500L);
                            isCategory = false;
                        } else {
                            webView.goBack();
                        }
                    } else {
                        webView.goBack();
                    }
                } else {
                    if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")))) {
                        webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList")));
                        // Already on the UI thread, so this runs at once, right after the load is
                        // issued.
                        runOnUiThread(() -> webView.clearHistory());
                        isCategory = true;
                    } else if (webView.getUrl().startsWith(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/category/")))
                            || webView.getUrl().startsWith(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/")))) {
                        webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")));
                        runOnUiThread(() -> webView.clearHistory());
                        isCategory = true;
                    }
                }
            });
        }
    }

    /**
     * Exposed as android_home. It jumps back to the first history entry and then clears history.
     * Example: at index 3, goBackOrForward(-3) returns to entry 0.
     */
    class AndroidHome {
        @JavascriptInterface
        public void home() {
            runOnUiThread(() -> {
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                if (mWebBackForwardList.getCurrentIndex() > 0 || webView.canGoBack()) {
                    webView.goBackOrForward(-mWebBackForwardList.getCurrentIndex());
                    webView.clearHistory();
                }
            });
        }
    }

    /**
     * Exposed as android_info. It runs pullUserInfo on the UI thread because it touches the
     * WebView.
     */
    class AndroidGetUserInfo {
        @JavascriptInterface
        public void userInfo() {
            runOnUiThread(() -> pullUserInfo());
        }

    }

    private void pullUserInfo() {
        String userInfo = BudUtil.getShareValue(mContext, "UserInfo");
        Log.e("pullUserInfo", userInfo);
        // escape for use inside a single-quoted JavaScript string
        String escapedUserInfo = userInfo.replace("\\", "\\\\").replace("'", "\\'");
        // From API 19 evaluateJavascript is used. The leading javascript: in that string is read
        // by JavaScript as a statement label, so the call still runs; older versions load the same
        // text as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("javascript:getUserInfo('%s')", escapedUserInfo), null);
        } else {
            webView.loadUrl(String.format("javascript:getUserInfo('%s')", escapedUserInfo));
        }
    }


    /**
     * Looks up the request code stored under type_sessionId and rebuilds a PendingIntent with the
     * same receiver and code, which is what AlarmManager.cancel matches on; extras do not count.
     * It then drops the key from the stored map. If the key is absent, unboxing the null result
     * throws, and the catch only logs it.
     */
    final void removeAlarm(String sessionId, String type) {
        Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlarm");
        try {
            int request_code = sessionAlaram.get(type + "_" + sessionId);
            if (request_code >= 0) {
                AlarmManager am = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));

                Intent intent = new Intent(this, AlarmReceive.class);
                final PendingIntent sender = PendingIntent.getBroadcast(mContext, request_code, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                am.cancel(sender);
                sessionAlaram.remove(type + "_" + sessionId);
                BudUtil.setStringObjectPref(mContext, "SessionAlarm", sessionAlaram);
            }
        } catch (Exception e) {
            Log.e("ALARM", e.getLocalizedMessage());
        }
    }


    /**
     * Schedules a wake-up broadcast to AlarmReceive a given number of minutes before the session
     * starts. The text sent is the start time, title and room. The request code used is recorded
     * under type_sessionId so that removeAlarm can cancel it later.
     */
    public void createAlarm(SessionInfo_DAO sessionInfo, int time, String type) {
        String msg = "[" + sessionInfo.session.startTime + "] " + sessionInfo.session.title + ", " + sessionInfo.room.roomName;
        AlarmManager am = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));

        Intent intent = new Intent(this, AlarmReceive.class);
        intent.putExtra("msg", msg);
        intent.putExtra("sessionId", sessionInfo.session.id);


        // The request code is also the handle for cancelling this alarm, which is why it is stored
        // in the SessionAlarm map below.
        int request_code = BudUtil.genUniquNumber(mContext, "SessionAlarm");


        // The session date is split at hyphens into year, month and day, and the start time at
        // colons into hour and minute. Each part must parse as an integer, or parseInt throws.
        final String[] date_array = sessionInfo.date.date.split("-");
        final String[] time_array = sessionInfo.session.startTime.split(":");

        Calendar calendar = Calendar.getInstance();
        // The month is reduced by one because Calendar months count from 0, so a month field of 10
        // becomes 9.
        calendar.set(Integer.parseInt(date_array[0]), Integer.parseInt(date_array[1]) - 1, Integer.parseInt(date_array[2]), Integer.parseInt(time_array[0]), Integer.parseInt(time_array[1]), 0);
        // Subtracting minutes rolls across hour and day limits. Example: a start of 09:30 with
        // time 15 gives 09:15 on the same day; a start of 00:05 with time 10 gives 23:55 on the
        // day before.
        calendar.add(Calendar.MINUTE, -time);


        PendingIntent sender = PendingIntent.getBroadcast(this.getApplicationContext(), request_code, intent, 0);
        long firstTime = calendar.getTimeInMillis();
        // RTC_WAKEUP compares against wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, firstTime, sender);


        // Re-reads the stored map, adds this alarm's key and writes the map back, so keys stored
        // earlier stay in place.
        Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlarm");
        sessionAlaram.put(type + "_" + sessionInfo.session.id, request_code);
        BudUtil.setStringObjectPref(mContext, "SessionAlarm", sessionAlaram);

        // A debug-only readable form of the trigger time. Fields are not zero-padded, so 9:05 is
        // logged as 9:5.
        String timeStr = Integer.toString(calendar.get(Calendar.YEAR)) + "-" + Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-" + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + " " + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(calendar.get(Calendar.MINUTE));
        Log.d("ALARM", timeStr);
    }

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 9;
    private static final int REQUEST_CAMERA_PERMISSION = 11;
    /**
     * Number from the last tel: link, kept for dialing after the CALL_PHONE permission is granted.
     */
    String tel;

    @Override
    protected void onStop() {
        super.onStop();
        try {
            this.getIntent().removeExtra("noti");
            this.getIntent().removeExtra("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppService.background = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean mReturn = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isPopUp) {
                isPopUp = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Asks the page to close its popover instead of leaving the page.
                    webView.evaluateJavascript("javascript:closePopover()", null);
                } else {
                    webView.loadUrl("javascript:closePopover()");
                }
            } else {
                if (isLogin) {
                    isLogin = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("javascript:hideLogin()", null);
                    } else {
                        webView.loadUrl("javascript:hideLogin()");
                    }
                } else if (webView.canGoBack()) {
                    if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")))) {
                        if (isCategory) {
                            webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList")));
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // With history but without isCategory, the full agenda is hidden
                                // by the page itself instead of by going back.
                                webView.evaluateJavascript("javascript:hideAgenda()", null);
                            } else {
                                webView.loadUrl("javascript:hideAgenda()");
                            }
                        }
                    } else if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList")))) {
                        if(isCategory) {
                            webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID")));
                            new Handler().postDelayed(() -> webView.clearHistory(), 500L);
                            isCategory = false;
                        }else {
                            webView.goBack();
                        }
                    } else {
                        webView.goBack();
                    }
                } else {
                    if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("javascript:hideAgenda()", null);
                        } else {
                            webView.loadUrl("javascript:hideAgenda()");
                        }
                    } else if (webView.getUrl().startsWith(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/category/")))
                            || webView.getUrl().startsWith(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/")))) {
                        // From an agenda detail or category page with no history, back reloads the
                        // full agenda and sets isCategory, so the next back press reloads the
                        // agenda list.
                        webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agenda/all")));
                        isCategory = true;
                    }  else if (webView.getUrl().equals(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID").concat("/agendaList")))) {
                        // The agenda list with no history returns to the start page and clears the
                        // history once that page has had time to load.
                        webView.loadUrl(BASE_URL.concat(BudUtil.getShareValue(mContext, "USER_ID")));
                        new Handler().postDelayed(() -> webView.clearHistory(), 500L);
                    }  else {
                        // The confirm button closes this screen and resets isFirstGcm, so the next
                        // instance sends the CallGCM request again; cancel only closes the dialog.
                        new AlertDialog.Builder(mContext).setMessage(getString(R.string.msg_finish))
                                .setPositiveButton("확인", (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                    isFirstGcm = true;
                                })
                                .setNegativeButton("취소", (dialog, which) -> dialog.dismiss()).show();
                    }
                }
                mReturn = true;
            }
        } else {
            mReturn = super.onKeyDown(keyCode, event);
        }
        return mReturn;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag that onCreate set for FcmListenerService, and sets the
        // AppService.background flag as onStop does.
        FcmListenerService.GCM = false;
        AppService.background = true;
    }

    @Override
    public void callVerCheck(final String Url) {
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setTitle("알림");
        mBuilder.setMessage("최신 릴리즈된 버전이 아닙니다.\n 다운로드 하시겠습니까 ?");
        mBuilder.setNegativeButton("취소", (dialog, which) -> dialog.dismiss());
        mBuilder.setPositiveButton("확인", (dialog, which) -> {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setData(Uri.parse(Url));
            startActivity(mIntent);
            mBuilder.show();
        });
        if (!isCheck) {
            mBuilder.show();
            isCheck = !isCheck;
        }
    }

    @Override
    public void getGCM(String token) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("saveToken('%s');", token), null);
        } else {
            webView.loadUrl(String.format("javascript:saveToken('%s')", token));
        }
        BudUtil.setShareValue(mContext, "USER_GCM", token);
        BudUtil.getInstance().GcmCall(mContext, token, this, BudUtil.getShareValue(mContext, "USER_ID"), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan result is handled. A session code opens that session's page; any
        // other qrType is treated as a promotion and opens the matching sponsor page.
        if (requestCode == ACT_RESULT_QR && resultCode == Activity.RESULT_OK) {
            if (data.getStringExtra("qrType").equals("session")) {
                String sessionId = data.getStringExtra("sessionId");
                String url = "http://event-app.example/#/event/icola2019c/program/session/" + sessionId;
                LoadURl(url);
            } else {
                String promotionId = data.getStringExtra("promotionId");
                String url = "http://event-app.example/#/event/icola2019c/sponsor?sponsorId=" + promotionId;
                Log.d("BARCODE", url);
                LoadURl(url);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // Set for both outcomes, so onResume does not ask for location again in this
                // instance. The coarse request in checkBT and the fine request in onResume both
                // arrive here.
                isfirst = false;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent mIntent = new Intent(getApplicationContext(), AppService.class);
                    startService(mIntent);
                } else {
                    Toast.makeText(mContext, R.string.permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, Act_QrReader.class);
                    startActivityForResult(intent, ACT_RESULT_QR);
                }
                break;
            case PERMISSION_REQUEST_CALL_PHONE:
                Log.d("Act_Phone", "grantResults:" + Arrays.toString(grantResults));
                // A granted call permission dials the number kept in tel from the link that asked
                // for it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                    } catch (SecurityException se) {
                        Toast.makeText(mContext, R.string.permission_call, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Kept true until the first location permission result, and set back to true by onCreate.
     */
    private boolean isfirst = true;

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationmanager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification with this fixed id when the screen comes to the front.
        notificationmanager.cancel(32324);

        // Tells AppService the app is in the foreground; onStop and onDestroy set it back to
        // background.
        AppService.background = false;
        AppService._showVisit = false;
        // With beacons in use on API 20 and later, location being off sends the user to the
        // location settings. When it is on, the first resume of the instance asks for fine
        // location if it is missing.
        if (BudUtil.useBeacon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(GPS_PROVIDER)) {
                Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(enableLocationIntent);
            } else {
                try {
                    if (isfirst && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {


                        // The fine location request reuses the coarse location code, so its result
                        // is handled by the same case, which starts AppService on a grant.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page so that onCreate can load it again after the activity is
        // recreated.
        outState.putString("url", webView.getUrl());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void isDoneToken(String token) {
        // Builds a cookie of the form device_token=<token>; for example, a token t gives
        // device_token=t;. It is set for BASE_URL so that the web app can read the device token.
        String cookie = String.format("%s=%s;", "device_token", token);
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setCookie(BASE_URL, cookie);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, flush writes the cookie to storage at once, before the server
            // registration below.
            mCookieManager.flush();
        }
        BudUtil.getInstance().GcmCall(mContext, token, this, BudUtil.getShareValue(mContext, "USER_ID"), this);
    }
    public void showAdDialog(){
        // Shows the sponsor ad as a dialog fragment through the platform fragment manager, tagged
        // dialog.
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        DialogAdActivity mDialogAdActivity = DialogAdActivity.newInstance();
        mDialogAdActivity.show(ft, "dialog");
    }
}
