/*
 * Exercises three vocabulary screens: a level word list in VocsActivity, the user's own words in
 * MyVocsActivity, and WordOfTheDayActivity. Each is built from the intent MainActivity's
 * vocabulary tab starts, or from an intent made directly. The RecyclerView is measured and laid
 * out by hand so that its cards can be read. Results are checked through the visible card texts,
 * SQL counts against the progress and user-word databases, and the text Robolectric's TextToSpeech
 * shadow last spoke. Guide steps and the Speech instance are static, so they are reset before
 * every test.
 */
package com.veltario.oxford3000.vocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.veltario.oxford3000.BackgroundLoaders;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.PremiumActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.WordOfTheDayActivity;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;

import net.gotev.speech.Speech;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The level vocabulary, my vocabulary and the word of the day. */
@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {

    @Rule
    public final BackgroundLoaders loaders = new BackgroundLoaders();

    @Before
    public void freshStatics() {
        // Guide step completion flags are static, so without this reset a step completed in one
        // test would already be complete in the next.
        for (GuideStep step : GuideStep.steps.values()) {
            step.setCompleted(false);
        }
        // An existing Speech instance is shut down so that a test does not reuse one set up by an
        // earlier test.
        if (Speech.getInstance() != null) {
            Speech.getInstance().shutdown();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the filter thread and the screen's one-second refresh. */
    private static void waitForFilter() throws InterruptedException {
        // Each round sleeps 50 ms of real time for the background thread, then advances the main
        // looper by a second so its posted refresh runs; six rounds take 300 ms of real time and
        // six looper seconds.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static MainActivity vocabularyTab() {
        UserData.instance.saveIntroDone(RuntimeEnvironment.getApplication(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTab(2);
        idle();
        return main;
    }

    /** Lays the list out tall enough for every card and returns the visible cards. */
    private static List<View> cards(VocsActivity v) {
        RecyclerView rv = v.findViewById(R.id.rv);
        // A fixed 1080 by 20000 px size is tall enough that every card of a level is bound at
        // once, so no card is missed for lying off screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows whose cv card is not visible are left out, so filtered-out rows do not count as
            // shown.
            if (rv.getChildAt(i).findViewById(R.id.cv).getVisibility() == View.VISIBLE) {
                cards.add(rv.getChildAt(i));
            }
        }
        return cards;
    }

    private static List<String> words(VocsActivity v) {
        // Card words come back in on-screen order, so list comparisons also check ordering.
        List<String> words = new ArrayList<>();
        for (View card : cards(v)) {
            words.add(text(card, R.id.checkedTextView));
        }
        return words;
    }

    private static SQLiteDatabase db(String name) {
        // Opens a fresh helper for the named database each call, at version 1, as the app's own
        // files.
        return new WordDatabaseHelper(RuntimeEnvironment.getApplication(), name, 1).getWritableDatabase();
    }

    private static int count(String dbName, String sql) {
        // Only the first column of the first row is returned, which serves both COUNT(*) queries
        // and single-value selects such as is_learning.
        Cursor c = db(dbName).rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static String spoken() {
        // Reads the last text spoken by the most recently created TextToSpeech instance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void levelVocabularyShowsItsCardsSearchesTogglesAndOpensAFlashcard() {
        MainActivity main = vocabularyTab();
        // The A1 opener starts VocsActivity; the intent is captured and built below.
        main.findViewById(R.id.open_voc_a1).performClick();
        VocsActivity v = Robolectric.buildActivity(VocsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Level A1", v.getSupportActionBar().getTitle());
        ViewGroup content = v.findViewById(android.R.id.content);
        // The showcase overlay is added as the last child of the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ShowcaseView);
        List<View> cards = cards(v);
        // A1 has 20 words, and all 20 show as cards.
        assertEquals(20, cards.size());
        assertEquals("apple", text(cards.get(0), R.id.checkedTextView));
        assertEquals("noun", text(cards.get(0), R.id.part_of_speech));
        assertEquals("a round fruit with red, green or yellow skin", text(cards.get(0), R.id.meaning));

        SearchView search = (SearchView) ((Toolbar) v.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Submitting "re" keeps exactly red, bread and green, in that order.
        search.setQuery("re", true);
        idle();
        assertEquals(Arrays.asList("red", "bread", "green"), words(v));

        CheckedTextView red = cards(v).get(0).findViewById(R.id.checkedTextView);
        // Clicking the checked word unchecks it, and the same click writes is_learning 0 to its
        // progress row, _id 13.
        red.performClick();
        assertFalse(red.isChecked());
        assertEquals(0, count("oxford_words_progress.db", "SELECT is_learning FROM table_words_progress_a1 WHERE _id = 13"));

        View bread = cards(v).get(1);
        // Tapping the card body, not its word, opens the flashcard dialog for that word.
        bread.findViewById(R.id.cv).performClick();
        assertEquals("bread", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.flashcard_word));
        // The sound button speaks the card's word through TextToSpeech.
        bread.findViewById(R.id.play_sound_button).performClick();
        assertEquals("bread", spoken());
    }

    @Test
    public void cardsScrolledBackPastTheLastRowStillShowTheirWords() {
        VocsActivity v = Robolectric.buildActivity(VocsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VocsActivity.class).putExtra("vocabularyName", "a1")).setup().get();
        idle();
        RecyclerView rv = v.findViewById(R.id.rv);
        // A 600 px viewport holds only a few cards, so scrolling forces rows to be recycled and
        // rebound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 600);
        // Down to the last row and back up to the top
        for (int step = 0; step < 80; step++) {
            // Forty steps of 60 px scroll 2400 px down, then forty steps of -60 px scroll back to
            // the top.
            rv.scrollBy(0, step < 40 ? 60 : -60);
            for (int i = 0; i < rv.getChildCount(); i++) {
                // Positions below 20 are the A1 word cards; any later position is not checked.
                if (rv.getChildAdapterPosition(rv.getChildAt(i)) < 20) {
                    assertEquals(View.VISIBLE, rv.getChildAt(i).findViewById(R.id.cv).getVisibility());
                }
            }
        }
    }

    @Test
    public void filtersAndSelectAllFollowTheProgressAndALockedLevelOffersPremium() throws Exception {
        SQLiteDatabase progress = db("oxford_words_progress.db");
        // These three updates give the filters one word each: apple as mastered, book as learned
        // and house as skipped.
        progress.execSQL("UPDATE table_words_progress_a1 SET repeat_calc = 12 WHERE _id = 0");
        progress.execSQL("UPDATE table_words_progress_a1 SET repeat_calc = 5 WHERE _id = 1");
        progress.execSQL("UPDATE table_words_progress_a1 SET is_learning = 0 WHERE _id = 2");
        VocsActivity v = Robolectric.buildActivity(VocsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VocsActivity.class).putExtra("vocabularyName", "a1")).setup().get();
        idle();
        // The mastered marker shows on the first card, apple.
        assertEquals(View.VISIBLE, cards(v).get(0).findViewById(R.id.mastered).getVisibility());
        shadowOf(v).clickMenuItem(R.id.action_show_mastered);
        waitForFilter();
        assertEquals(Arrays.asList("apple"), words(v));
        shadowOf(v).clickMenuItem(R.id.action_show_learned);
        waitForFilter();
        assertEquals(Arrays.asList("book"), words(v));
        shadowOf(v).clickMenuItem(R.id.action_show_skipped);
        waitForFilter();
        assertEquals(Arrays.asList("house"), words(v));

        // Cancel all unchecks every word, so the skipped filter then lists all 20.
        shadowOf(v).clickMenuItem(R.id.action_cancel_all);
        shadowOf(v).clickMenuItem(R.id.action_show_skipped);
        waitForFilter();
        assertEquals(20, words(v).size());
        // Select all checks every word again, and after the show-all filter every card must be
        // checked and all 20 rows marked is_learning 1.
        shadowOf(v).clickMenuItem(R.id.action_select_all);
        shadowOf(v).clickMenuItem(R.id.action_show_all);
        waitForFilter();
        assertEquals(20, words(v).size());
        for (View card : cards(v)) {
            assertTrue(((CheckedTextView) card.findViewById(R.id.checkedTextView)).isChecked());
        }
        assertEquals(20, count("oxford_words_progress.db", "SELECT COUNT(*) FROM table_words_progress_a1 WHERE is_learning = 1"));

        // B1 is locked for a free user: choosing one of its words offers premium.
        VocsActivity b1 = Robolectric.buildActivity(VocsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VocsActivity.class).putExtra("vocabularyName", "b1")).setup().get();
        idle();
        CheckedTextView achieve = cards(b1).get(0).findViewById(R.id.checkedTextView);
        achieve.performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        // The second click on the same word must show a new dialog, different from whatever was
        // latest after the first click.
        achieve.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != before && offer.isShowing());
        offer.findViewById(R.id.unlock_full_experience).performClick();
        Intent premium = shadowOf(b1).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // Defaulting to true means the assertion also fails if the extra is missing altogether.
        assertFalse(premium.getBooleanExtra("isPromo", true));
    }

    @Test
    public void twoQuickTapsOnAFilterShowItsWordsOnce() throws Exception {
        db("oxford_words_progress.db").execSQL("UPDATE table_words_progress_a1 SET repeat_calc = 5 WHERE _id = 1");
        VocsActivity v = Robolectric.buildActivity(VocsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VocsActivity.class).putExtra("vocabularyName", "a1")).setup().get();
        idle();
        // The second tap comes before the filter thread has finished, yet book must appear only
        // once.
        shadowOf(v).clickMenuItem(R.id.action_show_learned);
        shadowOf(v).clickMenuItem(R.id.action_show_learned);
        waitForFilter();
        assertEquals(Arrays.asList("book"), words(v));
    }

    private static void swipeLeft(RecyclerView rv, View card) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts 10 px from the right edge at the card's vertical middle; for a 1080
        // px list it moves 54 px left per step.
        float y = card.getTop() + card.getHeight() / 2f, x = rv.getWidth() - 10;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 20; k++) {
            // Moves are 10 ms apart, so the whole list width is covered in 200 ms.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x - k * rv.getWidth() / 20f, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
        // Two looper seconds let the swipe animation and the deletion finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Dialog fillNewWord(MyVocsActivity v, String word, String meaning, String example) {
        // The floating button opens the add-word dialog; the fields are filled but nothing is
        // submitted.
        v.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_word_field)).setText(word);
        ((EditText) dialog.findViewById(R.id.new_word_meaning_field)).setText(meaning);
        ((EditText) dialog.findViewById(R.id.new_word_example_field)).setText(example);
        return dialog;
    }

    @Test
    public void myVocabularyAddsAWordAndASwipeLeftDeletesIt() {
        // Subscribing first means the add flow is not held back by a premium offer.
        UserData.instance.saveSubscribed(RuntimeEnvironment.getApplication(), true);
        MainActivity main = vocabularyTab();
        main.findViewById(R.id.open_voc_my).performClick();
        MyVocsActivity v = Robolectric.buildActivity(MyVocsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("My vocabulary", v.getSupportActionBar().getTitle());
        // Opening My vocabulary marks the add-new-word guide step complete, although the reset
        // before the test cleared it.
        assertTrue(GuideStep.steps.get("Vocs_add_new_word").getCompleted());
        assertTrue(cards(v).isEmpty());
        Dialog dialog = fillNewWord(v, "kite", "a toy that flies in the wind", "The kite flew high.");
        dialog.findViewById(R.id.add_this_word).performClick();
        // A valid word closes the dialog.
        assertFalse(dialog.isShowing());
        List<View> cards = cards(v);
        assertEquals(1, cards.size());
        assertEquals("kite", text(cards.get(0), R.id.checkedTextView));
        assertEquals("a toy that flies in the wind", text(cards.get(0), R.id.meaning));
        // The word and its example go into the user-word database, and a progress row marked as
        // learning is added to the separate progress database.
        assertEquals(1, count("oxford_words_my.db", "SELECT COUNT(*) FROM table_words_my WHERE word = 'kite' AND example_1 = 'The kite flew high.'"));
        assertEquals(1, count("oxford_words_progress_my.db", "SELECT COUNT(*) FROM table_words_progress_my WHERE is_learning = 1"));

        // The left swipe removes the card and deletes the rows from both databases.
        swipeLeft((RecyclerView) v.findViewById(R.id.rv), cards.get(0));
        assertTrue(cards(v).isEmpty());
        assertEquals(0, count("oxford_words_my.db", "SELECT COUNT(*) FROM table_words_my"));
        assertEquals(0, count("oxford_words_progress_my.db", "SELECT COUNT(*) FROM table_words_progress_my"));
    }

    @Test
    public void aNewWordMustBeOneWordAndItsExampleMustContainIt() {
        MyVocsActivity v = Robolectric.buildActivity(MyVocsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyVocsActivity.class).putExtra("vocabularyName", "my")).setup().get();
        idle();
        // Typing "ice cream," leaves "icecream": the space and the comma are removed and a toast
        // explains why.
        Dialog dialog = fillNewWord(v, "ice cream,", "", "");
        EditText wordField = dialog.findViewById(R.id.new_word_field);
        assertEquals("icecream", wordField.getText().toString());
        assertEquals("One word only: no spaces, dots or commas.", ShadowToast.getTextOfLatestToast());
        // The add button stays disabled while the entry is rejected.
        assertFalse(dialog.findViewById(R.id.add_this_word).isEnabled());

        wordField.setText("kite");
        ((EditText) dialog.findViewById(R.id.new_word_meaning_field)).setText("a toy that flies");
        ((EditText) dialog.findViewById(R.id.new_word_example_field)).setText("We flew it on the beach.");
        dialog.findViewById(R.id.add_this_word).performClick();
        Dialog oops = ShadowDialog.getLatestDialog();
        // The example has no form of kite, so an error dialog opens and nothing is stored.
        assertEquals("The example needs to contain the word.", text(oops.getWindow().getDecorView(), R.id.oops_message));
        oops.findViewById(R.id.ok_button).performClick();
        // After the error is acknowledged, the example field reads "For example: kite".
        assertEquals("For example: kite", text(dialog.getWindow().getDecorView(), R.id.new_word_example_field));
        assertEquals(0, count("oxford_words_my.db", "SELECT COUNT(*) FROM table_words_my"));
        assertTrue(cards(v).isEmpty());

        // From four letters on, the last letter may differ (a plural).
        ((EditText) dialog.findViewById(R.id.new_word_example_field)).setText("Two kites flew.");
        dialog.findViewById(R.id.add_this_word).performClick();
        assertEquals(Arrays.asList("kite"), words(v));
    }

    @Test
    public void wordOfTheDayShowsTheDaysWordStepsBackAndSavesTheLearningSwitch() {
        MainActivity main = vocabularyTab();
        TextView cardWord = main.findViewById(R.id.word_of_the_day_word);
        // Tapping the word on the vocabulary tab's card opens the word of the day screen.
        cardWord.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WordOfTheDayActivity w = Robolectric.buildActivity(WordOfTheDayActivity.class, intent).setup().get();
        View screen = w.getWindow().getDecorView();
        String today = text(screen, R.id.word);
        assertEquals(cardWord.getText().toString(), today);
        assertTrue(text(screen, R.id.transcription).startsWith("/"));
        assertTrue(text(screen, R.id.meaning).length() > 0);
        assertTrue(text(screen, R.id.example).startsWith("1. "));

        // Today is the newest day, so stepping right hides the right button and leaves the word
        // unchanged.
        w.findViewById(R.id.word_of_the_day_button_right).performClick();
        assertEquals(View.INVISIBLE, w.findViewById(R.id.word_of_the_day_button_right).getVisibility());
        assertEquals(today, text(screen, R.id.word));

        // One day is 86400000 ms, so this is the day the left button should move to.
        long day = intent.getLongExtra("CurrentDay", 0) - 86400000L;
        w.findViewById(R.id.word_of_the_day_button_left).performClick();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        // The date label uses the long date format of the default locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(c.getTime()), text(screen, R.id.word_of_the_day_date));
        String yesterday = text(screen, R.id.word);
        assertFalse(today.equals(yesterday));

        CheckedTextView learning = w.findViewById(R.id.switch1);
        // The learning switch starts on and is turned off for yesterday's word.
        assertTrue(learning.isChecked());
        learning.performClick();
        w.findViewById(R.id.social_share_button).performClick();
        Intent share = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text begins with the word followed by " (".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(yesterday + " ("));
        w.findViewById(R.id.play_sound_button).performClick();
        assertEquals(yesterday, spoken());

        // Reopened on that day, the switch stays off; opened from the notification, it shows today's word.
        WordOfTheDayActivity again = Robolectric.buildActivity(WordOfTheDayActivity.class,
                new Intent(main, WordOfTheDayActivity.class).putExtra("CurrentDay", day)).setup().get();
        // The switch turned off earlier is still off when the same day is opened again.
        assertFalse(((CheckedTextView) again.findViewById(R.id.switch1)).isChecked());
        // Without a CurrentDay extra the screen shows today's word.
        WordOfTheDayActivity fromNotification = Robolectric.buildActivity(WordOfTheDayActivity.class, new Intent(main, WordOfTheDayActivity.class)).setup().get();
        assertEquals(today, text(fromNotification.getWindow().getDecorView(), R.id.word));
    }

    @Test
    public void wordOfTheDayStopsAtTheFirstStoredDayAndOpensOnADayWithoutOne() {
        // 2024-01-01 12:00 UTC, the first stored day
        long first = 1704110400000L;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WordOfTheDayActivity.class);
        WordOfTheDayActivity w = Robolectric.buildActivity(WordOfTheDayActivity.class, open.putExtra("CurrentDay", first)).setup().get();
        String word = text(w.getWindow().getDecorView(), R.id.word);
        // At the first stored day, stepping left hides the left button and keeps the same word.
        w.findViewById(R.id.word_of_the_day_button_left).performClick();
        assertEquals(View.INVISIBLE, w.findViewById(R.id.word_of_the_day_button_left).getVisibility());
        assertEquals(word, text(w.getWindow().getDecorView(), R.id.word));
        // a day without a row shows the word that the notification names then
        WordOfTheDayActivity before = Robolectric.buildActivity(WordOfTheDayActivity.class, open.putExtra("CurrentDay", first - 86400000L)).setup().get();
        assertEquals("abandon", text(before.getWindow().getDecorView(), R.id.word));
    }
}
