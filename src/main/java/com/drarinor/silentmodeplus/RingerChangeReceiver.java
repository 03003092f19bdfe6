/*
 * Reacts to ringer-mode broadcasts. A switch to vibrate or silent opens DialogActivity unless the
 * foreground app is blacklisted. A switch back to normal cancels the pending unmute alarm, ends
 * running schedules and puts back a saved music volume. Two static flags let other code, such as
 * ScheduleReceiver just before it changes the mode itself, make the next broadcast be ignored;
 * each flag clears after one use. Shared state lives in static fields here and on DialogActivity,
 * so it lasts only as long as the process.
 */
package com.drarinor.silentmodeplus;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;

public class RingerChangeReceiver extends BroadcastReceiver{
    
    /**
     * Cached on first use as the stored "ch_disable_sm" setting plus one, so 0 means not yet
     * loaded. A stored 1 becomes 2 and makes every later broadcast return early until the process
     * restarts.
     */
    public static long l_disable_sm = 0;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	try{
    		// Checked before anything else, so a mode change made by this app is neither shown as
    		// a dialog nor treated as a return to normal.
    		if(mTempDisableSm) {
    			mTempDisableSm = false;
    			
    		} else if(mTempDisableSm2) {
    			
    			mTempDisableSm2 = false;
    			
    		} else {
    		    
    		    if(l_disable_sm == 0)
    		    {
    		        l_disable_sm = 1 + Util.loadFromSharedPreferences(context, "ch_disable_sm", 0);
    		    }
    		    
    		    if(l_disable_sm == 2)
    		    {
    		        return;
    		    }
    		    
	    		int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
	    		
	    		// While the dialog is up, only a return to normal matters: it marks the dialog
	    		// closed and restores music, but skips the alarm and schedule cleanup done further
	    		// down.
	    		if(DialogActivity.IS_DIALOG_SHOW) {
	    			
	    			if(ringerMode == AudioManager.RINGER_MODE_NORMAL) {
	    				
	    				DialogActivity.IS_DIALOG_SHOW = false;
	    				
	    				long music_volume = Util.loadFromSharedPreferences(context, "music_volume", -1);
	    		    	
	    		    	if(music_volume >= 0) {
	    		    		// A saved -1 means nothing to restore. Resetting the key first makes
	    		    		// the restore happen once, and music is put back only if it is still
	    		    		// at 0.
	    		    		Util.saveToSharedPreferences(context, "music_volume", -1);
	    		    	
	    		    		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    		    	
	    		    		long current_music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	        	        	
	    		    		if(current_music_volume != music_volume && current_music_volume == 0)
	    		    			am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)music_volume, 0);
	    		    	}
	    			}
	    		}
	    		else {
	    			if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
	    		    	
	    				long l_disable_vibration = 0;
	    				
	    	    		// IS_SILENT_ONLY 0 means "ch_disable_vibration" was never read. A stored 0
	    	    		// is cached as 2 so later calls can tell "read, silent only" from "not
	    	    		// read", and both lead to 0 here.
	    	    		if(DialogActivity.IS_SILENT_ONLY == 0)
	    	    		{	
	    	    				//first time
	    	                    l_disable_vibration = Util.loadFromSharedPreferences(context, "ch_disable_vibration", 0);
	    	                    if(l_disable_vibration == 0)
	    	                    {
	    	                    	DialogActivity.IS_SILENT_ONLY = 2; //silent mode only
	    	                    } else {
	    	                    	DialogActivity.IS_SILENT_ONLY = (int)l_disable_vibration;

	    	                    }
	    	    		} else if(DialogActivity.IS_SILENT_ONLY == 2){
	    	    			l_disable_vibration = 0; // silent only
	    	    		} else {
	    	    			l_disable_vibration = DialogActivity.IS_SILENT_ONLY;
	    	    		}
	    	    		
	    	    		// A value of 1 suppresses the dialog for vibrate; the silent branch below
	    	    		// has no such setting and goes straight to the blacklist check.
	    	    		if(l_disable_vibration != 1){ //1 disables the dialog for vibrate mode
	    	    		
		    				String currentApp = Util.getCurrentRunningApp(context);
		    				
		    				if(!Util.isBlacklist(context, currentApp))
		    				{
		    					DialogActivity.IS_DIALOG_SHOW = true;
		    					Intent dialogIntent = new Intent(context, DialogActivity.class);
		    					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    					context.startActivity(dialogIntent);
		    				}
	    				}
	    			} else if(ringerMode == AudioManager.RINGER_MODE_SILENT) {
	    				
	    				String currentApp = Util.getCurrentRunningApp(context);
	    				
	    				if(!Util.isBlacklist(context, currentApp))
	    				{
	    					DialogActivity.IS_DIALOG_SHOW = true;
	    					Intent dialogIntent = new Intent(context, DialogActivity.class);
	    					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					context.startActivity(dialogIntent);
	    				}
	    			} else { //normal
	    				alarm_Cancel(context);
	    				
	    				long music_volume = Util.loadFromSharedPreferences(context, "music_volume", -1);
	    		    	
	    		    	if(music_volume >= 0) {
	    		    		Util.saveToSharedPreferences(context, "music_volume", -1);
	    		    	
	    		    		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    		    	
	    		    		long current_music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	        	        	
	    		    		if(current_music_volume != music_volume && current_music_volume == 0)
	    		    			am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)music_volume, 0);
	    		    	}
	    			}
	    		}
    		}
    	} catch(Exception ex) {
    		Log.e("RingerChangeReceiver", "onReceive error:" + ex.getMessage());
    	}
    }
    
    public static boolean mTempDisableSm = false;
    public static boolean mTempDisableSm2 = false;
       
    /**
     * Clears what an active mute left behind. It cancels the UnmuteReceiver alarm, built with the
     * same target and request code 0 that ScheduleReceiver uses so the cancel matches it. It also
     * removes notification id 0 and the stored restore time, and resets the started state of every
     * schedule, disabling one-shot ones as ScheduleReceiver does when a schedule ends. Any failure
     * is swallowed.
     */
    public void alarm_Cancel(Context context)
    {
	    try{
		      Intent intent = new Intent(context, UnmuteReceiver.class);
		      intent.putExtra("unmute_volume", 0);
		      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		      AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		      try{
		    	  am.cancel(pendingIntent);
		      }catch(Exception ex){
		    	  
		      }
		      
		      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		      notificationManager.cancel(0);
		      
		      Util.saveToSharedPreferences(context, "dialog_restore_time", 0);
		      
		        List<ScheduleActivity.Schedule> lSchedules = Util.loadSchedules(context);
		        for(ScheduleActivity.Schedule schedule : lSchedules)
		        {
		            if(schedule.schedule_started_number > 0)
		            {
		            	schedule.schedule_started_number = 0;
		            	if(!schedule.isRepeat)
		            		schedule.isEnabled = false;
		            }
		        }
		        Util.saveSchedules(context, lSchedules);
	    }catch(Exception ex){
	    	
	    }
     }
}
