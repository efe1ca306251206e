package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Stand-in for a swipe-menu list widget (com.baoyz.swipemenulistview) that no registry serves: a
 * ListView whose rows carry a menu made by the SwipeMenuCreator. A swipe to the left over a row
 * shows its menu over the row's right end, a swipe to the right or a touch on another row hides
 * it; a click on a menu item is reported to the OnMenuItemClickListener, and the menu closes
 * unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {

    /** Told of a click on a menu item: the row's position, its menu, the item's index. */
    public interface OnMenuItemClickListener {
        boolean a(int position, SwipeMenu menu, int index, SwipeMenuView menuView);
    }

    /** Told when a swipe over a row starts (a) and ends (b). */
    public interface OnSwipeListener {
        void a(int position, SwipeMenuView menuView);

        void b(int position, SwipeMenuView menuView);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private boolean swipeEnabled = true;
    private final int touchSlop;
    private float downX;
    private float downY;
    private Row touchedRow;
    private boolean swiping;
    private Row openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Whether a swipe opens a row's menu; false also closes an open one. */
    public void a(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            closeMenu();
        }
    }

    /** dp in pixels. */
    public int a(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            swiping = false;
            int position = pointToPosition((int) downX, (int) downY);
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            touchedRow = child instanceof Row ? (Row) child : null;
            if (openRow != null && openRow != touchedRow) {
                closeMenu();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - downX;
            if (!swiping && swipeEnabled && touchedRow != null && touchedRow.menuView != null
                    && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                swiping = true;
                // The list stops taking the touch for a click or a scroll.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                if (swipeListener != null) {
                    swipeListener.a(touchedRow.position, touchedRow.menuView);
                }
                if (dx < 0) {
                    closeMenu();
                    touchedRow.menuView.setVisibility(VISIBLE);
                    openRow = touchedRow;
                } else {
                    closeMenu();
                }
            }
            if (swiping) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                swiping = false;
                if (swipeListener != null) {
                    swipeListener.b(touchedRow.position, touchedRow.menuView);
                }
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    void onMenuItemClick(SwipeMenuView menuView, int index) {
        Row row = (Row) menuView.getParent();
        if (menuItemClickListener == null
                || !menuItemClickListener.a(row.position, menuView.menu, index, menuView)) {
            closeMenu();
        }
    }

    private void closeMenu() {
        if (openRow != null) {
            openRow.menuView.setVisibility(GONE);
            openRow = null;
        }
    }

    /** A row: the adapter's view, with the menu view over its right end. */
    private static final class Row extends FrameLayout {
        int position;
        SwipeMenuView menuView;

        Row(Context context) {
            super(context);
        }
    }

    /** Puts each of the adapter's views in a Row with its menu. */
    private final class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            View old = row.getChildCount() > 0 && row.getChildAt(0) != row.menuView ? row.getChildAt(0) : null;
            View content = adapter.getView(position, old, parent);
            if (content != old) {
                if (old != null) {
                    row.removeView(old);
                }
                row.addView(content, 0);
            }
            if (row.menuView == null && menuCreator != null) {
                SwipeMenu menu = new SwipeMenu();
                menuCreator.create(menu);
                row.menuView = new SwipeMenuView(SwipeMenuListView.this, menu);
                row.addView(row.menuView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
            }
            if (row == openRow && row.position != position) {
                openRow = null;
            }
            row.position = position;
            if (row.menuView != null) {
                row.menuView.setVisibility(row == openRow ? VISIBLE : GONE);
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
