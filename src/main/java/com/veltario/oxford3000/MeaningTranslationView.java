/*
 * Shows a word's meaning in a caller-supplied TextView and lets the user swap it for a translation
 * with a toggle button, inside a layout it inflates into a caller-supplied container. The caller
 * sets the container and target view, then calls initViews(). That call inflates the layout, picks
 * the icon or text translation label from the tutorial state, and shows the controls only if the
 * system language is supported. Setters store the word, meaning, translation and flags, and
 * updateDisplay() applies them; the toggle's touch listener also calls updateDisplay() after
 * flipping showingTranslation.
 */
package com.veltario.oxford3000;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;

public class MeaningTranslationView
{
    private Context context;
    /**
     * Colour resource used to tint both the text and the icon translation labels.
     */
    private int colorRes;

    // src data
    private String word;
    private String meaning;
    private String translation;

    // flags
    private boolean translationAvailable = false;
    /**
     * When true, updateDisplay() hides both controls and keeps the meaning shown.
     */
    private boolean hideTranslation;
    /**
     * Chooses the translation (true) or the meaning (false) in updateDisplay(); the touch listener
     * flips it.
     */
    private boolean showingTranslation;

    // xml views
    private LinearLayout container;
    private TextView targetView;

    private TextView meaningView;
    private ImageView showTranslationButton;
    private ImageView googleTranslateIcon;
    private TextView googleTranslateView;

    /**
     * Holds whichever of googleTranslateIcon or googleTranslateView selectTranslationView() kept.
     * Every later visibility change goes through this reference, while the other label stays GONE.
     */
    private View activeTranslationView;

    public MeaningTranslationView(Context context, int colorRes)
    {
        this.context = context;
        this.colorRes = colorRes;
    }

    /**
     * Needs setContainer() first, since the inflated layout is added to the container and every
     * lookup below searches it. Must run before updateDisplay(), which uses the views found here.
     */
    public void initViews()
    {
        // Attach meaning view onto container
        inflateMeaningLayout();

        // Searches the container's descendants, which now include the inflated meaning_layout.
        meaningView = (TextView) container.findViewById(R.id.meaning);

        // Google translate label
        googleTranslateView = (TextView) container.findViewById(R.id.google_translate_text);
        googleTranslateView.setTextColor(context.getResources().getColor(colorRes));

        // Google translate icon
        googleTranslateIcon = (ImageView) container.findViewById(R.id.google_translate_image);
        googleTranslateIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);

        // Toggle translation button
        showTranslationButton = (ImageView) container.findViewById(R.id.show_translation_button);

        // selectTranslationView() must run first, because updateTranslationVisibility() changes
        // activeTranslationView, which is null until then.
        selectTranslationView();
        updateTranslationVisibility();
    }

    public void setContainer(LinearLayout container)
    {
        this.container = container;
    }

    public void setTargetView(TextView targetView)
    {
        this.targetView = targetView;
    }

    public void setHideTranslation(boolean hide)
    {
        hideTranslation = hide;
    }

    public void setShowingTranslation(boolean showing)
    {
        showingTranslation = showing;
    }

    public void setWord(String word)
    {
        // set word
        this.word = word;
    }

    public void setMeaning(String meaning)
    {
        // set Meaning text
        this.meaning = meaning;
    }

    public void setTranslation(String translation)
    {
        // set Translation text
        this.translation = translation;
    }

    private void inflateMeaningLayout()
    {
        // With a null parent, the inflated root's layout attributes are not applied; addView gives
        // it the container's default layout params and appends it after any existing children.
        LinearLayout meaningLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.meaning_layout, null, false);
        container.addView(meaningLayout);
    }

    /**
     * Chooses between the icon and the text version of the google translate label.
     */
    private void selectTranslationView()
    {
        // decide which style to use: text string or icon
        UserData.loadFromFile(context);
        // The tutorial flag is read from UserData.instance right after
        // UserData.loadFromFile(context). When it is set the icon label is used, otherwise the
        // text label.
        if (UserData.instance.isTutorialDone())
        {
            // hide text version
            googleTranslateView.setVisibility(View.GONE);
            // activate icon version
            activeTranslationView = googleTranslateIcon;
        }
        else
        {
            // hide icon version
            googleTranslateIcon.setVisibility(View.GONE);
            // activate text version
            activeTranslationView = googleTranslateView;
        }
    }

    /**
     * Shows the translation controls only when the system language is supported.
     */
    private void updateTranslationVisibility()
    {
        // When the language is unsupported, setupToggle() is never called, so the button gets no
        // touch listener. translationAvailable also stays false, which stops updateDisplay() from
        // revealing the controls.
        if (WordDatabaseHelper.isSystemLanguageSupported())
        {
            translationAvailable = true;
            activeTranslationView.setVisibility(View.VISIBLE);
            showTranslationButton.setVisibility(View.VISIBLE);
            setupToggle();
        }
        else
        {
            translationAvailable = false;
            activeTranslationView.setVisibility(View.GONE);
            showTranslationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Update current state of target TextView, called after change view
     */
    public void updateDisplay()
    {
        // The meaning is set first, so it stays shown in every branch that does not replace it,
        // including the catch.
        targetView.setText(meaning);

        // check if word and translation are the same
        // if translation is the same, then don't allow to translate
        // else set translation
        try
        {
            // A null word throws here, and the catch hides both controls. When the word and
            // translation match there is nothing to translate, so the controls are hidden but keep
            // their space (INVISIBLE).
            if (word.equals(translation))
            {
                showTranslationButton.setVisibility(View.INVISIBLE);
                activeTranslationView.setVisibility(View.INVISIBLE);
            }
            else if (hideTranslation)
            {
                showTranslationButton.setVisibility(View.INVISIBLE);
                activeTranslationView.setVisibility(View.INVISIBLE);
                targetView.setText(meaning);
            }
            else
            {
                // show the translation toggle when translation is available
                if (translationAvailable)
                {
                    showTranslationButton.setVisibility(View.VISIBLE);
                    activeTranslationView.setVisibility(View.VISIBLE);
                    // True shows the translation with the visibility_off icon and the
                    // translation_ui label; false shows the meaning with the visibility icon and
                    // the meaning_ui label.
                    if (showingTranslation)
                    {
                        showTranslationButton.setImageResource(R.drawable.ic_action_visibility_off);
                        meaningView.setText(context.getResources().getString(R.string.translation_ui));
                        targetView.setText(translation);
                    }
                    else
                    {
                        showTranslationButton.setImageResource(R.drawable.ic_action_visibility);
                        meaningView.setText(context.getResources().getString(R.string.meaning_ui));
                        targetView.setText(meaning);
                    }
                }
            }
        }
        catch (Exception e)
        {
            showTranslationButton.setVisibility(View.INVISIBLE);
            activeTranslationView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupToggle()
    {
        // Each ACTION_DOWN and each ACTION_UP flips showingTranslation and redraws. Returning true
        // for ACTION_DOWN keeps the rest of the gesture coming to this listener, while other
        // actions return false.
        showTranslationButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        showingTranslation = !showingTranslation;
                        updateDisplay();
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        showingTranslation = !showingTranslation;
                        updateDisplay();
                        return true;
                }
                return false;
            }
        });
    }
}
