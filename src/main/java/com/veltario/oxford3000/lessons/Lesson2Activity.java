/*
 * Runs a fill-in-the-blank exercise over the learned word list, one card per word. For each card
 * the text from getWord() is split on spaces, and the token that contains the inherited wordText
 * becomes a blank whose letters are shuffled onto tappable tiles. Tapping a tile appends its
 * letter to the blank, and the clear control gives letters back. The continue button moves from
 * disabled to check (checkAnswer) to continue (scheduleRepetition, then animateLessonProgress).
 * onProgressAnimated then loads the next card or ends the lesson, and answer, answerIndex,
 * wordTokens, answerField, clearView and keyboardArea are shared by all of these steps.
 */
package com.veltario.oxford3000.lessons;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.AnchoredToast;
import com.veltario.oxford3000.MainActivity;
import com.veltario.oxford3000.PremiumActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.StatsLoader;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.dialog.SkyengDialog;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.GuideStep;
import com.veltario.oxford3000.progress.UserData;
import com.crashlytics.android.Crashlytics;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import net.gotev.speech.Speech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Implements View.OnClickListener only for the app guide: showAppGuide registers this activity as
 * the ShowcaseView listener, and onClick hides whichever guide was built last.
 */
public class Lesson2Activity extends BaseLessonActivity implements View.OnClickListener {

    protected Button continueButton;
    protected TextView questionView;
    protected TextView partOfSpeechView;
    private LinearLayout answerBox;
    private TextView clearView;
    /**
     * loadCard points this at a new EditText that is in no layout, and buildAnswerArea then swaps
     * in the TextView inside the blank; tile taps, the clear control and checkAnswer all go
     * through this reference.
     */
    protected TextView answerField;

    // Sound Play
    protected ImageView playSoundIcon;

    // Word, Sets, Answer
    protected String word;
    protected int wordLength;
    /**
     * The token the user must rebuild. splitIntoTokens sets it, shuffleTiles turns each of its
     * characters into a tile, and checkAnswer compares the typed text to it exactly, case
     * included.
     */
    protected String answer = "";
    /**
     * Replaced by splitIntoTokens on each card; buildAnswerArea renders every entry as plain text
     * except the one at answerIndex.
     */
    protected ArrayList<String> wordTokens;
    private FlowLayout keyboardArea;
    protected boolean answered;
    /**
     * Index of the blank within wordTokens. loadCard resets it to 0, which is also where the blank
     * falls when no token matches and the whole text becomes a single token.
     */
    protected int answerIndex;
    /**
     * Loop guard for prepareTokens; splitIntoTokens sets it to true on every path.
     */
    protected boolean matchFound;
    protected boolean lastPart;

    // Size
    private int tileWidth = 0;
    /**
     * Both sizes stay 0 when initTileSize fails, and setupSizeButtons and createTile then fall
     * back to a fixed 96 x 128 layout.
     */
    private int tileHeight = 0;
    private int columnsCount = 7;
    /**
     * The text size limits are kept only through the size buttons: updateSizeButtons disables
     * shrinking at 12 or below and growing at 24 or above.
     */
    private final int minTextSize = 12;
    private final int maxTextSize = 24;
    private int textSize = 18;
    protected Button smallSizeButton;
    protected Button bigSizeButton;

    // App Guide
    protected ShowcaseView appGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts at the first learned word; loadCard reads the list at this index.
        currentCard = 0;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson2);

        // size
        smallSizeButton = findViewById(R.id.text_size_button_small);
        bigSizeButton = findViewById(R.id.text_size_button_big);

        playSoundIcon = findViewById(R.id.ic_play_sound);
        keyboardArea = findViewById(R.id.keyboard_area);

        // Must run before setupSizeButtons, because the size buttons take their layout from
        // tileWidth and tileHeight.
        initTileSize();
        setupSizeButtons();

        loadingDelay = 1500;

        partOfSpeechView = findViewById(R.id.part_of_speech);
        questionView = findViewById(R.id.question_text);

        /*****add button continue*****/
        continueButton = findViewById(R.id.continue_button);

        // The meaning view is wired to its container and target here, once; loadCard only updates
        // its content for each card.
        contentLayout = findViewById(R.id.meaning_layout);
        meaningTranslationView.setContainer(contentLayout);
        meaningTranslationView.setTargetView(questionView);
        meaningTranslationView.setShowingTranslation(UserData.instance.isTranslateEnabled(this));
        meaningTranslationView.initViews();


        /*animating loading screen*/
        loadingIndicator = findViewById(R.id.avi_1);
        loadingLayout = findViewById(R.id.question_cloud);

        // initMaxLessons also sets rewardXp and starts MainActivity when the list is empty.
        initMaxLessons();
        // Without words another screen was started and no card is set up.
        if (maxLessons < 1) return;
        showLessonNumber(lessonsPart, totalLessonsParts);

        loadCard();

        // True only on the final part, for example part 3 of 3.
        lastPart = (lessonsPart == totalLessonsParts) ? true : false;
    }


    // Init size
    private void initTileSize() {
        // Tiles fill the screen width in 7 columns, and the height is 5/4 of the width. A 1080 px
        // wide display gives 154 px wide by 192 px high, because integer division truncates both
        // values. Any exception leaves both sizes at 0.
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            tileWidth = size.x / columnsCount;
            tileHeight = tileWidth * 5 / 4;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Size buttons
    private void setupSizeButtons() {
        LinearLayout.LayoutParams params;
        if (tileHeight == 0 || tileWidth == 0) {
            params = new LinearLayout.LayoutParams(96, 128);
        } else {
            params = new LinearLayout.LayoutParams(tileWidth, tileHeight);
        }
        smallSizeButton.setLayoutParams(params);
        bigSizeButton.setLayoutParams(params);

        smallSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no bound check here. updateSizeButtons runs right after and disables
                // this button once textSize reaches 12, so further taps cannot happen.
                textSize--;

                updateSizeButtons();
                // Rebuilds the blank and every tile at the new size. The answer field is recreated
                // and the tiles are reshuffled and all shown, so letters typed so far are
                // discarded.
                buildAnswerArea();
            }
        });

        bigSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textSize++;

                updateSizeButtons();
                buildAnswerArea();
            }
        });
    }


    protected void updateSizeButtons() {
        // smallSizeButton
        if (textSize <= minTextSize) {
            setSizeButtonState(smallSizeButton, false);
        } else {
            setSizeButtonState(smallSizeButton, true);
        }

        // bigSizeButton
        if (textSize >= maxTextSize) {
            setSizeButtonState(bigSizeButton, false);
        } else {
            setSizeButtonState(bigSizeButton, true);
        }
    }


    /**
     * checkAnswer uses this to lock both size buttons after a correct answer, and the
     * updateSizeButtons call in loadCard unlocks them again for the next card.
     */
    protected void setSizeButtonState(Button button, boolean state) {
        button.setEnabled(state);

        if (state) {
            button.setBackground(getResources().getDrawable(R.drawable.key_button_white));
            button.setTextColor(getResources().getColor(R.color.textColorMAIN));
        } else {
            button.setBackground(getResources().getDrawable(R.drawable.key_button_disable));
            button.setTextColor(getResources().getColor(R.color.textColorLIGHT));
        }
    }


    /**
     * Setting max lessons
     */
    protected void initMaxLessons() {
        // One card per learned word. The reward is 1.7 XP per word, rounded up: 7 words give
        // ceil(11.9) = 12.
        maxLessons = UserData.instance.getLearnedWordList().size();
        rewardXp = (int) Math.ceil(UserData.instance.getLearnedWordList().size() * 1.7f);

        // This only starts MainActivity. The activity is not finished here; onCreate stops before
        // any card is set up.
        if (maxLessons < 1) startActivity(new Intent(this, MainActivity.class));

        Crashlytics.setInt("Lesson_2_max_init", maxLessons);
    }


    /**
     * Setting ads and manage frequency
     */
    @Override
    protected void setupAds() {
        // Ads are set up only when the session limit lies strictly between the quiz limit and the
        // repeat limit. For example, with a quiz limit of 2 and a repeat limit of 5, a session
        // limit of 3 sets them up and a limit of 5 does not.
        if (AdConfig.instance.getSessionLimit() > AdConfig.instance.getQuizLimit() &&
                AdConfig.instance.getSessionLimit() < AdConfig.instance.getRepeatLimit()) {
            super.setupAds();
        }
    }


    @Override
    protected void loadCard() {
        // The per-card state is reset after the base class loads, so nothing from the previous
        // card's answer, blank or answered flag carries over.
        super.loadCard();
        answer = "";
        answered = false;
        answerIndex = 0;
        answerField = new EditText(this);

        // Re-enables the size buttons that checkAnswer locked on the previous card, unless
        // textSize is already at a limit.
        updateSizeButtons();

        // Throws if currentCard is past the list; onProgressAnimated checks currentCard against
        // maxLessons before it calls loadCard.
        currentWord = UserData.instance.getLearnedWordList().get(currentCard);

        try {
            showWordInfo(currentWord);
        } catch (Exception ex) {
            // A card whose info fails to show is skipped: onProgressAnimated advances currentCard
            // and loads the next card or ends the lesson.
            onProgressAnimated();
            return;
        }

        wordTokens = new ArrayList<String>();
        // Runs after showWordInfo, because splitIntoTokens builds its search pattern from the
        // inherited wordText field.
        prepareTokens(currentWord);

        if (currentWord.getAudioResId() == 1234) {
            Speech.getInstance().setLocale(Locale.ENGLISH);
        }

        /* Show part of speech */
        partOfSpeechView.setText(wordPartOfSpeech);


        /* Register long press on questionTextView */
        registerForContextMenu(questionView);

        meaningTranslationView.setHideTranslation(currentWord.getLevel().equals("my"));
        meaningTranslationView.setWord(wordText);
        meaningTranslationView.setTranslation(wordTranslation);
        meaningTranslationView.setMeaning(wordMeaning);
        meaningTranslationView.updateDisplay();

        // Needs wordTokens, answerIndex and answer from prepareTokens; it builds the blank first
        // and then the shuffled tiles.
        buildAnswerArea();

        loadWordSound(currentWord);

        // The button stays disabled until a tile is tapped, and the play icon stays hidden until
        // checkAnswer accepts an answer.
        updateContinueButton(false, false);
        playSoundIcon.setVisibility(View.GONE);
        randomizeSpeakerImage();

        showLoading(loadingLayout, loadingIndicator, true);
    }

    // Split the sentence into tokens and find the token to type
    protected void prepareTokens(Word currentWord) {
        // Clearing the tiles and dropping the old blank and clear control ensures no views from
        // the previous card survive.
        keyboardArea.removeAllViews();
        answerBox = null;
        clearView = null;
        matchFound = false;

        // splitIntoTokens sets matchFound to true on both of its paths, so the loop body runs
        // exactly once per call.
        do {
            wordTokens.clear();
            word = currentWord.getWord();
            wordLength = word.length();
            wordTokens = splitIntoTokens(word);
        } while (!matchFound);
    }


    // Tokenizer method
    private ArrayList<String> splitIntoTokens(String originalWord) {
        // Splits on single spaces only, so punctuation stays attached to its word until the
        // matching step below.
        ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(originalWord.split(" ")));
        char[] wordChars = wordText.toCharArray();
        // Words longer than 3 characters lose their last character, so "apple" becomes the pattern
        // "appl" and also matches the token "apples". Words of 3 characters or fewer, such as
        // "cat", are used whole.
        String searchPattern = "";

        // Build search pattern from the word text (last character dropped for longer words)
        if (wordChars.length > 3) {
            for (int i = 0; i < wordChars.length - 1; i++) {
                searchPattern += wordChars[i];
            }
        } else {
            for (int i = 0; i < wordChars.length; i++) {
                searchPattern += wordChars[i];
            }
        }

        // Search token for typing
        for (int i = 0; i < tokens.size(); i++) {
            // The match ignores case, but answer keeps the token's own case, so the tiles show
            // capitals exactly as they appear in the text. The loop does not break, so when
            // several tokens match, the last one wins.
            if (tokens.get(i).toLowerCase().contains(searchPattern.toLowerCase())) {
                // Move punctuation mark  to separate token
                if (!Character.isLetter(tokens.get(i).charAt(tokens.get(i).length() - 1))) {
                    tokens.add(i + 1, "" + tokens.get(i).charAt(tokens.get(i).length() - 1));
                    tokens.set(i, tokens.get(i).substring(0, tokens.get(i).length() - 1));
                }
                answer = tokens.get(i);
                answerIndex = i;
                matchFound = true;
            }
        }
        // A text whose pattern spans a space, such as "ice cream", matches no single token, so the
        // whole text is the answer.
        if (!matchFound) {
            // answerIndex keeps the 0 set by loadCard, so the single token becomes the blank.
            tokens = new ArrayList<String>(Arrays.asList(originalWord));
            answer = originalWord;
            matchFound = true;
        }
        return tokens;
    }


    // Build answer area
    protected void buildAnswerArea() {
        // This local value comes from the field through getTextSize and is applied to every token
        // and to the blank.
        final int textSize = getTextSize();
        final FlowLayout answerArea = findViewById(R.id.answer_area);
        // Both areas are emptied first so that a call from the size buttons rebuilds from scratch
        // instead of appending a second copy.
        answerArea.removeAllViews();
        keyboardArea.removeAllViews();
        ArrayList<TextView> textViews = new ArrayList<TextView>();
        textViews.clear();

        for (int i = 0; i < wordTokens.size(); i++) {
            // Each ordinary token gets a trailing space because the FlowLayout places views
            // directly next to each other.
            if (i != answerIndex) {
                final TextView textView = new TextView(this);
                textView.setText(wordTokens.get(i) + " ");
                textView.setTextColor(getResources().getColor(R.color.textColorMAIN));
                textView.setTextSize(textSize);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                answerArea.addView(textView);
                textViews.add(textView);
            } else {
                // Build answer area
                final TextView textField = new TextView(this);
                final LinearLayout wholeArea = new LinearLayout(this);
                wholeArea.setBackground(getResources().getDrawable(R.drawable.edit_text_grey_area));
                textField.setHint(getResources().getString(R.string.tape_here));
                styleAnswerField(textField);
                // Caps the blank at 25 characters and one line.
                textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                textField.setMaxLines(1);
                textField.setTextSize(textSize);
                textField.setPadding(4, 0, 4, 2);

                textField.setGravity(Gravity.CENTER_VERTICAL);

                /* App Guide*/
                showAppGuide(textField, "Lesson2_write_answer", Layout.Alignment.ALIGN_CENTER);

                // Global access to complete and answer fields
                answerBox = wholeArea;
                // From here on, answerBox and answerField refer to the views that are actually in
                // the layout, which is what the tile clicks and checkAnswer use.
                answerField = textField;

                answerBox.addView(answerField);

                final TextView clear = new TextView(this);
                clear.setTextSize(12);
                clear.setTextColor(getResources().getColor(R.color.backgroundDark));
                clear.setText(getResources().getString(R.string.reserve_04));
                clear.setPadding(8, 0, 8, 2);
                // Remove the last typed character
                clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.vibrate(20);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // An empty field yields "", and removeTypedChar then shows every tile
                        // again and hides this control.
                        String lastChar = lastTypedChar();
                        removeTypedChar(lastChar);
                    }
                });

                // A long press empties the field at once and brings every tile back with staggered
                // 200 to 700 ms animations.
                clear.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        answerField.setText("");
                        ViewGroup group = keyboardArea;
                        for (int j = 0; j < group.getChildCount(); j++) {
                            group.getChildAt(j).setVisibility(View.VISIBLE);
                            animateIn(keyboardArea.getChildAt(j), (int) (Math.random() * 500 + 200));
                        }
                        clear.setVisibility(View.GONE);
                        return false;
                    }
                });

                clearView = clear;
                // Stays hidden until the first tile is tapped.
                clearView.setVisibility(View.GONE);
                answerBox.addView(clearView);
                answerArea.addView(answerBox);

                // Keeps a gap between the blank and the next token.
                final TextView space = new TextView(this);
                space.setText(" ");
                answerArea.addView(space);
            }
        }
        // Tiles are built last, from answer, after the blank exists.
        shuffleTiles(); /*Pre-set Tiles */
    }


    private String lastTypedChar() {
        String answer = answerField.getText().toString();
        if (answer.equals("")) {
            return "";
        } else {
            // The last character is returned as a one-character String so it can be compared with
            // a tile's text.
            return answer.substring(answer.length() - 1, answer.length());
        }
    }


    /**
     * Returns only one tile per call: the first hidden tile whose text equals lastChar. With
     * "apple" and "ap" typed, one hidden "p" tile reappears and the field becomes "a". When no
     * hidden tile matches, nothing changes.
     */
    private void removeTypedChar(String lastChar) {
        if (!lastChar.equals("")) {
            int childPosition = 0;
            for (int i = 0; i < keyboardArea.getChildCount(); i++) {
                Button button = (Button) keyboardArea.getChildAt(i);
                // Every child of keyboardArea is a tile from createTile, so the Button cast holds.
                if (button.getVisibility() == View.INVISIBLE &&
                        button.getText().equals(lastChar)) {
                    childPosition = i;
                    button.setVisibility(View.VISIBLE);
                    animateIn(keyboardArea.getChildAt(childPosition), 250);
                    // Setting i to the child count ends the loop after the first match, so
                    // duplicate letters are restored one at a time.
                    i = keyboardArea.getChildCount();
                    String answer = answerField.getText().toString();
                    answer = answer.substring(0, answer.length() - 1);
                    answerField.setText(answer);
                    if (answerField.getText().toString().equals(""))
                        clearView.setVisibility(View.GONE);
                }
            }
        } else {
            for (int i = 0; i < keyboardArea.getChildCount(); i++) {
                keyboardArea.getChildAt(i).setVisibility(View.VISIBLE);
            }
            clearView.setVisibility(View.GONE);
        }
    }


    private int getTextSize() {
        return textSize;
    }


    /*
     * App Guide*/
    private void showAppGuide(View view, String stepKey, Layout.Alignment alignment) {
        // The step for stepKey must exist in GuideStep.steps.
        if (!GuideStep.steps.get(stepKey).getCompleted()) {
            TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setTextSize(getResources().getDimension(R.dimen.textSize_word_flashcard));
            titlePaint.setFakeBoldText(true);
            titlePaint.setStrikeThruText(false);
            titlePaint.setColor(getResources().getColor(R.color.white));
            TextPaint subTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            subTitlePaint.setTextSize(getResources().getDimension(R.dimen.textSize_meaning));
            subTitlePaint.setStrikeThruText(false);
            subTitlePaint.setColor(getResources().getColor(R.color.backgroundDark));
            Button button = (Button) getLayoutInflater().inflate(R.layout.button_app_guide, null);
            button.setText(getResources().getString(R.string.got_it));
            ViewTarget target = new ViewTarget(view);
            // Clicks on the "got it" button reach this activity's onClick, which hides appGuide.
            appGuide = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setStyle(R.style.AppGuideTheme)
                    .setContentTitlePaint(titlePaint)
                    .setContentTextPaint(subTitlePaint)
                    .replaceEndButton(button)
                    .setOnClickListener(this)
                    .build();
            appGuide.setShowcase(target, true);
            appGuide.setContentTitle(getResources().getString(GuideStep.steps.get(stepKey).getTitleRes()));
            appGuide.setContentText(getResources().getString(GuideStep.steps.get(stepKey).getMessageRes()));
            appGuide.setDetailTextAlignment(alignment);
            appGuide.setTitleTextAlignment(alignment);
            appGuide.forceTextPosition(3);
            // The step is marked completed as soon as it is shown, so later calls with the same
            // key do nothing. An example is the tip call on every tile tap.
            GuideStep.steps.get(stepKey).setCompleted(true);
            GuideStep.saveSteps(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Hides only the guide built most recently.
        appGuide.hide();
    }

    private void shuffleTiles() {
        char[] chars = answer.toCharArray();
        ArrayList<String> shuffledSymbols = new ArrayList<String>();
        for (char c : chars) {
            shuffledSymbols.add(c + "");
        }
        // Only retry shuffling when a different order is possible
        boolean canReorder = new HashSet<String>(shuffledSymbols).size() > 1;
        String result = answer;
        // The loop repeats until the order differs from answer. "no" can only become "on", so each
        // pass has a one-in-two chance of ending the loop. For "aaa", canReorder is false and a
        // single pass is accepted.
        do {
            Collections.shuffle(shuffledSymbols);
            result = TextUtils.join("", shuffledSymbols);
        } while (canReorder && result.equals(answer));
        // Tiles follow the shuffled list; result only decides when to stop shuffling.
        for (final String token : shuffledSymbols) {
            final Button tile = createTile(token);
            keyboardArea.addView(tile);
            animateIn(tile, (int) (Math.random() * 500 + 200));
        }
    }


    private Button createTile(final String token) {
        final Button tile = new Button(this);
        LinearLayout.LayoutParams params;
        // The same fallback as setupSizeButtons: 96 x 128 when the screen size could not be read.
        if (tileHeight == 0 || tileWidth == 0) {
            params = new LinearLayout.LayoutParams(96, 128);
        } else {
            params = new LinearLayout.LayoutParams(tileWidth, tileHeight);
        }
        tile.setLayoutParams(params);
        tile.setGravity(Gravity.CENTER);
        tile.setAllCaps(false);
        tile.setBackground(getResources().getDrawable(R.drawable.key_button_enable));
        tile.setTextColor(getResources().getColor(R.color.white));
        tile.setText(token);
        tile.setTextSize(textSize);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibrate
                try {
                    Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(20);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Move the tile's letter into the answer field
                tile.setVisibility(View.INVISIBLE);
                // INVISIBLE keeps the tile's slot so the other tiles do not shift. removeTypedChar
                // later finds the tile again through that visibility and its text.
                String newToken = answerField.getText() + token;
                answerField.setText(newToken);
                clearView.setVisibility(View.VISIBLE);

                // Continue button
                if (answerField.getText().length() != 0) {
                    updateContinueButton(true, false);
                } else if (answerField.getText().length() != 0) {
                    updateContinueButton(true, false);
                } else {
                    updateContinueButton(false, false);
                    styleAnswerField(answerField);
                }

                // Show app guide
                showAppGuide(clearView, "Lesson2_tip", Layout.Alignment.ALIGN_CENTER);
            }
        });
        return (tile);
    }


    /**
     * The overshoot interpolator makes each tile pop slightly past its end state; callers pass a
     * random duration so the tiles do not land in unison.
     */
    private void animateIn(View v, int duration) {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.boolb_anim_01);
        a.setInterpolator(new OvershootInterpolator());
        a.setDuration(duration);
        v.startAnimation(a);
    }


    private void styleAnswerField(TextView answerField) {
        answerField.setHintTextColor(getResources().getColor(R.color.backgroundDark));
        answerField.setTextColor(getResources().getColor(R.color.textColorMAIN));
    }


    /**
     * The comparison is exact and case-sensitive against answer. A correct answer locks the blank,
     * and a wrong one leaves the check button active for another try.
     */
    private void checkAnswer() {
        String given = answerField.getText().toString();
        if (given.equals(answer)) {
            clearView.setVisibility(View.GONE);
            answerBox.setBackground(getResources().getDrawable(R.drawable.edit_text_right_area));

            answerField.setHint("");
            answerField.setText(colorRange(given, 0, given.length(), R.color.firstMAIN));
            // Stops the solved blank from taking focus, so only the hint listener below reacts to
            // it.
            answerField.setFocusable(false);
            playSoundIcon.setVisibility(View.VISIBLE);
            playSoundIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playWordSound();
                }
            });


            // The button becomes continue. The size buttons are also locked at the end of this
            // branch, since a resize would call buildAnswerArea and throw away the solved blank.
            updateContinueButton(true, true);


            RelativeLayout relativeLayout = findViewById(R.id.question_text_area);
            // Kept for the inner listeners, where "this" would refer to the listener instead of
            // the activity.
            final Lesson2Activity activity = this;

            // clipboard text
            relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(50);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies word, the full text from getWord(), rather than only the blank's
                    // answer.
                    clipboard.setText(word);
                    Toast.makeText(activity, getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });


            // The transcription is looked up with the word's id and its lowercased level; the tap
            // toast is set up only when this returns a non-empty string.
            final String hint = currentWord.getTranscription(this, currentWord.getId(), currentWord.getLevel().toLowerCase());

            // Toast show hint
            if (hint != null && !hint.equals("")) {
                answerField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /* Toast */
                        new AnchoredToast(activity, answerField, hint, 0.0F, Toast.LENGTH_LONG, 0).styleToast().show();
                        /* Vibrate Button Click!*/
                        try {
                            Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibe.vibrate(50);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                });
            }

            // disable sizeButton
            setSizeButtonState(smallSizeButton, false);
            setSizeButtonState(bigSizeButton, false);

        } else {
            // A wrong answer keeps the clear control visible so letters can be taken back and
            // retyped.
            clearView.setVisibility(View.VISIBLE);
            answerField.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_grey_area));
            answerField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            answerField.setTextColor(getResources().getColor(R.color.textColorMAIN));
            // Paints the wrong characters red in place and leaves the field's text otherwise as it
            // was typed.
            highlightMismatch(answerField, answer, given);
            try {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(150);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Compares the strings position by position and colors each differing character red. When
     * given is longer, a space is added to both strings: for origin "cat" and given "cart",
     * positions 2 (r vs t) and 3 (t vs space) turn red.
     */
    private void highlightMismatch(TextView textView, String origin, String given) {
        String padded = given;
        if (given.length() > origin.length()) {
            origin += " ";
            padded = given + " ";
        }
        SpannableString spannable = new SpannableString(padded);
        // setText runs only when a span is added, so a correct prefix such as "ca" for "cat"
        // leaves the field untouched.
        for (int i = 0; i < given.length(); i++) {
            // Reached only when given is at least 2 characters longer than origin. For "cat" and
            // "catss", position 3 is red from the compare, and from position 4 the rest is colored
            // in one span before the loop stops.
            if (i > origin.length() - 1) {
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.redMAIN)), origin.length(), given.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
                break;
            }
            if (!Character.toString(given.charAt(i)).equals(Character.toString(origin.charAt(i)))) {
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.redMAIN)), i, i + 1, 0);
                textView.setText(spannable);
            }
        }

    }

    /**
     * The color resource covers firstIndex inclusive to lastIndex exclusive; checkAnswer passes
     * the full length to color the whole answer.
     */
    private SpannableString colorRange(String text, int firstIndex, int lastIndex, int color) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(color)), firstIndex, lastIndex, 0);
        return spannable;
    }


    @Override
    protected void onProgressAnimated() {
        // Also called from loadCard when showWordInfo throws, so a failed card still moves the
        // counter forward.
        currentCard++;

        // The lesson ends when the progress bar is full or the learned words run out. If still
        // animating, the waiting screen gets rewardXp; otherwise the complete dialog is
        // shown.
        if (lessonProgressBar.getProgress() == lessonProgressBar.getMax() || currentCard >= maxLessons) {
            if (animating) showWaitingScreenWithCode(rewardXp); else showCompleteDialog();
        } else {
            // The answer area is emptied before the next card loads.
            FlowLayout answerArea = findViewById(R.id.answer_area);
            answerArea.removeAllViews();
            loadCard();
        }
    }


    /**
     * There are three states: disabled with the check label, enabled with checkAnswer, and enabled
     * with the continue label and onClickContinue. The enabled check state keeps the label that
     * the disabled state set.
     */
    protected void updateContinueButton(boolean clickable, boolean checked) {
        if (clickable) {
            if (checked) {
                // Set text continue
                continueButton.setText(getResources().getString(R.string.continue_button));
                // Set color button
                continueButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_green));
                // Set listener
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is disabled before onClickContinue, so a second tap cannot
                        // schedule the repetition twice while progress animates.
                        updateContinueButton(false, false);
                        onClickContinue();
                    }
                });
            } else {
                // Set color button
                continueButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_check));
                // Set listener
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkAnswer();
                    }
                });
            }

            continueButton.setTextColor(getResources().getColor(R.color.white));
            // Set enable
            continueButton.setEnabled(true);
        } else {
            continueButton.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            continueButton.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));
            continueButton.setText(getResources().getString(R.string.check_button));
            // Set enable
            continueButton.setEnabled(false);
        }
    }


    /**
     * Schedules a repetition for the word that was just answered, then starts the progress bar
     * animation.
     */
    protected void onClickContinue() {
        scheduleRepetition(currentWord);
        animateLessonProgress();
    }


    /*
     * LOADING SCREEN */
    @Override
    protected void showWaitingScreenWithCode(int code) {
        // code is added to dailyGoal before saving, so on the lesson-end path the saved amount is
        // dailyGoal plus rewardXp.
        super.showWaitingScreenWithCode(code);
        // update rubins
        int rubins = dailyGoal + code;

        // save rubins
        UserData.instance.saveRubinCalc(this, rubins);
        UserData.saveToFile(this);

        StatsLoader.getInstance(this);

        // Open next activity
        Intent i = new Intent(this, MainActivity.class);
        // ads is 0 to 9, and values 0 to 4 pass, so when every other condition holds, about half
        // of the exits go through SkyengDialog with the intent. The rest start MainActivity
        // directly.
        int ads = (int) (Math.random() * 10);
        if (UserData.instance.loadKDays(this) <= 6 && ads <= 4 && AdConfig.instance.getShowInterstitial() &&
                !AdConfig.instance.isAdFree() && !UserData.instance.isSubscribed(this) &&
                !UserData.instance.isNoAdsEnabled(this)) {
            new SkyengDialog(this, i, getClass().getSimpleName());
        } else startActivity(i);
    }


    protected void openSpeechLesson(int code, boolean posL) {
        // This calls the base implementation directly and skips this class's override, so neither
        // MainActivity nor the ad dialog is started from here.
        super.showWaitingScreenWithCode(code);
        // 1) rubins
        int rubins = dailyGoal + code;


        // 1-2) save Rubins
        UserData.instance.saveRubinCalc(this, rubins);
        UserData.saveToFile(this);

        // 2) Open next activity
        Intent i = new Intent(this, LessonSpeechActivity.class);

        // Both counters go up by one, so the speech lesson counts as one more part. For example,
        // part 2 of 2 here is passed on as part 3 of 3.
        i.putExtra("lessonsPart", lessonsPart + 1);
        i.putExtra("totalLessonsParts", totalLessonsParts + 1);

        startActivity(i);
    }


    /*
     * COMPLETE DIALOG */
    @Override
    protected void showCompleteDialog() {
        super.showCompleteDialog();

        // completeDialog is read only after super.showCompleteDialog() has run.
        FlowLayout container = completeDialog.findViewById(R.id.lesson_complete_comments);
        // add comments to container
        TextView[] views = new TextView[6];
        // The sentence is built from six separate views so the FlowLayout can wrap it and the
        // numbers can sit between the localized fragments.
        for (int i = 0; i < views.length; i++) {
            views[i] = new TextView(this);
        }
        views[0].setText(getResources().getString(R.string.you_complete_lessons_part));
        views[1].setText(" " + lessonsPart + " ");
        views[2].setText(getResources().getString(R.string.of_ui));
        views[3].setText(" " + totalLessonsParts + " ");
        views[4].setText(getResources().getString(R.string.of_chastey) + " ");
        views[5].setText(getResources().getString(R.string.of_the_lesson));
        for (int i = 0; i < views.length; i++) {
            views[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            views[i].setTypeface(Typeface.DEFAULT_BOLD);
            views[i].setTextSize(16);
            container.addView(views[i]);
        }

        // open new lesson activity
        final Button goPronunciationButton = completeDialog.findViewById(
                R.id.go_pronunciation_button);
        goPronunciationButton.setVisibility(View.VISIBLE);

        // The pronunciation lesson is unlocked by a subscription or by any one of the levels b1,
        // b2, c1, c2 or "my"; otherwise the button shows a crown and opens the premium dialog.
        if (UserData.instance.isSubscribed(this) ||
            UserData.instance.isLevelEnabled(this, "b1") ||
            UserData.instance.isLevelEnabled(this, "b2") ||
            UserData.instance.isLevelEnabled(this, "c1") ||
            UserData.instance.isLevelEnabled(this, "c2") ||
            UserData.instance.isLevelEnabled(this, "my"))
        {
            goPronunciationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            goPronunciationButton.setTextColor(getResources().getColor(R.color.secondMAIN));
            goPronunciationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reward scales with rewardMultiplier.
                    openSpeechLesson(rewardXp * rewardMultiplier, true);
                }
            });
        } else {
            goPronunciationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_crown, 0);
            goPronunciationButton.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            goPronunciationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPremiumDialog();
                }
            });
        }
        completeDialog.show();
    }


    /**
     * Dialog premium message
     */
    private void showPremiumDialog() {
        // Premium dialog-------------------------------------------------------------------------
        final Dialog dialog = new Dialog(this);
        // The dialog is built fresh on every tap, and its two text fields are filled from string
        // resources.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_oops_update_access);

        TextView tv_1 = dialog.findViewById(R.id.dialog_text_1);
        TextView tv_2 = dialog.findViewById(R.id.dialog_text_2);
        tv_1.setText(getResources().getString(R.string.difficult_test_dialog_when_free_1));
        tv_2.setText(getResources().getString(R.string.vocs_dialog_for_premium_2));

        final Button unlockFullExperience = dialog.findViewById(R.id.unlock_full_experience);
        // Before opening PremiumActivity, the same amount the unlocked path would earn, dailyGoal
        // + rewardXp * rewardMultiplier, is passed to saveRubinCalc, so leaving for the premium
        // screen still records it. The save to file that the other exits do is not made here.
        unlockFullExperience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update rubins!
                UserData.instance.saveRubinCalc(Lesson2Activity.this, dailyGoal + rewardXp * rewardMultiplier);
                dialog.cancel();
                Intent subs = new Intent(Lesson2Activity.this, PremiumActivity.class);
                subs.putExtra("isPromo", false);
                startActivity(subs);
            }
        });
        dialog.show();
    }


    /*
     * Populate complete dialog */
    @Override
    protected void populateCompleteDialog(Dialog completeDialog) {
        ImageView imageView = completeDialog.findViewById(R.id.image_complete);
        TextView completeText = completeDialog.findViewById(R.id.lesson_complete_text);
        // rn is 0 to 99 and each image takes a band of 25. For example, rn 60 falls in the third
        // band and selects ic_complete_3.
        int rn = (int) (Math.random() * 100);
        if (rn < 25) {
            imageView.setImageResource(R.drawable.ic_complete_1);
        } else if (rn < 50) {
            imageView.setImageResource(R.drawable.ic_complete_2);
        } else if (rn < 75) {
            imageView.setImageResource(R.drawable.ic_complete_3);
        } else {
            imageView.setImageResource(R.drawable.ic_complete_4);
        }
        completeText.setText(getCompleteText());
    }


    /**
     * Kept separate from populateCompleteDialog so a subclass can change only the completion
     * message.
     */
    protected String getCompleteText() {
        return getResources().getString(R.string.lesson_complete);
    }


    /* Return screen color */
    @Override
    protected int getTranslateColorRes() {
        // The color resource this lesson returns for the translation screen.
        return R.color.thirdDARK_DARK;
    }
}
