/*
 * A panel of sort choices inflated from a layout in which each child of the container carries a
 * tag. Clicking a child reports its tag as an int to the listener, then highlights that child's
 * label. It also restores the color of the previously highlighted label, then hides the panel.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.xd1Base.AppUtils;
import com.zenrivio.xd1ui.ResourceIds;

public class ViewSortSpinner extends RelativeLayout {
	public interface SortSpinnerListener {
		void onItemSelected(int index);
	}
	private Context context;
	private ImageView arrowIcon;
	private LinearLayout container;
	private SortSpinnerListener listener;
	/**
	 * A value of -1 means no item has been highlighted yet.
	 */
	private int selectedIndex = -1;

	public ViewSortSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(ResourceIds.LayoutRes.view_sort_spinner, this);
		arrowIcon = (ImageView) this.findViewById(ResourceIds.IdRes.sortIconArrow);
		container = (LinearLayout) this.findViewById(ResourceIds.IdRes.sortSpinnerContainer);
		// Only direct children of the container get the click listener. setSelectedItem finds them
		// with findViewWithTag, which compares each tag with an Integer, so the tags must equal
		// the indexes passed to it.
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setOnClickListener(itemClickListener);
		}
	}

	public void setSortSpinnerListener(SortSpinnerListener listener) {
		this.listener = listener;
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	private View.OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The listener learns of the choice before the highlight changes and the panel hides.
			int pos = AppUtils.toInt(v.getTag());
			if (listener != null) {
				listener.onItemSelected(pos);
			}
			setSelectedItem(pos);
			hide();
		}
	};

	public void setSelectedItem(int index) {
		// An index with no matching tag changes nothing, and selectedIndex keeps its value.
		View view = container.findViewWithTag(index);
		if (view != null) {
			TextView textview = (TextView) view.findViewById(ResourceIds.IdRes.tvLabel);
			if (textview != null) {
				textview.setTextColor(this.getResources().getColor(ResourceIds.ColorRes.intel_blue));
			}
			// The previous label is reset only when a different item is chosen, so choosing the
			// same index again keeps its highlight.
			if (selectedIndex != -1 && selectedIndex != index) {
				TextView tv = (TextView) container.findViewWithTag(selectedIndex).findViewById(ResourceIds.IdRes.tvLabel);
				tv.setTextColor(this.getResources().getColor(ResourceIds.ColorRes.app_theme_dark_color));
			}
			selectedIndex = index;
		}
	}
}
