/*
 * Lets the user list, add, edit, delete and switch on or off timed schedules that put the ringer
 * into silent or vibrate mode. Schedules are loaded through Util into mSchedules, drawn by
 * ScheduleAdapter, and after every change saved back with Util.saveSchedules and re-armed with
 * Util.startNextSchedule. While the activity is started, onStart reloads each schedule's enabled
 * and started fields from storage and registers a ScheduleReceiver listener that pushes the same
 * two fields; onStop unregisters it. The add/edit dialog, weekday grid, time slider and volume
 * dialog all write into the shared mCurrentNewSchedule, which reaches the list only when OK is
 * pressed. A master switch in the action bar, stored under "switch_schedule", greys out and
 * disables every row while off.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

public class ScheduleActivity extends Activity {
	private ListView mListView;
	/**
	 * The same list object is handed to ScheduleAdapter's ArrayAdapter constructor, so code
	 * changes it in place and then calls notifyDataSetChanged instead of passing a new list.
	 */
	private List<Schedule> mSchedules;
	private ScheduleAdapter mAdapter;
	/**
	 * Working schedule for the open add/edit dialog and its sub-dialogs; set to null again by that
	 * dialog's Cancel and OK.
	 */
	public Schedule mCurrentNewSchedule;
	private List<String> mBlacklist;
	/**
	 * Mirrors the action bar master switch; getView reads it to decide whether rows are usable.
	 */
	private boolean mIsScheduleEnabled;
	private ContentTimeSlider4Schedule mContentTimeSlider;
	private PagerAdapter mPagerAdapter;
	private int numColumn, numRow;
	private int mNumPages;
	public boolean is24hours = false;
	public Typeface tf;
	private ScheduleReceiver.OnScheduleListener mOnScheduleListener;
	/**
	 * Static and true at start; onCreate clears it when the package name lacks "free". While true,
	 * the master switch cannot be turned on.
	 */
	private static boolean isTrial = true;
	/**
	 * Snapshot of the two volume fields taken before the volume dialog opens, because that dialog
	 * writes its changes into mCurrentNewSchedule as they happen and its Cancel must undo them.
	 */
	private int mOriginalVolumeRadio, mOriginalVolumeSeekbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		try {
			// A package name without "free" counts as the full version; if the lookup throws,
			// isTrial keeps its value.
			if (!getApplicationContext().getPackageName().contains("free")) {
				isTrial = false;
			}
		} catch (Exception e) {}
		setContentView(R.layout.schedule);
		tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		mListView = (ListView) findViewById(R.id.list_schedule);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});
		// Copies only the started number and enabled flag, matched by index, so it relies on
		// lSchedules being in the same order and at least as long as mSchedules. An exception such
		// as an out-of-range index is caught, leaving the remaining entries unchanged and the list
		// not redrawn.
		mOnScheduleListener = new ScheduleReceiver.OnScheduleListener() {
			@Override
			public void update(List<Schedule> lSchedules) {
				try {
					for (int i=0; i<mSchedules.size(); i++) {
						mSchedules.get(i).schedule_started_number = lSchedules.get(i).schedule_started_number;
						mSchedules.get(i).isEnabled = lSchedules.get(i).isEnabled;
					}
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				} catch (Exception e) { }
			}
		};
		mContentTimeSlider = new ContentTimeSlider4Schedule(this);
		// Must be loaded before the adapter is built, since the adapter's constructor hands this
		// list to ArrayAdapter.
		mSchedules = Util.loadSchedules(this);
		mAdapter = new ScheduleAdapter();
		mAdapter.notifyDataSetChanged();
		mListView.setAdapter(mAdapter);
		
		// Stored value 0 follows the system clock setting, 1 forces 12-hour, and any other value
		// forces 24-hour.
		long l_use_24 = Util.loadFromSharedPreferences(this, "ch_use_24", 0);
		if (l_use_24 == 0) {
			try {
				// The system setting is normally "12", "24" or null; anything but "24" leaves
				// is24hours at false.
				String sTimeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
				if ("24".equals(sTimeFormat)) {
					is24hours = true;
				}
			} catch (Exception e) {}
		} else if (l_use_24 == 1) {
			this.is24hours = false;
		} else {
			this.is24hours = true;
		}
		Intent intent = getIntent();
		// The result is set to RESULT_OK with the starting intent up front, so the caller sees OK
		// however the activity is closed.
		setResult(RESULT_OK, intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu_schedule, menu);
			// The switch's initial state comes from "switch_schedule" == 1. Its listener is
			// attached only afterwards, so this setChecked does not save anything or touch the
			// alarms.
			final Switch swtOnOff = (Switch) menu.findItem(R.id.action_onoff).getActionView();
			if (Util.loadFromSharedPreferences(this, "switch_schedule", 0) == 1) {
				swtOnOff.setChecked(true);
				mIsScheduleEnabled = true;
			} else {
				swtOnOff.setChecked(false);
				mIsScheduleEnabled = false;
			}
			// Rows are greyed according to mIsScheduleEnabled, which is only known here, so the
			// list is redrawn once the flag is set.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			swtOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					// In the trial the switch is pushed back off and the buy dialog shown; nothing
					// is saved and no schedule is armed.
					if (isTrial) {
						swtOnOff.setChecked(false);
						Util.showBuyDialog(ScheduleActivity.this, tf);
					} else {
						mIsScheduleEnabled = isChecked;
						// On saves 1 and arms the next schedule; off saves 0 and cancels the
						// pending one, then rows are redrawn to match.
						if (isChecked) {
							Util.saveToSharedPreferences(ScheduleActivity.this, "switch_schedule", 1);
							Util.startNextSchedule(ScheduleActivity.this);
						} else {
							Util.saveToSharedPreferences(ScheduleActivity.this, "switch_schedule", 0);
							Util.cancelNextSchedule(ScheduleActivity.this, false);
						}
						if (mAdapter != null){
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		} catch (Exception e) { }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_new:
				// Opens the dialog in add mode; the position argument is only read in edit mode.
				showNewScheduleDialog(false, 0);
				break;
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Storage is read before the listener is registered, so the list already matches the saved
		// state when receiver updates start arriving.
		updateScheduleProperties();
		ScheduleReceiver.registerOnEventListener(mOnScheduleListener);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so receiver updates only reach the list while
		// the activity is visible.
		ScheduleReceiver.unregisterOnEventListener();
	}	
	
	/**
	 * Supplies the seven weekday toggle buttons of the add/edit dialog. Position i shows short
	 * weekday name i of getWeekdayNameString and reads and writes
	 * mCurrentNewSchedule.repeat_days[i].
	 */
	public class WeekdayAdapter extends BaseAdapter {
		private String[] week;
		private boolean mIsEdit;
		
		public WeekdayAdapter(boolean isEdit) {
			mIsEdit = isEdit;
			week = getWeekdayNameString(true);
		}

		@Override
		public int getCount() {
			return week == null ? 0 : week.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ToggleButton newView;

			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = (ToggleButton) layoutInflater.inflate(R.layout.view_togglebutton, parent, false);
				newView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
			} else {
				newView = (ToggleButton) convertView;
			}
			// The position is stored as the view id so the listener below knows which day to
			// write; a recycled button gets the id of its new position.
			newView.setId(position);
			newView.setTextOn(week[position]);
			newView.setTextOff(week[position]);
			newView.setText(week[position]);
			
			// Edit mode shows the stored days; add mode shows every day checked, matching the
			// all-true repeat_days that showNewScheduleDialog sets for a new schedule.
			if (mIsEdit) {
				newView.setChecked(mCurrentNewSchedule.repeat_days[position]);
			} else {
				newView.setChecked(true);
			}
			// Attached after setChecked, so a freshly inflated button does not write its initial
			// state back.
			newView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int id = buttonView.getId();
					mCurrentNewSchedule.repeat_days[id] = isChecked;
				}
			});
			return newView;
		}
	}

	/**
	 * Builds and shows the add or edit dialog around mCurrentNewSchedule. In edit mode position
	 * indexes mSchedules both for loading and for the final replacement.
	 */
	public void showNewScheduleDialog(boolean isEdit, int position) {
		if (isEdit) {
			// Edit mode works on a copy of the stored schedule, so Cancel leaves the list's own
			// object as it was; OK puts the copy in its place.
			mCurrentNewSchedule = Util.loadSchedules(this).get(position);
		} else {
			mCurrentNewSchedule = new Schedule();
			// A new schedule starts with every day selected, so the grid's all-checked add-mode
			// display matches the data.
			for (int i=0; i<mCurrentNewSchedule.repeat_days.length; i++) {
				mCurrentNewSchedule.repeat_days[i] = true;
			}
		}
		final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		
		View contentView = getLayoutInflater().inflate(R.layout.dialog_schedule_new, null);
		final GridView gridview = (GridView) contentView.findViewById(R.id.grid_view);

		gridview.setAdapter(new WeekdayAdapter(isEdit));
		final CheckBox ch_repeat = (CheckBox) contentView.findViewById(R.id.ch_repeat);
		// isRepeat changes only through this listener, or through the edit-mode setChecked below
		// firing it; unchecking also hides the weekday grid.
		ch_repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurrentNewSchedule.isRepeat = isChecked;
				if (isChecked) {
					gridview.setVisibility(View.VISIBLE);
				} else {
					gridview.setVisibility(View.GONE);
				}
			}
		});
		
		final TextView btn_volume_setting = (TextView) contentView.findViewById(R.id.btn_volume_setting);
		final RadioButton radioSilence = (RadioButton) contentView.findViewById(R.id.radioSilence);
		final RadioButton radioVibration = (RadioButton) contentView.findViewById(R.id.radioVibration);
		// isSilence follows this one button: unchecking it, as happens when the vibration button
		// takes the check, stores false, which the row icon shows as vibrate.
		radioSilence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCurrentNewSchedule.isSilence = isChecked;

			}
		});
		
		final TextView tv_time_start = (TextView) contentView.findViewById(R.id.tv_time_start);
		final TextView tv_time_end = (TextView) contentView.findViewById(R.id.tv_time_end);
		// Both labels open the same time slider with the schedule's current values, the label to
		// update and a flag telling start from end.
		tv_time_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectTimeDialog(mCurrentNewSchedule.start_hour, mCurrentNewSchedule.start_min, tv_time_start, true);
			}
		});
		tv_time_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectTimeDialog(mCurrentNewSchedule.end_hour, mCurrentNewSchedule.end_min, tv_time_end, false);
			}
		});
		// The snapshot is taken on every open, so Cancel in the volume dialog returns to the
		// values as they stood when that dialog was opened.
		btn_volume_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOriginalVolumeRadio = mCurrentNewSchedule.volumeRadio;
				mOriginalVolumeSeekbar = mCurrentNewSchedule.volumeManualSeekbar;
				createVolumeSettingDialog();
			}
		});
		// Labels start with the schedule's times, 00:00 and 07:00 for a new schedule per the
		// Schedule defaults.
		setTimeTextView(tv_time_start, mCurrentNewSchedule.start_hour, mCurrentNewSchedule.start_min, is24hours);
		setTimeTextView(tv_time_end, mCurrentNewSchedule.end_hour, mCurrentNewSchedule.end_min, is24hours);
		final TextView schedule_cancel = (TextView) contentView.findViewById(R.id.schedule_cancel);
		final TextView schedule_ok = (TextView) contentView.findViewById(R.id.schedule_ok);
		
		btn_volume_setting.setTypeface(tf);
		schedule_cancel.setTypeface(tf);
		schedule_ok.setTypeface(tf);
		tv_time_end.setTypeface(tf);
		tv_time_start.setTypeface(tf);
		ch_repeat.setTypeface(tf);

		schedule_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping the working schedule discards every change made in the dialog; nothing
				// is saved.
				mCurrentNewSchedule = null;
				dialog.dismiss();
			}
		});

		schedule_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving from this dialog always enables the schedule. A new schedule is appended;
				// an edited copy replaces its original.
				mCurrentNewSchedule.isEnabled = true;
				if (!isEdit)
					mSchedules.add(mCurrentNewSchedule);
				else
					mSchedules.set(position, mCurrentNewSchedule);
				mCurrentNewSchedule = null;
				// Saved before redrawing and re-arming, so the next-schedule computation sees the
				// updated stored list.
				Util.saveSchedules(ScheduleActivity.this, mSchedules);
				mAdapter.notifyDataSetChanged();
				dialog.dismiss();
				Util.startNextSchedule(ScheduleActivity.this);
			}
		});

		// Run after the listeners are attached, so these setChecked calls fire them: a repeating
		// schedule sets isRepeat and shows the grid, and the radio choice writes isSilence back.
		if (isEdit) {
			ch_repeat.setChecked(mCurrentNewSchedule.isRepeat);
			if (mCurrentNewSchedule.isSilence) {
				radioSilence.setChecked(true);
			} else {
				radioVibration.setChecked(true);
			}
		}
		// The no-title feature has to be requested before setContentView; Android rejects it
		// afterwards.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(contentView);
		dialog.show();
	}
	
	/**
	 * Edits the restore-volume choice of mCurrentNewSchedule: volumeRadio 0, 1 or 2 for the three
	 * radio buttons, and volumeManualSeekbar for the seek bar used with choice 2. Every change is
	 * written immediately; Cancel restores the snapshot taken when the dialog was opened.
	 */
	private void createVolumeSettingDialog() {
		final Dialog dialog = new Dialog(ScheduleActivity.this,	android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		View contentView = getLayoutInflater().inflate(R.layout.dialog_schedule_volume, null);
		final TextView schedule_cancel = (TextView) contentView.findViewById(R.id.schedule_cancel);
		final TextView schedule_ok = (TextView) contentView.findViewById(R.id.schedule_ok);
		
		final TextView tv_when_schedule_finish = (TextView) contentView.findViewById(R.id.tv_when_schedule_finish);
		final TextView tvValueVolumeManual = (TextView) contentView.findViewById(R.id.tvValueVolumeManual);
		final RadioButton radioLastSetting = (RadioButton) contentView.findViewById(R.id.radioLastSetting);
		final RadioButton radioBeforeSchedule = (RadioButton) contentView.findViewById(R.id.radioBeforeSchedule);
		final RadioButton radioManual = (RadioButton) contentView.findViewById(R.id.radioManual);
		final SeekBar seekBarVolumeManual = (SeekBar) contentView.findViewById(R.id.seekBarVolumeManual);
		seekBarVolumeManual.setProgress(mCurrentNewSchedule.volumeManualSeekbar);
		// Seek bar progress p is shown as (p+1)*10 percent: the default 9 shows 100%, 0 shows 10%.
		int iProgress = (mCurrentNewSchedule.volumeManualSeekbar+1)*10;
		tvValueVolumeManual.setText(iProgress + "%");
		// Any value other than 0 or 1 selects the manual choice and enables the seek bar.
		if (mCurrentNewSchedule.volumeRadio == 0) {
			radioLastSetting.setChecked(true);
			tvValueVolumeManual.setTextColor(getResources().getColor(R.color.theme_lightGray4));
			seekBarVolumeManual.setEnabled(false);
		} else if (mCurrentNewSchedule.volumeRadio == 1) {
			radioBeforeSchedule.setChecked(true);
			tvValueVolumeManual.setTextColor(getResources().getColor(R.color.theme_lightGray4));
			seekBarVolumeManual.setEnabled(false);
		} else {
			radioManual.setChecked(true);
			tvValueVolumeManual.setTextColor(getResources().getColor(R.color.theme_main_darkblue));
			seekBarVolumeManual.setEnabled(true);
		}
		seekBarVolumeManual.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same mapping as above; the raw progress is stored, not the percentage.
				int value = (progress+1)*10;
				tvValueVolumeManual.setText(value + "%");
				mCurrentNewSchedule.volumeManualSeekbar = progress;
			}
		});
		schedule_cancel.setTypeface(tf);
		schedule_ok.setTypeface(tf);
		tv_when_schedule_finish.setTypeface(tf);
		tvValueVolumeManual.setTypeface(tf);
		radioLastSetting.setTypeface(tf);
		radioBeforeSchedule.setTypeface(tf);
		radioManual.setTypeface(tf);
		
		radioLastSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tvValueVolumeManual.setTextColor(getResources().getColor(R.color.theme_lightGray4));
					seekBarVolumeManual.setEnabled(false);
					mCurrentNewSchedule.volumeRadio = 0;
				}
			}
		});
		radioBeforeSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tvValueVolumeManual.setTextColor(getResources().getColor(R.color.theme_lightGray4));
					seekBarVolumeManual.setEnabled(false);
					mCurrentNewSchedule.volumeRadio = 1;
				}
			}
		});
		radioManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tvValueVolumeManual.setTextColor(getResources().getColor(R.color.theme_main_darkblue));
					seekBarVolumeManual.setEnabled(true);
					mCurrentNewSchedule.volumeRadio = 2;
				}
			}
		});
		schedule_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Undoes the radio and seek bar changes made while this dialog was open.
				mCurrentNewSchedule.volumeRadio = mOriginalVolumeRadio;
				mCurrentNewSchedule.volumeManualSeekbar = mOriginalVolumeSeekbar;
				dialog.dismiss();
			}
		});
		schedule_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values were already written as the controls changed, so OK only closes the
				// dialog.
				dialog.dismiss();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(contentView);
		dialog.show();
	}

	/**
	 * The slider receives the label and the start/end flag so it can show and update the chosen
	 * time.
	 */
	public void showSelectTimeDialog(int hour, int min, TextView tv, boolean isStart) {
		mContentTimeSlider.create_time_slider(tv, isStart);
		mContentTimeSlider.setTime(hour, min);
	}

	public void setTimeTextView(TextView tv, int h, int m, boolean is24hours) {
		// Util returns HTML, rendered through Html.fromHtml; the dialog labels pass false as the
		// last argument, the list rows true.
		tv.setText(Html.fromHtml(Util.getTimeText(h, m, is24hours, false)));
	}

	/**
	 * View holder kept in each row's tag so recycled rows skip the lookups and listener setup.
	 */
	private class RowScheduleView {
		ImageView iv_vibration;
		TextView tv_schedule_time;
		TextView tv_schedule_weekdays;
		Switch switch_schedule_enable;
		LinearLayout row_layout;
	}

	/**
	 * Draws one row per schedule with its times, weekdays, mode icon and enable switch, and gives
	 * each row a popup to edit or delete.
	 */
	public class ScheduleAdapter extends ArrayAdapter<Schedule> {
		public ScheduleAdapter() {
			super(ScheduleActivity.this, R.layout.row_schedule, mSchedules);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final RowScheduleView view;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_schedule, parent, false);
				view = new RowScheduleView();
				view.iv_vibration = (ImageView) row.findViewById(R.id.iv_vibration);
				view.tv_schedule_time = (TextView) row.findViewById(R.id.tv_schedule_time);
				view.tv_schedule_weekdays = (TextView) row.findViewById(R.id.tv_schedule_weekdays);
				view.switch_schedule_enable = (Switch) row.findViewById(R.id.switch_schedule_enable);
				view.row_layout = (LinearLayout) row.findViewById(R.id.row_layout);
				view.tv_schedule_weekdays.setTypeface(tf);
				// These listeners are created once per inflated row and find their schedule
				// through the view id that getView sets to the position, so a recycled row acts on
				// the schedule it currently shows. getView's setChecked also fires this listener
				// when a recycled switch changes state.
				view.switch_schedule_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						final int id = buttonView.getId();
						// Stored enabled and started values are reloaded first so the
						// started-number check below sees what was last saved; the user's choice
						// then overrides isEnabled.
						updateScheduleProperties();
						mSchedules.get(id).isEnabled = isChecked;
						if (isChecked) {
							view.tv_schedule_time.setTextColor(getResources().getColor(R.color.theme_darktext));
							view.tv_schedule_weekdays.setTextColor(getResources().getColor(android.R.color.primary_text_light));
						} else {
							view.tv_schedule_time.setTextColor(getResources().getColor(R.color.theme_lightGray));
							view.tv_schedule_weekdays.setTextColor(getResources().getColor(R.color.theme_lightGray2));
							// Switching off a running schedule restores the ringer volume right away
							if (mSchedules.get(id).schedule_started_number > 0) {
								// When the call returns true, restoring and the notification are
								// skipped. The started number is cleared either way so the
								// schedule no longer counts as running.
								boolean bSkipNotification = Util.disableScheduleIfOngoing(ScheduleActivity.this, mSchedules.get(id).schedule_started_number);
								mSchedules.get(id).schedule_started_number = 0;
								if (!bSkipNotification) {
									NotificationManager notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
									AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									long volume;
									try {
										// Volume is a percentage; if computing it throws, the
										// "unmute_volume" preference is used, with 100 given as
										// its default argument.
										volume = Util.getVolumeToRestore(mSchedules.get(id), ScheduleActivity.this);
									} catch (Exception e) {
										volume = Util.loadFromSharedPreferences(ScheduleActivity.this, "unmute_volume", 100);
									}
									// The ring stream maximum is fetched once and cached in
									// DialogActivity.MAX_SOUND.
									if (DialogActivity.MAX_SOUND == 0) {
										DialogActivity.MAX_SOUND = am.getStreamMaxVolume(AudioManager.STREAM_RING);
									}
									// Percentage scaled to ring steps and truncated: maximum 7 at
									// 50% gives 3, at 10% gives 0.7, truncated to 0 and raised to
									// 1.
									int ringerVolume = (int)(DialogActivity.MAX_SOUND * (volume / 100f));
									if (ringerVolume == 0) ringerVolume = 1;
									am.setStreamVolume(AudioManager.STREAM_RING, ringerVolume, 0);
									// A value of -1 means no saved music volume. A saved one is
									// cleared first, then applied only if music is currently at 0.
									long music_volume = Util.loadFromSharedPreferences(ScheduleActivity.this, "music_volume", -1);
									if (music_volume >= 0) {
										Util.saveToSharedPreferences(ScheduleActivity.this, "music_volume", -1);
										long current_music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
										if (current_music_volume != music_volume && current_music_volume == 0) {
											am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) music_volume, 0);		
										}
									}
									String s = getResources().getString(R.string.toast_volume_restored);
									String message = String.format(s, volume + "") + "%";

									Notification n;
									// Builder.build() exists from Jelly Bean on; older releases
									// use getNotification().
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										n = new Notification.Builder(ScheduleActivity.this)
										    .setTicker(message)
										    .setSmallIcon(R.drawable.notification_icon)
										    .setAutoCancel(true)
										    .build();
									} else {
										n = new Notification.Builder(ScheduleActivity.this)
										    .setTicker(message)
										    .setSmallIcon(R.drawable.notification_icon)
										    .setAutoCancel(true)
										    .getNotification();
									}
									// Posting and at once cancelling id 0 shows the ticker message
									// without leaving a notification behind.
									notificationManager.notify(0, n);
									notificationManager.cancel(0);
								}
							}
						}
						// Saved and re-armed for both switching on and off.
						Util.saveSchedules(ScheduleActivity.this, mSchedules);
						Util.startNextSchedule(ScheduleActivity.this);
					}
				});
				// The row id is the position, set in getView, so the popup's edit and delete act
				// on the schedule shown in this row.
				view.row_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int id = v.getId();
						PopupMenu popupMenu = new PopupMenu(ScheduleActivity.this, v);
						popupMenu.getMenu().add(Menu.NONE, 0, 0, getResources().getString(R.string.edit));
						popupMenu.getMenu().add(Menu.NONE, 1, 0, getResources().getString(R.string.delete));
						popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Refreshed from storage before acting, so edit and delete work
								// with the current enabled and started values.
								updateScheduleProperties();
								switch (item.getItemId()) {
									case 0:
										showNewScheduleDialog(true, id);
										break;
									case 1:
										// Removing by index moves later schedules up by one; the
										// redraw gives their rows new ids to match.
										mSchedules.remove(id);
										Util.saveSchedules(ScheduleActivity.this, mSchedules);
										mAdapter.notifyDataSetChanged();
										Util.startNextSchedule(ScheduleActivity.this);
										break;
								}
								return false;
							}
						});
						popupMenu.show();
					}
				});
				row.setTag(view);
			} else {
				view = (RowScheduleView) row.getTag();
			}
			// An empty list has nothing to draw, so the row is returned unfilled.
			if (mSchedules.size() == 0)
				return row;
			Schedule schedule = mSchedules.get(position);

			// Ids are reassigned on every draw so the listeners created at inflation resolve the
			// right schedule.
			view.switch_schedule_enable.setId(position);
			view.row_layout.setId(position);
			view.switch_schedule_enable.setChecked(schedule.isEnabled);

			// With the master switch off every row is greyed and disabled whatever its own
			// isEnabled; with it on, colours follow each schedule's flag.
			if (!mIsScheduleEnabled) {
				view.row_layout.setEnabled(false);
				view.tv_schedule_time.setTextColor(getResources().getColor(R.color.theme_lightGray));
				view.tv_schedule_weekdays.setTextColor(getResources().getColor(R.color.theme_lightGray2));
				view.switch_schedule_enable.setEnabled(false);
			} else {
				view.row_layout.setEnabled(true);
				view.switch_schedule_enable.setEnabled(true);
				if (schedule.isEnabled) {
					view.tv_schedule_time.setTextColor(getResources().getColor(R.color.theme_darktext));
					view.tv_schedule_weekdays.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				} else {
					view.tv_schedule_time.setTextColor(getResources().getColor(R.color.theme_lightGray));
					view.tv_schedule_weekdays.setTextColor(getResources().getColor(R.color.theme_lightGray2));
				}
			}
			// Passes true as the last argument, the list-row form of the time text, unlike the
			// dialog labels.
			String startTime = Util.getTimeText(schedule.start_hour, schedule.start_min, is24hours, true);
			String endTime = Util.getTimeText(schedule.end_hour, schedule.end_min, is24hours, true);
			view.tv_schedule_time.setText(Html.fromHtml(startTime + " - " + endTime));
			// Non-repeating schedules show the one-time text. Otherwise selected days are joined
			// with ", ": only Monday and Wednesday give "Mon, Wed" in English, all seven give the
			// "everyday" text, and none gives an empty string.
			if (!schedule.isRepeat) {
				view.tv_schedule_weekdays.setText(getResources().getText(R.string.one_time));
			} else {
				String[] week = getWeekdayNameString(false);
				String sWeek = "";
				boolean isAllSelected = true;
				for (int i = 0; i < schedule.repeat_days.length; i++) {
					if (schedule.repeat_days[i]) {
						if (sWeek.length() > 0)
							sWeek += ", ";
						sWeek += week[i];
					} else {
						isAllSelected = false;
					}
				}
				if (isAllSelected)
					sWeek = (String) getResources().getText(R.string.everyday); 
				view.tv_schedule_weekdays.setText(sWeek);
			}
			// Icon shows the mode the schedule applies: mute for silence, vibrate otherwise.
			if (schedule.isSilence) {
				view.iv_vibration.setImageResource(R.drawable.ic_audio_vol_mute_am1);
			} else {
				view.iv_vibration.setImageResource(R.drawable.ic_audio_ring_notif_vibrate_am1);
			}
			return row;
		}
	}
	
	/**
	 * getShortWeekdays returns an array indexed by Calendar day constants, with Sunday at 1 and
	 * index 0 unused, so week[i] is built from dayNames[i + 1] and week[0] is Sunday. Names are
	 * either fully upper-cased or given a capital first letter; if capitalising throws, as for an
	 * empty name, the name is kept unchanged.
	 */
	private String[] getWeekdayNameString(boolean allUpperCase) {
		String[] week = new String[7];
		DateFormatSymbols s = new DateFormatSymbols(Locale.getDefault());
		String[] dayNames = s.getShortWeekdays();
		for (int i = 0; i < week.length; i++) {
			if (allUpperCase)
				week[i] = dayNames[i + 1].toUpperCase();
			else {
				try {
					char[] stringArray = dayNames[i + 1].toCharArray();
					stringArray[0] = Character.toUpperCase(stringArray[0]);
					week[i] = new String(stringArray);
				} catch (Exception e) {
					week[i] = dayNames[i + 1];
				}
			}
		}
		return week;
	}
	
	/**
	 * Plain data for one schedule. Defaults are 00:00 to 07:00, no repeat days, volume choice 0
	 * and seek bar 9 (shown as 100%). A started number above 0 marks a running schedule, and the
	 * row switch clears it when that schedule is turned off.
	 */
	public static class Schedule {
		int start_hour = 0;
		int start_min = 0;
		int end_hour = 7;
		int end_min = 0;
		boolean[] repeat_days = new boolean[7];
		boolean isEnabled;
		boolean isSilence;
		boolean isRepeat;
		int volumeRadio = 0;
		int volumeManualSeekbar = 9;
		int schedule_started_number;
	}
	
	/**
	 * Same index-matched copy as the receiver listener, but from storage: only the started number
	 * and enabled flag are replaced. Any exception, such as a shorter stored list, is caught and
	 * leaves the remaining entries and the view unchanged.
	 */
	private void updateScheduleProperties() {
		try {
			List<Schedule> lSchedules = Util.loadSchedules(this);
			for (int i=0; i<mSchedules.size(); i++) {
				mSchedules.get(i).schedule_started_number = lSchedules.get(i).schedule_started_number;
				mSchedules.get(i).isEnabled = lSchedules.get(i).isEnabled;
			}
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} catch (Exception e) { }
	}
}
