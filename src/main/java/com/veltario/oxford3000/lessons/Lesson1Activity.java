/*
 * Runs a flashcard lesson over the learned-word list held by UserData. onCreate wires the views
 * and loads the first card with loadCard, which puts the current word on one of three answer
 * buttons and random other words on the rest. Picking a button through onClickAnswer enables the
 * check action; checkAnswer grades the pick, and the continue button then calls
 * animateLessonProgress. onProgressAnimated advances currentCard and either loads the next card or
 * ends the part and starts Lesson2Activity. The state these steps share is currentCard,
 * maxLessons, correctButton and selectedButton, while guideStep drives a separate guide overlay
 * through onClick.
 */
package com.veltario.oxford3000.lessons;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Learning new words, using flashcards.
 */
public class Lesson1Activity
        extends BaseLessonActivity
        implements View.OnClickListener {

    /**
     * Hidden for each new card in loadCard and shown only after checkAnswer, so the example never
     * appears before the answer is graded.
     */
    protected LinearLayout exampleLayout;
    protected TextView partOfSpeechView;
    protected TextView questionText;

    protected TextView exampleText;
    protected Button continueButton;

    protected Button answerButton1;
    protected Button answerButton2;
    protected Button answerButton3;
    /**
     * Set by fillAnswerOptions to the button that holds the current word; checkAnswer compares
     * selectedButton with it by reference.
     */
    protected Button correctButton;
    /**
     * Set only in onClickAnswer. The check action is wired only from there, so checkAnswer always
     * has a selected button.
     */
    protected Button selectedButton;

    protected LinearLayout exampleCloud;
    protected AVLoadingIndicatorView exampleLoader;

    // GUIDE
    protected int guideStep;
    /**
     * Built only in showTutorial; onClick is registered only on this prompt, and each click moves
     * it to the next guide target.
     */
    protected ShowcaseView guidePrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every view lookup
        // would return null.
        setContentView(R.layout.activity_lesson1);

        // Buttons
        answerButton1 = (Button) findViewById(R.id.answer_1);
        answerButton2 = (Button) findViewById(R.id.answer_2);
        answerButton3 = (Button) findViewById(R.id.answer_3);

        // delay var
        loadingDelay = 400;

        // Image and texts
        exampleLayout = (LinearLayout) findViewById(R.id.example_layout);
        partOfSpeechView = (TextView) findViewById(R.id.part_of_speech);
        questionText = (TextView) findViewById(R.id.question_text);

        exampleText = (TextView) findViewById(R.id.example_text);
        continueButton = (Button) findViewById(R.id.continue_button);

        // Main content
        contentLayout = (LinearLayout) findViewById(R.id.meaning_layout);
        // contentLayout must be found before it is handed to meaningTranslationView. The calls
        // that follow rely on the order given in their comments.
        meaningTranslationView.setContainer( contentLayout );
        // Word TEXT
        meaningTranslationView.setTargetView( questionText );
        // should be after setTargetView
        meaningTranslationView.setShowingTranslation( UserData.instance.isTranslateEnabled(this) );
        // should be after setContainer
        meaningTranslationView.initViews();

        // loading area
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi_1);
        exampleLoader = (AVLoadingIndicatorView) findViewById(R.id.avi_2);
        loadingLayout = (LinearLayout) findViewById(R.id.question_cloud);
        exampleCloud = (LinearLayout) findViewById(R.id.example_cloud);

        // Progress Bar
        initMaxLessons();
        // With 3 or fewer words another screen was started and no card is set up.
        if (maxLessons <= 3) {
            return;
        }
        // Runs only when more than three words exist, so the progress header is never set up for a
        // part that redirected to MainActivity.
        showLessonNumber(lessonsPart, totalLessonsParts);

        // The card is loaded before showTutorial so the views the guide points at already hold
        // content.
        loadCard();

        // Comes last because the prompt targets question_cloud, which loadCard has just filled.
        showTutorial();
    }

    /**
     * Runs when the question step or the answer step is incomplete, and it always shows the
     * question prompt first, even when only the answer step is pending. guideStep starts at 1 so
     * that the next click in onClick goes straight to the answer step; case 0 is not reached from
     * here.
     */
    private void showTutorial() {
        if (!(GuideStep.steps.get("Lesson1_question").getCompleted()) ||
                !(GuideStep.steps.get("Lesson1_answer").getCompleted())) {
            guideStep = 1;

            TextPaint titleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titleTextPaint.setTextSize(getResources().getDimension(R.dimen.textSize_word_flashcard));
            titleTextPaint.setFakeBoldText(true);
            titleTextPaint.setStrikeThruText(false);
            titleTextPaint.setColor(getResources().getColor(R.color.white));

            TextPaint detailTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            detailTextPaint.setTextSize(getResources().getDimension(R.dimen.textSize_meaning));
            detailTextPaint.setStrikeThruText(false);
            detailTextPaint.setColor(getResources().getColor(R.color.backgroundDark));

            Button button = (Button) getLayoutInflater()
                    .inflate(R.layout.button_app_guide, null);
            button.setText(getResources().getString(R.string.next_button));

            // The custom end button replaces the library's own button, and this activity receives
            // its clicks, which is what advances the guide.
            guidePrompt = new ShowcaseView.Builder( this )
                    .withMaterialShowcase()
                    .setStyle(R.style.AppGuideTheme)
                    .setContentTitlePaint(titleTextPaint)
                    .setContentTextPaint(detailTextPaint)
                    .replaceEndButton( button )
                    .setOnClickListener( this )
                    .build();

            guidePrompt.setShowcase(
                    new ViewTarget(R.id.question_cloud, this),
                    true
            );

            // show data
            guidePrompt.setContentTitle( getResources().getString(GuideStep.steps.get("Lesson1_question").getTitleRes()) );
            guidePrompt.setContentText( getResources().getString(GuideStep.steps.get("Lesson1_question").getMessageRes()) );
            guidePrompt.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
            guidePrompt.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
            guidePrompt.forceTextPosition(3);

            // save showing
            GuideStep.steps.get("Lesson1_question").setCompleted(true);
            GuideStep.saveSteps( this );
        }

    }

    @Override
    public void onClick(View v) {
        // Each case shows its step only if that step is not yet completed and then breaks;
        // otherwise it increments guideStep and falls through to the next case. Case 3 hides the
        // prompt. Example: at guideStep 1 with the answer step already done, guideStep becomes 2,
        // the check step is shown, and the ++ after the switch leaves it at 3. The next click
        // hides the prompt.
        switch (guideStep) {
            case 0:
                if (!(GuideStep.steps.get("Lesson1_question").getCompleted())) {
                    ViewTarget target = new ViewTarget(R.id.question_cloud, this);
                    guidePrompt.setShowcase( target, true );

                    // show data
                    guidePrompt.setContentTitle( getResources().getString(GuideStep.steps.get("Lesson1_question").getTitleRes()) );
                    guidePrompt.setContentText( getResources().getString(GuideStep.steps.get("Lesson1_question").getMessageRes()) );
                    guidePrompt.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    guidePrompt.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    guidePrompt.forceTextPosition(3);
                    guidePrompt.show();

                    // save showing
                    GuideStep.steps.get("Lesson1_question").setCompleted(true);
                    GuideStep.saveSteps( this );
                    break;
                } else {
                    guideStep++;
                }
            case 1:
                if (!(GuideStep.steps.get("Lesson1_answer").getCompleted())) {
                    ViewTarget target = new ViewTarget(R.id.answer_area, this);
                    guidePrompt.setShowcase( target, true );

                    // show data
                    guidePrompt.setContentTitle( getResources().getString(GuideStep.steps.get("Lesson1_answer").getTitleRes()) );
                    guidePrompt.setContentText( getResources().getString(GuideStep.steps.get("Lesson1_answer").getMessageRes()) );
                    guidePrompt.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    guidePrompt.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    guidePrompt.forceTextPosition(1);
                    guidePrompt.show();

                    // save showing
                    GuideStep.steps.get("Lesson1_answer").setCompleted(true);
                    GuideStep.saveSteps( this );
                    break;
                } else {
                    guideStep++;
                }
            case 2:
                if (!(GuideStep.steps.get("Lesson1_check").getCompleted())) {
                    ViewTarget target = new ViewTarget(R.id.continue_button, this);
                    guidePrompt.setShowcase( target, true );

                    // show data
                    guidePrompt.setContentTitle( getResources().getString(GuideStep.steps.get("Lesson1_check").getTitleRes()) );
                    guidePrompt.setContentText( getResources().getString(GuideStep.steps.get("Lesson1_check").getMessageRes()) );
                    guidePrompt.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    guidePrompt.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    guidePrompt.forceTextPosition(1);
                    // Only this last step renames the end button, since the click after it reaches
                    // case 3 and hides the prompt.
                    guidePrompt.setButtonText(getResources().getString(R.string.got_it));
                    guidePrompt.show();

                    // save showing
                    GuideStep.steps.get("Lesson1_check").setCompleted(true);
                    GuideStep.saveSteps( this );
                    break;
                } else {
                    guideStep++;
                }
            case 3:
                guidePrompt.hide();
        }
        // Runs after every click, including breaks. Once guideStep passes 3, no case matches and
        // later clicks change nothing visible.
        guideStep++;
    }

    protected void initMaxLessons() {
        // maxLessons and rewardXp both come from the current list size. For example, 7 words give
        // ceil(0.9 × 7) = ceil(6.3) = 7 XP.
        maxLessons = UserData.instance.getLearnedWordList().size();
        rewardXp = (int)Math.ceil(0.9f*UserData.instance.getLearnedWordList().size());

        // This only starts MainActivity. onCreate then stops before any card is set up.
        if (maxLessons <= 3) {
            // go to MAIN PAGE
            startActivity( new Intent(this, MainActivity.class) );
        }

        // Crashlytics
        int trackMaxLessons = maxLessons;
        // Records the starting word count under a fixed key, so checkAnswer can log later counts
        // under keys that differ per card.
        Crashlytics.setInt("Lesson_1_max_init", trackMaxLessons);
    }

    @Override
    protected void setupAds() {
        // Ads are set up only when the session limit lies strictly between the word limit and the
        // quiz limit. In every other case the base class's setupAds is skipped.
        if ( (AdConfig.instance.getSessionLimit() > AdConfig.instance.getWordLimit()) &&
                (AdConfig.instance.getSessionLimit() < AdConfig.instance.getQuizLimit()) ) {
            super.setupAds();
        }
    }

    /**
     * initialize values onCreate and for each next word
     */
    @Override
    protected void loadCard() {
        // The base setup runs before this card's fields and views are filled.
        super.loadCard();

        exampleLayout.setVisibility(View.GONE);

        // get word from list
        if (currentCard < UserData.instance.getLearnedWordList().size()) {
            // currentCard indexes the live list, which checkAnswer reorders on a wrong answer, so
            // the word taken here is whatever now sits at that index.
            currentWord = UserData.instance.getLearnedWordList().get(currentCard);
            // wordPartOfSpeech, wordExample, wordText, wordTranslation and wordMeaning are read
            // below only after this call succeeds.
            try {
                // set word info
                showWordInfo(currentWord);
            } catch (Exception e) {
                // skip the word if it can't be shown
                onProgressAnimated();
                return;
            }
        } else {
            // FINISH! go to next lesson
            Intent newIntent = new Intent(this, Lesson2Activity.class);
            // Reached when currentCard has run past the list. The next screen receives the
            // following part number and the same total.
            newIntent.putExtra("lessonsPart", lessonsPart+1);
            newIntent.putExtra("totalLessonsParts", totalLessonsParts);
            startActivity(newIntent);
            return;
        }

        // set part of speech
        partOfSpeechView.setText(wordPartOfSpeech);
        // set example text
        exampleText.setText(wordExample);
        // Word TEXT
        meaningTranslationView.setHideTranslation(
                currentWord.getLevel().equals(
                        "my"
                )
        ); // should be before setWord
        // wordText is also what fillAnswerOptions compares against when it picks wrong options, so
        // it must be set before setupAnswerButtons runs.
        meaningTranslationView.setWord( wordText );
        // set word text and meaning
        meaningTranslationView.setTranslation( wordTranslation );
        meaningTranslationView.setMeaning(wordMeaning);
        // set text of MAIN
        meaningTranslationView.updateDisplay();

        // set long click for question and answer
        registerForContextMenu(questionText);
        // Both text views get a context menu on long press for every card. Registering the same
        // view again does no harm.
        registerForContextMenu(exampleText);

        // setup asnwer buttons
        setupAnswerButtons(currentWord);

        // create Sound pool for lesson
        loadWordSound(currentWord);

        // reset continue button
        setContinueButton(false, false);

        // change voice image
        randomizeSpeakerImage();

        // show Loading
        showLoading(loadingLayout, loadingIndicator, false);
    }

    protected void setupAnswerButtons(Word word) {
        // position is in 0–99. Values 0–33 put the correct word on button 3, values 68–99 put it
        // on button 2, and values 34–67 put it on button 1, giving shares of 34, 32 and 34
        // percent.
        int position = (int) (Math.random() * 100);
        if (position <= 33) {
            fillAnswerOptions(answerButton3, word, answerButton1, answerButton2);
        } else if (position > 67) {
            fillAnswerOptions(answerButton2, word, answerButton3, answerButton1);
        } else {
            fillAnswerOptions(answerButton1, word, answerButton2, answerButton3);
        }

        // reset button
        resetButtonStyle(answerButton1);
        resetButtonStyle(answerButton2);
        resetButtonStyle(answerButton3);

        // animations
        animateViewIn(answerButton1, 250);
        animateViewIn(answerButton2, 300);
        animateViewIn(answerButton3, 350);
    }
    private void resetButtonStyle(Button button) {
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button.setBackground( getResources().getDrawable(R.drawable.descripton_area) );
        button.setTextColor(getResources().getColor(R.color.textColorMAIN));
        button.setEnabled(true);
        // The listener is assigned here and not in onCreate because checkAnswer replaces it on the
        // correct button with a sound player.
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickAnswer(view);
                    }
                }
        );
    }

    protected void fillAnswerOptions(Button correctAnswerButton, Word correctAnswerWord, Button wrongAnswerButton1, Button wrongAnswerButton2) {
        // Both indices are redrawn together until they differ from each other and neither entry's
        // text equals wordText. The check is by text, so a duplicate entry of the current word is
        // also rejected. Example: with 10 words, the indices range over 0–9.
        int wrongIndex1 = (int) (Math.random() * UserData.instance.getLearnedWordList().size());
        int wrongIndex2 = (int) (Math.random() * UserData.instance.getLearnedWordList().size());
        while (wordText.equals(UserData.instance.getLearnedWordList().get(wrongIndex1).getWord()) ||
                wordText.equals(UserData.instance.getLearnedWordList().get(wrongIndex2).getWord()) ||
                wrongIndex1 == wrongIndex2) {
            wrongIndex1 = (int) (Math.random() * UserData.instance.getLearnedWordList().size());
            wrongIndex2 = (int) (Math.random() * UserData.instance.getLearnedWordList().size());
        }
        Word wrongAnswer1 = UserData.instance.getLearnedWordList().get(wrongIndex1);
        Word wrongAnswer2 = UserData.instance.getLearnedWordList().get(wrongIndex2);

        // Setting text here also removes the padding that checkAnswer appended to last card's
        // correct button.
        correctAnswerButton.setText(correctAnswerWord.getWord());
        // This reference is the only record of which button is right; checkAnswer uses it both to
        // grade and to highlight.
        correctButton = correctAnswerButton;
        wrongAnswerButton1.setText(wrongAnswer1.getWord());
        wrongAnswerButton2.setText(wrongAnswer2.getWord());
    }

    /**
     * The chosen button is highlighted and the other two are restored, so changing the pick before
     * checking leaves only one highlighted.
     */
    public void onClickAnswer(View v) {
        selectedButton = (Button) v;
        selectedButton.setBackground( getResources().getDrawable(R.drawable.descripton_area_answer_selected_lesson) );
        selectedButton.setTextColor(getResources().getColor(R.color.fifthMAIN));

        // reset other buttons
        if (answerButton1 != selectedButton) {
            resetButtonStyle(answerButton1);
        }
        if (answerButton2 != selectedButton) {
            resetButtonStyle(answerButton2);
        }
        if (answerButton3 != selectedButton) {
            resetButtonStyle(answerButton3);
        }

        // This switches the continue button to Check and wires it to checkAnswer. The text is left
        // as loadCard's reset set it.
        setContinueButton(true, false);
    }

    /**
     * if selected - right or wrong?
     */
    protected void checkAnswer() {
        // Both are references to one of the three answer buttons, so this tests which button was
        // clicked and not the text.
        if (selectedButton == correctButton) {
            // right
            selectedButton.setBackground( getResources().getDrawable(R.drawable.descripton_area_answer_right) );
            selectedButton.setTextColor(getResources().getColor(R.color.firstMAIN));
            markWordLearned();
        }
        else {
            // move current card to the last position
            ArrayList<Word> allWords = UserData.instance.getLearnedWordList();
            // The missed word is moved to the end so it comes back later in the same part.
            // Example: in [A,B,C,D] with currentCard 1, a miss on B gives [A,C,D,B], and
            // currentCard becomes 0.
            allWords.add(allWords.remove(currentCard));
            UserData.instance.setLearnedWordList(allWords);
            maxLessons = UserData.instance.getLearnedWordList().size();
            // The decrement offsets the increment in onProgressAnimated. In the example above, the
            // next card is index 1, which is now C, so no word is skipped.
            currentCard--;
            // save to phone
            UserData.saveToFile(this);

            // Crashlytics
            try {
                int trackCurrent = currentCard;
                int trackMaxLessons = maxLessons;
                // The key includes the adjusted card index, so each miss position gets its own
                // entry holding the list size at that moment.
                Crashlytics.setInt("Lesson_1_max_" + trackCurrent, trackMaxLessons);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // wrong
            selectedButton.setBackground( getResources().getDrawable(R.drawable.descripton_area_answer_wrong) );
            selectedButton.setTextColor(getResources().getColor(R.color.redMAIN));

            correctButton.setBackground( getResources().getDrawable(R.drawable.descripton_area_answer_right) );
            correctButton.setTextColor(getResources().getColor(R.color.firstMAIN));

            // vibrate
            try {
                // Vibration is best effort; any exception is printed and grading still goes on.
                Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVib.vibrate(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set continue button
        setContinueButton(true, true);

        // block other buttons
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);

        // set true word button
        correctButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_sound, 0, 0, 0);
        // After grading, the correct button stays enabled as a replay control, while the other two
        // remain disabled.
        String paddedWord = correctButton.getText().toString() + "     ";
        correctButton.setText(paddedWord);
        correctButton.setEnabled(true);
        correctButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playWordSound();
                    }
                }
        );

        // pronounce word
        if (UserData.instance.isAutoSound(this)) {
            playWordSound();
        }

        // The example is shown only after an answer is checked. loadCard hides it again for
        // every new card.
        exampleLayout.setVisibility(View.VISIBLE);
        // The example area is made visible before its loader is updated, so the loader state
        // applies to a view that can be seen.
        showLoading(exampleCloud, exampleLoader, false);

        // scroll down
        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll_chat);
        // The 200 ms delay lets the newly shown example lay out before scrolling, so FOCUS_DOWN
        // reaches its real bottom.
        scroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    /**
     * There are three states. Not clickable gives a grey, disabled Check button. Clickable with
     * next false gives Check wired to checkAnswer. Clickable with next true gives a green Continue
     * button wired to animateLessonProgress, which ends in onProgressAnimated.
     */
    protected void setContinueButton(boolean clickable, boolean next) {
        if (clickable) {
            if (next) {
                continueButton.setText(getResources().getString(R.string.continue_button));
                continueButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_green));

                continueButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                animateLessonProgress();
                            }
                        }
                );
            } else {
                continueButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_check));
                continueButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkAnswer();
                            }
                        }
                );
            }
            continueButton.setTextColor( getResources().getColor(R.color.white) );
            continueButton.setEnabled(true);
        } else {
            // The listener is left in place. Disabling the button is what stops clicks until the
            // next clickable state sets a new listener.
            continueButton.setTextColor( getResources().getColor(R.color.textColorLIGHT) );
            continueButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));
            continueButton.setText(getResources().getString(R.string.check_button));
            continueButton.setEnabled(false);
        }
    }

    /**
     * Called only on a correct answer, before currentCard changes, so the list entry at
     * currentCard is the word just answered.
     */
    protected void markWordLearned() {
        // repeat this word
        scheduleRepetition(currentWord);

        // Sets repeatCalc to 2 and the next repeat date to the present moment, on the entry in the
        // stored list. UserData.saveToFile then writes the change.
        UserData.instance.getLearnedWordList().get(currentCard).setRepeatCalc(2);
        UserData.instance.getLearnedWordList().get(currentCard).setNextRepeatDate(Calendar.getInstance());
        // save to phone
        UserData.saveToFile(this);
    }

    /**
     * is called when animation is finished
     */
    @Override
    protected void onProgressAnimated() {
        // NEXT
        currentCard++;
        // The part ends when no progress bar exists, when the bar is full, or when currentCard has
        // reached maxLessons. Otherwise the next card loads.
        if ((lessonProgressBar == null) || (lessonProgressBar.getProgress() == lessonProgressBar.getMax()) || (currentCard >= maxLessons)) {
            // if the end - notice
            if (animating) {
                // The reward shown on the waiting screen is rewardXp from initMaxLessons.
                // Otherwise the complete dialog is shown.
                showWaitingScreenWithCode(rewardXp);
            } else {
                showCompleteDialog();
            }
        } else {
            // show progress in activity bar
            loadCard();
        }
    }

    @Override
    protected void showCompleteDialog() {
        // The base method sets up completeDialog; this override adds the progress sentence and
        // then shows the dialog itself.
        super.showCompleteDialog();

        FlowLayout flowLayout = (FlowLayout) completeDialog.findViewById(R.id.lesson_complete_comments);

        // The six parts are two strings around each part number plus the closing strings. Example:
        // part 2 of 5 puts " 2 " and " 5 " between the texts.
        TextView[] textViews = new TextView[6];
        int i;
        for (i = 0; i < textViews.length; i++) {
            textViews[i] = new TextView(this);
        }

        textViews[0].setText( getResources().getString(R.string.you_complete_lessons_part) );
        textViews[1].setText(" "+lessonsPart+" ");
        textViews[2].setText( getResources().getString(R.string.of_ui) );
        textViews[3].setText(" "+totalLessonsParts+" ");
        textViews[4].setText( getResources().getString(R.string.of_chastey)+" " );
        textViews[5].setText( getResources().getString(R.string.of_the_lesson) );

        for (i = 0; i < textViews.length; i++) {
            textViews[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textViews[i].setTypeface(Typeface.DEFAULT_BOLD);
            // The FlowLayout wraps the six views onto new lines when the sentence is wider than
            // the dialog.
            textViews[i].setTextSize(16);
            flowLayout.addView(textViews[i]);
        }

        completeDialog.show();
    }

    @Override
    public void showWaitingScreenWithCode(int code) {
        // The base waiting screen is set up first; the reward is then stored, the list is tidied
        // and the next part is started.
        super.showWaitingScreenWithCode(code);

        // The stored value is dailyGoal plus the code, which is rewardXp when called from
        // onProgressAnimated.
        UserData.instance.saveRubinCalc(this, dailyGoal + code);

        // remove double-repeated words
        ArrayList<Word> allWords = UserData.instance.getLearnedWordList();
        // Duplicate removal depends on Word's equals and hashCode. The same list object is cleared
        // and refilled, and the shuffle gives the next part a new random order.
        Set<Word> uniqueWords = new HashSet<Word>(allWords);
        allWords.clear();
        allWords.addAll(uniqueWords);
        Collections.shuffle(allWords);
        UserData.instance.setLearnedWordList(allWords);
        UserData.saveToFile(this);

        // Start next Part of Lessons
        Intent newIntent = new Intent(this, Lesson2Activity.class);
        // This uses the same extras as the end branch in loadCard, so either way of finishing
        // leads to the same next part.
        newIntent.putExtra("lessonsPart", lessonsPart+1);
        newIntent.putExtra("totalLessonsParts", totalLessonsParts);
        startActivity(newIntent);
    }

    @Override
    protected int getTranslateColorRes() {
        // Supplies the color the base class uses for translation text in this lesson.
        return R.color.thirdDARK_DARK;
    }

    /**
     * shows two different random speaker images
     */
    @Override
    protected void randomizeSpeakerImage() {
        ImageView image1 = (ImageView) findViewById(R.id.ic_speaker_1);
        ImageView image2 = (ImageView) findViewById(R.id.ic_speaker_2);
        // There are eight choices; position1 and position2 are redrawn together until they differ.
        // For example, 3 and 3 are drawn again, while 3 and 5 show the fourth and sixth images.
        List<Integer> allImages = new ArrayList<>( Arrays.asList(R.drawable.ic_invite_1,R.drawable.ic_invite_2,  R.drawable.ic_invite_4, R.drawable.ic_invite_5, R.drawable.ic_invite_6, R.drawable.ic_invite_7, R.drawable.ic_invite_8, R.drawable.ic_invite_9) );
        int position1 = (int) (Math.random() * allImages.size());
        int position2 = (int) (Math.random() * allImages.size());
        while (position1 == position2) {
            position1 = (int) (Math.random() * allImages.size());
            position2 = (int) (Math.random() * allImages.size());
        }
        image1.setImageResource(allImages.get(position1));
        image2.setImageResource(allImages.get(position2));
    }

    private void animateViewIn(View view, int duration) {
        // The animation comes from the shared resource, but each call overrides its interpolator
        // and sets the caller's duration, which lets setupAnswerButtons stagger the buttons.
        Animation a = AnimationUtils.loadAnimation(this, R.anim.boolb_anim_01);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setDuration(duration);
        view.startAnimation(a);
    }

}
