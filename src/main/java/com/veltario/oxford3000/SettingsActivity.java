/*
 * Runs the settings screen. It loads the shared UserData.instance from storage, shows its values
 * in four switches, a meaning/translation radio group, seven day toggles and two start/end time
 * fields, and writes each change back as it is made. Each switch, radio and day change also
 * triggers a short vibration. The notification switch turns the day and time controls on or greys
 * them out through setTimeAndDaysEnabled. The time fields open TimePickerDialogs through
 * showDialog and onCreateDialog, and each picked time passes through saveSchedule, which keeps a
 * minimum gap between start and end before storing and redrawing both.
 */
package com.veltario.oxford3000;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.veltario.oxford3000.database.WordDatabaseHelper;
import com.veltario.oxford3000.dialog.NotificationsDialog;
import com.veltario.oxford3000.progress.UserData;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Start and end of the daily schedule as hour and minute, mirroring storage: the start hour is
     * kept in UserData as lessonCount and its minute as testCount, the end hour as wordCount and
     * its minute as reviewCount. They seed the pickers and are resynced after each saveSchedule.
     */
    private int fromHour;
    private int fromMinute;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog compares against them, so the two
     * must differ for each to map to its own picker.
     */
    private int fromDialogId=1;
    private int toHour;
    private int toMinute;
    private int toDialogId=2;
    /**
     * Kept as fields so saveSchedule can redraw both times after adjusting them.
     */
    private TextView fromTimeView,toTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(this.getResources().getString((R.string.settings)));

        // Must run before any UserData.instance read below.
        UserData.loadFromFile(this);

        fromHour = UserData.instance.getLessonCount();
        toHour = UserData.instance.getWordCount();
        fromMinute = UserData.instance.getTestCount();
        toMinute = UserData.instance.getReviewCount();
        fromTimeView = (TextView) findViewById(R.id.set_time_from);
        toTimeView = (TextView) findViewById(R.id.set_time_to);

        setupSwitches();

        // When notifications are already off on entry, a NotificationsDialog is created with the
        // argument 2, as the switch handler also does when they are turned off.
        if(!UserData.instance.isSendNotifications(this)) {
            new NotificationsDialog(this, 2);
        }
    }

    /**
     * Writes the shared instance once more on leaving; switch, day and time changes are already
     * saved as they are made.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UserData.saveToFile(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the stored state again whenever the screen returns to the front; the controls on
        // screen are not redrawn from it here. On a fresh start this follows the load in onCreate.
        UserData.loadFromFile(this);
    }

    private void setupSwitches(){
        final Switch autoplaySwitch = (Switch) findViewById(R.id.switch_autoplay);
        final Switch soundEffectsSwitch = (Switch) findViewById(R.id.switch_sound_effects);
        final Switch sendNotificationsSwitch = (Switch) findViewById(R.id.switch_send_notifications);
        final Switch wordOfTheDaySwitch = (Switch) findViewById(R.id.switch_word_of_the_day);

        // On the first call these setChecked calls run before the listeners below are attached, so
        // showing the stored state neither writes back nor vibrates. On the re-run from the
        // notification handler the listeners exist, but a listener only fires when setChecked
        // changes the state.
        autoplaySwitch.setChecked(UserData.instance.isAutoSound(this));
        soundEffectsSwitch.setChecked(UserData.instance.isSoundEffects(this));
        wordOfTheDaySwitch.setChecked(UserData.instance.getVibrationEnabled());
        sendNotificationsSwitch.setChecked(UserData.instance.isSendNotifications(this));
        // Greys out the day and time controls at once if notifications are stored as off.
        setTimeAndDaysEnabled(UserData.instance.isSendNotifications(this));

        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reading the switch gives the same value as isChecked; saveAutoSound takes the
                // context and does the storing.
                if (autoplaySwitch.isChecked()) {
                    UserData.instance.saveAutoSound(SettingsActivity.this, true);
                }
                else {
                    UserData.instance.saveAutoSound(SettingsActivity.this, false);
                }
                vibrateFeedback();
            }
        });

        soundEffectsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(soundEffectsSwitch.isChecked()) {
                    UserData.instance.saveSoundEffects(SettingsActivity.this,true);
                }
                else {
                    UserData.instance.saveSoundEffects(SettingsActivity.this,false);
                }
                vibrateFeedback();

            }
        });

        // This switch is stored through the vibration flag, and unlike the save* calls the setter
        // is followed by an explicit UserData.saveToFile.
        wordOfTheDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(wordOfTheDaySwitch.isChecked()) {
                    UserData.instance.setVibrationEnabled(true);
                }
                else {
                    UserData.instance.setVibrationEnabled(false);
                }
                UserData.saveToFile(SettingsActivity.this);
                vibrateFeedback();

            }
        });

        sendNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(sendNotificationsSwitch.isChecked()) {
                    UserData.instance.saveSendNotifications(SettingsActivity.this,true);
                    setTimeAndDaysEnabled(true);
                }
                else {
                    // Turning notifications off greys the schedule controls, creates a
                    // NotificationsDialog with the argument 2, then re-runs setupSwitches, which
                    // rereads every control from UserData and replaces all the listeners.
                    UserData.instance.saveSendNotifications(SettingsActivity.this,false);
                    setTimeAndDaysEnabled(false);
                    new NotificationsDialog(SettingsActivity.this, 2);
                    setupSwitches();
                }
                vibrateFeedback();

            }
        });

        // Language of the device's system resources, not of this app's own configuration.
        String systemLanguage=Resources.getSystem().getConfiguration().locale.getLanguage();
        setupRadioGroup(systemLanguage);
        updateDayColors();

        showTime(fromTimeView,UserData.instance.getLessonCount(),UserData.instance.getTestCount());
        showTime(toTimeView,UserData.instance.getWordCount(),UserData.instance.getReviewCount());
    }

    private void setupRadioGroup(String systemLanguage) {
        final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
        // When the database reports no supported system language, the group collapses to zero
        // height, it and its divider are hidden, and translation is stored as off, so the meaning
        // option is what remains in effect.
        boolean existsSystemLanguage=WordDatabaseHelper.isSystemLanguageSupported();
        if (existsSystemLanguage) {
            radioGroup.setVisibility(View.VISIBLE);
        }
        else {
            radioGroup.getLayoutParams().height=0;
            radioGroup.setVisibility(View.INVISIBLE);
            ImageView imageView=(ImageView) findViewById(R.id.radio_group_divider);
            imageView.setVisibility(View.INVISIBLE);
            UserData.instance.saveTranslate(this, false);
        }
        final RadioButton meaningButton=(RadioButton) findViewById(R.id.radioButton_meaning);
        final RadioButton translationButton=(RadioButton) findViewById(R.id.radioButton_translation);
        // On the first call the check states are set before the group listener below exists, so
        // showing them does not save again.
        if(UserData.instance.isTranslateEnabled(this)) {
            meaningButton.setChecked(false);
            translationButton.setChecked(true);
        }
        else {
            meaningButton.setChecked(true);
            translationButton.setChecked(false);
        }


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The group reports -1 when cleared; a toast is shown, and the vibration still
                // follows.
                if (checkedId != -1) {
                    switch (checkedId)
                    {
                        case R.id.radioButton_meaning:
                            UserData.instance.saveTranslate(SettingsActivity.this, false);
                            break;

                        case R.id.radioButton_translation:
                            UserData.instance.saveTranslate(SettingsActivity.this, true);
                            break;

                        default:
                            break;
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), "Ничего не выбрано", Toast.LENGTH_SHORT).show();
                }
                vibrateFeedback();
            }
        });
    }

    private void updateDayColors(){
        // Index 0 is Monday through 6 Sunday; this order must match the array from getWeekDays.
        TextView[] daysOfWeek={
                (TextView) findViewById(R.id.monday),
                (TextView) findViewById(R.id.tuesday),
                (TextView) findViewById(R.id.wednesday),
                (TextView) findViewById(R.id.thursday),
                (TextView) findViewById(R.id.friday),
                (TextView) findViewById(R.id.saturday),
                (TextView) findViewById(R.id.sunday),
        };
        for(int i=0;i<daysOfWeek.length;i++) {
            // Selected days are drawn in the highlight colour, the rest in the light text colour.
            if (UserData.instance.getWeekDays()[i]) {
                daysOfWeek[i].setTextColor(getResources().getColor(R.color.secondMAIN));

            } else {
                daysOfWeek[i].setTextColor(getResources().getColor(R.color.textColorLIGHT));

            }
            // Attaches the click toggle for the same index.
            setupDayToggle(i);
        }
    }

    private void setupDayToggle(final int dayIndex) {
        // The array is final so the click handler can reach the day's view.
        final TextView[] daysOfWeek={
                (TextView) findViewById(R.id.monday),
                (TextView) findViewById(R.id.tuesday),
                (TextView) findViewById(R.id.wednesday),
                (TextView) findViewById(R.id.thursday),
                (TextView) findViewById(R.id.friday),
                (TextView) findViewById(R.id.saturday),
                (TextView) findViewById(R.id.sunday),
        };

        daysOfWeek[dayIndex].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips colour and stored flag together and saves at once, so a later onPause save
                // holds the same value.
                if(!UserData.instance.getWeekDays()[dayIndex]) {
                    daysOfWeek[dayIndex].setTextColor(getResources().getColor(R.color.secondMAIN));
                    UserData.instance.setWeekDay(dayIndex,true);
                }
                else {
                    daysOfWeek[dayIndex].setTextColor(getResources().getColor(R.color.textColorLIGHT));
                    UserData.instance.setWeekDay(dayIndex,false);
                }
                UserData.saveToFile(SettingsActivity.this);
                vibrateFeedback();
            }
        });
    }

    /**
     * Disabled views deliver no clicks, so with enabled false the days and both time fields cannot
     * be changed; the dark background marks that.
     */
    private void setTimeAndDaysEnabled(boolean enabled){
        LinearLayout timeLayout=(LinearLayout) findViewById((R.id.time_field));
        LinearLayout daysLayout=(LinearLayout) findViewById((R.id.days_field));

        TextView[] daysOfWeek={
                (TextView) findViewById(R.id.monday),
                (TextView) findViewById(R.id.tuesday),
                (TextView) findViewById(R.id.wednesday),
                (TextView) findViewById(R.id.thursday),
                (TextView) findViewById(R.id.friday),
                (TextView) findViewById(R.id.saturday),
                (TextView) findViewById(R.id.sunday),
        };

        TextView from=(TextView) findViewById((R.id.set_time_from));
        TextView to=(TextView) findViewById((R.id.set_time_to));
        if(enabled){
            timeLayout.setBackgroundColor(getResources().getColor(R.color.white));
            timeLayout.setEnabled(true);
            daysLayout.setBackgroundColor(getResources().getColor(R.color.white));
            daysLayout.setEnabled(true);
            for(TextView element:daysOfWeek){
                element.setEnabled(true);
            }
            from.setEnabled(true);
            to.setEnabled(true);
        }
        else{
            timeLayout.setBackgroundColor(getResources().getColor(R.color.backgroundDark));
            timeLayout.setEnabled(false);
            daysLayout.setBackgroundColor(getResources().getColor(R.color.backgroundDark));
            daysLayout.setEnabled(false);
            for(TextView element:daysOfWeek){
                element.setEnabled(false);
            }
            from.setEnabled(false);
            to.setEnabled(false);
        }
    }

    /**
     * Reloads storage before reading and drops the previous picker, so the picker starts from the
     * saved start time even after saveSchedule has adjusted it.
     */
    public void onClickSetTimeFrom (View view){
        UserData.loadFromFile(this);
        fromHour = UserData.instance.getLessonCount();
        fromMinute = UserData.instance.getTestCount();
        removeDialog(fromDialogId);
        showDialog(fromDialogId);
    }

    /**
     * Same steps as onClickSetTimeFrom for the end time, read from wordCount and reviewCount and
     * shown under toDialogId.
     */
    public void onClickSetTimeTo (View view) {
        UserData.loadFromFile(this);
        toHour = UserData.instance.getWordCount();
        toMinute = UserData.instance.getReviewCount();
        removeDialog(toDialogId);
        showDialog(toDialogId);
    }

    /**
     * Activity-managed dialogs are built once per id and reused until removed; the click handlers
     * remove them, so each picker is built with the current hour and minute.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Both pickers use the 24-hour mode (last argument true) and the TimePickerTheme style.
        if (id == fromDialogId) {
            return new TimePickerDialog(this, R.style.TimePickerTheme , fromTimeListener, fromHour, fromMinute, true);
        }
        else if (id == toDialogId){
            return new TimePickerDialog(this, R.style.TimePickerTheme , toTimeListener, toHour, toMinute, true);
        }
        // Any other id is left to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Takes the new start, then checks it against the current end in saveSchedule, which may move
     * either one.
     */
    TimePickerDialog.OnTimeSetListener fromTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view,
                                      int hourOfDay, int minute) {

                    fromHour = hourOfDay;
                    fromMinute = minute;
                    saveSchedule(fromHour,fromMinute,toHour,toMinute);
                }
            };

    /**
     * Takes the new end; the current start comes from the fields that saveSchedule last synced.
     */
    TimePickerDialog.OnTimeSetListener toTimeListener=
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hours, int mins) {
                    toHour = hours;
                    toMinute = mins;
                    saveSchedule(fromHour,fromMinute,toHour,toMinute);
                }
            };

    /**
     * Only the minute is padded: (9, 5) gives "9:05", (14, 30) gives "14:30".
     */
    private void showTime(TextView textView, int hour, int minute){
        String hourToDisplay;
        String minuteToDisplay;

        if(minute<10) {
            minuteToDisplay = "0" + minute;
            hourToDisplay = Integer.toString(hour);
        }
        else {
            minuteToDisplay = Integer.toString(minute);
            hourToDisplay = Integer.toString(hour);
        }
        textView.setText(hourToDisplay+":"+minuteToDisplay);
    }

    /**
     * Works in minutes since midnight: both times are converted, the gap is enforced, the results
     * are split back into hours and minutes, then stored, saved, shown and copied into the fields.
     */
    private void saveSchedule(int fromHourCount, int fromMinuteCount, int toHourCount, int toMinuteCount) {

        int minimumGap;
        // The gap is 480 minutes (8 h) when getKDays() equals getTestLimit(), otherwise 360 minutes
        // (6 h).
        if (UserData.instance.getKDays()==UserData.getTestLimit()){
            minimumGap=480;
        }
        else{
            minimumGap=360;
        }

        // For example 9:30 becomes 9*60+30 = 570.
        int fromTime=fromHourCount*60+fromMinuteCount;
        int toTime=toHourCount*60+toMinuteCount;
        // Also catches an end before the start, since the difference is then negative. The toast
        // states the gap in whole hours, 360/60 = 6 or 480/60 = 8.
        if(toTime-fromTime<minimumGap) {
            Toast.makeText(this,getResources().getString(R.string.time_interval_for_learning_schedule)+" "+minimumGap/60+" "+getResources().getString(R.string.time_interval_hours),Toast.LENGTH_SHORT).show();

            // The end is too late to push forward, so the start moves back instead: gap 360 with
            // 20:00–21:00 (1200, 1260) gives 1440-1260 = 180 < 360, so the start becomes 900, i.e.
            // 15:00–21:00.
            if (1440-toTime<minimumGap){
                fromTime=toTime-minimumGap;
            }
            else {
                // The end stays within the day (23:59 at most); the start then keeps the gap.
                toTime=Math.min(fromTime+minimumGap,1439);
                // For example 9:00–12:00 with gap 360 gives end 900 (15:00) and start 540;
                // 22:00–1:00 gives end min(1680, 1439) = 1439 and start 1079, i.e. 17:59–23:59.
                fromTime=toTime-minimumGap;
            }
        }
        // Integer division splits minutes back: 1079 gives 17 h and 1079-1020 = 59 min. The start
        // cannot go negative, since the first branch runs only when the end is above 1440 minus
        // the gap, leaving the start at 480 or more.
        fromHourCount=fromTime/60;
        toHourCount=toTime/60;
        fromMinuteCount=fromTime-fromHourCount*60;
        toMinuteCount=toTime-toHourCount*60;

        // Stored in the same counters that onCreate and the click handlers read back as hour and
        // minute.
        UserData.instance.setLessonCount(fromHourCount);
        UserData.instance.setWordCount(toHourCount);
        UserData.instance.setTestCount(fromMinuteCount);
        UserData.instance.setReviewCount(toMinuteCount);
        UserData.saveToFile(this);

        showTime(fromTimeView,fromHourCount,fromMinuteCount);
        showTime(toTimeView,toHourCount,toMinuteCount);
        // Keeps the fields equal to what was stored, so the next saveSchedule from the other
        // picker compares against the adjusted time.
        fromHour=fromHourCount; fromMinute=fromMinuteCount; toHour=toHourCount; toMinute=toMinuteCount;
    }

    private void vibrateFeedback(){
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 ms vibration as feedback for each change.
        v.vibrate(50);
    }
}
