/*
 * Drives the irss2019d home screen under Robolectric. Each test hands Act_Home a link, a push
 * message, a back key or an activity result, then checks what it starts, evaluates in its WebView,
 * schedules with AlarmManager or posts as a notification. setUp starts the ApiServer stub, stores
 * the user and token, and builds the activity before every test. The helpers all go through the
 * static Act_Home.webView: load passes a link to its WebViewClient, page reads its shadow, and
 * bookmark answers the alarm dialog. The expected alarm times follow from the session start times
 * that the alarm texts show, 09:30 for session 12 and 16:00 for session 14.
 */
package com.valmerel.irss2019d;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.Run;
import com.valmerel.icdm2019d.Beacon.UI.DAOAppTour;
import com.valmerel.icdm2019d.util.BudUtil;
import com.valmerel.stubs.ApiServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Act_Home; the page's links arrive as Android 7+ sends them, in a WebResourceRequest
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Shadow of the application's AlarmManager, read by alarmTimes and by the alarm tests to see
     * what was scheduled or cancelled.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Rebuilt in setUp, so no test sees another test's activity.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // The stub server must be running before the activity is built, because Act_Home can
        // contact it while it starts.
        ApiServer.start();
        // The version is set before the activity is built, so any version check made at start-up
        // reads "1.1".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        BudUtil.setShareValue(app, "USER_ID", "irss2019d");
        BudUtil.setShareValue(app, "USER_GCM", "home-token");
        // setup() runs create, start and resume, so the WebView and its client exist before any
        // test calls load.
        home = Robolectric.buildActivity(Act_Home.class).setup().get();
    }

    private static boolean load(String url) {
        // the request carries the link's URL (only getUrl() is asked for)
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // The handler returns the same Uri for any method on the proxy, so the request always
        // carries the URL given here.
        return page().getWebViewClient().shouldOverrideUrlLoading(Act_Home.webView, request);
    }

    private static ShadowWebView page() {
        return shadowOf(Act_Home.webView);
    }

    /**
     * Takes the first posted notification; each test that calls this posts exactly one before
     * reading it.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    /**
     * A fresh service is created for each push, and the data map holds the three keys that
     * onMessageReceived reads: ptype, vid and message.
     */
    private static void push(String ptype, String vid) {
        Robolectric.buildService(FcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("ptype", ptype, "vid", vid, "message", "Room change")));
    }

    private List<String> alarmTimes() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Trigger times are formatted in the default time zone and then sorted, so the scheduling
        // order does not matter; two bookmarks give, for example, [2030-06-10 09:25, 2030-06-11
        // 15:45].
        return alarms.getScheduledAlarms().stream().map(a -> format.format(a.getTriggerAtMs())).sorted().collect(Collectors.toList());
    }

    // choice 0: 5, 1: 10, 2: 15 minutes before, 3: none
    private static void bookmark(String sessionId, int choice) {
        // The bookmark link must be taken over by the app (true) for the alarm question to appear;
        // the next line waits up to 5000 ms for it.
        assertTrue(load("cfm://callback?type=bookmark&status=add&id=" + sessionId));
        assertTrue(Run.until(() -> Run.dialog().contains("알람을 설정하시겠습니까?"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
    }

    // in front, a notice shows its dialog; View sends it to the page
    @Test
    public void pushInFront() {
        // Robolectric hands the receiver the activity's base context, Android the activity itself
        home.getBaseContext().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        // A notice push for vid 3 while the activity is in front.
        push("notice", "3");
        // The dialog's texts are compared in order: title, message, then the two buttons.
        assertTrue(Run.until(() -> Run.dialog().equals(List.of("Notice", "Room change", "Cancel", "View")), 3000));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        // The vid is quoted inside the CFNavPush call, so "3" reaches the page as a string.
        assertEquals("javascript:CFNavPush('noticeDetail', \"3\");", page().getLastEvaluatedJavascript());
    }

    // behind, a notification; its tap opens home, which sends the vote once the page loads
    @Test
    public void pushBehind() {
        // Marks the service as running behind, so it posts a notification instead of showing a
        // dialog.
        FcmListenerService.isBackground = true;
        push("vote", "4");
        // The text is fixed per ptype: a vote push shows the vote text, not the pushed "Room
        // change" message.
        assertEquals("[Voting] 투표가 시작되었습니다.", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Run.open(shadowOf(notification().contentIntent).getSavedIntent());
        // The CFNavPush call is expected only after the page reports it has finished loading, so
        // the page must exist before the command is sent.
        Run.pageFinished(Act_Home.webView);
        assertEquals("javascript:CFNavPush('vote.voting', \"4\");", page().getLastEvaluatedJavascript());
    }

    // back closes the popup, else goes back in the page, else asks
    @Test
    public void backKey() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Opening the popup is what makes the next back key close it rather than navigate.
        assertTrue(load("cfm://callback?type=popup&status=show"));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("javascript:popupClose()", page().getLastEvaluatedJavascript());
        // Opening and then closing the popup clears that state, so the following back key goes on
        // to the page history.
        load("cfm://callback?type=popup&status=show");
        load("cfm://callback?type=popup&status=close");
        page().setCanGoBack(true);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // One goBack call confirms that back navigates the page only when canGoBack is true.
        assertEquals(1, page().getGoBackInvocations());
        page().setCanGoBack(false);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no popup and no history, back asks before leaving, and the positive button finishes
        // the activity.
        assertTrue(Run.dialog().contains("앱을 종료하시겠습니까?"));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    // camera permission, the scanner, then the session's (or sponsor's) page
    @Test
    public void qrCode() throws Exception {
        assertTrue(load("cfm://open?type=qr"));
        // The qr command first asks for the camera permission; the scanner is started only after
        // it is granted.
        assertTrue(Run.grant(home));
        Intent scan = Run.next(home);
        Activity reader = Run.open(scan);
        // The reader needs its camera surface before it can take a scanned code.
        Run.surfaceReady(reader);
        Run.showQr(reader, "{\"qrType\":\"session\",\"sessionId\":\"12\"}");
        // A readable session code finishes the reader with a result.
        assertTrue(reader.isFinishing());

        // The reader's real result goes back to home: session 12 becomes .../program/session/12
        // under the event's client URL.
        shadowOf(home).receiveResult(scan, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals("http://conf-client.example/irss2019d/program/session/12", page().getLastLoadedUrl());
        // A promotion result is built by hand here; promotionId 7 becomes the sponsor page's
        // sponsorId=7 query.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrType", "promotion").putExtra("promotionId", "7"));
        assertEquals("http://conf-client.example/irss2019d/sponsor?sponsorId=7", page().getLastLoadedUrl());
    }

    // the PDF (url, or user and id) is downloaded, then paged through
    @Test
    public void pdf() {
        // The url parameter is percent-encoded, so home must decode it before downloading.
        assertTrue(load("cfm://open?type=pdf&url=http%3A%2F%2Fapi.example%3A8002%2Ffiles%2Fresource%2Fguide.pdf"));
        Activity download = Run.open(Run.next(home));
        // The download activity starts the renderer only after the file arrives, so this waits up
        // to 8000 ms.
        Intent render = Run.next(download, 8000);
        assertNotNull(render);
        // The ViewPager's adapter holds one item per page, and the downloaded guide yields two.
        assertEquals(2, ((ViewPager) Run.open(render).findViewById(R.id.vp)).getAdapter().getCount());
        assertTrue(load("cfm://open?type=pdf&user=irss&id=guide.pdf"));
        // Without a url, user and id build the storage URL: user irss and id guide.pdf give
        // .../conf-bucket/irss/resource/guide.pdf.
        assertEquals("https://s3.ap-northeast-2.amazonaws.com/conf-bucket/irss/resource/guide.pdf", Run.next(home).getStringExtra("resourceUrl"));
    }

    // open?type=mail and mailto: the e-mail chooser
    @Test
    public void mail() {
        // Both forms must produce the same chooser; %40 in the first decodes to the @ of the
        // address.
        for (String url : new String[]{"cfm://open?type=mail&mail=office%40irss.example", "mailto:office@irss.example"}) {
            assertTrue(load(url));
            // The chooser wraps the mail intent, so the address is read from its EXTRA_INTENT.
            Intent mail = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("office@irss.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
    }

    // tel: and open?type=tel call; with CALL_PHONE granted, after its request
    @Test
    public void tel() {
        // A plain tel: link is handed to an intent carrying the number unchanged.
        assertTrue(load("tel:02-765-4321"));
        assertEquals("tel:02-765-4321", Run.next(home).getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(load("cfm://open?type=tel&tel=tel%3A02-123-4567"));
        assertTrue(Run.grant(home));
        Intent call = Run.next(home);
        // Only this route is checked for ACTION_CALL; the tel value is decoded from tel%3A.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-123-4567", call.getDataString());
    }

    // the page's memos become Downloads/memo.xls, sent through the chooser
    @Test
    public void memo() throws Exception {
        // Downloads is placed on external storage, where the sheet is written and later read back.
        Run.downloadsInExternalStorage();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(load("cfm://share?type=email&attach=memo"));
        // The page's memo JSON arrives through the evaluateJavascript callback, and home builds
        // the sheet only then.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"session\":\"12\",\"memo\":\"a\"},{\"session\":\"14\",\"memo\":\"b\"}]");
        Intent mail = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through the app's FileProvider, whose content URI maps to
        // download/memo.xls.
        assertEquals("content://com.valmerel.irss2019d.fileprovider/download/memo.xls", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(new File(downloads, "memo.xls")))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds the keys as a header, and each JSON object takes a later row, so row 2
            // cell 1 is the second object's memo, "b".
            assertEquals("session", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("b", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    // bookmarks set alarms, del cancels one; an alarm notifies, its tap opens home
    @Test
    public void bookmarkAlarms() {
        // Choice 0 is 5 minutes before session 12 at 09:30, giving 09:25.
        bookmark("12", 0);
        // Choice 2 is 15 minutes before session 14 at 16:00, giving 15:45.
        bookmark("14", 2);
        assertEquals(List.of("2030-06-10 09:25", "2030-06-11 15:45"), alarmTimes());
        // Deleting bookmark 14 cancels only its own alarm.
        assertTrue(load("cfm://callback?type=bookmark&status=del&id=14"));
        assertEquals(List.of("2030-06-10 09:25"), alarmTimes());

        // Firing the remaining alarm makes the app post the session notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // The condition is never true, so this only lets 50 ms pass for the notification to be
        // posted.
        Run.until(() -> false, 50);
        assertEquals("강의 알림", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text joins the session's start time, title and room.
        assertEquals("[09:30] Opening Keynote, Grand Hall", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Act_Home.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // bookmark rules: no alarm for "none" or a past session; a server error shows its message
    @Test
    public void bookmarkRules() {
        // Choice 3 means no alarm.
        bookmark("12", 3);
        // Session 5 is already past, so no alarm is set even with a 5-minute choice.
        bookmark("5", 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(load("cfm://callback?type=bookmark&status=add&id=99"));
        // Session 99 is unknown to the server, and its 404 answer is shown in the dialog.
        assertTrue(Run.until(() -> Run.dialog().toString().contains("404"), 5000));
    }

    // login sets alarms 5 and 60 minutes before each of the member's sessions
    @Test
    public void loginAlarms() {
        assertTrue(load("cfm://callback?type=login&id=m100"));
        // Two sessions with two alarms each make four; the wait lasts until the server's reply has
        // been handled.
        assertTrue(Run.until(() -> alarms.getScheduledAlarms().size() == 4, 5000));
        // Session 12 at 09:30 gives 08:30 and 09:25, and session 14 at 16:00 gives 15:00 and
        // 15:55.
        assertEquals(List.of("2030-06-10 08:30", "2030-06-10 09:25", "2030-06-11 15:00", "2030-06-11 15:55"), alarmTimes());
    }

    // type=link opens the browser, map links Act_MapView; plain pages load in the WebView
    @Test
    public void links() {
        // The url parameter is decoded and sent to the browser as an ACTION_VIEW intent.
        assertTrue(load("cfm://open?type=link&url=https%3A%2F%2Fexample.org%2Fnews"));
        Intent browser = Run.next(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        // A map link opens Act_MapView, whose own WebView loads the same URL.
        assertTrue(load("https://maps.google.com/?q=Seoul"));
        Activity map = Run.open(Run.next(home));
        WebView view = Run.find(map.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://maps.google.com/?q=Seoul", shadowOf(view).getLastLoadedUrl());
        // A page of the event itself is not taken over (false), so the WebView loads it.
        assertFalse(load("http://conf-client.example/irss2019d/program"));
        // Even with no Chrome installed, a type=link command still opens the decoded URL.
        Run.browserWithoutChrome();
        assertTrue(load("cfm://open?type=link&url=https%3A%2F%2Fexample.org%2Fb"));
        assertEquals("https://example.org/b", Run.next(home).getDataString());
    }

    // commands come only from the event's pages; a command without a query and an interrupted permission request do nothing
    @Test
    public void foreignPagesBareCommandsAndInterruptedRequests() {
        // While the WebView shows a page outside the event, a tel: link is refused (false).
        Act_Home.webView.loadUrl("http://ads.example/");
        assertFalse(load("tel:02-765-4321"));
        Act_Home.webView.loadUrl("http://conf-client.example/irss2019d");
        assertTrue(load("cfm://close"));
        // Request codes 1, 2 and 11 come back with empty permission and result arrays, as when a
        // request is interrupted; none of them may start an activity.
        for (int request : new int[]{1, 2, 11}) {
            home.onRequestPermissionsResult(request, new String[0], new int[0]);
        }
        assertNull(Run.next(home));
    }

    // the image and app tour requests reach the server
    @Test
    public void imageAndAppTourRequestsAreSent() {
        // A real Retrofit client aimed at the stub server checks the API interface's paths.
        Imp_API api = new RestAdapter.Builder().setEndpoint("http://api.example:8002/").build().create(Imp_API.class);
        // getImageFile returns an Observable; toBlocking().first() waits for the single response.
        assertEquals(200, api.getImageFile("files/resource/guide.pdf").toBlocking().first().getStatus());
        // The app tour callback fails with an HTTP error kind, which shows the request reached the
        // server and got an error status back.
        assertEquals(RetrofitError.Kind.HTTP, Run.<DAOAppTour>failure(callback -> api.getAppTour("irss2019d", "home-token", callback), 5000).getKind());
    }

    // DialogActivity ignores back, answers 1 (cancel) or 2 (submit)
    @Test
    public void dialogActivity() {
        List<Integer> answers = new ArrayList<>();
        // The Handler runs on the main looper and records each message's what value in answers.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> answers.add(message.what)));
        for (int button : new int[]{R.id.cancel, R.id.submit}) {
            Activity dialog = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("messenger", messenger)).setup().get();
            // Both the down and up events of back are sent, and the activity must stay open.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(dialog.isFinishing());
            // Each button finishes the activity and sends its code through the messenger.
            dialog.findViewById(button).performClick();
            assertTrue(dialog.isFinishing());
        }
        // The condition is never true, so this only lets 100 ms pass for the main looper to
        // deliver both messages.
        Run.until(() -> false, 100);
        assertEquals(List.of(1, 2), answers);
    }
}
