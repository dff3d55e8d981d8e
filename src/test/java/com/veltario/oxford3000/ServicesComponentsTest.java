/*
 * Robolectric tests for the app's lesson reminders and a few screens, run inside the test runner's
 * application context. The scheduled service, the boot broadcast and the main screen all read the
 * static UserData.instance, so each test changes it, and often saves it to file, before acting.
 * resetSharedUserData runs before every test. Tests fake the wall clock by replacing the JVM
 * default time zone through localTime, and restoreZone undoes that after each test. postedAt
 * chains those steps for one service run and reports which notification ids appeared. The
 * remaining tests check Firebase service logging, an anchored toast, a press-and-hold translation
 * button and the drawer arrow's pixels.
 */
package com.veltario.oxford3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.d.a.DrawerArrowDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.progress.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServicesComponentsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured when the test instance is built, before any localTime call, so restoreZone can put
     * back the real default zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Rule
    public final BackgroundLoaders loaders = new BackgroundLoaders();

    @Before
    public void resetSharedUserData() {
        // Runs before every test because each test changes the static UserData.instance, which
        // outlives a single test.
        SettingsPremiumTest.resetSchedule(context);
    }

    @After
    public void restoreZone() {
        // localTime replaces the process-wide default zone, so without this restore later tests
        // would see a shifted clock.
        TimeZone.setDefault(savedZone);
    }

    /** The clock: a time zone in which it is now hour:minute (:00). */
    private static void localTime(int hour, int minute) {
        long day = 24 * 3600000L;
        // Target time of day minus the current UTC time of day, folded into [0, day); the extra +
        // day and % day handle Java's negative remainder. Example: UTC 13:00 is 46,800,000 ms into
        // the day and 15:30 is 55,800,000, giving an offset of 9,000,000 ms, that is +2:30.
        long offset = (((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day) % day + day) % day;
        // Offsets of 12 h or more are shifted down by a day, so a +20 h offset becomes -4 h. The
        // zone then stays within ±12 h and shows the same local time.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "test"));
    }

    /**
     * Counts back in the current default zone, so call it after localTime when the result must
     * match the faked clock.
     */
    private static Calendar hoursAgo(int hours) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, -hours);
        return time;
    }

    private void appInBackground(boolean background) {
        // A one-entry process list holding this package under pid 1. CACHED importance makes the
        // app look backgrounded, FOREGROUND makes it look visible.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        app.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
    }

    /**
     * Sleeps, then drains the main looper, five times over. This gives work on other threads a
     * chance to post results before the main looper runs them.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs one alarm of the service at hour:minute and returns the ids of what it posted. */
    private List<Integer> postedAt(int hour, int minute, Calendar lastLesson) {
        UserData.instance.setEndDate(lastLesson);
        UserData.saveToFile(context);
        // Clears earlier notifications so the returned ids come only from this run.
        notifications.cancelAll();
        localTime(hour, minute);
        // handleIntent runs the service's work on the test thread, so its notifications exist once
        // this returns.
        Robolectric.buildIntentService(NotificationScheduledService.class, new Intent(context, NotificationScheduledService.class))
                .create().handleIntent();
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            // Every notification the service posts must use the lessons channel.
            assertEquals("IELTS_lessons_channel", posted.getNotification().getChannelId());
            ids.add(posted.getId());
        }
        return ids;
    }

    @Test
    public void mainActivitySchedulesTheHourlyAlarmThatPostsTheLessonReminder() throws Exception {
        // At 15:30 with the last lesson 5 hours back, the first alarm is still expected at 10:00,
        // the start of the learning hours.
        localTime(15, 30);
        UserData.instance.setEndDate(hoursAgo(5));
        UserData.saveToFile(context);
        Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup();
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(3600000L, alarm.getIntervalMs());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));

        // The service posts only while the app is backgrounded (see the foreground case in the
        // next test).
        appInBackground(true);
        // The saved intent is the one the alarm would deliver, so the service is exercised exactly
        // as the alarm starts it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(NotificationScheduledService.class, fired).create().handleIntent();
        assertNotNull(notifications.getNotificationChannel("IELTS_lessons_channel"));
        // Id 1 is the lesson reminder; id 3 is the word of the day.
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals("IELTS_lessons_channel", reminder.getChannelId());
        // The title and text may each be any one of three phrasings, so only membership is
        // checked.
        assertTrue(Arrays.asList("Time to learn!", "Keep your streak going", "New words are ready")
                .contains(reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        assertTrue(Arrays.asList("Your next lesson is waiting.", "A few minutes now keeps your new words fresh.", "Ready for a new lesson?")
                .contains(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        // The content intent may hold several intents; the last one is the screen that opens.
        Intent[] opens = shadowOf(reminder.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void serviceChoosesTheNotificationByHoursDayLastLessonAndWordOfTheDay() throws Exception {
        appInBackground(true);
        // The window includes both ends, 10:00 and 20:00, but excludes 20:01 and 9:59.
        assertEquals(Arrays.asList(1), postedAt(15, 30, hoursAgo(5)));
        assertEquals(Arrays.asList(1), postedAt(10, 0, hoursAgo(5)));
        assertEquals(Arrays.asList(1), postedAt(20, 0, hoursAgo(5)));
        assertEquals(Arrays.asList(), postedAt(20, 1, hoursAgo(5)));
        assertEquals(Arrays.asList(), postedAt(9, 59, hoursAgo(5)));
        // 10:00-20:00 with 3 lessons a day allows one reminder every 600 / 5 = 120 minutes
        assertEquals(Arrays.asList(), postedAt(15, 30, hoursAgo(1)));

        localTime(15, 30);
        // Maps DAY_OF_WEEK (Sunday 1 … Saturday 7) to a Monday-first index: Monday (2 + 5) % 7 =
        // 0, Sunday (1 + 5) % 7 = 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        UserData.instance.setWeekDay(today, false);
        assertEquals(Arrays.asList(), postedAt(15, 30, hoursAgo(5)));
        // Re-enabled right away, so the later checks run on an allowed day.
        UserData.instance.setWeekDay(today, true);

        // With the app in the foreground nothing is posted, even inside the window.
        appInBackground(false);
        assertEquals(Arrays.asList(), postedAt(15, 30, hoursAgo(5)));
        appInBackground(true);

        // no lesson yet: at noon the word of the day, the same word its screen shows
        assertEquals(Arrays.asList(3), postedAt(12, 5, null));
        Notification word = shadowOf(notifications).getNotification(3);
        Intent[] opens = shadowOf(word.contentIntent).getSavedIntents();
        Intent open = opens[opens.length - 1];
        assertEquals(WordOfTheDayActivity.class.getName(), open.getComponent().getClassName());
        // Built from the notification's own intent, so the screen's word can be compared with the
        // notification text.
        WordOfTheDayActivity screen = Robolectric.buildActivity(WordOfTheDayActivity.class, open).setup().get();
        assertEquals(((TextView) screen.findViewById(R.id.word)).getText().toString(),
                word.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The word of the day comes at 12:05 but not at 12:10 on the same conditions.
        assertEquals(Arrays.asList(), postedAt(12, 10, null));
        UserData.instance.setVibrationEnabled(false);
        // With vibration turned off, the 12:05 run that posted the word before now posts nothing.
        assertEquals(Arrays.asList(), postedAt(12, 5, null));

        // Turning notifications off stops the plain reminder that 15:30 with a 5-hour gap
        // otherwise posts.
        UserData.instance.saveSendNotifications(context, false);
        assertEquals(Arrays.asList(), postedAt(15, 30, hoursAgo(5)));
    }

    @Test
    public void wordOfTheDayComesInTheNoonRunOfALaterStartMinute() throws Exception {
        // learning hours from 10:30: the hourly alarm runs at half past
        UserData.instance.setTestCount(30);
        appInBackground(true);
        // With the later start, the half-past run at 12:30 posts the word of the day.
        assertEquals(Arrays.asList(3), postedAt(12, 30, null));
    }

    @Test
    public void bootBroadcastSchedulesTheAlarmUnlessALessonJustEndedOrRemindersAreOff() throws Exception {
        // fresh install: no lesson yet
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // getNextScheduledAlarm removes the alarm it returns, so the later size checks start from
        // an empty list.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(NotificationScheduledService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Calendar tenMinutesAgo = Calendar.getInstance();
        tenMinutesAgo.add(Calendar.MINUTE, -10);
        // A lesson that ended ten minutes ago makes the boot broadcast schedule nothing.
        UserData.instance.setEndDate(tenMinutesAgo);
        UserData.saveToFile(context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        UserData.instance.setEndDate(hoursAgo(5));
        UserData.saveToFile(context);
        // Even with an old last lesson, turning notifications off leaves no alarm after boot.
        UserData.instance.saveSendNotifications(context, false);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /**
     * Collects only the message text of each entry that ShadowLog recorded under the tag, in
     * logging order.
     */
    private List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void firebaseServicesLogTheMessageAndTheNewToken() {
        // The extras other than "from" act as the message. The test expects "lesson" to show up in
        // the data payload log and "notification_body" in the body log.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                .putExtra("from", "sender-1").putExtra("lesson", "3").putExtra("notification_body", "New words today");
        // Resolving the action proves the manifest routes this action to the service.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                context.getPackageManager().resolveService(message, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertEquals(Arrays.asList("From: sender-1", "Message data payload: {lesson=3}", "Short lived task is done.",
                "Message Notification Body: New words today"), logged("MyFirebaseMsgService"));

        Intent token = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        assertEquals(MyFirebaseInstanceIDService.class.getName(),
                context.getPackageManager().resolveService(token, 0).serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, token).create().startCommand(0, 1);
        List<String> tokens = logged("MyFirebaseIIDService");
        assertEquals(1, tokens.size());
        // The token value varies, so only its shape is checked: one word with no spaces.
        assertTrue(tokens.get(0), tokens.get(0).matches("Refreshed token: \\S+"));
    }

    @Test
    @Config(qualifiers = "es")
    public void anchoredToastOverItsSwitchAndMeaningTranslationSwitchOnPress() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup().get();
        idle();
        // the Vocabulary tab, without the smooth scroll that the host never draws
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idle();
        Switch onlyLevel = (Switch) main.findViewById(R.id.switch_voc_a1);
        // scrolled into view, as the user does
        onlyLevel.requestRectangleOnScreen(new Rect(0, 0, onlyLevel.getWidth(), onlyLevel.getHeight()), true);
        idle();
        // Clicking the only selected level leaves it checked and shows a toast.
        onlyLevel.performClick();
        assertTrue(onlyLevel.isChecked());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("At least one vocabulary must stay selected", ShadowToast.getTextOfLatestToast());
        Rect anchor = new Rect();
        assertTrue(onlyLevel.getGlobalVisibleRect(anchor));
        View root = onlyLevel.getRootView();
        assertEquals(Gravity.CENTER, toast.getGravity());
        // With CENTER gravity the offsets move the toast's centre onto the switch. Example: a
        // switch centred at x 540 under a root 1080 wide gives an x offset of 0.
        assertEquals(anchor.centerX() - root.getRight() / 2, toast.getXOffset());
        // Subtracting the parent's height moves the toast up by one parent height, so it sits
        // above the switch's row.
        assertEquals(anchor.centerY() - root.getBottom() / 2 - ((View) onlyLevel.getParent()).getHeight(), toast.getYOffset());

        WordOfTheDayActivity word = Robolectric.buildActivity(WordOfTheDayActivity.class).setup().get();
        View meaningLayout = word.findViewById(R.id.meaning_layout);
        TextView label = (TextView) meaningLayout.findViewById(R.id.meaning);
        // The displayed text is the second child of the container that holds meaning_layout.
        TextView shown = (TextView) ((android.view.ViewGroup) meaningLayout.getParent()).getChildAt(1);
        String meaning = shown.getText().toString();
        assertEquals("Meaning", label.getText().toString());
        View button = word.findViewById(R.id.show_translation_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("Translation", label.getText().toString());
        String translation = shown.getText().toString();
        assertTrue(meaning + "|" + translation, translation.length() > 0 && !translation.equals(meaning));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("Meaning", label.getText().toString());
        assertEquals(meaning, shown.getText().toString());
    }

    /**
     * Draws the drawable at the given progress into a 24×24 bitmap. It returns one text row per
     * requested y, with '#' where alpha is above 127 and '.' elsewhere.
     */
    private static String rows(DrawerArrowDrawable drawable, float progress, int... ys) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        drawable.setProgress(progress);
        drawable.draw(new Canvas(bitmap));
        StringBuilder out = new StringBuilder();
        for (int y : ys) {
            for (int x = 0; x < 24; x++) {
                out.append(Color.alpha(bitmap.getPixel(x, y)) > 127 ? '#' : '.');
            }
            out.append('\n');
        }
        return out.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerArrowDrawableDrawsThreeBarsAtZeroAndAnArrowAtOne() {
        DrawerArrowDrawable drawable = new DrawerArrowDrawable(context);
        assertEquals(24, drawable.getIntrinsicWidth());
        drawable.setBounds(0, 0, 24, 24);
        // 18 dp bars 2 dp thick with 3 dp gaps, centred
        String bar = "...##################...\n";
        String none = "........................\n";
        // Rows 7, 12 and 17 cross the bars, each filled from x 3 to 20 (18 pixels). Rows 9 and 14
        // fall in the gaps.
        assertEquals(bar + none + bar + none + bar, rows(drawable, 0f, 7, 9, 12, 14, 17));
        // a 16 dp shaft pointing left under two 45 degree head strokes
        assertEquals("...........#............\n"
                + ".....###................\n"
                + "....###############.....\n"
                + "...........#............\n",
                rows(drawable, 1f, 4, 10, 12, 19));
    }
}
