/*
 * Drives the radial duration picker, whose value counts quarter hours. create_duration_slider
 * inflates the layout once and registers the listener. Every value change then goes through
 * handleValueSelected, which updates the readouts and title time and saves the duration only on
 * release. setDuration and setDurationFromTime convert hour and minute values into a quarter-hour
 * value and push it into the picker; they do nothing until the picker exists.
 */
package com.drarinor.silentmodeplus;

import android.widget.TextView;

import com.drarinor.silentmodeplus.UI.RadialPickerLayout;
import com.drarinor.silentmodeplus.UI.RadialSelectorView;

import java.util.Calendar;

public class ContentDurationSlider {
	private DialogActivity mActivity;
    private TextView duration_hour, duration_min;
    /**
     * Last value reported by the picker, in quarter hours; getLastHour and getLastMin split it
     * back, so 9 gives 2h 15min.
     */
    private int mCurValueSelected;
    private RadialPickerLayout mTimePicker;
    
	protected int getLastHour() {
		return mCurValueSelected / 4;
	}

	protected int getLastMin() {
		return mCurValueSelected % 4 * 15;
	}

	public ContentDurationSlider(DialogActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * Switches to slider mode and shows the layout. As in the button variant, the stub is inflated
	 * once, and isInflated, read beforehand, limits view lookup and picker setup to the first
	 * call.
	 */
	protected void create_duration_slider() {
		mActivity.mIsModeSlider = true;
		mActivity.mIsModeDuration = true;	// both 'isModeSlider' and 'isModeDuration' are true
		mActivity.title_hour.setClickable(false);
		mActivity.title_min.setClickable(false);
		mActivity.saveCurrentMode();
		boolean isInflated = mActivity.is_stub_content_duration_slider_inflated;
		mActivity.stub_content_duration_slider.setLayoutResource(R.layout.content_duration_slider);
		if(!mActivity.is_stub_content_duration_slider_inflated) {
			mActivity.content_duration_slider = mActivity.stub_content_duration_slider.inflate();
			if(mActivity.content_duration_slider==null) return;
			mActivity.is_stub_content_duration_slider_inflated = true;
		}
		mActivity.startflipAnimation(mActivity.content_duration_slider);
		if(!isInflated){
			duration_hour = (TextView) mActivity.mContentView.findViewById(R.id.duration_hour);
			TextView duration_hour_unit = (TextView) mActivity.mContentView.findViewById(R.id.duration_hour_unit);
			duration_min = (TextView) mActivity.mContentView.findViewById(R.id.duration_min);
			TextView duration_min_unit = (TextView) mActivity.mContentView.findViewById(R.id.duration_min_unit);
			mTimePicker = (RadialPickerLayout) mActivity.mContentView.findViewById(R.id.duration_picker);
	
			duration_hour.setTypeface(mActivity.tf);
			duration_hour_unit.setTypeface(mActivity.tf);
			duration_min.setTypeface(mActivity.tf);
			duration_min_unit.setTypeface(mActivity.tf);	
			mTimePicker.setOnValueSelectedListener(mListener_duration_slider);
	
			mTimePicker.initialize(mActivity, 8);
			mTimePicker.invalidate();
		}
	}

	RadialPickerLayout.OnValueSelectedListener mListener_duration_slider = new RadialPickerLayout.OnValueSelectedListener() {
        @Override
        public void onValueSelected(int newValue, boolean isPressed) {
        	handleValueSelected(newValue, isPressed);
        }
    };	
    
    /**
     * Runs on every movement: the readouts and title time follow the selection, while the duration
     * is saved only when isPressed is false, so a drag does not write on every step.
     */
    private void handleValueSelected(int newValue, boolean isPressed) {
       	mCurValueSelected = newValue;
       	
       	mActivity.calculateTime(newValue, mActivity.title_daynight_icon, mActivity.title_hour, mActivity.title_min, mActivity.title_ampm);
       	
       	duration_hour.setText(RadialSelectorView.calculateHour(newValue));
       	duration_min.setText(RadialSelectorView.calculateMin(newValue));
       	
       	// save the duration once the selection is released
       	if (!isPressed) {
       		// calculate the milli seconds to handle the duration widget
       		long lUnmuteTime = newValue*15*60*1000;	// duration(ms) = quarter hours * 15 mins * 60 secs * 1000 ms
       		Util.saveToSharedPreferences(mActivity, "unmute_time", lUnmuteTime);
       		mActivity.saveDuration(newValue);
       	}
    }
    
    protected int getCurValueSelected() {
    	return mCurValueSelected;
    }
    
    /**
     * Maps a five-minute value to a quarter (5 → 0, 10 and 20 → 15, 55 → 0 of the next hour), then
     * to lastHour*4 + quarter index, so 11h 55min becomes 12h, which is 48. Minutes outside the
     * listed values fall back to quarter 0. The value is pushed to the picker and handled as a
     * released selection, so it is also saved.
     */
    public void setDuration(int lastHour, int lastMin) {
    	if(mTimePicker != null) {
    		// round min to 15
    		if(lastMin==5) lastMin = 0;
    		else if(lastMin==10) lastMin = 15;
    		else if(lastMin==20) lastMin = 15;
    		else if(lastMin==25) lastMin = 30;
    		else if(lastMin==35) lastMin = 30;
    		else if(lastMin==40) lastMin = 45;
    		else if(lastMin==50) lastMin = 45;
    		else if(lastMin==55) {
    			lastMin = 0;
    			lastHour++;	// update next hour
    		}
	    	// get min index
	    	int minValue = 0;
	    	if(lastMin==0) minValue = 0;
	    	else if(lastMin==15) minValue = 1;
	    	else if(lastMin==30) minValue = 2;
	    	else if(lastMin==45) minValue = 3;
	    	
    		int val = lastHour*4 + minValue;
    		if(val==0) val = 1;	// avoid a zero duration
    		mTimePicker.setTime(val);
    		mTimePicker.invalidate();
        	handleValueSelected(val, false);
    	}
	}

	/**
	 * Same conversion as the button variant but rounded to quarter hours. 53 or more minutes carry
	 * into the next hour, and 12 hours or more is passed as 11h 55min, which setDuration turns
	 * into 48.
	 */
	protected void setDurationFromTime(int hour, int min, int ampm) {
		long alarmTime = mActivity.getNextAlarmTime(hour, min, ampm);
		
		// 0. get current time in ms
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		// 1. get time diff in ms
		long diffTime = alarmTime - currentTime;
		
		// 2. calculate diff time in hours and min
		int duration_hour = (int) (diffTime/(60*60*1000));
		int duration_min = (int) ((diffTime/(60*1000)) % 60);
		int round_min = roundMinTo15(duration_min);
		if(round_min==-1) {
			duration_hour++;
			round_min = 0;
		}
		
		// 3. set alarm time
		if(duration_hour>=12) {
			setDuration(11, 55);
		} else {
			setDuration(duration_hour, round_min);
		}			
	}	

	/**
	 * Rounds to the nearest quarter with 8, 23 and 38 as the rounding points (7 → 0, 8 → 15). It
	 * returns -1 to ask the caller to carry into the next hour, and negative minutes reach the
	 * final return 0.
	 */
	protected int roundMinTo15(int min) {
		if(min>=0 && min<8) return 0;
		else if(min>=8 && min<23) return 15;
		else if(min>=23 && min<38) return 30;
		else if(min>=38 && min<53) return 45;
		else if(min>=53) return -1;
		
		return 0;
	}
}
