/*
 * Chooses the next lesson activity or screen from the sizes of UserData's review, repeat and word
 * lists and from ProgressData's A2 word count. The constructor derives two bounds, threshold and
 * limit, from session count and kDays and loads ProgressData, so UserData.instance must already be
 * non-null. buildLessonIntent picks an activity and its totalLessonsParts, while buildReviewIntent
 * and buildHomeIntent pick where to go after Lesson4 and Lesson5 finish. In each method the rules
 * are tested in order and the first match returns.
 */
package com.veltario.oxford3000.lessons;

import android.content.Context;
import android.content.Intent;

import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;

public class LessonIntentFactory {

    private Context context;
    private int limit;
    private int threshold;

    public LessonIntentFactory(Context context) {
        this.context = context;

        // With 3 sessions and 5 days, threshold is 3 * 5 - 1 = 14 and limit is 5 * 2 * 3 = 30.
        this.threshold = UserData.instance.getSessionCount()
                * UserData.instance.getKDays() - 1;
        this.limit = UserData.instance.getKDays() * 2
                * UserData.instance.getSessionCount();
        // Neither bound depends on ProgressData, which is only read later by the build methods.
        ProgressData.load(context);
    }

    public Intent buildLessonIntent() {
        Intent lesson = null;
        // A null result means "no lesson": the review list has 3 or fewer words, the repeat list 1
        // or fewer, and the A2 count has reached threshold. Callers must handle null.
        if (UserData.instance.getReviewWordList().size() <= 3
                && UserData.instance.getRepeatWordList().size() <= 1
                && ProgressData.instance.getA2Words() >= threshold) {
            return lesson;
        }
        // Order matters: with 10 review words, 5 repeat words and A2 at or above threshold, this
        // rule gives Lesson4 with 2 parts before the general rule further down that would give 5
        // parts.
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getRepeatWordList().size() > 1
                && ProgressData.instance.getA2Words() >= threshold) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 2);
            return lesson;
        }
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getRepeatWordList().size() > 1
                && UserData.instance.getWordList().size() <= 3) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 2);
            return lesson;
        }
        // These word-list and A2 rules set short runs of 1 or 2 parts; the general rules below,
        // from the 3-part Lesson0 fallback onward, set 3 to 5 parts.
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getRepeatWordList().size() <= 1
                && UserData.instance.getWordList().size() <= 3) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 1);
            return lesson;
        }
        if (UserData.instance.getReviewWordList().size() <= 3
                && UserData.instance.getRepeatWordList().size() > 1
                && UserData.instance.getWordList().size() <= 3) {
            lesson = new Intent(context, Lesson5Activity.class);
            lesson.putExtra("totalLessonsParts", 1);
            return lesson;
        }
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getRepeatWordList().size() <= 1
                && ProgressData.instance.getA2Words() >= threshold) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 1);
            return lesson;
        }
        if (UserData.instance.getReviewWordList().size() <= 3
                && UserData.instance.getRepeatWordList().size() > 1
                && ProgressData.instance.getA2Words() >= threshold) {
            lesson = new Intent(context, Lesson5Activity.class);
            lesson.putExtra("totalLessonsParts", 1);
            return lesson;
        }

        if (UserData.instance.getReviewWordList().size() <= 3
                && UserData.instance.getRepeatWordList().size() <= 1) {
            lesson = new Intent(context, Lesson0Activity.class);
            lesson.putExtra("totalLessonsParts", 3);
            return lesson;
        }

        // A backlog of review words above limit gets 4 parts. Trace: with 10 review words, 0
        // repeat words, 20 words in the word list, A2 below threshold and limit 30, every earlier
        // rule fails, this one fails because 10 is not above 30, and the rule at the "<= 1" repeat
        // test returns Lesson4 with 4 parts.
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getReviewWordList().size() > limit) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 4);
            return lesson;
        }
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getRepeatWordList().size() > 1) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 5);
            return lesson;
        }
        if (UserData.instance.getReviewWordList().size() > 3
                && UserData.instance.getRepeatWordList().size() <= 1) {
            lesson = new Intent(context, Lesson4Activity.class);
            lesson.putExtra("totalLessonsParts", 4);
            return lesson;
        }
        // To get here the review list has 3 or fewer words and the repeat list more than 1, so
        // this rule and the next one split on whether the repeat count exceeds limit.
        if (UserData.instance.getRepeatWordList().size() > 1
                && UserData.instance.getRepeatWordList().size() <= limit) {
            lesson = new Intent(context, Lesson5Activity.class);
            lesson.putExtra("totalLessonsParts", 4);
            return lesson;
        }
        if (UserData.instance.getRepeatWordList().size() > limit) {
            lesson = new Intent(context, Lesson5Activity.class);
            lesson.putExtra("totalLessonsParts", 1);
            return lesson;
        }

        // in any other case
        lesson = new Intent(context, Lesson0Activity.class);
        lesson.putExtra("totalLessonsParts", 3);
        return lesson;
    }

    public Intent buildReviewIntent() {
        // Unlike buildLessonIntent, these intents carry no extras; callers add lessonsPart and
        // totalLessonsParts.
        Intent intent = null;

        // Lesson5 follows a review only when there is more than one repeat word and the review
        // list is below limit.
        if (UserData.instance.getRepeatWordList().size() > 1
                && UserData.instance.getReviewWordList().size() < limit) {
            intent = new Intent(context, Lesson5Activity.class);
            return intent;
        }

        if (UserData.instance.getWordList().size() <= 3) {
            intent = new Intent(context, MainActivity.class);
            return intent;
        }

        // Falls back to Lesson0 while the A2 count is below threshold, and otherwise to
        // MainActivity.
        if (ProgressData.instance.getA2Words() < threshold) {
            intent = new Intent(context, Lesson0Activity.class);
            return intent;
        }
        // in any other case
        intent = new Intent(context, MainActivity.class);
        return intent;
    }

    public Intent buildHomeIntent() {
        Intent intent = null;

        // Differs from buildReviewIntent only in this first test: a repeat list above limit goes
        // straight to MainActivity.
        if (UserData.instance.getRepeatWordList().size() > limit) {
            intent = new Intent(context, MainActivity.class);
            return intent;
        }

        if (UserData.instance.getWordList().size() <= 3) {
            intent = new Intent(context, MainActivity.class);
            return intent;
        }

        if (ProgressData.instance.getA2Words() < threshold) {
            intent = new Intent(context, Lesson0Activity.class);
            return intent;
        }

        // in any other case
        intent = new Intent(context, MainActivity.class);
        return intent;
    }
}
