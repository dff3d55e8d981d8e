/*
 * Drives the settings, premium and more-apps screens in Robolectric the way a user reaches them.
 * Each test starts MainActivity from the launcher intent, taps an options-menu item, builds the
 * target screen from the intent MainActivity recorded, then checks the views and what UserData
 * stored. UserData.instance survives between tests, so resetSchedule runs before each one and also
 * marks the intro done, without which MainActivity hands off to the intro screen. Work done off
 * the main thread is let through by idle, which alternates short sleeps with draining the main
 * looper. Some values are read straight from preferences, others only after UserData.loadFromFile.
 */
package com.veltario.oxford3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.veltario.oxford3000.progress.UserData;
import com.veltario.oxford3000.unit.IabHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsPremiumTest {
    /**
     * Application context for every UserData read and write here, so values an activity saves and
     * values this test checks go to the same storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit applies this rule around every test in the class.
     */
    @Rule
    public final BackgroundLoaders loaders = new BackgroundLoaders();

    @Before
    public void resetSharedUserData() {
        // Runs before each test so that one test's time picks, day switches or kDays do not leak
        // into the next.
        resetSchedule(context);
    }

    /** Robolectric keeps UserData.instance between tests: back to the shipped schedule and settings. */
    static void resetSchedule(Context context) {
        // Later expectations rest on these exact values: the screen shows 10:00 to 20:00 after
        // this reset, and with kDays 5 the minimum gap it reports is 6 hours.
        UserData user = UserData.instance;
        user.setLessonCount(10);
        user.setTestCount(0);
        user.setWordCount(20);
        user.setReviewCount(0);
        user.setKDays(5);
        user.setSessionCount(3);
        // The word-of-the-day switch is what clears this flag in the tests below, so it starts
        // true.
        user.setVibrationEnabled(true);
        user.setEndDate(null);
        // All seven days on; index 0 is the one the Monday button clears and index 6 the Sunday
        // one.
        for (int day = 0; day < 7; day++) {
            user.setWeekDay(day, true);
        }
        // Without this flag MainActivity starts IntroActivity and finishes, as StartTest shows, so
        // startMain would not stay on the main screen.
        user.saveIntroDone(context, true);
    }

    /**
     * Five rounds of a 50 ms sleep followed by a main-looper drain give work on other threads
     * about a quarter second to post its results, which each drain then runs; a single drain could
     * run before those results arrive.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity startMain() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, so the options
        // menu exists before clickMenuItem.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTest.launcherIntent()).setup().get();
        idle();
        return main;
    }

    /** Opens a screen from MainActivity's options menu, as the user does. */
    private static <T extends Activity> ActivityController<T> openFromMenu(Class<T> screen, int item) throws InterruptedException {
        MainActivity main = startMain();
        // The click only records the intent; Robolectric does not launch the target, so the next
        // line fetches that intent and the test builds the screen itself.
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here, with a clear message, if the menu item leads to a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent keeps any extras MainActivity put on it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickTime(Activity activity, int field, int hour, int minute) throws InterruptedException {
        // The click must leave a TimePickerDialog as the latest dialog, or the cast below fails.
        activity.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; clicking the positive button delivers the time to the
        // activity's listener, as a user's OK would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickText(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // found.get(0) throws IndexOutOfBoundsException when no view matches, failing the test;
        // with several matches only the first is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String alertMessage() {
        // Fails with ClassCastException if the latest dialog is not the support AlertDialog, and
        // the assertion rejects one that was already dismissed.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void settingsSaveEachSwitchAndTheScreensReadThemBack() throws Exception {
        // These times come from the resetSchedule values.
        ActivityController<SettingsActivity> controller = openFromMenu(SettingsActivity.class, R.id.action_settings);
        SettingsActivity settings = controller.get();
        assertEquals("10:00", text(settings, R.id.set_time_from));
        assertEquals("20:00", text(settings, R.id.set_time_to));
        // Each click flips a switch that starts checked; all of them end up off, as the reopened
        // screen confirms below.
        settings.findViewById(R.id.switch_autoplay).performClick();
        settings.findViewById(R.id.switch_sound_effects).performClick();
        settings.findViewById(R.id.switch_word_of_the_day).performClick();
        // Clicking a day clears it: weekDays[0] is false after reload while weekDays[1] stays
        // true.
        settings.findViewById(R.id.monday).performClick();
        // Turning notifications off brings up a dialog and disables the time fields and the day
        // buttons; idle lets the dialog appear.
        settings.findViewById(R.id.switch_send_notifications).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings.findViewById(R.id.set_time_from).isEnabled());
        assertFalse(settings.findViewById(R.id.tuesday).isEnabled());
        // The screen is taken down first, so anything it saves on leaving is in storage before the
        // checks run.
        controller.pause().stop().destroy();

        assertFalse(UserData.instance.isAutoSound(context));
        assertFalse(UserData.instance.isSoundEffects(context));
        assertFalse(UserData.instance.isSendNotifications(context));
        // Reloads UserData.instance from its file; the vibration flag and the week days are
        // checked only after this.
        UserData.loadFromFile(context);
        assertFalse(UserData.instance.getVibrationEnabled());
        assertFalse(UserData.instance.getWeekDays()[0]);
        assertTrue(UserData.instance.getWeekDays()[1]);

        // A second menu trip builds a new SettingsActivity, so its switches show the stored values
        // rather than the clicks made above.
        SettingsActivity reopened = openFromMenu(SettingsActivity.class, R.id.action_settings).get();
        assertFalse(((Switch) reopened.findViewById(R.id.switch_autoplay)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.switch_sound_effects)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.switch_word_of_the_day)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.switch_send_notifications)).isChecked());
        // An unchecked day is drawn in the light text color.
        assertEquals(context.getResources().getColor(R.color.textColorLIGHT),
                ((TextView) reopened.findViewById(R.id.monday)).getCurrentTextColor());
        // the Vocabulary tab reads the word-of-the-day switch
        MainActivity main = startMain();
        // Tab index 2 is the Vocabulary tab; its word-of-the-day block is hidden because the
        // switch was turned off.
        main.showTab(2);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.word_of_the_day_layout).getVisibility());
    }

    @Test
    public void dayAndWordOfTheDayChoicesOutlastPickingATime() throws Exception {
        ActivityController<SettingsActivity> controller = openFromMenu(SettingsActivity.class, R.id.action_settings);
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.monday).performClick();
        settings.findViewById(R.id.sunday).performClick();
        settings.findViewById(R.id.switch_word_of_the_day).performClick();
        // Picking a time writes the schedule; the checks after reload show this write did not
        // restore Monday, Sunday or the word-of-the-day flag cleared before it.
        pickTime(settings, R.id.set_time_from, 9, 0);
        controller.pause().stop().destroy();
        UserData.loadFromFile(context);
        assertFalse(UserData.instance.getWeekDays()[0]);
        assertFalse(UserData.instance.getWeekDays()[6]);
        assertFalse(UserData.instance.getVibrationEnabled());
        // The start hour is stored as the lesson count, so picking 9:00 reads back as 9.
        assertEquals(9, UserData.instance.getLessonCount());
    }

    @Test
    public void meaningOrTranslationIsOfferedOnlyForASupportedSystemLanguage() throws Exception {
        // Translation is switched on first, so the next check shows the English screen turning it
        // back off.
        UserData.instance.saveTranslate(context, true);
        SettingsActivity english = openFromMenu(SettingsActivity.class, R.id.action_settings).get();
        // Under the default English configuration the meaning/translation choice is hidden and the
        // stored flag is cleared.
        assertEquals(View.INVISIBLE, english.findViewById(R.id.radioGroup).getVisibility());
        assertFalse(UserData.instance.isTranslateEnabled(context));
        // Built without intent extras; with translation off, no translation button is shown.
        WordOfTheDayActivity englishWord = Robolectric.buildActivity(WordOfTheDayActivity.class).setup().get();
        assertEquals(View.GONE, englishWord.findViewById(R.id.show_translation_button).getVisibility());

        // setQualifiers changes the configuration for activities built after this point, so only
        // the screens opened next see Spanish.
        RuntimeEnvironment.setQualifiers("es");
        SettingsActivity spanish = openFromMenu(SettingsActivity.class, R.id.action_settings).get();
        assertEquals(View.VISIBLE, spanish.findViewById(R.id.radioGroup).getVisibility());
        // Choosing translation stores the flag at once, without leaving the screen.
        spanish.findViewById(R.id.radioButton_translation).performClick();
        assertTrue(UserData.instance.isTranslateEnabled(context));
        // the word of the day opens on the translation
        WordOfTheDayActivity word = Robolectric.buildActivity(WordOfTheDayActivity.class).setup().get();
        idle();
        assertEquals("Translation", text(word, R.id.meaning));
    }

    @Test
    public void learningHoursKeepTheMinimumGapWithinTheDay() throws Exception {
        SettingsActivity settings = openFromMenu(SettingsActivity.class, R.id.action_settings).get();
        // Start 10:00 and a picked end of 12:00 give 2 hours, under the 6-hour minimum for the
        // reset kDays, so the end is pushed to 10:00 + 6 = 16:00 and a toast explains.
        pickTime(settings, R.id.set_time_to, 12, 0);
        assertEquals("The learning time must last at least 6 hours", ShadowToast.getTextOfLatestToast());
        assertEquals("10:00", text(settings, R.id.set_time_from));
        assertEquals("16:00", text(settings, R.id.set_time_to));
        // the other end is the adjusted 16:00, which keeps the gap from 9:00
        pickTime(settings, R.id.set_time_from, 9, 0);
        assertEquals("9:00", text(settings, R.id.set_time_from));
        assertEquals("16:00", text(settings, R.id.set_time_to));

        settings = openFromMenu(SettingsActivity.class, R.id.action_settings).get();
        // 23:00 plus 6 hours passes midnight, so the end is held at 23:59 and the start set back
        // to 23:59 − 6 h = 17:59.
        pickTime(settings, R.id.set_time_from, 23, 0);
        assertEquals("17:59", text(settings, R.id.set_time_from));
        assertEquals("23:59", text(settings, R.id.set_time_to));
        // The assertions pair the start hour and minute with the lesson and test counts, and the
        // end hour and minute with the word and review counts.
        UserData.loadFromFile(context);
        assertEquals(17, UserData.instance.getLessonCount());
        assertEquals(59, UserData.instance.getTestCount());
        assertEquals(23, UserData.instance.getWordCount());
        assertEquals(59, UserData.instance.getReviewCount());

        // the fastest goal needs 8 hours; with no room after the end, the start moves back
        UserData.instance.setKDays(UserData.getTestLimit());
        UserData.saveToFile(context);
        settings = openFromMenu(SettingsActivity.class, R.id.action_settings).get();
        // The stored start 17:59 and the picked end 20:00 are about 2 hours apart, and 17:59 + 8 h
        // passes midnight, so the start moves to 20:00 − 8 = 12:00.
        pickTime(settings, R.id.set_time_to, 20, 0);
        assertEquals("The learning time must last at least 8 hours", ShadowToast.getTextOfLatestToast());
        assertEquals("12:00", text(settings, R.id.set_time_from));
        assertEquals("20:00", text(settings, R.id.set_time_to));
    }

    @Test
    public void premiumOpensUnpaidAndAPurchaseShowsItsFailure() throws Exception {
        PremiumActivity premium = openFromMenu(PremiumActivity.class, R.id.action_premium).get();
        // An unpaid user sees no waiting overlay and no alert when the screen opens.
        assertEquals(View.INVISIBLE, premium.findViewById(R.id.waiting_screen).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // All three purchase buttons start enabled for a user who has bought nothing.
        for (int id : new int[] {R.id.get_it_premium, R.id.get_it_access_to_a2, R.id.get_it_access_to_my}) {
            assertTrue(premium.findViewById(id).isEnabled());
        }
        // Billing is unavailable in this environment, so the purchase fails and its error text
        // appears in an alert.
        premium.findViewById(R.id.get_it_premium).performClick();
        idle();
        assertEquals("Error: Error purchasing: BillingResult: Billing unavailable. (response 3)", alertMessage());
        // After the failure the waiting overlay is hidden again and no subscription is recorded.
        assertEquals(View.INVISIBLE, premium.findViewById(R.id.waiting_screen).getVisibility());
        assertFalse(UserData.instance.isSubscribed(premium));

        // Closing the error alert returns to MainActivity.
        clickText(premium, "Close");
        assertEquals(MainActivity.class.getName(),
                shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
    }

    /** Records the product each purchase asks the store for; the stand-in still answers unpaid. */
    private static List<String> recordAskedSkus(PremiumActivity premium) {
        final List<String> asked = new ArrayList<>();
        // The subclass notes the sku and then calls the normal flow, so purchase behaviour is
        // unchanged; the field must be replaced before any purchase button is clicked.
        premium.iabHelper = new IabHelper(premium, null) {
            @Override
            public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) throws IabAsyncInProgressException {
                asked.add(sku);
                super.launchPurchaseFlow(activity, sku, requestCode, listener, payload);
            }
        };
        // The list fills as purchase buttons are clicked afterwards, so callers read it after
        // idle.
        return asked;
    }

    @Test
    public void promoSkuStaysWithItsVisitLevelsStayLockedAndTheHiddenResetClearsFlags() throws Exception {
        // The isPromo extra makes the screen show the 35% saving and sell the premium_promo
        // product.
        Intent promo = new Intent(context, PremiumActivity.class).putExtra("isPromo", true);
        PremiumActivity first = Robolectric.buildActivity(PremiumActivity.class, promo).setup().get();
        idle();
        assertEquals("35%", text(first, R.id.save_value));
        List<String> asked = recordAskedSkus(first);
        first.findViewById(R.id.get_it_premium).performClick();
        idle();

        // Opened from the menu without the extra, the screen shows no saving and asks for plain
        // premium, so the promo choice does not carry over to a later visit.
        PremiumActivity second = openFromMenu(PremiumActivity.class, R.id.action_premium).get();
        assertEquals("", text(second, R.id.save_value));
        List<String> askedNext = recordAskedSkus(second);
        second.findViewById(R.id.get_it_premium).performClick();
        // The B1 level button asks for access_to_b1; this purchase fails like the others.
        second.findViewById(R.id.get_it_access_to_b1).performClick();
        idle();
        assertEquals("[premium_promo]", asked.toString());
        assertEquals("[premium, access_to_b1]", askedNext.toString());
        assertTrue(alertMessage().startsWith("Error: Error purchasing"));
        // A failed B1 purchase leaves that level locked.
        assertFalse(UserData.instance.isLevelEnabled(second, "b1"));

        // These flags are set directly so the hidden reset has something to clear.
        UserData.instance.saveSubscribed(context, true);
        UserData.instance.saveLevel(context, "c2", true);
        UserData.instance.saveNoAds(context, true);
        // Six taps on the crown change nothing.
        for (int tap = 0; tap < 6; tap++) {
            second.findViewById(R.id.crown).performClick();
        }
        assertTrue(UserData.instance.isSubscribed(context));
        // The seventh tap clears the subscription, the C2 level and the no-ads flag together.
        second.findViewById(R.id.crown).performClick();
        assertFalse(UserData.instance.isSubscribed(context));
        assertFalse(UserData.instance.isLevelEnabled(context, "c2"));
        assertFalse(UserData.instance.isNoAdsEnabled(context));
    }

    @Test
    public void moreAppsOpensTheFourStoreLinksUnderANativeAd() throws Exception {
        MoreAppsActivity more = openFromMenu(MoreAppsActivity.class, R.id.action_more_apps).get();
        // No subscription is saved here, so the native ad fills its container and is on screen.
        View ad = more.findViewById(R.id.native_ad_container);
        assertEquals("Sample advertiser", text(more, R.id.native_ad_title));
        assertTrue(ad.isShown());
        // Each pair is a button label and the id part of the store link that button opens.
        String[][] links = {{"IELTS words", "ielts"}, {"TOEFL words", "toefl"}, {"Geo quiz", "geoquiz"}, {"Easy math", "easymath"}};
        for (String[] link : links) {
            clickText(more, link[0]);
            Intent store = shadowOf(more).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The data string doubles as the failure message; the "&" after the id means more
            // query parameters follow it.
            assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.example." + link[1] + "&"));
        }
    }

    @Test
    public void moreAppsFallsBackToTheWebStoreAndShowsNoAdToPremiumUsers() throws Exception {
        // A subscriber gets no ad card.
        UserData.instance.saveSubscribed(context, true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any started
        // intent that no activity resolves, so the market: link fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A browser registered for http VIEW intents is the only handler, so only the http form of
        // the link can start.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);

        MoreAppsActivity more = openFromMenu(MoreAppsActivity.class, R.id.action_more_apps).get();
        // For a subscriber the ad card space is gone and no ad view is added.
        assertEquals(View.GONE, more.findViewById(R.id.card_space).getVisibility());
        assertEquals(0, ((android.view.ViewGroup) more.findViewById(R.id.native_ad_container)).getChildCount());
        clickText(more, "Geo quiz");
        // The web link keeps the same app id and carries the referrer as a percent-encoded query
        // value.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.geoquiz&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Doxford3000",
                shadowOf(more).getNextStartedActivity().getDataString());
    }
}
