/*
 * Runs a timed multiple-choice vocabulary test: each question shows a word's meaning, offers four
 * words on buttons, and scores a right pick by the word's level, the seconds left and the test
 * type's answer count. onCreate reads the test type and ids from the intent, loads the stored test
 * record and its words, then nextQuestion starts the loop. Tapping a button arms the check button,
 * checking calls showAnswerResult, and continuing calls nextQuestionOrFinish, which ends with a
 * failure dialog after three mistakes or a completion dialog after the last word. The lists
 * rightAnswers and userAnswers each gain one entry per question and are saved together. A
 * Handler-driven ticker counts each question down, stops once timerRunning is false, and is paused
 * and resumed with the activity; exits may first show an interstitial ad or a promo dialog.
 */
package com.veltario.oxford3000.tests;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.AnchoredToast;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.AnalyticsTask;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.dialog.SkyengDialog;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import me.grantland.widget.AutofitHelper;

/**
 * The type of test is not a separate class: onCreate switches time limit, dialog title, answer
 * count and tip behaviour on the testName resource id passed in the intent.
 */
public class TestMeaningActivity extends AppCompatActivity {

    /**
     * One Word per question id of the loaded record, in the record's order; nextQuestion reads the
     * current word by questionIndex and draws its wrong options from this same list.
     */
    protected ArrayList<Word> words;
    /**
     * The correct word of each question asked, appended in nextQuestion; showAnswerResult compares
     * against the last entry, and countCorrectAnswers pairs entry i with userAnswers entry i.
     */
    protected ArrayList<String> rightAnswers;
    /**
     * Consecutive right answers; a wrong answer sets it back to 0, and getMilestoneText shows a
     * banner only when it is exactly 5, 10, 15 or 20.
     */
    protected int streak;
    /**
     * Set to 4, 5 or 6 by test type; here it only scales the points of a right answer, since four
     * buttons are always filled.
     */
    protected int answerCount;
    protected Word currentWord;
    /**
     * Record for this test id, read once in onCreate; it supplies the question ids, the id shown
     * in the subtitle and the stored best score.
     */
    protected TestRecord testData;
    protected RelativeLayout thisScoreWidget;
    protected RelativeLayout greatArea;
    protected TextView thisScoreText;
    protected TextView greatText;
    private InterstitialAd interstitialAd;
    /**
     * Read by the ticker on every tick: while false the ticker stops reposting itself, so setting
     * it stops the countdown within a second.
     */
    protected boolean timerRunning = true;
    /**
     * Whether the countdown was running when onPause ran, so onResume knows to restart it.
     */
    private boolean timerPaused;
    /**
     * Used only for the delayed auto-play of the word sound; the countdown uses uiHandler, and
     * onDestroy clears both.
     */
    protected Handler handler = new Handler();
    /**
     * Points for the current run; reset by restartTest and written out only when it beats the
     * stored score.
     */
    protected int score = 0;
    /**
     * Index of the next word to ask; showAnswerResult increments it, so after the last answer it
     * equals questionCount and nextQuestionOrFinish ends the test.
     */
    protected int questionIndex = 0;
    /**
     * Right answers in this run; saveTestProgress turns it into the stored percentage.
     */
    protected int correctCount = 0;
    protected TextView currentScoreText;
    private Context hostContext;
    /**
     * adsDisabled mirrors the subscription flag and premiumActive the no-ads flag; if either is
     * true no interstitial is requested or shown.
     */
    protected boolean adsDisabled;
    protected boolean premiumActive;
    private SoundPool soundPool;
    /**
     * Seconds allowed per question for this test type; copied into timeLeft each time startTimer
     * runs.
     */
    private int timeLimit;

    // 0 until a word clip is loaded: sample ids start at 1, and 1 is the success tone
    private int wordSoundId = 0;
    /**
     * These tone ids start at 1 and are replaced by the SoundPool sample ids in loadSounds; if
     * loading throws midway, the rest keep 1.
     */
    protected int successSoundId = 1;
    protected int greatSoundId = 1;
    private int swipeSoundId = 1;
    /**
     * testNameRes is the string resource id from the intent that selects the test type and the
     * toolbar title; dialogTitleRes is the matching title for the result dialogs.
     */
    private int testNameRes, dialogTitleRes;
    /**
     * Table name passed to every TestRecord read and write and forwarded unchanged to the next
     * test.
     */
    private String tableName;
    protected TextView conditionText;
    /**
     * What the user gave for each question: the text of the chosen button, or an empty string when
     * the time ran out.
     */
    private ArrayList<String> userAnswers;
    /**
     * View id of the button that received the correct word in showOptions.
     */
    private int rightButtonId;
    private int popupSoundId = 1;
    private int completeSoundId = 1;
    /**
     * Text of the last tapped answer button; the check button stays disabled until a tap sets it.
     */
    private String selectedAnswer = "";
    protected TextView questionText;
    /**
     * Lower-cased level from the intent, used to build the word table names and shown upper-cased
     * in the final-test message.
     */
    private String langLevel;
    /**
     * Number of words in this test, taken from words.size() after loading, so it equals
     * TestRecord.getQuestionsPerTest().
     */
    private int questionCount;
    /**
     * An ad is requested only when randomRoll (0 to 99) is below adThreshold; with a threshold of
     * 30, rolls 0 to 29 request one, about 30 percent of runs.
     */
    int adThreshold;
    int randomRoll;
    protected Button continueButton;
    protected Button answerButton1;
    protected Button answerButton2;
    protected Button answerButton3;
    protected Button answerButton4;
    /**
     * Wrong answers in this run, timeouts included; reaching 3 ends the test with the failure
     * dialog.
     */
    protected int mistakeCount = 0;
    protected TextView yourAnswerText;
    protected TextView rightAnswerText;
    protected LinearLayout answerButtonsArea;
    /**
     * Seconds left on the current question; besides the countdown it is a factor in the points of
     * a right answer.
     */
    protected int timeLeft;
    /**
     * Both come from the intent with -1 as default; testId at or past lastTestId marks the final
     * test of the level.
     */
    private int testId;
    private int lastTestId;
    ImageButton soundButton;
    protected ImageView tipButton;

    /**
     * Whichever translate badge findViews kept, image or text; it is shown while the tip button is
     * held in the meaning test.
     */
    private View translateView;
    private TextView googleTranslateText;
    private ImageView googleTranslateImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The content view has to be set before the toolbar lookup and findViews below; setLayout
        // is protected and may be overridden to supply a different layout.
        setLayout();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // User settings must be loaded before loadAdFlags and findViews read subscription and
        // translate flags from UserData.instance.
        UserData.loadFromFile(TestMeaningActivity.this);


        // AdConfig.instance is read later by setupAds and by every exit path, so it is loaded
        // first.
        AdConfig.loadAdConfig(this);
        loadAdFlags();
        hostContext = TestMeaningActivity.this;


        //Designing my toolbar for this activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        // text-to-speech setup
        net.gotev.speech.Speech.init(this, getPackageName());


        // The langLevel extra is required: getStringExtra returns null when it is absent and
        // toLowerCase would then throw.
        Intent intent = getIntent();
        tableName = intent.getStringExtra("TABLE");

        testNameRes = intent.getIntExtra("testName", -1);
        testId = intent.getIntExtra("testId", -1);
        lastTestId = intent.getIntExtra("testLastId", -1);
        langLevel = intent.getStringExtra("langLevel").toLowerCase();


        // The record database stays open while the record and all its words are loaded, and is
        // closed once the loop ends.
        TestRecord.openDatabase(this);
        testData = TestRecord.loadRecord(this, tableName, testId);

        words = new ArrayList<>();


        // One word per question id; tables are named from the level, so level "b1" reads
        // table_words_b1 and table_words_progress_b1. The record must hold at least
        // getQuestionsPerTest ids.
        for (int i = 0; i < TestRecord.getQuestionsPerTest(); i++) {
            words.add(Word.load(this, WordDatabaseHelper.wordsDbName(""), 1, "table_words_" + langLevel, WordDatabaseHelper.progressDbName(""), 1, "table_words_progress_" + langLevel, testData.getQuestionIds().get(i)));
        }

        TestRecord.closeDatabase();

        findViews();

        // Icon used for the context and sentence tests; only the meaning test switches it.
        int iconRes = R.drawable.ic_tests03;

        // Only the meaning test can reveal a translation under the tip button, and only when the
        // system language is supported; the other types just hide the answers while it is held.
        if (testNameRes == R.string.test_meaning_ui) {
            iconRes = R.drawable.ic_tests01;
            timeLimit = TestRecord.getMeaningTimeLimit();
            dialogTitleRes = R.string.test_meaning_dialog;
            answerCount = 4;

            setTipListener(WordDatabaseHelper.isSystemLanguageSupported());
        } else if (testNameRes == R.string.test_context) {
            timeLimit = TestRecord.getContextTimeLimit();
            dialogTitleRes = R.string.test_context_dialog;
            answerCount = 5;

            setTipListener(false);
        } else {
            timeLimit = TestRecord.getSentenceTimeLimit();
            dialogTitleRes = R.string.test_sentence_dialog;
            answerCount = 6;

            setTipListener(false);
        }

        // Taken after loading, so the question counter and result thresholds use the real number
        // of words.
        questionCount = words.size();
        mistakeCount = 0;


        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setIcon(iconRes);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(testNameRes));

        // The record id is zero-based, so the subtitle shows id 0 as test 1.
        ab.setSubtitle(getResources().getString(R.string.test_ui) + " " + (testData.getId() + 1));


        // Needs adsDisabled and premiumActive from loadAdFlags above.
        setupAds();

        rightAnswers = new ArrayList<String>();
        userAnswers = new ArrayList<String>();

        // Created before nextQuestion, whose startTimer posts the ticker on it.
        uiHandler = new Handler();
        // The pool must exist before loadSounds and before nextQuestion calls loadWordSound for
        // the first word.
        createSoundPool();

        loadSounds();

        setupAnswerButtons();

        // Shows the first question and starts its countdown.
        nextQuestion();

    }

    /**
     * Besides looking up views, picks which translate badge stays: the image when the translate
     * setting is on, the text otherwise, hiding the other with GONE.
     */
    protected void findViews() {
        tipButton = (ImageView) findViewById(R.id.tip_button);

        googleTranslateText = (TextView) findViewById(R.id.google_translate_text);
        googleTranslateImage = (ImageView) findViewById(R.id.google_translate_image);

        if (UserData.instance.isTranslateEnabled(this)) {
            googleTranslateText.setVisibility(View.GONE);
            translateView = googleTranslateImage;
        } else {
            googleTranslateImage.setVisibility(View.GONE);
            translateView = googleTranslateText;
        }




        questionText = (TextView) findViewById(R.id.question);
        answerButtonsArea = (LinearLayout) findViewById(R.id.answer_buttons_area);

        rightAnswerText = (TextView) findViewById(R.id.right_answer);
        yourAnswerText = (TextView) findViewById(R.id.your_answer);

        currentScoreText = (TextView) findViewById(R.id.currentScore);
        thisScoreText = (TextView) findViewById(R.id.thisScore);
        thisScoreWidget = (RelativeLayout) findViewById(R.id.thisScoreWidget);

        greatText = (TextView) findViewById(R.id.great_text);
        greatArea = (RelativeLayout) findViewById(R.id.great_area);

        conditionText = (TextView) findViewById(R.id.condition);
        continueButton = (Button) findViewById(R.id.test_continue_button);

        answerButton1 = (Button) findViewById(R.id.answer_1);
        answerButton2 = (Button) findViewById(R.id.answer_2);
        answerButton3 = (Button) findViewById(R.id.answer_3);
        answerButton4 = (Button) findViewById(R.id.answer_4);


    }

    private Runnable timerRunnable;
    private Handler uiHandler;

    //SoundPool realization

    private void createSoundPool() {
        // The Builder API exists from Lollipop on; older devices use the stream-type constructor.
        // Both variants allow six streams at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6).setAudioAttributes(attributes).build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Frees the previous word's clip before loading the new one, so the pool holds at most one
     * word clip next to the five tones.
     */
    protected void loadWordSound() {
        int resId = currentWord.getAudioResId();
        try {
            if (soundPool != null) {
                soundPool.unload(wordSoundId);
            }
            // Resource ids 1234, -1 and 0 are treated as no clip; wordSoundId then keeps the id
            // just unloaded, and playWordSound falls back to speech through the same check.
            if (resId != 1234 && resId != -1 && resId != 0) {
                wordSoundId = soundPool.load(this, resId, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called once from onCreate after createSoundPool; the ids it returns are what playSound
     * receives later.
     */
    private void loadSounds() {
        try {
            successSoundId = soundPool.load(this, R.raw.app_tone_success, 1);
            greatSoundId = soundPool.load(this, R.raw.app_tone_great_success_01, 1);
            swipeSoundId = soundPool.load(this, R.raw.app_sound_swipe_up, 1);
            popupSoundId = soundPool.load(this, R.raw.app_tone_popup2, 1);
            completeSoundId = soundPool.load(this, R.raw.app_tone_complete, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same three values as loadWordSound, so a word either plays its loaded clip or is
     * spoken in English by text-to-speech. It ignores the sound-effects setting.
     */
    protected void playWordSound() {
        if (currentWord.getAudioResId() != 1234 && currentWord.getAudioResId() != -1 && currentWord.getAudioResId() != 0) {
            soundPool.play(wordSoundId, 1, 1, 1, 0, 1);
        } else {
            net.gotev.speech.Speech.getInstance().setLocale(Locale.ENGLISH).say(currentWord.getWord());
        }
    }

    /**
     * Tones obey the sound-effects setting; they play once at normal rate with priority 0.
     */
    protected void playSound(int soundId) {
        if (UserData.instance.isSoundEffects(this)) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Read once in onCreate; later changes to the flags are not picked up by this activity,
     * although openNextTest and openHome query UserData again.
     */
    private void loadAdFlags() {
        adsDisabled = UserData.instance.isSubscribed(this);
        premiumActive = UserData.instance.isNoAdsEnabled(this);
    }

    /**
     * Returns true when the user may see ads, whether or not the roll led to a request. Each call
     * creates a new InterstitialAd, which the retry path relies on after an ad has been shown.
     */
    private boolean setupAds() {
        interstitialAd = new InterstitialAd(this);

        adThreshold = AdConfig.instance.getRatingDelay();
        // Math.random is below 1, so the roll is 0 to 99.
        randomRoll = (int) (Math.random() * 100);



        if (!adsDisabled && !premiumActive) {
            if (AdConfig.instance.getAdsEnabled()) {
                if (randomRoll < adThreshold) {
                    interstitialAd.setAdUnitId(AdConfig.getAdUnitIdFive());
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
            return true;
        } else {
            return false;
        }
    }


    protected void setLayout() {
        setContentView(R.layout.activity_test_meaning);
    }


    /**
     * Holding the tip button hides the answers; returning true on ACTION_DOWN is needed for the
     * view to receive the matching ACTION_UP.
     */
    private void setTipListener(boolean showTranslation) {
        if (!showTranslation) {
            tipButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            answerButtonsArea.setVisibility(View.INVISIBLE);
                            return true;
                        case MotionEvent.ACTION_UP:
                            answerButtonsArea.setVisibility(View.VISIBLE);
                            return true;
                    }
                    return false;
                }
            });
        } else {
            tipButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            answerButtonsArea.setVisibility(View.INVISIBLE);
                            // When the translation equals the word, showing it would give the
                            // answer away, so only the buttons are hidden.
                            if (!currentWord.getWord().equals(currentWord.getTranslation())) {
                                translateView.setVisibility(View.VISIBLE);
                                questionText.setText(currentWord.getTranslation());
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            answerButtonsArea.setVisibility(View.VISIBLE);
                            translateView.setVisibility(View.INVISIBLE);
                            // Puts back the meaning, the text nextQuestion shows as the question.
                            questionText.setText(currentWord.getMeaning());
                            return true;
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Each answer button marks itself selected, resets the other three to the plain look, stores
     * its text in selectedAnswer and enables the check button. These are the same views findViews
     * stores in answerButton1 to answerButton4.
     */
    private void setupAnswerButtons() {
        // click listeners for the answer buttons

        final Button button1 = (Button) findViewById(R.id.answer_1);
        final Button button2 = (Button) findViewById(R.id.answer_2);
        final Button button3 = (Button) findViewById(R.id.answer_3);
        final Button button4 = (Button) findViewById(R.id.answer_4);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button1.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area_answer_selected)
                );

                button2.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button3.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button4.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button1.setTextColor(getResources().getColor(R.color.thirdDARK_DARK));
                button2.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button3.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button4.setTextColor(getResources().getColor(R.color.textColorMAIN));
                // The button text is the answer itself, so the check compares words, not button
                // positions.
                selectedAnswer = button1.getText().toString();

                setCheckButton(true, true);
            }
        });


        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                button1.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );

                button2.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area_answer_selected)
                );
                button3.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button4.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button1.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button2.setTextColor(getResources().getColor(R.color.thirdDARK_DARK));
                button3.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button4.setTextColor(getResources().getColor(R.color.textColorMAIN));
                selectedAnswer = button2.getText().toString();

                setCheckButton(true, true);
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button1.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );

                button2.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button3.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area_answer_selected)
                );
                button4.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button1.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button2.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button3.setTextColor(getResources().getColor(R.color.thirdDARK_DARK));
                button4.setTextColor(getResources().getColor(R.color.textColorMAIN));
                selectedAnswer = button3.getText().toString();

                setCheckButton(true, true);
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button1.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );

                button2.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button3.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area)
                );
                button4.setBackground(
                        getResources().getDrawable(R.drawable.descripton_area_answer_selected)
                );
                button1.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button2.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button3.setTextColor(getResources().getColor(R.color.textColorMAIN));
                button4.setTextColor(getResources().getColor(R.color.thirdDARK_DARK));
                selectedAnswer = button4.getText().toString();

                setCheckButton(true, true);
            }
        });

        // The sound button works before and after answering; showAnswerResult sets the same
        // listener again.
        soundButton = (ImageButton) findViewById(R.id.play_sound_button);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playWordSound();
            }
        });

    }


    /**
     * activate switches the enabled look, checkOrContinue switches the role. nextQuestion calls
     * (false, true) for a disabled check, a button tap calls (true, true), and showAnswerResult
     * calls (true, false) to turn it into continue.
     */
    protected void setCheckButton(boolean activate, boolean checkOrContinue) {
        if (activate) {
            continueButton.setTextColor(getResources().getColor(R.color.white));
            continueButton.setBackground(
                    getResources().getDrawable(R.drawable.button_lesson_green)
            );
            continueButton.setEnabled(true);
        } else {
            continueButton.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            continueButton.setBackground(
                    getResources().getDrawable(R.drawable.button_lesson_disable)
            );
            continueButton.setEnabled(false);
        }

        if (checkOrContinue) {
            continueButton.setText(getResources().getString(R.string.check_button));

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The answer is added before showAnswerResult, which reads the last entry
                    // back; this also keeps userAnswers the same length as rightAnswers.
                    userAnswers.add(selectedAnswer);

                    showAnswerResult(userAnswers.get(userAnswers.size() - 1), true);
                    // Stops the countdown after timeLeft has been used for scoring; the ticker
                    // notices on its next tick.
                    timerRunning = false;
                    slideOutAnswers();
                }
            });
        } else {
            continueButton.setText(getResources().getString(R.string.continue_button));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showAnswerResult has already advanced questionIndex, so this passes the
                    // index of the next word.
                    nextQuestionOrFinish(questionIndex);
                }
            });
        }
    }

    /**
     * Mistakes are checked first, so a third mistake on the last question shows the failure dialog
     * rather than the completion one.
     */
    private void nextQuestionOrFinish(int index) {
        if (mistakeCount >= 3) {
            showTestFailedDialog();
        } else {
            if (index >= questionCount) {
                playSound(completeSoundId);
                showTestCompleteDialog();
            } else {
                nextQuestion();
            }
        }
    }


    /**
     * With a loaded ad, opening the next test waits until the ad is closed; otherwise it happens
     * at once.
     */
    private void showAdThenContinue() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    openNextTest();
                }
            });
            interstitialAd.show();
            return;
        } else {
            openNextTest();
            return;
        }
    }
    /**
     * Same pattern as showAdThenContinue, ending in openHome.
     */
    private void showAdThenHome() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    openHome();
                }
            });
            interstitialAd.show();
            return;
        } else {
            openHome();
            return;
        }
    }

    /**
     * After the ad closes the test restarts and setupAds builds a new InterstitialAd, possibly
     * requesting another ad for the next exit.
     */
    private void showAdThenRetry() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    restartTest();
                    setupAds();
                }
            });
            interstitialAd.show();
        } else {
            restartTest();
        }
    }

    /**
     * Goes straight to MainActivity without the promo check that openHome makes.
     */
    private void showAdThenMain() {
        if (interstitialAd.isLoaded()) {
            final TestMeaningActivity activity = this;
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    Intent upIntent = new Intent(activity, MainActivity.class);
                    startActivity(upIntent);
                }
            });
            interstitialAd.show();
        } else {
            Intent upIntent = new Intent(this, MainActivity.class);
            startActivity(upIntent);
        }
    }


    /**
     * Stops the countdown first. Without a loaded ad the waiting overlay is shown and MainActivity
     * started; this activity is not finished here.
     */
    @Override
    public void onBackPressed() {
        timerRunning = false;
        if (!adsDisabled && !premiumActive) {
            if (interstitialAd.isLoaded()) {
                showAdThenMain();
            } else {
                showWaitingScreen(true);
                Intent upIntent = new Intent(this, MainActivity.class);
                startActivity(upIntent);
            }
        } else {
            showWaitingScreen(true);
            Intent upIntent = new Intent(this, MainActivity.class);
            startActivity(upIntent);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Toolbar up behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the non-cancellable result dialog: icon and text depend on whether this was the final
     * test and on the share of right answers. Continue and home save progress; try again restarts
     * without saving.
     */
    private void showTestCompleteDialog() {
        final TextView resultCommentView;
        String resultComment = "";
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_test_complete);
        dialog.setCancelable(false);

        final ImageView checkBoxImageView = (ImageView) dialog.findViewById(R.id.test_complete_icon);

        final TextView title = (TextView) dialog.findViewById(R.id.test_complete_title);
        title.setText(getResources().getString(dialogTitleRes));

        final TextView excellentText = (TextView) dialog.findViewById(R.id.excellent);

        final TextView yourScoreView = (TextView) dialog.findViewById(R.id.your_score);
        resultCommentView = (TextView) dialog.findViewById(R.id.test_result_comment);
        yourScoreView.setText(score + "");

        // Russian uses a different word after numbers ending in 1, so a score such as 21 switches
        // the label to test_point.
        int lastDigit = Math.abs(score % 10);
        if (lastDigit == 1 && Resources.getSystem().getConfiguration().locale.getLanguage().equals("ru")) {
            TextView testPointsText = (TextView) dialog.findViewById(R.id.test_points);
            testPointsText.setText(getResources().getString(R.string.test_point));
        }

        // The final test of the level always gets the congratulation text, whatever the number of
        // right answers.
        if (testId >= lastTestId) {
            //показываем последний тест и его результаты
            try {
                checkBoxImageView.setImageResource(R.drawable.ic_complete_1);
                resultComment = getResources().getString(R.string.congrats) + " " + getResources().getString(R.string.you_passed_all) + " " + getResources().getString(R.string.lang_level) + " " + langLevel.toUpperCase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            // Thresholds for 10 questions: 10 right is excellent, 7 to 9 very good, 5 or 6 not
            // bad. Below 5 no branch matches, the comment stays empty and the icon and heading
            // keep their layout defaults.
            int correctAnswers = countCorrectAnswers();
            if (correctAnswers == questionCount) {
                excellentText.setText(getResources().getString(R.string.test_result_excellent));
                try {
                    checkBoxImageView.setImageResource(R.drawable.ic_complete_2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                resultComment = getResources().getString(R.string.you_answered_correctly) + " " + correctAnswers + " " + getResources().getString(R.string.of_iz) + " " + questionCount + " " + getResources().getString(R.string.questions);
            } else if (correctAnswers >= (0.7f * questionCount)) {
                excellentText.setText(getResources().getString(R.string.test_result_very_good));
                try {
                    checkBoxImageView.setImageResource(R.drawable.ic_complete_4);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                resultComment = getResources().getString(R.string.you_answered_correctly) + " " + correctAnswers + " " + getResources().getString(R.string.of_iz) + " " + questionCount + " " + getResources().getString(R.string.questions);
            } else if (correctAnswers >= (0.5f * questionCount)) {
                excellentText.setText(getResources().getString(R.string.test_result_not_bad));
                try {
                    checkBoxImageView.setImageResource(R.drawable.ic_complete_3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                resultComment = getResources().getString(R.string.but_ui) + " " + getResources().getString(R.string.you_answered_correctly) + " " + correctAnswers + " " + getResources().getString(R.string.of_iz) + " " + questionCount + " " + getResources().getString(R.string.questions);
            }
        }

        resultCommentView.setText(resultComment);

        Button buttonContinue = (Button) dialog.findViewById(R.id.continue_button);
        buttonContinue.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Progress is saved before the dialog closes and before any ad, so leaving
                        // during the ad keeps the result.
                        saveTestProgress();
                        dialog.cancel();
                        if (!adsDisabled && !premiumActive) {
                            if (AdConfig.instance.getAdsEnabled()) {
                                showAdThenContinue();
                            } else {
                                openNextTest();
                            }
                        } else {
                            openNextTest();
                        }
                    }
                }
        );

        Button buttonAgain = (Button) dialog.findViewById(R.id.try_again_button);
        buttonAgain.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trying again does not save this run's result.
                        dialog.cancel();
                        if (!adsDisabled && !premiumActive) {
                            if (AdConfig.instance.getAdsEnabled()) {
                                showAdThenRetry();
                            } else {
                                restartTest();
                            }
                        } else {
                            restartTest();
                        }
                    }
                }
        );

        Button buttonHome = (Button) dialog.findViewById(R.id.home_button);
        buttonHome.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveTestProgress();
                        dialog.cancel();
                        if (!adsDisabled && !premiumActive) {
                            if (AdConfig.instance.getAdsEnabled()) {
                                showAdThenHome();
                            } else {
                                openHome();
                            }
                        } else {
                            openHome();
                        }
                    }
                }
        );

        dialog.show();

    }


    /**
     * Shown once mistakeCount reaches 3; it offers home or retry and never saves progress.
     */
    private void showTestFailedDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_test_failed);
        dialog.setCancelable(false);

        final TextView title = (TextView) dialog.findViewById(R.id.test_complete_title);
        title.setText(getResources().getString(dialogTitleRes));


        final TextView excellentText = (TextView) dialog.findViewById(R.id.excellent);
        int randomNum;
        randomNum = (int) (Math.random() * 100);
        // Half of the time the heading is replaced by the very-bad text; otherwise the layout's
        // text stays.
        if (randomNum < 50) {
            excellentText.setText(getResources().getString(R.string.test_result_very_bad));
        }
        final TextView yourMistakesText;
        yourMistakesText = (TextView) dialog.findViewById(R.id.your_mistakes);
        // The dialog only opens when the third mistake is reached, so the count is fixed at 3.
        yourMistakesText.setText("3");

        Button buttonHome = (Button) dialog.findViewById(R.id.home_button);
        buttonHome.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        if (!adsDisabled && !premiumActive) {
                            if (AdConfig.instance.getAdsEnabled()) {
                                showAdThenHome();
                            } else {
                                openHome();
                            }
                        } else {
                            openHome();
                        }
                    }
                }
        );

        Button buttonAgain = (Button) dialog.findViewById(R.id.try_again_button);
        buttonAgain.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        if (!adsDisabled && !premiumActive) {
                            if (AdConfig.instance.getAdsEnabled()) {
                                showAdThenRetry();
                            } else {
                                restartTest();
                            }
                        } else {
                            restartTest();
                        }
                    }
                }
        );


        dialog.show();

    }

    /**
     * Pairs answers by position with an exact, case-sensitive match; timed-out questions store an
     * empty answer and so never count here.
     */
    private int countCorrectAnswers() {
        int correctCounter = 0;
        for (int i = 0; i < rightAnswers.size(); i++) {
            if (rightAnswers.get(i).equals(userAnswers.get(i))) {
                correctCounter++;
            }
        }
        return correctCounter;
    }


    /**
     * Judges the last answer ignoring case. A wrong one is struck through, vibrates, resets the
     * streak and adds a mistake; a right one plays a tone, adds points and may show a milestone.
     */
    protected void showAnswerResult(final String userAnswer, final boolean leaveUserAnswer) {
        answerButtonsArea.setVisibility(View.INVISIBLE);
        rightAnswerText.setVisibility(View.VISIBLE);
        if (!userAnswer.toLowerCase().equals(rightAnswers.get(rightAnswers.size() - 1).toLowerCase())) {
            //wrong answer
            yourAnswerText.setText(userAnswer);
            // The strike-through flag is added and kept, since yourAnswerText only becomes visible
            // for wrong answers.
            yourAnswerText.setPaintFlags(yourAnswerText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            yourAnswerText.setVisibility(View.VISIBLE);

            Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(150);

            streak = 0;
            mistakeCount++;
        } else {
            // right answer
            yourAnswerText.setVisibility(View.INVISIBLE);
            playSound(successSoundId);
            int pointsForAnswer = 10;
            // Example: a B1 word (1.5) answered with 20 seconds left in the meaning test (4
            // answers) gives round(1.5 × 20 × 4 / 10) = 12, so 10 × 12 = 120 points.
            int multiplyBy = Math.round(getDifficultyMultiplier(currentWord) * timeLeft * answerCount / 10.0f);
            pointsForAnswer = pointsForAnswer * multiplyBy;
            score = score + pointsForAnswer;
            currentScoreText.setText("" + score);
            thisScoreText.setText("+" + pointsForAnswer);
            // Autofit caps both labels at 16sp so a long score shrinks instead of overflowing.
            AutofitHelper.create(currentScoreText).setMaxTextSize(16);
            AutofitHelper.create(thisScoreText).setMaxTextSize(16);

            animateScore();
            correctCount++;
            streak++;
            showMilestone();
        }
        // The timeout path passes false, so its blank answer is not left on screen.
        if (!leaveUserAnswer)
            yourAnswerText.setVisibility(View.GONE);

        final String link = currentWord.getTranscription(this, currentWord.getId(), currentWord.getLevel());
        // The old listener is removed first so a word without transcription does not keep the
        // previous word's popup.
        rightAnswerText.setOnClickListener(null);
        if (link != null && !link.equals("")) {

            final Activity activity = TestMeaningActivity.this;
            rightAnswerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the right answer shows the transcription in a toast anchored to the
                    // answer text, with a short vibration.
                    new AnchoredToast(
                            activity,
                            rightAnswerText,
                            link,
                            0.0f,
                            1,
                            0)
                            .styleToast()
                            .show();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                }
            });

        }
        soundButton.setVisibility(View.VISIBLE);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playWordSound();
            }
        });

        // The auto-play waits 300 ms; it is posted on handler so onDestroy can cancel it.
        if (UserData.instance.isAutoSound(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playWordSound();
                }
            }, 300);
        }
        // Advanced here, while the result is on screen, so the continue button and
        // nextQuestionOrFinish see the next index.
        questionIndex++;
        setCheckButton(true, false);
    }

    /**
     * Starts the fade on the score popup and then marks it invisible, so it stays hidden once the
     * animation ends.
     */
    protected void animateScore() {
        thisScoreWidget.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(this, R.anim.test_score_alpha_smaller);
        thisScoreWidget.startAnimation(a);
        thisScoreWidget.setVisibility(View.INVISIBLE);
    }

    /**
     * Only shown when the streak hits a milestone; the 600 ms start offset lets the score popup
     * play first.
     */
    protected void showMilestone() {
        String milestoneString = getMilestoneText();
        if (!milestoneString.equals("")) {
            playSound(greatSoundId);
            greatText.setTextSize(36f);
            greatText.setText(milestoneString);
            AutofitHelper.create(greatText).setMaxLines(1);
            AutofitHelper.create(greatText).setMaxTextSize(36f);
            greatArea.setVisibility(View.VISIBLE);
            Animation a = AnimationUtils.loadAnimation(this, R.anim.test_score_alpha_smaller);
            a.setStartOffset(600);
            greatArea.startAnimation(a);
            greatArea.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns an empty string for every streak other than exactly 5, 10, 15 or 20; a streak of 12
     * gets none.
     */
    private String getMilestoneText() {
        String milestoneString = "";
        switch (streak) {
            case 5:
                milestoneString = getResources().getString(R.string.good_job);
                break;
            case 10:
                milestoneString = getResources().getString(R.string.great_ui);
                break;
            case 15:
                milestoneString = getResources().getString(R.string.perfect_ui);
                break;
            case 20:
                milestoneString = getResources().getString(R.string.excellent_ui);
                break;
        }
        return milestoneString;
    }

    /**
     * Resets the screen to the question state, takes the word at questionIndex, fills the buttons,
     * records the right answer, loads its sound and restarts the countdown.
     */
    protected void nextQuestion() {
        answerButtonsArea.setVisibility(View.VISIBLE);

        rightAnswerText.setVisibility(View.INVISIBLE);
        yourAnswerText.setVisibility(View.INVISIBLE);
        soundButton.setVisibility(View.INVISIBLE);
        setCheckButton(false, true);

        // nextQuestionOrFinish only calls here while questionIndex is below questionCount, so the
        // index is in range.
        currentWord = words.get(questionIndex);
        conditionText.setText(getResources().getString(R.string.choose_right_answer_meaning));
        questionText.setText(currentWord.getMeaning());
        styleQuestionText(questionText);
        setQuestionNumber(questionIndex + 1);
        String answer = currentWord.getWord();
        int index1 = 0;
        int index2 = 0;
        int index3 = 0;
        String answer1;
        String answer2;
        String answer3;
        // pick three distinct wrong answers from the other words of the test
        do {
            // The loop only ends once it has drawn three different words that all differ from the
            // answer, so the test's words must contain at least four distinct words.
            index1 = (int) (Math.random() * testData.getQuestionIds().size());
            index2 = (int) (Math.random() * testData.getQuestionIds().size());
            index3 = (int) (Math.random() * testData.getQuestionIds().size());
            answer1 = words.get(index1).getWord();
            answer2 = words.get(index2).getWord();
            answer3 = words.get(index3).getWord();
        } while (answer1.equals(answer2) ||
                answer1.equals(answer3) ||
                answer2.equals(answer3) ||
                answer.equals(answer1) ||
                answer.equals(answer2) ||
                answer.equals(answer3));
        showOptions(answer,answer1,answer2,answer3);
        // Appended once per question asked, in the same order showAnswerResult and
        // countCorrectAnswers expect.
        rightAnswers.add(answer);
        rightAnswerText.setText(answer);

        // Must follow the assignment of currentWord, whose audio id it reads.
        loadWordSound();


        // Set before startTimer so the first tick keeps counting instead of stopping.
        timerRunning = true;
        startTimer();

        slideInAnswers();
    }



    /**
     * Maps the word's level string to a score factor, from 1.0 for A1 to 3.0 for C2; any other
     * level gets 1.0, and a null level would throw from the string switch.
     */
    protected float getDifficultyMultiplier(Word word) {
        String wordLevel = word.getLevel();
        float multiplier;
        switch (wordLevel) {
            case "A1":
                multiplier = 1.0f;
                break;
            case "A2":
                multiplier = 1.2f;
                break;
            case "B1":
                multiplier = 1.5f;
                break;
            case "B2":
                multiplier = 2.0f;
                break;
            case "C1":
                multiplier = 2.5f;
                break;
            case "C2":
                multiplier = 3.0f;
                break;
            default:
                multiplier = 1.0f;
        }
        return multiplier;
    }

    /**
     * Unlike styleQuestionText it also sets the text and registers the view for the long-press
     * menu that copies the text.
     */
    protected void showQuestion(String question) {
        questionText.setVisibility(View.VISIBLE);
        questionText.setText(question);
        registerForContextMenu(questionText);
        questionText.setTextSize(20.0f);
        AutofitHelper.create(questionText).setMaxTextSize(20);
    }

    /**
     * Resets the size to 20sp for each question, since autofit may have shrunk the previous,
     * longer text.
     */
    private void styleQuestionText(TextView questionTV) {
        questionTV.setVisibility(View.VISIBLE);
        questionTV.setTextSize(20.0f);
        AutofitHelper.create(questionTV).setMaxTextSize(20);
    }


    /**
     * Plays the swipe tone along with the slide-in, subject to the sound-effects setting.
     */
    protected void slideInAnswers() {
        answerButtonsArea.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(this, R.anim.to_top);
        answerButtonsArea.startAnimation(a);
        playSound(swipeSoundId);
    }

    /**
     * Marks the area invisible right after starting the slide-out, so it stays hidden when the
     * animation finishes.
     */
    private void slideOutAnswers() {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.to_bottom);
        answerButtonsArea.startAnimation(a);
        answerButtonsArea.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a one-based position, for example 3/10 for questionIndex 2.
     */
    protected void setQuestionNumber(int number) {
        TextView questionNumber = (TextView) findViewById(R.id.question_number);
        questionNumber.setText(number + "/" + questionCount);
    }

    /**
     * Removes any earlier ticker before creating the new one, so only one countdown runs. Each
     * tick shows the time, then decrements it; 75 seconds shows as 01:15.
     */
    protected void startTimer() {
        timeLeft = timeLimit;
        final TextView timerText = (TextView) findViewById(R.id.timer_text);
        uiHandler.removeCallbacks(timerRunnable);
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                int minutes = (timeLeft % 3600) / 60;
                int seconds = timeLeft % 60;
                String timeString = String.format("%02d:%02d", minutes, seconds);
                timerText.setText(timeString);
                if (timerRunning) {
                    timeLeft--;
                    // Fires once per question; timerRunning is cleared first so the next tick
                    // stops reposting.
                    if (timeLeft == 0) {
                        timerRunning = false;
                        onTimeUp();
                    }
                    uiHandler.postDelayed(this, 1000);
                } else {
                    // Reached on the first tick after timerRunning went false, which ends the
                    // chain of reposts.
                    uiHandler.removeCallbacks(timerRunnable);
                }
            }
        };
        uiHandler.post(timerRunnable);
    }

    /**
     * A roll of 0 to 99 picks the correct button with equal chance and rotates the wrong words
     * through the rest; a roll of 60 puts the answer on button 3, answer1 on 4, answer2 on 1 and
     * answer3 on 2.
     */
    protected void showOptions(String answer, String answer1, String answer2, String answer3) {
        int randomNum = (int) (Math.random() * 100);

        if (randomNum < 25) {
            answerButton1.setText(answer);
            rightButtonId = answerButton1.getId();

            answerButton2.setText(answer1);
            answerButton3.setText(answer2);
            answerButton4.setText(answer3);
        } else if (randomNum < 50) {
            answerButton2.setText(answer);
            rightButtonId = answerButton2.getId();

            answerButton3.setText(answer1);
            answerButton4.setText(answer2);
            answerButton1.setText(answer3);
        } else if (randomNum < 75) {
            answerButton3.setText(answer);
            rightButtonId = answerButton3.getId();

            answerButton4.setText(answer1);
            answerButton1.setText(answer2);
            answerButton2.setText(answer3);
        } else {
            answerButton4.setText(answer);
            rightButtonId = answerButton4.getId();

            answerButton1.setText(answer1);
            answerButton2.setText(answer2);
            answerButton3.setText(answer3);
        }

        // Clears the selected look left from the previous question.
        answerButton1.setBackground(
                getResources().getDrawable(R.drawable.descripton_area)
        );

        answerButton2.setBackground(
                getResources().getDrawable(R.drawable.descripton_area)
        );
        answerButton3.setBackground(
                getResources().getDrawable(R.drawable.descripton_area)
        );
        answerButton4.setBackground(
                getResources().getDrawable(R.drawable.descripton_area)
        );
        answerButton1.setTextColor(getResources().getColor(R.color.textColorMAIN));
        answerButton2.setTextColor(getResources().getColor(R.color.textColorMAIN));
        answerButton3.setTextColor(getResources().getColor(R.color.textColorMAIN));
        answerButton4.setTextColor(getResources().getColor(R.color.textColorMAIN));

        answerButton1.setEnabled(true);
        answerButton2.setEnabled(true);
        answerButton3.setEnabled(true);
        answerButton4.setEnabled(true);

    }

    /**
     * Adds an empty answer itself because the check button is bypassed; the OK button then runs
     * the same result steps as a check.
     */
    private void onTimeUp() {
        userAnswers.add("");

        // create a dialog to inform
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_times_up);
        dialog.setCancelable(false);

        //set action listeners
        Button buttonOK = (Button) dialog.findViewById(R.id.ok_button);
        buttonOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        // A blank string is judged against the right word like any pick, so for a
                        // normal word it counts as a mistake.
                        showAnswerResult("            ", false);
                        timerRunning = false;
                        slideOutAnswers();
                    }
                }
        );
        // show dialog
        dialog.show();
        playSound(popupSoundId);
    }

    /**
     * Adds no menu items: the long-pressed TextView's text is copied to the clipboard with a short
     * vibration and a toast.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        final Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(50);

        TextView textView = (android.widget.TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(textView.getText());

        Toast.makeText(this, getResources().getString(R.string.copy_text), android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets counters and both answer lists for a new run and shuffles the record's question id
     * list in place; timeLeft is reset by startTimer inside nextQuestion.
     */
    private void restartTest() {
        questionIndex = 0;
        mistakeCount = 0;
        correctCount = 0;
        Collections.shuffle(testData.getQuestionIds());
        rightAnswers.clear();
        userAnswers.clear();
        score = 0;
        TextView currentScoreText = (TextView) findViewById(R.id.currentScore);
        // Shows the zeroed score with three digits.
        currentScoreText.setText("000");

        nextQuestion();
    }

    /**
     * After the final test it returns to MainActivity; otherwise it advances testId and builds an
     * intent carrying the same extras for the next test.
     */
    private void openNextTest() {
        Intent upIntent;
        if (testId >= lastTestId) {
            upIntent = new Intent(this, MainActivity.class);
        } else {
            testId++;
            upIntent = createTestIntent();
            upIntent.putExtra("TABLE", tableName);
            // The next test keeps this test's type.
            upIntent.putExtra("testName", testNameRes);
            upIntent.putExtra("testId", testId);
            upIntent.putExtra("testLastId", lastTestId);
            upIntent.putExtra("langLevel", langLevel);
        }
        // In the advance branch testId - 1 is the test just finished: finishing test 10 gives
        // testId 11, and (11 - 1) % 10 == 0 selects the promo dialog.
        if (((testId - 1) == 0 || (((testId - 1) % 10) == 0)) && AdConfig.instance.getShowInterstitial() && !UserData.instance.isSubscribed(this) && !UserData.instance.isNoAdsEnabled(this) && !AdConfig.instance.isAdFree()) {
            // The intent is handed to the dialog class instead of being started here.
            new SkyengDialog(this, upIntent, getClass().getSimpleName());
        } else {
            startActivity(upIntent);
        }
    }

    private void openHome() {
        Intent upIntent = new Intent(this, MainActivity.class);
        // Same promo cadence and checks as openNextTest: test 0 and every tenth test, not for premium
        // users, nor once the promo link was followed.
        if ((testId == 0 || testId % 10 == 0) && AdConfig.instance.getShowInterstitial() && !UserData.instance.isSubscribed(this) && !UserData.instance.isNoAdsEnabled(this) && !AdConfig.instance.isAdFree()) {
            new SkyengDialog(this, upIntent, getClass().getSimpleName());
        } else {
            startActivity(upIntent);
        }
    }

    /**
     * Protected factory for the next-test intent, so the next test opens this same class.
     */
    protected Intent createTestIntent() {
        return new Intent(TestMeaningActivity.this, TestMeaningActivity.class);
    }


    /**
     * Shows or hides the full-screen waiting overlay from the layout.
     */
    protected void showWaitingScreen(boolean show) {
        RelativeLayout waitingScreen = (RelativeLayout) findViewById(R.id.waiting_screen);
        if (show) {
            waitingScreen.setVisibility(View.VISIBLE);
        } else {
            waitingScreen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Marks the test complete, unlocks the next id and stores both answer lists; score and
     * percentage are written only when the new score beats the stored one. An exception skips the
     * remaining writes but still runs analytics.
     */
    private void saveTestProgress() {
        showWaitingScreen(true);
        try {
            TestRecord.setTime(this, tableName, testId, Calendar.getInstance().getTimeInMillis());
            TestRecord.setComplete(this, tableName, testId, true);
            TestRecord.setOpen(this, tableName, testId + 1, true);
            TestRecord.setRightAnswers(this, tableName, testId, rightAnswers);
            TestRecord.setUserAnswers(this, tableName, testId, userAnswers);

            int oldScore = testData.readScore(this, tableName, testId);
            if (oldScore < score) {
                TestRecord.setScore(this, tableName, testId, score);
                // Integer division truncates: 7 of 10 gives 70, 2 of 3 gives 66.
                int percentage = correctCount * 100 / questionCount;
                TestRecord.setPercentage(this, tableName, testId, percentage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new AnalyticsTask(this).execute();
        showWaitingScreen(false);
    }

    /**
     * Adds nothing to the bundle, so run progress is not kept across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are read again in case they changed while the activity was paused.
        UserData.loadFromFile(this);
        // The ticker stopped reposting while paused, so a countdown that ran at pause starts again.
        if (timerPaused) {
            timerPaused = false;
            timerRunning = true;
            // Removing before posting keeps a single ticker running.
            uiHandler.removeCallbacks(timerRunnable);
            uiHandler.post(timerRunnable);
        }
    }

    @Override
    protected void onPause() {
        // Records whether the countdown was active, then clears the flag so the ticker stops on
        // its next tick; settings are written before pausing.
        timerPaused = timerRunning;
        timerRunning = false;
        UserData.saveToFile(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Pending auto-play and timer ticks are removed first, so none run after the sound
            // pool is released.
            handler.removeCallbacksAndMessages(null);
            uiHandler.removeCallbacks(timerRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Releasing the pool and speech engine ends audio for this activity; failures are
            // logged and destruction continues.
            soundPool.release();
            soundPool = null;

            net.gotev.speech.Speech.getInstance().shutdown();
        } catch (IllegalStateException ex) {
            Crashlytics.log("Speech.getInstance() exception");
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            Crashlytics.log("Speech.getInstance() exception");
            ex.printStackTrace();
        }

        super.onDestroy();
    }
}
