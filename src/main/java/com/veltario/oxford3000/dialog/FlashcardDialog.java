/*
 * Fills a title-less dialog from one Word and shows it before the constructor returns. The meaning
 * slot depends on the translate setting read when the card is made, so changing the setting later
 * does not change an open card. The speaker button speaks the word through the shared Speech
 * instance.
 */
package com.veltario.oxford3000.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.progress.UserData;

import net.gotev.speech.Speech;

import java.util.Locale;

/**
 * A word's flashcard: word, part of speech, transcription, meaning or translation, an example and
 * its sound. Shown from the constructor, so callers need not call show(). Callers init Speech.
 */
public class FlashcardDialog extends Dialog {

    public FlashcardDialog(Activity activity, final Word word) {
        super(activity);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_flashcard);

        TextView wordView = (TextView) findViewById(R.id.flashcard_word);
        TextView partOfSpeechView = (TextView) findViewById(R.id.flashcard_part_of_speech);
        TextView transcriptionView = (TextView) findViewById(R.id.flashcard_transcription);
        TextView meaningView = (TextView) findViewById(R.id.flashcard_meaning);
        TextView exampleView = (TextView) findViewById(R.id.flashcard_example);
        Button speakerButton = (Button) findViewById(R.id.flashcard_speaker);

        wordView.setText(word.getWord());
        partOfSpeechView.setText(word.getPartOfSpeech());
        transcriptionView.setText(word.getTranscription(activity, word.getId(), word.getLevel()));
        // Translation and meaning share one view, and only one of them is shown.
        if (UserData.instance.isTranslateEnabled(activity)) {
            meaningView.setText(word.getTranslation());
        } else {
            meaningView.setText(word.getMeaning());
        }
        exampleView.setText(word.getRandomExample());

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale is set on each tap, so English is used even if other code has given
                // the shared Speech instance another locale.
                Speech.getInstance().setLocale(Locale.ENGLISH).say(word.getWord());
            }
        });

        show();
    }
}
