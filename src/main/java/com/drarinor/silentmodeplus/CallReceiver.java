package com.drarinor.silentmodeplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receives the phone-state broadcast: a ringing phone starts CallReceiverService with the
 * incoming number, an idle one stops it, so that the next call starts it again.
 */
public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			CallReceiverService.startAlarm(context, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			CallReceiverService.stopAlarm(context);
		}
	}
}
