/*
 * Draws a progress ring around the view's own image, with the value given to setProgress as a
 * percentage. setProgress turns the percentage into a sweep in degrees. onDraw paints the finished
 * arc clockwise from 3 o'clock for that sweep and the unfinished arc for the rest of the circle,
 * then lets ImageView draw the image on top. getProgress returns the sweep in degrees, while
 * getReadableProgress returns the rounded percentage as text.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularProgressView extends ImageView {
	
	private float sweepAngle = 0;
	private float progress = 0;
	private int max = 100;
	
	private RectF measuredBounds = new RectF();
	
	private int unfinishedColor= Color.parseColor("#ffffff");
	private int finishedColor = Color.parseColor("#3B6EBA");
	
	private RectF finishedArcRect = new RectF();
	private RectF unfinishedArcRect = new RectF();

	private Paint finishedPaint;
	private Paint unfinishedPaint;
	
	private Paint warningPaint;
	
	/* Misc */
	private float widthOfArc;
	
	private Paint textPaint;
	
	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Figure out good defaults
		widthOfArc = context.getResources().getDisplayMetrics().density * 4;
		float textSize = context.getResources().getDisplayMetrics().density * 12;
		
		finishedPaint = new Paint();
		finishedPaint.setColor(getFinishedColor());
		finishedPaint.setStyle(Paint.Style.STROKE);
		finishedPaint.setStrokeJoin(Paint.Join.ROUND);
		finishedPaint.setStrokeCap(Paint.Cap.ROUND);
		finishedPaint.setPathEffect(new CornerPathEffect(20));
		finishedPaint.setAntiAlias(true);
		finishedPaint.setStrokeWidth(widthOfArc);
		
		unfinishedPaint = new Paint();
		unfinishedPaint.setColor(getUnfinishedColor());
		unfinishedPaint.setStyle(Paint.Style.STROKE);
		unfinishedPaint.setAntiAlias(true);
		unfinishedPaint.setStrokeWidth(widthOfArc);

		warningPaint = new Paint();
		warningPaint.setColor(Color.MAGENTA);
		warningPaint.setStyle(Paint.Style.STROKE);
		warningPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
	}
	
	public int getFinishedColor() {
		return finishedColor;
	}

	public int getMax() {
		return max;
	}

	public float getProgress() {
		// Returns degrees, not percent: after setProgress(25) it returns 90.
		return sweepAngle;
	}
	
	public String getReadableProgress() {
		// Rounds to the nearest whole percent, so 33.5 gives "34%".
		return Math.round(progress) + "%";
	}

	public int getStartingDegree() {
		// Zero degrees on a Canvas is the 3 o'clock position, so the ring starts at the right.
		return 0;
	}
	
	public int getUnfinishedColor() {
		return unfinishedColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		final float startAngle = getStartingDegree();

		// Autoscale the arcs
		widthOfArc = Math.max(widthOfArc, widthOfArc);
		// The inset by the arc width keeps the centred stroke inside the view bounds.
		finishedArcRect.set(widthOfArc, widthOfArc, getWidth() - widthOfArc, getHeight() - widthOfArc);
		unfinishedArcRect.set(widthOfArc, widthOfArc, getWidth() - widthOfArc, getHeight() - widthOfArc);
		
		float progress = getProgress();
		// For 25 percent, the sweep is 90. The finished arc covers 0 to 90 degrees (3 to 6
		// o'clock), and the unfinished arc covers the other 270 degrees.
		canvas.drawArc(finishedArcRect, startAngle, progress, false, finishedPaint);
		canvas.drawArc(unfinishedArcRect, startAngle + progress, 360 - progress, false, unfinishedPaint);

		// The image is drawn after the arcs, so it sits on top of the ring.
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredBounds.set(0, 0,
		                   getMeasuredWidth(),
		                   getMeasuredHeight());
	}
	
	public void setProgress(float progress) {
		this.progress = progress;
		// A percentage from 0 to 100 maps linearly onto 0 to 360 degrees; for example, 50 becomes
		// 180.
		sweepAngle = this.progress / 100.0F * 360.0F;
		invalidate();
	}
}
