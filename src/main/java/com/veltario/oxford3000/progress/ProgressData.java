/*
 * Holds a learner's progress figures as one shared static object and stores it on disk with Java
 * serialization in the app's private files directory. When the class is initialized, it builds
 * default per-level maps and five review calendars and wraps them, with every counter at zero, in
 * the static instance. Callers read and change that object through its getters and setters, then
 * call save to write it out. load replaces it with the stored copy when one can be read and
 * otherwise leaves the current object in place; both are static synchronized, so they lock the
 * class and never run at the same time.
 */
package com.veltario.oxford3000.progress;

import android.content.Context;

import com.veltario.oxford3000.tests.TestRecord;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Serializable so save can write the whole object graph, including the nested maps and the
 * Calendar array, with one writeObject call; static fields such as instance and the defaults are
 * not part of that stream.
 */
public class ProgressData implements Serializable {

    // Filename for the serialized object.
    private static final String filename = "oxford3000ProgressData.ser";

    // Default per-level values for the "meaning" and "context" tests
    private static HashMap<String, HashMap<String, Integer>> defaultMaxScores = new HashMap<String, HashMap<String, Integer>>()
        {{
            // The outer key is the test type and the inner key the level; each level's value is
            // read from TestRecord once, when this class is initialized, and is not refreshed
            // afterwards.
            put("meaning", new HashMap<String, Integer>() {{
                put ("a1", TestRecord.getA1TestCount());
                put ("a2", TestRecord.getA2TestCount());
                put ("b1", TestRecord.getB1TestCount());
                put ("b2", TestRecord.getB2TestCount());
                put ("c1", TestRecord.getC1TestCount());
                put ("c2", TestRecord.getC2TestCount());
            }});
            put("context", new HashMap<String, Integer>() {{
                put ("a1", TestRecord.getA1TestCount());
                put ("a2", TestRecord.getA2TestCount());
                put ("b1", TestRecord.getB1TestCount());
                put ("b2", TestRecord.getB2TestCount());
                put ("c1", TestRecord.getC1TestCount());
                put ("c2", TestRecord.getC2TestCount());
            }});
        }};

    /**
     * Same two test types and six levels as defaultMaxScores, each starting at zero;
     * defaultWrongCounts below follows the same shape.
     */
    private static HashMap<String, HashMap<String, Integer>> defaultCorrectCounts = new HashMap<String, HashMap<String, Integer>>()
    {{
        put("meaning", new HashMap<String, Integer>() {{
            put ("a1", 0);
            put ("a2", 0);
            put ("b1", 0);
            put ("b2", 0);
            put ("c1", 0);
            put ("c2", 0);
        }});
        put("context", new HashMap<String, Integer>() {{
            put ("a1", 0);
            put ("a2", 0);
            put ("b1", 0);
            put ("b2", 0);
            put ("c1", 0);
            put ("c2", 0);
        }});
    }};

    private static HashMap<String, HashMap<String, Integer>> defaultWrongCounts = new HashMap<String, HashMap<String, Integer>>()
    {{
        put("meaning", new HashMap<String, Integer>() {{
            put ("a1", 0);
            put ("a2", 0);
            put ("b1", 0);
            put ("b2", 0);
            put ("c1", 0);
            put ("c2", 0);
        }});
        put("context", new HashMap<String, Integer>() {{
            put ("a1", 0);
            put ("a2", 0);
            put ("b1", 0);
            put ("b2", 0);
            put ("c1", 0);
            put ("c2", 0);
        }});
    }};


    /**
     * Calendar.getInstance gives the current date and time, so all five entries hold the moment
     * this class was loaded rather than any stored review date.
     */
    private static Calendar[] defaultCalendars = new Calendar[] {Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance()};

    /**
     * The default maps and array are passed by reference, so changes made through this instance's
     * getMaxScores, getCorrectCounts, getWrongCounts or getReviewDates alter those same default
     * objects. Arguments are positional: eight word counts, the calendars, three maps, twelve
     * meaning and context scores, then nine more counters, 33 values in all.
     */
    public static ProgressData instance = new ProgressData(0,0,0,0,0,0,0,0, defaultCalendars, defaultMaxScores, defaultCorrectCounts, defaultWrongCounts, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0);

    /**
     * Each parameter goes into the field at the same position. Field initializers below run before
     * this body, so the empty Calendar[5] and the zero values are always overwritten by the
     * arguments. Swapping two int arguments still compiles, so callers must keep the order.
     */
    public ProgressData(int wT, int lW, int a1W, int a2W, int b1W, int b2W, int c1W, int c2W, Calendar[] rD, HashMap<String, HashMap<String, Integer>> mS,HashMap<String, HashMap<String, Integer>> cC,
                        HashMap<String, HashMap<String, Integer>> wC, int mA1, int mA2, int mB1, int mB2, int mC1, int mC2, int cA1, int cA2, int cB1, int cB2,
                        int cC1, int cC2, int lU, int str, int bestStr, int lastS, int totA, int corA, int wA, int hU, int sC) {
        wordTotal = wT;
        learnedWords = lW;
        a1Words = a1W;
        a2Words = a2W;
        b1Words = b1W;
        b2Words = b2W;
        c1Words = c1W;
        c2Words = c2W;
        // The array is stored as given, not copied, so the caller and this object share it.
        reviewDates = rD;
        // The maps are kept by reference too; the static instance's maps are the default maps
        // themselves.
        maxScores = mS;
        correctCounts = cC;
        wrongCounts = wC;
        meaningA1 = mA1;
        meaningA2 = mA2;
        meaningB1 = mB1;
        meaningB2 = mB2;
        meaningC1 = mC1;
        meaningC2 = mC2;
        contextA1 = cA1;
        contextA2 = cA2;
        contextB1 = cB1;
        contextB2 = cB2;
        contextC1 = cC1;
        contextC2 = cC2;

        // levelsUnlocked and the eight counters after it take the last nine arguments, in this
        // order.
        levelsUnlocked = lU;

        streak = str;
        bestStreak = bestStr;
        lastScore = lastS;
        totalAnswers = totA;
        correctAnswers = corA;
        wrongAnswers = wA;
        hintsUsed = hU;
        sessionCount = sC;
    }

    private int wordTotal;
    private int learnedWords;
    private int a1Words;
    private int a2Words;
    private int b1Words;
    private int b2Words;
    private int c1Words;
    private int c2Words;

    /**
     * This five-slot array is always replaced in the constructor, so its size is not enforced; the
     * length is whatever array is passed in or set.
     */
    private Calendar[] reviewDates = new Calendar[5];

    /**
     * Maps a test type ("meaning" or "context") to a level ("a1" to "c2") to a count, as in the
     * defaults; the getters hand out these live maps.
     */
    private HashMap<String, HashMap<String, Integer>> maxScores;

    private HashMap<String, HashMap<String, Integer>> correctCounts;

    private HashMap<String, HashMap<String, Integer>> wrongCounts;

    /**
     * Per-level meaning scores kept apart from the nested maps; no code here keeps the two in
     * step.
     */
    private int meaningA1 = 0;
    private int meaningA2 = 0;
    private int meaningB1 = 0;
    private int meaningB2 = 0;
    private int meaningC1 = 0;
    private int meaningC2 = 0;

    private int contextA1 = 0;
    private int contextA2 = 0;
    private int contextB1 = 0;
    private int contextB2 = 0;
    private int contextC1 = 0;
    private int contextC2 = 0;

    private int levelsUnlocked = 0;

    private int streak = 0;
    private int bestStreak = 0;
    private int lastScore = 0;

    private int totalAnswers = 0;
    private int correctAnswers = 0;
    private int wrongAnswers = 0;

    private int hintsUsed = 0;
    private int sessionCount = 0;

    // getters
    public int getWordTotal() {return wordTotal;}
    public int getLearnedWords() {return learnedWords;}
    public int getA1Words() {return a1Words;}
    public int getA2Words() {return a2Words;}
    public int getB1Words() {return b1Words;}
    public int getB2Words() {return b2Words;}
    public int getC1Words() {return c1Words;}
    public int getC2Words() {return c2Words;}

    /**
     * Returns the stored array itself, so writing into its slots changes this object without a
     * call to setReviewDates.
     */
    public Calendar[] getReviewDates() {return reviewDates;}

    public HashMap<String, HashMap<String, Integer>> getMaxScores() {return maxScores;}
    public HashMap<String, HashMap<String, Integer>> getCorrectCounts() {return correctCounts;}
    public HashMap<String, HashMap<String, Integer>> getWrongCounts() {return wrongCounts;}

    public int getMeaningA1() {return meaningA1;}
    public int getMeaningA2() {return meaningA2;}
    public int getMeaningB1() {return meaningB1;}
    public int getMeaningB2() {return meaningB2;}
    public int getMeaningC1() {return meaningC1;}
    public int getMeaningC2() {return meaningC2;}

    public int getContextA1() {return contextA1;}
    public int getContextA2() {return contextA2;}
    public int getContextB1() {return contextB1;}
    public int getContextB2() {return contextB2;}
    public int getContextC1() {return contextC1;}
    public int getContextC2() {return contextC2;}

    public int getLevelsUnlocked() {return levelsUnlocked;}
    public int getStreak() {return streak;}
    public int getBestStreak() {return bestStreak;}
    public int getLastScore() {return lastScore;}
    public int getTotalAnswers() {return totalAnswers;}
    public int getCorrectAnswers() {return correctAnswers;}
    public int getWrongAnswers() {return wrongAnswers;}
    public int getHintsUsed() {return hintsUsed;}
    public int getSessionCount() {return sessionCount;}


    public void setReviewDates (Calendar[] toSet) {reviewDates = toSet;}
    public void setWordTotal (int toSet) {wordTotal = toSet;}
    public void setLearnedWords (int toSet) {learnedWords = toSet;}
    public void setA1Words (int toSet) {a1Words = toSet;}
    public void setA2Words (int toSet) {a2Words = toSet;}
    public void setB1Words (int toSet) {b1Words = toSet;}
    public void setB2Words (int toSet) {b2Words = toSet;}
    public void setC1Words (int toSet) {c1Words = toSet;}
    public void setC2Words (int toSet) {c2Words = toSet;}

    /**
     * These setters only replace the reference; nothing checks that the new map has both test
     * types or all six levels.
     */
    public void setMaxScores (HashMap<String, HashMap<String, Integer>> toSet) {maxScores = toSet;}
    public void setCorrectCounts (HashMap<String, HashMap<String, Integer>> toSet) {correctCounts = toSet;}
    public void setWrongCounts (HashMap<String, HashMap<String, Integer>> toSet) {wrongCounts = toSet;}

    public void setMeaningA1 (int toSet) {meaningA1 = toSet;}
    public void setMeaningA2 (int toSet) {meaningA2 = toSet;}
    public void setMeaningB1 (int toSet) {meaningB1 = toSet;}
    public void setMeaningB2 (int toSet) {meaningB2 = toSet;}
    public void setMeaningC1 (int toSet) {meaningC1 = toSet;}
    public void setMeaningC2 (int toSet) {meaningC2 = toSet;}

    public void setContextA1 (int toSet) {contextA1 = toSet;}
    public void setContextA2 (int toSet) {contextA2 = toSet;}
    public void setContextB1 (int toSet) {contextB1 = toSet;}
    public void setContextB2 (int toSet) {contextB2 = toSet;}
    public void setContextC1 (int toSet) {contextC1 = toSet;}
    public void setContextC2 (int toSet) {contextC2 = toSet;}

    public void setLevelsUnlocked (int toSet) {levelsUnlocked = toSet;}
    public void setStreak (int toSet) {streak = toSet;}
    public void setBestStreak (int toSet) {bestStreak = toSet;}
    public void setLastScore (int toSet) {lastScore = toSet;}
    public void setTotalAnswers (int toSet) {totalAnswers = toSet;}
    public void setCorrectAnswers (int toSet) {correctAnswers = toSet;}
    public void setWrongAnswers (int toSet) {wrongAnswers = toSet;}
    public void setHintsUsed (int toSet) {hintsUsed = toSet;}
    public void setSessionCount (int toSet) {sessionCount = toSet;}


    // static methods to save and load the serialized instance to filesystem.
    public static synchronized boolean save(Context ctx) {
        // Declared outside the try so the finally block can close it if ObjectOutputStream
        // construction or writeObject throws.
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file instead of appending to it, so each save
            // holds exactly one object. It is written to a temporary file that replaces the saved
            // file only once it is complete.
            fos = ctx.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Writes the current static instance, so changes must be made on
            // ProgressData.instance, or on an object assigned to it, before save is called.
            os.writeObject(instance);
            // Closing the ObjectOutputStream also closes fos, so the next close and the one in
            // finally have no further effect.
            os.close();
            fos.close();
            // The method returns true only if renameTo succeeds; if the rename fails, it returns
            // false and the new data remains only in the .tmp file.
            return ctx.getFileStreamPath(filename + ".tmp").renameTo(ctx.getFileStreamPath(filename));
        } catch (IOException e) {
            // Failures are logged and reported as false; the previous file stays as it was.
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException, since the successful path returns from inside the
        // try.
        return false;
    }

    /**
     * Replaces the static instance with the stored object and returns it. With no file,
     * openFileInput throws FileNotFoundException, which is caught as an IOException; the rename
     * then finds nothing to move, and the current instance, such as the all-zero defaults on a
     * first run, is returned unchanged.
     */
    public static synchronized ProgressData load(Context ctx) {
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);
            // The assignment happens only after readObject returns, so a failed read never
            // replaces the current instance.
            instance = (ProgressData) is.readObject();
            is.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A file that exists but cannot be read is kept aside, so the next save does not
            // overwrite it.
            ctx.getFileStreamPath(filename).renameTo(ctx.getFileStreamPath(filename + ".bak"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // Handled like an I/O failure: the stored file is moved to the .bak name and the
            // in-memory instance is kept.
            ctx.getFileStreamPath(filename).renameTo(ctx.getFileStreamPath(filename + ".bak"));
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Always returns the static field, so callers get the same object that the next save will
        // write.
        return instance;
    }
}
