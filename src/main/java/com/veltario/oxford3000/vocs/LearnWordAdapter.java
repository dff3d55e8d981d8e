/*
 * Shows learning cards for a list of Word objects that the caller has already built. Each bind
 * sets the word's text, then either its translation or its meaning depending on the user's
 * translate setting, then a progress bar that animates up to a level derived from the word's
 * repeat count. Tapping a card opens a FlashcardDialog for that word.
 */
package com.veltario.oxford3000.vocs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltario.oxford3000.R;
import com.veltario.oxford3000.database.Word;
import com.veltario.oxford3000.dialog.FlashcardDialog;
import com.veltario.oxford3000.progress.UserData;

import java.util.ArrayList;

public class LearnWordAdapter extends RecyclerView.Adapter<LearnWordAdapter.LearnViewHolder>{

    private Activity activity;
    /**
     * Kept by reference, not copied, and read on every count and bind, so changes to the caller's
     * list show only after the adapter is notified.
     */
    private ArrayList<Word> words;

    @NonNull
    @Override
    public LearnViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public static class LearnViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView word, meaning;
        ProgressBar progress;
        TextView progressText;

        LearnViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv);
            word = (TextView) itemView.findViewById(R.id.checkedTextView);
            progress = (ProgressBar) itemView.findViewById(R.id.word_repeat_progress);
            progressText = (TextView) itemView.findViewById(R.id.word_repeat_calc);
            meaning = itemView.findViewById(R.id.meaning);
        }
    }

    public LearnWordAdapter(Activity activity, ArrayList<Word> myWords) {
        this.activity = activity;
        words = myWords;
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    public LearnViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_learn_fragment, parent, false);
        return new LearnViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final LearnViewHolder holder, int position) {
        // The position is looked up when the card is tapped, not when it is bound, so the dialog
        // opens for whatever word is at that row at tap time.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FlashcardDialog(activity, words.get(holder.getAdapterPosition()));
            }
        });

        holder.word.setText(words.get(holder.getAdapterPosition()).getWord());
        if (UserData.instance.isTranslateEnabled(activity)){
            holder.meaning.setText(words.get(holder.getAdapterPosition()).getTranslation());
        }else {
            holder.meaning.setText(words.get(holder.getAdapterPosition()).getMeaning());
        }

        // progress bar part
        int repeatCount = words.get(holder.getAdapterPosition()).getRepeatCalc();
        // Example: a repeat count of 7 gives level 3, so the bar animates from 0 to 300 and the
        // label shows 3.
        int progressCalc = calcRepeatLevel(repeatCount);
        // Each bind restarts the animation from zero over one second, so a recycled row does not
        // keep the previous word's fill.
        ObjectAnimator anim = ObjectAnimator.ofInt(holder.progress, "progress",
                0, progressCalc*100);
        anim.setDuration(1000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        // The label shows the level, not the raw repeat count.
        holder.progressText.setText("" + progressCalc);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Maps a repeat count to a level from 0 to 5 in steps of two or three counts. A count of 11 or
     * more reaches the top level 5, and so does any negative count, because it falls into the
     * default branch.
     */
    private int calcRepeatLevel(int repeatCount){
        int allLevels = 5;
        int calc;
        switch (repeatCount) {
            case 0:
            case 1:
                calc = 0;
                break;
            case 2:
            case 3:
                calc = 1;
                break;
            case 4:
            case 5:
                calc = 2;
                break;
            case 6:
            case 7:
            case 8:
                calc = 3;
                break;
            case 9:
            case 10:
                calc = 4;
                break;
            default:
                calc = allLevels;
        }
        return calc;
    }
}
