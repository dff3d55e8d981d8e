/*
 * Robolectric tests that drive MainActivity and the screens it opens against the app's real
 * databases and files. Each test starts from the fresh user set up by freshUser, seeds rows with
 * sql or seenA1Words, then builds the screen with startMain. idle runs after every test and
 * wherever background work must settle: it drains the AsyncTask serial executor and then the main
 * looper. Assertions read views, the latest dialog or toast, and the next activity started on the
 * shadow.
 */
package com.veltario.oxford3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.veltario.oxford3000.ads.AnalyticsTask;
import com.veltario.oxford3000.ads.StudyListLoader;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.dialog.SkyengDialog;
import com.veltario.oxford3000.lessons.Lesson0Activity;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.tests.TestMeaningActivity;
import com.veltario.oxford3000.vocs.VocsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void freshUser() throws Exception {
        // Lets work left over from an earlier test finish before any state is reset, since the
        // loaders share static state.
        idle();
        // Robolectric keeps statics between tests, while the files and databases are new.
        SettingsPremiumTest.resetSchedule(context);
        // The in-memory word set, ad flags and guide flags are reset to match a new user.
        UserData.instance.getWordSet().clear();
        UserData.instance.setNoAdsEnabled(false);
        UserData.instance.setSubscribed(true);
        for (GuideStep step : GuideStep.steps.values()) {
            step.setCompleted(false);
        }
    }

    /** Lets the loaders (AsyncTasks, one after another) finish, then runs what they posted. */
    @After
    public void idle() throws Exception {
        // Ten rounds of a 50 ms sleep and a looper idle, about half a second in all, give posted
        // work and anything it posts in turn time to run.
        BackgroundLoaders.finish();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs one write statement on a named app database, with args bound to its ? placeholders; it
     * opens and closes its own helper, so no connection stays open between steps.
     */
    private void sql(String database, String statement, Object... args) {
        WordDatabaseHelper helper = new WordDatabaseHelper(context, database, 1);
        helper.getWritableDatabase().execSQL(statement, args);
        helper.close();
    }

    /** Marks a1 words first seen at the given time, due again tomorrow, as the lessons do. */
    private void seenA1Words(String where, long firstSeen) {
        // where is pasted into the SQL as given, so "_id < 15" marks ids 0 to 14; the two
        // timestamps go in as bound arguments.
        sql(WordDatabaseHelper.progressDbName(""), "UPDATE table_words_progress_a1 SET repeat_calc = 1, first_repeat_date = ?, next_repeat_date = ? WHERE " + where,
                firstSeen, System.currentTimeMillis() + DAY);
    }

    /**
     * Kept so tests can drive the last started screen through pause, stop, restart and resume.
     */
    private ActivityController<MainActivity> mainScreen;

    /**
     * execute().get() blocks until each loader ends, so the activity sees their results when it is
     * created.
     */
    private MainActivity startMain() throws Exception {
        // Today's words and ProgressData from the databases, as the loaders leave them for the tabs.
        new StudyListLoader(context).execute().get();
        new AnalyticsTask(context).execute().get();
        // setup runs create, start and resume; idle then lets the fragments' own loaders and posts
        // finish.
        mainScreen = Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup();
        idle();
        return mainScreen.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent and checks its target class. A second call sees the following
     * start, and when nothing was started the null intent fails the test.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int currentTab(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /**
     * Depth-first search of the view tree for the first ShowcaseView; returns null when no guide
     * is attached.
     */
    private static ShowcaseView guide(View view) {
        if (view instanceof ShowcaseView) {
            return (ShowcaseView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView found = guide(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void introShowsSixSlidesAndSkipOpensLesson0OrWithFewWordsMain() throws Exception {
        // With the intro not done, MainActivity must hand off to IntroActivity before it builds
        // anything.
        UserData.instance.saveIntroDone(context, false);
        MainActivity first = Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup().get();
        Intent introIntent = started(first, IntroActivity.class);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        idle();
        assertEquals(6, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());
        // Skip marks the intro done and goes to Lesson 0, since enough new words remain.
        intro.findViewById(R.id.skip).performClick();
        started(intro, Lesson0Activity.class);
        assertTrue(UserData.instance.isIntroDone(context));

        // Only three new words left: done leads to the tabs.
        seenA1Words("_id > 2", System.currentTimeMillis() - 2 * DAY);
        // _id > 2 leaves only ids 0, 1 and 2 unseen before the intro is rebuilt.
        intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        idle();
        ((ViewPager) intro.findViewById(R.id.view_pager)).setCurrentItem(5);
        // Done sits on the last slide, index 5 of the six.
        intro.findViewById(R.id.done).performClick();
        started(intro, MainActivity.class);
    }

    @Test
    public void learnTabShowsTodaysProgressAndFlashcardsAndStartsTheLesson() throws Exception {
        // Ids 0 and 1 are marked seen now and added to the word set, so both count as in progress
        // and appear as the two flashcards.
        seenA1Words("_id < 2", System.currentTimeMillis());
        for (int id = 0; id < 2; id++) {
            UserData.instance.getWordSet().add(Word.load(context, WordDatabaseHelper.wordsDbName(""), 1, "table_words_a1",
                    WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_a1", id));
        }
        UserData.saveToFile(context);
        MainActivity main = startMain();

        assertEquals("2", text(main, R.id.in_progress_count));
        assertEquals("0", text(main, R.id.learned_count));
        ProgressBar today = (ProgressBar) main.findViewById(R.id.progress_day1);
        assertEquals(200, today.getProgress());
        assertEquals(1500, today.getMax());
        RecyclerView flashcards = (RecyclerView) main.findViewById(R.id.rv);
        assertEquals(2, flashcards.getChildCount());
        TextView firstWord = (TextView) flashcards.getChildAt(0).findViewById(R.id.checkedTextView);
        // Tapping a card opens a FlashcardDialog for that row's word.
        flashcards.getChildAt(0).findViewById(R.id.cv).performClick();
        assertEquals(firstWord.getText().toString(), dialogText(R.id.flashcard_word));
        assertFalse(dialogText(R.id.flashcard_meaning).isEmpty());

        Button start = (Button) main.findViewById(R.id.start_new_lesson_button);
        assertEquals(main.getString(R.string.start_new_lesson_text), start.getText().toString());
        assertTrue(start.isEnabled());
        // The lesson intent must be the next start, with nothing started in between.
        start.performClick();
        started(main, Lesson0Activity.class);
    }

    @Test
    public void chartTapsCycleBarsCumulativeDailyAndTheModeIsSaved() throws Exception {
        MainActivity main = startMain();
        View widget = main.findViewById(R.id.dailyProgressWidget);
        View bars = main.findViewById(R.id.dailyProgressBars);
        View chart = main.findViewById(R.id.lineChartView);

        // Each tap moves one step through bars, the cumulative chart, the daily chart and back to
        // bars.
        widget.performClick();
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.INVISIBLE, bars.getVisibility());
        assertEquals(main.getString(R.string.chart_cumulative), ShadowToast.getTextOfLatestToast());
        // The flag is cleared in memory and reloaded from file, so only a value saved by the tap
        // can make it true.
        UserData.instance.setNoAdsEnabled(false);
        UserData.loadFromFile(context);
        assertTrue("chart mode saved", UserData.instance.getNoAdsEnabled());

        widget.performClick();
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(main.getString(R.string.chart_daily), ShadowToast.getTextOfLatestToast());
        widget.performClick();
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.INVISIBLE, chart.getVisibility());
    }

    @Test
    public void dailyGoalSetsTheSpeedAndTheTwoFastestNeedPremium() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.daily_goal_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A free speed choice closes the dialog, applies at once and rescales today's bar.
        dialog.findViewById(R.id.learing_speed_layout_2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(6, UserData.instance.getKDays());
        assertEquals(5, UserData.instance.getSessionCount());
        assertEquals(3000, ((ProgressBar) main.findViewById(R.id.progress_day1)).getMax());

        main.findViewById(R.id.daily_goal_button).performClick();
        // Option 4 for a non-subscriber opens PremiumActivity with isPromo false and leaves the
        // goal at 6 days.
        ShadowDialog.getLatestDialog().findViewById(R.id.learing_speed_layout_4).performClick();
        assertFalse(started(main, PremiumActivity.class).getBooleanExtra("isPromo", true));
        assertEquals(6, UserData.instance.getKDays());

        // The subscription is set in the stored user data and the screen is rebuilt, so option 4
        // now applies without starting any screen.
        sql("oxford_user_data.db", "UPDATE table_user_data SET isSubscribed = 1");
        main = startMain();
        main.findViewById(R.id.daily_goal_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.learing_speed_layout_4).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(12, UserData.instance.getKDays());
        assertEquals(8, UserData.instance.getSessionCount());
    }

    @Test
    public void startButtonOpensTestsOnceTheGoalIsReachedAndVocabularyWhenWordsRunOut() throws Exception {
        // 15 words first seen today reach the goal of 3 days at 5 a day.
        seenA1Words("_id < 15", System.currentTimeMillis());
        MainActivity main = startMain();
        Button start = (Button) main.findViewById(R.id.start_new_lesson_button);
        // The free user's wait for an ad has passed and left the label alone.
        assertEquals(main.getString(R.string.start_new_test_text), start.getText().toString());
        assertTrue(start.isEnabled());
        // With no lesson due, the click lands on Tests, index 1.
        start.performClick();
        assertEquals(1, currentTab(main));

        // Seen two days ago, with three new words left: the day is done, Lesson 0 has too few.
        seenA1Words("_id < 17", System.currentTimeMillis() - 2 * DAY);
        // a1 holds 20 words, ids 0 to 19, so marking the ids below 17 leaves 17, 18 and 19: 3
        // words, which onClickStartNewLesson treats as too few for Lesson 0.
        main = startMain();
        start = (Button) main.findViewById(R.id.start_new_lesson_button);
        assertEquals(main.getString(R.string.start_new_lesson_text), start.getText().toString());
        start.performClick();
        assertEquals(main.getString(R.string.dialog_go_to_vocabulary), dialogText(R.id.oops_message));
        // The dialog's button switches to the Vocabulary tab; idle lets that switch run.
        ShadowDialog.getLatestDialog().findViewById(R.id.go_settings_button).performClick();
        idle();
        assertEquals(2, currentTab(main));
    }

    @Test
    public void aRaisedGoalTurnsTheTestButtonBackIntoTheLesson() throws Exception {
        // lessons left through their Continue buttons store no end date
        seenA1Words("_id < 15", System.currentTimeMillis());
        // Runs once as free (0) and once as subscribed (1), resetting the schedule each round so
        // both rounds start with the goal met.
        for (int premium = 0; premium < 2; premium++) {
            sql("oxford_user_data.db", "UPDATE table_user_data SET isSubscribed = ?", premium);
            SettingsPremiumTest.resetSchedule(context);
            UserData.saveToFile(context);
            MainActivity main = startMain();
            Button start = (Button) main.findViewById(R.id.start_new_lesson_button);
            assertEquals(main.getString(R.string.start_new_test_text), start.getText().toString());
            main.findViewById(R.id.daily_goal_button).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.learing_speed_layout_2).performClick();
            // back from another screen
            mainScreen.pause().stop().restart().start().resume();
            idle();
            // The label is checked only after a full stop and resume, the path taken on return
            // from another screen.
            assertEquals(main.getString(R.string.start_new_lesson_text), start.getText().toString());
            start.performClick();
            started(main, Lesson0Activity.class);
        }
    }

    @Test
    public void testsTabShowsProgressAndOpensTheLevelsFirstTest() throws Exception {
        MainActivity main = startMain();
        main.showTab(1);
        idle();
        assertEquals("0/20", text(main, R.id.meaning_test_complete_a1));
        assertEquals("0/20", text(main, R.id.context_test_complete_a1));
        // The a1 meaning test opens at its first test; ids 0 to 19 are the 20 behind 0/20.
        main.findViewById(R.id.meaning_test_open_button_a1).performClick();
        Intent test = started(main, TestMeaningActivity.class);
        assertEquals("table_tests_meaning", test.getStringExtra("TABLE"));
        assertEquals(R.string.test_meaning_ui, test.getIntExtra("testName", 0));
        assertEquals(0, test.getIntExtra("testId", -1));
        assertEquals(19, test.getIntExtra("testLastId", -1));
        assertEquals("a1", test.getStringExtra("langLevel"));
    }

    @Test
    public void nativeAdsOfTheThreeTabsDoNotPileUpOverRestarts() throws Exception {
        MainActivity main = startMain();
        main.showTab(1);
        idle();
        ViewGroup learnAds = (ViewGroup) main.findViewById(R.id.native_ad_container_learn_fragment);
        ViewGroup testAds = (ViewGroup) main.findViewById(R.id.native_ad_container_test_fragment);
        ViewGroup vocabularyAds = (ViewGroup) main.findViewById(R.id.native_ad_container_select_vocabulary);
        // Each container may hold at most one ad view, so a view added on every start would fail
        // by the second of the 30 cycles.
        for (int i = 0; i < 30; i++) {
            mainScreen.pause().stop().restart().start().resume();
            idle();
            assertTrue(learnAds.getChildCount() <= 1);
            assertTrue(testAds.getChildCount() <= 1);
            assertTrue(vocabularyAds.getChildCount() <= 1);
        }
    }

    @Test
    public void lockedLevelOffersPremiumAndRetakeResetsACompletedLevel() throws Exception {
        // Every A1 meaning test done with score 1 gives 20/20 and score 20 below, while B1 still
        // asks for a purchase.
        sql("oxford_tests.db", "UPDATE table_tests_meaning SET test_is_complete = 1, test_score = 1 WHERE test_language_level = 'A1'");
        MainActivity main = startMain();
        main.showTab(1);
        idle();
        assertEquals(main.getString(R.string.get_it), text(main, R.id.meaning_test_open_button_b1));
        main.findViewById(R.id.meaning_test_open_button_b1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unlock_full_experience).performClick();
        started(main, PremiumActivity.class);

        assertEquals("20/20", text(main, R.id.meaning_test_complete_a1));
        assertEquals("20", text(main, R.id.meaning_test_score_a1));
        assertEquals(main.getString(R.string.retake_button), text(main, R.id.meaning_test_open_button_a1));
        // Retake asks for confirmation; ok clears completion and score in the whole table, so the
        // sum below must be 0.
        main.findViewById(R.id.meaning_test_open_button_a1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals("0/20", text(main, R.id.meaning_test_complete_a1));
        WordDatabaseHelper helper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        Cursor done = helper.getReadableDatabase().rawQuery("SELECT SUM(test_is_complete) + SUM(test_score) FROM table_tests_meaning", null);
        done.moveToFirst();
        assertEquals(0, done.getInt(0));
        done.close();
        helper.close();
        main.findViewById(R.id.meaning_test_open_button_a1).performClick();
        assertEquals(0, started(main, TestMeaningActivity.class).getIntExtra("testId", -1));
    }

    /**
     * Finds the stored row within half a day either side of millis (DAY / 2 = 43200000 ms) and
     * loads that day's word.
     */
    private String wordOfTheDay(long millis) {
        WordDatabaseHelper days = new WordDatabaseHelper(context, "oxford_word_of_the_day.db", 1);
        Cursor day = days.getReadableDatabase().rawQuery("SELECT word_line, language_level FROM table_word_of_the_day WHERE day BETWEEN ? AND ?",
                new String[]{"" + (millis - DAY / 2), "" + (millis + DAY / 2)});
        day.moveToFirst();
        // The stored level is lower-cased to form the word and progress table names, such as
        // table_words_a1.
        String word = Word.load(context, WordDatabaseHelper.wordsDbName(""), 1, "table_words_" + day.getString(1).toLowerCase(),
                WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_" + day.getString(1).toLowerCase(), day.getInt(0)).getWord();
        day.close();
        days.close();
        return word;
    }

    @Test
    public void vocabularyTabShowsWordOfTheDayLevelCountsAndOpensAVocabulary() throws Exception {
        seenA1Words("_id < 3", System.currentTimeMillis());
        MainActivity main = startMain();
        main.showTab(2);
        idle();
        long now = System.currentTimeMillis();
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        assertEquals(format.format(now), text(main, R.id.word_of_the_day_date));
        assertEquals(wordOfTheDay(now), text(main, R.id.word_of_the_day_word));
        // The left arrow steps one DAY back in both the date and the word.
        main.findViewById(R.id.word_of_the_day_button_left).performClick();
        assertEquals(format.format(now - DAY), text(main, R.id.word_of_the_day_date));
        assertEquals(wordOfTheDay(now - DAY), text(main, R.id.word_of_the_day_word));
        main.findViewById(R.id.word_of_the_day_word).performClick();
        // The word opens WordOfTheDayActivity for the shown day; only the formatted dates are
        // compared, since the passed millis need not equal now - DAY.
        long shown = started(main, WordOfTheDayActivity.class).getLongExtra("CurrentDay", 0);
        assertEquals(format.format(now - DAY), format.format(shown));

        // a1 has 20 words, and the three seen ids 0 to 2 count as learned.
        assertEquals("20", text(main, R.id.total_words_calc_a1));
        assertEquals("3", text(main, R.id.learned_words_calc_a1));
        assertEquals("0", text(main, R.id.mastered_words_calc_a1));
        main.findViewById(R.id.open_voc_b1).performClick();
        assertEquals("b1", started(main, VocsActivity.class).getStringExtra("vocabularyName"));
    }

    @Test
    public void wordOfTheDayBackArrowStopsAtTheEarliestStoredDay() throws Exception {
        long now = System.currentTimeMillis();
        // Deleting every day more than half a day before now leaves today as the earliest row, so
        // one back tap hides the arrow and keeps today.
        sql("oxford_word_of_the_day.db", "DELETE FROM table_word_of_the_day WHERE day < ?", now - DAY / 2);
        MainActivity main = startMain();
        main.showTab(2);
        idle();
        View left = main.findViewById(R.id.word_of_the_day_button_left);
        left.performClick();
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(now), text(main, R.id.word_of_the_day_date));
        assertEquals(wordOfTheDay(now), text(main, R.id.word_of_the_day_word));
    }

    @Test
    public void levelSwitchesSaveTheChoiceReloadTodaysWordsAndKeepOneOn() throws Exception {
        MainActivity main = startMain();
        main.showTab(2);
        idle();
        Switch a1 = (Switch) main.findViewById(R.id.switch_voc_a1);
        Switch a2 = (Switch) main.findViewById(R.id.switch_voc_a2);
        assertTrue(a1.isChecked());
        // Turning A2 on saves the choice; since A2 is not bought, a premium dialog with a rewarded
        // option also appears.
        a2.performClick();
        idle();
        assertTrue(UserData.instance.isLangLevelChoice(context, "a2"));
        // A2 is not bought: its info button and the premium offer show.
        assertEquals(View.VISIBLE, main.findViewById(R.id.info_button_select_voc_a2).getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.see_rewarded));
        // Turning A1 off leaves only A2 on, so today's reloaded words all come from A2.
        a1.performClick();
        assertFalse(UserData.instance.isLangLevelChoice(context, "a1"));
        idle();
        HashSet<String> levels = new HashSet<>();
        for (Word word : UserData.instance.getWordList()) {
            levels.add(word.getLevel());
        }
        assertEquals("[A2]", levels.toString());

        // Turning off the last level is refused: the switch stays checked, the choice stays saved
        // and a warning toast shows.
        a2.performClick();
        assertTrue(a2.isChecked());
        assertTrue(UserData.instance.isLangLevelChoice(context, "a2"));
        assertEquals(main.getString(R.string.select_voc_warning), ShadowToast.getTextOfLatestToast());

        // The user's own vocabulary is locked here and leads to the premium screen.
        main.findViewById(R.id.open_voc_my).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.unlock_full_experience).performClick();
        started(main, PremiumActivity.class);
    }

    @Test
    public void menuOpensSettingsMoreAppsAndHowItWorksWithItsDates() throws Exception {
        MainActivity main = startMain();
        // Each menu item starts its screen; HowItWorksActivity is then built from the intent that
        // was started.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        started(main, SettingsActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_more_apps);
        started(main, MoreAppsActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_how_it_works);
        HowItWorksActivity how = Robolectric.buildActivity(HowItWorksActivity.class, started(main, HowItWorksActivity.class)).setup().get();

        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        Calendar day = Calendar.getInstance();
        // Day 1 is today and day 4 is three days later, both in medium date format for the default
        // locale.
        assertEquals(format.format(day.getTime()), text(how, R.id.day_1));
        day.add(Calendar.DATE, 3);
        assertEquals(format.format(day.getTime()), text(how, R.id.day_4));
        // The rights line must end with a dash and the current year.
        assertTrue(text(how, R.id.all_right_reserved).endsWith("-" + Calendar.getInstance().get(Calendar.YEAR)));
        assertEquals(how.getString(R.string.how_to_use), how.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void notificationDialogsAtStartAndThePromoDialog() throws Exception {
        // With the app setting off, MainActivity raises variant 2, whose button turns the setting
        // back on.
        UserData.instance.saveSendNotifications(context, false);
        MainActivity main = startMain();
        assertEquals(main.getString(R.string.turn_on_notifications), dialogText(R.id.go_settings_button));
        ShadowDialog.getLatestDialog().findViewById(R.id.go_settings_button).performClick();
        assertTrue(UserData.instance.isSendNotifications(context));

        // With the setting on but notifications blocked by the system, variant 1 opens the
        // system's app notification settings.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        main = startMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.go_settings_button).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Cancel on the promo dialog goes on to the given intent, while its go button opens the ad
        // url.
        Intent onward = new Intent(main, MoreAppsActivity.class);
        new SkyengDialog(main, onward, "MainScreenTest");
        assertEquals(AdConfig.instance.getAdTitle(), dialogText(R.id.skyeng_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        started(main, MoreAppsActivity.class);
        new SkyengDialog(main, onward, "MainScreenTest");
        ShadowDialog.getLatestDialog().findViewById(R.id.go_to_skyeng_button).performClick();
        assertEquals(AdConfig.instance.getAdsUrl(), shadowOf(main).getNextStartedActivity().getDataString());
        // The flag is cleared in memory and reloaded from file, so it reads true only if following
        // the promo saved it.
        AdConfig.instance.setShowLearnMore(false);
        AdConfig.loadAdConfig(context);
        assertTrue(AdConfig.instance.isAdFree());
    }

    @Test
    public void notificationSettingsButtonNamesThisApp() throws Exception {
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = startMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.go_settings_button).performClick();
        // The settings intent must carry this package so that the system opens this app's page.
        assertEquals(context.getPackageName(), shadowOf(main).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void learnGuidesShowOneAtATimeOnceEach() throws Exception {
        MainActivity main = startMain();
        // The goal guide is the first one found in the window; while it is open, the chart guide
        // is held back and its flag stays false.
        ShowcaseView goal = guide(main.getWindow().getDecorView());
        assertTrue(goal.isShowing());
        assertFalse(main.chartGuideShown);
        assertTrue(GuideStep.steps.get("Learn_fragment_goal").getCompleted());
        assertFalse(GuideStep.steps.get("Learn_fragment_chart").getCompleted());
        // The end button is a Button child of the guide; clicking it reaches MainActivity.onClick.
        for (int i = 0; i < goal.getChildCount(); i++) {
            if (goal.getChildAt(i) instanceof Button) {
                goal.getChildAt(i).performClick();
            }
        }
        idle();
        assertFalse(goal.isShowing());

        // A new start reads the shown guides back: the chart guide comes next.
        for (GuideStep step : GuideStep.steps.values()) {
            step.setCompleted(false);
        }
        // Only the in-memory flags were cleared; onCreate reads them back from file, so the goal
        // stays completed and the chart guide is the one shown now.
        main = startMain();
        assertTrue(main.chartGuideShown);
        assertTrue(GuideStep.steps.get("Learn_fragment_goal").getCompleted());
    }
}
