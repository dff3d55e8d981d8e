/*
 * Lets the user keep a personal word list, stored in its own words and progress databases and
 * shown through VocsActivity's list display. A floating button opens an add-word dialog whose
 * buttons are re-evaluated on every text change. Saving writes a words row and a matching progress
 * row under one new id, reloads the tables and redraws the list. Swiping a row left removes that
 * word and redraws the list, and each redraw installs a fresh swipe helper. Text-to-speech is
 * started in onCreate, used by the dialog's play button and shut down in onDestroy.
 */
package com.veltario.oxford3000.vocs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.oxford3000.AnchoredToast;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.AnalyticsReporter;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.progress.UserData;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.gotev.speech.Speech;

import java.util.ArrayList;
import java.util.Locale;

public class MyVocsActivity extends VocsActivity {
    /**
     * Holds the most recent add-word dialog; refreshDialogButtons and saveNewWord look up their
     * views in it, so they must run only after showNewWordDialog has set it.
     */
    private Dialog dialog;
    /**
     * The add button fills these from the dialog fields just before saveNewWord writes them into
     * the new row; partOfSpeech is read from the spinner inside saveNewWord.
     */
    private String word, meaning, example, partOfSpeech;
    private int editWordId;
    /**
     * Shared by every onChildDraw call; its colour is set again before each background and icon is
     * drawn.
     */
    private Paint paint = new Paint();
    /**
     * onCreate replaces this with the value UserData stores for this list.
     */
    private int textSize = 10;
    /**
     * Written unchanged into the audio column of every word this activity adds.
     */
    private int audioId = 1234;
    private FirebaseAnalytics analytics;
    /**
     * Kept so setupSwipeHelper can detach the previous helper before attaching a new one.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textSize = UserData.instance.loadMyVocSpace(this);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewWordDialog();
            }
        });

        showGuide(fab, "Vocs_add_new_word", Layout.Alignment.ALIGN_OPPOSITE, RelativeLayout.BELOW);

        // Must run before any Speech.getInstance() call, which the play button and onDestroy make.
        Speech.init(this, getPackageName());

        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void updateTitle() {
        title = getResources().getString(R.string.my_vocabulary);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_my_vocs);
    }

    @Override
    protected void showWords(ArrayList<Integer> wordIds) {
        super.showWords(wordIds);
        // The swipe helper is set up again every time the list is shown, including after each
        // swipe and each save; the previous one is detached first.
        setupSwipeHelper();
    }

    @Override
    protected void configureRecyclerView() {
        // The list grows and shrinks as words are added and swiped away, so the RecyclerView is
        // not told that its size is fixed.
        recyclerView.setHasFixedSize(false);
    }

    @Override
    protected void loadVocabularyTables() {
        // Points the base class at the user's own databases and tables, each named with the "_my"
        // suffix, with both versions at 1.
        dbName = WordDatabaseHelper.wordsDbName("_my");
        dbVersion = 1;
        wordsTable = "table_words" + "_my";
        progressDbName = WordDatabaseHelper.progressDbName("_my");
        progressDbVersion = 1;
        progressTable = "table_words_progress" + "_my";

        // The id range is read from the table first; an empty filter string then builds the list
        // of word ids to show.
        loadIdRange();
        wordIds = filterWords("");
    }

    /**
     * Reads the first word id and the number of words in the user's table.
     */
    private void loadIdRange() {
        WordDatabaseHelper mOpenHelper = new WordDatabaseHelper(this, dbName, dbVersion);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Queries every row, unordered; firstId comes from the first returned row's _id, while
        // lastId is set to the row count rather than to an id. Rows with ids 5 to 9 give firstId 5
        // and lastId 5, and an empty table leaves firstId at 1 and lastId at 0.
        Cursor allRowsCursor = db.query(wordsTable, null, null, null, null, null, null);
        firstId = 1;
        lastId = allRowsCursor.getCount();
        if (allRowsCursor.moveToFirst()) {
            int columnIndex = allRowsCursor.getColumnIndex("_id");
            firstId = allRowsCursor.getInt(columnIndex);
        }
        allRowsCursor.close();
        mOpenHelper.close();
    }

    private void setupSwipeHelper() {
        // Only left swipes are enabled and the drag directions are 0, so rows cannot be dragged to
        // reorder them; onMove refuses any move as well.
        ItemTouchHelper.SimpleCallback simpleItemTouch = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                // The adapter position maps the row back to its word id in wordIds, which must
                // stay in the same order as the displayed rows.
                int wordId = wordIds.get(viewHolder.getAdapterPosition());
                if (swipeDir == ItemTouchHelper.LEFT) {
                    adapter.removeFromMyWords(wordId);
                    // getAdapterPosition returns an int, so this removes the entry at that
                    // position, not the Integer equal to the id.
                    wordIds.remove(viewHolder.getAdapterPosition());
                    // Redrawing the list also replaces this swipe helper with a new one.
                    showWords(wordIds);
                } else {
                    editWordId = wordId;
                }
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;

                    // theGap is one third of the row height, and each icon is a square of that
                    // size inset one gap from the row's edge. For a 90-pixel row the gap is 30, so
                    // the delete icon spans right-60 to right-30 across and top+30 to bottom-30
                    // down.
                    float theGap = ((float) itemView.getBottom() - (float) itemView.getTop()) / 3;

                    // A positive dX means the row moves right, so the strip from the left edge to
                    // dX gets the edit icon; otherwise the strip from right+dX to the right edge
                    // gets the delete icon.
                    if (dX > 0) {
                        paint.setColor(getResources().getColor(R.color.backgroundColor));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        canvas.drawRect(background, paint);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit);
                        RectF icon_dest = new RectF(itemView.getLeft() + theGap, itemView.getTop() + theGap, itemView.getLeft() + 2 * theGap, itemView.getBottom() - theGap);
                        canvas.drawBitmap(icon, null, icon_dest, paint);
                    } else {
                        paint.setColor(getResources().getColor(R.color.thirdMAIN));
                        RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        canvas.drawRect(background, paint);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete);
                        RectF icon_dest = new RectF(itemView.getRight() - 2 * theGap, itemView.getTop() + theGap, itemView.getRight() - theGap, itemView.getBottom() - theGap);
                        canvas.drawBitmap(icon, null, icon_dest, paint);
                    }
                }
                // The default handling still moves the row by dX after the background and icon are
                // painted.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Detaching the old helper first leaves only one helper handling swipes, since showWords
        // calls this method on every redraw.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(simpleItemTouch);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /*
       ----------- NEW WORD-----------
     */

    private void showNewWordDialog() {
        // Each tap builds a new dialog; the dialog field always points to the latest one, which
        // refreshDialogButtons and saveNewWord read.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_new_word);

        final EditText wordField = (EditText) dialog.findViewById(R.id.new_word_field);
        final EditText meaningField = (EditText) dialog.findViewById(R.id.new_word_meaning_field);

        // Starting with an empty word field, the first refresh disables the add button and gives
        // the play button its disabled look.
        wordField.setText("");
        refreshDialogButtons();

        wordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String s = wordField.getText().toString();
                // forbidden symbols.
                if (s.contains(" ") ||
                        s.contains(".") ||
                        s.contains(",")) {

                    String toastMessage = getResources().getString(R.string.reserve_02);
                    new AnchoredToast(MyVocsActivity.this, wordField, toastMessage, 0.0F, Toast.LENGTH_LONG, 0).styleToast().show();
                    // Spaces, periods and commas are stripped, so "ice cream." becomes "icecream",
                    // and the regex also drops any other whitespace. setText fires this watcher
                    // again; with the symbols gone, that call takes the else branch and refreshes
                    // the buttons.
                    s = s.replaceAll("[\\s.,]+", "");
                    wordField.setText(s);
                    // Puts the cursor after the last character so typing continues at the end.
                    wordField.setSelection(wordField.getText().length());
                } else {
                    refreshDialogButtons();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        meaningField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing a meaning can enable or disable the add button.
                refreshDialogButtons();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        dialog.show();

    }

    private void refreshDialogButtons() {
        // Runs on every change to the word or meaning field, so each call re-registers the key,
        // focus and click listeners and restyles the fields and buttons from their current text.
        final Button add = (Button) dialog.findViewById(R.id.add_this_word);
        final ImageButton playSoundButton = (ImageButton) dialog.findViewById(R.id.play_sound_button);
        final EditText wordField = (EditText) dialog.findViewById(R.id.new_word_field);
        final EditText meaningField = (EditText) dialog.findViewById(R.id.new_word_meaning_field);
        final EditText exampleField = (EditText) dialog.findViewById(R.id.new_word_example_field);

        exampleField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // On key-down of Enter or the D-pad centre, toggles the soft keyboard and returns
                // true so the field does not receive the key; other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        exampleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });

        // Only the background changes here; clicking the play button still speaks whatever the
        // word field holds.
        if (wordField.getText().toString().equals("")) {
            playSoundButton.setBackground(getResources().getDrawable(R.drawable.ic_launcher_disable));
        } else {
            playSoundButton.setBackground(getResources().getDrawable(R.drawable.ic_launcher_enable));
        }
        // Adding needs both a word and a meaning; the example is checked only when the button is
        // clicked.
        if (wordField.getText().toString().equals("") || meaningField.getText().toString().equals("")) {
            add.setBackground(getResources().getDrawable(R.drawable.button_lesson_disable));
            add.setTextColor(getResources().getColor(R.color.textColorLIGHT));
            add.setEnabled(false);
        } else {
            add.setBackground(getResources().getDrawable(R.drawable.button_add_new_word));
            add.setTextColor(getResources().getColor(R.color.white));
            add.setEnabled(true);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // check if the "word" is contained in the "example".
                    if (isWordContained(exampleField.getText().toString(), wordField.getText().toString())) {
                        // The fields are read at click time, not when the listener was set.
                        word = wordField.getText().toString();
                        meaning = meaningField.getText().toString();
                        example = exampleField.getText().toString();
                        saveNewWord();
                    } else {
                        // Otherwise a dialog offers a starter sentence that contains the word.
                        showOopsDialog(exampleField, wordField.getText().toString());
                    }
                }
            });
        }

        wordField.setBackground(getResources().getDrawable(R.drawable.descripton_area));
        meaningField.setBackground(getResources().getDrawable(R.drawable.descripton_area));
        exampleField.setBackground(getResources().getDrawable(R.drawable.descripton_area));

        // Tell the TextToSpeech engine to say a utterance.
        playSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speaks the current word with the English locale.
                Speech.getInstance().setLocale(Locale.ENGLISH).say(wordField.getText().toString());
            }
        });
    }

    private void saveNewWord() {
        final Spinner spinnerParts = (Spinner) dialog.findViewById(R.id.spinner_part_of_speech);

        partOfSpeech = spinnerParts.getSelectedItem().toString();

        int newWordId = -1;
        WordDatabaseHelper mOpenHelper = new WordDatabaseHelper(this, dbName, dbVersion);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The new id is one more than the _id of the row this unordered query returns last. A last
        // id of 57 gives 58, and an empty table, where the cursor stays at position -1, gives 0.
        Cursor allRowsCursor = db.query(wordsTable, null, null, null, null, null, null);
        allRowsCursor.moveToLast();
        int columnIndex = allRowsCursor.getColumnIndex("_id");
        if (allRowsCursor.getPosition() != -1) {
            newWordId = allRowsCursor.getInt(columnIndex);
        }
        newWordId++;

        ContentValues values = new ContentValues();
        // The progress row below uses the same id, which links the two databases.
        values.put("_id", newWordId);
        values.put("language_level", "my");
        values.put("part_of_speech", partOfSpeech);
        values.put("word", word);
        values.put("audio", audioId);
        values.put("meaning", meaning);
        // The single example fills all nine example columns.
        values.put("example_1", example);
        values.put("example_2", example);
        values.put("example_3", example);
        values.put("example_4", example);
        values.put("example_5", example);
        values.put("example_6", example);
        values.put("example_7", example);
        values.put("example_8", example);
        values.put("example_9", example);
        db.insert(wordsTable, null, values);

        allRowsCursor.close();
        mOpenHelper.close();
        // inserting data in progress database
        WordDatabaseHelper mOpenHelper2 = new WordDatabaseHelper(this, progressDbName, progressDbVersion);
        SQLiteDatabase db2 = mOpenHelper2.getWritableDatabase();
        Cursor allRowsCursor2 = db2.query(progressTable, null, null, null, null, null, null);
        ContentValues valuesProgress = new ContentValues();
        valuesProgress.put("_id", newWordId);
        // The new word starts marked as being learned.
        valuesProgress.put("is_learning", 1);
        db2.insert(progressTable, null, valuesProgress);

        allRowsCursor2.close();
        mOpenHelper2.close();

        // wordIds is emptied, then loadVocabularyTables replaces it with a fresh list before the
        // redraw.
        wordIds.clear();
        loadVocabularyTables();

        showWords(wordIds);

        // send event to firebase that new word is added
        Bundle bundle = new Bundle();
        bundle.putString("word", word);
        analytics.logEvent("add_new_word", bundle);

        AnalyticsReporter reporter = AnalyticsReporter.getInstance(this);
        reporter.cancelLoad();
        reporter = AnalyticsReporter.getInstance(this);

        // Closes the add-word dialog only after the word is stored and shown.
        dialog.cancel();
    }

    /* Check if the word is contained in the example */
    private boolean isWordContained(String example, String word) {
        boolean isContained = false;

        // An empty example, or one shorter than the word, cannot contain it.
        if (example.equals("") || (example.length() < word.length())) {
            return isContained;
        } else {
            // A word under four letters must appear whole: "cat" is found in "a cat sat". A longer
            // word drops its last letter before the search, so "banana" becomes "banan" and
            // matches "two bananas". The match is case-sensitive, so "Banana" in the example does
            // not match "banana".
            if (word.length() < 4) {
                // for short words
                if (example.contains(word)) {
                    isContained = true;
                }
            } else {
                // take part of the word and search for it in the example
                // to handle plural words:  banana and bananaS are two different words
                // last character is not taken for comparison
                String cutWord = word.substring(0, word.length() - 1);
                if (example.contains(cutWord)) {
                    isContained = true;
                }
            }
        }
        return isContained;
    }
    /* A dialog window should appear when entered example does not contain the entered word */
    private void showOopsDialog(final EditText field, final String word) {
        final Dialog oopsDialog = new Dialog(this);

        oopsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oopsDialog.setContentView(R.layout.dialog_oops);
        oopsDialog.setCancelable(false); // the dialog cannot be cancelled

        TextView message = (TextView) oopsDialog.findViewById(R.id.oops_message);
        message.setText(getResources().getString(R.string.need_to_contain_the_word));

        // OK is the only way out, since the dialog cannot be cancelled; it replaces the example
        // field's text with the "for example" string, a space and the word, so the field then
        // contains the word.
        Button ok = (Button) oopsDialog.findViewById(R.id.ok_button);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startOfSentence = getResources().getString(R.string.for_example);
                field.setText(startOfSentence + " " + word);
                oopsDialog.cancel();
            }
        });
        oopsDialog.show();
    }


    @Override
    protected void onDestroy() {
        // Shutting down the Text to Speech engine
        if (Speech.getInstance() != null) {
            // Stops the text-to-speech engine started in onCreate before the activity is torn
            // down.
            Speech.getInstance().shutdown();
        }

        super.onDestroy();
    }

}
