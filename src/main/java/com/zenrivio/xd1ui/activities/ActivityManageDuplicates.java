/*
 * Shows the thumbnails held by ThumbnailReviewActivity in a grid, with photo and video tabs, a
 * sort panel and multi-select deletion. Tab clicks, sort choices and reloads all go through
 * applyFilter, which stores the current filter and sort, has the adapter rebuild its content from
 * thumbnails, and clears the selection. Selection mode (selectionMode2) starts on a long press or
 * on the header's first button; taps then toggle items. updateDeleteBar shows the count and total
 * size on the delete button and swaps the header buttons for a cancel link. Deletion is confirmed
 * in a dialog, and onFilesDeleted then removes the deleted items from the adapter.
 */
package com.zenrivio.xd1ui.activities;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.utils.ViewDrawableUtils;
import com.zenrivio.xd1.ui.utils.DialogUtils;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.DensityUtils;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds.ColorRes;
import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.data.GroupingCriteria;
import com.zenrivio.xd1ui.data.SortOption;
import com.zenrivio.xd1ui.data.ThumbnailAdapter;
import com.zenrivio.xd1ui.view.HeaderView;
import com.zenrivio.xd1ui.view.SortBySelectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage Duplicate Details
 */
public class ActivityManageDuplicates extends ThumbnailReviewActivity implements MenuBaseActivity.MenuItemListener {

	private HeaderView header;
	
	private Button deleteButton;

	private GridView duplicatesGrid;
	private View progressLayout;
	private ThumbnailAdapter adapter;
	private View cancelSelectionView;
	
	/**
	 * True while taps select items; only clearSelection resets it, and a back press leaves
	 * selection mode before it would leave the screen.
	 */
	private boolean selectionMode2 = false;
	
	/**
	 * The header view that opened the sort panel, kept so the panel can later be closed against
	 * the same anchor.
	 */
	private View sortAnchor = null;
	private String currentTab = null;
	/**
	 * Matches the tag that initViews sets on the photos tab, so the initial filter and the
	 * highlighted tab agree.
	 */
	private String currentFilter = "isphotos";
	/**
	 * Starting sort used by tab clicks and reloads until the sort panel reports a choice.
	 */
	private GroupingCriteria sortCriteria = GroupingCriteria.SIZE;
	private boolean sortDescending = false;
	
	private OnClickListener cancelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			clearSelection();
		}
	};
	
	private SortBySelectionView.SelectionListener sortListener = new SortBySelectionView.SelectionListener() {
		
		@Override
		public void onSelected(SortOption selected1, SortOption selected2) {
			// Closes the panel before re-sorting; the second option counts as descending only when
			// its criteria is SORT_BY_DESCENDING, and any other choice gives ascending.
			setSelectionMode(false, sortAnchor);
			applyFilter(currentFilter, selected1.getCriteria(), 
					((selected2.getCriteria() == GroupingCriteria.SORT_BY_DESCENDING)));
		}
		
		@Override
		public void onConfirm() {
			setSelectionMode(false, sortAnchor);
		}
	};
	
	private OnClickListener deleteClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onDeleteClicked();
		}
	};
	
	private OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {			
			// Tabs carry the tags "isphotos" or "isvideo" set in initViews, so the tag doubles as
			// the adapter filter key; a view without a tag would throw here.
			String tag = view.getTag().toString();	
			currentFilter = tag;
			selectTab(tag);
			applyFilter(currentFilter, sortCriteria, sortDescending);
		}
	};
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Outside selection mode, item taps do nothing.
			if(selectionMode2) {
				toggleItemSelection(view, position);
			}
		}	
	};
	
	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A long press enters selection mode and selects that item; returning true consumes
			// the event, so no ordinary click follows.
			selectionMode2 = true;			
			toggleItemSelection(view, position);
			return true;
		}
	};
	
	private HeaderView.HeaderActionListener headerListener = new HeaderView.HeaderActionListener() {
		
		@Override
		public void onBackClicked() {
			handleBack();
		}	
		
		@Override
		public void onRightButtonClicked(int index, View v) {
			// Indices follow the order of rightButtons in setupHeader: index 0 (the select icon)
			// enters selection mode with nothing selected yet, and index 1 (the sort icon) opens
			// the sort panel anchored at the tapped view.
			if(index == 0) {			
				selectionMode2 = true;
				updateDeleteBar();
			} else if (index == 1) {
				sortAnchor = v;
				setSelectionMode(true, v);
			}
		}
	};
	
	private void toggleItemSelection(View view, int position) {
		// Flips the item's selection through the adapter; when that leaves nothing selected, the
		// screen leaves selection mode entirely, so unselecting the last item behaves like cancel.
		ThumbnailList entity = (ThumbnailList) adapter.getItem(position);
		if(entity != null) {
			adapter.setItemSelected(view, !entity.isSelected, true, entity);
			if(adapter.getSelectedItems().size() == 0) {
				clearSelection();
			} else {
				updateDeleteBar();
			}
		}
	}
	
	private void applyFilter(String filter, GroupingCriteria sort, boolean descending) {
		currentFilter = filter;
		this.sortCriteria = sort;
		this.sortDescending = descending;
		// Rebuilds the adapter's content from the full thumbnails list for this filter and sort,
		// then clears the selection so no selection survives a re-filter.
		adapter.updateEntities(thumbnails, filter, sort, descending);
		clearSelection();
	}
	
	private void selectTab(String tag) {
		// Highlights the tab with the given tag in blue and bold, with the selection arrow drawn
		// at 8.0 converted to pixels; a missing tag leaves nothing highlighted.
		TextView textView = (TextView) ((LinearLayout) findViewById(IdRes.tabsContaienr)).findViewWithTag(tag);
		if (textView != null) {
			textView.setTextColor(getResources().getColor(ColorRes.intel_blue));			
			textView.setTypeface(null, Typeface.BOLD);			
			ViewDrawableUtils.setCompoundDrawables(textView, null, null, null,				
					getResources().getDrawable(DrawableRes.selectionarrow), 
					DensityUtils.toPixels(getApplicationContext(), 8.0F));
		}		
		// Skipped when the same tab is chosen again, so a repeated click does not undo the
		// highlight just applied; otherwise the old tab goes back to the dark colour, normal
		// weight and no drawable.
		if (currentTab != null && !tag.equals(currentTab)) {
			textView = (TextView) ((LinearLayout) findViewById(IdRes.tabsContaienr)).findViewWithTag(currentTab);
			textView.setTextColor(getResources().getColor(ColorRes.app_theme_dark_color));
			textView.setTypeface(null, Typeface.NORMAL);			
			ViewDrawableUtils.setCompoundDrawables(textView, null, null, null, null, 
				DensityUtils.toPixels(getApplicationContext(), 8.0F));
		}		
		currentTab = tag;
	}
	
	private void initViews() {
		duplicatesGrid = (GridView) findViewById(IdRes.gvDuplicates);
		header = (HeaderView) findViewById(IdRes.headerView);

		deleteButton = (Button) findViewById(IdRes.btnDelete);
		progressLayout = findViewById(IdRes.progressLayout);
		
		cancelSelectionView = findViewById(IdRes.tvCancelSelection);
		cancelSelectionView.setOnClickListener(cancelClickListener);
		
		// Creates the adapter from the thumbnails already held by the base class. It must run
		// after duplicatesGrid is found, because it sets the grid's adapter, and before any tab or
		// sort handler can call applyFilter.
		onDuplicatesLoaded(this.thumbnails);		

		setupSortView(sortListener);
		
	    duplicatesGrid.setOnItemClickListener(itemClickListener);
	    duplicatesGrid.setOnItemLongClickListener(itemLongClickListener);
	    deleteButton.setOnClickListener(deleteClickListener);
	    
	    View tab1 = findViewById(IdRes.tvPhotos);
	    View tab2 = findViewById(IdRes.tvVideos);
	    tab1.setOnClickListener(tabClickListener);
	    tab2.setOnClickListener(tabClickListener);
	    tab1.setTag("isphotos");
	    tab2.setTag("isvideo");
	    // Only highlights the photos tab; it does not re-filter the adapter.
	    selectTab("isphotos");
	}
		
	private void setupHeader() {	
		Drawable[] rightButtons = new Drawable[]{
				getResources().getDrawable(DrawableRes.selecticonnew),
				getResources().getDrawable(DrawableRes.icon_header_sort_manage_duplicates)
		};
		header.setHeader(getResources().getDrawable(DrawableRes.icon_toolbar_more), 
				getString(StringRes.REVIEW_FREEUP), true, rightButtons, headerListener);
		// The subtitle under the title is made visible and reads the all-sources label.
		header.getCenterSubTitleView().setVisibility(View.VISIBLE);
		header.getCenterSubTitleView().setText(getString(StringRes.All_Sources));
	}
	

	
	private void updateDeleteBar() {
		ArrayList<ThumbnailList> selected = adapter.getSelectedItems();
		// With nothing selected the delete bar hides. Otherwise the sizes of the selected items
		// are summed, so items of 1,000 and 2,000 bytes give 3,000, which is formatted by
		// SizeUtils and filled into the button template with the item count.
		if(selected.size() == 0) {
			findViewById(IdRes.deleteBtnContainer).setVisibility(View.INVISIBLE);
		} else {
			findViewById(IdRes.deleteBtnContainer).setVisibility(View.VISIBLE);
			
			long totalSize = 0 ;
			for (ThumbnailList entity : selected) {
				totalSize += entity.size;
			}
			String sizeString = SizeUtils.formatSize(totalSize);
			String buttonTitle = StringUtils.formatTemplate(
					getString(StringRes.review_delete_selected_files), new String[]{String.valueOf(selected.size()), sizeString});
			deleteButton.setText(buttonTitle);
		}
		// Header buttons hide and the cancel link shows whenever selection mode is on, even if
		// nothing is selected yet.
		header.setRightButtonsVisible(!selectionMode2);
		cancelSelectionView.setVisibility(selectionMode2 ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void onDeleteClicked() {
		final ArrayList<ThumbnailList> selected = adapter.getSelectedItems();
		
		// With an empty selection nothing happens; otherwise the list captured here is what
		// deleteFiles receives once the dialog is confirmed.
		if(selected == null || selected.size() == 0) {
			return;
		}
	
		OnClickListener deleteClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFiles(selected);
			}
		};
		DialogUtils.showDeleteConfirm(this, deleteClickListener, selected);
	}
	
	private void clearSelection() {
		// The flag is reset before updateDeleteBar, so that call brings the header buttons back
		// and hides the cancel link.
		selectionMode2 = false;
		adapter.clearSelection();
		updateDeleteBar();
	}

	/**
	 * The header's left icon is the menu icon of this top-level screen, so it opens the side menu.
	 */
	private void handleBack() {
		openMenu();
	}

	/**
	 * Closes the side menu and the sort panel before a menu choice is handled.
	 */
	private void dismissPopups() {
		closeMenu();
		setSelectionMode(false, sortAnchor);
	}
	
	@Override
	public int getSelectedPosition() {
		// Reported to the menu base as this screen's selected position.
		return 2;
	}

	@Override
	public void onMenuItemSelected(String selection) {
		dismissPopups();
		// Choosing this same screen from the menu only closes the popups; any other choice
		// navigates away.
		if(!selection.equals(getResources().getString(StringRes.REVIEW_FREEUP))) {
			NavigationManager.getInstance(getApplicationContext()).navigate(selection);
		}
	}
	
	@Override
	protected void onFilesDeleted(ArrayList<ThumbnailList> itemsToDelete, ArrayList<ThumbnailList> itemsNotDeleted) {
		// Guarded because the adapter only exists once onDuplicatesLoaded has run; deleted items
		// leave the grid and selection mode ends.
		if(adapter != null) {
			adapter.removeItems(itemsToDelete);
			clearSelection();
		}
	}

	@Override
	public void onDuplicatesLoaded(List<ThumbnailviewEntity> thumbnails) {
		// The first call, from initViews, creates the adapter and attaches it to the grid. Later
		// calls store the new list and re-filter with the current tab and sort, which also clears
		// the selection.
		this.thumbnails = thumbnails;
		if(adapter == null) {
			adapter = new ThumbnailAdapter(getApplicationContext(), 
					this.thumbnails, findViewById(IdRes.tvNoDuplicates));
			duplicatesGrid.setAdapter(adapter);	
		} else {
			applyFilter(currentFilter, sortCriteria, sortDescending);
		}
	}

	@Override
	public void setProgressVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden progress layout takes no space.
		if(visible) {
			progressLayout.setVisibility(View.VISIBLE);
		} else {
			progressLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// In selection mode, back only cancels the selection.
		if(selectionMode2) {
			clearSelection();
		} else {
			super.onBackPressed();
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The menu base inflates this layout, so it must run before initViews looks up its views.
		super.initMenu(LayoutRes.activity_manage_duplicates,this);
		
		initViews();		
		// The progress layout stays visible until setProgressVisible(false) is called.
		setProgressVisible(true);		
		// Runs after initViews, which is where the header view is found.
		setupHeader();
	}
}
