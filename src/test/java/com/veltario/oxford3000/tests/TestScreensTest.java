/*
 * Drives the meaning and context quiz activities the way a user reaches them. The Tests tab of
 * MainActivity is clicked, the activity is built from the intent that click started, and questions
 * are answered by matching each option against the hidden right_answer text. The tests then read
 * scores and dialogs and check the stored test rows in oxford_tests.db. Every click is followed by
 * idling the paused main looper, so that work posted to it runs before the next assertion. Timed
 * behaviour is tested by advancing that looper's clock with idleFor.
 */
package com.veltario.oxford3000.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltario.oxford3000.BackgroundLoaders;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;

/** The meaning and context tests, opened from the Tests tab. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    @Rule
    public final BackgroundLoaders loaders = new BackgroundLoaders();


    /**
     * The four option buttons, in the order the answer helper tries them.
     */
    private static final int[] ANSWERS = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not move its clock, so the
        // question timer does not advance here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Object holder, int id) {
        // Dialog and Activity both have findViewById but share no type that declares it, so the
        // holder is cast to whichever it is; a view that is not a TextView throws
        // ClassCastException.
        View v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((android.app.Activity) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Clicks the first A1 test card of the type on the Tests tab and returns the intent it starts. */
    private static Intent openFromTestsTab(String type) {
        // Stored before MainActivity is built, so the flag is already saved when the activity is
        // set up.
        UserData.instance.saveIntroDone(RuntimeEnvironment.getApplication(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 1 is the Tests tab.
        main.showTab(1);
        idle();
        // The button id is looked up by name, so the type "meaning" gives
        // meaning_test_open_button_a1; an unknown name yields id 0 and findViewById returns null.
        main.findViewById(main.getResources().getIdentifier(type + "_test_open_button_a1", "id", main.getPackageName())).performClick();
        // Robolectric records the started intent instead of launching it, and the caller builds
        // the test activity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Picks the right (or a wrong) answer button and presses Check. */
    private static void answer(TestMeaningActivity a, boolean right) {
        // The right_answer view already holds the solution before it is shown, so the helper can
        // choose an option without knowing the word.
        String question = text(a, R.id.question), solution = text(a, R.id.right_answer);
        for (int id : ANSWERS) {
            String option = text(a, id);
            // A meaning option equals the solution directly; a context solution is the whole
            // sentence, so the option is put into the blank (its surrounding spaces included) and
            // the result is compared.
            boolean isRight = option.equals(solution) || question.replace(" __________ ", option).equals(solution);
            // With right set to false, the first option that does not match is chosen; the loop
            // stops after one click.
            if (isRight == right) {
                a.findViewById(id).performClick();
                break;
            }
        }
        // The same button acts as Check after a choice and as Next afterwards, so answer presses
        // it once and pressContinue presses it again.
        a.findViewById(R.id.test_continue_button).performClick();
        idle();
    }

    private static void pressContinue(TestMeaningActivity a) {
        a.findViewById(R.id.test_continue_button).performClick();
        idle();
    }

    private static void setExamples(String expression, Object... values) {
        // Overwrites example_1 of every A1 word with the SQL expression, using values for any ?
        // placeholders, and clears example_2. This is done in the words database opened under the
        // name wordsDbName("") returns.
        new WordDatabaseHelper(RuntimeEnvironment.getApplication(), WordDatabaseHelper.wordsDbName(""), 1).getWritableDatabase()
                .execSQL("UPDATE table_words_a1 SET example_2 = NULL, example_1 = " + expression, values);
    }

    private static int[] testRow(String table, int id) {
        // The four columns come back in this order and are read as row[0] complete, row[1] open,
        // row[2] score and row[3] percentage.
        Cursor c = new WordDatabaseHelper(RuntimeEnvironment.getApplication(), "oxford_tests.db", 1).getReadableDatabase()
                .rawQuery("SELECT test_is_complete, test_is_open, test_score, test_percentage FROM " + table + " WHERE _id = ?", new String[]{"" + id});
        // The row must exist, because getInt on a cursor positioned after no row throws.
        c.moveToFirst();
        int[] row = {c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)};
        c.close();
        return row;
    }

    @Test
    public void meaningTestRunsFromTheTestsTabAndOpensTheNextTest() {
        Intent intent = openFromTestsTab("meaning");
        TestMeaningActivity a = Robolectric.buildActivity(TestMeaningActivity.class, intent).setup().get();
        idle();
        assertEquals("Meaning", a.getSupportActionBar().getTitle());
        assertEquals("Test 1", a.getSupportActionBar().getSubtitle());
        assertEquals("1/20", text(a, R.id.question_number));
        assertEquals("00:20", text(a, R.id.timer_text));
        // The second word has no transcription: tapping its answer must not show the first word's.
        new WordDatabaseHelper(a, "oxford_words_transcriptions.db", 1).getWritableDatabase()
                .delete("table_words_transcription_a1", "_id = ?", new String[]{"" + a.words.get(1).getId()});
        // Twenty right answers, each worth 80 as in the scoring test, give the 1600 checked below.
        for (int q = 0; q < 20; q++) {
            answer(a, true);
            // Only the first two questions are probed: the first word's transcription exists and
            // the second's was just deleted.
            if (q < 2) {
                ShadowToast.reset();
                a.findViewById(R.id.right_answer).performClick();
                // The second tap must show no toast at all, not a transcription left over from the
                // first word.
                assertEquals(q == 0 ? "/ˈæpl/" : null, ShadowToast.getTextOfLatestToast());
            }
            pressContinue(a);
        }
        Dialog complete = ShadowDialog.getLatestDialog();
        assertEquals("1600", text(complete, R.id.your_score));
        assertEquals("You answered correctly 20 of 20 questions", text(complete, R.id.test_result_comment));
        complete.findViewById(R.id.continue_button).performClick();
        idle();
        // After test 0 a free user sees the promo; closing it opens the next test.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TestMeaningActivity.class.getName(), next.getComponent().getClassName());
        // The next intent carries testId 1, the second test, and the meaning test's name resource.
        assertEquals(1, next.getIntExtra("testId", -1));
        assertEquals(R.string.test_meaning_ui, next.getIntExtra("testName", -1));
        int[] row = testRow("table_tests_meaning", 0);
        assertEquals(1, row[0]);
        assertEquals(1600, row[2]);
        assertEquals(100, row[3]);
        // Column index 1 is test_is_open, so finishing test 0 opens test 1.
        assertEquals(1, testRow("table_tests_meaning", 1)[1]);
    }

    @Test
    public void contextTestFillsTheSentenceAndItsNextTestIsAContextTest() {
        Intent intent = openFromTestsTab("context");
        TestContextActivity c = Robolectric.buildActivity(TestContextActivity.class, intent).setup().get();
        idle();
        assertEquals("Context", c.getSupportActionBar().getTitle());
        assertEquals("00:30", text(c, R.id.timer_text));
        assertEquals("Complete the sentence above", text(c, R.id.condition));
        assertTrue(text(c, R.id.question).contains("__________"));
        answer(c, true);
        assertEquals(View.VISIBLE, c.findViewById(R.id.right_answer).getVisibility());
        // The first right context answer is worth 150, shown in the running score.
        assertEquals("150", text(c, R.id.currentScore));
        // Question 0 is already answered, so each pass moves on with Continue and answers the next
        // question.
        for (int q = 1; q < 20; q++) {
            pressContinue(c);
            answer(c, true);
        }
        // Continue after the twentieth answer brings up the completion dialog instead of a
        // question.
        pressContinue(c);
        Dialog complete = ShadowDialog.getLatestDialog();
        assertEquals("Context test", text(complete, R.id.test_complete_title));
        complete.findViewById(R.id.continue_button).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        // The next test is built from the captured intent to confirm it is again a context test;
        // its subtitle Test 2 corresponds to testId 1.
        TestContextActivity second = Robolectric.buildActivity(TestContextActivity.class, next).setup().get();
        idle();
        assertEquals("Context", second.getSupportActionBar().getTitle());
        assertEquals("Test 2", second.getSupportActionBar().getSubtitle());
        assertEquals("00:30", text(second, R.id.timer_text));
        assertEquals(1, testRow("table_tests_context", 0)[0]);
    }

    @Test
    public void contextTestAsksAWordMissingFromItsSentenceWithItsMeaning() {
        Intent intent = openFromTestsTab("context");
        // No sentence holds the word: the screen opens (instead of spinning for ever) and asks it by its meaning.
        setExamples("?", "It is here.");
        TestContextActivity c = Robolectric.buildActivity(TestContextActivity.class, intent).setup().get();
        idle();
        // With no sentence to blank, the question is the blank followed by a dash and the word's
        // meaning.
        assertEquals(" __________  - " + c.currentWord.getMeaning() + " ", text(c, R.id.question));
        answer(c, true);
        assertEquals("150", text(c, R.id.currentScore));
    }

    @Test
    public void contextTestBlanksTheWordItselfAndNeverOffersItTwice() {
        Intent intent = openFromTestsTab("context");
        // Each sentence starts with its word, then holds it in lower case and inside a longer token.
        setExamples("upper(substr(word, 1, 1)) || substr(word, 2) || ' is the ' || word || ' of ' || word || 's.'");
        TestContextActivity c = Robolectric.buildActivity(TestContextActivity.class, intent).setup().get();
        idle();
        // Two rounds, so that the word is drawn among its own distractors in one of them.
        for (int q = 0; q < 40; q++) {
            // After the first twenty questions the completion dialog is up; Try again restarts the
            // same test for the second round.
            if (q == 20) {
                assertEquals("You answered correctly 20 of 20 questions", text(ShadowDialog.getLatestDialog(), R.id.test_result_comment));
                ShadowDialog.getLatestDialog().findViewById(R.id.try_again_button).performClick();
                idle();
            }
            // Only the leading capitalised word is blanked, so the rest of the sentence keeps " is
            // the " right after the blank.
            assertTrue(text(c, R.id.question).startsWith(" __________  is the "));
            HashSet<String> options = new HashSet<>();
            // Options are lower-cased before going into the set, so a set of four means no word is
            // offered twice, even in a different case.
            for (int id : ANSWERS) options.add(text(c, id).toLowerCase());
            assertEquals(4, options.size());
            answer(c, true);
            pressContinue(c);
        }
    }

    @Test
    public void scoringCountsTheSecondsLeftAndStreaksRestartAfterAMistake() {
        // Scoring depends on the seconds left when Check is pressed, so the timer is only moved by
        // explicit idleFor calls below.
        TestMeaningActivity a = Robolectric.buildActivity(TestMeaningActivity.class, openFromTestsTab("meaning")).setup().get();
        idle();
        answer(a, true);
        // A1 word, 19 s left, 4 answers: 10 * round(1.0 * 19 * 4 / 10) = 80.
        assertEquals("80", text(a, R.id.currentScore));
        assertEquals("+80", text(a, R.id.thisScore));
        pressContinue(a);
        // Ten seconds of looper time run off half of the new question's 20-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00:10", text(a, R.id.timer_text));
        answer(a, true);
        // 9 s left: 10 * round(3.6) = 40.
        assertEquals("+40", text(a, R.id.thisScore));
        assertEquals("120", text(a, R.id.currentScore));
        // Questions three to five are answered right, making five in a row and raising the
        // five-streak banner checked next.
        for (int q = 2; q < 5; q++) {
            pressContinue(a);
            answer(a, true);
        }
        assertEquals("Good job!", text(a, R.id.great_text));
        pressContinue(a);
        // The sixth answer is wrong, which ends the streak.
        answer(a, false);
        TextView yourAnswer = a.findViewById(R.id.your_answer);
        assertEquals(View.VISIBLE, yourAnswer.getVisibility());
        // The wrong choice is shown with the strike-through paint flag set.
        assertTrue((yourAnswer.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("+80", text(a, R.id.thisScore));
        // Five more right answers follow the mistake, so the streak count is five again rather
        // than ten.
        for (int q = 6; q < 11; q++) {
            pressContinue(a);
            answer(a, true);
        }
        // Ten right answers, but only five since the mistake: the banner is the five-streak one.
        assertEquals("Good job!", text(a, R.id.great_text));
    }

    @Test
    public void theCountdownGoesOnWhenTheTestIsResumed() {
        ActivityController<TestMeaningActivity> controller = Robolectric.buildActivity(TestMeaningActivity.class, openFromTestsTab("meaning")).setup();
        idle();
        // Pausing the activity before time passes shows whether the countdown keeps running while
        // the screen is not resumed.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds while paused leave 00:19, not 00:15, so the countdown does not keep running
        // during the pause.
        assertEquals("00:19", text(controller.get(), R.id.timer_text));
        controller.resume();
        // After resuming, ten more seconds bring it from 00:19 to 00:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00:09", text(controller.get(), R.id.timer_text));
    }

    @Test
    public void threeMistakesIncludingATimeoutFailTheTest() {
        // A subscribed user is set up so that no promo dialog comes between the failure and the
        // main screen.
        UserData.instance.saveSubscribed(RuntimeEnvironment.getApplication(), true);
        TestMeaningActivity a = Robolectric.buildActivity(TestMeaningActivity.class, openFromTestsTab("meaning")).setup().get();
        idle();
        // The first mistake is a wrong choice.
        answer(a, false);
        pressContinue(a);
        // Letting the full 20 seconds pass unanswered counts as the second mistake and shows the
        // time's-up dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Dialog timesUp = ShadowDialog.getLatestDialog();
        assertTrue(timesUp.isShowing());
        timesUp.findViewById(R.id.ok_button).performClick();
        idle();
        // After the time's-up dialog is dismissed, the solution is revealed as for any wrong
        // answer.
        assertEquals(View.VISIBLE, a.findViewById(R.id.right_answer).getVisibility());
        pressContinue(a);
        // The third mistake is again a wrong choice.
        answer(a, false);
        // The third mistake is still shown; Continue opens the failed dialog.
        assertSame(timesUp, ShadowDialog.getLatestDialog());
        pressContinue(a);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("3", text(failed, R.id.your_mistakes));
        failed.findViewById(R.id.try_again_button).performClick();
        idle();
        // Try again restarts at the first question with the score reset to its zero-padded form.
        assertEquals("1/20", text(a, R.id.question_number));
        assertEquals("000", text(a, R.id.currentScore));
        // Three wrong answers in a row fail the restarted run too.
        for (int q = 0; q < 3; q++) {
            answer(a, false);
            pressContinue(a);
        }
        failed = ShadowDialog.getLatestDialog();
        failed.findViewById(R.id.home_button).performClick();
        idle();
        // A premium user goes home without the promo.
        assertSame(failed, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Column 0 is test_is_complete, which stays 0 because no run was passed.
        assertEquals(0, testRow("table_tests_meaning", 0)[0]);
    }

    @Test
    public void finishingTheLastTestOfALevelSavesItAndOpensTheMainScreenOnce() {
        Intent intent = openFromTestsTab("meaning");
        // The extras the Tests tab puts once 19 of the 20 A1 tests are done.
        intent.putExtra("testId", 19);
        TestMeaningActivity a = Robolectric.buildActivity(TestMeaningActivity.class, intent).setup().get();
        idle();
        // One mistake and then 19 right answers at 80 each give 1520 points, which is 95 percent
        // of the questions.
        answer(a, false);
        for (int q = 1; q < 20; q++) {
            pressContinue(a);
            answer(a, true);
        }
        pressContinue(a);
        Dialog complete = ShadowDialog.getLatestDialog();
        assertEquals("Congratulations! You passed all the tests of Level A1", text(complete, R.id.test_result_comment));
        complete.findViewById(R.id.continue_button).performClick();
        idle();
        // Exactly one activity is started: the main screen, and nothing after it, as the null
        // check on the next call confirms.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        int[] row = testRow("table_tests_meaning", 19);
        assertEquals(1, row[0]);
        assertEquals(1520, row[2]);
        assertEquals(95, row[3]);
        // Saving the last A1 test also marks row 20 of the meaning table as open.
        assertEquals(1, testRow("table_tests_meaning", 20)[1]);
    }
}
