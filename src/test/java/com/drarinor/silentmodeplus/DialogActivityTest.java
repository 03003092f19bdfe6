/*
 * Exercises the silent-mode dialog from start to finish. Ringer-mode broadcasts must open it
 * unless settings or a blacklisted foreground app forbid it. Its controls, including the duration
 * and time clock faces, the hour, minute and time buttons, the volume arc and the settings menu,
 * write preferences that OK turns into a scheduled alarm aimed at UnmuteReceiver. Helpers open and
 * close the dialog, tap points on faces by clock position, and compute the expected trigger times
 * against which each alarm is compared. The remaining tests cover cancel, undo of the last
 * blacklist entry, and the rating prompt shown after enough confirmations.
 */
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

import com.drarinor.silentmodeplus.UI.ArcView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
        // Idling lets the receiver handle the broadcast before the test looks for a started
        // activity.
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private ActivityController<DialogActivity> openDialog() {
        return Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)).setup();
    }

    private static void close(ActivityController<DialogActivity> controller) {
        // Pause, stop and destroy run in the order the lifecycle requires.
        controller.pause().stop().destroy();
    }

    @Test
    public void ringerSilentOpensDialogUnlessDisabledOrBlacklisted() throws Exception {
        // Four cases, each after a state reset: plain silent opens the dialog; with
        // "ch_disable_vibration" set, vibrate opens nothing; silent while a blacklisted package's
        // activity is on top opens nothing; with "ch_disable_sm" set, neither vibrate nor silent
        // opens anything.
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
        // With nothing stored, the dialog starts at a two-hour duration.
        assertEquals("02", ((android.widget.TextView) dialog.mContentView.findViewById(R.id.duration_hour)).getText().toString());

        long before = System.currentTimeMillis();
        // OK must finish the dialog. It schedules an alarm about two hours ahead (within a minute)
        // that fires UnmuteReceiver with volume 100, posts notification 0, saves the music volume
        // of 5 and mutes the music stream.
        dialog.mContentView.findViewById(R.id.ll_ok).performClick();
        assertTrue(dialog.isFinishing());
        close(controller);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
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
        // Cancel in a second dialog removes the pending alarm and stores 0 as
        // "dialog_restore_time".
        second.get().mContentView.findViewById(R.id.ll_cancel).performClick();
        close(second);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0L, Util.loadFromSharedPreferences(app, "dialog_restore_time", -1L));
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down event 50 ms later at the same point, so the view sees a
        // short tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the label at the given clock position (0 at the top, 12 positions) of a clock face. */
    static void tapClock(View face, int position) {
        // The same ring ratio as a 12-hour face uses, so position p lies at p × 30 degrees; for
        // example, position 3 is level with the centre on its right.
        float radius = Math.min(face.getWidth(), face.getHeight()) / 2f * 0.82f * 0.81f;
        double radians = Math.toRadians(position * 30);
        tap(face, face.getWidth() / 2f + (float) (radius * Math.sin(radians)),
                face.getHeight() / 2f - (float) (radius * Math.cos(radians)));
    }

    /** The next moment at hourOfDay:minute, as an alarm clock counts it. */
    static long nextOccurrence(int hourOfDay, int minute) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(java.util.Calendar.MINUTE, minute);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        // Only a time strictly earlier than now moves to the next day, so if it is 10:00,
        // nextOccurrence(9, 30) gives tomorrow at 9:30.
        if (c.getTimeInMillis() < System.currentTimeMillis()) {
            c.add(java.util.Calendar.DATE, 1);
        }
        return c.getTimeInMillis();
    }

    /** Cancel, the arc and OK, one row at the dialog's foot, lie on the screen. */
    private static void assertBottomRowShows(ActivityController<DialogActivity> controller) {
        ShadowLooper.idleMainLooper();
        View ok = controller.get().mContentView.findViewById(R.id.ll_ok);
        int[] at = new int[2];
        ok.getLocationOnScreen(at);
        // The OK row's bottom edge must not pass the display height.
        assertTrue(at[1] + ok.getHeight() <= ok.getResources().getDisplayMetrics().heightPixels);
    }

    private long okAndGetAlarmTime(ActivityController<DialogActivity> controller) {
        assertBottomRowShows(controller);
        controller.get().mContentView.findViewById(R.id.ll_ok).performClick();
        close(controller);
        // An alarm must be pending, or this call throws.
        return shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void durationSliderSetsWhatOkArms() {
        ActivityController<DialogActivity> controller = openDialog();
        View face = controller.get().mContentView.findViewById(R.id.duration_picker);
        ShadowLooper.idleMainLooper();
        // Position 3 means three hours, 3 × 3 600 000 = 10 800 000 ms, stored with 3 hours, 0
        // minutes and shown as "03".
        tapClock(face, 3);
        assertEquals(10800000L, Util.loadFromSharedPreferences(app, "unmute_time", 0L));
        assertEquals(3L, Util.loadFromSharedPreferences(app, "duration_hour", -1L));
        assertEquals(0L, Util.loadFromSharedPreferences(app, "duration_min", -1L));
        assertEquals("03", ((android.widget.TextView) controller.get().mContentView.findViewById(R.id.duration_hour)).getText().toString());
        // A release while input is disabled picks nothing.
        ((com.drarinor.silentmodeplus.UI.RadialPickerLayout) face).trySettingInputEnabled(false);
        // With input disabled, a tap at position 5 leaves the three-hour value stored.
        tapClock(face, 5);
        assertEquals(10800000L, Util.loadFromSharedPreferences(app, "unmute_time", 0L));
        long before = System.currentTimeMillis();
        assertTrue(Math.abs(okAndGetAlarmTime(controller) - before - 10800000L) < 60000);
    }

    @Test
    public void durationButtonsSetWhatOkArms() {
        // With "last_mode" set to 2, the dialog opens on the duration buttons. One hour plus
        // thirty minutes gives 5 400 000 ms, which OK must arm.
        Util.saveToSharedPreferences(app, "last_mode", 2L);
        ActivityController<DialogActivity> controller = openDialog();
        View content = controller.get().mContentView;
        content.findViewById(R.id.btn_hour_1).performClick();
        content.findViewById(R.id.btn_min_30).performClick();
        assertEquals(5400000L, Util.loadFromSharedPreferences(app, "unmute_time", 0L));
        long before = System.currentTimeMillis();
        assertTrue(Math.abs(okAndGetAlarmTime(controller) - before - 5400000L) < 60000);
    }

    @Test
    public void timeSliderSetsClockTimeOnTheFace() {
        Util.saveToSharedPreferences(app, "last_mode", 3L);
        Util.saveToSharedPreferences(app, "ch_use_24", 2L);
        ActivityController<DialogActivity> controller = openDialog();
        View face = controller.get().mContentView.findViewById(R.id.time_picker);
        ShadowLooper.idleMainLooper();
        // The face needs a real size for tapClock to aim at its labels.
        assertTrue(face.getWidth() > 0);
        tapClock(face, 9);
        assertEquals(9L, Util.loadFromSharedPreferences(app, "time_hour", -1L));
        // The hour tap at 9 moves the face to minutes, where position 6 is 30. The stored AM/PM
        // value is 0, and OK arms the next 9:30.
        tapClock(face, 6);
        assertEquals(30L, Util.loadFromSharedPreferences(app, "time_min", -1L));
        assertEquals(0L, Util.loadFromSharedPreferences(app, "time_ampm", -1L));
        assertEquals(nextOccurrence(9, 30), okAndGetAlarmTime(controller));
    }

    @Test
    public void timeButtonsSetClockTime() {
        Util.saveToSharedPreferences(app, "last_mode", 4L);
        Util.saveToSharedPreferences(app, "ch_use_24", 1L);
        ActivityController<DialogActivity> controller = openDialog();
        View content = controller.get().mContentView;
        // PM with hour 7 and minute 45 means 19:45, which OK must arm at its next occurrence.
        content.findViewById(R.id.btn_pm).performClick();
        content.findViewById(R.id.btn_time_hour_7).performClick();
        content.findViewById(R.id.btn_time_min_45).performClick();
        assertEquals(nextOccurrence(19, 45), okAndGetAlarmTime(controller));
    }

    @Test
    public void modeButtonKeepsTheChosenEndAndArcSavesVolume() {
        ActivityController<DialogActivity> controller = openDialog();
        DialogActivity dialog = controller.get();
        // The mode button stores mode 3 and stores a clock time about two hours ahead, within six
        // minutes, so the chosen end is kept.
        dialog.mContentView.findViewById(R.id.back_time_duration).performClick();
        assertEquals(3L, Util.loadFromSharedPreferences(app, "last_mode", -1L));
        long twoHours = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
        assertTrue(Math.abs(dialog.getNextAlarmTime(
                (int) Util.loadFromSharedPreferences(app, "time_hour", 0L),
                (int) Util.loadFromSharedPreferences(app, "time_min", 0L),
                (int) Util.loadFromSharedPreferences(app, "time_ampm", 0L)) - twoHours) < 6 * 60000);

        ArcView arc = (ArcView) dialog.mContentView.findViewById(R.id.dialog_volume);
        ShadowLooper.idleMainLooper();
        // The ring's centre is 20 dp in from the arc's lower right corner; 50 degrees snaps to 54.
        float centre = arc.getWidth() - 20 * arc.getResources().getDisplayMetrics().density;
        double angle = Math.toRadians(50);
        // The tap is 30 px up and to the left of the ring's centre at 50 degrees.
        float x = centre - (float) (30 * Math.cos(angle));
        float y = centre - (float) (30 * Math.sin(angle));
        tap(arc, x, y);
        assertEquals(60L, Util.loadFromSharedPreferences(app, "unmute_volume", -1L));
        // A second tap on the same value changes nothing; a value set afterwards still moves the arc.
        tap(arc, x, y);
        arc.setProgress(30);
        // From the asserts, progress 60 maps to 54 degrees and progress 30 to 27, which is 0.9
        // degree per unit.
        assertEquals(27, arc.getAngle());
        arc.setProgress(60);
        // After the arc is set back to 60, OK must carry 60 as "unmute_volume" in the alarm's
        // intent.
        okAndGetAlarmTime(controller);
        assertEquals(60L, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("unmute_volume", -1));
    }

    private View openMenu(DialogActivity dialog) {
        dialog.mContentView.findViewById(R.id.back_settings).performClick();
        // The settings button shows a popup window, and its content view holds the menu rows.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    @Test
    public void menuRowsSwitchModeAndFlipSettings() {
        ActivityController<DialogActivity> controller = openDialog();
        DialogActivity dialog = controller.get();
        // The menu is opened afresh before each row. Button mode stores 2 and builds the buttons
        // content, mute media stores 0, ignore whitelist stores 1, and settings starts
        // MainActivity.
        openMenu(dialog).findViewById(R.id.llButtonMode).performClick();
        assertEquals(2L, Util.loadFromSharedPreferences(app, "last_mode", -1L));
        assertNotNull(dialog.content_duration_buttons);
        openMenu(dialog).findViewById(R.id.llMuteMedia).performClick();
        assertEquals(0L, Util.loadFromSharedPreferences(app, "mute_media", -1L));
        openMenu(dialog).findViewById(R.id.llIgnoreWhitelist).performClick();
        assertEquals(1L, Util.loadFromSharedPreferences(app, "ignore_whitelist", -1L));
        openMenu(dialog).findViewById(R.id.btnSetting).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        close(controller);
    }

    @Test
    public void undoRemovesLastBlacklistEntryAndReopensDialog() {
        // Entries are separated by ";;". Undo drops the last one, leaving "com.a", and starts the
        // dialog again.
        Util.saveToSharedPreferences(app, "blacklist", "com.a;;com.b");
        ActivityController<DialogActivity> controller = openDialog();
        controller.get().createUndoDialog();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_undo).performClick();
        close(controller);
        assertEquals("com.a", Util.loadFromSharedPreferences(app, "blacklist", ""));
        assertEquals(DialogActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seventhOkStartsRateActivity() {
        // With the counter at 6, the next OK starts RateActivity and stores -1 as the counter.
        Util.saveToSharedPreferences(app, "open_sm_counter", 6L);
        ActivityController<DialogActivity> controller = openDialog();
        okAndGetAlarmTime(controller);
        Intent rate = nextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(-1L, Util.loadFromSharedPreferences(app, "open_sm_counter", 0L));

        RateActivity activity = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.TextView message = (android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_description);
        // The message must be wider than half the screen, wrap onto several lines and be tall
        // enough for its whole layout plus padding.
        assertTrue(message.getWidth() > message.getResources().getDisplayMetrics().widthPixels / 2);
        assertTrue(message.getLineCount() > 1);
        assertTrue(message.getHeight() >= message.getLayout().getHeight() + message.getTotalPaddingTop() + message.getTotalPaddingBottom());
        // The buy button must open the store page for this package and finish the activity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buy).performClick();
        assertEquals("market://details?id=com.drarinor.silentmodeplus", nextStartedActivity().getData().toString());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        RateActivity closed = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        // A second instance checks that the close button also finishes the activity.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(closed.isFinishing());
    }
}
