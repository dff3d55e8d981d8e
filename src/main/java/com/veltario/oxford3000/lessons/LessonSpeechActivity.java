/*
 * Pronunciation lesson: each card shows a word, the user speaks it through the system speech
 * recognizer, and the first result is compared with the word text, ignoring case. Cards come from
 * the learned list when lessonsPart is at least totalLessonsParts, and from the repeat list
 * otherwise; loadLessonCount and loadCard test the same condition, so maxLessons matches the list
 * being indexed. A match plays a success tone and enables Next; a mismatch vibrates and enables
 * Skip. Either button leads through animateLessonProgress to onProgressAnimated, which loads the
 * next card or shows the completion dialog. At the end XP is credited, but none if every card was
 * skipped, and the app goes Home after the last part or to Lesson0 for the next part.
 */
package com.veltario.oxford3000.lessons;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.AnchoredToast;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class LessonSpeechActivity extends BaseLessonActivity {

    /**
     * Cloud and indicator that loadCard passes to showLoading.
     */
    protected LinearLayout questionCloud;
    protected AVLoadingIndicatorView loadingIndicator2;
    private ImageButton microphoneButton;
    private TextView speechWordView;
    private Button skipButton;
    private Button nextButton;

    /**
     * Sent as the language and language preference of every recognition request.
     */
    private String languageCode = "en_GB";

    private ImageView rightSpeechIcon;
    private TextView languageLevelView;
    private TextView rightAnswerView;
    private TextView rightTranscriptionView;
    /**
     * Stays 1 unless loadToneSounds stores the id returned by soundPool.load.
     */
    private int toneSoundId = 1;
    /**
     * Compared with maxLessons in showWaitingScreenWithCode to cut the reward.
     */
    private int skipCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_speech);
        showLessonNumber(this.lessonsPart, this.totalLessonsParts);

        loadingIndicator2 = (AVLoadingIndicatorView) findViewById(R.id.avi_3);
        questionCloud = (LinearLayout) findViewById(R.id.question_cloud);

        microphoneButton = (ImageButton) findViewById(R.id.microphone_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        nextButton = (Button) findViewById(R.id.next_button);
        speechWordView = (TextView) findViewById(R.id.speech_word);
        rightSpeechIcon = (ImageView) findViewById(R.id.right_speech);
        languageLevelView = (TextView) findViewById(R.id.language_level);
        rightAnswerView = (TextView) findViewById(R.id.right_answer);
        rightTranscriptionView = (TextView) findViewById(R.id.right_transcription);

        // Must run before loadCard, which indexes the chosen list with currentCard and relies
        // on maxLessons.
        loadLessonCount();
        loadCard();
    }

    protected void loadLessonCount() {
        if (lessonsPart >= totalLessonsParts) {
            maxLessons = UserData.instance.getLearnedWordList().size();
            // Reward is 1.5 XP per word, rounded up: 5 words give ceil(7.5) = 8.
            rewardXp = (int) Math.ceil(UserData.instance.getLearnedWordList().size()
                    * 1.5F);
        } else {
            maxLessons = UserData.instance.getRepeatWordList().size();
            rewardXp = (int) Math.ceil(UserData.instance.getRepeatWordList().size()
                    * 1.5F);
        }
        Crashlytics.setInt("Lesson_Speech_max_init", maxLessons);
    }

    @Override
    protected void loadCard() {
        // The inherited card setup runs first, then this class picks the word from the list that
        // loadLessonCount counted.
        super.loadCard();
        if (lessonsPart >= totalLessonsParts) {
            currentWord = UserData.instance.getLearnedWordList().get(currentCard);
        } else {
            currentWord = UserData.instance.getRepeatWordList().get(currentCard);
        }
        try {
            showWordInfo(currentWord);
        } catch (Exception e) {
            onProgressAnimated();
            return;
        }

        rightSpeechIcon.setVisibility(View.GONE);
        languageLevelView.setText(levelLabel);
        rightAnswerView.setText(wordText);
        // The transcription is looked up by word id and lowercased level.
        rightTranscriptionView.setText(currentWord.getTranscription(this, currentWord.getId(),
                currentWord.getLevel().toLowerCase()));

        // Clears the last recognized text; the autofit keeps it on one line, with a minimum size
        // equal to the 36 set here.
        speechWordView.setText("");
        speechWordView.setTextSize(36);
        me.grantland.widget.AutofitHelper.create(speechWordView).setMaxLines(1);
        me.grantland.widget.AutofitHelper.create(speechWordView).setMinTextSize(36.0F);

        loadWordSound(this.currentWord);
        randomizeSpeakerImage();
        showLoading(this.questionCloud, this.loadingIndicator2, true);

        // Each card starts with the microphone active, since a correct answer turns it off.
        setMicrophoneEnabled(true);
    }

    private void setMicrophoneEnabled(boolean isEnabled) {
        ColorMatrix matrix = new ColorMatrix();
        if (!isEnabled) {
            // Saturation 0 grays the icon, and removing the listener makes taps do nothing.
            matrix.setSaturation(0);
            microphoneButton.setOnClickListener(null);
        } else {
            matrix.setSaturation(1);
            microphoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Free-form recognition with languageCode as both the language and its
                    // preference.
                    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                            languageCode);
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                            languageCode);
                    i.putExtra(
                            RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                            true);

                    // resolveActivity checks that a recognizer app exists; without that check,
                    // startActivityForResult would throw when none is installed.
                    if (i.resolveActivity(getPackageManager()) != null) {
                        speechWordView.setText("");
                        rightSpeechIcon.setVisibility(View.GONE);
                        // Next and Skip stay off while recognition runs; checkSpokenWord turns one
                        // of them back on.
                        setButtonEnabled(nextButton, false);
                        setButtonEnabled(skipButton, false);
                        // Request code 10 is the case handled in onActivityResult.
                        startActivityForResult(i, 10);
                    } else {
                        Toast.makeText(LessonSpeechActivity.this, "Your Device don't support Speech Input", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                matrix);
        microphoneButton.setColorFilter(filter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10: {
                // On cancel or empty data nothing changes, and the microphone keeps its listener
                // for another try.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> text = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // Only the first recognition result is shown and checked.
                    speechWordView.setText(text.get(0));
                    speechWordView.setTextSize(36);
                    me.grantland.widget.AutofitHelper.create(speechWordView).setMaxLines(1);
                    me.grantland.widget.AutofitHelper.create(speechWordView).setMinTextSize(36.0F);

                    checkSpokenWord(speechWordView);
                }
                break;
            }
        }
    }

    private void checkSpokenWord(TextView view) {
        String speechWord = view.getText().toString();
        // Both sides are lowercased, so "Apple" matches "apple", but "apple." does not.
        if (speechWord.toLowerCase().equals(wordText.toLowerCase())) {
            rightSpeechIcon.setImageResource(R.drawable.ic_action_done);
            // After a match the microphone is turned off, so the card can only move on through
            // Next.
            setMicrophoneEnabled(false);
            playSound(toneSoundId);

            setButtonEnabled(nextButton, true);
            setButtonEnabled(skipButton, false);
        } else {
            rightSpeechIcon.setImageResource(R.drawable.ic_not_match);
            setMicrophoneEnabled(true);

            // add vibration
            try {
                Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibr.vibrate(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            setButtonEnabled(nextButton, false);
            setButtonEnabled(skipButton, true);
        }
        rightSpeechIcon.setVisibility(View.VISIBLE);

        // A first character that is not a letter shows a hint about the Google speech engine; an
        // empty result skips this check.
        if (speechWord.length() > 0) {
            String firstCharacter = speechWord.substring(0, 1);
            if (!startsWithLetter(firstCharacter)) {
                String info = getResources().getString(R.string.check_if_google_tts_installed);
                new AnchoredToast(context, view, R.drawable.ic_lightning,
                        info + "", 0, Toast.LENGTH_SHORT, 0)
                        .styleToast().show();
            }
        }
    }

    private boolean startsWithLetter(String firstCharacter) {
        String letters = "a b c d e f g h i j k l m n o p q r s t u v w x y z";
        // Tests one character by looking up its lowercase form in the letter string.
        if (letters.contains(firstCharacter.toLowerCase())) {
            return true;
        }
        return false;
    }

    private void setButtonEnabled(Button button, boolean isEnabled) {
        button.setEnabled(isEnabled);
        // Buttons are told apart by view id; Skip is yellow when enabled, Next is green, and both
        // are gray when disabled.
        if (button.getId() == skipButton.getId()) {
            if (isEnabled) {
                button.setBackground(getResources().getDrawable(R.drawable.button_admob_yellow));
                button.setTextColor(getResources().getColor(R.color.white));
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));
                button.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            }
        } else if (button.getId() == nextButton.getId()) {
            if (isEnabled) {
                button.setBackground(getResources().getDrawable(R.drawable.button_lesson_green));
                button.setTextColor(getResources().getColor(R.color.white));
            } else {
                button.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));
                button.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            }
        }
    }

    public void playRightAnswer(View view) {
        playWordSound();
    }

    public void onClickSkip(View view) {
        setButtonEnabled(skipButton, false);
        setButtonEnabled(nextButton, false);
        // Each skip takes one XP off the reward: 8 XP with 2 skips leaves 6.
        skipCount++;
        rewardXp--;
        animateLessonProgress();
    }

    public void onClickContinue(View view) {
        setButtonEnabled(skipButton, false);
        setButtonEnabled(nextButton, false);
        animateLessonProgress();
    }

    @Override
    protected void onProgressAnimated() {
        // The increment comes first, so after the last card currentCard equals maxLessons and the
        // dialog opens.
        currentCard++;
        if (currentCard < maxLessons && currentCard < maxLessons) {
            loadCard();
        } else {
            showCompleteDialog();
        }
    }

    @Override
    protected void showCompleteDialog() {
        super.showCompleteDialog();
        FlowLayout layout = (FlowLayout) completeDialog.findViewById(R.id.lesson_complete_comments);

        // Eight separate TextViews make up one sentence in a FlowLayout, so it wraps word by word
        // on narrow screens.
        TextView[] comments = new TextView[8];
        for (int i = 0; i < comments.length; i++) {
            comments[i] = new TextView(this);
        }
        comments[0].setText(getResources().getString(R.string.you_complete_lessons_part));
        comments[1].setText(" " + lessonsPart + " ");
        comments[2].setText(getResources().getString(R.string.of_ui));
        comments[3].setText(" " + totalLessonsParts + " ");
        comments[4].setText(getResources().getString(R.string.of_chastey) + " ");
        comments[5].setText(getResources().getString(R.string.of_the_lesson));
        comments[6].setText(" " + getResources().getString(R.string.you_get_xp));
        // Shows the same rewardXp that showWaitingScreenWithCode adds to dailyGoal.
        comments[7].setText(" " + rewardXp + " " + getResources().getString(R.string.user_experience));
        comments[7].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rubin, 0, 0, 0);

        for (int i = 0; i < comments.length; i++) {
            comments[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            comments[i].setTypeface(Typeface.DEFAULT_BOLD);
            comments[i].setTextSize(16);
            layout.addView(comments[i]);
        }
        completeDialog.show();
    }

    @Override
    protected void showWaitingScreenWithCode(int completeCode) {
        super.showWaitingScreenWithCode(completeCode);
        int rubinCount = dailyGoal + rewardXp;
        // When every card was skipped, for example 5 skips with maxLessons 5, only dailyGoal is
        // saved and no XP is added.
        if (skipCount >= maxLessons) {
            rubinCount = dailyGoal;
        }
        UserData.instance.saveRubinCalc(this, rubinCount);
        // after the last part go Home, otherwise to the next part
        if (lessonsPart >= totalLessonsParts) {
            // to Home
            Intent intent = new Intent(LessonSpeechActivity.this, MainActivity.class);
            startActivity(intent);
        } else {
            // to next lesson part

            Intent intent = new Intent(this, Lesson0Activity.class);
            intent.putExtra("lessonsPart", lessonsPart + 1);
            intent.putExtra("totalLessonsParts", totalLessonsParts);
            startActivity(intent);
        }
    }

    @Override
    protected void loadToneSounds() {
        super.loadToneSounds();
        try {
            // If loading fails, the error is printed and toneSoundId keeps its earlier value.
            toneSoundId = soundPool.load(this, R.raw.app_tone_success, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected int getTranslateColorRes() {
        return R.color.textColorLIGHT;
    }
}
