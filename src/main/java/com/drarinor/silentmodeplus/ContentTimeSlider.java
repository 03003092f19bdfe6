/*
 * Drives the hour/minute time picker that fills the dialog activity's content stub, and mirrors
 * each chosen value into the activity's title labels. create_time_slider inflates the stub once,
 * attaches a TimePickerLayout to the listener field, and lets the hour and minute labels switch
 * the picker between its two views. Picker callbacks go through setHour, setMinute and
 * updateAmPmDisplay. These update the labels and, when a value is committed, store it in the mLast
 * fields and in shared preferences under time_hour, time_min and time_ampm. setTime and
 * setTimeFromDuration push a time the other way, into the labels, the preferences and the picker.
 */
package com.drarinor.silentmodeplus;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

import com.drarinor.silentmodeplus.UI.TimePickerLayout;

import java.util.Calendar;
import java.util.Locale;

public class ContentTimeSlider {

	private DialogActivity mActivity;

	private TimePickerLayout mTimePicker;

	public static final int HOUR_INDEX = 0;
	public static final int MINUTE_INDEX = 1;
	public static final int AMPM_INDEX = 2;
	public static final int ENABLE_PICKER_INDEX = 3;
	public static final int AM = 0;
	public static final int PM = 1;
	
	private static final int PULSE_ANIMATOR_DELAY = 300;
	
	/**
	 * Last committed values; the hour holds the label value, so it is 1 to 12 in 12-hour mode and
	 * 0 to 23 in 24-hour mode.
	 */
	private int mLastHour;
	private int mLastMin;
	private int mLastAmPm;
	
	protected int getLastHour() {
		return mLastHour;
	}
	
	protected int getLastMin() {
		return mLastMin;
	}
	
	protected int getLastAmPm() {
		return mLastAmPm;
	}

	// Index of current selected value.
	private int mCurValueSelected;

	public ContentTimeSlider(DialogActivity a) {
		mActivity = a;
	}

	/**
	 * Can run more than once. The stub is inflated and the listeners are attached only on the
	 * first call; later calls restart the flip animation and return the picker to the hour view.
	 */
	protected void create_time_slider() {
		mActivity.mIsModeSlider = true;
		mActivity.mIsModeDuration = false;
		mActivity.title_hour.setClickable(true);
		mActivity.title_min.setClickable(true);
		
		mActivity.saveCurrentMode();
		
		// Read before inflating, because the flag is set during this call and would otherwise hide
		// that this is the first run.
		boolean existTimeSlider = mActivity.is_stub_content_time_slider_inflated;

		//Load TimeSlider
		mActivity.stub_content_time_slider.setLayoutResource(R.layout.content_time_slider);

		if (!mActivity.is_stub_content_time_slider_inflated) {
			mActivity.content_time_slider = mActivity.stub_content_time_slider.inflate();
	
			// If inflation yields no view, the flag stays false, so a later call tries again.
			if (mActivity.content_time_slider == null)
				return;
			mActivity.is_stub_content_time_slider_inflated = true;
		}

		mActivity.startflipAnimation(mActivity.content_time_slider);
		
		boolean isAnimationRan = false;
		
		//When TimePicker was inflated
		if (mTimePicker != null) {
			// The picker is already set up, so it goes back to the hour view with the circle
			// animated.
			setCurrentItemShowing(HOUR_INDEX, true, true);
			isAnimationRan = true;			
		}

		// If the stub_content_time_slider was not inflated before we have to init everything
		if (!existTimeSlider) {
			
			mTimePicker = (TimePickerLayout) mActivity.mContentView.findViewById(R.id.time_picker);
			mTimePicker.setOnValueSelectedListener(mListener_time_slider);
			// The picker starts on the hour view with PM as its initial half-day and follows the
			// activity's 24-hour flag.
			mTimePicker.initialize(mActivity, PM, HOUR_INDEX, mActivity.is24hours);
	
			if (!isAnimationRan) {
				// On first display the circle is not animated, but the label pulse is still
				// delayed.
				setCurrentItemShowing(HOUR_INDEX, false, true);
			}
	
	
			mActivity.title_hour.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCurrentItemShowing(HOUR_INDEX, true, false);
					mTimePicker.tryVibrate();
				}
			});
	
			mActivity.title_min.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCurrentItemShowing(MINUTE_INDEX, true, false);
					mTimePicker.tryVibrate();
				}
			});
	
			mTimePicker.invalidate();
		}
	}

	protected int getCurValueSelected() {
		return mCurValueSelected;
	}

	// Shows the hour or minute picker and highlights the matching label.
	private void setCurrentItemShowing(int item, boolean animateCircle,
			boolean delayLabelAnimate) {
		// The picker switches views first. The chosen label then turns red and the other dark
		// grey, and the chosen one pulses through the Util animator, starting 300 ms late when
		// delayLabelAnimate is set.
		mTimePicker.setCurrentItemShowing(item, animateCircle);

		TextView labelToAnimate;
		if (item == HOUR_INDEX) {
			labelToAnimate = mActivity.title_hour;
		} else {
			labelToAnimate = mActivity.title_min;
		}

		int hourColor = (item == HOUR_INDEX) ? mActivity.mColorRed : mActivity.mColorDarkGrey;
		int minuteColor = (item == MINUTE_INDEX) ? mActivity.mColorRed : mActivity.mColorDarkGrey;
		mActivity.title_hour.setTextColor(hourColor);
		mActivity.title_min.setTextColor(minuteColor);

		ObjectAnimator pulseAnimator = Util.getPulseAnimator2(labelToAnimate,
				0.85f, 1.1f);
		if (delayLabelAnimate) {
			pulseAnimator.setStartDelay(PULSE_ANIMATOR_DELAY);
		}
		pulseAnimator.start();
	}

	//Show Day or Night Icon in the active Slider Mode
	private void setDayNightIcon(int value) {
		// The icon shows only in 12-hour mode when the hour label reads 12: night for 12 AM
		// (midnight) and day for 12 PM (noon). It reads mLastAmPm, so it reflects the last
		// committed half-day.
		if (mActivity.is24hours) {
			mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);
		} else if (value == 12) {
			if (mLastAmPm == AM) {
				mActivity.title_daynight_icon.setVisibility(View.VISIBLE);
				mActivity.title_daynight_icon.setImageResource(R.drawable.night);
			} else {
				mActivity.title_daynight_icon.setVisibility(View.VISIBLE);
				mActivity.title_daynight_icon.setImageResource(R.drawable.day);
			}
		} else {
			mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the hour and, unless announce is set, commits it. In 12-hour mode the value is taken
	 * modulo 12 with 0 shown as 12, so 15 shows as 3 and 0 shows as 12.
	 */
	private void setHour(int value, boolean announce) {
		String format;
		if (mActivity.is24hours) {
			format = "%d";
		} else {
			value = value % 12;
			format = "%d";
			if (value == 0) {
				value = 12;
			}
		}
		
		setDayNightIcon(value);

		CharSequence text = String.format(format, value);
		mActivity.title_hour.setText(text);
		
		if (!announce) {
			mLastHour = value;
			
			// 24-hour values are saved in 12-hour form with a separate half-day flag: 0 saves 12
			// and AM, 12 saves 12 and PM, 15 saves 3 and PM, and 9 saves 9 and AM.
			if (mActivity.is24hours) {
				if(mLastHour == 0) {
					Util.saveToSharedPreferences(mActivity, "time_hour", 12L);
					Util.saveToSharedPreferences(mActivity, "time_ampm", 0L);
				}
				else if(mLastHour == 12) {
					Util.saveToSharedPreferences(mActivity, "time_hour", 12L);
					Util.saveToSharedPreferences(mActivity, "time_ampm", 1L);
				}
				else if (mLastHour > 12) {
					int iTempHour = mLastHour % 12;
					Util.saveToSharedPreferences(mActivity, "time_hour", iTempHour);
					Util.saveToSharedPreferences(mActivity, "time_ampm", 1L);
				}
				else {
					Util.saveToSharedPreferences(mActivity, "time_hour", mLastHour);
					Util.saveToSharedPreferences(mActivity, "time_ampm", 0L);
				}
			}
			else {
				// In 12-hour mode only the hour is saved here; the half-day is saved by
				// updateAmPmDisplay.
				Util.saveToSharedPreferences(mActivity, "time_hour", mLastHour);
			}
		}
	}

	private void setMinute(int value, boolean announce) {
		// A minute of 60 wraps to 0, and the label is zero-padded, so 5 shows as 05.
		if (value == 60) {
			value = 0;
		}

		CharSequence text = String.format(Locale.getDefault(), "%02d", value);
		mActivity.title_min.setText(text);
		
		if (!announce) {
			mLastMin = value;
			Util.saveToSharedPreferences(mActivity, "time_min", mLastMin);
		}		
	}

	//Change the AM / PM Text
	private void updateAmPmDisplay(int amOrPm, boolean announce) {
		if (amOrPm == AM) {
			mActivity.title_ampm.setText("am");
		} else if (amOrPm == PM) {
			mActivity.title_ampm.setText("pm");
		} else {
			mActivity.title_ampm.setText("");
		}
		if (!announce) {
			mLastAmPm = amOrPm;
			Util.saveToSharedPreferences(mActivity, "time_ampm", mLastAmPm);
			// Re-evaluates the icon with the new half-day, because setHour checked it against the
			// previous one.
			setDayNightIcon(mLastHour);
		}
	}

	private void handleValueSelected(int selectedValue) {
	}
	
	TimePickerLayout.OnValueSelectedListener mListener_time_slider = new TimePickerLayout.OnValueSelectedListener() {
		// When autoAdvance is true, the value only changes the labels. When it is false, the value
		// is committed, and a committed hour also moves the picker to the minute view with a
		// delayed pulse. On the am/pm index, ENABLE_PICKER_INDEX returns to the hour view instead
		// of changing the half-day.
		public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
			if (pickerIndex == HOUR_INDEX) {
				setHour(newValue, autoAdvance);
				if (!autoAdvance) {
					setCurrentItemShowing(MINUTE_INDEX, true, true);
				}
			} else if (pickerIndex == MINUTE_INDEX) {
				setMinute(newValue, autoAdvance);
			} else if (pickerIndex == AMPM_INDEX) {
				if (newValue == ENABLE_PICKER_INDEX) {
					setCurrentItemShowing(HOUR_INDEX, true, false);
				} else {
					updateAmPmDisplay(newValue, autoAdvance);
				}
			}
		}
	};

    /**
     * Set the current time
     *
     * @param hourOfDay The current hour within the day.
     * @param minuteOfHour The current minute within the hour.
     */
    public void setTime(int hourOfDay, int minuteOfHour, int ampm) {
		// The hour arrives in 12-hour form together with ampm. In 24-hour mode it is first turned
		// into 0 to 23, so the label and preferences get that value: (12, AM) becomes 0 and (3,
		// PM) becomes 15.
		if(mActivity.is24hours) {
			if (ampm == AM) {
				if (hourOfDay == 12) {
					hourOfDay = 0;
				} else {
					hourOfDay = hourOfDay % 12;
				}

			} else {
				if (hourOfDay == 0) {
					hourOfDay = 12;
				} else if (hourOfDay < 12) {
					hourOfDay += 12;
				}
			}
		}
 		
        // Order matters: setHour checks the icon against the old half-day, and updateAmPmDisplay
        // then corrects it.
        setHour(hourOfDay, false);
        setMinute(minuteOfHour, false);
		updateAmPmDisplay(ampm, false);

        if (mTimePicker != null) {
			
        	// The picker always receives a 0 to 23 hour. The same conversion runs again: it leaves
        	// a value already converted in 24-hour mode unchanged, and in 12-hour mode it does the
        	// conversion here, so (12, AM) gives 0.
        	if (ampm == AM) {
	            if (hourOfDay == 12) {
	            	hourOfDay = 0;
	            } else {
	            	hourOfDay = hourOfDay % 12;
	            }
			
        	} else {
	            if (hourOfDay == 0) {
	            	hourOfDay = 12;
	            } else if (hourOfDay < 12) {
					hourOfDay += 12;
				}
        	}
        	
            mTimePicker.setTime(hourOfDay, minuteOfHour);
            mTimePicker.setAmOrPm(ampm);
        }
    }
	
    /**
     * Sets the time to now plus the given duration.
     */
    public void setTimeFromDuration(int hour, int minute) {
    	// Update the times
		try {
			Calendar time = Calendar.getInstance();
			time.add(Calendar.HOUR, hour);
			time.add(Calendar.MINUTE, minute);

			int nHour = time.get(Calendar.HOUR_OF_DAY);
			int nMinute = time.get(Calendar.MINUTE);

			// For durations under five minutes, the result is moved forward by the last minute
			// digit. Digits 1, 2, 6 and 7 round up to the next multiple of five (10:21 becomes
			// 10:25). Digits 0 and 5 jump a full five minutes (10:20 becomes 10:25). Digits 3, 4,
			// 8 and 9 stay as they are.
			if (hour == 0 && minute < 5) {
				int rest = nMinute % 10;
				switch (rest) {
					case 0:
					case 5:
						time.add(Calendar.MINUTE, 5);
						break;
					case 1:
					case 6:
						time.add(Calendar.MINUTE, 4);
						break;
					case 2:
					case 7:
						time.add(Calendar.MINUTE, 3);
						break;
				}
				// Read again after the adjustment, since it can roll over, e.g. from 23:55 to
				// 00:00.
				nHour = time.get(Calendar.HOUR_OF_DAY);
				nMinute = time.get(Calendar.MINUTE);
			}

			// Hours 0 to 11 count as AM; setTime gets the 0 to 23 hour, which setHour and the
			// picker handle in either mode.
			if (nHour < 12) {
				setTime(nHour, nMinute, AM);
			}
			else {
				setTime(nHour, nMinute, PM);
			}
			
		} catch (Exception e) {
			
		}
    }
}
