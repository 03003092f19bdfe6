/*
 * Lays out a set of labels at equal angles on a circle, sized from the view and from multipliers
 * in string resources. initialize picks the multipliers for one ring or two, depending on whether
 * inner texts are given, and must run before onDraw draws anything. Each draw computes positions
 * afresh from the current width and height, so the labels follow the view's size.
 */
package com.drarinor.silentmodeplus.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.drarinor.silentmodeplus.R;

/**
 * Draws texts evenly round a circle, the first at the top and the rest clockwise. An optional
 * inner ring holds a second set of texts, as the 24-hour clock face uses.
 */
public class RadialTextsView extends View {
    /**
     * One paint serves both rings; drawTexts sets its text size before each ring.
     */
    private final Paint mPaint = new Paint();

    /**
     * The array is kept as passed, and its length sets the angle between labels.
     */
    private String[] mTexts;
    private String[] mInnerTexts;
    private boolean mIsInitialized;

    private float mCircleRadiusMultiplier;
    private float mNumbersRadiusMultiplier;
    private float mInnerNumbersRadiusMultiplier;
    private float mTextSizeMultiplier;
    private float mInnerTextSizeMultiplier;

    public RadialTextsView(Context context) {
        super(context);
        mIsInitialized = false;
    }

    public void initialize(Resources res, String[] texts) {
        initialize(res, texts, null);
    }

    /**
     * innerTexts, when not null, go on a smaller ring inside the first.
     */
    public void initialize(Resources res, String[] texts, String[] innerTexts) {
        mPaint.setColor(res.getColor(R.color.numbers_text_color));
        mPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);

        mTexts = texts;
        mInnerTexts = innerTexts;
        boolean hasInner = innerTexts != null;
        // Two rings use the 24-hour circle multiplier and the outer and inner radius and size
        // multipliers. One ring uses the normal ones, and the inner multipliers are then left
        // unset, as onDraw reads them only when inner texts exist.
        mCircleRadiusMultiplier = Float.parseFloat(res.getString(hasInner
                ? R.string.circle_radius_multiplier_24HourMode : R.string.circle_radius_multiplier));
        if (hasInner) {
            mNumbersRadiusMultiplier = Float.parseFloat(res.getString(R.string.numbers_radius_multiplier_outer));
            mTextSizeMultiplier = Float.parseFloat(res.getString(R.string.text_size_multiplier_outer));
            mInnerNumbersRadiusMultiplier = Float.parseFloat(res.getString(R.string.numbers_radius_multiplier_inner));
            mInnerTextSizeMultiplier = Float.parseFloat(res.getString(R.string.text_size_multiplier_inner));
        } else {
            mNumbersRadiusMultiplier = Float.parseFloat(res.getString(R.string.numbers_radius_multiplier_normal));
            mTextSizeMultiplier = Float.parseFloat(res.getString(R.string.text_size_multiplier_normal));
        }
        mIsInitialized = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        if (width == 0 || !mIsInitialized) {
            return;
        }
        float xCenter = width / 2f;
        float yCenter = getHeight() / 2f;
        // Half the shorter side is used, so the circle still fits a view that is not square.
        float circleRadius = Math.min(xCenter, yCenter) * mCircleRadiusMultiplier;
        drawTexts(canvas, mTexts, xCenter, yCenter, circleRadius * mNumbersRadiusMultiplier,
                circleRadius * mTextSizeMultiplier);
        if (mInnerTexts != null) {
            drawTexts(canvas, mInnerTexts, xCenter, yCenter,
                    circleRadius * mInnerNumbersRadiusMultiplier, circleRadius * mInnerTextSizeMultiplier);
        }
    }

    private void drawTexts(Canvas canvas, String[] texts, float xCenter, float yCenter,
            float radius, float textSize) {
        mPaint.setTextSize(textSize);
        // The baseline is moved down by half the text height so each text is centred on its point.
        float baselineOffset = (mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = 0; i < texts.length; i++) {
            // With 12 texts the step is 30 degrees: index 3 lands at 90 degrees, right of the
            // centre, and index 6 at 180 degrees, below it.
            double radians = Math.toRadians(i * 360.0 / texts.length);
            float x = xCenter + (float) (radius * Math.sin(radians));
            // y is subtracted because screen y grows downward, which puts 0 degrees at the top.
            float y = yCenter - (float) (radius * Math.cos(radians));
            canvas.drawText(texts[i], x, y - baselineOffset, mPaint);
        }
    }
}
