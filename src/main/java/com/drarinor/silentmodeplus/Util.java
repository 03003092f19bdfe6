/*
 * Static helpers that keep every setting in the private "PreferenceManager" preferences, storing
 * schedules and whitelisted contacts as strings with records joined by '##' and fields by ';;'.
 * loadSchedules parses schedules. startNextSchedule arms one ScheduleReceiver alarm for the
 * nearest start or end time. resumeScheduleIfOngoing and disableScheduleIfOngoing apply the
 * enabled schedule with the highest started number to the ringer and the notification.
 * showNotification and hideNotification share notification id 0 and flip 'is_sm_enabled'.
 * isBlacklist, isWhitelist and isPhoneNumberInWhitelist filter packages and callers from the same
 * store, and the rest formats times, builds pulse animations and opens store, email and dialog
 * screens.
 */
package com.drarinor.silentmodeplus;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarinor.silentmodeplus.ScheduleActivity.Schedule;
import com.drarinor.silentmodeplus.WhiteListActivity.Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance state. The mutable state it touches is the preferences file plus the static
 * fields DialogActivity.IS_NOTIFICATION_ON, DialogActivity.MAX_SOUND and
 * RingerChangeReceiver.mTempDisableSm; it also reads MainActivity.MARKET_PREFIX.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * Length in milliseconds of the single-dip pulse built by getPulseAnimator.
     */
    public static final int PULSE_ANIMATOR_DURATION = 280;
    /**
     * Length in milliseconds of the dip-and-overshoot pulse built by getPulseAnimator2.
     */
    public static final int PULSE_ANIMATOR_DURATION2 = 544;

    /**
     * Writes one string under skey. A null sData deletes the key instead, and a null context makes
     * the call do nothing.
     */
    public static void saveToSharedPreferences(Context mContext, String skey, String sData) {
        if (mContext != null) {
            SharedPreferences.Editor editor = mContext.getSharedPreferences(
                    "PreferenceManager", Context.MODE_PRIVATE).edit();

            if (sData == null) {
                editor.remove(skey);
            } else {
                editor.putString(skey, sData);
            }
            // commit() writes synchronously, so the value is on disk when this method returns.
            editor.commit();
        }
    }

    /**
     * Long counterpart of the string writer. Int arguments, such as the 1 passed for
     * 'is_sm_enabled', widen to this overload, so those keys are stored as longs and must be read
     * back with the long loader.
     */
    public static void saveToSharedPreferences(Context mContext, String skey, long data) {
        if (mContext != null) {
            SharedPreferences.Editor editor = mContext.getSharedPreferences(
                    "PreferenceManager", Context.MODE_PRIVATE).edit();
            editor.putLong(skey, data);
            editor.commit();
        }
    }

    /**
     * Returns null when the key is absent or when either argument is null. A key stored as a long
     * makes getString throw ClassCastException, so each key must be read with the type it was
     * written with.
     */
    public static String loadFromSharedPreferences(Context mContext, String skey) {
        String sData = null;
        if (skey != null && mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences("PreferenceManager",
                    Context.MODE_PRIVATE);
            sData = settings.getString(skey, null);
        }
        return sData;
    }

    /**
     * Falls back to defaultString for an absent key. A null key or null context still returns null
     * rather than the default.
     */
    public static String loadFromSharedPreferences(Context mContext, String skey, String defaultString) {
        String sData = null;

        if (skey != null && mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences("PreferenceManager",
                    Context.MODE_PRIVATE);
            sData = settings.getString(skey, defaultString);
        }
        return sData;
    }

    /**
     * Returns defaultLong for an absent key, but 0 rather than the default when the key or context
     * is null. Callers that pass a plain int default such as 0 reach this overload through
     * widening.
     */
    public static long loadFromSharedPreferences(Context mContext, String skey, long defaultLong) {
        long lData = 0;

        if (skey != null && mContext != null) {
            SharedPreferences settings = mContext.getSharedPreferences("PreferenceManager",
                    Context.MODE_PRIVATE);
            lData = settings.getLong(skey, defaultLong);
        }
        return lData;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. On a 480 dpi screen the factor is 3, so 16dp
     * becomes 48px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: 48px on a 480 dpi screen gives 16dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Left-pads a single character with '0'. "5" becomes "05", "" becomes "0", and strings of two
     * or more characters pass through unchanged. src must not be null.
     */
    public static String toTwoDigitString(String src) {
        if (src.length() < 2) {
            return "0" + src;
        } else {
            return src;
        }
    }

    /**
     * Builds a scale pulse on both axes that starts and ends at 1 and reaches decreaseRatio at
     * 27.5% of the 280 ms run, about 77 ms in. The caller must start the returned animator.
     */
    public static ObjectAnimator getPulseAnimator(final View labelToAnimate,
            final float decreaseRatio) {
        Keyframe k0 = Keyframe.ofFloat(0f, 1f);
        Keyframe k1 = Keyframe.ofFloat(0.275f, decreaseRatio);
        Keyframe k2 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", k0, k1, k2);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", k0, k1, k2);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(labelToAnimate, scaleX,
                scaleY);
        pulseAnimator.setDuration(PULSE_ANIMATOR_DURATION);

        return pulseAnimator;
    }

    /**
     * Three-stage pulse over 544 ms on both axes. Scale drops to decreaseRatio at 27.5% (about 150
     * ms), swings to increaseRatio at 69% (about 375 ms), then settles back at 1.
     */
    public static ObjectAnimator getPulseAnimator2(final View labelToAnimate,
            final float decreaseRatio, final float increaseRatio) {
        Keyframe k0 = Keyframe.ofFloat(0f, 1f);
        Keyframe k1 = Keyframe.ofFloat(0.275f, decreaseRatio);
        Keyframe k2 = Keyframe.ofFloat(0.69f, increaseRatio);
        Keyframe k3 = Keyframe.ofFloat(1f, 1f);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", k0, k1, k2, k3);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", k0, k1, k2, k3);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(labelToAnimate, scaleX,
                scaleY);
        pulseAnimator.setDuration(PULSE_ANIMATOR_DURATION2);

        return pulseAnimator;
    }

    /**
     * Asks for at most one running task and returns the package of its top activity. Any
     * exception, such as an empty list or a null top activity, leaves the result null.
     */
    public static String getCurrentRunningApp(Context context) {
        String currentApp = null;
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // The first in the runningTaskInfo list is always the foreground
            // task.
            RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            currentApp = foregroundTaskInfo.topActivity.getPackageName();
        } catch (Exception e) {
        }

        return currentApp;
    }

    /**
     * Looks the package up through the application context and returns its label. Any failure,
     * including a package that is not installed, returns null.
     */
    public static String getLabelFromPackageName(Context context, String packageName) {
        PackageManager pm = context.getApplicationContext().getPackageManager();

        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
            if (ai != null) {
                final String applicationName = (String) pm.getApplicationLabel(ai);
                return applicationName;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns null for null input, a null delimiter or an empty string; otherwise it returns the
     * String.split result, and any exception also gives null. The delimiter is a regular
     * expression; the ';;' and '##' used here contain no metacharacters. split drops trailing
     * empty pieces.
     */
    public static String[] splitString(String sData, String delimeter) {
        String[] asContent = null;
        if (sData != null && delimeter != null && !sData.equals("")) {
            try {
                asContent = sData.split(delimeter);
            } catch (Exception e) {
            }
        }

        return asContent;
    }

    /**
     * Null or empty names are never blacklisted. An explicit entry in the 'blacklist' key wins
     * outright, even over the whitelist. The camera/alarm word rule applies only when the package
     * is not whitelisted.
     */
    public static boolean isBlacklist(Context context, String packageName) {
        if (packageName == null || (packageName != null && packageName.equals(""))) {
            return false;
        }

        // check if user blacklisted this package
        String sBlackList = loadFromSharedPreferences(context, "blacklist", "");
        // The stored list is package names joined by ';;', and matching is exact and
        // case-sensitive.
        String[] aBlackList = splitString(sBlackList, ";;");
        if (aBlackList != null) {
            for (int i = 0; i < aBlackList.length; i++) {
                if (aBlackList[i].equals(packageName)) {
                    return true;
                }
            }
        }

        // packages with these words are blocked by default unless whitelisted
        if (containBlacklistWord(packageName) && !isWhitelist(context, packageName)) {
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive, so "com.example.Camera" matches. Any name containing the app's own
     * 'com.drarinor' prefix is excluded.
     */
    public static boolean containBlacklistWord(String packageName) {
        String sPackageName = packageName.toLowerCase();
        if ((sPackageName.contains("camera") || sPackageName.contains("alarm"))
                && !sPackageName.contains("com.drarinor")) {
            return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive lookup in the ';;'-joined 'whitelist' key. Within this class it only
     * overrides the word rule in isBlacklist.
     */
    public static boolean isWhitelist(Context context, String packageName) {
        if (packageName == null || (packageName != null && packageName.equals(""))) {
            return false;
        }

        // check if user whitelist this package
        String sWhiteList = loadFromSharedPreferences(context, "whitelist", "");
        String[] aWhiteList = splitString(sWhiteList, ";;");
        if (aWhiteList != null) {
            for (int i = 0; i < aWhiteList.length; i++) {
                if (aWhiteList[i].equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs only when 'switch_schedule' is 1. Each enabled schedule offers up to two candidate
     * times: its end time when it has been started, and its next start time. The earliest future
     * candidate across all schedules arms the single ScheduleReceiver alarm and is saved as
     * 'wake_time'.
     */
    public static void startNextSchedule(Context context) {
        // if schedule feature is activated
        long switch_schedule = loadFromSharedPreferences(context, "switch_schedule", 0L);
        if (switch_schedule == 1) {
            // get next alarm which need to be run
            List<Schedule> lSchedules = loadSchedules(context);
            // closestTime stays -1 until a candidate is accepted. Because the tests use <=, a
            // later schedule replaces an earlier one when their times are equal.
            long closestTime = -1;
            int iClosestHour = -1;
            int iClosestMin = -1;
            long now = System.currentTimeMillis();
            // An exception in one schedule is logged and skips only that schedule.
            for (Schedule schedule : lSchedules) {
                try {
                    if (schedule.isEnabled) {
                        // it it need to re-enable sound machine
                        if (schedule.schedule_started_number > 0) {
                            int hour = schedule.end_hour;
                            int min = schedule.end_min;

                            boolean isSkip = false;
                            if (schedule.isRepeat) {
                                Calendar calendar = Calendar.getInstance();
                                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so after the
                                // decrement index 0 of repeat_days is Sunday.
                                int dayToday = calendar.get(Calendar.DAY_OF_WEEK);
                                dayToday--;
                                if (!schedule.repeat_days[dayToday]) {
                                    // just calculate next schedule
                                    schedule.schedule_started_number = 0;
                                    isSkip = true;
                                }
                            }

                            if (!isSkip) {
                                Calendar alarmTime = Calendar.getInstance();
                                alarmTime.set(Calendar.HOUR_OF_DAY, hour);
                                alarmTime.set(Calendar.MINUTE, min);
                                alarmTime.set(Calendar.SECOND, 0);
                                alarmTime.set(Calendar.MILLISECOND, 0);
                                long timeToAlarm = alarmTime.getTimeInMillis();
                                // An end time already past today moves to tomorrow: at 23:30, an
                                // end of 07:00 becomes 07:00 the next day.
                                if (timeToAlarm < now) {
                                    alarmTime.add(Calendar.DATE, 1);
                                    timeToAlarm = alarmTime.getTimeInMillis();
                                }

                                if (closestTime < 0 || timeToAlarm <= closestTime) {
                                    closestTime = timeToAlarm;
                                    iClosestHour = hour;
                                    iClosestMin = min;
                                }
                            }
                        }

                        // if it need to disable sound machine
                        int hour = schedule.start_hour;
                        int min = schedule.start_min;
                        Calendar alarmTime = Calendar.getInstance();
                        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
                        alarmTime.set(Calendar.MINUTE, min);
                        alarmTime.set(Calendar.SECOND, 0);
                        alarmTime.set(Calendar.MILLISECOND, 0);

                        boolean isFound = false;
                        if (schedule.isRepeat) {
                            Calendar calendar = Calendar.getInstance();
                            int dayToday = calendar.get(Calendar.DAY_OF_WEEK);
                            dayToday -= 1;

                            // Walks eight days from today, so a repeat day equal to today whose
                            // start time has already passed is found one week later. Example: on a
                            // Wednesday (index 3) with only Monday (index 1) set, j = 5 gives (3 +
                            // 5) % 7 = 1, and the alarm lands five days ahead.
                            for (int j = 0; j <= 7; j++) {
                                int pos = (dayToday + j) % 7;
                                long timeTemp = alarmTime.getTimeInMillis();
                                if (schedule.repeat_days[pos] && now < timeTemp) {
                                    isFound = true;
                                    break;
                                }
                                alarmTime.add(Calendar.DATE, 1);
                            }
                        }

                        // Only a one-off schedule can still be in the past here, and it moves to
                        // tomorrow. A repeating schedule's time is already ahead of now.
                        long timeToAlarm = alarmTime.getTimeInMillis();
                        if (timeToAlarm < now) {
                            alarmTime.add(Calendar.DATE, 1);
                            timeToAlarm = alarmTime.getTimeInMillis();
                        }

                        // A repeating schedule with no repeat day set finds nothing in eight days
                        // and is left out of the choice.
                        boolean pass = true;
                        if (schedule.isRepeat && !isFound) {
                            pass = false;
                        }
                        if (closestTime < 0 || timeToAlarm <= closestTime) {
                            if (pass) {
                                closestTime = timeToAlarm;
                                iClosestHour = hour;
                                iClosestMin = min;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "startNextSchedule error: " + e.getMessage());
                }
            }

            // cancelNextSchedule uses the same receiver class and request code 1, so both refer to
            // the one schedule alarm. FLAG_CANCEL_CURRENT replaces any older PendingIntent for it.
            Intent intent = new Intent(context, ScheduleReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            try {
                // The old alarm is cleared first, so when no candidate is found no schedule alarm
                // remains set.
                am.cancel(pendingIntent);
            } catch (Exception e) {
            }

            // 'wake_time' is stored as "hour;;minute", for example "7;;0" for 07:00. RTC_WAKEUP
            // fires the alarm even when the device is asleep.
            if (closestTime > 0 && iClosestHour >= 0 && iClosestMin >= 0) {
                Util.saveToSharedPreferences(context, "wake_time", iClosestHour + ";;"
                        + iClosestMin);
                am.set(AlarmManager.RTC_WAKEUP, closestTime, pendingIntent);
            }
        }
    }

    /**
     * Clears the notification only once 'dialog_restore_time' has passed. With no stored time, the
     * default 0 is always in the past, so the notification is cleared. It then cancels the
     * schedule alarm set by startNextSchedule.
     */
    public static void cancelNextSchedule(Context context, boolean is24hours) {
        // if unmute after silence
        long timeToAlarm = Util.loadFromSharedPreferences(context,
                "dialog_restore_time", 0);
        long now = System.currentTimeMillis();
        
        if (now >= timeToAlarm) {
            // hide notification bar
            hideNotification(context);
        }

        // cancel alarm
        Intent intent = new Intent(context, ScheduleReceiver.class);
        // Must match the PendingIntent built in startNextSchedule (same receiver and request code
        // 1) for cancel to remove that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            am.cancel(pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Parses the 'schedules' key in the field order saveSchedules writes, e.g.
     * "1;;22;;0;;7;;0;;1;;0111110;;1;;0;;0;;9". A record with fewer than nine fields throws inside
     * the outer try; it is logged and left out. An empty key gives an empty list.
     */
    public static List<Schedule> loadSchedules(Context context) {
        List<Schedule> lSchedules = new ArrayList<Schedule>();

        String datas = Util.loadFromSharedPreferences(context, "schedules", "");
        // splitString returns null for an empty store, which skips the loop and returns the empty
        // list.
        String[] asSchedules = Util.splitString(datas, "##");
        if (asSchedules != null) {
            for (int i = 0; i < asSchedules.length; i++) {
                Schedule schedule = new Schedule();
                // An empty record, such as one between two adjacent '##', splits to null and is
                // skipped.
                String[] asContent = Util.splitString(asSchedules[i], ";;");

                try {
                    if (asContent != null) {
                        // enabled
                        if (asContent[0].equals("1")) {
                            schedule.isEnabled = true;
                        } else {
                            schedule.isEnabled = false;
                        }

                        try {
                            // start : hr:mm
                            int iNum = Integer.parseInt(asContent[1]);
                            schedule.start_hour = iNum;

                            iNum = Integer.parseInt(asContent[2]);
                            schedule.start_min = iNum;

                            // end : hr:mm
                            iNum = Integer.parseInt(asContent[3]);
                            schedule.end_hour = iNum;

                            iNum = Integer.parseInt(asContent[4]);
                            schedule.end_min = iNum;
                        } catch (NumberFormatException ne) {
                        }

                        // repeat
                        if (asContent[5].equals("1")) {
                            schedule.isRepeat = true;
                        } else {
                            schedule.isRepeat = false;
                        }

                        // repeat days
                        String sWeek = asContent[6];
                        // The weekday string needs at least seven characters, index 0 being
                        // Sunday. A shorter string throws and drops the record.
                        for (int j = 0; j < 7; j++) {
                            if (sWeek.charAt(j) == '1') {
                                schedule.repeat_days[j] = true;
                            } else {
                                schedule.repeat_days[j] = false;
                            }
                        }

                        // silence or vibration?
                        if (asContent[7].equals("1")) {
                            schedule.isSilence = true;
                        } else {
                            schedule.isSilence = false;
                        }

                        // schedule started number
                        try {
                            int iNum = Integer.parseInt(asContent[8]);
                            schedule.schedule_started_number = iNum;
                        } catch (NumberFormatException ne) {
                        }

                        // volume radio mode
                        try {
                            // Field 9 is optional, so records without it load with volume mode 0,
                            // and an unreadable value also becomes 0.
                            if (asContent.length <= 9) {
                                schedule.volumeRadio = 0;
                            } else {
                                int iNum = Integer.parseInt(asContent[9]);
                                schedule.volumeRadio = iNum;
                            }
                        } catch (Exception e) {
                            schedule.volumeRadio = 0;
                        }

                        // manual seekbar
                        try {
                            // A missing or unreadable seekbar value defaults to 9, which
                            // getVolumeToRestore turns into (9 + 1) * 10 = 100.
                            if (asContent.length <= 10) {
                                schedule.volumeManualSeekbar = 9;
                            } else {
                                int iNum = Integer.parseInt(asContent[10]);
                                schedule.volumeManualSeekbar = iNum;
                            }
                        } catch (Exception e) {
                            schedule.volumeManualSeekbar = 9;
                        }

                        lSchedules.add(schedule);
                    }
                } catch (Exception e) {
                    Log.e("ScheduleActivity", "loadSchedules error:" + e.getMessage());
                }
            }
        }

        return lSchedules;
    }

    /**
     * Marks 'is_sm_enabled' and posts notification id 0. Its title reports silence or vibration
     * until sTime, and tapping it fires contentIntent.
     */
    public static void showNotification(Context context, PendingIntent contentIntent,
            String sTime, boolean isSilentMode) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        // The int 1 widens to the long overload, so this key is stored as a long.
        Util.saveToSharedPreferences(context, "is_sm_enabled", 1);

        String sSilencedMessage = "";
        if (isSilentMode) {
            sSilencedMessage = String
                    .format(context.getResources().getString(
                            R.string.notification_silence), sTime);
        } else {
            sSilencedMessage = String
                    .format(
                            context.getResources().getString(
                                    R.string.notification_vibration), sTime);
        }

        String sTouch_restore = (String) context.getResources().getText(
                R.string.notification_touch_restore);

        int isNotification = 2;
        // An IS_NOTIFICATION_ON of 0 means not yet decided: the value is loaded from
        // 'ch_disable_notification', with 0 mapped to 2, and cached in the static field. A cached
        // 2 maps to 0, and any other cached value is used as is. Only a result of 1 suppresses the
        // full notification.
        if (DialogActivity.IS_NOTIFICATION_ON == 0) {
            // involve auto-disable notification
            int ch_disable_notification = (int) loadFromSharedPreferences(
                    context, "ch_disable_notification", 0);
            if (ch_disable_notification == 0) {
                isNotification = 2;
            } else {
                isNotification = ch_disable_notification;
            }
            DialogActivity.IS_NOTIFICATION_ON = isNotification;
        } else if (DialogActivity.IS_NOTIFICATION_ON == 2) {
            isNotification = 0;
        } else {
            isNotification = DialogActivity.IS_NOTIFICATION_ON;
        }

        if (isNotification != 1) {
            Notification n = null;
            // Builder.build() exists from Jelly Bean on; older releases use getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n = new Notification.Builder(context).setContentTitle(sSilencedMessage)
                        .setContentText(sTouch_restore).setTicker(sSilencedMessage)
                        .setSmallIcon(R.drawable.notification_icon).setLargeIcon(bm)
                        .setContentIntent(contentIntent).setAutoCancel(true)
                        .build();
            } else {
                n = new Notification.Builder(context).setContentTitle(sSilencedMessage)
                        .setContentText(sTouch_restore).setTicker(sSilencedMessage)
                        .setSmallIcon(R.drawable.notification_icon).setLargeIcon(bm)
                        .setContentIntent(contentIntent).setAutoCancel(true)
                        .getNotification();
            }
            // FLAG_NO_CLEAR keeps the notification through a clear-all. Auto-cancel still removes
            // it when the user taps it, which fires contentIntent.
            n.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(0, n);
        } else {
            // Posts and at once cancels id 0. This also removes any full notification already
            // posted under that id.
            Notification n = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n = new Notification.Builder(context).setTicker(sSilencedMessage)
                        .setSmallIcon(R.drawable.notification_icon).setAutoCancel(true)
                        .build();
            } else {
                n = new Notification.Builder(context).setTicker(sSilencedMessage)
                        .setSmallIcon(R.drawable.notification_icon).setAutoCancel(true)
                        .getNotification();
            }
            notificationManager.notify(0, n);
            notificationManager.cancel(0);
        }
    }

    /**
     * Cancels notification id 0, the same id showNotification uses, and records 'is_sm_enabled' as
     * 0.
     */
    public static void hideNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(0);

        saveToSharedPreferences(context, "is_sm_enabled",
                0);
    }

    /**
     * Formats the clock time of an epoch-millisecond value in the default time zone. 00:05 gives
     * "12:05am", 12:30 gives "12:30pm", 13:07 gives "1:07pm", and in 24-hour form 09:05 gives
     * "9:05" with no hour padding. Any exception yields "".
     */
    public static String calculateTimeToString(long time, boolean is24hours) {
        String s = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            // use hours and minutes to check
            int calHour = calendar.get(Calendar.HOUR_OF_DAY);
            int calMinute = calendar.get(Calendar.MINUTE);
            String sMin = String.format("%02d", calMinute);

            if (is24hours) {
                s = calHour + ":" + sMin;
            } else {
                if (calHour == 0) { // 12:00am - 12:59am
                    calHour = 12;
                    s = calHour + ":" + sMin + "am";
                } else if (calHour == 12) { // 12:00pm - 12:59pm
                    s = calHour + ":" + sMin + "pm";
                } else if (calHour > 12) {
                    calHour = calHour - 12;
                    s = calHour + ":" + sMin + "pm";
                } else {
                    s = calHour + ":" + sMin + "am";
                }
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Formats hour h (0 to 23) and minute m. In 12-hour mode the hour is h % 12 with 0 shown as
     * 12, and the am/pm suffix follows h < 12: 0 gives "12:..am" and 15 gives "3:..pm".
     * bSuperScript wraps the suffix in <sup><small> tags, which need HTML rendering.
     */
    public static String getTimeText(int h, int m, boolean is24hours,
            boolean bSuperScript) {
        int hours = h;
        String s = "";

        if (!is24hours) {
            hours = hours % 12;
            if (hours == 0) {
                hours = 12;
            }

            if (h < 12) {
                if (bSuperScript) {
                    s = hours
                            + ":"
                            + String
                                    .format(Locale.getDefault(), "%02d", m)
                            + "<sup><small>am</small></sup>";
                } else {
                    s = hours
                            + ":"
                            + String
                                    .format(Locale.getDefault(), "%02d", m)
                            + "am";
                }
            } else {
                if (bSuperScript) {
                    s = hours
                            + ":"
                            + String
                                    .format(Locale.getDefault(), "%02d", m)
                            + "<sup><small>pm</small></sup>";
                } else {
                    s = hours
                            + ":"
                            + String
                                    .format(Locale.getDefault(), "%02d", m)
                            + "pm";
                }
            }
        } else {
            // 24-hour mode pads only the minute, so 7 and 5 give "7:05".
            s = h + ":" + String.format(Locale.getDefault(), "%02d", m);
        }

        return s;
    }

    public static String getScheduleTexts(Context context) {
        return "";
    }

    /**
     * Writes the fields in exactly the order loadSchedules reads them, with one '0' or '1'
     * character per repeat day. The values are only numbers and flags, so they cannot contain
     * either delimiter. An empty list stores "", which loads back as an empty list.
     */
    public static void saveSchedules(Context context, List<Schedule> lSchedules) {
        String save = "";
        for (Schedule schedule : lSchedules) {
            // '##' goes between records, never before the first or after the last.
            if (save.length() > 0) {
                save += "##";
            }

            // enabled
            if (schedule.isEnabled) {
                save += "1;;";
            } else {
                save += "0;;";
            }

            // start hour and min
            save += schedule.start_hour + ";;";
            save += schedule.start_min + ";;";

            // end hour and min
            save += schedule.end_hour + ";;";
            save += schedule.end_min + ";;";

            // repeat
            if (schedule.isRepeat) {
                save += "1;;";
            } else {
                save += "0;;";
            }

            // repeat days
            for (int i = 0; i < schedule.repeat_days.length; i++) {
                if (schedule.repeat_days[i]) {
                    save += "1";
                } else {
                    save += "0";
                }
            }

            // silence mode
            save += ";;";
            if (schedule.isSilence) {
                save += "1";
            } else {
                save += "0";
            }

            // schedule started number
            save += ";;" + schedule.schedule_started_number;

            // volume settings
            save += ";;" + schedule.volumeRadio;
            save += ";;" + schedule.volumeManualSeekbar;
        }

        Util.saveToSharedPreferences(context, "schedules", save);
    }

    /**
     * When schedules are switched on, finds the enabled schedule with the highest positive started
     * number and sets the ringer to its silent or vibrate mode. It then reposts the notification
     * with that schedule's end time and the volume to restore. Returns true only when such a
     * schedule exists. On ties the first in list order wins, because the test is strictly greater.
     */
    public static boolean resumeScheduleIfOngoing(Context context) {

        try {
            if (Util.loadFromSharedPreferences(context, "switch_schedule", 0L) == 1) {
                int iHighestScheduleStartNumber = 0;
                List<Schedule> lSchedules = Util.loadSchedules(context);

                // sound machine information
                boolean isSilent = false;

                // choose the most newest
                int iSilenceUntilHour = 0;
                int iSilenceUntilMin = 0;

                int iWhichSchedule = -1;

                int position = -1;
                // position counts every schedule, enabled or not, so iWhichSchedule indexes
                // lSchedules directly.
                for (Schedule schedule : lSchedules) {
                    position++;
                    if (schedule.isEnabled) {
                        if (schedule.schedule_started_number > iHighestScheduleStartNumber) {
                            iHighestScheduleStartNumber = schedule.schedule_started_number;
                            isSilent = schedule.isSilence;
                            iSilenceUntilHour = schedule.end_hour;
                            iSilenceUntilMin = schedule.end_min;
                            iWhichSchedule = position;
                        }
                    }
                }

                // a schedule is still ongoing
                if (iHighestScheduleStartNumber > 0) {
                    AudioManager am = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    // apply the schedule's ringer mode if necessary
                    if ((am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) && !isSilent) {
                        RingerChangeReceiver.mTempDisableSm = true;
                        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && isSilent) {
                        RingerChangeReceiver.mTempDisableSm = true;
                        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }

                    // setup time
                    boolean is24hours = false;

                    // check the setting
                    long l_use_24 = Util.loadFromSharedPreferences(context, "ch_use_24", 0);
                    if (l_use_24 == 0) { // automatically detect
                        try {
                            String sTimeFormat = Settings.System.getString(
                                    context.getContentResolver(), Settings.System.TIME_12_24);

                            if ("24".equals(sTimeFormat)) {
                                is24hours = true;
                            } else {
                                is24hours = false;
                            }
                        } catch (Exception e) {
                        }
                    } else if (l_use_24 == 1) { // 12h system
                        is24hours = false;
                    } else {
                        is24hours = true;
                    }

                    // The notification shows the schedule's end time; for example, 7 and 0 on a
                    // 12-hour clock give "7:00am".
                    String sTime = getTimeText(iSilenceUntilHour, iSilenceUntilMin, is24hours,
                            false);

                    Intent unmuteIntent = new Intent(context, UnmuteReceiver.class);
                    long volume;
                    try {
                        // Falls back to the stored 'unmute_volume' (default 100) if the schedule
                        // lookup or the volume calculation throws.
                        volume = getVolumeToRestore(lSchedules.get(iWhichSchedule), context);
                    } catch (Exception e) {
                        volume = loadFromSharedPreferences(context, "unmute_volume",
                                100L);
                    }
                    unmuteIntent.putExtra("unmute_volume", volume);
                    // FLAG_CANCEL_CURRENT drops any earlier unmute PendingIntent, so a tap carries
                    // the volume computed here.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, unmuteIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    showNotification(context, pendingIntent, sTime, isSilent);

                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("ScheduleReceiver", "onReceive error:" + e.getMessage());
        }

        return false;
    }

    /**
     * A zero currentStartNumber returns false at once. Otherwise the method acts only when
     * currentStartNumber equals the highest started number among enabled schedules. It then zeroes
     * that schedule's counter in the loaded list, without saving, and reapplies the next highest
     * started schedule as resumeScheduleIfOngoing does. Returns true only when such a schedule
     * remains.
     */
    public static boolean disableScheduleIfOngoing(Context context, int currentStartNumber) {
        if (currentStartNumber == 0) {
            return false;
        }

        try {
            // schedule need to be run
            int iHighestScheduleStartNumber = 0;
            List<Schedule> lSchedules = Util.loadSchedules(context);

            // sound machine information
            boolean isSilent = false;

            // choose the most newest
            int iSilenceUntilHour = 0;
            int iSilenceUntilMin = 0;

            int position = 0;
            int iHighestScheduleStartNumberPosition = 0;
            for (Schedule schedule : lSchedules) {
                if (schedule.isEnabled) {
                    if (schedule.schedule_started_number > iHighestScheduleStartNumber) {
                        iHighestScheduleStartNumber = schedule.schedule_started_number;
                        iHighestScheduleStartNumberPosition = position;
                    }
                }
                // position advances for every schedule, so it stays a direct index into
                // lSchedules.
                position++;
            }

            if (iHighestScheduleStartNumber > 0) {
                // Example: with started numbers 2, 5 and 0, a currentStartNumber of 5 zeroes the
                // second schedule and reapplies the first. A currentStartNumber of 2 finds the
                // highest is 5, so nothing changes and the method returns false.
                if (currentStartNumber == iHighestScheduleStartNumber) {
                    lSchedules.get(iHighestScheduleStartNumberPosition).schedule_started_number = 0;
                    iHighestScheduleStartNumber = 0;

                    // choose the most newest
                    int iWhichSchedule = -1;

                    // This second pass runs after the zeroing, so the just-zeroed schedule cannot
                    // be picked again.
                    int pos = -1;
                    for (Schedule schedule : lSchedules) {
                        pos++;
                        if (schedule.isEnabled) {
                            if (schedule.schedule_started_number > iHighestScheduleStartNumber) {
                                iHighestScheduleStartNumber = schedule.schedule_started_number;
                                isSilent = schedule.isSilence;
                                iSilenceUntilHour = schedule.end_hour;
                                iSilenceUntilMin = schedule.end_min;
                                iWhichSchedule = pos;
                            }
                        }
                    }

                    // another schedule is still ongoing
                    if (iHighestScheduleStartNumber > 0) {
                        AudioManager am = (AudioManager) context
                                .getSystemService(Context.AUDIO_SERVICE);
                        // apply the schedule's ringer mode if necessary
                        if (am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE && !isSilent) {
                            RingerChangeReceiver.mTempDisableSm = true;
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } else if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && isSilent) {
                            RingerChangeReceiver.mTempDisableSm = true;
                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }

                        // setup time
                        boolean is24hours = false;

                        // check the setting
                        long l_use_24 = Util.loadFromSharedPreferences(context, "ch_use_24", 0);
                        if (l_use_24 == 0) { // automatically detect
                            try {
                                String sTimeFormat = Settings.System.getString(
                                        context.getContentResolver(),
                                        Settings.System.TIME_12_24);

                                if ("24".equals(sTimeFormat)) {
                                    is24hours = true;
                                } else {
                                    is24hours = false;
                                }
                            } catch (Exception e) {
                            }
                        } else if (l_use_24 == 1) { // 12h system
                            is24hours = false;
                        } else {
                            is24hours = true;
                        }

                        String sTime = getTimeText(iSilenceUntilHour, iSilenceUntilMin,
                                is24hours, false);

                        Intent unmuteIntent = new Intent(context, UnmuteReceiver.class);
                        long volume;
                        try {
                            volume = getVolumeToRestore(lSchedules.get(iWhichSchedule), context);
                        } catch (Exception e) {
                            volume = loadFromSharedPreferences(context, "unmute_volume",
                                    100L);
                        }
                        unmuteIntent.putExtra("unmute_volume", volume);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                                unmuteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        showNotification(context, pendingIntent, sTime, isSilent);

                        return true;
                    }

                }
            }
        } catch (Exception e) {
            Log.e("ScheduleReceiver", "onReceive error:" + e.getMessage());
        }

        return false;
    }

    /**
     * Opens a store page. Ids 1 to 3 select a fixed package appended to
     * MainActivity.MARKET_PREFIX[0]. Any other id opens a publisher-wide listing whose form
     * depends on the prefix, and launches nothing when the prefix matches neither branch.
     */
    public static void apps(Context context, int appsId) {
        String sPackageName;

        if (appsId == 1) {
            sPackageName = "com.drarinor.socialframefree";
        } else if (appsId == 2) {
            sPackageName = "com.drarinor.unreadgmailbadgefree";
        } else if (appsId == 3) {
            sPackageName = "com.drarinor.missedcallalarmfree";
        } else {
            if (MainActivity.MARKET_PREFIX[0].startsWith("market://")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:DrariNor")));
            } else if (MainActivity.MARKET_PREFIX[0].startsWith("http://www.amazon.com")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(MainActivity.MARKET_PREFIX[0]
                                + "com.drarinor.silentmodeplus&showAll=1")));
            }

            return;
        }

        String url = MainActivity.MARKET_PREFIX[0] + sPackageName;
        // For this prefix the intent carries only data, with no ACTION_VIEW, plus
        // FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP. Every other prefix gets a plain
        // ACTION_VIEW of the URL.
        if (url.startsWith("samsungapps")) {
            Intent i = new Intent();
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Same launch rules as apps(), pointed at this app's own package.
     */
    public static void rate(Context context) {
        String url = MainActivity.MARKET_PREFIX[0] + "com.drarinor.silentmodeplus";
        if (url.startsWith("samsungapps")) {
            Intent i = new Intent();
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Opens a chooser for a plain-text email to the support address, with app version, OS version
     * and device lines. Lines whose values are missing are left out. If getPackageInfo throws,
     * every value stays null, because the Build fields are read after that call.
     */
    public static void sendEmail(Context context) {
        String sOSVersion = null;
        String sManufacturer = null;
        String sModel = null;
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            sOSVersion = android.os.Build.VERSION.RELEASE;
            sManufacturer = android.os.Build.MANUFACTURER;
            version = pInfo.versionName;
            sModel = Build.MODEL + " (" + Build.DEVICE + ")";
        } catch (Exception e) {
        }

        String message = "";
        if (version != null && !version.equals("")) {
            message = "App Version : " + version + "\n";
        }

        if (sOSVersion != null && !sOSVersion.equals("")) {
           message += "OS Version : " + sOSVersion + "\n";
        }

        if ((sManufacturer != null && !sManufacturer.equals(""))
                || (sModel != null && !sModel.equals(""))) {
            message += "Device : " + sManufacturer + " " + sModel + "\n";
        }

        message += "\n\n";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {
            "support@mail.example"
        });
        // The subject reads "[<long app name>] <email title>", taken from string resources.
        i.putExtra(Intent.EXTRA_SUBJECT, "["
                + context.getText(R.string.app_name_long) + "] "
                + context.getText(R.string.emailus_title));
        i.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // createChooser lets the user pick an app. With no handler, the
            // ActivityNotFoundException is turned into a short toast.
            context.startActivity(Intent.createChooser(i, "Send Email..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like sendEmail but also appends every entry of the 'PreferenceManager' file as "key:
     * value" lines. The raw schedule, blacklist, whitelist and contact strings therefore go into
     * the body.
     */
    public static void sendEmailLog(Context context) {
        String sOSVersion = null;
        String sManufacturer = null;
        String sModel = null;
        String version = null;

        boolean isTrial = true;
        try {
            // A package name without "free" counts as the paid build, and its versionName is then
            // followed by 'p' in the message.
            if (!context.getApplicationContext().getPackageName().contains("free")) {
                isTrial = false;
            }
        } catch (Exception e) {
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            sOSVersion = android.os.Build.VERSION.RELEASE;
            sManufacturer = android.os.Build.MANUFACTURER;
            version = pInfo.versionName;
            sModel = Build.MODEL + " (" + Build.DEVICE + ")";
        } catch (Exception e) {
        }

        String message = "";
        if (version != null && !version.equals("")) {
            if (isTrial) {
                message = "App Version : " + version + "\n";
            } else {
                message = "App Version : " + version + "p\n";
            }
        }

        if (sOSVersion != null && !sOSVersion.equals("")) {
            message += "OS Version : " + sOSVersion + "\n";
        }

        if ((sManufacturer != null && !sManufacturer.equals(""))
                || (sModel != null && !sModel.equals(""))) {
            message += "Device : " + sManufacturer + " " + sModel + "\n";
        }

        message += "\n\n";
        message += "Warning: Log may contain sensitive/personal information. We are interested in what caused data to be corrupted, not your personal information. You may delete/modify some information before you send.\n\n";

        // read existing SharedPreferences.
        Map<String, ?> keys = context
                .getSharedPreferences("PreferenceManager", Context.MODE_PRIVATE).getAll();
        // Each value is printed with toString, so long keys such as 'switch_schedule' appear as
        // plain numbers.
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            message += entry.getKey() + ": " + entry.getValue().toString() + "\n";
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {
            "support@mail.example"
        });
        i.putExtra(Intent.EXTRA_SUBJECT, "["
                + context.getText(R.string.app_name) + "] "
                + context.getText(R.string.menu_email_log));
        i.putExtra(Intent.EXTRA_TEXT, message);
        try {
            context.startActivity(Intent.createChooser(i, "Send Email..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's store page under the same prefix rules as rate().
     */
    public static void buy(Context context) {
        String url = MainActivity.MARKET_PREFIX[0] + "com.drarinor.silentmodeplus";
        if (url.endsWith("free")) {
            url = url.substring(0, url.lastIndexOf("free"));
        }

        if (url.startsWith("samsungapps")) {
            Intent i = new Intent();
            i.setData(Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Shows a non-cancelable dialog built from R.layout.dialog_rate, so Back does not close it and
     * only its two buttons do. The buy button calls buy() before dismissing. tf is applied to all
     * three text views.
     */
    public static void showBuyDialog(final Context context, Typeface tf) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(false);

        TextView tv_description = (TextView) dialog.findViewById(R.id.tv_description);
        TextView dialog_buy = (TextView) dialog.findViewById(R.id.dialog_buy);
        TextView dialog_close = (TextView) dialog.findViewById(R.id.dialog_close);
        LinearLayout ll_dialog_trial = (LinearLayout) dialog.findViewById(R.id.ll_dialog_trial);

        ll_dialog_trial.setBackgroundResource(R.color.white);

        tv_description.setTypeface(tf);
        dialog_buy.setTypeface(tf);
        dialog_close.setTypeface(tf);

        tv_description.setText(context.getString(R.string.buy_message));
        dialog_buy.setText(context.getString(R.string.btn_buy));

        dialog_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog_buy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.buy(context);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes 'whitelist_contacts' as records joined by '##', each with six ';;' fields: enabled
     * flag, id, name, numbers, profile image URL and type. Field values must not contain ';;' or
     * '##'.
     */
    public static void saveContacts(Context context, List<Contact> lContact) {
        String save = "";
        for (Contact contact : lContact) {
            if (save.length() > 0) {
                save += "##";
            }

            // enabled
            if (contact.isEnabled) {
                save += "1;;";
            } else {
                save += "0;;";
            }

            // contact id
            String id;
            // Null or empty text fields are written as the literal "null". This keeps six
            // non-empty fields per record, because String.split drops trailing empty pieces and
            // the loaders index field 5 directly.
            if (contact.contactID != null && !contact.contactID.equals("")) {
                id = contact.contactID;
            } else {
                id = "null";
            }

            // name
            String name;
            if (contact.name != null && !contact.name.equals("")) {
                name = contact.name;
            } else {
                name = "null";
            }

            // numbers
            String numbers;
            if (contact.numbers != null && !contact.numbers.equals("")) {
                numbers = contact.numbers;
            } else {
                numbers = "null";
            }

            // profile image url
            String profileImgUrl;
            if (contact.profileImgUrl != null && !contact.profileImgUrl.equals("")) {
                profileImgUrl = contact.profileImgUrl;
            } else {
                profileImgUrl = "null";
            }

            // type
            String type;
            if (contact.type != null && !contact.type.equals("")) {
                type = contact.type;
            } else {
                type = "null";
            }

            // A record for unknown callers with no other data serialises as
            // "1;;null;;null;;null;;null;;[-]".
            save += id + ";;" + name + ";;" + numbers
                    + ";;" + profileImgUrl + ";;" + type;
        }

        Util.saveToSharedPreferences(context, "whitelist_contacts", save);
    }

    /**
     * Reverses saveContacts, turning the literal "null" back into "".
     */
    public static List<Contact> loadContacts(Context context) {
        List<Contact> lContacts = new ArrayList<Contact>();

        String datas = Util.loadFromSharedPreferences(context, "whitelist_contacts", "");
        String[] asContacts = Util.splitString(datas, "##");
        if (asContacts != null) {
            for (int i = 0; i < asContacts.length; i++) {
                Contact contact = new Contact();
                String[] asContent = Util.splitString(asContacts[i], ";;");
                try {
                    if (asContent != null) {
                        if (asContent[0].equals("1")) {
                            contact.isEnabled = true;
                        } else {
                            contact.isEnabled = false;
                        }

                        try {
                            String id = asContent[1];
                            String name = asContent[2];
                            String numbers = asContent[3];
                            String profileImgUrl = asContent[4];
                            // Index 5 throws when a record has fewer than six fields. The catch
                            // below logs it, and the contact is still added with only isEnabled
                            // read from the record.
                            String type = asContent[5];

                            if (id == null || id != null && id.equals("null")) {
                                id = "";
                            }
                            if (name == null || name != null && name.equals("null")) {
                                name = "";
                            }
                            if (numbers == null || numbers != null && numbers.equals("null")) {
                                numbers = "";
                            }
                            if (profileImgUrl == null
                                    || profileImgUrl != null && profileImgUrl.equals("null")) {
                                profileImgUrl = "";
                            }
                            if (type == null || type != null && type.equals("null")) {
                                type = "";
                            }

                            contact.contactID = id;
                            contact.name = name;
                            contact.numbers = numbers;
                            contact.profileImgUrl = profileImgUrl;
                            contact.type = type;
                        } catch (Exception e) {
                            Log.e("tst", "e:" + e.getMessage());
                        }

                        lContacts.add(contact);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "loadContacts error:" + e.getMessage());
                }
            }
        }

        return lContacts;
    }

    /**
     * Reads the raw 'whitelist_contacts' records rather than going through loadContacts, so it
     * still sees the literal "null" placeholders. Only enabled records count, and the first match
     * returns true. A malformed record is logged and skipped.
     */
    public static boolean isPhoneNumberInWhitelist(Context context, String currentPhoneNumber) {
        String datas = Util.loadFromSharedPreferences(context, "whitelist_contacts", "");
        String[] asContacts = Util.splitString(datas, "##");
        if (asContacts != null) {
            for (int i = 0; i < asContacts.length; i++) {
                String[] asContent = Util.splitString(asContacts[i], ";;");
                try {
                    if (asContent != null) {
                        // Fields are read by position: 2 is the name, 3 the numbers and 5 the
                        // type.
                        if (asContent[0].equals("1")) {
                            String name = asContent[2];
                            String numbers = asContent[3];
                            String type = asContent[5];

                            // A record of type "[-]" whitelists callers without a number: null, ""
                            // or the text "null" all match it.
                            if (type != null && type.equals("[-]")) {
                                // if unknown number
                                if (currentPhoneNumber == null
                                        || (currentPhoneNumber != null && currentPhoneNumber
                                                .equals(""))) {
                                    return true;
                                } else if (currentPhoneNumber.equals("null")) {
                                    return true;
                                }
                            } else if (currentPhoneNumber != null && !currentPhoneNumber.equals("")) {
                                // With no numbers stored, the name field is compared as a phone
                                // number. PhoneNumberUtils.compare matches numbers that differ
                                // only in formatting.
                                if (numbers == null || numbers != null && numbers.equals("null")
                                        || numbers != null && numbers.equals("")) { // only the
                                                                                    // number
                                    if (name != null && !name.equals("")
                                            && !name.equals("null")
                                            && PhoneNumberUtils.compare(name, currentPhoneNumber)) {
                                        return true;
                                    }
                                } else { // use numbers list to compare
                                    if (numbers != null && !numbers.equals("")) {
                                        // use the PhoneNumberUtils
                                        if (PhoneNumberUtils.compare(numbers, currentPhoneNumber)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "isPhoneNumberInWhitelist error:" + e.getMessage());
                }
            }
        }

        return false;
    }

    /**
     * Only the prefix is lowercased, so text must already be lowercase. isExceptionDevice
     * lowercases the device name before calling.
     */
    public static boolean isMatch(String text, String prefix) {
        return text.startsWith(prefix.toLowerCase());
    }

    /**
     * Returns true when the lowercased manufacturer equals the one tested and the lowercased
     * device name starts with none of the four listed prefixes. Any exception, such as a null
     * Build field, returns false.
     */
    public static boolean isExceptionDevice() {
        try {
            String sManufacturer = android.os.Build.MANUFACTURER.toLowerCase();
            String device = Build.DEVICE.toLowerCase();
            if (sManufacturer.equals("samsung")
                    && !isMatch(device, "toro") && !isMatch(device, "maguro")
                    && !isMatch(device, "crespo") && !isMatch(device, "jgedlte")) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Picks the percent volume to restore after a schedule. Mode 0 uses 'unmute_volume' (default
     * 100). Mode 1 converts the absolute ring level stored as 'schedule_start_volume' to a
     * percent, falling back to 'unmute_volume' when that level is 0 or less. Any other mode maps
     * seekbar position n to (n + 1) * 10, so 0 gives 10 and 9 gives 100.
     */
    public static long getVolumeToRestore(Schedule schedule, Context context) {
        long volume;

        try {
            if (schedule.volumeRadio == 0) {
                volume = Util.loadFromSharedPreferences(context, "unmute_volume", 100L);
            } else if (schedule.volumeRadio == 1) {
                volume = Util.loadFromSharedPreferences(context, "schedule_start_volume", 0);

                if (volume > 0) {
                    // use this to get percent value of volume
                    volume = getVolumePercent(context, volume);
                } else if (volume <= 0) {
                    volume = Util.loadFromSharedPreferences(context, "unmute_volume", 100L);
                }
            } else {
                volume = (schedule.volumeManualSeekbar + 1) * 10;
            }
        } catch (Exception e) {
            volume = Util.loadFromSharedPreferences(context, "unmute_volume", 100L);
        }

        return volume;
    }

    /**
     * Converts an absolute ring-stream level to a percent in steps of 10, caching the stream
     * maximum in DialogActivity.MAX_SOUND on first use. With a maximum of 7, level 3 gives 3 / 7 *
     * 10 = 4.29, ceiling 5, so 50%. Level 7 gives 100%.
     */
    public static int getVolumePercent(Context context, long volumeAbsolute) {
        int percent;

        try {
            if (DialogActivity.MAX_SOUND == 0) {
                AudioManager audioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                // A nonzero cached maximum is reused as is, without asking AudioManager again.
                DialogActivity.MAX_SOUND = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            }

            float fPercent = ((float) volumeAbsolute / (float) DialogActivity.MAX_SOUND) * 10.0f;
            int iPercent = (int) Math.ceil(fPercent);

            // Results of 2 or less become 1, so with a maximum of 7, level 1 (ceiling 2) restores
            // 10% rather than 20%. Anything over 10 is capped at 100%.
            if (iPercent <= 2) {
                iPercent = 1;
            } else if (iPercent > 10) {
                iPercent = 10;
            }

            percent = iPercent * 10;
        } catch (Exception e) {
            // On any exception the absolute value is returned unchanged.
            percent = (int) volumeAbsolute;
        }

        return percent;
    }
}
