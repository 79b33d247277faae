/*
 * Exercises the screens around events and beacons: event code certification, the notice and link
 * WebView pages, the beacon AppService with its promotion popup and notifications, and the
 * promotion list. Each test starts ApiServer, and each test whose screen reads the current event
 * seeds USER_ID first. certify and beaconService perform the steps that start a screen or the
 * service. visit replays a beacon visit by starting AppService again with a place id.
 */
package com.valmerel.icdm2019d;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valmerel.Run;
import com.valmerel.icdm2019d.Beacon.AppService;
import com.valmerel.icdm2019d.Beacon.UI.Act_Promotion;
import com.valmerel.icdm2019d.Beacon.UI.Act_PromotionDetails;
import com.valmerel.icdm2019d.Beacon.UI.Act_PromotinPopUp;
import com.valmerel.icdm2019d.util.BudUtil;
import com.valmerel.stubs.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
    }

    /**
     * Opens a fresh certification screen, types the code and presses send. The caller checks the
     * outcome afterwards, because the lookup of a real code completes later.
     */
    private Activity certify(String code) {
        Activity screen = Robolectric.buildActivity(Act_CodeCertification.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_input)).setText(code);
        screen.findViewById(R.id.bt_send).performClick();
        return screen;
    }

    // a known code stores the event and opens home; empty and unknown codes say so
    @Test
    public void codeCertification() {
        // The spaces around the code are dropped, so " icdm2019d " is stored as icdm2019d.
        Activity known = certify(" icdm2019d ");
        Intent home = Run.next(known, 5000);
        assertNotNull(home);
        assertEquals(Act_Home.class.getName(), home.getComponent().getClassName());
        assertEquals("icdm2019d", BudUtil.getShareValue(app, "USER_ID"));
        // The event's colour is stored next to its id once the lookup succeeds.
        assertEquals("#1E5AA8", BudUtil.getShareValue(app, "USER_COLOR"));
        // The certification screen finishes itself once home is opened.
        assertTrue(known.isFinishing());

        // An empty code gets its dialog right away, so no polling is needed, unlike the unknown
        // code below, which waits for the server's answer.
        certify("");
        assertTrue(Run.dialog().contains(app.getString(R.string.EmptyCode)));

        Activity unknown = certify("nosuchevent");
        assertTrue(Run.until(() -> Run.dialog().contains(app.getString(R.string.notCode)), 5000));
        // An unknown code starts no activity.
        assertNull(Run.next(unknown));
    }

    // the notice page for vid, closed by cfm://close; Act_Link shows its url
    @Test
    public void noticeAndLinkPages() {
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        // vid 3 becomes the fragment of the notice URL, so the page loads
        // .../icdm2019d#//notice/3.
        Activity notice = Robolectric.buildActivity(Act_CallNotifications.class, new Intent().putExtra("vid", "3")).setup().get();
        android.webkit.WebView page = notice.findViewById(R.id.wv_voting);
        assertEquals("http://conf-client.example/icdm2019d#//notice/3", shadowOf(page).getLastLoadedUrl());
        // A link to another page of the event loads in the same WebView.
        Run.click(page, "http://conf-client.example/icdm2019d#/vote/3");
        assertEquals("http://conf-client.example/icdm2019d#/vote/3", shadowOf(page).getLastLoadedUrl());
        Run.click(page, "cfm://close");
        assertTrue(notice.isFinishing());

        // Act_Link loads the url extra in its WebView.
        Activity link = Robolectric.buildActivity(Act_Link.class, new Intent().putExtra("url", "http://conf-client.example/map")).setup().get();
        assertEquals("http://conf-client.example/map", shadowOf((android.webkit.WebView) link.findViewById(R.id.wv_link)).getLastLoadedUrl());
    }

    /**
     * Answers request code 9 with a granted coarse-location permission, which starts the beacon
     * service, and returns the intent of the service that was started.
     */
    private Intent beaconService(Activity home) {
        home.onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Each visit builds and starts a new AppService on a copy of the service intent with title set
     * to the place id, so the caller's intent stays unchanged between visits. startCommand gets
     * flags 0 and start id 1.
     */
    private static void visit(Intent service, String place) {
        Robolectric.buildService(AppService.class, new Intent(service).putExtra("title", place)).create().startCommand(0, 1);
    }

    // a visit in front is posted once and shows the popup, which leads to the details; behind, a notification
    @Test
    public void beaconVisitPostsOnceAndShowsThePromotion() {
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        BudUtil.setShareValue(app, "UserInfo", UUID.randomUUID().toString());
        Activity home = Robolectric.buildActivity(Act_Home.class).setup().get();
        Intent service = beaconService(home);
        assertEquals(AppService.class.getName(), service.getComponent().getClassName());

        visit(service, "7");
        // The array holds the started intent because a lambda can only capture effectively final
        // locals.
        Intent[] popup = new Intent[1];
        // The popup starts only after the server answers for place 7, so this polls for it.
        assertTrue(Run.until(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(Act_PromotinPopUp.class.getName(), popup[0].getComponent().getClassName());
        assertEquals("Acme Robotics", popup[0].getStringExtra("title"));
        Activity thanks = Run.open(popup[0]);
        // The thanks text puts the company name in brackets ahead of a fixed message.
        assertTrue(Run.texts(thanks.getWindow().getDecorView()).contains("[Acme Robotics] 방문해 주셔서 감사합니다!"));
        // The first button in the popup leads to the details screen.
        Run.find(thanks.getWindow().getDecorView(), Button.class).get(0).performClick();
        Activity details = Run.open(Run.next(thanks));
        assertTrue(Run.until(() -> Run.texts(details.getWindow().getDecorView()).toString().contains("robot arm demo"), 5000));

        // A second visit to place 7 starts nothing, even after 1500 ms, because each place is
        // shown once.
        visit(service, "7");
        Run.until(() -> false, 1500);
        assertNull(shadowOf(app).getNextStartedActivity());

        // AppService.background is a static flag. Setting it sends the visits below down the
        // notification path, and it is reset at the end so later tests see the foreground path.
        AppService.background = true;
        visit(service, "8");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(Run.until(() -> shadowOf(notifications).size() == 1, 5000));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("[Data Lake Inc.] Thank you for visiting!", notification.extras.getString(Notification.EXTRA_TEXT));
        // Another place posts a second notification rather than replacing the first one, and the
        // first one's tap intent still carries id 8.
        visit(service, "21");
        assertTrue(Run.until(() -> shadowOf(notifications).size() == 2, 5000));
        assertEquals("8", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("id"));
        AppService.background = false;
    }

    // Act_Promotion lists the event's promotions; a row opens its details
    @Test
    public void promotionsAreListed() {
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        Activity list = Robolectric.buildActivity(Act_Promotion.class).setup().get();
        // Act_Promotion keeps its data in the static promotion field, which is set by the time
        // setup returns.
        assertTrue(Act_Promotion.promotion != null);
        ListView rows = Run.find(list.getWindow().getDecorView(), ListView.class).get(0);
        // The adapter is attached once the list arrives, so this polls for it before counting
        // rows.
        assertTrue(Run.until(() -> rows.getAdapter() != null, 5000));
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Data Lake Inc.", rows.getAdapter().getItem(1));
        // Clicking position 1, the Data Lake Inc. row, opens the details with id 8, the same id
        // the beacon test uses for place 8.
        rows.performItemClick(null, 1, 1);
        Intent details = Run.next(list);
        assertEquals(Act_PromotionDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("8", details.getStringExtra("id"));
    }
}
