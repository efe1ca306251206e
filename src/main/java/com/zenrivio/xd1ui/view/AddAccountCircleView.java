/*
 * Draws a two-part ring around the view's own image and shows a progress value as the sweep of the
 * first part. The value given to setProgress is used directly as a sweep in degrees, not as a
 * percentage, so 90 draws a quarter ring. onDraw paints the blue arc clockwise from the top for
 * that many degrees and then the white arc over the rest of the circle. After that, ImageView
 * draws its drawable on top. setProgress stores the value and requests a redraw.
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

public class AddAccountCircleView extends ImageView {
	
	private static String TAG = AddAccountCircleView.class.getSimpleName();
	
	private float progress = 0.0f;
	
	
	private RectF measuredBounds = new RectF();
	
	private int backgroundColor = Color.WHITE;
	private int primaryColor = Color.parseColor("#0086C9");
	
	private RectF primaryArcRect = new RectF();
	private RectF secondaryArcRect = new RectF();

	private Paint primaryPaint;
	private Paint secondaryPaint;
	
	private Paint warningPaint;
	
	/* Misc */
	private float strokeWidth;
	
	public AddAccountCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The stroke is 4 dp turned into pixels, so a screen density of 2.0 gives an 8 px ring.
		strokeWidth = context.getResources().getDisplayMetrics().density * 4;
		
		// Paint for the primary %
		primaryPaint = new Paint();
		primaryPaint.setColor( primaryColor);
		primaryPaint.setStyle(Paint.Style.STROKE);
		primaryPaint.setStrokeJoin(Paint.Join.ROUND);
		primaryPaint.setStrokeCap(Paint.Cap.ROUND);
		// The corner effect rounds any sharp joins in the stroked path with a radius of 20 px.
		primaryPaint.setPathEffect(new CornerPathEffect(20));
		primaryPaint.setAntiAlias(true);
		primaryPaint.setStrokeWidth(strokeWidth);
		
		// Paint for the secondary %
		secondaryPaint = new Paint();
		secondaryPaint.setColor(backgroundColor);
		secondaryPaint.setStyle(Paint.Style.STROKE);
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setStrokeWidth(strokeWidth);

		warningPaint = new Paint();
		warningPaint.setColor(Color.MAGENTA);
		warningPaint.setStyle(Paint.Style.STROKE);
		warningPaint.setAntiAlias(true);
		
	}
	
	/**
	 * Convert polar coordinates from (radius, angle) to
	 * Cartesian coordinates (x, y)
	 *
	 * @param circleDiameter diameter of the circle
	 * @param angleInDegrees angle of the radius
	 * @return an array of Cartesian coordinates
	 */
	public static int[] toPointOnCircle(int circleDiameter, float angleInDegrees) {
	    // Integer division halves the diameter, so a diameter of 101 gives a radius of 50. The
	    // point is relative to the circle's centre, and each coordinate is truncated toward zero.
	    // For example, diameter 100 at 90 degrees gives (0, 50), which on screen lies below the
	    // centre.
	    final int radius = circleDiameter / 2;

	    double angleInRadians = angleInDegrees * (Math.PI / 180);

	    int y = (int) (radius * Math.sin(angleInRadians));
	    int x = (int) (radius * Math.cos(angleInRadians));

	    return new int[]{x, y};
	}
	
	/**
	 * Canvas angles run clockwise from the 3 o'clock position, so -90 starts both arcs at 12
	 * o'clock.
	 */
	private int getStartingDegree() {
		return -90;
	}
	
	public float getProgress() {
		return progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		final float startAngle = getStartingDegree();

		// Autoscale the arcs
		final float widthOfArc = Math.max(strokeWidth, strokeWidth);
		// Each side is inset by a full stroke width because a stroke is centred on the oval's
		// edge. Without the inset, half of the ring would be clipped at the view bounds.
		primaryArcRect.set(widthOfArc, widthOfArc, getWidth() - widthOfArc, getHeight() - widthOfArc);
		secondaryArcRect.set(widthOfArc, widthOfArc, getWidth() - widthOfArc, getHeight() - widthOfArc);
		
		float progress = getProgress();
		// With progress 90, the blue arc runs from -90 to 0 (top to right) and the white arc
		// starts at 0 and sweeps the remaining 270 degrees.
		canvas.drawArc(primaryArcRect, startAngle, progress, false, primaryPaint);
		canvas.drawArc(secondaryArcRect, startAngle + progress, 360 - progress, false, secondaryPaint);

		// The superclass draws after the arcs, so the image is painted over the ring and not under
		// it.
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredBounds.set(0, 0,
		                   getMeasuredWidth(),
		                   getMeasuredHeight());
	}

	/**
	 * The value is a sweep in degrees. invalidate schedules onDraw so the new arc appears.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

}
