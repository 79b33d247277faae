/*
 * Turns the screen on and keeps it on through one shared wake lock. acquire first drops any lock
 * still held. It then creates a full wake lock that wakes the device when taken and leaves the
 * screen on briefly after release. It holds that lock either for the timeout or until release is
 * called.
 */
package com.valmerel.icdm2019d.GCM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class WakeUpScreen {
    /**
     * Static, so every instance shares this one lock and the static release can drop it from
     * anywhere.
     */
    private static PowerManager.WakeLock wakeLock;

    @SuppressLint("InvalidWakeLockTag")
    public void acquire(Context context, long timeout) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Releasing before creating keeps at most one held lock; without it the previous lock
        // would stay held with no reference left to release it.
        release();
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, context.getClass().getName());

        // 타임아웃이 지정되어 있으면
        if (timeout > 0)
            wakeLock.acquire(timeout);
        else
            wakeLock.acquire();

    }

    public void acquire(Context context) {
        acquire(context, 0);
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }
}
