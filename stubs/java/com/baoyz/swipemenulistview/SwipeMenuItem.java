package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the swipe-menu list widget's menu item (see SwipeMenuListView): an icon on a
 * background, of a width.
 */
public class SwipeMenuItem {

    Drawable background;
    int width;
    int icon;

    public SwipeMenuItem(Context context) {
    }

    /** Sets the background. */
    public void a(Drawable background) {
        this.background = background;
    }

    /** Sets the width in pixels. */
    public void b(int width) {
        this.width = width;
    }

    /** Sets the icon, a drawable resource. */
    public void a(int icon) {
        this.icon = icon;
    }
}
