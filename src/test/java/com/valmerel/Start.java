/*
 * Launches the app's launcher activity against ApiServer and plays the host's and the user's parts
 * in a polling loop, printing each event as it happens: permissions granted, URLs loaded in
 * WebViews, activities opened or outside intents started, and dialogs shown. Every event resets
 * the `quiet` timestamp, and the loop ends once four seconds pass without one. After that it
 * prints the posted notifications, the URL and last script of each WebView in activities not
 * finishing, and the devices ApiServer recorded.
 */
package com.valmerel;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.valmerel.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** mvn -q test -Dapp=<app>: starts the API stand-in and the app's launcher activity, runs it until it settles
 *  (granting what it asks, finishing page loads, opening the activities it starts) and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The component printed is the one the package manager resolves for the launcher intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch " + launch.getComponent().getClassName());
        // Used as a stack: push puts each new activity at the head, so the final loop visits the
        // newest first.
        Deque<Activity> open = new ArrayDeque<>();
        open.push(Run.open(launch));
        // Holds WebView-plus-URL strings and Dialog objects, so each page load and each dialog is
        // reported and handled once; a WebView that loads a new URL gives a new key.
        Set<Object> seen = new HashSet<>();
        long quiet = System.currentTimeMillis();
        // Example: if the last event was at time t, the loop leaves on the first check after t +
        // 4000 ms.
        while (System.currentTimeMillis() - quiet < 4000) {
            // With a condition that never holds, this just idles the main looper in 20 ms steps
            // for about 200 ms, so results from HTTP and rx threads get posted.
            Run.until(() -> false, 200);
            // Iterates a snapshot, so activities pushed during this pass are only visited from the
            // next pass.
            for (Activity activity : open.toArray(new Activity[0])) {
                // grant is true only for a request not answered before, so each request is printed
                // once.
                if (Run.grant(activity)) {
                    System.out.println("permission granted to " + activity.getLocalClassName());
                    quiet = System.currentTimeMillis();
                }
                for (WebView webView : Run.find(activity.getWindow().getDecorView(), WebView.class)) {
                    String url = shadowOf(webView).getLastLoadedUrl();
                    if (url != null && seen.add(webView + url)) {
                        System.out.println(activity.getLocalClassName() + " WebView loads " + url);
                        Run.pageFinished(webView);
                        quiet = System.currentTimeMillis();
                    }
                }
                // Drains every intent this activity started; Run.next skips permission-request
                // intents, and the update clause counts each intent as an event.
                for (Intent next; (next = Run.next(activity)) != null; quiet = System.currentTimeMillis()) {
                    // Only explicit intents into this app's own package can be built as activities
                    // here; the rest (browser, dialer, chooser) are only printed.
                    if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                        System.out.println(activity.getLocalClassName() + " opens " + next.getComponent().getShortClassName());
                        open.push(Run.open(next));
                    } else {
                        System.out.println(activity.getLocalClassName() + " starts " + next);
                    }
                }
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // isShowing drops dialogs already dismissed.
                if (dialog.isShowing() && seen.add(dialog)) {
                    System.out.println("dialog: " + Run.texts(dialog.getWindow().getDecorView()));
                    for (WebView webView : Run.find(dialog.getWindow().getDecorView(), WebView.class)) {
                        System.out.println("dialog WebView loads " + shadowOf(webView).getLastLoadedUrl());
                    }
                    quiet = System.currentTimeMillis();
                }
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                for (WebView webView : Run.find(activity.getWindow().getDecorView(), WebView.class)) {
                    System.out.println("on screen: " + activity.getLocalClassName() + " at " + shadowOf(webView).getLastLoadedUrl()
                            + (shadowOf(webView).getLastEvaluatedJavascript() == null ? "" : ", page was sent " + shadowOf(webView).getLastEvaluatedJavascript()));
                }
            }
        }
        System.out.println("API stand-in devices registered: " + ApiServer.devices.values());
    }
}
