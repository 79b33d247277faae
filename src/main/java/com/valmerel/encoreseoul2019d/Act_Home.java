/*
 * Hosts the event web app in one WebView and acts as its native side: pages call four JavaScript
 * bridge objects, and page navigations with custom schemes are caught by parseCommand. Those
 * commands open the QR scanner, PDF viewer, maps, mail, phone, memo export and session reminder
 * alarms. LoadURl installs the WebView clients, and each finished page load pushes the stored push
 * token into the page and replays any pending notification held in the launch intent. Push
 * notifications arrive through onNewIntent or through a broadcast receiver registered in onCreate
 * and removed in onDestroy, and both end in pushNotificationAction. Reminders are AlarmManager
 * broadcasts to AlarmReceive whose request codes are kept in a preference map keyed by type and
 * session id, so removeAlarm can cancel what createAlarm scheduled.
 */
package com.valmerel.encoreseoul2019d;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valmerel.icdm2019d.Act_MapView;
import com.valmerel.icdm2019d.Act_PdfView;
import com.valmerel.icdm2019d.Act_QrReader;
import com.valmerel.icdm2019d.Beacon.AppService;
import com.valmerel.icdm2019d.DialogAdActivity;
import com.valmerel.icdm2019d.GCM.CallGCM;
import com.valmerel.icdm2019d.GCM.CallGCM_IMP;
import com.valmerel.icdm2019d.GCM.CallVerCheck;
import com.valmerel.icdm2019d.GCM.SessionInfo_DAO;
import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.encoreseoul2019d.util.BudUtil;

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

/**
 * Implements CallVerCheck to receive the update prompt URL and CallGCM_IMP to receive the push
 * token; this activity passes itself as both listeners to CallGCM and BudUtil.GcmCall.
 */
public class Act_Home extends AppCompatActivity implements CallVerCheck, CallGCM_IMP
{
   // 프로그래스때 필요한 요소
    private ProgressBar                 progress;

    // 웹뷰 관련 요소
    public static WebView               webView;
    /**
     * Start page: the client base address followed by the stored USER_ID, built in onCreate.
     */
    private String                      Url;
    /**
     * Set to this activity in onCreate; dialogs, preferences and AlarmSetupCallback use it as
     * their Context.
     */
    public Context                      mContext;
    /**
     * Static guard for callVerCheck, reset to false in onCreate, so the update prompt opens at
     * most once per creation.
     */
    private static Boolean isCheck;
    /**
     * Static, so the CallGCM registration in onPageFinished runs only after the first page load in
     * the process, not after every load or every new activity instance.
     */
    private static Boolean isFirstGcm   = true;
    private boolean                     showPopUp = false;

    // 일정 화면에서 웹 뒤로가기 처리 상태
    private boolean                     getGoBackFream = false;

    /**
     * Number for the pending call in tel: URI form, kept so onRequestPermissionsResult can dial it
     * after the CALL_PHONE prompt returns.
     */
    private String tel;

    /**
     * The activity receves results from the QR Reader once the camera activity is destoryed
     **/
    private static final int ACT_RESULT_QR = 1;

    /**
     * Listens for the in-app push broadcast; created in createReceiver and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mMessageReceiver;

    /**
     * Request codes matched in onRequestPermissionsResult; the value 1 is also used by
     * ACT_RESULT_QR without conflict, because activity results arrive through onActivityResult
     * instead.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_REQUEST_CALL_PHONE = 2;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 9;
    private static final int REQUEST_CAMERA_PERMISSION = 11;

    private final static String TAG="Act_Home";

    /**
     * Sets up the WebView, sets the token cookie, and loads either the start page or the URL saved
     * by onSaveInstanceState; the sponsor dialog and push receiver are set up last.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_home);

        mContext = this;

        // Reset per creation so a new activity instance can show the update prompt again.
        isCheck = false;

        assert getSupportActionBar() != null;
        getSupportActionBar().hide();

        webView = findViewById(R.id.wb_home);
        progress = findViewById(R.id.progress);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        // Hardware layers from KitKat on, software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets pages loaded from file URLs reach other origins; this setting exists only from
            // Jelly Bean.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Each bridge object becomes a global in the page: window.android, android_back,
        // android_home and android_info; only methods marked @JavascriptInterface are callable
        // from script.
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.addJavascriptInterface(new AndroidBack(), "android_back");
        webView.addJavascriptInterface(new AndroidHome(), "android_home");
        webView.addJavascriptInterface(new AndroidGetUserInfo(), "android_info");

        // 웹뷰 캐시 사용 종료
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Url = "http://client.example/".concat(BudUtil.getShareValue(mContext , "USER_ID"));

        // 5.0 이상 기기면 웹 콘텐츠 디버깅 권한 허용해주기
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, HTTP subresources on HTTPS pages are blocked, and remote WebView
            // debugging follows the FLAG_DEBUGGABLE bit of the app.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        // 4.4 이상 기기면서 실행 중인 환경이 디버깅 무드일 때
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            // 웹뷰 디버그 하도록 지시
            WebView.setWebContentsDebuggingEnabled(true);
        }

        String token = BudUtil.getShareValue(mContext , "USER_GCM");

        // The cookie is set before the first load so the start page request already carries
        // device_token.
        isDoneToken(token);

        // A restored activity reopens the page it was showing rather than the start page.
        if(savedInstanceState == null) {
            // 앱 최초실행 상태일때.
            LoadURl(Url);
        }else{
            LoadURl(savedInstanceState.getString("url"));
        }

        // BudUtil.sponsorPopup decides whether the sponsor dialog opens over the start page.
        if(BudUtil.sponsorPopup)
            showAdDialog();
        createReceiver();
    }


    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.e(TAG,"onNewIntent");
        // Runs when the activity is already open and a notification is tapped; the new intent is
        // handled directly, since getIntent() still returns the earlier one.
        pushNotificationAction(intent);
    }

    /**
     * Turns a push payload into a page navigation by running CFNavPush in the WebView. Example:
     * ptype "notice" with vid "42" runs javascript:CFNavPush('noticeDetail', '42'); any other
     * non-null ptype targets vote.voting. Without ptype nothing happens, which is the case for
     * plain launches.
     */
    final void pushNotificationAction(Intent intent) {
        String ptype = intent.getStringExtra("ptype");
        String vid = intent.getStringExtra("vid");

        Log.e("FCM", ptype + "/" + vid);

        if (ptype != null) {
            String command;
            if (ptype.equals("notice")) {
                // 공지
                command = String.format("javascript:CFNavPush('%s', '%s');", "noticeDetail", escapeJsString(vid));
            } else {
                // 투표
                command = String.format("javascript:CFNavPush('%s', '%s');", "vote.voting", escapeJsString(vid));
            }

            Log.e("FCM", command);
            // evaluateJavascript exists from KitKat; older WebViews run the javascript: URL
            // through loadUrl instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(command, null);
            } else {
                webView.loadUrl(command);
            }

            // 한번 처리한 인텐트는 삭제한다.
            getIntent().removeExtra("ptype");
            // Clearing the extras on the launch intent matters because onPageFinished replays
            // getIntent() after every load; without it each later page load would navigate to the
            // same item again.
            getIntent().removeExtra("vid");
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Registers a receiver for the action made of the package name plus ".Act_Home". Each
     * broadcast shows a non-cancelable dialog titled Notice or Vote with the message extra; View
     * passes the broadcast intent to pushNotificationAction, and Cancel only closes the dialog.
     */
    private void createReceiver() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);

                alertDialogBuilder.setTitle("notice".equals(intent.getStringExtra("ptype")) ? "Notice" : "Vote")
                        .setMessage(intent.getStringExtra("message"))
                        .setCancelable(false)
                        .setPositiveButton("View",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                pushNotificationAction(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.cancel();
                            }
                        });

                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        };

        // getSimpleName() gives "Act_Home", so senders must use exactly this action string.
        String name = getPackageName() + "." + this.getClass().getSimpleName(); //class name

        this.registerReceiver(mMessageReceiver, new IntentFilter(name));
    }

    // 실제 웹뷰에 URl 로드 시켜주는 곳
    public void LoadURl(String Url) {

        // Starts the load, then installs a new WebViewClient and WebChromeClient; each call
        // replaces the previous clients, so all loads share the most recently installed handlers.
        webView.loadUrl(Url);

        webView.setWebViewClient(new WebViewClient() {
            // Two overloads because newer WebViews call the WebResourceRequest one and older ones
            // call the String one. Both treat a URL as a command only when the current page is a
            // client or event page and parseCommand consumed it; returning true cancels the
            // navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (fromClientPage(view) && parseCommand(url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (fromClientPage(view) && parseCommand(url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // 프로그래스바 디스미스
                progress.setVisibility(View.GONE);

                // isFirstGcm is static, so token registration through CallGCM starts once per
                // process, after the first page finishes.
                if (isFirstGcm) {
                    isFirstGcm = false;
                    new CallGCM().GcmCall(mContext, Act_Home.this, Act_Home.this);
                }


                String token = BudUtil.getShareValue(mContext, "USER_GCM");

                // A stored token is handed to the page's saveToken on every finished load, so
                // pages loaded later also receive it.
                if (token != null && token.length() > 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(String.format("saveToken('%s');", token), null);
                    } else {
                        webView.loadUrl(String.format("javascript:saveToken('%s')", token));
                    }
                }

                Log.e("FCM", "onPageFinished");
                // Replays a pending notification from the launch intent now that the page can run
                // CFNavPush; pushNotificationAction removes the extras so it fires only once.
                pushNotificationAction(getIntent());
            }

            // 온 스타트 때 프로브래스 오픈
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.e("FCM", "onPageStarted");

                progress.setVisibility(View.VISIBLE);
            }
        });

        // 페이지 로딩 진행률을 프로그래스바에 반영
        webView.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }

            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage)
            {
                return super.onConsoleMessage(consoleMessage);
            }

        });

    }

    // 행사 페이지에서 온 명령만 처리한다.
    private static boolean fromClientPage(WebView view) {
        // String.valueOf turns a null current URL into "null", which matches neither prefix, so no
        // command is handled before a page is shown.
        String page = String.valueOf(view.getUrl());
        return page.startsWith("http://client.example/") || page.startsWith("http://event.example/");
    }

    private boolean parseCommand(String url)
    {
        if (url.startsWith("cfm:") || url.startsWith("unsafe:")) {
            String[] params = url.replace("cfm://", "").replace("unsafe:", "").split("\\?");

            String command = params[0];
            // A command without '?' parses an empty query string.
            Map<String,String> query = parseQueryString(params.length > 1 ? params[1] : "");

            if (command.equals("open")) {
                if (query.get("type").equals("qr")) {
                    // With CAMERA granted the scanner starts at once; otherwise the
                    // REQUEST_CAMERA_PERMISSION case in onRequestPermissionsResult starts it after
                    // a grant.
                    if( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ){
                        this.startActivityForResult(new Intent(Act_Home.this, Act_QrReader.class), ACT_RESULT_QR);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION);
                    }
                }
                else if (query.get("type").equals("link")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query.get("url")));
                    // Chrome is tried first; when it is not installed, the package is cleared so
                    // any browser can handle the link.
                    browserIntent.setPackage("com.android.chrome");
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(browserIntent.setPackage(null));
                    }
                }
                else if (query.get("type").equals("pdf")) {
                    String resourceUrl;

                    // A given url parameter is decoded once more, on top of parseQueryString's own
                    // decoding; without one, the file path is built from the user and id
                    // parameters.
                    if (query.get("url") != null) {
                        resourceUrl = query.get("url");
                        try {
                            resourceUrl = URLDecoder.decode(resourceUrl, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        resourceUrl = "https://s3.ap-northeast-2.amazonaws.com/example-bucket/" + query.get("user") + "/resource/" + query.get("id");
                    }
                    if (resourceUrl != null && resourceUrl.length() > 0) {
                        Intent pdfIntent = new Intent(mContext, Act_PdfView.class).putExtra("resourceUrl", resourceUrl);
                        startActivity(pdfIntent);
                    }
                }
                else if (query.get("type").equals("mail")) {
                    // Opens a chooser of mail apps with the mail parameter as recipient; the
                    // message/rfc822 type narrows the choice to apps that take email.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("message/rfc822");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { query.get("mail") });
                    startActivity( Intent.createChooser(sendIntent, "Sending EMail") );
                }

                // 핸드폰
                else if (query.get("type").equals("tel")) {
                    // The tel parameter is used as a full tel: URI and kept in the field so
                    // onRequestPermissionsResult can dial it after the permission prompt.
                    tel = query.get("tel");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            try {
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                            } catch (SecurityException e) {
                                requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                            }
                        } else {
                            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                        }
                    } else {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                    }
                }
            }
            else if (command.equals("share")) {
                // Memo export: the page's getMemo() result becomes an .xls file in Downloads,
                // which is offered to a chooser for sending.
                if (query.get("type").equals("email") && query.get("attach").equals("memo")) {
                    // 웹의 메모를 엑셀 파일로 만들어 메일로 전송
                    webView.evaluateJavascript("getMemo();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The callback receives the JSON encoding of getMemo()'s return value,
                            // so an array arrives as JSON array text; the text null for an
                            // undefined result fails parsing and lands in the JSONException catch.
                            if (s != null && s.length() > 0) {
                                try {
                                    JSONArray array = new JSONArray(s);

                                    if (array.length() > 0) {
                                        Workbook workBook = new HSSFWorkbook();

                                        Sheet sheet = workBook.createSheet();

                                        // Row 0 holds the first object's keys as headers, and each
                                        // object then fills row i + 1 in its own key order.
                                        // Example:
                                        // [{"title":"A","text":"x"},{"title":"B","text":"y"}]
                                        // gives a header row and two data rows.
                                        Row row = sheet.createRow(0);

                                        JSONObject obj = (JSONObject) array.get(0);
                                        Iterator<String> iter = obj.keys();
                                        int i = 0;
                                        while (iter.hasNext()) {
                                            Cell cell = row.createCell(i);
                                            cell.setCellValue(iter.next());
                                            i++;
                                        }

                                        for (i = 0; i < array.length(); i++) {
                                            obj = (JSONObject) array.get(i);

                                            row = sheet.createRow(i + 1);

                                            int j = 0;
                                            for (iter = obj.keys(); iter.hasNext(); ++j) {
                                                Cell cell = row.createCell(j);
                                                cell.setCellValue(obj.getString(iter.next()));
                                            }
                                        }
                                        // A fixed file name, so each export overwrites the
                                        // previous memo.xls.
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
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
            else if (command.equals("callback")) {
                // Bookmark add asks the API for the session and then lets the user pick a
                // reminder; bookmark del cancels the "my" alarm for that session.
                if (query.get("type").equals("bookmark")) {
                    if (query.get("status").equals("add")) {
                        String sessionId = query.get("id");

                        // A new RestAdapter is built per command against the event API; Retrofit
                        // delivers the callback on the main thread, so dialogs can be shown from
                        // it directly.
                        RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint("http://api.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();

                        Imp_API mService = mAdapter.create(Imp_API.class);

                        mService.getSessionInfo("encoreseoul2019d", sessionId, new Callback<SessionInfo_DAO>() {
                                @Override
                                public void success(final SessionInfo_DAO sessionInfo, Response response) {
                                    final CharSequence[] info = {"5분전", "10분전", "15분전", "알람 설정하지 않음"};
                                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);

                                    builder.setTitle("알람을 설정하시겠습니까?");
                                    builder.setItems(info, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            int time = -1;
                                            // 선택한 항목에 따라 몇 분 전에 알릴지 결정
                                            switch(which) {
                                                case 0:time = 5;break;
                                                case 1:time = 10;break;
                                                case 2:time = 15;break;
                                            }

                                            // The fourth item, no alarm, leaves time at -1, so
                                            // nothing is scheduled; the dialog closes either way.
                                            if (time > 0) {
                                                Act_Home.this.createAlarm(sessionInfo, time, "my");
                                            }

                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }


                            @Override
                            public void failure(RetrofitError error) {
                                // BadTokenException is caught because the response can arrive
                                // after the activity's window is gone.
                                try {
                                    new android.support.v7.app.AlertDialog.Builder(mContext)
                                            .setMessage(error.getMessage())
                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } catch (WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else if (query.get("status").equals("del")) {
                        String sessionId = query.get("id");

                        removeAlarm(sessionId, "my");
                    }
                }
                else if (query.get("type").equals("login")) {
                    String memberId = query.get("id");

                    RestAdapter mAdapter = new RestAdapter.Builder().setEndpoint("http://api.example:8002/").setLogLevel(RestAdapter.LogLevel.BASIC).build();

                    Imp_API mService = mAdapter.create(Imp_API.class);

                    mService.getSessionInfoBymemberId("encoreseoul2019d", memberId, new Callback<ArrayList<SessionInfo_DAO>>() {
                        @Override
                        public void success(ArrayList<SessionInfo_DAO> result, Response response) {
                            if (result.size() > 0) {
                                for (SessionInfo_DAO sessionInfo : result) {

                                    Log.d("ALARM", sessionInfo.toString());

                                    // After login each session of the member gets two reminders, 5
                                    // and 60 minutes ahead, under types member1 and member2; each
                                    // is removed first, so a repeated login replaces the stored
                                    // alarm rather than adding another.
                                    removeAlarm(sessionInfo.session.id, "member1");
                                    Act_Home.this.createAlarm(sessionInfo, 5, "member1");
                                    removeAlarm(sessionInfo.session.id, "member2");
                                    Act_Home.this.createAlarm(sessionInfo, 60, "member2");
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e("ALARM", error.toString());
                        }
                    });
                }
                else if (query.get("type").equals("popup")) {
                    // Records the page's popup state for onKeyDown.
                    if (query.get("status").equals("close"))
                        showPopUp = false;
                    else if (query.get("status").equals("show"))
                        showPopUp = true;
                }
            }

        }
        else if (url.startsWith("https://maps.google.com/")) {
            // Google Maps links open in Act_MapView; SINGLE_TOP reuses an instance already at the
            // top of the stack.
            this.startActivity(new Intent(this.getApplicationContext(), Act_MapView.class).putExtra("map", url).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        else if (url.startsWith("https://www.google.com/mps")) {
            // 아무 처리 없이 로딩만 막는다.
        }
        else if (url.toLowerCase().startsWith("tel:")) {
            // Example: "tel: 123 " becomes tel:123 once the prefix is removed and the rest
            // trimmed.
            url = url.replace("tel:", "");
            url = url.trim();
            tel = "tel:" + url;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
                    } catch (SecurityException e) {
                        requestPermissions(new String[]{ android.Manifest.permission.CALL_PHONE }, PERMISSION_REQUEST_CALL_PHONE);
                    }
                } else {
                    requestPermissions(new String[]{ android.Manifest.permission.CALL_PHONE }, PERMISSION_REQUEST_CALL_PHONE);
                }
            }
            else {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)));
            }
        }
        else if (url.toLowerCase().startsWith("mailto:")) {
            // The mailto: prefix is removed and the rest is used as the recipient, with the same
            // chooser as the mail command.
            url = url.replace("mailto:", "");
            url = url.trim();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {url});
            startActivity( Intent.createChooser(sendIntent, "Sending EMail") );
        }
        else {
            // Any other URL, including ordinary http pages, loads in the WebView.
            return false;
        }

        return true;
    }

    /**
     * Returns true only if storage write is already granted; otherwise it starts the request and
     * returns false, and the outcome arrives in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);

            return false;
        }
        else {
            return true;
        }
    }

    // 등록된 세션 알람 해제
    private void removeAlarm(String sessionId, String type) {
        // Looks up the request code that createAlarm stored under type + "_" + sessionId, for
        // example "my_12". A PendingIntent with the same request code and AlarmReceive target
        // matches the scheduled one, and extras play no part in the match, so cancel stops it. A
        // missing key makes the Integer-to-int unboxing throw, which the catch logs, so nothing
        // else happens.
        Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlarm");

        try {
            int requestCode = sessionAlaram.get(type + "_" + sessionId);

            if (requestCode >= 0) {
                final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

                Intent intent = new Intent(this, AlarmReceive.class);

                final PendingIntent sender = PendingIntent.getBroadcast(mContext, requestCode, intent,  PendingIntent.FLAG_CANCEL_CURRENT);

                am.cancel(sender);

                sessionAlaram.remove(type + "_" + sessionId);

                // The key is dropped and the map written back, so the preference lists only alarms
                // still scheduled.
                BudUtil.setStringObjectPref(mContext, "SessionAlarm", sessionAlaram);
            }
        }
        catch(Exception e) {
            Log.e("ALARM", e.getLocalizedMessage());
        }
    }

    // Sets an alarm to remind the user in advance of an important event
    public void createAlarm(SessionInfo_DAO dao, int time, String type) {
        // Schedules a broadcast to AlarmReceive time minutes before the session start; the message
        // has the form "[startTime] title, roomName". The session date is split on '-' into year,
        // month and day, and startTime on ':' into hour and minute. Example: startTime "09:30"
        // with time 15 fires at 09:15 on the session day.
        String msg = "[" + dao.session.startTime + "] " + dao.session.title + ", " + dao.room.roomName;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(Act_Home.this, AlarmReceive.class);
        intent.putExtra("msg", msg);
        intent.putExtra("sessionId", dao.session.id);

        // A fresh request code per alarm keeps each PendingIntent distinct, so reminders for
        // several sessions can be pending at once.
        int requestCode = BudUtil.genUniquNumber(mContext, "SessionAlarm");

        String[] dates = dao.date.date.split("-");
        String[] times = dao.session.startTime.split(":");

        final Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; seconds and milliseconds keep the
        // current values from getInstance().
        calendar.set(Integer.parseInt(dates[0]),
                Integer.parseInt(dates[1]) - 1,
                Integer.parseInt(dates[2]),
                Integer.parseInt(times[0]),
                Integer.parseInt(times[1]));
        calendar.add(Calendar.MINUTE, -time);

        Date now = new Date();

        // A reminder whose time is now or already past is dropped, with nothing scheduled or
        // stored.
        if (!now.before(calendar.getTime()))
            return;

        final PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), requestCode , intent, 0);

        long alarmTime = calendar.getTimeInMillis();
        // Make the alarm go off
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

        // The request code is recorded under type_sessionId so removeAlarm can cancel this exact
        // alarm later; an earlier entry under the same key is overwritten.
        Map<String, Integer> sessionAlaram = BudUtil.getStringObjectPref(mContext, "SessionAlarm");

        sessionAlaram.put(type + "_" + dao.session.id, requestCode);
        BudUtil.setStringObjectPref(mContext, "SessionAlarm", sessionAlaram);

        // The month is shifted back to one-based for the log line.
        String dateTime = Integer.toString(calendar.get(Calendar.YEAR)) + "-" + Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-" + Integer.toString(calendar.get(Calendar.DATE)) + " " + Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(calendar.get(Calendar.MINUTE));

        Log.d("ALARM", dateTime);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marks the app as backgrounded for FcmListenerService; onResume sets the flag back to
        // false.
        FcmListenerService.isBackground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            getIntent().removeExtra("noti");
            getIntent().removeExtra("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        FcmListenerService.isBackground = true;
        AppService.background = true;
    }

    // 백키: 팝업이 떠 있으면 닫고, 아니면 웹뷰 뒤로가기 또는 종료 확인
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        boolean result = false;

        if( (keyCode == KeyEvent.KEYCODE_BACK) ) {
            // Back closes an open web popup first by calling popupClose() in the page; the flag is
            // cleared here as well as by the page's close command.
            if (showPopUp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:popupClose()", null);
                } else {
                    webView.loadUrl("javascript:popupClose()");
                }
                showPopUp = false;
            }
            else {
                // With no web history left, a confirm dialog decides whether to finish the
                // activity; the back key counts as handled in every branch.
                if (webView.canGoBack())
                    webView.goBack();
                else {
                    new AlertDialog.Builder(mContext)
                            .setMessage(getString(R.string.msg_finish))
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                result = true;
            }
        }
        else {
            // Keys other than back get the default handling.
            result = super.onKeyDown(keyCode, event);
        }

        return( result );
    }

    protected void onDestroy() 
    {
        super.onDestroy();

        FcmListenerService.isBackground = true;
        AppService.background = true;

        // Pairs with registerReceiver in createReceiver.
        unregisterReceiver(mMessageReceiver);
    }

    // 업데이트 필요한지 결과 받는 곳
    @Override
    public void callVerCheck(final String url) {

        // Builds an update prompt whose confirm button opens url with ACTION_VIEW. After the link
        // opens, the same builder is shown again, so the prompt is back when the user returns;
        // isCheck limits the first display to once per onCreate.
        final android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(mContext);
        mBuilder.setTitle("알림");
        mBuilder.setMessage("최신 릴리즈된 버전이 아닙니다.\n 다운로드 하시겠습니까 ?");
        mBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(url));
                startActivity(mIntent);
                mBuilder.show();
            }
        });

        if (!isCheck) {
            mBuilder.show();
            isCheck = true;
        }
    }

    // GCm call
    @Override
    public void getGCM(String gcm) {

        // 웹으로 GCM 값 전송
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Receives a new push token: it goes to the page's saveToken, is stored as USER_GCM
            // for later page loads, and is sent with USER_ID through BudUtil.GcmCall.
            webView.evaluateJavascript(String.format("saveToken('%s');", gcm), null);
        }
        else {
            webView.loadUrl(String.format("javascript:saveToken('%s')", gcm));
        }

        // GCM 값과 유저 아이디를 보냄.
        BudUtil.setShareValue(mContext, "USER_GCM", gcm);

        BudUtil.getInstance().GcmCall(mContext ,  gcm , Act_Home.this, BudUtil.getShareValue(mContext,  "USER_ID") , this);

    }

    // qr 결과 값 받는 부분

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Only QR results are handled: qrType "session" opens that session's page, and any other
        // type opens the sponsor page for promotionId. A non-OK result changes nothing.
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode) {
            case ACT_RESULT_QR:
                if(resultCode == RESULT_OK){
                    String scan_url;
                    String qrType = intent.getStringExtra("qrType");
                    if(qrType.equals("session")){
                        String sessionId = intent.getStringExtra("sessionId");
                        scan_url = "http://client.example/encoreseoul2019d/program/session/" + sessionId;
                    }else{
                        String promotionId = intent.getStringExtra("promotionId");
                        scan_url = "http://client.example/encoreseoul2019d/sponsor?sponsorId=" + promotionId;

                        Log.d("BARCODE" , scan_url);
                    }

                    // 스캔 결과 페이지를 로드함.
                    LoadURl(scan_url);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The storage and phone cases call super and return early, while the location and camera
        // cases reach the single super call at the end, so super runs exactly once per result.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, R.string.permission_storage, Toast.LENGTH_LONG).show();
                }

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            case PERMISSION_REQUEST_CALL_PHONE: {
                Log.d("Act_Phone" , "grantResults:" + Arrays.toString(grantResults) );
                // Dials the number that the requesting command kept in tel.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(tel)) );
                    } catch (SecurityException e) {
                        Toast.makeText(mContext, R.string.permission_call, Toast.LENGTH_LONG).show();
                    }
                }

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }

            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A location grant starts AppService; a denial shows a toast.
                    Intent intent = new Intent(getApplicationContext(), AppService.class);

                    startService(intent);
                }
                else {
                    Toast.makeText(mContext, R.string.permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION: {

                // A camera grant completes the QR scan that parseCommand's open command had to
                // defer.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    this.startActivityForResult(new Intent(Act_Home.this, Act_QrReader.class), ACT_RESULT_QR);
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the app as foreground for AppService and FcmListenerService and resets
        // AppService._showVisit, reversing the flags set in onPause and onStop.
        AppService.background = false;
        AppService._showVisit = false;

        FcmListenerService.isBackground = false;
    }

    // 현재 웹뷰 주소를 저장해 재생성 시 복원
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate when the activity is recreated.
        outState.putString("url" , webView.getUrl());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stores the push token as the device_token cookie for the client site so its pages receive it
     * with requests, then registers the token with USER_ID through BudUtil.GcmCall. From Lollipop,
     * flush() writes the cookie to storage right away.
     */
    private void isDoneToken(String gcm) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("http://client.example/" , String.format("%s=%s;", "device_token" , gcm ));

        //쿠키 적용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }

        BudUtil.getInstance().GcmCall(mContext, gcm, this, BudUtil.getShareValue(mContext, "USER_ID"), this);
    }

    public void showAdDialog() {
        // Shows DialogAdActivity as a dialog fragment tagged "dialog", pointed at the event URL
        // from BudUtil.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Create and show the dialog.
        DialogAdActivity newFragment = DialogAdActivity.newInstance(BudUtil.getEventURL(mContext));

        newFragment.show(ft, "dialog");
    }

    private Map<String, String> parseQueryString(String query)
    {
        // Splits on '&' and each pair at its first '=', URL-decoding both sides into a map that
        // keeps insertion order; a repeated key keeps its last value. A pair with no '=' makes
        // substring throw, which is logged and the pair skipped, so an empty query returns an
        // empty map. Example: "type=link&url=a%3Fb" gives {type=link, url=a?b}.
        Map<String,String> result = new LinkedHashMap<>();

        String[] pairs = query.split("&");

        for (String pair : pairs) {
            int pos = pair.indexOf("=");
            try {
                String key = URLDecoder.decode(pair.substring(0, pos), "UTF-8");
                String value = URLDecoder.decode(pair.substring(pos + 1), "UTF-8");

                result.put(key, value);
            }
            catch(Exception e) {
                Log.e("PARSE", e.getLocalizedMessage());
            }
        }

        return result;
    }

    // 웹에서 인터페이스 별로 지시한 것들
    class AndroidBridge
    {
       private AndroidBridge() { }

        // WEB 화면의 요소에 포커스가 가 있고 안드로이드단에서 처리할 경우
        @JavascriptInterface
        public void setKeyboardDown ()
        {
            // Bridge calls arrive on a WebView background thread; the hide request is posted
            // through a Handler created on that calling thread and closes the soft keyboard for
            // the focused view.
            final Handler handler = new Handler();
            handler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    Activity activity = (Activity) mContext;
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            } , 0 );
        }
    }

    // 웹에서 인터페이스 별로 지시한 것들
    class AndroidBack
    {
        private AndroidBack() { }

        // 웹에서 호출하는 뒤로가기, 일정 화면은 목록 화면으로 되돌린다.
        @JavascriptInterface
        public void back()
        {
            // The WebView may be used only on the UI thread, so back() posts its work there; the
            // agenda screens get special handling driven by getGoBackFream.
            Act_Home.this.runOnUiThread ( new Runnable()
            {
                @Override
                public void run()
                {
                    // With history, a set getGoBackFream on agenda/all or agendaList means this
                    // bridge cleared the history when it opened that screen. The next screen up is
                    // then loaded explicitly instead of going back: agenda/all leads to
                    // agendaList, and agendaList leads to the event home. Otherwise it is a plain
                    // goBack.
                    if( webView.canGoBack() )
                    {
                        if(webView.getUrl().equals("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext ,"USER_ID") + "/agenda/all"))){

                            if(getGoBackFream){
                                webView.loadUrl("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID") + "/agendaList"));
                           }else{
                                webView.goBack();
                            }
                        }else if(webView.getUrl().equals("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID") + "/agendaList"))){

                            if(getGoBackFream){
                                webView.loadUrl("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID")));
                                // Leaving agendaList for the event home clears the history 500 ms
                                // later and resets the flag, so the home page starts a fresh
                                // stack.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.clearHistory();
                                    }
                                }, 500);
                                getGoBackFream = false;
                            }else{
                                webView.goBack();
                            }

                        }else{
                            webView.goBack();
                        }
                    }
                    else
                    {
                        // Without history, agenda/all moves to agendaList, and any other agenda/
                        // page moves to agenda/all; history is cleared and the flag set so the
                        // branches above handle the next back. agenda/all is tested first because
                        // it also starts with the agenda/ prefix of the second test.
                        if(webView.getUrl().equals("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext ,"USER_ID") + "/agenda/all"))) {

                           webView.loadUrl("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID") + "/agendaList"));

                            Act_Home.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.clearHistory();
                                }
                            });
                            getGoBackFream = true;
                        }else if(webView.getUrl().startsWith("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID") + "/agenda/category/")) || webView.getUrl().startsWith("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID") + "/agenda/"))){

                            webView.loadUrl("http://event.example/#/event/".concat(BudUtil.getShareValue(mContext,"USER_ID") + "/agenda/all"));

                            Act_Home.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.clearHistory();
                                }
                            });
                            getGoBackFream = true;
                        }
                    }
                }
            });
        }
    }


    class AndroidHome
    {
        private AndroidHome() { }

        // 히스토리 맨 앞(홈)으로 이동하고 히스토리를 지운다.
        @JavascriptInterface public void home()
        {
            Act_Home.this.runOnUiThread ( new Runnable()
            {
                @Override
                public void run()
                {
                    // Example: at current index 3 the call is goBackOrForward(-3), which lands on
                    // entry 0, the first page loaded.
                    WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();

                    //앱 최초 진입시에는 canGoBack == false 이지만 검사할 수 있는 히스토리는 존재한다.
                    //현재 index > 0 인 의미는 index == 0이 멘 앞에 진입했던 home 이라는 의미이다.
                    if(mWebBackForwardList.getCurrentIndex() > 0 || webView.canGoBack())
                    {
                        //현재 index 파악
                        //현재 인덱스 값을 - 해서 계산하면 가장 맨 앞의 홈으로 이동한다.
                        webView.goBackOrForward(-mWebBackForwardList.getCurrentIndex());

                        //히스토리를 모두 지운다.
                        webView.clearHistory();
                    }
                }
            });
        }
    }

    class AndroidGetUserInfo
    {
        private AndroidGetUserInfo() { }

        @JavascriptInterface public  void userInfo()
        {
            // evaluateJavascript in getUserInfo must run on the UI thread, so the call is posted
            // there.
            Act_Home.this.runOnUiThread ( new Runnable()
            {
                @Override
                public void run()
                {
                    getUserInfo();
                }
            });
        }
    }

    /**
     * Reads id, age and gender from the Const.PER_FILE_PATH preferences and passes them as JSON
     * text to the page's sendUserInfo. A missing value is concatenated as the text null, for
     * example {"id":"u1","age":"null","gender":"null"}.
     */
    private void getUserInfo() {
        // 저장된 유저 정보를 웹으로 전달
        SharedPreferences prefs;
        prefs = getSharedPreferences(Const.PER_FILE_PATH, Context.MODE_PRIVATE);
        String id = prefs.getString(Const.PER_ID, null);
        String age = prefs.getString(Const.PER_AGE, null);
        String gender = prefs.getString(Const.PER_GENDER, null);

            String sendCallBackString = "";
            // 아이디 랑 최대한 알맞게 값 넘겨주기
            sendCallBackString = "sendUserInfo('{\"id\":\"" + id + "\",\"age\":\"" + age + "\",\"gender\":\"" + gender + "\"}');";
            webView.evaluateJavascript(sendCallBackString, null);
    }
}
