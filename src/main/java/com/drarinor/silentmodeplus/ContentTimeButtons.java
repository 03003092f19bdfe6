/*
 * Drives a clock-face time picker made of twelve hour buttons, twelve five-minute buttons and an
 * am and a pm button, inflated from a view stub in the owning DialogActivity. create_time_buttons
 * inflates and wires the layout once. After that, both user clicks and the programmatic setTime
 * and setTimeFromDuration go through handleHourView, handleMinView and handleAmPmView. Those three
 * share mLastHour, mLastMin and mLastAmPm and the currently highlighted views. They also update
 * the activity's title texts and day/night icon, and they write all three values to shared
 * preferences after each tagged selection. setTime and setTimeFromDuration index the button
 * arrays, so they rely on create_time_buttons having run first.
 */
package com.drarinor.silentmodeplus;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class ContentTimeButtons {
	/**
	 * Owner whose title views, colours, flags, typeface and resources every handler reads and
	 * writes.
	 */
	private DialogActivity mActivity;
	/**
	 * Hour buttons are kept individually because handleAmPmView relabels them when switching
	 * between am and pm in 24-hour mode.
	 */
	private TextView btn_hour_0, btn_hour_1, btn_hour_2, btn_hour_3, btn_hour_4, btn_hour_5, btn_hour_6;
	private TextView btn_hour_7, btn_hour_8, btn_hour_9, btn_hour_10, btn_hour_11;
	/**
	 * Arrays are positional: mViewsHour[0] is the button tagged 12 and [1..11] are tagged 1..11;
	 * mViewsAmPm[0] is am and [1] is pm; mViewsMinAll[i] is minute 5*i.
	 */
	private TextView[] mViewsHour, mViewsAmPm, mViewsMinAll;
	/**
	 * Currently highlighted button of each group; it is reset to the empty circle before another
	 * one is filled.
	 */
	private View mCurSelectedHour, mCurSelectedMin, mCurSelectedAmPm;

	/**
	 * Last selection: mLastHour is a button tag 1..12, or 0 when handleHour sets midnight in
	 * 24-hour mode. mLastAmPm is 0 for am and 1 for pm, and mLastMin is a multiple of five. Each
	 * is 0 until something is selected.
	 */
	private int mLastHour, mLastAmPm, mLastMin;

	public ContentTimeButtons(DialogActivity activity) {
		mActivity = activity;
	}

	/**
	 * Maps an hour (0..23, or 1..12 plus ampm) to an hour button and an am/pm button. The hour is
	 * handled before am/pm, so the title is redrawn by handleAmPmView with the new am/pm, and that
	 * call also clears the double-tap flag set by the hour.
	 */
	private void handleHour(int hour, int ampm) {
		// Midnight uses the button at index 0, storing 0 in 24-hour mode and 12 otherwise, always
		// as am.
		if (hour == 0) {
			if (mActivity.is24hours) {
				handleHourView(mViewsHour[0], new Integer(0));
			} else {
				handleHourView(mViewsHour[0], new Integer(12));
			}
			handleAmPmView(mViewsAmPm[0], new Integer(0));

		} else if (hour == 12) {
			// Hour 12 with ampm 0 is treated as midnight like hour 0; with ampm 1 it is noon.
			if (ampm == 0) {
				if (mActivity.is24hours) {
					handleHourView(mViewsHour[0], new Integer(0));
				} else {
					handleHourView(mViewsHour[0], new Integer(12));
				}
				handleAmPmView(mViewsAmPm[0], new Integer(0));
			} else {
				handleHourView(mViewsHour[0], new Integer(12));
				handleAmPmView(mViewsAmPm[1], new Integer(1));
			}

		} else {
			// Hours 13..23 fold into the 12-hour buttons: 15 becomes button 3 with pm. Hours 1..11
			// keep the ampm passed in.
			if (hour > 12) {
				hour = hour - 12;
				ampm = 1;
			}
			handleHourView(mViewsHour[hour], new Integer(hour));
			handleAmPmView(mViewsAmPm[ampm], new Integer(ampm));
		}
	}

	/**
	 * Selects the buttons for a clock time. Minutes snap to the nearest five: each range [5k-2,
	 * 5k+3) maps to 5k, so 47 gives 45 and 48 gives 50. Any exception, such as uninitialised
	 * arrays, is swallowed.
	 */
	public void setTime(int hour, int min, int ampm) {
		try {
			handleHour(hour, ampm);

			// Snap the minute to the nearest five-minute button
			if (min >= 0 && min < 3) {
				handleMinView(mViewsMinAll[0], new Integer(0));
			} else if (min >= 3 && min < 8) {
				handleMinView(mViewsMinAll[1], new Integer(5));
			} else if (min >= 8 && min < 13) {
				handleMinView(mViewsMinAll[2], new Integer(10));
			} else if (min >= 13 && min < 18) {
				handleMinView(mViewsMinAll[3], new Integer(15));
			} else if (min >= 18 && min < 23) {
				handleMinView(mViewsMinAll[4], new Integer(20));
			} else if (min >= 23 && min < 28) {
				handleMinView(mViewsMinAll[5], new Integer(25));
			} else if (min >= 28 && min < 33) {
				handleMinView(mViewsMinAll[6], new Integer(30));
			} else if (min >= 33 && min < 38) {
				handleMinView(mViewsMinAll[7], new Integer(35));
			} else if (min >= 38 && min < 43) {
				handleMinView(mViewsMinAll[8], new Integer(40));
			} else if (min >= 43 && min < 48) {
				handleMinView(mViewsMinAll[9], new Integer(45));
			} else if (min >= 48 && min < 53) {
				handleMinView(mViewsMinAll[10], new Integer(50));
			} else if (min >= 53 && min < 58) {
				handleMinView(mViewsMinAll[11], new Integer(55));
			} else if (min >= 58) {
				// Round up to the full next hour
				int nextHour = hour + 1;
				// Reaching 12 flips am/pm, so 11:58 am becomes 12:00 pm and 11:58 pm becomes
				// midnight. 13 folds to 1 with am/pm unchanged (12:59 pm gives 1:00 pm), and 24
				// from a 24-hour input wraps to 0.
				if (nextHour == 12) {
					if (ampm == 0) {
						ampm = 1;
					} else {
						ampm = 0;
					}
				} else if (nextHour == 13) {
					nextHour = 1;
				} else if (nextHour == 24) {
					nextHour = 0;
				}
				// The hour set earlier is replaced here; handleHourView moves the highlight to the
				// new button.
				handleHour(nextHour, ampm);
				handleMinView(mViewsMinAll[0], new Integer(0));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Turns a duration from now into an end clock time and shows it. Calendar.add rolls over into
	 * the next hour or day, and HOUR_OF_DAY then yields 0..23.
	 */
	public void setTimeFromDuration(int hour, int min) {
		try {
			Calendar time = Calendar.getInstance();
			time.add(Calendar.HOUR, hour);
			time.add(Calendar.MINUTE, min);

			int calHour = time.get(Calendar.HOUR_OF_DAY);
			int calMinute = time.get(Calendar.MINUTE);

			// For durations under five minutes, this moves the time so the selected button is the
			// next five-minute mark strictly after it. Digits 0/5 add 5, 1/6 add 4 and 2/7 add 3.
			// Digits 3, 4, 8 and 9 already round up in setTime. Example: 10:21 plus 4 gives 10:25,
			// which otherwise would have snapped back to 10:20.
			if (hour == 0 && min < 5) {
				int digit = calMinute % 10;
				if (digit == 0 || digit == 5) {
					time.add(Calendar.MINUTE, 5);
				} else if (digit == 1 || digit == 6) {
					time.add(Calendar.MINUTE, 4);
				} else if (digit == 2 || digit == 7) {
					time.add(Calendar.MINUTE, 3);
				}
				// Read again because the extra minutes may have crossed into the next hour or day.
				calHour = time.get(Calendar.HOUR_OF_DAY);
				calMinute = time.get(Calendar.MINUTE);
			}

			// Hours 0..11 are am and 12..23 are pm; setTime then folds the pm hours onto the
			// 12-hour buttons.
			if (calHour < 12) {
				setTime(calHour, calMinute, 0);
			} else {
				setTime(calHour, calMinute, 1);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Switches the dialog to button mode by clearing the slider and duration flags and making the
	 * titles unclickable, then saves that mode before showing the buttons.
	 */
	protected void create_time_buttons() {
		mActivity.mIsModeSlider = false;
		mActivity.mIsModeDuration = false;

		mActivity.title_hour.setClickable(false);
		mActivity.title_min.setClickable(false);

		mActivity.saveCurrentMode();

		// Captured before the stub is inflated below, so the binding block runs only on the first
		// call even though the flag is set in between.
		final boolean isInflated = mActivity.is_stub_content_time_buttons_inflated;
		mActivity.stub_content_time_buttons.setLayoutResource(R.layout.content_time_buttons);

		if (!mActivity.is_stub_content_time_buttons_inflated) {
			mActivity.content_time_buttons = mActivity.stub_content_time_buttons.inflate();
			// Returning before the flag is set leaves the stub uninflated, so a later call tries
			// again.
			if (mActivity.content_time_buttons == null) {
				return;
			}
			mActivity.is_stub_content_time_buttons_inflated = true;
		}

		// The flip animation runs on every call, including when the already inflated content is
		// reused.
		mActivity.startflipAnimation(mActivity.content_time_buttons);

		// Lookups, tags, listeners and typefaces are applied once; the views and these fields
		// persist for later calls.
		if (!isInflated) {
			TextView title_hour = (TextView) mActivity.mContentView.findViewById(R.id.title_hour1);
			TextView title_min = (TextView) mActivity.mContentView.findViewById(R.id.title_min1);

			TextView btn_am = (TextView) mActivity.mContentView.findViewById(R.id.btn_am);
			TextView btn_pm = (TextView) mActivity.mContentView.findViewById(R.id.btn_pm);
			mViewsAmPm = new TextView[] { btn_am, btn_pm };

			btn_hour_0 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_0);
			btn_hour_1 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_1);
			btn_hour_2 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_2);
			btn_hour_3 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_3);
			btn_hour_4 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_4);
			btn_hour_5 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_5);
			btn_hour_6 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_6);
			btn_hour_7 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_7);
			btn_hour_8 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_8);
			btn_hour_9 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_9);
			btn_hour_10 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_10);
			btn_hour_11 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_hour_11);
			mViewsHour = new TextView[] { btn_hour_0, btn_hour_1, btn_hour_2, btn_hour_3, btn_hour_4, btn_hour_5, btn_hour_6, btn_hour_7,
					btn_hour_8, btn_hour_9, btn_hour_10, btn_hour_11 };

			TextView btn_min_00 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_00);
			TextView btn_min_05 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_05);
			TextView btn_min_10 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_10);
			TextView btn_min_15 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_15);
			TextView btn_min_20 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_20);
			TextView btn_min_25 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_25);
			TextView btn_min_30 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_30);
			TextView btn_min_35 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_35);
			TextView btn_min_40 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_40);
			TextView btn_min_45 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_45);
			TextView btn_min_50 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_50);
			TextView btn_min_55 = (TextView) mActivity.mContentView.findViewById(R.id.btn_time_min_55);
			mViewsMinAll = new TextView[] { btn_min_00, btn_min_05, btn_min_10, btn_min_15, btn_min_20, btn_min_25, btn_min_30, btn_min_35,
					btn_min_40, btn_min_45, btn_min_50, btn_min_55 };

			// Tags carry the values the handlers read: am is 0 and pm is 1.
			btn_am.setTag(new Integer(0));
			btn_pm.setTag(new Integer(1));

			btn_am.setOnClickListener(mOnAmPmButtonListener);
			btn_pm.setOnClickListener(mOnAmPmButtonListener);

			// The first hour button is tagged 12, so clicks store 12 in mLastHour. Its 24-hour
			// labels "0" and "12" are produced by the display code, not by the tag.
			btn_hour_0.setTag(new Integer(12));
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

			// Minute tags equal their values, matching index times five in mViewsMinAll.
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

			// The activity's typeface is applied to the titles and all buttons.
			title_hour.setTypeface(mActivity.tf);
			btn_am.setTypeface(mActivity.tf);
			btn_pm.setTypeface(mActivity.tf);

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

	/**
	 * Vibrates, marks the hour title red and the minute title dark grey to show which part is
	 * being edited, then applies the selection.
	 */
	private View.OnClickListener mOnHourButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.tryVibrate();

			Object tag = v.getTag();
			if (tag != null) {
				mActivity.title_hour.setTextColor(mActivity.mColorRed);
				mActivity.title_min.setTextColor(mActivity.mColorDarkGrey);
			}

			handleHourView(v, tag);
		}
	};

	/**
	 * Mirror of the hour listener: the minute title turns red and the hour title dark grey.
	 */
	private View.OnClickListener mOnMinButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.tryVibrate();

			Object tag = v.getTag();
			if (tag != null) {
				mActivity.title_min.setTextColor(mActivity.mColorRed);
				mActivity.title_hour.setTextColor(mActivity.mColorDarkGrey);
			}

			handleMinView(v, tag);
		}
	};

	/**
	 * Returns a 12-hour value that callers must combine with getLastAmPm.
	 */
	protected int getLastHour() {
		return mLastHour;
	}

	protected int getLastMin() {
		return mLastMin;
	}

	protected int getLastAmPm() {
		return mLastAmPm;
	}

	/**
	 * True only when the most recent handled event was an hour selection. The minute and am/pm
	 * handlers clear it, so an hour, a minute and the same hour again does not toggle am/pm.
	 */
	private boolean mIsHourViewLastHandled = false;

	/**
	 * Moves the highlight to v, pulses it, and for a tagged view records the hour, redraws the
	 * title and day/night icon, persists the values and handles the double-tap toggle.
	 */
	private void handleHourView(View v, Object tag) {
		if (mCurSelectedHour != null) {
			mCurSelectedHour.setBackgroundResource(R.drawable.outer_circle_empty);
		}

		// mutate() gives this drawable its own state, so the colour filter does not tint other
		// users of the same resource.
		Drawable d = mActivity.getResources().getDrawable(R.drawable.outer_circle_fill);
		// The mask keeps the RGB of the theme green and ANDs its alpha with 0x99; an opaque colour
		// becomes alpha 153 of 255, about 60 percent.
		int colorTheme = mActivity.mColorGreen & 0x99ffffff;
		d.mutate().setColorFilter(colorTheme, PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);

		ObjectAnimator pulseAnimator = Util.getPulseAnimator(v, 0.8f);
		pulseAnimator.start();

		mCurSelectedHour = v;
		// A view without a tag only changes the highlight; the stored values stay as they are.
		if (tag != null) {
			Integer value = (Integer) tag;
			int previousHour = mLastHour;
			mLastHour = value;

			// Pressing the same hour twice in a row toggles am/pm
			boolean isSecondTap = (previousHour == mLastHour) && mIsHourViewLastHandled;

			// 24-hour display: an am 12 shows "0", a pm hour h shows h+12 (3 pm gives "15"), and a
			// pm 12 stays "12".
			if (mActivity.is24hours) {
				if (mLastAmPm == 0) {
					if (mLastHour == 12) {
						mActivity.title_hour.setText("0");
					} else {
						mActivity.title_hour.setText("" + mLastHour);
					}
				} else {
					if (mLastHour == 12) {
						mActivity.title_hour.setText("12");
					} else {
						mActivity.title_hour.setText("" + (mLastHour + 12));
					}
				}
				mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);
			} else {
				// In 12-hour mode the icon appears only for 12, telling midnight (am, night) from
				// noon (pm, day).
				mActivity.title_hour.setText("" + mLastHour);

				if (mLastHour == 12) {
					mActivity.title_daynight_icon.setVisibility(View.VISIBLE);
					if (mLastAmPm == 0) {
						mActivity.title_daynight_icon.setImageResource(R.drawable.night);
					} else {
						mActivity.title_daynight_icon.setImageResource(R.drawable.day);
					}
				} else {
					mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);
				}
			}

			// All three values are saved together on every selection, so the stored hour, minute
			// and am/pm always match.
			Util.saveToSharedPreferences(mActivity, "time_hour", mLastHour);
			Util.saveToSharedPreferences(mActivity, "time_min", mLastMin);
			Util.saveToSharedPreferences(mActivity, "time_ampm", mLastAmPm);

			// The toggle goes through handleAmPmView, which clears the flag, but the flag is set
			// again right after. Each further tap on the same hour therefore keeps toggling.
			if (isSecondTap) {
				if (mLastAmPm == 0) {
					handleAmPmView(mViewsAmPm[1], new Integer(1));
				} else {
					handleAmPmView(mViewsAmPm[0], new Integer(0));
				}
			}
			mIsHourViewLastHandled = true;
		}
	}

	/**
	 * Same highlight pattern as the hour handler; it stores the tagged minute and shows it via
	 * Util.toTwoDigitString.
	 */
	private void handleMinView(View v, Object tag) {
		// Cleared so that a minute choice between two taps on the same hour stops the am/pm
		// toggle.
		mIsHourViewLastHandled = false;

		if (mCurSelectedMin != null) {
			mCurSelectedMin.setBackgroundResource(R.drawable.outer_circle_empty);
		}

		Drawable d = mActivity.getResources().getDrawable(R.drawable.outer_circle_fill);
		int colorTheme = mActivity.mColorGreen & 0x99ffffff;
		d.mutate().setColorFilter(colorTheme, PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);

		ObjectAnimator pulseAnimator = Util.getPulseAnimator(v, 0.8f);
		pulseAnimator.start();

		mCurSelectedMin = v;
		if (tag != null) {
			Integer value = (Integer) tag;
			mActivity.title_min.setText(Util.toTwoDigitString(value.toString()));
			mLastMin = value;

			Util.saveToSharedPreferences(mActivity, "time_hour", mLastHour);
			Util.saveToSharedPreferences(mActivity, "time_min", mLastMin);
			Util.saveToSharedPreferences(mActivity, "time_ampm", mLastAmPm);
		}
	}

	/**
	 * Colours the hour title like the hour listener, because am/pm changes the shown hour.
	 */
	private View.OnClickListener mOnAmPmButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mActivity.tryVibrate();

			Object tag = v.getTag();
			if (tag != null) {
				mActivity.title_hour.setTextColor(mActivity.mColorRed);
				mActivity.title_min.setTextColor(mActivity.mColorDarkGrey);
			}

			handleAmPmView(v, tag);
		}
	};

	/**
	 * Records am/pm and, in 24-hour mode, relabels the hour buttons and recomputes the hour title.
	 * Tags are left unchanged, so mLastHour stays a 12-hour value either way.
	 */
	private void handleAmPmView(View v, Object tag) {
		mIsHourViewLastHandled = false;

		if (mCurSelectedAmPm != null) {
			mCurSelectedAmPm.setBackgroundResource(R.drawable.outer_circle_empty);
		}

		Drawable d = mActivity.getResources().getDrawable(R.drawable.outer_circle_fill);
		int colorTheme = mActivity.mColorGreen & 0x99ffffff;
		d.mutate().setColorFilter(colorTheme, PorterDuff.Mode.MULTIPLY);
		v.setBackgroundDrawable(d);

		ObjectAnimator pulseAnimator = Util.getPulseAnimator(v, 0.8f);
		pulseAnimator.start();

		mCurSelectedAmPm = v;
		if (tag != null) {
			Integer value = (Integer) tag;
			mLastAmPm = value;

			// Am in 24-hour mode labels the buttons 0..11, with the tag-12 button shown as "0".
			if (value == 0) {
				mActivity.title_ampm.setText("am");

				if (mActivity.is24hours) {
					btn_hour_1.setText("1");
					btn_hour_2.setText("2");
					btn_hour_3.setText("3");
					btn_hour_4.setText("4");
					btn_hour_5.setText("5");
					btn_hour_6.setText("6");
					btn_hour_7.setText("7");
					btn_hour_8.setText("8");
					btn_hour_9.setText("9");
					btn_hour_10.setText("10");
					btn_hour_11.setText("11");
					btn_hour_0.setText("0");
					mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);

					if (mLastHour == 12) {
						mActivity.title_hour.setText("0");
					} else {
						mActivity.title_hour.setText("" + mLastHour);
					}

				} else {
					// In 12-hour mode only the icon changes, shown for 12 and hidden for other
					// hours.
					if (mLastHour == 12) {
						mActivity.title_daynight_icon.setVisibility(View.VISIBLE);
						if (mLastAmPm == 0) {
							mActivity.title_daynight_icon.setImageResource(R.drawable.night);
						} else {
							mActivity.title_daynight_icon.setImageResource(R.drawable.day);
						}
					} else {
						mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);
					}
				}

			} else {
				mActivity.title_ampm.setText("pm");

				// Pm in 24-hour mode labels the buttons 12..23; index 0 keeps "12" for noon.
				if (mActivity.is24hours) {
					btn_hour_1.setText("13");
					btn_hour_2.setText("14");
					btn_hour_3.setText("15");
					btn_hour_4.setText("16");
					btn_hour_5.setText("17");
					btn_hour_6.setText("18");
					btn_hour_7.setText("19");
					btn_hour_8.setText("20");
					btn_hour_9.setText("21");
					btn_hour_10.setText("22");
					btn_hour_11.setText("23");
					btn_hour_0.setText("12");
					mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);

					if (mLastHour == 12) {
						mActivity.title_hour.setText("12");
					} else {
						mActivity.title_hour.setText("" + (mLastHour + 12));
					}

				} else {
					if (mLastHour == 12) {
						mActivity.title_daynight_icon.setVisibility(View.VISIBLE);
						if (mLastAmPm == 0) {
							mActivity.title_daynight_icon.setImageResource(R.drawable.night);
						} else {
							mActivity.title_daynight_icon.setImageResource(R.drawable.day);
						}
					} else {
						mActivity.title_daynight_icon.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Persisted even when only am/pm changed, keeping the stored triple consistent.
			Util.saveToSharedPreferences(mActivity, "time_hour", mLastHour);
			Util.saveToSharedPreferences(mActivity, "time_min", mLastMin);
			Util.saveToSharedPreferences(mActivity, "time_ampm", mLastAmPm);
		}
	}
}
