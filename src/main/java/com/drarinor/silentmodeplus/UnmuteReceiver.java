/*
 * Restores the ringer when a mute ends. If the ringer is not in normal mode, it switches to normal
 * and sets the ring volume from the "unmute_volume" extra as a percentage of the maximum. It then
 * puts back a saved music volume and posts a ticker with the restored level. It clears
 * "schedule_start_volume" first so the next schedule can record its own starting volume.
 */
package com.drarinor.silentmodeplus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class UnmuteReceiver extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
    	try
    	{
    		Util.saveToSharedPreferences(context, "schedule_start_volume", 0);
    	
    		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
	        
	        if(am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
	        {
	        	am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	        
	        	// ScheduleReceiver stores this extra as a long; a missing key falls back to 100
	        	// percent.
	        	long lVolume = intent.getExtras().getLong("unmute_volume", 100);
	        	
	    		if(DialogActivity.MAX_SOUND==0)
				{
					
					DialogActivity.MAX_SOUND = am.getStreamMaxVolume(AudioManager.STREAM_RING);
					
				}
	    		
	    		// Same scaling as in ScheduleReceiver: 30% of 15 gives 4.5, so 4, and any result
	    		// of 0 is raised to 1.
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
	            String sMessage = String.format(sVolumeWasRestored, lVolume+"") + "%";
	            
	            long timeToAlarm = Util.loadFromSharedPreferences(context, "dialog_restore_time", 0);
				
	            long now = System.currentTimeMillis();
				// The distance to "dialog_restore_time" is taken in either direction. Within 10
				// seconds this broadcast is treated as that restore, and a true result from
				// Util.resumeScheduleIfOngoing suppresses the ticker.
				long diff = (now-timeToAlarm);
				if(diff<0)
					diff = -diff;
				
				boolean bSkipNotification = false;
				if(diff <10000)
				{
					bSkipNotification = Util.resumeScheduleIfOngoing(context);
				}
				
				if(!bSkipNotification)
				{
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
		            
		            // Cancelling id 0 straight after posting removes both this notification and
		            // any earlier one under that id.
		            notificationManager.cancel(0);
				}
	    	}
	        else
	        	notificationManager.cancel(0); 
     	}
        catch(Exception ex){
        	
        	Log.e("UnmuteReceiver", "onReceive error:" + ex.getMessage());
        }
    }
    
}
