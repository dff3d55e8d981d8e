// Stand-in for com.msquare's MProgressBar: a horizontal ProgressBar.
package com.msquare.widget.mprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MProgressBar extends ProgressBar {

    public MProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
