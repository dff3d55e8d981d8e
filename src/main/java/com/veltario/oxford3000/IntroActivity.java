/*
 * Runs the onboarding slideshow and then hands off to the next screen. onCreate locks portrait,
 * calls two getInstance methods, adds six layout-only slides, and sets colours and buttons. The
 * slideColors entries line up with the slide order, and updateIndicatorColor picks from them by
 * the pager's current index, both at start and on every slide change. Skip and Done both start the
 * next screen and then save the intro as done. Which screen comes next depends on how many words
 * the user data holds.
 */
package com.veltario.oxford3000;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veltario.oxford3000.ads.ProgressLoader;
import com.veltario.oxford3000.ads.TestManager;
import com.veltario.oxford3000.fragment.LayoutFragment;
import com.veltario.oxford3000.lessons.Lesson0Activity;
import com.veltario.oxford3000.progress.UserData;
import com.github.paolorotolo.appintro.AppIntro;

public class IntroActivity extends AppIntro {
    /**
     * One colour resource per slide, in addSlide order; six entries for six slides.
     */
    int[] slideColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both calls are made only for their effect; the returned objects are ignored.
        ProgressLoader.getInstance(this);
        TestManager.getInstance(this);

        // first
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_welcome));

        // second
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_value_time));

        // third
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_brain));

        // fourth
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_test));

        // fifth
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_conversation));

        // sixth
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_value_commitment));

        // one indicator color per slide
        slideColors = new int[6];
        slideColors[0] = R.color.firstMAIN;
        slideColors[1] = R.color.thirdMAIN;
        slideColors[2] = R.color.fifthMAIN;
        slideColors[3] = R.color.fourthMAIN;
        slideColors[4] = R.color.redMAIN;
        slideColors[5] = R.color.secondMAIN;
        // add extra animation between slides
        setFadeAnimation();

        setBarColor(getResources().getColor(R.color.white));
        setSeparatorColor(getResources().getColor(R.color.backgroundDark));

        showSkipButton(true);

        setProgressButtonEnabled(true);
        setColorDoneText(getResources().getColor(R.color.textColorLIGHT));
        setColorSkipButton(getResources().getColor(R.color.textColorLIGHT));
        setNextArrowColor(getResources().getColor(R.color.textColorLIGHT));
        updateIndicatorColor();

    }

    private void updateIndicatorColor() {
        // Index into slideColors, 0 to 5 for the six slides; adding a slide without a colour would
        // throw ArrayIndexOutOfBoundsException.
        int currentSlidePosition = pager.getCurrentItem();
        // The active dot gets the slide's colour, and the other dots get the light text colour.
        setIndicatorColor(getResources().getColor(slideColors[currentSlidePosition])
                , getResources().getColor(R.color.textColorLIGHT));
    }


    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // launchNextScreen loads user data from file first, so UserData.instance is set before
        // markIntroDone uses it.
        launchNextScreen();
        // set intro - done
        markIntroDone(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        launchNextScreen();
        // set intro - done
        markIntroDone(true);
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        updateIndicatorColor();
    }


    private void markIntroDone(boolean isDone) {
        UserData.instance.saveIntroDone(this, isDone);
    }

    private void launchNextScreen() {
        // Reload so the count reflects what was saved to file.
        UserData.loadFromFile(this);
        int savedWordCount = UserData.instance.getWordList().size();
        // Fewer than 4 saved words opens MainActivity, so 3 words go there and 4 go to
        // Lesson0Activity. This activity is not finished here.
        if (savedWordCount < 4) {
            Intent nextActivity = new Intent(this, MainActivity.class);
            startActivity(nextActivity);
        } else {
            Intent nextActivity = new Intent(this, Lesson0Activity.class);
            startActivity(nextActivity);
        }
    }
}
