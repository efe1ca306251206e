/*
 * Builds a bottom toolbar whose action containers all share one click handler, which forwards
 * delete, download, share, favourite and tag to a ToolBarListener. A "more" container turns its
 * icon black and opens a spinner listing favourite and tag; choosing an item calls the same
 * listener methods. Nothing is forwarded until setToolBarListener supplies a listener. The
 * favourite state is shown either on a dedicated icon or on the spinner's favourite item,
 * depending on which the layout contains. When the window regains focus after the dropdown was
 * shown, the more icon turns back to white.
 */
package com.zenrivio.xd1ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.utils.ViewDrawableUtils;
import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;

import java.util.ArrayList;

public class BottomToolBar extends RelativeLayout
{

	// listener
	private ToolBarListener listener;

	private CustomSpinner moreSpinner;
	private ImageView favIcon;

	private ArrayList<ToolBarItem> items;
	private ToolBarAdapter adapter;

	private boolean favourite = false;

	/**
	 * The handler branches on the clicked container's id. While listener is null, every tap is
	 * ignored, including the tap that opens the more spinner.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (listener != null)
			{
				final int id = view.getId();

				if (id == IdRes.moreContainer)
				{
					// Opening the spinner darkens the more icon and label. onWindowFocusChanged
					// restores the white colour.
					updateMoreIcon(true);
					openMoreSpinner();
				}
				else if (id == IdRes.deleteContainer)
				{
					listener.onDelete();

				}
				else if (id == IdRes.downloadContainer)
				{
					listener.onDownload();
				}
				else if (id == IdRes.shareContainer)
				{
					listener.onShare();
				}
				else if (id == IdRes.favouriteConainer)
				{
					listener.onFavourite();
				}
				else if (id == IdRes.tagConainer)
				{
					listener.onTag();
				}
			}

		}
	};

	public BottomToolBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(LayoutRes.bottom_tool_bar, this);
		bindViews();
	}

	/**
	 * The label string is resolved when the item is created, not each time the row is drawn.
	 */
	private ToolBarItem createItem(int resId, int stringId, String key)
	{
		return new ToolBarItem(resId, getResources().getString(stringId), key);
	}

	@SuppressLint("NewApi")
	private void bindViews() {

		moreSpinner = (CustomSpinner) findViewById(IdRes.moreSpinner);
		favIcon = (ImageView) findViewById(IdRes.favicon);

		// Layouts without the spinner skip the item list, so items and adapter remain null.
		if (moreSpinner != null) {

			items = new ArrayList<ToolBarItem>();

			 items.add(createItem(DrawableRes.more_icon_favourite_normal,
			 StringRes.tool_bar_favorite, "fav"));
			 items.add(createItem(DrawableRes.more_icon_tag,
			 StringRes.TagText, "tag"));

			adapter = new ToolBarAdapter(getContext(), items);
			moreSpinner.setAdapter(adapter);

			// The selection listener is attached only when this queued runnable runs, after the
			// constructor has returned. Selection callbacks that the spinner fires before then are
			// not seen.
			moreSpinner.post(new Runnable() {

				@Override
				public void run() {
					moreSpinner.setOnItemSelectedListener(spinnerListener);
				}
			});

			moreSpinner.setPopupBackgroundDrawable(getResources().getDrawable(
					DrawableRes.more_spinner_bg));
		}

		setClickListener(IdRes.deleteContainer);
		setClickListener(IdRes.downloadContainer);
		setClickListener(IdRes.shareContainer);

		setClickListener(IdRes.tagConainer);
		setClickListener(IdRes.favouriteConainer);

		setClickListener(IdRes.moreContainer);
	}

	/**
	 * Maps a spinner position to its item key. "fav" must match exactly, while "tag" matches in
	 * any case.
	 */
	private void onSpinnerSelected(int pos)
	{
		if (listener != null)
		{
			ToolBarItem item = items.get(pos);
			final String key = item.key;

			if (key.equals("fav"))
			{
				listener.onFavourite();
			}
			else if (key.equalsIgnoreCase("tag"))
			{
				listener.onTag();
			}
		}
	}

	private boolean firstSelection = true;
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int pos, long id)
		{
			// Only the first callback is checked against the dropdown flag; every later one is
			// forwarded.
			if (firstSelection == true)
			{
				firstSelection = false;
				// The selection the spinner makes itself on its first layout (a toolbar shown
				// after the listener is set) is no user's pick.
				if (!moreSpinner.dropdownShown)
				{
					return;
				}
			}

			onSpinnerSelected(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView)
		{
		}
	};

	/**
	 * True paints the more icon and label opaque black for the open state; false paints them
	 * opaque white.
	 */
	private void updateMoreIcon(boolean removeBg)
	{
		if (removeBg)
		{
			ImageView moreicon = (ImageView) findViewById(IdRes.moreIcon);
			TextView tvMore = (TextView) findViewById(IdRes.tvMore);

			moreicon.setImageDrawable(ViewDrawableUtils.tint(getResources()
					.getDrawable(DrawableRes.moreicon), 0xff000000));
			tvMore.setTextColor(0xff000000);
		}
		else
		{
			ImageView moreicon = (ImageView) findViewById(IdRes.moreIcon);
			TextView tvMore = (TextView) findViewById(IdRes.tvMore);

			moreicon.setImageDrawable(ViewDrawableUtils.tint(getResources()
					.getDrawable(DrawableRes.moreicon), 0xffffffff));
			tvMore.setTextColor(0xffffffff);

		}
	}

	private void openMoreSpinner()
	{
		// A click on the spinner opens its dropdown list.
		moreSpinner.performClick();
	}

	private void setClickListener(int id)
	{
		// Ids missing from the inflated layout are skipped, so a layout may leave out any
		// container.
		View View = findViewById(id);
		if (View != null)
		{
			View.setOnClickListener(clickListener);
		}
	}

	public void setToolBarListener(ToolBarListener listener, boolean showshareOption)
	{
		this.listener = listener;

		// This only hides the share button. Passing true later does not show it again, and the
		// layout must contain the share container.
		if (showshareOption == false)
		{
			findViewById(IdRes.shareContainer).setVisibility(View.GONE);
		}
		 
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (moreSpinner != null)
		{
			// Regaining focus while the spinner's flag says the dropdown is shown is treated as
			// the dropdown closing. The flag is cleared and the white icon restored.
			if (moreSpinner.dropdownShown && hasFocus)
			{
				moreSpinner.setDropdownShown(false);
				updateMoreIcon(false);
			}
		}
	}

	public interface ToolBarListener
	{
		void onTag();

		void onShare();

		void onFavourite();

		void onDownload();

		void onDelete();
	}

	/**
	 * iconRes is mutable so setFavouriteIconStatus can swap the favourite row's icon in place.
	 */
	private static class ToolBarItem
	{
		private int iconRes;
		private String label;
		private String key;

		public ToolBarItem(int resId, String label, String key)
		{
			this.iconRes = resId;
			this.label = label;
			this.key = key;
		}

	}

	private class ToolBarAdapter extends BaseAdapter
	{
		private ArrayList<ToolBarItem> items;

		public ToolBarAdapter(Context context, ArrayList<ToolBarItem> items)
		{
			super();
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// Rows are reused when the spinner passes one back. Otherwise a new row is inflated
			// against the parent without being attached to it.
			if (convertView == null)
			{
				convertView = LayoutInflater
						.from(BottomToolBar.this.getContext()).inflate(
								LayoutRes.adapter_item_more_spinner, parent,
								false);
			}

			final ToolBarItem item = items.get(position);

			final int resId = item.iconRes;
			ImageView iv = (ImageView) convertView.findViewById(IdRes.ivIcon);
			TextView tv = (TextView) convertView.findViewById(IdRes.tvLabel);
			iv.setImageResource(resId);

			tv.setText(item.label);
			// The row carries its position as its tag.
			convertView.setTag(position);

			return convertView;
		}
	}

	public void setFavouriteIconStatus(boolean status)
	{

		favourite = status;
		
		// Without a dedicated icon, the favourite state goes onto the spinner's "fav" item. This
		// path needs the spinner's item list, and notifyDataSetChanged redraws the rows.
		if (favIcon == null) {
			
			for (ToolBarItem item : items) {
				
				if (item.key.equals("fav")) {
					
					if (status == true) {
						item.iconRes = DrawableRes.more_icon_favourite_active;
					}else{
						item.iconRes = DrawableRes.more_icon_favourite_normal;
					}
					adapter.notifyDataSetChanged();
					break;
					
				}
			}
			
		}else{
			favIcon.setImageResource(favourite ? DrawableRes.favoriteiconactive
					: DrawableRes.favoriteicon);
		}

	}
}
