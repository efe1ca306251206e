package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows, when its adapter is a GroupedListAdapter, the view of each group on a
 * row of its own above that group's items. Each group starts on a new row. Item click listeners
 * get the position of the item in the given adapter.
 */
public class SectionHeaderGridView extends GridView {

	private static final int FILLER = -1;

	private SectionAdapter sectionAdapter;
	private int columns;

	public SectionHeaderGridView(Context context) {
		super(context);
	}

	public SectionHeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof GroupedListAdapter) {
			sectionAdapter = new SectionAdapter((GroupedListAdapter) adapter);
			super.setAdapter(sectionAdapter);
		} else {
			sectionAdapter = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The rows depend on the number of columns, which is known once the grid is measured.
		if (sectionAdapter != null && getNumColumns() > 0 && getNumColumns() != columns) {
			columns = getNumColumns();
			sectionAdapter.notifyDataSetChanged();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int item = toItemPosition(position);
				if (item >= 0) {
					listener.onItemClick(parent, view, item, id);
				}
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		if (listener == null) {
			super.setOnItemLongClickListener(null);
			return;
		}
		super.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int item = toItemPosition(position);
				return item >= 0 && listener.onItemLongClick(parent, view, item, id);
			}
		});
	}

	/**
	 * Returns the top of the given group's header within this grid, or 0 while that header is
	 * not on screen.
	 */
	public int getPositionType(int groupPosition) {
		if (sectionAdapter == null) {
			return 0;
		}
		View header = getChildAt(sectionAdapter.getHeaderPosition(groupPosition) - getFirstVisiblePosition());
		return header == null ? 0 : header.getTop();
	}

	private int toItemPosition(int position) {
		if (sectionAdapter == null) {
			return position;
		}
		return sectionAdapter.getCell(position);
	}

	/**
	 * Lays out the given adapter's groups: a header cell followed by empty cells to the end of
	 * its row, then the group's items, then empty cells to the end of the last row. A cell holds
	 * the item position, FILLER, or -(group + 2) for a header.
	 */
	private class SectionAdapter extends BaseAdapter {

		private static final int TYPE_HEADER = 0;
		private static final int TYPE_FILLER = 1;

		private GroupedListAdapter adapter;
		private List<Integer> cells = new ArrayList<Integer>();

		private final DataSetObserver source = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};
		private int observers;

		SectionAdapter(GroupedListAdapter adapter) {
			this.adapter = adapter;
			buildCells();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			if (observers++ == 0) {
				adapter.registerDataSetObserver(source);
				buildCells();
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			if (--observers == 0) {
				adapter.unregisterDataSetObserver(source);
			}
		}

		@Override
		public void notifyDataSetChanged() {
			buildCells();
			super.notifyDataSetChanged();
		}

		private void buildCells() {
			int perRow = Math.max(columns, 1);
			List<Integer> result = new ArrayList<Integer>();
			int item = 0;
			for (int group = 0; group < adapter.getGroupCount(); group++) {
				result.add(-(group + 2));
				for (int i = 1; i < perRow; i++) {
					result.add(FILLER);
				}
				int count = adapter.getGroupType(group);
				for (int i = 0; i < count; i++) {
					result.add(item++);
				}
				for (int i = count % perRow; i > 0 && i < perRow; i++) {
					result.add(FILLER);
				}
			}
			cells = result;
		}

		int getCell(int position) {
			return position < 0 || position >= cells.size() ? FILLER : cells.get(position);
		}

		int getHeaderPosition(int group) {
			return cells.indexOf(-(group + 2));
		}

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			int cell = getCell(position);
			return cell >= 0 ? adapter.getItem(cell) : null;
		}

		@Override
		public long getItemId(int position) {
			int cell = getCell(position);
			return cell >= 0 ? adapter.getItemId(cell) : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int cell = getCell(position);
			return cell >= 0 && adapter.isEnabled(cell);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int cell = getCell(position);
			if (cell >= 0) {
				return adapter.getItemViewType(cell) + 2;
			}
			return cell == FILLER ? TYPE_FILLER : TYPE_HEADER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cell = getCell(position);
			if (cell >= 0) {
				return adapter.getView(cell, convertView, parent);
			}
			if (cell == FILLER) {
				View filler = convertView instanceof FillerCell ? convertView : new FillerCell(getContext());
				// A recycled cell is measured again, to take its row's height.
				filler.forceLayout();
				return filler;
			}
			HeaderCell header = convertView instanceof HeaderCell ? (HeaderCell) convertView
					: new HeaderCell(getContext());
			View old = header.getChildCount() > 0 ? header.getChildAt(0) : null;
			View groupView = adapter.getGroupView(-cell - 2, old, header);
			if (groupView != old) {
				header.removeAllViews();
				header.addView(groupView);
			}
			header.forceLayout();
			return header;
		}
	}

	/**
	 * Holds a group's view and spans the whole width of the grid.
	 */
	private class HeaderCell extends FrameLayout {

		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = SectionHeaderGridView.this.getMeasuredWidth() - SectionHeaderGridView.this.getPaddingLeft()
					- SectionHeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * An empty cell as high as the cell on its left, so that its row keeps that height.
	 */
	private static class FillerCell extends View {

		FillerCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = 0;
			if (getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) getParent();
				int index = parent.indexOfChild(this);
				if (index > 0) {
					height = parent.getChildAt(index - 1).getMeasuredHeight();
				}
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}
}
