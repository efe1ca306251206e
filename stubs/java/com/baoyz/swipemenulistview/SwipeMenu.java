package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-menu list widget's menu (see SwipeMenuListView): its items in order.
 */
public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    /** Adds an item. */
    public void a(SwipeMenuItem item) {
        items.add(item);
    }
}
