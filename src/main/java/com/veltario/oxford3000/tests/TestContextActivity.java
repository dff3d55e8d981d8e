package com.veltario.oxford3000.tests;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.progress.UserData;

import java.util.ArrayList;
import java.util.Arrays;

import me.grantland.widget.AutofitHelper;

/**
 * Fill-in-the-blank variant of the meaning test. The current word's example sentence is shown with
 * that word blanked, and the user picks it from four options.
 */
public class TestContextActivity extends TestMeaningActivity {
    private ArrayList<String> sentenceWords;
    private String currentSentence;
    private int blankWordIndex;
    private int blankStart, blankEnd;
    private String targetWord;
    private boolean wordFound;
    private boolean targetCapitalized;
    private TextView userAnswerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_test_context);
        sentenceWords = new ArrayList<>();
    }

    @Override
    protected void findViews() {
        tipButton = findViewById(R.id.tip_button);
        questionText = findViewById(R.id.question);
        userAnswerView = findViewById(R.id.user_answer);
        answerButtonsArea = findViewById(R.id.answer_buttons_area);
        rightAnswerText = findViewById(R.id.right_answer);
        yourAnswerText = findViewById(R.id.your_answer);
        // RESULTS: overall attempt results
        currentScoreText = findViewById(R.id.currentScore);
        thisScoreText = findViewById(R.id.thisScore);
        thisScoreWidget = findViewById(R.id.thisScoreWidget);
        greatText = findViewById(R.id.great_text);
        greatArea = findViewById(R.id.great_area);
        conditionText = findViewById(R.id.condition);
        // BUTTONS: button options
        continueButton = findViewById(R.id.test_continue_button);
        answerButton1 = findViewById(R.id.answer_1);
        answerButton2 = findViewById(R.id.answer_2);
        answerButton3 = findViewById(R.id.answer_3);
        answerButton4 = findViewById(R.id.answer_4);
    }

    @Override
    protected void nextQuestion() {
        blankStart = 0;
        blankEnd = 0;
        targetCapitalized = false;
        answerButtonsArea.setVisibility(View.VISIBLE);
        userAnswerView.setVisibility(View.INVISIBLE);
        rightAnswerText.setVisibility(View.INVISIBLE);
        soundButton.setVisibility(View.INVISIBLE);
        // TEST: change test condition
        conditionText.setText(getResources().getString(R.string.complete_sentence_above));
        // show check button instead
        setCheckButton(false, true);

        // set current word according to the test data
        currentWord = words.get(questionIndex);
        // repeat until the target word is found in the sentence
        wordFound = false;
        // wordFound is set only as a side effect of findTargetWord, so it has to be cleared before
        // this loop, as it is just above. Each pass redraws one of the word's sentences, at most
        // 100 times, as none may hold the word as written (an irregular form such as "went").
        int attempts = 0;
        do {
            sentenceWords.clear();
            currentSentence = currentWord.getRandomExample();
            sentenceWords = findTargetWord(currentSentence);
        } while (!wordFound && ++attempts < 100);
        // then the word is asked with its meaning after the blank
        if (!wordFound)
            sentenceWords = findTargetWord(currentSentence = currentWord.getWord() + " - " + currentWord.getMeaning());
        // QUESTION: sentence with the word under test
        // set a sentence with a missing word
        String sentence = buildSentence(sentenceWords, " __________ ");
        // buildSentence blanks the token at blankWordIndex, so it must run after findTargetWord
        // has set that index for this question.
        showQuestion(sentence);

        // show the question number
        int questionNumber = questionIndex + 1;
        setQuestionNumber(questionNumber);

        // pick three distinct wrong options
        boolean allOptionsDiffer;
        String option1, option2, option3;
        // Options are redrawn until the three wrong words differ from each other and from the
        // current word, whatever case or form targetWord takes in the sentence. This ends only if
        // the test holds at least four distinct words. Indices run
        // over the size of testData's id list but index into words, so words needs at least that
        // many entries.
        do {
            // randomly pick buttons from the collection of words available in the test
            ArrayList<Integer> ids = testData.getQuestionIds();
            int option1Index = (int) (Math.random() * ids.size());
            int option2Index = (int) (Math.random() * ids.size());
            int option3Index = (int) (Math.random() * ids.size());

            // choose options
            option1 = words.get(option1Index).getWord();
            option2 = words.get(option2Index).getWord();
            option3 = words.get(option3Index).getWord();

            allOptionsDiffer = !option1.equals(option2) && !option1.equals(option3) && !option2.equals(option3);
            allOptionsDiffer = allOptionsDiffer && !currentWord.getWord().equals(option1) && !currentWord.getWord().equals(option2) && !currentWord.getWord().equals(option3);
        } while (!allOptionsDiffer);

        // assign randomly picked options to the buttons
        showOptions(targetWord, option1, option2, option3);

        // ANSWERS,RESULTS: add the correct answer to arraylist with answers
        rightAnswers.add(targetWord);
        // show the correct answer if the user answers incorrectly
        highlightAnswer(rightAnswerText, targetWord, true);
        // The full sentence with the correct word is drawn into rightAnswerText now, while it is
        // still invisible, and is only shown after answering.
        loadWordSound();

        // let timer go
        timerRunning = true;
        startTimer();
        slideInAnswers();
    }

    // return the modified arraylist of words
    private ArrayList<String> findTargetWord(String sentence) {
        // separate a sentence to words and display a sentence with a missing word
        ArrayList<String> words = new ArrayList<>(Arrays.asList(sentence.split(" ")));
        String targetWord = this.currentWord.getWord();
        // running character offset of the current word in the sentence
        int tokenStart = 0;
        // start look for a missing word in the sequence
        for (int i = 0; i < words.size(); i++) {
            // look for the target word
            String word = words.get(i);
            // The match is a case-insensitive substring, so a longer token containing the word
            // also matches. The first matching token decides targetWord, targetCapitalized,
            // blankWordIndex and the offsets, and the search ends there, so a later token that
            // merely contains a short word is not blanked instead.
            if (word.toLowerCase().contains(targetWord.toLowerCase())) {
                // remove punctuation signs if the last character of the target word is not a letter
                boolean lastTargetWordCharacterIsLetter = Character.isLetter(word.charAt(words.get(i).length() - 1));
                // Only one trailing non-letter is split off. "sat." becomes "sat" and ".", but
                // "sat!)" keeps "sat!" as the target.
                if (!lastTargetWordCharacterIsLetter) {
                    // add the character to the separate sequence and remove it from the words
                    words.add(i + 1, "" + words.get(i).charAt(words.get(i).length() - 1));
                    // The punctuation goes in at i + 1 as its own token. The offsets below then
                    // use the shortened word, matching the one-space join in buildSentence.
                    words.set(i, words.get(i).substring(0, words.get(i).length() - 1));
                }
                // share the final word as a target to check user's choice with
                this.targetWord = words.get(i);
                // check whether the word is capitalized
                if (Character.isUpperCase(this.targetWord.codePointAt(0)))
                    targetCapitalized = true;
                // target word position in the sequence, index in the list
                blankWordIndex = i;
                // indicate that the word has been found
                wordFound = true;
                // initialize and determine the beginning and end of the missing word in a line
                blankStart = tokenStart;
                // With tokens "The", "cat", "sat", ".", the offsets run 0, 4, 8, 12. For "sat"
                // that gives blankStart 8 and blankEnd 11.
                blankEnd = blankStart + this.targetWord.length();
                break;
            }
            // Adds the token length plus one separating space, because the sentence is rebuilt
            // with exactly one space after each token.
            tokenStart += words.get(i).length() + 1;
        }
        return words;
    }

    /**
     * Joins tokens with one space each, including a trailing one, and puts the replacement at
     * blankWordIndex. Tokens before the blank are unchanged, so blankStart stays valid whatever
     * text fills the blank.
     */
    private String buildSentence(ArrayList<String> words, String replaceBlankWordWith) {
        String sentenceMod = "";
        for (int i = 0; i < words.size(); i++) {
            if (i == blankWordIndex)
                sentenceMod += replaceBlankWordWith + " ";
            else
                sentenceMod += words.get(i) + " ";
        }
        return sentenceMod;
    }

    @Override
    protected void showOptions(String answer1, String answer2, String answer3, String answer4) {
        // When the blanked word is capitalized, all four options get a capital, so casing alone
        // does not single out the right one. An empty option string would throw on charAt(0).
        if (targetCapitalized) {
            answer1 = Character.toUpperCase(answer1.charAt(0)) + answer1.substring(1);
            answer2 = Character.toUpperCase(answer2.charAt(0)) + answer2.substring(1);
            answer3 = Character.toUpperCase(answer3.charAt(0)) + answer3.substring(1);
            answer4 = Character.toUpperCase(answer4.charAt(0)) + answer4.substring(1);
        }
        super.showOptions(answer1, answer2, answer3, answer4);
    }

    @Override
    protected void showAnswerResult(String answer, boolean leaveUserAnswer) {
        // make buttons with answers invisible
        answerButtonsArea.setVisibility(View.INVISIBLE);

        // hide the question and show the correct answer
        TextView questionText = (TextView) findViewById(R.id.question);
        questionText.setVisibility(View.GONE);
        // draw user answer
        TextView userAnswer = (TextView) findViewById(R.id.user_answer);
        TextView rightAnswer = (TextView) findViewById(R.id.right_answer);
        rightAnswer.setVisibility(View.VISIBLE);
        // mistake
        if (!answer.equals(rightAnswers.get(rightAnswers.size() - 1))) {
            highlightAnswer(userAnswer, answer, false);
            userAnswer.setVisibility(View.VISIBLE);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(150L);
            userAnswer.setTextSize(20.0F);
            AutofitHelper.create(userAnswer).setMaxTextSize(20.0F);
            streak = 0;
            mistakeCount++;
        }
        // success
        else {
            userAnswer.setVisibility(View.GONE);
            playSound(successSoundId);

            // Points are rounded to tens. For example, a product of 37 gives 3.7, which rounds to
            // 4, for +40.
            int thisScore = (int) Math.round((double) (getDifficultyMultiplier(this.currentWord) * timeLeft * answerCount / 10.0F)) * 10;

            score += thisScore;
            currentScoreText.setText(String.valueOf(score));
            String scoreString = "+" + thisScore;
            thisScoreText.setText(scoreString);
            // show this test score
            AutofitHelper.create(currentScoreText).setMaxTextSize(16.0F);
            AutofitHelper.create(thisScoreText).setMaxTextSize(16.0F);
            animateScore();

            correctCount++;
            streak++;
            showMilestone();
        }

        if (!leaveUserAnswer)
            userAnswer.setVisibility(View.GONE);

        rightAnswer.setTextSize(20.0F);
        AutofitHelper.create(rightAnswer).setMaxTextSize(20.0F);

        // allow copying the correct sentence by long press
        registerForContextMenu(rightAnswer);

        // show the sound button
        soundButton.setVisibility(View.VISIBLE);
        // The listener is replaced on every answer, so it always plays the current word.
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playWordSound();
            }
        });

        if (UserData.instance.isAutoSound(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playWordSound();
                }
            }, 300L);
        }

        // move on to the next question
        questionIndex++;

        // show check button instead of the answers
        setCheckButton(true, false);
    }

    /**
     * Size and strikethrough cover userAnswer's length from blankStart. The correct-answer colour
     * uses blankEnd, which is the same range when userAnswer is targetWord.
     */
    private void highlightAnswer(TextView textView, String userAnswer, boolean isRight) {
        String sentenceWithUserAnswer = buildSentence(sentenceWords, userAnswer);
        SpannableString spannableString = new SpannableString(sentenceWithUserAnswer);
        spannableString.setSpan(new RelativeSizeSpan(1.1f), blankStart, blankStart + userAnswer.length(), 0);
        // read theme color
        if (isRight) {
            int color = getResources().getColor(R.color.firstMAIN);
            spannableString.setSpan(new ForegroundColorSpan(color), blankStart, blankEnd, 0);
        }
        // show mistake
        else {
            int color = getResources().getColor(R.color.redMAIN);
            spannableString.setSpan(new ForegroundColorSpan(color), blankStart, blankStart + userAnswer.length(), 0);
            // strikethrough word
            spannableString.setSpan(new StrikethroughSpan(), blankStart, blankStart + userAnswer.length(), 0);
        }
        textView.setText(spannableString);
    }

    // Context menu: copy text by long press
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only rightAnswer is registered for this menu, so the cast holds. Any other view
        // registered later must also be a TextView.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50L);
        TextView textView = (TextView) v;
        // copy the text of the pressed view to the clipboard
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // No menu items are added. The long press itself copies the text.
        clipboard.setText(textView.getText());
        // notification message - text is copied
        Toast.makeText(TestContextActivity.this, getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Intent createTestIntent() {
        return new Intent(TestContextActivity.this, TestContextActivity.class);
    }

}
