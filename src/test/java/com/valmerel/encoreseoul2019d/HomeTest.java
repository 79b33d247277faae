/*
 * Tests Act_Splash and Act_Home against ApiServer: the launch path from splash through token,
 * permission and device registration to the home's WebView and sponsor popup, the server-down
 * error, the update prompt, the token hand-off on the first page load, push handling in front and
 * behind, and the back key. setUp starts ApiServer and clears LocalBroadcastManager's static
 * instance before each test. home() prepares the version and the shared values the splash would
 * leave, so tests can build the home directly. Tests set and read static state (Act_Home.webView,
 * Act_Home.isFirstGcm, FcmListenerService.isBackground) directly.
 */
package com.valmerel.encoreseoul2019d;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valmerel.Run;
import com.valmerel.encoreseoul2019d.util.BudUtil;
import com.valmerel.stubs.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Without this, receivers that earlier tests' activities registered would still sit in the
        // static instance and get this test's broadcasts.
        Run.freshLocalBroadcasts();
    }

    /** Act_Home as the splash leaves it, the installed version being the server's. */
    static Act_Home home(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // With the installed versionName equal to the server's, the home shows no update dialog;
        // newerServerVersionAsksToUpdate builds Act_Home without this line and gets one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        // USER_ID and USER_GCM are the values the home reads; "test-token" is not a token
        // FirebaseInstanceId issued.
        BudUtil.setShareValue(app, "USER_ID", "encoreseoul2019d");
        BudUtil.setShareValue(app, "USER_GCM", "test-token");
        return Robolectric.buildActivity(Act_Home.class, intent).setup().get();
    }

    // token refresh, storage permission, event, home with the token cookie, device registered, sponsor page
    @Test
    public void startOpensHomeWithSponsorPopupAndRegistersTheDevice() {
        Activity splash = Robolectric.buildActivity(Act_Splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // grant stays false until the splash has made a permission request, so until retries it
        // for up to 5 s.
        assertTrue(Run.until(() -> Run.grant(splash), 5000));
        String token = BudUtil.getShareValue(app, "USER_GCM");
        // The splash has stored a 32-character token under USER_GCM, read here to match the cookie
        // and the registered device.
        assertEquals(32, token.length());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("encoreseoul2019d"));
        // The splash reaches ApiServer on real threads first, hence the wait of up to 8 s.
        Intent next = Run.next(splash, 8000);
        assertNotNull(next);
        Activity home = Run.open(next);
        // Act_Home.webView is static, so it is read without the activity instance.
        assertEquals("http://client.example/encoreseoul2019d", shadowOf(Act_Home.webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("http://client.example/").contains("device_token=" + token));
        // Registration runs on a background thread, so the map is polled rather than checked once.
        assertTrue(Run.until(() -> ApiServer.devices.containsKey(token), 5000));
        assertEquals("encoreseoul2019d", ApiServer.devices.get(token).get("event"));
        assertEquals("com.valmerel.encoreseoul2019d", ApiServer.devices.get(token).get("bundle"));
        // The sponsor popup is a fragment tagged "dialog"; its first WebView is the one checked.
        WebView sponsor = Run.find(home.getFragmentManager().findFragmentByTag("dialog").getView(), WebView.class).get(0);
        assertEquals("http://client.example/encoreseoul2019d#/sponsor", shadowOf(sponsor).getLastLoadedUrl());
    }

    // error path: the server cannot be reached, the error dialog, then the splash finishes
    @Test
    public void serverDownShowsTheErrorAndFinishes() {
        // Stopped before the splash starts, so its request fails and the dialog shows "Connection
        // refused".
        ApiServer.stop();
        Activity splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        assertTrue(Run.until(() -> Run.grant(splash), 5000));
        assertTrue(Run.until(() -> Run.dialog().contains("Connection refused"), 8000));
        Run.press(BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // The splash never got to store a user id.
        assertEquals("", BudUtil.getShareValue(app, "USER_ID"));
    }

    // a newer version on the server asks to update; 확인 opens its URL
    @Test
    public void newerServerVersionAsksToUpdate() {
        BudUtil.setShareValue(app, "USER_ID", "encoreseoul2019d");
        BudUtil.setShareValue(app, "USER_GCM", "old-version-token");
        // Built without home(), so the installed version is not the server's and the home shows
        // the update dialog.
        Activity home = Robolectric.buildActivity(Act_Home.class).setup().get();
        assertTrue(Run.until(() -> Run.dialog().contains("확인"), 5000));
        Run.press(BUTTON_POSITIVE);
        // The positive button starts a view intent for the app's store page.
        assertEquals("market://details?id=com.valmerel.encoreseoul2019d", Run.next(home).getDataString());
    }

    // the first page load fetches the FCM token (CallGCM), hands it to the page and registers it
    @Test
    public void firstPageLoadHandsTheTokenToThePage() {
        // Forces the home down its first-token branch on the next page load.
        ReflectionHelpers.setStaticField(Act_Home.class, "isFirstGcm", true);
        // The token is requested once and the looper idled before it is read again, so the value
        // compared is the one the page will be handed.
        FirebaseInstanceId.getInstance().getToken();
        Run.until(() -> false, 0);
        String token = FirebaseInstanceId.getInstance().getToken();
        home(new Intent());
        Run.pageFinished(Act_Home.webView);
        // pageFinished makes the WebView client run its page-load code, which evaluates saveToken
        // with the token.
        assertEquals("saveToken('" + token + "');", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
        assertTrue(Run.until(() -> ApiServer.devices.containsKey(token), 5000));
    }

    private static void push(String ptype) {
        // The message carries ptype, vid "5" and text; the home turns ptype and vid into the
        // CFNavPush arguments checked by the tests below.
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(Map.of("ptype", ptype, "vid", "5", "message", "Lunch moved")));
    }

    // a push while the home is in front: the Notice dialog; View sends CFNavPush to the page
    @Test
    public void pushInFrontShowsNoticeAndNavigates() {
        // Android hands the receiver its activity, Robolectric the activity's base context: give that the theme
        home(new Intent()).getBaseContext().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        push("notice");
        // Both the title and the message text must be on screen in the newest dialog.
        assertTrue(Run.until(() -> Run.dialog().contains("Notice") && Run.dialog().contains("Lunch moved"), 2000));
        Run.press(BUTTON_POSITIVE);
        // ptype "notice" became the page route 'noticeDetail', with vid 5 as its id.
        assertEquals("javascript:CFNavPush('noticeDetail', '5');", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
    }

    // a push while the app is behind: a notification; its tap opens the home, which navigates
    @Test
    public void pushBehindNotifiesAndItsTapNavigates() {
        // Makes the service post a notification instead of showing a dialog.
        FcmListenerService.isBackground = true;
        push("vote");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("[Voting] 투표가 시작되었습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's saved intent carries the push data; the home built with it navigates
        // once the page has finished loading.
        home(shadowOf(notification.contentIntent).getSavedIntent());
        Run.pageFinished(Act_Home.webView);
        assertEquals("javascript:CFNavPush('vote.voting', '5');", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
        // Set again so this second push, which has no ptype, is also treated as in background.
        FcmListenerService.isBackground = true;
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(Map.of("vid", "6", "message", "Hall B")));
        // Without a ptype, the message text still reaches a posted notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(posted -> "Hall B".equals(posted.extras.getString(Notification.EXTRA_TEXT))));
    }

    // the back key closes the page popup, then goes back in the page, then asks before leaving
    @Test
    public void backKeyClosesPopupGoesBackThenAsks() {
        Act_Home home = home(new Intent());
        WebView webView = Act_Home.webView;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The page reports its popup as shown, so the next back key closes the popup through
        // popupClose() instead of leaving.
        Run.click(webView, "cfm://callback?type=popup&status=show");
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("javascript:popupClose()", shadowOf(webView).getLastEvaluatedJavascript());
        Run.click(webView, "cfm://callback?type=popup&status=show");
        // Show then close leaves no popup open, so the back key falls through to the WebView
        // history.
        Run.click(webView, "cfm://callback?type=popup&status=close");
        shadowOf(webView).setCanGoBack(true);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With history available, back calls goBack once.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        // No popup and no history: back asks with msg_finish, and the positive button finishes the
        // home.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(home.getString(R.string.msg_finish), Run.dialog().get(0));
        Run.press(BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }
}
