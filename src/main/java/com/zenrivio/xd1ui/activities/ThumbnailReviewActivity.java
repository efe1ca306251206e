/*
 * Base for screens that review stored thumbnails. On creation it loads every thumbnail entity in
 * the background and hands the list to the subclass. Deletions run through a service, and the
 * result comes back as a local broadcast. A size or count sort panel sits inline on phones and in
 * an anchored popup on tablets, and it shows only while selection mode is on. Subclasses supply
 * the load and delete callbacks and the progress indicator that both paths toggle.
 */
package com.zenrivio.xd1ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.xd1.ui.services.DeleteFilesService;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.HorizontalPopup;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.data.GroupingCriteria;
import com.zenrivio.xd1ui.data.SortOption;
import com.zenrivio.xd1ui.data.SortPanel;
import com.zenrivio.xd1ui.view.SortBySelectionView;

import java.util.ArrayList;
import java.util.List;

public abstract class ThumbnailReviewActivity extends MenuBaseActivity {
	protected List<ThumbnailviewEntity> thumbnails = new ArrayList<ThumbnailviewEntity>();
	private FrameLayout sortHolder;
	private HorizontalPopup sortPopup = null;
	private boolean selectionMode = false;
	private boolean isTablet = false;
	
	/**
	 * Reads on a background thread, then delivers the list on the main thread and hides the
	 * progress shown meanwhile. On the serial executor it waits behind any other AsyncTask already
	 * queued there.
	 */
	private class DuplicateLoadTask extends AsyncTask<Void, Void, Void> {
		private List<ThumbnailviewEntity> duplicates;
		@Override
		protected Void doInBackground(Void... params) {
			SyncStateManager manager = SyncStateManager.getInstance(getApplicationContext());
			duplicates = manager.getAllThumbnailEntities();
			return null;
		}

		@Override
		protected void onPostExecute( final Void result) {
			super.onPostExecute(result);
			LogRouter.debug("reviewbackup", "duplicate list count=" + duplicates.size());
			onDuplicatesLoaded(duplicates);
			setProgressVisible(false);
		}
	}

	private ArrayList<SortOption> buildSortOptions(GroupingCriteria criteria, int asc, int desc) {
		ArrayList<SortOption> list = new ArrayList<SortOption>();
		// The option whose constant equals criteria is flagged. Both callers pass ascending, so
		// the first sub-option of each group starts flagged.
		list.add(new SortOption(GroupingCriteria.SORT_BY_ASCENDING, getString(asc), GroupingCriteria.SORT_BY_ASCENDING == criteria));
		list.add(new SortOption(GroupingCriteria.SORT_BY_DESCENDING, getString(desc), GroupingCriteria.SORT_BY_DESCENDING == criteria));
		return list;
	}

	public void setupSortView(SortBySelectionView.SelectionListener listener) {
		sortHolder = (FrameLayout) findViewById(R.id.sortByHolder);
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet) {
			// On tablets the layout's holder is replaced by a detached frame with the dropdown
			// width, later hosted by the popup. On phones the layout's holder stays in place but
			// hidden until selection mode.
			sortHolder = new FrameLayout(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.sort_dropdown_window_width), FrameLayout.LayoutParams.WRAP_CONTENT);
			sortHolder.setLayoutParams(params);
		} else {
			sortHolder.setVisibility(View.GONE);
		}
		ArrayList<SortOption> sortList = new ArrayList<SortOption>();

		// Size's ascending entry is labelled large-to-small and its descending entry
		// small-to-large. The third argument is true for size and false for count.
		sortList.add(new SortOption(GroupingCriteria.SIZE,
				getString(R.string.sort_by_size),
				true, buildSortOptions(GroupingCriteria.SORT_BY_ASCENDING, R.string.large_to_small, R.string.small_to_large),
				getString(R.string.sort_type_size)));

        sortList.add(new SortOption(GroupingCriteria.COUNT,
                getString(R.string.sort_by_count),
                false, buildSortOptions(GroupingCriteria.SORT_BY_ASCENDING, R.string.ascending, R.string.descending),
                getString(R.string.sort_type_name)));

		new SortPanel(this, this.sortHolder, listener, sortList,0);
	}

	protected abstract void onFilesDeleted(ArrayList<ThumbnailList> deletedFiles, ArrayList<ThumbnailList> updatedFiles);

	/**
	 * The toast appears only when at least one file was deleted. The subclass callback and the
	 * progress reset run for every status broadcast.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<ThumbnailList> deletedFiles = intent.getParcelableArrayListExtra("files_deleted");
			ArrayList<ThumbnailList> updatedFiles = intent.getParcelableArrayListExtra("files_updated");
			if(deletedFiles.size()>0){
				String message = getResources().getString(R.string.review_delete_success);
				Toast.makeText(context, message,Toast.LENGTH_LONG).show();
			}
			onFilesDeleted(deletedFiles, updatedFiles);
			setProgressVisible(false);
		}
	};

	public void deleteFiles(ArrayList<ThumbnailList> files) {
		// A null or empty list starts nothing and leaves progress untouched, so no status
		// broadcast is awaited.
		if(files!=null && files.size()>0) {
			setProgressVisible(true);
			Context context = getApplicationContext();
			Intent intent = new Intent(context, DeleteFilesService.class);
			intent.putParcelableArrayListExtra("files", files);
			context.startService(intent);
		}
	}

	public abstract void onDuplicatesLoaded(List<ThumbnailviewEntity> thumbnails);

	/**
	 * Does nothing until setupSortView has set sortHolder. The tablet popup is built once and
	 * reused. The view is read only when entering selection mode on a tablet, which is why
	 * onBackPressed can pass null.
	 */
	public void setSelectionMode(boolean selection, View view) {
		if(sortHolder!= null) {
			selectionMode = selection;
			if (selectionMode) {
				if (isTablet) {
					if(sortPopup == null) {
						sortPopup = new HorizontalPopup(this);
						sortPopup.addView(sortHolder);
					}
					sortPopup.showAnchored(view);
				} else {
					sortHolder.setVisibility(View.VISIBLE);
				}
			} else {
				if (isTablet) {
					if(sortPopup!= null) {
						sortPopup.dismiss();
					}
				} else {
					sortHolder.setVisibility(View.GONE);
				}
			}
		}
	}

    public abstract void setProgressVisible(boolean visible);

	public boolean isSelectionMode() {
		return selectionMode;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode and hides the sort panel; only a second back leaves the
		// screen.
		if(isSelectionMode()) {
			setSelectionMode(false, null);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DuplicateLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        // The receiver is registered here and removed in onDestroy, so delete results are handled
        // even while the screen is stopped.
        LocalBroadcastManager
                .getInstance(getApplicationContext()).registerReceiver(deleteReceiver, new IntentFilter("action_file_delete_status"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(deleteReceiver);
	}
}
