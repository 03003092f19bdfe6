package com.drarinor.silentmodeplus.UI;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarinor.silentmodeplus.R;

/**
 * Circular minute picker with 12 labels. The selector moves in 7.5° steps, giving 48 values per
 * circle, and a value v sits at v × 7.5°.
 */
public class RadialPickerLayout extends FrameLayout implements View.OnTouchListener {
    private static final String TAG = "RadialPickerLayout";

    private final int TOUCH_SLOP;
    private final int TAP_TIMEOUT;

    private final static int HOUR_VALUE_TO_DEGREES_STEP_SIZE = 360 / 12;
    private final static int MINUTE_INDEX = 0;
    private final static int VISIBLE_DEGREES_STEP_SIZE = 30;
    /**
     * 360 / 7.5 = 48 values. For example, value 4 is 30°, the position of the "1" label.
     */
    private final static float MINUTE_VALUE_TO_DEGREES_STEP_SIZE = 7.5F;

    private RadialSelectorView mMinuteRadialSelectorView;
    private RadialTextsView mMinuteRadialTextsView;

    private float mDownX;
    private float mDownY;
    private boolean mDoingMove;
    private boolean mDoingTouch;
    private int mDownDegrees;
    private int mLastValueSelected;
    private int mCurrentMinutes;

    private boolean mInputEnabled;
    private OnValueSelectedListener mListener;
    private boolean mTimeInitialized;
    private Handler mHandler = new Handler();
    private Vibrator mVibrator;
    private long mLastVibrate;

    private AnimatorSet mTransition;

    private float[] mSnapPrefer30sMap;

    // Overlay shown while input is disabled.
    private View mGrayBox;

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
        ViewConfiguration vc = ViewConfiguration.get(context);
        TOUCH_SLOP = vc.getScaledTouchSlop();
        TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
        mDoingMove = false;
        setBackgroundResource(R.drawable.clock_lightgray);

        // Initialize the text and selector views
        mMinuteRadialTextsView = new RadialTextsView(context);
        mMinuteRadialSelectorView = new RadialSelectorView(context);
        addView(mMinuteRadialTextsView);
        addView(mMinuteRadialSelectorView);

        preparePrefer30sMap();

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mLastVibrate = 0;
        mLastValueSelected = -1;

        // Initial values
        mInputEnabled = true;

        // Create a transparent black overlay that gets displayed when disabling
        // input.
        mGrayBox = new View(context);
        mGrayBox.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mGrayBox.setBackgroundColor(getResources().getColor(R.color.transparent_black));
        mGrayBox.setVisibility(View.INVISIBLE);
        addView(mGrayBox);

        mTimeInitialized = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

      // Keep the layout square
      int newWidth = Math.min(widthSize, heightSize);
      int newHeight = Math.min(widthSize, heightSize);
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, widthMode);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, heightMode); 
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
}
    
    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Initialize the Layout with starting values.
     * @param context
     * @param initialMinutes
     */
    public void initialize(Context context, int initialMinutes) {
        // Runs only once, and later calls are ignored; use setTime afterwards. mListener is used
        // below without a null check, so the listener must be set first.
        if (mTimeInitialized)
            return;

        Resources res = context.getResources();

        // Initialize the numbers shown on the circle.
        int[] hours = {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        
        String[] hoursTexts = new String[12];
        for (int i = 0; i < 12; i++) {
        	hoursTexts[i] = ""+hours[i];
        }

        mMinuteRadialTextsView.initialize(res, hoursTexts);

        mMinuteRadialTextsView.invalidate();

        // Initialize the currently-selected value.
        setValueForItem(initialMinutes);
        // For example, 8 minutes gives 60°.
        float minuteDegrees = initialMinutes * MINUTE_VALUE_TO_DEGREES_STEP_SIZE;
        mMinuteRadialSelectorView.initialize(context, minuteDegrees);
        mTimeInitialized = true;
        mListener.onValueSelected(initialMinutes, false);
    }

    /**
     * Set the minutes. Will set the internal value, and set the selection.
     */
    public void setTime(int minutes) {
        setItem(minutes);
    }

    private void setItem(int value) {
        setValueForItem(value);
        
        float minuteDegrees = value * MINUTE_VALUE_TO_DEGREES_STEP_SIZE;
        mMinuteRadialSelectorView.setSelection(minuteDegrees, false);
        mMinuteRadialSelectorView.invalidate();
    }

    public int getMinutes() {
        return mCurrentMinutes;
    }

    /**
     * Set the internal value for the minutes.
     */
    private void setValueForItem(int value) {
            mCurrentMinutes = value;
    }

    /**
     * Fill the map with the snap-to degrees for every input degree, giving the
     * visible positions a wider snap range.
     */
    private void preparePrefer30sMap() {
        // Maps each whole input degree from 0 to 360 to a snapped 7.5° step. Visible positions get
        // 15 input degrees, in-between steps get 5, 0 gets 0–6 and 360 gets 352–360. For example,
        // 25 maps to 30, 40 maps to 37.5 and 5 maps to 0.
        mSnapPrefer30sMap = new float[361]; // The last value should have the same value as the first.
        float snappedOutputDegrees = 0.0F;
        int count = 1;
        int expectedCount = 7;
        for (int degrees = 0; degrees < 361; degrees++) {
            mSnapPrefer30sMap[degrees] = snappedOutputDegrees;
            if (count == expectedCount) {
                snappedOutputDegrees += MINUTE_VALUE_TO_DEGREES_STEP_SIZE;
                // Exact float comparison holds here because multiples of 7.5 are represented
                // exactly.
                if (snappedOutputDegrees == 360.0F) {
                    // Special case for the last number.
                    expectedCount = 10;
                } else if (snappedOutputDegrees % VISIBLE_DEGREES_STEP_SIZE == 0) {
                    // This number is a visible position.
                    expectedCount = 15;
                } else {
                    // This number is an in-between position.
                    expectedCount = 5;
                }
                count = 1;
            } else {
                count ++;
            }
        }
    }

    /**
     * Return the nearest value in the gradient for a given input.
     * We only do this lookup because we're using floats.
     * @param degrees
     * @return The value 0 <= n <= 360, for the provided input, or -1 if the map is missing.
     */
    private float snapPrefer30s(int degrees) {
        // The constructor always fills the map, so -1 is not returned after construction.
        if (mSnapPrefer30sMap == null) {
            return -1;
        }
        // degrees must lie between 0 and 360, or the array index throws.
        return mSnapPrefer30sMap[degrees];
    }

    /**
     * Snap the degrees to a multiple of 30.
     * @param degrees value to modify
     * @param forceHigherOrLower 1 to force higher, -1 to force lower. Any other number
     * and it will snap to the closest position.
     */
    private int snapOnly30s(int degrees, int forceHigherOrLower) {
        int stepSize = VISIBLE_DEGREES_STEP_SIZE;

        // For example, 44 gives floor 30 and ceiling 60, so the nearest is 30. An input of 45 ties
        // and goes to the ceiling, 60. Forcing lower from exactly 30 gives 0.
        int floor = (degrees / stepSize) * stepSize;
        int ceiling = floor + stepSize;
        if (forceHigherOrLower == 1) {
            degrees = ceiling;
        } else if (forceHigherOrLower == -1) {
            if (degrees == floor) {
                floor -= stepSize;
            }
            degrees = floor;
        } else {
            if ((degrees - floor) < (ceiling - degrees)) {
                degrees = floor;
            } else {
                degrees = ceiling;
            }
        }
        return degrees;
    }

    /**
     * Move the selector to the snapped position for the given degrees.
     * @param degrees the raw degrees, or -1
     * @param forceToVisibleValue whether to snap to the nearest visible value
     * @param forceDrawDot whether the selector draws its dot
     * @return the selected value, or -1 if the degrees were -1.
     */
    private int reselectSelector(int degrees, boolean forceToVisibleValue, boolean forceDrawDot) {
        // -1 passes straight through and leaves the selector where it is.
        if (degrees == -1) {
            return -1;
        }
        float fDegrees = -1;
        if (!forceToVisibleValue) {
            // Askew from a visible value. This is faster, but will move the selector to an illegal position.
            fDegrees = snapPrefer30s(degrees);
        } else {
            // Find the nearest visible spot forcefully and move the selector there.
            degrees = snapOnly30s(degrees, 0);
            fDegrees = snapPrefer30s(degrees);
        }
        float stepSize = MINUTE_VALUE_TO_DEGREES_STEP_SIZE;
        int value;
        
		// The selector gets whole degrees, so 37.5 is passed as 37, while the value below uses the
		// unrounded float.
		mMinuteRadialSelectorView.setSelection((int)fDegrees, forceDrawDot);
		mMinuteRadialSelectorView.invalidate();
        // The top position reports value 48 (360 / 7.5) rather than 0, so values run from 1 to 48.
        if (fDegrees == 0) {
            fDegrees = 360;
        }
        
        value = (int) (fDegrees / stepSize);
        return value;
    }

    /**
    * Calculate the degrees within the circle that corresponds to a particular x and y
    * position.
    * @return The degrees (within a tolerance range). Returns -1 if the degrees are not selectable.
    */
    private int getDegreesFromCoords(float pointX, float pointY, boolean forceLegal) {
    	return mMinuteRadialSelectorView.getDegreesFromCoords(pointX, pointY, forceLegal);
    }

    @SuppressLint("NewApi")
    public void setCurrentItemShowing(int index, boolean animateCircle) {
        if (index != MINUTE_INDEX) {
            Log.e(TAG, "TimePicker does not support view at index "+index);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The check above leaves index at 0, so alpha is always 255 here.
            int alpha = (index == 0) ? 255 : 0;
            mMinuteRadialTextsView.setAlpha(alpha);
            mMinuteRadialSelectorView.setAlpha(alpha);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mInputEnabled) {
                    return true;
                }
                mDownX = eventX;
                mDownY = eventY;
                mLastValueSelected = -1;
                mDoingMove = false;
                mDoingTouch = true;
                // Check for selection.
                mDownDegrees = getDegreesFromCoords(eventX, eventY, false);
                if (mDownDegrees != -1) {
                	tryVibrate();
                    // Debounce.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDoingMove = true;
                            int value = reselectSelector(
                                    mDownDegrees, false, true);
                            mLastValueSelected = value;
                            mListener.onValueSelected(value, true);
                        }
                    }, TAP_TIMEOUT);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mInputEnabled) {
                    Log.e(TAG, "Input was disabled, but received ACTION_MOVE.");
                    return true;
                }
                float dY = Math.abs(eventY - mDownY);
                float dX = Math.abs(eventX - mDownX);
                // Movement within TOUCH_SLOP before the delayed selection fires still counts as a
                // tap.
                if (!mDoingMove && dX <= TOUCH_SLOP && dY <= TOUCH_SLOP) {
                    // Hasn't registered down yet, just slight, accidental movement of finger.
                    break;
                }
                if (mDownDegrees == -1) {
                    // Original down was illegal.
                    break;
                }
                mDoingMove = true;
                // Clears the pending delayed selection so it cannot overwrite the dragged
                // position. This removes every message posted to mHandler.
                mHandler.removeCallbacksAndMessages(null);
                int degrees = getDegreesFromCoords(eventX, eventY, true);
                if (degrees != -1) {
                    int value = reselectSelector(degrees, false, true);
                    // Vibration and the listener fire only when the snapped value changes, not on
                    // every move event.
                    if (value != mLastValueSelected) {
                        tryVibrate();
                        mLastValueSelected = value;
                        mListener.onValueSelected(value, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mInputEnabled) {
                    Log.d(TAG, "Input was disabled, but received ACTION_UP.");
                    // Nothing was picked, so the listener is not told of a selection.
                    return true;
                }
                mHandler.removeCallbacksAndMessages(null);
                mDoingTouch = false;
                if (mDownDegrees != -1) {
                    // A tap (no move) uses non-forced degrees and snaps to the nearest visible
                    // label, while a drag keeps 7.5° steps. Only a release updates mCurrentMinutes
                    // from touch.
                    degrees = getDegreesFromCoords(eventX, eventY, mDoingMove);
                    if (degrees != -1) {
                        int value = reselectSelector(degrees, !mDoingMove, false);
                        setValueForItem(value);
                        mListener.onValueSelected(value, false);
                    }
                }
                mDoingMove = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the pending selection is dropped and the touch ends.
                mHandler.removeCallbacksAndMessages(null);
                mDoingTouch = false;
                mDoingMove = false;
                return true;
            default:
                break;
        }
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

    public interface OnValueSelectedListener {
        void onValueSelected(int newValue, boolean isPressed);
    }

    /**
     * Enable or disable input.
     * @param inputEnabled whether or not to enable input (when disabled, the view is blocked with a gray box)
     * @return true if the setting was applied, false if disabling was refused because a touch is in progress.
     */
    public boolean trySettingInputEnabled(boolean inputEnabled) {
        // Disabling is refused while a touch is in progress, so a started gesture can finish.
        // Enabling always succeeds.
        if (mDoingTouch && !inputEnabled) {
            return false;
        }
        mInputEnabled = inputEnabled;
        mGrayBox.setVisibility(inputEnabled ? View.INVISIBLE : View.VISIBLE);
        return true;
    }
}
