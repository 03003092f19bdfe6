/*
 * Exercises quiet-time schedules from the screen to the ringer. The schedule screen's dialogs
 * write "##"-joined records to preferences, and Util.startNextSchedule queues one alarm while
 * storing the boundary in wake_time as hour;;minute. Firing that alarm's PendingIntent switches
 * the ringer and moves wake_time to the next boundary. Helpers idle the main looper before reading
 * dialogs or list rows, since both appear only there. fireScheduleAlarmAt overwrites wake_time
 * before firing, which picks the boundary the firing acts on.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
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

    /**
     * Opens the schedule screen the way the user does, through the main screen's row, and builds
     * it from the intent that click started.
     */
    private ScheduleActivity openFromMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ll_schedule).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Idles first so a dialog shown by the last click exists before it is looked up.
     */
    private static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a time on the schedule's clock face: the hour label, am or pm, then the minute label. */
    private static void pickTime(View timeField, int hourPosition, boolean pm, int minutePosition) {
        timeField.performClick();
        Dialog timeDialog = latestDialog();
        View face = timeDialog.findViewById(R.id.time_picker);
        DialogActivityTest.tapClock(face, hourPosition);
        // The am and pm targets sit near the bottom corners, with a radius taken from the face
        // size. For a 400 by 400 face the radius is 200 × 0.82 × 0.19 ≈ 31.2, so a pm tap lands
        // near (362.6, 362.6) and an am tap near (37.4, 362.6).
        float ampmRadius = Math.min(face.getWidth(), face.getHeight()) / 2f * 0.82f * 0.19f;
        float x = pm ? face.getWidth() - ampmRadius * 1.2f : ampmRadius * 1.2f;
        DialogActivityTest.tap(face, x, face.getHeight() - ampmRadius * 1.2f);
        DialogActivityTest.tapClock(face, minutePosition);
        // The picked time reaches the schedule dialog only when OK is pressed.
        timeDialog.findViewById(R.id.schedule_time_ok).performClick();
    }

    /**
     * Lays the list out at 480 by 2000 and returns the child at that index. This equals the row at
     * that position only while the list is scrolled to its top.
     */
    private static View row(ScheduleActivity activity, int position) {
        return TestState.listRow((ListView) activity.findViewById(R.id.list_schedule), position);
    }

    private static Switch rowSwitch(View row) {
        // Each row's second child is its on/off switch.
        return (Switch) ((ViewGroup) row).getChildAt(1);
    }

    /**
     * The row's first child opens its menu; item 0 edits the schedule and item 1 deletes it.
     */
    private static void chooseFromRowMenu(View row, int item) {
        ((ViewGroup) row).getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    @Test
    public void scheduleScreenAddsEditsDeletesAndSwitches() {
        Util.saveToSharedPreferences(app, "ch_use_24", 1L);
        ScheduleActivity activity = openFromMain();
        // The action bar's menu, as the host builds it.
        android.view.Menu menu = new PopupMenu(activity, activity.findViewById(R.id.list_schedule)).getMenu();
        // onCreateOptionsMenu inflates into the popup's empty menu. The action_onoff item's action
        // view is the global schedule switch, and checking it stores switch_schedule as 1.
        activity.onCreateOptionsMenu(menu);
        Switch onOff = (Switch) menu.findItem(R.id.action_onoff).getActionView();
        onOff.setChecked(true);
        assertEquals(1L, Util.loadFromSharedPreferences(app, "switch_schedule", 0L));

        shadowOf(activity).clickMenuItem(R.id.action_new);
        Dialog dialog = latestDialog();
        // Hour label 10 with pm, then 7 with am, are stored in the record as 22;;0 and 7;;0.
        pickTime(dialog.findViewById(R.id.tv_time_start), 10, true, 0);
        pickTime(dialog.findViewById(R.id.tv_time_end), 7, false, 0);
        ((RadioButton) dialog.findViewById(R.id.radioSilence)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.ch_repeat)).setChecked(true);
        GridView days = (GridView) dialog.findViewById(R.id.grid_view);
        ShadowLooper.idleMainLooper();
        // After cells 0 and 6 are tapped, the stored day string reads 0111110 and the row's
        // weekdays start with Mon, Tue.
        days.getAdapter().getView(0, null, days).performClick();
        days.getAdapter().getView(6, null, days).performClick();
        dialog.findViewById(R.id.btn_volume_setting).performClick();
        Dialog volume = latestDialog();
        ((RadioButton) volume.findViewById(R.id.radioManual)).setChecked(true);
        ((SeekBar) volume.findViewById(R.id.seekBarVolumeManual)).setProgress(4);
        // Manual progress 4 reads as 50% and is stored as the record's last field, 4.
        assertEquals("50%", ((TextView) volume.findViewById(R.id.tvValueVolumeManual)).getText().toString());
        volume.findViewById(R.id.schedule_ok).performClick();
        dialog.findViewById(R.id.schedule_ok).performClick();

        // Comparing with the string after the edit below shows that choosing vibration changes
        // only the eighth field, from 1 to 0.
        assertEquals("1;;22;;0;;7;;0;;1;;0111110;;1;;0;;2;;4", Util.loadFromSharedPreferences(app, "schedules", ""));
        // Saving with the global switch on queues an alarm at once.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        View row = row(activity, 0);
        // ch_use_24 stored as 1 gives the 12-hour form.
        assertEquals("10:00pm - 7:00am", ((TextView) row.findViewById(R.id.tv_schedule_time)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_schedule_weekdays)).getText().toString().startsWith("Mon, Tue"));

        chooseFromRowMenu(row, 0);
        Dialog edit = latestDialog();
        ((RadioButton) edit.findViewById(R.id.radioVibration)).setChecked(true);
        edit.findViewById(R.id.schedule_ok).performClick();
        assertEquals("1;;22;;0;;7;;0;;1;;0111110;;0;;0;;2;;4", Util.loadFromSharedPreferences(app, "schedules", ""));

        // The row switch rewrites only the record's first field, its enabled flag.
        rowSwitch(row(activity, 0)).setChecked(false);
        assertTrue(Util.loadFromSharedPreferences(app, "schedules", "").startsWith("0;;"));
        rowSwitch(row(activity, 0)).setChecked(true);
        assertTrue(Util.loadFromSharedPreferences(app, "schedules", "").startsWith("1;;"));

        // Turning the global switch off stores 0 and removes the queued alarm.
        onOff.setChecked(false);
        assertEquals(0L, Util.loadFromSharedPreferences(app, "switch_schedule", 1L));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        chooseFromRowMenu(row(activity, 0), 1);
        // Deleting the only schedule stores an empty string, not a missing key, so the default x
        // is not returned.
        assertEquals("", Util.loadFromSharedPreferences(app, "schedules", "x"));
    }

    private void fireScheduleAlarm() throws Exception {
        // Sends the queued alarm's PendingIntent by hand and idles so its receiver finishes; the
        // first firing below queues the end alarm that the second firing uses.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleAlarmStartsAndEndsQuietTime() throws Exception {
        Util.saveToSharedPreferences(app, "ch_use_24", 1L);
        Util.saveToSharedPreferences(app, "schedules", "1;;22;;0;;7;;0;;0;;0000000;;1;;0;;2;;4");
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, max, 0);
        Util.saveToSharedPreferences(app, "switch_schedule", 1L);
        // Queues the first alarm for the schedule's start and records wake_time as 22;;0.
        Util.startNextSchedule(app);
        assertEquals("22;;0", Util.loadFromSharedPreferences(app, "wake_time", ""));

        fireScheduleAlarm();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The ring volume from before silencing, here the maximum, is kept in
        // schedule_start_volume.
        assertEquals(max, Util.loadFromSharedPreferences(app, "schedule_start_volume", 0L));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Silent until 7:00am",
                shadowOf(nm).getNotification(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("7;;0", Util.loadFromSharedPreferences(app, "wake_time", ""));
        // After the start, the next alarm is the 7:00 end at its next occurrence.
        assertEquals(DialogActivityTest.nextOccurrence(7, 0), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        fireScheduleAlarm();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The end sets the ring to the schedule's own 50% setting, max / 2 by integer division,
        // rather than the saved start volume, and this schedule ends disabled.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertFalse(Util.loadSchedules(app).get(0).isEnabled);
    }

    @Test
    public void cancelInEditDialogLeavesTheScheduleAsItWas() {
        // Two schedules, the first of them silent; its edit is cancelled below.
        String silent = "1;;22;;0;;7;;0;;0;;0000000;;1;;0;;0;;9";
        Util.saveToSharedPreferences(app, "switch_schedule", 1L);
        Util.saveToSharedPreferences(app, "schedules", silent + "##1;;8;;0;;9;;0;;0;;0000000;;0;;0;;0;;9");
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        chooseFromRowMenu(row(activity, 0), 0);
        Dialog edit = latestDialog();
        ((RadioButton) edit.findViewById(R.id.radioVibration)).setChecked(true);
        // Cancel must drop the vibration choice everywhere, not only in the dialog.
        edit.findViewById(R.id.schedule_cancel).performClick();
        // Toggling the second row makes the screen save its records again, and the first record
        // must still match the silent original.
        rowSwitch(row(activity, 1)).setChecked(false);
        rowSwitch(row(activity, 1)).setChecked(true);
        assertTrue(Util.loadFromSharedPreferences(app, "schedules", "").startsWith(silent + "##"));
        chooseFromRowMenu(row(activity, 0), 0);
        // Reopening the edit dialog shows silence checked again.
        assertTrue(((RadioButton) latestDialog().findViewById(R.id.radioSilence)).isChecked());
    }

    private void fireScheduleAlarmAt(String wakeTime) throws Exception {
        // Setting wake_time first makes the firing act as the boundary named, whatever alarm is
        // queued.
        Util.saveToSharedPreferences(app, "wake_time", wakeTime);
        fireScheduleAlarm();
    }

    @Test
    public void overlappingSchedulesRestoreOnlyAtTheLastEnd() throws Exception {
        // 2 selects the 24-hour form, so the title below reads 23:28.
        Util.saveToSharedPreferences(app, "ch_use_24", 2L);
        // A: 23:25-23:28 silent, every day, the volume from before; B: 23:26-23:27 vibrate, 40%.
        Util.saveToSharedPreferences(app, "schedules",
                "1;;23;;25;;23;;28;;1;;1111111;;1;;0;;1;;9##1;;23;;26;;23;;27;;0;;0000000;;0;;0;;2;;3");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Util.saveToSharedPreferences(app, "switch_schedule", 1L);
        Util.startNextSchedule(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // At 23:25 A silences and at 23:26 B switches to vibrate. At 23:27 B ends while A still
        // runs, so the ringer goes back to silent and the notification names A's end. Only at
        // 23:28 does the ringer return to normal at the 5 it had before A.
        fireScheduleAlarmAt("23;;25");
        fireScheduleAlarmAt("23;;26");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        fireScheduleAlarmAt("23;;27");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Silent until 23:28",
                shadowOf(nm).getNotification(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        fireScheduleAlarmAt("23;;28");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void switchingRunningScheduleOffRestoresVolume() {
        Util.saveToSharedPreferences(app, "switch_schedule", 1L);
        // A schedule seeded as started, with the ringer silent at volume 0, is switched off from
        // its row while it runs.
        Util.saveToSharedPreferences(app, "schedules", "1;;22;;0;;7;;0;;0;;0000000;;1;;1;;2;;4");
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        rowSwitch(row(activity, 0)).setChecked(false);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Switching it off ends the quiet time at once, restoring half the maximum and clearing
        // the started count.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, Util.loadSchedules(app).get(0).schedule_started_number);
    }
}
