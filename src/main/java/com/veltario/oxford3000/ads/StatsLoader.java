/*
 * Keeps one StatsLoader and starts a DueWordsLoader for it on the first getInstance call, under a
 * class lock. Later calls start a fresh loader with the caller's context once the previous one has
 * finished or was cancelled, and cancelLoad only flags the current loader.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;

public class StatsLoader {
    private static volatile StatsLoader instance;
    private static DueWordsLoader statsTask;

    public static StatsLoader getInstance(final Context context) {
        StatsLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (StatsLoader.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new StatsLoader();

                    statsTask = new DueWordsLoader(context);
                    statsTask.execute();
                }
            }
        }
        // Matching the status name "FINISHED" equals a check for AsyncTask.Status.FINISHED; a
        // pending or running loader is kept.
        if (statsTask.getStatus().toString().equals("FINISHED") || statsTask.isCancelled()) {
            statsTask = new DueWordsLoader(context);
            statsTask.execute();
        }
        return localInstance;
    }

    public void cancelLoad() {
        if (statsTask == null) {
            return;
        }
        statsTask.cancel(false);
    }
}
