package com.valmerel.encoreseoul2019d;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.valmerel.Run;
import com.valmerel.encoreseoul2019d.util.BudUtil;
import com.valmerel.icdm2019d.Imp_API;
import com.valmerel.icdm2019d.util.VerticalViewPager;
import com.valmerel.stubs.ApiServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import retrofit.RestAdapter;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the page's commands, the page's bridges and encore's other screens
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * A URL of the event's own pages: commands are only honoured from these, and
     * homeAndBackBridges uses it as the first page.
     */
    private static final String EVENT = "http://event.example/#/event/encoreseoul2019d";
    /**
     * memoIsSentAsSpreadsheet reads memo.xls back from here.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private Act_Home home;
    private WebView webView;
    /**
     * The shadow gives the loaded URL, the last evaluated script and its callback, the history and
     * the bridges the page sees.
     */
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        home = HomeTest.home(new Intent());
        webView = Act_Home.webView;
        page = shadowOf(webView);
    }

    /**
     * Each step waits on the previous: the qr command asks for the camera, the granted permission
     * lets the home start the reader, and surfaceReady lets the reader take preview frames.
     */
    private String scan(String text) throws Exception {
        Run.click(webView, "cfm://open?type=qr");
        Run.grant(home);
        Activity reader = Run.open(Run.next(home));
        Run.surfaceReady(reader);
        // A code not of the app's format comes first; the reader must still be open before each
        // frame, so it keeps scanning until the recognised code arrives and then finishes.
        for (String qr : new String[] {"not a code of ours", text}) {
            assertFalse(reader.isFinishing());
            Run.showQr(reader, qr);
        }
        assertTrue(reader.isFinishing());
        // Robolectric matches this intent to the home's earlier request for the reader, so it must
        // name the reader's class; the reader's result code and data reach the home's result
        // handler, which loads the page.
        shadowOf(home).receiveResult(new Intent(home, com.valmerel.icdm2019d.Act_QrReader.class), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        return page.getLastLoadedUrl();
    }

    // camera permission, the QR reader (other codes keep it scanning), then the session or sponsor page
    @Test
    public void qrOpensTheSessionOrSponsorPage() throws Exception {
        // Example: a session code with sessionId 12 loads program/session/12, a promotion code
        // with promotionId 7 loads sponsor?sponsorId=7.
        assertEquals("http://client.example/encoreseoul2019d/program/session/12", scan("{\"qrType\":\"session\",\"sessionId\":\"12\"}"));
        assertEquals("http://client.example/encoreseoul2019d/sponsor?sponsorId=7", scan("{\"qrType\":\"promotion\",\"promotionId\":\"7\"}"));
    }

    // link to the browser, mail and mailto: to the e-mail chooser, tel and tel: to the call
    @Test
    public void linkMailAndTelLeaveForTheirApps() {
        // The url parameter is URL-encoded; the browser intent carries it decoded as its data.
        Run.click(webView, "cfm://open?type=link&url=https%3A%2F%2Fexample.org%2Fa");
        assertEquals("https://example.org/a", Run.next(home).getDataString());
        // The command and a plain mailto: link both start a chooser whose wrapped send intent
        // holds the address in EXTRA_EMAIL.
        for (String url : new String[] {"cfm://open?type=mail&mail=desk%40encore.example", "mailto:desk@encore.example"}) {
            Run.click(webView, url);
            Intent send = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[] {"desk@encore.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        // A plain tel: link and the command with an encoded tel: URL both place a direct
        // ACTION_CALL to the same number.
        for (String url : new String[] {"tel:+82-2-000-0001", "cfm://open?type=tel&tel=tel%3A%2B82-2-000-0001"}) {
            Run.click(webView, url);
            Intent call = Run.next(home);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:+82-2-000-0001", call.getDataString());
        }
        // With a browser installed but not Chrome, and unresolved activities reported as not
        // found, the link goes out with no package set, as the "null" checked below shows.
        Run.browserWithoutChrome();
        Run.click(webView, "cfm://open?type=link&url=https%3A%2F%2Fexample.org%2Fb");
        Intent browser = Run.next(home);
        assertEquals("https://example.org/b null", browser.getDataString() + " " + browser.getPackage());
    }

    // commands come only from the event's pages; a command without a query and an interrupted permission request do nothing
    @Test
    public void foreignPagesBareCommandsAndInterruptedRequestsDoNothing() {
        webView.loadUrl("http://ads.example/");
        // false means the client does not take over the URL, so the WebView would load it itself
        // and nothing is started.
        assertFalse(Run.click(webView, "tel:+82-2-000-0001"));
        webView.loadUrl(EVENT);
        // The close command is taken over (true) but starts nothing.
        assertTrue(Run.click(webView, "cfm://close"));
        // Empty permission and result arrays stand for a request the user interrupted; none of
        // these request codes may start an activity, as the null below checks.
        for (int request : new int[] {1, 2, 11}) {
            home.onRequestPermissionsResult(request, new String[0], new int[0]);
        }
        assertNull(Run.next(home));
    }

    // a PDF is downloaded and paged through
    @Test
    public void pdfIsDownloadedAndShown() {
        // The PDF is served by ApiServer; the command opens the PDF activity, which downloads it
        // on a real thread before starting the renderer, hence the wait of up to 5 s.
        Run.click(webView, "cfm://open?type=pdf&url=http%3A%2F%2Fapi.example%3A8002%2Fpdf%2Fguide.pdf");
        Activity pdf = Run.open(Run.next(home));
        Intent render = Run.next(pdf, 5000);
        assertNotNull(render);
        // The pager's adapter has one page per page of the served PDF, two here.
        assertEquals(2, Run.find(Run.open(render).getWindow().getDecorView(), VerticalViewPager.class).get(0).getAdapter().getCount());
    }

    // the page's memos become Downloads/memo.xls, sent through the e-mail chooser
    @Test
    public void memoIsSentAsSpreadsheet() throws Exception {
        // Puts public Downloads under external storage, as on a device, before the app writes the
        // file there.
        Run.downloadsInExternalStorage();
        Run.click(webView, "cfm://share?type=email&attach=memo");
        // The share command asks the page for its memos through evaluateJavascript; the test
        // answers that callback with a JSON array of two memos.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"title\":\"Keynote\",\"memo\":\"slides\"},{\"title\":\"Panel\",\"memo\":\"ask\"}]");
        Intent send = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.valmerel.encoreseoul2019d.fileprovider/download/memo.xls", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        Sheet sheet = new HSSFWorkbook(new FileInputStream(new File(downloads, "memo.xls"))).getSheetAt(0);
        // Row 0 is the header, with "memo" in column 1; memos follow from row 1, so the second
        // memo's title is at row 2, column 0.
        assertEquals("memo", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("Panel", sheet.getRow(2).getCell(0).getStringCellValue());
    }

    private static long minutes(int day, int hour, int minute) {
        // GregorianCalendar counts months from zero, so 5 is the sixth month; the result is whole
        // minutes since the epoch in the default time zone, comparable with triggerAtTime / 60000
        // whatever the seconds.
        return new GregorianCalendar(2030, 5, day, hour, minute).getTimeInMillis() / 60000;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(home.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private void choose(String title, int item) {
        // Waits for the list dialog by its title, then clicks the item at that position on the
        // support AlertDialog's ListView.
        assertTrue(Run.until(() -> Run.dialog().contains(title), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private void bookmark(String sessionId, int item) {
        // Adding a bookmark makes the home fetch the session and offer alarm choices in a list
        // dialog.
        Run.click(webView, "cfm://callback?type=bookmark&status=add&id=" + sessionId);
        choose("알람을 설정하시겠습니까?", item);
    }

    // the chosen alarm is set; its broadcast posts the notification, whose tap opens the home; del cancels it
    @Test
    public void bookmarkSetsAndCancelsTheAlarm() {
        bookmark("12", 0);
        // Session 12 starts at 09:30, as its notification shows, and item 0 sets the alarm for
        // 09:25, 5 minutes before.
        assertEquals(minutes(10, 9, 25), alarms().get(0).triggerAtTime / 60000);
        // fireAlarm sends the alarm's broadcast; idling lets its receiver post the notification.
        shadowOf(home.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
        Run.until(() -> false, 0);
        Notification notification = shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("강의 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[09:30] Opening Keynote, Grand Hall", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Act_Home.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        bookmark("13", 2);
        // del removes only session 12's alarm, leaving session 13's at 10:45.
        Run.click(webView, "cfm://callback?type=bookmark&status=del&id=12");
        assertEquals(1, alarms().size());
        assertEquals(minutes(10, 10, 45), alarms().get(0).triggerAtTime / 60000);
    }

    // bookmark rules: no alarm chosen or a past session sets none; an unknown session shows the server's error
    @Test
    public void bookmarkWithoutAlarmPastOrUnknownSession() {
        // Item 3 chooses no alarm, and session 5 has already passed, so neither schedules one.
        bookmark("12", 3);
        bookmark("5", 0);
        assertTrue(alarms().isEmpty());
        Run.click(webView, "cfm://callback?type=bookmark&status=add&id=99");
        // Unknown session 99 gets a 404 from ApiServer, whose message the home shows.
        assertTrue(Run.until(() -> Run.dialog().contains("404 Not Found"), 5000));
    }

    // login sets alarms 5 and 60 minutes before each of the member's sessions
    @Test
    public void loginSetsTheMembersAlarms() {
        Run.click(webView, "cfm://callback?type=login&id=m100");
        // Member m100 has two sessions, each given alarms 60 and 5 minutes before: 09:30 gives
        // 08:30 and 09:25, 16:00 on day 11 gives 15:00 and 15:55.
        assertTrue(Run.until(() -> alarms().size() == 4, 5000));
        // Sorted, so the check does not depend on the order alarms were scheduled.
        long[] times = alarms().stream().mapToLong(alarm -> alarm.triggerAtTime / 60000).sorted().toArray();
        assertArrayEquals(new long[] {minutes(10, 8, 30), minutes(10, 9, 25), minutes(11, 15, 0), minutes(11, 15, 55)}, times);
    }

    // a map link opens Act_MapView, which shows it
    @Test
    public void mapLinkShowsTheMap() {
        // The client takes over a maps.google.com link and opens Act_MapView, which loads the same
        // URL in its own WebView.
        Run.click(webView, "https://maps.google.com/?q=Seoul");
        Activity map = Run.open(Run.next(home));
        assertEquals("https://maps.google.com/?q=Seoul", shadowOf(Run.find(map.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }

    // android_info.userInfo sends the stored user; android.setKeyboardDown hides the keyboard
    @Test
    public void userInfoAndKeyboardBridges() {
        // The bridge reads id, age and gender from these preferences and sends them to the page as
        // one JSON object.
        home.getSharedPreferences(Const.PER_FILE_PATH, Context.MODE_PRIVATE).edit()
                .putString(Const.PER_ID, "m100").putString(Const.PER_AGE, "30").putString(Const.PER_GENDER, "F").commit();
        ((Act_Home.AndroidGetUserInfo) page.getJavascriptInterface("android_info")).userInfo();
        assertEquals("sendUserInfo('{\"id\":\"m100\",\"age\":\"30\",\"gender\":\"F\"}');", page.getLastEvaluatedJavascript());

        InputMethodManager keyboard = home.getSystemService(InputMethodManager.class);
        shadowOf(home).setCurrentFocus(webView);
        // Focus and a shown keyboard give setKeyboardDown something to hide.
        keyboard.showSoftInput(webView, 0);
        ((Act_Home.AndroidBridge) page.getJavascriptInterface("android")).setKeyboardDown();
        // Idled so any work the bridge posted to the main thread runs before the check.
        Run.until(() -> false, 0);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    // android_home.home returns to the first page; android_back.back goes back, or up the agenda pages
    @Test
    public void homeAndBackBridges() {
        for (String url : new String[] {EVENT, EVENT + "/agendaList", EVENT + "/notice"}) {
            // History holds the first page, the agenda list and the notice; home() loads the first
            // page and clears history.
            page.pushEntryToHistory(url);
        }
        ((Act_Home.AndroidHome) page.getJavascriptInterface("android_home")).home();
        assertEquals(EVENT, webView.getUrl());
        assertTrue(page.wasClearHistoryCalled());

        Act_Home.AndroidBack back = (Act_Home.AndroidBack) page.getJavascriptInterface("android_back");
        page.pushEntryToHistory(EVENT);
        page.pushEntryToHistory(EVENT + "/notice");
        // With history, back goes to the previous entry, EVENT.
        back.back();
        assertEquals(EVENT, webView.getUrl());
        webView.loadUrl(EVENT + "/agenda/12");
        page.setCanGoBack(false);
        // On an agenda detail with no history, back goes up to agenda/all, then up again to
        // agendaList.
        back.back();
        assertEquals(EVENT + "/agenda/all", webView.getUrl());
        back.back();
        assertEquals(EVENT + "/agendaList", webView.getUrl());
        page.setCanGoBack(true);
        // With history again, back goes to the previous entry instead of up.
        back.back();
        assertEquals(EVENT, webView.getUrl());
    }

    // Act_drawing shows a win with its confirm dialog, or a loss that closes at once
    @Test
    public void drawingShowsWinAndLoss() {
        Activity win = Robolectric.buildActivity(Act_drawing.class, new Intent().putExtra("isWinner", "true").putExtra("msg", "1st prize")).setup().get();
        // A win shows the message and the button that asks for confirmation; its positive button
        // finishes the activity.
        assertEquals(Arrays.asList("1st prize", "당첨자 확인"), Run.texts(win.findViewById(android.R.id.content)));
        win.findViewById(R.id.bt_event).performClick();
        assertEquals(win.getString(R.string.msg), Run.dialog().get(0));
        Run.press(BUTTON_POSITIVE);
        assertTrue(win.isFinishing());

        Activity loss = Robolectric.buildActivity(Act_drawing.class, new Intent().putExtra("isWinner", "false").putExtra("msg", "next time")).setup().get();
        assertEquals(Arrays.asList("next time", "닫기"), Run.texts(loss.findViewById(android.R.id.content)));
        loss.findViewById(R.id.bt_event).performClick();
        // On a loss the same button finishes the activity at once, with no dialog.
        assertTrue(loss.isFinishing());
    }

    // DialogActivity answers its Messenger with 1 (cancel) or 2 (submit) and ignores the back key
    @Test
    public void dialogActivityAnswersItsMessenger() {
        List<Integer> answers = new ArrayList<>();
        // Messages are queued to the main looper and only delivered when it is idled below.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> answers.add(message.what)));
        for (int button : new int[] {R.id.cancel, R.id.submit}) {
            Activity dialog = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("messenger", messenger)).setup().get();
            // The back key is consumed (true) and does not finish the dialog.
            assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertFalse(dialog.isFinishing());
            dialog.findViewById(button).performClick();
            assertTrue(dialog.isFinishing());
        }
        Run.until(() -> false, 0);
        // Cancel sends 1 and submit sends 2, in the order the buttons were clicked.
        assertEquals(Arrays.asList(1, 2), answers);
    }

    // AlarmSetupCallback offers the alarm choice for the server's session and sets it; or shows the error
    @Test
    public void alarmSetupCallbackSetsTheChosenAlarm() {
        // Calls the session API directly with Retrofit, without the page, so AlarmSetupCallback is
        // tested on its own.
        Imp_API api = new RestAdapter.Builder().setEndpoint(BudUtil.API_URL).build().create(Imp_API.class);
        api.getSessionInfo("encoreseoul2019d", "13", new AlarmSetupCallback(home));
        // The callback's dialog title differs from bookmark's; item 1 for session 13 sets 10:50.
        choose("알람을 설정을 하시겠습니까?", 1);
        assertEquals(minutes(10, 10, 50), alarms().get(0).triggerAtTime / 60000);
        // The chosen alarm is also stored in the SessionAlarm preference under my_13.
        assertTrue(BudUtil.getStringObjectPref(home, "SessionAlarm").containsKey("my_13"));
        api.getSessionInfo("encoreseoul2019d", "99", new AlarmSetupCallback(home));
        // For unknown session 99 the callback shows ApiServer's 404 message.
        assertTrue(Run.until(() -> Run.dialog().contains("404 Not Found"), 5000));
    }
}
