/*
 * Builds the random test sets for the six language levels in the tests database, but only when the
 * context test table does not already hold as many rows as TestRecord's level test counts add up
 * to. In that case it empties the meaning, context and sentence test tables and turns each level's
 * word count into indexes 0 to n-1. Those indexes are shuffled, trimmed to what that level's tests
 * need and cut into tests of questionsPerTest indexes. Each test becomes one identical row in all
 * three tables, numbered by a testIndex that runs on across levels.
 */
package com.veltario.oxford3000.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.tests.TestRecord;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;

public class TestGenerator extends AsyncTask<Void, Void, Void> {
    private Context context;

    /**
     * Per-level index lists: word indexes 0 to n-1 after loadWordCounts, then the shuffled and
     * trimmed selection after pickRandom.
     */
    private ArrayList<Integer> a1Tests = new ArrayList<>();
    private ArrayList<Integer> a2Tests = new ArrayList<>();
    private ArrayList<Integer> b1Tests = new ArrayList<>();
    private ArrayList<Integer> b2Tests = new ArrayList<>();
    private ArrayList<Integer> c1Tests = new ArrayList<>();
    private ArrayList<Integer> c2Tests = new ArrayList<>();

    /**
     * Test counts per level are read from TestRecord when the task is created; loadWordCounts
     * reuses these names for word-count locals.
     */
    private int questionsPerTest = TestRecord.getQuestionsPerTest();     //Amount of questions per test
    private int a1Count = TestRecord.getA1TestCount();           //Amount of tests for A1 level
    private int a2Count = TestRecord.getA2TestCount();     //Amount of tests for A2 level
    private int b1Count = TestRecord.getB1TestCount();     //Amount of tests for B1 level
    private int b2Count = TestRecord.getB2TestCount();    //Amount of tests for B2 level
    private int c1Count = TestRecord.getC1TestCount();   //Amount of tests for C1 level
    private int c2Count = TestRecord.getC2TestCount();   //Amount of tests for C2 level
    /**
     * Next _id to insert; it keeps counting across all levels, so ids run consecutively from 0 in
     * the order A1 to C2.
     */
    private int testIndex = 0;

    public TestGenerator(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The field was already set at construction; reading it again when the task runs gives the
        // value insertTests then uses to cut tests.
        questionsPerTest = TestRecord.getQuestionsPerTest();     //Re-read the amount of questions per test

        if (!hasCompleteTests()) {
            // Clear the old Tests from the Database
            WordDatabaseHelper wordDatabaseHelper =
                    new WordDatabaseHelper(context, "oxford_tests.db", 1);
            SQLiteDatabase db = wordDatabaseHelper.getWritableDatabase();
            // All three test tables are emptied together, so the new rows, starting again at _id
            // 0, replace the old set in each of them.
            db.delete("table_tests_meaning", null, null);
            db.delete("table_tests_context", null, null);
            db.delete("table_tests_sentence", null, null);
            wordDatabaseHelper.close();

            // loadWordCounts replaces the six index lists, so it has to run before pickRandom.
            loadWordCounts();       //Load amount of words from the Database for each language level

            //Generate random Tests for each language level
            a1Tests = pickRandom(a1Tests, a1Count, questionsPerTest);
            a2Tests = pickRandom(a2Tests, a2Count, questionsPerTest);
            b1Tests = pickRandom(b1Tests, b1Count, questionsPerTest);
            b2Tests = pickRandom(b2Tests, b2Count, questionsPerTest);
            c1Tests = pickRandom(c1Tests, c1Count, questionsPerTest);
            c2Tests = pickRandom(c2Tests, c2Count, questionsPerTest);

            // Insert new list of Tests for each language level to the Database
            insertTests(a1Tests, "A1");
            // Levels are inserted in this order, which fixes the _id ranges; e.g. if A1 yields 10
            // tests they take ids 0 to 9 and A2 starts at 10.
            insertTests(a2Tests, "A2");
            insertTests(b1Tests, "B1");
            insertTests(b2Tests, "B2");
            insertTests(c1Tests, "C1");
            insertTests(c2Tests, "C2");
        }

        return null;
    }

    /**
     * Reports complete when the context test table's row count equals the summed level test
     * counts; an empty table or a failed query counts as 0 rows. Only the context table is
     * checked, and the cursor and helper are closed in every case.
     */
    private boolean hasCompleteTests() {
        boolean complete = true;
        int contextTestsCount = 0;
        WordDatabaseHelper wordDatabaseHelper = null;
        Cursor cursor = null;
        try {
            wordDatabaseHelper =
                    new WordDatabaseHelper(context, "oxford_tests.db", 1);
            SQLiteDatabase db = wordDatabaseHelper.getReadableDatabase();
            cursor = db.query("table_tests_context",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                contextTestsCount = cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.log("MainActivity.checkForTestsSizeOk() produced mistake");
        } finally {
            if (cursor != null) cursor.close();
            if (wordDatabaseHelper != null) wordDatabaseHelper.close();
        }
        // E.g. with test counts summing to 60, a table of 60 rows is complete while 59 or 61 rows
        // are not, so generation runs again.
        if (contextTestsCount != TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount() + TestRecord.getB2TestCount() + TestRecord.getC1TestCount() + TestRecord.getC2TestCount()) {
            complete = false;
        }
        return complete;
    }

    private void loadWordCounts() {
        // These locals hold word row counts and shadow the test-count fields of the same names for
        // the rest of the method.
        int a1Count = 0;
        int a2Count = 0;
        int b1Count = 0;
        int b2Count = 0;
        int c1Count = 0;
        int c2Count = 0;
        WordDatabaseHelper wordDatabaseHelper = null;
        try {
            wordDatabaseHelper =
                    new WordDatabaseHelper(context, WordDatabaseHelper.wordsDbName(""), 1);
            SQLiteDatabase db = wordDatabaseHelper.getReadableDatabase();

            Cursor cursorA1 = db.query("table_words_a1",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            // Each count is the number of rows in that level's words table in the database named
            // by wordsDbName("").
            a1Count = cursorA1.getCount();
            cursorA1.close();
            Cursor cursorA2 = db.query("table_words_a2",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            a2Count = cursorA2.getCount();
            cursorA2.close();
            Cursor cursorB1 = db.query("table_words_b1",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            b1Count = cursorB1.getCount();
            cursorB1.close();
            Cursor cursorB2 = db.query("table_words_b2",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            b2Count = cursorB2.getCount();
            cursorB2.close();
            Cursor cursorC1 = db.query("table_words_c1",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            c1Count = cursorC1.getCount();
            cursorC1.close();
            Cursor cursorC2 = db.query("table_words_c2",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            c2Count = cursorC2.getCount();
            cursorC2.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            // If any query throws, all six counts are replaced by these fixed sizes, including
            // counts already read.
            a1Count = 400;
            a2Count = 600;
            b1Count = 900;
            b2Count = 900;
            c1Count = 200;
            c2Count = 140;
        } finally {
            if (wordDatabaseHelper != null) wordDatabaseHelper.close();
        }

        // Arrange array of IDs for each language level, later get random IDs
        a1Tests = createRange(a1Count);
        a2Tests = createRange(a2Count);
        b1Tests = createRange(b1Count);
        b2Tests = createRange(b2Count);
        c1Tests = createRange(c1Count);
        c2Tests = createRange(c2Count);
    }

    /**
     * Returns 0 to size-1 in order; a size of 0 or less gives an empty list, which then yields no
     * tests for that level.
     */
    private ArrayList<Integer> createRange(int size) {
        ArrayList<Integer> integers = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            integers.add(i);
        }
        return integers;
    }

    /**
     * Shuffles the given list in place, then returns its first testCount * numPerTest entries as a
     * new list, or the same shuffled list when it holds that many or fewer. E.g. 400 indexes with
     * 10 tests of 20 questions keep 200 random indexes; with only 150 indexes all 150 are kept.
     */
    private ArrayList<Integer> pickRandom(ArrayList<Integer> arrayList, int testCount, int numPerTest) {
        Collections.shuffle(arrayList);
        if (arrayList.size() > testCount * numPerTest) {
            return new ArrayList<>(arrayList.subList(0, testCount * numPerTest));
        } else {
            return arrayList;
        }
    }

    /**
     * Opens its own writable handle for each level and closes it after every test of that level is
     * inserted.
     */
    private void insertTests(ArrayList<Integer> totalArray, String languageLevelCode) {
        WordDatabaseHelper wordDatabaseHelper =
                new WordDatabaseHelper(context, "oxford_tests.db", 1);
        SQLiteDatabase db = wordDatabaseHelper.getWritableDatabase();

        // Split the whole array of Test ID to small arrays with the question per test; IDs left
        // over that cannot fill a whole test are not used
        ArrayList<ArrayList<Integer>> tests = new ArrayList<>();
        // E.g. 150 indexes with 20 questions per test give 7 tests from positions 0 to 139, and
        // the last 10 indexes are dropped.
        for (int index = 0; index + questionsPerTest <= totalArray.size(); index += questionsPerTest) {
            tests.add(new ArrayList<>(totalArray.subList(index, index + questionsPerTest)));
        }

        // Insert each test to the Database
        for (ArrayList<Integer> aTestArray : tests) {
            insertTest(db, aTestArray, languageLevelCode);
            testIndex++;
        }

        wordDatabaseHelper.close();
    }

    private void insertTest(SQLiteDatabase db, ArrayList<Integer> testArray, String languageLevelCode) {
        // The test that gets _id 0 is normally the first A1 test; if A1 yields no tests, the first
        // test of the next non-empty level gets that id and starts open instead.
        int isOpen = (testIndex == 0) ? 1 : 0;      //Only the test with index 0 is open

        // Set the key values
        ContentValues testValues = new ContentValues();
        testValues.put("_id", testIndex);
        testValues.put("test_language_level", languageLevelCode);
        testValues.put("test_is_open", isOpen);

        // Question columns are named test_question_0 upward, each holding a word index for that
        // question position.
        for (int q = 0; q < testArray.size(); q++) {
            testValues.put("test_question_" + q, testArray.get(q));
        }
        // The same values go into each table, so a test has the same _id, level and questions in
        // all three.
        db.insert("table_tests_meaning", null, testValues);     //Set the test to the Database, test meaning table
        db.insert("table_tests_context", null, testValues);     //Set the test to the Database, test context table
        db.insert("table_tests_sentence", null, testValues);    //Set the test to the Database, test sentence table
    }
}
