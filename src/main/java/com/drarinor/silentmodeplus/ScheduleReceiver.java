/*
 * Runs the schedule logic for one trigger time read from the "wake_time" preference. It ends
 * running schedules whose end time matches, starts enabled schedules whose start time matches,
 * then sets the ringer and notification to suit. A first pass over the saved schedules handles
 * endings and finds the running schedule with the highest started number; a second pass handles
 * starts and numbers them from 1. Its own mode change is flagged through
 * RingerChangeReceiver.mTempDisableSm. The updated list is saved and handed to any registered
 * OnScheduleListener.
 */
package com.drarinor.silentmodeplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class ScheduleReceiver extends BroadcastReceiver{
    
	/**
	 * Holds one listener at a time; registering replaces the previous one, and it is called on the
	 * thread running onReceive after each run.
	 */
	private static OnScheduleListener mOnScheduleListener;
	public static void registerOnEventListener(OnScheduleListener oScheduleListener)
	{
		mOnScheduleListener = oScheduleListener;
	}
	
	public static void unregisterOnEventListener()
	{
		mOnScheduleListener = null;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        
        try
        {
        	
        	long lSchedule = Util.loadFromSharedPreferences(context, "switch_schedule", 0);
    		
    		// Any value other than 1 turns scheduling off entirely, including the call to
    		// Util.startNextSchedule.
    		if(lSchedule==1)
    		{	

		        String sWakeTime = Util.loadFromSharedPreferences(context, "wake_time", "");
		        // The trigger time is split into hour and minute on ";;", and the hour and minute
		        // are compared with each schedule's start and end, so only exact minute matches
		        // act.
		        String[] aWakeTime = Util.splitString(sWakeTime, ";;");
		        if(aWakeTime != null)
		        {
		        	try
		        	{
			            
			            int iHour = Integer.parseInt(aWakeTime[0]);
			            int iMin = Integer.parseInt(aWakeTime[1]);
			            int iMaxScheduleStartedNumber = 0; 
			            int iNewScheduleStartedNumber = 0;
			            boolean bRestoreVolume = false;
			            boolean isSilent = false;
			            int iSilenceUntilHour = 0;
			            int iSilenceUntilMin = 0;
			            int iStartEndWhichSchedule = -1;
			            int iWhichSchedule = -1;
			            List<ScheduleActivity.Schedule> lSchedules = Util.loadSchedules(context);
			            
			            
			            int iSchedule = -1;
			            
			            for(ScheduleActivity.Schedule schedule : lSchedules)
			            {
			            	iSchedule++;
			            	if(schedule.isEnabled)
			            	{
			            	   
			                	int iEndHour = schedule.end_hour;
			                    int iEndMin = schedule.end_min;
			                    
			                    // Only a running schedule can end here; resetting its started
			                    // number to 0 also keeps it out of the maximum found just below.
			                    if(schedule.schedule_started_number > 0)
			                    {
			                    	boolean bSkipDay = false;
		    	    		    	if(schedule.isRepeat)
		    	    		    	{
		    	    		    		Calendar calendar = Calendar.getInstance();
		    	    		    		int today = calendar.get(Calendar.DAY_OF_WEEK);
		    	    		    		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives an
		    	    		    		// index 0 to 6 into repeat_days. When a schedule crosses
		    	    		    		// midnight, or its start minute equals or follows its end
		    	    		    		// minute within the same hour, the end falls on the next
		    	    		    		// day, so the start day is checked instead: a Sunday 07:00
		    	    		    		// end after a 22:00 start gives 1, then 0, then -1, which
		    	    		    		// wraps to 6 for Saturday.
		    	    		    		today--;
		    	    		    		//if start hour>end hour then today--
		    	    		    		if(schedule.start_hour > schedule.end_hour)
		    	    		    			today--;
		    	    		    		else if(schedule.start_hour == schedule.end_hour && schedule.start_min >= schedule.end_min)
		    	    		    			today--;
		    	    		    		
		    	    		    		if(today==-1)
		    	    		    			today = 6;
		    	    		    		
		    	    		    		if(!schedule.repeat_days[today])
		    	    		    		{
		    	    		    			bSkipDay = true;
		    	    		    		}
		    	    		    	}
		                    	
			                    	if(iEndHour == iHour && iEndMin == iMin && !bSkipDay)
			                    	{
			                    		
			                    		if(schedule.schedule_started_number > 0)
			                    		{
			                    			schedule.schedule_started_number = 0;
			                    			if(!schedule.isRepeat)
			                    				schedule.isEnabled = false;
			                    		}
			                    		
			                    		bRestoreVolume = true;
			                    		iStartEndWhichSchedule = iSchedule;
			                    		
			                    	}
				                    
			                    }
    					 	
		    				
		    				// Tracks the running schedule with the highest started number. Its
		    				// silence type, end time and index stay in effect when nothing starts
		    				// this minute.
		    				if(schedule.schedule_started_number > iMaxScheduleStartedNumber)
			    	    	{
			    	    		iMaxScheduleStartedNumber = schedule.schedule_started_number;
			    	    		isSilent = schedule.isSilence;
			    	    		iSilenceUntilHour = schedule.end_hour;
			    	    		iSilenceUntilMin = schedule.end_min;
			    	    		iWhichSchedule = iSchedule;
			    	    	}
			            	}
			            	else
			            	{
			            		//if disabled=> no started
			            		schedule.schedule_started_number = 0;
			            	}
			            }
			            
			            
			    	    
			    	    // Each schedule starting now gets the next number from 1 up and overrides
			    	    // the mode, end time and index. When several start together, the last one
			    	    // in list order decides them.
			    	    int iSchedule2 = -1;
			    	    
			    	    for(ScheduleActivity.Schedule schedule : lSchedules)
			    	    {
			    	    	iSchedule2++;
			    	    	if(schedule.isEnabled)
			    	    	{
			    	    	    
				    	    	int iStartHour = schedule.start_hour;
				    	    	int iStartMin = schedule.start_min;
				    	    	
			    	    		boolean bSkipDay = false;
			    	    	
			    	    		if(schedule.isRepeat)
			    	    		{
			    	    			Calendar calendar = Calendar.getInstance();
				    	    		int today = calendar.get(Calendar.DAY_OF_WEEK);
				    	    		
				    	    		// A start is checked against its own day, so no midnight shift
				    	    		// is applied; the index runs from 0 for Sunday to 6 for
				    	    		// Saturday.
				    	    		today--;
				    	    		
				    	    		if(!schedule.repeat_days[today])
				    	    		{
				    	    			bSkipDay = true;
				    	    		}
			    	    		}
				    	    	
				    			if(iStartHour == iHour && iStartMin == iMin && !bSkipDay)
				    			{
				    				iNewScheduleStartedNumber++;
				    				
				    				schedule.schedule_started_number = iNewScheduleStartedNumber;
				    	    		isSilent = schedule.isSilence;
				    	    		iSilenceUntilHour = schedule.end_hour;
				    	    		iSilenceUntilMin = schedule.end_min;	
				    	    		iWhichSchedule = iSchedule2;
				    			}
			    	    	}
			    	 	}
			    	    
			    	    long time_to_restore = Util.loadFromSharedPreferences(context, "dialog_restore_time", 0);
			    	    
			    	    long time_now = System.currentTimeMillis();
			    	    
			    	    // While the stored restore time lies in the future, the ringer is left
			    	    // alone, but the schedules are still saved below. A stored 0 never blocks.
			    	    if(time_now>=time_to_restore)
			    	    {
			    	    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					 		
			    	    	// A schedule that still runs after another ends keeps its own mode and
			    	    	// notification; only the last end restores the ringer.
			    	    	if(iNewScheduleStartedNumber > 0 || (bRestoreVolume && iMaxScheduleStartedNumber > 0))
				   			{	
				   				
					        	// The ring volume from before the first start is kept in
					        	// "schedule_start_volume". A stored value above 0 means one is
					        	// already saved, so a later start does not overwrite it.
					        	if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) 
					        	{
					        		
					        		int iVolume = am.getStreamVolume(AudioManager.STREAM_RING);
					        		if(iVolume > 0)
					        		{
					        			
						        		if(Util.loadFromSharedPreferences(context, "schedule_start_volume", 0)<=0)
							        	{
						        			
							        		Util.saveToSharedPreferences(context, "schedule_start_volume", iVolume);
							        	}
					        		}
					        		
					        	}
					        	
					        	// Setting mTempDisableSm right before the mode change makes
					        	// RingerChangeReceiver drop the broadcast it causes instead of
					        	// opening its dialog.
					        	if(am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE && !isSilent)
					            {
					        		RingerChangeReceiver.mTempDisableSm = true;
					        		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					        		
					            } else if(am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && isSilent)
					            {
					            	RingerChangeReceiver.mTempDisableSm = true;
					            	am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					            	
					            }
					        	
				            	
					        	boolean bUse24Hours = false;
					    		// 0 follows the system TIME_12_24 setting, where only "24" selects
					    		// 24-hour; 1 forces 12-hour; any other value forces 24-hour.
					    		long l_use_24 = Util.loadFromSharedPreferences(context, "ch_use_24", 0);
					            
					        	if(l_use_24 ==0 )
					    		{
					        		
					        		try{
						    			String timeformat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24); 
						    		
							            if(timeformat!=null && "24".equals(timeformat))
							            {
							               bUse24Hours = true;
							            } 
					        		}catch(Exception exx){
					        			bUse24Hours = false;
					        		}
					            
					        		
					    		} else {
					    			if(l_use_24 == 1)
					    				bUse24Hours = false;
					    			else
					    				bUse24Hours = true;
					    		}
					        	
					        	
					            String sTime = Util.getTimeText(iSilenceUntilHour, iSilenceUntilMin, bUse24Hours, false);
			        	
					            Intent unmuteIntent = new Intent(context, UnmuteReceiver.class);
			        	
					            long lVolume = 0;
					            try
					            {
					            // iWhichSchedule is the schedule that started, or else the one
					            // still running. If getVolumeToRestore throws, the fallback is
					            // "unmute_volume", default 100.
					            lVolume = Util.getVolumeToRestore(lSchedules.get(iWhichSchedule), context);
					            }catch(Exception ex){
					            	lVolume = Util.loadFromSharedPreferences(context, "unmute_volume", 100);
					            }
			    	    	
						    	// These keys keep the end time, restore volume and silence type of
						    	// the current mute for later reads.
						    	Util.saveToSharedPreferences(context, "schedule_dismiss_time", sTime);
						    	Util.saveToSharedPreferences(context, "schedule_dismiss_volume", lVolume);
						    	Util.saveToSharedPreferences(context, "schedule_dismiss_isSilent", isSilent?1:0);
						    	
						    	unmuteIntent.putExtra("unmute_volume", lVolume);
						    	// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
						    	// pending intent to UnmuteReceiver, so only the latest restore
						    	// volume is carried.
						    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, unmuteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
								
					 			Util.showNotification(context, pendingIntent, sTime, isSilent);
				   			}
					        else if (bRestoreVolume)
				            {
				            	// From Lollipop on, normal mode is set even when the ringer
				            	// already reports normal.
				            	if(am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				            	{
				            		
				            		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				            		
				            		
						            long lVolume = 0;
						            try
						            {
						            // The schedule that ended here gives its own restore choice. If
						            // getVolumeToRestore throws, "unmute_volume" is used.
						            lVolume = Util.getVolumeToRestore(lSchedules.get(iStartEndWhichSchedule), context);
						            }catch(Exception ex){
						            	lVolume = Util.loadFromSharedPreferences(context, "unmute_volume", 100);
						            }
					        
						            // Clearing the saved start volume lets the next schedule
						            // record a fresh one.
						            Util.saveToSharedPreferences(context, "schedule_start_volume", 0);
						            // The maximum ring level is read once and cached in
						            // DialogActivity.MAX_SOUND.
						            if(DialogActivity.MAX_SOUND==0)
									{
										DialogActivity.MAX_SOUND = am.getStreamMaxVolume(AudioManager.STREAM_RING);
									}
						            // The percentage is scaled to the maximum and truncated: 50%
						            // of 7 gives 3.5, so 3. 10% gives 0.7, so 0, which is raised
						            // to 1 so restoring never leaves the ring volume at zero.
						            float fVolume = (DialogActivity.MAX_SOUND * ((float)lVolume / 100.0f));
									int alarmVolume = (int)fVolume;
								
									if (alarmVolume == 0)
									{
										alarmVolume = 1;
					            	}
								
									am.setStreamVolume(AudioManager.STREAM_RING, alarmVolume, 0);
		    		    	

									long music_volume = Util.loadFromSharedPreferences(context, "music_volume", -1);
			    		    	
			    		    		if(music_volume >= 0) {
			    		    			Util.saveToSharedPreferences(context, "music_volume", -1);
			    		    	
			    		    			long current_music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			        	        	
			    		    			if(current_music_volume != music_volume && current_music_volume == 0)
			    		    				am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)music_volume, 0);
			    		    		}
		    		    	

				            	
				            	String sVolumeWasRestored = context.getResources().getString(R.string.toast_volume_restored);
				            	// The volume number is put into the string resource and "%" is
				            	// appended after the whole text.
				            	String sMessage = String.format(sVolumeWasRestored, lVolume+"") + "%";
				               
						        
						        Notification notification;     
						        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						        { 
						            notification = new Notification.Builder(context)
						                    .setTicker(sMessage)
						                    .setSmallIcon(R.drawable.notification_icon)
						                    .setAutoCancel(true)
						                    .build();
						        }
						        else
						        {
						            notification = new Notification.Builder(context)
						                    .setTicker(sMessage)
						                    .setSmallIcon(R.drawable.notification_icon)
						                    .setAutoCancel(true)
						                    .getNotification();
					        	}
						        
						 		
						 		notificationManager.notify(0, notification);
				            	}
				            	
				            	
				 		        // Removes notification id 0 whenever a schedule ended with none
				 		        // left running, including straight after the ticker above.
				 		        notificationManager.cancel(0);
				            }
			    	    }
			            
			        	
	    				// Saving happens even when the restore time blocked the ringer changes, so
	    				// started numbers and one-shot disabling are still stored.
	    				Util.saveSchedules(context, lSchedules); 	
			            
			        	if(mOnScheduleListener!=null)
					     	mOnScheduleListener.update(lSchedules);
		        	}catch(Exception ex2){
		        		Log.e("ScheduleReceiver", "Error: " + ex2.getMessage());
		        	}
		 		        }
	    		
	    		// Called after every run while scheduling is on, even when the "wake_time" block
	    		// was skipped or threw.
	    		Util.startNextSchedule(context);
	    		} 
        }catch(Exception ex){
        	Log.e("ScheduleReceiver", "onReceive error:" + ex.getMessage());
        }
    }
    
    
    /**
     * Implemented by code that wants the schedule list after each run, with started numbers and
     * enabled flags as just saved.
     */
    public interface OnScheduleListener
    {
    	void update(List<ScheduleActivity.Schedule> lSchedules);
    }
        
}
