package com.valmerel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/** Drives an app under Robolectric the way its user and its host would: idles the main looper, answers
 *  permission requests, finishes page loads and opens the activities the app starts. */
public final class Run {
    private static final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Idles the main looper until the condition holds (HTTP calls and rx delays run on real threads). */
    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Grants what the activity asked for last, as the user would, and hands it the result. */
    public static boolean grant(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            return false;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The WebView engine's part: the page at the WebView's URL has loaded. */
    public static void pageFinished(WebView webView) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client != null) {
            client.onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
            client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
    }

    /** Sends a URL to the WebView's client, the way a link on the page would. */
    @SuppressWarnings("deprecation")
    public static boolean click(WebView webView, String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Opens the activity of this app that the given one started, if any. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity this one started, past the permission dialogs. */
    public static Intent next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** The next activity this one starts within millis (HTTP calls and rx run on real threads), or null. */
    public static Intent next(Activity activity, long millis) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = next(activity)) != null, millis);
        return next[0];
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Presses a button of the newest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the newest dialog on screen, or an empty list. */
    public static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** LocalBroadcastManager keeps its instance, and the receivers of earlier tests, in a static: a new app process starts without. */
    public static void freshLocalBroadcasts() {
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Android's part: the QR reader's preview surface is ready. */
    public static void surfaceReady(Activity reader) {
        SurfaceView preview = find(reader.getWindow().getDecorView(), SurfaceView.class).get(0);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    /** The camera's part: a 640x480 NV21 preview frame showing a QR code of the text reaches the QR reader. */
    public static void showQr(Activity reader, String text) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            nv21[i] = (byte) (i % 640 < 480 && code.get(i % 640, i / 640) ? 0 : 255);
        }
        shadowOf((Camera) ReflectionHelpers.getField(reader, "camera")).invokePreviewCallback(nv21);
    }

    /** Makes a Retrofit call with a callback and returns the error it ends in within millis, or null. */
    public static <T> RetrofitError failure(Consumer<Callback<T>> call, long millis) {
        RetrofitError[] failed = new RetrofitError[1];
        call.accept(new Callback<T>() {
            public void success(T result, Response response) {
            }

            public void failure(RetrofitError error) {
                failed[0] = error;
            }
        });
        until(() -> failed[0] != null, millis);
        return failed[0];
    }

    /** A device with a browser but not Chrome, where an activity that nothing resolves is not found. */
    public static void browserWithoutChrome() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** As on a device, public Downloads lie under external storage (Robolectric keeps them in two folders). */
    public static void downloadsInExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }
}
