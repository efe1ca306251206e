/*
 * Shows the user's documents from this device, other linked devices and cloud accounts in a
 * swipeable list, and lets the user open, share, tag, favourite, delete and download them.
 * onCreate wires the views through initViews and creates a DocumentViewPresenter that is asked for
 * files and drives sorting, while updateDocuments and onCountChanged feed the DocumentListAdapter,
 * which holds the items, the selection and the All or Favourites filter. Tags and favourites go
 * out as JSON through ActionRequestTask with this activity as listener. Downloads reset static
 * DownloadTask counters and run one task per remote device, while local broadcasts and a
 * one-second poller drive the progress bar.
 */
package com.zenrivio.xd1ui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuView;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.notification.DownloadNotifier;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.core.services.p2p.DownloadTask;
import com.zenrivio.core.services.p2p.P2PConnection;
import com.zenrivio.source.SyncSource;
import com.zenrivio.source.dropbox.DropBoxFileDownloadRunnable;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.googledrive.GoogleDriveFileDownloadRunnable;
import com.zenrivio.source.googledrive.GoogleDriveRESTClient;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.CloudFileInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.DropboxSessions;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1.ui.services.XD1UIService;
import com.zenrivio.xd1.ui.utils.DialogUtils;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1.ui.utils.UserTagUtils;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.FilterCustomView;
import com.zenrivio.xd1ui.HorizontalPopup;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.GroupingCriteria;
import com.zenrivio.xd1ui.data.DocumentListAdapter;
import com.zenrivio.xd1ui.data.DownloadErrorAdapter;
import com.zenrivio.xd1ui.data.SortOption;
import com.zenrivio.xd1ui.presenter.DocumentViewPresenter;
import com.zenrivio.xd1ui.tasks.ActionRequestTask;
import com.zenrivio.xd1ui.view.AddAccountAndDevice;
import com.zenrivio.xd1ui.view.BottomToolBar;
import com.zenrivio.xd1ui.view.SortBySelectionView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click handler for most header, sort and filter views, as the drawer menu listener,
 * the filter view's listener, the listener for tag and favourite requests, and the adapter's
 * selection listener. The SyncStateManager cloud-enabled flag doubles as the selection-mode
 * switch: setSelectMode sets it, and row taps, back handling and onDownloadFinished read it.
 */
public class DocumentGalleryView extends MenuBaseActivity implements OnClickListener, MenuBaseActivity.MenuItemListener, FilterCustomView.OnFilterListener, ActionRequestTask.ActionListener, DocumentListAdapter.SelectionListener {

    /**
     * Log tag passed to the LogRouter and ExceptionLogger calls in this class.
     */
    private static final String TAG5 = DocumentGalleryView.class.getSimpleName();

    private RelativeLayout moreMenu, refreshWrapper;
    private RelativeLayout sortWrapper;
    private ProgressBar downloadProgressBar;
    private TextView closeDownload;
    private RelativeLayout downloadWrapper;
    private ImageView refreshIcon;
    private TextView cancelDownload, successSetting;
    private View moreOverlay;
    private EditText tagInput;
    private TextView searchHeading;
    private ImageView searchCloseIcon;
    private RelativeLayout searchWrapper;
    private TextView searchCancel;
    private RelativeLayout normalList;
    private RelativeLayout filterWrapper, filterBySourceWrapper;
    private RelativeLayout successSection, errorSection;
    private TextView errorPopup;
    private RelativeLayout errorGeneral;
    private TextView filterText;
    private ImageView filterIcon;
    private BottomToolBar bottomToolBar;
    private TextView selectedTab;
    TableRow headerRow;
    /**
     * Starts empty in onCreate and is handed to the adapter in initViews; later items are added
     * through updateDocuments.
     */
    private ArrayList<ThumbnailviewEntity> documents;
    private ProgressBar loadingBar;
    private TextView statusText;
    private TextView headingText;
    private TextView allTab, favoritesTab, documentCount;
    private ImageView selectionArrow, selectionArrowFavorites;
    private TextView selectHeading;
    private EditText searchBox;
    private ImageView searchClose;
    /**
     * DownloadTasks of the running batch download. A background thread in startDownloadSelected
     * fills it, and the poller and onDownloadFinished read it, so every access locks on the list
     * itself.
     */
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<>();
    /**
     * Search text passed into the adapter filter by applyFilter and setFilterTab; setSearchMode(2)
     * sets it back to the empty string.
     */
    private String searchQuery = "";
    private ImageView selectionIcon;
    private ImageView moreIcon;
    private ImageView mainMenuIcon;
    private View tagWrapper;
    private Button editIcon, tickIcon;
    private Button addTagButton;
    private boolean openSearchFromIntent;
    /**
     * Last multi-selection read from the adapter by the toolbar actions; onBackPressed checks it
     * to decide whether the toolbar returns after the tag panel closes.
     */
    private ArrayList<ThumbnailList> selectedItems;

    private Dialog errorDialog;
    private Dialog alertDialog;

    private ImageView searchIcon;
    /**
     * Per-device lists of items still to fetch in the current batch download, one list per remote
     * device id. The background thread reads it to start DownloadTasks, and onDownloadFinished
     * flattens it to find the item a cancel stopped at.
     */
    private ArrayList<List<ThumbnailList>> tmpBatches;
    /**
     * Set by the Download button of the mobile-data alert, which then starts the download again,
     * and reset to false when the download starts.
     */
    private boolean dataDownloadAllowed;

    private View selectMode;
    /**
     * Set from the tablet resource in onCreate before initViews, which reads it to decide whether
     * the more icon gets a click listener.
     */
    private boolean isTablet;
    private FilterCustomView expandableList;
    private HorizontalPopup filterPopup;
    private TextView selectedSource;
    /**
     * Tab that filters the list: 0 for All, 1 for Favourites; other values leave the filter
     * untouched. Saved under FilterType in onSaveInstanceState and read back in
     * restoreFilterState.
     */
    private int filterType = 0;

    // items
    private SwipeMenuListView listView;
    private DocumentListAdapter listAdapter;

    // sort
    private View sortMenu;
    private ImageView selectCreated, selectModify;
    private ImageView selectFilesize, selectAlphabetical;
    private TextView selectCancel, cancelButton;
    private TextView dateCreated, dateModified, filesize, alphabetical, errorSetting;
    private TextView userId;
    /**
     * True while the tag panel edits the single item from a swipe menu, so submitTag saves tags
     * for currentItem; false means the panel tags the whole multi-selection.
     */
    boolean tagging = false;
    private DocumentViewPresenter presenter;
    /**
     * True only while the Favourites tab is active; editTags reads it to send a separate analytics
     * event.
     */
    private Boolean filterFavorites = false;

    /**
     * True while a batch download runs. Row taps and long presses are ignored then, and the
     * progress poller reschedules itself only while it stays true.
     */
    private boolean downloading = false;
    /**
     * Static, so it outlives this activity instance. True once search results are shown in mode 3;
     * then the main menu icon and back reopen the search box instead of doing their usual action.
     */
    private static boolean searchMode = false;
    /**
     * Static guard read by fetchDocuments, which skips a fetch while it is set unless forceSync is
     * true.
     */
    private static boolean fetchInProgress = false;

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Redraws the progress bar from DownloadTask's byte counts on each broadcast of the
     * multiple-download action, between the poller's ticks.
     */
    private BroadcastReceiver multipleDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            updateDownloadProgress();
        }
    };

    /**
     * Handles each doc_progress_status broadcast: it moves the notification, and once finished
     * plus failed files reach downloadTotal it ends the download, shows the success section and
     * resumes a waiting share.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                // Both extras default to 0, so a broadcast without them counts toward completion
                // only when downloadTotal is 0.
                int progress = intent.getIntExtra("progress", 0);
                int failed_count = intent.getIntExtra("failed_count", 0);
                if (downloadProgressBar == null) {

                    // The bar is looked up here when the field is still null at the time a
                    // broadcast arrives.
                    downloadProgressBar = (ProgressBar) findViewById(ResourceIds.IdRes.downloadbar);
                }

                // A failed task still set when a progress broadcast arrives gets its error message
                // as its remote path and is added to the failed list once, so the error dialog can
                // list it.
                if (DownloadTask.lastErrorEntry != null
                        && DownloadTask.lastErrorEntry.isUploaded()) {

                    int status = DownloadTask.lastErrorEntry.getStatus();
                    String did = DownloadTask.lastErrorEntry.getRemoteId();
                    String path = XD1UIService.getErrorMessage(getApplicationContext(), status, did);

                    DownloadTask.lastErrorEntry.setRemotePath(path);
                    DownloadTask.downloadEntries.add(DownloadTask.lastErrorEntry);
                    DownloadTask.lastErrorEntry = null;
                }

                // The notification shows finished files out of downloadTotal, separate from the
                // byte-based bar.
                DownloadNotifier.getInstance(getApplicationContext()).updateProgress(progress, downloadTotal);
                // Completion test. Example: downloadTotal 3 with progress 2 and failed_count 1
                // gives 3, so the download ends and, as one failed, onDownloadFinished(true) fills
                // the error section; progress 3 with failed 0 shows the plain success text
                // instead.
                if (progress + failed_count == downloadTotal) {

                    stopProgressUpdates();

                    // The selection size is cleared, and menu touch, turned off in
                    // startDownloadSelected, is turned back on.
                    selectedSize = 0;
                    setMenuTouchEnabled(true);
                    successSection.setVisibility(View.VISIBLE);
                    String desc;
                    // Tablets join the two success sentences with a space; phones break them with
                    // a newline.
                    boolean isTablet = getResources().getBoolean(ResourceIds.BoolRes.isTablet);
                    if (isTablet) {
                        desc = getString(ResourceIds.StringRes.download_success) + " "
                                + getString(ResourceIds.StringRes.download_success_added_to_favourite);
                    } else {
                        desc = getString(ResourceIds.StringRes.download_success) + "\n"
                                + getString(ResourceIds.StringRes.download_success_added_to_favourite);
                    }
                    // A share started from the swipe menu on a file that first had to be
                    // downloaded is resumed here.
                    retryShareAfterDownload();
                    SyncStateManager.getInstance(getApplicationContext()).setSyncRunning(false);
                    DownloadNotifier.getInstance(getApplicationContext()).refresh();

                    // hideDownloadViews also closes the tag panel or, when it is closed, leaves
                    // select mode and clears the selection.
                    hideDownloadViews();
                    // After 120000 ms, two minutes, the notification is cancelled, its file count
                    // reset and the success section hidden, even if the user never closed it.
                    Handler errorHandler = new Handler();
                    errorHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            DownloadNotifier.getInstance(getApplicationContext()).cancel();
                            DownloadNotifier.getInstance(getApplicationContext()).setFileCount(0);
                            successSection.setVisibility(View.GONE);
                        }
                    }, 120000);

                    // With failures, onDownloadFinished(true) clears downloadTasks and writes both
                    // the success and failure counts instead of the plain success text.
                    if (failed_count == 0) {

                        TextView description = (TextView) findViewById(ResourceIds.IdRes.SuccessDiscription);
                        description.setText(desc);
                    } else {
                        onDownloadFinished(true);
                    }
                }
            }
        }
    };

    /**
     * Reacts to a boolean extra in the broadcast: true shows the general error banner and hides
     * the device banner, false hides the error banner again.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.debug(TAG5, "onReceive:" + intent);

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing extra reads as false and takes the hide branch.
                boolean state = bundle.getBoolean("c0nnectst@t", false);
                if (state) {
                    errorGeneral.setVisibility(View.VISIBLE);
                    hideDeviceBanner();
                    // Only while the cloud-enabled flag is set, which select mode and downloadItem
                    // turn on, an OK alert is raised whose button ends the download through
                    // onDownloadFinished(false).
                    if (SyncStateManager.getInstance(getApplicationContext()).isCloudEnabled()) {
                        showAlertDialog(ResourceIds.StringRes.no_network_while_donwloading, false);
                    }
                } else {
                    errorGeneral.setVisibility(View.GONE);
                    // The account banner is refreshed only when the download wrapper is not
                    // visible.
                    if (downloadWrapper.getVisibility() != View.VISIBLE) {
                        refreshAccountBanner();
                    }
                }
            }
        }
    };

    /**
     * Bottom toolbar actions for the multi-selection: tag opens the tag panel, favourite marks
     * every selected item, download starts the batch download, and delete asks to delete the
     * selection.
     */
    private BottomToolBar.ToolBarListener toolBarListener = new BottomToolBar.ToolBarListener() {
        @Override
        public void onTag() {
            startTagging();
        }

        @Override
        public void onShare() {

        }

        @Override
        public void onFavourite() {
            tagSelectedFavorites();
        }

        @Override
        public void onDownload() {
            startDownloadSelected();
        }

        // The toolbar delete goes through shareSelection, which confirms and then hands the
        // selection to the presenter's deleteFiles.
        @Override
        public void onDelete() {
            shareSelection();
        }
    };

    private SwipeMenuListView.OnSwipeListener swipeListener = new SwipeMenuListView.OnSwipeListener() {

        // Reads on the thread pool whether the swiped item carries the favourite service entry,
        // then sets the menu icon to the opposite state on the UI thread.
        @Override
        public void a(int position, SwipeMenuView menuView) {
            ThreadPools.execute(new Runnable() {

                @Override
                public void run() {

                    LinkedHashMap<Integer, ThumbnailList> positionsMap = listAdapter.getPositionMap();
                    final boolean isFavorite = checkFavorite(positionsMap.get(position));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter.updateFavoriteIcon(!isFavorite, menuView, 0);
                        }
                    });
                }
            });
        }

        @Override
        public void b(int position, SwipeMenuView menuView) {
        }
    };

    /**
     * Swipe menu buttons arrive by index in the order setupSwipeMenu adds them: 0 tag, 1
     * favourite, 2 download, 3 share, 4 delete. Any other index does nothing.
     */
    private SwipeMenuListView.OnMenuItemClickListener menuItemListener = new SwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public boolean a(int position, SwipeMenu menu, int index, SwipeMenuView menuView) {

            if (index == 0) {
                // tag action
                editTags(position);
            } else if (index == 1) {
                // favorite toggle action
                markFavorite(position, menuView);
            } else if (index == 2) {
                // download action
                downloadItem(position, menuView);
            } else if (index == 3) {
                // share action
                shareButtonEnabled = true;
                // The share flag set just above lets retryShareAfterDownload share the file once a
                // download that openFileAt may start has completed.
                openFileAt(position, menuView);
            } else if (index == 4) {
                // delete action
                deleteItem(position, menuView);
            }
            return false;
        }
    };

    /**
     * Closes the sort panel and relabels the Selected_Sort text when an option is picked. The
     * adapter is regrouped only when an order comes with it, descending when that order's criteria
     * is SORT_BY_DESCENDING.
     */
    private SortBySelectionView.SelectionListener sortListener = new SortBySelectionView.SelectionListener() {

        @Override
        public void onConfirm() {
            presenter.setSortVisible(false, sortWrapper);
        }

        @Override
        public void onSelected(SortOption selected, SortOption order) {
            presenter.setSortVisible(false, sortWrapper);
            TextView selectedSort = (TextView) findViewById(ResourceIds.IdRes.Selected_Sort);
            if (selectedSort != null) {
                selectedSort.setText(selected.getLabel());
            }
            if (order != null) {
                listAdapter.setGrouping(selected.getCriteria(), order.getCriteria() == GroupingCriteria.SORT_BY_DESCENDING);
            }
        }
    };

    /**
     * Static share state: the flag marks a share started from the swipe menu, and the position, -1
     * when none, marks the row whose download must finish before sharing.
     */
    private static boolean shareButtonEnabled = false;
    private static int shareFilePosition = -1;

    /**
     * Opens a dialog listing DownloadTask.downloadEntries and does nothing when that list is null
     * or empty. Its close icon comes back through onClick as close_icon.
     */
    private void showDownloadErrors() {

        if (DownloadTask.downloadEntries == null || DownloadTask.downloadEntries.size() == 0) {
            return;
        }

        errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(ResourceIds.LayoutRes.download_error_report);
        ListView errorList = (ListView) errorDialog.findViewById(ResourceIds.IdRes.error_list);
        ImageView close = (ImageView) errorDialog.findViewById(ResourceIds.IdRes.close_icon);
        close.setOnClickListener(this);
        errorList.setAdapter(new DownloadErrorAdapter(getApplicationContext(), DownloadTask.downloadEntries));
        errorDialog.show();
    }

    /**
     * Shows the document folder path in a toast, then offers a chooser to open that folder with
     * the resource/folder type. Any exception is only logged.
     */
    private void openDownloadFolder() {

        try {
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            Toast.makeText(getApplicationContext(), new CameraFolderPaths().getDocumentPath(), Toast.LENGTH_LONG).show();
            downloadIntent.setDataAndType(Uri.fromFile(new File(new CameraFolderPaths().getDocumentPath())), "resource/folder");
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(downloadIntent, "Open PCM folder using"));
        } catch (Exception e) {
            ExceptionLogger.logException(TAG5, e);
        }
    }

    /**
     * Called by the tick button. An empty tag only shows a toast. Otherwise the tag goes either to
     * the whole selection or, when a swipe menu started tagging, to currentItem. The selection is
     * read before setSelectMode(false) clears it, so these steps must keep their order. The box is
     * then emptied and the keyboard hidden in every case.
     */
    private void submitTag() {

        String userTag = tagInput.getText().toString();
        tagWrapper.setVisibility(View.INVISIBLE);
        bottomToolBar.setVisibility(View.GONE);
        if (userTag == null || userTag.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please add tag and click on Done", Toast.LENGTH_SHORT).show();
        } else if (!tagging) {
            postTagsForList(userTag, listAdapter.getSelectedItems(), false);
        } else {
            saveTags(currentItem);
            tagging = false;
        }
        tagInput.setText("");
        setSelectMode(false);
        toggleKeyboard(false, tagInput);
    }

    /**
     * Runs once per pending share: it reopens the stored row with the last swipe view, then resets
     * both static fields so a later download completion does nothing here.
     */
    private void retryShareAfterDownload() {

        if (shareButtonEnabled && shareFilePosition != -1) {

            openFileAt(shareFilePosition, swipeView);
            Log.d("print flags", "shareFilePosition" + shareFilePosition + "isShareButtonEnabled" + shareButtonEnabled);
            shareFilePosition = -1;
            shareButtonEnabled = false;
        }
    }

    /**
     * Asks for confirmation. On confirm, the current multi-selection goes to the presenter's
     * deleteFiles.
     */
    private void shareSelection() {

        OnClickListener confirmListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                presenter.deleteFiles(listAdapter.getSelectedItems());
            }
        };
        DialogUtils.showDeleteConfirm(DocumentGalleryView.this, confirmListener, listAdapter.getSelectedItems());
    }

    /**
     * With mobileData true, the dialog offers Cancel and Download, and Download sets
     * dataDownloadAllowed and starts the download again. Otherwise, a single OK button ends the
     * current download through onDownloadFinished(false).
     */
    private void showAlertDialog(int messageId, boolean mobileData) {
        int msgResId;

        alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(ResourceIds.LayoutRes.alert_settings);
        TextView note = (TextView) alertDialog.findViewById(ResourceIds.IdRes.alert_note);
        msgResId = messageId;

        // The button with the delete id is the positive button: OK normally, the Download text in
        // mobile-data mode.
        note.setText(getResources().getString(msgResId));

        Button delete = (Button) alertDialog.findViewById(ResourceIds.IdRes.delete);
        delete.setText(getResources().getString(ResourceIds.StringRes.OK));
        Button cancel = (Button) alertDialog.findViewById(ResourceIds.IdRes.cancel);
        if (mobileData) {
            cancel.setText(getResources().getString(ResourceIds.StringRes.cancel));
            delete.setText(getResources().getString(ResourceIds.StringRes.DownloadText));
        } else {
            // Without mobile data only the positive button stays.
            cancel.setVisibility(View.GONE);
        }
        alertDialog.show();

        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if (mobileData) {
                    dataDownloadAllowed = true;
                    startDownloadSelected();
                } else {
                    onDownloadFinished(false);
                }
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Cancel turns menu touch back on, which startDownloadSelected turned off before
                // asking.
                setMenuTouchEnabled(true);
            }
        });
    }

    /**
     * Shows the download panel for downloadTotal files and totalSize bytes. The notification
     * starts only when download status is enabled in SyncStateManager; otherwise only its file
     * count is set.
     */
    private void showDownloadProgress(long totalSize) {

        if (SyncStateManager.getInstance(getApplicationContext()).isDownloadStatusEnabled()) {
            DownloadNotifier.getInstance(getApplicationContext()).start(downloadTotal);
        } else {

            DownloadNotifier.getInstance(getApplicationContext()).setFileCount(downloadTotal);
        }
        downloadProgressBar = (ProgressBar) findViewById(ResourceIds.IdRes.downloadbar);
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setVisibility(View.VISIBLE);
        // updateDownloadProgress sets values on a 0 to 500 size scale.
        downloadProgressBar.setMax(500);

        downloadWrapper.setVisibility(View.VISIBLE);
        findViewById(ResourceIds.IdRes.cancelDownload).setVisibility(View.VISIBLE);
        findViewById(ResourceIds.IdRes.download_Progress).setVisibility(View.VISIBLE);

        TextView downloadDiscription = (TextView) findViewById(ResourceIds.IdRes.downloadDiscription);
        downloadDiscription.setVisibility(View.VISIBLE);
        // Example: 3 files give Downloading (3) files followed by the size in brackets as
        // SizeUtils formats it.
        downloadDiscription.setText("Downloading (" + downloadTotal + ") files" + " (" + SizeUtils.formatSize(totalSize) + ")");
    }

    /**
     * Restores the tab index saved by onSaveInstanceState, defaulting to 0 for All, and shows the
     * general error banner when there is no network. It touches errorGeneral, so initViews must
     * have run.
     */
    private void restoreFilterState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filterType = savedInstanceState.getInt("FilterType");
        }
        if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
            errorGeneral.setVisibility(View.VISIBLE);
        } else {
            errorGeneral.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the previous tab back to normal weight and the edit_text colour, then bolds the new
     * one and remembers it; the new tab's colour is set by the caller, setFilterTab.
     */
    private void setSelectedTab(TextView tab) {

        if (selectedTab != null) {

            selectedTab.setTypeface(null, Typeface.NORMAL);
            selectedTab.setTextColor(getResources().getColor(ResourceIds.ColorRes.edit_text));
        }

        tab.setTypeface(null, Typeface.BOLD);
        selectedTab = tab;
    }

    /**
     * Running byte total of the selection, kept by onItemSelected and set back to 0 after
     * downloads and whenever the selection empties.
     */
    private int selectedSize;

    /**
     * Opens VideoPlayView at this row, handing over the adapter's entity list through the static
     * GalleryViewExt.entityList and only the position through the intent. A null item does
     * nothing.
     */
    private void openVideoAt(ThumbnailList thumbnail, int mPosition) {
        if (thumbnail != null) {

            GalleryViewExt.entityList = (ArrayList) listAdapter.getEntities();
            Intent videoPlay = new Intent(DocumentGalleryView.this, VideoPlayView.class);
            videoPlay.putExtra("position", mPosition);
            startActivity(videoPlay);
        }
    }

    /**
     * Posts a full tag string for one item. Cloud device ids send the item's filePath with the
     * flag false; other devices send the tid with the flag true. The request is one object in a
     * JSON array wrapped by buildServicesRequest and keyed by the tid and device id pair. Any
     * exception is logged and nothing is sent.
     */
    private void postFileAttributes(ThumbnailList item, String tags, boolean silent) {

        if (item == null) {
            return;
        }
        String mPath = item.tid;
        boolean result = false;
        try {

            if (XD1SourceUtils.isCloudDeviceId(item.deviceid, getApplicationContext())) {
                mPath = item.filePath;
                result = false;
            } else {
                result = true;
            }

            JSONObject jsonObject;

            JSONArray array = new JSONArray();
            jsonObject = RequestJsonBuilder.buildTagRequest(getApplicationContext(), item.deviceid, mPath, tags, result);
            array.put(jsonObject);
            String payload = RequestJsonBuilder.buildServicesRequest(getApplicationContext(), array);

            List<PairKey> itemKeys = new ArrayList<PairKey>();
            PairKey pair = new PairKey();
            pair.first = item.tid;
            pair.second = item.deviceid;
            itemKeys.add(pair);

            new ActionRequestTask(DocumentGalleryView.this,
                    NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL.getUrl(), payload,
                    DocumentGalleryView.this, itemKeys, tags, true, silent).execute();
        } catch (Exception e) {
            ExceptionLogger.logException(TAG5, e);
        }
    }

    /**
     * Works out the new tag string and posts it silently. For a favourite, favorite followed by a
     * comma is removed, so work,favorite,home becomes work,home. Otherwise favorite is appended to
     * any current tags, so work, becomes work,favorite, and an empty or null string gives favorite
     * alone. favoriteState and swipeView are then set for onSilentResult to redraw the icon.
     */
    private void toggleFavorite(ThumbnailList thumbnail, boolean isFavorite, SwipeMenuView menuView) {

        if (thumbnail == null) {
            return;
        }
        String currentTags = UserTagUtils.getDeviceIdsForTag(getApplicationContext(), thumbnail.tid,
                thumbnail.deviceid);

        boolean tagId = true;
        String tags = "favorite";
        if (isFavorite) {
            tagId = false;
            String replace = "favorite" + ",";
            tags = currentTags.replace(replace, "");
        } else {
            if (currentTags != null && !currentTags.equals("")) {
                tags = currentTags + "favorite";
            }
        }
        postFileAttributes(thumbnail, tags, true);
        favoriteState = tagId;
        swipeView = menuView;
    }

    /**
     * Adds favorite to the item's tags without ever removing it. Current tags plus favorite, or
     * favorite alone, are posted with the same cloud or device path choice as postFileAttributes,
     * but with favorite as the label and false as the following flag.
     */
    private void postFavoriteAttributes(String mFileId, String deviceId, String path, boolean silent) {

        JSONArray array = new JSONArray();
        JSONObject jsonObject;
        boolean result = true;
        String mPath;
        String tags = "favorite";
        String currentTags = UserTagUtils.getDeviceIdsForTag(getApplicationContext(), mFileId, deviceId);
        if (currentTags != null && !currentTags.equals("")) {
            tags = currentTags + "favorite";
        }
        if (XD1SourceUtils.isCloudDeviceId(deviceId, this)) {
            mPath = path;
            result = false;
        } else {
            mPath = mFileId;
        }

        jsonObject = RequestJsonBuilder.buildTagRequest(getApplicationContext(), deviceId, mPath, tags, result);
        array.put(jsonObject);

        String payload = RequestJsonBuilder.buildServicesRequest(getApplicationContext(), array);

        List<PairKey> itemKeys = new ArrayList<PairKey>();
        PairKey pair = new PairKey();
        pair.first = mFileId;
        pair.second = deviceId;
        itemKeys.add(pair);

        new ActionRequestTask(DocumentGalleryView.this, NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL.getUrl(),
                payload, DocumentGalleryView.this, itemKeys, "favorite", false, silent).execute();
    }

    /**
     * Tags a whole list in one request: UserTagUtils builds both the payload and the key pairs
     * from the list.
     */
    private void postTagsForList(String userTag, List<ThumbnailList> selectedList, boolean silent) {

        String payload = UserTagUtils.buildTagJson(getApplicationContext(), userTag, selectedList, "");
        List<PairKey> keys = UserTagUtils.toItemKeys(selectedList);
        new ActionRequestTask(DocumentGalleryView.this, NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL.getUrl(),
                payload, DocumentGalleryView.this, keys, userTag, false, silent).execute();
    }

    /**
     * Marks each non-null item as a favourite, with one request per item. The toolbar is hidden
     * even for a null list. startDownloadSelected passes keepSelectMode true because it still
     * reads the selection after this call; the toolbar favourite action passes false and leaves
     * select mode.
     */
    private void tagItems(List<ThumbnailList> items, boolean keepSelectMode, boolean silent) {
        bottomToolBar.setVisibility(View.GONE);
        if (items == null) {
            return;
        }

        for (ThumbnailList item : items) {
            if (item != null) {
                postFavoriteAttributes(item.tid, item.deviceid, item.filePath, silent);
            }
        }

        if (!keepSelectMode) {
            setSelectMode(false);
        }
    }

    /**
     * Shows or hides the soft keyboard for the given view. Showing also requests focus; hiding
     * uses the view's window token, so the view must be attached.
     */
    private void toggleKeyboard(boolean visible, View inputView) {

        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (visible) {
            keyboard.showSoftInput(inputView, 0);
            // force the soft keyboard to show
            keyboard.toggleSoftInput(2, 0);
            inputView.requestFocus();
        } else {
            keyboard.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    /**
     * Shares the file at this row, hiding the result sections first. Files on this device are
     * shared from their own path. A non-empty cached copy is first copied into the document folder
     * unless a file of that name is already there, then shared from there. Anything else is
     * downloaded, and the position is stored so the completion broadcast can share it.
     */
    private void openFileAt(int position, SwipeMenuView menuView) {
        if (successSection != null) {
            successSection.setVisibility(View.GONE);
        }
        if (errorSection != null) {
            errorSection.setVisibility(View.GONE);
        }
        if (menuView != null) {
            swipeView = menuView;
        }

        ThumbnailList selection = (ThumbnailList) listAdapter.getItem(position);
        if (selection != null) {

            // The cache key is device id, underscore, tid: device D1 with tid 42 gives D1_42, the
            // same key downloadItem uses.
            String key = selection.getDeviceid() + "_" + selection.tid;
            File cachedFile = CacheManager.getInstance(getApplicationContext()).getFile(key);
            String remoteSelection = selection.filePath + selection.fileName;
            String mime = selection.mime;
            if (mime == null) {
                mime = MimeTypes.getMimeTypeFromUrl(remoteSelection);
            }
            String deiviceID = SyncStateManager.getInstance(getApplicationContext()).getCachedDeviceId();
            if (selection.getDeviceid().equals(deiviceID)) {
                shareFile(remoteSelection);
            } else if (cachedFile.exists() && cachedFile.length() > 0) {
                String fileName = selection.fileName;
                // A name with no dot, or one that starts with a dot, gets an extension from the
                // stored mime. If getDocumentExtension returns pdf, report becomes report.pdf, and
                // the mime is then recomputed from that name.
                if (fileName.indexOf(".") <= 0) {
                    String extension = MimeTypes.getDocumentExtension(selection.mime);
                    if (extension != null) {
                        fileName = fileName + "." + extension;
                    }
                    mime = MimeTypes.getMimeTypeFromUrl(fileName);
                }

                File saveFile = new File(new CameraFolderPaths().getDocumentPath() + File.separator + fileName);
                if(!saveFile.exists())
                    downloadToDevice(cachedFile.getAbsolutePath(), true, fileName);
                shareFile(saveFile.getAbsolutePath());
            } else {
                downloadItem(position, null);
                shareFilePosition = position;
            }
        }
    }

    /**
     * Long-press path: enters select mode, shows the toolbar and hides the device banner, then
     * moves the row found through the position map in or out of the adapter's selection and
     * reports the new count.
     */
    private void toggleSelection(ThumbnailList thumbnail, int position) {

        setSelectMode(true);
        setToolBarVisible(true);
        hideDeviceBanner();

        final boolean selected;
        if (!listAdapter.getSelectedItems().contains(listAdapter.getPositionMap().get(position))) {
            listAdapter.getSelectedItems().add(listAdapter.getPositionMap().get(position));
            selected = true;
        } else {
            listAdapter.getSelectedItems().remove(listAdapter.getPositionMap().get(position));
            selected = false;
        }
        onItemSelected(listAdapter.selectedItems.size(), thumbnail, selected);
    }

    /**
     * Parses tid as an int, or uses -1 when it is null or empty; a non-numeric tid throws
     * NumberFormatException. Returns true when any pending service entry for that tid and device
     * id is favorite. checkFavorite runs the same lookup.
     */
    private boolean isFavorite(ThumbnailList item) {
        if (item != null) {
            List<ServiceMeta> servicesList;
            int tid = -1;
            String mdid = item.tid;
            if (mdid != null && !mdid.isEmpty()) {
                tid = Integer.parseInt(mdid);
            }
            servicesList = SyncStateManager.getInstance(getApplicationContext()).getPendingUploads(tid, item.deviceid);
            if (servicesList != null) {
                for (ServiceMeta meta : servicesList) {
                    if (meta.getServiceId() != null
                            && meta.getServiceId().equals("favorite")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Downloads one item from its swipe menu. It resets the shared DownloadTask counters to a
     * total of 1 and its list of downloaded paths, and tags the item as a favourite first. A file
     * that is on this device or already cached completes at once. Otherwise, the file is fetched
     * through the item's Dropbox or Google Drive token, or peer to peer when there is no token.
     */
    private void downloadItem(int position, SwipeMenuView menuView) {
        // The cloud-enabled flag is what onDownloadFinished checks before filling the success and
        // error sections; while it is set, row taps toggle selection instead of opening the file.
        SyncStateManager.getInstance(getApplicationContext()).setDocumentsReady(true);
        SyncStateManager.getInstance(getApplicationContext()).setCloudEnabled(true);
        if (successSection != null) {
            successSection.setVisibility(View.GONE);
        }
        if (errorSection != null) {
            errorSection.setVisibility(View.GONE);
        }
        // The earlier notification is cancelled and the shared counters restarted, because
        // DownloadTask's static fields may still hold a previous download's numbers.
        DownloadNotifier.getInstance(getApplicationContext()).cancel();
        downloadTotal = 1;
        DownloadTask.downloadCount = 0;
        DownloadTask.failedCount = 0;
        DownloadTask.downloadedPaths = new ArrayList<String>();
        if (menuView != null) {
            swipeView = menuView;
        }
        ThumbnailList thumbnail = listAdapter.getPositionMap().get(position);
        if (thumbnail != null) {

            // favorite
            postFavoriteAttributes(thumbnail.tid, thumbnail.deviceid, thumbnail.filePath, true);

            // download
            String key = thumbnail.getDeviceid() + "_" + thumbnail.tid;
            File cachedFile = CacheManager.getInstance(getApplicationContext()).getFile(key);
            String deviceId = SyncStateManager.getInstance(getApplicationContext()).getCachedDeviceId();
            // Progress is shown for this item's size before the branch, so the panel appears for
            // local, cached and remote files alike.
            showDownloadProgress(thumbnail.size);
            // Local files are copied straight to the document folder, and cached ones from the
            // cache. A progress broadcast is sent by hand so the receiver completes the download
            // at 1 of 1.
            if (thumbnail.getDeviceid().equals(deviceId) || (cachedFile.exists() && cachedFile.length() > 0)) {
                // start progress
                DownloadTask.downloadCount++;

                Intent intent;
                // doc_progress_status is the action downloadProgressReceiver is registered for;
                // while a sync runs the intent goes out under progress_status instead.
                if (SyncStateManager.getInstance(getApplicationContext()).isSyncRunning()) {

                    intent = new Intent("progress_status");
                } else {

                    intent = new Intent("doc_progress_status");
                }
                intent.putExtra("progress", DownloadTask.downloadCount);
                intent.putExtra("failed_count", DownloadTask.failedCount);
                intent.putExtra("tid", thumbnail.tid);
                intent.putExtra("dserviceid", thumbnail.getDeviceid());
                intent.putExtra("filePath", thumbnail.mDownloadPath);
                // The copy source is the item's own path when it lives on this device, otherwise
                // the cached file; either way it goes to the document folder.
                downloadToDevice(thumbnail.getDeviceid().equals(deviceId) ? thumbnail.filePath + thumbnail.fileName
                        : cachedFile.getAbsolutePath(), true, thumbnail.fileName);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                // A second cache location, the remote dir plus local/ plus the same device_tid
                // key, is checked; a remote fetch starts only when that file is missing or empty,
                // and only with network.
                String cacheFolderPath = CacheManager.getInstance(getApplicationContext()).getRemoteDir()
                        + File.separator + "local/";
                String key1 = thumbnail.deviceid + "_" + thumbnail.tid;
                File localFile = new File(cacheFolderPath + key1);
                if (!localFile.exists() || localFile.length() <= 0) {
                    downloadTotal = 1;
                    if (NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
                        DownloadTask.downloadCount = 0;
                        // The stored token for the device id picks the fetcher: Dropbox and
                        // GoogleDrive tokens use their own runnables, and no token or any other
                        // name falls back to a P2PConnection. All three run on the thread pool.
                        SourceToken token = DropboxSessions.loadToken(thumbnail.deviceid, getApplicationContext());
                        if(token != null && "Dropbox".equals(token.getSourceName()))
                            ThreadPools.execute(new DropBoxFileDownloadRunnable(getApplicationContext(), thumbnail));
                        else if(token != null && "GoogleDrive".equals(token.getSourceName()))
                            ThreadPools.execute(new GoogleDriveFileDownloadRunnable(getApplicationContext(), thumbnail));
                        else
                            ThreadPools.execute(new P2PConnection(getApplicationContext(), thumbnail.tid, thumbnail.getDeviceid(),
                                    thumbnail.isvideo, thumbnail.isDoc, thumbnail.fileName, thumbnail.size, false));
                    }
                }
            }
        }
    }

    /**
     * Last swipe menu view acted on, kept so onSilentResult and retryShareAfterDownload can reach
     * it later.
     */
    private SwipeMenuView swipeView;
    /**
     * Favourite state expected after the last toggle; onSilentResult draws the icon from it when
     * the request succeeds. prefillTagInput also sets it true for a favourite.
     */
    private boolean favoriteState;
    /**
     * Sends the file through a chooser as ACTION_SEND with a file URI, the text/plain type and a
     * subject filled with the owner name. Request code 111 lets onActivityResult count completed
     * shares.
     */
    private void shareFile(String remoteSelection) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String ownerName = StringUtils.formatTemplate(getResources().getString(ResourceIds.StringRes.share_content_subject),
                new String[]{SyncStateManager.getInstance(DocumentGalleryView.this).getOwnerName()});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ownerName);
        sendIntent.setType("text/plain");
        File shareFile = new File(remoteSelection);
        Uri uri = Uri.fromFile(shareFile);
        LogRouter.debug(TAG5, "selected image URI==" + uri);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivityForResult(
                Intent.createChooser(sendIntent, getResources().getString(ResourceIds.StringRes.share_content_via)), 111);

    }

    /**
     * Same favourite lookup as isFavorite; swipeListener calls it from a pool thread.
     */
    private boolean checkFavorite(ThumbnailList item) {
        if (item != null) {
            List<ServiceMeta> servicesList;
            int tid = -1;
            String mdid = item.tid;
            if (mdid != null && !mdid.isEmpty()) {
                tid = Integer.parseInt(mdid);
            }
            servicesList = SyncStateManager.getInstance(getApplicationContext()).getPendingUploads(tid,
                    item.deviceid);
            if (servicesList != null) {
                for (ServiceMeta meta : servicesList) {
                    if (meta.getServiceId() != null
                            && meta.getServiceId().equals("favorite")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Switches the header between three states. Mode 1 closes search and restores the search, more
     * and select icons and the menu icon; mode 2 opens an empty search box with the keyboard and
     * clears searchQuery; mode 3 shows the query as a heading with a back arrow and sets
     * searchMode. Every call then closes the more menu and reapplies the filter, so mode 2 lists
     * everything again.
     */
    private void setSearchMode(int mode) {
        switch (mode) {

            case 1:
                searchHeading.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.GONE);
                searchWrapper.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                // The more icon is changed only on phones; tablets leave it as it is.
                if (!isTablet) {
                    moreIcon.setVisibility(View.VISIBLE);
                }
                selectionIcon.setVisibility(View.VISIBLE);
                mainMenuIcon.setImageResource(ResourceIds.DrawableRes.menugallery);
                searchMode = false;
                toggleKeyboard(false, searchBox);
                break;
            case 2:
                searchQuery = "";
                searchHeading.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.GONE);
                searchWrapper.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                if (!isTablet) {
                    moreIcon.setVisibility(View.GONE);
                }
                selectionIcon.setVisibility(View.GONE);
                searchMode = false;
                toggleKeyboard(true, searchBox);
                searchBox.setText("");

                break;
            case 3:
                searchHeading.setVisibility(View.VISIBLE);
                mainMenuIcon.setImageResource(ResourceIds.DrawableRes.backarrowheading);
                searchMode = true;
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchHeading.setText(searchQuery);
                searchWrapper.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
                if (!isTablet) {
                    moreIcon.setVisibility(View.VISIBLE);
                }
                selectionIcon.setVisibility(View.VISIBLE);

                toggleKeyboard(false, searchBox);
                break;

            default:
                break;
        }
        moreMenu.setVisibility(View.GONE);
        applyFilter();
    }

    /**
     * Item the swipe menu last tagged or favourited; submitTag passes it to saveTags when
     * finishing a single-item edit.
     */
    ThumbnailList currentItem;

    /**
     * Swipe menu favourite: counts the click, logs the analytics event, then toggles the item from
     * its pending service entries.
     */
    private void markFavorite(int position, SwipeMenuView menuView) {
        currentItem = listAdapter.getPositionMap().get(position);
        List<ThumbnailList> selectedList = new ArrayList<>();
        selectedList.add(currentItem);
        SyncStateManager.getInstance(getApplicationContext()).incrementFavoriteClicked();
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Doc - All",
                "Marked favorite", "Marked favorite", 1L);

        boolean isFavorite = isFavorite(currentItem);
        toggleFavorite(currentItem, isFavorite, menuView);
    }

    /**
     * Fills the tag box from the item's pending service entries. favorite is left out and sets
     * favoriteState instead; the others are joined with trailing commas, so entries work,
     * favorite, home give work,home, and favoriteState true. With no other entries the box keeps
     * its text. The cursor then moves to the end.
     */
    private void prefillTagInput(ThumbnailList item) {
        if (item != null) {

            String currentTags = "";
            List<ServiceMeta> servicesList;
            int tid = -1;
            String mdid = item.tid;
            if (mdid != null && !mdid.isEmpty()) {
                tid = Integer.parseInt(mdid);
            }
            servicesList = SyncStateManager.getInstance(getApplicationContext()).getPendingUploads(tid,
                    item.deviceid);
            if (servicesList != null) {
                for (ServiceMeta meta : servicesList) {
                    if (meta.getServiceId() != null
                            && meta.getServiceId().equals("favorite")) {
                        favoriteState = true;
                    } else {
                        currentTags += meta.getServiceId() + ",";
                    }
                }
            }
            if (currentTags != null && !currentTags.equals(",")) {
                tagInput.setText(currentTags);
            }
            tagInput.setSelection(tagInput.getText().length());
            tagInput.requestFocus();
        }

    }

    /**
     * Opens the tag panel for one row from the swipe menu; tagging is set so that submitTag later
     * sends the tags for currentItem alone.
     */
    private void editTags(int position) {
        LinkedHashMap<Integer, ThumbnailList> positions = listAdapter.getPositionMap();
        if (positions != null) {
            if (filterFavorites) {
                AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Doc - All",
                        " Tagging", " Tagging initiated from Favorite screen", 1L);
            }
            currentItem = positions.get(position);
            tagging = true;
            tagWrapper.setVisibility(View.VISIBLE);
            prefillTagInput(currentItem);
            tagInput.setEnabled(true);
            tickIcon.setVisibility(View.VISIBLE);
            tagInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(tagInput, 0);
        }
    }

    /**
     * Posts the box text as the item's full tag list. A favourite keeps its mark because favorite
     * is added after a comma, so work becomes work,favorite.
     */
    private void saveTags(final ThumbnailList item) {

        AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Doc - All", " Tagging", "", 1L);
        String tags = tagInput.getText().toString();
        boolean isFavorite = isFavorite(item);
        if (isFavorite) {
            if (tags == null) {
                tags = "";
            } else {
                tags = tags + ',';
            }
            tags = tags + "favorite";
        }

        if (tags != null) {
            postFileAttributes(item, tags, false);
        } else {
            Toast.makeText(getApplicationContext(), "Please add tag and click on Done", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * File count of the current download: the target that finished plus failed files must reach,
     * and the N in the of N texts.
     */
    private int downloadTotal;

    /**
     * Prepares the screen for a reload. Without network it shows a toast and returns false;
     * otherwise it empties the adapter, shows the loading bar with the fetching text, hides the
     * list and returns true. It is skipped while fetchInProgress is set unless forceSync is true.
     */
    private boolean fetchDocuments(boolean forceSync) {

        boolean syncStarted = false;

        // don't fetch if some in progress
        if (!fetchInProgress || forceSync) {

            if (!NetworkHelper.isNetworkAvailable(this, false)) {

                Toast.makeText(this, ResourceIds.StringRes.network_is_unavailable_for_sync, Toast.LENGTH_LONG).show();
                return false;
            }

            if (listAdapter != null) {
                listAdapter.clearAll();
            }
            showProgress("");
            loadingBar.setVisibility(View.VISIBLE);
            statusText.setText(ResourceIds.StringRes.fetching_data);
            statusText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);

            syncStarted = true;
        } else {

            LogRouter.debug(TAG5, "Fetch is already in progress.. Don't do it again, wait..");
        }
        return syncStarted;
    }

    /**
     * The plural label is used only above one: 0 and 1 take the singular, 2 takes the plural.
     */
    private void updateDocumentCount(int count) {

        if (count > 1) {

            documentCount.setText(count + " " + getResources().getString(ResourceIds.StringRes.documents));
        } else {

            documentCount.setText(count + " " + getResources().getString(ResourceIds.StringRes.document));
        }
    }

    /**
     * Tap path in select mode: moves the item object in or out of the adapter's selection, redraws
     * the list and reports the new count. Exceptions are logged.
     */
    private void toggleItemSelection(ThumbnailList item) {

        try {

            final boolean selection;
            if (listAdapter.selectedItems.contains(item)) {

                listAdapter.selectedItems.remove(item);
                selection = false;
            } else {

                listAdapter.selectedItems.add(item);
                selection = true;
            }

            listAdapter.notifyDataSetChanged();
            onItemSelected(listAdapter.selectedItems.size(), item, selection);
        } catch (Exception e) {

            ExceptionLogger.logException(TAG5, e);
        }
    }

    /**
     * Entering select mode sets the cloud-enabled flag and shows the select bar. Leaving clears
     * the flag, hides the bar and toolbar and clears the adapter's selection. The list is redrawn
     * either way.
     */
    private void setSelectMode(boolean enabled) {

        if (enabled) {

            SyncStateManager.getInstance(getApplicationContext()).setCloudEnabled(true);
            selectMode.setVisibility(View.VISIBLE);
            findViewById(ResourceIds.IdRes.selectMode).setVisibility(View.VISIBLE);
        } else {

            listView.a(true);
            SyncStateManager.getInstance(getApplicationContext()).setCloudEnabled(false);
            selectMode.setVisibility(View.GONE);
            bottomToolBar.setVisibility(View.GONE);
            listAdapter.clearSelection();
        }

        listAdapter.notifyDataSetChanged();
    }

    private void setToolBarVisible(boolean visible) {

        if (visible) {

            bottomToolBar.setVisibility(View.VISIBLE);
        } else {

            bottomToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Ends a download. With retry false, used by cancel, back, select_cancel and the alert, it
     * calls notifyListener on each task and keeps the list; with retry true, used when a download
     * completes with failures, it clears the list. Failures are downloadTotal minus downloadCount:
     * 5 files with 3 done give 2, shown as 3 of 5 files downloaded successfully! and 2 of 5 files
     * failed to download.
     */
    private void onDownloadFinished(boolean retry) {

        stopProgressUpdates();
        SyncStateManager.getInstance(getApplicationContext()).setGalleryReady(true);
        // Locked because the background thread in startDownloadSelected adds tasks to this list.
        synchronized (downloadTasks) {
            if (!retry) {

                for (DownloadTask task : downloadTasks) {

                    task.notifyListener();
                }
            }

            if (retry) {

                downloadTasks.clear();
            }
        }

        setMenuTouchEnabled(true);
        DownloadNotifier.getInstance(getApplicationContext()).cancel();
        int failedTotal = downloadTotal - DownloadTask.downloadCount;
        if (failedTotal > 0) {
            errorSection.setVisibility(View.VISIBLE);
        }


        if (SyncStateManager.getInstance(getApplicationContext()).isCloudEnabled() || (failedTotal > 0)) {
            // The flag is cleared here, so a second call fills the sections only when something
            // failed.
            SyncStateManager.getInstance(getApplicationContext()).setCloudEnabled(false);

            if (DownloadTask.downloadCount > 0) {

                successSection.setVisibility(View.VISIBLE);
            } else {

                successSection.setVisibility(View.GONE);
            }

            if (DownloadTask.downloadCount > 0) {

                TextView MSG1 = (TextView) findViewById(ResourceIds.IdRes.SuccessDiscription);

                MSG1.setText(DownloadTask.downloadCount + " of " + downloadTotal + " files " + "downloaded successfully!");
            }

            if (failedTotal > 0) {

                hideDeviceBanner();
                TextView MSG = (TextView) findViewById(ResourceIds.IdRes.ErrorDiscription);

                MSG.setText(failedTotal + " of " + downloadTotal + " files failed to download");
            }

            hideDownloadViews();
            DownloadNotifier.getInstance(getApplicationContext()).setFileCount(0);

            // On cancel, the first unfinished item is taken from the flattened batches at index
            // downloadCount and added to the error list. Its fields carry the name, size, device
            // id, tid, the cancel text and the count as a string. An index past the end is caught
            // and only logged.
            if (!retry) {

                List<ThumbnailList> finalList = new ArrayList<ThumbnailList>();
                try {
                    if (tmpBatches != null) {

                        for (int i = 0; i < tmpBatches.size(); i++) {
                            List<ThumbnailList> item = tmpBatches.get(i);
                            for (int j = 0; j < item.size(); j++) {

                                finalList.add(item.get(j));
                            }
                        }
                    }

                    ThumbnailList item = finalList.get(DownloadTask.downloadCount);
                    CloudFileInfo fileInfo = new CloudFileInfo();
                    fileInfo.setLocalPath(item.fileName);
                    fileInfo.setTitle(item.size + "");
                    fileInfo.setRemoteId(item.deviceid);
                    fileInfo.setChecksum(item.tid);
                    fileInfo.setRemotePath(getApplicationContext().getResources().getString
                            (ResourceIds.StringRes.download_cancel));
                    // The mime field carries failedTotal minus DownloadTask.failedCount as text: 2
                    // failures counted here with 1 reported by tasks gives 1.
                    fileInfo.setMimeType(failedTotal - DownloadTask.failedCount + "");
                    DownloadTask.downloadEntries.add(fileInfo);
                } catch (Exception e) {

                    ExceptionLogger.logException(TAG5, e);
                }
            }
        } else {
            errorSection.setVisibility(View.GONE);
            successSection.setVisibility(View.GONE);
        }

        // Both size totals go back to 0 for the next selection.
        totalSize = 0;
        selectedSize = 0;
    }

    /**
     * Asks the presenter to fetch the file list again; any exception is logged.
     */
    private void resetSortMenu() {

        try {

            presenter.fetchFiles();
        } catch (Exception e) {
            ExceptionLogger.logException(TAG5, e);
        }

    }

    /**
     * Finds and wires the views. It must run after initMenu has set the layout and after onCreate
     * has set isTablet and documents. It also creates the adapter and installs the row tap,
     * long-press, search, download panel and tag panel listeners.
     */
    private void initViews() {

        // banner for add account and device
        headerRow = (TableRow) findViewById(ResourceIds.IdRes.tableRow1);
        accountView = (AddAccountAndDevice) findViewById(ResourceIds.IdRes.add_device_account);
        // measure(0, 0) measures the header unconstrained before layout, so its height can become
        // the banner's top margin and the banner starts just below the header.
        headerRow.measure(0, 0);
        int headerRowHeight = headerRow.getMeasuredHeight();
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) accountView
                .getLayoutParams();
        marginParams.topMargin = headerRowHeight;
        accountView.setLayoutParams(marginParams);

        refreshAccountBanner();

        // Tablets show the size and created columns; phones hide them.
        if (getResources().getBoolean(ResourceIds.BoolRes.isTablet)) {

            findViewById(ResourceIds.IdRes.File_size).setVisibility(View.VISIBLE);
            findViewById(ResourceIds.IdRes.Date_created).setVisibility(View.VISIBLE);
        } else {

            findViewById(ResourceIds.IdRes.File_size).setVisibility(View.GONE);
            findViewById(ResourceIds.IdRes.Date_created).setVisibility(View.GONE);
        }

        findViewById(ResourceIds.IdRes.photos).setVisibility(View.GONE);
        findViewById(ResourceIds.IdRes.videos).setVisibility(View.GONE);
        findViewById(ResourceIds.IdRes.fileinfo).setVisibility(View.GONE);
        findViewById(ResourceIds.IdRes.chkState).setVisibility(View.GONE);
        filterText = (TextView) findViewById(ResourceIds.IdRes.filter);
        filterIcon = (ImageView) findViewById(ResourceIds.IdRes.filterIcon);
        documentCount = (TextView) findViewById(ResourceIds.IdRes.Total_document_count);

        searchCancel = (TextView) findViewById(ResourceIds.IdRes.searchCancel);
        searchWrapper = (RelativeLayout) findViewById(ResourceIds.IdRes.Search_wrapper);
        searchCloseIcon = (ImageView) findViewById(ResourceIds.IdRes.searchCloseIcon_view1);
        errorGeneral = (RelativeLayout) findViewById(ResourceIds.IdRes.errorgeneral);
        errorPopup = (TextView) findViewById(ResourceIds.IdRes.error_popup);
        errorPopup.setText(ResourceIds.StringRes.please_check_internetconnection);
        searchHeading = (TextView) findViewById(ResourceIds.IdRes.searchTextbox_view1);
        selectedSource = (TextView) findViewById(ResourceIds.IdRes.Selected_Source);

        listView = (SwipeMenuListView) findViewById(ResourceIds.IdRes.doc_list_view);

        moreMenu = (RelativeLayout) findViewById(ResourceIds.IdRes.menu_more);
        refreshWrapper = (RelativeLayout) findViewById(ResourceIds.IdRes.refresh_wrapper);
        refreshIcon = (ImageView) findViewById(ResourceIds.IdRes.refreshIcon);

        sortWrapper = (RelativeLayout) findViewById(ResourceIds.IdRes.sort_wrapper);
        selectCreated = (ImageView) findViewById(ResourceIds.IdRes.select_created);
        selectModify = (ImageView) findViewById(ResourceIds.IdRes.select_modify);
        selectAlphabetical = (ImageView) findViewById(ResourceIds.IdRes.select_alphabetical);
        selectFilesize = (ImageView) findViewById(ResourceIds.IdRes.select_filesize);
        selectCancel = (TextView) findViewById(ResourceIds.IdRes.select_cancel);
        cancelButton = (TextView) findViewById(ResourceIds.IdRes.cancel);
        dateCreated = (TextView) findViewById(ResourceIds.IdRes.date_created);
        dateModified = (TextView) findViewById(ResourceIds.IdRes.date_modified);
        filesize = (TextView) findViewById(ResourceIds.IdRes.filesize);
        alphabetical = (TextView) findViewById(ResourceIds.IdRes.alphabetical);
        errorSetting = (TextView) findViewById(ResourceIds.IdRes.ErrorSetting);

        successSection = (RelativeLayout) findViewById(ResourceIds.IdRes.successSection);
        successSetting = (TextView) findViewById(ResourceIds.IdRes.SuccessSetting);
        errorSection = (RelativeLayout) findViewById(ResourceIds.IdRes.errorSection);
        cancelDownload = (TextView) findViewById(ResourceIds.IdRes.cancelDownload);
        closeDownload = (TextView) findViewById(ResourceIds.IdRes.CloseDownload);
        closeError = (TextView) findViewById(ResourceIds.IdRes.CloseError);

        downloadWrapper = (RelativeLayout) findViewById(ResourceIds.IdRes.download_wrapper);
        normalList = (RelativeLayout) findViewById(ResourceIds.IdRes.normal_list);
        expandableList = (FilterCustomView) findViewById(ResourceIds.IdRes.expandable_list);
        filterWrapper = (RelativeLayout) findViewById(ResourceIds.IdRes.filter_wrapper);
        sortMenu = findViewById(ResourceIds.IdRes.sort_menu);
        loadingBar = (ProgressBar) findViewById(ResourceIds.IdRes.progressbar);
        statusText = (TextView) findViewById(ResourceIds.IdRes.txtprogressdata);
        headingText = (TextView) findViewById(ResourceIds.IdRes.gallery_heading);
        headingText.setText(getResources().getString(ResourceIds.StringRes.docs));
        searchIcon = (ImageView) findViewById(ResourceIds.IdRes.searchIcon);

        selectMode = findViewById(ResourceIds.IdRes.selectMode);
        selectHeading = (TextView) findViewById(ResourceIds.IdRes.select_heading);
        searchBox = (EditText) findViewById(ResourceIds.IdRes.searchTextbox);
        searchClose = (ImageView) findViewById(ResourceIds.IdRes.searchClose);
        mainMenuIcon = (ImageView) findViewById(ResourceIds.IdRes.MainMenu);

        allTab = (TextView) findViewById(ResourceIds.IdRes.all);
        favoritesTab = (TextView) findViewById(ResourceIds.IdRes.favorites);

        selectionArrow = (ImageView) findViewById(ResourceIds.IdRes.selection_arrow);
        selectionArrowFavorites = (ImageView) findViewById(ResourceIds.IdRes.selection_arrow_favorites);
        selectionIcon = (ImageView) findViewById(ResourceIds.IdRes.selection);
        filterBySourceWrapper = (RelativeLayout) findViewById(ResourceIds.IdRes.filterBySource_wrapper);
        moreIcon = (ImageView) findViewById(ResourceIds.IdRes.more);

        bottomToolBar = (BottomToolBar) findViewById(ResourceIds.IdRes.bottomToolBar);

        tagWrapper = findViewById(ResourceIds.IdRes.tag_feature);
        tagInput = (EditText) findViewById(ResourceIds.IdRes.edittext_usertag);

        editIcon = (Button) findViewById(ResourceIds.IdRes.edit_Ico);
        tickIcon = (Button) findViewById(ResourceIds.IdRes.Tick_Ico);
        tagInput.setSelection(tagInput.getText().length());

        addTagButton = (Button) findViewById(ResourceIds.IdRes.add_tagbtn);

        View sortView = findViewById(ResourceIds.IdRes.Sort_wrapper);
        if (sortView != null) {
            sortView.setOnClickListener(this);
        }

        // A detached placeholder, so the first setSelectedTab call has a previous tab to reset.
        selectedTab = new TextView(getApplicationContext());
        userId = (TextView) findViewById(ResourceIds.IdRes.userid);
        userId.setOnClickListener(this);
        // A view keeps one click listener, so this tap-counting listener replaces the activity
        // listener set on the line above.
        userId.setOnClickListener(new OnClickListener() {

            private int tapCount = 0;

            // five taps on the user id open the debug screen
            @Override
            public void onClick(View v) {
                tapCount = tapCount + 1;
                // The count survives between taps and resets after the debug screen opens; the
                // adapter's item count is passed along as a string.
                if (tapCount >= 5) {
                    tapCount = 0;
                    Intent videoPlay = new Intent(getApplicationContext(), DebugUtilityActivity.class);
                    videoPlay.putExtra("count", String.valueOf(listAdapter.getCount()));
                    startActivity(videoPlay);
                }
            }
        });

        moreOverlay = findViewById(ResourceIds.IdRes.moreOverlay);
        if (moreOverlay != null) {
            moreOverlay.setOnClickListener(this);
        }
        selectionIcon.setOnClickListener(this);
        // isTablet must already be set here; onCreate does that before calling initViews.
        if (!isTablet) {
            moreIcon.setOnClickListener(this);
        }
        mainMenuIcon.setOnClickListener(this);
        refreshWrapper.setOnClickListener(this);
        selectCancel.setOnClickListener(this);
        sortWrapper.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        dateCreated.setOnClickListener(this);
        dateModified.setOnClickListener(this);
        filesize.setOnClickListener(this);
        alphabetical.setOnClickListener(this);
        allTab.setOnClickListener(this);
        successSetting.setOnClickListener(this);
        favoritesTab.setOnClickListener(this);
        errorSetting.setOnClickListener(this);

        // The source filter and refresh icon only react on tablets.
        if (getResources().getBoolean(ResourceIds.BoolRes.isTablet)) {
            filterBySourceWrapper.setOnClickListener(this);
            refreshIcon.setOnClickListener(this);
        }

        filterWrapper.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        // The adapter starts on the empty documents list, with this activity as selection listener
        // and the swipe menu listener passed in.
        listAdapter = new DocumentListAdapter(documents, this, this, menuItemListener);
        listView.setAdapter(listAdapter);
        setToolBarVisible(false);
        // Shows the no data text until the first documents arrive.
        updateEmptyState();

        searchCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setSearchMode(1);
                refreshAccountBanner();
            }
        });

        // A tap is ignored during a batch download. In select mode, which the cloud-enabled flag
        // marks, it toggles the item; otherwise it opens VideoPlayView at that row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // if background download in progress
                if (downloading) {

                    return;
                }

                AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Doc - All",
                        "Clicked to open", "Clicked to open", 1L);
                ThumbnailList item = (ThumbnailList) listAdapter.getItem(position);
                if (item != null) {

                    if (SyncStateManager.getInstance(getApplicationContext()).isCloudEnabled()) {
                        toggleItemSelection(item);
                    } else {
                        openVideoAt(item, position);
                    }
                }
            }
        });

        // Touching the search heading reopens the search box; returning false lets the touch go on
        // to the view.
        searchHeading.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                setSearchMode(2);

                return false;
            }
        });

        // A long press starts or extends a selection and returns true, so no tap follows; during a
        // batch download it is consumed with no effect.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (downloading) {

                    return true;
                }

                ThumbnailList item = (ThumbnailList) listAdapter.getItem(position);
                listView.a(false);
                toggleSelection(item, position);
                return true;
            }
        });

        // Replaces the listener set earlier on this view; a tap on the overlay only closes the
        // more menu.
        moreOverlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                moreMenu.setVisibility(View.GONE);
            }
        });

        // Replaces the activity click listener set earlier on the search icon; opening search here
        // also hides the more menu and the device banner.
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Gallery - Doc",
                        "Search ", "Search clicked", 1L);
                setSearchMode(2);
                searchBox.setFocusable(true);

                moreMenu.setVisibility(View.GONE);
                hideDeviceBanner();
            }
        });

        // Enter or the Done action trims the query, resets the search box through mode 2 and opens
        // GalleryViewExt with the search flag and the query, so results appear in that activity.
        // Returning false keeps the default handling.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String query = searchBox.getText().toString().trim();
                    setSearchMode(2);

                    Intent videoPlay = new Intent(getApplicationContext(), GalleryViewExt.class);
                    videoPlay.putExtra(ActivityLauncher.EXTRA_TOUR_CLICKED, false);
                    videoPlay.putExtra(ActivityLauncher.EXTRA_SEARCH_CLICKED, true);
                    videoPlay.putExtra("SearchString", query);
                    startActivity(videoPlay);
                }
                return false;
            }
        });

        searchClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setSearchMode(1);
                refreshAccountBanner();
            }
        });

        // Cancel ends the download as a user stop, so tasks get notifyListener and a cancel entry
        // may be added to the error list.
        cancelDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadFinished(false);
            }
        });

        // Closing the success section hides the whole download panel and the notification only
        // when the error section is already gone; the account banner then returns.
        closeDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                successSection.setVisibility(View.GONE);
                if (errorSection.getVisibility() == View.GONE) {
                    downloadWrapper.setVisibility(View.GONE);
                    DownloadNotifier.getInstance(getApplicationContext()).cancel();
                    if (!errorSection.isShown()) {
                        refreshAccountBanner();
                    }
                }
            }
        });

        // Mirror of the success close button, for the error section.
        closeError.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorSection.setVisibility(View.GONE);
                if (successSection.getVisibility() == View.GONE) {
                    downloadWrapper.setVisibility(View.GONE);
                    DownloadNotifier.getInstance(getApplicationContext()).cancel();
                    if (!successSection.isShown()) {
                        refreshAccountBanner();
                    }
                }
            }
        });

        // Edit and tick swap places: edit enables the box and shows the keyboard, and tick submits
        // through submitTag.
        editIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                editIcon.setVisibility(View.GONE);
                tickIcon.setVisibility(View.VISIBLE);
                tagInput.setEnabled(true);
                tagInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(tagInput, 0);
            }
        });

        tickIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                tickIcon.setVisibility(View.GONE);
                editIcon.setVisibility(View.VISIBLE);
                submitTag();
            }
        });

        // Closes the tag panel without saving and brings the toolbar back only while something is
        // still selected.
        addTagButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                tagWrapper.setVisibility(View.GONE);
                editIcon.setVisibility(View.VISIBLE);
                tickIcon.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                bottomToolBar.setVisibility(View.VISIBLE);
                if (listAdapter != null) {
                    if (listAdapter.getSelectedItems() != null && listAdapter.getSelectedItems().size() == 0) {
                        bottomToolBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        bottomToolBar.setToolBarListener(toolBarListener, false);
    }

    /**
     * Toolbar favourite: counts the click and marks every selected item, then leaves select mode;
     * with nothing selected it only shows a toast.
     */
    private void tagSelectedFavorites() {
        SyncStateManager.getInstance(getApplicationContext()).incrementFavoriteClicked();
        selectedItems = listAdapter.getSelectedItems();
        if (selectedItems != null && selectedItems.size() > 0) {
            tagItems(selectedItems, false, true);
        } else {
            Toast.makeText(getApplicationContext(), ResourceIds.StringRes.String_Empty_Selection_For_Favorite_Tagging
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toolbar tag: opens an empty, enabled tag box with the keyboard for the selection. tagging is
     * not set here, so submitTag posts the tag for all selected items.
     */
    private void startTagging() {
        selectedItems = listAdapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            tagWrapper.setVisibility(View.VISIBLE);
            bottomToolBar.setVisibility(View.GONE);
            tickIcon.setVisibility(View.VISIBLE);
            tagInput.setText("");
            tagInput.setEnabled(true);
            tagInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(tagInput, 0);
        } else {

            Toast.makeText(getApplicationContext(), ResourceIds.StringRes.String_Empty_Selection_For_Tagging
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Add account and device banner, placed under the header by initViews.
     */
    AddAccountAndDevice accountView;

    /**
     * Hides the banner at once, without animation.
     */
    private void hideDeviceBanner() {
        accountView.mainLayout.setVisibility(View.GONE);
    }

    /**
     * Lets the banner work out its own visibility, animated.
     */
    private void refreshAccountBanner() {
        accountView.updateVisibilityAnimated();
    }

    /**
     * Shows the no data text when the adapter is missing or empty, and the list otherwise.
     */
    private void updateEmptyState() {
        if (listAdapter == null || listAdapter.isEmpty()) {
            listView.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(ResourceIds.StringRes.no_data);
        } else {
            listView.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds five swipe buttons with the same background. Their order, tag, favourite, download,
     * share, delete, is the index order menuItemListener expects, so the two must change together.
     * onCreate calls this only on phones.
     */
    private void setupSwipeMenu() {
        // swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "tag" item
                SwipeMenuItem tagItem = new SwipeMenuItem(getApplicationContext());
                tagItem.a(new ColorDrawable(Color.rgb(249, 63, 37)));
                tagItem.b(listView.a(70));
                tagItem.a(ResourceIds.DrawableRes.documentview_swipe_icon_tag);
                menu.a(tagItem);

                // create "favorite" item
                SwipeMenuItem favoriteItem = new SwipeMenuItem(getApplicationContext());
                favoriteItem.a(new ColorDrawable(Color.rgb(249, 63, 37)));
                favoriteItem.b(listView.a(70));
                favoriteItem.a(ResourceIds.DrawableRes.documentview_swipe_icon_favorite);
                menu.a(favoriteItem);

                SwipeMenuItem iconsItem = new SwipeMenuItem(getApplicationContext());
                iconsItem.a(new ColorDrawable(Color.rgb(249, 63, 37)));
                iconsItem.b(listView.a(70));
                iconsItem.a(ResourceIds.DrawableRes.documentview_swipe_icons);
                menu.a(iconsItem);

                SwipeMenuItem shareIconItem = new SwipeMenuItem(getApplicationContext());
                shareIconItem.a(new ColorDrawable(Color.rgb(249, 63, 37)));
                shareIconItem.b(listView.a(70));
                shareIconItem.a(ResourceIds.DrawableRes.documentview_swipe_icons_share);
                menu.a(shareIconItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.a(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.b(listView.a(70));
                deleteItem.a(ResourceIds.DrawableRes.documentview_swipe_icon_delete);
                menu.a(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        // set MenuItemClickListener
        listView.setOnMenuItemClickListener(menuItemListener);

        // other setting
        listView.setOnSwipeListener(swipeListener);
    }

    /**
     * Registers four local receivers by action. They stay registered until onDestroy, so progress
     * broadcasts are still handled while the activity is in the background.
     */
    private void registerReceivers() {

        LocalBroadcastManager.getInstance(DocumentGalleryView.this).registerReceiver(downloadProgressReceiver,
                new IntentFilter("doc_progress_status"));
        LocalBroadcastManager.getInstance(DocumentGalleryView.this).registerReceiver(reloadReceiver,
                new IntentFilter("reload_local_data"));
        LocalBroadcastManager.getInstance(DocumentGalleryView.this).registerReceiver(multipleDownloadReceiver,
                new IntentFilter("com.xd1.progress.multiple.download.receiver"));
        LocalBroadcastManager.getInstance(DocumentGalleryView.this).registerReceiver(connectivityReceiver,
                new IntentFilter("c0nnect!v!tyst@t"));
    }

    /**
     * Removes the same four receivers; called from onDestroy.
     */
    private void unregisterReceivers() {

        LocalBroadcastManager.getInstance(DocumentGalleryView.this).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(DocumentGalleryView.this).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(DocumentGalleryView.this).unregisterReceiver(multipleDownloadReceiver);
        LocalBroadcastManager.getInstance(DocumentGalleryView.this).unregisterReceiver(connectivityReceiver);
    }

    /**
     * Calls setExpanded with false only when the account panel's collapse layout is showing;
     * otherwise nothing happens.
     */
    private void toggleAccountPanel() {
        if (accountView.collapseLayout.isShown()) {
            accountView.setExpanded(!accountView.collapseLayout.isShown(), true);
        }
    }

    /**
     * Only when the font loads: bolds the All tab, makes it the selected tab and sets the font on
     * the heading and the error popup.
     */
    private void applyTypeface() {

        Typeface tpf = FontLoader.loadFont(this, ResourceIds.StyleRes.intelclear_rg);
        if (tpf != null) {

            allTab.setTypeface(null, Typeface.BOLD);
            selectedTab = allTab;
            headingText.setTypeface(tpf);
            errorPopup.setTypeface(tpf);
        }
    }

    /**
     * Ticks the stored sort type: 2 created, 3 modified, 4 size, 5 alphabetical. Any other value
     * leaves the ticks as they are. The sort menu is shown in every case.
     */
    private void updateSortIcons() {
        switch (SyncStateManager.getInstance(getApplicationContext()).getDocumentSortingType()) {
            case 2:
                selectCreated.setVisibility(View.VISIBLE);
                selectModify.setVisibility(View.INVISIBLE);
                selectFilesize.setVisibility(View.INVISIBLE);
                selectAlphabetical.setVisibility(View.INVISIBLE);
                break;
            case 3:
                selectCreated.setVisibility(View.INVISIBLE);
                selectModify.setVisibility(View.VISIBLE);
                selectFilesize.setVisibility(View.INVISIBLE);
                selectAlphabetical.setVisibility(View.INVISIBLE);
                break;
            case 4:
                selectCreated.setVisibility(View.INVISIBLE);
                selectModify.setVisibility(View.INVISIBLE);
                selectFilesize.setVisibility(View.VISIBLE);
                selectAlphabetical.setVisibility(View.INVISIBLE);
                break;
            case 5:
                selectCreated.setVisibility(View.INVISIBLE);
                selectModify.setVisibility(View.INVISIBLE);
                selectFilesize.setVisibility(View.INVISIBLE);
                selectAlphabetical.setVisibility(View.VISIBLE);
                break;
            default:
                break;

        }

        sortMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the bar, text, cancel button and progress views. If the tag panel is open it only
     * closes; otherwise select mode ends and the selection is cleared.
     */
    private void hideDownloadViews() {
        findViewById(ResourceIds.IdRes.downloadbar).setVisibility(View.GONE);
        findViewById(ResourceIds.IdRes.downloadDiscription).setVisibility(View.GONE);
        cancelDownload.setVisibility(View.GONE);
        findViewById(ResourceIds.IdRes.download_Progress).setVisibility(View.GONE);
        if (tagWrapper.getVisibility() == View.VISIBLE) {
            tagWrapper.setVisibility(View.GONE);
        } else {


            setSelectMode(false);
        }
    }

    /**
     * Starts a download of the current selection. Network and mobile data checks come first and
     * may show an alert instead. Files on this device are copied at once, files already in the
     * local cache count as done, and the rest are grouped into one batch per remote device and run
     * as DownloadTasks. Completion then arrives through downloadProgressReceiver.
     */
    private void startDownloadSelected() {

        downloading = false;

        // Menu touch stays off until the download ends or an alert is cancelled.
        setMenuTouchEnabled(false);
        if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
            showAlertDialog(ResourceIds.StringRes.no_network_while_donwloading, false);
        } else {
            // On a non-Wi-Fi network with the mobile data setting on, the user is asked first; the
            // Download button sets dataDownloadAllowed and calls this method again, which then
            // passes this check.
            if (!dataDownloadAllowed && !NetworkHelper.isWifiConnected(getApplicationContext())
                    && SyncStateManager.getInstance(getApplicationContext()).isDownloadOnMobileDataEnabled()) {
                showAlertDialog(ResourceIds.StringRes.download_using_data, true);
            } else {
                // The permission covers only this one download.
                dataDownloadAllowed = false;
                hideDeviceBanner();
                if (successSection != null) {
                    successSection.setVisibility(View.GONE);
                }
                if (errorSection != null) {
                    errorSection.setVisibility(View.GONE);
                }
                // All shared DownloadTask state is reset, so counts and entries from an earlier
                // download do not carry into this one.
                SyncStateManager.getInstance(getApplicationContext()).setGalleryReady(false);

                DownloadNotifier.getInstance(getApplicationContext()).cancel();
                DownloadTask.downloadEntries = new ArrayList<CloudFileInfo>();
                DownloadTask.downloadedPaths = new ArrayList<String>();
                DownloadTask.resetDownloadProgress();
                downloadTotal = 0;
                totalSize = 0;
                DownloadTask.downloadCount = 0;
                DownloadTask.failedCount = 0;
                DownloadTask.lastErrorEntry = null;

                selectedItems = listAdapter.getSelectedItems();
                downloadTotal = selectedItems.size();
                DownloadTask.lastErrorEntry = null;
                DownloadTask.downloadedPaths = new ArrayList<>();
                DownloadTask.downloadEntries = new ArrayList<>();
                if (selectedItems.size() > 0) {

                    if (selectedItems.size() > 1) {
                        AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Doc - All",
                                "Download selected files", "Selected files " + "Download started" + String.valueOf(downloadTotal), 1L);
                    }

                    // Downloaded items become favourites; the selection is kept because the loop
                    // below still reads it.
                    tagItems(selectedItems, true, true);

                    List<String> compatibles = new ArrayList<String>();


                    // Items on this device are counted as done and copied, with their path
                    // recorded under the gallery folder since document is false, and their size
                    // added. Items from other devices only record their device id once, in order
                    // of first appearance.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (!selectedItems.get(i).deviceid.equals(SyncStateManager.getInstance(getApplicationContext()).getCachedDeviceId())
                                && !compatibles.contains(selectedItems.get(i).deviceid)) {
                            compatibles.add(selectedItems.get(i).deviceid);
                        } else if (selectedItems.get(i).deviceid.equals(SyncStateManager.getInstance(getApplicationContext()).getCachedDeviceId())) {
                            totalSize += selectedItems.get(i).size;
                            DownloadTask.downloadCount++;
                            downloadToDevice(selectedItems.get(i).filePath + selectedItems.get(i).fileName, false, selectedItems.get(i).fileName);
                        }
                    }
                    String cacheFolderPath = CacheManager.getInstance(getApplicationContext()).getRemoteDir()
                            + File.separator + "local/";

                    // One batch per remote device id, holding only items whose device_tid file in
                    // the local cache is missing or empty.
                    tmpBatches = new ArrayList<List<ThumbnailList>>();


                    String mdid;
                    for (int j = 0; j < compatibles.size(); j++) {

                        List<ThumbnailList> batch = new ArrayList<>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            if (selectedItems.get(i).getDeviceid().equals(compatibles.get(j))) {

                                mdid = selectedItems.get(i).getDeviceid() + "_" + selectedItems.get(i).tid;

                                File localFile = new File(cacheFolderPath + mdid);
                                if (localFile.exists() && localFile.length() > 0) {
                                    DownloadTask.downloadCount++;

                                } else {
                                    batch.add(selectedItems.get(i));
                                }
                                // Cached files still add their size, so totalSize covers the whole
                                // selection. Example: one 2 MB file here and two 1 MB files on
                                // device X, one of them cached, give downloadCount 2, totalSize 4
                                // MB and one batch of one file.
                                totalSize += selectedItems.get(i).size;
                            }
                        }

                        // A device whose items were all cached adds no batch.
                        if (batch.size() > 0) {
                            tmpBatches.add(batch);
                        }
                    }

                    // This total is the denominator in updateDownloadProgress.
                    DownloadTask.totalSize = totalSize;

                    showDownloadProgress(totalSize);

                    synchronized (downloadTasks) {
                        downloadTasks.clear();
                    }
                    // With work to do, polling starts and a plain background thread prepares and
                    // starts the tasks. For items whose source token names GoogleDrive, it first
                    // gets a download link from the REST client and copies the access token onto
                    // the item. Each batch then becomes one DownloadTask on the pool, added to
                    // downloadTasks under its lock.
                    if (tmpBatches.size() > 0) {

                        downloading = true;
                        startProgressUpdates();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SourceFactory sf = SourceFactory.getFactory(getApplicationContext());
                                for (int j = 0; j < tmpBatches.size(); j++) {

                                    List<ThumbnailList> batch = tmpBatches.get(j);
                                    for (ThumbnailList option : batch) {
                                        long sourceId = option.mSourceId;
                                        SyncSource source = (SyncSource) sf.getSource(sourceId);
                                        if (source != null && source.getSourceToken() != null &&
                                                "GoogleDrive".equalsIgnoreCase(source.getSourceToken()
                                                .getSourceName())) {
                                            GoogleDriveRESTClient grc = new GoogleDriveRESTClient(source);
                                            option.mDownloadPath = grc.getDownloadLink(option.remoteId);
                                            option.cloudToken = source.getSourceToken().getAccessToken();
                                        }
                                    }
                                    DownloadTask task = new DownloadTask(getApplicationContext(), batch);
                                    ThreadPools.execute(task);
                                    synchronized (downloadTasks) {
                                        downloadTasks.add(task);
                                    }
                                }
                            }
                        }).start();
                    } else {
                        // Nothing to fetch, because everything was local or cached: the panel is
                        // hidden at once and the success section shown unless a share is pending.
                        hideDownloadViews();
                        if (shareButtonEnabled) {
                            successSection.setVisibility(View.GONE);
                        } else {
                            successSection.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Byte total of the current download, including files already present; reset in
     * onDownloadFinished.
     */
    private long totalSize;

    /**
     * Created with the activity on the main thread, so the poller posted to it runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * While downloading is true, asks each task to update its progress, schedules itself again in
     * 1000 ms and redraws the bar. Once stopProgressUpdates clears the flag, the next run does
     * nothing and the loop ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloading) {

                synchronized (downloadTasks) {
                    for (DownloadTask task : downloadTasks) {

                        task.updateProgress();
                    }
                }

                handler.postDelayed(this, 1000);
                updateDownloadProgress();
            }
        }
    };

    /**
     * Removes any pending run first, so only one polling loop exists, then starts it after one
     * second.
     */
    private void startProgressUpdates() {

        stopProgressUpdates();
        downloading = true;
        handler.postDelayed(progressRunnable, 1000);
    }

    private void stopProgressUpdates() {

        handler.removeCallbacks(progressRunnable);
        downloading = false;
    }

    /**
     * Scales downloaded bytes to the bar's 0 to 500 range: 3 MB of 12 MB gives 0.25 times 500, so
     * 125. When DownloadTask.totalSize is 0 and nothing is downloaded, the float division gives
     * NaN, which the int cast turns into 0.
     */
    private void updateDownloadProgress() {
        if (downloadProgressBar != null) {

            long downloadedSize = DownloadTask.getDownloadedSize();
            float normalization = 500;
            float val = (downloadedSize / (float) DownloadTask.totalSize) * normalization;
            LogRouter.debug(TAG5, "inside multiple Progress=" + val + " :DownloadedSize=" + downloadedSize + " :TotalSize=" + DownloadTask.totalSize);
            downloadProgressBar.setProgress((int) val);
        }
    }

    /**
     * Reports 1 to MenuBaseActivity as this screen's selected position.
     */
    @Override
    public int getSelectedPosition() {
        return 1;
    }

    /**
     * Builds the filter request as a JSON object: key all and term tax give
     * {"type":"all","search":"tax"}. A JSON error is logged and the object built so far is
     * returned.
     */
    public String buildSearchRequest(String key, String term) {
        JSONObject meta = new JSONObject();

        try {
            // add type meta
            meta.put("type", key);
            meta.put("search", term);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG5, e);
        }

        return meta.toString();
    }

    /**
     * Asks for confirmation to delete the single item at this position. On confirm, a one-element
     * list goes to the presenter's deleteFiles.
     */
    protected void deleteItem(int position, SwipeMenuView menuView) {
        ThumbnailList item = listAdapter.getPositionMap().get(position);
        final List<ThumbnailList> selectedItems = new ArrayList<>();
        selectedItems.add(item);

        OnClickListener confirmListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                presenter.deleteFiles(selectedItems);
            }
        };
        DialogUtils.showDeleteConfirm(DocumentGalleryView.this, confirmListener, selectedItems);
    }


    /**
     * Keeps the select heading, toolbar and selectedSize in step with the selection. A count of
     * zero hides the toolbar and zeroes the size. Otherwise the item's size is added or removed:
     * selecting 2 MB and 3 MB files gives 5 MB, and deselecting the first leaves 3 MB.
     */
    @Override
    public void onItemSelected(int count, ThumbnailList item, boolean isSelected) {
        if (count == 0) {
            selectedSize = 0;
            setToolBarVisible(false);
            selectHeading.setText(getResources().getString(ResourceIds.StringRes.select_items));
        } else {
            setToolBarVisible(true);
            selectHeading.setText(count + " " + getResources().getString(ResourceIds.StringRes.items_Selected));
            if (item != null) {
                if (isSelected)
                    selectedSize += item.size;
                else
                    selectedSize -= item.size;
            }
        }
    }

    /**
     * Adapter favourite tap: toggles like the swipe menu but with no swipe view, so onSilentResult
     * later updates the icon with a null view.
     */
    @Override
    public void onFavoriteClicked(ThumbnailList item) {
        boolean isFavorite = isFavorite(item);
        toggleFavorite(item, isFavorite, null);
    }

    /**
     * Closes the side menu and navigates, unless the chosen entry is this documents screen.
     */
    @Override
    public void onMenuItemSelected(String menuId) {

        closeMenu();
        if (!menuId.equals(getResources().getString(ResourceIds.StringRes.DOCS))) {
            NavigationManager.getInstance(getApplicationContext()).navigate(menuId);
        }
    }

    /**
     * Copies the file on the thread pool into the document folder, or the gallery folder when
     * document is false. It then records the destination path in DownloadTask.downloadedPaths. The
     * method returns before the copy ends.
     */
    public void downloadToDevice(final String source, final boolean document, final String filename) {

        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                FileCopier copier = new FileCopier();

                // The path is recorded only after copyToStorage returns. The list is shared with
                // DownloadTask and several copies can finish at once, so additions lock on
                // DownloadTask.class.
                copier.copyToStorage(source, document, filename);
                String destinationdir;
                if (document)
                    destinationdir = new CameraFolderPaths().getDocumentPath();
                else
                    destinationdir = new CameraFolderPaths().getGalleryPath();
                synchronized (DownloadTask.class) {
                    DownloadTask.downloadedPaths.add(destinationdir + File.separator + filename);
                }
            }
        });
    }

    /**
     * Adds new entries to the adapter, updates the count label with the same singular and plural
     * rule as updateDocumentCount, reapplies the current filter and updates the empty state. On
     * any exception the list is hidden and a server error text shown.
     */
    public void updateDocuments(List<ThumbnailviewEntity> docs) {

        try {
            listAdapter.addEntities(docs);
            int count = listAdapter.getCount();

            if (count > 1) {

                documentCount.setText(count + " " + getResources().getString(ResourceIds.StringRes.documents));
            } else {

                documentCount.setText(count + " " + getResources().getString(ResourceIds.StringRes.document));
            }

            applyFilter();
            updateEmptyState();
        } catch (Exception e) {
            ExceptionLogger.logException(TAG5, e);
            listView.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(ResourceIds.StringRes.something_went_wrong_with_server);
        }

    }

    /**
     * Returns from the filter view to the normal list. A popup, if one was opened, is dismissed
     * and a non-empty label shown as the source; the list is filtered again only when applied is
     * true.
     */
    @Override
    public void onFilterChosen(boolean applied, String filterLabel) {
        normalList.setVisibility(View.VISIBLE);
        expandableList.setVisibility(View.GONE);
        moreMenu.setVisibility(View.GONE);
        if (filterPopup != null) {
            filterPopup.dismiss();
            if (!filterLabel.equals("")) {
                selectedSource.setText(filterLabel);
            }
        }

        if (applied) {
            applyFilter();
        }
    }

    /**
     * Styles the chosen tab and filters the adapter with all or isFavourite plus searchQuery. The
     * parameter hides the field of the same name; the callers in onClick set the field first.
     * Values other than 0 and 1 leave filterFavorites false and change nothing else.
     */
    public void setFilterTab(int filterType) {
        filterFavorites = false;
        switch (filterType) {
            case 0:
                setSelectedTab(allTab);
                selectionArrow.setVisibility(View.VISIBLE);
                selectionArrowFavorites.setVisibility(View.GONE);
                allTab.setTextColor(getResources().getColor(ResourceIds.ColorRes.intel_blue));
                favoritesTab.setTextColor(getResources().getColor(ResourceIds.ColorRes.edit_grey_text));
                listAdapter.getFilter().filter(buildSearchRequest("all", searchQuery));
                break;
            case 1:
                filterFavorites = true;
                setSelectedTab(favoritesTab);
                selectionArrow.setVisibility(View.GONE);
                selectionArrowFavorites.setVisibility(View.VISIBLE);
                allTab.setTextColor(getResources().getColor(ResourceIds.ColorRes.edit_grey_text));
                favoritesTab.setTextColor(getResources().getColor(ResourceIds.ColorRes.intel_blue));
                listAdapter.getFilter().filter(buildSearchRequest("isFavourite", searchQuery));
                break;
            default:
                break;
        }
    }

    /**
     * Toast for a visible tagging request; success also clears the tag box hint.
     */
    @Override
    public void onResult(boolean status) {
        if (status) {
            Toast.makeText(getBaseContext(), "Tagged Successfully", Toast.LENGTH_LONG).show();
            tagInput.setHint("");
        } else {
            Toast.makeText(getBaseContext(), "Tagging Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Count callback: hides the progress shown in onCreate and writes the count label.
     */
    @Override
    public void onCountChanged(final int count) {
        hideProgress();
        updateDocumentCount(count);
    }

    /**
     * Silent favourite result: on success the remembered swipe view gets the icon for
     * favoriteState; the list is redrawn either way.
     */
    @Override
    public void onSilentResult(boolean status) {
        if (status) {
            listAdapter.updateFavoriteIcon(favoriteState, swipeView, 1);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Filters the adapter for the current tab with searchQuery, using RequestJsonBuilder's request
     * builder; values other than 0 and 1 leave the filter as it is.
     */
    public void applyFilter() {
        switch (filterType) {
            case 0:
                listAdapter.getFilter().filter(RequestJsonBuilder.buildSearchRequest("all", searchQuery));
                break;
            case 1:
                listAdapter.getFilter().filter(RequestJsonBuilder.buildSearchRequest("isFavourite", searchQuery));
                break;
            default:
                break;
        }
    }

    public DocumentListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Request code 111 is the share chooser from shareFile; only RESULT_OK counts a shared file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111 && resultCode == RESULT_OK) {
            SyncStateManager.getInstance(getApplicationContext()).incrementFilesShared();
            LogRouter.verbose(TAG5, "Document Shared Successfully");
        } else {
            LogRouter.verbose(TAG5, "Document Shared Canceled");
        }
    }

    /**
     * Back closes the topmost layer first: sort panel, then tag panel, then the expanded account
     * panel, then select mode, which also ends any download. Only with the tag panel and sort menu
     * hidden does it close the search box, reopen search from results, or leave the screen; a
     * visible sort menu is hidden last.
     */
    @Override
    public void onBackPressed() {

        if (presenter.isSortVisible()) {

            presenter.setSortVisible(false, null);
        } else if (tagWrapper.getVisibility() == View.VISIBLE) {

            tagWrapper.setVisibility(View.GONE);
            if (selectedItems != null && selectedItems.size() > 0) {
                bottomToolBar.setVisibility(View.VISIBLE);
            }
        } else if (accountView.collapseLayout.isShown()) {
            accountView.setExpanded(!accountView.collapseLayout.isShown(), true);
        } else if (SyncStateManager.getInstance(getApplicationContext()).isCloudEnabled()) {
            setMenuTouchEnabled(true);
            setToolBarVisible(false);
            // In this branch the cloud-enabled flag is set, so onDownloadFinished also clears it,
            // and taps open files again.
            onDownloadFinished(false);
            if (tagWrapper.getVisibility() == View.VISIBLE) {
                tagWrapper.setVisibility(View.GONE);
            } else {

                setSelectMode(false);
                refreshAccountBanner();
            }

            selectHeading.setText(getResources().getString(ResourceIds.StringRes.select_items));
        } else if (tagWrapper.getVisibility() == View.GONE && sortMenu.getVisibility() == View.GONE && sortMenu.getVisibility() == View.GONE) {

            if (searchWrapper.isShown()) {
                setSearchMode(1);
                refreshAccountBanner();
            } else {
                if (searchMode) {
                    setSearchMode(2);
                } else {
                    super.onBackPressed();
                }
            }
        } else if (sortMenu.getVisibility() == View.VISIBLE) {
            sortMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Close button of the error section, wired in initViews.
     */
    TextView closeError;

    /**
     * Dispatches clicks by view id for the header, more menu, sort options, tabs, filters, result
     * sections and the error dialog.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.IdRes.refresh_wrapper
                || view.getId() == ResourceIds.IdRes.refreshIcon) {
            // The presenter is asked for files, then fetchDocuments empties the list and shows
            // loading.
            resetSortMenu();
            fetchDocuments(false);
            moreMenu.setVisibility(View.GONE);
            toggleAccountPanel();

        } else if (view.getId() == ResourceIds.IdRes.sort) {

            moreMenu.setVisibility(View.GONE);
            updateSortIcons();

        } else if (view.getId() == ResourceIds.IdRes.selection) {
            selectHeading.setText(getResources().getString(ResourceIds.StringRes.select_items));
            setSelectMode(true);
            hideDeviceBanner();

        } else if (view.getId() == ResourceIds.IdRes.select_cancel) {

            // Leaving select mode here also stops any running download as a user cancel.
            onDownloadFinished(false);
            setSelectMode(false);
            if (!successSection.isShown() && !errorSection.isShown()) {
                refreshAccountBanner();
            }


        } else if (view.getId() == ResourceIds.IdRes.searchIcon) {


        } else if (view.getId() == ResourceIds.IdRes.MainMenu) {

            // In search results the menu icon shows a back arrow, and it reopens the search box
            // instead of the side menu.
            if (searchMode) {
                setSearchMode(2);
            } else {
                openMenu();
            }

        } else if (view.getId() == ResourceIds.IdRes.more) {

            // The sort entry is hidden while search results are shown.
            if (searchMode) {
                sortWrapper.setVisibility(View.GONE);
            } else {
                sortWrapper.setVisibility(View.VISIBLE);
            }

            if (moreMenu.isShown()) {
                moreMenu.setVisibility(View.GONE);
            } else {

                moreMenu.setVisibility(View.VISIBLE);
                // A non-empty stored docs filter shows 1 followed by the filter-applied text, with
                // the applied icon.
                if (!SyncStateManager.getInstance(getApplicationContext()).getFilterDocs().equals("")) {
                    filterText.setText("1" + getResources().getString(ResourceIds.StringRes.FilterApplied));
                    filterIcon.setImageResource(ResourceIds.DrawableRes.filterappliedicon);
                } else {
                    filterText.setText(getResources().getString(ResourceIds.StringRes.Filter));
                    filterIcon.setImageResource(ResourceIds.DrawableRes.filtericon);
                }
            }
            toggleAccountPanel();


        } else if (view.getId() == ResourceIds.IdRes.cancel) {
            sortMenu.setVisibility(View.GONE);

        } else if (view.getId() == ResourceIds.IdRes.date_created) {

            // Sort types 2 to 5 are stored in SyncStateManager, and the ticks are redrawn from the
            // stored value.
            SyncStateManager.getInstance(getApplicationContext()).setDocumentSortingType(2);
            updateSortIcons();

        } else if (view.getId() == ResourceIds.IdRes.date_modified) {

            SyncStateManager.getInstance(getApplicationContext()).setDocumentSortingType(3);
            updateSortIcons();

        } else if (view.getId() == ResourceIds.IdRes.filesize) {

            SyncStateManager.getInstance(getApplicationContext()).setDocumentSortingType(4);
            updateSortIcons();

        } else if (view.getId() == ResourceIds.IdRes.alphabetical) {

            SyncStateManager.getInstance(getApplicationContext()).setDocumentSortingType(5);
            updateSortIcons();

        } else if (view.getId() == ResourceIds.IdRes.all) {

            filterType = 0;
            setFilterTab(filterType);

        } else if (view.getId() == ResourceIds.IdRes.favorites) {

            filterType = 1;
            setFilterTab(filterType);

        } else if (view.getId() == ResourceIds.IdRes.filter_wrapper) {

            normalList.setVisibility(View.GONE);
            expandableList.setVisibility(View.VISIBLE);
            // Shows the expandable filter list with the filter groups held statically by
            // GalleryViewExt.
            expandableList.setData(this, GalleryViewExt.filterGroups, true);
        } else if (view.getId() == ResourceIds.IdRes.filterBySource_wrapper) {

            // The popup opens only when GalleryViewExt has filter groups.
            if (GalleryViewExt.filterGroups != null && GalleryViewExt.filterGroups.size() > 0) {
                filterPopup = new HorizontalPopup(this);
                filterPopup.addFilterSection(this,
                        GalleryViewExt.filterGroups,
                        true);
                filterPopup.showAnchored(view);
            }
        } else if (view.getId() == ResourceIds.IdRes.SuccessSetting) {
            openDownloadFolder();
        } else if (view.getId() == ResourceIds.IdRes.ErrorSetting) {
            showDownloadErrors();
        } else if (view.getId() == ResourceIds.IdRes.close_icon) {
            // close_icon only gets this listener inside showDownloadErrors, right after
            // errorDialog is created, so the dialog exists when this branch runs.
            errorDialog.dismiss();
        } else if (view.getId() == ResourceIds.IdRes.sort_wrapper
                || view.getId() == ResourceIds.IdRes.Sort_wrapper) {
            // Both sort wrappers open the presenter's sort panel anchored to the clicked view.
            presenter.setSortVisible(true, view);
            moreMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the layout through initMenu, sets up views, and on phones adds the swipe menu. It
     * opens search when the intent asks for it and creates the presenter that owns sorting.
     * The presenter's receiver is registered before the first fetch; the others last, once all the
     * views they touch exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
        super.initMenu(ResourceIds.LayoutRes.unified_document, this);

        // Read before initViews, which uses it.
        isTablet = getResources().getBoolean(ResourceIds.BoolRes.isTablet);

        // initViews builds the adapter on this list, so it must exist first.
        documents = new ArrayList<>();
        // onCountChanged hides this progress once a count is reported.
        showProgress("");

        initViews();

        if (!getResources().getBoolean(ResourceIds.BoolRes.isTablet)) {

            setupSwipeMenu();
        }

        if (getIntent() != null) {
            openSearchFromIntent = getIntent().getBooleanExtra(ActivityLauncher.EXTRA_SEARCH_CLICKED, false);
            if (openSearchFromIntent) {

                // Opens the search box when the intent carries the search flag; this needs the
                // views from initViews.
                setSearchMode(2);
            }
        }
        applyTypeface();

        presenter = new DocumentViewPresenter(DocumentGalleryView.this);
        presenter.showSortOptions(sortListener);
        // presenter.onResume here is paired with presenter.onPause in onDestroy.
        presenter.onResume();

        resetSortMenu();
        restoreFilterState(savedInstanceState);
        registerReceivers();
    }

    /**
     * Undoes the registrations made in onCreate: the four receivers and the presenter's.
     */
    @Override
    protected void onDestroy() {

        AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
        unregisterReceivers();
        presenter.onPause();
        super.onDestroy();
    }

    /**
     * Makes the adapter's image loader exit its tasks early and flushes its cache while the screen
     * is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (listAdapter != null) {
            listAdapter.imageLoader.setPauseWork(false);
            listAdapter.imageLoader.setExitTasksEarly(true);
            listAdapter.imageLoader.flushCache();
        }
    }

    /**
     * Resumes the banner and refreshes all of it after 15000 ms, 15 seconds, logging any
     * exception; the general error banner follows the current network state.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (accountView != null) {
            accountView.onResume();
            Handler refresh = new Handler();

            refresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(accountView != null){
                        try {
                            accountView.refreshAll();
                        }catch (Exception e) {
                            ExceptionLogger.logException(TAG5, e);
                        }
                    }
                }
            }, 15000);

        }

        if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
            errorGeneral.setVisibility(View.VISIBLE);
        } else {
            errorGeneral.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the tab index that restoreFilterState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("FilterType", filterType);
    }

    /**
     * The account status receiver is started here and stopped in onStop, keeping it paired with
     * the visible lifetime. The presenter's receiver lives from onCreate to onDestroy, so that the
     * first list, fetched in onCreate, is not lost.
     */
    @Override
    protected void onStart() {
        if (accountView != null) {
            accountView.registerStatusReceiver();
        }
        super.onStart();
    }


    @Override
    protected void onStop() {
        if (accountView != null) {
            accountView.unregisterStatusReceiver();
        }
        super.onStop();
    }
}
