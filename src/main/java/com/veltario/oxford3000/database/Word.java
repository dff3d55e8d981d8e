/*
 * Represents one vocabulary entry and moves it between SQLite stores: a words database, a per-user
 * progress database, and bundled translation and transcription databases that are split by level.
 * The static load method builds a Word by reading the words row, then the progress row, then the
 * translation. Each of these reads uses its own WordDatabaseHelper, which is closed before the
 * next one opens. Getters return that loaded snapshot, while the read* and write* methods go
 * straight to the progress table by id and leave the in-memory fields untouched, so each write
 * needs the matching setter to keep both in step. Words sort by level, A1 through C2.
 */
package com.veltario.oxford3000.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Word implements Serializable, Comparable {
    private int id;
    /**
     * Raw resource id of the word's audio, resolved from the audio column by getRawResourceId.
     */
    private int audioResId;

    private String level;
    private String partOfSpeech;
    private String word;
    private String transcription;
    private String meaning;
    /**
     * Non-empty example sentences in column order; null when no words row matched.
     */
    private String[] examples;
    /**
     * Empty string when the level is "my", when the lookup fails, or when no row matches.
     */
    private String translation;

    private boolean learning;
    /**
     * Copied from repeat_calc in the progress table; 0 when no progress row exists.
     */
    private int repeatCalc;
    /**
     * Both dates are restored from epoch milliseconds; without a progress row they hold the time
     * load ran.
     */
    private Calendar firstRepeatDate;
    private Calendar nextRepeatDate;

    /**
     * Stores every argument as given, including the array and Calendar references; transcription
     * stays unset until getTranscription runs.
     */
    public Word(int id, String level, String partOfSpeech, String word, int audioResId,
                String meaning, String[] examples, String translation,
                boolean learning, int repeatCalc,
                Calendar firstRepeatDate, Calendar nextRepeatDate) {
        this.id = id;
        this.level = level;
        this.partOfSpeech = partOfSpeech;
        this.word = word;
        this.audioResId = audioResId;
        this.meaning = meaning;
        this.examples = examples;
        this.translation = translation;

        this.learning = learning;
        this.repeatCalc = repeatCalc;
        this.firstRepeatDate = firstRepeatDate;
        this.nextRepeatDate = nextRepeatDate;
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for a non-Word argument; the ordering is the one
        // compareLevel defines.
        return compareLevel((Word) o);
    }

    /**
     * Builds a Word for id from a words table and a progress table, which may sit in different
     * database files with their own versions. Throws NullPointerException when the word text ends
     * up empty, and that includes the case where no words row matches id.
     */
    public static Word load(Context context,
                            String databaseWords, int versionDatabaseWords, String tableWords,
                            String databaseProgress, int versionDatabaseProgress, String tableProgress,
                            int id) {
        int wordId = 0;
        String level = "A1";
        String partOfSpeech = "noun";
        String word = "";
        int audioResId = 1234;
        String meaning = "";
        String[] examples = null;

        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseWords, versionDatabaseWords);
        SQLiteDatabase db = myDbHelper.getReadableDatabase();

        String tableName = tableWords;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(id)};
        // All columns are fetched and the id is bound as a parameter; only the first matching row
        // is read.
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        // getColumnIndex returns -1 for a column the table lacks, so these names must match the
        // words schema.
        int columnIndexId = cursor.getColumnIndex("_id");
        int columnIndexLevel = cursor.getColumnIndex("language_level");
        int columnIndexPartOfSpeech = cursor.getColumnIndex("part_of_speech");
        int columnIndexWord = cursor.getColumnIndex("word");
        int columnIndexSound = cursor.getColumnIndex("audio");

        int columnIndexMeaning = cursor.getColumnIndex("meaning");
        int columnIndexExample1 = cursor.getColumnIndex("example_1");
        int columnIndexExample2 = cursor.getColumnIndex("example_2");
        int columnIndexExample3 = cursor.getColumnIndex("example_3");
        int columnIndexExample4 = cursor.getColumnIndex("example_4");
        int columnIndexExample5 = cursor.getColumnIndex("example_5");
        int columnIndexExample6 = cursor.getColumnIndex("example_6");
        int columnIndexExample7 = cursor.getColumnIndex("example_7");
        int columnIndexExample8 = cursor.getColumnIndex("example_8");
        int columnIndexExample9 = cursor.getColumnIndex("example_9");
        // The order of this array fixes the order of the examples, starting with example_1.
        int[] columnIndexExamples = {columnIndexExample1, columnIndexExample2, columnIndexExample3, columnIndexExample4, columnIndexExample5,
                columnIndexExample6, columnIndexExample7, columnIndexExample8, columnIndexExample9};
        List<String> examplesArrayList = new ArrayList<String>();

        if (cursor.moveToFirst()) {
            wordId = cursor.getInt(columnIndexId);
            level = cursor.getString(columnIndexLevel);
            partOfSpeech = formatPartOfSpeech(cursor.getString(columnIndexPartOfSpeech));
            word = cursor.getString(columnIndexWord);
            // The audio column holds a resource name, which is turned into an id among the app's
            // raw resources.
            audioResId = getRawResourceId(context, cursor.getString(columnIndexSound));

            meaning = cursor.getString(columnIndexMeaning);

            // examples are stored in order; the first empty one ends the list
            for (int columnIndexExample : columnIndexExamples) {
                // For example, with example_1 and example_2 filled and example_3 empty, examples
                // has length 2 even if example_4 is filled.
                if (cursor.getString(columnIndexExample) != null && !cursor.getString(columnIndexExample).equals("")) {
                    examplesArrayList.add(cursor.getString(columnIndexExample));
                } else {
                    break;
                }
            }
            examples = examplesArrayList.toArray(new String[examplesArrayList.size()]);
        } else {
            // With no matching row the word stays empty, so the check before the return throws;
            // the level falls back to A2, not the A1 initial value.
            Crashlytics.log("DO NOT cursorIelts.moveToFirst()");
            // set default values
            wordId = id;
            level = "A2";
            audioResId = 1234;
            partOfSpeech = "noun";
            word = "";
            meaning = "";
            examples = null;
        }
        cursor.close();
        myDbHelper.close();

        // The helper variable is reused for the progress database only after the words helper has
        // been closed.
        myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        db = myDbHelper.getWritableDatabase();

        tableName = tableProgress;
        selection = "_id = ?";
        selectionArgs = new String[]{Integer.toString(id)};
        Cursor cursorProgress = db.query(tableName, null, selection, selectionArgs, null, null, null);

        int columnIndexIsLearning = cursorProgress.getColumnIndex("is_learning");
        int columnIndexRepeatCalc = cursorProgress.getColumnIndex("repeat_calc");
        int columnIndexFirstRepeatDate = cursorProgress.getColumnIndex("first_repeat_date");
        int columnIndexNextRepeatDate = cursorProgress.getColumnIndex("next_repeat_date");

        boolean learning = true;
        int repeatCalc = 0;
        Calendar firstRepeatDate = Calendar.getInstance();
        Calendar nextRepeatDate = Calendar.getInstance();

        if (cursorProgress.moveToFirst()) {
            // is_learning is stored as an integer, where 1 means learning; any other value reads
            // as false.
            learning = cursorProgress.getInt(columnIndexIsLearning) == 1;
            repeatCalc = cursorProgress.getInt(columnIndexRepeatCalc);
            // Dates are stored as epoch milliseconds in long columns.
            firstRepeatDate.setTimeInMillis(cursorProgress.getLong(columnIndexFirstRepeatDate));
            nextRepeatDate.setTimeInMillis(cursorProgress.getLong(columnIndexNextRepeatDate));
        } else {
            // Without a progress row the word counts as learning, with repeat count 0 and both
            // dates set to the current time.
            Crashlytics.log("DO NOT cursorProgress.moveToFirst()");
            // set default values
            learning = true;
            repeatCalc = 0;
        }
        cursorProgress.close();
        myDbHelper.close();

        // The translation is keyed by wordId, which is the words row's _id, or the requested id
        // when that row was missing.
        String translation = loadTranslation(context, wordId, level);

        // This check runs after both databases are closed, so no cursor is left open when it
        // throws.
        if (word.equals("")) {
            throw new NullPointerException();
        }
        return new Word(wordId, level, partOfSpeech, word, audioResId, meaning, examples, translation,
                learning, repeatCalc, firstRepeatDate, nextRepeatDate);
    }

    /**
     * Looks up the translation of word id in the per-level table of the bundled translation
     * database, picking the column from the device's system language. Returns an empty string for
     * level "my", when no row matches, and after any exception, which is printed and swallowed.
     */
    private static String loadTranslation(Context context, int id, String level) {
        String translation = "";

        if (!level.equals("my")) {
            WordDatabaseHelper myDbHelper = null;
            Cursor cursor = null;
            try {
                myDbHelper = new WordDatabaseHelper(context, "oxford_words_translation_1.db", 1);
                SQLiteDatabase db = myDbHelper.getReadableDatabase();

                // Example: level "B1" selects table_words_translation_b1.
                String tableName = "table_words_translation_" + level.toLowerCase();
                String selection = "_id = ?";
                String[] selectionArgs = {Integer.toString(id)};
                cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

                // Resources.getSystem reports the system-wide locale, not any locale the app sets
                // for itself.
                String languageCurrent = Resources.getSystem().getConfiguration().locale.getLanguage();

                // Languages not listed below fall back to the meaning column.
                int columnIndexTranslationCurrent = cursor.getColumnIndex("meaning");

                switch (languageCurrent) {
                    // languages which have their own translation column
                    case "ru":
                    case "ar":
                    case "ja":
                    case "hi":
                    case "fa":
                    case "ko":
                    case "zh":
                    case "th":
                    case "vi":
                    case "fr":
                    case "es":
                    case "pt":
                    case "de":
                    case "it":
                    case "tr":
                    case "pl":
                    case "ms":
                    case "fil":
                    case "in":
                    case "sv":
                    case "nb":
                    case "fi":
                    case "da":
                    case "el":
                    case "cs":
                    case "hr":
                    case "ro":
                    case "nl":
                        // For "fr" this reads translation_fr; the underscore removal leaves these
                        // plain codes unchanged.
                        columnIndexTranslationCurrent = cursor.getColumnIndex("translation_" + languageCurrent.replace("_", ""));
                        break;
                }

                // Ukrainian is the one language whose column name differs from its code: its
                // column is translation_ua.
                if (languageCurrent.equals("uk")) {
                    columnIndexTranslationCurrent = cursor.getColumnIndex("translation_" + "ua");
                }

                if (cursor.moveToFirst()) {
                    // Only the first matching row is read; translation stays empty when none
                    // matches.
                    translation = cursor.getString(columnIndexTranslationCurrent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing both in finally releases them even when the query throws.
                if (cursor != null) cursor.close();
                if (myDbHelper != null) myDbHelper.close();
            }
        }
        return translation;
    }

    /**
     * getIdentifier returns 0 when no raw resource has that name; only an exception produces the
     * fallback 1234.
     */
    private static int getRawResourceId(Context context, String audioPath) {
        int audioId;

        try {
            audioId = context.getResources().getIdentifier(audioPath, "raw", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            audioId = 1234;
        }
        return audioId;
    }

    public String getPartOfSpeech() {
        return partOfSpeech;
    }

    /**
     * Turns known underscore-joined tags into space-separated text, so plural_noun becomes plural
     * noun; any other tag, such as noun, is returned unchanged.
     */
    private static String formatPartOfSpeech(String partOfSpeechText) {
        if (partOfSpeechText.equals("cardinal_number")) {
            partOfSpeechText = "cardinal number";
        } else if (partOfSpeechText.equals("ordinal_number")) {
            partOfSpeechText = "ordinal number";
        } else if (partOfSpeechText.equals("possessive_determiner")) {
            partOfSpeechText = "possessive determiner";
        } else if (partOfSpeechText.equals("relative_adverb")) {
            partOfSpeechText = "relative adverb";
        } else if (partOfSpeechText.equals("relative_pronoun")) {
            partOfSpeechText = "relative pronoun";
        } else if (partOfSpeechText.equals("interrogative_adverb")) {
            partOfSpeechText = "interrogative adverb";
        } else if (partOfSpeechText.equals("interrogative_pronoun")) {
            partOfSpeechText = "interrogative pronoun";
        } else if (partOfSpeechText.equals("possessive_pronoun")) {
            partOfSpeechText = "possessive pronoun";
        } else if (partOfSpeechText.equals("relative_determiner")) {
            partOfSpeechText = "relative determiner";
        } else if (partOfSpeechText.equals("plural_noun")) {
            partOfSpeechText = "plural noun";
        } else if (partOfSpeechText.equals("proper_noun")) {
            partOfSpeechText = "proper noun";
        }
        return partOfSpeechText;
    }

    public int getId() {
        return id;
    }

    public String getLevel() {
        return level;
    }

    public String getWord() {
        return word;
    }

    /**
     * Reads the transcription from the per-level table of the bundled transcriptions database,
     * using the id and level passed in rather than this word's fields. It also stores the result
     * in the transcription field. Returns an empty string for level "my", when no row matches, or
     * after a printed exception.
     */
    public String getTranscription(Context context, int id, String level) {
        transcription = "";
        if (!level.equals("my")) {
            WordDatabaseHelper myDbHelper = null;
            Cursor cursor = null;
            try {
                myDbHelper = new WordDatabaseHelper(context, "oxford_words_transcriptions.db", 1);
                SQLiteDatabase db = myDbHelper.getWritableDatabase();

                // Example: level "A2" selects table_words_transcription_a2.
                String tableName = "table_words_transcription_" + level.toLowerCase();
                String selection = "_id = ?";
                String[] selectionArgs = {Integer.toString(id)};
                cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

                int columnIndexTranscription = cursor.getColumnIndex("transcription");

                if (cursor.moveToFirst()) {
                    transcription = cursor.getString(columnIndexTranscription);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
                if (myDbHelper != null) myDbHelper.close();
            }
        }
        return transcription;
    }

    public String getTranslation() {
        return translation;
    }

    public String getMeaning() {
        return meaning;
    }

    public String getRandomExample() {
        int min = 0;
        int max = examples.length;
        // Math.random gives a value in [0,1); multiplied by the length and truncated, it yields an
        // index from 0 to length minus 1, so with three examples 0.7 gives index 2.
        int examplePosition = (int) (Math.random() * ((max - min)));
        return examples[examplePosition];
    }

    public String[] getExamples() {
        return examples;
    }

    public int getAudioResId() {
        return audioResId;
    }

    public boolean isLearning() {
        return learning;
    }

    public int getRepeatCalc() {
        return repeatCalc;
    }

    /**
     * Reads repeat_calc straight from the progress table without touching this object's repeatCalc
     * field; returns 0 when no row has that id.
     */
    public int readRepeatCalc(Context context,
                              int id,
                              String databaseProgress, int versionDatabaseProgress, String tableProgress) {
        int calculationCycle = 0;
        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        String tableName = tableProgress;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(id)};
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        int columnIndexRepeatCalc = cursor.getColumnIndex("repeat_calc");

        if (cursor.moveToFirst()) {
            calculationCycle = cursor.getInt(columnIndexRepeatCalc);
        }
        cursor.close();
        myDbHelper.close();
        return calculationCycle;
    }

    public Calendar getNextRepeatDate() {
        return nextRepeatDate;
    }

    /**
     * Reads next_repeat_date from the progress table without changing nextRepeatDate; with no row
     * it returns a Calendar set to the current time.
     */
    public Calendar readNextRepeatDate(Context context,
                                       int id,
                                       String databaseProgress, int versionDatabaseProgress, String tableProgress) {
        Calendar nextRepeatDateLoc = Calendar.getInstance();
        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        String tableName = tableProgress;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(id)};
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        int columnIndexNextRepeatDate = cursor.getColumnIndex("next_repeat_date");

        if (cursor.moveToFirst()) {
            nextRepeatDateLoc.setTimeInMillis(cursor.getLong(columnIndexNextRepeatDate));
        }
        cursor.close();
        myDbHelper.close();
        return nextRepeatDateLoc;
    }

    public void setAudioResId(int audioResId) {
        this.audioResId = audioResId;
    }

    public void setLearning(boolean learning) {
        this.learning = learning;
    }

    /**
     * Stores 1 or 0 in is_learning for an existing progress row. The query beforehand lets the
     * update run only when the row exists, so no row is ever inserted. The learning field is left
     * as is; setLearning changes that.
     */
    public void writeIsLearning(Context context,
                                int idWord, boolean newLearningMode,
                                String databaseProgress, int versionDatabaseProgress, String tableProgress) {
        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        String tableName = tableProgress;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(idWord)};
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("is_learning", newLearningMode ? 1 : 0);
            db.update(tableName, values, selection, selectionArgs);
        }
        cursor.close();
        myDbHelper.close();
    }

    public void setRepeatCalc(int repeatCalc) {
        this.repeatCalc = repeatCalc;
    }

    /**
     * Same existence check and update as writeIsLearning, applied to repeat_calc; pair it with
     * setRepeatCalc to keep the field in step.
     */
    public void writeRepeatCalc(Context context,
                                int idWord, int newRepeatCalc,
                                String databaseProgress, int versionDatabaseProgress, String tableProgress) {
        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        String tableName = tableProgress;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(idWord)};
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("repeat_calc", newRepeatCalc);
            db.update(tableName, values, selection, selectionArgs);
        }
        cursor.close();
        myDbHelper.close();
    }

    /**
     * Writes the first repeat date in epoch milliseconds, the form load reads back; this object's
     * firstRepeatDate is not updated.
     */
    public void writeFirstRepeatDate(Context context,
                                     int idWord, long newFirstRepeatDate,
                                     String databaseProgress, int versionDatabaseProgress, String tableProgress) {
        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        String tableName = tableProgress;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(idWord)};
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("first_repeat_date", newFirstRepeatDate);
            db.update(tableName, values, selection, selectionArgs);
        }
        cursor.close();
        myDbHelper.close();
    }

    public void setNextRepeatDate(Calendar nextRepeatDate) {
        this.nextRepeatDate = nextRepeatDate;
    }

    /**
     * Writes next_repeat_date in epoch milliseconds when the row exists; setNextRepeatDate updates
     * the in-memory Calendar separately.
     */
    public void writeNextRepeatDate(Context context,
                                    int id, long newNextRepeatDate,
                                    String databaseProgress, int versionDatabaseProgress, String tableProgress) {
        WordDatabaseHelper myDbHelper = new WordDatabaseHelper(context, databaseProgress, versionDatabaseProgress);
        SQLiteDatabase db = myDbHelper.getWritableDatabase();

        String tableName = tableProgress;
        String selection = "_id = ?";
        String[] selectionArgs = {Integer.toString(id)};
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("next_repeat_date", newNextRepeatDate);
            db.update(tableName, values, selection, selectionArgs);
        }
        cursor.close();
        myDbHelper.close();
    }

    public int compareLevel(Word otherWord) {
        // Negative when this word's level is lower: A2 against C1 gives 2 - 5 = -3. Sorting
        // therefore puts A1 first and C2 last, and unknown levels rank as 0, ahead of A1.
        return this.levelToInt(this.getLevel()) - this.levelToInt(otherWord.getLevel());
    }

    private int levelToInt(String level) {
        switch (level) {
            case "A1":
                return 1;
            case "A2":
                return 2;
            case "B1":
                return 3;
            case "B2":
                return 4;
            case "C1":
                return 5;
            case "C2":
                return 6;
        }
        // Any other level, such as "my", maps to 0.
        return 0;
    }
}
