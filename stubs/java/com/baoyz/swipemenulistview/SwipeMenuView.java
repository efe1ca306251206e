package com.baoyz.swipemenulistview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-menu list widget's menu view (see SwipeMenuListView): the items of one
 * row's menu side by side; a click on one is reported to the list.
 */
public class SwipeMenuView extends LinearLayout {

    final SwipeMenu menu;
    private final List<ImageView> icons = new ArrayList<ImageView>();

    SwipeMenuView(final SwipeMenuListView list, SwipeMenu menu) {
        super(list.getContext());
        this.menu = menu;
        setOrientation(HORIZONTAL);
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setBackground(item.background);
            if (item.icon != 0) {
                icon.setImageResource(item.icon);
            }
            final int index = i;
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.onMenuItemClick(SwipeMenuView.this, index);
                }
            });
            addView(icon, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            icons.add(icon);
        }
    }

    /** The icon view of item index. */
    public ImageView a(int index) {
        return icons.get(index);
    }
}
