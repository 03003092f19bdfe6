package com.drarinor.silentmodeplus.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.drarinor.silentmodeplus.R;
import com.drarinor.silentmodeplus.Util;

/**
 * Quarter-circle seek bar. The ring runs from the left of its centre (0 degrees) up to straight
 * above it (90 degrees). Touch input snaps to steps of 9 degrees, so the lowest value a touch can
 * pick is 10% of maxProgress.
 */
public class ArcView extends View {

	private Paint circleColor;
	private Paint innerColor;
	private Paint circleRing;
	private Paint mSelector;
	private Paint mText;
	/**
	 * Sweep of the filled arc in degrees, 0..90. It is drawn clockwise from startAngle 180 (the
	 * left side) toward the top.
	 */
	private int angle = 0;

	// rectangle containing our circles and arcs
	private RectF rect;

	// variables for our circle
	private float cx, cy;
	private float innerRadius, outerRadius;
	private float left, top, right, bottom;

	// height and width of control
	private int width, height;

	private int startAngle = 180;

	// width of our progress bar
	private int barWidth = 3;
	private int barWidthRaw = 3; // Always in dp.
	// width of the marker circle thingy.
	private int strokeWidth = 2;
	private int strokeWidthRaw = 2; // Always in dp.

	private int maxProgress = 100;
	private int progress;
	private int progressPercent;

	// padding of our view elements
	private float paddingRaw = 20; // Always in dp.
	private float padding = 20;
	private float textSizeRaw = 20; // Always in dp.
	private float textSize = 20;

	// Selector size.
	private float selectorSizeRaw = 16; // Always in dp.
	private float selectorSize = 16;

	private Context mContext;

	private boolean mDoingMove;
	private int mDownDegrees;
	private float mDownX, mDownY;
	private int mLastValueSelected;
	private Vibrator mVibrator;

	private OnSeekChangeListener mListener;

	private Handler mHandler;
	private long mLastVibrate = 0;

	private int[] mRoundDegrees;

	private int TOUCH_SLOP;
	private int TAP_TIMEOUT;

	/**
	 * Extra pixels accepted inside and outside the ring band when a touch starts. This value is
	 * not scaled by density.
	 */
	private float adjustmentFactor = 300;

	private boolean mIsPressed = false;

	/**
	 * Set by setAngle so the setProgress it calls keeps the current angle instead of re-deriving
	 * it from progress.
	 */
	private boolean mCalledFromAngle = false;

	public ArcView(Context context) {
		super(context);
		this.mContext = context;
		this.initialize();
	}

	// initialize variables, paints and objects
	public ArcView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;

		this.initialize();
	}

	// initialize variables, paints and objects with defined style
	public ArcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.mContext = context;

		this.initialize();
	}

	private float dp2pixel = 1;

	public void initialize() {

		rect = new RectF();

		this.mVibrator = (Vibrator) this.mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		ViewConfiguration vc = ViewConfiguration.get(mContext);
		this.TOUCH_SLOP = vc.getScaledTouchSlop();
		this.TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

		this.mHandler = new Handler();

		this.mDoingMove = false;

		// No-op default so mListener is non-null before a listener is set.
		this.mListener = new OnSeekChangeListener(){

			@Override
			public void onProgressChange(ArcView arcView, int percent,
					boolean isPressed) {
			}};

		// initializing Paint
		circleColor = new Paint();
		innerColor = new Paint();
		circleRing = new Paint();
		mText = new Paint();
		mSelector = new Paint();

		Resources res = mContext.getResources();
		// Green at the start of the sweep, blending to white2 over the first quarter turn and
		// staying white2 after that.
		final int[] COLORS = new int[] { res.getColor(R.color.theme_green), res.getColor(R.color.white2), res.getColor(R.color.white2) };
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
	 * Maps each touch angle 0..90 to a multiple of 9: 0..8 gives 9, 9..17 gives 18, 72..80 gives
	 * 81 and 81..90 gives 90. Index 0 maps to 9, so a touch never yields 0. expectedCount 12 only
	 * lets the last bucket run to the end of the array.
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
	 * The view is measured as a square of the smaller offered size, and the geometry comes from
	 * that size, so the ring is in place from the first layout.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// fetching dimensions of view
		int wTemp = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		int hTemp = wTemp;

		// The size is doubled because only the upper-left quarter of the circle is shown, so its
		// centre sits near the bottom-right corner. Example: a 300x300 px view with padding 20
		// gives width 560, final centre (280,280), outerRadius 260 and rect (20,20,540,540). The
		// quarter then spans 20..280 on both axes.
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
			// The inner disc drawn over the wedges leaves a band barWidth thick.
			this.innerRadius = this.outerRadius - this.barWidth;

			// setting diameter of our circle
			this.rect.set(this.left, this.top, this.right, this.bottom);

			this.invalidate();
		}

		int d = 0;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		d = Math.min(widthSize, heightSize);
		super.onMeasure(MeasureSpec.makeMeasureSpec(d, widthMode),
				MeasureSpec.makeMeasureSpec(d, heightMode));
	}

	protected void onDraw(Canvas canvas) {
		
		// Both arcs are pie wedges (useCenter true). The inner circle drawn after them hides the
		// middle, so this order must stay. Grey covers the full 90 degrees, and the filled part
		// covers angle.
		canvas.drawArc(this.rect, this.startAngle, 90, true, circleRing);
		canvas.drawArc(this.rect, this.startAngle, this.angle, true,    
				circleColor);
		canvas.drawCircle(this.cx, this.cy, this.innerRadius, innerColor);

		// Draw the selector.
		this.drawMarkerAtProgress(canvas);

		// Update the padding.
		this.padding = this.paddingRaw * this.dp2pixel;

		// Shows progress, not progressPercent. With right alignment the text ends 7.5 dp right of
		// the centre and sits 12 dp above it.
		canvas.drawText("" + this.progress + "%", this.cx
				+ (int) (this.dp2pixel * 7.5), this.cy - (int) (this.dp2pixel * 12),
				this.mText);
	}

	/**
	 * Places the marker on the middle of the bar: angle 0 is left of centre, 90 is straight above.
	 * When pressed it draws a faint filled halo plus a ring. Otherwise it draws a slightly
	 * stronger halo.
	 */
	public void drawMarkerAtProgress(Canvas canvas) {
		int ex = (int) (this.cx
				- (int) ((this.outerRadius - (this.barWidth / 2)) * Math
						.cos(Math.toRadians(this.angle))));
		int ey = (int) (this.cy
				- (int) ((this.outerRadius - (this.barWidth / 2)) * Math
						.sin(Math.toRadians(this.angle))));
		if (this.mIsPressed) {
			this.mSelector.setAlpha(40);
			canvas.drawCircle(ex, ey, this.selectorSize, this.mSelector);
			this.mSelector.setStrokeWidth(this.strokeWidth);
			this.mSelector.setAlpha(80);
			this.mSelector.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(ex, ey, this.selectorSize, this.mSelector);
		} else {
			this.mSelector.setAlpha(65);
			canvas.drawCircle(ex, ey, this.selectorSize, this.mSelector);
		}
		this.mSelector.setAlpha(255);
		// FILL is restored because the pressed branch leaves the paint on STROKE. The centre dot
		// and the next frame's halo need FILL.
		this.mSelector.setStyle(Paint.Style.FILL);
		// The centre dot is 2/7 of selectorSize, e.g. 16 dp gives about 4.6 dp.
		canvas.drawCircle(ex, ey, (this.selectorSize * 2) / 7, this.mSelector);
	}

	public int getAngle() {
		return this.angle;
	}

	/**
	 * Derives progress from the current angle: 45 degrees gives 50% and progress 50 at maxProgress
	 * 100. The percent is stored before progress.
	 */
	public void setAngle() {
		float percent = (float) this.angle / 90 * 100f;
		float value = percent / 100 * this.getMaxProgress();
		this.setProgressPercent(Math.round(percent));
		this.mCalledFromAngle = true;
		this.setProgress(Math.round(value));
	}

	public void setSeekBarChangeListener(OnSeekChangeListener l){
		mListener = l;
		
	}
	
	public OnSeekChangeListener getSeekBarChangeListener(){
		return mListener;
	}
	
	public int getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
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
	 * An unchanged value does nothing, not even notify, but still clears the flag that setAngle
	 * raised. From outside, the value round-trips through a truncated angle and the view is
	 * redrawn. For example, setProgress(33) ends with angle 29 and progress 32. progressPercent is
	 * set after setAngle and keeps 33.
	 */
	public void setProgress(int progress) {
		if (this.progress != progress) {
			this.progress = progress;
			if (!this.mCalledFromAngle) {
				int percent = (int) ((float) this.progress / this.maxProgress * 100);
				this.angle = (int) ((float) percent / 100 * 90);
				this.setAngle();
				this.setProgressPercent(percent);
				this.invalidate();
			}
			// The listener receives progress, not the percent.
			mListener.onProgressChange(this, this.getProgress(), mIsPressed);
		}
		this.mCalledFromAngle = false;
	}

	public int getProgressPercent() {
		return progressPercent;
	}

	public void setProgressPercent(int progressPercent) {
		this.progressPercent = progressPercent;
	}

	public void setRingBackgroundColor(int color) {
		circleRing.setColor(color);
	}

	public void setBackGroundColor(int color) {
		innerColor.setColor(color);
	}

	public void setProgressColor(int color) {
		// The sweep gradient set in initialize would draw over a plain colour.
		circleColor.setShader(null);
		circleColor.setColor(color);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDoingMove = false;
			mLastValueSelected = -1;
			this.mIsPressed = true;

			// If the touch lands on the ring, the marker jumps to it after TAP_TIMEOUT while still
			// held. A quicker release jumps on UP instead.
			mDownDegrees = getDegreesFromCoords(x, y, false);
			if (mDownDegrees != -1) {
				tryVibrate();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDoingMove = true;
						mLastValueSelected = reselectSelector(mDownDegrees);
						ArcView.this.setAngle();
						invalidate();
						ArcView.this.mListener.onProgressChange(ArcView.this, ArcView.this.getProgress(), ArcView.this.mIsPressed);
					}
				}, TAP_TIMEOUT);
			}
			break;

		case MotionEvent.ACTION_UP:
			// Drops the pending jump. Only that runnable is ever posted to mHandler.
			mHandler.removeCallbacksAndMessages(null);

			if (mDownDegrees != -1) {
				// They touched on us. If we're not already selected, check if
				// they want to move us, or if its fine to just jump there.
				int degrees = getDegreesFromCoords(x, y, mDoingMove);
				if (degrees != -1) {
					int valueSelected = reselectSelector(degrees);
					if (valueSelected != -1) {
						this.setAngle();
						this.invalidate();
					}
				}
			}

			mDoingMove = false;
			mIsPressed = false;
			// Always notifies with isPressed false, even when the touch missed the ring.
			mListener.onProgressChange(this, this.getProgress(), mIsPressed);
			break;

		case MotionEvent.ACTION_CANCEL:
			// A parent took the gesture: the pending jump is dropped and the marker is released
			// where it is.
			mHandler.removeCallbacksAndMessages(null);
			mDoingMove = false;
			mIsPressed = false;
			this.invalidate();
			mListener.onProgressChange(this, this.getProgress(), mIsPressed);
			break;

		case MotionEvent.ACTION_MOVE:
			float ady = Math.abs(y - mDownY);
			float adx = Math.abs(x - mDownX);
			// Movement within the touch slop before any jump still counts as a tap.
			if (!mDoingMove && adx <= TOUCH_SLOP && ady <= TOUCH_SLOP) {
				// Haven't seemed to move much, waiting.
				break;
			}
			// Else, they are moving us.
			if (mDownDegrees == -1) {
				// They didn't start on us, don't jump to the position.
				break;
			}

			mDoingMove = true;
			// A drag cancels the delayed jump.
			mHandler.removeCallbacksAndMessages(null);

			// Pick the closest selector.
			int degrees = getDegreesFromCoords(x, y, true);
			if (degrees != -1) {
				int valueSelected = reselectSelector(degrees);
				// Vibrate and redraw only when the snapped value changes. mLastValueSelected is -1
				// after DOWN, so the first valid step always counts.
				if (valueSelected != mLastValueSelected
						&& valueSelected != -1) {

					tryVibrate();
					mLastValueSelected = valueSelected;

					this.setAngle();
					this.invalidate();
				}
			}

			break;
		}

		// Consumes every event so the rest of the gesture keeps arriving.
		return true;
	}

	public void tryVibrate() {
		if (mVibrator != null) {
			try {
				long now = SystemClock.uptimeMillis();
				// Vibrate at most once every 125 ms.
				if (now - mLastVibrate >= 125) {
					mVibrator.vibrate(5);
					mLastVibrate = now;
				}
			} catch (Exception ex) {
				// Vibration failures are ignored.
			}

		}
	}

	public float getAdjustmentFactor() {
		return adjustmentFactor;
	}

	public void setAdjustmentFactor(float adjustmentFactor) {
		this.adjustmentFactor = adjustmentFactor;
	}

	/**
	 * Side effect: sets angle to the snapped stop. Returns the matching progress, or -1 for -1.
	 * Example: 40 snaps to 45, which returns 50 at maxProgress 100.
	 */
	private int reselectSelector(int degrees) {
		if (degrees != -1) {
			int roundDegrees = roundDegrees(degrees);
			if (roundDegrees >= 0) {
				this.angle = roundDegrees;
				float percent = (float) this.angle / 90 * 100f;
				float ret = percent / 100 * this.getMaxProgress();
				return Math.round(ret);
			}
		}
		return -1;
	}

	/**
	 * degrees must be at most 90, because the table holds 91 entries. A larger index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int roundDegrees(int degrees) {
		// Snap to the step for this degree.
		if (mRoundDegrees != null && degrees >= 0) {
			int rounded = mRoundDegrees[degrees];
			return rounded;
		}
		// Too early.
		return -1;
	}

	@SuppressWarnings("boxing")
	public int getDegreesFromCoords(float px, float py, boolean ignoreRadius) {
		double dBetweenPxandCenter = Math.sqrt((py - cy) * (py - cy) + (px - cx)
				* (px - cx));

		if ((dBetweenPxandCenter < outerRadius + this.adjustmentFactor && dBetweenPxandCenter > innerRadius - this.adjustmentFactor)
				|| ignoreRadius) {
			// they touched in the circle, calculate the rotation

			float degrees = (float) (Math.toDegrees(Math.atan2(cy - py, cx
					- px)) + 360.0);
			degrees %= 360;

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

	/**
	 * newProgress is the progress value. isPressed is true while a touch is held.
	 */
	public interface OnSeekChangeListener {

		public void onProgressChange(ArcView view, int newProgress, boolean isPressed);
	}


}
