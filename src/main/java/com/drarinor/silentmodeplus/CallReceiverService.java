/*
 * Raises the ringer for incoming calls from whitelisted numbers, or from numbers that call again
 * and again within a time window, and puts the ringer back when the call ends. Callers use the
 * static startAlarm with the caller's number, which starts the service once; the service then
 * registers a call-state listener and a screen-off receiver. On ringing, the listener rebuilds the
 * recent-call list from shared preferences and records the new call. It then picks a target ringer
 * mode and volume, saves the old ones under repeat_ringer_mode and repeat_ringer_volume, and
 * applies the change or passes it to AlarmKlaxon. On idle it restores the saved values; the stop
 * action and screen-off also stop the service.
 */
package com.drarinor.silentmodeplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance runs at a time, guarded by the static mIsServiceRunning flag; the phone number and
 * the call-history cache are static so the static entry points and the listener share them.
 */
public class CallReceiverService extends Service {
	/**
	 * Intent actions read by onStartCommand; the static startAlarm and stopAlarm send them to this
	 * service.
	 */
	public static final String START_ALARM_ACTION = "START_ALARM";
	public static final String STOP_ALARM_ACTION = "STOP_ALARM";

	private TelephonyManager mTelephonyManager;
	/**
	 * Set by the static startAlarm before the service exists and cleared only in onDestroy, so a
	 * second start while the service lives is ignored.
	 */
	private static boolean mIsServiceRunning;
	private int mCurCallState;
	private int mInitialCallState;
	private boolean mIsAlarmRinging;
	/**
	 * Caller's number for the current call, set by the static startAlarm and cleared on stop or
	 * screen-off; a null or empty number is neither recorded nor counted as repeated.
	 */
	private static String number;
	/**
	 * Recent calls inside the urgent-call window; parseCallHistory rebuilds it on each ringing
	 * event.
	 */
	private List<PhoneCall> mPhoneCallList;
	/**
	 * Serialized history in the form time;;number##time;;number; when empty, the ringing handler
	 * reloads it from the incoming_calls preference.
	 */
	private static String mCallHistory = "";
	/**
	 * Whether the current caller gets whitelist treatment; reloaded from the is_whitelist
	 * preference on every call-state change and cleared on idle.
	 */
	private boolean mIsWhitelist;

	/**
	 * Starts the alarm.
	 */
	public static synchronized void startAlarm(Context context, String phoneNumber) {
		// synchronized keeps two concurrent callers from both passing this check and starting the
		// service twice.
		if (!mIsServiceRunning) {
			mIsServiceRunning = true;
			number = phoneNumber;
			Intent intent = new Intent(context, CallReceiverService.class);
			intent.setAction(START_ALARM_ACTION);
			context.startService(intent);
		}
	}

	/**
	 * Stops the alarm.
	 */
	public static void stopAlarm(Context context) {
		// When no service is running there is nothing to stop, so no intent is sent.
		if (mIsServiceRunning) {
			Intent intent = new Intent(context, CallReceiverService.class);
			intent.setAction(STOP_ALARM_ACTION);
			context.startService(intent);
		}
	}

	/**
	 * Starts the alarm.
	 */
	private void startAlarm() {
		// Runs inside the service on the start action: marking the alarm as ringing makes a
		// repeated start action only log; the call-state listener registered here drives
		// everything else.
		Log.v("AlarmService", "start with instance");
		mIsAlarmRinging = true;
		// Save the initial state of the call.
		mInitialCallState = mTelephonyManager.getCallState();
		// PhoneStateListener reports the current state as soon as it is registered, so a call that
		// is already ringing is handled at once.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		try {
			// Registration failures are ignored, and onDestroy likewise ignores a failed
			// unregister.
			registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		} catch (Exception e) {
		}

	}

	/**
	 * Shuts off the alarm.
	 */
	private void stopAlarm() {
		// Called on idle, off-hook, screen-off, the stop action and destroy, so it can run more
		// than once for one alarm.
		mIsAlarmRinging = false;
		Log.v("AlarmService", "stop with instance");
		AlarmKlaxon.stop(this);

		if (mTelephonyManager != null && mPhoneStateListener != null) {
			try {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (Exception e) {
			}
		}
	}

	// Defines callbacks for call state events
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		// Callback invoked when a call state changes.
		@Override
		public void onCallStateChanged(int state, String ignored) {
			// Preference flags are stored as longs with 1 meaning on; switch_repeat enables the
			// repeated-call escalation and also makes idle restore the saved ringer.
			long lRepeat = Util.loadFromSharedPreferences(CallReceiverService.this, "switch_repeat", 0L);

			// is_whitelist is written when a ringing caller matches the whitelist, which lets the
			// idle branch know it must restore the ringer.
			long lIsWhitelist = Util.loadFromSharedPreferences(CallReceiverService.this, "is_whitelist", 0L);
			if (lIsWhitelist == 1) {
				mIsWhitelist = true;
			} else {
				mIsWhitelist = false;
			}

			mCurCallState = state;
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean isRingerModeNormal;
			// Captured before any change, so the whitelist and urgent decisions both see the mode
			// the phone had when the call arrived.
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				isRingerModeNormal = true;
			} else {
				isRingerModeNormal = false;
			}

			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// Time in millis when this phone call had happened.
					long now = System.currentTimeMillis();

					// Preferences are read only when the static cache is empty, as on the first
					// call after the process starts.
					if (mCallHistory == null || mCallHistory.equals("")) {
						mCallHistory = Util.loadFromSharedPreferences(CallReceiverService.this, "incoming_calls", "");
					}

					// Parse previous call history and create a list of calls
					parseCallHistory(mCallHistory, now);

					// create current phone call object
					PhoneCall pcNew = new PhoneCall();
					pcNew.time = now;
					pcNew.phoneNumber = number;

					// Counted before the new call is added to the list. With the default limit of
					// 2, two earlier matching entries bring the counter to 2, so the third call
					// from a number within the window is the first to qualify.
					boolean isMoreThan2 = isMoreThan2Times(number);

					// Check if current number belong to a whitelist
					long timeToAlarm = Util.loadFromSharedPreferences(CallReceiverService.this, "dialog_restore_time", 0L);
					// A dialog_restore_time still in the future, together with ignore_whitelist
					// set to 1, turns whitelist treatment off for this call; otherwise, when
					// WhitelistIgnoreOnCancel is 1, the lookup runs only while is_sm_enabled is 1.
					boolean isSkipWhitelistCheck = false;

					if (now < timeToAlarm) {
						long ignoreWhitelist = Util.loadFromSharedPreferences(CallReceiverService.this, "ignore_whitelist", 0L);
						isSkipWhitelistCheck = (ignoreWhitelist == 1);
					}

					if (isSkipWhitelistCheck) {
						mIsWhitelist = false;
					} else {
						long lWhitelistIgnoreOnCancel = Util.loadFromSharedPreferences(CallReceiverService.this, "WhitelistIgnoreOnCancel", 0L);
						if (lWhitelistIgnoreOnCancel == 1) {
							long lIsSmEnabled = Util.loadFromSharedPreferences(CallReceiverService.this, "is_sm_enabled", 0L);
							if (lIsSmEnabled == 1) {
								mIsWhitelist = Util.isPhoneNumberInWhitelist(CallReceiverService.this, number);
								if (mIsWhitelist) {
									// Persisting the match is what makes the idle branch restore
									// the ringer after the call.
									Util.saveToSharedPreferences(CallReceiverService.this, "is_whitelist", 1L);
								}
							} else {
								mIsWhitelist = false;
							}
						} else {
							mIsWhitelist = Util.isPhoneNumberInWhitelist(CallReceiverService.this, number);
							if (mIsWhitelist) {
								Util.saveToSharedPreferences(CallReceiverService.this, "is_whitelist", 1L);
							}
						}
					}

					// Add new PhoneCall object to the list and save
					if (!(number == null || number.equals(""))) {
						mPhoneCallList.add(pcNew);
					}
					saveCallHistory(CallReceiverService.this);

					// During an ongoing call the history is kept but the ringer is left alone;
					// this return also skips the superclass callback.
					if (am.getMode() == AudioManager.MODE_IN_CALL) {
						return;
					}

					// The planned changes start at -1, meaning no change; the whitelist and urgent
					// plans are worked out separately and merged further down.
					boolean whitelist_notification = false;
					long whitelist_save_ringermode = -1;
					long whitelist_save_volume = -1;
					boolean urgent_notification = false;
					long urgent_save_ringermode = -1;
					long urgent_save_volume = -1;
					boolean isExit = false;

					long save_volume_level;
					long current_volume;
					long save_ringer_mode;
					int whitelist_setRingerMode = -1;
					int whitelist_setRingerVolume = -1;
					int urgent_setRingerMode = -1;
					int urgent_setRingerVolume = -1;

					if (mIsWhitelist) {
						isExit = false;

						long lWhitelistVolume = Util.loadFromSharedPreferences(CallReceiverService.this, "WhitelistVolume", 0L);

						boolean volumeProtection = false;

						// Whitelist handling acts only when the ringer is not normal, or when
						// WhitelistIgnoreRingerMode (default 1) is off; with a normal ringer and
						// the default setting, the call rings unchanged.
						if (isRingerModeNormal && Util.loadFromSharedPreferences(CallReceiverService.this, "WhitelistIgnoreRingerMode", 1L) == 1) {
							volumeProtection = false;
						} else {
							volumeProtection = true;
						}

						if (volumeProtection) {
							if (DialogActivity.MAX_SOUND == 0) {
								DialogActivity.MAX_SOUND = am.getStreamMaxVolume(AudioManager.STREAM_RING);
							}

							// Get current volume level
							int currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
							int ringerVolume = 0;

							// WhitelistVolume 0 means maximum, and a value v above 0 means
							// (v-1)/10 of the maximum. With a maximum of 7 and v = 6, fVolume is
							// 0.5 and ringerVolume is (int) 3.5 = 3; v = 1 gives 0, which is
							// raised to 1. A phone already at or above this level is left as it
							// is.
							if (lWhitelistVolume > 0 && isRingerModeNormal) {
								float fVolume = (float) (lWhitelistVolume - 1) / 10;
								ringerVolume = (int) (DialogActivity.MAX_SOUND * fVolume);
								// Fix int == 0
								if (ringerVolume == 0) {
									ringerVolume = 1;
								}

								if (currentVolume >= ringerVolume) {
									isExit = true;
								}

							} else if (lWhitelistVolume == 1 && !isRingerModeNormal) {
								// user has set min value and device is silent: switch to vibrate only,
								// otherwise (vibrate mode) - ignore
								if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
									whitelist_notification = true;
									// Silent is saved as the mode to return to after the call, and
									// vibrate with volume 0 is planned.
									whitelist_save_ringermode = am.getRingerMode();
									whitelist_save_volume = 0;
									whitelist_setRingerMode = AudioManager.RINGER_MODE_VIBRATE;
									whitelist_setRingerVolume = 0;
									isExit = true;
								} else {
									isExit = true;
								}
							}

							// MIN try to increase volume
							if (!isExit) {
								// Plan to raise the ringer: a non-normal mode is saved and
								// replaced by normal, and the current volume is saved. The target
								// is the maximum, or the level scaled as above.
								whitelist_notification = true;
								if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
									whitelist_save_ringermode = am.getRingerMode();
									whitelist_setRingerMode = AudioManager.RINGER_MODE_NORMAL;
								}
								whitelist_save_volume = currentVolume;

								// MAX volume
								if (lWhitelistVolume == 0) {
									whitelist_setRingerVolume = DialogActivity.MAX_SOUND;
								} else {
									float fVolume = (float) (lWhitelistVolume - 1) / 10;
									ringerVolume = (int) (DialogActivity.MAX_SOUND * fVolume);
									// Fix int == 0
									if (ringerVolume == 0) {
										ringerVolume = 1;
									}
									whitelist_setRingerVolume = ringerVolume;
								}
							}
						}
					}

					// Escalation applies only when switch_repeat is on and the number has reached
					// the repeat limit; isExit is reset so the whitelist outcome cannot block it.
					if (lRepeat == 1 && isMoreThan2) {
						isExit = false;
						long lUrgentCallVolume = Util.loadFromSharedPreferences(CallReceiverService.this, "UrgentCallVolume", 0L);

						// user has set min value and device is silent: switch to vibrate only,
						// otherwise (vibrate mode) - ignore
						if (lUrgentCallVolume == 1 && !isRingerModeNormal) {
							if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
								urgent_notification = true;
								urgent_save_ringermode = am.getRingerMode();
								urgent_save_volume = 0;
								urgent_setRingerMode = AudioManager.RINGER_MODE_VIBRATE;
								isExit = true;
							} else {
								isExit = true;
							}
						}

						if (!isExit) {
							if (DialogActivity.MAX_SOUND == 0) {
								DialogActivity.MAX_SOUND = am.getStreamMaxVolume(AudioManager.STREAM_RING);
							}

							// Get current volume level
							int currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);
							int ringerVolume = 0;

							// Scaled the same way as the whitelist plan, but the current volume is
							// compared only in normal mode; with UrgentCallVolume 0 (maximum) a
							// normal ringer is always raised to full.
							if (lUrgentCallVolume > 0 && isRingerModeNormal) {
								float fVolume = (float) (lUrgentCallVolume - 1) / 10;
								ringerVolume = (int) (DialogActivity.MAX_SOUND * fVolume);
								// Fix int == 0
								if (ringerVolume == 0) {
									ringerVolume = 1;
								}

								if (currentVolume >= ringerVolume) {
									isExit = true;
								}
							}

							if (!isExit) {
								// Increase volume
								urgent_notification = true;
								if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
									urgent_save_ringermode = am.getRingerMode();
									urgent_setRingerMode = AudioManager.RINGER_MODE_NORMAL;
								}
								urgent_save_volume = currentVolume;

								// MAX volume
								if (lUrgentCallVolume == 0) {
									urgent_setRingerVolume = DialogActivity.MAX_SOUND;
								} else {
									float fVolume = (float) (lUrgentCallVolume - 1) / 10;
									ringerVolume = (int) (DialogActivity.MAX_SOUND * fVolume);
									// Fix int == 0
									if (ringerVolume == 0) {
										ringerVolume = 1;
									}
									urgent_setRingerVolume = ringerVolume;
								}
							}
						}
					}

					// When both plans want a change, the one with the higher target volume is
					// applied, and the whitelist wins a tie; for example, targets 7 and 3 apply
					// the whitelist plan and show its notice.
					if (whitelist_notification && urgent_notification) {
						if (whitelist_setRingerVolume >= urgent_setRingerVolume) {
							showWhitelistEnabledNotification(CallReceiverService.this);

							// We should save previous for restore
							if (whitelist_save_ringermode != -1) {
								// The saved mode and volume go to repeat_ringer_mode and
								// repeat_ringer_volume, where the idle branch reads and resets
								// them.
								Util.saveToSharedPreferences(CallReceiverService.this,
									"repeat_ringer_mode", whitelist_save_ringermode);
							}
							if (whitelist_save_volume != -1) {
								Util.saveToSharedPreferences(CallReceiverService.this,
									"repeat_ringer_volume", whitelist_save_volume);
							}

							// change volume
							if (whitelist_setRingerMode != -1) {
								// set max volume without dialog
								if (whitelist_setRingerMode == AudioManager.RINGER_MODE_NORMAL) {
									// The fraction is worked out again from the preference, with 0
									// mapping to 1.0.
									long lWhitelistVolume = Util.loadFromSharedPreferences(CallReceiverService.this, "WhitelistVolume", 0L);

									float fVolume;
									// MAX volume
									if (lWhitelistVolume == 0) {
										fVolume = 1;
									} else {
										fVolume = (float) (lWhitelistVolume - 1) / 10;
									}

									if (fVolume == 0) {
										am.setStreamVolume(
											AudioManager.STREAM_RING,
											am.getStreamVolume(AudioManager.STREAM_RING),
											AudioManager.FLAG_SHOW_UI);
										am.setRingerMode(whitelist_setRingerMode);
										break;
									}
									// When the ringer must switch to normal, the change goes to
									// AlarmKlaxon with the fraction and the target level; the last
									// argument is true on the whitelist path and false on the
									// urgent path.
									AlarmKlaxon.start(CallReceiverService.this, fVolume, whitelist_setRingerVolume, true);

								} else if (whitelist_setRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
									// mTempDisableSm is raised before the mode change; the volume
									// is rewritten at its current level with FLAG_SHOW_UI so the
									// system volume panel appears, and then vibrate is set.
									RingerChangeReceiver.mTempDisableSm = true;
									am.setStreamVolume(
										AudioManager.STREAM_RING,
										am.getStreamVolume(AudioManager.STREAM_RING),
										AudioManager.FLAG_SHOW_UI);
									am.setRingerMode(whitelist_setRingerMode);
								}

							} else {
								// The ringer is already normal, so only the volume is raised:
								// first with the volume panel shown, then again without flags.
								if (whitelist_setRingerVolume > 0) {
									am.setStreamVolume(AudioManager.STREAM_RING, whitelist_setRingerVolume, AudioManager.FLAG_SHOW_UI);
									am.setStreamVolume(AudioManager.STREAM_RING, whitelist_setRingerVolume, 0);
								}
							}
						} else {
							// The urgent plan wins and goes through the same save-and-apply steps,
							// passing false to AlarmKlaxon.
							showUrgentCallEnabledNotification(CallReceiverService.this);
							// We should save previous for restore
							if (urgent_save_ringermode != -1) {
								Util.saveToSharedPreferences(CallReceiverService.this,
									"repeat_ringer_mode", urgent_save_ringermode);
							}
							if (urgent_save_volume != -1) {
								Util.saveToSharedPreferences(CallReceiverService.this,
									"repeat_ringer_volume", urgent_save_volume);
							}

							// change volume
							if (urgent_setRingerMode != -1) {
								if (urgent_setRingerMode == AudioManager.RINGER_MODE_NORMAL) {
									long lUrgentCallVolume = Util.loadFromSharedPreferences(CallReceiverService.this, "UrgentCallVolume", 0L);

									float fVolume;
									// MAX volume
									if (lUrgentCallVolume == 0) {
										fVolume = 1;
									} else {
										fVolume = (float) (lUrgentCallVolume - 1) / 10;
									}

									if (fVolume == 0) {
										am.setStreamVolume(
											AudioManager.STREAM_RING,
											am.getStreamVolume(AudioManager.STREAM_RING),
											AudioManager.FLAG_SHOW_UI);
										am.setRingerMode(urgent_setRingerMode);
										break;
									}

									AlarmKlaxon.start(CallReceiverService.this, fVolume, urgent_setRingerVolume, false);

								} else if (urgent_setRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
									RingerChangeReceiver.mTempDisableSm = true;
									am.setStreamVolume(
										AudioManager.STREAM_RING,
										am.getStreamVolume(AudioManager.STREAM_RING),
										AudioManager.FLAG_SHOW_UI);
									am.setRingerMode(urgent_setRingerMode);
								}

							} else {
								if (urgent_setRingerVolume > 0) {
									am.setStreamVolume(AudioManager.STREAM_RING, urgent_setRingerVolume, AudioManager.FLAG_SHOW_UI);
									am.setStreamVolume(AudioManager.STREAM_RING, urgent_setRingerVolume, 0);
								}
							}
						}
						// break leaves the switch, so the superclass callback still runs.
						break;
					} else if (whitelist_notification) {
						showWhitelistEnabledNotification(CallReceiverService.this);
						// We should save previous for restore
						if (whitelist_save_ringermode != -1) {
							Util.saveToSharedPreferences(CallReceiverService.this,
								"repeat_ringer_mode", whitelist_save_ringermode);
						}
						if (whitelist_save_volume != -1) {
							Util.saveToSharedPreferences(CallReceiverService.this,
								"repeat_ringer_volume", whitelist_save_volume);
						}

						// change volume
						if (whitelist_setRingerMode != -1) {
							// set max volume without dialog
							if (whitelist_setRingerMode == AudioManager.RINGER_MODE_NORMAL) {
								long lWhitelistVolume = Util.loadFromSharedPreferences(CallReceiverService.this, "WhitelistVolume", 0L);

								float fVolume;
								// MAX volume
								if (lWhitelistVolume == 0) {
									fVolume = 1;
								} else {
									fVolume = (float) (lWhitelistVolume - 1) / 10;
								}

								if (fVolume == 0) {
									am.setStreamVolume(
										AudioManager.STREAM_RING,
										am.getStreamVolume(AudioManager.STREAM_RING),
										AudioManager.FLAG_SHOW_UI);
									am.setRingerMode(whitelist_setRingerMode);
									break;
								}

								AlarmKlaxon.start(CallReceiverService.this, fVolume, whitelist_setRingerVolume, true);

							} else if (whitelist_setRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
								RingerChangeReceiver.mTempDisableSm = true;
								am.setStreamVolume(
									AudioManager.STREAM_RING,
									am.getStreamVolume(AudioManager.STREAM_RING),
									AudioManager.FLAG_SHOW_UI);
								am.setRingerMode(whitelist_setRingerMode);
							}

						} else {
							if (whitelist_setRingerVolume > 0) {
								am.setStreamVolume(AudioManager.STREAM_RING, whitelist_setRingerVolume, AudioManager.FLAG_SHOW_UI);
								am.setStreamVolume(AudioManager.STREAM_RING, whitelist_setRingerVolume, 0);
							}
						}
						break;
					} else if (urgent_notification) {
						showUrgentCallEnabledNotification(CallReceiverService.this);
						// We should save previous for restore
						if (urgent_save_ringermode != -1) {
							Util.saveToSharedPreferences(CallReceiverService.this,
								"repeat_ringer_mode", urgent_save_ringermode);
						}
						if (urgent_save_volume != -1) {
							Util.saveToSharedPreferences(CallReceiverService.this,
								"repeat_ringer_volume", urgent_save_volume);
						}

						// change volume
						if (urgent_setRingerMode != -1) {
							if (urgent_setRingerMode == AudioManager.RINGER_MODE_NORMAL) {
								long lUrgentCallVolume = Util.loadFromSharedPreferences(CallReceiverService.this, "UrgentCallVolume", 0L);

								float fVolume;
								// MAX volume
								if (lUrgentCallVolume == 0) {
									fVolume = 1;
								} else {
									fVolume = (float) (lUrgentCallVolume - 1) / 10;
								}

								if (fVolume == 0) {
									am.setStreamVolume(
										AudioManager.STREAM_RING,
										am.getStreamVolume(AudioManager.STREAM_RING),
										AudioManager.FLAG_SHOW_UI);
									am.setRingerMode(urgent_setRingerMode);
									break;
								}

								AlarmKlaxon.start(CallReceiverService.this, fVolume, urgent_setRingerVolume, false);

							} else if (urgent_setRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
								RingerChangeReceiver.mTempDisableSm = true;
								am.setStreamVolume(
									AudioManager.STREAM_RING,
									am.getStreamVolume(AudioManager.STREAM_RING),
									AudioManager.FLAG_SHOW_UI);
								am.setRingerMode(urgent_setRingerMode);
							}

						} else {
							if (urgent_setRingerVolume > 0) {
								am.setStreamVolume(AudioManager.STREAM_RING, urgent_setRingerVolume, AudioManager.FLAG_SHOW_UI);
								am.setStreamVolume(AudioManager.STREAM_RING, urgent_setRingerVolume, 0);
							}
						}
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					stopAlarm();

					// Restoring runs when escalation is on or the caller was whitelisted; each
					// saved key is reset to -1 once read, so a later idle event restores nothing
					// twice.
					if (lRepeat == 1 || mIsWhitelist) {
						Util.saveToSharedPreferences(CallReceiverService.this, "is_whitelist", 0L);
						mIsWhitelist = false;
						// we need to restore Ringer mode
						save_volume_level = Util.loadFromSharedPreferences(CallReceiverService.this, "repeat_ringer_volume", -1L);
						if (save_volume_level != -1) {
							Util.saveToSharedPreferences(CallReceiverService.this, "repeat_ringer_volume", -1L);
							save_ringer_mode = Util.loadFromSharedPreferences(CallReceiverService.this, "repeat_ringer_mode", -1L);
							// try to restore volume
							if (save_volume_level >= 0) {
								current_volume = am.getStreamVolume(AudioManager.STREAM_RING);
								if (current_volume != save_volume_level) {
									if (save_ringer_mode == AudioManager.RINGER_MODE_SILENT) {
										RingerChangeReceiver.mTempDisableSm = true;
									}
									am.setStreamVolume(AudioManager.STREAM_RING, (int) save_volume_level, 0);
								}
							}

							// finally restore mode
							if (save_ringer_mode != -1) {
								Util.saveToSharedPreferences(CallReceiverService.this, "repeat_ringer_mode", -1L);
								if (save_ringer_mode == AudioManager.RINGER_MODE_SILENT) {
									if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
										if (RingerChangeReceiver.mTempDisableSm) {
											RingerChangeReceiver.mTempDisableSm2 = true;
										} else {
											RingerChangeReceiver.mTempDisableSm = true;
										}
										am.setRingerMode((int) save_ringer_mode);
									}
								}
							}
						}
					}
					break;
				// Off-hook stops the klaxon but leaves the saved values for the idle event that
				// follows.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					stopAlarm();
					break;
				default:
					break;
			}
			// Reached after every break, but not after the early return during an ongoing call.
			super.onCallStateChanged(state, ignored);
		}
	};

	/**
	 * Turning the screen off ends both the alarm and the service; clearing the number keeps a
	 * later event from reusing it.
	 */
	private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			number = null;
			stopAlarm();
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a reference to the system's telephony service.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mIsAlarmRinging = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("AlarmService", "onStartCommand() with intent: " + intent.getAction());

		// The start action begins listening unless the alarm is already ringing. The stop action
		// clears the number, stops ringing and stops the service, whose onDestroy then clears
		// mIsServiceRunning. Other actions are ignored.
		if (START_ALARM_ACTION.equals(intent.getAction())) {
			if (mIsAlarmRinging) {
				Log.e("AlarmService", "Alarm already started");
			} else {
				startAlarm();
			}
		} else if (STOP_ALARM_ACTION.equals(intent.getAction())) {
			number = null;
			stopAlarm();
			stopSelf();
		}
		// Return start not sticky to avoid relaunch when killed by the system
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			// Throws if the receiver was never registered; the exception is ignored.
			unregisterReceiver(mScreenOffReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
		stopAlarm();
		// Cleared last, so the static startAlarm can launch a fresh service.
		mIsServiceRunning = false;
	}

	@SuppressWarnings("deprecation")
	private void showUrgentCallEnabledNotification(Context context) {
		// Shows the ticker text and removes the notification right away
		Notification noti;
		// Both notice methods post under id 1, so a new notice replaces any earlier one.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

		String contentText = context.getResources().getString(R.string.urgent_call_toast);
		// Builder.build() is used on Jelly Bean and later, and the deprecated getNotification()
		// before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			noti = new Notification.Builder(context)
				.setTicker(contentText)
				.setSmallIcon(R.drawable.notification_icon)
				.setAutoCancel(true)
				.build();
		} else {
			noti = new Notification.Builder(context)
				.setTicker(contentText)
				.setSmallIcon(R.drawable.notification_icon)
				.setAutoCancel(true)
				.getNotification();
		}

		notificationManager.notify(1, noti);
		notificationManager.cancel(1);
	}

	@SuppressWarnings("deprecation")
	private void showWhitelistEnabledNotification(Context context) {
		// Shows the ticker text and removes the notification right away
		Notification noti;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

		// Same steps as the urgent notice, with the whitelist text.
		String contentText = context.getResources().getString(R.string.whitelist_toast);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			noti = new Notification.Builder(context)
				.setTicker(contentText)
				.setSmallIcon(R.drawable.notification_icon)
				.setAutoCancel(true)
				.build();
		} else {
			noti = new Notification.Builder(context)
				.setTicker(contentText)
				.setSmallIcon(R.drawable.notification_icon)
				.setAutoCancel(true)
				.getNotification();
		}

		notificationManager.notify(1, noti);
		notificationManager.cancel(1);
	}

	/**
	 * This method parses the string with phone call history and stores the recent calls into the List<PhoneCall> mPhoneCallList.
	 * String format "time;;number##time;;number"
	 */
	private void parseCallHistory(String callHistory, long now) {
		// A new list replaces the old one on every ringing event, so it holds only what this parse
		// keeps.
		mPhoneCallList = new ArrayList<PhoneCall>();
		String[] asCallHistory = Util.splitString(callHistory, "##");

		// UrgentCallTime is in minutes, and 0 means the default of 300000 ms (5 minutes); a value
		// of 10 gives 600000 ms. Entries at least that old are dropped, and saveCallHistory later
		// writes back only what remains.
		long settingsTime = Util.loadFromSharedPreferences(this, "UrgentCallTime", 0L);
		long maxTime;
		if (settingsTime == 0) {
			maxTime = 300000;
		} else {
			maxTime = settingsTime * 60000;
		}

		if (asCallHistory != null) {
			for (int i = 0; i < asCallHistory.length; i++) {
				PhoneCall phoneCall = new PhoneCall();
				String[] asContent = Util.splitString(asCallHistory[i], ";;");
				if (asContent != null) {
					// Entries that fail to parse are logged and skipped, so one bad entry does not
					// lose the rest.
					try {
						long lNum = Long.parseLong(asContent[0]);
						if ((now - lNum) < maxTime) {
							phoneCall.time = lNum;
							phoneCall.phoneNumber = asContent[1];
							mPhoneCallList.add(phoneCall);
						}
					} catch (Exception e) {
						Log.e("CallReceiver", "parseCallHistory error:" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * This method uses the current mPhoneCallList to build a string and then the string is stored as configuration parameter "incoming_calls".
	 * String format "time;;number##time;;number"
	 */
	private void saveCallHistory(Context context) {
		// Entries are joined with ## and their fields with ;;. An empty list writes an empty
		// string, and the static cache is updated as well, so the next ringing event can skip the
		// preference read.
		String s = "";
		for (PhoneCall pc : mPhoneCallList) {
			if (s.length() > 0) {
				s += "##";
			}
			s += pc.time + ";;" + pc.phoneNumber;
		}
		Util.saveToSharedPreferences(context, "incoming_calls", s);
		mCallHistory = s;
	}

	private boolean isMoreThan2Times(String currentPhoneNumber) {
		if (currentPhoneNumber == null || currentPhoneNumber.equals("")) {
			return false;
		}

		int counter = 0;
		// UrgentCallRepeat 0 means the default limit of 2. The loop returns as soon as the count
		// reaches the limit; for example, with a limit of 3 and two matching entries it returns
		// false.
		long lLimit = Util.loadFromSharedPreferences(this, "UrgentCallRepeat", 0L);
		int limit = 0;
		if (lLimit == 0) {
			limit = 2;
		} else {
			limit = (int) lLimit;
		}
		for (PhoneCall pc : mPhoneCallList) {
			// PhoneNumberUtils.compare matches numbers loosely, so differently formatted forms of
			// one number still count; stored entries with no number are skipped.
			if (pc.phoneNumber != null && !pc.phoneNumber.equals("") && PhoneNumberUtils.compare(pc.phoneNumber, currentPhoneNumber)) {
				counter++;
				if (counter >= limit) {
					return true;
				}
			}
		}
		return false;
	}

	/** inner class to organize phone call time and number */
	public static class PhoneCall {
		long time;
		String phoneNumber;
	}

}
