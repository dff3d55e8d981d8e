// Stand-in for Firebase Messaging's FirebaseMessagingService: a started service that turns the intent's extras ("from", "notification_body", other strings as data) into a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = null;
        RemoteMessage.Notification notification = null;
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Skips non-string extras, so they appear in neither getFrom, getNotification nor
                // getData.
                if (!(value instanceof String)) {
                    continue;
                }
                if (key.equals("from")) {
                    from = (String) value;
                } else if (key.equals("notification_body")) {
                    notification = new RemoteMessage.Notification((String) value);
                } else {
                    data.put(key, (String) value);
                }
            }
        }
        onMessageReceived(new RemoteMessage(from, data, notification));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
