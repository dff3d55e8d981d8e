/*
 * Shows one vocabulary as a scrolling list of word cards and lets the user search it, filter it by
 * learning state and mark every word as learning or not. onCreate reads the premium state and the
 * vocabulary name from the intent and picks the word and progress databases and tables. It then
 * loads the word IDs and hands them, with the database details and a shared SoundPool, to a new
 * WordCardAdapter. Searches and filters scan the word table against the progress table and rebuild
 * the adapter from the matching IDs. Non-premium users without the no-ads option see a premium
 * banner, and sometimes an interstitial ad that plays before leaving with Back.
 */
package com.veltario.oxford3000.vocs;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.PremiumActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.AnalyticsReporter;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import net.gotev.speech.Speech;

public class VocsActivity extends AppCompatActivity {

    /**
     * IDs handed to the adapter; filled by loadWordIds and replaced by a submitted search.
     */
    protected ArrayList<Integer> wordIds;
    /**
     * Set together in loadVocabularyTables and passed unchanged to every adapter, filterWords and
     * markAll.
     */
    protected String wordsTable, progressTable, dbName, progressDbName;
    /**
     * firstId and lastId bound both the IDs listed by loadWordIds and the rows updated by markAll.
     */
    protected int dbVersion, progressDbVersion, firstId = 0, lastId = 0;
    protected RecyclerView recyclerView;
    protected WordCardAdapter adapter;
    protected String vocabularyName;
    protected String title;
    protected boolean isPremium;
    protected boolean hasPromo;
    private InterstitialAd interstitialAd;
    private SoundPool soundPool;

    private String searchQuery;
    private Runnable refreshTask;
    /**
     * The list of the latest scan; each filterWords call fills a new list of its own and returns
     * it, and the UI refresh task shows copies of it.
     */
    private ArrayList<Integer> matchedIds = new ArrayList<>();
    /**
     * Cleared at the start of each scan and set once its cursors are closed.
     */
    boolean searchDone = false;

    // Filters
    private final int filterAll = 0,
            filterMastered = 1,
            filterLearned = 2,
            filterSkipped = 3,
            stateFour = 4,
            stateFive = 5;
    /**
     * Chosen from the options menu and read by filterWords on each row that matches the query.
     */
    private int filterMode = filterAll;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLayout must run before any findViewById call below, since the toolbar, banner and
        // list all live in the content view it sets.
        super.onCreate(savedInstanceState);

        // Disable landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Subclasses can override initLayout to use another layout.
        initLayout();

        // Load premium state
        loadPremiumState();

        // Load title
        vocabularyName = getIntent().getStringExtra("vocabularyName");
        // Needs vocabularyName from the intent, so it must follow the line above.
        updateTitle();
        // Use toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        // title was built by updateTitle above; the action bar is read only after
        // setSupportActionBar installs the toolbar.
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Created before setupPremiumLayout, because loadAd and onBackPressed both use this
        // object.
        interstitialAd = new InterstitialAd(this);
        // Relies on isPremium and hasPromo from loadPremiumState.
        setupPremiumLayout();

        // Text to speech
        Speech.init(this, getPackageName());
        // Must exist before loadVocabularyTables, because loadWordIds appends to it.
        wordIds = new ArrayList<>();
        loadVocabularyTables();
        // Created before showWords so the adapter gets a working SoundPool.
        initSoundPool();

        showWords(wordIds);

    }

    protected void updateTitle() {
        // The name is upper-cased after the level label, so a name of "b2" gives the label, a
        // space and "B2".
        title = getResources().getString(R.string.lang_level) + " " + vocabularyName.toUpperCase();
    }

    private void loadPremiumState() {
        // Both flags are read once here; setupPremiumLayout, loadAd and each adapter use these
        // copies.
        isPremium = UserData.instance.isSubscribed(this);
        hasPromo = UserData.instance.isNoAdsEnabled(this);
    }

    /**
     * buttonRule is a RelativeLayout rule that is added next to the bottom alignment for the
     * guide's button.
     */
    protected void showGuide(View view, String guideKey, Layout.Alignment textAlignment, int buttonRule) {
        // Show guide
        if (shouldShowGuide(guideKey)) {
            // Header text is large and bold
            TextPaint headerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            // The header paint is sized like a flashcard word, and the body paint like a meaning.
            headerTextPaint.setTextSize(getResources().getDimension(R.dimen.textSize_word_flashcard));
            headerTextPaint.setFakeBoldText(true);
            headerTextPaint.setStrikeThruText(false);
            headerTextPaint.setColor(getResources().getColor(R.color.white));
            TextPaint bodyTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            bodyTextPaint.setTextSize(getResources().getDimension(R.dimen.textSize_meaning));
            bodyTextPaint.setStrikeThruText(false);
            bodyTextPaint.setColor(getResources().getColor(R.color.backgroundDark));
            Button buttonContinue = (Button) getLayoutInflater().inflate(R.layout.button_app_guide, null);
            buttonContinue.setText(getResources().getString(R.string.got_it));

            ViewTarget viewTarget = new ViewTarget(view);
            // Uses the material showcase style with the inflated "got it" button as its end
            // button.
            final ShowcaseView mGuideView = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setStyle(R.style.AppGuideTheme)
                    .setContentTitlePaint(headerTextPaint)
                    .setContentTextPaint(bodyTextPaint)
                    .replaceEndButton(buttonContinue)
                    .build();
            mGuideView.setShowcase(viewTarget, true);
            // Title and text come from the GuideStep entry for guideKey, so a key passed here must
            // be in GuideStep.steps.
            mGuideView.setContentTitle(getResources().getString(GuideStep.steps.get(guideKey).getTitleRes()));
            mGuideView.setContentText(getResources().getString(GuideStep.steps.get(guideKey).getMessageRes()));
            mGuideView.setDetailTextAlignment(textAlignment);
            mGuideView.setTitleTextAlignment(textAlignment);
            RelativeLayout.LayoutParams paramsView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Applied with ALIGN_PARENT_BOTTOM, so a rule of ALIGN_PARENT_LEFT puts the button in
            // the bottom-left corner.
            paramsView.addRule(buttonRule);
            mGuideView.setButtonPosition(paramsView);
            mGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the showcase hides it.
                    mGuideView.hide();
                }
            });

            // Disable this guide step
            GuideStep.steps.get(guideKey).setCompleted(true);
            // Save it
            GuideStep.saveSteps(this);
        }
    }

    /**
     * Reloads the steps on each call, then allows only two keys; any other key returns false and
     * no guide is shown.
     */
    private boolean shouldShowGuide(String guideTag) {
        // Load guide steps
        GuideStep.loadSteps(this);

        switch (guideTag) {
            case "Vocs_flashcard": {
                // The flashcard guide is for built-in vocabularies only, never for "my".
                if (!GuideStep.steps.get("Vocs_flashcard").getCompleted() && !vocabularyName.equals("my")) {
                    return true;
                }
                break;
            }
            case "Vocs_add_new_word": {
                // The add-word guide is for the "my" vocabulary only.
                if (!GuideStep.steps.get("Vocs_add_new_word").getCompleted() && vocabularyName.equals("my")) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Set content view
     */
    protected void initLayout() {
        // Subclasses may replace this, but the layout must still provide my_toolbar,
        // vocs_go_premium, rv and waiting_screen.
        setContentView(R.layout.activity_vocs);
    }

    private void setupPremiumLayout() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.vocs_go_premium);
        // Premium hides the banner and skips ads; everyone else gets a clickable banner and an ad
        // attempt.
        if (isPremium) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.secondMAIN));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickGoPremium(v);
                }
            });
            loadAd();
        }
    }

    /**
     * Chooses the databases and tables from vocabularyName, then loads the IDs.
     */
    protected void loadVocabularyTables() {
        // Load DB name
        if (vocabularyName.equals("my")) {
            // The user's own list has its own databases, and both its words and progress are read
            // from "table_words_my".
            dbName = WordDatabaseHelper.wordsDbName("_my");
            dbVersion = 1;
            wordsTable = "table_words_my";
            progressDbName = WordDatabaseHelper.progressDbName("_my");
            progressDbVersion = 1;
            progressTable = "table_words_my";
        } else {
            dbName = WordDatabaseHelper.wordsDbName("");
            dbVersion = 1;
            // Built-in vocabularies share one pair of databases, with tables named by level: "a1"
            // gives "table_words_a1" and "table_words_progress_a1".
            wordsTable = "table_words_" + vocabularyName;
            progressDbName = WordDatabaseHelper.progressDbName("");
            progressDbVersion = 1;
            progressTable = "table_words_progress_" + vocabularyName;
        }

        loadWordIds();
    }

    /**
     * Load specified word IDs
     */
    protected void loadWordIds() {
        // Only the row count is used; the rows themselves are not read.
        WordDatabaseHelper dbHelper = new WordDatabaseHelper(this, dbName, dbVersion);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor c = database.query(wordsTable, null, null, null, null, null, null);

        // lastId becomes the number of rows in the word table.
        lastId = c.getCount();
        c.close();
        database.close();

        // Adds every integer from firstId through lastId inclusive; with firstId 0 and a three-row
        // table it adds 0, 1, 2 and 3.
        for (int i = firstId; i <= lastId; i++) {
            wordIds.add(i);
        }
    }

    /**
     * Load word IDs to the adapter and show the words in RecyclerView
     */
    protected void showWords(ArrayList<Integer> ids) {
        // Each call builds a fresh adapter over ids, so cards reload their data after filtering or
        // markAll.
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Subclasses can override configureRecyclerView to set more options.
        configureRecyclerView();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        adapter = new WordCardAdapter(this, ids, vocabularyName, dbName, dbVersion,
                wordsTable, progressDbName, progressDbVersion, progressTable, isPremium, soundPool);
        recyclerView.setAdapter(adapter);

        // First show should have a guide description
        showGuide(recyclerView, "Vocs_flashcard", Layout.Alignment.ALIGN_CENTER, RelativeLayout.ALIGN_PARENT_LEFT);
    }

    protected void configureRecyclerView() {
        // Lets RecyclerView skip re-measuring itself when the adapter's items change.
        recyclerView.setHasFixedSize(true);
    }

    private void initSoundPool() {
        // Sound pool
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

    // SEARCH
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vocab, menu);

        // The search view is the action view of the search menu item.
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // UI thread
                searchQuery = query;
                // Runs the whole scan on the UI thread, unlike the menu filters, which go through
                // startSearch.
                ArrayList<Integer> newWordIds = filterWords(query);
                // wordIds now refers to this scan's own list, which a later filterWords call leaves
                // alone.
                wordIds = newWordIds;
                showWords(wordIds);
                // Returning false lets the SearchView also do its own default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing; only a submitted query searches.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Scans every word row and keeps the IDs whose lowercase word contains the lowercase query and
     * whose progress state passes filterMode. An empty query matches every word, so the menu
     * filters list all words in the chosen state.
     */
    protected ArrayList<Integer> filterWords(String query) {
        // Cleared first; the refresh task in startSearch waits until its own scan thread ends.
        searchDone = false;
        ArrayList<Integer> matchedIds = new ArrayList<>();
        // Published at once so the refresh task in startSearch can see the IDs as they are added.
        this.matchedIds = matchedIds;

        WordDatabaseHelper dbHelperWords = new WordDatabaseHelper(this,
                dbName, dbVersion);
        Cursor cWords = dbHelperWords.getReadableDatabase().query(wordsTable, null, null,
                null, null, null, null);

        WordDatabaseHelper dbHelperProgress = new WordDatabaseHelper(this,
                progressDbName, progressDbVersion);
        SQLiteDatabase databaseProgress = dbHelperProgress.getReadableDatabase();
        Cursor cProgress = databaseProgress.query(progressTable, null,
                null, null, null, null, null);
        // False when the progress table is empty; every word then keeps the default state.
        boolean cProgressHasData = cProgress.moveToFirst();

        if (cWords.moveToFirst()) {
            // The progress column indexes are taken only when the word table has rows.
            int idIndex = cWords.getColumnIndex("_id");
            int titleIndex = cWords.getColumnIndex("word");
            int isLearningIndex = cProgress.getColumnIndex("is_learning");
            int repeatIndex = cProgress.getColumnIndex("repeat_calc");

            do {
                // Take id and word
                int index = cWords.getInt(idIndex);
                String title = cWords.getString(titleIndex).toLowerCase();

                // Check if the word matches the query
                if (title.contains(query.toLowerCase())) {
                    // Load the state
                    boolean isLearning = false;
                    int repeatCalc = 0;
                    // The progress row is found by position, using the word's _id as the position:
                    // a word with _id 5 reads progress row 5 if the cursor has more than five
                    // rows. Otherwise the defaults hold, so the word appears only under All and
                    // Skipped.
                    if (cProgressHasData && index < cProgress.getCount()) {
                        cProgress.moveToPosition(index);
                        isLearning = cProgress.getInt(isLearningIndex) == 1;
                        repeatCalc = cProgress.getInt(repeatIndex);
                    }

                    // If a state is included in a filter then add it to the result list
                    switch (filterMode) {
                        case filterAll: {
                            matchedIds.add(cWords.getInt(idIndex));
                            break;
                        }
                        case filterLearned: {
                            // If is learning
                            if (isLearning) {
                                // If not mastered
                                if (repeatCalc > 0 && repeatCalc <= 9) {
                                    matchedIds.add(cWords.getInt(idIndex));
                                }
                            }
                            break;
                        }
                        case filterMastered: {
                            // If is learning
                            if (isLearning) {
                                // If is mastered
                                if (repeatCalc > 9) {
                                    matchedIds.add(cWords.getInt(idIndex));
                                }
                            }
                            break;
                        }
                        case filterSkipped: {
                            // If not learning
                            if (!isLearning) {
                                matchedIds.add(cWords.getInt(idIndex));
                            }
                            break;
                        }
                    }
                }
            } while (cWords.moveToNext());
        }
        cWords.close();
        dbHelperWords.close();
        cProgress.close();
        dbHelperProgress.close();
        // Set only after both cursors are closed.
        searchDone = true;
        return matchedIds;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each filter item sets filterMode before the scan starts, because filterWords reads
            // the mode as it goes.
            case R.id.action_show_all:
                filterMode = filterAll;
                startSearch("");
                return true;
            case R.id.action_show_mastered:
                filterMode = filterMastered;
                startSearch("");
                return true;
            case R.id.action_show_learned:
                filterMode = filterLearned;
                startSearch("");
                return true;
            case R.id.action_show_skipped:
                filterMode = filterSkipped;
                startSearch("");
                return true;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
            case R.id.action_select_all: {
                markAll(true);
                return true;
            }
            case R.id.action_cancel_all: {
                markAll(false);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the waiting screen, scans on a daemon thread and polls its progress on the UI thread
     * through a Handler.
     */
    private void startSearch(String query) {
        showWaitingScreen(true);
        // New Thread to do the word search
        Runnable run = new Runnable() {
            public void run() {
                // The returned list is not used; the refresh task reads the matchedIds field
                // instead.
                filterWords(query);
            }
        };

        final Thread thread = new Thread(run);
        // A daemon thread does not keep the process alive if the app exits during a scan.
        thread.setDaemon(true);
        thread.start();

        // Handler to update the UI
        final Handler handler = new Handler();
        // Executable with UI behavior
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Wait while the search runs and few words are found
                if (thread.isAlive() && matchedIds.size() < 5) {
                    handler.postDelayed(this, 1000); // 1 sec period
                } else if (thread.isAlive() && matchedIds.size() >= 5) {
                    // Show the first results while the search continues
                    showWords(new ArrayList<>(matchedIds));
                    showWaitingScreen(false);
                    handler.postDelayed(this, 4000);
                } else {
                    // Once the thread has ended the list is final; it is shown once and the
                    // polling stops.
                    showWords(new ArrayList<>(matchedIds));
                    showWaitingScreen(false);
                    handler.removeCallbacks(refreshTask);
                }
            }
        };
        // Handler to do a task that is specified above
        handler.post(refreshTask);
    }

    /**
     * Sets is_learning to 1 or 0 in the progress table for every _id from firstId through lastId,
     * then rebuilds the list from wordIds so the cards read the new state.
     */
    private void markAll(boolean value) {
        // Update all in the database
        WordDatabaseHelper dbHelper = new WordDatabaseHelper(this,
                progressDbName, progressDbVersion);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Booleans are stored as 1 or 0, as filterWords expects.
        cv.put("is_learning", (value ? 1 : 0));
        database.update(progressTable, cv, "_id >= ? AND _id <= ?",
                new String[]{Integer.toString(firstId), Integer.toString(lastId)});
        dbHelper.close();

        AnalyticsReporter.getInstance(this).cancelLoad();
        AnalyticsReporter.getInstance(this);

        showWords(wordIds);
    }

    /**
     * Activity about PRO app version.
     */
    public void onClickGoPremium(View v) {
        Intent intent = new Intent(this, PremiumActivity.class);
        // False tells PremiumActivity the user came from the banner, not a promotion.
        intent.putExtra("isPromo", false);
        startActivity(intent);
    }

    // LOAD ADS
    private void loadAd() {
        // Load percentage
        AdConfig.loadAdConfig(this);
        // The rating delay is used here as a percentage chance of loading an ad.
        int adPercentage = AdConfig.instance.getRatingDelay();
        // Probabilistic approach
        int toShowAd = (int) (Math.random() * 100);
        // isPremium is checked again here, though setupPremiumLayout calls this only for
        // non-premium users.
        if (!isPremium && !hasPromo && AdConfig.instance.getAdsEnabled() && toShowAd < adPercentage) {
            interstitialAd.setAdUnitId(AdConfig.getAdUnitIdSix());
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing the ad runs the default back behaviour, skipping this class's
                    // override.
                    VocsActivity.super.onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // With a loaded ad, Back shows the ad first and leaves once it closes, replacing the
        // listener set in loadAd.
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    VocsActivity.super.onBackPressed();
                }
            });
            interstitialAd.show();
        } else {
            // With no ad ready, Back opens MainActivity instead of the default back action.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the SoundPool that every adapter created here was given.
        soundPool.release();
        super.onDestroy();
    }

    protected void showWaitingScreen(boolean status) {
        RelativeLayout waiting_screen = (RelativeLayout) findViewById(R.id.waiting_screen);
        if (status) {
            waiting_screen.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the overlay but keeps its space in the layout, unlike GONE.
            waiting_screen.setVisibility(View.INVISIBLE);
        }
    }

}
