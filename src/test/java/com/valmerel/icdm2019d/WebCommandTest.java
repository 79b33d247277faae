package com.valmerel.icdm2019d;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowToast;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Act_Home home;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        BudUtil.setShareValue(app, "USER_GCM", "command-token");
        home = Robolectric.buildActivity(Act_Home.class).setup().get();
        // webView is static on Act_Home, so it is read after setup, once this test's activity has
        // set it.
        page = Act_Home.webView;
    }

    // camera permission, the QR reader, then the session page loads; an unreadable code keeps scanning
    @Test
    public void qrOpensTheScannedSession() throws Exception {
        // The QR command asks for the camera permission first, and once it is granted the reader
        // is started for a result.
        assertTrue(Run.click(page, "cfm://open?type=qr"));
        assertTrue(Run.grant(home));
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity reader = Run.open(scan);
        Run.surfaceReady(reader);
        // Text that is not a session QR code leaves the reader scanning.
        Run.showQr(reader, "just text");
        assertFalse(reader.isFinishing());
        // A JSON code with qrType session and a sessionId ends the scan with RESULT_OK.
        Run.showQr(reader, "{\"qrType\":\"session\",\"sessionId\":\"12\"}");
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // Handing the reader's result back to home loads the session page, so sessionId 12 gives
        // .../program/session/12.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertEquals("http://client.conference.example/icdm2019d/program/session/12", shadowOf(page).getLastLoadedUrl());
    }

    // link in the browser, e-mail chooser, the call, the map
    @Test
    public void linkMailTelAndMapOpenTheirApps() {
        // The target URL is encoded so its own ? and = stay inside the url parameter, and the link
        // opens in a browser app named by its package.
        assertTrue(Run.click(page, "cfm://open?type=link&url=" + android.net.Uri.encode("http://example.org/a?b=1")));
        Intent link = Run.next(home);
        assertEquals("http://example.org/a?b=1", link.getDataString());
        assertEquals("com.android.chrome", link.getPackage());

        // The cfm form carries the address percent-encoded, with %40 for @. Both forms open a
        // chooser whose wrapped intent holds the same address.
        for (String url : new String[]{"cfm://open?type=mail&mail=desk%40conference.example", "mailto:desk@conference.example"}) {
            assertTrue(Run.click(page, url));
            Intent mail = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{"desk@conference.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        // Both forms give a direct ACTION_CALL for the same number, the cfm one after %3A is
        // decoded to a colon.
        for (String url : new String[]{"cfm://open?type=tel&tel=tel%3A021234567", "tel:021234567"}) {
            assertTrue(Run.click(page, url));
            Intent call = Run.next(home);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:021234567", call.getDataString());
        }
        // A map link opens inside the app, in a screen with its own WebView.
        assertTrue(Run.click(page, "https://maps.google.com/?q=Hall"));
        Activity map = Run.open(Run.next(home));
        assertEquals("https://maps.google.com/?q=Hall", shadowOf(Run.find(map.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
        // With that browser package unavailable, the link still opens an intent that carries its
        // URL.
        Run.browserWithoutChrome();
        assertTrue(Run.click(page, "cfm://open?type=link&url=" + android.net.Uri.encode("http://example.org/b")));
        assertEquals("http://example.org/b", Run.next(home).getDataString());
    }

    // the PDF is downloaded into Downloads and paged through; a failed download says so and finishes
    @Test
    public void pdfIsDownloadedAndPagedThrough() {
        assertTrue(Run.click(page, "cfm://open?type=pdf&url=" + android.net.Uri.encode("http://api.example:8002/files/resource/guide.pdf")));
        Activity download = Run.open(Run.next(home));
        // The download screen starts the renderer and finishes once the file is saved, so this
        // waits up to 5000 ms.
        Intent render = Run.next(download, 5000);
        assertNotNull(render);
        assertTrue(download.isFinishing());
        assertEquals("guide.pdf", render.getStringExtra("fileName"));
        Activity pages = Run.open(render);
        ViewPager pager = pages.findViewById(R.id.vp);
        // guide.pdf has two pages, each shown as one pager item.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((android.widget.ImageView) pager.getChildAt(0)).getDrawable());
        pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pages.isFinishing());
        // The renderer still closes on back when it is opened with a file that does not exist.
        Activity absent = Run.open(new Intent(render).putExtra("fileName", "absent.pdf"));
        absent.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(absent.isFinishing());

        assertTrue(Run.click(page, "cfm://open?type=pdf&user=icdm&id=missing.pdf"));
        Intent missing = Run.next(home);
        // Given user and id instead of url, the resource URL is built from both on a fixed storage
        // host: user icdm and id missing.pdf give .../icdm/resource/missing.pdf.
        assertEquals("https://s3.ap-northeast-2.amazonaws.com/conference-files/icdm/resource/missing.pdf", missing.getStringExtra("resourceUrl"));
        // The URL is pointed at ApiServer so that the failed download happens locally.
        Activity failed = Run.open(missing.putExtra("resourceUrl", "http://api.example:8002/files/resource/missing.pdf"));
        assertTrue(Run.until(failed::isFinishing, 5000));
        // A failed download shows a toast, finishes the screen and starts no renderer.
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Run.next(failed));
    }

    // commands come only from the event's pages; a command without a query and an interrupted permission request do nothing
    @Test
    public void foreignPagesBareCommandsAndInterruptedRequestsDoNothing() {
        // Commands from a page outside the event's site are not handled, so the tel: link returns
        // false.
        page.loadUrl("http://ads.example/");
        assertFalse(Run.click(page, "tel:021234567"));
        page.loadUrl("http://client.conference.example/icdm2019d");
        assertTrue(Run.click(page, "cfm://close"));
        // Empty result arrays for request codes 1, 2 and 11 make each permission callback see no
        // answer.
        for (int request : new int[]{1, 2, 11}) {
            home.onRequestPermissionsResult(request, new String[0], new int[0]);
        }
        assertNull(Run.next(home));
    }

    // the image and app tour requests reach the server
    @Test
    public void imageAndAppTourRequestsAreSent() {
        // Builds a Retrofit RestAdapter on the app's API_URL and calls Imp_API directly, without
        // any screen.
        Imp_API api = new RestAdapter.Builder().setEndpoint(BudUtil.API_URL).build().create(Imp_API.class);
        // getImageFile returns an observable, and toBlocking().first() waits for its single
        // response.
        assertEquals(200, api.getImageFile("files/resource/guide.pdf").toBlocking().first().getStatus());
        // getAppTour reports through a callback, and Run.failure waits up to 5000 ms for its
        // failure. An HTTP kind means the server was reached and answered with an error status.
        assertEquals(RetrofitError.Kind.HTTP, Run.<DAOAppTour>failure(callback -> api.getAppTour("icdm2019d", "command-token", callback), 5000).getKind());
    }

    // the page's memos become Downloads/memo.xls, sent through the e-mail chooser
    @Test
    public void memosAreExportedAsSpreadsheet() throws Exception {
        // Points Downloads at external storage, so the export lands where the test reads it back
        // from below.
        Run.downloadsInExternalStorage();
        assertTrue(Run.click(page, "cfm://share?type=email&attach=memo"));
        // The share command first asks the page for its memos by evaluating getMemo().
        assertEquals("getMemo();", shadowOf(page).getLastEvaluatedJavascript());
        // The page's answer arrives through the evaluation callback as a JSON array of title and
        // memo objects.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "[{\"title\":\"Keynote\",\"memo\":\"slides\"},{\"title\":\"Panel\",\"memo\":\"ask\"}]");
        // The spreadsheet goes out as an attachment through the e-mail chooser.
        Intent send = Run.next(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        File xls = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "memo.xls");
        try (FileInputStream in = new FileInputStream(xls)) {
            // Row 0 holds the headers title and memo, and each memo then gets one row in order, so
            // Panel, the second memo, is row 2.
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            assertEquals("title", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("memo", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Panel", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("ask", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    private void choose(int item) {
        // The latest dialog is a support AlertDialog with a list. Clicking position item picks
        // that choice, and the short wait lets its handling run.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        Run.until(() -> false, 50);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, hence month - 1, and the seconds and milliseconds keep their
        // current values.
        calendar.set(year, month - 1, day, hour, minute);
        // Dividing by 60000 gives whole minutes since the epoch, which drops those leftover
        // seconds. triggerAtTime is divided the same way before the comparison.
        return calendar.getTimeInMillis() / 60000;
    }

    // the chosen alarm is set and remembered, del cancels it; a past session and a server error set none
    @Test
    public void bookmarkSetsAndCancelsTheSessionAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Adding a bookmark first looks the session up on the server, then offers the alarm
        // choices in a dialog.
        assertTrue(Run.click(page, "cfm://callback?type=bookmark&status=add&id=12"));
        assertTrue(Run.until(() -> Run.dialog().contains("5분전"), 5000));
        choose(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Choice 0 is five minutes before the start, so 09:25 fits session 12 starting at 09:30.
        assertEquals(at(2030, 6, 10, 9, 25), alarms.getScheduledAlarms().get(0).triggerAtTime / 60000);
        // The alarm is remembered in the SessionAlarm preference under my_ followed by the session
        // id.
        assertTrue(BudUtil.getStringObjectPref(app, "SessionAlarm").containsKey("my_12"));

        assertTrue(Run.click(page, "cfm://callback?type=bookmark&status=del&id=12"));
        // del cancels the scheduled alarm and drops its SessionAlarm entry.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(BudUtil.getStringObjectPref(app, "SessionAlarm").containsKey("my_12"));

        assertTrue(Run.click(page, "cfm://callback?type=bookmark&status=add&id=5"));
        assertTrue(Run.until(() -> Run.dialog().contains("15분전"), 5000));
        // Session 5 lies in the past, so no alarm is set even after a choice.
        choose(2);
        assertEquals(0, alarms.getScheduledAlarms().size());

        assertTrue(Run.click(page, "cfm://callback?type=bookmark&status=add&id=999"));
        // An unknown session id shows the server's 404 in a dialog.
        assertTrue(Run.until(() -> Run.dialog().contains("404 Not Found"), 5000));
    }

    // login sets alarms 5 and 60 minutes before each of the member's sessions
    @Test
    public void loginSetsAlarmsForTheMembersSessions() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(Run.click(page, "cfm://callback?type=login&id=m100"));
        // Four alarms, two for each of the member's two sessions, are set once the server answers.
        assertTrue(Run.until(() -> alarms.getScheduledAlarms().size() == 4, 5000));
        Map<String, Integer> remembered = BudUtil.getStringObjectPref(app, "SessionAlarm");
        // Entries are keyed by a member1_ or member2_ prefix followed by the session id.
        assertTrue(remembered.keySet().containsAll(Arrays.asList("member1_12", "member2_12", "member1_14", "member2_14")));
        List<Long> times = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.triggerAtTime / 60000);
        }
        // The times fit alarms 5 and 60 minutes before starts at 09:30 and 16:00: 09:25 and 08:30
        // on the first day, 15:55 and 15:00 on the next.
        assertTrue(times.containsAll(Arrays.asList(at(2030, 6, 10, 9, 25), at(2030, 6, 10, 8, 30), at(2030, 6, 11, 15, 55), at(2030, 6, 11, 15, 0))));
    }
}
