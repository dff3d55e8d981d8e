// Stand-in for Crashlytics: writes log lines and keys to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }

    public static void setInt(String key, int value) {
        Log.d("Crashlytics", key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }
}
