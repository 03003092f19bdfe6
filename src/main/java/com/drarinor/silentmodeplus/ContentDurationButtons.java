/*
 * Drives the duration picker built from tappable hour buttons (0–11) and five-minute buttons.
 * create_duration_buttons inflates the layout once and wires every button. The click listeners and
 * both setDuration entry points all funnel into handleHourView and handleMinView, which move the
 * highlight, update the hour and minute readouts and the activity's title time, and persist the
 * chosen duration. mLastHour and mLastMin are shared by the two handlers, so each save combines
 * the hour and minute as they stand at that moment. The view arrays are filled only by
 * create_duration_buttons, so it must run before any setDuration call.
 */
package com.drarinor.silentmodeplus;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class ContentDurationButtons  {
	private DialogActivity mActivity;
    private TextView duration_hour, duration_min;
    /**
     * Buttons currently showing the filled highlight; null until the first selection, so the
     * handlers reset a previous one only when present.
     */
    private View mCurSelectedHour, mCurSelectedMin;
    /**
     * mViewsHour is indexed by hour 0–11 and mViewsMinAll by minute/5, so 35 minutes is index 7.
     */
    private TextView[] mViewsHour, mViewsMin, mViewsMinAll;
    /**
     * Last chosen hour and minute; both handlers read the pair to compute and save the whole
     * duration.
     */
    private int mLastHour, mLastMin;

	public ContentDurationButtons(DialogActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * Takes a count of quarter hours: val/4 is the hour and val%4 picks the 0/15/30/45 button, so
	 * val=9 gives 2h 15min. The 12-hour maximum (val=48) cannot be shown with 0–11 buttons, so it
	 * is displayed as 11h 55min. The hour is handled before the minute, so the hour handler saves
	 * with the previous mLastMin and the minute handler then saves the final pair.
	 */
	protected void setDuration(int val) {
		int hour = val / 4;
		int min = val % 4;
		if(hour==12) {
			hour = 11;
			handleHourView(mViewsHour[hour], new Integer(hour));	// highlight 11 for 12 hours
			handleMinView(mViewsMin[4], new Integer(55));	// highlight 55min for 12 hours 
		} else {
			handleHourView(mViewsHour[hour], new Integer(hour));	
			handleMinView(mViewsMin[min], new Integer(min*15));
		}
		// Both readouts go back to dark grey because no single field is being edited after a set
		// made in code.
		duration_min.setTextColor(mActivity.mColorDarkGrey);
		duration_hour.setTextColor(mActivity.mColorDarkGrey);
	}

	/**
	 * Takes minutes in multiples of five. min/5 indexes mViewsMinAll, so min=35 gives index 7, the
	 * 35 button. hour=12 is again shown as 11h 55min.
	 */
	protected void setDuration(int hour, int min) {		
		int minValue = min/5;
		if(hour==12) {
			hour = 11;
			handleHourView(mViewsHour[hour], new Integer(hour));	// highlight 11 for 12 hours
			handleMinView(mViewsMin[4], new Integer(55));	// highlight 55min for 12 hours 
		} else {
			handleHourView(mViewsHour[hour], new Integer(hour));	
			handleMinView(mViewsMinAll[minValue], new Integer(min));
		}
		duration_min.setTextColor(mActivity.mColorDarkGrey);
		duration_hour.setTextColor(mActivity.mColorDarkGrey);
	}

	/**
	 * Converts a target clock time into a duration from now, rounded to five minutes. Example: 2h
	 * 59min away gives hour 2 and minute 59, which roundMinTo5 turns into -1, so it becomes 3h
	 * 00min. Anything reaching 12 hours, such as 11h 58min rounding up to 12h, is clamped to 11h
	 * 55min, the largest value the buttons show.
	 */
	protected void setDurationFromTime(int hour, int min, int ampm) {
		long alarmTime = mActivity.getNextAlarmTime(hour, min, ampm);
		
		// 0. get current time in ms
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		// 1. get time diff in ms
		long diffTime = alarmTime - currentTime;
		
		// 2. calculate diff time in hours and min
		int duration_hour = (int) (diffTime/(60*60*1000));
		// Whole minutes left over after the whole hours; seconds are truncated by the integer
		// division, not rounded.
		int duration_min = (int) ((diffTime/(60*1000)) % 60);
		int round_min = roundMinTo5(duration_min);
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
	 * Rounds to the nearest multiple of five, with 3 and 8 past each ten rounding up (7 → 5, 8 →
	 * 10). Values of 58 and above return -1 so the caller carries into the next hour instead of
	 * showing 60.
	 */
	protected int roundMinTo5(int min) {
		if(min>=0 && min<3) return 0;
		else if(min>=3 && min<8) return 5;
		else if(min>=8 && min<13) return 10;
		else if(min>=13 && min<18) return 15;
		else if(min>=18 && min<23) return 20;
		else if(min>=23 && min<28) return 25;
		else if(min>=28 && min<33) return 30;
		else if(min>=33 && min<38) return 35;
		else if(min>=38 && min<43) return 40;
		else if(min>=43 && min<48) return 45;
		else if(min>=48 && min<53) return 50;
		else if(min>=53 && min<58) return 55;
		else if(min>=58) return -1;
		
		// Reached only for negative minutes, which are treated as zero.
		return 0;
	}
	
	/**
	 * Switches the dialog into button-duration mode and shows the layout. The stub is inflated
	 * only once. isInflated is captured before inflating, so view lookup, tags, listeners and
	 * typefaces are set up only on the first call, while later calls just flip back to the
	 * existing views. If inflation yields null the method returns before the flag is set, so a
	 * later call tries again.
	 */
	protected void create_duration_buttons() {
		mActivity.mIsModeSlider = false;
		mActivity.mIsModeDuration = true;
		mActivity.title_hour.setClickable(false);
		mActivity.title_min.setClickable(false);
    	mActivity.saveCurrentMode();
		boolean isInflated = mActivity.is_stub_content_duration_buttons_inflated;
		mActivity.stub_content_duration_buttons.setLayoutResource(R.layout.content_duration_buttons);
		if(!mActivity.is_stub_content_duration_buttons_inflated) {
			mActivity.content_duration_buttons = mActivity.stub_content_duration_buttons.inflate();
			if(mActivity.content_duration_buttons==null) return;
			mActivity.is_stub_content_duration_buttons_inflated = true;
		}
		mActivity.startflipAnimation(mActivity.content_duration_buttons);
		if(!isInflated) {
			duration_hour = (TextView) mActivity.mContentView.findViewById(R.id.duration_hour_button);
			TextView duration_hour_unit = (TextView) mActivity.mContentView.findViewById(R.id.duration_hour_unit_button);
			duration_min = (TextView) mActivity.mContentView.findViewById(R.id.duration_min_button);
			TextView duration_min_unit = (TextView) mActivity.mContentView.findViewById(R.id.duration_min_unit_button);
	
			TextView title_hour = (TextView) mActivity.mContentView.findViewById(R.id.title_hour);
			TextView title_min = (TextView) mActivity.mContentView.findViewById(R.id.title_min);			
	
			TextView btn_hour_0 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_0);
			TextView btn_hour_1 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_1);
			TextView btn_hour_2 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_2);
			TextView btn_hour_3 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_3);
			TextView btn_hour_4 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_4);
			TextView btn_hour_5 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_5);
			TextView btn_hour_6 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_6);
			TextView btn_hour_7 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_7);
			TextView btn_hour_8 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_8);
			TextView btn_hour_9 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_9);
			TextView btn_hour_10 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_10);
			TextView btn_hour_11 = (TextView) mActivity.mContentView.findViewById(R.id.btn_hour_11);	
			mViewsHour = new TextView[] {btn_hour_0, btn_hour_1, btn_hour_2, btn_hour_3, btn_hour_4, btn_hour_5, btn_hour_6, btn_hour_7, btn_hour_8, btn_hour_9, btn_hour_10, btn_hour_11};
			
			TextView btn_min_00 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_00);
			TextView btn_min_05 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_05);
			TextView btn_min_10 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_10);
			TextView btn_min_15 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_15);	
			TextView btn_min_20 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_20);
			TextView btn_min_25 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_25);
			TextView btn_min_30 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_30);
			TextView btn_min_35 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_35);
			TextView btn_min_40 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_40);
			TextView btn_min_45 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_45);
			TextView btn_min_50 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_50);
			TextView btn_min_55 = (TextView) mActivity.mContentView.findViewById(R.id.btn_min_55);	
			// This quarter-hour subset ends with the 55 button so setDuration(int) can show the
			// 12-hour maximum as 11h 55min.
			mViewsMin = new TextView[] {btn_min_00, btn_min_15, btn_min_30, btn_min_45, btn_min_55};	
			mViewsMinAll = new TextView[] {btn_min_00, btn_min_05, btn_min_10, btn_min_15, btn_min_20, btn_min_25, btn_min_30, btn_min_35, btn_min_40, btn_min_45, btn_min_50, btn_min_55};
	
			// Each tag holds the button's value; the listeners pass it on, and the handlers read
			// it back as an Integer for the readout and the saved duration.
			btn_hour_0.setTag(new Integer(0));
			btn_hour_1.setTag(new Integer(1));
			btn_hour_2.setTag(new Integer(2));
			btn_hour_3.setTag(new Integer(3));
			btn_hour_4.setTag(new Integer(4));
			btn_hour_5.setTag(new Integer(5));
			btn_hour_6.setTag(new Integer(6));
			btn_hour_7.setTag(new Integer(7));
			btn_hour_8.setTag(new Integer(8));
			btn_hour_9.setTag(new Integer(9));
			btn_hour_10.setTag(new Integer(10));
			btn_hour_11.setTag(new Integer(11));	
			btn_hour_0.setOnClickListener(mOnHourButtonListener);
			btn_hour_1.setOnClickListener(mOnHourButtonListener);
			btn_hour_2.setOnClickListener(mOnHourButtonListener);
			btn_hour_3.setOnClickListener(mOnHourButtonListener);
			btn_hour_4.setOnClickListener(mOnHourButtonListener);
			btn_hour_5.setOnClickListener(mOnHourButtonListener);
			btn_hour_6.setOnClickListener(mOnHourButtonListener);
			btn_hour_7.setOnClickListener(mOnHourButtonListener);
			btn_hour_8.setOnClickListener(mOnHourButtonListener);
			btn_hour_9.setOnClickListener(mOnHourButtonListener);
			btn_hour_10.setOnClickListener(mOnHourButtonListener);
			btn_hour_11.setOnClickListener(mOnHourButtonListener);
	
			btn_min_00.setTag(new Integer(0));
			btn_min_05.setTag(new Integer(5));
			btn_min_10.setTag(new Integer(10));			
			btn_min_15.setTag(new Integer(15));
			btn_min_20.setTag(new Integer(20));
			btn_min_25.setTag(new Integer(25));
			btn_min_30.setTag(new Integer(30));
			btn_min_35.setTag(new Integer(35));
			btn_min_40.setTag(new Integer(40));
			btn_min_45.setTag(new Integer(45));
			btn_min_50.setTag(new Integer(50));
			btn_min_55.setTag(new Integer(55));		
			btn_min_00.setOnClickListener(mOnMinButtonListener);
			btn_min_05.setOnClickListener(mOnMinButtonListener);
			btn_min_10.setOnClickListener(mOnMinButtonListener);
			btn_min_15.setOnClickListener(mOnMinButtonListener);
			btn_min_20.setOnClickListener(mOnMinButtonListener);
			btn_min_25.setOnClickListener(mOnMinButtonListener);
			btn_min_30.setOnClickListener(mOnMinButtonListener);
			btn_min_35.setOnClickListener(mOnMinButtonListener);
			btn_min_40.setOnClickListener(mOnMinButtonListener);
			btn_min_45.setOnClickListener(mOnMinButtonListener);
			btn_min_50.setOnClickListener(mOnMinButtonListener);
			btn_min_55.setOnClickListener(mOnMinButtonListener);
	
			duration_hour.setTypeface(mActivity.tf);
			duration_hour_unit.setTypeface(mActivity.tf);
			duration_min.setTypeface(mActivity.tf);
			duration_min_unit.setTypeface(mActivity.tf);
			title_hour.setTypeface(mActivity.tf);
			btn_hour_0.setTypeface(mActivity.tf);
			btn_hour_1.setTypeface(mActivity.tf);
			btn_hour_2.setTypeface(mActivity.tf);
			btn_hour_3.setTypeface(mActivity.tf);
			btn_hour_4.setTypeface(mActivity.tf);
			btn_hour_5.setTypeface(mActivity.tf);
			btn_hour_6.setTypeface(mActivity.tf);
			btn_hour_7.setTypeface(mActivity.tf);
			btn_hour_8.setTypeface(mActivity.tf);
			btn_hour_9.setTypeface(mActivity.tf);
			btn_hour_10.setTypeface(mActivity.tf);
			btn_hour_11.setTypeface(mActivity.tf);
			title_min.setTypeface(mActivity.tf);
			btn_min_00.setTypeface(mActivity.tf);
			btn_min_05.setTypeface(mActivity.tf);
			btn_min_10.setTypeface(mActivity.tf);
			btn_min_15.setTypeface(mActivity.tf);
			btn_min_20.setTypeface(mActivity.tf);
			btn_min_25.setTypeface(mActivity.tf);
			btn_min_30.setTypeface(mActivity.tf);
			btn_min_35.setTypeface(mActivity.tf);
			btn_min_40.setTypeface(mActivity.tf);
			btn_min_45.setTypeface(mActivity.tf);
			btn_min_50.setTypeface(mActivity.tf);
			btn_min_55.setTypeface(mActivity.tf);
		}
	}

	protected int getLastHour() {
			return mLastHour;
	}

	protected int getLastMin() {
		return mLastMin;
	}	
	
	/**
	 * Moves the hour highlight to v and, when obj carries an hour, records it and saves the
	 * duration. The previous button is reset to the empty circle first; otherwise several hours
	 * would look selected.
	 */
	private void handleHourView(View v, Object obj) {
		if(mCurSelectedHour != null) {
			mCurSelectedHour.setBackgroundResource(R.drawable.outer_circle_empty);
		}	
		Drawable d = mActivity.getResources().getDrawable(R.drawable.outer_circle_fill); 
		// Masking with 0x99FFFFFF keeps the green's colour channels but caps its alpha at 0x99, so
		// the fill is translucent.
		int colorTheme = mActivity.mColorGreen & 0x99FFFFFF;
		// mutate() gives this drawable its own state, so the tint does not spread to other
		// drawables loaded from the same resource.
		d.mutate().setColorFilter(colorTheme, PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);	
		ObjectAnimator pulseAnimator = Util.getPulseAnimator(v, 0.8f);
		pulseAnimator.start();		
		mCurSelectedHour = v;
		
		if(obj != null) {
			Integer val = (Integer) obj;
	       	duration_hour.setText(Util.toTwoDigitString(val.toString()));
			mLastHour = val.intValue();
			// Refreshes the activity's title time from the new hour and the current minute.
			mActivity.calculateTime(mLastHour, mLastMin, mActivity.title_daynight_icon, mActivity.title_hour, mActivity.title_min, mActivity.title_ampm);
			
			// calculate the milli seconds to handle the duration widget
			long lUnmuteTime = mLastHour*60*60*1000;	// duration(ms) = hours * 60 mins * 60 secs * 1000 ms
			lUnmuteTime += mLastMin*60*1000;
			Util.saveToSharedPreferences(mActivity, "unmute_time", lUnmuteTime);
			Util.saveToSharedPreferences(mActivity, "duration_hour", mLastHour);
			Util.saveToSharedPreferences(mActivity, "duration_min", mLastMin);
		}
	}

	/**
	 * Same as handleHourView but for the minute row; here the saved duration pairs the new minute
	 * with the hour kept in mLastHour.
	 */
	private void handleMinView(View v, Object obj) {
		if(mCurSelectedMin != null) {
			mCurSelectedMin.setBackgroundResource(R.drawable.outer_circle_empty);
		}
		
		Drawable d = mActivity.getResources().getDrawable(R.drawable.outer_circle_fill); 
		int colorTheme = mActivity.mColorGreen & 0x99FFFFFF;
		d.mutate().setColorFilter(colorTheme, PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);	
		ObjectAnimator pulseAnimator = Util.getPulseAnimator(v, 0.8f);
		pulseAnimator.start();
		
		mCurSelectedMin = v;
		
		if(obj != null) {
			Integer val = (Integer) obj;
	       	duration_min.setText(Util.toTwoDigitString(val.toString()));
			mLastMin = val.intValue();
			mActivity.calculateTime(mLastHour, mLastMin, mActivity.title_daynight_icon, mActivity.title_hour, mActivity.title_min, mActivity.title_ampm);

			// calculate the milli seconds to handle the duration widget
			long lUnmuteTime = mLastHour*60*60*1000;	// duration(ms) = hours * 60 mins * 60 secs * 1000 ms
			lUnmuteTime += mLastMin*60*1000;
			Util.saveToSharedPreferences(mActivity, "unmute_time", lUnmuteTime);	
			Util.saveToSharedPreferences(mActivity, "duration_hour", mLastHour);
			Util.saveToSharedPreferences(mActivity, "duration_min", mLastMin);
		}
	}	
	
	/**
	 * On an hour click it calls tryVibrate, marks the hour readout red as the field being edited
	 * and the minute readout grey, then selects the tapped button. A button without a tag is still
	 * highlighted, but nothing is saved and the colours stay unchanged.
	 */
	private View.OnClickListener mOnHourButtonListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	mActivity.tryVibrate();

	        Object obj = v.getTag();
	        
	        if(obj != null) {
		        // highlight the currently focused item
		       	duration_hour.setTextColor(mActivity.mColorRed);
		       	duration_min.setTextColor(mActivity.mColorDarkGrey);
	        }
	        handleHourView(v, obj);
	    }
	};
	
	/**
	 * Mirror of the hour listener: the minute readout turns red and the hour readout grey before
	 * the tapped minute is selected.
	 */
	private View.OnClickListener mOnMinButtonListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	mActivity.tryVibrate();

	        Object obj = v.getTag();

	        if(obj != null) {
		        // highlight the currently focused item
		       	duration_min.setTextColor(mActivity.mColorRed);
		       	duration_hour.setTextColor(mActivity.mColorDarkGrey);
	        }
	        handleMinView(v, obj);
	    }
	};
}
