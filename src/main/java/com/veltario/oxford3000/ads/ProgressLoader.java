/*
 * Keeps a single ProgressLoader and runs a StudyListLoader for it, creating both under a class
 * lock on the first getInstance call. Each later call starts another loader with the caller's
 * context only after the current one has finished or been cancelled, and cancelLoad flags the
 * current one without interrupting it.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;

public class ProgressLoader {
    private static volatile ProgressLoader instance;
    private static StudyListLoader loaderTask;

    public static ProgressLoader getInstance(final Context context) {
        ProgressLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (ProgressLoader.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ProgressLoader();

                    loaderTask = new StudyListLoader(context);
                    loaderTask.execute();
                }
            }
        }
        // The status name check equals AsyncTask.Status.FINISHED; while a loader is pending or
        // running, the call just returns the instance.
        if (loaderTask.getStatus().toString().equals("FINISHED") || loaderTask.isCancelled()) {
            loaderTask = new StudyListLoader(context);
            loaderTask.execute();
        }
        return localInstance;
    }

    public void cancelLoad() {
        if (loaderTask == null) {
            return;
        }
        loaderTask.cancel(false);
    }
}
