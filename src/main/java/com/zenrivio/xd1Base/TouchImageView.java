package com.zenrivio.xd1Base;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * PinchZoomImageView of the full-screen viewer: pinch zoom only while touchEnabled, a single tap
 * reported to an OnSingleTapListener, and the horizontal pan check that ExtendedViewPager asks
 * before it turns the page.
 */
public class TouchImageView extends PinchZoomImageView {

    /**
     * False while a placeholder or thumbnail is shown; ImageLoader sets it.
     */
    public boolean touchEnabled = true;

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnSwipeListener(new SwipeListener() {
            public void onSwipe(float endX, float startX) {
            }

            public void onSwipeStart() {
            }

            public boolean isSwipeEnabled() {
                return touchEnabled;
            }

            public void onZoomReset() {
            }
        });
    }

    public void setOnSingleTap(final OnSingleTapListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSingleTap();
            }
        });
    }

    /**
     * Like View.canScrollHorizontally: a negative direction asks whether hidden content lies to
     * the left, a positive one whether it lies to the right.
     */
    public boolean canPanHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return false;
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float left = values[Matrix.MTRANS_X];
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        if (width <= getWidth()) {
            return false;
        }
        return direction < 0 ? left < -1 : left + width > getWidth() + 1;
    }
}
