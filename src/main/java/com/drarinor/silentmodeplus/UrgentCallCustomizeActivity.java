package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Class for activity that customize urgent calls.
 */
public class UrgentCallCustomizeActivity extends Activity {
    // Title of class for logging
    static final String TAG = UrgentCallCustomizeActivity.class.getSimpleName();

    // Select current font, in this case it is Roboto
    protected Typeface tf;

    // TextView - description of the current urgent call settings
    private TextView tvCustomizeDescription;
    // TextView - number of repeated calls from one ring
    private TextView tvValueRepeat;
    // TextView - time between two repeated call triggering
    private TextView tvValueTime;
    // TextView - volume of repeated calls
    private TextView tvValueVolume;
    // SeekBar - number of repeated calls
    private SeekBar seekBarRepeat;
    // SeekBar - time between two repeated call triggering
    private SeekBar seekBarTime;
    // SeekBar - volume of repeated calls
    private SeekBar seekBarVolume;

    // Variable for algorithm whether if SeekBar value changed event will be handled
    private boolean mbSeekbarIgnore = false;
    // Number repeated calls
    private int mRepeat;
    // Time between two repeated call triggering
    private int mTime;
    // Volume of repeated calls
    private int mVolume;
    // Mark whether if phone is from exceptions (doesnt contain vibration volume level)
    private boolean mIsExceptionDevice = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.urgentcall);

        // Setup action bar for showing back button in top-left corner
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Roboto font for content
        final String FONT_ASSET = "fonts/Roboto-Light.ttf";
        tf = Typeface.createFromAsset(getAssets(), FONT_ASSET);
        // Description of the current urgent call settings
        tvCustomizeDescription = (TextView) findViewById(R.id.tvCustomizeDescription);
        // Second customize description
        TextView tvCustomizeDescription2 = (TextView) findViewById(R.id.tvCustomizeDescription2);
        // Label for number of repeated calls
        TextView tv_urgentcall_repeat = (TextView) findViewById(R.id.tv_urgentcall_repeat);
        // Label for time between repeated call
        TextView tv_urgentcall_time = (TextView) findViewById(R.id.tv_urgentcall_time);
        // Label for volume of repeated call
        TextView tv_urgentcall_volume = (TextView) findViewById(R.id.tv_urgentcall_volume);

        // Value of number of repeated calls
        tvValueRepeat = (TextView) findViewById(R.id.tvValueRepeat);
        // Value of time between repeated calls
        tvValueTime = (TextView) findViewById(R.id.tvValueTime);
        // Value of volume of repeated calls
        tvValueVolume = (TextView) findViewById(R.id.tvValueVolume);

        // SeekBar for number of repeated calls
        seekBarRepeat = (SeekBar) findViewById(R.id.seekBarRepeat);
        // SeekBar for time between two repeated calls
        seekBarTime = (SeekBar) findViewById(R.id.seekBarTime);
        // SeekBar for volume of repeated calls
        seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);

        seekBarRepeat.setOnSeekBarChangeListener(sbcListener);
        seekBarTime.setOnSeekBarChangeListener(sbcListener);
        seekBarVolume.setOnSeekBarChangeListener(sbcListener);

        // These ids are the keys that executeProgressChanged switches on (1 repeat, 2 time, 3
        // volume). They must stay in step with its cases, or changes on that bar update nothing.
        seekBarRepeat.setId(1);
        seekBarTime.setId(2);
        seekBarVolume.setId(3);

        // Turn on ignored (handling onChanged event disabled)
        mbSeekbarIgnore = true;
        // With max 9, progress 1..9 shows 2..10 calls, while 0 shows the default of 3.
        seekBarRepeat.setMax(9);
        // Progress 0 shows the default of 5, and 1..10 shows the value as it stands.
        seekBarTime.setMax(10);
        // Check if phone is exception
        mIsExceptionDevice = Util.isExceptionDevice();
        // Set max volume - when device is from exceptions, max is 10, else max is 11
        // (because of additional vibration level)
        if (mIsExceptionDevice) {
            // Ten 10% steps up to 100%, with no vibration slot.
            seekBarVolume.setMax(10);
        } else {
            // One extra step, because position 1 is vibration and 2..11 map to 10%..100%.
            seekBarVolume.setMax(11);
        }
        // Turn off ignored
        mbSeekbarIgnore = false;

        // All objects on activity will use font Roboto
        tvCustomizeDescription.setTypeface(tf);
        tv_urgentcall_repeat.setTypeface(tf);
        tv_urgentcall_time.setTypeface(tf);
        tv_urgentcall_volume.setTypeface(tf);
        tvValueRepeat.setTypeface(tf);
        tvValueTime.setTypeface(tf);
        tvValueVolume.setTypeface(tf);
        tv_urgentcall_repeat.setTypeface(tf);
        tvCustomizeDescription2.setTypeface(tf);

        // Load value from shared preferences to seekbars for urgent calls
        // 0 is value for original setting
        long lUrgentCallRepeat = Util.loadFromSharedPreferences(this, "UrgentCallRepeat", 0L);
        long lUrgentCallTime = Util.loadFromSharedPreferences(this, "UrgentCallTime", 0L);
        long lUrgentCallVolume = Util.loadFromSharedPreferences(this, "UrgentCallVolume", 0L);
        // This undoes the one-slot shift applied when saving on exception devices, so stored 4
        // goes back to progress 3. A stored 1 (vibration) becomes 0 here, and the explicit call
        // below then shows and saves the default.
        if (mIsExceptionDevice && lUrgentCallVolume>0)
            lUrgentCallVolume--;
        // Fill seekbars correctly - call progress changed resets correct texts on textview
        seekBarRepeat.setProgress((int) lUrgentCallRepeat);
        seekBarTime.setProgress((int) lUrgentCallTime);
        seekBarVolume.setProgress((int) lUrgentCallVolume);
        // setProgress does not notify the listener when the value equals the current progress,
        // e.g. 0 on a fresh bar. These explicit calls make sure the value texts and description
        // are always filled, and they re-save the loaded values.
        executeProgressChanged((int) lUrgentCallRepeat, 1);
        executeProgressChanged((int) lUrgentCallTime, 2);
        executeProgressChanged((int) lUrgentCallVolume, 3);
    }

    /**
     * Method for setting original settings for urgent calls
     */
    private void setToOriginalSettings()
    {
        // Preferences are written before the bars move. The listener calls that setProgress
        // triggers then save the same zeros again.
        Util.saveToSharedPreferences(this, "UrgentCallRepeat", 0L);
        Util.saveToSharedPreferences(this, "UrgentCallTime", 0L);
        Util.saveToSharedPreferences(this, "UrgentCallVolume", 0L);
        seekBarRepeat.setProgress(0);
        seekBarTime.setProgress(0);
        seekBarVolume.setProgress(0);
        // The bars may already be at 0, in which case setProgress fires no change, so the texts
        // and description are refreshed here directly.
        executeProgressChanged(0, 1);
        executeProgressChanged(0, 2);
        executeProgressChanged(0, 3);
    }

    /**
     * Method for executing on creating option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_urgentcall, menu);
        } catch (Exception e) {
            // Inflate error
        }
        return true;
    }

    /**
     * Method for executing when option item is selected
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so unmatched ids are also reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                // when back button is clicked
                finish();
                break;
            case R.id.action_reset:
                // when original settings menu item is clicked
                setToOriginalSettings();
                Toast.makeText(this, "Reset complete", Toast.LENGTH_SHORT).show();
                break;
            default: break;

        }
        return true;
    }

    // Observer for progress values changes - change value on the text view
    SeekBar.OnSeekBarChangeListener sbcListener = new SeekBar.OnSeekBarChangeListener() {

        /**
         * Event when the progress on seekbar changes value
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // While the flag is set, events are dropped, e.g. ones raised while the maximums are
            // being set in onCreate.
            if (mbSeekbarIgnore == false)
                executeProgressChanged(progress, seekBar.getId());
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * After progress on seekbar changed, write the value to seekbar description and save
     * the setting to preferences.
     */
    private void executeProgressChanged(int progress, int id)
    {
        // Condition to resolve which seekbar and its value is changing
        // Class :: id for progress changed on seekbar is manually set at onCreate method
        // from urgent calls activity class - 1 = repeat, 2 = time, 3 = volume
        switch(id)
        {
            // Number of repeated calls changed value
            case 1:
            {
                // If value is 0, then print the value "Default"
                if (progress == 0)
                    tvValueRepeat.setText(getResources().getText(R.string.urgentcall_default) + " (3)");
                // else print normal value
                else
                    tvValueRepeat.setText("" + (progress+1));
                mRepeat = progress;
                // Every progress change, including each step of a drag, writes to shared
                // preferences immediately.
                Util.saveToSharedPreferences(this, "UrgentCallRepeat", progress);
                break;
            }
            // Time between two repeated calls changed value
            case 2:
            {
                // If value is 0, then print the value "Default"
                if (progress == 0)
                    tvValueTime.setText(getResources().getText(R.string.urgentcall_default) + " (5)");
                // else print normal value
                else
                    tvValueTime.setText(""+progress);
                mTime = progress;
                Util.saveToSharedPreferences(this, "UrgentCallTime", progress);
                break;
            }
            // Volume of repeated calls changed value
            case 3:
            {
                // If phone is not from exceptions, then vibration is an additional level at position 1
                if (!mIsExceptionDevice)
                {
                    // If value is 0, then print the value "Default"
                    if (progress == 0)
                        tvValueVolume.setText(getResources().getText(R.string.urgentcall_default) + " (100%)");
                    // if progress is 1 -> print vibration
                    else if (progress == 1)
                        tvValueVolume.setText(getResources().getText(R.string.urgentcall_vibration));
                        // else print normal value as percents
                    else {
                        // Calculate percents
                        int value = (progress - 1) * 10; // -1 because on position 1 is vibration
                        // For example, progress 2 gives 10% and progress 11 gives 100%.
                        tvValueVolume.setText((value) + "%");
                    }
                    // Set progress for information about volume
                    mVolume = progress;
                    // Save progress to shared preferences
                    Util.saveToSharedPreferences(this, "UrgentCallVolume", progress);
                }
                // If phone is from exceptions, then there is no vibration level
                else
                {
                    // If value is 0, then print the value "Default" -> 100%
                    if (progress == 0)
                        tvValueVolume.setText(getResources().getText(R.string.urgentcall_default) + " (100%)");
                        // else print normal value as percents
                    else {
                        // Calculate percents
                        int value = progress * 10;
                        // Exception devices have no vibration slot, so the stored value is shifted
                        // up by one to match the shared scale (0 default, 1 vibration, n as
                        // (n-1)*10%). For example, progress 3 shows 30% and stores 4, which
                        // fillDescriptionText turns back into (4-1)*10 = 30%.
                        tvValueVolume.setText((value) + "%");
                        // Stored value skips the vibration position, so it matches the scale
                        // used on other devices
                        progress++;
                    }
                    // Set progress for information about volume
                    mVolume = progress;
                    // Save progress to shared preferences
                    Util.saveToSharedPreferences(this, "UrgentCallVolume", progress);
                }
                break;
            }

        }
        // After change, fill description
        fillDescriptionText();
    }

    /**
     * Method will rebuild description text field of seekbars with current values
     */
    private void fillDescriptionText()
    {
        // This string will be added as third argument to description
        // (see. strings.xml)
        String sVolume;
        // Condition check
        if (mVolume==0 || mVolume==11)
            sVolume = getResources().getString(R.string.repeated_calls_description_max_volume);
        else
        {
            // When volume is calculated as percents... = (mVolume-1)*10
            if (mVolume==1)
                sVolume = getResources().getString(R.string.repeated_calls_description_vibration);
            else
              sVolume = String
                    .format(getResources().getString(R.string.repeated_calls_description_other_volume),
                            ((mVolume-1)*10)) + "%";
        }

        // Progress bar starts from 0, so repeat value is progress + 1
        int iRepeat;
        // Progress 0 means the default of 3 calls, otherwise the count is progress + 1. Progress 2
        // therefore also reads 3.
        if (mRepeat == 0)
            iRepeat = 3;
        else
           iRepeat = mRepeat + 1;

        // When value is 0, default value is used
        int iTime = mTime;
        // Time 0 stands for the default of 5.
        if (mTime == 0)
            iTime = 5;

        // Lets build the descriptions
        String text = String.format(getResources().getString(R.string.repeated_calls_description),
                iRepeat, iTime, sVolume);
        // The format string takes the repeat count, the time and the volume text as its three
        // arguments, in that order.
        tvCustomizeDescription.setText(text);

    }


}
