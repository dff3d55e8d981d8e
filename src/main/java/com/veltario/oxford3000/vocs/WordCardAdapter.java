/*
 * Fills word cards for a list of ids and wires three actions on each card: opening a
 * FlashcardDialog, toggling whether the word is being learned, and pronouncing it. The learning
 * toggle writes straight to the progress table. For a word past the mastery threshold, the toggle
 * also resets its repeat count and schedules its next review an hour ahead. Pronunciation shares
 * one SoundPool across all rows and keeps a single loaded sample in sampleId. It falls back to
 * text-to-speech when a word has no recording. Ad replies are matched to their container through
 * its view tag.
 */
package com.veltario.oxford3000.vocs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.oxford3000.PremiumActivity;
import com.veltario.oxford3000.R;
import com.veltario.oxford3000.ads.AnalyticsReporter;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.dialog.FlashcardDialog;
import com.veltario.oxford3000.progress.AdConfig;
import com.veltario.oxford3000.progress.UserData;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Binds a list of word ids to cards. Each bind builds a Word from the id plus the adapter's
 * database names, versions and tables. Unless promoted, every sixth row also carries a native
 * banner ad.
 */
public class WordCardAdapter extends RecyclerView.Adapter<WordCardAdapter.WordCardViewHolder>{

    private Activity activity;
    private ArrayList<Integer> wordIds;
    private String dbName;
    private int dbVersion;
    /**
     * Level key for this list; it is compared with a1 and my and passed to isLevelEnabled.
     */
    private String listType;
    private String wordsTable;
    private String progressDbName;
    private int progressDbVersion;
    private String progressTable;
    /**
     * When true, rows carry no ads and the learning toggle never checks level access.
     */
    private boolean promoted;
    private SoundPool soundPool;
    /**
     * Sample id of the one recording currently in the shared pool; loadWordSound replaces it and
     * playWordSound plays it.
     */
    private int sampleId = 0;

    @NonNull
    @Override
    public WordCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    WordCardAdapter(Activity activity, ArrayList<Integer> wordIds, String listType, String dbName,
                    int dbVersion, String wordsTable, String progressDbName,
                    int progressDbVersion, String progressTable, boolean pr, SoundPool soundPool) {
        this.activity = activity;
        this.wordIds = wordIds;
        this.listType = listType;
        this.dbName = dbName;
        this.dbVersion = dbVersion;
        this.wordsTable = wordsTable;
        this.progressDbName = progressDbName;
        this.progressDbVersion = progressDbVersion;
        this.progressTable = progressTable;
        promoted = pr;
        this.soundPool = soundPool;
    }

    @Override
    public int getItemCount() {
        return wordIds.size();
    }

    public static class WordCardViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView partOfSpeech;
        TextView mastered;
        CheckedTextView checkBox;
        TextView meaning;
        ImageButton playSoundButton;
        /**
         * Set on every bind and read by the play button's listener at click time.
         */
        int audioResId;
        LinearLayout adContainer;

        WordCardViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv);
            partOfSpeech = itemView.findViewById(R.id.part_of_speech);
            mastered = itemView.findViewById(R.id.mastered);
            checkBox = itemView.findViewById(R.id.checkedTextView);
            meaning = (TextView) itemView.findViewById(R.id.meaning);
            playSoundButton = itemView.findViewById(R.id.play_sound_button);
            adContainer = (LinearLayout) itemView.findViewById(R.id.facebook_native_listview);
        }
    }

    public WordCardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // uses the LayoutInflator to return a cardview
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);
        return new WordCardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final WordCardViewHolder holder, final int position) {
        try {
            // The word is loaded again on every bind, using the holder's current position. Any
            // exception from here on is caught at the end and hides the whole card.
            final Word word = Word.load(activity, dbName, dbVersion, wordsTable, progressDbName, progressDbVersion, progressTable, wordIds.get(holder.getAdapterPosition()));
            // A recycled holder may come from a row whose bind failed and hid the card.
            holder.card.setVisibility(View.VISIBLE);

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new FlashcardDialog(activity, word);
                }
            });

            holder.checkBox.setText(word.getWord());
            // Part of speech has its own catch, so a failure there only blanks that field instead
            // of hiding the card.
            try {
                holder.partOfSpeech.setText(word.getPartOfSpeech());
            }catch (Exception e) {
                e.printStackTrace();
                holder.partOfSpeech.setText("");
            }
            // A repeat count of 11 or more marks the word mastered. At 10 or below the label is
            // hidden but still takes up its space.
            if (word.getRepeatCalc() > 10){
                holder.mastered.setVisibility(View.VISIBLE);
            }else {
                holder.mastered.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setChecked(word.isLearning());

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For levels other than a1 and my, and only without promotion, the premium
                    // dialog appears when the level is not enabled and the box is still unchecked,
                    // that is, when the user tries to start learning the word. The toggle below
                    // runs in either case.
                    if (!(
                            listType.equals("a1") ||
                            listType.equals("my") ) &&
                            !promoted) {
                        if (!UserData.instance.isLevelEnabled(activity, listType) && !holder.checkBox.isChecked()) {
                            showPremiumDialog();
                        }
                    }
                    // CheckedTextView does not flip its own state on click, so the listener flips
                    // it and then stores the new value.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    word.writeIsLearning(activity, word.getId(),holder.checkBox.isChecked(), progressDbName, progressDbVersion, progressTable);
                    // Uses the count loaded at bind time and a threshold of 9, one lower than the
                    // mastered label. For example, a word with count 12 loses its label, drops to
                    // count 1 and gets its next repeat date set to now plus one hour. This happens
                    // on checking and on unchecking.
                    if (word.getRepeatCalc() > 9) {
                        holder.mastered.setVisibility(View.INVISIBLE);
                        word.writeRepeatCalc(activity, word.getId(), 1, progressDbName, progressDbVersion, progressTable);
                        Calendar after1Hr = Calendar.getInstance();
                        after1Hr.add(Calendar.HOUR, 1);
                        word.writeNextRepeatDate(activity, word.getId(), after1Hr.getTimeInMillis(),
                                progressDbName, progressDbVersion, progressTable);
                    }
                }
            });

            // Words from the user's own list always show their meaning, even with translation
            // enabled.
            if (UserData.instance.isTranslateEnabled(activity) && !word.getLevel().equals("my")){
                holder.meaning.setText(word.getTranslation());
            }else {
                holder.meaning.setText(word.getMeaning());
            }

            // loadWordSound uses the word's sound id as a raw resource id.
            holder.audioResId = word.getAudioResId();

            // The listener reads holder.audioResId when clicked, while the word it passes is the
            // one captured at this bind.
            holder.playSoundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadWordSound(holder.itemView.getContext(), holder.audioResId, word);
                }
            });

            // Ads go on rows 0, 6, 12 and so on. Other rows clear the container, because a
            // recycled holder may still hold an earlier ad view, and drop its pending ad.
            if (!promoted &&
                    (position % 6 == 0)){
                // Runs on every bind of an ad row, so scrolling back to that row requests a fresh
                // ad.
                loadAd(holder.adContainer);
            }else {
                holder.adContainer.setTag(null);
                holder.adContainer.removeAllViews();
            }
        }catch (Exception e){
            e.printStackTrace();
            // A failed bind keeps the row in the list but collapses its card.
            holder.card.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Loading is asynchronous, so the recording plays from the load-complete listener. Each call
     * replaces that listener, so it plays the word tapped last. Ids 1234, -1 and 0 count as no
     * recording here and in playWordSound.
     */
    private void loadWordSound(Context context, int audioResId, final Word word) {
        try {
            if (soundPool != null) {
                // Unloading the previous sample keeps only one word's sound in the pool. On the
                // first call sampleId is still 0.
                soundPool.unload(sampleId);
            }
            if ((audioResId != 1234) && (audioResId != -1) && (audioResId != 0)) {
                sampleId = soundPool.load(context, audioResId, 1);
            } else {
                // no recorded sound: nothing is loaded, so speak the word right away
                playWordSound(word);
            }

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    playWordSound(word);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses by the same three ids as loadWordSound. Those words are spoken by an English
     * text-to-speech voice. Any other word plays the loaded sample at full volume on both
     * channels, priority 1, with no looping and at normal rate.
     */
    private void playWordSound(Word word) {
        if ((word.getAudioResId() == 1234) || (word.getAudioResId() == -1) || (word.getAudioResId() == 0)) {
            net.gotev.speech.Speech.getInstance().setLocale(Locale.ENGLISH).say(word.getWord());
        } else {
            // sampleId holds the sample id returned by load, which is what play expects.
            soundPool.play(sampleId, 1, 1, 1, 0, 1f);
        }
    }

    /**
     * Shows an untitled dialog whose unlock button first cancels the dialog and then opens the
     * premium screen.
     */
    private void showPremiumDialog(){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_oops_update_access);
        Button unlockFullExp = dialog.findViewById(R.id.unlock_full_experience);
        unlockFullExp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        onClickGoPremium(v);
                    }
                });
        dialog.show();
    }

    /**
     * Opens PremiumActivity with isPromo set to false.
     */
    public void onClickGoPremium(View view){
        Intent intent = new Intent(activity, PremiumActivity.class);
        intent.putExtra("isPromo", false);
        activity.startActivity(intent);
    }

    /**
     * Removes one word from the user's own list by id: first its row in the my progress table,
     * then its row in the my words table. A separate helper is opened and closed for each
     * database. The id is passed as a selection argument, so it needs no quoting.
     */
    public void removeFromMyWords(int id) {
        WordDatabaseHelper myHelper = new WordDatabaseHelper(activity, WordDatabaseHelper.progressDbName("_my"), 1);
        SQLiteDatabase myDB = myHelper.getWritableDatabase();
        myDB.delete("table_words_progress_my", "_id = ?", new String[]{Integer.toString(id)});
        myHelper.close();

        WordDatabaseHelper allHelper = new WordDatabaseHelper(activity, WordDatabaseHelper.wordsDbName("_my"), 1);
        SQLiteDatabase allDB = allHelper.getWritableDatabase();
        allDB.delete("table_words_my", "_id = ?", new String[]{Integer.toString(id)});
        allHelper.close();

        AnalyticsReporter.getInstance(activity).cancelLoad();
        AnalyticsReporter.getInstance(activity);
    }


    /**
     * Requests a native banner ad for the container. When the ad arrives, its button is styled
     * with a color pair picked at random.
     */
    private void loadAd(final LinearLayout adContainer){
        final NativeBannerAd bannerAd = new NativeBannerAd(activity, AdConfig.getPlacementIdSix());
        // The container shows only the ad last requested for it.
        adContainer.setTag(bannerAd);

        // Math.random() is in [0, 1), so colorRoll is 0 to 99.
        int colorRoll = (int) (Math.random()*100);
        final int[] color = pickAdColors(colorRoll);
        final int buttonColor = color[0];
        final int textColor = color[1];

        bannerAd.setAdListener(new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Hides the container on failure; a later successful load for this container makes
                // it visible again.
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // If the row was rebound to a non-ad position, the tag is now null, so the reply
                // to this earlier request is dropped.
                if (adContainer.getTag() != bannerAd) {
                    return;
                }
                try {
                    // Visibility is restored because an earlier error or click on this recycled
                    // container may have set it to GONE.
                    adContainer.setVisibility(View.VISIBLE);
                    // Inflate Native Banner Ad into Container
                    NativeAdViewAttributes attr =
                            new NativeAdViewAttributes()
                                    .setBackgroundColor(activity.getResources().getColor(R.color.backgroundColor))
                                    .setTitleTextColor(activity.getResources().getColor(R.color.textColorMAIN))
                                    .setDescriptionTextColor(activity.getResources().getColor(R.color.textColorLIGHT))
                                    .setButtonColor(activity.getResources().getColor(buttonColor))
                                    .setButtonTextColor(activity.getResources().getColor(textColor))
                                    .setButtonBorderColor(activity.getResources().getColor(buttonColor));
                    View adView = NativeBannerAdView.render(activity, bannerAd, NativeBannerAdView.Type.HEIGHT_120, attr);
                    // Old views are removed first, so the container ends up holding exactly one ad
                    // view.
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

            // A clicked ad stays hidden until a later load for this container shows it again.
            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        bannerAd.loadAd();
    }

    /**
     * A roll of 0 to 29 gives a firstMAIN button with white text (30 percent). A roll of 30 to 49
     * gives a secondMAIN button with colorOxfordDARK text (20 percent). A roll of 50 to 99 keeps a
     * colorOxfordDARK button with white text (50 percent). For example, a roll of 42 gives
     * secondMAIN and colorOxfordDARK. The values are color resource ids, which onAdLoaded resolves
     * with getColor.
     */
    private int[] pickAdColors(int colorRoll){
        int[] color = new int[] {R.color.colorOxfordDARK, R.color.white};  // [0]-button; [1]-textcolor
        if (colorRoll < 30){
            //firstMAIN;
            color[0] = R.color.firstMAIN;
            //[1]-textcolor is already set;
        }else if (colorRoll < 50){
            //secondMAIN
            color[0] = R.color.secondMAIN;
            color[1] = R.color.colorOxfordDARK;
        }// else is already set
        return color;
    }
}
