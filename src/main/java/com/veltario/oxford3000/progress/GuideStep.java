/*
 * Keeps a fixed static table of first-use guides keyed by string, each entry holding title and
 * message resource ids and a completed flag. Only the flags are persisted. saveSteps writes a
 * key-to-Boolean map of every entry, and loadSteps copies saved values onto entries that still
 * exist. MainActivity loads the flags at start, then marks and saves a step when it shows that
 * step's guide. Because the table is static, flags live for the whole process, and loadSteps
 * overwrites only the keys found in the file.
 */
package com.veltario.oxford3000.progress;

import android.content.Context;

import com.veltario.oxford3000.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * One first-use guide (a ShowcaseView hint): its title and message resources and whether it was
 * shown. Every key is in steps from the start; saveSteps/loadSteps keep the completed flags in a
 * private app file.
 */
public class GuideStep {

    private static final String filename = "oxford3000GuideSteps.ser";

    /**
     * Double-brace initialisation makes an anonymous HashMap subclass. Callers pass these exact
     * strings, so a key mistyped by a caller finds no entry and shows nothing.
     */
    public static HashMap<String, GuideStep> steps = new HashMap<String, GuideStep>() {{
        put("Lesson0_word", new GuideStep(R.string.guide_lesson0_word_title, R.string.guide_lesson0_word_text));
        put("Lesson0_meaning", new GuideStep(R.string.guide_lesson0_meaning_title, R.string.guide_lesson0_meaning_text));
        put("Lesson0_example", new GuideStep(R.string.guide_lesson0_example_title, R.string.guide_lesson0_example_text));
        put("Lesson0_long_press", new GuideStep(R.string.guide_lesson0_long_press_title, R.string.guide_lesson0_long_press_text));
        put("Lesson0_switch", new GuideStep(R.string.guide_lesson0_switch_title, R.string.guide_lesson0_switch_text));
        put("Lesson0_continue", new GuideStep(R.string.guide_lesson0_continue_title, R.string.guide_lesson0_continue_text));
        put("Lesson1_question", new GuideStep(R.string.guide_lesson1_question_title, R.string.guide_lesson1_question_text));
        put("Lesson1_answer", new GuideStep(R.string.guide_lesson1_answer_title, R.string.guide_lesson1_answer_text));
        put("Lesson1_check", new GuideStep(R.string.guide_lesson1_check_title, R.string.guide_lesson1_check_text));
        put("Lesson2_write_answer", new GuideStep(R.string.guide_lesson2_write_answer_title, R.string.guide_lesson2_write_answer_text));
        put("Lesson2_tip", new GuideStep(R.string.guide_lesson2_tip_title, R.string.guide_lesson2_tip_text));
        put("Vocs_flashcard", new GuideStep(R.string.guide_vocs_flashcard_title, R.string.guide_vocs_flashcard_text));
        put("Vocs_add_new_word", new GuideStep(R.string.guide_vocs_add_new_word_title, R.string.guide_vocs_add_new_word_text));
        put("Learn_fragment_goal", new GuideStep(R.string.guide_learn_goal_title, R.string.guide_learn_goal_text));
        put("Learn_fragment_friends", new GuideStep(R.string.guide_learn_friends_title, R.string.guide_learn_friends_text));
        put("Learn_fragment_rate", new GuideStep(R.string.guide_learn_rate_title, R.string.guide_learn_rate_text));
        put("Learn_fragment_chart", new GuideStep(R.string.guide_learn_chart_title, R.string.guide_learn_chart_text));
        put("Learn_fragment_flashcard", new GuideStep(R.string.guide_learn_flashcard_title, R.string.guide_learn_flashcard_text));
    }};

    private final int titleRes;
    private final int messageRes;
    /**
     * Starts false; only setCompleted changes it, whether at show time or when loadSteps restores
     * it.
     */
    private boolean completed = false;

    /**
     * Private, so the table above holds every step there is.
     */
    private GuideStep(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public int getTitleRes() {return titleRes;}
    public int getMessageRes() {return messageRes;}
    public boolean getCompleted() {return completed;}
    public void setCompleted(boolean toSet) {completed = toSet;}

    public static synchronized void saveSteps(Context ctx) {
        // Only the flags are written, never the resource ids, so titles and messages always come
        // from the table.
        HashMap<String, Boolean> completedSteps = new HashMap<>();
        for (String key : steps.keySet()) {
            completedSteps.put(key, steps.get(key).getCompleted());
        }
        try {
            // MODE_PRIVATE replaces the whole file on each save.
            ObjectOutputStream os = new ObjectOutputStream(ctx.openFileOutput(filename, Context.MODE_PRIVATE));
            os.writeObject(completedSteps);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void loadSteps(Context ctx) {
        try {
            // With no file yet, openFileInput throws FileNotFoundException, an IOException that is
            // handled below.
            ObjectInputStream is = new ObjectInputStream(ctx.openFileInput(filename));
            // The unchecked cast relies on the file having been written by saveSteps.
            HashMap<String, Boolean> completedSteps = (HashMap<String, Boolean>) is.readObject();
            is.close();
            // Keys in the file but not in the table are skipped. Table keys absent from the file
            // keep their current flag, so a step new to the table starts as not completed.
            for (String key : completedSteps.keySet()) {
                if (steps.containsKey(key)) {
                    steps.get(key).setCompleted(completedSteps.get(key));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // No file yet: every guide is still to be shown.
            e.printStackTrace();
        }
    }
}
