/*
 * Robolectric tests that run the lesson activities the way the app chains them, each test starting
 * from a fresh install state. The first lesson's intent comes from LessonIntentFactory; after
 * that, each lesson's complete dialog yields the intent for the next one. open stops the lesson
 * held in the static shown controller before starting the next, so only one lesson is active at a
 * time. tap and the other helpers move the main looper forward in virtual time, while progress and
 * stored write and read the progress database directly. startLesson0 must run StudyListLoader and
 * UserData.loadFromFile before the factory builds an intent.
 */
package com.veltario.oxford3000.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.veltario.oxford3000.BackgroundLoaders;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.PremiumActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.DueWordsLoader;
import com.veltario.oxford3000.ads.StudyListLoader;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;

import net.gotev.speech.Speech;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The lessons as the app starts them, Lesson 0 from the factory, then one to the next. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller of the lesson on screen; it is static so the static helpers can stop it when the
     * next lesson opens.
     */
    private static ActivityController<? extends Activity> shown;

    @Rule
    public final BackgroundLoaders loaders = new BackgroundLoaders();

    /**
     * Runs before each test so that no singleton state carries over from an earlier test.
     */
    @Before
    public void newUser() {
        newInstall();
    }

    /** Robolectric keeps statics between tests; each test starts as a new install does. */
    static void newInstall() {
        // Cleared first, so open does not pause a controller left over from the previous test.
        shown = null;
        // Fixed starting values; the word and part counts the tests assert are written against
        // this state.
        UserData.instance.setKDays(5);
        UserData.instance.setSessionCount(3);
        // Empty study, learned, review and repeat lists, so the loaders fill them from scratch.
        UserData.instance.setWordList(new ArrayList<Word>());
        UserData.instance.setWordSet(new HashSet<Word>());
        UserData.instance.setLearnedWordList(new ArrayList<Word>());
        UserData.instance.setReviewWordList(new ArrayList<Word>());
        UserData.instance.setRepeatWordList(new ArrayList<Word>());
        ProgressData.instance.setA2Words(0);
        // Each guide step is marked not done, so every lesson shows its first-use guide and
        // walkGuide finds it showing.
        for (GuideStep step : GuideStep.steps.values()) step.setCompleted(false);
        // Shuts down the Speech singleton only if one exists from an earlier test.
        if (Speech.getInstance() != null) Speech.getInstance().shutdown();
        // no interstitial or ad dialog between the lessons
        UserData.instance.saveNoAds(RuntimeEnvironment.getApplication(), true);
    }

    /**
     * Advances the main looper's virtual clock by millis and runs whatever was posted to fire
     * within that time; no real waiting happens.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Fails the test rather than clicking a hidden or disabled view, then lets 2.5 s of posted
     * work run before the next check.
     */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        idle(2500);
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the progress database under progressDbName("") at version 1, runs one statement with
     * bound args, and closes it; the tests use it to set rows before a loader reads them.
     */
    static void progress(String sql, Object... args) {
        WordDatabaseHelper helper = new WordDatabaseHelper(RuntimeEnvironment.getApplication(), WordDatabaseHelper.progressDbName(""), 1);
        helper.getWritableDatabase().execSQL(sql, args);
        helper.close();
    }

    /**
     * The column name is concatenated into the SQL because SQL cannot bind identifiers; the id is
     * bound as a string argument.
     */
    static long stored(int id, String column) {
        WordDatabaseHelper helper = new WordDatabaseHelper(RuntimeEnvironment.getApplication(), WordDatabaseHelper.progressDbName(""), 1);
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM table_words_progress_a1 WHERE _id = ?", new String[]{"" + id});
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        helper.close();
        return value;
    }

    /** Starts the intent's lesson as Android does: the lesson on screen pauses, the new one starts. */
    static <T extends Activity> T open(Class<T> lesson, Intent intent) {
        // A wrong next-lesson class fails here, before any activity is built.
        assertEquals(lesson.getName(), intent.getComponent().getClassName());
        // Pausing and then stopping the old lesson follows the lifecycle order Android uses when a
        // new activity covers it.
        if (shown != null) shown.pause().stop();
        // setup drives the new activity through create, start and resume, and idle then runs its
        // startup work.
        ActivityController<T> controller = Robolectric.buildActivity(lesson, intent).setup();
        shown = controller;
        idle(2000);
        return controller.get();
    }

    /** The lesson's complete dialog: taps the button and returns the started activity. */
    static Intent leave(Activity lesson, int buttonId) {
        // Clicks the button on the most recent dialog. getNextStartedActivity returns null if the
        // click started nothing.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle(500);
        return shadowOf(lesson).getNextStartedActivity();
    }

    static Lesson0Activity startLesson0() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // execute().get() blocks until the loader finishes, so the study list is ready before
        // UserData is read from file.
        new StudyListLoader(context).execute().get();
        UserData.loadFromFile(context);
        // open asserts that the factory sent a new install to Lesson0Activity.
        return open(Lesson0Activity.class, new LessonIntentFactory(context).buildLessonIntent());
    }

    static Intent learnAll(Lesson0Activity lesson) {
        // The dialog shown before the loop is remembered; the loop stops only when a newer dialog,
        // the complete dialog, appears.
        Dialog before = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == before) tap(lesson, R.id.learn_button);
        return leave(lesson, R.id.continue_button);
    }

    /** The word whose meaning the question shows. */
    static Word asked(Activity lesson, List<Word> words) {
        // Identifies the card by matching the question text against each word's meaning, and fails
        // with that text if no word matches.
        for (Word word : words) if (word.getMeaning().equals(text(lesson, R.id.question_text))) return word;
        throw new AssertionError(text(lesson, R.id.question_text));
    }

    /**
     * With right true it returns the button showing the word; with false it returns the first
     * button not showing it. For example, if the word is "cat" and the buttons read "dog", "cat",
     * "sun", false gives answer_1.
     */
    static Button choice(Activity lesson, String word, boolean right) {
        for (int id : new int[]{R.id.answer_1, R.id.answer_2, R.id.answer_3}) {
            Button button = lesson.findViewById(id);
            if (button.getText().toString().equals(word) == right) return button;
        }
        throw new AssertionError(word);
    }

    /** Answers every card right; returns the intent that the complete dialog's continue starts. */
    static Intent pickAll(Lesson1Activity lesson, List<Word> words) {
        // Each card takes two continue taps: the first checks the answer and the second moves to
        // the next card.
        Dialog before = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == before) {
            choice(lesson, asked(lesson, words).getWord(), true).performClick();
            tap(lesson, R.id.continue_button);
            tap(lesson, R.id.continue_button);
        }
        return leave(lesson, R.id.continue_button);
    }

    static void type(Lesson2Activity lesson, String letters) {
        FlowLayout tiles = lesson.findViewById(R.id.keyboard_area);
        // The labelled continue jumps to the next letter once a tile is clicked; only shown tiles
        // count, so a repeated letter needs another shown tile if a used tile is hidden.
        next: for (char letter : letters.toCharArray()) {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                View tile = tiles.getChildAt(i);
                if (tile.isShown() && ((Button) tile).getText().toString().equals("" + letter)) {
                    tile.performClick();
                    continue next;
                }
            }
            // Reached only when no shown tile carries the letter; the message is the whole string
            // being typed.
            throw new AssertionError(letters);
        }
    }

    /** Spells every card right until the complete dialog shows. */
    static void spellAll(Lesson2Activity lesson, List<Word> words) {
        // Stops when a new dialog appears but does not press its button, so callers can choose
        // which button leaves the lesson.
        Dialog before = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == before) {
            type(lesson, asked(lesson, words).getWord());
            tap(lesson, R.id.continue_button);
            tap(lesson, R.id.continue_button);
        }
    }

    static void walkGuide(Activity lesson, int steps) {
        ShowcaseView guide = null;
        // The guide is looked for among the children of the activity's content view; if several
        // ShowcaseViews are there, the last one is kept.
        ViewGroup content = lesson.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) guide = (ShowcaseView) content.getChildAt(i);
        }
        // Clicks the guide's last child once per step. The final assertion means steps must equal
        // the guide's exact length: too few leaves it showing, and too many fails the isShowing
        // check.
        for (int i = 0; i < steps; i++) {
            assertTrue(guide.isShowing());
            guide.getChildAt(guide.getChildCount() - 1).performClick();
            idle(500);
        }
        assertFalse(guide.isShowing());
    }

    static ShadowActivity.IntentForResult speak(LessonSpeechActivity lesson, String said) {
        // The microphone tap must start an activity for result; its intent is then answered with
        // RESULT_OK and a one-item EXTRA_RESULTS list holding said.
        tap(lesson, R.id.microphone_button);
        ShadowActivity.IntentForResult asked = shadowOf(lesson).getNextStartedActivityForResult();
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(said)));
        shadowOf(lesson).receiveResult(asked.intent, Activity.RESULT_OK, result);
        idle(100);
        return asked;
    }

    /** A device with a speech recognizer installed. */
    static void installRecognizer() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.recognizer";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    /**
     * The es qualifier runs this test under a Spanish locale.
     */
    @Test
    @Config(qualifiers = "es")
    public void lesson0ShowsTodaysWordsSchedulesLearnedOnesAndDropsSkippedOnes() throws Exception {
        Lesson0Activity lesson = startLesson0();
        Word first = UserData.instance.getWordList().get(0);
        // First of three lesson parts.
        assertEquals("1/3", text(lesson, R.id.number_of_lesson));
        assertEquals(first.getWord(), text(lesson, R.id.word));
        assertEquals(lesson.getString(R.string.lang_level) + " A1", text(lesson, R.id.language_level));
        assertEquals(first.getPartOfSpeech(), text(lesson, R.id.part_of_speech));
        assertEquals(first.getTranscription(context, first.getId(), "a1"), text(lesson, R.id.transcription));
        assertTrue(text(lesson, R.id.example).contains(first.getWord()));
        // The meaning text has no id of its own and is found as the sibling right after
        // meaning_layout in its parent.
        ViewGroup meaningLayout = lesson.findViewById(R.id.meaning_layout);
        ViewGroup card = (ViewGroup) meaningLayout.getParent();
        TextView meaning = (TextView) card.getChildAt(card.indexOfChild(meaningLayout) + 1);
        assertEquals(first.getMeaning(), meaning.getText().toString());
        View eye = lesson.findViewById(R.id.show_translation_button);
        // Pressing and holding the eye shows the translation, and releasing it brings back the
        // meaning.
        eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(first.getTranslation(), meaning.getText().toString());
        eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(first.getMeaning(), meaning.getText().toString());
        tap(lesson, R.id.play_sound_button);
        // The play button speaks the word through TextToSpeech, as recorded by its shadow.
        assertEquals(first.getWord(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // the first-use guide: word, meaning, example, long press, skip, continue
        walkGuide(lesson, 6);

        // Skipping writes is_learning 0 for the word and moves the card on to another word.
        tap(lesson, R.id.skip_button);
        assertEquals(0, stored(first.getId(), "is_learning"));
        assertNotEquals(first.getWord(), text(lesson, R.id.word));
        Intent next = learnAll(lesson);
        // The list is read back from the saved file, so this checks what was persisted and not
        // just what is in memory.
        List<Word> learned = UserData.loadFromFile(context).getLearnedWordList();
        // Five words are learned, none of them the skipped one, each with repeat_calc 1 in the
        // database and each in the in-memory word set.
        assertEquals(5, learned.size());
        for (Word word : learned) {
            assertNotEquals(first.getId(), word.getId());
            assertEquals(1, stored(word.getId(), "repeat_calc"));
            assertTrue(UserData.instance.getWordSet().contains(word));
        }
        // The continue intent carries part 2 of 3, and open checks that it targets
        // Lesson1Activity.
        assertEquals(2, next.getIntExtra("lessonsPart", 0));
        assertEquals(3, next.getIntExtra("totalLessonsParts", 0));
        open(Lesson1Activity.class, next);
    }

    @Test
    public void lesson0OpenedAgainPassesOverTheWordSkippedBefore() throws Exception {
        Lesson0Activity lesson = startLesson0();
        Word second = UserData.instance.getWordList().get(1);
        tap(lesson, R.id.skip_button);
        // Reopening with a bare intent must start nothing else and show the second word, since the
        // first was skipped.
        lesson = open(Lesson0Activity.class, new Intent(context, Lesson0Activity.class));
        assertNull(shadowOf(lesson).getNextStartedActivity());
        assertEquals(second.getWord(), text(lesson, R.id.word));
    }

    @Test
    public void lesson1PicksTheWordForItsMeaningAndAsksMissedWordsAgainAtTheEnd() throws Exception {
        Lesson1Activity lesson = open(Lesson1Activity.class, learnAll(startLesson0()));
        List<Word> learned = UserData.instance.getLearnedWordList();
        assertEquals("2/3", text(lesson, R.id.number_of_lesson));
        walkGuide(lesson, 3);
        Word missed = asked(lesson, learned);
        HashSet<String> choices = new HashSet<>();
        for (int id : new int[]{R.id.answer_1, R.id.answer_2, R.id.answer_3}) choices.add(text(lesson, id));
        // Three distinct choices, one of which is the asked word.
        assertEquals(3, choices.size());
        assertTrue(choices.contains(missed.getWord()));
        // Continue stays disabled until a choice is made.
        assertFalse(lesson.findViewById(R.id.continue_button).isEnabled());
        choice(lesson, missed.getWord(), false).performClick();
        // After a wrong pick, the check turns the button label into continue and shows an example
        // that contains the missed word.
        tap(lesson, R.id.continue_button);
        assertEquals(lesson.getString(R.string.continue_button), text(lesson, R.id.continue_button));
        assertTrue(lesson.findViewById(R.id.example_layout).isShown());
        assertTrue(text(lesson, R.id.example_text).contains(missed.getWord()));
        tap(lesson, R.id.continue_button);

        // The count starts at 1 for the missed card already answered above.
        int cards = 1;
        Word last = null;
        Dialog before = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == before) {
            last = asked(lesson, learned);
            choice(lesson, last.getWord(), true).performClick();
            tap(lesson, R.id.continue_button);
            tap(lesson, R.id.continue_button);
            cards++;
        }
        // Six cards means five words plus the missed one asked a second time, and the last card
        // asked is that missed word.
        assertEquals(6, cards);
        assertEquals(missed.getWord(), last.getWord());
        Intent next = leave(lesson, R.id.continue_button);
        // The stored rubin calc reads 5 after the lesson.
        assertEquals(5, UserData.instance.loadRubinCalc(context));
        // Part 3 comes next, and open checks that it is Lesson2Activity.
        assertEquals(3, next.getIntExtra("lessonsPart", 0));
        open(Lesson2Activity.class, next);
    }

    @Test
    public void lesson2SpellsTheWordWithTilesAndOffersPronunciationBehindPremium() throws Exception {
        Lesson1Activity lesson1 = open(Lesson1Activity.class, learnAll(startLesson0()));
        List<Word> learned = UserData.instance.getLearnedWordList();
        Lesson2Activity lesson = open(Lesson2Activity.class, pickAll(lesson1, learned));
        assertEquals("3/3", text(lesson, R.id.number_of_lesson));
        // Lesson 2's guide has one step.
        walkGuide(lesson, 1);
        FlowLayout tiles = lesson.findViewById(R.id.keyboard_area);
        Word word = asked(lesson, learned);
        // There is one tile per letter of the asked word.
        assertEquals(word.getWord().length(), tiles.getChildCount());
        float size = ((Button) tiles.getChildAt(0)).getTextSize();
        tap(lesson, R.id.text_size_button_big);
        assertTrue(((Button) tiles.getChildAt(0)).getTextSize() > size);
        // The first small tap cancels the big one, and the second takes the size below where it
        // started.
        tap(lesson, R.id.text_size_button_small);
        tap(lesson, R.id.text_size_button_small);
        assertTrue(((Button) tiles.getChildAt(0)).getTextSize() < size);

        // Inside answer_area, the first child holds the typed text at index 0 and the clear
        // control at index 1.
        ViewGroup answerBox = (ViewGroup) ((ViewGroup) lesson.findViewById(R.id.answer_area)).getChildAt(0);
        TextView answer = (TextView) answerBox.getChildAt(0);
        View clear = answerBox.getChildAt(1);
        type(lesson, word.getWord().substring(0, 1));
        // one letter can be checked (a one-letter word would need it)
        assertTrue(lesson.findViewById(R.id.continue_button).isEnabled());
        type(lesson, word.getWord().substring(1, 2));
        // A click removes the last typed letter, and a long click empties the answer and shows
        // every tile again.
        clear.performClick();
        assertEquals(word.getWord().substring(0, 1), answer.getText().toString());
        clear.performLongClick();
        assertEquals("", answer.getText().toString());
        for (int i = 0; i < tiles.getChildCount(); i++) assertTrue(tiles.getChildAt(i).isShown());
        type(lesson, word.getWord());
        // A correct check shows the sound icon and relabels the button as continue.
        tap(lesson, R.id.continue_button);
        assertTrue(lesson.findViewById(R.id.ic_play_sound).isShown());
        assertEquals(lesson.getString(R.string.continue_button), text(lesson, R.id.continue_button));
        tap(lesson, R.id.continue_button);

        spellAll(lesson, learned);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.go_pronunciation_button).isShown());
        // For this user, the pronunciation button opens a dialog with the free-user text rather
        // than starting the speech lesson.
        ShadowDialog.getLatestDialog().findViewById(R.id.go_pronunciation_button).performClick();
        assertEquals(lesson.getString(R.string.difficult_test_dialog_when_free_1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_1)).getText().toString());
        Intent premium = leave(lesson, R.id.unlock_full_experience);
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // isPromo defaults to true in the lookup, so false here means the intent set it to false.
        assertFalse(premium.getBooleanExtra("isPromo", true));
    }

    @Test
    public void lesson2SpellsAWordOfTwoPartsWhole() throws Exception {
        // A single learned word containing a space is saved to file, then Lesson2 opens with a
        // bare intent and reads it.
        UserData.instance.setLearnedWordList(new ArrayList<>(Arrays.asList(new Word(0, "A1", "noun", "ice cream", 1234,
                "a frozen sweet food", new String[]{"I like ice cream."}, "helado", true, 1, null, null))));
        UserData.saveToFile(context);
        Lesson2Activity lesson = open(Lesson2Activity.class, new Intent(context, Lesson2Activity.class));
        // type needs a shown tile for the space as well, so the word is spelled as one run
        // including the space.
        type(lesson, "ice cream");
        tap(lesson, R.id.continue_button);
        assertEquals(lesson.getString(R.string.continue_button), text(lesson, R.id.continue_button));
    }

    @Test
    public void lessons4And5GoOverTheDueReviewAndRepeatWords() throws Exception {
        // One minute in the past, so every row updated below is already due.
        long past = System.currentTimeMillis() - 60_000;
        // The rows with _id below 5 get repeat_calc 2, and rows 5 to 7 get repeat_calc 5.
        progress("UPDATE table_words_progress_a1 SET repeat_calc = 2, next_repeat_date = ? WHERE _id < 5", past);
        progress("UPDATE table_words_progress_a1 SET repeat_calc = 5, next_repeat_date = ? WHERE _id BETWEEN 5 AND 7", past);
        new StudyListLoader(context).execute().get();
        new DueWordsLoader(context).execute().get();
        UserData.loadFromFile(context);
        List<Word> review = new ArrayList<>(UserData.instance.getReviewWordList());
        List<Word> repeat = new ArrayList<>(UserData.instance.getRepeatWordList());
        // The five repeat_calc 2 rows come back as the review list and the three repeat_calc 5
        // rows as the repeat list.
        assertEquals(5, review.size());
        assertEquals(3, repeat.size());

        // With due words present, the factory starts Lesson4Activity, and the sequence counts five
        // parts.
        Lesson4Activity lesson4 = open(Lesson4Activity.class, new LessonIntentFactory(context).buildLessonIntent());
        assertEquals("1/5", text(lesson4, R.id.number_of_lesson));
        Intent next = pickAll(lesson4, review);
        // Answering every review word empties the review list and adds all five to the word set.
        assertTrue(UserData.instance.getReviewWordList().isEmpty());
        assertEquals(5, UserData.instance.getWordSet().size());

        Lesson5Activity lesson5 = open(Lesson5Activity.class, next);
        assertEquals("2/5", text(lesson5, R.id.number_of_lesson));
        spellAll(lesson5, repeat);
        next = leave(lesson5, R.id.continue_button);
        assertTrue(UserData.loadFromFile(context).getRepeatWordList().isEmpty());
        // The set now holds the five review words and the three repeat words.
        assertEquals(8, UserData.instance.getWordSet().size());
        assertEquals(3, next.getIntExtra("lessonsPart", 0));
        assertEquals(5, next.getIntExtra("totalLessonsParts", 0));
        // After the two due-word lessons, the sequence goes on to Lesson0 as part 3 of 5.
        assertEquals("3/5", text(open(Lesson0Activity.class, next), R.id.number_of_lesson));
    }

    @Test
    public void pronunciationComparesTheRecognisedWordAndTakesOffSkippedCards() throws Exception {
        UserData.instance.saveLevel(context, "b1", true);
        // Without a registered recognizer, the microphone would have no activity to start for
        // result.
        installRecognizer();
        Lesson1Activity lesson1 = open(Lesson1Activity.class, learnAll(startLesson0()));
        List<Word> learned = UserData.instance.getLearnedWordList();
        Lesson2Activity lesson2 = open(Lesson2Activity.class, pickAll(lesson1, learned));
        spellAll(lesson2, learned);
        int rubies = UserData.instance.loadRubinCalc(context);
        // The pronunciation button is only reachable from the complete dialog; this path assumes
        // the b1 level saved above.
        LessonSpeechActivity lesson = open(LessonSpeechActivity.class, leave(lesson2, R.id.go_pronunciation_button));
        assertEquals("4/4", text(lesson, R.id.number_of_lesson));
        // Opening the speech lesson raises the stored rubin calc by 2 * 9 = 18.
        assertEquals(rubies + 2 * 9, UserData.instance.loadRubinCalc(context));
        // Nothing said yet on the first card: neither Skip nor Next moves on.
        assertFalse(lesson.findViewById(R.id.skip_button).isEnabled());
        assertFalse(lesson.findViewById(R.id.next_button).isEnabled());

        ShadowActivity.IntentForResult asked = speak(lesson, "something else");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The recognizer is started with request code 10, and the recognised text is shown in
        // speech_word.
        assertEquals(10, asked.requestCode);
        assertEquals("something else", text(lesson, R.id.speech_word));
        assertTrue(lesson.findViewById(R.id.right_speech).isShown());
        // A recognised word that does not match leaves Next disabled, but Skip becomes usable.
        assertFalse(lesson.findViewById(R.id.next_button).isEnabled());
        tap(lesson, R.id.skip_button);
        for (int card = 2; card <= 5; card++) {
            // Saying the right answer in capitals still enables Next and disables Skip, so the
            // comparison ignores case.
            speak(lesson, text(lesson, R.id.right_answer).toUpperCase());
            assertFalse(lesson.findViewById(R.id.skip_button).isEnabled());
            tap(lesson, R.id.next_button);
        }
        rubies = UserData.instance.loadRubinCalc(context);
        // The XP line is the eighth child of the dialog's comments layout.
        TextView xp = (TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lesson_complete_comments)).getChildAt(7);
        assertEquals(" 7 XP", xp.getText().toString());
        Intent home = leave(lesson, R.id.continue_button);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Leaving through continue returns to MainActivity and adds the 7 XP to the stored rubin
        // calc.
        assertEquals(rubies + 7, UserData.instance.loadRubinCalc(context));
    }

    @Test
    public void answeredWordsGetTheirNextRepeatWrittenAndTheListsSaved() throws Exception {
        // Taken before any lesson runs, so every date written later can be checked against it.
        long start = System.currentTimeMillis();
        Lesson1Activity lesson = open(Lesson1Activity.class, learnAll(startLesson0()));
        List<Word> learned = new ArrayList<>(UserData.instance.getLearnedWordList());
        for (Word word : learned) {
            assertEquals(1, stored(word.getId(), "repeat_calc"));
            long first = stored(word.getId(), "first_repeat_date");
            // first_repeat_date must fall about one minute after the word was learned: no earlier
            // than start plus 60 s and before now plus 60 s.
            assertTrue(first >= start + 60_000 && first < System.currentTimeMillis() + 60_000);
        }
        Word missed = asked(lesson, learned);
        choice(lesson, missed.getWord(), false).performClick();
        tap(lesson, R.id.continue_button);
        // A wrong answer leaves repeat_calc at 1.
        assertEquals(1, stored(missed.getId(), "repeat_calc"));
        tap(lesson, R.id.continue_button);
        // Once every card is answered right, each word's repeat_calc becomes 2 and its
        // next_repeat_date is set about one minute ahead.
        pickAll(lesson, learned);
        for (Word word : learned) {
            assertEquals(2, stored(word.getId(), "repeat_calc"));
            long next = stored(word.getId(), "next_repeat_date");
            assertTrue(next >= start + 60_000 && next < System.currentTimeMillis() + 60_000);
        }
        // The learned list saved to file carries repeatCalc 2 for all five words.
        List<Word> saved = UserData.loadFromFile(context).getLearnedWordList();
        assertEquals(5, saved.size());
        for (Word word : saved) assertEquals(2, word.getRepeatCalc());
        assertEquals(5, UserData.instance.loadRubinCalc(context));
    }
}
