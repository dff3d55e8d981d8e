/*
 * Runs a repeat lesson over UserData's repeat word list, using the typed-answer card screen it
 * inherits from Lesson2Activity. initMaxLessons sizes the lesson from the repeat list. loadCard
 * resets the answer state and shows the word at currentCard. onClickContinue schedules the word's
 * next repetition, adds it to the word set, saves, and animates progress. At the end
 * showWaitingScreenWithCode credits XP, empties the repeat list, saves, and goes where
 * LessonIntentFactory.buildHomeIntent points.
 */
package com.veltario.oxford3000.lessons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;

import net.gotev.speech.Speech;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class Lesson5Activity extends Lesson2Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initMaxLessons() {
        maxLessons = UserData.instance.getRepeatWordList().size();
        // Reward is 1.7 XP per repeat word, rounded up: 3 words give ceil(5.1) = 6.
        rewardXp = (int) Math.ceil(UserData.instance.getRepeatWordList().size() * 1.7F);

        // if there are no words to repeat, move on
        if (maxLessons < 1) {
            Intent intent = new LessonIntentFactory(this).buildHomeIntent();
            intent.putExtra("lessonsPart", lessonsPart + 1);
            intent.putExtra("totalLessonsParts", totalLessonsParts);
            startActivity(intent);
        }
        Crashlytics.setInt("Lesson_5_max_init", maxLessons);
    }

    @Override
    protected void setupAds() {
        // An interstitial loads only when the session limit lies strictly between the quiz and
        // review limits: with quiz 2, session 3 and review 5 it loads, while with session 5 it
        // does not.
        if (AdConfig.instance.getSessionLimit() > AdConfig.instance.getQuizLimit()
                && AdConfig.instance.getSessionLimit() < AdConfig.instance.getReviewLimit()) {
            interstitialAd.setAdUnitId(AdConfig.getAdUnitIdThree());
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void loadCard() {

        // Reloaded on every card so the lists match what the last onClickContinue saved.
        UserData.loadFromFile(this);

        // Answer state is reset for each card, and the field is a fresh EditText before
        // updateSizeButtons runs.
        answer = "";
        answered = false;
        answerIndex = 0;
        answerField = new EditText(this);

        updateSizeButtons();

        // There is no bounds check here, so currentCard must be a valid index into the repeat
        // list.
        currentWord = UserData.instance.getRepeatWordList().get(currentCard);
        // showing the Word info
        try {
            showWordInfo(currentWord);
        } catch (Exception e) {
            onProgressAnimated();
            return;
        }


        // A new token list is set for each card before prepareTokens runs for the current word.
        wordTokens = new ArrayList<>();

        prepareTokens(currentWord);

        if (currentWord.getId() == 1234) {
            Speech.getInstance()
                    .setLocale(Locale.ENGLISH);
        }
        partOfSpeechView.setText(wordPartOfSpeech);

        registerForContextMenu(questionView);

        boolean isMyLevel = false;
        // Only level "my" hides the translation.
        if (currentWord.getLevel().equals("my")) {
            isMyLevel = true;
        }
        meaningTranslationView.setHideTranslation(isMyLevel);
        meaningTranslationView.setWord(wordText);
        meaningTranslationView.setTranslation(wordTranslation);
        meaningTranslationView.setMeaning(wordMeaning);
        meaningTranslationView.updateDisplay();

        buildAnswerArea();
        loadWordSound(currentWord);
        updateContinueButton(false, false);
        playSoundIcon.setVisibility(View.GONE);

        randomizeSpeakerImage();
        showLoading(loadingLayout, loadingIndicator, true);
    }

    @Override
    protected String getCompleteText() {
        // randomInt is 0 to 99, which gives shares of 25%, 25%, 20%, 20% and 10% to the five
        // messages; for example, 62 falls in the third band and shows great_ui.
        int randomInt = (int) (Math.random() * 100);
        if (!lastPart) {
            if (randomInt < 25) {
                return getResources().getString(R.string.good_job);
            } else if (randomInt < 50) {
                return getResources().getString(R.string.well_done);
            } else if (randomInt < 70) {
                return getResources().getString(R.string.great_ui);
            } else if (randomInt < 90) {
                return getResources().getString(R.string.perfect_ui);
            } else {
                return getResources().getString(R.string.excellent_ui);
            }
        } else {
            // The last part uses the inherited message.
            return super.getCompleteText();
        }
    }


    @Override
    protected void onClickContinue() {
        // The word's next repetition is scheduled before it is added to the word set and saved.
        scheduleRepetition(currentWord);

        Set<Word> set = UserData.instance.getWordSet();
        try {
            // Failing to read the entry at currentCard is caught and printed, so the save and the
            // progress animation still run.
            set.add(UserData.instance.getRepeatWordList().get(currentCard));
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserData.instance.setWordSet(set);
        UserData.saveToFile(this);
        animateLessonProgress();
    }

    @Override
    protected void showWaitingScreenWithCode(int xp) {
        setWaitingScreenVisible(true);
        UserData.instance.saveRubinCalc(this, dailyGoal + xp);
        // The repeat list is emptied before buildHomeIntent, so that method's first test compares
        // a size of 0 with limit.
        ArrayList<Word> nlist = new ArrayList<>();
        UserData.instance.setRepeatWordList(nlist);
        UserData.saveToFile(this);
        Intent intent = new LessonIntentFactory(this)
                .buildHomeIntent();
        intent.putExtra("lessonsPart", lessonsPart + 1);
        intent.putExtra("totalLessonsParts", totalLessonsParts);
        startActivity(intent);
    }
}
