/*
 * Runs the first lesson stage, showing one word card at a time from the shared UserData word list
 * and letting the user either skip the word or learn it. Each tap disables the buttons, stores the
 * result, and starts a progress-bar animation. When that animation ends, onProgressAnimated
 * advances wordIndex and either loads the next card with loadCard or opens the completion dialog,
 * which leads to Lesson1Activity or MainActivity, sometimes after an interstitial ad. Words not
 * marked as learning are passed over with an animation only, so each one still moves the index
 * forward. On first use, a ShowcaseView guide is stepped through by onClick, and each step it
 * shows is saved as completed in GuideStep.
 */
package com.veltario.oxford3000.lessons;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.ProgressAnimation;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.AnalyticsReporter;
import com.veltario.oxford3000.ads.AnalyticsTask;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class Lesson0Activity extends BaseLessonActivity implements View.OnClickListener{
    private ShowcaseView appGuide;
    /**
     * Index of the guide step that the next guide click handles. It is 0 by default, and
     * showTutorial sets it to 1 because that method already shows the first step itself.
     */
    private int guideStep;


    Button skipButton;
    Button learnButton;

    private FirebaseAnalytics analytics;

    //views
    private TextView languageLevelText;
    private TextView partOfSpeechText;
    private TextView wordView;
    private TextView meaningText;
    private TextView exampleText;
    private TextView transcriptionText;

    /**
     * Words learned in this lesson run. It starts empty, and onClickContinue appends each learned
     * word before storing the list back in UserData.
     */
    private ArrayList<Word> words;
    /**
     * Learned words kept as a set, so adding a word that is already present leaves it unchanged.
     */
    private Set<Word> learnedWords;

    /**
     * Created while the activity is constructed on the main thread, so delayed runnables posted
     * here run on the UI thread and can touch views.
     */
    private Handler progressHandler = new Handler();
    /**
     * Number of cards in this lesson. It starts at UserData's day count, so UserData.instance must
     * already be available when the activity is constructed. onCreate may lower it and onClickSkip
     * may raise it.
     */
    int lessonWordCount = UserData.instance.getKDays();
    /**
     * Position in UserData's word list of the card currently shown. It only grows, in
     * onProgressAnimated.
     */
    private int wordIndex = 0;



    /**
     * True when the current word's level is "my"; loadCard uses it to hide the translation page.
     */
    private boolean isMyLanguage = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson0);


        analytics = FirebaseAnalytics.getInstance(this);


        skipButton = (Button) findViewById(R.id.skip_button);
        learnButton = (Button) findViewById(R.id.learn_button);



        //init views
        languageLevelText = (TextView) findViewById(R.id.language_level);
        partOfSpeechText = (TextView) findViewById(R.id.part_of_speech);
        wordView = (TextView) findViewById(R.id.word);
        meaningText = (TextView) findViewById(R.id.meaning);
        exampleText = (TextView) findViewById(R.id.example);
        transcriptionText = (TextView) findViewById(R.id.transcription);


        //init meaning layout
        contentLayout = (LinearLayout) findViewById(R.id.meaning_layout);
        meaningTranslationView.setContainer(contentLayout);
        meaningTranslationView.setTargetView(meaningText);


        //check translation mode
        meaningTranslationView.setShowingTranslation(UserData.instance.isTranslateEnabled(this));
        meaningTranslationView.initViews();


        words = UserData.instance.getLearnedWordList();
        // The list is emptied so that this run collects only the words learned in it.
        words.clear();
        learnedWords = UserData.instance.getWordSet();


        //fewer words available than the lesson size
        if(UserData.instance.getWordList().size()<UserData.instance.getKDays()){
            // For example, with a day count of 10 and only 7 words in the list, the lesson shows 7
            // cards, so the progress maximum and the end check never point past the list.
            lessonWordCount = UserData.instance.getWordList().size();
        }

        //set loaders
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        loadingLayout = (LinearLayout) findViewById(R.id.example_cloud);


        //show progress number
        showLessonNumber(lessonsPart, totalLessonsParts);

        //show current word
        loadCard();

        //app guide
        showTutorial();
    }


    @Override
    protected void setupAds(){
        // For example, a session limit of 3 and a word limit of 5 set up ads; equal limits set up
        // none.
        if(AdConfig.instance.getSessionLimit()<AdConfig.instance.getWordLimit()){
            super.setupAds();
        }
    }



    @Override
    protected void loadCard(){
        if(UserData.instance.getWordList().size()>1) {
                //skip inactive words
                if (UserData.instance.getWordList().get(wordIndex).isLearning()) {
                    currentWord = UserData.instance.getWordList().get(wordIndex);
                } else {
                    // No card is shown here. The animation ends in onProgressAnimated, which
                    // increments wordIndex and calls loadCard again, so a run of inactive words is
                    // passed over one animation at a time.
                    animateLessonProgress();
                    return;
                }
        } else {
            // A list with one word or none sends the user back to the main screen.
            Intent intent = new Intent(Lesson0Activity.this, MainActivity.class);
            startActivity(intent);
        }



        //show on display
        try {
            // If showing the word throws, the user gets an error toast and is sent to
            // MainActivity.
            showWordInfo(currentWord);
        } catch (Exception e){
            //show error
            Toast.makeText(context, "" + getResources().getString(R.string.reserve_05), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Lesson0Activity.this, MainActivity.class);
            startActivity(intent);
        }


        //context menus
        this.registerForContextMenu(wordView);
        this.registerForContextMenu(meaningText);
        this.registerForContextMenu(exampleText);


        //check language
        try{
            // If the level comparison throws, for example on a null level, isMyLanguage keeps the
            // value from the previous card.
            isMyLanguage = currentWord.getLevel().equals("my");
        } catch (Exception e){
            e.printStackTrace();
        }

        /*set data*/
        try{
            languageLevelText.setText(levelLabel);
            partOfSpeechText.setText(wordPartOfSpeech);
        } catch (Exception e){
            e.printStackTrace();
            // If either label cannot be set, both labels are hidden instead of showing stale text.
            languageLevelText.setVisibility(View.INVISIBLE);
            partOfSpeechText.setVisibility(View.INVISIBLE);
        }

        wordView.setText(this.wordText);

        //set word text size
        if (this.wordText==null){
            // Size by length: "characteristically" has 18 characters, so it gets 24;
            // "international" has 13, so it gets 36; a null word also gets 24.
            wordView.setTextSize(24);
        } else if(this.wordText.length() > 16){
            wordView.setTextSize(24);
        } else {
            wordView.setTextSize(36);
        }


        //transcription
        String phonetic = "";
        try {
            // Failures are only printed, which leaves phonetic empty and falls through to the
            // no-transcription branch.
            phonetic = currentWord.getTranscription(context, currentWord.getId(), currentWord.getLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The text is always overwritten, so the previous card's transcription never stays visible
        // under a new word.
        if ((phonetic!=null) && (!phonetic.equals(""))){
            transcriptionText.setText(phonetic);
        } else {
            //no transcription
            transcriptionText.setText(" ");
        }



        //set pages
        meaningTranslationView.setHideTranslation(isMyLanguage);
        meaningTranslationView.setWord(wordText);
        meaningTranslationView.setTranslation(wordTranslation);
        meaningTranslationView.setMeaning(wordMeaning);
        meaningTranslationView.updateDisplay();



        exampleText.setText(this.wordExample);

        randomizeSpeakerImage();

        //loading
        showLoading(loadingLayout, loadingIndicator, true);

        //enable buttons
        setButtonsEnabled(true);



        //sound
        try {
            // A failure to load the sound is only printed; the speaker button is still enabled
            // afterwards.
            loadWordSound(currentWord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //enable speaker
        setPlaySoundEnabled(true);
    }


    /*helpers*/
    @Override
    protected void loadWordSound(Word word) {
        // The base class loads the sound first. The listener then replaces any load-complete
        // listener on soundPool, because a SoundPool holds only one.
        super.loadWordSound(word);

        // Playback starts automatically only when auto-sound is on; otherwise the user plays it
        // with onClickPlaySound.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                //play sound
                if (UserData.instance.isAutoSound(Lesson0Activity.this)) {
                    playWordSound();
                }
            }
        });
    }

    /**
     * Builds the guide only when the word step or the meaning step is still incomplete, and always
     * opens it on the part-of-speech label with the word step's texts. It then marks that step
     * completed and saves it, and sets guideStep to 1 so that the first click continues with the
     * meaning step.
     */
    private void showTutorial(){

        if (!(
                GuideStep.steps.get("Lesson0_word").getCompleted() &&
                        GuideStep.steps.get("Lesson0_meaning").getCompleted()
        )) {
            guideStep = 1;
            //set title
            TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setTextSize(getResources().getDimension(R.dimen.textSize_word_flashcard));
            titlePaint.setFakeBoldText(true);
            titlePaint.setStrikeThruText(false);
            titlePaint.setColor(getResources().getColor(R.color.white));

            //set text
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(getResources().getDimension(R.dimen.textSize_meaning));
            textPaint.setStrikeThruText(false);
            textPaint.setColor(getResources().getColor(R.color.backgroundDark));

            //init button
            Button nextButton = (Button) getLayoutInflater().inflate(R.layout.button_app_guide, null);
            nextButton.setText(getResources().getString(R.string.next_button));

            appGuide = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setStyle(R.style.AppGuideTheme)
                    .setContentTitlePaint(titlePaint)
                    .setContentTextPaint(textPaint)
                    .replaceEndButton(nextButton)
                    .setOnClickListener(this)
                    .build();


            ViewTarget target = new ViewTarget(R.id.part_of_speech, this);
            appGuide.setShowcase(target, true);
            appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_word").getTitleRes()));
            appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_word").getMessageRes()));
            appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
            appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
            appGuide.forceTextPosition(3);


            // Saved right away, so leaving the lesson does not show this step again.
            GuideStep.steps.get("Lesson0_word").setCompleted(true);
            GuideStep.saveSteps(this);
        }
    }



    /*overrides*/
    @Override
    public void onClick(View v) {
        // The cases fall through on purpose. A step that is already completed increments guideStep
        // and drops into the next case, and the first incomplete step is shown, saved and ends the
        // switch with break.
        switch (guideStep){
            case 0:
                if (GuideStep.steps.get("Lesson0_word").getCompleted()) {
                    // The increment keeps guideStep equal to the case being fallen into, so the
                    // increment after the switch points at the step after the one shown.
                    guideStep++;
                } else {
                    ViewTarget target = new ViewTarget(R.id.part_of_speech, this);
                    appGuide.setShowcase(target, true);
                    appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_word").getTitleRes()));
                    appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_word").getMessageRes()));
                    appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.forceTextPosition(3);
                    appGuide.show();
                    GuideStep.steps.get("Lesson0_word").setCompleted(true);
                    GuideStep.saveSteps(this);
                    break;
                }
            case 1:
                if (GuideStep.steps.get("Lesson0_meaning").getCompleted()) {
                    guideStep++;
                } else {
                    ViewTarget target = new ViewTarget(R.id.meaning, this);
                    appGuide.setShowcase(target, true);
                    appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_meaning").getTitleRes()));
                    appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_meaning").getMessageRes()));
                    appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.forceTextPosition(3);
                    appGuide.show();
                    GuideStep.steps.get("Lesson0_meaning").setCompleted(true);
                    GuideStep.saveSteps(this);
                    break;
                }
            case 2:
                if (GuideStep.steps.get("Lesson0_example").getCompleted()) {
                    guideStep++;
                } else {
                    ViewTarget target = new ViewTarget(R.id.example_example, this);
                    appGuide.setShowcase(target, true);
                    appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_example").getTitleRes()));
                    appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_example").getMessageRes()));
                    appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.forceTextPosition(1);
                    appGuide.show();
                    GuideStep.steps.get("Lesson0_example").setCompleted(true);
                    GuideStep.saveSteps(this);
                    break;
                }
            case 3:
                if (GuideStep.steps.get("Lesson0_long_press").getCompleted()) {
                    guideStep++;
                } else {
                    ViewTarget target = new ViewTarget(R.id.example_cloud, this);
                    appGuide.setShowcase(target, true);
                    appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_long_press").getTitleRes()));
                    appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_long_press").getMessageRes()));
                    appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_OPPOSITE);
                    appGuide.forceTextPosition(1);
                    appGuide.show();
                    GuideStep.steps.get("Lesson0_long_press").setCompleted(true);
                    GuideStep.saveSteps(this);
                    break;
                }
            case 4:
                if (GuideStep.steps.get("Lesson0_switch").getCompleted()) {
                    guideStep++;
                } else {
                    ViewTarget target = new ViewTarget(R.id.skip_button, this);
                    appGuide.setShowcase(target, true);
                    appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_switch").getTitleRes()));
                    appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_switch").getMessageRes()));
                    appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
                    appGuide.forceTextPosition(1);
                    appGuide.show();
                    GuideStep.steps.get("Lesson0_switch").setCompleted(true);
                    GuideStep.saveSteps(this);
                    break;
                }
            case 5:
                if (GuideStep.steps.get("Lesson0_continue").getCompleted()) {
                    guideStep++;
                } else {
                    ViewTarget target = new ViewTarget(R.id.learn_button, this);
                    appGuide.setShowcase(target, true);
                    appGuide.setContentTitle(getResources().getString(GuideStep.steps.get("Lesson0_continue").getTitleRes()));
                    appGuide.setContentText(getResources().getString(GuideStep.steps.get("Lesson0_continue").getMessageRes()));
                    appGuide.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    appGuide.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER);
                    appGuide.forceTextPosition(1);
                    // The last step changes the button label and moves the button to the
                    // bottom-left corner.
                    appGuide.setButtonText(getResources().getString(R.string.got_it));
                    RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    appGuide.setButtonPosition(buttonLayoutParams);
                    appGuide.show();
                    GuideStep.steps.get("Lesson0_continue").setCompleted(true);
                    GuideStep.saveSteps(this);
                    break;
                }
            // Reached only after every earlier step is completed or passed over. It calls
            // appGuide.hide() and then falls into default.
            case 6:
                appGuide.hide();
            default:
                break;
        }

        // For example, after the meaning step is shown from guideStep 1, this makes it 2, so the
        // next click handles the example step. Once the guide is hidden, later clicks only reach
        // default.
        guideStep++;
    }




    //overrides
    public void onClickSkip(View view) {
        //set buttons disabled
        setButtonsEnabled(false);

        String dbName;
        // Words in the "my" language keep their progress in a separate database with a "_my" suffix.
        if (currentWord.getLevel().equals("my")){
            dbName = WordDatabaseHelper.progressDbName("_my");
        } else {
            dbName = WordDatabaseHelper.progressDbName("");
        }
        /*save progress*/
        Word word1;
        // The word is taken from the shared list at wordIndex, the same position loadCard used for
        // currentWord.
        word1 = UserData.instance.getWordList().get(wordIndex);
        // Marks the word inactive in the shared word list so a later loadCard passes over it.
        word1.setLearning(false);
        // The table name is built from the level: a "my" word writes to "table_words_progress_my".
        currentWord.writeIsLearning(this , currentWord.getId(),
                false, dbName, 1, "table_words_progress_"+currentWord.getLevel());
        // A skip extends a full-length lesson by one card, so the skipped word does not count
        // toward it. For example, with a day count of 5, a skip at index 0 raises the count to 6,
        // and indices 1 to 5 still give five cards. A lesson already shortened to the list size is
        // not extended.
        if(lessonWordCount>=UserData.instance.getKDays()){
            lessonWordCount++;
        }


        //firebase log
        Bundle bundle = new Bundle();
        bundle.putString("word", currentWord.getWord());

        analytics.logEvent("skip_word", bundle);

        // Unlike onClickContinue, the progress animation starts after a 500 ms delay.
        postUpdateProgress(500);
    }
    /**
     * A disabled button takes no clicks. Keeping both disabled until loadCard runs again stops a
     * second tap from handling the same word twice.
     */
    private void setButtonsEnabled(boolean value){
        skipButton.setEnabled(value);
        learnButton.setEnabled(value);

        if(value){
            skipButton.setBackground(getResources().getDrawable(R.drawable.button_admob_yellow));
            learnButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_green));

            skipButton.setTextColor(getResources().getColor(R.color.white));
            learnButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            skipButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));
            learnButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));

            skipButton.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            learnButton.setTextColor(getResources().getColor(R.color.textColorLIGHT));
        }
    }



    @Override
    protected void animateLessonProgress(){
        RoundCornerProgressBar progress = (RoundCornerProgressBar)findViewById(R.id.lesson_progress);
        // The bar counts 100 units per card. With 5 cards at index 2, it animates from 200 to 300
        // out of 500. A skip that raises lessonWordCount also raises the maximum.
        int maxValue = 100 * (lessonWordCount);
        int fromValue = 100 * wordIndex;
        int toValue = 100 * (wordIndex+1);
        progress.setMax(maxValue);
        ProgressAnimation anim = new ProgressAnimation(progress, fromValue, toValue);
        anim.setDuration(400);
        progress.startAnimation(anim);
        // When the animation ends, onProgressAnimated runs. That callback is the only path from
        // the animation to the next card or the dialog.
        anim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onProgressAnimated();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setPlaySoundEnabled(boolean enabled){
        ImageButton playSoundButton = (ImageButton) findViewById(R.id.play_sound_button);
        if(enabled){
            playSoundButton.setEnabled(true);
        } else {
            playSoundButton.setEnabled(false);
        }
    }



    //animate progress after a delay
    private void postUpdateProgress(int delay){
        // The runnable runs on the main thread after delay milliseconds and starts the progress
        // animation.
        progressHandler.postDelayed(new Runnable() {
            public void run() {
                //update progress
                animateLessonProgress();
            }
        }, delay);
    }

    @Override
    protected void onProgressAnimated(){

        // Runs once per finished animation, whether the card was learned, skipped or passed over
        // as inactive.
        wordIndex++;

        //next word or finish
        if ((wordIndex < lessonWordCount ) && (wordIndex < UserData.instance.getWordList().size())) {
            loadCard();
        } else {
            showCompleteDialog();
        }

    }

    @Override
    protected void showWaitingScreen(){
        super.showWaitingScreen();

        // Pending analytics loading is cancelled before the activity leaves.
        AnalyticsReporter.getInstance(this).cancelLoad();
        AnalyticsReporter.getInstance(this);

        Intent intent;
        // With fewer than four learned words, for example 3, the user returns to the main screen.
        // Otherwise Lesson1Activity opens with the next part number; part 2 of 5 passes
        // lessonsPart 3.
        if(UserData.instance.getLearnedWordList().size()<4){
            intent = new Intent(Lesson0Activity.this, MainActivity.class);

        } else {
            intent = new Intent(Lesson0Activity.this, Lesson1Activity.class);


            intent.putExtra("lessonsPart", lessonsPart + 1);
            intent.putExtra("totalLessonsParts", totalLessonsParts);
        }

        startActivity(intent);
    }

    public void onClickPlaySound(View view){
        //play sound
        playWordSound();
    }

    /**
     * Marks the current word as learned: it schedules its repetition, stores it in both the set
     * and the list, and writes UserData to file before the next card.
     */
    public void onClickContinue(View view) {
        //set buttons disabled
        setButtonsEnabled(false);

        scheduleRepetition(currentWord);
        learnedWords.add(currentWord);
        UserData.instance.setWordSet(learnedWords);
        words.add(currentWord);
        // The stored list is reshuffled after every addition, so its order does not follow the
        // order of learning.
        Collections.shuffle(words);
        UserData.instance.setLearnedWordList(words);
        UserData.saveToFile(Lesson0Activity.this);


        // Starts the animation immediately, with no delay as in onClickSkip.
        animateLessonProgress();
    }

    @Override
    protected void showCompleteDialog(){
        /*show Dialog*/
        final Dialog dialog = new Dialog(this);
        // hide title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //set layout
        dialog.setContentView(R.layout.dialog_lesson_complete);
        // With cancelling turned off, back or an outside tap does not close the dialog; only the
        // continue button leaves it.
        dialog.setCancelable(false);
        populateCompleteDialog(dialog);

        Button closeButton;
        closeButton = (Button) dialog.findViewById(R.id.continue_button);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled. When interstitialAd.isLoaded() is true, the waiting screen
                // opens from onAdClosed; otherwise it opens directly.
                if (interstitialAd.isLoaded()) {
                    dialog.cancel();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            Lesson0Activity.this.showWaitingScreen();
                        }
                    });
                    interstitialAd.show();
                } else {
                    dialog.cancel();
                    Lesson0Activity.this.showWaitingScreen();
                }

            }
        });

        //set text on textView
        FlowLayout flowLayout = (FlowLayout) dialog.findViewById(R.id.lesson_complete_comments);

        // Six pieces form one sentence in the FlowLayout, which wraps them across lines. The
        // numeric pieces are padded with spaces, so part 2 of 5 shows " 2 " and " 5 ".
        TextView mTextView[] = new TextView[6];
        for (int i = 0; i < mTextView.length; i++) {

            // create a new textview
            TextView rowTextView = new TextView(this);
            mTextView[i] = rowTextView;
        }
        mTextView[0].setText(getResources().getString(R.string.you_complete_lessons_part));
        mTextView[1].setText(" " + String.valueOf(lessonsPart) + " ");
        mTextView[2].setText(getResources().getString(R.string.of_ui));
        mTextView[3].setText(" " + String.valueOf(totalLessonsParts) + " ");
        mTextView[4].setText(getResources().getString(R.string.of_chastey));
        mTextView[5].setText(" " + getResources().getString(R.string.of_the_lesson));


        // add each TextView to the layout

        for (int i = 0; i < mTextView.length; i++) {
            // Every piece gets the same style, so the wrapped sentence reads as one text; views
            // are added in array order, which is the reading order.
            mTextView[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mTextView[i].setTypeface(Typeface.DEFAULT_BOLD);
            mTextView[i].setTextSize(16);
            flowLayout.addView(mTextView[i]);

        }

        //open dialog
        dialog.show();

    }


    @Override
    public void onClickBack(View view) {
        //analytics
        AnalyticsTask analyticsTask = new AnalyticsTask(this);
        Calendar calendar = Calendar.getInstance();
        // The end time is set to one minute before the tap, and it is stored before the analytics
        // task is executed.
        calendar.add(Calendar.MINUTE, -1);
        UserData.instance.setEndDate(calendar);
        analyticsTask.execute();

        super.onClickBack(view);
    }


    @Override
    protected int getTranslateColorRes(){
        // Translations in this lesson use the light text color.
        return R.color.textColorLIGHT;
    }

}
