/*
 * Builds two shuffled lists of words whose next repeat date has passed, then stores them in
 * UserData on a background thread. doInBackground reads the user's chosen levels through
 * getUserLanguages. It then calls addDueWords on each level's progress table, in the fixed order
 * my, c2, c1, b2, b1, a2, a1. This stops once both lists pass twice getKDays() or the levels run
 * out. addDueWords appends into the two list fields shared across calls, so later levels only fill
 * what earlier ones left open. The lists are written back with UserData.saveToFile, and their
 * sizes, read back from storage, are logged to Crashlytics.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class DueWordsLoader extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Short-interval due words (stages 1-4 or 6), later stored as the review list; created fresh
     * at the start of each run and filled across all addDueWords calls.
     */
    private ArrayList<Word> repeatWords;
    /**
     * Due words at stages 5-10, later stored as the repeat list; shares its lifetime with
     * repeatWords.
     */
    private ArrayList<Word> longTermWords;

    public DueWordsLoader(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Check if cancelled before starting any work
        if (isCancelled()) return null;

        // Loads UserData first so getKDays() and the list setters below act on the stored state.
        UserData.loadFromFile(context);

        repeatWords = new ArrayList<>();
        longTermWords = new ArrayList<>();

        // Example: getKDays() of 5 gives 10; the loops go on while either list holds 10 or fewer
        // words, so a list only stops growing once it has at least 11 or the words run out.
        final int requiredWordsToRepeat = UserData.instance.getKDays() * 2;

        int j = 0;
        final ArrayList<String> userLanguages = getUserLanguages();

        // Both sizes are rechecked after each level, so a level is only scanned while one list
        // still needs words; with no chosen level the loop breaks at once and two empty lists are
        // saved.
        while (repeatWords.size() <= requiredWordsToRepeat
                || longTermWords.size() <= requiredWordsToRepeat) {
            if (j >= userLanguages.size())
                break;
            // The personal level lives in its own databases built with the "_my" suffix; every
            // other level shares the unsuffixed databases and differs only by table name.
            if (userLanguages.get(j).equals("my")) {
                addDueWords(requiredWordsToRepeat,
                        WordDatabaseHelper.wordsDbName("_my"), 1,
                        "table_words_" + userLanguages.get(j),
                        WordDatabaseHelper.progressDbName("_my"), 1,
                        "table_words_progress_"
                                + userLanguages.get(j));
            } else {
                addDueWords(requiredWordsToRepeat,
                        WordDatabaseHelper.wordsDbName(""), 1,
                        "table_words_" + userLanguages.get(j),
                        WordDatabaseHelper.progressDbName(""), 1,
                        "table_words_progress_"
                                + userLanguages.get(j));
            }

            j++;
        }

        // Words were appended level by level, so shuffling mixes the levels within each list.
        Collections.shuffle(repeatWords);
        Collections.shuffle(longTermWords);
        // The short-interval list goes to setReviewWordList and the long-term list to
        // setRepeatWordList.
        UserData.instance.setReviewWordList(repeatWords);
        UserData.instance.setRepeatWordList(longTermWords);
        UserData.saveToFile(context);

        // The file is reloaded after saving, so the sizes logged below come from what was read
        // back rather than from the local lists.
        UserData.loadFromFile(context);

        Crashlytics.setInt("newList4.size_Saved:", UserData.instance.getReviewWordList().size());
        Crashlytics.setInt("newList5.size_Saved:", UserData.instance.getRepeatWordList().size());
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    private ArrayList<String> getUserLanguages() {
        // The fixed order sets priority: the personal list is read first and a1 last.
        ArrayList<String> allLanguages = new ArrayList<>(Arrays.asList("my", "c2", "c1", "b2", "b1", "a2", "a1"));

        ArrayList<String> userLanguages = new ArrayList<>();

        WordDatabaseHelper mDatabaseHelper = new WordDatabaseHelper(context, "oxford_user_data.db", 1);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        // Only the first row is read, with one lang_level_user_choice_ column per level holding 1
        // when chosen; an empty table gives an empty list.
        Cursor cursor = db.query("table_user_data", null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            for (String level : allLanguages) {
                int isChosen = cursor.getInt(cursor.getColumnIndex("lang_level_user_choice_" + level));
                if (isChosen == 1) {
                    userLanguages.add(level);
                }
            }
        }
        cursor.close();
        mDatabaseHelper.close();

        return userLanguages;
    }

    /**
     * Scans one progress table once, adding due words to either list until both of them pass the
     * target.
     */
    private void addDueWords(int requiredWordsToRepeat,
                             String mainDbName,
                             int mainDbVersion,
                             String mainTableName,
                             String progressDbName,
                             int progressDbVersion,
                             String progressTableName) {
        WordDatabaseHelper myDatabaseHelper = new WordDatabaseHelper(
                context,
                progressDbName,
                progressDbVersion);

        SQLiteDatabase db = myDatabaseHelper.getReadableDatabase();
        // Every row of the progress table is read in table order, and a Word is loaded only for
        // rows that qualify.
        Cursor cursor = db.query(progressTableName, null,
                null, null, null, null, null);

        // One time for the whole scan; a row is due only when its next_repeat_date lies strictly
        // before this moment.
        Calendar now = Calendar.getInstance();

        if (cursor.moveToFirst()) {
            // A single Calendar is reused for every row and reset from the stored millisecond
            // value.
            Calendar savedNextRepeat = Calendar.getInstance();
            do {
                final long savedNextRepeatMillis = cursor.getLong(cursor.getColumnIndex("next_repeat_date"));
                savedNextRepeat.setTimeInMillis(savedNextRepeatMillis);

                // due words in repeat stages 1-4 or 6
                if (repeatWords.size() <= (double) requiredWordsToRepeat * 1.2) {
                    // The short-interval test allows 20 percent past the target: with a target of
                    // 10 a word is still added at size 12, so this list can reach 13 while the
                    // long-term list keeps the scan going.
                    if (cursor.getInt(cursor.getColumnIndex("is_learning")) == 1
                            && cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 0
                            && (cursor.getInt(cursor.getColumnIndex("repeat_calc")) <= 4
                            || cursor.getInt(cursor.getColumnIndex("repeat_calc")) == 6)
                            && now.getTime().after(savedNextRepeat.getTime())) {
                        try {
                            // A failed load is printed and skipped, so that row adds nothing and
                            // the scan moves on.
                            final Word word = Word.load(
                                    context,
                                    mainDbName,
                                    mainDbVersion,
                                    mainTableName,
                                    progressDbName,
                                    progressDbVersion,
                                    progressTableName,
                                    cursor.getInt(cursor.getColumnIndex("_id"))
                            );
                            repeatWords.add(word);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // due words in repeat stages 5-10
                if (longTermWords.size() <= requiredWordsToRepeat) {
                    // A due row at stage 6 also passes this test, so the same word can go into
                    // both lists in one pass.
                    if (cursor.getInt(cursor.getColumnIndex("is_learning")) == 1
                            && cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 4
                            && cursor.getInt(cursor.getColumnIndex("repeat_calc")) < 11) {
                        if (now.getTime().after(savedNextRepeat.getTime())) {
                            try {
                                final Word word = Word.load(
                                        context,
                                        mainDbName,
                                        mainDbVersion,
                                        mainTableName,
                                        progressDbName,
                                        progressDbVersion,
                                        progressTableName,
                                        cursor.getInt(cursor.getColumnIndex("_id"))
                                );
                                longTermWords.add(word);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            } while (cursor.moveToNext()
                    && (repeatWords.size() <= requiredWordsToRepeat
                    || longTermWords.size() <= requiredWordsToRepeat));
        }
        // The scan ends at the last row or when both lists exceed the target, and both the cursor
        // and the helper are closed either way.
        cursor.close();
        myDatabaseHelper.close();
    }
}
