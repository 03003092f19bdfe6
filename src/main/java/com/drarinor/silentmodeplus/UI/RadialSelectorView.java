/*
 * Works out where a touch falls on a clock face and draws the current choice there. A touch maps
 * to degrees through atan2 of its offset from the view's centre, and to the inner or outer ring by
 * its distance. setSelection stores degrees and ring, and onDraw turns them back into a point with
 * sine and cosine. Every radius is a multiplier read from string resources in initialize, times
 * half the shorter side, so initialize must run before getDegreesFromCoords or onDraw give
 * results.
 */
package com.drarinor.silentmodeplus.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.drarinor.silentmodeplus.R;

import java.util.Locale;

/**
 * Draws the selection of a clock face: a line from the centre to a dot on the ring of numbers.
 * Degrees run from 0 at the top clockwise to 359.
 */
public class RadialSelectorView extends View {
    /**
     * Alpha of the large translucent circle drawn under the selected label.
     */
    private static final int SELECTED_ALPHA = 60;

    private final Paint mPaint = new Paint();

    /**
     * False until initialize has read the multipliers. Until then getDegreesFromCoords returns -1
     * and onDraw draws nothing.
     */
    private boolean mIsInitialized;
    private boolean mHasInnerCircle;
    /**
     * Puts the selection on the inner ring of numbers instead of the outer one.
     */
    private boolean mIsInnerSelection;
    /**
     * Draws the small dot even when the selection sits on a label.
     */
    private boolean mForceDrawDot;
    private float mSelectionDegrees;

    private float mCircleRadiusMultiplier;
    private float mNumbersRadiusMultiplier;
    private float mInnerNumbersRadiusMultiplier;
    private float mSelectionRadiusMultiplier;

    public RadialSelectorView(Context context) {
        super(context);
        mIsInitialized = false;
    }

    public void initialize(Context context, float degrees) {
        initialize(context, degrees, false);
    }

    /**
     * With hasInnerCircle the numbers stand on two rings, as in the 24-hour clock face.
     */
    public void initialize(Context context, float degrees, boolean hasInnerCircle) {
        Resources res = context.getResources();
        mPaint.setColor(res.getColor(R.color.theme_red));
        mPaint.setAntiAlias(true);

        mHasInnerCircle = hasInnerCircle;
        mCircleRadiusMultiplier = Float.parseFloat(res.getString(hasInnerCircle
                ? R.string.circle_radius_multiplier_24HourMode : R.string.circle_radius_multiplier));
        mNumbersRadiusMultiplier = Float.parseFloat(res.getString(hasInnerCircle
                ? R.string.numbers_radius_multiplier_outer : R.string.numbers_radius_multiplier_normal));
        mInnerNumbersRadiusMultiplier = Float.parseFloat(res.getString(R.string.numbers_radius_multiplier_inner));
        mSelectionRadiusMultiplier = Float.parseFloat(res.getString(R.string.selection_radius_multiplier));

        mIsInitialized = true;
        setSelection(degrees, false);
    }

    public void setSelection(float degrees, boolean forceDrawDot) {
        setSelection(degrees, false, forceDrawDot);
    }

    public void setSelection(float degrees, boolean isInnerCircle, boolean forceDrawDot) {
        mSelectionDegrees = degrees;
        mIsInnerSelection = isInnerCircle;
        mForceDrawDot = forceDrawDot;
    }

    private float getCircleRadius() {
        // Half the shorter side, scaled by the face's own multiplier; the other radii are
        // fractions of this value.
        return Math.min(getWidth(), getHeight()) / 2f * mCircleRadiusMultiplier;
    }

    private float getDistanceFromCenter(float x, float y) {
        return (float) Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f);
    }

    /**
     * True when a point is nearer the inner ring of numbers than the outer one.
     */
    public boolean isInnerCircle(float x, float y) {
        if (!mHasInnerCircle) {
            return false;
        }
        float circleRadius = getCircleRadius();
        // The split falls halfway between the two rings of numbers: ring multipliers of 0.8 and
        // 0.5 put it at 0.65 of the circle radius.
        float middle = circleRadius * (mNumbersRadiusMultiplier + mInnerNumbersRadiusMultiplier) / 2;
        return getDistanceFromCenter(x, y) < middle;
    }

    /**
     * Returns the degrees of a point, or -1 when it lies off the ring of numbers and forceLegal
     * is false.
     */
    public int getDegreesFromCoords(float x, float y, boolean forceLegal) {
        if (!mIsInitialized) {
            return -1;
        }
        float circleRadius = getCircleRadius();
        float distance = getDistanceFromCenter(x, y);
        if (!forceLegal) {
            // The accepted band runs from one selection radius inside the innermost ring of
            // numbers to one selection radius beyond the circle radius itself.
            float selectionRadius = circleRadius * mSelectionRadiusMultiplier;
            float innermost = circleRadius * (mHasInnerCircle ? mInnerNumbersRadiusMultiplier : mNumbersRadiusMultiplier);
            if (distance < innermost - selectionRadius || distance > circleRadius + selectionRadius) {
                return -1;
            }
        }
        // atan2 takes the x offset first and the upward y offset second, which puts 0 at the top
        // and grows clockwise. A point straight right of the centre gives 90; one straight left
        // gives -90, which becomes 270 below.
        double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (degrees < 0) {
            degrees += 360;
        }
        // Rounding can give 360, as from 359.6, and the modulo folds that to 0.
        return ((int) Math.round(degrees)) % 360;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getWidth() == 0 || !mIsInitialized) {
            return;
        }
        float xCenter = getWidth() / 2f;
        float yCenter = getHeight() / 2f;
        float circleRadius = getCircleRadius();
        // An inner selection sits on the inner ring's radius; any other sits on the outer ring's
        // radius.
        float radius = circleRadius * (mIsInnerSelection ? mInnerNumbersRadiusMultiplier : mNumbersRadiusMultiplier);
        float selectionRadius = circleRadius * mSelectionRadiusMultiplier;
        double radians = Math.toRadians(mSelectionDegrees);
        // Same convention as getDegreesFromCoords: 90 degrees puts the point one radius right of
        // the centre, and 180 puts it below the centre.
        float x = xCenter + (float) (radius * Math.sin(radians));
        float y = yCenter - (float) (radius * Math.cos(radians));

        mPaint.setAlpha(SELECTED_ALPHA);
        canvas.drawCircle(x, y, selectionRadius, mPaint);
        // Full opacity is restored so the dot, the line and the centre are drawn solid over the
        // translucent circle.
        mPaint.setAlpha(255);
        // A selection between two labels gets a small dot of its own, since no label marks it.
        if (mForceDrawDot || mSelectionDegrees % 30 != 0) {
            canvas.drawCircle(x, y, selectionRadius / 4, mPaint);
        }
        // The line width and the centre dot are sized from the selection radius, so they scale
        // with the view.
        mPaint.setStrokeWidth(selectionRadius / 8);
        canvas.drawLine(xCenter, yCenter, x, y, mPaint);
        canvas.drawCircle(xCenter, yCenter, selectionRadius / 6, mPaint);
    }

    /**
     * value counts quarter hours: 9 gives "02".
     */
    public static String calculateHour(int value) {
        // Integer division drops the quarters, so 95 gives "23".
        return String.format(Locale.getDefault(), "%02d", value / 4);
    }

    /**
     * value counts quarter hours: 9 gives "15".
     */
    public static String calculateMin(int value) {
        return String.format(Locale.getDefault(), "%02d", (value % 4) * 15);
    }
}
