/*
 * Shows a bottom-anchored dialog where the user picks when the ringer comes back on, as a duration
 * or as a clock time, each through a slider or a buttons view, and sets an unmute volume on an arc
 * control; a small top undo dialog is the alternative. onCreate chooses between the two dialogs
 * from the static IS_UNDO_DIALOG_SHOWN flag, which onDestroy sets so that a recreated activity
 * reopens the undo dialog. After OK, onDestroy schedules an UnmuteReceiver alarm from the stored
 * last_mode and time or duration values, mutes music and advances a counter; without OK it cancels
 * the alarm. A ringer-mode receiver, registered from onStart to onStop, closes the activity when
 * the ringer returns to normal, and a ten second timer closes the undo dialog. The four content
 * helpers share this activity's views, colours and the mIsModeSlider and mIsModeDuration flags.
 */
package com.drarinor.silentmodeplus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drarinor.silentmodeplus.UI.ArcView;
import com.drarinor.silentmodeplus.UI.ArcViewEffect;
import com.drarinor.silentmodeplus.UI.MenuDialog;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DialogActivity extends Activity {

    /**
     * Set true while a dialog of this activity is up and false in onDestroy, except that a
     * requested restart sets it back to true before relaunching.
     */
    public static volatile boolean IS_DIALOG_SHOW = false;
    public static int IS_SILENT_ONLY = 0;
    public static int IS_NOTIFICATION_ON = 0;
    /**
     * Set by createUndoDialog and read by onCreate to pick the undo dialog over the main one;
     * onDestroy keeps it true only when the undo dialog was showing and the ringer had not
     * returned to normal.
     */
    public static boolean IS_UNDO_DIALOG_SHOWN = false;
    /**
     * Ring stream maximum volume, cached once per process: onCreate fills it only while it is
     * still 0.
     */
    public static int MAX_SOUND = 0;

    private LinearLayout dialog_ll_title;
    private TextView dialog_title;
    protected TextView title_hour;
    protected TextView title_min;
    protected TextView title_ampm;
    protected ImageView title_daynight_icon;
    private View translucent_white;
    private View translucent_white_top;
    private TextView tv_volume_title;
    private TextView tv_volume_level;
    private View ll_paddingright;

    private FrameLayout fl_stub_holder;
    protected ViewStub stub_content_duration_buttons;
    protected ViewStub stub_content_duration_slider;
    protected ViewStub stub_content_time_buttons;
    protected ViewStub stub_content_time_slider;

    private ContentDurationButtons mContentDurationButtons;
    private ContentDurationSlider mContentDurationSlider;
    private ContentTimeButtons mContentTimeButtons;
    private ContentTimeSlider mContentTimeSlider;

    private ArcViewEffect arcViewEffect;
    private Dialog dialog;
    private Dialog dialogUndo;
    private View mRootView;
    /**
     * Becomes true when the ringer returns to normal, when undo is tapped or when the dismiss
     * timer fires; onDestroy then clears the undo flag instead of keeping it.
     */
    private boolean mIsVolumeNormal = false;
    /**
     * Set by the undo tap so that onDestroy starts a fresh DialogActivity after this one is gone.
     */
    private boolean mDoRestart = false;
    /**
     * Uptime of the last vibration, used by tryVibrate to drop pulses that come within 125 ms of
     * each other.
     */
    private long mLastVibrate;
    private Vibrator mVibrator;

    /**
     * Views swapped by startflipAnimation: the old one flips out and the current one flips in;
     * flipOutAnimation reads mCurContentView when it ends.
     */
    private View mOldContentView;
    private View mCurContentView;

    /**
     * One-shot timer started by dismiss_Schedule and cancelled in onStop; it is recreated on every
     * schedule.
     */
    Timer mDismissTimer;

    public int mColorRed, mColorGreen, mColorDarkGrey, mColorWhite2;

    private ImageView menu_btn;
    private ImageView back_menu_btn;
    private ImageView menu_time_duration;
    protected TextView tv_mode_description;

    protected View mContentView;
    protected View content_duration_buttons;
    protected View content_duration_slider;
    protected View content_time_buttons;
    protected View content_time_slider;

    protected Typeface tf;

    private LinearLayout ll_menu;
    private PopupMenu popupMenu;
    /**
     * Decides in onDestroy whether the unmute alarm is scheduled (OK) or cancelled (any other way
     * out).
     */
    private boolean mIsOKClicked;

    /**
     * Together these pick one of four contents, stored by saveCurrentMode as last_mode 1 to 4.
     */
    protected boolean mIsModeSlider = true;
    protected boolean mIsModeDuration = true;

    protected boolean is_stub_content_duration_buttons_inflated = false;
    protected boolean is_stub_content_duration_slider_inflated = false;
    protected boolean is_stub_content_time_buttons_inflated = false;
    protected boolean is_stub_content_time_slider_inflated = false;
    public boolean is24hours = false;
    /**
     * When true, the next dialog dismiss skips finish() and resets this flag, so a dismiss done
     * from onDestroy does not call finish() a second time.
     */
    private boolean mIsOnConfigurationChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One light typeface per activity, applied to the title, buttons and mode label in
        // createDialog and to the undo button.
        tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

        // ch_use_24 holds 0 to follow the device, 1 to force the 12-hour clock, and any other
        // value to force the 24-hour clock.
        long l_use_24 = Util.loadFromSharedPreferences(this, "ch_use_24", 0);
        if (l_use_24 == 0) {
            //set according to device
            try {
                // Only the exact string "24" enables the 24-hour clock; a null value, "12" or an
                // exception leaves it false.
                String sTimeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
                if (("24").equals(sTimeFormat)) {
                    is24hours = true;
                }
            } catch (Exception ignored) {
            }
        } else if (l_use_24 == 1) {
            is24hours = false;
        } else {
            is24hours = true;
        }

        mIsVolumeNormal = false;
        // The helpers must exist before createDialog, because loadCurrentMode and the click
        // handlers call into them.
        mContentDurationButtons = new ContentDurationButtons(this);
        mContentDurationSlider = new ContentDurationSlider(this);
        mContentTimeButtons = new ContentTimeButtons(this);
        mContentTimeSlider = new ContentTimeSlider(this);

        mColorRed = getResources().getColor(R.color.theme_red);
        mColorGreen = getResources().getColor(R.color.theme_green);
        mColorDarkGrey = getResources().getColor(R.color.theme_gray);
        mColorWhite2 = getResources().getColor(R.color.white2);

        if (MAX_SOUND == 0) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            MAX_SOUND = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        }

        // createUndoDialog sets the flag to true and this line clears it at once; onDestroy
        // decides again whether it must survive for the next launch.
        if (IS_UNDO_DIALOG_SHOWN) {
            createUndoDialog();
            IS_UNDO_DIALOG_SHOWN = false;
        } else {
            createDialog();
        }
    }

    /**
     * A missing extra reads as -1 and counts as not normal. Any normal ringer mode closes the
     * activity with mIsVolumeNormal set, so onDestroy does not keep the undo flag.
     */
    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int newRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
                if (newRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                    mIsVolumeNormal = true;
                    finish();
                } else {
                    mIsVolumeNormal = false;
                }
            } catch (Exception e) {
                Log.e("RingerChangeReceiver", "onReceive error:" + e.getMessage());
            }
        }
    };

    /**
     * Builds and shows the main dialog: it resets the per-dialog state, looks up the views, wires
     * the buttons and the volume arc, loads the last content mode and sizes the window.
     */
    private void createDialog() {
        mIsVolumeNormal = false;
        dialogUndo = null;
        IS_UNDO_DIALOG_SHOWN = false;
        mIsOKClicked = false;
        IS_DIALOG_SHOW = true;
        // Inflated without a parent; the view is attached later through dialog.setContentView.
        mContentView = getLayoutInflater().inflate(R.layout.dialog_onmute, null);
        TextView dialog_cancel = (TextView) mContentView.findViewById(R.id.dialog_cancel);
        TextView dialog_ok = (TextView) mContentView.findViewById(R.id.dialog_ok);

        LinearLayout ll_ok = (LinearLayout) mContentView.findViewById(R.id.ll_ok);
        LinearLayout ll_cancel = (LinearLayout) mContentView.findViewById(R.id.ll_cancel);
        dialog_title = (TextView) mContentView.findViewById(R.id.dialog_title);
        title_daynight_icon = (ImageView) mContentView.findViewById(R.id.title_time_daynight_icon);
        title_hour = (TextView) mContentView.findViewById(R.id.title_time_hour);
        TextView title_time_colon = (TextView) mContentView.findViewById(R.id.title_time_colon);
        title_min = (TextView) mContentView.findViewById(R.id.title_time_min);
        title_ampm = (TextView) mContentView.findViewById(R.id.title_time_ampm);
        dialog_ll_title = (LinearLayout) mContentView.findViewById(R.id.dialog_ll_title);
        tv_volume_level = (TextView) mContentView.findViewById(R.id.tv_volume_level);
        tv_volume_title = (TextView) mContentView.findViewById(R.id.tv_volume_title);

        stub_content_duration_slider = (ViewStub) mContentView.findViewById(R.id.stub_content_duration_slider);
        stub_content_duration_buttons = (ViewStub) mContentView.findViewById(R.id.stub_content_duration_buttons);
        stub_content_time_slider = (ViewStub) mContentView.findViewById(R.id.stub_content_time_slider);
        stub_content_time_buttons = (ViewStub) mContentView.findViewById(R.id.stub_content_time_buttons);

        fl_stub_holder = (FrameLayout) mContentView.findViewById(R.id.fl_stub_holder);

        ll_menu = (LinearLayout) mContentView.findViewById(R.id.ll_menu);
        tv_mode_description = (TextView) mContentView.findViewById(R.id.tv_mode_description);
        ll_paddingright = mContentView.findViewById(R.id.ll_paddingright);
        translucent_white = mContentView.findViewById(R.id.translucent_white);
        translucent_white_top = mContentView.findViewById(R.id.translucent_white_top);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mLastVibrate = 0;

        ImageView back_time_duration = (ImageView) mContentView.findViewById(R.id.back_time_duration);
        menu_time_duration = (ImageView) mContentView.findViewById(R.id.menu_time_duration);
        menu_btn = (ImageView) mContentView.findViewById(R.id.menu_settings);
        back_menu_btn = (ImageView) mContentView.findViewById(R.id.back_settings);
        mRootView = mContentView.findViewById(R.id.ll_dialog);

        // Each button gets its own drawable instance, mutated so the green multiply filter does
        // not tint other users of the same resource.
        Drawable d = getResources().getDrawable(R.drawable.btn_outer_circle_selector);
        d.mutate().setColorFilter(mColorGreen, PorterDuff.Mode.MULTIPLY);
        back_menu_btn.setImageDrawable(d);

        d = getResources().getDrawable(R.drawable.btn_outer_circle_selector);
        d.mutate().setColorFilter(mColorGreen, PorterDuff.Mode.MULTIPLY);
        back_time_duration.setImageDrawable(d);

        back_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryVibrate();
                MenuDialog popWin = new MenuDialog(DialogActivity.this);
                popWin.show(back_menu_btn, mRootView, ll_paddingright);
            }
        });
        // Toggles between duration and time. The new content is seeded from the other mode's
        // helper of the same style, e.g. a time slider at 7:30 pm becomes a duration slider set by
        // setDurationFromTime. The title digits go back to dark grey before the new content fills
        // them.
        back_time_duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsModeDuration = !mIsModeDuration;
                tryVibrate();
                title_hour.setTextColor(mColorDarkGrey);
                title_min.setTextColor(mColorDarkGrey);
                if (mIsModeDuration) {
                    menu_time_duration.setImageResource(R.drawable.menu_time);
                    if (mIsModeSlider) {
                        mContentDurationSlider.create_duration_slider();
                        mContentDurationSlider.setDurationFromTime(mContentTimeSlider.getLastHour(), mContentTimeSlider.getLastMin(), mContentTimeSlider.getLastAmPm());
                    } else {
                        mContentDurationButtons.create_duration_buttons();
                        mContentDurationButtons.setDurationFromTime(mContentTimeButtons.getLastHour(), mContentTimeButtons.getLastMin(), mContentTimeButtons.getLastAmPm());
                    }
                } else {
                    menu_time_duration.setImageResource(R.drawable.menu_duration);
                    if (mIsModeSlider) {
                        mContentTimeSlider.create_time_slider();
                        mContentTimeSlider.setTimeFromDuration(mContentDurationSlider.getLastHour(), mContentDurationSlider.getLastMin());
                    } else {
                        mContentTimeButtons.create_time_buttons();
                        mContentTimeButtons.setTimeFromDuration(mContentDurationButtons.getLastHour(), mContentDurationButtons.getLastMin());
                    }
                }
                // false makes showMode announce duration versus time rather than slider versus
                // buttons.
                showMode(false);
            }
        });

        dialog_title.setTypeface(tf);
        dialog_cancel.setTypeface(tf);
        dialog_ok.setTypeface(tf);
        title_hour.setTypeface(tf);
        title_time_colon.setTypeface(tf);
        title_min.setTypeface(tf);
        title_ampm.setTypeface(tf);
        tv_mode_description.setTypeface(tf);
        // In 24-hour mode the am/pm label takes no space at all.
        if (is24hours) {
            title_ampm.setVisibility(View.GONE);
        }
        // Must run after every view lookup above, because it builds the content for the stored
        // last_mode and sets the toggle icon.
        loadCurrentMode();

        final ArcView dialog_cseekbar = (ArcView) mContentView.findViewById(R.id.dialog_volume);
        arcViewEffect = (ArcViewEffect) mContentView.findViewById(R.id.dialog_volume_effect);
        // Both arcs run 0 to 100, so unmute_volume is kept as a percentage with 100 as its
        // default.
        dialog_cseekbar.setMaxProgress(100);
        arcViewEffect.setMaxProgress(100);
        long volume = Util.loadFromSharedPreferences(DialogActivity.this, "unmute_volume", 100);
        dialog_cseekbar.setProgress((int) volume);
        arcViewEffect.setProgress((int) volume);

        ll_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel dialog
                mIsOKClicked = false;
                finish();
            }
        });
        ll_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ok dialog
                mIsOKClicked = true;
                finish();
            }
        });

        dialog_cseekbar.setSeekBarChangeListener(new ArcView.OnSeekChangeListener() {
            @Override
            public void onProgressChange(ArcView view, int newProgress, boolean isPressed) {
                // While the arc is pressed, the effect arc, the percent label and the white
                // overlays show the live value; on release they hide and only the released value
                // is saved.
                if (isPressed) {
                    arcViewEffect.setVisibility(View.VISIBLE);
                    arcViewEffect.setProgress(newProgress);
                    arcViewEffect.invalidate();

                    tv_volume_level.setVisibility(View.VISIBLE);
                    tv_volume_level.setText(newProgress + "%");

                    tv_volume_title.setVisibility(View.VISIBLE);
                    translucent_white.setVisibility(View.VISIBLE);
                    translucent_white_top.setVisibility(View.VISIBLE);
                } else {
                    translucent_white.setVisibility(View.GONE);
                    translucent_white_top.setVisibility(View.GONE);
                    arcViewEffect.setVisibility(View.INVISIBLE);
                    tv_volume_level.setVisibility(View.INVISIBLE);
                    tv_volume_title.setVisibility(View.INVISIBLE);
                    Util.saveToSharedPreferences(DialogActivity.this, "unmute_volume", newProgress);
                }
            }
        });

        dialog = new Dialog(DialogActivity.this, R.style.TransparentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mContentView);
        // Cancelable, so back or an outside tap dismisses it, and the dismiss listener below then
        // finishes the activity.
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        // Width is capped at 400 dp on wide displays; e.g. 1600 px at density 2 is 800 dp, so the
        // width becomes 400 dp (800 px), while 1080 px at density 3 is 360 dp and stays full
        // width.
        int widthPixel = getWindowManager().getDefaultDisplay().getWidth();
        if (Util.convertPixelsToDp(widthPixel, this) > 400) {
            lp.width = (int) Util.convertDpToPixel(400, this);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A user dismiss ends the activity; a dismiss that onDestroy makes after setting
        // mIsOnConfigurationChanged only clears the flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mIsOnConfigurationChanged) {
                    finish();
                } else {
                    mIsOnConfigurationChanged = false;
                }
            }
        });

        dialog.show();
        // Layout params and bottom gravity go onto the window after show().
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Removes the text from the last ";;" onward, e.g. "a;;b;;c" becomes "a;;b". A value with no
     * ";;" or starting with it, such as "a" or ";;a", is cleared entirely; an empty or null value
     * is left as it is.
     */
    private void undoBlacklist() {
        String blackList = Util.loadFromSharedPreferences(this, "blacklist", "");

        if (blackList != null && !blackList.equals("")) {
            int index = blackList.lastIndexOf(";;");
            if (index == -1 || index == 0) {
                Util.saveToSharedPreferences(this, "blacklist", "");
                return;
            }
            String newList = blackList.substring(0, index);
            Util.saveToSharedPreferences(this, "blacklist", newList);
        }

    }

    /**
     * Shows the top undo dialog. It nulls the main dialog so onDestroy leaves it alone, and starts
     * the ten second auto-close timer.
     */
    public void createUndoDialog() {
        dismiss_Schedule();
        dialog = null;

        IS_UNDO_DIALOG_SHOWN = true;
        View contentView = getLayoutInflater().inflate(R.layout.dialog_undo, null);
        LinearLayout ll_dialog_undo = (LinearLayout) contentView.findViewById(R.id.ll_dialog_undo);
        TextView btn_undo = (TextView) contentView.findViewById(R.id.btn_undo);
        btn_undo.setTypeface(tf);

        // Undo drops the last blacklist text, marks the ringer normal and requests a restart.
        // mIsOKClicked is still false here, so onDestroy cancels the alarm and then relaunches the
        // main dialog.
        ll_dialog_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoBlacklist();
                mIsVolumeNormal = true;
                mDoRestart = true;
                finish();
            }
        });
        // Any touch restarts the ten second countdown; returning false lets the touch still reach
        // the views.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss_Schedule();
                return false;
            }
        });

        dialogUndo = new Dialog(this, R.style.TransparentDialogTop);
        dialogUndo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogUndo.setContentView(contentView);
        dialogUndo.setCancelable(true);
        dialogUndo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mIsOnConfigurationChanged) {
                    finish();
                } else {
                    mIsOnConfigurationChanged = false;
                }
            }
        });

        dialogUndo.show();
        dialogUndo.getWindow().setGravity(Gravity.TOP);
    }

    /**
     * Lets callers make the next dialog dismiss skip finish().
     */
    public void setIsOnConfigurationChanged(boolean value) {
        mIsOnConfigurationChanged = value;
    }

    /**
     * Returns null while the undo dialog is in use.
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Rotates the view from 0 to -180 degrees over the full flip time and drops its alpha to 0 at
     * half time, so the back of the card is never seen. When it ends it hides the view and reveals
     * mCurContentView.
     */
    private void flipOutAnimation(final View view) {
        if (view == null) {
            return;
        }
        final AnimatorSet set = new AnimatorSet();
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(view, "rotationY", 0f, -180f);
        animation1.setDuration(getResources().getInteger(R.integer.card_flip_time_full));
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animation2.setStartDelay(getResources().getInteger(R.integer.card_flip_time_half));
        animation2.setDuration(1);

        set.playTogether(animation1, animation2);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                mCurContentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    /**
     * Makes the view visible but transparent at once, rotates it from 180 to 0 degrees, and
     * restores alpha at half time, so it appears just as the outgoing view vanishes.
     */
    private void flipInAnimation(final View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        final AnimatorSet set = new AnimatorSet();
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(view, "rotationY", 180f, 0f);
        animation1.setDuration(getResources().getInteger(R.integer.card_flip_time_full));
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animation2.setDuration(0);
        ObjectAnimator animation3 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        animation3.setDuration(1);
        animation3.setStartDelay(getResources().getInteger(R.integer.card_flip_time_half));
        set.playTogether(animation1, animation2, animation3);
        set.start();
    }

    /**
     * Sets mCurContentView before starting either animation, because flipOutAnimation reads it
     * when it ends. On the first call the old view is null, so only the flip-in runs.
     */
    protected void startflipAnimation(View view) {
        if (view == null) {
            return;
        }
        mOldContentView = mCurContentView;
        mCurContentView = view;
        flipOutAnimation(mOldContentView);
        flipInAnimation(mCurContentView);
    }

    /**
     * Schedules the unmute broadcast. A broadcast with request code 0 and FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent, and any existing alarm is cancelled first. Time modes 3
     * and 4 fire at the next occurrence of the stored clock time; every other mode fires
     * unmute_time ms from now. The fire time is stored as dialog_restore_time and shown in a
     * notification along with whether the ringer is silent. Any exception ends the method without
     * rethrowing.
     */
    public void alarm_Schedule() {
        try {
            Intent intent = new Intent(this, UnmuteReceiver.class);
            long volume = Util.loadFromSharedPreferences(this, "unmute_volume", 100);
            intent.putExtra("unmute_volume", volume);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            try {
                am.cancel(pendingIntent);
            } catch (Exception ignored) {
            }
            String sTime;
            //set according to last mode
            long lastMode = Util.loadFromSharedPreferences(this, "last_mode", 1);
            if (lastMode == 3 || lastMode == 4) {
                //time
                long time_hour = Util.loadFromSharedPreferences(this, "time_hour", 0);
                long time_min = Util.loadFromSharedPreferences(this, "time_min", 0);
                long time_ampm = Util.loadFromSharedPreferences(this, "time_ampm", 0);
                long timeToAlarm = getNextAlarmTime((int) time_hour, (int) time_min, (int) time_ampm);
                if (timeToAlarm >= 0) {
                    Util.saveToSharedPreferences(this, "dialog_restore_time", timeToAlarm);
                    am.set(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent);
                    sTime = Util.calculateTimeToString(timeToAlarm, is24hours);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    Util.showNotification(this, pendingIntent, sTime, audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
                }
            } else {
                //duration
                long timeToAlarm = Util.loadFromSharedPreferences(this, "unmute_time", 0);
                Calendar calendar = Calendar.getInstance();
                long curTime = calendar.getTimeInMillis();
                curTime += timeToAlarm;
                if (timeToAlarm >= 0) {
                    Util.saveToSharedPreferences(this, "dialog_restore_time", curTime);
                    am.set(AlarmManager.RTC_WAKEUP, curTime, pendingIntent);
                    sTime = Util.calculateTimeToString(curTime, is24hours);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    Util.showNotification(this, pendingIntent, sTime, audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
                }
            }

        } catch (Exception ignored1) {
        }
    }

    /**
     * Converts a 12-hour value to 24-hour: with ampm 1, hours 1 to 11 gain 12 (7 pm becomes 19)
     * and 12 pm stays 12; with any other ampm value, 12 becomes 0 and all other hours pass through
     * unchanged. The result is today at that minute with zero seconds, pushed one day ahead if it
     * is already past, e.g. at 20:30 a target of 19:00 gives tomorrow 19:00.
     */
    public long getNextAlarmTime(int hour, int min, int ampm) {
        if (ampm == 1) {
            //PM
            if (hour >= 1 && hour < 12) {
                //add 12 hours
                hour += 12;
            }
        } else {
            //AM
            if (hour == 12) {
                hour = 0;
            }
        }

        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hour); // At the hour you wanna fire
        alarmTime.set(Calendar.MINUTE, min); // Particular minute
        alarmTime.set(Calendar.SECOND, 0); // particular second
        alarmTime.set(Calendar.MILLISECOND, 0); // particular millis

        long timeToAlarm = alarmTime.getTimeInMillis();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // A target equal to the current millisecond is not moved to the next day.
        if (timeToAlarm < currentTime) {
            //add day.
            alarmTime.add(Calendar.DATE, 1);
            timeToAlarm = alarmTime.getTimeInMillis();
        }
        return timeToAlarm;
    }

    /**
     * Intent extras are ignored when pending intents are matched, so this intent with volume 0
     * still matches and cancels the alarm set by alarm_Schedule. It then zeroes
     * dialog_restore_time and hides the notification.
     */
    public void alarm_Cancel() {
        try {
            Intent intent = new Intent(this, UnmuteReceiver.class);
            intent.putExtra("unmute_volume", 0);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            try {
                am.cancel(pendingIntent);
            } catch (Exception ignored) {
            }
            Util.saveToSharedPreferences(this, "dialog_restore_time", 0);
            Util.hideNotification(this);
        } catch (Exception ignored1) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //setup ringer change listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        try {
            // Registration failures are ignored; onStop unregisters in a matching try block.
            registerReceiver(mVolumeReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(mVolumeReceiver);
        } catch (Exception ignored) {
        }
        // Stopping also stops the undo auto-close, so the ten second timer only runs while the
        // activity is started.
        dismiss_Cancel();
    }

    /**
     * Any dialog still showing is dismissed with mIsOnConfigurationChanged set first, so its
     * listener does not call finish() on an activity that is already being destroyed.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            mIsOnConfigurationChanged = true;
            dialog.dismiss();
        }
        if (dialogUndo != null && dialogUndo.isShowing()) {
            mIsOnConfigurationChanged = true;
            if (mIsVolumeNormal) {
                IS_UNDO_DIALOG_SHOWN = false;
            } else {
                IS_UNDO_DIALOG_SHOWN = true;
            }
            dialogUndo.dismiss();
        } else {
            IS_UNDO_DIALOG_SHOWN = false;
        }
        // OK path: schedule the alarm, then, if mute_media is 1 (the default), store the current
        // music volume under music_volume and set music to 0 with no UI flags.
        if (mIsOKClicked) {
            alarm_Schedule();
            long mute_media = Util.loadFromSharedPreferences(this, "mute_media", 1);
            if (mute_media == 1) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                long music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                Util.saveToSharedPreferences(this, "music_volume", music_volume);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }

            // -1 means the rating prompt was already shown. Otherwise each OK adds one, and the OK
            // that would bring the counter above 6 (from 6 to 7) stores -1 and opens RateActivity
            // instead.
            final long openCounter = Util.loadFromSharedPreferences(this, "open_sm_counter", 0);
            if (openCounter != -1) {
                long newOpenCounter = openCounter + 1;
                if (newOpenCounter > 6) {
                    Util.saveToSharedPreferences(this, "open_sm_counter", -1);
                    Intent intent = new Intent(this, RateActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Util.saveToSharedPreferences(this, "open_sm_counter", newOpenCounter);
                }
            }

        } else {
            //cancel alarm
            alarm_Cancel();
        }
        IS_DIALOG_SHOW = false;
        super.onDestroy();
        // The flag is set back to true before the relaunch, so the indicator covers the gap until
        // the new activity starts.
        if (mDoRestart) {
            mDoRestart = false;
            IS_DIALOG_SHOW = true;
            Intent intent = new Intent(this, DialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends a 5 ms pulse, skipped when the last one was under 125 ms ago by uptime. mVibrator is
     * only set in createDialog, so nothing vibrates in undo mode.
     */
    public void tryVibrate() {
        if (mVibrator != null) {
            try {
                long now = SystemClock.uptimeMillis();
                if (now - mLastVibrate < 125) {
                    return;
                } else {
                    mVibrator.vibrate(5);
                    mLastVibrate = now;
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A cancelled Timer cannot be reused, so each call makes a new one that fires DismissTimer
     * once, 10 000 ms later.
     */
    public void dismiss_Schedule() {
        if (mDismissTimer != null) {
            dismiss_Cancel();
        }
        mDismissTimer = new Timer("DismissTimer");
        long interval_start = 10 * 1000;
        try {
            mDismissTimer.schedule(new DismissTimer(), interval_start);
        } catch (Exception e) {
            Log.e("dismiss_Schedule", "error " + e);
        }
    }

    public void dismiss_Cancel() {
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
            mDismissTimer.purge();
            mDismissTimer = null;
        }
    }

    /**
     * Runs on the Timer's own thread; it marks the ringer normal so onDestroy drops the undo flag,
     * then finishes the activity.
     */
    public class DismissTimer extends TimerTask {
        @Override
        public void run() {
            mIsVolumeNormal = true;
            finish();
        }
    }

    /**
     * value counts quarter hours added to now. e.g. at 22:50 with value 6, 90 minutes later is
     * 00:20, shown in 12-hour style as "12", "20", "am" with the night icon. Noon shows the day
     * icon and "pm"; the icon is hidden for every other hour and in 24-hour mode.
     */
    protected void calculateTime(int value, ImageView icon, TextView tv_hour, TextView tv_min, TextView ampm) {
        try {
            int add = value * 15 * 60 * 1000; //quarter hours to msec
            Calendar calendar = Calendar.getInstance();
            long now = System.currentTimeMillis();
            calendar.setTimeInMillis(now + add);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Minutes are always two digits, while hours are never zero-padded.
            String sMin = String.format("%02d", minute);
            if (is24hours) {
                tv_hour.setText("" + hour);
                tv_min.setText("" + sMin);
                ampm.setText("");
                icon.setVisibility(View.INVISIBLE);
            } else {
                if (hour == 0) {
                    //night 12:00 am
                    hour = 12;
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.night);
                    tv_hour.setText("" + hour);
                    tv_min.setText("" + sMin);
                    ampm.setText("am");
                } else if (hour == 12) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.day);
                    tv_hour.setText("" + hour);
                    tv_min.setText("" + sMin);
                    ampm.setText("pm");
                } else {
                    icon.setVisibility(View.INVISIBLE);
                    if (hour > 12) {
                        hour -= 12;
                        tv_hour.setText("" + hour);
                        tv_min.setText("" + sMin);
                        ampm.setText("pm");
                    } else {
                        tv_hour.setText("" + hour);
                        tv_min.setText("" + sMin);
                        ampm.setText("am");
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same display as above, but the offset is given as hours plus minutes. e.g. at 09:40, 2 h 35
     * min gives 12:15, shown as "12", "15", "pm" with the day icon.
     */
    protected void calculateTime(int hour, int min, ImageView icon, TextView tv_hour, TextView tv_min, TextView ampm) {
        int add = hour * 60 * 60 * 1000; //hours to msec
        int minMillis = (min * 60 * 1000);
        try {
            add = add + minMillis;
            Calendar calendar = Calendar.getInstance();
            long now = System.currentTimeMillis();
            calendar.setTimeInMillis(now + add);
            int calHour = calendar.get(Calendar.HOUR_OF_DAY);
            int calMinute = calendar.get(Calendar.MINUTE);
            String sMin = String.format("%02d", calMinute);
            if (is24hours) {
                tv_hour.setText("" + calHour);
                tv_min.setText("" + sMin);
                ampm.setText("");
                icon.setVisibility(View.INVISIBLE);
            } else {
                //12 hours clock style
                if (calHour == 0) {
                    //night 12:00 am
                    calHour = 12;
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.night);
                    tv_hour.setText("" + calHour);
                    tv_min.setText("" + sMin);
                    ampm.setText("am");
                } else if (calHour == 12) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.day);
                    tv_hour.setText("" + calHour);
                    tv_min.setText("" + sMin);
                    ampm.setText("pm");
                } else {
                    icon.setVisibility(View.INVISIBLE);
                    if (calHour > 12) {
                        calHour -= 12;
                        tv_hour.setText("" + calHour);
                        tv_min.setText("" + sMin);
                        ampm.setText("pm");
                    } else {
                        tv_hour.setText("" + calHour);
                        tv_min.setText("" + sMin);
                        ampm.setText("am");
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the content mode as 1 duration slider, 2 duration buttons, 3 time slider or 4 time
     * buttons; loadCurrentMode and alarm_Schedule read the same codes.
     */
    protected void saveCurrentMode() {
        if (mIsModeDuration) {
            if (mIsModeSlider) {
                Util.saveToSharedPreferences(this, "last_mode", 1);
            } else {
                Util.saveToSharedPreferences(this, "last_mode", 2);
            }
        } else {
            if (mIsModeSlider) {
                Util.saveToSharedPreferences(this, "last_mode", 3);
            } else {
                Util.saveToSharedPreferences(this, "last_mode", 4);
            }
        }
    }

    /**
     * Rebuilds the content for the stored mode, defaulting to the duration slider with 2 h 0 min;
     * time modes default to 0 for hour, minute and am/pm. A value outside 1 to 4 builds no
     * content. The toggle icon always shows the mode the user would switch to.
     */
    protected void loadCurrentMode() {
        long lastMode = Util.loadFromSharedPreferences(this, "last_mode", 1);
        if (lastMode == 1) {
            //duration slider
            int duration_hour = (int) Util.loadFromSharedPreferences(this, "duration_hour", 2);
            int duration_min = (int) Util.loadFromSharedPreferences(this, "duration_min", 0);
            mContentDurationSlider.create_duration_slider();
            mContentDurationSlider.setDuration(duration_hour, duration_min);
            menu_time_duration.setImageResource(R.drawable.menu_time);
        } else if (lastMode == 2) {
            // duration buttons
            int duration_hour = (int) Util.loadFromSharedPreferences(this, "duration_hour", 2);
            int duration_min = (int) Util.loadFromSharedPreferences(this, "duration_min", 0);
            mContentDurationButtons.create_duration_buttons();
            mContentDurationButtons.setDuration(duration_hour, duration_min);
            menu_time_duration.setImageResource(R.drawable.menu_time);
        } else if (lastMode == 3) {
            // time slider
            long time_hour = Util.loadFromSharedPreferences(this, "time_hour", 0);
            long time_min = Util.loadFromSharedPreferences(this, "time_min", 0);
            long time_ampm = Util.loadFromSharedPreferences(this, "time_ampm", 0);
            mContentTimeSlider.create_time_slider();
            mContentTimeSlider.setTime((int) time_hour, (int) time_min, (int) time_ampm);
            menu_time_duration.setImageResource(R.drawable.menu_duration);
        } else if (lastMode == 4) {
            // time buttons
            long time_hour = Util.loadFromSharedPreferences(this, "time_hour", 0);
            long time_min = Util.loadFromSharedPreferences(this, "time_min", 0);
            long time_ampm = Util.loadFromSharedPreferences(this, "time_ampm", 0);
            mContentTimeButtons.create_time_buttons();
            mContentTimeButtons.setTime((int) time_hour, (int) time_min, (int) time_ampm);
            menu_time_duration.setImageResource(R.drawable.menu_duration);
        }
    }

    /**
     * true announces slider versus buttons and false announces duration versus time. The label
     * slides in and is hidden again when the animation ends.
     */
    private void showMode(boolean isFirstButton) {
        tv_mode_description.setVisibility(View.VISIBLE);
        if (isFirstButton) {
            if (mIsModeSlider) {
                tv_mode_description.setText(getResources().getText(R.string.mode_slider));
            } else {
                tv_mode_description.setText(getResources().getText(R.string.mode_buttons));
            }
        } else {
            if (mIsModeDuration) {
                tv_mode_description.setText(getResources().getText(R.string.mode_duration));
            } else {
                tv_mode_description.setText(getResources().getText(R.string.mode_time));
            }
        }
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        tv_mode_description.setAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tv_mode_description.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tv_mode_description.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.start();
    }

    /**
     * val counts quarter hours: e.g. 9 gives 2 h 15 min. A value of 48 to 51 (hour 12) is stored
     * as 11 h 55 min instead.
     */
    protected void saveDuration(int val) {
        int hour = val / 4;
        int min = val % 4;
        if (hour == 12) {
            hour = 11;
            min = 55;
        } else {
            min = min * 15;
        }
        Util.saveToSharedPreferences(this, "duration_hour", hour);
        Util.saveToSharedPreferences(this, "duration_min", min);
    }

    /**
     * Toggles slider versus buttons within the current duration or time mode, seeding the new
     * content from the old one. The duration buttons take the slider's selected value; the other
     * cases copy hour, minute and am/pm.
     */
    public void switchButtonSlideMode() {
        mIsModeSlider = !mIsModeSlider;
        title_hour.setTextColor(mColorDarkGrey);
        title_min.setTextColor(mColorDarkGrey);
        if (mIsModeDuration) {
            if (mIsModeSlider) {
                mContentDurationSlider.create_duration_slider();
                mContentDurationSlider.setDuration(mContentDurationButtons.getLastHour(), mContentDurationButtons.getLastMin());
            } else {
                mContentDurationButtons.create_duration_buttons();
                mContentDurationButtons.setDuration(mContentDurationSlider.getCurValueSelected());
            }
        } else {
            if (mIsModeSlider) {
                mContentTimeSlider.create_time_slider();
                mContentTimeSlider.setTime(mContentTimeButtons.getLastHour(), mContentTimeButtons.getLastMin(), mContentTimeButtons.getLastAmPm());
            } else {
                mContentTimeButtons.create_time_buttons();
                mContentTimeButtons.setTime(mContentTimeSlider.getLastHour(), mContentTimeSlider.getLastMin(), mContentTimeSlider.getLastAmPm());
            }
        }
        showMode(true);
    }
}
