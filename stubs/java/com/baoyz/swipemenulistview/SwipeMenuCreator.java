package com.baoyz.swipemenulistview;

/**
 * Stand-in for the swipe-menu list widget's menu builder (see SwipeMenuListView): fills the menu
 * of each row.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
