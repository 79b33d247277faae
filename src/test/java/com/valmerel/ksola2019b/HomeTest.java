package com.valmerel.ksola2019b;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.Run;
import com.valmerel.icdm2019d.Act_CallNotifications;
import com.valmerel.icdm2019d.Act_CodeCertification;
import com.valmerel.icdm2019d.Act_LollipopPdfRender;
import com.valmerel.icdm2019d.Act_MapView;
import com.valmerel.icdm2019d.Act_QrReader;
import com.valmerel.icdm2019d.Beacon.UI.Act_Promotion;
import com.valmerel.icdm2019d.Beacon.UI.Act_PromotionDetails;
import com.valmerel.icdm2019d.util.BudUtil;
import com.valmerel.stubs.ApiServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ksola2019b: home, push, alarm, back key, web commands and page bridges. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final String HOME = "http://event-app.example/#/event/icola2019c";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so pushOpensTheNotice can destroy the activity and check the background path.
     */
    ActivityController<Act_Home> controller;
    Act_Home home;
    WebView web;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // The flag is static, so it is reset for each test; firstPageLoadHandsTheTokenToThePage
        // expects the page load to clear it.
        Act_Home.isFirstGcm = true;
        BudUtil.setShareValue(app, "USER_ID", "icola2019c");
        BudUtil.setShareValue(app, "USER_GCM", "ksola-token");
        // the installed version is the server's unless a test says otherwise
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
    }

    void start(Intent extras) {
        // The extras are added to the launch intent, so notiExtraOpensThePromotion can pass noti
        // and id the way a tap would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Act_Home.class, launch.putExtras(extras)).setup();
        home = controller.get();
        // The WebView is static on Act_Home, so it is read after setup, when the new activity has
        // replaced it.
        web = Act_Home.webView;
    }

    /** The page at url loads (the WebView engine's part). */
    void load(String url) {
        web.loadUrl(url);
        // A zero wait runs the tasks already queued by loadUrl before the page is reported as
        // finished.
        Run.until(() -> true, 0);
        Run.pageFinished(web);
    }

    String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    void back() {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    static String time(ShadowAlarmManager.ScheduledAlarm alarm) {
        // %tF prints yyyy-MM-dd and %<tR reuses the same argument for HH:mm, so an alarm at 09:20
        // on 10 June 2030 prints "2030-06-10 09:20".
        return String.format("%tF %<tR", alarm.getTriggerAtMs());
    }

    // the launcher is Act_Home; it loads the event's page, sets the token cookie and registers the device
    @Test
    public void startLoadsTheEventPageAndRegistersTheDevice() {
        start(new Intent());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Act_Home.class.getName(), launch.getComponent().getClassName());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // The cookie is stored for the path that ends at /event/, so the page's requests there
        // carry the token.
        assertEquals("device_token=ksola-token", CookieManager.getInstance().getCookie("http://event-app.example/#/event/"));
        assertTrue(Run.until(() -> ApiServer.devices.containsKey("ksola-token"), 5000));
        assertEquals("icola2019c", ApiServer.devices.get("ksola-token").get("event"));
        assertEquals("com.valmerel.ksola2019b", ApiServer.devices.get("ksola-token").get("bundle"));
        // The registered version is the installed one, "1.1" from setUp.
        assertEquals("1.1", ApiServer.devices.get("ksola-token").get("version"));
    }

    // a newer version on the server asks to update; 확인 opens its URL
    @Test
    public void newerServerVersionAsksToUpdate() {
        // An installed 1.0 is older than the server's version, which brings up the update
        // question.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        start(new Intent());
        assertTrue(Run.until(() -> Run.dialog().contains("최신 릴리즈된 버전이 아닙니다.\n 다운로드 하시겠습니까 ?"), 5000));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.valmerel.ksola2019b", Run.next(home).getDataString());
    }

    // the first page load fetches the token through CallGCM, hands it to the page, stores and registers it
    @Test
    public void firstPageLoadHandsTheTokenToThePage() {
        assertTrue(Run.until(() -> FirebaseInstanceId.getInstance().getToken() != null, 2000));
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no stored token, the first page load has to fetch it.
        BudUtil.removeShareValue(app, "USER_GCM");
        start(new Intent());
        load(HOME);
        assertFalse(Act_Home.isFirstGcm);
        // This app quotes the token in single quotes inside saveToken.
        assertEquals("saveToken('" + token + "');", js());
        assertEquals(token, BudUtil.getShareValue(app, "USER_GCM"));
        assertTrue(Run.until(() -> ApiServer.devices.containsKey(token), 5000));
    }

    // cfm://bookmark/, cfm://del-bookmark/: an unknown session says so; the chosen alarm is set before the
    // session, del-bookmark cancels it; the alarm posts 강의 알림 with the session, whose tap opens Act_Home
    @Test
    public void bookmarkSetsTheSessionAlarm() {
        start(new Intent());
        // Session 99 is unknown, and the server's 404 is shown before any alarm choice.
        Run.click(web, "cfm://bookmark/99");
        assertTrue(Run.until(() -> Run.dialog().contains("404 Not Found"), 5000));
        Run.press(DialogInterface.BUTTON_POSITIVE);

        Run.click(web, "cfm://bookmark/12");
        assertTrue(Run.until(() -> Run.dialog().contains("10min prior"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("2030-06-10 09:20", time(alarms().getScheduledAlarms().get(0)));
        Run.click(web, "cfm://del-bookmark/12");
        // Deleting the bookmark cancels the only scheduled alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        Run.click(web, "cfm://bookmark/14");
        assertTrue(Run.until(() -> Run.dialog().contains("5min prior"), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("2030-06-11 15:55", time(alarms().getScheduledAlarms().get(0)));
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        Run.until(() -> true, 0);
        Notification alarm = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("강의 알림", alarm.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the start time, title and room of session 14.
        assertEquals("[16:00] Closing Panel, Grand Hall", alarm.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Act_Home.class.getName(), shadowOf(alarm.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // the back key and the popup commands: back closes the page popup, then the login popup, then goes back in the page,
    // then asks before leaving; 확인 closes
    @Test
    public void backKeyClosesPopupsGoesBackThenAsks() {
        start(new Intent());
        // Both popups are opened, and back closes the page popup before the login popup.
        Run.click(web, "cfm://popupShow");
        Run.click(web, "cfm://loginPopShow");
        back();
        assertEquals("javascript:closePopover()", js());
        back();
        assertEquals("javascript:hideLogin()", js());
        // Each popup is opened and then closed by its own command, which clears both flags so back
        // reaches the page history.
        Run.click(web, "cfm://popupShow");
        Run.click(web, "cfm://popupClose");
        Run.click(web, "cfm://loginPopShow");
        Run.click(web, "cfm://loginPopClose");
        shadowOf(web).setCanGoBack(true);
        back();
        // With no popup open, back navigates the page when it can.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        back();
        // With nothing left to go back to, back asks before leaving; the positive button finishes
        // the activity.
        assertTrue(Run.dialog().contains("앱을 종료하시겠습니까?"));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    // a push opens the notice for its vid at once while home lives, else through a notification
    @Test
    public void pushOpensTheNotice() {
        // The service is set up before the activity, so one service instance handles both pushes.
        FcmListenerService fcm = Robolectric.setupService(FcmListenerService.class);
        RemoteMessage push = new RemoteMessage(Map.of("vid", "55", "message", "Room change"));
        start(new Intent());
        fcm.onMessageReceived(push);
        Intent notice = Run.next(home);
        assertEquals(Act_CallNotifications.class.getName(), notice.getComponent().getClassName());
        // The notice is started from the service, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((notice.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity page = Run.open(notice);
        // The notice page loads the path that ends in the pushed vid.
        assertTrue(shadowOf(Run.find(page.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl().endsWith("/notice/55"));

        // Once home is destroyed, the same push is posted as a notification instead.
        controller.pause().stop().destroy();
        fcm.onMessageReceived(push);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Room change", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must exist, or Android 8+ would not show it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Act_CallNotifications.class.getName(), tap.getComponent().getClassName());
        // The tap intent carries the vid, so the notice opens later.
        assertEquals("55", tap.getStringExtra("vid"));
    }

    // cfm://loginOk/: the stored user info goes to the page through android_info, quotes escaped
    @Test
    public void loginOkUserInfoReachesThePage() throws Exception {
        start(new Intent());
        // The user info is URL-encoded in the command, and its apostrophe tests the escaping.
        Run.click(web, "cfm://loginOk/" + URLEncoder.encode("{\"name\":\"O'Neil\"}", "utf-8"));
        ((Act_Home.AndroidGetUserInfo) shadowOf(web).getJavascriptInterface("android_info")).userInfo();
        // The apostrophe is escaped as \' so it cannot end the single-quoted JavaScript string.
        assertEquals("javascript:getUserInfo('{\"name\":\"O\\'Neil\"}')", js());
    }

    // android_home and the console message "home" go back to the first page and clear the history
    @Test
    public void homeBridgeAndConsoleGoToTheFirstPage() {
        start(new Intent());
        ShadowWebView page = shadowOf(web);
        Runnable[] homes = {() -> ((Act_Home.AndroidHome) page.getJavascriptInterface("android_home")).home(),
                () -> page.getWebChromeClient().onConsoleMessage(new ConsoleMessage(" home ", "", 1, ConsoleMessage.MessageLevel.LOG))};
        for (Runnable goHome : homes) {
            // Three history entries put the WebView two steps away from its first page on each
            // run.
            page.pushEntryToHistory(HOME);
            page.pushEntryToHistory(HOME + "/program");
            page.pushEntryToHistory(HOME + "/program/session/12");
            goHome.run();
            assertEquals(HOME, web.getUrl());
            assertFalse(web.canGoBack());
        }
        // The count covers both runs together.
        assertEquals(4, page.getGoBackInvocations());
    }

    // android_back on the agenda pages (category -> all -> list -> home); only the all-agenda page turns
    @Test
    public void agendaBackAndOrientation() {
        start(new Intent());
        Act_Home.AndroidBack bridge = (Act_Home.AndroidBack) shadowOf(web).getJavascriptInterface("android_back");
        // Starting on a category page, each back call moves one step up the agenda.
        load(HOME + "/agenda/category/3");
        bridge.back();
        // The bridge's navigation is left to run, then reported finished so the orientation rule
        // for the new URL applies.
        Run.until(() -> true, 0);
        Run.pageFinished(web);
        assertEquals(HOME + "/agenda/all", web.getUrl());
        // Only the all-agenda page lets the sensor turn the screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.getRequestedOrientation());
        bridge.back();
        Run.until(() -> true, 0);
        Run.pageFinished(web);
        assertEquals(HOME + "/agendaList", web.getUrl());
        // Leaving the all-agenda page locks the screen to portrait again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        shadowOf(web).setCanGoBack(true);
        bridge.back();
        // From the list page, with history available, back reaches the event's first page.
        assertEquals(HOME, web.getUrl());
    }

    // the noti extra opens the promotion's details
    @Test
    public void notiExtraOpensThePromotion() {
        // noti set to true with id 21 makes home open that promotion's details at once.
        start(new Intent().putExtra("noti", true).putExtra("id", "21"));
        Activity details = Run.open(Run.next(home));
        assertEquals(Act_PromotionDetails.class, details.getClass());
        // The details fill in from the server, so the wait lasts until the sponsor's name appears.
        assertTrue(Run.until(() -> Run.texts(details.getWindow().getDecorView()).toString().contains("NutriLab"), 5000));
    }

    // cfm://m/event/... (resource, pdfviewer, abstract): storage permission first, then Act_PdfView downloads
    // the document from the API and opens it in Act_LollipopPdfRender
    @Test
    public void documentCommandsOpenThePdf() {
        start(new Intent());
        // The first document command only asks for the storage permission and starts nothing, so
        // the loop below sends it again.
        Run.click(web, "cfm://m/event/icla/resource/guide.pdf");
        assertTrue(Run.grant(home));
        assertNull(Run.next(home));
        // Each command's path picks the type extra: resource, pdfviewer gives pdf, and abstract.
        String[][] documents = {{"cfm://m/event/icla/resource/guide.pdf", "resource"},
                {"cfm://m/event/pdfviewer/guide.pdf", "pdf"}, {"cfm://m/event/icla/abstract/guide.pdf", "abstract"}};
        for (String[] document : documents) {
            Run.click(web, document[0]);
            Intent pdf = Run.next(home);
            assertEquals("guide.pdf", pdf.getStringExtra("pdfName"));
            assertEquals(document[1], pdf.getStringExtra("type"));
            Activity download = Run.open(pdf);
            // Rendering starts only after the download, so this waits up to 5000 ms.
            Intent render = Run.next(download, 5000);
            assertNotNull(render);
            assertEquals(Act_LollipopPdfRender.class.getName(), render.getComponent().getClassName());
        }
    }

    // tel, mailto, cfm://link/ and unsafe:cfm://link/ (the browser), map links (URL or console), other URLs load
    @Test
    public void linksGoToTheirApps() {
        start(new Intent());
        Run.click(web, "tel:0212345678");
        Intent call = Run.next(home);
        // Here a tel: link becomes ACTION_CALL with the number unchanged.
        assertEquals(Intent.ACTION_CALL + " tel:0212345678", call.getAction() + " " + call.getDataString());
        Run.click(web, "mailto:info@icola.example");
        Intent mail = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@icola.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String[][] links = {{"cfm://link/https://icola.example/a", "https://icola.example/a"},
                {"unsafe:cfm://link/icola.example/b", "http://icola.example/b"}, {"unsafe:cfm://link/http://icola.example/c", "http://icola.example/c"},
                {"unsafe:cfm://link/https://icola.example/d", "https://icola.example/d"}};
        for (String[] link : links) {
            Run.click(web, link[0]);
            Intent browser = Run.next(home);
            // With Chrome present, the browser intent is addressed to its package.
            assertEquals(Intent.ACTION_VIEW + " " + link[1] + " com.android.chrome", browser.getAction() + " " + browser.getDataString() + " " + browser.getPackage());
        }
        Run.click(web, "https://maps.google.com/?q=Seoul");
        assertEquals("https://maps.google.com/?q=Seoul", Run.next(home).getStringExtra("map"));
        // A console message of the form open '<url>' also opens the map, with the URL taken from
        // between the quotes.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("open 'https://maps.google.com/?q=Busan'", "", 1, ConsoleMessage.MessageLevel.LOG));
        Intent map = Run.next(home);
        assertEquals(Act_MapView.class.getName() + " https://maps.google.com/?q=Busan", map.getComponent().getClassName() + " " + map.getStringExtra("map"));
        // A page of the event is loaded by the WebView itself.
        assertTrue(Run.click(web, HOME + "/program"));
        assertEquals(HOME + "/program", shadowOf(web).getLastLoadedUrl());
        // Without Chrome, the link still opens the URL.
        Run.browserWithoutChrome();
        Run.click(web, "cfm://link/https://icola.example/e");
        assertEquals("https://icola.example/e", Run.next(home).getDataString());
        // Away from the event's pages, tel: is refused and nothing starts.
        web.loadUrl("http://ads.example/");
        assertFalse(Run.click(web, "tel:0212345678"));
        assertNull(Run.next(home));
    }

    // cfm://promotion lists the event's promotions, cfm://clearCache reloads home, cfm://exit forgets USER_ID
    // and closes
    @Test
    public void screenCommands() {
        start(new Intent());
        Run.click(web, "cfm://promotion");
        Activity promotions = Run.open(Run.next(home));
        assertEquals(Act_Promotion.class, promotions.getClass());
        ListView list = Run.find(promotions.getWindow().getDecorView(), ListView.class).get(0);
        // The promotion list fills from the server, so the wait lasts until its first item is the
        // sponsor's name.
        assertTrue(Run.until(() -> list.getAdapter() != null && "NutriLab".equals(list.getAdapter().getItem(0)), 5000));
        // A page other than HOME is loaded first, so the reload to HOME after clearCache can be
        // seen.
        web.loadUrl(HOME + "/program");
        Run.click(web, "cfm://clearCache");
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        Run.click(web, "cfm://exit");
        // exit clears USER_ID to an empty string, then finishes the activity.
        assertEquals("", BudUtil.getShareValue(app, "USER_ID"));
        assertTrue(home.isFinishing());
    }

    // cfm://testEvent: a new user's known code opens ksola's own (declared) home at that event's page
    @Test
    public void codeEntryOpensThisAppsHome() {
        BudUtil.removeShareValue(app, "USER_ID");
        // With checkActivities on, Robolectric fails any start of an activity the manifest does
        // not declare.
        shadowOf(app).checkActivities(true);
        start(new Intent());
        Run.click(web, "cfm://testEvent");
        Activity codes = Run.open(Run.next(home));
        assertEquals(Act_CodeCertification.class, codes.getClass());
        ((EditText) codes.findViewById(R.id.et_input)).setText("icola2019c");
        codes.findViewById(R.id.bt_send).performClick();
        Intent next = Run.next(codes, 5000);
        assertNotNull(next);
        // The next intent must resolve to an activity declared in this app.
        assertNotNull(app.getPackageManager().resolveActivity(next, 0));
        Run.open(next);
        assertEquals(HOME, shadowOf(Act_Home.webView).getLastLoadedUrl());
    }

    // cfm://showPopover/title||color||image: Act_PhotoView shows the image (a name under fileDownloadUrl, a URL
    // as it is) under a bar of that colour; a command without its three parts opens nothing
    @Test
    public void popoverShowsThePhoto() {
        start(new Intent());
        // A bare image name is appended to fileDownloadUrl, and a full URL is used unchanged.
        String[][] popovers = {{"cfm://showPopover/Venue||#EF6C00||venue.png", BudUtil.fileDownloadUrl + "venue.png"},
                {"cfm://showPopover/Venue||#EF6C00||https://img.example/venue.png", "https://img.example/venue.png"}};
        for (String[] popover : popovers) {
            Run.click(web, popover[0]);
            Activity photo = Run.open(Run.next(home));
            assertEquals("Venue", photo.getTitle().toString());
            // The colour is read from the action bar container's private background field.
            ColorDrawable bar = ReflectionHelpers.getField(photo.findViewById(R.id.action_bar_container), "mBackground");
            assertEquals(Color.parseColor("#EF6C00"), bar.getColor());
            assertEquals(popover[1], shadowOf(Run.find(photo.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
        }
        // A command with only two of its three parts starts nothing.
        Run.click(web, "cfm://showPopover/Venue||#EF6C00");
        assertNull(Run.next(home));
    }

    // cfm://qr: the camera permission, then Act_QrReader; a session or sponsor code loads that page
    @Test
    public void qrLoadsTheScannedPage() {
        start(new Intent());
        Run.click(web, "cfm://qr");
        assertTrue(Run.grant(home));
        Intent scan = Run.next(home);
        assertEquals(Act_QrReader.class.getName(), scan.getComponent().getClassName());
        // These results are built by hand: session 12 and promotion 21 become paths under HOME.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrType", "session").putExtra("sessionId", "12"));
        assertEquals(HOME + "/program/session/12", shadowOf(web).getLastLoadedUrl());
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrType", "promotion").putExtra("promotionId", "21"));
        assertEquals(HOME + "/sponsor?sponsorId=21", shadowOf(web).getLastLoadedUrl());
    }

    // cfm://login/: stores the member, sets alarms 5 and 60 minutes before each of the member's sessions;
    // a failed look-up says so
    @Test
    public void loginSetsTheMembersAlarms() {
        start(new Intent());
        Run.click(web, "cfm://login/m100");
        // The member id is stored at once, before the sessions are fetched.
        assertEquals("m100", BudUtil.getShareValue(app, "memberId"));
        assertTrue(Run.until(() -> alarms().getScheduledAlarms().size() == 4, 5000));
        List<String> times = new ArrayList<>();
        alarms().getScheduledAlarms().forEach(alarm -> times.add(time(alarm)));
        Collections.sort(times);
        // Two sessions with two alarms each give four: 09:30 gives 08:30 and 09:25, and 16:00
        // gives 15:00 and 15:55.
        assertEquals(Arrays.asList("2030-06-10 08:30", "2030-06-10 09:25", "2030-06-11 15:00", "2030-06-11 15:55"), times);
        ApiServer.stop();
        // With the server stopped, the same login fails and the look-up failure is shown.
        Run.click(web, "cfm://login/m100");
        assertTrue(Run.until(() -> Run.dialog().contains("There is sessions associated with your account."), 5000));
    }

    // cfm://export-memo: the page's getMemo() rows become Downloads/memo.xls (a header row of keys), sent
    // through the e-mail chooser by the app's FileProvider
    @Test
    public void exportMemoSendsTheSheet() throws Exception {
        Run.downloadsInExternalStorage();
        start(new Intent());
        Run.click(web, "cfm://export-memo");
        // The command first asks the page for getMemo(), and the sheet is built from that call's
        // callback value.
        assertEquals("getMemo();", js());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"title\":\"Keynote\",\"memo\":\"slides\"}]");
        Intent mail = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through this app's FileProvider under download/memo.xls.
        assertEquals("content://com.valmerel.ksola2019b.fileprovider/download/memo.xls", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        File memo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memo.xls");
        try (Workbook book = new HSSFWorkbook(new FileInputStream(memo))) {
            // Row 0 holds the keys as a header, so the single memo object takes row 1, and its
            // memo column, "slides", is cell 1.
            assertEquals("title", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("slides", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }
}
