/*
 * Represents one stored test row and gives static helpers that read or change columns of a row,
 * picked by its "_id" value, in a table passed in by name. loadRecord works on the shared static
 * helper, database and cursor, so the needed order is openDatabase, then one or more loadRecord
 * calls, then closeDatabase. Every setter and readScore instead opens its own helper on the same
 * database file, touches one row and closes that helper, so they do not depend on openDatabase.
 * Fixed question counts, per-level test counts and time limits are exposed through static getters.
 */
package com.veltario.oxford3000.tests;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.WordDatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fields are set only through the constructor. A record built by loadRecord carries the question
 * ids of its row, empty answer lists and complete set to false.
 */
public class TestRecord implements Serializable {

    private int id;
    private long time;
    /**
     * Holds a string resource id chosen from the table name, not a value read from a column.
     */
    private int testType;
    /**
     * Holds a string resource id found by name at load time, or 0 when no resource of that name
     * exists.
     */
    private int languageLevel;
    /**
     * Read as true only when the stored integer is exactly 1.
     */
    private boolean open;
    private boolean complete;
    private int score;
    private int percentage;
    private ArrayList<Integer> questionIds;
    private ArrayList<String> rightAnswers;
    private ArrayList<String> userAnswers;

    /**
     * Also the number of test_question_N columns loadRecord reads, with N running from 0 to 19.
     */
    private static final int questionsPerTest = 20;
    private static final int a1TestCount = 20;
    private static final int a2TestCount = 30;
    private static final int b1TestCount = 40;
    private static final int b2TestCount = 40;
    private static final int c1TestCount = 10;
    private static final int c2TestCount = 5;
    private static final int meaningTimeLimit = 20;
    private static final int contextTimeLimit = 30;

    private static final int sentenceTimeLimit = 60;

    // get access to stored tests
    private static WordDatabaseHelper dbHelper;
    /**
     * Readable database set by openDatabase and used only by loadRecord's query.
     */
    private static SQLiteDatabase database;
    /**
     * Only the cursor from the latest loadRecord is kept: each loadRecord closes the one before,
     * and closeDatabase closes the last.
     */
    private static Cursor cursor;

    public TestRecord(int id, long time, int testType, int languageLevel, boolean open,
                      boolean complete, int score, int percentage, ArrayList<Integer> questionIds,
                      ArrayList<String> rightAnswers, ArrayList<String> userAnswers) {
        this.id = id;
        this.time = time;
        this.testType = testType;
        this.languageLevel = languageLevel;
        this.open = open;
        this.complete = complete;
        this.score = score;
        this.percentage = percentage;
        this.questionIds = questionIds;
        this.rightAnswers = rightAnswers;
        this.userAnswers = userAnswers;
    }

    /**
     * Each call builds a new helper and overwrites both static fields; an earlier helper is not
     * closed here.
     */
    public static void openDatabase(Context context) {
        String DBname = "oxford_tests.db";
        int dbVersion = 1;
        dbHelper = new WordDatabaseHelper(context, DBname, dbVersion);
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the cursor left by the latest loadRecord, then the helper, so loadRecord must have
     * run at least once since the cursor field starts out null.
     */
    public static void closeDatabase() {
        cursor.close();
        dbHelper.close();
    }

    public static TestRecord loadRecord(Context context, String database_table, int rowId) {
        String idColumn = "_id";
        String columnTime = "test_time";
        String columnLanguageLevel = "test_language_level";
        String columnIsOpen = "test_is_open";
        String columnScore = "test_score";
        String columnPercentage = "test_percentage";

        // read records
        if (cursor != null)
            cursor.close();
        // A null column list selects every column, and the row id is bound as a selection argument
        // instead of being joined into the SQL text.
        cursor = database.query(database_table, null, idColumn + " = ?",
                new String[]{Integer.toString(rowId)}, null, null, null);

        // getColumnIndex returns -1 for a column the table lacks.
        int idColumnIndex = cursor.getColumnIndex(idColumn);
        int timeColumnIndex = cursor.getColumnIndex(columnTime);
        int languageLevelColumnIndex = cursor.getColumnIndex(columnLanguageLevel);
        int isOpenColumnIndex = cursor.getColumnIndex(columnIsOpen);
        int scoreColumnIndex = cursor.getColumnIndex(columnScore);
        int percentageColumnIndex = cursor.getColumnIndex(columnPercentage);

        TestRecord testRecord;

        // initialize row
        if (!cursor.moveToFirst()) {
            testRecord = null;
        } else {
            // get test record fields
            int id = cursor.getInt(idColumnIndex);
            long time = cursor.getLong(timeColumnIndex);
            // Stays 0 for any table other than the two named here; for example
            // "table_tests_context" gives R.string.test_context.
            int testTypeId = 0;
            if (database_table.equals("table_tests_meaning"))
                testTypeId = R.string.test_meaning_ui;
            else if (database_table.equals("table_tests_context"))
                testTypeId = R.string.test_context;
            String languageLevelName = cursor.getString(languageLevelColumnIndex);
            // For a stored value "b1" this looks up a string resource named language_level_b1 in
            // the app's package.
            languageLevelName = "language_level_" + languageLevelName;
            int languageLevelId = context.getResources().getIdentifier(languageLevelName, "string", context.getPackageName());
            boolean open = cursor.getInt(isOpenColumnIndex) == 1;
            int score = cursor.getInt(scoreColumnIndex);
            int percentage = cursor.getInt(percentageColumnIndex);

            ArrayList<Integer> questionIds = new ArrayList<>();
            ArrayList<String> rightAnswers = new ArrayList<>();
            ArrayList<String> userAnswers = new ArrayList<>();

            // Columns are read in order, so position i in questionIds holds the id stored in
            // test_question_i.
            for (int i = 0; i < questionsPerTest; ++i) {
                String columnName = "test_question_" + i;
                int columnIndex = cursor.getColumnIndex(columnName);
                int questionId = cursor.getInt(columnIndex);
                questionIds.add(questionId);
            }

            // The complete flag is passed as false whatever the row holds, and both answer lists
            // stay empty.
            testRecord = new TestRecord(id, time, testTypeId, languageLevelId, open,
                    false, score, percentage, questionIds, rightAnswers, userAnswers);
        }

        return testRecord;
    }

    public int getId() {
        return id;
    }

    /**
     * Updates only test_time of the matching row; when no row has this id, update changes nothing
     * and no error is raised.
     */
    public static void setTime(Context context, String database_table, int rowId, long time) {
        String idColumn = "_id";
        String columnTime = "test_time";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columnTime, time);
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();
    }

    public static void setOpen(Context context, String database_table, int rowId, boolean open) {
        String idColumn = "_id";
        String columnIsOpen = "test_is_open";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Booleans are stored as 1 or 0, which matches the == 1 test in loadRecord.
        cv.put(columnIsOpen, (open) ? 1 : 0);
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();

    }

    public static void setComplete(Context context, String database_table, int rowId, boolean complete) {
        String idColumn = "_id";
        // loadRecord does not read this column back.
        String columnComplete = "test_is_complete";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columnComplete, (complete) ? 1 : 0);
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();
    }

    public ArrayList<Integer> getQuestionIds() {
        return questionIds;
    }

    public static void setRightAnswers(Context context, String database_table, int rowId, ArrayList<String> rightAnswers) {
        String idColumn = "_id";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Writes test_r_answer_0 up to test_r_answer_(size - 1); a list of three answers sets
        // columns 0 to 2 and leaves higher columns as they were.
        for (int i = 0; i < rightAnswers.size(); i++) {
            String col = "test_r_answer_" + i;
            cv.put(col, rightAnswers.get(i));
        }
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();
    }

    public static void setUserAnswers(Context context, String database_table, int rowId, ArrayList<String> userAnswers) {
        String idColumn = "_id";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Same numbering as setRightAnswers, using test_u_answer_i for entry i.
        for (int i = 0; i < userAnswers.size(); i++) {
            String col = "test_u_answer_" + i;
            cv.put(col, userAnswers.get(i));
        }
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();
    }

    /**
     * Uses none of the instance's fields and opens its own readable helper; returns 0 when no row
     * has this id.
     */
    public int readScore(Context context, String database_table, int rowId) {
        String idColumn = "_id";
        String columnScore = "test_score";
        int score = 0;

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        // read the test record
        Cursor scoreCursor = database.query(database_table, null, idColumn + " = ?",
                new String[]{Integer.toString(rowId)}, null, null, null);

        int scoreColumnIndex = 0;

        // read the score if the record exists
        if (scoreCursor.moveToFirst()) {
            // The score column is only looked up once a row has been found.
            scoreColumnIndex = scoreCursor.getColumnIndex(columnScore);
            score = scoreCursor.getInt(scoreColumnIndex);
        }

        scoreCursor.close();
        dbHelper.close();
        return score;
    }

    public static void setScore(Context context, String database_table, int rowId, int score) {
        String idColumn = "_id";
        String columnScore = "test_score";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columnScore, score);
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();
    }

    public static void setPercentage(Context context, String database_table, int rowId, int percentage) {
        String idColumn = "_id";
        String columnPercentage = "test_percentage";

        WordDatabaseHelper dbHelper = new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columnPercentage, percentage);
        database.update(database_table, cv, idColumn + " = ?", new String[]{Integer.toString(rowId)});
        dbHelper.close();
    }

    public static int getQuestionsPerTest() {
        return questionsPerTest;
    }

    /**
     * Fixed number of tests per level, A1 to C2; with 20 questions per test, A1's 20 tests hold
     * 400 question slots.
     */
    public static int getA1TestCount() {
        return a1TestCount;
    }

    public static int getA2TestCount() {
        return a2TestCount;
    }

    public static int getB1TestCount() {
        return b1TestCount;
    }

    public static int getB2TestCount() {
        return b2TestCount;
    }

    public static int getC1TestCount() {
        return c1TestCount;
    }

    public static int getC2TestCount() {
        return c2TestCount;
    }

    public static int getMeaningTimeLimit() {
        return meaningTimeLimit;
    }

    public static int getContextTimeLimit() {
        return contextTimeLimit;
    }

    public static int getSentenceTimeLimit() {
        return sentenceTimeLimit;
    }

}
