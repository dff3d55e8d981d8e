/*
 * Schedules an hourly wake-up alarm that starts NotificationScheduledService, whenever a broadcast
 * arrives or scheduleNotificationPolling is called directly. User data is reloaded first. Nothing
 * is scheduled when notifications are off or when the last lesson ended 20 minutes ago or less.
 */
package com.veltario.oxford3000;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltario.oxford3000.progress.UserData;

import java.util.Calendar;

public class NotificationPollReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleNotificationPolling(context);
    }

    /**
     * The first alarm time is today at hour getLessonCount() and minute getTestCount(). For
     * example, 9 and 30 give 09:30:00, and repeats follow every 3,600,000 ms. Request code 0 with
     * the same intent yields the same PendingIntent on each call, so AlarmManager replaces the
     * earlier alarm rather than adding another.
     */
    static void scheduleNotificationPolling(Context context) {
        UserData.loadFromFile(context);
        if (UserData.instance.isSendNotifications(context)) {
            try {
                Calendar calendar = Calendar.getInstance();
                // Minutes since the last lesson (none yet, as on a fresh install, counts as long ago)
                int minutesSinceLastLesson = (int) ((calendar.getTimeInMillis() - (UserData.instance.getEndDate() == null ? 0 : UserData.instance.getEndDate().getTimeInMillis())) / 60000);

                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, UserData.instance.getTestCount());
                calendar.set(Calendar.HOUR_OF_DAY, UserData.instance.getLessonCount());

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intentForAlarm = new Intent(context, NotificationScheduledService.class);
                intentForAlarm.addFlags(Intent.FLAG_FROM_BACKGROUND);
                intentForAlarm.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                // Create a PendingIntent to be triggered when the alarm goes off
                final PendingIntent pIntent = PendingIntent.getService(context, 0,
                        intentForAlarm, 0);
                if (minutesSinceLastLesson > 20) {
                    // Setup repeating every 1 hour
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                            1000 * 60 * 60, pIntent);
                }

            } catch (NullPointerException ex) {
                // A NullPointerException anywhere in the block is printed, and no alarm is set on
                // that call.
                ex.printStackTrace();
            }
        }
    }
}
