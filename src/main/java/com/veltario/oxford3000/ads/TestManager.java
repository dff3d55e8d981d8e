/*
 * Keeps a single TestManager and starts a TestGenerator for it on the first getInstance call. Each
 * later call starts another generator with the caller's context only after the current one has
 * finished or was cancelled; while one is pending or running, calls just return the instance.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;

public class TestManager {
    private static volatile TestManager instance;
    private static TestGenerator generatorTask;

    public static TestManager getInstance(final Context context) {
        TestManager localInstance = instance;
        if (localInstance == null) {
            synchronized (TestManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new TestManager();

                    generatorTask = new TestGenerator(context);
                    generatorTask.execute();
                }
            }
        }
        // The name comparison matches AsyncTask.Status.FINISHED.
        if (generatorTask.getStatus().toString().equals("FINISHED") || generatorTask.isCancelled()) {
            generatorTask = new TestGenerator(context);
            generatorTask.execute();
        }
        return localInstance;
    }
}
