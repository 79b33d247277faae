/*
 * Checks the irss2019d start-up path against the ApiServer stub: the launcher opens the splash,
 * the token is stored, the event is looked up, and Act_Home loads the event page and registers the
 * device. The server-down test follows the error dialog instead, and tokenToPage starts Act_Home
 * directly with no stored token. serve runs both before and after each test, so the stub server
 * runs and local broadcasts are reset on both sides of every test, including after serverDown has
 * stopped the server.
 */
package com.valmerel.irss2019d;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valmerel.Run;
import com.valmerel.icdm2019d.util.BudUtil;
import com.valmerel.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void serve() throws Exception {
        ApiServer.start();
        Run.freshLocalBroadcasts();
    }

    /**
     * Starts the app the way the launcher does, through the package's launch intent.
     */
    private Activity launch() {
        return Run.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    // the refresh service saves the token, the splash goes on, looks the event up and opens home;
    // the device is registered and the server's newer version asks to update (확인 opens its URL)
    @Test
    public void start() {
        Activity splash = launch();
        // The splash's permission request is granted as soon as it appears, within 5000 ms.
        assertTrue(Run.until(() -> Run.grant(splash), 5000));
        String token = BudUtil.getShareValue(app, "USER_GCM");
        // A 32-character token shows that the refresh service stored a fetched token.
        assertEquals(32, token.length());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("irss2019d"));

        // Starting home waits on the event look-up, so this waits up to 8000 ms.
        Intent next = Run.next(splash, 8000);
        assertNotNull(next);
        assertEquals(Act_Home.class.getName(), next.getComponent().getClassName());
        assertEquals("irss2019d", BudUtil.getShareValue(app, "USER_ID"));

        Activity home = Run.open(next);
        assertEquals("http://conf-client.example/irss2019d", shadowOf(Act_Home.webView).getLastLoadedUrl());
        // The token cookie is set for the client's host before the page can send requests.
        assertEquals("device_token=" + token, CookieManager.getInstance().getCookie("http://conf-client.example/"));
        assertTrue(Run.until(() -> Run.dialog().contains("확인"), 5000));
        // The registered device record carries the event id and the package name.
        assertEquals("irss2019d", ApiServer.devices.get(token).get("event"));
        assertEquals("com.valmerel.irss2019d", ApiServer.devices.get(token).get("bundle"));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        // The positive update button opens the store URL for this package.
        assertEquals("market://details?id=com.valmerel.irss2019d", Run.next(home).getDataString());
    }

    // error path: the server is down, the error dialog, then the splash finishes
    @Test
    public void serverDown() {
        // With the server stopped, the look-up fails with a refused connection.
        ApiServer.stop();
        Activity splash = launch();
        assertTrue(Run.until(() -> Run.grant(splash), 5000));
        assertTrue(Run.until(() -> Run.dialog().toString().contains("Connection refused"), 8000));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // The look-up failed, so USER_ID was never stored.
        assertEquals("", BudUtil.getShareValue(app, "USER_ID"));
    }

    // the first page load fetches the token through CallGCM, registers it and hands it to the page
    @Test
    public void tokenToPage() throws Exception {
        // isFirstGcm is static and is set through reflection so this Act_Home fetches the token
        // again.
        ReflectionHelpers.setStaticField(Act_Home.class, "isFirstGcm", true);
        // The first call starts the token fetch; the wait below polls until a token exists.
        FirebaseInstanceId.getInstance().getToken();
        assertTrue(Run.until(() -> FirebaseInstanceId.getInstance().getToken() != null, 2000));
        String token = FirebaseInstanceId.getInstance().getToken();
        BudUtil.setShareValue(app, "USER_ID", "irss2019d");
        // An empty USER_GCM makes home fetch the token instead of using a stored one.
        BudUtil.setShareValue(app, "USER_GCM", "");

        Robolectric.buildActivity(Act_Home.class).setup();
        Run.pageFinished(Act_Home.webView);
        // The token reaches the page as a double-quoted saveToken call once the page finishes.
        assertEquals("saveToken(\"" + token + "\");", shadowOf(Act_Home.webView).getLastEvaluatedJavascript());
        assertEquals(token, BudUtil.getShareValue(app, "USER_GCM"));
        assertTrue(Run.until(() -> ApiServer.devices.containsKey(token), 5000));
    }
}
