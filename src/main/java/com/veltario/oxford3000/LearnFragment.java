/*
 * Runs the learn tab's home screen: each start reloads progress and ad settings, fills five
 * weekday labels, five day progress bars and a circular overall bar, and then shows either a
 * flashcard list, a start-new-day card, a well-done card or promotional cards. Each start also
 * rebuilds the sound pool and the main lesson button. For non-premium users that button waits
 * behind a Handler loop that lessonButtonUpdater and countdownTicks control. Views are mostly
 * looked up through the host activity, which many paths cast to MainActivity to read premium and
 * guide flags. Choices such as the daily goal and the chart mode are written to UserData and saved
 * to file at once. Native ads from two ad libraries are loaded into placeholders, and each new ad
 * replaces the one before.
 */
package com.veltario.oxford3000;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordRepeatComparator;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.ProgressData;
import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.vocs.LearnWordAdapter;
import com.db.chart.view.LineChartView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.msquare.widget.mprogressbar.MProgressBar;

import net.gotev.speech.Speech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.grantland.widget.AutofitHelper;

public class LearnFragment extends Fragment {

    /**
     * Set in bindNativeAd to the placeholder that receives the inflated ad layout; it is emptied
     * before each ad is added, so the placeholder holds one ad view at a time.
     */
    private LinearLayout nativeAdContainer;
    /**
     * The inflated ad layout most recently put into nativeAdContainer, filled and registered for
     * clicks in bindNativeAd.
     */
    private LinearLayout nativeAdView;
    /**
     * The current com.facebook.ads native ad. loadFacebookAd replaces it on every request and
     * destroys the previous one first, and onDestroy destroys whichever is left.
     */
    private NativeAd nativeAd;

    /**
     * Created in onStart through initSoundPool and released in onStop, so a new pool exists for
     * each started period of the fragment.
     */
    private SoundPool soundPool;
    /**
     * Read from UserData on each start; playSound returns without playing while this is false.
     */
    boolean soundEnabled;
    /**
     * Passed to play as the sample id; initSoundPool does not keep the id that load returns, so
     * playback relies on this fixed value.
     */
    private int soundId = 1;
    private int soundPriorityLevel;

    /**
     * Tag for the log lines written by the native ad listener.
     */
    private final String logTag = MoreAppsActivity.class.getSimpleName();

    /**
     * The countdown task currently in charge of the lesson button. Each tick compares itself with
     * this field and returns at once when the field has been replaced or cleared, so only the
     * latest task can change the button.
     */
    private Runnable lessonButtonUpdater;
    /**
     * Counts the half-second ticks of the wait loop. It is never reset, so once it has passed 9 in
     * an earlier start of this fragment instance, later waits end on their first tick.
     */
    private int countdownTicks= 0;

    public LearnFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();

        // ProgressData and AdConfig are loaded first because the label, day-layout and list setup
        // that follow read ProgressData.instance and AdConfig.instance.
        ProgressData.load(getContext());
        AdConfig.loadAdConfig(getContext());
        setupWeekdayLabels();
        updateDayLayouts();

        soundEnabled = UserData.instance.isSoundEffects(getActivity());
        initSoundPool();

        showVersionInfo();

        // Runs last, after the progress views are filled, and decides the button from the same
        // ProgressData values.
        setupLessonButtons();
    }


    @Override
    public void onStop() {
        // The pool is created again in the next onStart.
        if (soundPool != null) {
            soundPool.release();
        }
        super.onStop();
    }


    /**
     * Only the last native ad can still be alive here, because loadFacebookAd destroys each
     * earlier one before it makes a new one.
     */
    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }


    /**
     * Adds a long-press listener to the circular progress bar that shows build and study figures
     * in a short toast. The bar is found through the activity, which has the fragment's views by
     * the time onStart calls this.
     */
    private void showVersionInfo() {
        MProgressBar learnProgressBar = (MProgressBar) getActivity().findViewById(R.id.main_learn_progress);
        learnProgressBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    String newLine = "\n";
                    PackageInfo pinfo = null;
                    // Looks up this app's own package; the checked NameNotFoundException is only
                    // printed if it is thrown.
                    pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String versionName = pinfo.versionName;
                    int versionCode = pinfo.versionCode;

                    // UserData is reloaded from file before the counts are read, so the toast
                    // shows what loadFromFile returns at the moment of the press.
                    UserData.loadFromFile(getActivity());
                    // In the toast, D shows loadKDays, L4 the size of the review word list and L5
                    // the size of the repeat word list.
                    int kDays = UserData.instance.loadKDays(getActivity());
                    int reviewWordCount = UserData.instance.getReviewWordList().size();
                    int repeatWordCount = UserData.instance.getRepeatWordList().size();
                    Toast.makeText(getActivity(),
                            "Version Code: " + versionCode + newLine +
                                    "Version Name: " + versionName + newLine +
                                    "D:" + kDays + ", L4:" + reviewWordCount + ", L5:" + repeatWordCount
                            , Toast.LENGTH_SHORT).show();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Returning false leaves the long press unconsumed, so the view can still handle
                // the release as it normally would.
                return false;
            }
        });
    }

    /**
     * Decides what the main lesson button does. For non-premium users it first starts a polling
     * loop that keeps the button disabled and shows a counter. The loop ends when a rewarded or
     * interstitial ad of MainActivity reports it has loaded, or when enough ticks have passed. The
     * method then sets the label and click action for either a new lesson or the test tab. Any
     * exception is printed and the button keeps whatever state it had reached.
     */
    private void setupLessonButtons() {

        try {
            final Button button = (Button) getActivity().findViewById(R.id.start_new_lesson_button);

            // Premium users skip the wait.
            if (!((MainActivity) getActivity()).isPremium) {
                // Stays disabled until the loop below ends the wait. The lesson branch further
                // down sets a label and a listener but never enables the button itself.
                button.setEnabled(false);
                // A Handler made here uses the calling thread's looper, the main thread for
                // lifecycle calls, so the ticks run where they may change views.
                final Handler handler = new Handler();

                // handler.post runs the first tick only after this method returns. That tick's
                // grey counter label therefore replaces the green label the lesson branch sets
                // below, until the wait ends.
                lessonButtonUpdater = new Runnable() {
                    @Override
                    public void run() {
                        // The test button below ends the wait, so it keeps its own label.
                        if (lessonButtonUpdater != this) return;
                        try {
                            // The wait ends when either ad has loaded or the tick count exceeds 9.
                            // The runs that show 0 to 9 each re-post after 500 ms, so with no ad
                            // the eleventh run, about five seconds after the first, enables the
                            // button.
                            if (((MainActivity) getActivity()).rewardedAd.isLoaded() ||
                                    ((MainActivity) getActivity()).interstitialAd.isLoaded() ||
                                    countdownTicks > 9) {

                                // Ending the wait also restores the green lesson style, replacing
                                // the grey counter look.
                                button.setEnabled(true);
                                button.setText(getActivity().getResources().getString(R.string.start_new_lesson_text));

                                button.setTextColor(getActivity().getResources().getColor(R.color.white));
                                button.setBackground(getActivity().getResources().getDrawable(R.drawable.button_lesson_green));
                                // This branch posts nothing further; removeCallbacks also drops
                                // any copy of the task that is still queued.
                                handler.removeCallbacks(lessonButtonUpdater);
                            } else {
                                // The counter shows the tick count before the increment: 0 on the
                                // first run and up to 9 on the tenth.
                                button.setText(getActivity().getResources().getString(R.string.start_new_lesson_text) + "..." + countdownTicks);
                                button.setTextColor(getActivity().getResources().getColor(R.color.textColorLIGHT));
                                button.setBackground(getActivity().getResources().getDrawable(R.drawable.button_lesson_disable));
                                countdownTicks++;
                                // Re-posting itself is what keeps the loop going; there is no
                                // separate timer.
                                handler.postDelayed(this, 500);
                            }
                        } catch (Exception e) {
                            // On any failure during a tick the button is enabled and the loop
                            // stops, so the wait cannot leave it disabled for good.
                            e.printStackTrace();
                            button.setEnabled(true);
                            handler.removeCallbacks(lessonButtonUpdater);
                        }
                    }
                };
                // Start the initial runnable task by posting through the handler
                handler.post(lessonButtonUpdater);
            }

            // This is the same goal, sessionCount × kDays, that updateProgressBars uses for each
            // day bar, so this check agrees with how full the first bar looks.
            int goalDays = UserData.instance.getSessionCount();
            int dailyGoal = UserData.instance.getKDays();
            int goal = goalDays * dailyGoal;
            // The button switches to the test only while the level-4 list has fewer than 4 entries
            // and the level-5 list is empty, and then only if getA2Words() has reached goalDays *
            // dailyGoal or the next test date is still in the future. For example, with 3 goal
            // days at 15 a day, 45 words reach the goal. A missing end date counts as long ago.
            // Otherwise the button shows the lesson, and a tap starts it again.
            if ((ProgressData.instance.getA2Words() < goal || UserData.instance.getReviewWordList().size() >= 4 || UserData.instance.getRepeatWordList().size() >= 1)
                    && (Calendar.getInstance().getTimeInMillis() - (UserData.instance.getEndDate() == null ? 0 : UserData.instance.getEndDate().getTimeInMillis()) >= 0L || UserData.instance.getReviewWordList().size() >= 4 || UserData.instance.getRepeatWordList().size() >= 1)) {
                button.setText(getActivity().getResources().getString(R.string.start_new_lesson_text));
                button.setTextColor(getActivity().getResources().getColor(R.color.white));
                button.setBackground(getActivity().getResources().getDrawable(R.drawable.button_lesson_green));
                // Setting the listener replaces the one from an earlier start, so only one click
                // action is attached.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).onClickStartNewLesson(v);
                    }
                });
            } else {
                // A pending tick now finds the field no longer points to it and returns without
                // touching the button or its test label.
                lessonButtonUpdater = null;
                // Enabled directly because no countdown runs for the test state.
                button.setEnabled(true);
                button.setBackground(getActivity().getResources().getDrawable(R.drawable.button_start_new_test));
                button.setText(getActivity().getResources().getString(R.string.start_new_test_text));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showTab(1);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Switches the widget between the five day bars and a line chart in cumulative or daily mode.
     * The mode lives in two UserData flags: getNoAdsEnabled chooses chart or bars, and
     * getSubscribed chooses cumulative or daily. Each tap changes the flags and saves them to
     * file.
     */
    private void setupDailyProgressWidget() {
        final LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.dailyProgressWidget);
        final LinearLayout progressBarsBox = (LinearLayout) getActivity().findViewById(R.id.dailyProgressBars);
        final LineChartView lineChartView = (LineChartView) getActivity().findViewById(R.id.lineChartView);

        // At setup only the saved flag decides, so the view chosen by the last tap comes back on
        // the next start.
        if (UserData.instance.getNoAdsEnabled()) {
            lineChartView.setVisibility(View.VISIBLE);
            drawWeeklyChart(lineChartView, UserData.instance.getSubscribed());

            // INVISIBLE keeps the hidden view's layout space, unlike GONE.
            progressBarsBox.setVisibility(View.INVISIBLE);

        } else {
            lineChartView.setVisibility(View.INVISIBLE);
            progressBarsBox.setVisibility(View.VISIBLE);
        }


        // Starting from the bars with getSubscribed true, taps go bars, cumulative chart, daily
        // chart, bars. The return to the bars sets the flag back to true, so the cycle repeats.
        // The first toast always names the cumulative chart.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressBarsBox.getVisibility() == View.VISIBLE) {
                    progressBarsBox.setVisibility(View.INVISIBLE);
                    lineChartView.setVisibility(View.VISIBLE);

                    UserData.instance.setNoAdsEnabled(true);
                    drawWeeklyChart(lineChartView, UserData.instance.getSubscribed());

                    Toast.makeText(getContext(), "" + getActivity().getResources().getString(R.string.chart_cumulative), Toast.LENGTH_SHORT).show();
                } else if (lineChartView.getVisibility() == View.VISIBLE) {
                    // While the chart shows, the flag picks the next step: if true, switch to the
                    // daily chart; if false, go back to the bars.
                    if (UserData.instance.getSubscribed()) {
                        progressBarsBox.setVisibility(View.INVISIBLE);
                        lineChartView.setVisibility(View.VISIBLE);

                        UserData.instance.setNoAdsEnabled(true);
                        UserData.instance.setSubscribed(false);

                        drawWeeklyChart(lineChartView, UserData.instance.getSubscribed());

                        Toast.makeText(getContext(), "" + getActivity().getResources().getString(R.string.chart_daily), Toast.LENGTH_SHORT).show();
                    } else {
                        lineChartView.setVisibility(View.INVISIBLE);
                        progressBarsBox.setVisibility(View.VISIBLE);

                        UserData.instance.setNoAdsEnabled(false);
                        UserData.instance.setSubscribed(true);
                    }
                }

                // Saved after every tap, including one where neither view was visible and nothing
                // changed.
                UserData.saveToFile(getContext());
            }
        });
    }


    /**
     * Picks one of four rocket icons by comparing getKDays with the four preset values the dialog
     * offers. A value matching none of them leaves the icon the layout defines. A tap opens
     * showDailyGoalDialog, whose rows call updateProgressBars, which calls this method again, so
     * the icon follows the new choice.
     */
    private void setupDailyGoalButton() {
        ImageView imageView = (ImageView) getActivity().findViewById(R.id.daily_goal_button);
        if (UserData.instance.getKDays() == UserData.getMinLessons()) {
            imageView.setImageResource(R.drawable.ic_rocket01);
        } else if (UserData.instance.getKDays() == UserData.getMaxLessons()) {
            imageView.setImageResource(R.drawable.ic_rocket02);
        } else if (UserData.instance.getKDays() == UserData.getMaxTests()) {
            imageView.setImageResource(R.drawable.ic_rocket03);
        } else if (UserData.instance.getKDays() == UserData.getTestLimit()) {
            imageView.setImageResource(R.drawable.ic_rocket04);
        }
        ((MainActivity) getActivity()).showAppGuide(imageView, "Learn_fragment_goal", Layout.Alignment.ALIGN_NORMAL);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDailyGoalDialog();
            }
        });
    }


    /**
     * Builds a dialog with four speed rows. Each row stores a getKDays preset together with a
     * session-count preset, saves UserData, redraws the bars and closes the dialog. The per-day
     * and per-month labels are literal text and are not read from those presets.
     */
    private void showDailyGoalDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_daily_goal);
        dialog.setCancelable(true);

        TextView perDay1 = (TextView) dialog.findViewById(R.id.per_day_1);
        TextView perDay2 = (TextView) dialog.findViewById(R.id.per_day_2);
        TextView perDay3 = (TextView) dialog.findViewById(R.id.per_day_3);
        TextView perDay4 = (TextView) dialog.findViewById(R.id.per_day_4);
        TextView perMonth1 = (TextView) dialog.findViewById(R.id.per_month_1);
        TextView perMonth2 = (TextView) dialog.findViewById(R.id.per_month_2);
        TextView perMonth3 = (TextView) dialog.findViewById(R.id.per_month_3);
        TextView perMonth4 = (TextView) dialog.findViewById(R.id.per_month_4);

        perDay1.setText("15 " + getResources().getString(R.string.per_day));
        perDay2.setText("30 " + getResources().getString(R.string.per_day));
        perDay3.setText(" 50 " + getResources().getString(R.string.per_day));
        perDay4.setText("100 " + getResources().getString(R.string.per_day));

        // Each per-month label is thirty times the matching per-day label: 15 × 30 = 450, 30 × 30
        // = 900, 50 × 30 = 1500 and 100 × 30 = 3000.
        perMonth1.setText("450 " + getResources().getString(R.string.per_month));
        perMonth2.setText("900 " + getResources().getString(R.string.per_month));
        perMonth3.setText("1500 " + getResources().getString(R.string.per_month));
        perMonth4.setText("3000 " + getResources().getString(R.string.per_month));

        // Autofit shrinks each label to fit its view but not below these sizes: 16 for the day
        // labels and 14 for the month labels.
        AutofitHelper.create(perDay1).setMinTextSize(16f);
        AutofitHelper.create(perDay2).setMinTextSize(16f);
        AutofitHelper.create(perDay3).setMinTextSize(16f);
        AutofitHelper.create(perDay4).setMinTextSize(16f);
        AutofitHelper.create(perMonth1).setMinTextSize(14f);
        AutofitHelper.create(perMonth2).setMinTextSize(14f);
        AutofitHelper.create(perMonth3).setMinTextSize(14f);
        AutofitHelper.create(perMonth4).setMinTextSize(14f);

        CheckBox checkbox1 = (CheckBox) dialog.findViewById(R.id.checkbox_1);
        CheckBox checkbox2 = (CheckBox) dialog.findViewById(R.id.checkbox_2);
        CheckBox checkbox3 = (CheckBox) dialog.findViewById(R.id.checkbox_3);
        CheckBox checkbox4 = (CheckBox) dialog.findViewById(R.id.checkbox_4);

        // All boxes are cleared first, so at most one is checked. A getKDays value that matches no
        // preset leaves all four unchecked.
        checkbox1.setChecked(false);
        checkbox2.setChecked(false);
        checkbox3.setChecked(false);
        checkbox4.setChecked(false);

        if (UserData.instance.getKDays() == UserData.getMinLessons()) {
            checkbox1.setChecked(true);
        } else if (UserData.instance.getKDays() == UserData.getMaxLessons()) {
            checkbox2.setChecked(true);
        } else if (UserData.instance.getKDays() == UserData.getMaxTests()) {
            checkbox3.setChecked(true);
        } else if (UserData.instance.getKDays() == UserData.getTestLimit()) {
            checkbox4.setChecked(true);
        }

        //checkboxes click setup
        LinearLayout layout1 = (LinearLayout) dialog.findViewById(R.id.learing_speed_layout_1);
        LinearLayout layout2 = (LinearLayout) dialog.findViewById(R.id.learing_speed_layout_2);
        LinearLayout layout3 = (LinearLayout) dialog.findViewById(R.id.learing_speed_layout_3);
        LinearLayout layout4 = (LinearLayout) dialog.findViewById(R.id.learing_speed_layout_4);

        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set min speed
                UserData.instance.setKDays(UserData.getMinLessons());
                // The second preset of each row goes to the session count, so the bar goal
                // sessionCount × kDays changes together with the daily count.
                UserData.instance.setSessionCount(UserData.getMinTests());
                UserData.saveToFile(getContext());
                // Rescales the day bars and refreshes the goal icon and chart widget for the new
                // goal. The lesson button is not re-evaluated until the next onStart.
                updateProgressBars();
                dialog.cancel();
            }
        });
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set medium speed
                UserData.instance.setKDays(UserData.getMaxLessons());
                // Same steps as the first row, with the medium presets.
                UserData.instance.setSessionCount(UserData.getMinReviews());
                UserData.saveToFile(getContext());
                updateProgressBars();
                dialog.cancel();
            }
        });
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set turbo speed
                UserData.instance.setKDays(UserData.getMaxTests());
                // Same steps with the turbo presets; for basic users this listener is replaced
                // below.
                UserData.instance.setSessionCount(UserData.getReviewLimit());
                UserData.saveToFile(getContext());
                updateProgressBars();
                dialog.cancel();
            }
        });
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //set max speed
                UserData.instance.setKDays(UserData.getTestLimit());
                // Same steps with the max presets; for basic users this listener is also replaced
                // below.
                UserData.instance.setSessionCount(UserData.getReviewMax());
                UserData.saveToFile(getContext());
                updateProgressBars();
                dialog.cancel();
            }
        });

        // block some layouts for basic users
        LinearLayout goPremiumLayout3 = (LinearLayout) dialog.findViewById(R.id.go_premium_layout_3);
        LinearLayout goPremiumLayout4 = (LinearLayout) dialog.findViewById(R.id.go_premium_layout_4);

        TextView goPremiumText3 = (TextView) dialog.findViewById(R.id.go_premium_text3);
        TextView goPremiumText4 = (TextView) dialog.findViewById(R.id.go_premium_text4);
        AutofitHelper.create(goPremiumText3).setMinTextSize(14f);
        AutofitHelper.create(goPremiumText4).setMinTextSize(14f);

        ImageView imageView3 = (ImageView) dialog.findViewById(R.id.rocket_03);
        ImageView imageView4 = (ImageView) dialog.findViewById(R.id.rocket_04);
        // Rows three and four are locked only for non-premium users while all five guide flags of
        // MainActivity are false. If any one of those guides has been shown, both rows are open.
        if (!((MainActivity) getActivity()).isPremium
                && !((MainActivity) getActivity()).chartGuideShown
                && !((MainActivity) getActivity()).rateGuideShown
                && !((MainActivity) getActivity()).friendsGuideShown
                && !((MainActivity) getActivity()).flashcardGuideShown
                && !((MainActivity) getActivity()).toolbarGuideShown) {

            // setupPremiumOption sets new click listeners that replace the ones above, so a tap on
            // a locked row opens the premium screen instead of saving a speed.
            setupPremiumOption(layout3, checkbox3, imageView3);
            setupPremiumOption(layout4, checkbox4, imageView4);
        } else {
            // Hides the premium prompts and shows the checkboxes, so rows three and four behave
            // like the first two.
            goPremiumLayout3.setVisibility(View.GONE);
            checkbox3.setVisibility(View.VISIBLE);

            goPremiumLayout4.setVisibility(View.GONE);
            checkbox4.setVisibility(View.VISIBLE);
        }

        dialog.show();
    }


    /**
     * Makes a speed row look locked: a greyed background, a hidden checkbox and a rocket image
     * drained of colour. Its new click listener opens PremiumActivity with isPromo set to false.
     */
    private void setupPremiumOption(LinearLayout layout, CheckBox checkBox, ImageView imageView) {
        layout.setBackground(getResources().getDrawable(R.drawable.descripton_area_disable));
        checkBox.setVisibility(View.GONE);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PremiumActivity.class);
                intent.putExtra("isPromo", false);
                startActivity(intent);
            }
        });

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into a shade of grey.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }


    /**
     * Hides the start-new-day, well-done and four promo cards, then shows some again only when
     * hasPromo is true. Called with false, it simply clears them all, which is what the flashcard
     * branch of updateDayLayouts relies on.
     */
    private void showPromoCards(boolean hasPromo) {
        // The roll is 0 to 9, so promoNumber < 6 covers six of ten values, about a 60% chance for
        // non-premium users to get the invite, more-apps or rate promos instead of the native ad
        // path.
        int promoNumber = (int) (Math.random() * 10);

        try {
            RelativeLayout premiumLayout = (RelativeLayout) getActivity().findViewById(R.id.premium_learnFragment);
            LinearLayout inviteLayout = (LinearLayout) getActivity().findViewById(R.id.invite_friends_learnFragment);
            LinearLayout moreAppsLayout = (LinearLayout) getActivity().findViewById(R.id.try_more_apps_learnFragment);
            LinearLayout rateLayout = (LinearLayout) getActivity().findViewById(R.id.rate_app_learnFragment);
            LinearLayout areaLayout = (LinearLayout) getActivity().findViewById(R.id.start_new_day_layout);
            LinearLayout lessonsFinishLayout = (LinearLayout) getActivity().findViewById(R.id.well_done_layout);

            // These are the same two layouts updateDayLayouts has just set, so the visibility
            // chosen here is the one the user ends up seeing.
            areaLayout.setVisibility(View.GONE);
            lessonsFinishLayout.setVisibility(View.GONE);

            premiumLayout.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.GONE);
            moreAppsLayout.setVisibility(View.GONE);
            rateLayout.setVisibility(View.GONE);

            if (hasPromo) {
                if (((MainActivity) getActivity()).isPremium) {
                    showInviteOrAppsPromo();
                    areaLayout.setVisibility(View.VISIBLE);
                } else {
                    if (promoNumber < 6) {
                        showInviteOrAppsPromo();
                        areaLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (((MainActivity) getActivity()).isPromoHidden) {

                        } else {
                            showFacebookAdSection();
                        }
                    }
                }
            }


            // turn off background of promo layouts after all day is finished
            if (areaLayout.getVisibility() == View.VISIBLE) {
                // When getNotificationsEnabled is true, both layouts leave this method hidden,
                // whichever branch above ran. Only a later ad-error callback can show the
                // well-done layout again.
                if (UserData.instance.getNotificationsEnabled()) {
                    areaLayout.setVisibility(View.GONE);
                    lessonsFinishLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rolls 0 to 99 and splits the roll into four bands of 25. A roll of 0–24 shows the invite
     * card with three random icons, 25–49 shows the more-apps card, 50–74 passes to
     * showRateAppCard, and 75–99 shows none of these cards.
     */
    private void showInviteOrAppsPromo() {
        int promoNumber = (int) (Math.random() * 100);
        try {
            LinearLayout inviteLayout = (LinearLayout) getActivity().findViewById(R.id.invite_friends_learnFragment);
            LinearLayout moreAppsLayout = (LinearLayout) getActivity().findViewById(R.id.try_more_apps_learnFragment);

            if (promoNumber < 25) {
                setRandomInviteIcons();
                inviteLayout.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).showAppGuide(inviteLayout, "Learn_fragment_friends", Layout.Alignment.ALIGN_CENTER);
            } else if (promoNumber < 50) {
                setRandomMoreAppsIcon();
                moreAppsLayout.setVisibility(View.VISIBLE);
            } else if (promoNumber < 75) {
                showRateAppCard();
            } else {
                RelativeLayout messageArea = (RelativeLayout) getActivity().findViewById(R.id.message_area);
                messageArea.setBottom(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the three invite icons with three different drawables out of the nine and returns the
     * drawable id given to the first icon.
     */
    private int setRandomInviteIcons() {
        ImageView inviteIcon1 = (ImageView) getActivity().findViewById(R.id.invite_1_learn);
        ImageView inviteIcon2 = (ImageView) getActivity().findViewById(R.id.invite_2_learn);
        ImageView inviteIcon3 = (ImageView) getActivity().findViewById(R.id.invite_3_learn);

        final int[] imageArray = new int[]{
                R.drawable.ic_invite_1,
                R.drawable.ic_invite_2,
                R.drawable.ic_invite_3,
                R.drawable.ic_invite_4,
                R.drawable.ic_invite_5,
                R.drawable.ic_invite_6,
                R.drawable.ic_invite_7,
                R.drawable.ic_invite_8,
                R.drawable.ic_invite_9
        };

        int rand1;
        int rand2;
        int rand3;
        // All three indices are drawn again until no two match. One attempt succeeds with chance
        // 9·8·7 / 729 = 504/729, about 0.69, so the loop usually ends after one or two rounds.
        do {
            rand1 = (int) (Math.random() * imageArray.length);
            rand2 = (int) (Math.random() * imageArray.length);
            rand3 = (int) (Math.random() * imageArray.length);
        } while (rand1 == rand2 || rand1 == rand3 || rand2 == rand3);
        inviteIcon1.setImageResource(imageArray[rand1]);
        inviteIcon2.setImageResource(imageArray[rand2]);
        inviteIcon3.setImageResource(imageArray[rand3]);
        return imageArray[rand1];
    }


    /**
     * Shows one of the four more-apps icons, each equally likely: (int)(random × 4) gives 0 to 3.
     */
    private void setRandomMoreAppsIcon() {
        ImageView moreAppsIcon = (ImageView) getActivity().findViewById(R.id.try_more_apps_icon_learnFragment);

        final int[] iconsArray = new int[]{
                R.drawable.ic_more_apps_eathy_math,
                R.drawable.ic_more_apps_ielts,
                R.drawable.ic_more_apps_toefl,
                R.drawable.ic_more_apps_geo_quiz
        };

        int rand1 = 0;
        rand1 = (int) (Math.random() * iconsArray.length);
        moreAppsIcon.setImageResource(iconsArray[rand1]);
    }


    /**
     * In daily mode the rate card stays hidden and a sound plays instead, except when the 0-to-9
     * roll equals 7, one chance in ten. Outside daily mode the card always shows, along with its
     * guide.
     */
    private void showRateAppCard() {
        LinearLayout rateLayout = (LinearLayout) getActivity().findViewById(R.id.rate_app_learnFragment);

        int promoNumber = (int) (Math.random() * 10);

        if (UserData.instance.isDailyMode() && promoNumber != 7) {
            rateLayout.setVisibility(View.INVISIBLE);

            // playSound does nothing unless soundEnabled is true, and it catches any failure from
            // the pool.
            playSound(soundPool, soundPriorityLevel, soundId);
        } else {
            rateLayout.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).showAppGuide(rateLayout, "Learn_fragment_rate", Layout.Alignment.ALIGN_CENTER);
        }
    }


    /**
     * Fills the five labels from getReviewDates in order, index 0 going to the view with id friday
     * and index 4 to monday. Each label gets the weekday name of its own date, so the ids only fix
     * the positions. It also fills the day bars and the main ring, so onStart gets all progress
     * views from this one call.
     */
    private void setupWeekdayLabels() {
        TextView[] textViews = new TextView[5];
        textViews[0] = (TextView) getActivity().findViewById(R.id.friday);
        textViews[1] = (TextView) getActivity().findViewById(R.id.thursday);
        textViews[2] = (TextView) getActivity().findViewById(R.id.wednesday);
        textViews[3] = (TextView) getActivity().findViewById(R.id.tuesday);
        textViews[4] = (TextView) getActivity().findViewById(R.id.monday);

        for (int i = 0; i < textViews.length; i++) {
            // getReviewDates must hold at least five dates, or this loop throws.
            setWeekdayLabel(textViews[i], ProgressData.instance.getReviewDates()[i]);
        }

        updateProgressBars();
        // The arguments are goal, in-progress count and learned count, in that order: getA1Words
        // is the denominator, getWordTotal the in-progress count and getLearnedWords the learned
        // count.
        animateMainProgress(ProgressData.instance.getA1Words(), ProgressData.instance.getWordTotal(), ProgressData.instance.getLearnedWords());
    }


    /**
     * Maps the date's day of the week to its string resource; Calendar always yields one of the
     * seven constants, so exactly one branch runs.
     */
    private void setWeekdayLabel(TextView textView, Calendar day) {
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            textView.setText(getResources().getString(R.string.Monday));
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            textView.setText(getResources().getString(R.string.Tuesday));
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            textView.setText(getResources().getString(R.string.Wednesday));
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            textView.setText(getResources().getString(R.string.Thursday));
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            textView.setText(getResources().getString(R.string.Friday));
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            textView.setText(getResources().getString(R.string.Saturday));
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            textView.setText(getResources().getString(R.string.Sunday));
        }
    }

    /**
     * Uses the same mapping as setWeekdayLabel but returns the name, so drawWeeklyChart can use it
     * as an x-axis label.
     */
    private String getWeekdayName(Calendar day) {
        String text = "";
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            text += getResources().getString(R.string.Monday);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            text += getResources().getString(R.string.Tuesday);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            text += getResources().getString(R.string.Wednesday);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            text += getResources().getString(R.string.Thursday);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            text += getResources().getString(R.string.Friday);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            text += getResources().getString(R.string.Saturday);
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            text += getResources().getString(R.string.Sunday);
        }

        return text;
    }


    /**
     * Scales each of the five day bars against the shared goal sessionCount × kDays, from
     * getA2Words on the first bar to getC2Words on the last. For example, a session count of 2 and
     * a daily count of 30 give a goal of 60, so 45 words fill three quarters of a bar. It then
     * refreshes the goal icon and chart widget, which depend on the same settings.
     */
    private void updateProgressBars() {
        final ProgressBar progressBar1 = (ProgressBar) getActivity().findViewById(R.id.progress_day1);
        final ProgressBar progressBar2 = (ProgressBar) getActivity().findViewById(R.id.progress_day2);
        final ProgressBar progressBar3 = (ProgressBar) getActivity().findViewById(R.id.progress_day3);
        final ProgressBar progressBar4 = (ProgressBar) getActivity().findViewById(R.id.progress_day4);
        final ProgressBar progressBar5 = (ProgressBar) getActivity().findViewById(R.id.progress_day5);


        int goalDays = UserData.instance.getSessionCount();
        int dailyGoal = UserData.instance.getKDays();
        int goal = goalDays * dailyGoal;

        animateProgressBar(progressBar1, goal, ProgressData.instance.getA2Words());
        animateProgressBar(progressBar2, goal, ProgressData.instance.getB1Words());
        animateProgressBar(progressBar3, goal, ProgressData.instance.getB2Words());
        animateProgressBar(progressBar4, goal, ProgressData.instance.getC1Words());
        animateProgressBar(progressBar5, goal, ProgressData.instance.getC2Words());

        setupDailyGoalButton();
        setupDailyProgressWidget();

        ((MainActivity) getActivity()).showAppGuide(progressBar3, "Learn_fragment_chart", Layout.Alignment.ALIGN_CENTER);
    }


    /**
     * Every value is multiplied by 100, so the animator has a hundred steps per word and the fill
     * moves smoothly. With a goal of 60 the maximum is 6000, and 45 words end at 4500, which is
     * 75%. Counts above the goal are held at the maximum by ProgressBar. The secondary progress
     * fills the whole track behind the main fill.
     */
    private void animateProgressBar(final ProgressBar progressBar, int goal, final int words) {
        progressBar.setMax(goal * 100);
        progressBar.setSecondaryProgress(goal * 100);

        // Set at once and then animated from 0 below; the animator's first frame puts it back to
        // 0, so the bar grows over one second.
        progressBar.setProgress(words * 100);

        progressBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The toast shows the raw word count, not the progress value scaled by 100.
                new AnchoredToast(getActivity(), v, words + " " + getActivity().getResources().getString(R.string.words), 0f, 0, 0).styleToast()
                        .show();

                return false;
            }
        });

        // ofInt on the "progress" property calls setProgress on every frame, slowing down towards
        // the end over 1000 ms.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, words * 100);
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }


    /**
     * Turns the learned and in-progress counts into whole percentages of the goal and passes them,
     * with 0, to a ProgressAnimation on the ring that runs for 1000 ms. Integer division rounds
     * down: with a goal of 3000, 450 learned gives 15 and 1200 in progress gives 40. Counts above
     * the goal give values over 100, which are passed on unchanged.
     */
    private void animateMainProgress(int goalWords, int totalTestedWordNumber, int totalLearnedWordNumber) {
        TextView learnedTextView = (TextView) getActivity().findViewById(R.id.learned_count);
        TextView inProgressTextView = (TextView) getActivity().findViewById(R.id.in_progress_count);

        int goal = goalWords;
        // A goal of 0 becomes 1 to avoid division by zero, so each percentage then equals 100 ×
        // its count.
        if (goalWords == 0) {
            goal = 1;
        }

        int learnedPart = (totalLearnedWordNumber * 100) / goal;
        int inProgressPart = (totalTestedWordNumber * 100) / goal;

        MProgressBar mProgressBar = (MProgressBar) getActivity().findViewById(R.id.main_learn_progress);
        ProgressAnimation animation = new ProgressAnimation(mProgressBar, 0, learnedPart, inProgressPart);
        animation.setDuration(1000);
        mProgressBar.startAnimation(animation);

        // The text views show the raw counts, not the percentages.
        learnedTextView.setText(totalLearnedWordNumber + "");
        inProgressTextView.setText(totalTestedWordNumber + "");
    }


    /**
     * Redraws the chart with five points. Point i pairs the label of reviewDates[4 − i] with entry
     * i of an array running from getC2Words to getA2Words, so reviewDates[0] goes with getA2Words,
     * the value the first day bar shows. In cumulative mode each point adds all earlier entries;
     * in daily mode each point is its own count.
     */
    private void drawWeeklyChart(LineChartView lineChartView, boolean isCumulative) {

        // Cleared first because every tap on the widget calls this again in another mode.
        lineChartView.reset();

        String[] labels = {"", "", "", "", ""};
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getWeekdayName(ProgressData.instance.getReviewDates()[labels.length - 1 - i]);
        }


        float dailyC2Progress = ProgressData.instance.getC2Words();
        float dailyC1Progress = ProgressData.instance.getC1Words();
        float dailyB2Progress = ProgressData.instance.getB2Words();
        float dailyB1Progress = ProgressData.instance.getB1Words();
        float dailyA2Progress = ProgressData.instance.getA2Words();
        float[] progress = {
                dailyC2Progress,
                dailyC1Progress,
                dailyB2Progress,
                dailyB1Progress,
                dailyA2Progress
        };
        // Made visible here as well, so the chart shows whenever this method runs, whatever the
        // caller did before.
        lineChartView.setVisibility(View.VISIBLE);

        int goalDays = UserData.instance.getSessionCount();
        int dailyGoal = UserData.instance.getKDays();

        // Data.
        com.db.chart.model.LineSet lineSet = new com.db.chart.model.LineSet();

        // Running total across the points. For example, counts 5, 0, 10, 3, 7 become 5, 5, 15, 18,
        // 25 in cumulative mode and stay as they are in daily mode.
        int count = 0;
        for (int i = 0; i < labels.length; i++) {
            int cumulativeProgress = count + (int) progress[i];
            count = cumulativeProgress;

            if(isCumulative) {
                lineSet.addPoint(labels[i], cumulativeProgress);
            } else {
                lineSet.addPoint(labels[i], progress[i]);
            }

        }

        lineSet.setColor(getActivity().getResources().getColor(R.color.backgroundColor));
        // line appearance
        lineSet.setThickness(4f);
        // The line is drawn from the first point through the last.
        lineSet.beginAt(0);
        lineSet.endAt(lineSet.size());
        lineSet.setDotsColor(getActivity().getResources().getColor(R.color.firstACCENT));
        lineSet.setDotsRadius(6f);
        lineSet.setFill(getActivity().getResources().getColor(R.color.colorOxfordDARK));

        // border appearance
        lineChartView.setBorderSpacing(10f);
        lineChartView.setClickable(true);
        lineChartView.addData(lineSet);
        lineChartView.setXAxis(false);
        lineChartView.setYAxis(false);
        lineChartView.setYLabels(com.db.chart.view.AxisController.LabelPosition.NONE);
        lineChartView.setLabelsColor(getActivity().getResources().getColor(R.color.white));

        // The whole chart appears over 1000 ms with cubic easing.
        com.db.chart.view.animation.Animation animation = new com.db.chart.view.animation.Animation(1000);
        animation.setEasing(new com.db.chart.view.animation.easing.CubicEase());
        lineChartView.show(animation);

    }


    /**
     * Picks one of three states from the size of UserData's word set and getNotificationsEnabled.
     * With at least one flashcard, the list shows and the promo cards are cleared. With none, the
     * well-done state shows when getNotificationsEnabled is true and the start-new-day state
     * otherwise. In both empty cases showPromoCards(true) may then change those layouts again.
     */
    private void updateDayLayouts() {
        final LinearLayout startNewDayLayout = (LinearLayout) getActivity().findViewById(R.id.start_new_day_layout);
        final LinearLayout wellDoneLayout = (LinearLayout) getActivity().findViewById(R.id.well_done_layout);
        final LinearLayout listViewArea = (LinearLayout) getActivity().findViewById(R.id.list_view_area);

        Set<Word> wordSet = UserData.instance.getWordSet();
        int flashcardsSize = wordSet.size();

        if (flashcardsSize >= 1) {
            startNewDayLayout.setVisibility(View.INVISIBLE);
            wellDoneLayout.setVisibility(View.INVISIBLE);

            listViewArea.setVisibility(View.VISIBLE);

            // buildSortedWordList, reached from here, removes repeated words from the set it is
            // given, in place.
            setupFlashcardList();

            showPromoCards(false);
        } else {
            // flashcards set is EMPTY!!!
            if (UserData.instance.getNotificationsEnabled()) {
                // while user have not taken new lesson
                startNewDayLayout.setVisibility(View.INVISIBLE);

                listViewArea.setVisibility(View.INVISIBLE);

                wellDoneLayout.setVisibility(View.VISIBLE);

                showPromoCards(true);
            } else {
                // no flashcards
                if (flashcardsSize < 1) {
                    startNewDayLayout.setVisibility(View.VISIBLE);
                    wellDoneLayout.setVisibility(View.INVISIBLE);
                    listViewArea.setVisibility(View.INVISIBLE);

                    showPromoCards(true);
                }
            }
        }
    }


    /**
     * Initialises Speech with the package name, sorts the flashcards, binds them to the
     * RecyclerView with a vertical LinearLayoutManager, and then draws a random number to decide
     * whether to add list ads.
     */
    private void setupFlashcardList() {
        Speech.init(getActivity(), getActivity().getPackageName());
        ArrayList<Word> flashcardsSortedByDate = buildSortedWordList(UserData.instance.getWordSet());
        // Lookup the recyclerview in activity layout
        final RecyclerView rvWords = (RecyclerView) getActivity().findViewById(R.id.rv);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of its parent.
        rvWords.setHasFixedSize(true);
        // Set layout manager to position the items
        rvWords.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Create adapter passing in the sorted words
        LearnWordAdapter adapter = new LearnWordAdapter(getActivity(), flashcardsSortedByDate);
        // Attach the adapter to the recyclerview to populate items
        rvWords.setAdapter(adapter);
        // show guide for speaker manual
        ((MainActivity) getActivity()).showAppGuide(rvWords, "Learn_fragment_flashcard", Layout.Alignment.ALIGN_NORMAL);

        // Show ad for users
        int adRoll = (int) (Math.random() * 100);
        // The roll is 0 to 99 and the test is <=. A getBannerWidth of 30 passes on rolls 0–30, 31
        // of 100; a value of 0 still passes once in a hundred; and 99 or more always passes.
        if (adRoll <= AdConfig.instance.getBannerWidth()) {
            setupListViewAds(rvWords);
        }
    }


    /**
     * Returns list of words, which were selected for user to learn today
     */
    private ArrayList<Word> buildSortedWordList(Set<Word> flashcardsSet) {
        // Removes repeats by word text: for equal texts the entry met last in iteration order
        // stays in the map. The given set is then refilled with the survivors, so the caller's set
        // changes in place.
        Map<String, Word> map = new HashMap<>();
        for (Word word : flashcardsSet) {
            map.put(word.getWord(), word);
        }
        flashcardsSet.clear();
        flashcardsSet.addAll(map.values());

        // Each word's repeat count and next review date are read fresh from its level's progress
        // table before sorting, so the comparator sees the stored values.
        for (Word word : flashcardsSet) {
            // Non-"my" levels use the default progress database and a table named from the
            // lower-cased level, so level B1 maps to table_words_progress_b1.
            String dbName = WordDatabaseHelper.progressDbName("");
            String tableName = "table_words_progress_" + word.getLevel().toLowerCase();
            // The exact level "my" uses the "_my" progress database and its own table instead.
            if (word.getLevel().equals("my")) {
                dbName = WordDatabaseHelper.progressDbName("_my");
                tableName = "table_words_progress_my";
            }

            int progress = word.readRepeatCalc(getActivity(), word.getId(), dbName, 1, tableName);
            Calendar reviewDate = word.readNextRepeatDate(getActivity(), word.getId(), dbName, 1, tableName);

            word.setRepeatCalc(progress);
            word.setNextRepeatDate(reviewDate);
        }

        // Sorting works on a new list; the set keeps its own order.
        ArrayList<Word> sortedWordList = new ArrayList<>();
        sortedWordList.addAll(flashcardsSet);
        Collections.sort(sortedWordList, new WordRepeatComparator());

        return sortedWordList;
    }


    /**
     * Builds a pool of up to four streams on the music stream and loads the single tone. A new
     * pool is made on every start, to match the release in onStop. Loading is asynchronous, so a
     * play request made before it finishes may stay silent.
     */
    private void initSoundPool() {
        try {
            // for SoundPool class
            final int MAX_STREAMS = 4;
            final int srcQuality = 100;

            soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, srcQuality);

            soundPool.load(getActivity(), R.raw.app_tone_facebook_chpook, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Plays the sample at the ratio of the current music volume to its maximum on both channels,
     * for example 6 of 15 gives 0.4. Loop 0 plays it once, and rate 1.0 keeps normal speed.
     */
    private void playSound(SoundPool pool, int priority, int sampleId) {

        if (soundEnabled) {
            try {
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                float rate = 1.0f;

                pool.play(sampleId, volume, volume, 1, 0, rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Hides both day layouts before any ad request, so when AdConfig disables ads nothing shows in
     * that area. When ads are enabled, the error callback can bring one of the layouts back.
     */
    private void showFacebookAdSection() {
        LinearLayout startNewDayLayout = (LinearLayout) getActivity().findViewById(R.id.start_new_day_layout);
        LinearLayout wellDoneLayout = (LinearLayout) getActivity().findViewById(R.id.well_done_layout);
        startNewDayLayout.setVisibility(View.GONE);
        wellDoneLayout.setVisibility(View.GONE);

        if (AdConfig.instance.getAdsEnabled()) {
            loadFacebookAd(startNewDayLayout, wellDoneLayout);
        }
    }


    private void loadFacebookAd(final LinearLayout startNewDayLayout, final LinearLayout wellDoneLayout) {
        // Each call destroys the earlier ad and replaces the field, so callbacks from an earlier
        // request are ignored in onAdLoaded.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // The placement id comes from AdConfig. The listener keeps the two layouts so that a
        // failed load can restore one of them.
        nativeAd = new NativeAd(getActivity(), AdConfig.getPlacementIdTwo());
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load

                if(UserData.instance.getNotificationsEnabled()) {
                    // Restores the choice updateDayLayouts makes for an empty word set: the
                    // well-done layout when getNotificationsEnabled is true, the start-new-day
                    // layout otherwise.
                    startNewDayLayout.setVisibility(View.GONE);
                    wellDoneLayout.setVisibility(View.VISIBLE);
                } else {
                    startNewDayLayout.setVisibility(View.VISIBLE);
                    wellDoneLayout.setVisibility(View.GONE);
                }

                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(logTag, "Native ad impression logged!");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only display the ad this listener was set up for
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

                // Inflate Native Ad into Container
                bindNativeAd(nativeAd);
                // Native ad is loaded and ready to be displayed
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
            }
        });
        // Request an ad
        nativeAd.loadAd();
    }


    /**
     * Inflates the ad layout into the container, replacing any earlier ad view, and fills its text
     * fields from the ad. It registers the title and the call-to-action button as the clickable
     * parts, with the media view for the creative. unregisterView runs first so the ad is not
     * still tied to a view from an earlier bind.
     */
    private void bindNativeAd(NativeAd nativeAd) {
        nativeAd.unregisterView();

        try {
            nativeAdContainer = (LinearLayout) getActivity().findViewById(R.id.native_ad_container_learn_fragment);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            nativeAdView = (LinearLayout) inflater.inflate(R.layout.ad_facebook_200, nativeAdContainer, false);
            // Old ad views are removed before the new one is added, so the container holds a
            // single ad.
            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(nativeAdView);

            // Looked up through the activity, which finds the new ad's choices container only
            // because the inflated view was added to the screen just above; index 0 puts the
            // choices icon first.
            LinearLayout adChoicesContainer = (LinearLayout) getActivity().findViewById(R.id.ad_choices_container_200);
            AdChoicesView adChoicesView = new AdChoicesView(getActivity(), nativeAd, true);
            adChoicesContainer.addView(adChoicesView, 0);

            TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title_200);
            MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media_200);
            TextView nativeAdBody = (TextView) nativeAdView.findViewById(R.id.native_ad_body_200);
            TextView sponsoredLabel = (TextView) nativeAdView.findViewById(R.id.native_ad_sponsored_label_200);
            Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action_200);

            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdBody.setText(nativeAd.getAdBodyText());

            // INVISIBLE keeps the button's space when there is no call to action; its text is set
            // either way.
            if (nativeAd.hasCallToAction()) {
                nativeAdCallToAction.setVisibility(View.VISIBLE);
            } else {
                nativeAdCallToAction.setVisibility(View.INVISIBLE);
            }
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);

            nativeAd.registerViewForInteraction(nativeAdView, nativeAdMedia, clickableViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests one Google Mobile Ads native ad for non-premium users, provided promos are not
     * hidden and AdConfig enables ads, and swaps it into the list's placeholder frame; failed
     * loads are retried. For every user, it also adds a scroll listener that shows the ad area at
     * the top of the list and hides it while scrolling down.
     */
    private void setupListViewAds(final RecyclerView recyclerView) {
        try {
            // show Admob banners
            RelativeLayout admobLayout = (RelativeLayout) getActivity().findViewById(R.id.list_view_ads_layout);

            if (!((MainActivity) getActivity()).isPremium) {
                if (((MainActivity) getActivity()).isPromoHidden) {
                } else {
                    // google ad
                    if (AdConfig.instance.getAdsEnabled()) {
                        final AdLoader.Builder adLoader = new AdLoader.Builder(getActivity(), AdConfig.getAdUnitIdOne())
                                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    // OnUnifiedNativeAdLoadedListener implementation.
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                                        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(R.id.fl_adplaceholder_learn_fragment_list_view);
                                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_100, null);
                                        // NativeAdBinder fills the ad's views, using a button
                                        // drawable it picks for this layout.
                                        NativeAdBinder.populateNativeAd(getContext(), ad, adView, R.layout.ad_unified_100, NativeAdBinder.getRandomButtonDrawable(getActivity(), 1));
                                        // Clearing the frame first means an ad from a retry
                                        // replaces the earlier one instead of being stacked below
                                        // it.
                                        frameLayout.removeAllViews();
                                        frameLayout.addView(adView);
                                    }

                                });

                        VideoOptions adOptions = new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build();

                        adLoader.withNativeAdOptions(new NativeAdOptions.Builder()
                                .setVideoOptions(adOptions)
                                .build());

                        adLoader.withAdListener(new AdListener() {
                            // Kept per listener. Each retry builds from the same builder, and so
                            // uses this same listener, so the count covers all retries. retries++
                            // < 3 holds for 0, 1 and 2, which gives one first load plus up to
                            // three retries, at most four requests.
                            private int retries = 0;

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                // A failed load is requested again through the same builder, at
                                // most three times and a minute apart, with no further scroll
                                // listener.
                                if (retries++ < 3) {
                                    recyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adLoader.build().loadAd(new AdRequest.Builder().build());
                                        }
                                    }, 60000);
                                }
                            }
                        }).build().loadAd(new AdRequest.Builder().build());
                    }
                }
            }

            // At the very top of the list (canScrollVertically(-1) false), the ad area shows once
            // it is more than 8 px tall. Anywhere else, a downward step of 8 px or more hides it,
            // and smaller or upward moves leave it as it is.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (admobLayout != null) {
                        if (recyclerView.canScrollVertically(-1) == false && admobLayout.getHeight() > 8) {
                            admobLayout.setVisibility(View.VISIBLE);
                        } else {
                            if (dy >= 8) {
                                admobLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflated without attaching; the fragment manager adds the returned view to container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_learn, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.learned_count);
        view.findViewById(R.id.in_progress_count);
        view.findViewById(R.id.main_learn_progress);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
