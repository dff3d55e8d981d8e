/*
 * Recounts the learner's word progress and test results in the background, writes them into
 * ProgressData and, when UserData's stored day count is positive, sends the learned and mastered
 * totals to Firebase Analytics as user properties. doInBackground first fixes today and the four
 * previous days, then calls countProgress once per progress table. Each call returns that table's
 * learned, mastered and to-learn counts and also adds to the shared day counters. loadTestStats
 * then fills the three per-type maps from the tests database, and everything is handed to
 * ProgressData and saved.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class AnalyticsTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    /**
     * Number of words, over all seven progress tables together, whose first repeat fell on that
     * calendar day; countProgress adds to these on every call and nothing resets them, which
     * matches AsyncTask running an instance only once.
     */
    private int todayCount = 0;
    private int yesterdayCount = 0;
    private int twoDaysAgoCount = 0;
    private int threeDaysAgoCount = 0;
    private int fourDaysAgoCount = 0;

    /**
     * Each map is keyed by test type ("meaning" or "context") and then by lowercase level a1 to
     * c2; the values are row count, sum of test_is_complete and sum of test_score respectively.
     */
    private HashMap<String, HashMap<String, Integer>> testCountsByType = new HashMap<>();
    private HashMap<String, HashMap<String, Integer>> completedCountsByType = new HashMap<>();
    private HashMap<String, HashMap<String, Integer>> scoreSumsByType = new HashMap<>();


    /**
     * One entry per progress table in the order added in doInBackground, each a list of learned,
     * mastered and to-learn counts; entry 6 is the "_my" table.
     */
    private ArrayList<ArrayList<Integer>> progressByLevel = new ArrayList<>();
    /**
     * Index 0 is now and index k is k days earlier; they are compared with stored dates only
     * through their yyyy-MM-dd strings.
     */
    private Calendar[] recentDays = new Calendar[5];
    SimpleDateFormat dateFormat;

    public AnalyticsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // ProgressData is loaded here and saved at the end, and the setters in between act on
        // ProgressData.instance.
        ProgressData.load(context);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        //get "today" date
        recentDays[0] = Calendar.getInstance();

        //get the four previous days
        recentDays[1] = Calendar.getInstance();
        // Each day is its own Calendar taken from now and moved back by whole days through
        // Calendar.add, so month and year boundaries roll over correctly.
        recentDays[2] = Calendar.getInstance();
        recentDays[3] = Calendar.getInstance();
        recentDays[4] = Calendar.getInstance();
        recentDays[1].add(Calendar.DAY_OF_MONTH, -1);
        recentDays[2].add(Calendar.DAY_OF_MONTH, -2);
        recentDays[3].add(Calendar.DAY_OF_MONTH, -3);
        recentDays[4].add(Calendar.DAY_OF_MONTH, -4);


        // dateFormat and recentDays must both be set before the first countProgress call, which
        // formats them for every row with a positive repeat count.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The six level tables come from the database named by progressDbName("") and the "_my"
        // table from progressDbName("_my"); this order fixes the indexes used by the setters
        // below.
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_a1"));
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_a2"));
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_b1"));
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_b2"));
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_c1"));
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_c2"));
        progressByLevel.add(countProgress(WordDatabaseHelper.progressDbName("_my"), 1, "table_words_progress_my"));

        // The Calendars are passed as built, so they still carry the current time of day rather
        // than midnight.
        ProgressData.instance.setReviewDates(recentDays);

        // Totals over all seven tables, e.g. learned counts 3, 0, 0, 0, 0, 0, 2 give learnedTotal
        // 5; the first two totals are also what Firebase receives below.
        int learnedTotal = 0;
        int masteredTotal = 0;
        int toLearnTotal = 0;
        for (int i = 0; i < progressByLevel.size(); i++) {
            learnedTotal += progressByLevel.get(i).get(0);
            masteredTotal += progressByLevel.get(i).get(1);
            toLearnTotal += progressByLevel.get(i).get(2);
        }
        ProgressData.instance.setWordTotal(learnedTotal);
        ProgressData.instance.setLearnedWords(masteredTotal);
        ProgressData.instance.setA1Words(toLearnTotal);

        // The five day counters go, newest first, to setA2Words through setC2Words; by now they
        // include every table because countProgress has run for all seven.
        ProgressData.instance.setA2Words(todayCount);
        ProgressData.instance.setB1Words(yesterdayCount);
        ProgressData.instance.setB2Words(twoDaysAgoCount);
        ProgressData.instance.setC1Words(threeDaysAgoCount);
        ProgressData.instance.setC2Words(fourDaysAgoCount);

        // Learned counts of the six level tables, indexes 0 to 5, in level order A1 to C2.
        ProgressData.instance.setMeaningA1(progressByLevel.get(0).get(0));
        ProgressData.instance.setMeaningA2(progressByLevel.get(1).get(0));
        ProgressData.instance.setMeaningB1(progressByLevel.get(2).get(0));
        ProgressData.instance.setMeaningB2(progressByLevel.get(3).get(0));
        ProgressData.instance.setMeaningC1(progressByLevel.get(4).get(0));
        ProgressData.instance.setMeaningC2(progressByLevel.get(5).get(0));

        // From here the values are fed out in table order: learned of the "_my" table, then
        // mastered of tables 0 to 6, then to-learn of tables 0 to 6, each to the setter on its
        // line.
        ProgressData.instance.setContextA1(progressByLevel.get(6).get(0));
        ProgressData.instance.setContextA2(progressByLevel.get(0).get(1));
        ProgressData.instance.setContextB1(progressByLevel.get(1).get(1));
        ProgressData.instance.setContextB2(progressByLevel.get(2).get(1));
        ProgressData.instance.setContextC1(progressByLevel.get(3).get(1));
        ProgressData.instance.setContextC2(progressByLevel.get(4).get(1));

        ProgressData.instance.setLevelsUnlocked(progressByLevel.get(5).get(1));
        ProgressData.instance.setStreak(progressByLevel.get(6).get(1));

        ProgressData.instance.setBestStreak(progressByLevel.get(0).get(2));
        ProgressData.instance.setLastScore(progressByLevel.get(1).get(2));
        ProgressData.instance.setTotalAnswers(progressByLevel.get(2).get(2));
        ProgressData.instance.setCorrectAnswers(progressByLevel.get(3).get(2));
        ProgressData.instance.setWrongAnswers(progressByLevel.get(4).get(2));
        ProgressData.instance.setHintsUsed(progressByLevel.get(5).get(2));
        ProgressData.instance.setSessionCount(progressByLevel.get(6).get(2));

        // Only the meaning and context test tables are summarized, so the maps handed over below
        // hold exactly those two type keys.
        loadTestStats("oxford_tests.db", 1, "table_tests_meaning", "meaning");
        loadTestStats("oxford_tests.db", 1, "table_tests_context", "context");

        ProgressData.instance.setMaxScores(testCountsByType);
        ProgressData.instance.setCorrectCounts(completedCountsByType);
        ProgressData.instance.setWrongCounts(scoreSumsByType);
        // Saves only after every setter has run, so the stored data reflects this whole pass.
        ProgressData.save(context);


        try {
            //send statistics to Firebase only if the stored day count is positive
            if (UserData.instance.loadKDays(context) > 0) {
                // Each property is set only when its total is positive and is sent as a decimal
                // string, e.g. "5"; any exception here, including from loadKDays, is printed and
                // the task still returns normally.
                if (learnedTotal > 0)
                    mFirebaseAnalytics.setUserProperty("learned_words", "" + learnedTotal);
                if (masteredTotal > 0)
                    mFirebaseAnalytics.setUserProperty("mastered_words", "" + masteredTotal);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Reads every row of one progress table and sorts each word by repeat_calc: above 10 is
     * mastered, 1 to 10 is learned, 0 or below is neither; is_learning equal to 1 is counted on
     * its own, so one word can count as both learned and to-learn. Words with a positive
     * repeat_calc also feed the shared day counters. The cursor and helper are closed before the
     * list is returned.
     */
    private ArrayList<Integer> countProgress(String dbName, int dbVersion, String tableNameWords) {
        int wordsToLearn = 0;
        int wordsMastered = 0;
        int wordsLearned = 0;
        WordDatabaseHelper wordDatabaseHelper = new WordDatabaseHelper(context, dbName, dbVersion);
        SQLiteDatabase db = wordDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.query(tableNameWords, null,
                null,
                null,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getInt(cursor.getColumnIndex("is_learning")) == 1)
                    wordsToLearn++;

                // E.g. repeat_calc 12 counts as mastered, 4 as learned and 0 as neither.
                if (cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 10)
                    wordsMastered++;
                else if (cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 0)
                    wordsLearned++;

                // first_repeat_date is read as epoch milliseconds; a date more than four days
                // back, or later than today, adds to no counter.
                if (cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 0) {
                    Calendar firstRepeat = Calendar.getInstance();
                    firstRepeat.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("first_repeat_date")));

                    // Dates are compared as yyyy-MM-dd strings in the default time zone, so any
                    // time on the same day matches, and the else-if chain adds each word to at
                    // most one counter.
                    if (dateFormat.format(firstRepeat.getTime()).equals(dateFormat.format(recentDays[0].getTime())))
                        todayCount++;
                    else if (dateFormat.format(firstRepeat.getTime()).equals(dateFormat.format(recentDays[1].getTime())))
                        yesterdayCount++;
                    else if (dateFormat.format(firstRepeat.getTime()).equals(dateFormat.format(recentDays[2].getTime())))
                        twoDaysAgoCount++;
                    else if (dateFormat.format(firstRepeat.getTime()).equals(dateFormat.format(recentDays[3].getTime())))
                        threeDaysAgoCount++;
                    else if (dateFormat.format(firstRepeat.getTime()).equals(dateFormat.format(recentDays[4].getTime())))
                        fourDaysAgoCount++;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        wordDatabaseHelper.close();

        // The order learned, mastered, to-learn is what the get(0), get(1) and get(2) calls in
        // doInBackground rely on.
        ArrayList<Integer> returnData = new ArrayList<>();
        returnData.add(wordsLearned);
        returnData.add(wordsMastered);
        returnData.add(wordsToLearn);
        return returnData;
    }

    /**
     * For one test table, counts rows per level and sums test_is_complete and test_score per
     * level, then stores the three level maps in the shared maps under testType, replacing any
     * earlier entry for that type.
     */
    private void loadTestStats(String dbName, int dbVersion, String tableNameTests, String testType) {
        HashMap<String, Integer> testCounts = new HashMap<>();
        HashMap<String, Integer> testCompletes = new HashMap<>();
        HashMap<String, Integer> testScores = new HashMap<>();

        WordDatabaseHelper wordDatabaseHelper = new WordDatabaseHelper(context, dbName, dbVersion);
        SQLiteDatabase db = wordDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.query(tableNameTests, null,
                null,
                null,
                null,
                null,
                null);

        // All six levels start at 0 so a level with no rows still appears; each row's level, once
        // lowercased, has to be one of these keys because the get calls below unbox the stored
        // value.
        ArrayList<String> levels = new ArrayList<>(Arrays.asList("a1", "a2", "b1", "b2", "c1", "c2"));

        for (int i = 0; i < levels.size(); i++) {
            testCounts.put(levels.get(i), 0);
            testCompletes.put(levels.get(i), 0);
            testScores.put(levels.get(i), 0);
        }

        if (cursor.moveToFirst()) {
            do {
                String level = cursor.getString(cursor.getColumnIndex("test_language_level")).toLowerCase();
                int testNum = testCounts.get(level);
                int completeNum = testCompletes.get(level);
                int scoreNum = testScores.get(level);

                int testComplete = cursor.getInt(cursor.getColumnIndex("test_is_complete"));
                int testScore = cursor.getInt(cursor.getColumnIndex("test_score"));

                // E.g. two a1 rows with test_is_complete 1 and 0 and scores 8 and 3 leave a1 at
                // count 2, complete 1 and score 11.
                testCounts.put(level, testNum + 1);
                testCompletes.put(level, completeNum + testComplete);
                testScores.put(level, scoreNum + testScore);
            } while (cursor.moveToNext());
        }
        cursor.close();
        wordDatabaseHelper.close();

        testCountsByType.put(testType, testCounts);
        completedCountsByType.put(testType, testCompletes);
        scoreSumsByType.put(testType, testScores);
    }
}
