/*
 * Pins down the lesson rules in Robolectric, using LessonsTest's helpers to open lessons and edit
 * the progress database; LessonsTest.newInstall runs before each test. The next-lesson cases fill
 * UserData with lists of given sizes and save an A2 word count in ProgressData. They then ask
 * LessonIntentFactory for an intent, which next reduces to a short class/part-count string. The
 * other tests run real lesson activities: repeat scheduling at each stage, Lesson 0's hand-off,
 * the rubies each complete dialog adds, and the dialog closing when an ad shows.
 */
package com.veltario.oxford3000.lessons;

import static com.veltario.oxford3000.lessons.LessonsTest.idle;
import static com.veltario.oxford3000.lessons.LessonsTest.installRecognizer;
import static com.veltario.oxford3000.lessons.LessonsTest.learnAll;
import static com.veltario.oxford3000.lessons.LessonsTest.leave;
import static com.veltario.oxford3000.lessons.LessonsTest.open;
import static com.veltario.oxford3000.lessons.LessonsTest.progress;
import static com.veltario.oxford3000.lessons.LessonsTest.speak;
import static com.veltario.oxford3000.lessons.LessonsTest.startLesson0;
import static com.veltario.oxford3000.lessons.LessonsTest.stored;
import static com.veltario.oxford3000.lessons.LessonsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.veltario.oxford3000.BackgroundLoaders;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The rules the lessons rest on: the next lesson's choice, the repeat intervals, the rubies. */
@RunWith(RobolectricTestRunner.class)
public class LessonRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final BackgroundLoaders loaders = new BackgroundLoaders();

    @Before
    public void newUser() {
        LessonsTest.newInstall();
    }

    private static ArrayList<Word> words(int count) {
        // The elements are null; these lists serve only for their size.
        return new ArrayList<>(Collections.nCopies(count, (Word) null));
    }

    private static Word a1(int id) {
        // Loads the A1 word with this id from the words and progress databases, both at version 1.
        return Word.load(RuntimeEnvironment.getApplication(), WordDatabaseHelper.wordsDbName(""), 1, "table_words_a1",
                WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_a1", id);
    }

    /** The factory's choice for these list sizes: 0 the session start, 1 after Lesson 4, 2 after Lesson 5. */
    private String next(int review, int repeat, int toLearn, int a2Words, int after) {
        UserData.instance.setReviewWordList(words(review));
        UserData.instance.setRepeatWordList(words(repeat));
        UserData.instance.setWordList(words(toLearn));
        ProgressData.instance.setA2Words(a2Words);
        // Saved before the factory is built, so it sees this A2 count.
        ProgressData.save(context);
        LessonIntentFactory factory = new LessonIntentFactory(context);
        // after 1 asks for the review intent and after 2 for the home intent.
        Intent intent = after == 0 ? factory.buildLessonIntent()
                : after == 1 ? factory.buildReviewIntent() : factory.buildHomeIntent();
        if (intent == null) return "none";
        String name = intent.getComponent().getClassName();
        // Simple class name plus the totalLessonsParts extra, 0 when absent; Lesson0Activity with
        // 3 parts gives "Lesson0Activity/3".
        return name.substring(name.lastIndexOf('.') + 1) + "/" + intent.getIntExtra("totalLessonsParts", 0);
    }

    @Test
    public void sessionStartsWithReviewRepeatOrNewWordsByTheListSizesAndTheA2Goal() {
        // 5 words a day, 3 sessions: the A2 goal is 14 words, a list above 30 is long
        assertEquals("none", next(3, 1, 15, 14, 0));
        // 4 review words are enough for Lesson 4 where 3 were not; with 2 repeat words as well,
        // the session has 2 parts.
        assertEquals("Lesson4Activity/2", next(4, 2, 15, 14, 0));
        assertEquals("Lesson4Activity/2", next(4, 2, 3, 0, 0));
        // One repeat word is too few to count, so the session drops to 1 part.
        assertEquals("Lesson4Activity/1", next(4, 1, 3, 0, 0));
        // With only 3 review words the session starts on Lesson 5 for the 2 repeat words.
        assertEquals("Lesson5Activity/1", next(3, 2, 3, 0, 0));
        assertEquals("Lesson4Activity/1", next(4, 1, 15, 14, 0));
        assertEquals("Lesson5Activity/1", next(3, 2, 15, 14, 0));
        // An A2 count of 13, one short of the goal, brings in new words: Lesson 0 with 3 parts.
        assertEquals("Lesson0Activity/3", next(3, 1, 15, 13, 0));
        // A long review list of 31 gives 4 parts, where 30 gives 5.
        assertEquals("Lesson4Activity/4", next(31, 2, 15, 0, 0));
        assertEquals("Lesson4Activity/5", next(30, 2, 15, 0, 0));
        // At A2 count 0 the same lists give 4 parts instead of the 1 at count 14, since new words
        // join the session.
        assertEquals("Lesson4Activity/4", next(4, 1, 15, 0, 0));
        assertEquals("Lesson5Activity/4", next(3, 30, 15, 0, 0));
        // A repeat list of 31 cuts Lesson 5's count from 4 to 1.
        assertEquals("Lesson5Activity/1", next(3, 31, 15, 0, 0));
    }

    @Test
    public void afterReviewAndRepeatComeRepeatNewWordsOrTheMainScreen() {
        // After the review step, 2 repeat words lead to Lesson 5; the next case shows 1 does not.
        assertEquals("Lesson5Activity/0", next(0, 2, 15, 14, 1));
        assertEquals("MainActivity/0", next(0, 1, 3, 0, 1));
        // New words follow only with at least 4 to learn and the A2 goal unmet, as the 3-versus-4
        // and 13-versus-14 pairs show.
        assertEquals("Lesson0Activity/0", next(0, 1, 4, 13, 1));
        assertEquals("MainActivity/0", next(0, 1, 4, 14, 1));
        // After Lesson 5, 31 repeat words end the session on the main screen even with 15 new
        // words.
        assertEquals("MainActivity/0", next(0, 31, 15, 0, 2));
        assertEquals("MainActivity/0", next(0, 0, 3, 0, 2));
        assertEquals("Lesson0Activity/0", next(0, 30, 4, 13, 2));
        assertEquals("MainActivity/0", next(0, 0, 4, 14, 2));
    }

    @Test
    public void eachRepeatStepsTheCountAndWaitsLongerForTheNext() throws Exception {
        Lesson0Activity lesson = startLesson0();
        // Expected wait before the next repeat for each stage from 0 to 11, from one minute up to
        // one month.
        int[][] waits = {{Calendar.MINUTE, 1}, {Calendar.MINUTE, 1}, {Calendar.HOUR, 1}, {Calendar.HOUR, 8},
                {Calendar.DAY_OF_YEAR, 1}, {Calendar.DAY_OF_YEAR, 2}, {Calendar.DAY_OF_YEAR, 3},
                {Calendar.DAY_OF_YEAR, 5}, {Calendar.DAY_OF_YEAR, 7}, {Calendar.DAY_OF_YEAR, 14},
                {Calendar.DAY_OF_YEAR, 21}, {Calendar.MONTH, 1}};
        for (int stage = 0; stage < waits.length; stage++) {
            // The row id equals the stage, so each round uses a different word; first_repeat_date
            // 0 marks it as not yet recorded.
            progress("UPDATE table_words_progress_a1 SET repeat_calc = ?, first_repeat_date = 0 WHERE _id = ?", stage, stage);
            // Reading the clock before and after the call brackets the stored date, so the check
            // holds however long scheduling takes.
            Calendar earliest = Calendar.getInstance();
            earliest.add(waits[stage][0], waits[stage][1]);
            lesson.scheduleRepetition(a1(stage));
            Calendar latest = Calendar.getInstance();
            latest.add(waits[stage][0], waits[stage][1]);
            // The stage goes up by one.
            assertEquals(stage + 1, stored(stage, "repeat_calc"));
            long next = stored(stage, "next_repeat_date");
            assertTrue("stage " + stage, next >= earliest.getTimeInMillis() && next <= latest.getTimeInMillis());
            // the first repeat's date is kept once, at the first scheduling
            assertEquals(stage == 0, stored(stage, "first_repeat_date") == next);
        }
    }

    @Test
    public void lesson0LeadsToLesson1OnlyWithFourWordsLearnedAndAddsNoRubies() throws Exception {
        // four new words left in the level
        progress("UPDATE table_words_progress_a1 SET repeat_calc = 7, next_repeat_date = ? WHERE _id < 16",
                System.currentTimeMillis() + 86_400_000L);
        // Ten rubies beforehand, so an unchanged 10 afterwards shows Lesson 0 adds none.
        UserData.instance.saveRubinCalc(context, 10);
        // Words 0 to 15 have a stage and a date a day ahead, which leaves words 16 to 19; learnAll
        // returns the intent the lesson started.
        Intent next = learnAll(startLesson0());
        assertEquals(Lesson1Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, UserData.instance.getLearnedWordList().size());
        assertEquals(10, UserData.instance.loadRubinCalc(context));

        // Words 16 and up go back to stage 0, making four new words again.
        progress("UPDATE table_words_progress_a1 SET repeat_calc = 0 WHERE _id >= 16");
        Lesson0Activity lesson = startLesson0();
        // Skipping one leaves 3 learned, short of four, so the lesson ends on the main screen
        // instead of Lesson 1.
        tap(lesson, R.id.skip_button);
        next = learnAll(lesson);
        assertEquals(3, UserData.instance.getLearnedWordList().size());
        assertEquals("com.veltario.oxford3000.MainActivity", next.getComponent().getClassName());
    }

    @Test
    public void lessons1And2WithoutWordsGoToTheMainScreenOnly() throws Exception {
        // Saves UserData with the lists newInstall left, so the lessons find no words.
        UserData.saveToFile(context);
        for (Class<? extends BaseLessonActivity> lessonClass : Arrays.asList(Lesson1Activity.class, Lesson2Activity.class)) {
            BaseLessonActivity lesson = open(lessonClass, new Intent(context, lessonClass));
            // The first started activity is MainActivity, and the null that follows shows nothing
            // else was started.
            assertEquals(MainActivity.class.getName(), shadowOf(lesson).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(lesson).getNextStartedActivity());
        }
    }

    /** Rubies that the lesson adds when its complete dialog's buttons are tapped. */
    private int rubiesAfter(Class<? extends BaseLessonActivity> lessonClass, int... buttons) {
        // Ten rubies are saved first, so the returned difference is exactly what the lesson added.
        UserData.instance.saveRubinCalc(context, 10);
        BaseLessonActivity lesson = open(lessonClass, new Intent(context, lessonClass)
                .putExtra("lessonsPart", 4).putExtra("totalLessonsParts", 4));
        // The dialog is shown directly, with the extras marking part 4 of 4.
        lesson.showCompleteDialog();
        for (int button : buttons) leave(lesson, button);
        return UserData.instance.loadRubinCalc(context) - 10;
    }

    @Test
    public void eachLessonsEndAddsItsRubies() throws Exception {
        // Four A1 words fill the learned, review and repeat lists, so every lesson works on four.
        ArrayList<Word> four = new ArrayList<>();
        for (int id = 0; id < 4; id++) four.add(a1(id));
        UserData.instance.setLearnedWordList(four);
        UserData.instance.setReviewWordList(new ArrayList<>(four));
        UserData.instance.setRepeatWordList(new ArrayList<>(four));
        UserData.saveToFile(context);
        // 0.9 a word for choosing, 1.7 for spelling, rounded up; twice that to go to pronunciation
        assertEquals(4, rubiesAfter(Lesson1Activity.class, R.id.continue_button));
        assertEquals(4, rubiesAfter(Lesson4Activity.class, R.id.continue_button));
        assertEquals(7, rubiesAfter(Lesson5Activity.class, R.id.continue_button));
        assertEquals(14, rubiesAfter(Lesson2Activity.class, R.id.go_pronunciation_button, R.id.unlock_full_experience));
        assertEquals(7, rubiesAfter(Lesson2Activity.class, R.id.continue_button));

        // pronunciation: 1.5 a word less one a skip; nothing when every word was skipped
        installRecognizer();
        UserData.instance.saveRubinCalc(context, 10);
        LessonSpeechActivity speech = open(LessonSpeechActivity.class, new Intent(context, LessonSpeechActivity.class)
                .putExtra("lessonsPart", 4).putExtra("totalLessonsParts", 4));
        // Each of the four cards is answered wrongly and then skipped.
        for (int card = 0; card < 4; card++) {
            speak(speech, "no");
            tap(speech, R.id.skip_button);
        }
        leave(speech, R.id.continue_button);
        assertEquals(10, UserData.instance.loadRubinCalc(context));
    }

    @Test
    public void theCompleteDialogClosesWhenAnAdShowsAfterIt() throws Exception {
        // Four learned A1 words give Lesson 1 content.
        UserData.instance.setLearnedWordList(new ArrayList<>(Arrays.asList(a1(0), a1(1), a1(2), a1(3))));
        UserData.saveToFile(context);
        // Runs the same check on Lesson 1 and on Lesson 0.
        for (BaseLessonActivity lesson : new BaseLessonActivity[]{open(Lesson1Activity.class, new Intent(context, Lesson1Activity.class)), startLesson0()}) {
            // The lesson's interstitial ad is loaded before the dialog, so it is ready to show
            // when continue is tapped.
            lesson.interstitialAd.loadAd(new AdRequest.Builder().build());
            idle(0);
            lesson.showCompleteDialog();
            Dialog dialog = ShadowDialog.getLatestDialog();
            leave(lesson, R.id.continue_button);
            // Once the ad has shown, the complete dialog is no longer showing.
            assertFalse(dialog.isShowing());
        }
    }
}
