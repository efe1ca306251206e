/*
 * Wraps a PopupWindow that dismisses itself on an outside touch and holds the content view,
 * context and window manager for subclasses. A subclass sets the content with setContentView, then
 * calls configurePopup before showing. configurePopup runs the onPrepare hook, sets the
 * background, wrap-content sizing, touch and focus settings, and installs the content view.
 */
package com.zenrivio.xd1ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupBase {
    protected PopupWindow popupWindow;
    protected View contentView;
    protected Drawable background = null;
    protected WindowManager windowManager;
    protected Context context;

    public PopupBase(Context context) {
        this.context = context;
        this.popupWindow = new PopupWindow(context);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches outside the window are delivered once configurePopup has made it
                // outside-touchable; they dismiss the popup and are consumed.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Hook for subclasses, empty here; it runs before the window settings are applied.
     */
    protected void onPrepare() {

    }

    public void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(contentView);
    }

    protected void configurePopup() {
        // Configuring without a content view is an error, so showing needs setContentView first.
        if(contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        onPrepare();

        if (background == null) {
            // With no background given, an empty BitmapDrawable is set, so the window always has a
            // background drawable.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
