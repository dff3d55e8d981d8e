/*
 * Builds the vocabulary-selection screen each time the fragment starts. It reloads saved user and
 * progress data, shows a word of the day with day-by-day arrows, and fills one card per vocabulary
 * level with counts, an animated progress bar, an on/off switch and an open button. The word of
 * the day comes from a dated table that names a level and a row, which Word.load then reads from
 * that level's word and progress tables. Switch changes are stored through UserData, and at least
 * one stored vocabulary must stay selected. Around these, it may show a native ad, picks three
 * different invite images, may hide the rate-app block, and opens premium and watch-video dialogs
 * that call back into MainActivity.
 */
package com.veltario.oxford3000;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.ads.ProgressLoader;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.vocs.MyVocsActivity;
import com.veltario.oxford3000.vocs.VocsActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.msquare.widget.mprogressbar.MProgressBar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Relies on its host being MainActivity: several methods cast getActivity() to it to read the
 * premium, promo and guide flags and to call onClickGoPremium.
 */
public class SelectVocabularyFragment extends Fragment {

    long lastStartMillis;
    private final String tag = MoreAppsActivity.class.getSimpleName();
    /**
     * Day currently shown in the word-of-the-day card, in epoch milliseconds. The arrows move it
     * by whole days, and showWordOfTheDay reads it for the date label, so it must be updated
     * before that call.
     */
    private long wordOfTheDayMillis;
    /**
     * Fixed in onStart to the current time; the right arrow never leaves the shown day later than
     * this.
     */
    private long todayMillis;
    /**
     * Only the latest ad request is kept: loadNativeAd destroys the earlier one, and onDestroy
     * destroys the last.
     */
    private NativeAd nativeAd;
    /**
     * Both are set in showNativeAd, to the screen's ad container and to the ad layout inflated
     * into it.
     */
    private LinearLayout adContainer;
    private LinearLayout adView;

    @Override
    public void onStart() {
        super.onStart();

        // UserData and ProgressData are loaded first because everything below reads
        // UserData.instance or ProgressData.instance.
        UserData.loadFromFile(getContext());//load local user data

        ProgressData.load(getContext());

        // All three timestamps are taken at the same moment, so the shown day starts as today and
        // the right arrow starts at its upper bound.
        lastStartMillis = Calendar.getInstance().getTimeInMillis();
        wordOfTheDayMillis = Calendar.getInstance().getTimeInMillis();
        todayMillis = Calendar.getInstance().getTimeInMillis();

        RelativeLayout wodRelLayout = getActivity().findViewById(R.id.word_of_the_day_layout);
        // The word-of-the-day card is shown only when UserData reports vibration as enabled.
        // Otherwise, or when loading or showing throws, the card is removed with GONE.
        if (UserData.instance.getVibrationEnabled()) {
            try {
                // The arrows are wired only after today's word is shown. If there is no row for
                // today, the map is empty, parsing its index throws, and the card is hidden with
                // the arrows left unwired.
                HashMap<String, String> wordInfo = loadWordOfTheDay(wordOfTheDayMillis);
                showWordOfTheDay(wordInfo);
                setupWordOfTheDayButtons();
            } catch (Exception e) {
                e.printStackTrace();
                wodRelLayout.setVisibility(View.GONE);
            }
        } else {
            wodRelLayout.setVisibility(View.GONE);
        }
        setupVocabularyList();
        randomizeInviteImages();
        maybeLoadNativeAd();
        hideRateAppLayout();
        setupPremiumLayout();
    }


    @Override
    public void onDestroy() {
        // Releases the ad created by loadNativeAd; nativeAd is still null if no ad was requested
        // while this fragment lived.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }


    /**
     * Wires the two day arrows. A step that would leave the allowed range is undone and the arrow
     * for that direction is hidden. The opposite arrow is shown again once there is room to move
     * back.
     */
    private void setupWordOfTheDayButtons() {
        final ImageButton wordOfTheDayButtonLeft = getActivity().findViewById(R.id.word_of_the_day_button_left);
        final ImageButton wordOfTheDayButtonRight = getActivity().findViewById(R.id.word_of_the_day_button_right);
        wordOfTheDayButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one day (86,400,000 ms = 24 h). If that takes the value below 1 or
                // before the earliest stored day, the step is undone and the left arrow is hidden,
                // so the shown day never becomes zero or negative and always has a word.
                wordOfTheDayMillis -= DateUtils.DAY_IN_MILLIS;
                if (wordOfTheDayMillis < 1 || loadWordOfTheDay(wordOfTheDayMillis).isEmpty()) {
                    wordOfTheDayButtonLeft.setVisibility(View.INVISIBLE);
                    wordOfTheDayMillis += DateUtils.DAY_IN_MILLIS;
                } else {
                    wordOfTheDayButtonLeft.setVisibility(View.VISIBLE);
                    HashMap<String, String> wordInfo = loadWordOfTheDay(wordOfTheDayMillis);
                    showWordOfTheDay(wordInfo);
                }
                // After a successful step back, the shown day is earlier than today, so the right
                // arrow reappears. For example, today T becomes T − 86,400,000 after one left
                // click.
                if (wordOfTheDayMillis < todayMillis) {
                    wordOfTheDayButtonRight.setVisibility(View.VISIBLE);
                }
            }
        });
        wordOfTheDayButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, if the shown day is today (T), a right click gives T + 86,400,000.
                // That is above todayMillis, so it is rolled back to T and the right arrow hides.
                wordOfTheDayMillis += DateUtils.DAY_IN_MILLIS;
                if (wordOfTheDayMillis > todayMillis) {
                    wordOfTheDayButtonRight.setVisibility(View.INVISIBLE);
                    wordOfTheDayMillis -= DateUtils.DAY_IN_MILLIS;
                } else {
                    wordOfTheDayButtonRight.setVisibility(View.VISIBLE);
                    HashMap<String, String> wordInfo = loadWordOfTheDay(wordOfTheDayMillis);
                    showWordOfTheDay(wordInfo);
                }
                // Any positive day makes the left arrow visible again; the left handler hides it
                // once more if the earlier day has no word.
                if (wordOfTheDayMillis > 1) {
                    wordOfTheDayButtonLeft.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Finds a row whose day column lies within 12 hours either side of curDay. It returns that
     * row's word row number under "wordIndex" and its level, lower-cased, under "langLevel"; the
     * map is empty when nothing matches. A new helper is opened and closed on every call, so each
     * arrow click reads the database again.
     */
    private HashMap<String, String> loadWordOfTheDay(long curDay) {
        WordDatabaseHelper databaseHelper = new WordDatabaseHelper(getActivity(),
                "oxford_word_of_the_day.db", 1);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        HashMap<String, String> hashMap = new HashMap<>();
        Cursor cursor = db.query("table_word_of_the_day",
                null,
                "day>= ? AND day<= ?",
                new String[]{Long.toString(curDay - 12 * 60 * 60 * 1000),
                        Long.toString(curDay + 12 * 60 * 60 * 1000)},
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            int wordColumnLine = cursor.getColumnIndex("word_line");
            int langLevelColumnLine = cursor.getColumnIndex("language_level");
            // Both values are stored as strings; showWordOfTheDay parses the index back to an int.
            hashMap.put("wordIndex", cursor.getInt(wordColumnLine) + "");
            hashMap.put("langLevel", cursor.getString(langLevelColumnLine).toLowerCase() + "");
        }
        cursor.close();
        databaseHelper.close();
        return hashMap;
    }


    /**
     * Turns the map from loadWordOfTheDay into a displayed word. The level picks the tables, so
     * "b1" gives table_words_b1 and table_words_progress_b1, and the index selects the row through
     * Word.load. With an empty map, Integer.parseInt receives null and throws
     * NumberFormatException, which onStart catches.
     */
    private void showWordOfTheDay(HashMap<String, String> wordInfo) {
        String wordName;

        int wordIndex = Integer.parseInt(wordInfo.get("wordIndex"));
        String wordsTable = "table_words_" + wordInfo.get("langLevel");
        String progressTable = "table_words_progress_" + wordInfo.get("langLevel");

        TextView wordOfTheDayDate = getActivity().findViewById(R.id.word_of_the_day_date);
        TextView wordOfTheDayWord = getActivity().findViewById(R.id.word_of_the_day_word);

        int dbVersion = 1;
        Word word = Word.load(getActivity(),
                WordDatabaseHelper.wordsDbName(""), dbVersion, wordsTable,
                WordDatabaseHelper.progressDbName(""), dbVersion, progressTable,
                wordIndex);
        wordName = word.getWord();
        wordOfTheDayWord.setText(wordName);

        // The date comes from the field wordOfTheDayMillis, not from wordInfo, and is formatted in
        // the device locale's long style.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(wordOfTheDayMillis);
        wordOfTheDayDate.setText(dateFormat.format(calendar.getTime()) + "");

        // Lets the word shrink to fit its view, with the flashcard text size as the largest size
        // allowed.
        me.grantland.widget.AutofitHelper.create(wordOfTheDayWord).setMaxTextSize(getResources().getDimension(R.dimen.textSize_word_flashcard));
    }


    private void maybeLoadNativeAd() {
        AdConfig.loadAdConfig(getContext());

        // (int)(Math.random() * 10) yields 0 to 9, so the "< 3" test passes for 0, 1 and 2, about
        // 3 times in 10.
        int chanceToLoadAd = (int) (Math.random() * 10);//chance to load ad

        // Even after a passing draw, an ad is requested only for non-premium users with promotions
        // not hidden, ads enabled in the config just loaded, and a network up.
        if (chanceToLoadAd < 3 && !((MainActivity) getActivity()).isPremium
                && !((MainActivity) getActivity()).isPromoHidden && AdConfig.instance.getAdsEnabled() && isNetworkAvailable(getContext())) {
            loadNativeAd();
        }
    }

    /**
     * Creates a fresh ad object on each call; the listener below decides, when loading completes,
     * whether to render it.
     */
    private void loadNativeAd() {
        // Instantiate a NativeAd object; the earlier one is destroyed.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // The placement id comes from AdConfig, which maybeLoadNativeAd loads before calling this.
        nativeAd = new NativeAd(getActivity(), AdConfig.getPlacementIdFour());
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(tag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(tag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                showNativeAd(nativeAd);
                Log.d(tag, "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(tag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(tag, "Native ad impression logged!");
            }
        });
        // Request an ad
        nativeAd.loadAd();
    }


    /**
     * Inflates the ad layout into the screen's ad container, fills its texts from the ad, and
     * registers the title and call-to-action as click targets. Any exception stops the rendering
     * partway and is only printed.
     */
    private void showNativeAd(NativeAd nativeAd) {
        // Unregister any previously registered view
        nativeAd.unregisterView();

        try {
            adContainer = getActivity().findViewById(R.id.native_ad_container_select_vocabulary);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Add the Ad view into the ad container.
            adView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_300, adContainer, false);

            // Clearing first keeps a single ad view in the container when an ad is shown again.
            adContainer.removeAllViews();
            adContainer.addView(adView);

            // Add the AdChoicesView
            LinearLayout adChoicesContainer = getActivity().findViewById(R.id.ad_choices_container);
            AdChoicesView adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
            // The AdChoices view goes into a container looked up in the whole activity, at index
            // 0, ahead of any children already there.
            adChoicesContainer.addView(adChoicesView, 0);

            // Create native UI using the ad metadata.
            AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
            MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
            TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
            TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

            // Set the Text.
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
            // call to action.
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Create a list of clickable views
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);

            // Register the Title and CTA button to listen for clicks.
            nativeAd.registerViewForInteraction(
                    adView,
                    nativeAdMedia,
                    nativeAdIcon,
                    clickableViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Gives the three invite image views three different drawables out of nine. Each index is
     * (int)(Math.random() * 9), so 0 to 8, and the whole draw repeats until all three differ. For
     * example, (4, 4, 1) is drawn again, while (4, 7, 1) is kept.
     */
    private void randomizeInviteImages() {
        ImageView inviteImage1 = getActivity().findViewById(R.id.invite_1);
        ImageView inviteImage2 = getActivity().findViewById(R.id.invite_2);
        ImageView inviteImage3 = getActivity().findViewById(R.id.invite_3);
        int[] myImageList = new int[]{R.drawable.ic_invite_1, R.drawable.ic_invite_2, R.drawable.ic_invite_3,
                R.drawable.ic_invite_4, R.drawable.ic_invite_5, R.drawable.ic_invite_6, R.drawable.ic_invite_7,
                R.drawable.ic_invite_8, R.drawable.ic_invite_9};
        int imageToShow1, imageToShow2, imageToShow3;
        do {
            imageToShow1 = (int) (Math.random() * myImageList.length);
            imageToShow2 = (int) (Math.random() * myImageList.length);
            imageToShow3 = (int) (Math.random() * myImageList.length);
        } while (imageToShow1 == imageToShow2 || imageToShow1 == imageToShow3 || imageToShow2 == imageToShow3);
        inviteImage1.setImageResource(myImageList[imageToShow1]);
        inviteImage2.setImageResource(myImageList[imageToShow2]);
        inviteImage3.setImageResource(myImageList[imageToShow3]);

    }

    private void setupPremiumLayout() {
        RelativeLayout premiumLayout = getActivity().findViewById(R.id.premium_layout);
        // Premium users lose the whole premium block. For everyone else only the button row inside
        // it is made visible, and the rest of the block keeps its layout state.
        if (((MainActivity) getActivity()).isPremium) {
            //Hide premium layout
            premiumLayout.setVisibility(View.GONE);
        } else {
            //Show premium layout
            LinearLayout buttonLayout = getActivity().findViewById(R.id.premium_button_layout);
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideRateAppLayout() {
        // (int)(Math.random() * 8) yields 0 to 7. Outside daily mode nothing is hidden. In daily
        // mode the block and its spacer are hidden unless the draw is 7, so the prompt still shows
        // about 1 time in 8.
        int chanceToHide = (int) (Math.random() * 8);
        if (UserData.instance.isDailyMode() && chanceToHide != 7) {
            LinearLayout blockRateAppLayout = getActivity().findViewById(R.id.rate_app_layout);
            blockRateAppLayout.setVisibility(View.GONE);
            //hide space
            Space space = getActivity().findViewById(R.id.rate_app_space);
            space.setVisibility(View.GONE);
        }
    }


    /**
     * True only when there is an active network that is connected or connecting; with no active
     * network the info is null and the result is false.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Sets up one card per vocabulary key. Every view is found by resource name, built as prefix
     * plus key (for example "switch_voc_b1"), so each key needs matching ids in the layout.
     */
    private void setupVocabularyList() {
        final ArrayList<String> vocabularies = new ArrayList<>(Arrays.asList("a1", "a2", "b1", "b2", "c1", "c2", "my"));

        // Per key, the three maps hold the number shown as the total (also the progress
        // denominator), the number shown as learned and the number shown as mastered.
        HashMap<String, Integer> mapMax = new HashMap<>(); //hash map with maximum
        mapMax.put("a1", ProgressData.instance.getBestStreak());
        mapMax.put("a2", ProgressData.instance.getLastScore());
        mapMax.put("b1", ProgressData.instance.getTotalAnswers());
        mapMax.put("b2", ProgressData.instance.getCorrectAnswers());
        mapMax.put("c1", ProgressData.instance.getWrongAnswers());
        mapMax.put("c2", ProgressData.instance.getHintsUsed());
        mapMax.put("my", ProgressData.instance.getSessionCount());

        HashMap<String, Integer> mapLearned = new HashMap<>(); //hash map with learned
        mapLearned.put("a1", ProgressData.instance.getMeaningA1());
        mapLearned.put("a2", ProgressData.instance.getMeaningA2());
        mapLearned.put("b1", ProgressData.instance.getMeaningB1());
        mapLearned.put("b2", ProgressData.instance.getMeaningB2());
        mapLearned.put("c1", ProgressData.instance.getMeaningC1());
        mapLearned.put("c2", ProgressData.instance.getMeaningC2());
        mapLearned.put("my", ProgressData.instance.getContextA1());

        HashMap<String, Integer> mapMastered = new HashMap<>(); //hash map with mastered
        mapMastered.put("a1", ProgressData.instance.getContextA2());
        mapMastered.put("a2", ProgressData.instance.getContextB1());
        mapMastered.put("b1", ProgressData.instance.getContextB2());
        mapMastered.put("b2", ProgressData.instance.getContextC1());
        mapMastered.put("c1", ProgressData.instance.getContextC2());
        mapMastered.put("c2", ProgressData.instance.getLevelsUnlocked());
        mapMastered.put("my", ProgressData.instance.getStreak());

        for (final String vocabulary : vocabularies) {
            //get views and set them up
            final TextView totalWordsViewOfVoc = getActivity().findViewById(getActivity().getResources().getIdentifier("total_words_calc_" + vocabulary, "id", getActivity().getPackageName()));
            final TextView masteredWordsViewOfVoc = getActivity().findViewById(getActivity().getResources().getIdentifier("mastered_words_calc_" + vocabulary, "id", getActivity().getPackageName()));
            final TextView learnedWordsViewOfVoc = getActivity().findViewById(getActivity().getResources().getIdentifier("learned_words_calc_" + vocabulary, "id", getActivity().getPackageName()));
            final MProgressBar progressOfVoc = getActivity().findViewById(getActivity().getResources().getIdentifier("voc_progress_" + vocabulary, "id", getActivity().getPackageName()));
            final Button infoButtonOfVoc = getActivity().findViewById(getActivity().getResources().getIdentifier("info_button_select_voc_" + vocabulary, "id", getActivity().getPackageName()));
            Button openVocGo = getActivity().findViewById(getActivity().getResources().getIdentifier("open_voc_" + vocabulary, "id", getActivity().getPackageName()));
            //listener for Button
            openVocGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openVoc;
                    // Every key except "my" opens VocsActivity, and "my" opens MyVocsActivity;
                    // both receive the key as the "vocabularyName" extra.
                    if (!vocabulary.equals("my")) {
                        openVoc = new Intent(getActivity(), VocsActivity.class);
                    } else {
                        openVoc = new Intent(getActivity(), MyVocsActivity.class);
                    }
                    openVoc.putExtra("vocabularyName", vocabulary);
                    startActivity(openVoc);
                }
            });
            //set initial values to switches
            final Switch vocSwitch = getActivity().findViewById(getActivity().getResources().getIdentifier("switch_voc_" + vocabulary, "id", getActivity().getPackageName()));
            // The stored choice is applied before the change listener is attached further down, so
            // this does not run onVocabularySwitched.
            vocSwitch.setChecked(UserData.instance.isLangLevelChoice(getActivity(), vocabulary));
            // The info button marks a level that is selected but is neither enabled for the user
            // nor covered by a subscription; "a1" and "my" are never marked.
            if (vocSwitch.isChecked() && !vocabulary.equals("a1") && !vocabulary.equals("my") && !UserData.instance.isLevelEnabled(getActivity(), vocabulary) && !UserData.instance.isSubscribed(getActivity())) {
                infoButtonOfVoc.setVisibility(View.VISIBLE);
            }
            //listener for info button
            infoButtonOfVoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWatchVideoDialog(getActivity());
                }
            });

            //set listeners for switches
            vocSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // onVocabularySwitched may call setChecked(true) on this same switch. That
                    // re-enters this listener with checked true before the outer call continues
                    // with checked false.
                    onVocabularySwitched(getActivity(), vocabulary, vocabularies, checked, vocSwitch);
                    if (checked && !vocabulary.equals("a1") && !vocabulary.equals("my") && !UserData.instance.isLevelEnabled(getActivity(), vocabulary) && !UserData.instance.isSubscribed(getActivity())) {
                        infoButtonOfVoc.setVisibility(View.VISIBLE);
                        showWatchVideoDialog(getActivity());
                    } else {
                        // Turning a switch on for a level that needs no marking leaves the info
                        // button as it was; only turning it off hides it.
                        if (checked == false) {
                            infoButtonOfVoc.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Runs after every change, including a change that onVocabularySwitched
                    // rejected.
                    ProgressLoader.getInstance(getActivity()).cancelLoad();
                    ProgressLoader.getInstance(getActivity());

                }
            });

            // For "my", users who are not premium and have not seen the open-test guide get a
            // greyed-out card. It has light text colours, a disabled unchecked switch, and a go
            // button that opens the upgrade dialog instead of the vocabulary.
            if (vocabulary.equals("my")) {
                if (!((MainActivity) getActivity()).openTestGuideShown) {
                    if (!((MainActivity) getActivity()).isPremium) {
                        LinearLayout myVocBackground = getActivity().findViewById(R.id.my_voc_background);
                        myVocBackground.setBackground(getActivity().getResources().getDrawable(R.drawable.widget_select_voc_disable));
                        TextView myVocTextTitle = getActivity().findViewById(R.id.my_voc_text);
                        myVocTextTitle.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        totalWordsViewOfVoc.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        TextView myVocTextTotal = getActivity().findViewById(R.id.my_voc_total_words_text);
                        myVocTextTotal.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        progressOfVoc.setBackgroundColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        ImageView myVocImageLogo = getActivity().findViewById(R.id.my_voc_image);
                        myVocImageLogo.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorLIGHT), PorterDuff.Mode.DST_IN);
                        learnedWordsViewOfVoc.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        masteredWordsViewOfVoc.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        TextView myVocTextMastered = getActivity().findViewById(R.id.my_voc_mastered_text);
                        myVocTextMastered.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        TextView myVocTextLearned = getActivity().findViewById(R.id.my_voc_learned_text);
                        myVocTextLearned.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                        vocSwitch.setEnabled(false);
                        // The change listener is already attached. If the switch was on, this runs
                        // onVocabularySwitched with checked false, which either stores that choice
                        // or forces the switch back on when it is the only selection.
                        vocSwitch.setChecked(false);
                        openVocGo.setBackground(getActivity().getResources().getDrawable(R.drawable.button_select_voc_disable));
                        openVocGo.setText(getActivity().getResources().getString(R.string.get_it));
                        // Replaces the listener set earlier in this loop, so the button no longer
                        // opens MyVocsActivity.
                        openVocGo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showUpdateAccessDialog(getActivity());
                            }
                        });
                    }
                }
            }
            //fill in progress bars of vocabularies
            updateVocabularyProgress(progressOfVoc,
                    totalWordsViewOfVoc,
                    learnedWordsViewOfVoc,
                    masteredWordsViewOfVoc,
                    mapMax.get(vocabulary),
                    mapLearned.get(vocabulary), mapMastered.get(vocabulary));
        }
    }


    /**
     * Reuses the rewarded-video dialog layout with only its first text line shown. The premium
     * button closes the dialog and hands off to MainActivity.onClickGoPremium; the other button
     * only closes it.
     */
    private void showWatchVideoDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_oops_rewarded_needed);

        TextView dialogTitle = dialog.findViewById(R.id.dialog_text_1);
        dialogTitle.setText(getActivity().getResources().getString(R.string.info_about_watch_video));
        TextView dialogText2 = dialog.findViewById(R.id.dialog_text_2);
        dialogText2.setVisibility(View.GONE);
        TextView dialogText3 = dialog.findViewById(R.id.dialog_text_3);
        dialogText3.setVisibility(View.GONE);

        Button premiumButton = dialog.findViewById(R.id.unlock_full_experience);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onClickGoPremium(v);
            }
        });
        final Button seeRewarded = dialog.findViewById(R.id.see_rewarded);
        seeRewarded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        //show
        dialog.show();
    }


    /**
     * Counts how many of the seven vocabularies are stored as chosen. Saving happens after the
     * count, so the switched vocabulary still counts with its old state. Unchecking when the count
     * is 1 or less (for example, only "b1" stored and the user turns b1 off) puts the switch back
     * on and shows a toast anchored to it instead of saving; any other change is saved.
     */
    private void onVocabularySwitched(Context context, String vocabulary, ArrayList<String> vocabularies, boolean checked, Switch vocSwitch) {
        int vocCount = 0;
        for (String localVocabulary : vocabularies) {
            if (UserData.instance.isLangLevelChoice(context, localVocabulary)) {
                vocCount++;
            }
        }
        if (vocCount <= 1 && !checked) {
            vocSwitch.setChecked(true);

            // at least one vocabulary must stay selected
            AnchoredToast myAnchoredToast = new AnchoredToast(getActivity(),
                    vocSwitch,
                    getActivity().getResources().getString(R.string.select_voc_warning),
                    0f,
                    Toast.LENGTH_LONG,
                    0);
            myAnchoredToast.styleToast().show();
        } else {
            UserData.instance.saveLangLevelChoice(getActivity(), vocabulary, checked);
        }
    }

    /**
     * Writes the three numbers as text, then animates the bar with mastered as the primary
     * progress and learned as the secondary progress.
     */
    private void updateVocabularyProgress(MProgressBar progressbar, TextView wordsView,
                                          TextView learnedWordsViewOfVoc, TextView masteredWordsViewOfVoc,
                                          int max, int numberLearned, int numberMastered) {
        wordsView.setText(max + "");//set Total words Number for Vocabulary
        masteredWordsViewOfVoc.setText(numberMastered + "");//set Mastered words Number for Vocabulary
        learnedWordsViewOfVoc.setText(numberLearned + "");//set Learned words Number for Vocabulary

        animateProgress(progressbar, max, numberMastered, numberLearned);
    }

    /**
     * Converts counts into whole percentages of max using integer division, so fractions are
     * dropped. For example, max 120 and mastered 37 give 3700 / 120 = 30. The animation runs from
     * 0 to these percentages over 1000 ms.
     */
    private void animateProgress(MProgressBar progressbar, int max, int progress, int secondaryProgress) {
        if (max == 0) max = 1;//preventing divide by zero error
        int percentMastered = 100 * progress / max;
        int percentLearned = 100 * secondaryProgress / max;
        ProgressAnimation progressAnimation = new ProgressAnimation(progressbar, 0, percentMastered, percentLearned);
        progressAnimation.setDuration(1000);
        progressbar.startAnimation(progressAnimation);
    }


    /**
     * The premium-upgrade dialog opened from the locked "my" card. Its single button closes the
     * dialog and calls MainActivity.onClickGoPremium.
     */
    private void showUpdateAccessDialog(Context context) {
        final Dialog dialogPremium = new Dialog(context);
        dialogPremium.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPremium.setContentView(R.layout.dialog_oops_update_access);

        Button premiumButton = dialogPremium.findViewById(R.id.unlock_full_experience);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPremium.cancel();
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onClickGoPremium(v);
            }
        });

        //show
        dialogPremium.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_select_vocabulary, container, false);
        // Tapping the word opens WordOfTheDayActivity with the shown day read at tap time, so it
        // follows any arrow navigation done since onStart.
        TextView wordOfTheDayBox = rootView.findViewById(R.id.word_of_the_day_word);
        wordOfTheDayBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WordOfTheDayActivity.class);
                intent.putExtra("CurrentDay", wordOfTheDayMillis);
                startActivity(intent);
            }
        });
        return rootView;
    }

  @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.word_of_the_day_layout);
        view.findViewById(R.id.fl_adplaceholder_select_voc_fragment);
        view.findViewById(R.id.word_of_the_day_word);
        view.findViewById(R.id.word_of_the_day_button_left);
        view.findViewById(R.id.word_of_the_day_date);
        view.findViewById(R.id.word_of_the_day_button_right);

    }
}
