/*
 * Draws a quarter ring that runs from the left of its centre round to the top, split into ten
 * segments. Each segment turns from the ring colour to the progress colour as progress reaches the
 * next tenth of 100. The constructors call initialize to set up the paints and dp-scaled sizes;
 * onMeasure then fixes the centre, the radii and the bounding rect, and onDraw paints the segments
 * and covers the middle with a filled circle. setProgress only stores the value that onDraw
 * compares against. getDegreesFromCoords turns a point into an angle of 0 to 90 on that quarter,
 * and the table built by initRoundDegree snaps such angles to steps of 9.
 */
package com.drarinor.silentmodeplus.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.drarinor.silentmodeplus.R;
import com.drarinor.silentmodeplus.Util;

public class ArcViewEffect extends View {

	private Paint circleColor;
	private Paint innerColor;
	private Paint circleRing;
	private Paint mSelector;
	private Paint mText;

	private int angle = 0;

	// rectangle containing our circles and arcs
	private RectF rect = new RectF();

	// variables for our circle
	private float cx, cy;
	private float innerRadius, outerRadius;
	private float left, top, right, bottom;

	// height and width of control
	private int width, height;

	/**
	 * Android measures arc angles clockwise from the positive x axis, so 180 starts at the left of
	 * the centre and a 90 degree sweep ends straight above it.
	 */
	private int startAngle = 180;

	// width of our progress bar
	private int barWidth = 3;

	/**
	 * Scaled by dp2pixel in initialize into barWidth and truncated to whole pixels, so a factor of
	 * 1.5 gives 4, not 4.5.
	 */
	private int barWidthRaw = 3; // Always in dp.
	// width of the marker circle thingy.
	private int strokeWidth = 2;

	private int strokeWidthRaw = 2; // Always in dp.

	/**
	 * onDraw compares progress against fixed steps of 10 up to 100, not against this value.
	 */
	private int maxProgress = 100;
	private int progress;

	// padding of our view elements
	private float paddingRaw = 20; // Always in dp.
	private float padding = 20;
	private float textSizeRaw = 20; // Always in dp.
	private float textSize = 20;

	// Selector size.
	private float selectorSizeRaw = 16; // Always in dp.
	private float selectorSize = 16;

	private Context mContext;

	/**
	 * Filled once by initRoundDegree; the index is an angle from 0 to 90 and the entry is its
	 * snapped step.
	 */
	private int[] mRoundDegrees;

	/**
	 * Extra reach in pixels, on both sides of the ring, that getDegreesFromCoords still counts as
	 * a hit.
	 */
	private float adjustmentFactor = 300;

	private float dp2pixel = 1;

	public ArcViewEffect(Context context) {
		super(context);
		// mContext must be set before initialize, which reads resources and the dp factor through
		// it.
		this.mContext = context;
		this.initialize();
	}

	// initialize variables, paints and objects
	public ArcViewEffect(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;

		this.initialize();
	}

	// initialize variables, paints and objects with defined style
	public ArcViewEffect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.mContext = context;

		this.initialize();
	}

	public void initialize() {

		// initializing Paint
		circleColor = new Paint();
		innerColor = new Paint();
		circleRing = new Paint();
		mText = new Paint();
		mSelector = new Paint();

		Resources res = mContext.getResources();
		final int[] COLORS = new int[] { res.getColor(R.color.theme_green), res.getColor(R.color.white2), res.getColor(R.color.white2) };
		// cx and cy are still 0 at this point, so the gradient is centred on the view's origin and
		// stays there after onMeasure sets them.
		Shader shader = new SweepGradient(cx, cy, COLORS, new float[] { 0, 0.25f, 1 });
		circleColor.setShader(shader);
	
		innerColor.setColor(Color.WHITE);

		 circleRing.setColor(Color.GRAY);

		 circleColor.setAntiAlias(true);
		 innerColor.setAntiAlias(true);
		 circleRing.setAntiAlias(true);
		
		circleColor.setStrokeWidth(5);
		innerColor.setStrokeWidth(5);
		circleRing.setStrokeWidth(5);
		circleColor.setStyle(Paint.Style.FILL);
		
		
		
		mSelector.setColor(res.getColor(R.color.theme_green));
		mSelector.setAntiAlias(true);

		mText.setColor(Color.GRAY);
		mText.setAntiAlias(true);
		mText.setTextAlign(Paint.Align.RIGHT);
		mText.setTextSize(40);

		// The result of Util.convertDpToPixel for one dp is kept as a factor, and each Raw size
		// below is multiplied by it.
		this.dp2pixel = Util.convertDpToPixel(1, mContext);

		this.padding = this.paddingRaw * this.dp2pixel;
		this.barWidth = (int) (this.dp2pixel * this.barWidthRaw);
		this.strokeWidth = (int) (this.dp2pixel * this.strokeWidthRaw);
		this.textSize = this.textSizeRaw * this.dp2pixel;
		this.selectorSize = this.selectorSizeRaw * this.dp2pixel;

		if (mText != null)
			mText.setTextSize(this.textSize);
		this.initRoundDegree();

	}


	/**
	 * Entries are filled in runs: angles 0 to 8 map to 9, 9 to 17 map to 18, and so on up to 72 to
	 * 80, which map to 81. Once the step reaches 90, the run length becomes 12, but only angles 81
	 * to 90 are left, so those ten map to 90. No angle maps to 0; for example, 40 gives 45.
	 */
	private void initRoundDegree() {
		this.mRoundDegrees = new int[91];
		int snappedOutputDegrees = 9;
		int count = 1;
		int expectedCount = 9;
		for (int degrees = 0; degrees < 91; ++degrees) {
			this.mRoundDegrees[degrees] = snappedOutputDegrees;
			if (count == expectedCount) {
				snappedOutputDegrees += 9;
				if (snappedOutputDegrees == 90)
					expectedCount = 12;
				else
					expectedCount = 9;
				count = 1;
			} else {
				++count;
			}
		}
	}

	/**
	 * Same geometry as ArcView, taken from the size being measured. A 300x300 px view with padding
	 * 20 gives centre (280,280) and outerRadius 260. The view is measured as a square of the
	 * smaller offered size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// fetching dimensions of view
		int wTemp = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		int hTemp = wTemp;

		// Below the padding the size is only doubled, so width cannot go negative; with padding
		// 20, a size of 10 gives 20.
		if (wTemp == 0)
			this.width = 0;
		else if (wTemp < this.padding)
			this.width = wTemp * 2;
		else
			this.width = wTemp * 2 - (int) (this.padding * 2);

		if (hTemp == 0)
			this.height = 0;
		else if (hTemp < padding)
			this.height = hTemp * 2;
		else
			this.height = hTemp * 2 - (int) (this.padding * 2);

		// Because the geometry uses twice the measured size, the centre lands near the
		// bottom-right corner, and only the upper-left quarter of the circle, the part that is
		// drawn, falls inside the view.
		if (this.width > 0) {
			int newWidth = this.width;
			if (newWidth > this.height)
				newWidth = this.height;

			// calculations for drawing objects
			this.cx = (this.width / 2) + this.padding;
			this.cy = (this.height / 2) + this.padding;
			this.outerRadius = newWidth / 2;
			// left point of rectangle frame
			this.left = this.cx - this.outerRadius;
			// right point of rectangle frame
			this.right = (this.cx + this.outerRadius - (this.padding * 2));
			this.top = this.cy - this.outerRadius;
			this.bottom = (this.cy + this.outerRadius - (this.padding * 2));
			this.cx = ((this.right - this.left) / 2) + this.left;
			this.cy = ((this.bottom - this.top) / 2) + this.top;
			this.outerRadius = (this.right - this.left) / 2;
			// With the 300 px example and a barWidth of 3, this is 130 + 3 = 133, so the visible
			// band is about half the radius wide.
			this.innerRadius = this.outerRadius / 2 + this.barWidth;
			
			// setting diameter of our circle
			this.rect.set(this.left, this.top, this.right, this.bottom);

			this.invalidate();
		}

		int d = 0;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// The reported size is a square of the smaller side, and each spec keeps its own mode.
		d = Math.min(widthSize, heightSize);
		super.onMeasure(MeasureSpec.makeMeasureSpec(d, widthMode),
				MeasureSpec.makeMeasureSpec(d, heightMode));
	}

	protected void onDraw(Canvas canvas) {
		
		// The ten wedges cover 180 to 270 with 2 degree gaps: the first and last span 8 degrees,
		// and the others span 7 degrees starting 9 apart. With progress 45, the first four are
		// drawn in the progress colour.
		if (progress >= 10)
			canvas.drawArc(this.rect, this.startAngle, 8, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle, 8, true, circleRing);
		
		if (progress >= 20)
			canvas.drawArc(this.rect, this.startAngle + 10, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 10, 7, true, circleRing);
		
		if (progress >= 30)
			canvas.drawArc(this.rect, this.startAngle + 19, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 19, 7, true, circleRing);
		
		if (progress >= 40)
			canvas.drawArc(this.rect, this.startAngle + 28, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 28, 7, true, circleRing);
		
		if (progress >= 50)
			canvas.drawArc(this.rect, this.startAngle + 37, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 37, 7, true, circleRing);
		
		if (progress >= 60)
			canvas.drawArc(this.rect, this.startAngle + 46, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 46, 7, true, circleRing);
		
		if (progress >= 70)
			canvas.drawArc(this.rect, this.startAngle + 55, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 55, 7, true, circleRing);
		
		if (progress >= 80)
			canvas.drawArc(this.rect, this.startAngle + 64, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 64, 7, true, circleRing);
		
		if (progress >= 90)
			canvas.drawArc(this.rect, this.startAngle + 73, 7, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 73, 7, true, circleRing);
		
		if (progress >= 100)
			canvas.drawArc(this.rect, this.startAngle + 82, 8, true, circleColor);
		else
			canvas.drawArc(this.rect, this.startAngle + 82, 8, true, circleRing);
		
		// This circle must come after the wedges, since the wedges are drawn with useCenter and it
		// is what hollows them into a ring.
		canvas.drawCircle(this.cx, this.cy, this.innerRadius, innerColor);
		
		// Update the padding.
		this.padding = this.paddingRaw * this.dp2pixel;
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public int getProgress() {
		return this.progress;
	}

	/**
	 * Only stores the value; onDraw reads it when it next runs.
	 */
	public void setProgress(int progress) {
		if (this.progress != progress) {
			this.progress = progress;
		}
	}
	private int roundDegrees(int degrees) {
		// Snap to the step for this degree.
		if (mRoundDegrees != null && degrees >= 0) {
			// getDegreesFromCoords never returns more than 90, which keeps its results inside the
			// 91 entries.
			int rounded = mRoundDegrees[degrees];
			return rounded;
		}
		// Too early.
		return -1;
	}

	@SuppressWarnings("boxing")
	public int getDegreesFromCoords(float px, float py, boolean ignoreRadius) {
		// This is the distance from the point to the centre, tested against the radii widened by
		// adjustmentFactor; with ignoreRadius set, the test is skipped.
		double dBetweenPxandCenter = Math.sqrt((py - cy) * (py - cy) + (px - cx)
				* (px - cx));

		if ((dBetweenPxandCenter < outerRadius + this.adjustmentFactor && dBetweenPxandCenter > innerRadius - this.adjustmentFactor)
				|| ignoreRadius) {
			// they touched in the circle, calculate the rotation

			float degrees = (float) (Math.toDegrees(Math.atan2(cy - py, cx
					- px)) + 360.0);
			// atan2 of the centre minus the point gives 0 for a point to the left of the centre
			// and 90 for one straight above it. Adding 360 and taking the remainder puts the angle
			// in 0 to 360. For example, the point (cx-10, cy-10) gives 45.
			degrees %= 360;

			// Points below the centre, which give angles past 180, clamp to 0, and points above
			// and to the right, which give 90 to 180, clamp to 90, so the result stays on the
			// drawn quarter.
			if (degrees > 180 || degrees < 0) {
				degrees = 0;
			} else if (degrees > 90 && degrees <= 180) {
				degrees = 90;
			}

			return Math.round(degrees);
		} else {
			// They missed the ring.
			return -1;
		}
	}

}
