/*
 * Shows a chosen file with its duplicates and lets the user pick copies to delete. onCreate reads
 * the ThumbnailList passed as "filedetails", shows its cached thumbnail and asks the presenter to
 * refresh its group. The presenter answers through setSelectedThumbnails, which builds the
 * adapter, fills the top row from the list's first element and puts the count of the other entries
 * in the header. Row taps flip each item's isSelected flag and switch the delete button's
 * drawable. Delete asks for confirmation, then hands the selection to the presenter, whose
 * setThumbnails callback returns the deleted and updated lists to the caller and finishes.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ViewDrawableUtils;
import com.zenrivio.xd1.ui.utils.DialogUtils;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.DuplicateFileListAdapter;
import com.zenrivio.xd1ui.presenter.DuplicateFilesPresenter;
import com.zenrivio.xd1ui.presenter.DuplicateFilesPresenterImpl;
import com.zenrivio.xd1ui.presenter.view.ThumbnailPresenter;
import com.zenrivio.xd1ui.view.HeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays duplicate files of the selected file. Also,allows to
 * clean-up the duplicates.
 *
 */
public class DuplicateFilesActivity extends Activity implements ThumbnailPresenter {

    /**
     * Created only in setSelectedThumbnails, so it stays null until the presenter delivers the
     * group; onDeleteClicked checks for that.
     */
    DuplicateFileListAdapter adapter;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Started in onCreate and stopped in onDestroy; it calls back into this activity through the
     * ThumbnailPresenter methods.
     */
    DuplicateFilesPresenter presenter;
    private TextView headerTextView;
    private HeaderView headerView;
    private Button deleteButton;

    /**
     * Attached to the top row by bindSelectedItem. It toggles adapter position 0, since the
     * adapter is built from the same list whose first element that row shows. The row was filled
     * once by bindSelectedItem, so its checkbox is flipped here by hand.
     */
    private View.OnClickListener selectedItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            toggleSelection(0);
            View selectedItem = findViewById(ResourceIds.IdRes.layoutSelectedItem);
            CheckBox checkbox = (CheckBox) selectedItem.findViewById(ResourceIds.IdRes.checkbox);
            checkbox.setChecked(!checkbox.isChecked());
        }
    };

    /**
     * Toggle the selection of the item which is clicked
     *
     * @param index -> the position of the element in adapter whose selection
     *            has to be changed
     */
    private void toggleSelection(int index) {

        // After the flip, a newly selected item always leaves the button active. A deselected one
        // triggers a scan for any other selected item. Example: with three items and only item 1
        // selected, deselecting item 1 scans positions 0 to 2, finds none, and shows the disabled
        // drawable.
        ThumbnailList item = (ThumbnailList) adapter.getItem(index);
        item.isSelected = !item.isSelected;
        // Redraws the list rows so their checkboxes match the changed flag.
        this.adapter.notifyDataSetChanged();
        if (!item.isSelected) {
            boolean isAnySelected = false;
            for (int i = 0; i < adapter.getCount(); i++) {
                ThumbnailList th = ((ThumbnailList) adapter.getItem(i));
                // Overwritten on each pass; the break keeps the first true, and a loop that runs
                // to the end leaves false.
                isAnySelected = th.isSelected;
                if (isAnySelected) {
                    break;
                }
            }
            updatePropertyButton(isAnySelected);
        } else
            updatePropertyButton(true);
    }

    /**
     * display the duplicate file details onto first row
     *
     * @param item of the selected duplicate file
     */
    private void bindSelectedItem(ThumbnailList item) {

        // The top row's views are looked up inside that row and filled by the adapter, so it looks
        // like a list row.
        View selectedItem = findViewById(ResourceIds.IdRes.layoutSelectedItem);
        CheckBox checkbox = (CheckBox) selectedItem.findViewById(ResourceIds.IdRes.checkbox);
        ImageView thumbnail = (ImageView) selectedItem.findViewById(ResourceIds.IdRes.ivThumb);
        TextView textFileName = (TextView) selectedItem.findViewById(ResourceIds.IdRes.tvFileName);
        TextView textSize = (TextView) selectedItem.findViewById(ResourceIds.IdRes.tvSize);
        TextView textSource = (TextView) selectedItem.findViewById(ResourceIds.IdRes.tvSource);
        ImageView imageSource = (ImageView) selectedItem.findViewById(ResourceIds.IdRes.ivSource);
        adapter.populateItemViews(item, thumbnail, imageSource, textFileName, textSource, textSize, checkbox);
        // Layouts without a HeaderView collapse the thumbnail to zero width. Layouts with one keep
        // it and turn the texts white.
        if (headerView == null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            params.width = 0;
        } else {
            textFileName.setTextColor(Color.WHITE);
            textSize.setTextColor(Color.WHITE);
            textSource.setTextColor(Color.WHITE);
        }
        // The row carries its item as a tag, next to the click listener that toggles it.
        selectedItem.setTag(item);
        selectedItem.setOnClickListener(selectedItemListener);
    }

    /**
     * Only the background drawable changes, not the enabled state. Clicks still reach
     * onDeleteClicked, which returns when nothing is selected.
     */
    private void updatePropertyButton(boolean isSelected) {

        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(isSelected ? ResourceIds.DrawableRes.button_icon_property
                : ResourceIds.DrawableRes.button_icon_property_disabled);
        ViewDrawableUtils.setBackgroundKeepPadding(drawable, deleteButton);
    }

    /**
     * update the header count
     *
     * @param count no of the duplicate files present.
     */
    private void updateHeaderCount(int count) {

        // A count of 0 leaves the header empty. Otherwise the plural form for the count is chosen
        // and the count is formatted into it; for 2 duplicates, the form for 2 gets "2"
        // substituted. The layout may hold a HeaderView, a plain TextView or both, so each is
        // null-checked.
        String header = "";
        if (count != 0) {
            String text = getResources().getQuantityString(ResourceIds.PluralsRes.duplicate_header_text, count);
            header = String.format(text, count);
        }
        if (headerView != null) {
            headerView.setHeaderSubtitle(header, true);
        }
        if (headerTextView != null) {
            headerTextView.setText(header);
        }
    }

    /**
     * inits and adds listeners
     */
    private void bindListeners() {
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                toggleSelection(position);

            }

        });

		// The close button exists only in some layouts, so the listener is attached only when it
		// is found.
		if (findViewById(ResourceIds.IdRes.btnClose) != null) {
			findViewById(ResourceIds.IdRes.btnClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
    }

    /**
     * initialize views
     */
    private void initViews() {
        // Either header view may be absent from the layout; updateHeaderCount and bindSelectedItem
        // check each one for null.
        headerTextView = (TextView) findViewById(ResourceIds.IdRes.headerTextView);
        headerView = (HeaderView) findViewById(ResourceIds.IdRes.headerView);
        if (headerView != null) {
            headerView.setHeaderText(getString(ResourceIds.StringRes.manage_duplicates), true);
        }
    }

    /**
     * called when user clicks on delete button
     */
    private void onDeleteClicked() {

        // Before the group arrives the adapter is null, and with no selection there is nothing to
        // confirm, so no dialog is shown.
        final ArrayList<ThumbnailList> selectedItems = adapter == null ? null : adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }

        // Deletion starts only from the dialog's confirm click. The selection captured here is the
        // list passed to the presenter.
        DialogUtils.showDeleteConfirm(DuplicateFilesActivity.this, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.deleteFiles(selectedItems);
            }
        }, selectedItems);

    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * called once files are deleted, finish the activity and send the
     * response to the parent activity
     */
    @Override
    public void setThumbnails(ArrayList<ThumbnailList> deletedFiles, ArrayList<ThumbnailList> updatedFiles) {

        // Drops the deleted rows and refreshes the header before returning RESULT_OK with both
        // lists under "files_deleted" and "files_updated".
        adapter.removeItems(deletedFiles);

        updateHeaderCount(adapter.getCount());
        Intent intent = new Intent();
        intent.putExtra("files_deleted", deletedFiles);
        intent.putExtra("files_updated", updatedFiles);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * updates the listview with duplicate files
     */
    @Override
    public void setSelectedThumbnails(List<ThumbnailList> selectedFiles) {

        // The first element is the file itself, so the header counts the rest: 4 entries give a
        // count of 3. The list must be non-empty, or get(0) throws.
        adapter = new DuplicateFileListAdapter(this, selectedFiles);
        listView.setAdapter(adapter);
        updateHeaderCount(selectedFiles.size() - 1);
        bindSelectedItem(selectedFiles.get(0));
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.activity_duplicate_file);
        initViews();
        progressBar = (ProgressBar) findViewById(ResourceIds.IdRes.progressBar1);
        listView = (ListView) findViewById(ResourceIds.IdRes.filelist);
        deleteButton = (Button) findViewById(ResourceIds.IdRes.btnDelete);
        SyncStateManager pkd = SyncStateManager.getInstance(getApplicationContext());
        // Created after the progress bar is found, so progress callbacks triggered from onStart
        // find the view.
        presenter = new DuplicateFilesPresenterImpl(pkd, this);
        presenter.onStart();
        ThumbnailList thumbnail = null;
        Intent intent = getIntent();
        if (intent != null) {
            thumbnail = (ThumbnailList) intent.getParcelableExtra("filedetails");
            LogRouter.verbose("DuplicateFilesActivity", "item =" + thumbnail);
            if (thumbnail != null) {

                ImageView fileThumb = (ImageView) findViewById(ResourceIds.IdRes.iv_image);
                // A source id of 0 or below, or one equal to the primary source id, counts as
                // local, and local thumbnails are cached under key 0. With primary id 5, mSourceId
                // 5 looks up key 0, while mSourceId 7 looks up key 7.
                boolean isLocal = (thumbnail.mSourceId <= 0 || thumbnail.mSourceId == SourceFactory
                        .getFactory(getApplicationContext()).getPrimarySourceId());
                // Cache entries are named by device id and tid joined with an underscore.
                String fileName = thumbnail.deviceid + "_" + thumbnail.tid;
                File thumbnailFile = ThumbnailCacheManager.getInstance(
                        getApplicationContext()).getFile(fileName, isLocal ? 0L : thumbnail.mSourceId);

                // Decoded only when cached; otherwise the image view keeps its layout default.
                if (thumbnailFile.exists()) {
                    fileThumb.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
                }
                // Requests the duplicate group; the result reaches the list through
                // setSelectedThumbnails.
                presenter.refreshGroup(thumbnail);
            }
        }
        // Runs after the button and list view are found, since their listeners are set on those
        // fields.
        bindListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the presenter once the activity is destroyed, pairing the onStart call in
        // onCreate.
        presenter.onStop();
    }

}
