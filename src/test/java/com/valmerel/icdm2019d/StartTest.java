/*
 * Follows the app from the launcher intent through Act_Splash to Act_Home. The tests cover token
 * issue, the permission, the event lookup and device registration, the error dialog when ApiServer
 * is down, and the update prompt from the version check. Each test starts ApiServer and calls
 * Run.freshLocalBroadcasts first. tearDown starts the server again because one test stops it.
 */
package com.valmerel.icdm2019d;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        Run.freshLocalBroadcasts();
    }

    @After
    public void tearDown() throws Exception {
        // serverDownShowsTheErrorAndFinishes stops the server, so it is started again for whatever
        // runs next.
        ApiServer.start();
    }

    private Activity launch() {
        // Uses the package's launcher intent so the splash starts as it would from the home
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Act_Splash.class, launch).setup().get();
    }

    // token issued and saved by the refresh service, storage permission, event looked up, home opened and device registered
    @Test
    public void startOpensHomeWithTheEventAndRegistersTheDevice() {
        Activity splash = launch();
        // Run.grant is polled until the splash has made its permission request and the request has
        // been granted.
        assertTrue(Run.until(() -> Run.grant(splash), 5000));
        String token = BudUtil.getShareValue(app, "USER_GCM");
        assertEquals(32, token.length());
        // Start-up also creates a notification channel named after the event id.
        assertNotNull(app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("icdm2019d"));

        // The event lookup goes through the server, so this waits up to 8000 ms for home to be
        // started.
        Intent next = Run.next(splash, 8000);
        assertNotNull(next);
        assertEquals(Act_Home.class.getName(), next.getComponent().getClassName());
        assertEquals("icdm2019d", BudUtil.getShareValue(app, "USER_ID"));

        Activity home = Run.open(next);
        // Home loads the event's client page, which is the base URL followed by the event id.
        assertEquals("http://client.conference.example/icdm2019d", shadowOf(Act_Home.webView).getLastLoadedUrl());
        // The device record is keyed by the token and holds the event id and the package name as
        // bundle.
        assertTrue(Run.until(() -> ApiServer.devices.containsKey(token), 5000));
        assertEquals("icdm2019d", ApiServer.devices.get(token).get("event"));
        assertEquals("com.valmerel.icdm2019d", ApiServer.devices.get(token).get("bundle"));
        home.finish();
    }

    // error path: the server cannot be reached, the error dialog, then the splash finishes
    @Test
    public void serverDownShowsTheErrorAndFinishes() {
        ApiServer.stop();
        Activity splash = launch();
        assertTrue(Run.until(() -> Run.grant(splash), 5000));
        // The connection error's text is shown in the dialog.
        assertTrue(Run.until(() -> Run.dialog().contains("Connection refused"), 8000));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // No event is stored when the lookup fails.
        assertFalse(BudUtil.getShareValue(app, "USER_ID").equals("icdm2019d"));
    }

    // a newer version on the server asks to update; 확인 opens its URL
    @Test
    public void newerServerVersionAsksToUpdate() {
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        BudUtil.setShareValue(app, "USER_GCM", "update-token");
        Activity home = Robolectric.buildActivity(Act_Home.class).setup().get();
        // The server reports a newer version than the installed one, so the update prompt appears.
        assertTrue(Run.until(() -> Run.dialog().contains("확인"), 5000));
        Run.press(DialogInterface.BUTTON_POSITIVE);
        Intent update = Run.next(home);
        // The positive button opens the store page for this package.
        assertEquals("market://details?id=com.valmerel.icdm2019d", update.getDataString());
    }

    // the other branch: the installed version is the server's, no prompt
    @Test
    public void currentVersionAsksNothing() throws Exception {
        // Setting the installed versionName to 1.1 makes it equal to the version the server
        // reports in this branch, so the check finds no update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        BudUtil.setShareValue(app, "USER_ID", "icdm2019d");
        BudUtil.setShareValue(app, "USER_GCM", "current-token");
        Robolectric.buildActivity(Act_Home.class).setup();
        // Once the device is registered, the start requests have been answered. The extra 300 ms
        // gives a prompt time to appear before the test checks that none did.
        assertTrue(Run.until(() -> ApiServer.devices.containsKey("current-token"), 5000));
        Run.until(() -> false, 300);
        assertTrue(Run.dialog().isEmpty());
    }
}
