/*
 * Runs the background loaders against the database files the app ships: TestGenerator,
 * StudyListLoader, DueWordsLoader and PurchaseVerifier. Each test first edits rows through sql,
 * which opens the named database with WordDatabaseHelper at version 1. It then runs the loader and
 * waits, either with execute().get() or by draining the looper. Finally it checks the tables
 * directly or checks UserData after reloading it from its file.
 */
package com.veltario.oxford3000.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Toast;

import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens, writes and closes for each statement, so the change is on disk before the loader
     * opens the same file itself.
     */
    private void sql(String database, String statement, Object... args) {
        WordDatabaseHelper helper = new WordDatabaseHelper(context, database, 1);
        helper.getWritableDatabase().execSQL(statement, args);
        helper.close();
    }

    private int count(SQLiteDatabase db, String table) {
        // Null columns and selection read every row of the table.
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void testGeneratorKeepsCompleteSetAndRebuildsIncompleteOne() throws Exception {
        // A marker score on test 0 of the complete set tells a kept set from a regenerated one.
        sql("oxford_tests.db", "UPDATE table_tests_context SET test_score = ? WHERE _id = 0", 17);
        // get() blocks until the task's background work has finished, so the database is final
        // when read.
        new TestGenerator(context).execute().get();
        WordDatabaseHelper helper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase db = helper.getReadableDatabase();
        // The complete shipped set of 145 context tests is left as it was, score 17 included.
        assertEquals(145, count(db, "table_tests_context"));
        Cursor kept = db.rawQuery("SELECT test_score FROM table_tests_context WHERE _id = 0", null);
        kept.moveToFirst();
        assertEquals(17, kept.getInt(0));
        kept.close();
        helper.close();

        // Deleting every test past id 100 leaves an incomplete set, which the generator replaces.
        sql("oxford_tests.db", "DELETE FROM table_tests_context WHERE _id > ?", 100);
        new TestGenerator(context).execute().get();
        helper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        db = helper.getReadableDatabase();
        // 20 shipped words a level give one fresh test of 20 distinct words per level
        assertEquals(6, count(db, "table_tests_meaning"));
        Cursor rebuilt = db.query("table_tests_context", null, null, null, null, null, "_id");
        assertEquals(6, rebuilt.getCount());
        // Each rebuilt test has 20 distinct question ids and a score of 0, and only the first one
        // is open.
        while (rebuilt.moveToNext()) {
            HashSet<Integer> questions = new HashSet<>();
            for (int q = 0; q < 20; q++) {
                questions.add(rebuilt.getInt(rebuilt.getColumnIndex("test_question_" + q)));
            }
            assertEquals(20, questions.size());
            // The query is ordered by _id, so position 0 is the first test.
            assertEquals(rebuilt.getPosition() == 0 ? 1 : 0, rebuilt.getInt(rebuilt.getColumnIndex("test_is_open")));
            assertEquals(0, rebuilt.getInt(rebuilt.getColumnIndex("test_score")));
        }
        rebuilt.close();
        helper.close();
    }

    @Test
    public void testGeneratorRebuildsWithAPartLevelAndReplacesEverySavedTest() throws Exception {
        // 25 A1 words: one whole test of 20 and 5 left over
        sql(WordDatabaseHelper.wordsDbName(""), "INSERT INTO table_words_a1 (_id, part_of_speech, word) "
                + "SELECT _id + 20, part_of_speech, word FROM table_words_a1 WHERE _id < ?", 5);
        // Cutting the set down makes the generator rebuild, now with 25 A1 words.
        sql("oxford_tests.db", "DELETE FROM table_tests_context WHERE _id > ?", 100);
        new TestGenerator(context).execute().get();
        WordDatabaseHelper helper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase db = helper.getReadableDatabase();
        // 25 A1 words still yield one A1 test, because the 5 left over do not fill a test of 20;
        // the sentence tests are rebuilt too, 6 in all.
        assertEquals(6, count(db, "table_tests_context"));
        assertEquals(6, count(db, "table_tests_sentence"));
        helper.close();
    }

    @Test
    public void studyListLoaderTakesTodaysWordsFromChosenLevelsOnly() throws Exception {
        // Only the level choices change: A1 off, B2 on.
        UserData.instance.saveLangLevelChoice(context, "a1", false);
        UserData.instance.saveLangLevelChoice(context, "b2", true);
        // B2 words 0 to 9 get repeat_calc 1, and the assertions require the study list to skip
        // them.
        sql(WordDatabaseHelper.progressDbName(""), "UPDATE table_words_progress_b2 SET repeat_calc = ? WHERE _id < 10", 1);
        // The loader saves its list to UserData's file, which loadFromFile reads back.
        new StudyListLoader(context).execute().get();
        UserData.loadFromFile(context);
        assertEquals(10, UserData.instance.getWordList().size());
        for (Word word : UserData.instance.getWordList()) {
            assertEquals("B2", word.getLevel());
            assertTrue(word.getId() >= 10);
        }
    }

    @Test
    public void dueWordsLoaderSortsDueWordsIntoReviewAndRepeatLists() throws Exception {
        String progress = WordDatabaseHelper.progressDbName("");
        // One minute ago and one hour ahead.
        long past = System.currentTimeMillis() - 60_000, future = System.currentTimeMillis() + 3_600_000;
        // Word 1 at stage 2 and word 2 at stage 7 are due; word 3 is not due yet; word 4 is due
        // but no longer learning. Only word 1 lands on the review list and only word 2 on the
        // repeat list.
        sql(progress, "UPDATE table_words_progress_a1 SET repeat_calc = ?, next_repeat_date = ? WHERE _id = 1", 2, past);
        sql(progress, "UPDATE table_words_progress_a1 SET repeat_calc = ?, next_repeat_date = ? WHERE _id = 2", 7, past);
        sql(progress, "UPDATE table_words_progress_a1 SET repeat_calc = ?, next_repeat_date = ? WHERE _id = 3", 3, future);
        sql(progress, "UPDATE table_words_progress_a1 SET repeat_calc = ?, next_repeat_date = ?, is_learning = 0 WHERE _id = 4", 2, past);
        new DueWordsLoader(context).execute().get();
        UserData.loadFromFile(context);
        assertEquals(1, UserData.instance.getReviewWordList().size());
        assertEquals(1, UserData.instance.getReviewWordList().get(0).getId());
        assertEquals(1, UserData.instance.getRepeatWordList().size());
        assertEquals(2, UserData.instance.getRepeatWordList().get(0).getId());
    }

    @Test
    public void purchaseVerifierClearsFinishedOrdersAndKeepsOthers() throws Exception {
        // Order ids stored for B1 and B2, then one for promo premium.
        sql("oxford_purchases.db", "UPDATE purchases SET purchase_b1 = ?, purchase_b2 = ? WHERE _id = 0", "GPA.1", "GPA.2");
        // the promo premium order, with no plain premium order
        sql("oxford_purchases.db", "UPDATE purchases SET purchase_premium_promo = ? WHERE _id = 0", "GPA.3");
        UserData.instance.saveSubscribed(context, true);
        // The list names the B1 and promo orders plus one that is not stored; B2's order is not in
        // it.
        PurchaseVerifier.getInstance(context, "GPA.1,GPA.3,GPA.9", Toast.makeText(context, "", Toast.LENGTH_SHORT));
        // Waits up to 100 rounds of 20 ms for the first toast, draining the looper so posted
        // results run.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // B1, whose order is listed, is locked and B2 stays open; the listed promo order ends the
        // subscription even though no plain premium order exists, and the one toast names both.
        assertFalse(UserData.instance.isLevelEnabled(context, "b1"));
        assertTrue(UserData.instance.isLevelEnabled(context, "b2"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Level B1"));
        assertFalse(UserData.instance.isSubscribed(context));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Premium access"));
    }
}
