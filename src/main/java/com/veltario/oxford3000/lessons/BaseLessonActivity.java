/*
 * Base activity for portrait lesson screens. On creation it loads user data, ad config and guide
 * steps, then sets up sound playback and text-to-speech, and requests an interstitial ad unless
 * the user is subscribed or has ads turned off. It also restores the card index. The protected
 * helpers fill the texts of the current word, play its sound, reveal a panel after a delay and
 * animate the lesson progress bar. Another helper stores the next spaced-repetition date in the
 * progress database. Subclasses supply the translation colour and react when the progress
 * animation ends. UserData is reloaded in onResume and saved in onPause. Back navigation and the
 * completion dialog each show a loaded interstitial before moving on.
 */
package com.veltario.oxford3000.lessons;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.MeaningTranslationView;
import com.veltario.oxford3000.ProgressAnimation;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.wang.avi.AVLoadingIndicatorView;

import net.gotev.speech.Speech;

import java.util.Calendar;
import java.util.Locale;

public abstract class BaseLessonActivity extends AppCompatActivity {

    /**
     * Alias for the activity, used inside the anonymous listeners below, where this would be the
     * listener.
     */
    final Context context = this;

    /**
     * Delay in milliseconds between showLoading hiding a panel and showing it again. It is static,
     * so one value is shared by every lesson activity.
     */
    protected static int loadingDelay = 1500;
    protected LinearLayout loadingLayout;
    protected LinearLayout contentLayout;
    protected AVLoadingIndicatorView loadingIndicator;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     * showLoading uses it for the delayed reveal.
     */
    protected Handler handler = new Handler();
    protected boolean soundEnabled;
    protected SoundPool soundPool;
    /**
     * SoundPool id of the current word's own sound. loadWordSound replaces it, and playWordSound
     * plays it.
     */
    protected int loadedSoundId = 0;
    /**
     * Filled by loadToneSounds only when sound effects are on. playSound checks the same flag
     * before using these ids.
     */
    protected int typingToneId = 1;
    protected int chatToneId = 1;
    protected boolean animating = false;
    protected boolean translationEnabled;
    /**
     * Zero-based index of the card being shown. It is saved in onSaveInstanceState and restored in
     * onCreate. animateLessonProgress uses it to fill one step of the bar.
     */
    protected int currentCard = 0;

    // Ads
    protected InterstitialAd interstitialAd;

    // current word and its texts
    protected MeaningTranslationView meaningTranslationView;
    protected Word currentWord;
    protected String wordText;
    protected String wordPartOfSpeech;
    protected String levelLabel;
    protected String wordTranslation;
    protected String wordMeaning;
    protected String wordExample;

    protected RoundCornerProgressBar lessonProgressBar;
    /**
     * Static total used as the progress bar's scale. onCreate resets it to zero for each new
     * lesson activity.
     */
    protected static int maxLessons;

    // XP added to the rubin count when the lesson ends
    protected static int rewardXp = 2;
    protected Dialog completeDialog;
    protected int rewardMultiplier = 2;

    // daily goal
    protected int dailyGoal;

    //lesson parts
    protected int lessonsPart = 0;
    /**
     * Read from the launching intent. showLessonNumber renders the pair as "part/total".
     */
    protected int totalLessonsParts = 0;

    @Override
    protected void onCreate(Bundle savedActivityInstance) {
        super.onCreate(savedActivityInstance);
        // Portrait is forced on every lesson screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // UserData must be loaded before the settings reads below, because isSoundEffects,
        // isTranslateEnabled, isSubscribed and isNoAdsEnabled all go through UserData.instance.
        UserData.loadFromFile(this);

        AdConfig.loadAdConfig(this);
        GuideStep.loadSteps(this);

        // daily goal
        dailyGoal = UserData.instance.loadRubinCalc(this);
        maxLessons = 0;

        Intent intent = getIntent();
        // Without extras a lesson counts as part 1 of 3.
        totalLessonsParts = intent.getIntExtra("totalLessonsParts", 3);
        lessonsPart =  intent.getIntExtra("lessonsPart", 1);

        Speech.init(this, getPackageName());

        // The pool must exist before loadToneSounds, which loads into it.
        initSoundPool();

        soundEnabled = UserData.instance.isSoundEffects(this);
        if (soundEnabled) {
            loadToneSounds();
        }

        translationEnabled = UserData.instance.isTranslateEnabled(this);

        // The ad object is always created, so the isLoaded checks in onBackPressed and the dialog
        // button always have an object. If setupAds is skipped, no ad is requested, isLoaded stays
        // false and those paths go straight on.
        interstitialAd = new InterstitialAd(this);
        if (!(UserData.instance.isSubscribed(this))){
            if (!(UserData.instance.isNoAdsEnabled(this)) && AdConfig.instance.getAdsEnabled()) {
                setupAds();
            }
        }

        currentCard = 0;
        // Only a re-created activity carries a saved bundle. A fresh start keeps card 0.
        if (savedActivityInstance != null) {
            currentCard = savedActivityInstance.getInt("currentCard");
        }

        // Created last because the color comes from the subclass.
        meaningTranslationView = new MeaningTranslationView(this, getTranslateColorRes());
    }

    /**
     * Both branches allow six streams at once. Lollipop and later get the builder with
     * sonification attributes, and older releases use the legacy stream-type constructor.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Frees the previously loaded word sound, then loads the word's raw resource. If getAudioResId
     * throws, or returns 1234, -1 or 0, nothing new is loaded and loadedSoundId keeps its old
     * value. playWordSound uses text-to-speech for those words, so that stale id is not played.
     */
    protected void loadWordSound(Word word) {
        int rawSound;
        try {
            rawSound =  word.getAudioResId();
        } catch (Exception ex){
            ex.printStackTrace();
            rawSound =  1234;
        }
        try {
            // clean previous sounds
            if (soundPool != null) {
                soundPool.unload(loadedSoundId);
            }
            // words without own sound load nothing
            if (rawSound == 1234 || rawSound == -1 || rawSound == 0){
                // do nothing
            } else {
                loadedSoundId = soundPool.load(this, rawSound, 1);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Chooses between text-to-speech and the pooled sound using the same sentinel values as
     * loadWordSound. loadWordSound should therefore have been called for currentWord first.
     * Otherwise loadedSoundId belongs to an earlier word.
     */
    protected void playWordSound() {
        // sound button
        int rawSound;
        try {
            rawSound =  currentWord.getAudioResId();
        } catch (Exception ex){
            ex.printStackTrace();
            rawSound =  1234;
        }
        if (rawSound == 1234 || rawSound == -1 || rawSound == 0) {
            // classic TTS
            Speech.getInstance().setLocale(Locale.ENGLISH).say(currentWord.getWord());
        } else {
            // custom sound
            try {
                soundPool.play(loadedSoundId, 1, 1, 1, 0, 1f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both tones are loaded into the same pool as word sounds. If loading fails, the ids keep
     * their initial value of 1.
     */
    protected void loadToneSounds() {
        try {
            typingToneId = soundPool.load(this, R.raw.app_tone_facebook_typing_text, 1);
            chatToneId = soundPool.load(this, R.raw.app_tone_facebook_chat_01, 1);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Plays at full volume with priority 0, once and at normal rate. Nothing plays when sound
     * effects are off.
     */
    protected void playSound(int soundCardId){
        if (soundEnabled) {
            soundPool.play(soundCardId, 1, 1, 0, 0, 1f);
        }
    }

    protected void showLessonNumber(int part, int totalParts) {
        TextView t = (TextView) findViewById(R.id.number_of_lesson);
        // For example, part 2 of 3 shows "2/3".
        t.setText(part + "/" + totalParts);

        t.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the counter shows the card index, lesson total, current word and
                // its repeat count. It needs currentWord to be set.
                Toast.makeText(context, "max: " + maxLessons +
                        "\ncurrent: " + BaseLessonActivity.this.currentCard +
                        "\nword:    " + currentWord.getWord() +
                        "\nrepeats: " + currentWord.getRepeatCalc(), Toast.LENGTH_LONG).show();
                // Returning false leaves the long click unconsumed, so other long-click handling
                // on the view can still run.
                return false;
            }
        });
    }

    protected void loadCard() {
        UserData.loadFromFile(this);
    }

    /**
     * Copies the word's fields into the text fields. Only part of speech and level are guarded: if
     * either read throws, it becomes an empty string. The remaining getters are called unguarded.
     */
    protected void showWordInfo(Word word) {
        try {
            wordPartOfSpeech = word.getPartOfSpeech();
        } catch (Exception ex) {
            ex.printStackTrace();
            wordPartOfSpeech = "";
        }
        try {
            // For example, the lang_level string followed by a space and the word's level.
            levelLabel = getResources().getString(R.string.lang_level) + " " + word.getLevel();
        } catch (Exception ex) {
            ex.printStackTrace();
            levelLabel = "";
        }

        wordText = word.getWord();
        wordTranslation = word.getTranslation();
        wordMeaning = word.getMeaning();
        wordExample = word.getRandomExample();

    }

    // VIEWS loading, animating and activity transitions
    protected void setupAds() {
        interstitialAd.setAdUnitId(AdConfig.getAdUnitIdThree());
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    protected void animateLessonProgress() {
        // Values are scaled by 100 so the animation moves in fine steps. With maxLessons 10 and
        // currentCard 2, the bar's max is 1000 and it animates from 200 to 300 in 400 ms.
        lessonProgressBar = (RoundCornerProgressBar) findViewById(R.id.lesson_progress);

        int max = maxLessons * 100;
        int from = currentCard * 100;
        int to = (currentCard + 1) * 100;
        lessonProgressBar.setMax(max);

        ProgressAnimation progressAnimation = new ProgressAnimation(lessonProgressBar, from, to);
        progressAnimation.setDuration(400);

        lessonProgressBar.startAnimation(progressAnimation);
        // The listener is attached after startAnimation is called. It still receives the end
        // callback, and that callback hands control to the subclass's onProgressAnimated.
        progressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(android.view.animation.Animation arg0) {
                onProgressAnimated();
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation arg0) {
            }

            @Override
            public void onAnimationStart(android.view.animation.Animation arg0) {
            }
        });

    }

    // spaced repetition: the more repeats a word has, the later its next one
    protected void scheduleRepetition(Word currentWord) {
        // Words of level "my" use the "_my" progress database. Every word picks its table by its
        // lower-cased level name.
        String dbName = WordDatabaseHelper.progressDbName("");
        String tableName = "table_words_progress_" + currentWord.getLevel().toLowerCase();
        if (currentWord.getLevel().equals("my")) {
            dbName = WordDatabaseHelper.progressDbName("_my");
        }

        // Reads the stored repeat count, picks the next review delay from it, stores the count
        // plus one and stores the new due time.
        int repeat = currentWord.readRepeatCalc(this, currentWord.getId(), dbName, 1, tableName);
        Calendar calendar = Calendar.getInstance();
        // A count below 1 is the first review: the due time is one minute ahead, and that time is
        // also stored as the first repeat date.
        if (repeat < 1) {
            calendar.add(Calendar.MINUTE, 1);
            currentWord.writeFirstRepeatDate(this, currentWord.getId(), calendar.getTimeInMillis(), dbName, 1, tableName);
        } else if (repeat == 1) {
            calendar.add(Calendar.MINUTE, 1);
        } else if (repeat < 3) {
            calendar.add(Calendar.HOUR, 1);
        } else if (repeat == 3) {
            calendar.add(Calendar.HOUR, 8);
        } else if (repeat == 4) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        } else if (repeat == 5) {
            calendar.add(Calendar.DAY_OF_YEAR, 2);
        } else if (repeat == 6) {
            calendar.add(Calendar.DAY_OF_YEAR, 3);
        } else if (repeat == 7) {
            calendar.add(Calendar.DAY_OF_YEAR, 5);
        } else if (repeat == 8) {
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        } else if (repeat == 9) {
            calendar.add(Calendar.DAY_OF_YEAR, 14);
        } else if (repeat == 10) {
            calendar.add(Calendar.DAY_OF_YEAR, 21);
        } else {
            calendar.add(Calendar.MONTH, 1);
        }
        repeat = repeat + 1;
        currentWord.writeRepeatCalc(this, currentWord.getId(), repeat, dbName, 1, tableName);
        currentWord.writeNextRepeatDate(this, currentWord.getId(), calendar.getTimeInMillis(), dbName, 1, tableName);
    }

    // "CLOUD"
    protected void showLoading(final LinearLayout layout, final AVLoadingIndicatorView loadingIndicator, boolean withTone) {
        // hide elements
        layout.setVisibility(View.INVISIBLE);

        loadingIndicator.setVisibility(View.VISIBLE);
        if (withTone) {
            playSound(typingToneId);
        }

        loadingIndicator.show();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoadingAndShow(layout, loadingIndicator);
            }
        }, loadingDelay);
    }

    private void hideLoadingAndShow(LinearLayout layout, AVLoadingIndicatorView loadingIndicator) {
        //hide
        loadingIndicator.hide();

        //show info
        layout.setVisibility(View.VISIBLE);
        animateLayoutIn(layout);
    }

    private void animateLayoutIn(LinearLayout layout) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.to_example_cloud);
        layout.startAnimation(animation);
        // The chat tone is gated by playSound, so it is silent when sound effects are off.
        playSound(chatToneId);
    }


    /**
     * The layout must contain a view with id waiting_screen, or the cast result is null and
     * setVisibility throws.
     */
    protected void setWaitingScreenVisible(boolean showAnimation) {
        // waiting screen
        RelativeLayout waitingScreen = (RelativeLayout) findViewById(R.id.waiting_screen);

        // change visibility
        if (showAnimation) {
            waitingScreen.setVisibility(View.VISIBLE);
        } else {
            waitingScreen.setVisibility(View.INVISIBLE);
        }
    }

    protected void showWaitingScreen() {
        setWaitingScreenVisible(true);
    }

    protected void showWaitingScreenWithCode(int code) {
        setWaitingScreenVisible(true);
    }

    // EVENT listeners

    protected abstract void onProgressAnimated();

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Does not call super, so back does not finish this activity. It always starts MainActivity:
     * right away if no ad is loaded or showing the ad throws, otherwise once the ad is closed.
     */
    @Override
    public void onBackPressed() {
        // transparent waiting screen
        setWaitingScreenVisible(true);

        if (interstitialAd.isLoaded()) {
            // A new listener replaces any earlier one, so only the latest navigation runs when the
            // ad closes.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }
            });
            try {
                interstitialAd.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                startActivity(new Intent(BaseLessonActivity.this, MainActivity.class));
            }
        } else {
            startActivity(new Intent(BaseLessonActivity.this, MainActivity.class));
        }
    }

    /**
     * Builds a title-less dialog that cannot be cancelled, so the continue button is the only way
     * out. This method does not call show() on it. A failure while filling the image or text is
     * logged, and the dialog is still wired.
     */
    protected void showCompleteDialog() {
        // custom dialog
        completeDialog = new Dialog(this);
        completeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        completeDialog.setContentView(R.layout.dialog_lesson_complete);
        completeDialog.setCancelable(false);

        try {
            populateCompleteDialog(completeDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Button againButton = (Button) completeDialog.findViewById(R.id.continue_button);
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled on every path. The waiting screen follows either right
                // away or after a loaded ad closes, and it also follows if showing the ad throws.
                if (interstitialAd.isLoaded()) {
                    completeDialog.cancel();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            showWaitingScreenWithCode(rewardXp);
                        }
                    });
                    try {
                        interstitialAd.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showWaitingScreenWithCode(rewardXp);
                    }
                } else {
                    completeDialog.cancel();
                    showWaitingScreenWithCode(rewardXp);
                }
            }
        });
    }

    protected void populateCompleteDialog(Dialog completeDialog) {
        ImageView image = (ImageView) completeDialog.findViewById(R.id.image_complete);
        TextView text = (TextView) completeDialog.findViewById(R.id.lesson_complete_text);

        // Each key is an integer from 0 to 99. The four images take 25 values each. The texts are
        // weighted 25, 25, 20, 20 and 10 out of 100; for example, a textKey of 93 picks the
        // excellent text.
        double number = Math.random() * 100.0;
        int key = (int) number;

        double textNumber = Math.random() * 100.0;
        int textKey = (int) textNumber;

        try {
            if (key < 25) {
                image.setImageResource(R.drawable.ic_complete_1);
                // The chosen image is recorded as a Crashlytics key, so a later crash report shows
                // which drawable was set.
                Crashlytics.setString("LessonActivity.randomDialogImage", "R.drawable.ic_complete_1");
            } else if (key < 50) {
                image.setImageResource(R.drawable.ic_complete_2);
                Crashlytics.setString("LessonActivity.randomDialogImage", "R.drawable.ic_complete_2");
            } else if (key < 75) {
                image.setImageResource(R.drawable.ic_complete_3);
                Crashlytics.setString("LessonActivity.randomDialogImage", "R.drawable.ic_complete_3");
            } else {
                image.setImageResource(R.drawable.ic_complete_4);
                Crashlytics.setString("LessonActivity.randomDialogImage", "R.drawable.ic_complete_4");
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            showWaitingScreenWithCode(rewardXp);
        }

        if (textKey < 25) {
            text.setText(getResources().getString(R.string.good_job));
        } else if (textKey < 50) {
            text.setText(getResources().getString(R.string.well_done));
        } else if (textKey < 70) {
            text.setText(getResources().getString(R.string.great_ui));
        } else if (textKey < 90) {
            text.setText(getResources().getString(R.string.perfect_ui));
        } else {
            text.setText(getResources().getString(R.string.excellent_ui));
        }
    }

    // random picture for the speaker image
    protected void randomizeSpeakerImage(){
        ImageView imageView = (ImageView)findViewById(R.id.ic_speaker);
        int[] icons = new int[]{R.drawable.ic_invite_1, R.drawable.ic_invite_2, R.drawable.ic_invite_4,
                R.drawable.ic_invite_5, R.drawable.ic_invite_6, R.drawable.ic_invite_7,
                R.drawable.ic_invite_8, R.drawable.ic_invite_9};
        // Math.random is below 1, so the index stays between 0 and 7 for the eight icons.
        int random = (int) (Math.random() * icons.length);
        imageView.setImageResource(icons[random]);
    }

    /**
     * Adds no menu items. A long press with a context menu gives a short vibration, copies the
     * view's text to the clipboard and shows a toast. Only TextViews may be registered for this
     * menu, because the view is cast to TextView.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // feedback vibration
        try {
            Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v2.vibrate(50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // code to copy text
        TextView textView = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setText(textView.getText());

        String message = getResources().getString(R.string.copy_text);
        Toast.makeText(BaseLessonActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resource id of the colour used by MeaningTranslationView. It is called at the end of
     * onCreate.
     */
    protected abstract int getTranslateColorRes();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentCard", currentCard);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserData.loadFromFile(this);
    }

    @Override
    protected void onPause() {
        // User data is written before super.onPause, so changes made during the lesson are saved
        // whenever the screen leaves the foreground.
        UserData.saveToFile(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Both calls sit in one try block. If release throws, shutdown is skipped. Either
            // exception type is logged to Crashlytics, and super.onDestroy still runs.
            soundPool.release();
            Speech.getInstance().shutdown();
        } catch (IllegalStateException ex){
            Crashlytics.log("Speech.getInstance() exception");
            ex.printStackTrace();
        } catch (RuntimeException ex){
            Crashlytics.log("Speech.getInstance() exception");
            ex.printStackTrace();
        }
        super.onDestroy();
    }

}
