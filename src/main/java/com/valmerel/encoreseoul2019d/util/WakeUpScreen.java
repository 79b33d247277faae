/*
 * Holds one static wake lock that turns the screen on and keeps it on. Each acquire drops the
 * previous lock before taking a new one. Because the field is static, release() frees a lock taken
 * through any instance.
 */
package com.valmerel.encoreseoul2019d.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeUpScreen {

    private static PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public void acquire(Context context, long timeout)
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Releases any earlier lock first, so replacing the field cannot leave an old lock held.
        release();
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, context.getClass().getName());

        // A positive timeout releases the lock on its own after that many milliseconds; zero or a
        // negative value holds it until release().
        if(timeout > 0)
            wakeLock.acquire(timeout);
        else
            wakeLock.acquire();
    }

    public void acquire(Context context)
    {
        acquire(context, 0);
    }

    public static void release() {
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
