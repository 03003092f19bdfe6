/*
 * Checks how a silence is undone, either by the alarm the dialog sets when confirmed or by a
 * ringer-mode broadcast for normal, sent as if the user turned the ringer up by hand. Each test
 * seeds preferences and audio state, then sends a PendingIntent or broadcast and idles the main
 * looper so the receivers run. It then reads back the ringer mode, stream volumes, queued alarms,
 * notification 0 and the stored schedules.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The unmute alarm and the ringer turned back to normal by hand. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private AudioManager audio;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Silences the phone, as the user would, and confirms the dialog with 50% restore volume. */
    private PendingIntent silenceWithDialog() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        Util.saveToSharedPreferences(app, "unmute_volume", 50L);
        ActivityController<DialogActivity> controller =
                Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)).setup();
        // Confirming the dialog queues the unmute alarm read below, with the stored 50 as the
        // restore volume.
        controller.get().mContentView.findViewById(R.id.ll_ok).performClick();
        controller.pause().stop().destroy();
        // The alarm's operation is the unmute broadcast. Robolectric does not fire alarms by
        // itself, so callers send it.
        return shadowOf(alarms).peekNextScheduledAlarm().operation;
    }

    @Test
    public void unmuteAlarmRestoresRingerVolumeAndMusic() throws Exception {
        PendingIntent unmute = silenceWithDialog();
        // Sending it directly runs the unmute path now instead of at the alarm time.
        unmute.send();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Half the ring maximum with a floor of 1; for a maximum of 7 the expected volume is 3.
        assertEquals(Math.max(1, max / 2), audio.getStreamVolume(AudioManager.STREAM_RING));
        // Music returns to the 6 it had before silencing.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void unmuteAtRestoreTimeResumesRunningSchedule() {
        Util.saveToSharedPreferences(app, "switch_schedule", 1L);
        Util.saveToSharedPreferences(app, "schedules", "1;;22;;0;;7;;0;;0;;0000000;;0;;1;;0;;9");
        // The schedule switch is on and the restore time is now, so the unmute ends in vibrate
        // mode with notification 0 shown, not in a normal ringer.
        Util.saveToSharedPreferences(app, "dialog_restore_time", System.currentTimeMillis());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The receiver is addressed by class, and the volume comes as an extra rather than from
        // preferences.
        app.sendBroadcast(new Intent(app, UnmuteReceiver.class).putExtra("unmute_volume", 100L));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertNotNull(shadowOf(notifications).getNotification(0));
    }

    private void sendRingerNormal() {
        // Idling after the broadcast lets the registered receiver handle the mode change before
        // the caller asserts.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringerNormalByHandUndoesEverything() {
        silenceWithDialog();
        // Both schedules are seeded as already started. After the manual change both counts drop
        // to 0, the first is switched off and the second, set for every day, stays on.
        Util.saveToSharedPreferences(app, "schedules",
                "1;;22;;0;;7;;0;;0;;0000000;;1;;2;;0;;9##1;;8;;0;;9;;0;;1;;1111111;;1;;1;;0;;9");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        sendRingerNormal();

        // A manual return to normal cancels the unmute alarm, removes the notification and zeroes
        // the stored restore time.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals(0L, Util.loadFromSharedPreferences(app, "dialog_restore_time", -1L));
        java.util.List<ScheduleActivity.Schedule> schedules = Util.loadSchedules(app);
        assertEquals(0, schedules.get(0).schedule_started_number);
        assertFalse(schedules.get(0).isEnabled);
        assertEquals(0, schedules.get(1).schedule_started_number);
        assertEquals(true, schedules.get(1).isEnabled);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ringerNormalWhileDialogShowsOnlyBringsMusicBack() {
        silenceWithDialog();
        // Marking the dialog as on screen makes the receiver skip the full undo.
        DialogActivity.IS_DIALOG_SHOW = true;
        sendRingerNormal();
        // The unmute alarm survives; only music is restored and the flag is cleared.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(DialogActivity.IS_DIALOG_SHOW);
    }
}
