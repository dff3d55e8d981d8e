/*
 * Runs each time the alarm fires and decides whether to post a lesson reminder, a word-of-the-day
 * notification, or nothing. onHandleIntent reloads user data and ad config and makes sure
 * IELTS_lessons_channel exists on Android O and later. It then checks the daily time window, the
 * selected weekdays, the hours since the last lesson and whether the app is in the foreground. A
 * lesson reminder wins when every check passes; otherwise the word of the day can be shown around
 * noon. Each notification type uses its own fixed id, so a newer one replaces the older one of the
 * same type.
 */
package com.veltario.oxford3000;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * IntentService handles each start on a worker thread, one at a time, so the database and resource
 * reads here stay off the main thread.
 */
public class NotificationScheduledService extends IntentService {

    public NotificationScheduledService() {
        super("NotificationScheduledService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(getClass().getSimpleName(), "Push notification ran!");
        // Load preferences and scheduled config
        UserData.loadFromFile(this);
        AdConfig.loadAdConfig(this);
        // Creating a channel that already exists does no harm, so this runs on every pass. The id
        // must match the one given to both notification builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("IELTS_lessons_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        if (UserData.instance.isSendNotifications(this)) {
            Calendar calendar = Calendar.getInstance(); // get the current time
            Calendar lastLessonTime = UserData.instance.getEndDate();
            // With no recorded end date, the current time is used, so hoursPassed is 0 and the
            // reminder passes only if hoursAllowed is 0 or less.
            if (lastLessonTime == null)
                lastLessonTime = calendar;

            // Get the amount of hours from last lesson
            float hoursPassed = (calendar.getTimeInMillis() - lastLessonTime.getTimeInMillis()) * 1f / (3600 * 1000);

            // Get the hours allowed between notifications
            float hoursAllowed = ((UserData.instance.getWordCount() * 60 + UserData.instance.getReviewCount())
                    - (UserData.instance.getLessonCount() * 60 + UserData.instance.getTestCount())) * 1f / ((UserData.instance.getSessionCount() + 2) * 60);
            // hoursAllowed splits the window from getLessonCount():getTestCount() to
            // getWordCount():getReviewCount() into getSessionCount() + 2 parts. For 09:00 to 21:00
            // with a session count of 2, that is (1260 - 540) / 240 = 3 hours between reminders.
            boolean isTimeRight = false;
            boolean isDayRight = false;
            // True inside the window, ends included. With 09:30 to 21:00, 09:45 and 15:10 pass,
            // while 09:15 and 21:01 fail. The start hour needs minute >= 30 and the end hour needs
            // minute <= 0.
            boolean isNotificationTime = (calendar.get(Calendar.HOUR_OF_DAY) > UserData.instance.getLessonCount() && calendar.get(Calendar.HOUR_OF_DAY) < UserData.instance.getWordCount())
                    || (calendar.get(Calendar.HOUR_OF_DAY) == UserData.instance.getLessonCount() && calendar.get(Calendar.MINUTE) >= UserData.instance.getTestCount())
                    || (calendar.get(Calendar.HOUR_OF_DAY) == UserData.instance.getWordCount() && calendar.get(Calendar.MINUTE) <= UserData.instance.getReviewCount());
            if (isNotificationTime) {
                isTimeRight = true;
            }
            // getWeekDays() runs Monday at index 0 to Sunday at index 6, unlike Calendar, where
            // Sunday is 1.
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                // Each case maps one Calendar day to its weekDays index. A false flag leaves
                // isDayRight false, which blocks the lesson reminder but not the word of the day.
                case Calendar.MONDAY:
                    if (UserData.instance.getWeekDays()[0]) {
                        isDayRight = true;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (UserData.instance.getWeekDays()[1]) {
                        isDayRight = true;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (UserData.instance.getWeekDays()[2]) {
                        isDayRight = true;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (UserData.instance.getWeekDays()[3]) {
                        isDayRight = true;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (UserData.instance.getWeekDays()[4]) {
                        isDayRight = true;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (UserData.instance.getWeekDays()[5]) {
                        isDayRight = true;
                    }
                    break;
                case Calendar.SUNDAY:
                    if (UserData.instance.getWeekDays()[6]) {
                        isDayRight = true;
                    }
                    break;
            }
            // The word of the day is tried only when no lesson reminder is shown, only while the
            // app is in the background, and only in the noon run of the hourly alarm, which fires
            // at the start minute.
            if (isTimeRight && isDayRight && hoursPassed >= hoursAllowed && !isAppInForeground(this)) {
                // The reminder needs all four checks. The foreground test keeps it from showing
                // while the user is already in the app.
                showLessonNotification();
            } else if(!isAppInForeground(this) && UserData.instance.getVibrationEnabled()
                    && calendar.get(Calendar.HOUR_OF_DAY) == 12 && calendar.get(Calendar.MINUTE) < UserData.instance.getTestCount() + 10){
                // Reached only when some reminder check fails, vibration is enabled, the app is in
                // the background, and the time is hour 12 before minute getTestCount() + 10. With
                // a start minute of 30, that is 12:00 to 12:39.
                showWordOfTheDayNotification();
            }
        }
    }

    private void showLessonNotification() {
        String messageBody = randomLessonText();
        // Create notification with channel IELTS_lessons_channel
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "IELTS_lessons_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                getApplicationContext().getResources(),
                                R.drawable.logo
                        )
                )
                .setContentTitle(randomAttentionText())
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setSubText(getResources().getString(R.string.app_name));
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // Creates the back stack builder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (actually build up the chain)
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);

        // Tapping the notification starts MainActivity with the parent activities declared for it
        // beneath it. FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request code 0 and
        // updates it, rather than creating another.
        PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);
        // Build notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is used for lesson reminders, so a new reminder replaces an unread one instead of
        // stacking.
        notificationManager.notify(1, mBuilder.build());

    }

    private void showWordOfTheDayNotification() {
        String title = getResources().getString(R.string.word_of_the_day);
        // The query accepts a day within 12 hours either side of now, 43,200,000 ms each
        // way.
        long now = Calendar.getInstance().getTimeInMillis();
        // id 0 and level b2 are the defaults when no row falls in the 24-hour range.
        int id = 0;
        String level = "b2";
        // Getting word of the day details from database
        WordDatabaseHelper wordDatabaseHelper = new WordDatabaseHelper(this,
                "oxford_word_of_the_day.db",
                1);
        // The word-of-the-day table lives in its own database file, separate from the word and
        // progress databases read by Word.load below.
        SQLiteDatabase wordOfTheDayDatabase = wordDatabaseHelper.getReadableDatabase();
        Cursor cursor = wordOfTheDayDatabase.query(
                "table_word_of_the_day",
                null,
                "day>= ? AND day<= ?",
                new String[] {Long.toString(now - 1000 * 60 * 60 * 12),
                        Long.toString(now + 1000 * 60 * 60 * 12)},
                null,
                null,
                null
        );
        // Only the first row the query returns is used, even if several days fall in range.
        if(cursor.moveToFirst()) {
            int wordIdIndex = cursor.getColumnIndex("word_line");
            int levelIndex = cursor.getColumnIndex("language_level");
            id = cursor.getInt(wordIdIndex);
            // Lower-casing makes the level match the table names. A stored B1 selects
            // table_words_b1 and table_words_progress_b1.
            level = cursor.getString(levelIndex).toLowerCase();
        }
        // Word of the day from database
        Word wordOfTheDay = Word.load(
                this,
                WordDatabaseHelper.wordsDbName(""),
                1,
                "table_words_" + level,
                WordDatabaseHelper.progressDbName(""),
                1,
                "table_words_progress_" + level,
                id
        );
        // Closed once the word is loaded, since id and level have already been copied out of the
        // cursor.
        cursor.close();
        wordDatabaseHelper.close();

        // Create notification with channel IELTS_lessons_channel
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "IELTS_lessons_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                getApplicationContext().getResources(),
                                R.drawable.logo
                        )
                )
                .setContentTitle(title)
                .setContentText(wordOfTheDay.getWord())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setSubText(getResources().getString(R.string.app_name));
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, WordOfTheDayActivity.class);
        // Creates the back stack builder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (actually build up the chain)
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);

        // The back stack holds the parent activities declared for MainActivity, followed by
        // WordOfTheDayActivity.
        PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);
        // Build notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 differs from the reminder's 1, so a word of the day does not replace a pending
        // lesson reminder.
        notificationManager.notify(3, mBuilder.build());
    }

    private String randomLessonText() {
        ArrayList<String> lessonTexts = new ArrayList<>();
        lessonTexts.add(getResources().getString(R.string.its_time_for_new_lesson_01));
        lessonTexts.add(getResources().getString(R.string.its_time_for_new_lesson_02));
        lessonTexts.add(getResources().getString(R.string.its_time_for_new_lesson_03));
        // Math.random() is always below 1, so the index runs from 0 to size - 1. With three texts,
        // 0.7 gives index 2.
        return lessonTexts.get((int) (Math.random() * lessonTexts.size()));
    }

    private String randomAttentionText() {
        ArrayList<String> attentionTexts = new ArrayList<>();
        attentionTexts.add(getResources().getString(R.string.push_attention_01));
        attentionTexts.add(getResources().getString(R.string.push_attention_02));
        attentionTexts.add(getResources().getString(R.string.push_attention_03));
        // Chosen independently of the body text, so any title can pair with any body.
        return attentionTexts.get((int) (Math.random() * attentionTexts.size()));
    }

    private boolean isAppInForeground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as background.
        if (runningAppProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
            // Only the process named after the package counts, and it must also have foreground
            // importance.
            if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
