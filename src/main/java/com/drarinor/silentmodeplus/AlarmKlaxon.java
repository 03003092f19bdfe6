package com.drarinor.silentmodeplus;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * Plays a ringtone in a loop on the alarm stream, which a silent ringer leaves audible. Only one
 * sound plays at a time. The alarm stream's former level is kept and put back by stop.
 */
public class AlarmKlaxon {
	private static MediaPlayer mMediaPlayer;
	private static int mSavedAlarmVolume = -1;

	/**
	 * A whitelisted caller gets the ringtone chosen in the whitelist settings (option 1), anyone
	 * else the default ringtone. ringerVolume sets the alarm stream, volume the player.
	 */
	public static synchronized void start(Context context, float volume, int ringerVolume, boolean isWhitelist) {
		stop(context);

		Uri uri = null;
		if (isWhitelist && Util.loadFromSharedPreferences(context, "whitelist_ringtone_option", 0L) == 1) {
			String sUri = Util.loadFromSharedPreferences(context, "whitelist_ringtone_uri", "");
			if (sUri != null && !sUri.equals("")) {
				uri = Uri.parse(sUri);
			}
		}
		if (uri == null) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mSavedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
		am.setStreamVolume(AudioManager.STREAM_ALARM,
				Math.min(ringerVolume, am.getStreamMaxVolume(AudioManager.STREAM_ALARM)), 0);

		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, uri);
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			player.setVolume(volume, volume);
			player.prepare();
			player.start();
			mMediaPlayer = player;
		} catch (Exception e) {
			Log.e("AlarmKlaxon", "start error:" + e.getMessage());
			player.release();
			am.setStreamVolume(AudioManager.STREAM_ALARM, mSavedAlarmVolume, 0);
			mSavedAlarmVolume = -1;
		}
	}

	/**
	 * With nothing playing this does nothing.
	 */
	public static synchronized void stop(Context context) {
		if (mMediaPlayer == null) {
			return;
		}
		try {
			mMediaPlayer.stop();
		} catch (Exception e) {
		}
		mMediaPlayer.release();
		mMediaPlayer = null;

		if (mSavedAlarmVolume >= 0) {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_ALARM, mSavedAlarmVolume, 0);
			mSavedAlarmVolume = -1;
		}
	}
}
