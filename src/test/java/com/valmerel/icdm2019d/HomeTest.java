/*
 * Drives Act_Home under Robolectric through its push, alarm and back-key paths, and checks what
 * each one leaves behind: stored preferences, JavaScript evaluated in the static Act_Home.webView,
 * dialogs, posted notifications and devices recorded by ApiServer. Before every test, setUp starts
 * ApiServer and seeds the event id and the static first-token flag. The four tests after the first
 * also seed USER_GCM, so the activity starts with a token already stored. Pushes go straight to
 * FcmListenerService through push, and latestNotification reads posted notifications back.
 */
package com.valmerel.icdm2019d;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.Run;
import com.valmerel.icdm2019d.GCM.SessionInfo_DAO;
import com.valmerel.icdm2019d.util.BudUtil;
import com.valmerel.stubs.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        // isFirstGcm is a static field, so it is reset here rather than letting a value from an
        // earlier test carry over.
        ReflectionHelpers.setStaticField(Act_Home.class, "isFirstGcm", true);
    }

    /**
     * Returns the last entry in the shadow NotificationManager's list, or null when nothing was
     * posted. Callers use it right after the step that posts, so that entry is the one that step
     * created.
     */
    private static Notification latestNotification(Application app) {
        Notification last = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            last = n;
        }
        return last;
    }

    /**
     * Delivers an FCM data message straight to a freshly set-up FcmListenerService. ptype selects
     * the kind of push (the tests use notice and vote), and vid is the item the page is sent to.
     */
    private static void push(String ptype, String vid, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("ptype", ptype);
        data.put("vid", vid);
        data.put("message", message);
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        // The condition never holds, so this only lets the full 100 ms pass, giving the dialog or
        // notification work time to run before the caller asserts.
        Run.until(() -> false, 100);
    }

    // the first page load fetches the token through CallGCM, stores it and hands it to the page
    @Test
    public void firstPageLoadHandsTheTokenToThePage() {
        // The first call starts token issue and may still return null, so the next line polls for
        // up to 2000 ms until a token exists.
        FirebaseInstanceId.getInstance().getToken();
        assertTrue(Run.until(() -> FirebaseInstanceId.getInstance().getToken() != null, 2000));
        Robolectric.buildActivity(Act_Home.class).setup();
        // Simulates the page finishing its load, which is the point at which the token is handed
        // to the page.
        Run.pageFinished(Act_Home.webView);
        String issued = FirebaseInstanceId.getInstance().getToken();
        assertEquals(issued, BudUtil.getShareValue(app, "USER_GCM"));
        // The token is wrapped in double quotes as a JavaScript string argument, so the page
        // receives it as a string.
        assertEquals("saveToken(\"" + issued + "\");", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
        // Registration with the server finishes asynchronously, so this polls for the device entry
        // instead of checking once.
        assertTrue(Run.until(() -> ApiServer.devices.containsKey(issued), 5000));
    }

    // app in front, the Notice dialog; View sends CFNavPush to the page
    @Test
    public void pushInFrontShowsTheDialogAndViewNavigatesThePage() {
        BudUtil.setShareValue(app, "USER_GCM", "front-token");
        Act_Home home = Robolectric.buildActivity(Act_Home.class).setup().get();
        // Android hands a receiver registered by an activity that activity; Robolectric hands its base context
        home.getBaseContext().setTheme(R.style.Theme_AppCompat_Light);
        // The activity is resumed at this point, so the notice push takes the in-app dialog path
        // rather than posting a notification.
        push("notice", "31", "Room change");
        assertTrue(Run.dialog().contains("Notice"));
        assertTrue(Run.dialog().contains("Room change"));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        // vid is quoted, so "31" reaches CFNavPush as a string, not a number.
        assertEquals("javascript:CFNavPush('noticeDetail', \"31\");", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
    }

    // app behind, a notification; its tap opens Act_Home, which sends CFNavPush after the page loads
    @Test
    public void pushBehindPostsANotificationThatOpensTheVote() {
        BudUtil.setShareValue(app, "USER_GCM", "behind-token");
        ActivityController<Act_Home> home = Robolectric.buildActivity(Act_Home.class).setup();
        // Pausing and stopping puts the activity behind, which is what makes the vote push post a
        // notification instead of showing a dialog.
        home.pause().stop();
        push("vote", "4", "ignored for votes");
        Notification notification = latestNotification(app);
        // For a vote the text is fixed rather than taken from the pushed message, which is why the
        // message argument above plays no part.
        assertEquals("[Voting] 투표가 시작되었습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent unwraps the notification's PendingIntent, so the test can start the
        // activity a tap would open.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity opened = Run.open(tap);
        // CFNavPush is sent only after the reopened page reports that it finished loading, so the
        // load end is simulated before the check.
        Run.pageFinished(Act_Home.webView);
        assertEquals("javascript:CFNavPush('vote.voting', \"4\");", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
        opened.finish();
    }

    // the alarm's broadcast posts the session notification; its tap opens Act_Home
    @Test
    public void alarmPostsTheSessionNotification() {
        BudUtil.setShareValue(app, "USER_GCM", "alarm-token");
        Act_Home home = Robolectric.buildActivity(Act_Home.class).setup().get();
        // Gson's fromJson parses leniently, which lets this single-quoted JSON build the
        // SessionInfo_DAO that createAlarm schedules from.
        home.createAlarm(new Gson().fromJson("{'session':{'id':'12','title':'Opening Keynote','startTime':'09:30'},"
                + "'room':{'roomName':'Grand Hall'},'date':{'date':'2030-06-10'}}", SessionInfo_DAO.class), 5, "my");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The session lies far in the future, so the test fires the first scheduled alarm directly
        // instead of waiting for it, which sends its broadcast at once.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        Run.until(() -> false, 100);
        Notification notification = latestNotification(app);
        assertEquals("강의 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is built as [startTime] title, roomName: 09:30, Opening Keynote and Grand Hall
        // give [09:30] Opening Keynote, Grand Hall.
        assertEquals("[09:30] Opening Keynote, Grand Hall", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Act_Home.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // back closes the page popup, else goes back in the page, else asks before leaving
    @Test
    public void backKeyClosesPopupThenGoesBackThenAsks() {
        BudUtil.setShareValue(app, "USER_GCM", "back-token");
        Act_Home home = Robolectric.buildActivity(Act_Home.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // This callback URL tells the activity that the page opened a popup, and the assert checks
        // that the URL was handled.
        assertTrue(Run.click(Act_Home.webView, "cfm://callback?type=popup&status=show"));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With a popup open, back asks the page to close the popup instead of navigating or
        // leaving.
        assertEquals("javascript:popupClose()", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());

        shadowOf(Act_Home.webView).setCanGoBack(true);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no popup and page history available, back goes back once in the WebView.
        assertEquals(1, shadowOf(Act_Home.webView).getGoBackInvocations());

        shadowOf(Act_Home.webView).setCanGoBack(false);
        // Opening and then closing a popup shows that the close callback clears the popup state,
        // so the next back press falls through to the leave prompt.
        assertTrue(Run.click(Act_Home.webView, "cfm://callback?type=popup&status=show"));
        assertTrue(Run.click(Act_Home.webView, "cfm://callback?type=popup&status=close"));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(Run.dialog().contains(app.getString(R.string.msg_finish)));
        // Confirming the leave prompt finishes the activity.
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }
}
