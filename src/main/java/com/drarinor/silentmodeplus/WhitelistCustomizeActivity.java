/*
 * Settings screen for whitelisted callers, where each change is written to shared preferences
 * through Util as soon as it is made. Two checkboxes store 0 or 1 under their keys. A seek bar
 * sets "WhitelistVolume", and executeProgressChanged both labels and saves each position. On
 * exception devices the bar has one step fewer and every nonzero position is stored one higher, so
 * the stored numbers mean the same on both kinds of device. The ringtone button opens a choice of
 * default or custom; custom launches the system ringtone picker, and its result stores the URI and
 * sets the option to 1.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class WhitelistCustomizeActivity extends Activity {
	
	static final String TAG = "WhitelistCustomizeActivity";
	
	private Button btn_whitelist_ringtone;
	
	private SeekBar seekBarVolume;	
	private TextView tvValueVolume;	
	protected Typeface tf;

	/**
	 * Set while setMax runs, because setMax may clamp the current progress and fire
	 * onProgressChanged, which would save a volume before the stored one is loaded.
	 */
	private boolean mbSeekbarIgnore = false;
	/**
	 * Fixed once in onCreate; it selects the bar length and the stored-value shift used in
	 * executeProgressChanged and when loading.
	 */
	private boolean mIsExceptionDevice = false;
	private final int ACTIVITY_RESULT_CUSTOM_SOUND = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.whitelist_settings);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
					
		TextView tvCustomizeDescription2 = (TextView) findViewById(R.id.tvCustomizeDescription2);		
		TextView tv_urgentcall_volume = (TextView) findViewById(R.id.tv_urgentcall_volume);
		TextView tv_urgentcall_ringtone = (TextView) findViewById(R.id.tv_urgentcall_ringtone);
		btn_whitelist_ringtone = (Button) findViewById(R.id.btn_whitelist_ringtone);
		
		CheckBox ch_ignore_ringer_mode = (CheckBox) findViewById(R.id.ch_ignore_ringer_mode);
		CheckBox ch_ignore_on_cancel = (CheckBox) findViewById(R.id.ch_ignore_on_cancel);
		tvValueVolume = (TextView) findViewById(R.id.tvValueVolume);
		seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
	    seekBarVolume.setOnSeekBarChangeListener(sbcListener);
	    mbSeekbarIgnore = true;
	    
	    mIsExceptionDevice = Util.isExceptionDevice();
		if (mIsExceptionDevice) {
			// max = 10
			seekBarVolume.setMax(10);
		} else {
			// max = 11
			seekBarVolume.setMax(11);
		}
		
		mbSeekbarIgnore = false;

		
		tv_urgentcall_volume.setTypeface(tf);
		tv_urgentcall_ringtone.setTypeface(tf);
		tvValueVolume.setTypeface(tf);
		tvCustomizeDescription2.setTypeface(tf);
		ch_ignore_ringer_mode.setTypeface(tf);
		ch_ignore_on_cancel.setTypeface(tf);
		btn_whitelist_ringtone.setTypeface(tf);
		
		// A missing preference reads as 1, so ignoring the ringer mode is on by default. The extra
		// description is shown only while it is off.
		if (Util.loadFromSharedPreferences(WhitelistCustomizeActivity.this, "WhitelistIgnoreRingerMode", 1) == 1) {
			ch_ignore_ringer_mode.setChecked(true);
			tvCustomizeDescription2.setVisibility(View.GONE);			
		} else {
			ch_ignore_ringer_mode.setChecked(false);
			tvCustomizeDescription2.setVisibility(View.VISIBLE);
		}

		
		// Listeners are attached after the initial setChecked calls so restoring the saved state
		// does not write it back.
		ch_ignore_ringer_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					Util.saveToSharedPreferences(WhitelistCustomizeActivity.this, "WhitelistIgnoreRingerMode", 1);
					tvCustomizeDescription2.setVisibility(View.GONE);
				} else {
					Util.saveToSharedPreferences(WhitelistCustomizeActivity.this, "WhitelistIgnoreRingerMode", 0);
					tvCustomizeDescription2.setVisibility(View.VISIBLE);
				}
			}
		});		
		
		if (Util.loadFromSharedPreferences(WhitelistCustomizeActivity.this, "WhitelistIgnoreOnCancel", 0) == 1) {
			ch_ignore_on_cancel.setChecked(true);		
		} else {
			ch_ignore_on_cancel.setChecked(false);		
		}
		
		ch_ignore_on_cancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					Util.saveToSharedPreferences(WhitelistCustomizeActivity.this, "WhitelistIgnoreOnCancel", 1);
				} else {
					Util.saveToSharedPreferences(WhitelistCustomizeActivity.this, "WhitelistIgnoreOnCancel", 0);
				}
			}
		});		
		
		// On exception devices the stored value is one above the bar position: a stored 5 becomes
		// position 4, labelled "40%", while a stored 0 stays 0.
		long lWhitelistVolume = Util.loadFromSharedPreferences(this, "WhitelistVolume", 0);

		if(mIsExceptionDevice && lWhitelistVolume > 0)
			lWhitelistVolume = lWhitelistVolume - 1;

		seekBarVolume.setProgress((int)lWhitelistVolume);
		// setProgress only notifies the listener when the value changes, so this call makes sure
		// the label is filled even for position 0; it also writes the same value back.
		executeProgressChanged((int)lWhitelistVolume);
		
		setRingToneTitle();
		
		btn_whitelist_ringtone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDialog_alarmSound();			
			}
		});
	}
	
	/**
	 * Option 0 means the system default ringtone; any other stored option reads the saved custom
	 * URI.
	 */
	private void setRingToneTitle() {
		long alarm_sound_option = Util.loadFromSharedPreferences(this, "whitelist_ringtone_option", 0);
		
		if (alarm_sound_option == 0) {
			setDefaultRingToneTitle();
		} else {
			setCustomRingToneTitle();
		}
	}
		
	private void showDialog_alarmSound() {
		long alarm_sound_option = Util.loadFromSharedPreferences(this, "whitelist_ringtone_option", 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The stored option preselects the item. Item 0 is saved at once, while any other item
		// only opens the picker; the option becomes 1 later, and only if a ringtone URI comes
		// back.
		builder.setSingleChoiceItems(R.array.alarm_sound_option, (int)alarm_sound_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					dialog.dismiss();
					
					if (item == 0) {
						Util.saveToSharedPreferences(WhitelistCustomizeActivity.this, "whitelist_ringtone_option", item);
						setDefaultRingToneTitle();
					} else {
						Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getText(R.string.pick_sound_title));
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					    startActivityForResult(intent, ACTIVITY_RESULT_CUSTOM_SOUND);
					}
				} catch (Exception e) {
				}
			}
		}).setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.show();
	}
	
	/**
	 * When the picker is cancelled, data or its picked URI is null, and setRingToneTitle(Uri) then
	 * leaves the button and the preferences unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_RESULT_CUSTOM_SOUND) {
			try {
				Uri rToneUri = null;
				
				if (data != null)
					rToneUri = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				
				setRingToneTitle(rToneUri);
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * The URI and option 1 are saved only after the title lookup succeeds, so a ringtone that
	 * cannot be read keeps the earlier choice.
	 */
	private void setRingToneTitle(Uri rToneUri) {
		if (rToneUri != null) {
			if (btn_whitelist_ringtone != null) {
				try {
					Ringtone ringtone = RingtoneManager.getRingtone(this, rToneUri);
					String sRingToneTitle = ringtone.getTitle(this);
					
					btn_whitelist_ringtone.setText(sRingToneTitle);
					Util.saveToSharedPreferences(this, "whitelist_ringtone_uri", rToneUri.toString());
					Util.saveToSharedPreferences(this, "whitelist_ringtone_option", 1);				
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	private void setDefaultRingToneTitle() {

		try {			
			if (btn_whitelist_ringtone != null) {
				Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				Ringtone ringtone = RingtoneManager.getRingtone(this, ringToneUri);
				
				String sRingToneTitle = ringtone.getTitle(this);
				btn_whitelist_ringtone.setText(sRingToneTitle);
			}
		} catch (Exception e) {
			// If the default ringtone cannot be looked up, the button shows the generic default
			// label instead.
			btn_whitelist_ringtone.setText(getText(R.string.preference_default));
		}
	}
	
	
	/**
	 * Shows the saved custom ringtone's title. An exception while reading it sets the option back
	 * to 0 and shows the default title.
	 */
	private void setCustomRingToneTitle() {
		String sUri = Util.loadFromSharedPreferences(this, "whitelist_ringtone_uri", ""); 
		
		try {
			if (sUri == null || sUri.equals("")) {
				Util.saveToSharedPreferences(this, "whitelist_ringtone_option", 0);
				setDefaultRingToneTitle();
			}
			
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(sUri));
			
			String sRingToneTitle = ringtone.getTitle(this);
			btn_whitelist_ringtone.setText(sRingToneTitle);
		} catch (Exception e) {
			Util.saveToSharedPreferences(this, "whitelist_ringtone_option", 0);
			setDefaultRingToneTitle();
		}
	}

	/**
	 * Resets only the volume to position 0, which is stored as 0 on both kinds of device; the
	 * checkboxes and the ringtone are left as they are.
	 */
	private void setToOriginalSettings() {
		Util.saveToSharedPreferences(this, "WhitelistVolume", 0);
		seekBarVolume.setProgress(0);
		executeProgressChanged(0);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {			
			getMenuInflater().inflate(R.menu.menu_urgentcall, menu);
		}
		catch (Exception e) {

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_reset:
			setToOriginalSettings();
			
			Toast.makeText(this, "Reset complete", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
		return true;
	}

    
	SeekBar.OnSeekBarChangeListener sbcListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
	
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
	
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
			// Skipped while onCreate adjusts the bar's maximum; see mbSeekbarIgnore.
			if (mbSeekbarIgnore == false)
				executeProgressChanged(progress);
		}
  	};
    
    /**
     * On other devices, position 0 is the default (100%), 1 is vibration, and 2 to 11 map to
     * (progress - 1) * 10, so position 5 shows "40%" and stores 5. On exception devices there is
     * no vibration step: position 4 shows 4 * 10 = "40%" and stores 5, which gives the same
     * meaning as above.
     */
    private void executeProgressChanged(int progress) {
    	
		if (mIsExceptionDevice == false) {
		    if (progress == 0) {
		    	tvValueVolume.setText(getResources().getText(R.string.urgentcall_default) + " (100%)");
		    } else if (progress == 1) {
		    	tvValueVolume.setText(getResources().getText(R.string.urgentcall_vibration));
		    } else {
		      int value = (progress - 1) * 10;
		      
		      tvValueVolume.setText(value + "%");
		    }
		 
		    Util.saveToSharedPreferences(this, "WhitelistVolume", progress);
	    } else {
			if (progress == 0) {
				tvValueVolume.setText(getResources().getText(R.string.urgentcall_default) + " (100%)");
			} else {
				int value = progress * 10;
				tvValueVolume.setText(value + "%");
				// stored value is shifted by one on these devices, matching the decrement on load
				progress++;
			}
			
			Util.saveToSharedPreferences(this, "WhitelistVolume", progress);
	    }
	}
}
