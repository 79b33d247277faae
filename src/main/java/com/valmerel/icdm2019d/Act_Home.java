/*
 * Runs the conference web client inside a WebView and connects it to device features such as QR
 * scanning, calls, mail, PDF viewing, map viewing, memo export and session alarms. Links the page
 * tries to open are checked by the WebViewClient, and on the client host parseCommand turns
 * custom-scheme URLs into native actions. Push data arrives either as launch intent extras or as a
 * broadcast, and is passed to the page as JavaScript navigation once a page has finished loading.
 * createAlarm and removeAlarm share a preference map from "type_sessionId" keys to PendingIntent
 * request codes. When a permission request is needed, the pending action resumes in
 * onRequestPermissionsResult; the tel field carries the number across that gap.
 */
package com.valmerel.icdm2019d;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmerel.icdm2019d.Beacon.AppService;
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
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

public class Act_Home extends AppCompatActivity implements CallVerCheck, CallGCM_IMP {
    private static final String TAG = "Act_Home";
    /**
     * Reset to false in every onCreate; callVerCheck sets it after showing its dialog, so the
     * version prompt appears at most once per activity creation.
     */
    private static Boolean isCheck;
    public static WebView webView;
    private ProgressBar progress;
    private String Url;
    /**
     * Static, so it outlives activity recreation within the process; the registration call in
     * onPageFinished therefore runs on the first finished page only, not once per activity.
     */
    private static Boolean isFirstGcm = true;


    /**
     * Request codes are matched case by case in onRequestPermissionsResult; each one resumes its
     * own pending action there.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CALL_PHONE = 2;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 9;
    private static final int REQUEST_CAMERA_PERMISSION = 11;
    /**
     * Shares the value 1 with the storage request code, but the two arrive in different callbacks
     * (onActivityResult and onRequestPermissionsResult), so they cannot be confused.
     */
    private static final int ACT_RESULT_QR = 1;
    /**
     * Set by the page through the callback popup command and read by onKeyDown, so the back key
     * can close a page popup before navigating.
     */
    private boolean showPopUp = false;

    public Context mContext;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);
        mContext = this;
        isCheck = false;
        assert getSupportActionBar() != null;
        getSupportActionBar().hide();

        // The WebView is held in a static field; getGCM and pushNotificationAction reach the page
        // through it.
        webView = findViewById(R.id.wb_home);
        progress = findViewById(R.id.progress);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        //WEB 하드웨어 가속
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layers from KitKat up; older releases fall back to a software layer.
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The start page path ends with the stored USER_ID, so each user opens their own client
        // page.
        Url = "http://client.conference.example/".concat(BudUtil.getShareValue(mContext, "USER_ID"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Remote debugging of page contents is switched on only when the app's manifest marks
            // it debuggable.
            WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        //FCM Token을 가져오는지 체크함
        String token = BudUtil.getShareValue(mContext, "USER_GCM");
        // Sets the device token cookie before the first page load so that the first request
        // already carries it.
        isDoneToken(token);

        // A fresh start loads the user's page; after recreation the URL saved in
        // onSaveInstanceState is reloaded instead.
        if (savedInstanceState == null) {
            LoadURl(Url);
        } else {
            LoadURl(savedInstanceState.getString("url"));
        }

        //광고페이지 보여줄 것 인지 체크
        if (BudUtil.sponsorPopup) {
            showAdDialog();
        }
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        createReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The activity is already running, so the new intent is handled straight away instead of
        // waiting for onPageFinished.
        super.onNewIntent(intent);
        Log.e("Act_Home", "onNewIntent");
        pushNotificationAction(intent);
    }

    /**
     * Turns push extras into a page navigation call: ptype "notice" routes to noticeDetail and any
     * other non-null ptype routes to vote.voting; a null ptype does nothing. For example, ptype
     * "notice" with vid "42" gives javascript:CFNavPush('noticeDetail', "42");
     */
    final void pushNotificationAction(Intent intent) {
        String ptype = intent.getStringExtra("ptype");
        String vid = intent.getStringExtra("vid");
        Log.e("FCM", ptype + "/" + vid);

        if (ptype != null) {
            final String command;
            if (ptype.equals("notice")) {
                // vid passes through jsString so it lands in the script as a quoted JavaScript
                // string literal; a null vid becomes the string "null".
                command = String.format("javascript:CFNavPush('%s', %s);", "noticeDetail", jsString(vid));
            } else {
                command = String.format("javascript:CFNavPush('%s', %s);", "vote.voting", jsString(vid));
            }

            Log.e("FCM", command);
            // evaluateJavascript exists from KitKat up; older releases run the same script by
            // loading it as a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(command, null);
            } else {
                webView.loadUrl(command);
            }

            // The extras are removed from the activity's own launch intent, so later page loads do
            // not replay the same navigation in onPageFinished. When called from onNewIntent, the
            // extras of the passed intent itself stay in place.
            getIntent().removeExtra("ptype");
            getIntent().removeExtra("vid");
        }
    }

    private BroadcastReceiver mMessageReceiver;

    private void createReceiver() {
        // Shows a non-cancelable dialog with the pushed message; View forwards the broadcast
        // intent to pushNotificationAction, and Cancel closes the dialog without navigating.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Only ptype "notice" gives the Notice title; any other value, including a missing
                // one, is shown as Vote.
                String title = "notice".equals(intent.getStringExtra("ptype")) ? "Notice" : "Vote";
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(title)
                        .setMessage(intent.getStringExtra("message"))
                        .setCancelable(false)
                        .setPositiveButton("View", (dialog, id) -> Act_Home.this.pushNotificationAction(intent))
                        .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        };
        // The broadcast action is the package name joined to the simple class name, for example
        // com.valmerel.icdm2019d.Act_Home; senders must use exactly this action.
        String name = getPackageName() + "." + this.getClass().getSimpleName();
        registerReceiver(mMessageReceiver, new IntentFilter(name));
    }

    /**
     * Starts the load, then installs a fresh WebViewClient and WebChromeClient on every call,
     * replacing the clients installed by any earlier call.
     */
    public void LoadURl(String Url) {
        webView.loadUrl(Url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Commands are honoured only while the current page is on the client host;
                // otherwise the URL gets default WebView handling.
                if (fromClientPage(view) && parseCommand(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (fromClientPage(view) && parseCommand(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);

                //GCM받아오기
                if (isFirstGcm) {
                    isFirstGcm = false;
                    CallGCM mCallGCM = new CallGCM();
                    mCallGCM.GcmCall(mContext, Act_Home.this, Act_Home.this);
                }

                // The stored token is handed to the page on every finished page, so each newly
                // loaded page receives it again through saveToken.
                String token = BudUtil.getShareValue(mContext, "USER_GCM");
                if (token != null && token.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(String.format("saveToken(%s);", jsString(token)), null);
                    } else {
                        webView.loadUrl(String.format("javascript:saveToken(%s)", jsString(token)));
                    }
                }

                Log.e("FCM", "onPageFinished");
                // Replays a notification that launched the activity; pushNotificationAction clears
                // the extras afterwards, so this fires once per launch.
                pushNotificationAction(getIntent());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("FCM", "onPageStarted");
                progress.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Drives the progress bar with the 0 to 100 load progress; onPageFinished hides it
                // again.
                progress.setProgress(newProgress);
            }

            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Holds a full "tel:" URI while a CALL_PHONE permission request is pending, so
     * onRequestPermissionsResult can place the call once permission is granted.
     */
    private String tel;

    // Commands are taken only from the event's own pages
    private static boolean fromClientPage(WebView view) {
        // String.valueOf turns a null URL (no page loaded yet) into "null", which fails the prefix
        // test instead of throwing.
        return String.valueOf(view.getUrl()).startsWith("http://client.conference.example/");
    }

    /**
     * Returns true when the URL was handled here, which stops the WebView from loading it; false
     * leaves it to the WebView.
     */
    private boolean parseCommand(String url) {
        boolean ret = false;
        if (url.startsWith("cfm:") || url.startsWith("unsafe:")) {
            url = url.replace("cfm://", "").replace("unsafe:", "");
            String[] parts = url.split("\\?");
            String command = parts[0];
            // Only the text between the first and second "?" is parsed as the query; with no "?"
            // the map comes back empty.
            Map<String, String> params = parseQueryString(parts.length > 1 ? parts[1] : "");
            if (command.equals("open")) {
                // QR scanning needs the camera; without it a request is made, and the
                // REQUEST_CAMERA_PERMISSION case starts the scanner once permission is granted.
                if (params.get("type").equals("qr")) {
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    } else {
                        Intent i = new Intent(Act_Home.this, Act_QrReader.class);
                        startActivityForResult(i, ACT_RESULT_QR);
                    }
                } else if (params.get("type").equals("link")) {
                    String extUrl = null;
                    try {
                        extUrl = URLDecoder.decode(params.get("url"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                    // Tries one particular browser package first; if it is not installed,
                    // ActivityNotFoundException leads to a retry with no package so any matching
                    // app can open the link.
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(intent.setPackage(null));
                    }
                } else if (params.get("type").equals("pdf")) {
                    // A url parameter is decoded and used as is; without one, the storage path is
                    // built from the user and id parameters.
                    String resourceUrl = "";
                    if (params.get("url") != null) {
                        resourceUrl = params.get("url");
                        try {
                            resourceUrl = URLDecoder.decode(resourceUrl, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        resourceUrl = "https://s3.ap-northeast-2.amazonaws.com/conference-files/" + params.get("user") + "/resource/" + params.get("id");
                    }

                    if (resourceUrl != null && resourceUrl.length() > 0) {
                        // The viewer activity receives the final address in the resourceUrl extra.
                        Intent pdfIntent = new Intent(mContext, Act_PdfView.class).putExtra("resourceUrl", resourceUrl);
                        startActivity(pdfIntent);
                    }
                } else if (params.get("type").equals("mail")) {
                    Intent ei = new Intent(Intent.ACTION_SEND);
                    ei.setType("message/rfc822");
                    ei.putExtra(Intent.EXTRA_EMAIL, new String[]{params.get("mail")});
                    // The chooser lets the user pick a mail app; the mail parameter is the only
                    // recipient.
                    startActivity(Intent.createChooser(ei, "Sending EMail"));
                } else if (params.get("type").equals("tel")) {
                    // Stored before the permission logic so a later permission grant can still
                    // dial this value.
                    tel = params.get("tel");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                                startActivity(intent);
                            } catch (SecurityException e) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                            }
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                        }
                    } else {
                        // Below Marshmallow permissions are granted at install, so the call is
                        // placed directly.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                        startActivity(intent);
                    }
                }
            } else if (command.equals("share")) {
                if (params.get("type").equals("email") && params.get("attach").equals("memo")) {
                    // The page's getMemo() result arrives as a JSON string. An array of objects
                    // becomes a sheet whose row 0 holds the first object's keys and whose rows
                    // 1..n hold each object's values in that object's own key order. For example,
                    // [{"a":"x","b":"y"},{"a":"z","b":"w"}] gives rows a,b then x,y then z,w.
                    webView.evaluateJavascript("getMemo();", json -> {
                        // A null or empty result, or an empty array, produces no file and no
                        // share.
                        if (json != null) {
                            int length = json.length();
                            try {
                                if (length > 0) {
                                    JSONArray dataList = new JSONArray(json);
                                    if (dataList.length() > 0) {
                                        Workbook wb = new HSSFWorkbook();
                                        Cell cell = null;
                                        Sheet sheet = null;
                                        JSONObject jsonObject = null;
                                        Iterator<String> keys;
                                        String key = "";
                                        int index = 0;
                                        sheet = wb.createSheet();
                                        Row row = sheet.createRow(0);
                                        JSONObject data = (JSONObject) dataList.get(0);
                                        keys = data.keys();
                                        while (keys.hasNext()) {
                                            cell = row.createCell(index);
                                            key = keys.next();
                                            cell.setCellValue(key);
                                            index++;
                                        }

                                        for (int i = 0; i < dataList.length(); i++) {
                                            jsonObject = (JSONObject) dataList.get(i);
                                            row = sheet.createRow(i + 1);
                                            index = 0;
                                            keys = jsonObject.keys();
                                            while (keys.hasNext()) {
                                                cell = row.createCell(index);
                                                key = keys.next();
                                                cell.setCellValue(jsonObject.getString(key));
                                                index++;
                                            }
                                        }

                                        // Written as memo.xls in the public Downloads folder, so
                                        // each export replaces the previous one.
                                        File xlsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memo.xls");
                                        xlsFile.deleteOnExit();
                                        try {
                                            FileOutputStream os = new FileOutputStream(xlsFile);
                                            wb.write(os);
                                            os.close();
                                            Intent intent = new Intent(Intent.ACTION_SEND);
                                            intent.setType("message/rfc822");
                                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                                            intent.putExtra(Intent.EXTRA_SUBJECT, "메모 전송");
                                            intent.putExtra(Intent.EXTRA_TEXT, "메모를 전송합니다.");
                                            // Before Nougat a file URI can be shared directly;
                                            // from Nougat on, file URIs passed to other apps are
                                            // rejected, so a content URI from the FileProvider
                                            // with authority package name plus ".fileprovider" is
                                            // used.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xlsFile));
                                            } else {
                                                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", xlsFile);
                                                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                            }
                                            startActivity(Intent.createChooser(intent, "메모를 보낼 앱을 선택하세요."));
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }  catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (command.equals("callback")){
                // Adding a bookmark fetches the session, then offers four choices; indices 0, 1
                // and 2 map to 5, 10 and 15 minutes, and index 3 leaves time at -1 so no alarm is
                // set.
                if (params.get("type").equals("bookmark")) {
                    if (params.get("status").equals("add")) {
                        String sessionId = params.get("id");
                        RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint("http://api.conference.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
                        Imp_API mApi = mAdapter.create(Imp_API.class);
                        mApi.getSessionInfo("icdm2019d", sessionId,
                                new Callback<SessionInfo_DAO>() {
                                    @Override
                                    public void success(SessionInfo_DAO sessionInfo, Response response) {
                                        final CharSequence[] info = {"5분전", "10분전", "15분전", "알람 설정하지 않음"};
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
                                        builder.setTitle("알람을 설정하시겠습니까?");
                                        builder.setItems(info, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                int time = -1;
                                                switch (which) {
                                                    case 0:
                                                        time = 5;
                                                        break;

                                                    case 1:
                                                        time = 10;
                                                        break;

                                                    case 2:
                                                        time = 15;
                                                        break;

                                                    default:
                                                        break;
                                                }
                                                if (time > 0) {
                                                    // Alarms from bookmarks use type "my", which keeps
                                                    // their keys apart from the member1 and member2
                                                    // alarms set at login.
                                                    createAlarm(sessionInfo, time, "my");
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        try {
                                            // If the activity's window is gone by the time the
                                            // reply arrives, showing the dialog throws
                                            // BadTokenException, which is caught here.
                                            new android.support.v7.app.AlertDialog.Builder(mContext).setMessage(error.getMessage()).setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
                                        } catch (WindowManager.BadTokenException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } else if (params.get("status").equals("del")) {
                        String sessionId = params.get("id");
                        // Removing a bookmark cancels only the "my" alarm for that session.
                        removeAlarm(sessionId, "my");
                    }
                } else if (params.get("type").equals("login")) {
                    // For each of the member's sessions, two alarms are set: 5 minutes ahead under
                    // member1 and 60 minutes ahead under member2. Each one is removed first, so
                    // repeated logins replace the stored request code instead of adding a second
                    // alarm with a new code.
                    String memberId = params.get("id");
                    RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint("http://api.conference.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();
                    Imp_API mApi = mAdapter.create(Imp_API.class);
                    mApi.getSessionInfoBymemberId("icdm2019d", memberId,
                            new Callback<ArrayList<SessionInfo_DAO>>() {
                                @Override
                                public void success(ArrayList<SessionInfo_DAO> result, Response response) {
                                    if (result.size() > 0) {
                                        for (SessionInfo_DAO sessionInfo : result) {
                                            Log.d("ALARM", sessionInfo.toString());
                                            removeAlarm(sessionInfo.session.id, "member1");
                                            createAlarm(sessionInfo, 5, "member1");
                                            removeAlarm(sessionInfo.session.id, "member2");
                                            createAlarm(sessionInfo, 60, "member2");
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e("ALARM", error.toString());
                                }
                            });
                } else if (params.get("type").equals("popup")) {
                    // Tracks whether the page has a popup open; any other status leaves the flag
                    // unchanged.
                    if (params.get("status").equals("close")) {
                        showPopUp = false;
                    } else if (params.get("status").equals("show")) {
                        showPopUp = true;
                    }
                } else if (params.get("type").equals("keyboard")) {
                }
            }

            // Every cfm or unsafe URL counts as handled, including unknown commands, so the
            // WebView never tries to load these schemes.
            ret = true;
        } else if (url.startsWith("https://maps.google.com/")) {
            // Map links open in Act_MapView instead of the WebView; SINGLE_TOP reuses that
            // activity if it is already on top of the stack.
            Intent intent = new Intent(getApplicationContext(), Act_MapView.class).putExtra("map", url).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            ret = true;
        } else if (url.startsWith("https://www.google.com/mps")) {
            // Consumed without any action, so the WebView does not load these addresses.
            ret = true;
        } else if (url.toLowerCase().startsWith("tel:")) {
            // Rebuilds a clean URI, for example "tel: 123 " becomes "tel:123", and stores it in
            // tel for the permission path.
            String phoneNumber = url.replace("tel:", "").trim();
            tel = "tel:" + phoneNumber;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                        startActivity(intent);
                    } catch (SecurityException e) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                    }
                } else {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                startActivity(intent);
            }
            ret = true;
        } else if (url.toLowerCase().startsWith("mailto:")) {
            // Everything after "mailto:" is used as one recipient address.
            String email = url.replace("mailto:", "").trim();
            Intent ei = new Intent(Intent.ACTION_SEND);
            ei.setType("message/rfc822");
            ei.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            startActivity(Intent.createChooser(ei, "Sending EMail"));
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true only when storage permission is already granted; otherwise it starts a request
     * and returns false, and the result is reported in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        boolean granted = false;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            granted = true;
        }
        return granted;
    }


    /**
     * Rebuilds a PendingIntent with the same target and request code as createAlarm, so
     * AlarmManager.cancel matches the scheduled one; extras play no part in that match. A missing
     * key makes the Integer unboxing throw, which the catch logs, so removing an absent alarm
     * changes nothing.
     */
    private void removeAlarm(String sessionId, String type) {
        Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlarm");

        try {
            int requestCode = sessionAlaram.get(type + "_" + sessionId);
            if (requestCode >= 0) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(this, AlarmReceive.class);
                PendingIntent sender = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                am.cancel(sender);
                sessionAlaram.remove(type + "_" + sessionId);
                // Removing the key and saving the map keeps the stored codes in step with the
                // alarms that are still scheduled.
                BudUtil.setStringObjectPref(mContext, "SessionAlarm", sessionAlaram);
            }
        } catch (Exception e) {
            Log.e("ALARM", String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Schedules one wake-up broadcast time minutes before the session starts. The date is split on
     * "-" into year, month and day, and startTime on ":" into hour and minute. For example,
     * startTime "09:30" with time 15 gives 09:15 on the session day.
     */
    public void createAlarm(SessionInfo_DAO sessionInfo, int time, String type) {
        String msg = "[" + sessionInfo.session.startTime + "] " + sessionInfo.session.title + ", " + sessionInfo.room.roomName;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceive.class);
        intent.putExtra("msg", msg);
        intent.putExtra("sessionId", sessionInfo.session.id);
        // The request code is drawn before the time check, so a code is consumed even when the
        // alarm turns out to be in the past.
        int requestCode = BudUtil.genUniquNumber(mContext, "SessionAlarm");
        String[] dates = sessionInfo.date.date.split("-");
        String[] times = sessionInfo.session.startTime.split(":");
        Calendar calendar = Calendar.getInstance();

        // Calendar months are zero-based, hence the minus 1. Seconds and milliseconds keep their
        // values from the current time.
        calendar.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1,
                Integer.parseInt(dates[2]), Integer.parseInt(times[0]), Integer.parseInt(times[1]));
        // Subtraction rolls across boundaries: 00:05 minus 15 minutes becomes 23:50 on the
        // previous day.
        calendar.add(Calendar.MINUTE, (-time));

        Date now = new Date();
        // Alarms whose time has already passed are neither scheduled nor recorded, so removeAlarm
        // later finds no key for them.
        if (now.before(calendar.getTime())) {
            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, 0);
            long alarmTime = calendar.getTimeInMillis();
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

            //SharedPreference에 저장하기
            Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlarm");
            // The key has the form type_sessionId, for example "my_123"; a second put for the same
            // key overwrites the earlier code, which is why the login path removes the old alarm
            // first.
            sessionAlaram.put(type + "_" + sessionInfo.session.id, requestCode);
            BudUtil.setStringObjectPref(mContext, "SessionAlarm", sessionAlaram);
            // Log-only text with unpadded fields, so 9:05 is written as 9:5.
            String dateTime = Integer.toString(calendar.get(Calendar.YEAR)) + "-"
                    + Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-"
                    + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + " "
                    + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                    + Integer.toString(calendar.get(Calendar.MINUTE));
            Log.d("ALARM", dateTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app as backgrounded as soon as the activity leaves the foreground; onResume
        // clears the flag.
        FcmListenerService.isBackground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Drops notification extras so they are not acted on again when the activity returns.
            getIntent().removeExtra("noti");
            getIntent().removeExtra("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        FcmListenerService.isBackground = true;
        AppService.background = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With a page popup open, the back key asks the page to close it; otherwise it steps
            // back in WebView history, and on the first page it asks before finishing.
            if (showPopUp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:popupClose()", null);
                } else {
                    webView.loadUrl("javascript:popupClose()");
                }
                showPopUp = false;
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    new AlertDialog.Builder(mContext)
                            .setMessage(getString(R.string.msg_finish))
                            .setPositiveButton("확인", (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .setNegativeButton("취소", (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
                }
                ret = true;
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FcmListenerService.isBackground = true;
        AppService.background = true;
        // Pairs with the registerReceiver call in createReceiver.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void callVerCheck(final String url) {
        // Offers to open the download URL for a newer release; the isCheck flag below limits the
        // prompt to one showing per activity creation.
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(mContext);
        mBuilder.setTitle("알림");
        mBuilder.setMessage("최신 릴리즈된 버전이 아닙니다.\n 다운로드 하시겠습니까 ?");
        mBuilder.setNegativeButton("취소", (dialog, which) -> dialog.dismiss());
        mBuilder.setPositiveButton("확인", (dialog, which) -> {
            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            mIntent.setData(Uri.parse(url));
            startActivity(mIntent);
            mBuilder.show();
        });

        if (!isCheck) {
            mBuilder.show();
            isCheck = true;
        }
    }

    @Override
    public void getGCM(String gcm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(String.format("saveToken(%s);", jsString(gcm)), null);
        } else {
            webView.loadUrl(String.format("javascript:saveToken(%s)", jsString(gcm)));
        }
        BudUtil.setShareValue(mContext, "USER_GCM", gcm);
        BudUtil.getInstance().GcmCall(mContext, gcm, Act_Home.this, BudUtil.getShareValue(mContext, "USER_ID"), Act_Home.this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; qrType "session" opens that session's page, and any
        // other type is treated as a promotion and opens the sponsor page.
        if (requestCode == ACT_RESULT_QR && resultCode == RESULT_OK) {
            //세션 선택 시
            if (data.getStringExtra("qrType").equals("session")) {
                String sessionId = data.getStringExtra("sessionId");
                String url = "http://client.conference.example/icdm2019d/program/session/" + sessionId;
                LoadURl(url);

            } else {
                //Promotion선택 시
                String promotionId = data.getStringExtra("promotionId");
                String url = "http://client.conference.example/icdm2019d/sponsor?sponsorId=" + promotionId;
                Log.d("BARCODE", url);
                LoadURl(url);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial and shows the toast.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

            case PERMISSION_REQUEST_CALL_PHONE:
                Log.d("Act_Phone", "grantResults:" + Arrays.toString(grantResults));
                // Places the call that was waiting, using the URI kept in tel.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
                        startActivity(intent);
                    } catch (SecurityException e) {
                        Toast.makeText(mContext, R.string.permission_call, Toast.LENGTH_LONG).show();
                    }
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With location granted, the beacon service starts; a denial only shows a
                    // toast.
                    Intent intent = new Intent(getApplicationContext(), AppService.class);
                    startService(intent);
                } else {
                    Toast.makeText(mContext, R.string.permission_location, Toast.LENGTH_LONG).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

            case REQUEST_CAMERA_PERMISSION :
                // Resumes the QR scan that parseCommand could not start without the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Act_Home.this, Act_QrReader.class);
                    startActivityForResult(i, ACT_RESULT_QR);
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the foreground: clears the flags that onPause, onStop and onDestroy set, and
        // resets _showVisit.
        AppService.background = false;
        AppService._showVisit = false;
        FcmListenerService.isBackground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page so onCreate can reload it after recreation.
        outState.putString("url", webView.getUrl());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Puts the token into a device_token cookie on the client host; a null token becomes the text
     * "null" through %s. From Lollipop on, flush writes the cookie to storage, and then the token
     * is registered along with USER_ID.
     */
    private void isDoneToken(String gcm) {
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setCookie("http://client.conference.example/", String.format("%s=%s;", "device_token", gcm));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCookieManager.flush();
        }

        BudUtil.getInstance().GcmCall(mContext, gcm, Act_Home.this, BudUtil.getShareValue(mContext, "USER_ID"), Act_Home.this);
    }

    //광고페이지 보여줄 것인지
    public void showAdDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogAdActivity dialogFragment = DialogAdActivity.newInstance();
        dialogFragment.show(ft, "dialog");
    }

    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

   /**
    * Splits on "&" and then at the first "=", URL-decoding both sides and keeping insertion order;
    * a repeated key keeps its last value. For example, "type=pdf&id=7" gives {type=pdf, id=7}. A
    * pair with no "=" makes substring throw, so it is logged and skipped, and an empty query
    * yields an empty map.
    */
   private Map<String, String> parseQueryString(String query) {
        Map<String, String> retMap = new LinkedHashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            try {
                retMap.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (Exception e) {
                Log.e("PARSE", e.getLocalizedMessage());
            }
        }
        return retMap;
    }
}
