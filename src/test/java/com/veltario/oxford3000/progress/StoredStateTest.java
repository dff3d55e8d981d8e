/*
 * Round-trips the app's two serialized stores, the UserData and ProgressData singletons, through
 * files in the Robolectric application's private files directory. The tests also check that a
 * failed save returns false and leaves the earlier file readable, and that a file that cannot be
 * read is not replaced with defaults by a load followed by a save. The singletons are static and
 * shared across tests, so each test sets the values it checks before saving.
 */
package com.veltario.oxford3000.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veltario.oxford3000.database.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {
    /**
     * The Robolectric application context; its files directory holds both .ser files, and the
     * third test lists that directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userDataAndProgressDataSurviveSaveAndLoad() {
        UserData.instance.setKDays(8);
        UserData.saveToFile(context);
        // The in-memory value is changed after saving, so the assertion only passes if load really
        // reads 8 back from the file.
        UserData.instance.setKDays(5);
        assertEquals(8, UserData.loadFromFile(context).getKDays());

        ProgressData.instance.setWordTotal(42);
        ProgressData.save(context);
        ProgressData.instance.setWordTotal(0);
        assertEquals(42, ProgressData.load(context).getWordTotal());
    }

    @Test
    public void failedSaveKeepsTheLastSavedFileAndSaysSo() {
        UserData.instance.setKDays(8);
        assertTrue(UserData.saveToFile(context));
        // an anonymous class holds this test, which cannot be serialized
        Word unwritable = new Word(0, "A1", "noun", "cat", 0, "", new String[0], "", true, 0, null, null) {};
        UserData.instance.getWordList().add(unwritable);
        UserData.instance.setKDays(9);
        // The word list now holds an object that cannot be serialized, so the save must report
        // failure.
        assertFalse(UserData.saveToFile(context));
        // The bad entry is removed so that later saves of the shared singleton can succeed again.
        UserData.instance.getWordList().remove(unwritable);
        // Reading 8 rather than 9 shows that the failed write left the previously saved file in
        // place.
        assertEquals(8, UserData.loadFromFile(context).getKDays());

        ProgressData.instance.setWordTotal(42);
        assertTrue(ProgressData.save(context));
        // This anonymous HashMap subclass also captures the test instance, so the progress save
        // fails for the same reason.
        ProgressData.instance.getMaxScores().put("unwritable", new HashMap<String, Integer>() {});
        ProgressData.instance.setWordTotal(0);
        assertFalse(ProgressData.save(context));
        ProgressData.instance.getMaxScores().remove("unwritable");
        assertEquals(42, ProgressData.load(context).getWordTotal());
    }

    @Test
    public void unreadableSavedFilesAreNotOverwrittenByDefaults() throws Exception {
        // These bytes are plain text, not a Java serialization stream, so neither loader can parse
        // them.
        byte[] old = "saved by an older version".getBytes();
        for (String name : new String[]{"oxford3000Data.ser", "oxford3000ProgressData.ser"}) {
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(old);
            out.close();
        }
        UserData.loadFromFile(context);
        UserData.saveToFile(context);
        ProgressData.load(context);
        ProgressData.save(context);
        int kept = 0;
        // A file counts as kept only if its bytes still equal the old ones; the expected count of
        // 2 means both stores left their file alone.
        for (File file : context.getFilesDir().listFiles()) {
            if (Arrays.equals(old, Files.readAllBytes(file.toPath()))) kept++;
        }
        assertEquals(2, kept);
    }

    @Test
    public void userSettingsAreKeptInTheUserDatabase() {
        // Defaults before anything is saved: the intro is not done, A1 is enabled and B1 is not.
        assertFalse(UserData.instance.isIntroDone(context));
        assertTrue(UserData.instance.isLevelEnabled(context, "a1"));
        assertFalse(UserData.instance.isLevelEnabled(context, "b1"));
        UserData.instance.saveIntroDone(context, true);
        UserData.instance.saveLangLevelChoice(context, "b2", true);
        assertTrue(UserData.instance.isIntroDone(context));
        assertTrue(UserData.instance.isLangLevelChoice(context, "b2"));
    }
}
