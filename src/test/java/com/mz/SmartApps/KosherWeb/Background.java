package com.mz.SmartApps.KosherWeb;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Lets the app's AsyncTasks (site update, favicons, form request) finish on their own threads and
 * runs what they post to the main looper.
 */
public final class Background {
    private Background() {
    }

    /** Idles the main looper until the AsyncTask pool has been empty for two rounds running. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, round = 0; quiet < 2 && round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
