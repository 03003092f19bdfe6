/*
 * Stacks two label views and two selector views, one pair for hours and one for minutes, shows one
 * pair at a time, and turns touches into values. A down on the ring starts a delayed preview, and
 * a move past the touch slop drags the selector in fine steps. An up stores the value in
 * mCurrentHoursOfDay or mCurrentMinutes and reports it. The listener hears each stage, with
 * autoAdvance true for previews during the gesture and false for the final choice. In 12-hour
 * mode, touches on the AM and PM circles bypass the ring and change only the half of the day.
 */
package com.drarinor.silentmodeplus.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.drarinor.silentmodeplus.R;

/**
 * Clock face to pick a time of day: first the hours, then the minutes, and in 12-hour mode an AM
 * and a PM circle in the lower corners. In 24-hour mode the hours 12 to 23 stand on an inner
 * ring. Hours snap to the twelve positions; minutes go by single minutes while the finger moves,
 * and a tap snaps to the 5-minute labels.
 */
public class TimePickerLayout extends FrameLayout implements View.OnTouchListener {
    private static final String TAG = "TimePickerLayout";

    /**
     * Picker indices passed to the listener and to setCurrentItemShowing; AMPM_INDEX is only
     * reported and is never shown as a view.
     */
    private static final int HOUR_INDEX = 0;
    private static final int MINUTE_INDEX = 1;
    private static final int AMPM_INDEX = 2;
    /**
     * Values of the AM and PM circles, also used as loop bounds when they are drawn and
     * hit-tested.
     */
    private static final int AM = 0;
    private static final int PM = 1;

    /**
     * 30 degrees per hour fits twelve hours round the face, and 6 degrees per minute fits sixty
     * minutes.
     */
    private static final int HOUR_VALUE_TO_DEGREES_STEP_SIZE = 30;
    private static final int MINUTE_VALUE_TO_DEGREES_STEP_SIZE = 6;
    /**
     * Spacing of the visible labels. Hours always snap to it, and minutes snap to it on a tap.
     */
    private static final int VISIBLE_DEGREES_STEP_SIZE = 30;

    /**
     * TOUCH_SLOP is how far a finger may drift before a down counts as a drag; TAP_TIMEOUT is how
     * long a held down waits before its preview shows.
     */
    private final int TOUCH_SLOP;
    private final int TAP_TIMEOUT;

    private RadialTextsView mHourRadialTextsView;
    private RadialSelectorView mHourRadialSelectorView;
    private RadialTextsView mMinuteRadialTextsView;
    private RadialSelectorView mMinuteRadialSelectorView;

    private final Paint mAmPmPaint = new Paint();
    private float mCircleRadiusMultiplier;
    private float mAmPmCircleRadiusMultiplier;
    private int mAmPmSelectedColor;
    private int mAmPmUnselectedColor;
    private int mAmPmTextColor;

    private boolean mIs24HourMode;
    private boolean mTimeInitialized;
    private int mCurrentItemShowing;
    /**
     * Hour of day from 0 to 23, kept this way also in 12-hour mode, where its half decides AM or
     * PM.
     */
    private int mCurrentHoursOfDay;
    private int mCurrentMinutes;

    /**
     * Position of the down, used to measure drift against TOUCH_SLOP.
     */
    private float mDownX;
    private float mDownY;
    /**
     * True once the delayed preview has fired or the finger has moved past the slop. It makes the
     * up keep fine steps and accept points off the ring.
     */
    private boolean mDoingMove;
    /**
     * Angle of the down, or -1 when the down missed the ring or hit AM or PM; moves and the up's
     * selection are skipped while it is -1.
     */
    private int mDownDegrees;
    private boolean mDownInnerCircle;
    /**
     * The AM or PM circle under the down, or -1. An up changes the half of the day only while this
     * is set.
     */
    private int mDownAmPm;
    /**
     * Last value sent during the gesture, so a move notifies and vibrates only when the value
     * changes.
     */
    private int mLastValueSelected;

    private OnValueSelectedListener mListener;
    /**
     * Runs the delayed preview; move, up and cancel clear all of its pending callbacks.
     */
    private Handler mHandler = new Handler();
    private Vibrator mVibrator;
    /**
     * Uptime of the last pulse, compared with the 125 ms gap in tryVibrate.
     */
    private long mLastVibrate;

    public TimePickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout handles its own touches through onTouch.
        setOnTouchListener(this);
        ViewConfiguration vc = ViewConfiguration.get(context);
        TOUCH_SLOP = vc.getScaledTouchSlop();
        TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
        mDoingMove = false;
        mDownAmPm = -1;
        setBackgroundResource(R.drawable.clock_lightgray);
        // The AM and PM circles are drawn in onDraw.
        setWillNotDraw(false);

        mHourRadialTextsView = new RadialTextsView(context);
        mHourRadialSelectorView = new RadialSelectorView(context);
        mMinuteRadialTextsView = new RadialTextsView(context);
        mMinuteRadialSelectorView = new RadialSelectorView(context);
        // The order of adding sets the drawing order, so each selector is drawn above the labels
        // added before it.
        addView(mHourRadialTextsView);
        addView(mHourRadialSelectorView);
        addView(mMinuteRadialTextsView);
        addView(mMinuteRadialSelectorView);

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mLastVibrate = 0;
        mLastValueSelected = -1;
        mTimeInitialized = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the layout square
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // Each spec keeps its own mode; only the size is narrowed to the shorter side.
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(heightMeasureSpec)));
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Runs only once; later calls are ignored, use setTime afterwards.
     */
    public void initialize(Context context, int initialHourOfDay, int initialMinutes, boolean is24HourMode) {
        if (mTimeInitialized) {
            return;
        }
        Resources res = context.getResources();
        mIs24HourMode = is24HourMode;

        String[] hoursTexts = new String[12];
        String[] innerHoursTexts = new String[12];
        String[] minutesTexts = new String[12];
        for (int i = 0; i < 12; i++) {
            // In 12-hour mode position 0 reads "12". In 24-hour mode the outer ring reads 0 to 11
            // and the inner ring 12 to 23.
            hoursTexts[i] = is24HourMode ? "" + i : "" + (i == 0 ? 12 : i);
            innerHoursTexts[i] = "" + (i + 12);
            // A label every 5 minutes, from 00 to 55, one per 30 degrees.
            minutesTexts[i] = String.format("%02d", i * 5);
        }
        mHourRadialTextsView.initialize(res, hoursTexts, is24HourMode ? innerHoursTexts : null);
        mMinuteRadialTextsView.initialize(res, minutesTexts);
        mHourRadialSelectorView.initialize(context, 0, is24HourMode);
        mMinuteRadialSelectorView.initialize(context, 0);

        mCircleRadiusMultiplier = Float.parseFloat(res.getString(R.string.circle_radius_multiplier));
        mAmPmCircleRadiusMultiplier = Float.parseFloat(res.getString(R.string.ampm_circle_radius_multiplier));
        mAmPmSelectedColor = res.getColor(R.color.theme_red);
        mAmPmUnselectedColor = res.getColor(R.color.theme_lightGray2);
        mAmPmTextColor = res.getColor(R.color.numbers_text_color);
        mAmPmPaint.setAntiAlias(true);
        mAmPmPaint.setTextAlign(Paint.Align.CENTER);
        mAmPmPaint.setTextSize(res.getDimension(R.dimen.ampm_label_size));

        // setTime places both selectors before the flag is set, and the hour pair is then shown
        // first.
        setTime(initialHourOfDay, initialMinutes);
        mTimeInitialized = true;
        setCurrentItemShowing(HOUR_INDEX, false);
    }

    /**
     * hourOfDay runs from 0 to 23.
     */
    public void setTime(int hourOfDay, int minute) {
        mCurrentHoursOfDay = hourOfDay;
        mCurrentMinutes = minute;
        // Example: 15:40 puts the hour at (15 % 12) * 30 = 90 degrees, on the inner ring in
        // 24-hour mode, and the minute at 40 * 6 = 240 degrees.
        mHourRadialSelectorView.setSelection((hourOfDay % 12) * HOUR_VALUE_TO_DEGREES_STEP_SIZE,
                mIs24HourMode && hourOfDay >= 12, false);
        mMinuteRadialSelectorView.setSelection(minute * MINUTE_VALUE_TO_DEGREES_STEP_SIZE, false);
        mHourRadialSelectorView.invalidate();
        mMinuteRadialSelectorView.invalidate();
        invalidate();
    }

    /**
     * 0 moves the hour into the morning, 1 into the afternoon.
     */
    public void setAmOrPm(int amOrPm) {
        // An hour keeps its place on the face across AM and PM, so only the stored hour changes
        // and the selectors stay put. The redraw moves the mark to the other circle.
        if (amOrPm == AM && mCurrentHoursOfDay >= 12) {
            mCurrentHoursOfDay -= 12;
        } else if (amOrPm == PM && mCurrentHoursOfDay < 12) {
            mCurrentHoursOfDay += 12;
        }
        invalidate();
    }

    public int getHours() {
        return mCurrentHoursOfDay;
    }

    public int getMinutes() {
        return mCurrentMinutes;
    }

    /**
     * Shows the hours (0) or the minutes (1) at once; animateCircle is not used.
     */
    public void setCurrentItemShowing(int index, boolean animateCircle) {
        if (index != HOUR_INDEX && index != MINUTE_INDEX) {
            Log.e(TAG, "TimePicker does not support view at index " + index);
            return;
        }
        mCurrentItemShowing = index;
        // One pair is visible at a time; the hidden pair stays laid out.
        int hourVisibility = index == HOUR_INDEX ? View.VISIBLE : View.INVISIBLE;
        int minuteVisibility = index == MINUTE_INDEX ? View.VISIBLE : View.INVISIBLE;
        mHourRadialTextsView.setVisibility(hourVisibility);
        mHourRadialSelectorView.setVisibility(hourVisibility);
        mMinuteRadialTextsView.setVisibility(minuteVisibility);
        mMinuteRadialSelectorView.setVisibility(minuteVisibility);
    }

    private RadialSelectorView getCurrentSelector() {
        return mCurrentItemShowing == HOUR_INDEX ? mHourRadialSelectorView : mMinuteRadialSelectorView;
    }

    /**
     * Moves the current selector to the snapped position and returns its value: the hour of day
     * for hours, the minute for minutes. forceToVisibleValue snaps minutes to the 5-minute labels.
     */
    private int reselectSelector(int degrees, boolean isInnerCircle, boolean forceToVisibleValue,
            boolean forceDrawDot) {
        int stepSize;
        if (mCurrentItemShowing == HOUR_INDEX || forceToVisibleValue) {
            stepSize = VISIBLE_DEGREES_STEP_SIZE;
        } else {
            stepSize = MINUTE_VALUE_TO_DEGREES_STEP_SIZE;
        }
        // Rounds to the nearest step: 47 degrees gives 60 with a 30-degree step and 48 with a
        // 6-degree step, and 355 gives 360, which folds to 0.
        int snapped = (Math.round(degrees / (float) stepSize) * stepSize) % 360;
        RadialSelectorView selector = getCurrentSelector();
        int value;
        if (mCurrentItemShowing == HOUR_INDEX) {
            boolean isInner = mIs24HourMode && isInnerCircle;
            selector.setSelection(snapped, isInner, forceDrawDot);
            // 60 degrees is hour 2, or hour 14 on the inner ring or in the afternoon.
            value = snapped / HOUR_VALUE_TO_DEGREES_STEP_SIZE;
            // In 12-hour mode the hour keeps its half of the day, which AM and PM change.
            if (mIs24HourMode ? isInner : mCurrentHoursOfDay >= 12) {
                value += 12;
            }
        } else {
            selector.setSelection(snapped, forceDrawDot);
            // 48 degrees is minute 8, and the 60 degrees of a tap is minute 10.
            value = snapped / MINUTE_VALUE_TO_DEGREES_STEP_SIZE;
        }
        selector.invalidate();
        return value;
    }

    private void setValueForItem(int index, int value) {
        if (index == HOUR_INDEX) {
            mCurrentHoursOfDay = value;
        } else {
            mCurrentMinutes = value;
        }
    }

    private float getAmPmCircleRadius() {
        // Scaled from the face's circle radius, so the circles grow with the view.
        return Math.min(getWidth(), getHeight()) / 2f * mCircleRadiusMultiplier * mAmPmCircleRadiusMultiplier;
    }

    /**
     * The AM circle sits in the lower left corner and the PM circle in the lower right one.
     */
    private float getAmPmCenterX(int amOrPm) {
        float radius = getAmPmCircleRadius();
        // Each centre lies 1.2 radii from the side and bottom edges, which leaves a gap of a fifth
        // of a radius.
        return amOrPm == AM ? radius * 1.2f : getWidth() - radius * 1.2f;
    }

    private float getAmPmCenterY() {
        return getHeight() - getAmPmCircleRadius() * 1.2f;
    }

    /**
     * Returns AM, PM, or -1 where the point is in neither circle or the clock has 24 hours.
     */
    private int getAmPmFromCoords(float x, float y) {
        if (mIs24HourMode || !mTimeInitialized) {
            return -1;
        }
        float radius = getAmPmCircleRadius();
        // Both circles are tested in order, AM first.
        for (int amOrPm = AM; amOrPm <= PM; amOrPm++) {
            if (Math.hypot(x - getAmPmCenterX(amOrPm), y - getAmPmCenterY()) <= radius) {
                return amOrPm;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn in 24-hour mode or before initialize; super.onDraw has already drawn
        // the background.
        if (mIs24HourMode || !mTimeInitialized || getWidth() == 0) {
            return;
        }
        float radius = getAmPmCircleRadius();
        float y = getAmPmCenterY();
        float textOffset = (mAmPmPaint.descent() + mAmPmPaint.ascent()) / 2;
        // The marked circle follows the stored hour, so both setAmOrPm and setTime move it.
        int selected = mCurrentHoursOfDay < 12 ? AM : PM;
        for (int amOrPm = AM; amOrPm <= PM; amOrPm++) {
            float x = getAmPmCenterX(amOrPm);
            mAmPmPaint.setColor(amOrPm == selected ? mAmPmSelectedColor : mAmPmUnselectedColor);
            canvas.drawCircle(x, y, radius, mAmPmPaint);
            mAmPmPaint.setColor(amOrPm == selected ? Color.WHITE : mAmPmTextColor);
            canvas.drawText(amOrPm == AM ? "am" : "pm", x, y - textOffset, mAmPmPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float eventX = event.getX();
        final float eventY = event.getY();
        int degrees;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = eventX;
                mDownY = eventY;
                mLastValueSelected = -1;
                mDoingMove = false;
                mDownDegrees = -1;
                // A down on an AM or PM circle is acted on only at the up, and the ring is not
                // tested.
                mDownAmPm = getAmPmFromCoords(eventX, eventY);
                if (mDownAmPm != -1) {
                    tryVibrate();
                    return true;
                }
                mDownDegrees = getCurrentSelector().getDegreesFromCoords(eventX, eventY, false);
                // Stored for the delayed preview, which needs the ring under the down.
                mDownInnerCircle = getCurrentSelector().isInnerCircle(eventX, eventY);
                if (mDownDegrees != -1) {
                    tryVibrate();
                    // Debounce.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the tap timeout with the finger still down, the selector jumps
                            // to the down angle in fine steps with a dot, and the listener gets a
                            // preview. A quick tap never gets here, because the up removes this
                            // callback.
                            mDoingMove = true;
                            int value = reselectSelector(mDownDegrees, mDownInnerCircle, false, true);
                            mLastValueSelected = value;
                            mListener.onValueSelected(mCurrentItemShowing, value, true);
                        }
                    }, TAP_TIMEOUT);
                }
                // The down is consumed even off the ring, so the later move and up events still
                // arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dY = Math.abs(eventY - mDownY);
                float dX = Math.abs(eventX - mDownX);
                if (!mDoingMove && dX <= TOUCH_SLOP && dY <= TOUCH_SLOP) {
                    // Hasn't registered down yet, just slight, accidental movement of finger.
                    break;
                }
                if (mDownDegrees == -1) {
                    // Original down was illegal, or on the AM/PM circles.
                    break;
                }
                mDoingMove = true;
                // A drag drops the pending preview.
                mHandler.removeCallbacksAndMessages(null);
                // With forceLegal the drag follows the angle anywhere once it has started on the
                // ring; only the angle counts, not the distance.
                degrees = getCurrentSelector().getDegreesFromCoords(eventX, eventY, true);
                if (degrees != -1) {
                    int value = reselectSelector(degrees,
                            getCurrentSelector().isInnerCircle(eventX, eventY), false, true);
                    if (value != mLastValueSelected) {
                        tryVibrate();
                        mLastValueSelected = value;
                        mListener.onValueSelected(mCurrentItemShowing, value, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A release before the tap timeout cancels the preview, so a quick tap reports
                // only once.
                mHandler.removeCallbacksAndMessages(null);
                if (mDownAmPm != -1) {
                    // The up may land on either circle, not only the one pressed; outside both
                    // circles nothing changes.
                    int amOrPm = getAmPmFromCoords(eventX, eventY);
                    mDownAmPm = -1;
                    if (amOrPm != -1) {
                        setAmOrPm(amOrPm);
                        mListener.onValueSelected(AMPM_INDEX, amOrPm, false);
                    }
                    return true;
                }
                if (mDownDegrees != -1) {
                    // A tap snaps to the nearest label, a drag keeps its own steps.
                    degrees = getCurrentSelector().getDegreesFromCoords(eventX, eventY, mDoingMove);
                    if (degrees != -1) {
                        int value = reselectSelector(degrees,
                                getCurrentSelector().isInnerCircle(eventX, eventY), !mDoingMove, false);
                        // The value is stored only here. Previews during the gesture moved the
                        // selector and told the listener but left the time unchanged.
                        setValueForItem(mCurrentItemShowing, value);
                        mListener.onValueSelected(mCurrentItemShowing, value, false);
                    }
                }
                mDoingMove = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the pending selection is dropped.
                mHandler.removeCallbacksAndMessages(null);
                // mDownDegrees is left as it is; the next down resets it.
                mDownAmPm = -1;
                mDoingMove = false;
                return true;
            default:
                break;
        }
        // Moves within the slop, moves after a down off the ring, and other actions are not
        // consumed.
        return false;
    }

    /**
     * Sends at most one 5 ms pulse every 125 ms. Any exception from the vibrator is swallowed so
     * touch handling continues.
     */
    public void tryVibrate() {
        if (mVibrator != null) {
            try {
                long timestamp = SystemClock.uptimeMillis();
                if ((timestamp - mLastVibrate) >= 125L) {
                    mVibrator.vibrate(5);
                    mLastVibrate = timestamp;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Receives the picker index (0 for hours, 1 for minutes, 2 for AM or PM), the new value, and
     * true while the gesture is still under way or false once it has ended.
     */
    public interface OnValueSelectedListener {
        void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance);
    }
}
