/*
 * Picks a set of not-yet-studied words from the user's chosen levels and saves it as UserData's
 * word list on a background thread. doInBackground reads the chosen levels and falls back to a1
 * when none is chosen. For each level it calls getLearningIds to draw random ids of new words and
 * toWordList to load them as Word objects. The combined list sets the notifications flag, may be
 * shuffled, and is cut to one level's worth of words before UserData.saveToFile writes it.
 */
package com.veltario.oxford3000.ads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class StudyListLoader extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Maps each level code to the ids drawn for it; filled inside the loop and set to null after
     * it, so it only holds data during the loop.
     */
    private HashMap<String, ArrayList<Integer>> wordIdsByLanguage = new HashMap<>();

    public StudyListLoader(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Loaded first so getKDays() reads the stored setting.
        UserData.loadFromFile(context);
        final ArrayList<String> userLanguages = getUserLanguages();
        // Example: two levels and getKDays() of 4 give a total of 24. wordsPerLevel is then 12,
        // which is both the per-level limit and the final cap.
        final int requiredWordsToLearn = userLanguages.size() * 3 * UserData.instance.getKDays();
        // number of words if user checks only one language
        final int wordsPerLevel = 3 * UserData.instance.getKDays();

        ArrayList<Word> allRequiredWords = new ArrayList<>();

        int j = 0;

        // requiredWordsToLearn was computed before this fallback, so with no chosen level it stays
        // 0; the do-while still runs once for a1, and the saved a1 choice is found on later runs.
        if (userLanguages.size() == 0) {
            UserData.instance.saveLangLevelChoice(context, "a1", true);
            userLanguages.add("a1");
        }

        // Each level adds up to wordsPerLevel words. The loop stops once the count passes
        // requiredWordsToLearn or the levels run out.
        do {
            String databaseNameProgress;
            String databaseNameWords;
            // The personal level uses the "_my" databases; every other level shares the unsuffixed
            // pair and differs by table name.
            if (userLanguages.get(j).equals("my")) {
                databaseNameProgress = WordDatabaseHelper.progressDbName("_my");
                databaseNameWords = WordDatabaseHelper.wordsDbName("_my");
            } else {
                databaseNameProgress = WordDatabaseHelper.progressDbName("");
                databaseNameWords = WordDatabaseHelper.wordsDbName("");
            }
            wordIdsByLanguage.put(userLanguages.get(j),
                    getLearningIds(
                            databaseNameProgress,
                            1,
                            "table_words_progress_" + userLanguages.get(j),
                            wordsPerLevel)
            );

            allRequiredWords.addAll(
                    toWordList(
                            wordIdsByLanguage.get(userLanguages.get(j)),
                            databaseNameWords,
                            1,
                            "table_words_" + userLanguages.get(j),
                            databaseNameProgress,
                            1,
                            "table_words_progress_" + userLanguages.get(j)
                    )
            );
            // Each level adds at most wordsPerLevel words, and requiredWordsToLearn is that times
            // the level count, so the size test never ends the loop before the levels run out and
            // every chosen level is loaded.
            j++;
        } while (allRequiredWords.size() <= requiredWordsToLearn
                && j < userLanguages.size());
        wordIdsByLanguage = null;

        // Fewer than 4 new words turns the notifications flag on; 4 or more turns it off.
        if (allRequiredWords.size() < 4) {
            UserData.instance.setNotificationsEnabled(true);
        } else {
            UserData.instance.setNotificationsEnabled(false);
            // (int)(Math.random() * 10) is 0 to 9 and 6 of those values shuffle, which gives about
            // a 60 percent chance; otherwise words stay grouped in my, c2 ... a1 order, so the cut
            // below keeps the earliest levels.
            if ((int) (Math.random() * 10) < 6) {
                Collections.shuffle(allRequiredWords);
            }
        }

        ArrayList<Word> usedWords;
        // Example: 24 words gathered with wordsPerLevel 12 keeps the first 12.
        if (allRequiredWords.size() > wordsPerLevel) {
            usedWords = new ArrayList<>(allRequiredWords.subList(0, wordsPerLevel));
        } else {
            usedWords = allRequiredWords;
        }
        // A run that finds no new words stores an empty list.
        UserData.instance.setWordList(usedWords);

        UserData.saveToFile(context);

        return null;
    }

    // Shuffle words and get the given number of words
    private ArrayList<Integer> getLearningIds(String databaseNameProgress,
                                              int databaseVersionProgress,
                                              String tableNameProgress,
                                              int wordNumber) {
        ArrayList<Integer> wordIds = new ArrayList<>();
        WordDatabaseHelper mDatabaseHelper = new WordDatabaseHelper(
                context,
                databaseNameProgress,
                databaseVersionProgress);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // The whole progress table for the level is scanned; column indexes are looked up once
        // before the loop.
        Cursor cursor = db.query(tableNameProgress, null, null,
                null, null, null, null);

        // optimized getters for the variables in the loop
        final int idColumnIndex = cursor.getColumnIndex("_id"),
                isLearningColumnIndex = cursor.getColumnIndex("is_learning"),
                repeatColumnIndex = cursor.getColumnIndex("repeat_calc");

        if (cursor.moveToFirst()) {
            do {
                final int isLearning = cursor.getInt(isLearningColumnIndex),
                        repeat = cursor.getInt(repeatColumnIndex);
                // Only new words qualify: still marked learning and never repeated (repeat_calc
                // 0).
                if (isLearning == 1 && repeat == 0) {
                    wordIds.add(cursor.getInt(idColumnIndex));
                }
            } while (cursor.moveToNext());
        }

        // Shuffling before the cut makes the kept ids a random sample. Example: 30 ids with
        // wordNumber 12 keep 12 random ones in a new list, while 8 ids keep all 8 in the shuffled
        // original.
        Collections.shuffle(wordIds);
        ArrayList<Integer> lessWordIds;
        if (wordIds.size() > wordNumber) {
            lessWordIds = new ArrayList<>(wordIds.subList(0, wordNumber));
        } else {
            lessWordIds = wordIds;
        }

        cursor.close();
        mDatabaseHelper.close();

        return lessWordIds;
    }

    private ArrayList<Word> toWordList(ArrayList<Integer> wordIds,
                                       String mainDbName,
                                       int mainDbVersion,
                                       String mainTableName,
                                       String progressDbName,
                                       int progressDbVersion,
                                       String progressTableName) {
        // Shuffles the caller's list in place, so the list stored in wordIdsByLanguage is
        // reordered too.
        if (wordIds.size() > 1) {
            Collections.shuffle(wordIds);
        }

        ArrayList<Word> words = new ArrayList<>();
        if (wordIds.size() != 0) {
            for (int i : wordIds) {
                // An id whose Word.load throws is printed and skipped, so the result can be
                // shorter than wordIds.
                try {
                    final Word word = Word.load(
                            context,
                            mainDbName,
                            mainDbVersion,
                            mainTableName,
                            progressDbName,
                            progressDbVersion,
                            progressTableName,
                            i
                    );
                    words.add(word);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return words;
    }

    private ArrayList<String> getUserLanguages() {
        // Order decides which level's words come first in the combined list.
        ArrayList<String> allLanguages = new ArrayList<>(Arrays.asList("my", "c2", "c1", "b2", "b1", "a2", "a1"));

        ArrayList<String> userLanguages = new ArrayList<>();

        WordDatabaseHelper mDatabaseHelper = new WordDatabaseHelper(context, "oxford_user_data.db", 1);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        // Reads the choice flags from the first row only; with no rows no level is chosen and the
        // a1 fallback applies.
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
}
