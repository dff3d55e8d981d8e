package com.veltario.oxford3000;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HowItWorksActivity
  extends AppCompatActivity
{
  private void setDates()
  {
    // Four independent calendars all start at now; index i ends up i days ahead.
    Calendar[] calendars = new Calendar[4];
    calendars[0] = Calendar.getInstance();
    calendars[1] = Calendar.getInstance();
    calendars[2] = Calendar.getInstance();
    calendars[3] = Calendar.getInstance();
    // Calendar.add rolls over month and year ends.
    calendars[1].add(Calendar.DATE, 1);
    calendars[2].add(Calendar.DATE, 2);
    calendars[3].add(Calendar.DATE, 3);
    TextView[] dayViews = { (TextView)findViewById(R.id.day_1), (TextView)findViewById(R.id.day_2),
        (TextView)findViewById(R.id.day_3), (TextView)findViewById(R.id.day_4) };
    // Medium-length dates in the device's default locale.
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    // dayViews and calendars both hold four entries, so the index stays in range.
    for (int i = 0; i < dayViews.length; i++) {
      dayViews[i].setText(dateFormat.format(calendars[i].getTime()));
    }
  }
  
  private void styleWordCounts()
  {
    TextView firstCountView = (TextView)findViewById(R.id.words_20_30);
    TextView secondCountView = (TextView)findViewById(R.id.words_90_100);
    String firstRange = getResources().getString(R.string.words_80_90);
    // The text is the range, a newline, then the word label; spans cover only the range, so the
    // label keeps its plain style.
    String firstText = firstRange + "\n" + getResources().getString(R.string.words);
    String secondRange = getResources().getString(R.string.words_400_450);
    String secondText = secondRange + "\n" + getResources().getString(R.string.words);
    // A factor of 1.0 becomes 1.1 after the scaling in applySpans.
    applySpans(firstCountView, firstText, firstRange.length(), R.color.redMAIN, 1.0F);
    applySpans(secondCountView, secondText, secondRange.length(), R.color.firstDARK, 1.1F);
  }
  
  private void updateCopyrightYear()
  {
    TextView textView = (TextView)findViewById(R.id.all_right_reserved);
    // Builds on whatever text the layout supplied for this view.
    String text = textView.getText().toString();
    Calendar calendar = Calendar.getInstance();
    // appends the current year once it is past 2018
    textView.setText(calendar.get(Calendar.YEAR) > 2018 ? text + "-" + calendar.get(Calendar.YEAR) : text);
  }
  
  private void applySpans(TextView textView, String text, int end, int colorId, float sizeFactor)
  {
    SpannableString spannableString = new SpannableString(text);
    // The size factor is scaled again by 1.1, so 1.1 becomes 1.21.
    spannableString.setSpan(new RelativeSizeSpan(sizeFactor * 1.1F), 0, end, 0);
    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(colorId)), 0, end, 0);
    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, end, 0);
    textView.setText(spannableString);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_how_it_works);
    setSupportActionBar((Toolbar)findViewById(R.id.my_toolbar));
    // Non-null here because the toolbar was installed just above.
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(getResources().getString(R.string.how_to_use));
    actionBar.setDisplayHomeAsUpEnabled(true);
    setDates();
    styleWordCounts();
    updateCopyrightYear();
  }
}
