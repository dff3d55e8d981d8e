/*
 * Builds the main screen only once the intro is done; otherwise it hands off to IntroActivity and
 * finishes. onCreate loads user, progress, ad and guide data first, then sets the public flags and
 * ads that the tab fragments read, builds the three-tab pager, starts the loader singletons and
 * notification polling, and may raise a notification dialog. The fragments call back into showTab,
 * showAppGuide and the click handlers. showAppGuide and onClick share appGuide and appGuideKey, so
 * only one guide is tracked at a time, and setGuideShown mirrors that guide's state into the
 * public flags.
 */
package com.veltario.oxford3000;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.veltario.oxford3000.ads.AnalyticsReporter;
import com.veltario.oxford3000.ads.ProgressLoader;
import com.veltario.oxford3000.ads.StatsLoader;
import com.veltario.oxford3000.ads.TestManager;
import com.veltario.oxford3000.dialog.NotificationsDialog;
import com.veltario.oxford3000.lessons.Lesson0Activity;
import com.veltario.oxford3000.lessons.LessonIntentFactory;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * The launcher: tabs 0 Learn, 1 Tests and 2 Vocabulary, the options menu, the first-use guides
 * and the lesson button. The tab fragments read the public fields in their onStart, so onCreate
 * sets them before the pager is built.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read once in onCreate; together with isPromoHidden it decides both whether the interstitial
     * loads and whether onClickStartNewLesson shows it.
     */
    public boolean isPremium;
    public boolean isPromoHidden;
    /**
     * Gets an ad unit id and a load request only on the free, ads-enabled path in onCreate;
     * otherwise it never loads, and the lesson button skips it.
     */
    public InterstitialAd interstitialAd;
    public RewardedVideoAd rewardedAd;

    // A guide flag is true only while that guide is on screen.
    public boolean chartGuideShown, rateGuideShown, friendsGuideShown, flashcardGuideShown;
    public boolean toolbarGuideShown, openTestGuideShown;

    private ViewPager viewPager;
    /**
     * The guide built by the last showAppGuide call and its key; onClick hides this one and clears
     * the flag for this key.
     */
    private ShowcaseView appGuide;
    private String appGuideKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before anything else, since the intro check and every later step read the static
        // UserData and ProgressData instances.
        UserData.loadFromFile(this);
        ProgressData.load(this);

        if (!UserData.instance.isIntroDone(this)) {
            startActivity(new Intent(this, IntroActivity.class));
            // finish plus return skips the rest of onCreate, so this instance never builds its
            // layout, pager or ads.
            finish();
            return;
        }

        isPremium = UserData.instance.isSubscribed(this);
        isPromoHidden = UserData.instance.isNoAdsEnabled(this);
        // AdConfig must be loaded before the ad check below, and GuideStep before any fragment can
        // call showAppGuide.
        AdConfig.loadAdConfig(this);
        GuideStep.loadSteps(this);

        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

        TestPagerAdapter adapter = new TestPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new LearnFragment(), getResources().getString(R.string.tab_learn));
        adapter.addFragment(new TestFragment(), getResources().getString(R.string.tab_tests));
        adapter.addFragment(new SelectVocabularyFragment(), getResources().getString(R.string.tab_vocabulary));
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // Both ads always exist, since LearnFragment asks them whether they are loaded.
        interstitialAd = new InterstitialAd(this);
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // All three checks must pass; if any fails, the ad keeps no unit id and is never loaded,
        // so isLoaded stays false.
        if (!isPremium && !isPromoHidden && AdConfig.instance.getAdsEnabled()) {
            interstitialAd.setAdUnitId(AdConfig.getAdUnitIdFour());
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        // The returned instances are discarded; these calls only make sure each singleton has been
        // obtained with this activity as context.
        ProgressLoader.getInstance(this);
        StatsLoader.getInstance(this);
        AnalyticsReporter.getInstance(this);
        TestManager.getInstance(this);
        NotificationPollReceiver.scheduleNotificationPolling(this);

        // The app's own setting is checked first: when it is off, variant 2 shows and the system
        // check is skipped; only with it on does a system block bring variant 1.
        if (!UserData.instance.isSendNotifications(this)) {
            new NotificationsDialog(this, 2);
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            new NotificationsDialog(this, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true so the event stops here; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_how_it_works:
                startActivity(new Intent(this, HowItWorksActivity.class));
                return true;
            case R.id.action_more_apps:
                // The click handlers never read their view, so null is passed from the menu.
                onClickMoreApps(null);
                return true;
            case R.id.action_premium:
                onClickGoPremium(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showTab(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Shows the guide for key once; nothing happens if it was shown before or another guide is
     * still on screen.
     */
    public void showAppGuide(View view, String key, Layout.Alignment alignment) {
        GuideStep step = GuideStep.steps.get(key);
        // A key missing from GuideStep.steps returns quietly instead of failing.
        if (step == null || step.getCompleted() || (appGuide != null && appGuide.isShowing())) {
            return;
        }
        TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(getResources().getDimension(R.dimen.textSize_word_flashcard));
        titlePaint.setFakeBoldText(true);
        titlePaint.setColor(getResources().getColor(R.color.white));
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimension(R.dimen.textSize_meaning));
        textPaint.setColor(getResources().getColor(R.color.backgroundDark));
        Button button = (Button) getLayoutInflater().inflate(R.layout.button_app_guide, null);
        button.setText(getResources().getString(R.string.got_it));
        // The activity is the click listener, so a tap on the replaced end button lands in
        // onClick, which hides this guide.
        appGuide = new ShowcaseView.Builder(this)
                .withMaterialShowcase()
                .setStyle(R.style.AppGuideTheme)
                .setContentTitlePaint(titlePaint)
                .setContentTextPaint(textPaint)
                .replaceEndButton(button)
                .setOnClickListener(this)
                .build();
        appGuide.setShowcase(new ViewTarget(view), true);
        appGuide.setContentTitle(getResources().getString(step.getTitleRes()));
        appGuide.setContentText(getResources().getString(step.getMessageRes()));
        appGuide.setDetailTextAlignment(alignment);
        appGuide.setTitleTextAlignment(alignment);
        appGuide.forceTextPosition(ShowcaseView.BELOW_SHOWCASE);
        // The step is marked completed and saved when the guide is shown, not when it is
        // dismissed, so a guide left open when the process dies is not shown again.
        appGuideKey = key;
        setGuideShown(key, true);
        step.setCompleted(true);
        GuideStep.saveSteps(this);
    }

    @Override
    public void onClick(View view) {
        // appGuide is set here, since only a guide built in showAppGuide has this activity as its
        // listener.
        appGuide.hide();
        setGuideShown(appGuideKey, false);
    }

    /**
     * Only four Learn-tab keys map to flags; any other key, such as a lesson or vocabulary guide,
     * changes nothing.
     */
    private void setGuideShown(String key, boolean shown) {
        if (key.equals("Learn_fragment_chart")) {
            chartGuideShown = shown;
        } else if (key.equals("Learn_fragment_rate")) {
            rateGuideShown = shown;
        } else if (key.equals("Learn_fragment_friends")) {
            friendsGuideShown = shown;
        } else if (key.equals("Learn_fragment_flashcard")) {
            flashcardGuideShown = shown;
        }
    }

    /**
     * The lesson button: the next lesson, after the interstitial for free users once it is loaded.
     * With no lesson due it opens the Tests tab; with too few words to learn it offers the
     * Vocabulary tab.
     */
    public void onClickStartNewLesson(View view) {
        final Intent lesson = new LessonIntentFactory(this).buildLessonIntent();
        if (lesson == null) {
            showTab(1);
        } else if (lesson.getComponent().getClassName().equals(Lesson0Activity.class.getName())
                && UserData.instance.getWordList().size() <= 3) {
            // Variant 3 offers the Vocabulary tab. For example, Lesson 0 with 3 words in the list
            // raises it, while 4 words start the lesson.
            new NotificationsDialog(this, 3);
        } else if (!isPremium && !isPromoHidden && interstitialAd.isLoaded()) {
            // The lesson starts from onAdClosed, so it opens only after the user closes the ad;
            // each click replaces the listener, so only the latest intent is started.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    startActivity(lesson);
                }
            });
            interstitialAd.show();
        } else {
            startActivity(lesson);
        }
    }

    public void onClickGoPremium(View view) {
        Intent intent = new Intent(this, PremiumActivity.class);
        // The isPromo extra is false on every path into this method, including the menu item.
        intent.putExtra("isPromo", false);
        startActivity(intent);
    }

    public void onClickInviteFriends(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text ends with the store's web link, so it opens without the store app.
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_friends_text)
                + " http://play.google.com/store/apps/details?id=" + UserData.getAppIdentifier());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.invite_friends)));
    }

    /**
     * Opens the store page; from then on the rate cards show only now and then.
     */
    public void onClickRateApp(View view) {
        // Daily mode is saved before leaving, so it holds even if the user never comes back from
        // the store.
        UserData.instance.setDailyMode(true);
        UserData.saveToFile(this);
        // The market scheme needs a store app; with none installed, ActivityNotFoundException
        // falls back to the same page over http.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UserData.getAppIdentifier())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + UserData.getAppIdentifier())));
        }
    }

    public void onClickMoreApps(View view) {
        startActivity(new Intent(this, MoreAppsActivity.class));
    }
}
