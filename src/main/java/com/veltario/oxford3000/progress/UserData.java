/*
 * Holds a learner's settings and progress as a Serializable object, with a public static instance
 * that starts from fixed defaults. The whole instance is written to a private file by saveToFile
 * and restored by loadFromFile. A separate group of flags and counters lives in the SQLite table
 * table_user_data in oxford_user_data.db. Each load or save method opens its own
 * WordDatabaseHelper, reads the first row or updates the row with _id 0, and closes it again.
 * In-memory fields and database columns are never synchronized here, so a setter and the matching
 * save method change two different copies.
 */
package com.veltario.oxford3000.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.tests.TestRecord;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

/**
 * The instance fields declared below make up the serialized form; static fields, including the
 * defaults and instance itself, are not written by saveToFile.
 */
public class UserData implements Serializable{

    /**
     * In-memory copy only; saveKDays and loadKDays work on a database column of the same name and
     * neither reads nor writes this field.
     */
    private int kDays;
    /**
     * Like kDays, this field is separate from the sessionCount column handled by loadSessionCount
     * and saveSessionCount.
     */
    private int sessionCount;

    private boolean dailyMode;

    private boolean soundEnabled;
    private int lessonCount;
    private int testCount;
    private int wordCount;
    private int reviewCount;
    /**
     * The constructor overwrites this initializer with the array it is given, so the length is
     * whatever the caller passes; the default instance gets defaultWeekDays, which has 7 entries.
     */
    private boolean[] weekDays = new boolean[7];//one flag per day of the week
    private Calendar startDate;
    private Calendar endDate;
    private Calendar reminderDate;
    /**
     * The default instance starts with the static empty lists below as these references, so adding
     * to them through the getters also fills those static lists until loadFromFile replaces
     * instance.
     */
    private ArrayList<TestRecord> pendingTestList;
    private ArrayList<TestRecord> finishedTests;
    private ArrayList<TestRecord> failedTestList;
    /**
     * wordList and wordSet are replaced independently by their setters, and nothing in this class
     * keeps their contents consistent with each other.
     */
    private ArrayList<Word> wordList;
    private Set<Word> wordSet;
    private ArrayList<Word> learnedWordList;
    private ArrayList<Word> reviewWordList;
    private ArrayList<Word> repeatWordList;
    /**
     * getNotificationsEnabled returns this field, while isSendNotifications and
     * saveSendNotifications use a database column; the two values are stored separately.
     */
    private boolean notificationsEnabled;
    private boolean vibrationEnabled;
    private int dayStreak;
    private int totalScore;
    private boolean hasShownTutorial;
    private Calendar tutorialStartDate;
    /**
     * Separate from the isNoAds database column; setNoAdsEnabled changes only this field and
     * saveNoAds changes only the column.
     */
    private boolean noAdsEnabled;
    /**
     * Separate from the isSubscribed database column that isSubscribed(Context) and saveSubscribed
     * use.
     */
    private boolean subscribed;

    private String languageCode;

    private String levelCode;

    private String lessonCode;

    /**
     * Separate from the isIntroDone column read by isIntroDone and written by saveIntroDone.
     */
    private boolean tutorialDone;

    /**
     * Passed by reference into the default instance, so setWeekDay on that instance writes into
     * this static array as well.
     */
    private static boolean[] defaultWeekDays = new boolean[]{true, true, true, true, true, true, true};//set to every day
    /**
     * The static lists are handed to the default instance as its own list fields, so the two names
     * refer to one object.
     */
    private static ArrayList<TestRecord> pendingTests = new ArrayList<>();//empty
    private static ArrayList<TestRecord> completedTests = new ArrayList<>();//empty
    private static ArrayList<TestRecord> failedTests = new ArrayList<>();//empty
    private static ArrayList<Word> allWords = new ArrayList<>();//empty
    private static Set<Word> selectedWordSet = new HashSet<>();//empty
    private static ArrayList<Word> learnedWords = new ArrayList<>();//empty
    private static ArrayList<Word> reviewWords = new ArrayList<>();//empty
    private static ArrayList<Word> repeatWords = new ArrayList<>();//empty

    /**
     * loadFromFile reassigns this field, so code that kept a reference to the earlier object keeps
     * the old state. By constructor position the defaults are kDays 5, sessionCount 3, lessonCount
     * 10, testCount 0, wordCount 20, reviewCount 0, notifications off, vibration on, dayStreak 0,
     * totalScore 10, subscribed true, and lessonCode "35%".
     */
    public static UserData instance = new UserData(5, 3, false, true, defaultWeekDays, 10, 0, 20, 0,
            null, null, null, pendingTests, completedTests, failedTests, allWords, selectedWordSet,
            learnedWords, reviewWords, repeatWords, false, true, 0, 10, false, null, false, true,
            "", "", "35%", false);

    /**
     * Stores each argument by reference, with no copying and no null checks. The parameter
     * completedTests goes into finishedTests, and allowNotifications and allowVibration go into
     * the two enabled flags.
     */
    public UserData(int kDays, int sessionCount, boolean dailyMode, boolean soundEnabled,
                    boolean[] weekDays, int lessonCount, int testCount, int wordCount, int reviewCount,
                    Calendar startDate, Calendar endDate, Calendar reminderDate, ArrayList<TestRecord> pendingTestList,
                    ArrayList<TestRecord> completedTests, ArrayList<TestRecord> failedTestList, ArrayList<Word> wordList,
                    Set<Word> wordSet, ArrayList<Word> learnedWordList, ArrayList<Word> reviewWordList,
                    ArrayList<Word> repeatWordList, boolean allowNotifications, boolean allowVibration,
                    int dayStreak, int totalScore, boolean hasShownTutorial,
                    Calendar startTutorialDate, boolean noAdsEnabled, boolean subscribed, String languageCode,
                    String levelCode, String lessonCode, boolean tutorialDone) {
        this.kDays = kDays;
        this.sessionCount = sessionCount;
        this.dailyMode = dailyMode;
        this.soundEnabled = soundEnabled;
        // From here on weekDays is the caller's array, so later changes to that array show up in
        // this object and the reverse.
        this.weekDays = weekDays;
        this.lessonCount = lessonCount;
        this.testCount = testCount;
        this.wordCount = wordCount;
        this.reviewCount = reviewCount;
        this.startDate = startDate;
        this.endDate = endDate;
        this.reminderDate = reminderDate;
        this.pendingTestList = pendingTestList;
        this.finishedTests = completedTests;
        this.failedTestList = failedTestList;
        this.wordList = wordList;
        this.wordSet = wordSet;
        this.learnedWordList = learnedWordList;
        this.reviewWordList = reviewWordList;
        this.repeatWordList = repeatWordList;
        this.notificationsEnabled = allowNotifications;
        this.vibrationEnabled = allowVibration;
        this.dayStreak = dayStreak;
        this.totalScore = totalScore;
        this.hasShownTutorial = hasShownTutorial;
        this.tutorialStartDate = startTutorialDate;
        this.noAdsEnabled = noAdsEnabled;
        this.subscribed = subscribed;
        this.languageCode = languageCode;
        this.levelCode = levelCode;
        this.lessonCode = lessonCode;
        this.tutorialDone = tutorialDone;
    }

    /**
     * Returns true only when the first row's isIntroDone value is exactly 1. A value of 0 or 2, an
     * empty table, a missing column or any exception all give false.
     */
    public boolean isIntroDone (Context context) {
        boolean isDone = false;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // With all selection arguments null, this selects every column of every row in table
            // order; only the first row is looked at, with no _id filter.
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("isIntroDone");
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the column is absent; reading that index fails,
                // and the catch leaves isDone false.
                if (cursor.getInt(columnIndex) == 1)
                    isDone = true;
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDone;
    }

    /**
     * Reads the kDays column of the first row into a local value and leaves the kDays field
     * unchanged. A stored 0, an empty table and a failed read all return 0, so callers cannot tell
     * them apart.
     */
    public int loadKDays (Context context) {
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("kDays");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same pattern as loadKDays for the sessionCount column; the result defaults to 0 and the
     * sessionCount field is not updated.
     */
    public int loadSessionCount (Context context) {
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("sessionCount");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the in-memory field, which may differ from what loadKDays reads from the database.
     */
    public int getKDays () {
        return kDays;
    }

    public int getSessionCount () {
        return sessionCount;
    }

    public boolean isDailyMode () {
        return dailyMode;
    }

    /**
     * The stored int is converted after the try block, so any failure leaves value at 0 and the
     * method returns false.
     */
    public boolean isTranslateEnabled (Context context) {
        boolean isTranslate = false;
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("isTranslate");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only 1 counts as enabled, which matches the 1 or 0 that saveTranslate writes.
        if (value == 1) {
            isTranslate = true;
        }
        return isTranslate;
    }

    /**
     * Reads the isNoAds column, not the noAdsEnabled field that getNoAdsEnabled returns; a false
     * result also covers a missing row or a failed query.
     */
    public boolean isNoAdsEnabled (Context context) {
        boolean isNoAds = false;
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("isNoAds");
            if (cursor.moveToFirst()) {
                int isThatTrue = cursor.getInt(columnIndex);
                value = isThatTrue;
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == 1) {
            isNoAds = true;
        }
        return isNoAds;
    }


    /**
     * Reads the isSubscribed column and returns true only for a stored 1; getSubscribed returns
     * the separate in-memory field, which defaults to true on the default instance.
     */
    public boolean isSubscribed (Context context) {
        boolean isSubscribed1 = false;
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("isSubscribed");
            if (cursor.moveToFirst()) {
                int isThatTrue = cursor.getInt(columnIndex);
                value = isThatTrue;
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == 1) {
            isSubscribed1 = true;
        }
        return isSubscribed1;
    }


    /**
     * The column name is built from the argument, so for levelString "X" the column is isLevel_X;
     * the same string must be used with saveLevel to read back what was written.
     */
    public boolean isLevelEnabled (Context context, String levelString) {
        boolean enabled = false;
        int value = 0;
        WordDatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("table_user_data", null, null, null, null, null, null);
            // A null levelString is concatenated by Java as the text "null", giving the column
            // isLevel_null rather than an exception here.
            int columnIndex = cursor.getColumnIndex("isLevel_" + levelString);
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor and helper even when the query or getInt throws,
            // unlike the methods above that close only on the normal path.
            if (cursor != null) cursor.close();
            if (dbHelper != null) dbHelper.close();
        }
        if (value == 1) {
            enabled = true;
        }
        return enabled;
    }


    /**
     * Reads the column lang_level_user_choice_ followed by langLevel, so langLevel "X" maps to
     * lang_level_user_choice_X, the same column saveLangLevelChoice writes.
     */
    public boolean isLangLevelChoice (Context context, String langLevel) {
        boolean chosen = false;
        int value = 0;
        WordDatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex(
                    "lang_level_user_choice_" + langLevel);
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (dbHelper != null) dbHelper.close();
        }
        if (value == 1) {
            chosen = true;
        }
        return chosen;
    }


    /**
     * Reads isAutoSound from the first row; only a stored 1 returns true, and any failure returns
     * false.
     */
    public boolean isAutoSound (Context context) {
        boolean enabled = false;
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex(
                    "isAutoSound");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == 1) {
            enabled = true;
        }
        return enabled;
    }


    /**
     * Same lookup for the isSoundEffects column, paired with saveSoundEffects.
     */
    public boolean isSoundEffects (Context context) {
        boolean enabled = false;
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex(
                    "isSoundEffects");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == 1) {
            enabled = true;
        }
        return enabled;
    }


    /**
     * Reads the isSendNotifications column; the notificationsEnabled field returned by
     * getNotificationsEnabled is not consulted.
     */
    public boolean isSendNotifications (Context context) {
        boolean enabled = false;
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex(
                    "isSendNotifications");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == 1) {
            enabled = true;
        }
        return enabled;
    }


    /**
     * Returns the live array, so a caller that changes an element changes this object's state, and
     * on the default instance also the static defaultWeekDays.
     */
    public boolean[] getWeekDays() {
        return weekDays;
    }

    public int getLessonCount () {
        return lessonCount;
    }

    public int getTestCount () {
        return testCount;
    }

    public int getWordCount () {
        return wordCount;
    }

    public int getReviewCount () {
        return reviewCount;
    }

    public Calendar getStartDate () {
        return startDate;
    }

    public Calendar getEndDate () {
        return endDate;
    }

    public Calendar getReminderDate() {
        return reminderDate;
    }

    /**
     * The list getters return the stored lists themselves. Changes made through them become part
     * of the next saveToFile, and a change made while saveToFile is writing can end that save with
     * ConcurrentModificationException.
     */
    public ArrayList<Word> getWordList () {
        return wordList;
    }

    /**
     * Returns the set itself; adding here does not add to wordList.
     */
    public Set<Word> getWordSet () {
        return wordSet;
    }

    public ArrayList<Word> getLearnedWordList () {
        return learnedWordList;
    }

    public ArrayList<Word> getReviewWordList () {
        return reviewWordList;
    }

    public ArrayList<Word> getRepeatWordList () {
        return repeatWordList;
    }

    public boolean getNotificationsEnabled () {
        return notificationsEnabled;
    }

    public boolean getVibrationEnabled () {
        return vibrationEnabled;
    }


    /**
     * Reads the rubinCalc column of the first row; 0 is returned both for a stored 0 and when the
     * table is empty or the read fails.
     */
    public int loadRubinCalc(Context context) {
        int value = 0;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("rubinCalc");
            if (cursor.moveToFirst()) {
                value = cursor.getInt(columnIndex);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;

    }


    public int loadMyVocSpace(Context context) { // loads myVocSpace from the db, falls back to 10 when lower
        int value = 10;
        try {
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);
            int columnIndex = cursor.getColumnIndex("myVocSpace");
            if (cursor.moveToFirst()) {
                // A stored 25 returns 25, while a stored 7 or an empty table leaves the default
                // 10, so the result is never below 10.
                if (cursor.getInt(columnIndex) >= 10) {
                    value = cursor.getInt(columnIndex);
                }
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * In-memory flag only; isNoAdsEnabled(Context) reads the database copy.
     */
    public boolean getNoAdsEnabled () {
        return noAdsEnabled;
    }

    public boolean getSubscribed () {
        return subscribed;
    }

    public String getLanguageCode () {
        return languageCode;
    }

    public String getLevelCode () {
        return levelCode;
    }

    public String getLessonCode () {
        return lessonCode;
    }

    public boolean isTutorialDone () {
        return tutorialDone;
    }

    /**
     * Writes 1 or 0 into isIntroDone of the row with _id 0; isIntroDone reads the first row of the
     * table instead.
     */
    public void saveIntroDone(Context context, boolean done) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The query is made only to learn whether a row with _id 0 exists; its columns are
            // never read.
            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            // No row is inserted when _id 0 is missing, so on an empty table the call changes
            // nothing and reports nothing.
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                // Only 1 is read back as true by isIntroDone, so the boolean is reduced to exactly
                // 1 or 0.
                if (done) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isIntroDone", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the value as given, with no range check, into the kDays column; the kDays field is
     * left as it was, and setKDays is the way to change that.
     */
    public void saveKDays(Context context, int kDays) {
        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                ContentValues cv = new ContentValues();
                cv.put("kDays", kDays);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same update-if-row-exists pattern for the sessionCount column; the in-memory sessionCount is
     * not touched.
     */
    public void saveSessionCount(Context context, int sessionCount) {
        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                ContentValues cv = new ContentValues();
                cv.put("sessionCount", sessionCount);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the in-memory value, which reaches storage only through saveToFile.
     */
    public void setKDays (int kDays) {
        this.kDays = kDays;
    }

    public void setSessionCount (int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setDailyMode (boolean isDaily) {
        this.dailyMode = isDaily;
    }

    /**
     * Writes 1 or 0 into isTranslate, the column isTranslateEnabled reads.
     */
    public void saveTranslate(Context context, boolean enabled) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (enabled) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isTranslate", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the isNoAds column only; noAdsEnabled, set by setNoAdsEnabled, stays as it was.
     */
    public void saveNoAds(Context context, boolean d) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (d) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isNoAds", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the isSubscribed column only; the subscribed field is unchanged.
     */
    public void saveSubscribed(Context context, boolean d) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (d) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isSubscribed", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the column name exactly as isLevelEnabled does, so saveLevel(ctx, "X", true) followed
     * by isLevelEnabled(ctx, "X") returns true when row _id 0 is also the first row.
     */
    public void saveLevel(Context context, String level, boolean enabled) {

        WordDatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            // create WordDatabaseHelper instance
            dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (enabled) integerBoolean = 1;
                else integerBoolean = 0;
                // An update naming a column the table lacks raises an SQLite error, which the
                // catch only prints.
                cv.put("isLevel_" + level, integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes both objects on every path, including the failing update.
            if (cursor != null) cursor.close();
            if (dbHelper != null) dbHelper.close();
        }
    }


    /**
     * Writes lang_level_user_choice_ plus langLevel as 1 or 0; a null langLevel becomes the column
     * lang_level_user_choice_null.
     */
    public void saveLangLevelChoice(Context context, String langLevel, boolean chosen) {

        WordDatabaseHelper dbHelper = null;
        Cursor cursor = null;
        try {
            // create WordDatabaseHelper instance
            dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (chosen) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("lang_level_user_choice_" + langLevel, integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (dbHelper != null) dbHelper.close();
        }
    }


    /**
     * Writes isAutoSound as 1 or 0 for isAutoSound to read back.
     */
    public void saveAutoSound(Context context, boolean enabled) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (enabled) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isAutoSound", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes isSoundEffects as 1 or 0 for isSoundEffects to read back.
     */
    public void saveSoundEffects(Context context, boolean enabled) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (enabled) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isSoundEffects", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes isSendNotifications; the in-memory notificationsEnabled field, changed by
     * setNotificationsEnabled, is separate.
     */
    public void saveSendNotifications(Context context, boolean enabled) {

        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                // store the flag as 0/1
                ContentValues cv = new ContentValues();
                int integerBoolean;
                if (enabled) integerBoolean = 1;
                else integerBoolean = 0;
                cv.put("isSendNotifications", integerBoolean);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setLessonCount (int lessonCount) {
        this.lessonCount = lessonCount;
    }

    public void setTestCount (int testCount) {
        this.testCount = testCount;
    }

    public void setWordCount (int wordCount) {
        this.wordCount = wordCount;
    }

    public void setReviewCount (int reviewCount) {
        this.reviewCount = reviewCount;
    }

    /**
     * Writes into the current array in place. On the default instance any index outside 0 to 6
     * throws ArrayIndexOutOfBoundsException, since the array has 7 entries.
     */
    public void setWeekDay (int index, boolean value) {
        weekDays[index] = value;
    }

    /**
     * Keeps the caller's Calendar itself, so later changes to that Calendar object also change
     * this start date.
     */
    public void setStartDate (Calendar date) {
        startDate = date;
    }

    public void setEndDate (Calendar date) {
        endDate = date;
    }

    public void setReminderDate (Calendar date) {
        reminderDate = date;
    }

    /**
     * Replaces the reference only; wordSet and the other lists are not adjusted to match.
     */
    public void setWordList (ArrayList<Word> wordList) {
        this.wordList = wordList;
    }

    public void setWordSet (Set<Word> wordSet) {
        this.wordSet = wordSet;
    }
    public void setLearnedWordList (ArrayList<Word> learnedList) {
        this.learnedWordList = learnedList;
    }
    public void setReviewWordList (ArrayList<Word> listToReview) {
        this.reviewWordList = listToReview;
    }
    public void setRepeatWordList (ArrayList<Word> repeatWordList) {
        this.repeatWordList = repeatWordList;
    }

    public void setNotificationsEnabled (boolean enabled) {
        this.notificationsEnabled = enabled;
    }

    public void setVibrationEnabled (boolean enabled) {
        this.vibrationEnabled = enabled;
    }

    /**
     * Stores rubinCalc unchecked into row _id 0, the value loadRubinCalc returns later.
     */
    public void saveRubinCalc (Context context, int rubinCalc) {
        try {
            // create WordDatabaseHelper instance
            WordDatabaseHelper dbHelper = new WordDatabaseHelper(
                    context, "oxford_user_data.db", 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cursor = db.query("table_user_data", null, "_id = ?",
                    new String[]{Integer.toString(0)}, null, null, null);
            if (cursor.moveToFirst()) {

                ContentValues cv = new ContentValues();
                cv.put("rubinCalc", rubinCalc);
                db.update("table_user_data", cv, "_id = ?",
                        new String[]{Integer.toString(0)});
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHasShownTutorial (boolean hasShownTutorial) {
        this.hasShownTutorial = hasShownTutorial;
    }

    public void setNoAdsEnabled (boolean noAdsEnabled) {
        this.noAdsEnabled = noAdsEnabled;
    }

    public void setSubscribed (boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setLanguageCode (String languageCode) {
        this.languageCode = languageCode;
    }

    public void setLevelCode (String levelCode) {
        this.levelCode = levelCode;
    }

    public void setLessonCode (String lessonCode) {
        this.lessonCode = lessonCode;
    }

    public void setTutorialDone (boolean tutorialDone) {
        this.tutorialDone = tutorialDone;
    }

    /**
     * Writes the whole object graph of the shared instance, including every Word and TestRecord in
     * its lists, so those types must be Serializable. Otherwise writeObject throws
     * NotSerializableException, which is an IOException and is only printed. The object is written
     * to a temporary file that replaces the saved file only once it is complete, so a failed save
     * keeps the last saved file and returns false.
     */
    public static synchronized boolean saveToFile(Context context) {
        // Kept outside the try so the finally block can close the stream even when writing fails.
        FileOutputStream fos = null;
        try {
            // store the shared instance into the temporary file
            fos = context.openFileOutput("oxford3000Data.ser.tmp", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            // Traverses the instance and everything it references, including every list element,
            // so the time taken and the file size grow with the word and test lists.
            out.writeObject(UserData.instance);
            // Closing the ObjectOutputStream flushes it and also closes fos, so the following
            // fos.close and the one in finally have no further effect.
            out.close();
            fos.close();
            // getFileStreamPath resolves both names in the same directory that openFileOutput
            // used. The method returns renameTo's result, so false means the complete data is
            // still in the temporary file and the previous file is unchanged.
            return context.getFileStreamPath("oxford3000Data.ser.tmp").renameTo(context.getFileStreamPath("oxford3000Data.ser"));
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
        catch(ConcurrentModificationException ee){
            Crashlytics.log("UserData.saveToFileData again produced ConcurrentModificationException");
            ee.printStackTrace();
        }
        finally {
            try {
                // Runs even after the return above; for a stream that is already closed this call
                // does nothing.
                if (fos != null) fos.close();
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached only after one of the catches, so every failed save returns false.
        return false;
    }

    /**
     * Returns the current instance unchanged when reading fails. That covers a missing file on
     * first start (FileNotFoundException), a stored class form that no longer matches
     * (InvalidClassException) and a missing class. No serialVersionUID is declared, so Java
     * computes one from the class. Adding, removing or retyping a field changes that value, and
     * files saved earlier then fail to load and the defaults stay. A file that exists but cannot
     * be read is kept as oxford3000Data.ser.bak, so the next save does not overwrite it.
     */
    public static synchronized UserData loadFromFile(Context context) {
        // Kept outside the try so that finally can close it when readObject fails partway through.
        FileInputStream fis = null;
        try {
            // read the object from the file
            fis = context.openFileInput("oxford3000Data.ser");
            ObjectInputStream in = new ObjectInputStream(fis);
            // create an instance from this object
            UserData.instance = (UserData) in.readObject();
            in.close();
            fis.close();
        }
        catch(IOException ex) {
            ex.printStackTrace();
            // For a missing file this rename finds nothing and returns false. For an unreadable
            // file it moves the data aside, so the next load starts from the current instance and
            // the next saveToFile cannot replace the unreadable data.
            context.getFileStreamPath("oxford3000Data.ser").renameTo(context.getFileStreamPath("oxford3000Data.ser.bak"));
        }
        catch(ClassNotFoundException ex) {
            // Handles a stored class name that cannot be found the same way as a read error,
            // keeping the file as .bak.
            ex.printStackTrace();
            context.getFileStreamPath("oxford3000Data.ser").renameTo(context.getFileStreamPath("oxford3000Data.ser.bak"));
        }
        finally {
            try {
                if (fis != null) fis.close();
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }

        // Returns either the newly read object or, after any failure, the instance that was there
        // before the call.
        return UserData.instance;
    }




    /**
     * Returns a fixed string rather than asking the Context, so it does not follow a change of the
     * application id.
     */
    public static String getPackageName () {
        return "com.veltario.oxford3000";
    }

    /**
     * Returns the same fixed string as getPackageName.
     */
    public static String getAppIdentifier() {
        return "com.veltario.oxford3000";
    }

    /**
     * Fixed lesson bounds; getMinLessons 5 is below getMaxLessons 6, and no method in this class
     * reads either value.
     */
    public static int getMinLessons() {
        return 5;
    }

    public static int getMaxLessons() {
        return 6;
    }

    /**
     * The test values are ordered getMinTests 3, then getMaxTests 8, then getTestLimit 12.
     */
    public static int getMaxTests() {
        return 8;
    }

    public static int getTestLimit() {
        return 12;
    }

    public static int getMinTests() {
        return 3;
    }

    /**
     * The review values are ordered getMinReviews 5, then getReviewLimit 6, then getReviewMax 8.
     */
    public static int getMinReviews() {
        return 5;
    }

    public static int getReviewLimit() {
        return 6;
    }

    public static int getReviewMax() {
        return 8;
    }
}
