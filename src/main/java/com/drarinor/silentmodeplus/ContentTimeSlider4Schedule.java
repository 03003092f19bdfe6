/*
 * Shows a time picker in a dialog for choosing the start or end time of the schedule being built
 * in ScheduleActivity. create_time_slider builds a new dialog on each call, binds its labels and
 * TimePickerLayout, and records which TextView and which end of the schedule the result is for.
 * Picker callbacks update the dialog's hour, minute and am/pm labels through setHour, setMinute
 * and updateAmPmDisplay, keeping committed values only in fields. OK copies the picker's hours and
 * minutes into the activity's mCurrentNewSchedule and the target view, while cancel just closes
 * the dialog. setTime and setTimeFromDuration write into the labels that create_time_slider binds,
 * so they depend on it having run first.
 */
package com.drarinor.silentmodeplus;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarinor.silentmodeplus.UI.TimePickerLayout;

import java.util.Calendar;
import java.util.Locale;

public class ContentTimeSlider4Schedule {

	private ScheduleActivity mActivity;

	private TimePickerLayout mTimePicker;

	public static final int HOUR_INDEX = 0;
	public static final int MINUTE_INDEX = 1;
	public static final int AMPM_INDEX = 2;
	public static final int ENABLE_PICKER_INDEX = 3;
	public static final int AM = 0;
	public static final int PM = 1;
	
	private static final int PULSE_ANIMATOR_DELAY = 300;
	
	/**
	 * Last committed values; the hour holds the label value, 1 to 12 in 12-hour mode.
	 */
	private int mLastHour;
	private int mLastMin;
	private int mLastAmPm;
	
	/**
	 * Target of the OK button: the view to refresh, and whether the start (true) or end (false)
	 * time is being set.
	 */
	private TextView mTvDisplayTime;
	private boolean mIsStart;
	
	protected int getLastHour() {
		return mLastHour;
	}
	
	protected int getLastMin() {
		return mLastMin;
	}
	
	protected int getLastAmPm() {
		return mLastAmPm;
	}
	
	private ImageView schedule_time_daynight_icon;
	private TextView schedule_time_hour;
	private TextView schedule_time_min;
	private TextView schedule_time_ampm; //AM PM
 
	public int mColorRed;
	public int mColorDarkGrey;
	
	// Index of current selected value.
	private int mCurValueSelected;

	public ContentTimeSlider4Schedule(ScheduleActivity a) {
		mActivity = a;

		// Resolved once here; these colors mark the selected label red and the other dark grey.
		mColorRed = mActivity.getResources().getColor(R.color.theme_red);
		mColorDarkGrey = mActivity.getResources().getColor(R.color.theme_gray);
		
	}

	/**
	 * Each call creates a fresh dialog and replaces the label and picker fields, so later
	 * callbacks and setTime act on the latest dialog.
	 */
	protected void create_time_slider(TextView tvTime, boolean isStart) {
		mTvDisplayTime = tvTime;
		mIsStart = isStart;
		
		final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		final View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_schedule_settime, null);
		LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.schedule_ll_title);
		schedule_time_daynight_icon = (ImageView) dialogView.findViewById(R.id.schedule_time_daynight_icon);
		schedule_time_hour = (TextView) dialogView.findViewById(R.id.schedule_time_hour);
		schedule_time_min = (TextView) dialogView.findViewById(R.id.schedule_time_min);
		TextView schedule_time_colon = (TextView)dialogView.findViewById(R.id.schedule_time_colon);
		schedule_time_ampm = (TextView) dialogView.findViewById(R.id.schedule_time_ampm);
		TextView schedule_time_cancel = (TextView) dialogView.findViewById(R.id.schedule_time_cancel);
		TextView schedule_time_ok = (TextView) dialogView.findViewById(R.id.schedule_time_ok);
		
		schedule_time_hour.setClickable(true);
		schedule_time_min.setClickable(true);
		
		schedule_time_cancel.setTypeface(mActivity.tf);
		schedule_time_ok.setTypeface(mActivity.tf);
		schedule_time_hour.setTypeface(mActivity.tf);
		schedule_time_min.setTypeface(mActivity.tf);
		schedule_time_ampm.setTypeface(mActivity.tf);
		schedule_time_colon.setTypeface(mActivity.tf);
		
		// INVISIBLE hides the am/pm label in 24-hour mode but keeps its space in the title row.
		if (mActivity.is24hours) {
			schedule_time_ampm.setVisibility(View.INVISIBLE);
		} else {
			schedule_time_ampm.setVisibility(View.VISIBLE);
		}
		
        
        boolean isAnimationRan = false;

		mTimePicker = (TimePickerLayout) dialogView.findViewById(R.id.time_picker);
		mTimePicker.setOnValueSelectedListener(mListener_time_slider);
		// The picker starts on the hour view with PM as its initial half-day and follows the
		// activity's 24-hour flag.
		mTimePicker.initialize(mActivity, PM, HOUR_INDEX, mActivity.is24hours);

		if (!isAnimationRan) {
			// Opens on the hour view without a circle animation; the label pulse is still delayed.
			setCurrentItemShowing(HOUR_INDEX, false, true);
		}


		schedule_time_hour.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentItemShowing(HOUR_INDEX, true, false);
				mTimePicker.tryVibrate();
			}
		});

		schedule_time_min.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentItemShowing(MINUTE_INDEX, true, false);
				mTimePicker.tryVibrate();
			}
		});
		
		schedule_time_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
				
					// The picker's hours and minutes go as returned into the start or end pair
					// chosen by mIsStart, and the same values format the target TextView.
					int hour = mTimePicker.getHours();
					int minute = mTimePicker.getMinutes();
					if (mIsStart) {
						mActivity.mCurrentNewSchedule.start_hour = hour;
						mActivity.mCurrentNewSchedule.start_min = minute;
					}
					else {
						mActivity.mCurrentNewSchedule.end_hour = hour;
						mActivity.mCurrentNewSchedule.end_min = minute;
					}
					mActivity.setTimeTextView(mTvDisplayTime, hour, minute, mActivity.is24hours);
					
					// Dismiss comes last, so if any step above throws, the exception is swallowed
					// and the dialog stays open.
					dialog.dismiss();
				}
				catch (Exception e) {
					
				}
			}
		});
		
		schedule_time_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The title feature has to be requested before the content view is set, because Android
		// rejects feature requests once content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		dialog.show();
		
		// Redraws the picker after the dialog is shown.
		mTimePicker.invalidate();
	}

	protected int getCurValueSelected() {
		return mCurValueSelected;
	}

	// Shows the hour or minute picker and highlights the matching label.
	private void setCurrentItemShowing(int item, boolean animateCircle,
			boolean delayLabelAnimate) {
		// The picker switches views first; then the chosen label turns red, the other turns dark
		// grey, and the chosen one pulses, starting 300 ms late when delayLabelAnimate is set.
		mTimePicker.setCurrentItemShowing(item, animateCircle);

		TextView labelToAnimate;
		if (item == HOUR_INDEX) {
			labelToAnimate = schedule_time_hour;
		} else {
			labelToAnimate = schedule_time_min;
		}

		int hourColor = (item == HOUR_INDEX) ? mColorRed : mColorDarkGrey;
		int minuteColor = (item == MINUTE_INDEX) ? mColorRed : mColorDarkGrey;
		schedule_time_hour.setTextColor(hourColor);
		schedule_time_min.setTextColor(minuteColor);

		ObjectAnimator pulseAnimator = Util.getPulseAnimator2(labelToAnimate,
				0.85f, 1.1f);
		if (delayLabelAnimate) {
			pulseAnimator.setStartDelay(PULSE_ANIMATOR_DELAY);
		}
		pulseAnimator.start();
	}

	//Show Day or Night Icon in the active Slider Mode
	private void setDayNightIcon(int value) {
		// The icon appears only in 12-hour mode when the label reads 12: night if the last
		// committed half-day is AM, day if it is PM.
		if (mActivity.is24hours) {
			schedule_time_daynight_icon.setVisibility(View.INVISIBLE);
		} else if (value == 12) {
				if (mLastAmPm == AM) {
					schedule_time_daynight_icon.setVisibility(View.VISIBLE);
					schedule_time_daynight_icon.setImageResource(R.drawable.night);
				} else {
					schedule_time_daynight_icon.setVisibility(View.VISIBLE);
					schedule_time_daynight_icon.setImageResource(R.drawable.day);
				}
		} else {
			schedule_time_daynight_icon.setVisibility(View.INVISIBLE);
		}
	}

	private void setHour(int value, boolean announce) {
		String format;
		if (mActivity.is24hours) {
			format = "%d";
		} else {
			// In 12-hour mode the label shows the hour modulo 12 with 0 as 12, so 13 shows as 1.
			value = value % 12;
			format = "%d";
			if (value == 0) {
				value = 12;
			}
		}
		
		setDayNightIcon(value);

		CharSequence text = String.format(format, value);
		schedule_time_hour.setText(text);
		
		// Committed values are kept only in these fields; nothing is written to preferences here.
		if (!announce) {
			mLastHour = value;
		}
	}

	private void setMinute(int value, boolean announce) {
		// A minute of 60 wraps to 0, and the label is zero-padded, so 7 shows as 07.
		if (value == 60) {
			value = 0;
		}

		CharSequence text = String.format(Locale.getDefault(), "%02d", value);
		schedule_time_min.setText(text);
		
		if (!announce) {
			mLastMin = value;
		}		
	}

	//Change the AM / PM Text
	private void updateAmPmDisplay(int amOrPm, boolean announce) {
		if (amOrPm == AM) {
			schedule_time_ampm.setText("am");
		} else if (amOrPm == PM) {
			schedule_time_ampm.setText("pm");
		} else {
			schedule_time_ampm.setText("");
		}
		if (!announce) {
			mLastAmPm = amOrPm;
			// Re-checks the icon with the new half-day, since setHour tested it against the
			// previous one.
			setDayNightIcon(mLastHour);
		}
	}

	TimePickerLayout.OnValueSelectedListener mListener_time_slider = new TimePickerLayout.OnValueSelectedListener() {
		// With autoAdvance true, the value only updates the labels. With it false, the value is
		// committed, and a committed hour moves the picker on to the minute view. On the am/pm
		// index, ENABLE_PICKER_INDEX returns to the hour view instead of changing the half-day.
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
    public void setTime(int hourOfDay, int minuteOfHour) {
		// The hour is 0 to 23, and 0 to 11 mean AM. For example, 0:05 gives AM, label 12 and the
		// night icon in 12-hour mode, while 13:30 gives PM and label 1.
		int ampm = PM;
		if (hourOfDay < 12) {
			ampm = AM;
		}
 		
        // Order matters: updateAmPmDisplay runs last so the icon is checked against the new
        // half-day.
        setHour(hourOfDay, false);
        setMinute(minuteOfHour, false);
		updateAmPmDisplay(ampm, false);

        if (mTimePicker != null) {
            // The picker receives the 0 to 23 hour unchanged.
            mTimePicker.setTime(hourOfDay, minuteOfHour);
            mTimePicker.setAmOrPm(ampm);
        }
    }
	
    public void setTimeFromDuration(int hour, int minute) {
    	// Update the times
		try {
			Calendar time = Calendar.getInstance();
			time.add(Calendar.HOUR, hour);
			time.add(Calendar.MINUTE, minute);

			int nHour = time.get(Calendar.HOUR_OF_DAY);
			int nMinute = time.get(Calendar.MINUTE);

			// As in the slider mode, a duration under five minutes pushes the minute forward. Last
			// digits 1, 2, 6 and 7 reach the next multiple of five, 0 and 5 jump five minutes, and
			// 3, 4, 8 and 9 stay unchanged.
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
				// Read again because the adjustment can roll over, e.g. from 23:55 to 00:00.
				nHour = time.get(Calendar.HOUR_OF_DAY);
				nMinute = time.get(Calendar.MINUTE);
			}

			// The 0 to 23 hour goes straight through; setTime derives AM or PM from it.
			setTime(nHour, nMinute);
		} catch (Exception e) {
			
		}
    }
}
