/*
 * Checks Word against the shipped word and progress databases. It loads an A1 word by id together
 * with its examples, translation and transcription. It also writes the learning flag, the repeat
 * stage and the next repeat date to the progress database and reads them back.
 */
package com.veltario.oxford3000.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WordDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Word loadA1(int id) {
        // Word text comes from the words database and learning state from the progress database,
        // both opened at version 1.
        return Word.load(context, WordDatabaseHelper.wordsDbName(""), 1, "table_words_a1",
                WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_a1", id);
    }

    @Test
    @Config(qualifiers = "es")
    public void wordLoadsFromShippedDatabasesWithExamplesTranslationAndTranscription() {
        Word word = loadA1(3);
        assertEquals(3, word.getId());
        assertEquals("A1", word.getLevel());
        assertTrue(word.getExamples().length > 0);
        assertTrue(word.getRandomExample().contains(word.getWord()));
        assertTrue(word.getTranslation().length() > 0);
        assertTrue(!word.getTranslation().equals(word.getMeaning()));
        assertTrue(word.getTranscription(context, 3, "a1").startsWith("/"));
        // Asking with level "my" gives an empty transcription, while "a1" gives one starting with
        // a slash.
        assertEquals("", word.getTranscription(context, 3, "my"));
    }

    @Test
    public void assetDatabaseIsCopiedOnceAndLaterOpensKeepChanges() {
        Word word = loadA1(0);
        // The cleared flag on word 0 must survive a fresh load while word 1 keeps its flag, so
        // later opens use the copied file and do not copy the asset again.
        word.writeIsLearning(context, 0, false, WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_a1");
        assertTrue(!loadA1(0).isLearning());
        assertTrue(loadA1(1).isLearning());
    }

    @Test
    public void repeatStageAndNextDateAreWrittenToProgressDatabase() {
        Word word = loadA1(5);
        String db = WordDatabaseHelper.progressDbName("");
        word.writeRepeatCalc(context, 5, 3, db, 1, "table_words_progress_a1");
        // A fixed time in epoch milliseconds; the read returns it as a Calendar.
        word.writeNextRepeatDate(context, 5, 1_700_000_000_000L, db, 1, "table_words_progress_a1");
        assertEquals(3, word.readRepeatCalc(context, 5, db, 1, "table_words_progress_a1"));
        assertEquals(1_700_000_000_000L, word.readNextRepeatDate(context, 5, db, 1, "table_words_progress_a1").getTimeInMillis());
        // A fresh load sees the new stage too.
        assertEquals(3, loadA1(5).getRepeatCalc());
    }
}
