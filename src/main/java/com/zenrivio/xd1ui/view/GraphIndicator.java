/*
 * Draws a filled, anti-aliased circle in the view's top-left corner. The diameter comes from a
 * dimension resource and the colour from the drawable_overlay attribute, defaulting to white.
 */
package com.zenrivio.xd1ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.xd1ui.ResourceIds;

/**
 * A circle shape
 */
public class GraphIndicator extends View {

    private Paint paint;
    private int diameter = 0;

    @SuppressLint("NewApi")
    public GraphIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                ResourceIds.Styleable.ColorOverlayView);

        // The size is a fixed dimension, not an XML attribute, so every instance draws the same
        // diameter.
        diameter = getResources().getDimensionPixelOffset(
                ResourceIds.DimenRes.dashboard_pie_chart_indicator_sise);
        int color = typedArray.getColor(
                ResourceIds.Styleable.ColorOverlayView_drawable_overlay,
                Color.WHITE);
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);

        // Recycled once the colour is read; the array must not be used after this.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre sits at the radius, so the circle touches the left and top edges; a diameter
        // of 25 gives centre (12, 12) and radius 12 after integer division.
        int left = diameter / 2;
        int top = diameter / 2;
        canvas.drawCircle(left, top, diameter / 2, paint);
    }

}
