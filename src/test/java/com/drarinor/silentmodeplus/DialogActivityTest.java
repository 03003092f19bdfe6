package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
    private Application app;
    private AudioManager audio;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void sendRingerMode(int mode) {
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private ActivityController<DialogActivity> openDialog() {
        return Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)).setup();
    }

    private static void close(ActivityController<DialogActivity> controller) {
        controller.pause().stop().destroy();
    }

    @Test
    public void ringerSilentOpensDialogUnlessDisabledOrBlacklisted() throws Exception {
        sendRingerMode(AudioManager.RINGER_MODE_SILENT);
        Intent started = nextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());

        TestState.reset();
        Util.saveToSharedPreferences(app, "ch_disable_vibration", 1L);
        sendRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertNull(nextStartedActivity());

        TestState.reset();
        Util.saveToSharedPreferences(app, "blacklist", "com.game");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.game", "com.game.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        sendRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(nextStartedActivity());

        TestState.reset();
        Util.saveToSharedPreferences(app, "ch_disable_sm", 1L);
        sendRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        sendRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNull(nextStartedActivity());
    }

    @Test
    public void okArmsUnmuteAlarmAndCancelLeavesNone() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<DialogActivity> controller = openDialog();
        DialogActivity dialog = controller.get();
        assertEquals("02", ((android.widget.TextView) dialog.mContentView.findViewById(R.id.duration_hour)).getText().toString());

        long before = System.currentTimeMillis();
        dialog.mContentView.findViewById(R.id.ll_ok).performClick();
        assertTrue(dialog.isFinishing());
        close(controller);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        long twoHours = 2 * 60 * 60 * 1000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - twoHours) < 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UnmuteReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(100L, fired.getLongExtra("unmute_volume", -1));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));
        assertEquals(5L, Util.loadFromSharedPreferences(app, "music_volume", -1L));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ActivityController<DialogActivity> second = openDialog();
        second.get().mContentView.findViewById(R.id.ll_cancel).performClick();
        close(second);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0L, Util.loadFromSharedPreferences(app, "dialog_restore_time", -1L));
    }
}
