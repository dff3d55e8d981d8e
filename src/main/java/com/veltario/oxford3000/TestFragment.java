/*
 * Builds the tests tab. For each language level from a1 to c2 and each test type, meaning and
 * context, it fills a card from saved progress and wires the card's button to start a test, offer
 * a retake or show an upgrade prompt. onStart reloads UserData, ProgressData and AdConfig before
 * anything reads their instance fields, then calls setupTestCards and maybeShowNativeAd. Card
 * views are found through the host activity by building resource id names from the type and the
 * level. The test id range handed to a test activity comes from getStartTestId and getLastTestId,
 * which sum per-level counts from TestRecord. A retake clears that level's rows in the tests
 * database and redraws only that card.
 */
package com.veltario.oxford3000;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.veltario.oxford3000.ads.AnalyticsReporter;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.tests.TestContextActivity;
import com.veltario.oxford3000.tests.TestMeaningActivity;
import com.veltario.oxford3000.tests.TestRecord;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TestFragment extends Fragment {

    //ADS:
    private NativeAd nativeAd;
    /**
     * The inflated ad layout and the container it is placed in, both set by showNativeAd each time
     * an ad loads.
     */
    private LinearLayout adView;
    private LinearLayout adContainer;

    /**
     * Log tag used by the ad listener callbacks.
     */
    private final String tag = MainActivity.class.getSimpleName();


    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public TestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        // Runs each time the fragment becomes visible again, including on return from a test
        // activity, so the cards are rebuilt from newly loaded progress. The three loads must come
        // before setupTestCards and maybeShowNativeAd, which read UserData.instance,
        // ProgressData.instance and AdConfig.instance.
        super.onStart();
        // loads user data
        UserData.loadFromFile(getContext());

        // loads progress data
        ProgressData.load(getContext());
        // loads status of the ads
        AdConfig.loadAdConfig(getContext());

        setupTestCards();

        maybeShowNativeAd();

    }

    private void setupTestCards(){
        // Level codes are lowercase because they are joined into view id names and compared with
        // the lowercased test_language_level column in resetTest.
        ArrayList<String> levels = new ArrayList<String>(Arrays.asList("a1", "a2", "b1", "b2", "c1", "c2"));
        ArrayList<String> testTypes = new ArrayList<String>(Arrays.asList("meaning", "context"));
        // Holds one launch Intent per test type, keyed by type name. All six levels of a type
        // share that Intent, so each click must set every per-level extra before it starts the
        // activity.
        HashMap<String, Intent> intents = new HashMap<String, Intent>();
        Intent testIntent;

        testIntent = new Intent(getActivity(), TestMeaningActivity.class);
        testIntent.putExtra("TABLE", "table_tests_meaning");  // here the name of the table is inputted
        testIntent.putExtra("testName", R.string.test_meaning_ui);  // here title is passed
        // A copy is stored, so the context Intent built next stays separate from the meaning
        // Intent.
        intents.put(testTypes.get(0), new Intent(testIntent));

        testIntent = new Intent(getActivity(), TestContextActivity.class);
        testIntent.putExtra("TABLE", "table_tests_context");  // here the name of the table is inputted
        testIntent.putExtra("testName", R.string.test_context);  // here title is passed
        intents.put(testTypes.get(1), new Intent(testIntent));

        for(int i = 0; i < levels.size(); i++) {

            // A level is locked only when it is not enabled and the user is not subscribed. A
            // locked level has both of its cards greyed out and skips the progress setup below.
            if (!UserData.instance.isLevelEnabled(getActivity(), levels.get(i))) {

                if(!UserData.instance.isSubscribed(getActivity())) {
                    lockTestCard(levels.get(i));
                    continue;
                }
            }

            // Views are looked up by name. For example, type "context" with level "b1" gives the
            // id name context_test_score_b1, resolved through getIdentifier in the app's package.
            for( String type: testTypes ) {
                // text views and buttons
                final TextView testScoreTextView = (TextView) getActivity().findViewById(getActivity().getResources().getIdentifier(type+"_test_score_" + levels.get(i), "id", getActivity().getPackageName()));
                final ImageView testMedalImage = (ImageView) getActivity().findViewById(getActivity().getResources().getIdentifier(type+"_test_medal_" + levels.get(i), "id", getActivity().getPackageName()));
                final RoundCornerProgressBar testProgressBar = (RoundCornerProgressBar) getActivity().findViewById(getActivity().getResources().getIdentifier(type+"_test_progress_" + levels.get(i), "id", getActivity().getPackageName()));
                final TextView testCompleteTextView = (TextView) getActivity().findViewById(getActivity().getResources().getIdentifier(type+"_test_complete_" + levels.get(i), "id", getActivity().getPackageName()));
                final Button continueButton = (Button) getActivity().findViewById(getActivity().getResources().getIdentifier(type+"_test_open_button_" + levels.get(i), "id", getActivity().getPackageName()));
                // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
                int wordsTested = ProgressData.instance.getCorrectCounts().get(type).get(levels.get(i));
                // wordsTested comes from the correct counts and drives the progress bar and the
                // resume point, while the score text shows the wrong count. Each map is keyed
                // first by type, then by level.
                int maxScore = ProgressData.instance.getMaxScores().get(type).get(levels.get(i));
                testScoreTextView.setText("" + ProgressData.instance.getWrongCounts().get(type).get(levels.get(i)));
                testProgressBar.setMax(maxScore);
                testProgressBar.setProgress(wordsTested);
                testCompleteTextView.setText(wordsTested + "/" + maxScore);
                final String level = levels.get(i);
                // Both ids are computed here and captured by the click listener, so they stay as
                // they were at the last onStart.
                final int testId = getStartTestId(level, wordsTested);
                final int lastId = getLastTestId(level);

                // There are three states. A card that is not finished gets open or continue. A
                // finished card with a nonzero maximum gets a medal and a retake button. With a
                // maximum of 0, the button keeps its layout text and gets no listener. For
                // example, 12 of 40 shows 12/40 and resumes at getStartTestId(level, 12).
                if (wordsTested < maxScore) {

                    if (wordsTested > 0){ // continue button here:
                        continueButton.setText(getActivity().getResources().getString(R.string.continue_button));
                    }
                    continueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // These puts overwrite whatever an earlier click on another level of
                            // the same type left on the shared Intent.
                            intents.get(type).putExtra("testId", testId);
                            intents.get(type).putExtra("testLastId", lastId);
                            intents.get(type).putExtra("langLevel", level);
                            startActivity(intents.get(type));
                        }
                    });
                }else if(maxScore != 0) {
                    // test is completed:
                    testMedalImage.setVisibility(View.VISIBLE);
                    continueButton.setText(getActivity().getResources().getString(R.string.retake_button));
                    continueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The card's views are passed on so resetTest can redraw this one card
                            // without rebuilding the others.
                            showRetakeDialog(getActivity(), type, level, continueButton, testScoreTextView, testMedalImage, testCompleteTextView, testProgressBar);
                        }
                    });

                }
            }

        }
    }

    /**
     * Greys out both cards of a level and makes the button open the upgrade dialog instead of a
     * test. Ids are built the same way as in setupTestCards, plus extra names such as
     * meaning_test_a2 for the card layout itself.
     */
    private void lockTestCard(String level){
        ArrayList<String> testTypes = new ArrayList<String>(Arrays.asList("meaning", "context"));
        for(String type: testTypes)
        {
            LinearLayout testLayout = (LinearLayout) getActivity().findViewById(getActivity().getResources().getIdentifier(type +"_test_" + level, "id", getActivity().getPackageName()));
            final TextView testTextView = (TextView) getActivity().findViewById(getActivity().getResources().getIdentifier(type +"_test_text_" + level, "id", getActivity().getPackageName()));
            final TextView langLevelTextView = (TextView) getActivity().findViewById(getActivity().getResources().getIdentifier(type +"_test_lang_level_" + level, "id", getActivity().getPackageName()));
            final TextView testScoreTextView = (TextView) getActivity().findViewById(getActivity().getResources().getIdentifier(type + "_test_score_" + level, "id", getActivity().getPackageName()));
            final RoundCornerProgressBar testProgressBar = (RoundCornerProgressBar) getActivity().findViewById(getActivity().getResources().getIdentifier(type + "_test_progress_" + level, "id", getActivity().getPackageName()));
            final TextView testCompleteTextView = (TextView) getActivity().findViewById(getActivity().getResources().getIdentifier(type + "_test_complete_" + level, "id", getActivity().getPackageName()));
            final Button openButton = (Button) getActivity().findViewById(getActivity().getResources().getIdentifier(type + "_test_open_button_" + level, "id", getActivity().getPackageName()));
            testLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.widget_select_voc_disable));
            testTextView.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
            langLevelTextView.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
            langLevelTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock, 0);
            testScoreTextView.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
            testCompleteTextView.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
            testProgressBar.setProgressBackgroundColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
            openButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_select_voc_disable));
            openButton.setText(getActivity().getResources().getString(R.string.get_it));
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpdateAccessDialog(getActivity());
                }
            });
        }
    }

    /**
     * Shows the upgrade prompt. The unlock button closes it and calls
     * MainActivity.onClickGoPremium, so the host activity must be a MainActivity.
     */
    private void showUpdateAccessDialog(final Context context){
        final Dialog accessDialog = new Dialog(context);
        accessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        accessDialog.setContentView(R.layout.dialog_oops_update_access);

        // unlock button:
        Button unlockButton = (Button) accessDialog.findViewById(R.id.unlock_full_experience);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessDialog.cancel();
                ((MainActivity)getActivity()).onClickGoPremium(v);
            }
        });
        // - - - - - -
        accessDialog.show();
    }

    /**
     * Asks for confirmation before wiping a level's results. Only the OK button reaches resetTest,
     * and cancel just closes the dialog.
     */
    private void showRetakeDialog(final Context context, final String type, final String level, final Button continueButton, final TextView testScoreTextView, final ImageView testMedalImage, final TextView testCompleteTextView, final RoundCornerProgressBar testProgressBar){
        final Dialog retakeDialog = new Dialog(context);
        retakeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        retakeDialog.setContentView(R.layout.dialog_retake_test);

        // ok button:
        Button okButton = (Button) retakeDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting screen belongs to the dialog layout, and resetTest shows it while it
                // clears rows. The dialog is cancelled only after resetTest returns, because the
                // reset runs on the calling thread.
                RelativeLayout waitingView = (RelativeLayout) retakeDialog.findViewById(R.id.waiting_screen);
                resetTest(context, type, level, continueButton, testScoreTextView, testMedalImage, waitingView, testCompleteTextView, testProgressBar);
                retakeDialog.cancel();
            }
        });
        // cancel button:
        Button cancelButton = (Button) retakeDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retakeDialog.cancel();
            }
        });
        // - - - - - -
        retakeDialog.show();
    }


    /**
     * Clears a level's saved results in the tests database, then puts the card views back to the
     * not-started state. If the database work throws, the method returns before any view is reset.
     */
    private void resetTest(Context context, String type, String level, Button continueButton, TextView testScoreTextView, ImageView testMedalImage, RelativeLayout waitingView, TextView testCompleteTextView, RoundCornerProgressBar testProgressBar){
        waitingView.setVisibility(View.VISIBLE);
        String tableName = "";
        Intent testIntent = null;
        // Only "meaning" and "context" select a table and a test activity, and setupTestCards
        // passes only these two types.
        switch (type){
            case "meaning":
                tableName = "table_tests_meaning";
                testIntent = new Intent(getActivity(), TestMeaningActivity.class);
                testIntent.putExtra("TABLE", tableName); // here the name of the table is inputted
                testIntent.putExtra("testName", R.string.test_meaning_ui);  // here title is passed
                break;
            case "context":
                tableName = "table_tests_context";
                testIntent = new Intent(getActivity(), TestContextActivity.class);
                testIntent.putExtra("TABLE", tableName); // here the name of the table is inputted
                testIntent.putExtra("testName", R.string.test_context);  // here title is passed
                break;
        }
        try{
            String DBName = "oxford_tests.db";
            int version = 1;
            // Opens oxford_tests.db at version 1 through WordDatabaseHelper. The same handle
            // serves the query and the updates below.
            SQLiteDatabase db = new WordDatabaseHelper(context, DBName, version).getReadableDatabase();
            // Reads every row of the table and filters by level in Java, matching the lowercased
            // test_language_level value against the lowercase level code.
            Cursor cursor = db.query(tableName, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String testLevel = cursor.getString(cursor.getColumnIndex("test_language_level")).toLowerCase();
                    int testId = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (testLevel.equals(level)) {
                        ContentValues cv = new ContentValues();
                        cv.put("test_is_complete", 0);
                        cv.put("test_score", 0);
                        // Each matching row is updated by its _id, setting both the complete flag
                        // and the score back to 0.
                        db.update(tableName, cv, "_id = ?", new String[] {Integer.toString(testId)});
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (SQLiteException se ) {
            se.printStackTrace();
            // The rows were not cleared, so the card keeps its scores.
            return;
        }

        AnalyticsReporter.getInstance(context);
        // reseting the interface
        testScoreTextView.setText("0");
        testMedalImage.setVisibility(View.GONE);
        // The maximum is read from ProgressData, so the card shows, for example, 0/40.
        testCompleteTextView.setText("0/" + ProgressData.instance.getMaxScores().get(type).get(level));
        testProgressBar.setProgress(0);
        // After a reset, the button starts the level from its first test instead of offering
        // another retake.
        continueButton.setText(getActivity().getResources().getString(R.string.open_vocabulary));

        // Copied into a final local so the click listener can capture it.
        final Intent openIntent = testIntent;
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start id uses 0 answered, which is the first id of the level, whatever
                // ProgressData still holds.
                openIntent.putExtra("testId", getStartTestId(level, 0));
                openIntent.putExtra("testLastId", getLastTestId(level));
                openIntent.putExtra("langLevel", level);
                startActivity(openIntent);
            }
        });
        waitingView.setVisibility(View.GONE);
    }

    /**
     * Returns the id of the first test of a level plus wordsTested. Each level adds one more
     * TestRecord term than the level before it. For example, b1 with 3 answered gives 3 +
     * getA1TestCount() + getA2TestCount(). An unknown level returns 0 and ignores
     * wordsTested.
     */
    private int getStartTestId(String level, int wordsTested){
        // a1 needs no offset, so its result is just wordsTested. If getA1TestCount() returns 10,
        // a2 with 3 answered gives 13.
        int startTestId = wordsTested;
        switch (level){
            case "a1":
                break;
            case "a2":
                startTestId = wordsTested + TestRecord.getA1TestCount();
                break;
            case "b1":
                startTestId = wordsTested + TestRecord.getA1TestCount() + TestRecord.getA2TestCount();
                break;
            case "b2":
                startTestId = wordsTested + TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount();
                break;
            case "c1":
                startTestId = wordsTested + TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount() + TestRecord.getB2TestCount();
                break;
            case "c2":
                startTestId = wordsTested + TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount() + TestRecord.getB2TestCount() + TestRecord.getC1TestCount();
                break;
            default:
                startTestId = 0;
                break;
        }
        return startTestId;
    }

    /**
     * Returns the last test id of a level, inclusive. It sums one term more than getStartTestId
     * does for the same level, then subtracts 1. So a1 covers 0 to getA1TestCount() - 1, and
     * a2 starts at getA1TestCount(). An unknown level gives -1.
     */
    private int getLastTestId(String level){
        // If getA1TestCount() is 10 and getA2TestCount() is 8, a2 gives 18 - 1 = 17, so a2 covers
        // ids 10 to 17.
        int lastTestId = 0;
        switch (level){
            case "a1":
                lastTestId = TestRecord.getA1TestCount();
                break;
            case "a2":
                lastTestId = TestRecord.getA1TestCount() + TestRecord.getA2TestCount();
                break;
            case "b1":
                lastTestId = TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount();
                break;
            case "b2":
                lastTestId = TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount() + TestRecord.getB2TestCount();
                break;
            case "c1":
                lastTestId = TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount() + TestRecord.getB2TestCount() + TestRecord.getC1TestCount();
                break;
            case "c2":
                lastTestId = TestRecord.getA1TestCount() + TestRecord.getA2TestCount() + TestRecord.getB1TestCount() + TestRecord.getB2TestCount() + TestRecord.getC1TestCount() + TestRecord.getC2TestCount();
                break;
        }
        lastTestId = lastTestId -1;
        return lastTestId;
    }

    /**
     * Decides whether to request an ad on this onStart. A random digit from 0 to 9 must be below
     * 4, which is about a 40% chance. The user must also not be premium, the promo must not be
     * hidden, ads must be enabled in AdConfig and a network must be up. The host is cast to
     * MainActivity to read its flags.
     */
    private void maybeShowNativeAd(){
        int rand = (int) (Math.random() * 10);
        if(rand < 4 && !((MainActivity)getActivity()).isPremium && !((MainActivity)getActivity()).isPromoHidden && AdConfig.instance.getAdsEnabled()){
            if( isNetworkAvailable(getContext())) {
                loadNativeAd();
            }
        }
    }

    private void loadNativeAd() {
        // Each call replaces the field with a new request. The placement id comes from AdConfig.
        nativeAd = new NativeAd(getActivity(), AdConfig.getPlacementIdThree());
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
                    // Drops a load result that belongs to an older request, since a later onStart
                    // may have replaced the field.
                    return;
                }
                // Inflate Native Ad into Container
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
                // Native ad impression
                Log.d(tag, "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    private void showNativeAd(NativeAd nativeAd){
        // Detaches any views registered for an earlier ad before this ad's views are registered.
        nativeAd.unregisterView();
        try {
            adContainer = (LinearLayout) getActivity().findViewById(R.id.native_ad_container_test_fragment);
            // Create native UI using the ad metadata.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated with adContainer as parent only for layout params. It is added by hand
            // after the container is cleared, so the container holds a single ad layout however
            // many ads load.
            adView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_250, adContainer, false);
            adContainer.removeAllViews();
            adContainer.addView(adView);
            LinearLayout adChoicesContainer = (LinearLayout) getActivity().findViewById(R.id.ad_choices_container_250);
            AdChoicesView adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
            adChoicesContainer.addView(adChoicesView, 0);

            TextView adTitle = (TextView) adView.findViewById(R.id.native_ad_title_250);
            MediaView nativeAdIcon = (MediaView) adView.findViewById(R.id.native_ad_media_250);
            TextView adSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context_250);
            TextView adBody = (TextView) adView.findViewById(R.id.native_ad_body_250);
            TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label_250);
            Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action_250);
            // Setting the Text.
            adTitle.setText(nativeAd.getAdvertiserName());
            adBody.setText(nativeAd.getAdBodyText());
            adSocialContext.setText(nativeAd.getAdSocialContext());
            // INVISIBLE, unlike GONE, keeps the button's space in the layout whether or not a call
            // to action exists.
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Adding the clickable views
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adTitle);
            clickableViews.add(nativeAdCallToAction);

            // Register the Title and CTA button to listen for clicks.
            nativeAd.registerViewForInteraction(
                    adView,
                    nativeAdIcon,
                    clickableViews);
        }catch (Exception e){
            // Any failure while building the ad view is printed, and the fragment carries on
            // without an ad.
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no active network, and true while one is connected or
     * connecting. It is reached only after the random and flag checks in maybeShowNativeAd pass.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }
}
