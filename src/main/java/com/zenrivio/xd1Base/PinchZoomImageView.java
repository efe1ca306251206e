/*
 * An ImageView that fits its drawable to the view, then lets the user pinch to zoom between 1x and
 * a settable maximum and drag the zoomed image, all through one Matrix. onMeasure computes the
 * fitted content size. The touch listener and ScaleListener change the matrix, and fixBounds
 * clamps its translation after each change. A finished gesture at zoom 1 goes to a SwipeListener
 * as start and end x, and a tap that moves under 3 px performs a click.
 */
package com.zenrivio.xd1Base;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PinchZoomImageView extends ImageView {

    private ScaleGestureDetector scaleDetector;
    private Matrix imageMatrix;
    private float[] matrixValues;
    /**
     * 0 is idle, 1 is a one-finger drag and 2 is a pinch; set by the touch listener and
     * onScaleBegin.
     */
    private int touchMode = 0;
    private PointF lastTouch = new PointF();
    private PointF startTouch = new PointF();
    private float minZoom = 1f, maxZoom = 4f, zoomScale = 1f;
    /**
     * Zoom recorded at the end of the last gesture that was not treated as a swipe. A swipe needs
     * both this and the current zoom to be 1.
     */
    private float previousZoom = 1f;

    private  float downX;
    private  float upX;

    /**
     * Size of the image at zoom 1 after fitting in onMeasure, in view pixels.
     */
    protected float contentWidth, contentHeight;
    private int viewWidth, viewHeight, lastMeasuredWidth, lastMeasuredHeight;

    protected SwipeListener swipeListener = null;

    public PinchZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchZoomImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }

    private void init(final Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent rawEvent) {

                // Pinch events reach the scale detector only when a listener is set and reports
                // swipes as enabled, so without a listener the view never zooms.
                if(swipeListener != null){
                    if(swipeListener.isSwipeEnabled())
                        scaleDetector.onTouchEvent(rawEvent);
                }

                PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());
                upX = 0;

                switch (rawEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:// One finger touch only

                        lastTouch.set(curr);
                        startTouch.set(lastTouch);
                        touchMode = 1;

                        downX = curr.x;

                        break;

                    case MotionEvent.ACTION_MOVE:// Finger drag

                        // Moves only pan in one-finger mode. Once a pinch begins, touchMode is 2
                        // and moves are ignored until the next down.
                        if (touchMode == 1) {
                            float deltaX = curr.x - lastTouch.x;
                            float deltaY = curr.y - lastTouch.y;
                            float fixDragTransX = computeDragDelta(deltaX,
                                    viewWidth, contentWidth * zoomScale);
                            float fixDragTransY = computeDragDelta(deltaY,
                                    viewHeight, contentHeight * zoomScale);
                            imageMatrix.postTranslate(fixDragTransX,
                                    fixDragTransY);
                            fixBounds();
                            lastTouch.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:// Finger moves off screen
                        // Example: pinching from 1 to 2 and lifting takes the else branch, calls
                        // onZoomReset because previousZoom was 1, and stores 2. Pinching back to 1
                        // then stores 1 without a call, so only the gesture after that counts as a
                        // swipe.
                        upX = curr.x;
                        //true is for regular screen swipe
                        if(zoomScale == 1 && previousZoom == 1 && swipeListener != null){
                            swipeListener.onSwipeStart();
                            swipeListener.onSwipe(upX,downX);
                        }
                        else{
                            if(previousZoom == 1 && swipeListener != null)
                                swipeListener.onZoomReset();
                            previousZoom = zoomScale;

                        }

                        touchMode = 0;
                        // Movement under 3 px on both axes from the down point counts as a tap.
                        int xDiff = (int) Math.abs(curr.x - startTouch.x);
                        int yDiff = (int) Math.abs(curr.y - startTouch.y);
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                }

                setImageMatrix(imageMatrix);
                invalidate();
                return true;
            }
        });// End of onTouch
    }

    /**
     * An axis only pans when the scaled content is larger than the view on that axis.
     */
    float computeDragDelta(float delta, float viewDim, float contentDim) {
        return contentDim <= viewDim ? 0 : delta;
    }

    /**
     * Returns the shift that brings trans into the allowed range. Content that fits must stay
     * inside the view, so the range is 0 to view minus content; larger content must cover the
     * view, so the range is view minus content to 0. Example: view 1000, content 1500 and trans
     * -600 give the range -500 to 0 and a delta of +100.
     */
    float computeClampDelta(float trans, float viewDim, float contentDim) {
        float minTrans, maxTrans, delta = 0;
        if (contentDim <= viewDim) {
            maxTrans = viewDim - contentDim;
            minTrans = 0;
        } else {
            maxTrans = 0;
            minTrans = viewDim - contentDim;
        }
        if (trans < minTrans)
            delta = minTrans - trans;
        else if (trans > maxTrans)
            delta = maxTrans - trans;
        return delta;
    }

    void fixBounds() {
        imageMatrix.getValues(matrixValues);// Retrieves the transformation
        // matrix from the ImageView
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = computeClampDelta(transX, viewWidth, contentWidth
                * zoomScale);
        float fixTransY = computeClampDelta(transY, viewHeight, contentHeight
                * zoomScale);
        if (fixTransX != 0 || fixTransY != 0)
            imageMatrix.postTranslate(fixTransX, fixTransY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Ignores calls made with same width and height
        if (lastMeasuredWidth == viewWidth
                && lastMeasuredHeight == viewHeight || viewWidth == 0
                || viewHeight == 0)
            return;
        // The size is recorded before the drawable check. So if no drawable is set yet, a later
        // measure at the same size returns early and does no fitting.
        lastMeasuredWidth = viewWidth;
        lastMeasuredHeight = viewHeight;

        // If we are zoomed don't interrupt onMeasure tasks with the following
        // reset
        if (zoomScale == 1) {
            // Fits image to view
            Drawable mDrawable = getDrawable();
            if (mDrawable == null || mDrawable.getIntrinsicWidth() == 0
                    || mDrawable.getIntrinsicHeight() == 0)
                return;

            // Fits by the smaller scale and centres the image. Example: a 1080x1920 view and a
            // 2000x1000 drawable give scale 0.54, content of 1080x540 and 690 px of space above
            // and below.
            int bmWidth = mDrawable.getIntrinsicWidth();
            int bmHeight = mDrawable.getIntrinsicHeight();
            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;
            float scale = Math.min(scaleX, scaleY);
            imageMatrix.setScale(scale, scale);
            // Centers the image
            float redundantYSpace = (float) viewHeight
                    - (scale * (float) bmHeight);
            float redundantXSpace = (float) viewWidth
                    - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;
            imageMatrix.postTranslate(redundantXSpace, redundantYSpace);
            // Image content width and height
            contentWidth = viewWidth - 2 * redundantXSpace;
            contentHeight = viewHeight - 2 * redundantYSpace;
            setImageMatrix(imageMatrix);
        }
        // When zoomed, the matrix is kept and only clamped again to the new view size.
        fixBounds();
    }

    /**
     * Sets the upper zoom bound. A current zoom above it stays until the next pinch clamps it.
     */
    public void setMaxZoom(float x){
        maxZoom = x;
    }



    /**
     * onSwipe receives the up x first and the down x second. onZoomReset is called when a gesture
     * ends zoomed after the previous one ended at zoom 1.
     */
    public interface SwipeListener{
        public void onSwipe(float endX, float startX);
        public void onSwipeStart();
        public boolean isSwipeEnabled();

        public void onZoomReset();
    }

    public void setOnSwipeListener(SwipeListener listener){
        swipeListener = listener;

    }

    // Listener for pinch-to-zoom
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {// Private class
            // ScaleListener
            float mScaleFactor = detector.getScaleFactor();// Scaling Factor
            // When the product leaves the bounds, the factor is recomputed so that the matrix
            // scales exactly to the bound. Example: zoom 3.5 times 1.5 would be 5.25, so zoom
            // becomes 4 and the factor 4/3.5, about 1.14.
            float origScale = zoomScale;
            zoomScale *= mScaleFactor;// Multiplying scaling factor
            // Don't let the object get too small or too large
            if (zoomScale > maxZoom) {
                zoomScale = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (zoomScale < minZoom) {
                zoomScale = minZoom;
                mScaleFactor = minZoom / origScale;
            }
            // While the scaled content still fits the view on either axis, zoom pivots on the view
            // centre to keep the image centred; otherwise it pivots on the fingers' focus point.
            if (contentWidth * zoomScale <= viewWidth
                    || contentHeight * zoomScale <= viewHeight)
                imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2,
                        viewHeight / 2);
            else
                imageMatrix.postScale(mScaleFactor, mScaleFactor, detector
                        .getFocusX(), detector.getFocusY());
            fixBounds();
            return true;
        }// End of onScale

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;// zoom mode
            return true;// indicate event was handled
        }
    };

}
