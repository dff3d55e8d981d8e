/*
 * Shows the scheduled word for one day, read from a word-of-the-day database. It offers
 * previous/next day navigation, a meaning/translation toggle, pronunciation, a learning switch,
 * sharing, text copying on long press, and ads for users without a subscription. onCreate() sets
 * up the toolbar, speech, sound pool, ad config and views, and reads the day from the "CurrentDay"
 * extra. It then passes the result of queryWordOfTheDay() to showWord(), which loads the Word,
 * refreshes every widget and rebinds the per-word listeners. The day buttons move selectedDay by
 * one day and repeat that query-and-show step, and back navigation shows a loaded interstitial
 * before leaving.
 */
package com.veltario.oxford3000;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.gotev.speech.Speech;

public class WordOfTheDayActivity extends AppCompatActivity
{
    /**
     * Log tag for the ad callbacks. It takes MoreAppsActivity's simple name, so these lines are
     * logged under that name.
     */
    private final String tag = MoreAppsActivity.class.getSimpleName();

    /**
     * Static and set to the latest instance in onCreate(); the learning switch passes it to
     * Word.writeIsLearning().
     */
    private static Context activityInstance;

    /**
     * Time at creation; the next-day button never lets selectedDay go past it.
     */
    private long todayMillis;
    /**
     * Millisecond time of the day on screen; queryWordOfTheDay() matches it within half a day
     * either way.
     */
    private long selectedDay;
    long startTime;

    /**
     * Drawn once per creation in 0..99; maybeShowAd() uses it to pick the ad type.
     */
    private int randomNumber;

    private InterstitialAd interstitialAd;
    private SoundPool soundPool;
    /**
     * SoundPool id of the current word's clip, unloaded before the next word's clip is loaded.
     */
    private int soundId = 0;

    /**
     * Assigned at the end of showWord(); the play button reads it.
     */
    private Word currentWord;

    private NativeAd nativeAd;

    // Xml views
    private LinearLayout adView;
    private LinearLayout adContainer;

    private TextView dateView;
    private TextView wordView;
    private TextView partOfSpeechView;
    private TextView meaningView;
    private TextView exampleView;
    private TextView transcriptionView;

    private LinearLayout meaningLayout;

    private MeaningTranslationView translationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_of_the_day);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Loaded before setupGoPremium(), because maybeShowAd() reads AdConfig.instance.
        AdConfig.loadAdConfig(this);

        activityInstance = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        String title = getResources().getString(R.string.word_of_the_day);
        ab.setTitle(title);

        // Speech is initialised before any playSound() fallback and is shut down in onDestroy().
        Speech.init(this, getPackageName());

        // The pool must exist before showWord(), because loadSound() loads into it.
        initSoundPool();

        // Math.random() is in [0, 1), so the cast gives 0 to 99; for example, 0.734 becomes 73.
        randomNumber = (int) (Math.random() * 100);

        startTime = Calendar.getInstance().getTimeInMillis();
        todayMillis = Calendar.getInstance().getTimeInMillis();
        // Without the "CurrentDay" extra the screen opens on the current time.
        selectedDay = getIntent().getLongExtra("CurrentDay", todayMillis);

        // Prepare interstitial ad
        interstitialAd = new InterstitialAd(this);

        // Prepare views
        dateView = (TextView) findViewById(R.id.word_of_the_day_date);
        wordView = (TextView) findViewById(R.id.word);
        partOfSpeechView = (TextView) findViewById(R.id.part_of_speech);
        meaningView = (TextView) findViewById(R.id.meaning);
        exampleView = (TextView) findViewById(R.id.example);
        transcriptionView = (TextView) findViewById(R.id.transcription);

        meaningLayout = (LinearLayout) findViewById(R.id.meaning_layout);

        // The container and target view must be set before initViews(), and initViews() must come
        // before showWord(), whose updateDisplay() uses the views it finds.
        translationView = new MeaningTranslationView(this, R.color.textColorLIGHT);
        translationView.setContainer(meaningLayout);
        translationView.setTargetView(meaningView);
        translationView.setShowingTranslation(UserData.instance.isTranslateEnabled(this));
        translationView.initViews();

        // May call loadInterstitialAd(), which needs the interstitialAd created above.
        // onBackPressed() calls isLoaded() on that object for every user, subscribers included.
        setupGoPremium();
        // The first word is shown without animation; day changes pass true.
        showWord(queryWordOfTheDay(selectedDay), false);

        setupDayButtons();

        ((ImageButton) findViewById(R.id.play_sound_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                playSound(currentWord);
            }
        });
    }

    private void setupGoPremium()
    {
        LinearLayout goPremiumLayout = (LinearLayout) findViewById(R.id.word_of_the_day_go_premium);
        if (UserData.instance.isSubscribed(this))
        {
            goPremiumLayout.setVisibility(View.GONE);
        }
        else
        {
            goPremiumLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onClickGoPremium(view);
                }
            });

            maybeShowAd();
        }
    }

    /**
     * Returns wordIndex and lower-cased langLevel from the first row whose day lies within half a
     * day of the given time, or an empty map when no row matches. Each call opens its own helper
     * and closes it, together with the cursor, before returning.
     */
    private HashMap<String, String> queryWordOfTheDay(long day)
    {
        WordDatabaseHelper dbHelper = new WordDatabaseHelper(this, "oxford_word_of_the_day.db", 1);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        HashMap<String, String> result = new HashMap<>();

        // Half a day on each side of the requested time
        long dayBefore = day - DateUtils.DAY_IN_MILLIS / 2;
        // DAY_IN_MILLIS / 2 is 43,200,000, so for day = T the window is T - 43,200,000 to T +
        // 43,200,000, both ends inclusive.
        long dayAfter = day + DateUtils.DAY_IN_MILLIS / 2;

        Cursor cursor = db.query(
                "table_word_of_the_day",
                null,
                "day>= ? AND day<= ?",
                new String[]{Long.toString(dayBefore), Long.toString(dayAfter)},
                null,
                null,
                null);

        // If the window holds more than one row, only the first one is used.
        if (cursor.moveToFirst())
        {
            int wordLineIndex = cursor.getColumnIndex("word_line");
            int levelIndex = cursor.getColumnIndex("language_level");
            result.put("wordIndex", "" + cursor.getInt(wordLineIndex));
            result.put("langLevel", "" + cursor.getString(levelIndex).toLowerCase());
        }

        cursor.close();
        dbHelper.close();
        return result;
    }

    private void showWord(HashMap<String, String> map, boolean animate)
    {
        // Reads both keys from queryWordOfTheDay(). A day without a row shows word id 0 at level
        // b2, the word that the word of the day notification names on such a day.
        if (map.isEmpty())
        {
            map.put("wordIndex", "0");
            map.put("langLevel", "b2");
        }
        int wordIndex = Integer.parseInt(map.get("wordIndex"));
        // The level picks the tables: a langLevel of "b2" reads table_words_b2 and
        // table_words_progress_b2.
        String wordTable = "table_words_" + map.get("langLevel");
        String progressTable = "table_words_progress_" + map.get("langLevel");

        // Loads the word and its progress by row id. The switch and share button below are then
        // rebound to this Word, so they act on the day now shown.
        final Word word = Word.load(this, WordDatabaseHelper.wordsDbName(""), 1, wordTable,
                WordDatabaseHelper.progressDbName(""), 1, progressTable, wordIndex);

        // progress switch
        setupProgressSwitch(word);
        // share button
        setupShareButton(word);

        // Word of the day date
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        // The date shown is selectedDay itself in the default locale's long style, not the day
        // value stored in the row.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(selectedDay);
        dateView.setText("" + dateFormat.format(c.getTime()));

        // Loading the word
        partOfSpeechView.setText(word.getPartOfSpeech());
        wordView.setText(word.getWord());
        // Registering for a context menu makes a long press call onCreateContextMenu(), which
        // copies the text.
        registerForContextMenu(wordView);

        // The transcription is looked up by word id and lower-cased level.
        String transcriptionData = word.getTranscription(this, word.getId(), word.getLevel().toLowerCase());
        // Clearing the long-click listener leaves the long press to the context menu registered
        // above.
        wordView.setOnLongClickListener(null);

        // Transcription
        if (transcriptionData != null && !transcriptionData.equals(""))
        {
            transcriptionView.setText("" + transcriptionData);
        }
        else
        {
            transcriptionView.setText("");
        }

        // Unloads the previous clip and loads this word's clip, if it has one.
        loadSound(word);

        // Word's meaning
        registerForContextMenu(meaningView);

        // The toggle keeps its showingTranslation state across days; only the texts change.
        translationView.setWord(word.getWord());
        translationView.setMeaning(word.getMeaning());
        translationView.setTranslation(word.getTranslation());
        translationView.updateDisplay();

        // Only day changes animate, for 300 ms here and 350 ms for the examples.
        if (animate)
            animateView(findViewById(R.id.meaning_card_view), 300);

        // Example
        String[] wordDayExamples = word.getExamples();
        String example = "";
        // Word examples
        for (int i = 0; i < wordDayExamples.length; i++)
        {
            if (i != wordDayExamples.length - 1)
            {
                example = example + (i + 1) + ". " + wordDayExamples[i] + "\n\n";
            }
            else
            {
                example = example + (i + 1) + ". " + wordDayExamples[i];
            }
        }
        exampleView.setText(example);
        if (animate)
            animateView(findViewById(R.id.example_layout), 350);

        registerForContextMenu(exampleView);

        // Set last, so the play button only ever sees a word that is fully displayed.
        currentWord = word;
    }

    /**
     * Both listeners change selectedDay first and revert it when the move is refused, so
     * selectedDay stays on the day shown.
     */
    private void setupDayButtons()
    {
        // Word of the day buttons
        final ImageButton rightButton = (ImageButton) findViewById(R.id.word_of_the_day_button_right);
        final ImageButton leftButton = (ImageButton) findViewById(R.id.word_of_the_day_button_left);
        // Go to the previous day
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stepping back from today T gives T - 86,400,000, which is below todayMillis, so
                // the next-day button reappears.
                selectedDay = selectedDay - DateUtils.DAY_IN_MILLIS;
                if (selectedDay < todayMillis)
                {
                    rightButton.setVisibility(View.VISIBLE);
                }
                // selectedDay must stay at 1 or above and on a stored day. A step below that or
                // before the earliest stored day is reverted without reloading the word.
                if (selectedDay < 1 || queryWordOfTheDay(selectedDay).isEmpty())
                {
                    // The previous-day button stays hidden until a forward step shows it again.
                    leftButton.setVisibility(View.INVISIBLE);
                    selectedDay = selectedDay + DateUtils.DAY_IN_MILLIS;
                }
                else
                {
                    leftButton.setVisibility(View.VISIBLE);
                    // queryWordOfTheDay() runs again here, so a successful step queries the
                    // database twice.
                    showWord(queryWordOfTheDay(selectedDay), true);
                }
            }
        });
        // Go to the next day, but not past the current time
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // From T - 1 day, a step gives exactly todayMillis, which is allowed. A further
                // step gives T + 1 day, which is reverted and hides this button.
                selectedDay = selectedDay + DateUtils.DAY_IN_MILLIS;
                if (selectedDay > todayMillis)
                {
                    rightButton.setVisibility(View.INVISIBLE);
                    selectedDay = selectedDay - DateUtils.DAY_IN_MILLIS;
                }
                else
                {
                    rightButton.setVisibility(View.VISIBLE);
                    showWord(queryWordOfTheDay(selectedDay), true);
                }
                // After any forward click, the previous-day button is shown again while
                // selectedDay is above 1.
                if (selectedDay > 1)
                {
                    leftButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Rebound on every showWord(), so the switch always writes to the progress table of the word
     * on screen.
     */
    private void setupProgressSwitch(final Word word)
    {
        final CheckedTextView progressSwitch = (CheckedTextView) findViewById(R.id.switch1);
        progressSwitch.setChecked(word.isLearning());
        final String progressDb = WordDatabaseHelper.progressDbName("");
        final String progressTable = "table_words_progress_" + word.getLevel().toLowerCase();
        progressSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // CheckedTextView does not toggle itself on click, so the handler sets the inverse
                // state itself after saving it to the Word and to its level's progress table.
                if (progressSwitch.isChecked())
                {
                    word.setLearning(false);
                    word.writeIsLearning(activityInstance, word.getId(), false, progressDb, 1, progressTable);
                    progressSwitch.setChecked(false);
                }
                else
                {
                    word.setLearning(true);
                    word.writeIsLearning(activityInstance, word.getId(), true, progressDb, 1, progressTable);
                    progressSwitch.setChecked(true);
                }
            }
        });
    }

    private void setupShareButton(final Word w)
    {
        Button shareButton = (Button) findViewById(R.id.social_share_button);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The values come from the Word bound when the listener was set, and
                // getRandomExample() is called at click time.
                shareWord(w.getPartOfSpeech(), w.getWord(), w.getMeaning(), w.getRandomExample());
            }
        });
    }

    private void shareWord(String partOfSpeech, String word, String meaning, String example)
    {
        // The text is the word with its part of speech, then the meaning and an example after
        // localised labels, then the parsed package-name Uri appended as text.
        String shareText = word + " (" + partOfSpeech + ")\n\n";
        shareText += (getResources().getString(R.string.meaning_ui) + ": " + meaning) + "\n\n";
        shareText += getResources().getString(R.string.for_example) + " " + example + "\n";
        Uri linkToApp = Uri.parse(UserData.getPackageName());
        shareText += linkToApp;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);

        // ACTION_SEND is started directly, without a chooser.
        startActivity(share);
    }

    private void animateView(View v, int duration)
    {
        // The interpolator and duration set here override those from the resource.
        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.boolb_anim_01);
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnim.setDuration(duration);
        v.startAnimation(scaleAnim);
    }

    private void maybeShowAd()
    {
        // Subscribers, users with no-ads enabled and a disabled ad config get no ad.
        if (UserData.instance.isSubscribed(this) || UserData.instance.isNoAdsEnabled(this) || !AdConfig.instance.getAdsEnabled())
            return;
        // randomNumber is in 0..99; inside the configured range the interstitial is used, otherwise the native ad
        if (randomNumber > AdConfig.instance.getLoadTimeout() && randomNumber < AdConfig.instance.getBannerHeight())
        {
            loadInterstitialAd();
        }
        else
        {
            // Any exception while setting up the native ad is printed, and the screen stays
            // without an ad.
            try
            {
                loadNativeAd();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void loadNativeAd()
    {
        // The listener is set before loadAd(), so every callback for this request reaches it.
        nativeAd = new NativeAd(this, AdConfig.getPlacementIdFive());
        nativeAd.setAdListener(new NativeAdListener()
        {
            @Override
            public void onMediaDownloaded(Ad ad)
            {
                Log.e(tag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError)
            {
                Log.e(tag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                // Ignores callbacks for any ad other than the current nativeAd.
                if (nativeAd == null || nativeAd != ad)
                {
                    return;
                }
                showNativeAd(nativeAd);
                Log.d(tag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad)
            {
                Log.d(tag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad)
            {
                Log.d(tag, "Native ad impression logged!");
            }
        });
        nativeAd.loadAd();
    }

    private void showNativeAd(NativeAd nativeAd)
    {
        // Clears any earlier view registration before new views are bound.
        nativeAd.unregisterView();

        try
        {
            adContainer = (LinearLayout) findViewById(R.id.native_ad_container_word_of_the_day);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with the container as parent for its layout params, but attached only by
            // the addView below.
            adView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_300, adContainer, false);
            adContainer.addView(adView);

            LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
            AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
            // The AdChoices view is inserted first in its container.
            adChoicesContainer.addView(adChoicesView, 0);

            // Create native UI using the ad metadata.
            TextView adTitle = (TextView) adView.findViewById(R.id.native_ad_title);
            MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
            TextView adSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            TextView adBody = (TextView) adView.findViewById(R.id.native_ad_body);
            TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

            // Set the Text.
            adTitle.setText(nativeAd.getAdvertiserName());
            adBody.setText(nativeAd.getAdBodyText());
            adSocialContext.setText(nativeAd.getAdSocialContext());
            // INVISIBLE keeps the button's space when the ad has no call to action.
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Register the Title and CTA button to listen for clicks.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adTitle);
            clickableViews.add(nativeAdCallToAction);
            // Only the title and the call-to-action button are registered as clickable; the ad
            // view and media view are registered for display.
            nativeAd.registerViewForInteraction(adView, nativeAdMedia, clickableViews);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The interstitial is only loaded here; it is shown from onBackPressed().
     */
    private void loadInterstitialAd()
    {
        // Set the adUnitId
        interstitialAd.setAdUnitId(AdConfig.getAdUnitIdTwo());
        // Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading the interstitial ad
        interstitialAd.loadAd(adRequest);
        // Attached after loadAd(). On close it runs the superclass back handling directly, so this
        // class's onBackPressed() does not show the ad again.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed()
            {
                super.onAdClosed();
                WordOfTheDayActivity.super.onBackPressed();
            }
        });
    }

    private void initSoundPool()
    {
        // API 21 and above use the builder with media usage attributes, while older versions use
        // the stream-type constructor; both allow 6 simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        else
        {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private void loadSound(Word w)
    {
        int audioResId = w.getAudioResId();
        try
        {
            // The pool is null after onDestroy(), so unloading is skipped then; any exception in
            // this block is printed.
            if (soundPool != null)
                soundPool.unload(soundId);
            // Resource ids 1234, -1 and 0 are treated as having no clip. soundId then keeps its
            // previous value, and playSound() speaks the word instead.
            if (audioResId != 1234 && audioResId != -1 && audioResId != 0)
                soundId = soundPool.load(this, audioResId, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    protected void playSound(Word currentWord)
    {
        int audioResId = currentWord.getAudioResId();
        // For the same three ids as in loadSound(), the word is spoken through Speech with an
        // English locale instead of the pool.
        if (audioResId == 1234 || audioResId == -1 || audioResId == 0)
        {
            Speech.getInstance().setLocale(Locale.ENGLISH).say(currentWord.getWord());
        }
        else
        {
            // Plays at full volume on both channels, priority 1, no loop and normal rate.
            soundPool.play(soundId, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Called when the user clicks on the "Go Premium" button of this screen.
     *
     * @param v the clicked view.
     */
    public void onClickGoPremium(View v)
    {
        Intent premiumActivityIntent = new Intent(this, PremiumActivity.class);
        premiumActivityIntent.putExtra("isPromo", false);
        startActivity(premiumActivityIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow goes through onBackPressed(), so the interstitial logic applies
        // to it too.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // A loaded interstitial is shown first, and the activity leaves through the superclass
        // handling when it closes; otherwise MainActivity is started.
        if (interstitialAd.isLoaded())
        {
            // Replaces the listener set in loadInterstitialAd().
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                    WordOfTheDayActivity.super.onBackPressed();
                }
            });

            interstitialAd.show();
        }
        else
        {
            Intent home = new Intent(this, MainActivity.class);
            startActivity(home);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Nulling the pool makes loadSound()'s null check skip unloading from here on.
        soundPool.release();
        soundPool = null;
        // IllegalStateException is caught first, and any other RuntimeException from Speech is
        // logged too, so super.onDestroy() still runs.
        try
        {
            Speech.getInstance().shutdown();
        }
        catch (IllegalStateException e)
        {
            Crashlytics.log("Speech.getInstance() exception");
            e.printStackTrace();
        }
        catch (RuntimeException e)
        {
            Crashlytics.log("Speech.getInstance() exception");
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Runs for every view registered in showWord(): the word, meaning and examples. A long
        // press vibrates for 50 ms, copies the view's whole text to the clipboard and shows a
        // confirmation toast; no menu items are added.
        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(50);

        TextView tv = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(tv.getText());

        Toast.makeText(WordOfTheDayActivity.this,
                getResources().getString(R.string.copy_text),
                Toast.LENGTH_SHORT).show();
    }
}
