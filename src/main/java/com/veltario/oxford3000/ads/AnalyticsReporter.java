/*
 * Keeps one AnalyticsReporter and starts an AnalyticsTask for it on the first getInstance call,
 * under a class lock. Later calls start a new task with the caller's context once the last one has
 * finished or was cancelled, and cancelLoad flags the current task without interrupting it.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;

public class AnalyticsReporter {
    private static volatile AnalyticsReporter instance;
    private static AnalyticsTask analyticsTask;

    public static AnalyticsReporter getInstance(final Context context) {
        AnalyticsReporter localInstance = instance;
        if (localInstance == null) {
            synchronized (AnalyticsReporter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AnalyticsReporter();

                    analyticsTask = new AnalyticsTask(context);
                    analyticsTask.execute();
                }
            }
        }
        // Comparing the status name matches AsyncTask.Status.FINISHED, so a task that is pending
        // or still running is left alone and no second one is started.
        if (analyticsTask.getStatus().toString().equals("FINISHED") || analyticsTask.isCancelled()) {
            analyticsTask = new AnalyticsTask(context);
            analyticsTask.execute();
        }
        return localInstance;
    }

    public void cancelLoad() {
        if (analyticsTask == null) {
            return;
        }
        analyticsTask.cancel(false);
    }
}
