package com.veltario.oxford3000;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.rules.ExternalResource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The loaders that the screens start run one after another on AsyncTask's serial executor, and
 * WordDatabaseHelper keeps its folder in a static field: a loader left over from one test would
 * work in the next test's databases. Tests that start screens let them finish first: as a rule,
 * before and after each test.
 */
public class BackgroundLoaders extends ExternalResource {
    @Override
    protected void before() throws InterruptedException {
        finish();
    }

    @Override
    protected void after() {
        try {
            finish();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void finish() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
