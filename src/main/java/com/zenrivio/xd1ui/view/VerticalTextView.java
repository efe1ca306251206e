/*
 * Draws one line of text rotated to read from bottom to top. The setters update a shared
 * TextPaint, and onMeasure takes the text's bounds from it with the sides swapped: the view's
 * width comes from the text's height and its height from the text's width. onDraw rotates the
 * canvas by -90 degrees before drawing. textBounds and ascent are filled during measuring and read
 * when drawing, so drawing depends on an earlier measure pass.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.xd1ui.ResourceIds;

public class VerticalTextView extends View {

	private String text;
	private int ascent;
	private TextPaint textPaint;
	private Rect textBounds = new Rect();

	public VerticalTextView(Context context) {
		super(context);

		if (!isInEditMode())
			initPaint();
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaint();

		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.VerticalTextView);

		// The fallback color is an ARGB value: black with nearly full alpha.
		setTextColor(a.getColor(ResourceIds.Styleable.VerticalTextView_textColor, 0xFD000000));

		int textSize = a.getDimensionPixelOffset(ResourceIds.Styleable.VerticalTextView_textSize, 0);

		// A missing or zero size keeps the default of 16 pixels set in initPaint.
		if (textSize > 0) {
			setTextSize(textSize);
		}

		CharSequence text = a.getString(ResourceIds.Styleable.VerticalTextView_text);

		if (text != null) {
			setText(text.toString());
		}

		a.recycle();
	}

	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// ascent is cached here for onDraw, which subtracts it to move the rotated glyphs clear of
		// the edge.
		ascent = (int) textPaint.ascent();
		// The text's horizontal extent becomes the view's height because the text is drawn turned
		// on its side.
		int textHeight = textBounds.width();

		// EXACTLY keeps the parent's size unchanged. For text 100 wide with padding 3+3 the
		// desired height is 106. AT_MOST 80 caps it at 80, and UNSPECIFIED takes the full 106.
		if (mode != MeasureSpec.EXACTLY) {
			int desired = textHeight + getPaddingTop() + getPaddingBottom();

			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(desired, size);
			} else {
				size = desired;
			}
		}

		return size;
	}

	private final void initPaint() {
		setPadding(3, 3, 3, 3);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16);
		textPaint.setColor(0xFE000000);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	private int measureWidth(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// In the same way, the text's vertical extent sets the view's width.
		int textWidth = textBounds.height();

		if (mode != MeasureSpec.EXACTLY) {
			int desired = textWidth + getPaddingLeft() + getPaddingRight();

			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(desired, size);
			} else {
				size = desired;
			}
		}


		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The paint centers text on its origin, so an offset of half the text's length places the
		// rotated text's midpoint that far along the view.
		float x = getPaddingLeft() + (textBounds.width() / 2.0f);

		// rotate the canvas so the text runs from bottom to top
		canvas.translate(getPaddingTop() - ascent, x);
		// A rotation of -90 degrees turns the baseline upright, so the text reads upward.
		canvas.rotate(-90);

		if (text != null) {
			canvas.drawText(text, 0, 0, textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Bounds are recomputed only outside edit mode and when text exists. Otherwise the earlier
		// bounds are reused, and they start empty. For example, with no text ever set and the
		// default 3-pixel padding, an unconstrained spec gives 6 by 6.
		if (!isInEditMode() && text != null) {
			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			int width = measureWidth(widthMeasureSpec);
			int height = measureHeight(heightMeasureSpec);

			setMeasuredDimension(width, height);
		} else {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		}
	}

	public void setText(String text) {
		this.text = text;

		// The size depends on the text, so a new layout pass is needed as well as a redraw.
		requestLayout();

		invalidate();
	}

	/**
	 * Color does not change the size, so only a redraw is requested.
	 */
	public void setTextColor(int color) {
		textPaint.setColor(color);

		invalidate();
	}

	public void setTextSize(int size) {
		textPaint.setTextSize(size);

		requestLayout();

		invalidate();
	}

}
