/*
 * Helpers for applying drawables to views: tint one with a color filter, replace a view's
 * background while keeping the padding it had, and set a TextView's compound drawables with a gap.
 */
package com.zenrivio.utils;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public class ViewDrawableUtils {
	
	public static Drawable tint(Drawable drawable, int color ) {
		// SRC_ATOP paints the color only where the drawable is opaque, keeping its shape; the same
		// drawable is returned for chaining.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}
	
	@SuppressLint("NewApi")
	public static void setBackgroundKeepPadding(Drawable drawable, View view) {
		// Padding is read first because setting a background can replace the view's padding with
		// the drawable's own.
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		int left = view.getPaddingLeft();
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
		view.setPadding(left, top, right, bottom);
	}

	public static void setCompoundDrawables(TextView tv, Drawable left,
											Drawable top, Drawable right, Drawable bottom, int drawablePadding) {
		tv.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		tv.setCompoundDrawablePadding(drawablePadding);
	}
}
