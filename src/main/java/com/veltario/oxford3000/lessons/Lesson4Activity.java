/*
 * Runs a review quiz over UserData's review word list, reusing the multiple-choice card screen it
 * inherits. Each card asks for the review word at currentCard, with three buttons: the right word
 * and two other distinct review words. A wrong answer moves the word to the end of the list and
 * saves at once, so it comes back later in the same lesson; a right answer only schedules the
 * word's next repetition. When the part ends, the review list is merged into the word set and
 * emptied, and LessonIntentFactory.buildReviewIntent picks the next screen. UserData.instance is
 * the shared state, reloaded from file for every card.
 */
package com.veltario.oxford3000.lessons;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;

import net.gotev.speech.Speech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Lesson4Activity extends Lesson1Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initMaxLessons() {
        maxLessons = UserData.instance.getReviewWordList().size();
        // Reward is 90% of the review count, rounded up: 10 words give 9 XP, 7 words give
        // ceil(6.3) = 7 XP.
        rewardXp = (int) Math.ceil(UserData.instance.getReviewWordList().size() * 0.9F);
        // with 3 or fewer words to review, go straight to the next lesson
        if (maxLessons <= 3) {
            // The next activity gets lessonsPart + 1, so it counts this part as done.
            Intent intent = new LessonIntentFactory(this)
                    .buildReviewIntent();
            intent.putExtra("lessonsPart", lessonsPart + 1);
            intent.putExtra("totalLessonsParts", totalLessonsParts);
            startActivity(intent);
        }
        // Records the starting card count as a custom Crashlytics key for crash reports.
        Crashlytics.setInt("Lesson_4_max_init", maxLessons);
    }

    @Override
    protected void loadCard() {
        // Reloading picks up the reordered list that checkAnswer saved after a wrong answer.
        UserData.loadFromFile(this);
        // make example cloud invisible
        exampleLayout.setVisibility(View.GONE);

        // Once currentCard reaches the list size, no card is drawn and the part hands over to the
        // review intent.
        if (currentCard < UserData.instance.getReviewWordList().size()) {
            currentWord = UserData.instance.getReviewWordList().get(currentCard);

            // If the word's info cannot be shown, control goes to onProgressAnimated and none of
            // the views below are filled for this card.
            try {
                showWordInfo(currentWord);
            } catch (Exception e) {
                onProgressAnimated();
                return;
            }
        } else {
            Intent intent = new LessonIntentFactory(this).buildReviewIntent();
            intent.putExtra("lessonsPart", lessonsPart + 1);
            intent.putExtra("totalLessonsParts", totalLessonsParts);
            startActivity(intent);
            return;
        }

        partOfSpeechView.setText(wordPartOfSpeech);
        exampleText.setText(wordExample);

        // Set before updateDisplay so that the view draws with the right hide setting.
        boolean isMyLevel = false;
        // Only level "my" hides the translation; any other level shows it.
        if (currentWord.getLevel().equals("my")) {
            isMyLevel = true;
        }
        meaningTranslationView.setHideTranslation(isMyLevel);
        meaningTranslationView.setWord(wordText);
        meaningTranslationView.setTranslation(wordTranslation);
        meaningTranslationView.setMeaning(wordMeaning);
        meaningTranslationView.updateDisplay();

        registerForContextMenu(questionText);
        registerForContextMenu(exampleText);
        setupAnswerButtons(currentWord);

        loadWordSound(currentWord);

        setContinueButton(false, false);
        randomizeSpeakerImage();

        showLoading(this.loadingLayout, this.loadingIndicator, false);
    }

    @Override
    protected void fillAnswerOptions(Button trueAnswerButton, Word currentWord,
                                     Button wrongAnswerButton1, Button wrongAnswerButton2) {

        // Precondition: the review list needs two distinct indices whose words differ from the
        // current word, or this loop never ends. initMaxLessons moves on when there are 3 or fewer
        // words.
        int index1, index2;
        do {
            // Math.random() is in [0, 1), so the cast gives an index from 0 to size - 1; with 5
            // words, 0.83 gives index 4.
            index1 = (int) (Math.random() * UserData.instance.getReviewWordList().size());
            index2 = (int) (Math.random() * UserData.instance.getReviewWordList().size());
        } while (wordText.equals(UserData.instance.getReviewWordList().get(index1).getWord())
                || wordText.equals(UserData.instance.getReviewWordList().get(index2).getWord())
                || index1 == index2);
        Word word1 = UserData.instance.getReviewWordList().get(index1);
        Word word2 = UserData.instance.getReviewWordList().get(index2);

        trueAnswerButton.setText(currentWord.getWord());
        // correctButton is what checkAnswer compares selectedButton against, by reference.
        correctButton = trueAnswerButton;
        wrongAnswerButton1.setText(word1.getWord());
        wrongAnswerButton2.setText(word2.getWord());
    }

    @Override
    protected void checkAnswer() {
        // if answer is right
        if (selectedButton == correctButton) {
            selectedButton.setBackground(getResources()
                    .getDrawable(R.drawable.descripton_area_answer_right));
            selectedButton.setTextColor(getResources()
                    .getColor(R.color.firstMAIN));
            markWordLearned();
        }
        // if answer is wrong, than add word to the end of Review words, for manage again.
        else {
            // Removing at currentCard and appending keeps the size unchanged, so maxLessons keeps
            // its value.
            ArrayList<Word> thisList = UserData.instance.getReviewWordList();
            // remove the current Word from the List
            Word thisWord = thisList.remove(currentCard);
            // add the current Word to the end of the list
            thisList.add(thisWord);
            UserData.instance.setReviewWordList(thisList);
            maxLessons = UserData.instance.getReviewWordList().size();
            // Moves the index back one so that a following +1 lands on the same slot, which now
            // holds the word that slid forward. With [A, B, C, D] and a miss on B at card 1, the
            // list becomes [A, C, D, B], currentCard becomes 0, and card 1 is next shown as C.
            currentCard--;
            // Saved at once so that the reload in loadCard sees the new order.
            UserData.saveToFile(this);
            try {
                // The key includes currentCard, so each miss writes its own key.
                Crashlytics.setInt("Lesson_4_max_" + currentCard, maxLessons);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The chosen button turns red and the right one green, so the user sees both.
            selectedButton.setBackground(getResources()
                    .getDrawable(R.drawable.descripton_area_answer_wrong));
            selectedButton.setTextColor(getResources()
                    .getColor(R.color.redMAIN));

            correctButton.setBackground(getResources()
                    .getDrawable(R.drawable.descripton_area_answer_right));
            correctButton.setTextColor(getResources()
                    .getColor(R.color.firstMAIN));
            // add vibration
            try {
                // Vibration failures are caught and printed, so they never stop the rest of the
                // answer handling.
                Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibr.vibrate(150L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // From here both branches share the same steps: answers are locked and the right button is
        // turned into a replay-sound button.
        setContinueButton(true, true);
        answerButton1.setEnabled(false);
        answerButton2.setEnabled(false);
        answerButton3.setEnabled(false);
        correctButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_sound, 0, 0, 0);
        // The five spaces keep the text clear of the play icon that was just added on the left.
        String text = correctButton.getText().toString() + "     ";
        correctButton.setText(text);
        correctButton.setEnabled(true);
        correctButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Words of level "my" are read by text-to-speech in English, while other words
                // play their loaded sound file.
                if (currentWord.getLevel().equals("my")) {
                    Speech.getInstance()
                            .setLocale(Locale.ENGLISH)
                            .say(wordText);
                } else {
                    playWordSound();
                }
            }
        });

        // With the auto-sound setting on, the word also plays once right away, without a tap.
        boolean autoSound = UserData.instance.isAutoSound(this);
        if (autoSound) {
            playWordSound();
        }

        // make example cloud visible
        exampleLayout.setVisibility(View.VISIBLE);
        showLoading(this.exampleCloud, this.exampleLoader, false);
        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll_chat);
        //scroll to bottom
        scroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }
        }, 200);
    }

    @Override
    protected void markWordLearned() {
        // A right answer only schedules the next repetition. The word stays in the review list
        // until showWaitingScreenWithCode.
        scheduleRepetition(currentWord);
    }

    @Override
    public void showWaitingScreenWithCode(int xp) {
        setWaitingScreenVisible(true);
        // Adds this part's XP to dailyGoal before the lists are changed.
        UserData.instance.saveRubinCalc(this, dailyGoal + xp);
        ArrayList<Word> reviewList = UserData.instance.getReviewWordList();
        // Going through a HashSet removes duplicates by Word equality and drops the list order.
        Set<Word> uniqueWords = new HashSet<>(reviewList);
        reviewList.clear();
        reviewList.addAll(uniqueWords);
        Collections.shuffle(reviewList);
        Set<Word> wordSet = UserData.instance.getWordSet();
        // Every reviewed word, once per word, goes back into the word set.
        wordSet.addAll(reviewList);
        UserData.instance.setWordSet(wordSet);
        ArrayList<Word> list = new ArrayList<>();
        // A fresh empty list replaces the review list, so the buildReviewIntent call below sees
        // zero review words.
        UserData.instance.setReviewWordList(list);
        UserData.saveToFile(this);
        // The target depends on the UserData state just saved; with the review list now empty,
        // Lesson5 is chosen when there is more than one repeat word and limit is above zero.
        Intent intent = new LessonIntentFactory(this)
                .buildReviewIntent();
        intent.putExtra("lessonsPart", lessonsPart + 1);
        intent.putExtra("totalLessonsParts", totalLessonsParts);
        startActivity(intent);
    }
}
