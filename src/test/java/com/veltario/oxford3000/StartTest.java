/*
 * Checks startup in Robolectric: a launcher start before the intro is done forwards to
 * IntroActivity and finishes MainActivity. Once the intro flag is saved, MainActivity opens on the
 * first of three tabs, and showTab moves the pager. launcherIntent is shared with
 * SettingsPremiumTest so both start MainActivity the way a launcher does.
 */
package com.veltario.oxford3000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.veltario.oxford3000.progress.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Annotated both ways, so BackgroundLoaders.finish runs at the start and at the end of every
     * test.
     */
    @Before
    @After
    public void finishBackgroundLoaders() throws InterruptedException {
        BackgroundLoaders.finish();
    }

    static Intent launcherIntent() {
        // Resolved by the package manager from the manifest's launcher entry, so MainActivity
        // receives the same intent a launcher sends.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void firstStartShowsIntroThenTheThreeTabsWithTheirContent() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // In a fresh test the intro flag is unset, so MainActivity starts IntroActivity and
        // finishes itself.
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Saving the flag lets the second MainActivity stay.
        UserData.instance.saveIntroDone(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity main = controller.get();
        // Twenty rounds of 50 ms, a second in all, give tab content loaded off the main thread
        // time to post back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_new_lesson_button).getVisibility());
        // showTab switches the ViewPager; the looper drain lets the page change run before the
        // check.
        main.showTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }
}
