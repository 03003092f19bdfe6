/*
 * Drives the main settings screen under Robolectric, with preferences seeded through Util before
 * setupActivity. Each test then checks what the screen shows, what each click stores back and
 * which intents the clicks start. Every test begins from TestState.reset, so static flags left by
 * an earlier test in the same JVM do not leak in. addLauncherApp fakes installed launcher apps
 * through the shadow package manager. The shadow activity's queue of started intents is read in
 * click order, and each getNextStartedActivity call removes the intent it returns.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @org.junit.Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    private Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Makes a package look like a launcher app. The ResolveInfo is registered for exactly the MAIN
     * plus LAUNCHER intent built below, so only a query with an equal intent finds it.
     * nonLocalizedLabel supplies the label, since the fake package has no resources; the method
     * needs nothing but a Context.
     */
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
    public void settingsScreenShowsCountsAndSavesRows() throws Exception {
        Context c = context();
        // Lists are stored as strings joined by ";;", and contact and schedule records are joined
        // by "##". They are all written before the activity is created, since the screen is
        // checked against them.
        Util.saveToSharedPreferences(c, "blacklist", "com.a;;com.b");
        Util.saveToSharedPreferences(c, "whitelist", "com.other.alarmclock");
        Util.saveToSharedPreferences(c, "whitelist_contacts", "1;;null;;123;;null;;null;;null##1;;null;;456;;null;;null;;null");
        Util.saveToSharedPreferences(c, "schedules", "1;;22;;0;;7;;0;;0;;0000000;;1;;0;;0;;9");
        addLauncherApp(c, "com.vendor.camera", "Camera");
        addLauncherApp(c, "com.other.alarmclock", "Clock");
        addLauncherApp(c, "com.plain.app", "Plain");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView blacklistCount = (TextView) activity.findViewById(R.id.tv_blacklist_title_count);
        // The blacklist count is not asserted at once. waitFor idles the main looper and sleeps 10
        // ms up to 500 times, about five seconds, until the label reads (3), and fails the test if
        // it never does.
        TestState.waitFor(() -> "(3)".equals(blacklistCount.getText().toString()));
        assertEquals("(2)", ((TextView) activity.findViewById(R.id.tv_whitelist_title_count)).getText().toString());
        // No urgent-call settings are stored, so the description shows the defaults.
        assertEquals("3 calls, 5 minutes, maximum volume",
                ((TextView) activity.findViewById(R.id.tv_repeat_description)).getText().toString());

        String[][] rows = {{"ll_disable_sm", "ch_disable_sm"}, {"ll_disable_vibration", "ch_disable_vibration"},
                {"ll_disable_notification", "ch_disable_notification"}};
        // Each row is found by resource name. Clicking the row, not the box, toggles the check box
        // and stores 1; a second click stores 0. The -1 default makes a missing key fail the
        // check.
        for (String[] row : rows) {
            int rowId = c.getResources().getIdentifier(row[0], "id", c.getPackageName());
            int checkId = c.getResources().getIdentifier(row[1], "id", c.getPackageName());
            activity.findViewById(rowId).performClick();
            assertTrue(((CheckBox) activity.findViewById(checkId)).isChecked());
            assertEquals(1L, Util.loadFromSharedPreferences(c, row[1], -1L));
            activity.findViewById(rowId).performClick();
            assertEquals(0L, Util.loadFromSharedPreferences(c, row[1], -1L));
        }
        // The 24-hour row stores 2 when its box ends checked and 1 when it ends unchecked, so the
        // expected value is read from the box after the click.
        activity.findViewById(R.id.ll_use_24).performClick();
        long use24 = Util.loadFromSharedPreferences(c, "ch_use_24", -1L);
        assertEquals(((CheckBox) activity.findViewById(R.id.ch_use_24)).isChecked() ? 2L : 1L, use24);

        // With the enabled schedule seeded above, turning the schedule switch on stores 1 and
        // leaves an alarm queued. Turning it off removes that alarm, so peekNextScheduledAlarm
        // returns null.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        ((Switch) activity.findViewById(R.id.switch_schedule)).setChecked(true);
        assertEquals(1L, Util.loadFromSharedPreferences(c, "switch_schedule", 0L));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        ((Switch) activity.findViewById(R.id.switch_schedule)).setChecked(false);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        ((Switch) activity.findViewById(R.id.switch_repeat)).setChecked(true);
        assertEquals(1L, Util.loadFromSharedPreferences(c, "switch_repeat", 0L));
    }

    /**
     * Clicks a row and returns the data URI of the intent it started. Because the intent is
     * removed from the queue, each call sees only its own click's intent, and a click that starts
     * nothing ends in a NullPointerException.
     */
    private static String startedUri(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void linksStartTheirIntents() {
        Context c = context();
        // Stored so the debug log sent from the email row's popup has a known line to look for.
        Util.saveToSharedPreferences(c, "ch_disable_sm", 1L);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("market://details?id=com.drarinor.silentmodeplus", startedUri(activity, R.id.ll_rate));
        assertEquals("http://www.appmaker.example/products/silentmode/translation", startedUri(activity, R.id.ll_translate));
        assertEquals("market://details?id=com.drarinor.socialframefree", startedUri(activity, R.id.ll_socialframe));
        assertEquals("market://details?id=com.drarinor.unreadgmailbadgefree", startedUri(activity, R.id.ll_unreadgmail));
        assertEquals("market://details?id=com.drarinor.missedcallalarmfree", startedUri(activity, R.id.ll_missedcall));
        assertEquals("market://search?q=pub:DrariNor", startedUri(activity, R.id.ll_more_apps));

        activity.findViewById(R.id.ll_email).performClick();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // action and address are read from that inner intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // A finger held on the row for 800 ms, then lifted: only the popup shows.
        View email = activity.findViewById(R.id.ll_email);
        // Both events share one down time, and the looper is idled 800 ms between them so the
        // long-press timeout passes while the finger is down.
        long down = SystemClock.uptimeMillis();
        email.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        email.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        // The long press must not also count as a click, so no intent is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's first item sends the log, and its text includes "ch_disable_sm: 1" from the
        // value stored above.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        Intent log = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).contains("ch_disable_sm: 1"));
    }

    @Test
    public void freeVersionInstalledOffersUninstall() {
        PackageInfo free = new PackageInfo();
        free.packageName = "com.drarinor.silentmodeplusfree";
        // Having the free edition's package installed makes the activity show an alert dialog when
        // it starts.
        shadowOf(context().getPackageManager()).installPackage(free);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog starts ACTION_DELETE for that package. The looper is idled so the
        // click's work runs before the intent queue is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.drarinor.silentmodeplusfree", delete.getData().toString());
    }
}
