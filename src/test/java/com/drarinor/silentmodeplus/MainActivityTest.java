package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static void addLauncherApp(Context context, String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        Intent main = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(main, info);
    }

    @Test
    public void settingsScreenShowsCountsAndSavesRows() {
        Context c = context();
        Util.saveToSharedPreferences(c, "blacklist", "com.a;;com.b");
        Util.saveToSharedPreferences(c, "whitelist", "com.other.alarmclock");
        Util.saveToSharedPreferences(c, "whitelist_contacts", "1;;null;;123;;null;;null;;null##1;;null;;456;;null;;null;;null");
        Util.saveToSharedPreferences(c, "schedules", "1;;22;;0;;7;;0;;0;;0000000;;1;;0;;0;;9");
        addLauncherApp(c, "com.vendor.camera", "Camera");
        addLauncherApp(c, "com.other.alarmclock", "Clock");
        addLauncherApp(c, "com.plain.app", "Plain");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        assertEquals("(3)", ((TextView) activity.findViewById(R.id.tv_blacklist_title_count)).getText().toString());
        assertEquals("(2)", ((TextView) activity.findViewById(R.id.tv_whitelist_title_count)).getText().toString());
        assertEquals("3 calls, 5 minutes, maximum volume",
                ((TextView) activity.findViewById(R.id.tv_repeat_description)).getText().toString());

        activity.findViewById(R.id.ll_disable_sm).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.ch_disable_sm)).isChecked());
        assertEquals(1L, Util.loadFromSharedPreferences(c, "ch_disable_sm", -1L));
        activity.findViewById(R.id.ll_use_24).performClick();
        long use24 = Util.loadFromSharedPreferences(c, "ch_use_24", -1L);
        assertEquals(((CheckBox) activity.findViewById(R.id.ch_use_24)).isChecked() ? 2L : 1L, use24);

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        ((Switch) activity.findViewById(R.id.switch_schedule)).setChecked(true);
        assertEquals(1L, Util.loadFromSharedPreferences(c, "switch_schedule", 0L));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        ((Switch) activity.findViewById(R.id.switch_schedule)).setChecked(false);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }
}
