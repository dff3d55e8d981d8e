// Stand-in for Firebase's FirebaseInstanceId: the token is made once per install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    static FirebaseInstanceId instance;
    private final Context context;

    FirebaseInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Gives null until FirebaseInstanceIdService has run, unlike Firebase, which always returns an
     * instance.
     */
    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
