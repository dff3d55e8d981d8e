/*
 * A view Animation that sets progress values directly instead of transforming the view; the
 * constructor used decides which of the two bar types it drives.
 */
package com.veltario.oxford3000;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.msquare.widget.mprogressbar.MProgressBar;

/**
 * Moves a progress bar from one value to another; on an MProgressBar the secondary progress also
 * moves from the same start to its own end.
 */
public class ProgressAnimation extends Animation {

    private RoundCornerProgressBar roundCornerProgressBar;
    private MProgressBar mProgressBar;
    private float from;
    private float to;
    private float secondaryTo;

    public ProgressAnimation(RoundCornerProgressBar progressBar, float from, float to) {
        super();
        this.roundCornerProgressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    public ProgressAnimation(MProgressBar progressBar, int from, int to, int secondaryTo) {
        super();
        this.mProgressBar = progressBar;
        this.from = from;
        this.to = to;
        this.secondaryTo = secondaryTo;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear blend by interpolatedTime: from 20 to 80 at 0.5 gives 50.
        float value = from + (to - from) * interpolatedTime;
        // Each constructor sets exactly one bar field, so this null check picks the bar type.
        if (roundCornerProgressBar != null) {
            roundCornerProgressBar.setProgress(value);
        } else {
            // The cast truncates, so 49.9 shows as 49; the secondary value starts from the same
            // from but ends at secondaryTo.
            mProgressBar.setProgress((int) value);
            mProgressBar.setSecondaryProgress((int) (from + (secondaryTo - from) * interpolatedTime));
        }
    }
}
