/*
 * Runs the unified gallery screen: a grid of thumbnails from this device, linked devices and cloud
 * accounts, which the user can filter by type, search, select, tag, favourite, delete and
 * download. GalleryPresenter loads files into a ThumbnailGalleryAdapter, whose Filter is driven by
 * a small JSON string holding a type and the search text. Local broadcasts from background
 * services trigger reloads, device-list rebuilds, renames and download progress updates. Downloads
 * split the selection into this device's files, copied on a pool thread, and per-device groups run
 * as DownloadTask jobs. Those jobs share static counters that feed the progress bar, the notifier
 * and the result banners. The SyncStateManager sync-running flag doubles as the multi-select flag.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.core.notification.DownloadNotifier;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.core.services.p2p.DownloadTask;
import com.zenrivio.gcm.GetTasksIntentService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncSource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.googledrive.GoogleDriveRESTClient;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.CloudFileInfo;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailGrouper;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1.ui.services.FullFetcherService;
import com.zenrivio.xd1.ui.services.ReconciliationService;
import com.zenrivio.xd1.ui.services.ServerFileSyncService;
import com.zenrivio.xd1.ui.services.XD1UIService;
import com.zenrivio.xd1.ui.utils.DialogUtils;
import com.zenrivio.xd1.ui.utils.FadeAnimator;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1.ui.utils.SourceInfoUtils;
import com.zenrivio.xd1.ui.utils.UserTagUtils;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.FilterCustomView;
import com.zenrivio.xd1ui.HorizontalPopup;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.data.DownloadErrorAdapter;
import com.zenrivio.xd1ui.data.GroupingCriteria;
import com.zenrivio.xd1ui.data.SortOption;
import com.zenrivio.xd1ui.data.ThumbnailGalleryAdapter;
import com.zenrivio.xd1ui.presenter.GalleryPresenter;
import com.zenrivio.xd1ui.presenter.GalleryViewPresenter;
import com.zenrivio.xd1ui.tasks.ActionRequestTask;
import com.zenrivio.xd1ui.tasks.DeviceIconLoadTask;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;
import com.zenrivio.xd1ui.tasks.UpdateDeviceInfoTask;
import com.zenrivio.xd1ui.view.AddAccountAndDevice;
import com.zenrivio.xd1ui.view.BottomToolBar;
import com.zenrivio.xd1ui.view.NotificationInAppView;
import com.zenrivio.xd1ui.view.SectionHeaderGridView;
import com.zenrivio.xd1ui.view.SortBySelectionView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements each listener interface itself, so clicks, side-menu choices, filter
 * choices, icon loads, tag request results and adapter callbacks all arrive on this instance and
 * can touch its views directly.
 */
public class GalleryViewExt extends MenuBaseActivity implements View.OnClickListener,
        MenuBaseActivity.MenuItemListener, FilterCustomView.OnFilterListener,
        DeviceIconLoadTask.IconLoadListener, ActionRequestTask.ActionListener,
        ThumbnailGalleryAdapter.ThumbnailActionListener,
        ThumbnailGalleryAdapter.ViewListener {

    private static final String TAG7 = GalleryViewExt.class.getSimpleName();
    /**
     * Rebuilt by updateLinkedDevices from the devices that have a type and a status other than 2,
     * keyed by device id. It is static and public, so it outlives this instance, and it is also
     * handed to SourceInfoUtils.setSourceTypes.
     */
    public static HashMap<String, String> deviceNameMap;
    private ProgressBar progressBar;
    private TextView emptyText;
    private RelativeLayout refreshWrapper;
    private SectionHeaderGridView gridView;
    private ThumbnailGalleryAdapter adapter;
    /**
     * Starts empty and is given to the adapter constructor in initViews; later data reaches the
     * adapter through the presenter and setData/addData, not through this list.
     */
    private ArrayList<ThumbnailviewEntity> items;
    /**
     * Static snapshot of the adapter's entities, taken just before the full-screen viewer opens
     * and before navigating to the dashboard, so the next screen can read the same list.
     */
    public static List<ThumbnailviewEntity> entityList;
    private TextView photosTab;
    private TextView allTab;
    private TextView videosTab;
    private TextView documentsTab;
    private TextView favoritesTab;
    private ImageView selectionArrow;
    private ImageView photosArrow;
    private ImageView videosArrow;
    private ImageView documentsArrow;
    private ImageView favoritesArrow;
    private ImageView refreshIcon;
    private Dialog dialog;
    /**
     * Set only by the mobile-data confirmation dialog, so the next startDownloadSelected call
     * skips that prompt; startDownloadSelected resets it to false as soon as a download actually
     * begins.
     */
    private boolean downloadConfirmed;
    /**
     * Gates progressRunnable: while it is false, a tick that runs does nothing and does not post
     * itself again, which ends the polling chain.
     */
    private boolean downloadInProgress = false;
    private ProgressBar downloadProgressBar;
    private TextView closeDownloadText;
    private TextView cancelDownloadText;
    private RelativeLayout downloadWrapper;
    private RelativeLayout normalListLayout;
    /**
     * Snapshot of the adapter selection, taken at the start of tagging, favouriting or
     * downloading, so later steps use the items chosen at that moment.
     */
    private ArrayList<ThumbnailList> selectedThumbnails;
    private FilterCustomView filterListView;
    private ImageView moreIcon;
    private RelativeLayout menuMore;
    private RelativeLayout filterWrapper;
    private RelativeLayout filterBySourceWrapper;
    /**
     * Static, ordered map from section title to devices. The first key always maps to an empty
     * list; the account and device sections are added only when they have entries. Both the filter
     * list and the tablet source popup are built from it.
     */
    public static LinkedHashMap<String, List<LinkedDeviceInfo>> filterGroups;
    private TextView selectedSourceText;
    private RelativeLayout searchWrapper;
    private TextView searchCancel;
    /**
     * The remote items still to fetch, one inner list per device, in the order each device first
     * appears in the selection. The download worker thread reads it, and finishDownload flattens
     * it to find the cancelled file.
     */
    private List<ArrayList<ThumbnailList>> groupedThumbnails;
    /**
     * Sum of the sizes of every selected item, including this device's files and ones already
     * cached. It becomes DownloadTask.totalSize, the denominator of the progress bar, and is reset
     * to 0 by finishDownload.
     */
    private long downloadedSizeTotal = 0L;
    /**
     * Value of DownloadTask.downloadCount at the moment the remote groups are built, that is,
     * local copies plus cache hits. finishDownload subtracts it to turn the running count into an
     * index into groupedThumbnails.
     */
    private int preCountedDownloads = 0;
    /**
     * Guarded by lock. Once it is true, the worker thread in startDownloadSelected stops queuing
     * further DownloadTask jobs.
     */
    private boolean downloadCancelled = false;
    private BottomToolBar bottomToolBar;
    private EditText userTagEdit;
    private Button editIcon;
    private Button tickIcon;
    private Button addTagButton;
    private View tagFeature;
    private RelativeLayout errorGeneral;
    private View moreOverlay;
    private View userIdView2;
    /**
     * Counts taps on the user id view; the fifth tap opens the debug screen and resets the count
     * to 0.
     */
    private int debugTapCount = 0;
    /**
     * The tab currently shown in bold. selectTab reads it to restore the previous tab's style, so
     * it must never be null when selectTab runs. initViews gives it a placeholder and
     * applyTypefaces then points it at allTab.
     */
    private TextView selectedTab;
    private ToggleButton selectAllToggle;
    private TextView galleryHeading;
    private static final String dcimPath = File.separator + "DCIM";
    private static final String downloadPath = File.separator + "Download";
    /**
     * Static flag that is true only in view mode 3, the search results view. There the main menu
     * icon becomes a back arrow, and both back presses and main-menu clicks return to the grid
     * instead of opening the menu or leaving.
     */
    public static boolean folderMode = false;
    private ImageView mainMenuIcon;
    private int totalFileCount = 0;
    /**
     * Starts at -1 and is overwritten only when fullFetchProgressReceiver gets a non-zero total,
     * so -1 means no total has arrived yet.
     */
    private int fetchedFileCount = -1;
    /**
     * Number of items chosen for the current download. The progress receiver compares it with
     * successes plus failures to detect completion, and finishDownload derives the failed count
     * from it.
     */
    private int totalSelectCount;
    /**
     * Holds a running sum of the sizes of the selected items, not a count; updateSelectionCount
     * adds or subtracts each toggled item's size. It is zeroed when a download finishes, on back
     * press and when the selection empties.
     */
    private int selectedCount;
    private SearchView searchView;
    private ImageView searchIcon;
    private TextView searchCountText;
    private boolean filtered = false;
    /**
     * The one monitor for downloadTasks and downloadCancelled. It is shared by the UI thread
     * (cancel and polling) and the download worker thread, so a task is either queued before a
     * cancel or never queued.
     */
    private Object lock = new Object();
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    /**
     * Refresh type taken from the launch intent. It is saved in the instance state and replayed by
     * restoreState when the activity is recreated.
     */
    private int previousRefreshType = 0;
    /**
     * True when the activity was launched with the search-clicked extra. It starts in search
     * results mode, and back, the main menu and touching the results label then leave the screen
     * instead of returning to the grid.
     */
    private boolean fromExternalIntent;
    boolean isTablet;
    RelativeLayout oobeTourLayout;
    RelativeLayout eventTagOobeLayout;
    RelativeLayout tourFirstPage;
    RelativeLayout tourSecondPage;
    RelativeLayout tourThirdPage;
    Button oobeTour1NextButton;
    Button oobeTour2NextButton;
    Button oobeTour3NextButton;
    Button gotItButton;
    TextView searchTextView;
    ImageView searchCloseIcon;
    RelativeLayout sortWrapper;
    TextView selectHeading;
    AddAccountAndDevice addAccountAndDevice;
    TableRow tableRow;
    NotificationInAppView notificationInApp;
    /**
     * When the in-app notification is dismissed, the add-device panel is re-evaluated, because
     * showing the notification hid the account banner.
     */
    NotificationInAppView.NotificationDismissListener inAppListener = new NotificationInAppView.NotificationDismissListener() {
        @Override
        public void onDismissed(boolean isSwipe) {
            LogRouter.debug(TAG7, "listener");
            refreshAddDevicePanel();
        }
    };
    /**
     * Delegates to the panel's animated visibility update. It is called whenever a state that hid
     * the banner ends, such as leaving search or closing the result banners.
     */
    private void refreshAddDevicePanel() {
        addAccountAndDevice.updateVisibilityAnimated();
    }

    /**
     * Hides the progress bar, its description, the cancel link and the progress container. If the
     * tag editor is open it closes that and clears its text; otherwise it leaves multi-select
     * mode, which also clears the sync-running flag and the selection.
     */
    private void hideDownloadProgress() {
        findViewById(R.id.downloadbar).setVisibility(View.GONE);
        findViewById(R.id.downloadDiscription).setVisibility(View.GONE);
        cancelDownloadText.setVisibility(View.GONE);
        findViewById(R.id.download_Progress).setVisibility(View.GONE);
        if (tagFeature.getVisibility() == View.VISIBLE) {
            tagFeature.setVisibility(View.GONE);
            userTagEdit.setText("");
        } else {
            setMultiSelectMode(false);
        }
    }

    /**
     * Loads the raw font resource once; when loading returns null, every view keeps its default
     * font. allTab is set bold in the default family and recorded as selectedTab, so the first
     * selectTab call can restore it to normal weight.
     */
    private void applyTypefaces() {
        Typeface typeface = FontLoader.loadFont(this,
                R.raw.intelclear_rg);
        if (typeface != null) {
            emptyText.setTypeface(typeface);
            photosTab.setTypeface(typeface);
            videosTab.setTypeface(typeface);
            documentsTab.setTypeface(typeface);
            allTab.setTypeface(null, Typeface.BOLD);
            selectedTab = allTab;
            favoritesTab.setTypeface(typeface);
            galleryHeading.setTypeface(typeface);
            errorPopupText.setTypeface(typeface);
        }
    }

    /**
     * A null adapter is treated as empty. In the empty case the spinner becomes INVISIBLE, which
     * still takes layout space, and the no-data text shows; with content both are GONE.
     */
    private void updateEmptyState() {
        if (adapter == null || adapter.isEmpty()) {
            progressBar.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.no_data);
        } else {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without a dialog when DownloadTask.downloadEntries is null or empty. Otherwise it
     * builds a new dialog each time and keeps it in errorDialog, because the close icon's click
     * reaches onClick, which dismisses errorDialog.
     */
    private void showDownloadErrorReport() {
        if (DownloadTask.downloadEntries == null
                || DownloadTask.downloadEntries.size() == 0)
            return;
        errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.download_error_report);
        ListView errorList = (ListView) errorDialog.findViewById(R.id.error_list);
        ImageView closeIcon = (ImageView) errorDialog.findViewById(
                R.id.close_icon);
        closeIcon.setOnClickListener(this);
        errorList.setAdapter(new DownloadErrorAdapter(getApplicationContext(),
                DownloadTask.downloadEntries));
        errorDialog.show();
    }

    /**
     * Only ever collapses: when the collapse layout is shown, setExpanded receives !true, that is
     * false; when it is hidden, nothing happens.
     */
    private void toggleAddDevicePanel() {
        if (addAccountAndDevice.collapseLayout.isShown()) {
            addAccountAndDevice.setExpanded(!addAccountAndDevice.collapseLayout.isShown(), true);
        }
    }

    /**
     * The tag is posted for the selected items before setMultiSelectMode(false) runs, because
     * leaving multi-select clears the adapter selection. The editor text is cleared and the
     * keyboard hidden whether or not a tag was entered.
     */
    private void submitTag() {
        String tag = userTagEdit.getText().toString();
        tagFeature.setVisibility(View.INVISIBLE);
        if (tag != null && !tag.isEmpty()) {
            postAttributes(tag, adapter.getSelectedItems());
        } else {
            Toast.makeText(getApplicationContext(), "Please add tag and click on Done", Toast.LENGTH_SHORT).show();
        }
        userTagEdit.setText("");
        setMultiSelectMode(false);
        toggleKeyboard(false, userTagEdit);
    }

    /**
     * Shows the gallery path in a toast, then asks a chooser for apps that accept a folder URI
     * with the "resource/folder" type. Any exception raised while building or starting the intent
     * is logged rather than shown.
     */
    private void openPcmFolder() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Toast.makeText(getApplicationContext(), new CameraFolderPaths().getGalleryPath(), Toast.LENGTH_LONG).show();
            Uri uri = Uri.fromFile(new File(new CameraFolderPaths().getGalleryPath()));
            intent.setDataAndType(uri, "resource/folder");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "Open PCM folder using"));
        } catch (Exception e) {
            ExceptionLogger.logException(TAG7, e);
        }
    }

    /**
     * The delete confirmation lists the selected items; presenter.deleteFiles runs only when the
     * user confirms, so cancelling leaves the selection as it was.
     */
    private void showSelectionMenu() {
        DialogUtils.showDeleteConfirm(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.deleteFiles();
            }
        }, adapter.getSelectedItems());
    }

    /**
     * Copies the entity's thumbnails into a new ArrayList, so the tag request gets its own list
     * rather than the entity's collection.
     */
    private ArrayList<ThumbnailList> thumbnailListOf(ThumbnailviewEntity entity) {
        ArrayList<ThumbnailList> list = new ArrayList<ThumbnailList>();
        for (ThumbnailList thumb : entity.thumbnailList) {
            list.add(thumb);
        }
        return list;
    }

    /**
     * Y deltas are fractions of the dropdown's own height (RELATIVE_TO_SELF). For example, -1 to 0
     * slides it in from one full height above, and 0 to -1 slides it out. The 300 ms duration
     * matches the fade and the delayed hide in setFilterPanelVisible.
     */
    private void animateMenuSlide(float fromYDelta, float toYDelta) {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromYDelta,
                Animation.RELATIVE_TO_SELF, toYDelta
        );
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());

        View menuView = menuMore.findViewById(R.id.dropDownContents);
        menuView.startAnimation(anim);
    }

    /**
     * Reads the stored device id before and after fetchAppInfo(true) on a background thread. When
     * the id changes it registers event types and returns true; in every other case it returns
     * null, never false. onPostExecute then runs on the UI thread and sends a device-details
     * update only for true.
     */
    private class CspInitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            Boolean cspClientChanged = null;
            // Read before the fetch, because fetchAppInfo may store a new id that this comparison
            // needs to detect.
            String oldCspClientId = SyncStateManager.getInstance(getApplicationContext()).getCspDeviceId();
            if (CspManager.getInstance(getApplicationContext()).fetchAppInfo(true)) {
                String newCspClientId = SyncStateManager.getInstance(getApplicationContext()).getCspDeviceId();
                LogRouter.debug(TAG7, "Init csp from gallery view old csp client id = " + oldCspClientId + ": New csp client id =" + newCspClientId);
                if (!oldCspClientId.equals(newCspClientId)) {
                    CspManager.getInstance(getApplicationContext()).registerEventTypes();
                    cspClientChanged = true;
                }
            }
            return cspClientChanged;
        }

        @Override
        protected void onPostExecute(Boolean cspClientChanged) {
            super.onPostExecute(cspClientChanged);
            // The null check is required because doInBackground returns null in the unchanged
            // case; unboxing that null directly would throw.
            if (cspClientChanged != null && cspClientChanged) {
                String request = RequestJsonBuilder.buildDeviceDetailsRequest(getApplicationContext(), "", getResources().getBoolean(R.bool.isTablet));
                (new UpdateDeviceInfoTask(getApplicationContext(), request)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                LogRouter.debug(TAG7, "Calling update device info from gallery view");
            }
        }
    }

    /**
     * The count parameter (the adapter's selected count after a toggle) shadows the field of the
     * same name and drives the toolbar and heading. The field separately accumulates sizes.
     * Example: count 2, item.size 300 and selectionChanged true give the heading "2 " plus the
     * item_Selected string, and the field grows by 300.
     */
    private void updateSelectionCount(int selectedCount,ThumbnailList item, boolean selectionChanged) {

        if (selectedCount > 0) {
            setBottomToolbarVisible(true);
            // Refreshes the toolbar's favourite icon so it reflects whether every selected item
            // already has a pending favourite.
            updateFavouriteIcon();
            selectHeading.setText(selectedCount +" "+ getResources().getString(R.string.item_Selected));
            if (selectionChanged) {
                this.selectedCount = (int) (this.selectedCount + item.size);
            } else {
                this.selectedCount = (int) (this.selectedCount - item.size);
            }
        } else {
            // At zero selected items the size tally is reset outright rather than decremented, so
            // it cannot drift below zero after the last deselect.
            this.selectedCount = 0;
            setBottomToolbarVisible(false);
            selectHeading.setText(getResources().getString(R.string.select_items));
        }


    }

    /**
     * With iscancel the buttons read Cancel and Download, and confirming sets downloadConfirmed and
     * starts the download again; Cancel gives the menu back.
     * Without it only OK is shown, and it cancels the download through finishDownload(false).
     */
    private void showAlertDialog(final int string, final boolean iscancel) {
        // A new dialog is built on each call and stored in the field, which the click listeners
        // below dismiss.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_settings);
        TextView alertNote = (TextView) dialog.findViewById(R.id.alert_note);
        alertNote.setText(getResources().getString(string));
        Button deletebtn = (Button) dialog.findViewById(R.id.delete);
        // OK is the default label; the confirm variant replaces it with the download text on the
        // next branch.
        deletebtn.setText(getResources().getString(R.string.OK));
        Button cancelbtn = (Button) dialog.findViewById(R.id.cancel);
        if (iscancel) {
            cancelbtn.setText(getResources().getString(R.string.cancel));
            deletebtn.setText(getResources().getString(R.string.DownloadText));
        } else {
            cancelbtn.setVisibility(View.GONE);
        }
        dialog.show();

        deletebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (iscancel) {
                    downloadConfirmed = true;
                    startDownloadSelected();
                } else {
                    finishDownload(false);
                }
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel gives back menu touch, which startDownloadSelected disabled before
                // showing this dialog; no download starts.
                setMenuTouchEnabled(true);
            }
        });
    }

    /**
     * Acts only when the activity is being recreated. It replays the filter tab and the refresh
     * type first, then sets the network banner. Offline, the error banner shows and the account
     * banner is hidden; online, the error banner hides and the add-device panel is re-evaluated.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filterType = savedInstanceState.getInt(FILTER_TYPE);
            applyFilter(filterType);
            previousRefreshType = savedInstanceState
                    .getInt(PREVIOUS_REFRESH_TYPE);
            applyRefreshType(previousRefreshType);
            if (!NetworkHelper.isNetworkAvailable(
                    getApplicationContext(), false)) {
                errorGeneral.setVisibility(View.VISIBLE);
                hideAccountBanner();
            } else {
                errorGeneral.setVisibility(View.GONE);
                refreshAddDevicePanel();
            }

        }

    }

    /**
     * Restores the previous tab to normal weight and the edit_text color, then makes the new tab
     * bold. applyFilter sets all tab colors right after calling this, so those colors win.
     */
    private void selectTab(TextView selectedTab) {
        if (this.selectedTab != null) {
            this.selectedTab.setTypeface(null, Typeface.NORMAL);
            this.selectedTab.setTextColor(getResources().getColor(R.color.edit_text));
        }
        selectedTab.setTypeface(null, Typeface.BOLD);
        this.selectedTab = selectedTab;
    }

    /**
     * While the sync-running flag is set (multi-select mode), a tap toggles the item's selection.
     * Otherwise the adapter's entities go into the static entityList and VideoPlayView opens for
     * result with code 1000, which onActivityResult uses to apply deletions. hasDuplicate is
     * dupCount > 0, and morethanOne carries the raw dupCount.
     */
    private void openItem(final ThumbnailList item,int position) {
        if (SyncStateManager.getInstance(
                getApplicationContext()).isSyncRunning()) {
            setBottomToolbarVisible(true);
            // toggleSelection returns the new selected count. selectionChanged is read after the
            // toggle to tell updateSelectionCount whether the item was added or removed.
            final int selectedCount = adapter.toggleSelection(position);
            updateSelectionCount(selectedCount, item, adapter.selectionChanged);
            this.adapter.notifyDataSetChanged();
        } else {
            AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Gallery - All",
                    "Clicked to see full screen mode",
                    "Opened Full Screen", 1L);
            entityList = adapter.getEntities();
            Intent intent = new Intent(this, VideoPlayView.class);
            intent.putExtra("position",position);
            intent.putExtra("hasDuplicate", item.dupCount > 0);
            intent.putExtra("morethanOne",item.dupCount);
            this.startActivityForResult(intent, 1000);
        }

        // The search box's window token is used in both branches, so the keyboard closes whichever
        // branch ran.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchTextbox.getWindowToken(), 0);
    }

    /**
     * Copies a file from this device on a ThreadPools thread. The destination folder used for the
     * recorded path is the document path when isVideo is true and the gallery path otherwise; the
     * only caller in this file passes false.
     */
    private void downloadFile(final String downloadPath, final boolean isVideo,
            final String destFileName) {
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                FileCopier copy = new FileCopier();
                copy.copyToStorage(downloadPath, isVideo, destFileName);
                String localDestination = isVideo ? new CameraFolderPaths()
                        .getDocumentPath() : new CameraFolderPaths()
                        .getGalleryPath();
                // The append is made while holding the DownloadTask class monitor, so copies that
                // finish at the same time on pool threads add to the shared static list one at a
                // time.
                synchronized (DownloadTask.class) {
                    DownloadTask.downloadedPaths.add(localDestination
                            + File.separator + destFileName);
                }
            }
        });
    }

    /**
     * The tag JSON is built from the new tag, the items and previousTagValue, which holds the old
     * event tag text. The task reports back to onResult, which shows the success or failure toast.
     */
    private void postAttributes(String tagValue, List<ThumbnailList> items) {

        ActionRequestTask actionTask = new ActionRequestTask(this,
                NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL.getUrl(),
                UserTagUtils.buildTagJson(getApplicationContext(), tagValue,
                        items, previousTagValue), this,
                UserTagUtils.toItemKeys(items), tagValue, false, false);

        // Cleared before execute; the JSON above already captured the old value, so the next tag
        // request starts without it.
        previousTagValue="";
        actionTask.execute();
    }

    /**
     * Sends one favourite request per file. The "favorite" tag is prefixed with any device id
     * string that UserTagUtils returns for the file. For a device that is not a cloud device, the
     * listed API is used and the path is replaced by the file name; for a cloud device the path is
     * kept and isListedAPI is false. The task gets a null listener, so no toast follows.
     */
    private void markFavorite(String fileName, String deviceId, String filePath) {
        JSONArray arry = new JSONArray();
        String tagList = "favorite";
        boolean isListedAPI = true;
        String deviceIdString = UserTagUtils.getDeviceIdsForTag(getApplicationContext(), fileName, deviceId);
        if (deviceIdString != null && !deviceIdString.equals("")) {
            tagList = deviceIdString + tagList;
        }

        if (!XD1SourceUtils.isCloudDeviceId(deviceId, this)) {
            isListedAPI = true;
            filePath = fileName;
        } else {
            isListedAPI = false;
        }
        JSONObject deviceObj = new JSONObject();
        deviceObj = RequestJsonBuilder.buildTagRequest(
                getApplicationContext(), deviceId, filePath, tagList,
                isListedAPI);
        arry.put(deviceObj);
        String json = RequestJsonBuilder.buildServicesRequest(
                getApplicationContext(), arry);
        // The file name and device id pair identifies the item for the task, mirroring what the
        // JSON request carries.
        List<PairKey> items = new ArrayList<>();
        PairKey key = new PairKey();
        key.first = fileName;
        key.second = deviceId;
        items.add(key);

        ActionRequestTask actionTask = new ActionRequestTask(this,
                NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL.getUrl(),
                json, null, items, "favorite", false, false);
        actionTask.execute();
    }

    /**
     * Hides the toolbar and sends a favourite request for each non-null item. Multi-select mode is
     * left only when isSelectionMode is false. The download path passes true, which keeps the
     * sync-running flag set while the download runs. A null list changes nothing beyond hiding the
     * toolbar.
     */
    private void setSelectionMode(List<ThumbnailList> items,
            boolean isSelectionMode) {
        bottomToolBar.setVisibility(View.GONE);       
        if (items != null) {
            for (ThumbnailList item : items) {
                if (item != null) {
                    markFavorite(item.tid, item.deviceid, item.filePath);
                }
            }
            if (!isSelectionMode) {
                this.setMultiSelectMode(false);
            }
        }
    }

    /**
     * Showing calls showSoftInput, then toggleSoftInput, then focuses the view; hiding uses that
     * view's window token, so it must be attached to a window.
     */
    private void toggleKeyboard(boolean show, View view) {
        InputMethodManager iMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            iMM.showSoftInput(view, 0);
            iMM.toggleSoftInput(2, 0);
            view.requestFocus();
        } else {
            iMM.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Without animation, visibility is set at once, and the filter label is refreshed only when
     * showing. With animation, the menu is made visible first, the overlay fades and the dropdown
     * slides over 300 ms, and a runnable posted for the same 300 ms sets the final visibility. A
     * stored filter shows "1" plus the FilterApplied text whatever that value is.
     */
    private void setFilterPanelVisible(final boolean visible, boolean animate) {
        if (!animate) {
            if (visible) {
                menuMore.setVisibility(View.VISIBLE);
                if (!SyncStateManager.getInstance(getApplicationContext())
                        .getFilterDeviceNames().equals("")) {
                    filterText.setText("1"
                            + getResources().getString(R.string.FilterApplied));
                    filterIcon.setImageResource(R.drawable.filterappliedicon);
                } else {
                    filterText.setText(getResources().getString(R.string.Filter));
                    filterIcon.setImageResource(R.drawable.filtericon);
                }
            } else {
                menuMore.setVisibility(View.GONE);
            }

            return;
        }

        // The Handler is created here on the UI thread, so the final visibility is set on that
        // thread after the animation has run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                menuMore.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }, 300);

        // The panel must be visible before the animations start even when hiding; a GONE view
        // would not draw the fade or slide at all.
        menuMore.setVisibility(View.VISIBLE);

        if (!SyncStateManager.getInstance(getApplicationContext())
                .getFilterDeviceNames().equals("")) {
            filterText.setText("1"
                    + getResources().getString(R.string.FilterApplied));
            filterIcon.setImageResource(R.drawable.filterappliedicon);
        } else {
            filterText.setText(getResources().getString(R.string.Filter));
            filterIcon.setImageResource(R.drawable.filtericon);
        }

        AlphaAnimation alphaAnim = new AlphaAnimation(visible ? 0 : 1, visible ? 1 : 0);
        alphaAnim.setDuration(300);

        View view = menuMore.findViewById(R.id.moreOverlay);
        view.startAnimation(alphaAnim);

        animateMenuSlide(visible ? -1 : 0, visible ? 0 : -1);
    }

    /**
     * Two devices match only when both the type and the id are non-null and equal. A null device
     * or list yields false. The method keeps the cloud account list free of repeats.
     */
    private boolean containsDevice(LinkedDeviceInfo deviceInfo,
            ArrayList<LinkedDeviceInfo> deviceList) {
        if (deviceInfo == null || deviceList == null) {
            return false;
        }

        for (LinkedDeviceInfo linkedDevice : deviceList) {
            if (linkedDevice.mDeviceType != null &&
                    linkedDevice.mDeviceType.equals(deviceInfo.mDeviceType) &&
                    linkedDevice.mDeviceId != null &&
                    linkedDevice.mDeviceId.equals(deviceInfo.mDeviceId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A long press toggles the item first and then turns on multi-select mode.
     * setMultiSelectMode(true) keeps the selection, so the pressed item stays selected as the
     * first one.
     */
    private void enterSelectMode(ThumbnailList item,int position) {
        final int selectedCount = adapter.toggleSelection(position);
        setMultiSelectMode(true);
        updateSelectionCount(selectedCount, item, adapter.selectionChanged);
        adapter.notifyDataSetChanged();
    }

    /**
     * Collapses the add-device panel, then reuses one lazily built dialog. The unlink_alert
     * template is filled with the device name and type label. Only the OK button is shown, and it
     * just dismisses the dialog.
     */
    private void showUnlinkAlert(String deviceName, String deviceType) {
        toggleAddDevicePanel();
        if (alertDialog == null) {
            alertDialog = new Dialog(this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.alert_settings);
        }
        String note = StringUtils.formatTemplate(getResources().getString(R.string.unlink_alert),
                new String[]{deviceName, deviceType});
        TextView alertNote = (TextView) alertDialog.findViewById(R.id.alert_note);
        alertNote.setText(note);
        Button cancelbtn = (Button) alertDialog.findViewById(R.id.cancel);
        cancelbtn.setVisibility(View.GONE);
        Button deletebtn = (Button) alertDialog.findViewById(R.id.delete);
        deletebtn.setText(getResources().getString(R.string.ok));
        alertDialog.show();

        deletebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Type 0 clears the adapter and reloads from scratch; any other type goes through
     * handleRefreshType, which keeps current items.
     */
    private void applyRefreshType(int refreshType) {
        if (refreshType == 0) {
            if (adapter != null) {
                adapter.clearAll();
            }
            fetchLocalData();
        } else {
            handleRefreshType(refreshType);
        }
    }

    private void handleRefreshType(int refreshType) {
        switch (refreshType) {
            // These values (a new or the same user, from the sign-in and link screens) reload,
            // without clearing the adapter; every other value is ignored.
            case 10001:
            case 10002:
                fetchLocalData();
                break;
            default:
                break;

        }
    }

    /**
     * Consumes the launch intent: setIntent(null) means any later call finds no intent and does
     * nothing. With onResume true, type 0 clears and reloads; with false, type 0 is ignored.
     * Example: onCreate passes true and reloads, and the following onResume call then sees no
     * intent.
     */
    private void handleIntentExtras(boolean onResume) {
        Intent intent = getIntent();
        setIntent(null);
        if (intent != null) {
            if (onResume) {
                previousRefreshType = intent.getIntExtra(
                        ActivityLauncher.EXTRA_REFRESH_TYPE,
                        0);
                applyRefreshType(previousRefreshType);
            } else {
                previousRefreshType = intent.getIntExtra(
                        ActivityLauncher.EXTRA_REFRESH_TYPE,
                        0);
                handleRefreshType(previousRefreshType);
            }
        }
    }

    /**
     * Mode 1 is the normal grid: the query is cleared, the filter reset to all, search hidden,
     * icons restored and the folder mode left. Mode 2 is search entry: the wrapper and keyboard
     * show and the box is cleared. Mode 3 shows search results with a back arrow and the documents
     * tab. Every mode ends by hiding menuMore; any other value only does that.
     */
    private void setViewMode(int mode) {
        switch (mode) {
            case 1:
                searchQuery="";
                filterType=0;
                searchTextView.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.GONE);
                searchWrapper.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                if(!isTablet)
                moreIcon.setVisibility(View.VISIBLE);
                selectionIcon.setVisibility(View.VISIBLE);
                mainMenuIcon.setImageResource(R.drawable.menugallery);
                folderMode=false;
                toggleKeyboard(false,searchTextbox);
                optionLayout.setVisibility(View.VISIBLE);
                fileInfoText.setVisibility(View.VISIBLE);
                selectAllToggle.setVisibility(View.VISIBLE);
                documentsTab.setVisibility(View.GONE);
                // Reapplies the all-type filter with the now empty query, so the grid shows
                // everything again.
                applyCurrentFilter();
                break;
            case 2:
                searchQuery="";
                searchTextView.setVisibility(View.GONE);
                searchCloseIcon.setVisibility(View.GONE);
                searchWrapper.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.GONE);
                if(!isTablet)
                moreIcon.setVisibility(View.GONE);
                selectionIcon.setVisibility(View.GONE);
                folderMode=false;
                toggleKeyboard(true,searchTextbox);
                searchTextbox.setText("");
                optionLayout.setVisibility(View.GONE);
                documentsTab.setVisibility(View.GONE);
                applyCurrentFilter();
                break;

            case 3:
                // The caller must set searchQuery before mode 3, because applyFilter(0) reads it
                // to filter the results and the label below shows it.
                filterType=0;
                applyFilter(filterType);
                searchTextView.setVisibility(View.VISIBLE);   
                mainMenuIcon.setImageResource(R.drawable.backarrowheading);
                folderMode=true;
                searchCloseIcon.setVisibility(View.VISIBLE);
                searchTextView.setText(searchQuery);
                searchWrapper.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
                if(!isTablet)
                moreIcon.setVisibility(View.VISIBLE);
                selectionIcon.setVisibility(View.VISIBLE);
                toggleKeyboard(false,searchTextbox);

                optionLayout.setVisibility(View.VISIBLE);
                fileInfoText.setVisibility(View.GONE);
                selectAllToggle.setVisibility(View.GONE);
                documentsTab.setVisibility(View.VISIBLE);
                break;
            default:
                break;

        }
        menuMore.setVisibility(View.GONE);
    }
    private void setBottomToolbarVisible(boolean visible) {
        if (visible) {
            bottomToolBar.setVisibility(View.VISIBLE);
        } else {
            bottomToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Serves both cancelling (false) and finishing with failures (true). It stops polling, marks
     * the gallery ready and, under lock, on cancel sets the cancel flag and notifies each queued
     * task before clearing the list. Failed is totalSelectCount minus DownloadTask.downloadCount:
     * 5 selected and 3 counted gives 2 failed and shows the error banner.
     */
    private void finishDownload(boolean finished) {

        stopProgressPolling();
        SyncStateManager.getInstance(getApplicationContext()).setGalleryReady(true);

        synchronized (lock) {
            if (!finished) {
                downloadCancelled = true;
                for (DownloadTask downloadTask : downloadTasks) {
                    downloadTask.notifyListener();
                }
            }
            downloadTasks.clear();
        }
        setMenuTouchEnabled(true);

        DownloadNotifier.getInstance(getApplicationContext()).cancel();
        // Includes every selected item not yet counted in downloadCount, so on cancel the items
        // never started count as failed too.
        final int failedcount = totalSelectCount - DownloadTask.downloadCount;
        if (failedcount > 0) {
            errorSection.setVisibility(View.VISIBLE);
        }
        if (!SyncStateManager.getInstance(
                getApplicationContext()).isSyncRunning() && failedcount <= 0) {
            errorSection.setVisibility(View.GONE);
            successSection.setVisibility(View.GONE);
        } else {
            SyncStateManager.getInstance(
                    getApplicationContext()).setSyncRunning(false);
            if (DownloadTask.downloadCount > 0)
                successSection.setVisibility(View.VISIBLE);
            else
                successSection.setVisibility(View.GONE);

            if (DownloadTask.downloadCount > 0) {
                TextView successdescription = (TextView) findViewById(R.id.SuccessDiscription);
                successdescription
                        .setText(DownloadTask.downloadCount + " of " + totalSelectCount + " files downloaded successfully!");
            }
            if (failedcount > 0) {
                TextView failedDiscription = (TextView) findViewById(R.id.ErrorDiscription);
                failedDiscription.setText(failedcount + " of " + totalSelectCount + " files failed to download");
            }

            hideDownloadProgress();          
            DownloadNotifier.getInstance(getApplicationContext())
                    .setFileCount(0);
            if (!finished) {
                // Flattens the per-device groups in download order and takes the entry at index
                // downloadCount, less the files counted before remote downloads began, as the
                // file cut off by the cancel. An index past the end throws and is only logged
                // below.
                ArrayList<ThumbnailList> selfList = new ArrayList<ThumbnailList>();
                try {
                    if (groupedThumbnails != null) {
                        for (int i = 0; i < groupedThumbnails.size(); i++) {
                            ArrayList<ThumbnailList> tempList = groupedThumbnails
                                    .get(i);
                            for (int j = 0; j < tempList.size(); j++) {
                                ThumbnailList thumb = tempList.get(j);
                                selfList.add(thumb);
                            }
                        }
                    }
                    // Example: 2 local copies counted before the groups formed and 3 total counted
                    // at cancel give index 1, the second remote item.
                    ThumbnailList deviceItem = selfList
                            .get(DownloadTask.downloadCount - preCountedDownloads);
                    // The entry's fields are filled by position: local path holds the file name,
                    // title the size, remote id the device id, checksum the tid, and remote path
                    // the cancel message.
                    CloudFileInfo failedItem = new CloudFileInfo();
                    failedItem.setLocalPath(deviceItem.fileName);
                    failedItem.setTitle(deviceItem.size + "");
                    failedItem.setRemoteId(deviceItem.deviceid);
                    failedItem.setChecksum(deviceItem.tid);
                    failedItem.setRemotePath(getApplicationContext().getResources().getString(R.string.download_cancel));
                    // The count is stored as text. Example: 2 failed overall, one of them already
                    // counted by DownloadTask.failedCount, gives "1".
                    failedItem.setMimeType((failedcount - DownloadTask.failedCount ) + "");
                    DownloadTask.downloadEntries.add(failedItem);
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG7, e);
                }

            }
        }
        // Both tallies are reset at the end, so the next download and the next selection start
        // from zero.
        downloadedSizeTotal = 0L;
        selectedCount = 0;
    }

    /**
     * Always starts the device sync service and a device list fetch, even offline. Offline it
     * shows a toast and returns false. Online it shows the spinner, resumes an unfinished full
     * fetch from its stored index, starts the task, server-sync and reconciliation services, asks
     * every source to sync, calls presenter.syncFiles and returns true.
     */
    private boolean startServicesAndSync(boolean showToast) {
        boolean syncStarted = false;
        SyncStateManager prefs = SyncStateManager.getInstance(getApplicationContext());
        Intent startIntent = new Intent(this, DeviceSyncService.class)
                .putExtra("Auth", "Xd1-secret-intent");
        startService(startIntent);
        (new GetDevicesTask(getApplicationContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (!NetworkHelper.isNetworkAvailable(this, false)) {
            Toast.makeText(this, R.string.network_is_unavailable_for_sync, Toast.LENGTH_LONG).show();
        } else {
            // Starting services to handle refresh button click
            showLoading();
            if (!prefs.isFullFetchComplete()) {
                int startIndex = prefs.getFullFetchIndex();
                Intent fullFetchIntent = new Intent(this, FullFetcherService.class);
                fullFetchIntent.putExtra("start_index", startIndex);
                startService(fullFetchIntent);
            }

            startService(new Intent(this, GetTasksIntentService.class));

            requestSyncData();
            requestSourceData();
            Intent reconIntent=new Intent(getApplicationContext(), ReconciliationService.class);

            reconIntent.putExtra("is_refresh", true);
            startService(reconIntent);
            presenter.syncFiles();
            syncStarted = true;
        }

        return syncStarted;
    }

    /**
     * The stored list is cast to ArrayList, so getLinkedDevices must hand back an ArrayList or the
     * cast throws. Icons load on the thread pool unless skipIcons is set, and onIconsLoaded
     * receives them.
     */
    private void loadLinkedDevices(boolean skipIcons) {
        SyncStateManager prefs = SyncStateManager.getInstance(getApplicationContext());
        ArrayList<LinkedDeviceInfo> deviceList = (ArrayList<LinkedDeviceInfo>) prefs.getLinkedDevices();
        if (deviceList != null) {
            updateLinkedDevices(deviceList);
        }

        if (!skipIcons) {
            (new DeviceIconLoadTask(this, this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The panel's onResume runs at once. A second refresh is posted to the UI thread after 15000
     * ms (15 s), with the null check made again when it runs and any exception logged. Each call
     * posts its own runnable, so the receivers and onResume can queue several refreshes.
     */
    private void scheduleAccountRefresh() {
        if (addAccountAndDevice != null) {
            addAccountAndDevice.onResume();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (addAccountAndDevice != null) {
                        try {
                            refreshAddDevicePanel();
                            addAccountAndDevice.refreshAll();
                            refreshAddDevicePanel();
                        } catch (Exception e) {
                            ExceptionLogger.logException(TAG7, e);
                        }
                    }
                }
            }, 15000L);
        }
    }
    /**
     * Tab selection: 0 all, 1 photos, 2 videos, 3 favourites, 4 documents, matching the search
     * types in applyFilter and applyCurrentFilter. It is saved in the instance state.
     */
    private int filterType = 0;

    /**
     * Created with the activity on the UI thread; progressRunnable is posted to it, so ticks never
     * overlap with other UI work.
     */
    private Handler handler = new Handler();
    /**
     * Each tick, under lock, asks every queued task to update its progress, posts itself again 500
     * ms later and redraws the bar. It stops only when a tick finds downloadInProgress false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadInProgress) {
                synchronized (lock) {
                    for (DownloadTask task : downloadTasks) {
                        task.updateProgress();
                    }
                }
                handler.postDelayed(this, 500);
                updateDownloadProgress();
            }
        }
    };
    /**
     * Stops any earlier chain first, so at most one polling chain is queued; the first tick comes
     * after 1000 ms.
     */
    private void startProgressPolling() {
        stopProgressPolling();
        downloadInProgress = true;
        handler.postDelayed(progressRunnable, 1000);
    }
    /**
     * Removes the pending tick and clears the flag, so even a tick posted later returns without
     * rescheduling.
     */
    private void stopProgressPolling() {
        handler.removeCallbacks(progressRunnable);
        downloadInProgress = false;
    }

    /**
     * Scales the downloaded fraction to the bar's 0–500 range set in showDownloadProgressUi.
     * Example: 250 of 1000 bytes gives 0.25 × 500 = 125. When both sizes are 0, the float division
     * yields NaN, which casts to 0.
     */
    private void updateDownloadProgress() {

        if (downloadProgressBar != null) {
            long dledSize = DownloadTask.getDownloadedSize();
            float progress = ((float) dledSize / DownloadTask.totalSize) * 500.0f;
            LogRouter.debug(TAG7, "inside multiple Progress=" + progress
                    + " :DownloadedSize=" + dledSize + " :TotalSize=" + DownloadTask.totalSize);
            downloadProgressBar.setProgress((int) progress);
        }

    }
    private TextView errorSettingText;
    private Dialog alertDialog;
    private Dialog errorDialog;
    private TextView closeErrorText;
    private ImageView tickButton;
    private EditText locationEdit;
    private ThumbnailviewEntity currentEntity;
    private TextView filterText;
    private ImageView filterIcon;
    private TextView errorPopupText;
    private PersistentDataStorage persistentStorage;
    /**
     * Watches source content and rebuilds the filter groups on change; it is unregistered in
     * onDestroy.
     */
    private ContentObserver sourceObserver;
    /**
     * Mirrors the stored file-info preference: onCreate applies it to the adapter's date headers
     * and to the toggle, and the toggle writes changes back.
     */
    private boolean showFileInfo = true;
    private View eventTagEdit;
    private RelativeLayout eventTagLayout;
    private RelativeLayout successSection;
    private TextView successSetting;
    private View selectModeView;
    private TextView selectCancel;
    private ImageView selectionIcon;
    private int thumbnailSize;
    private int thumbnailSpacing;
    private RelativeLayout optionLayout;
    private TextView fileInfoText;
    private EditText searchTextbox;
    private ImageView searchCloseButton;
    /**
     * Empty means no text filter. It is combined with filterType into the JSON given to the
     * adapter's Filter.
     */
    private String searchQuery = "";
    private RelativeLayout errorSection;
    private boolean refreshPending = false;
    private GalleryPresenter presenter;

    /**
     * Assigned in onCreate before registerReceivers, so every receiver that reads it finds it set.
     */
    private SyncStateManager appPrefs;
    /**
     * Handles the reload action. Any exception is logged, so a failing reload cannot break the
     * receiver. The link-in-progress flag is cleared after the fetch is requested.
     */
    private BroadcastReceiver reloadLocalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            try {
                LogRouter.debug(TAG7,
                        "LoadLocalDataReceiver onReceive");
                // The reload's files replace what the grid holds, so a file gone from the phone leaves it.
                adapter.replaceOnNextData();
                presenter.fetchFiles();                  
                SyncStateManager.getInstance(
                        getApplicationContext()).setLinkInProgress(false);

            } catch (Exception e) {
                ExceptionLogger.logException(TAG7, e);
            }

        }
    };

    /**
     * Ignored without extras or while the adapter is empty. Note the argument order: the new name
     * comes first, then the old one. The current filter is reapplied so the renamed item lands in
     * the right place.
     */
    private BroadcastReceiver renameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.debug(TAG7,
                    "Rename onReceive:" + intent);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String oldName = bundle.getString("oldName");
                String newName = bundle.getString("newName");
                if (adapter != null && !adapter.isEmpty()) {
                    adapter.renameFileInCache(newName, oldName);
                    applyCurrentFilter();

                }
            }

        }
    };
    /**
     * A true value of the boolean extra shows the network error banner and hides the account
     * banner and in-app notification. If a download or multi-select is running, the alert whose OK
     * cancels the download appears. Otherwise the error banner hides, and the panel comes back
     * unless the download area is showing.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.debug(TAG7,
                    "onReceive:" + intent);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean noConnectivity = bundle.getBoolean(
                        "c0nnectst@t", false);
                LogRouter.debug(TAG7,
                        "onReceive() noConnection=" + noConnectivity
                                + " bundle=" + bundle);
                if (noConnectivity) {
                    errorGeneral.setVisibility(View.VISIBLE);
                    hideAccountBanner();
                    notificationInApp.hide(true);
                    if (SyncStateManager.getInstance(getApplicationContext()).isSyncRunning()) {
                        showAlertDialog(R.string.no_network_while_donwloading, false);
                    }

                }

                else {
                    errorGeneral.setVisibility(View.GONE);                   
                    if (downloadWrapper.getVisibility() != View.VISIBLE) {
                        refreshAddDevicePanel();
                    }
                }
            }

        }
    };
    /**
     * Clears the stored linked-device flag and refetches devices. For the given device id, a
     * stored filter equal to it (ignoring case) is cleared. When an unlink refresh is pending,
     * devices reload without icons, the grid reloads and the flag is cleared. The alert needs both
     * a non-empty name and label.
     */
    private BroadcastReceiver serverRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.debug(TAG7,
                    "mServerRefreshRequest onReceive:" + intent);
            String deviceName = "";
            String deviceLabel = "";
            SyncStateManager.getInstance(getApplicationContext()).setLinkedDeviceInfo(false);
            (new GetDevicesTask(context)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (intent != null) {
                String deviceId = intent.getStringExtra("deviceId");

                deviceName = SyncStateManager.getInstance(getApplicationContext()).getDeviceNameFor(deviceId);
                deviceLabel = SyncStateManager.getInstance(getApplicationContext()).lookupDeviceName(deviceId);

                String filterDeviceIds=appPrefs.getFilterDeviceNames();

                if(deviceId!=null && deviceId.equalsIgnoreCase(filterDeviceIds))
                {
                    appPrefs.setFilterDeviceNames("");
                }

                if (SyncStateManager.getInstance(context.getApplicationContext()).isRefreshUnlinkPending()) {
                    loadLinkedDevices(true);
                    if (adapter != null) {
                        adapter.clearAll();
                    } else {
                        updateEmptyState();
                    }
                    fetchLocalData();
                    SyncStateManager.getInstance(context.getApplicationContext()).setRefreshUnlinkPending(false);
                }
            }
            if (!deviceName.equals("") && !TextUtils.isEmpty(deviceLabel)) {
                showUnlinkAlert(deviceName, deviceLabel);
            }
            scheduleAccountRefresh();
        }
    };

    /**
     * A total of 0 is ignored, so the counts keep the last non-zero value. When the grid is empty,
     * this device's source status is 2 and no sources exist, the spinner is hidden. The database
     * is queried again in every case.
     */
    private BroadcastReceiver fullFetchProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.debug(TAG7,
                    "mFullFetchProgressReceiver onReceive()");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int total = bundle.getInt("TOTAL_FileS");
                LogRouter.info(TAG7,
                        "total file fetched=" + total);
                if (total != 0) {
                    totalFileCount = total;
                    fetchedFileCount = total;
                }
            }
            if (adapter != null && adapter.getCount() == 0) {
                int sourceStatus = appPrefs.getSourceStatus(appPrefs.getCachedDeviceId());
                List<ISource> sourceList = SourceFactory
                        .getFactory(getApplicationContext()).getSourceList();
                if (sourceStatus == 2 && (sourceList == null || sourceList.size() == 0)) {
                    hideLoading();
                }
            }
            fetchDataFromDatabase();

        }
    };

    private boolean unusedFlag = false;

    /**
     * For SourceAdded, a new source of the given type receives a token built from the extras; the
     * access token also serves as the OAuth token, and it is saved only when the source exists.
     * For SourceUpdated, each source whose token and user id match (ignoring case) is logged out
     * and a fresh source of a fixed type is authenticated. Other task names do nothing.
     */
    private BroadcastReceiver accessTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final String serviceAccessToken = bundle
                        .getString("serviceaccesstoken");
                final String serviceUserId = bundle.getString("ServiceUserId");
                final String taskname = bundle.getString("TaskName");

                final String serviceId = bundle.getString("DeviceType");
                String serviceName = bundle.getString("DeviceName");

                List<ISource> sourceList = SourceFactory.getFactory(
                        getApplicationContext()).getSourceList();
                if (taskname.equalsIgnoreCase("SourceAdded")) {

                    String deviceId = bundle.getString("DeviceId");
                    ISource source = SourceFactory.getFactory(
                            GalleryViewExt.this).getSourceNewInstance(serviceId);
                    SourceToken token = new SourceToken();
                    token.setAccessToken(serviceAccessToken);
                    token.setDeviceId(deviceId);
                    token.setIsAuthenticated(true);
                    token.setOAuthToken(serviceAccessToken);
                    token.setUserId(serviceUserId);
                    token.setSourceName(serviceId);
                    token.setUserName(serviceName);
                    if (source != null) {
                        source.setSourceToken(token);
                        PersistentDataStorage persistentStorage = new PersistentDataStorage(
                                context);
                        persistentStorage.insertSourceToken(token, true);

                    }
                } else if (taskname.equalsIgnoreCase("SourceUpdated")) {
                    for (int i = 0; i < sourceList.size(); i++) {
                        ISource source = sourceList.get(i);
                        SourceToken sourceToken = source.getSourceToken();
                        String cloudToken = sourceToken.getAccessToken();
                        String cloudUserId = sourceToken.getUserId();
                        if (serviceAccessToken.equalsIgnoreCase(cloudToken)
                                && serviceUserId.equalsIgnoreCase(cloudUserId)) {
                            SourceFactory.getFactory(getApplicationContext()).logOut(source);
                            ISource source1 = SourceFactory.getFactory(
                                    GalleryViewExt.this).getSourceNewInstance(
                                            "Facebook");
                            SourceToken sourceToken2 = new SourceToken();
                            sourceToken2.setAccessToken(serviceAccessToken);
                            // The new token's device id is the current time in milliseconds, as
                            // text.
                            String deviceId = String.valueOf(System
                                    .currentTimeMillis());
                            sourceToken2.setDeviceId(deviceId);
                            sourceToken2.setIsAuthenticated(true);
                            sourceToken2.setOAuthToken(serviceAccessToken);
                            sourceToken2.setUserId(serviceUserId);
                            sourceToken2.setSourceName("Facebook");
                            if (source1 != null) {
                                source1.finishAuthentication(sourceToken2);
                            }

                        }

                    }

                }

            }

        }
    };
    /**
     * Refetches the device list (a failure to start the task is logged), clears the stored flag,
     * rebuilds the filter groups with icons and queues a panel refresh.
     */
    private BroadcastReceiver linkedDeviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                (new GetDevicesTask(context)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                ExceptionLogger.logException(TAG7, e);
            }
            SyncStateManager.getInstance(
                    getApplicationContext()).setLinkedDeviceInfo(false);
            loadLinkedDevices(false);
            scheduleAccountRefresh();
        }
    };

    /**
     * Reads how many files finished and failed, updates the notifier and, when both sum to the
     * selection, completes the download: 4 done and 1 failed out of 5 completes it. The success
     * banner and notifier are cleared after 120000 ms (two minutes). With failures,
     * finishDownload(true) rewrites the banners with counts.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int progress = intent.getIntExtra(
                        "progress", 0);
                int failedImageCount = intent.getIntExtra(
                        "failed_count", 0);

                // The bar is looked up lazily, because a progress broadcast can arrive before
                // showDownloadProgressUi has stored it.
                if (downloadProgressBar == null)
                    downloadProgressBar = (ProgressBar) findViewById(R.id.downloadbar);

                // A failed task still set when a progress broadcast arrives is added to downloadEntries
                // once. Its remote path is replaced by the message XD1UIService returns for it.
                if (DownloadTask.lastErrorEntry != null
                        && DownloadTask.lastErrorEntry.isUploaded()) {
                    String filePath = XD1UIService
                            .getErrorMessage(getApplicationContext(),
                                    DownloadTask.lastErrorEntry.getStatus(),
                                    DownloadTask.lastErrorEntry.getRemoteId());
                    DownloadTask.lastErrorEntry.setRemotePath(filePath);
                    DownloadTask.downloadEntries
                            .add(DownloadTask.lastErrorEntry);
                    DownloadTask.lastErrorEntry = null;
                }
                DownloadNotifier.getInstance(getApplicationContext())
                        .updateProgress(progress, totalSelectCount);
                if (progress + failedImageCount == totalSelectCount) {
                    stopProgressPolling();
                    selectedCount = 0;
                    SyncStateManager.getInstance(
                            getApplicationContext()).setSyncRunning(false);

                    successSection.setVisibility(View.VISIBLE);
                    setMenuTouchEnabled(true);
                    // Tablets join the two messages with a space and phones with a line break; the
                    // second message reflects that downloads also mark each item as a favourite.
                    String success = getResources().getBoolean(R.bool.isTablet) ? getString(R.string.download_success) + " " + getString(R.string.download_success_added_to_favourite)
                            : getString(R.string.download_success) + "\n" + getString(R.string.download_success_added_to_favourite);

                                    DownloadNotifier.getInstance(getApplicationContext())
                            .refresh();
                    hideDownloadProgress();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            DownloadNotifier.getInstance(getApplicationContext())
                                    .cancel();
                            successSection.setVisibility(View.GONE);
                        }
                    }, 120000);

                    if (failedImageCount == 0) {
                        TextView successdescription = (TextView) findViewById(R.id.SuccessDiscription);
                        successdescription.setText(success);
                    } else {
                        finishDownload(true);
                    }
                }

            }

        }

    };

    /**
     * Only redraws the bar from the shared static sizes; completion is handled by the progress
     * receiver.
     */
    private BroadcastReceiver multipleDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateDownloadProgress();

        }
    };

    /**
     * DATE grouping uses 2 grid columns and every other criterion uses 4; the second option passed
     * in is not read here.
     */
    private SortBySelectionView.SelectionListener sortSelectionListener = new SortBySelectionView.SelectionListener() {

        @Override
        public void onSelected(SortOption cameraSort, SortOption viewBy) {
            presenter.setSortVisible(false,sortWrapper);
            adapter.setGrouping(cameraSort.getCriteria());
            if(cameraSort.getCriteria()==GroupingCriteria.DATE)
            gridView.setNumColumns(2);
            else
            gridView.setNumColumns(4);
        }

        @Override
        public void onConfirm() {
            presenter.setSortVisible(false, sortWrapper);
        }
    };

    /**
     * Shows the file-count message only while the add-device panel's collapse layout is INVISIBLE
     * or GONE, then hides the account banner, the same rule as showInAppNotification but without
     * analytics.
     */
    private BroadcastReceiver fileCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String noOfFiles = intent.getStringExtra("description");
            if (addAccountAndDevice.collapseLayout.getVisibility() == View.INVISIBLE
                    || addAccountAndDevice.collapseLayout.getVisibility() == View.GONE) {
                notificationInApp.show(noOfFiles, inAppListener);
                hideAccountBanner();
            }
        }
    };
    /**
     * Built fresh on each tablet source-filter tap; onFilterChosen dismisses it and updates the
     * source label.
     */
    HorizontalPopup sourcePopup;
    /**
     * Maps toolbar buttons to delete confirmation, download, favourite and tag; share does
     * nothing.
     */
    private BottomToolBar.ToolBarListener bottomToolBarListener = new BottomToolBar.ToolBarListener() {
        @Override
        public void onDelete() {
            showSelectionMenu();
        }

        @Override
        public void onDownload() {
            startDownloadSelected();
        }

        @Override
        public void onFavourite() {
            favoriteSelectedFiles();
        }

        @Override
        public void onShare() {

        }

        @Override
        public void onTag() {
            tagSelectedFiles();
        }

    };

    /**
     * Needs at least one selected item, otherwise a toast explains. It opens the tag editor
     * already editable (tick shown, edit hidden), hides the toolbar and shows the keyboard; the
     * tick button later calls submitTag.
     */
    private void tagSelectedFiles() {
        selectedThumbnails = adapter.getSelectedItems();
        if (selectedThumbnails != null && selectedThumbnails.size() > 0) {
            tagFeature.setVisibility(View.VISIBLE);
            bottomToolBar.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
            tickIcon.setVisibility(View.VISIBLE);
            userTagEdit.setText("");
            userTagEdit.setEnabled(true);
            userTagEdit.requestFocus();
            InputMethodManager imgr = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(userTagEdit, 0);
            AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Gallery - All",
                    "Tag selected files",
                    "Tagged selected files", 1L);
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.String_Empty_Selection_For_Tagging,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Analytics are sent first, even for an empty selection. A non-empty selection bumps the
     * favourite counter, sends one request per item and leaves multi-select mode.
     */
    private void favoriteSelectedFiles() {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                "Unified Gallery - All",
                "Marked favorite to selected files",
                "Favorited selected files", 1L);
        selectedThumbnails = adapter.getSelectedItems();
        if (selectedThumbnails.size() > 0) {
            SyncStateManager.getInstance(
                    getApplicationContext()).incrementFavoriteClicked();
            setSelectionMode(selectedThumbnails, false);
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    R.string.String_Empty_Selection_For_Favorite_Tagging,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Menu touch is disabled first. Offline, an OK-only alert cancels via finishDownload(false).
     * On mobile data with the preference set and no prior confirmation, the confirm dialog sets
     * downloadConfirmed and calls this method again. Otherwise the shared counters are reset, the
     * selection is split into local copies, cache hits and remote groups, and a worker thread
     * queues the remote groups.
     */
    private void startDownloadSelected() {
        // Clears the polling flag, so any tick still pending from an earlier download stops
        // rescheduling before this one is set up.
        downloadInProgress=false;
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                "Unified Gallery - All",
                "Download selected files",
                "Selected files Download started", 1L);
        setMenuTouchEnabled(false);
        if (!NetworkHelper.isNetworkAvailable(
                getApplicationContext(), false)) {
            showAlertDialog(R.string.no_network_while_donwloading, false);
        } else {
            if (!downloadConfirmed && !NetworkHelper.isWifiConnected(
                    getApplicationContext())
                    && SyncStateManager.getInstance(
                            getApplicationContext()).isDownloadOnMobileDataEnabled()) {
                showAlertDialog(R.string.download_using_data, true);
            } else {
                downloadConfirmed = false;
                hideAccountBanner();
                if (successSection != null) {
                    successSection.setVisibility(View.GONE);
                }
                if (errorSection != null) {
                    errorSection.setVisibility(View.GONE);
                }
                SyncStateManager.getInstance(
                        getApplicationContext()).setGalleryReady(false);
                DownloadNotifier.getInstance(getApplicationContext())
                        .cancel();
                // These DownloadTask fields are static and shared by every task, so they are reset
                // before any task starts, or counts and errors from a previous download would mix
                // in.
                DownloadTask.downloadEntries = new ArrayList<CloudFileInfo>();
                DownloadTask.downloadedPaths = new ArrayList<String>();
                DownloadTask.resetDownloadProgress();
                totalSelectCount = 0;
                downloadedSizeTotal = 0;
                DownloadTask.downloadCount = 0;
                DownloadTask.failedCount = 0;

                DownloadTask.lastErrorEntry = null;
                selectedThumbnails = adapter.getSelectedItems();
                // Counts every selected item, including local and cached ones, so completion
                // compares against the full selection.
                totalSelectCount = selectedThumbnails.size();
                if (selectedThumbnails.size() > 0) {
                    if (selectedThumbnails.size() > 1) {
                        AnalyticsManager.getInstance(getApplicationContext())
                                .trackEvent(
                                        "Unified Gallery - All",
                                        "Download file Count",
                                        "Count of files selected for download " + String
                                                .valueOf(selectedThumbnails.size()), 1L);

                    }
                    // Each downloaded item is also marked favourite; passing true keeps
                    // multi-select mode, so the sync-running flag stays set while downloading.
                    setSelectionMode(selectedThumbnails, true);

                    // Items from this device are copied now and counted at once; other device ids
                    // are collected once each, in first-seen order. Example: selection A1 (this
                    // device), B1, C1, B2 gives device list [B, C] and downloadCount 1.
                    ArrayList<String> deviceList = new ArrayList<String>();
                    for (int j = 0; j < selectedThumbnails.size(); j++) {
                        ThumbnailList thumb = selectedThumbnails.get(j);
                        if (!thumb.deviceid.equals(SyncStateManager.getInstance(
                                getApplicationContext()).getCachedDeviceId())
                                && !deviceList.contains(thumb.deviceid)) {
                            deviceList.add(thumb.deviceid);
                        } else if (thumb.deviceid.equals(SyncStateManager
                                .getInstance(getApplicationContext())
                                .getCachedDeviceId())) {
                            downloadedSizeTotal = downloadedSizeTotal
                                    + selectedThumbnails.get(j).size;
                            String extractfileName = thumb.fileName;
                            DownloadTask.downloadCount++;
                            downloadFile(thumb.filePath + thumb.fileName,
                                    false, extractfileName);
                        }
                    }
                    // An existing cache file named deviceId_tid under this folder marks an item
                    // already fetched: it is counted as done and left out of the tasks, but its
                    // size still adds to the total. Example: if B2 is cached, the groups are [B1]
                    // and [C1] and the count becomes 2.
                    String lpath = CacheManager.getInstance(getApplicationContext())
                            .getRemoteDir() + File.separator + "local/";
                    groupedThumbnails = new ArrayList<ArrayList<ThumbnailList>>();
                    for (int i = 0; i < deviceList.size(); i++) {
                        ArrayList<ThumbnailList> tempList = new ArrayList<ThumbnailList>();
                        for (int j = 0; j < selectedThumbnails.size(); j++) {
                            ThumbnailList thumb = selectedThumbnails.get(j);
                            if (thumb.getDeviceid().equals(deviceList.get(i))) {
                                File file = new File(lpath
                                        + thumb.getDeviceid()
                                        + "_" + thumb.tid);
                                if (!file.exists())
                                    tempList.add(thumb);
                                else {
                                    DownloadTask.downloadCount++;
                                }

                                downloadedSizeTotal = downloadedSizeTotal
                                        + thumb.size;
                            }
                        }
                        // A device whose items are all cached adds no group, so no task is made
                        // for it.
                        if (tempList.size() > 0)
                            groupedThumbnails.add(tempList);
                    }
                    DownloadTask.totalSize = downloadedSizeTotal;
                    // Taken after the local and cached counting, so finishDownload can subtract it
                    // from downloadCount to index the remote items.
                    preCountedDownloads = DownloadTask.downloadCount;
                    showDownloadProgressUi();
                    // Cleared before the worker starts, so a cancel from a previous download
                    // cannot stop this one.
                    synchronized (lock) {
                        downloadCancelled = false;
                        downloadTasks.clear();
                    }
                    // With no remote groups, everything was local or cached: the progress UI hides
                    // at once, and the success banner shows unless refreshPending is set.
                    if (groupedThumbnails != null
                            && groupedThumbnails.size() > 0) {
                        downloadInProgress = true;
                        startProgressPolling();
                        AnalyticsManager
                                .getInstance(getApplicationContext())
                                .trackEvent(
                                        "Unified Gallery - All",
                                        "Download from Remote device",
                                        "Download from Remote device initiated from Unified Gallery",
                                        1L);
                        // Runs on its own thread, so the per-item link lookups do not block the UI
                        // thread. Checking the cancel flag and adding the task under the same lock
                        // means a task is either queued before a cancel, and then notified by
                        // finishDownload, or never queued.
                        new Thread(new Runnable() {
							@Override
                            public void run() {
                                SourceFactory sourceFactory = SourceFactory
                                        .getFactory(getApplicationContext());
                                for (int i = 0; i < groupedThumbnails.size(); i++) {
                                    ArrayList<ThumbnailList> tempList = groupedThumbnails
                                            .get(i);
                                    for (ThumbnailList thumbnailList : tempList) {
                                        // getSource must return a SyncSource or null for this cast
                                        // to hold; only sources whose token names GoogleDrive get
                                        // a download link and token set on the item.
                                        SyncSource source = (SyncSource) sourceFactory.getSource(thumbnailList.mSourceId);
                                        if (source != null && source.getSourceToken() != null && "GoogleDrive".equalsIgnoreCase(source.getSourceToken().getSourceName())) {
                                            GoogleDriveRESTClient client = new GoogleDriveRESTClient(source);
                                            thumbnailList.mDownloadPath = client.getDownloadLink(thumbnailList.remoteId);
                                            thumbnailList.cloudToken = source.getSourceToken().getAccessToken();
                                            AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Unified Gallery - All",
                                                    "Download from GoogleDrive",
                                                    "Download from GoogleDrive", 1L);
                                        }

                                    }
                                    DownloadTask task = new DownloadTask(getApplicationContext(),
                                            tempList);
                                    synchronized (lock) {
                                        if (downloadCancelled) {
                                            // Returning ends the whole loop, so groups after a
                                            // cancel are never queued.
                                            return;
                                        }
                                        ThreadPools.execute(task);
                                        downloadTasks.add(task);
                                    }
                                }

                            }
                        }).start();
                    } else {
                        hideDownloadProgress();
                        if (refreshPending) {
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
     * The notifier shows progress only when the status preference is on; otherwise it just records
     * the file count. The bar's max of 500 matches the scale in updateDownloadProgress. Example
     * text: "Downloading (3) files (" followed by the formatted total size and ")".
     */
    private void showDownloadProgressUi() {

        if (SyncStateManager.getInstance(getApplicationContext()).isDownloadStatusEnabled())
            DownloadNotifier.getInstance(getApplicationContext()).start(totalSelectCount); else DownloadNotifier.getInstance(getApplicationContext()).setFileCount(totalSelectCount);

        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadbar);
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setMax(500);
        downloadWrapper.setVisibility(View.VISIBLE);
        findViewById(R.id.cancelDownload).setVisibility(View.VISIBLE);
        findViewById(R.id.download_Progress).setVisibility(View.VISIBLE);
        TextView downloadDis = (TextView) findViewById(R.id.downloadDiscription);
        downloadDis.setVisibility(View.VISIBLE);
        downloadDis.setText("Downloading (" + totalSelectCount
                + ") files (" + SizeUtils.formatSize(downloadedSizeTotal) + ")");
    }
    /**
     * The adapter calls this after its data changes, so the empty-state text and spinner follow
     * the current contents.
     */
    @Override
    public void onDataChanged() {
        updateEmptyState();
    }

    /**
     * Result of a tag request started by postAttributes; only success clears the tag text.
     */
    @Override
    public void onResult(boolean status) {
        if (status) {
            Toast.makeText(getBaseContext(), "Tagged Successfully",
                    Toast.LENGTH_LONG).show();
            userTagEdit.setText("");

        } else {
            Toast.makeText(getBaseContext(), "Tagging Failed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSilentResult(boolean status) {

    }
    
    /**
     * The sync-running flag in SyncStateManager is the multi-select flag read by openItem,
     * onBackPressed, the connectivity receiver and finishDownload. Entering keeps the current
     * selection; leaving clears the flag, the toolbar, the select bar and the selection, then
     * redraws. The adapter must already exist.
     */
    public void setMultiSelectMode(boolean selected) {
        if (selected) {
            SyncStateManager.getInstance(
                    getApplicationContext()).setSyncRunning(true);
            selectHeading.setText(getResources().getString(R.string.select_items));
            selectModeView.setVisibility(View.VISIBLE);

        } else {
            SyncStateManager.getInstance(
                    getApplicationContext()).setSyncRunning(false);
            setBottomToolbarVisible(false);
            selectModeView.setVisibility(View.GONE);
            adapter.clearSelection();
            LogRouter.verbose(TAG7,
                    "setMultiSelecMOde notifyDataSetChanged()");
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Enters search entry mode and adds the document view files to the adapter, so documents can
     * be searched too, then hides the menu and account banner.
     */
    private void showSearchWrapper() {
        setViewMode(2);
        adapter.addData(appPrefs.getDocumentViewFiles());
        searchTextbox.setFocusable(true);
        menuMore.setVisibility(View.GONE);
        hideAccountBanner();

    }
    /**
     * The count is shown as a result count. With the query "cats", 0 gives the no_search_result
     * text, 1 gives "1 Result for cats" and 7 gives "7 Results for cats". An externally launched
     * search takes the text from searchQuery instead of the box; empty text hides the label.
     */
    @Override
    public void onSelectedCountChanged(int selectedCount) {

        String searchText = searchTextbox.getText().toString();
        if(fromExternalIntent)
            searchText = searchQuery;

        if (!searchText.isEmpty()) {
            searchCountText.setVisibility(View.VISIBLE);
            if (selectedCount == 0)
                searchCountText
                        .setText(getResources().getString(R.string.no_search_result));
            else if (selectedCount == 1)
                searchCountText.setText(selectedCount + " Result" + " for "
                        + searchText);
            else
                searchCountText.setText(selectedCount + " Results" + " for "
                        + searchText);
        } else {
            searchCountText.setVisibility(View.GONE);

        }
    }

    /**
     * Shows the message only while the add-device panel's collapse layout is INVISIBLE or GONE, so
     * it never overlaps the expanded panel.
     */
    public void showInAppNotification(String message) {
        if (addAccountAndDevice.collapseLayout.getVisibility() == View.INVISIBLE
                || addAccountAndDevice.collapseLayout.getVisibility() == View.GONE) {
            notificationInApp.show(message, inAppListener);
            AnalyticsManager.getInstance(getApplicationContext())
                    .trackEvent("Notification",
                            "Inapp notification", "Put inapp notification type", 1L);
            hideAccountBanner();
        }
    }

    /**
     * Registers ten receivers on LocalBroadcastManager, so only broadcasts sent through the app's
     * own manager reach them and onReceive runs on the UI thread. unregisterReceivers releases the
     * same ten.
     */
    private void registerReceivers() {

        LocalBroadcastManager.getInstance(this).registerReceiver(
                reloadLocalReceiver,
                new IntentFilter("reload_local_data"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                renameReceiver,
                new IntentFilter("FileFolderrename"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                connectivityReceiver, new IntentFilter("c0nnect!v!tyst@t"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                serverRefreshReceiver,
                new IntentFilter("unlinkRefresh"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                accessTokenReceiver,
                new IntentFilter("accesstoken_received"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadProgressReceiver,
                new IntentFilter("progress_status"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                multipleDownloadReceiver,
                new IntentFilter("com.xd1.progress.multiple.download.receiver"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                fullFetchProgressReceiver,
                new IntentFilter("full.fetch.gallery.receiver"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                linkedDeviceReceiver,
                new IntentFilter("getLinkedDeviceInfo"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                fileCountReceiver,
                new IntentFilter("broadCastType.file.count.notification"));

    }

    /**
     * Releases each receiver from registerReceivers; an exception is logged at info level instead
     * of propagating out of onDestroy.
     */
    private void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    reloadLocalReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    renameReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    connectivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    serverRefreshReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    accessTokenReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    fullFetchProgressReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    linkedDeviceReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    fileCountReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    multipleDownloadReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    downloadProgressReceiver);
        } catch (Exception exception) {
            LogRouter.info(TAG7,
                    "Error while unregistering mReceiver"
                            + exception);
        }
    }

    /**
     * Uses the same type mapping as applyFilter but builds the JSON with RequestJsonBuilder and
     * leaves the tab visuals alone. Filter.filter runs asynchronously, so getCount below reflects
     * the items before this filtering finishes. An unknown type filters nothing.
     */
    public void applyCurrentFilter()
    {
        switch (filterType) {
            case 0:
                adapter.getFilter().filter( RequestJsonBuilder.buildSearchRequest("all",searchQuery));
                break;
            case 1:
                adapter.getFilter().filter( RequestJsonBuilder.buildSearchRequest("isphotos",searchQuery));
                break;
            case 2:
                adapter.getFilter().filter( RequestJsonBuilder.buildSearchRequest("isvideo",searchQuery));
                break;
            case 3:
                adapter.getFilter().filter( RequestJsonBuilder.buildSearchRequest("isFavourite",searchQuery));
                break;
            case 4:
                adapter.getFilter().filter( RequestJsonBuilder.buildSearchRequest("doc",searchQuery));
                break;
            default:
                break;
        }
        if(adapter.getCount()==0)
            hideLoading();
    }
    
    /**
     * Shows the spinner and the empty-state text together; hideLoading hides both.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the side menu. If this device's id is in the unlink list, its link is removed using
     * the cached profile id before files are fetched with the spinner showing. The local variable
     * shadows the appPrefs field.
     */
    private void fetchLocalData() {
        LogRouter.info(TAG7,
                "fetchLocalData()");
        populateMenuItems();
        SyncStateManager appPrefs = SyncStateManager.getInstance(getApplicationContext());
        if (appPrefs.getUnlinkDeviceIds().contains(appPrefs.getCachedDeviceId())) {
            appPrefs.removeDeviceLink(appPrefs.getCachedDeviceId(), appPrefs.getCachedProfileId());
        }
        showLoading();
        LogRouter.info(TAG7, "loader");
        presenter.fetchFiles();
      
    }

    /**
     * Fetches without showing the spinner or rebuilding the menu, for updates while the grid
     * already shows data.
     */
    private void fetchDataFromDatabase() {
        LogRouter.info(TAG7, "fetchdataFromDatabase()");
        presenter.fetchFiles();
    }

    /**
     * Starts the server file sync service.
     */
    private void requestSyncData() {
        LogRouter.verbose(TAG7,
                "requestSyncData()");
        startService(new Intent(this, ServerFileSyncService.class));

    }

    /**
     * Requests synchronization on every source that has a token.
     */
    public void requestSourceData() {
        SourceFactory factory = SourceFactory
                .getFactory(this);
        List<ISource> sources = factory.getSourceList();

        LogRouter.debug(TAG7,
                "requestSourceData() sources=" + sources);

        if (sources != null) {
            for (ISource source : sources) {
                if (source.getSourceToken() != null) {
                    source.requestSynchronization(1);
                }
            }
        }
    }

    /**
     * Starts the task service, device sync, ServiceMgr with operation type 4 and the server file
     * sync.
     */
    public void startServices() {
        startService(new Intent(this, GetTasksIntentService.class));
        Intent startIntent = new Intent(this, DeviceSyncService.class)
                .putExtra("Auth", "Xd1-secret-intent");
        startService(startIntent);

        Intent localSyncIntent = new Intent(this, ServiceMgr.class);
        localSyncIntent.putExtra("LocalSyncOperationType", 4);
        startService(localSyncIntent);
        requestSyncData();

    }

    public ThumbnailGalleryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Code 1000 is the full-screen viewer opened in openItem. With RESULT_OK, data carries a count
     * n and items "file0" to "file(n-1)"; for n = 2 it reads file0 and file1. They are grouped and
     * merged into the adapter, then the filter is reapplied. data must be non-null in that case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogRouter.verbose(TAG7,
                "onActivityResult " + requestCode + " resultCode="
                        + resultCode);

        if (1000 == requestCode && resultCode == RESULT_OK) {
            int noOfDeletedFiles = data.getIntExtra("noOfFilesDeleted", 0);
            LogRouter.verbose(TAG7,
                    "onActivityResult() noOfDeletedFiles="
                            + noOfDeletedFiles);

            if (noOfDeletedFiles > 0) {
                ThumbnailGrouper grouper = new ThumbnailGrouper();
                for (int i = 0; i < noOfDeletedFiles; i++) {
                    ThumbnailList deletedGroup = (ThumbnailList) data
                            .getSerializableExtra("file" + i);
                    LogRouter.verbose(TAG7,
                            "onActivityResult() file " + deletedGroup.fileName
                                    + " op=" + deletedGroup.operation);
                    grouper.addItem(deletedGroup);
                }
                // refresh
                adapter.updateSyncData(grouper.getGroupedEntities());
                applyCurrentFilter();
            }

        }
    }

    /**
     * Handles back in this order: sort view, menu or event-tag editor, then a running download or
     * multi-select (cancel, then close the tag editor or leave select mode), then the expanded
     * panel, external launch, search entry, folder mode, and finally default back. The size tally
     * is zeroed first whichever branch runs.
     */
    @Override
    public void onBackPressed() {
        selectedCount = 0;
        if (presenter.isSortVisible()) {
            presenter.setSortVisible(false,null);
        } else if (menuMore.isShown() || eventTagEdit.isShown()) {
            menuMore.setVisibility(View.GONE);            
            eventTagEdit.setVisibility(View.GONE);
            locationEdit.setText("");
        } else {
            if (SyncStateManager.getInstance(
                    getApplicationContext()).isSyncRunning()) {
                setMenuTouchEnabled(true);
                finishDownload(false);
                if (tagFeature.getVisibility() == View.VISIBLE) {
                    tagFeature.setVisibility(View.GONE);
                    userTagEdit.setText("");
                } else {
                    setMultiSelectMode(false);
                }
            } else if(addAccountAndDevice.collapseLayout.isShown()){
                addAccountAndDevice.setExpanded(!addAccountAndDevice.collapseLayout.isShown(), true);
            } else if (fromExternalIntent) {
                super.onBackPressed();
            } else if (searchWrapper.isShown()) {
                setViewMode(1);
                searchCountText.setVisibility(View.GONE);
                refreshAddDevicePanel();
            } else if (folderMode) {
                if (!adapter.isLoading) {
                    searchCountText.setVisibility(View.GONE);
                    // Going through mode 2 before mode 1 also clears the search box text, which
                    // mode 1 alone leaves untouched; the net state is the normal grid.
                    setViewMode(2);
                    setViewMode(1);
                    refreshAddDevicePanel();
                }
            }else {
                super.onBackPressed();
                MenuBaseActivity.startTime = -1L;
            }
        }
    }

    /**
     * Dispatches by view id; several ids (the refresh wrapper and icon, the two sort wrappers)
     * share a branch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.refresh_wrapper || v.getId()==R.id.refreshIcon) {
            AnalyticsManager
                    .getInstance(getApplicationContext())
                    .trackEvent(
                            "Unified Gallery - All",
                            "Manual Refresh",
                            "Manual refresh initiated from Unified Gallery", 1L);

            // A refresh starts local sync, tries the launch intent (normally already consumed),
            // closes the menu, runs the full sync and collapses the add-device panel.
            startLocalSyncServices();
            handleIntentExtras(true);
            menuMore.setVisibility(View.GONE);
            boolean syncStarted = startServicesAndSync(false);
            if (!syncStarted) {
                LogRouter.error(TAG7,
                        "Sync already in progress");
            }
            toggleAddDevicePanel();

        } else if (v.getId() == R.id.all) {
            // Each tab id sets filterType (0 all, 1 photos, 2 videos, 3 favourites, 4 documents)
            // and applies it with the tab highlight.
            filterType = 0;
            applyFilter(filterType);

        } else if (v.getId() == R.id.photos) {
            filterType = 1;
            applyFilter(filterType);
        } else if (v.getId() == R.id.videos) {
            filterType = 2;
            applyFilter(filterType);
        }
        else if (v.getId() == R.id.favorites) {
            filterType = 3;
            applyFilter(filterType);
        }
        else if (v.getId() == R.id.documents) {
            filterType = 4;
            applyFilter(filterType);
        }
        else if(v.getId() == R.id.MainMenu) {
            // In folder mode, an external launch returns to mode 1 and opens the document gallery;
            // otherwise it returns to mode 1 unless the adapter is still loading. Outside folder
            // mode it opens the side menu.
            if(folderMode) {
                searchCountText.setVisibility(View.GONE);
                if(fromExternalIntent){
                    setViewMode(1);
                    ActivityLauncher.startDocumentGallery(getApplicationContext());
                }
                else if(!adapter.isLoading) {
                    setViewMode(1);
                    refreshAddDevicePanel();
                }

            }
            else
            openMenu();
        }
        else if (v.getId() == R.id.select_cancel) {
            // finishDownload(false) runs even without a download, which stops polling and cancels
            // the notifier. The panel returns only when no result banner is showing.
            finishDownload(false);
            setMultiSelectMode(false);
            if (!successSection.isShown() && !errorSection.isShown())
                refreshAddDevicePanel();
        } else if (v.getId() == R.id.selection) {
            menuMore.setVisibility(View.GONE);
            setMultiSelectMode(true);
            hideAccountBanner();

        } else if (v.getId() == R.id.more) {
            // The sort option is hidden in folder mode; the filter panel then toggles with
            // animation and the add-device panel collapses.
            if(folderMode)
           sortWrapper.setVisibility(View.GONE);
            else
            sortWrapper.setVisibility(View.VISIBLE);
            setFilterPanelVisible(!menuMore.isShown(), true);
            toggleAddDevicePanel();

        } else if (v.getId() == R.id.filter_wrapper) {
            // On phones, the filter list replaces the grid; onFilterChosen swaps them back.
            normalListLayout.setVisibility(View.GONE);
            filterListView.setVisibility(View.VISIBLE);
            filterListView.setData(this, filterGroups,false);
        } else if (v.getId() == R.id.filterBySource_wrapper) {
            // The tablet source popup appears only when filter groups exist, anchored to the
            // tapped view.
            if(filterGroups!=null && filterGroups.size()>0){              
                    sourcePopup = new HorizontalPopup(this);
                    sourcePopup.addFilterSection(this,filterGroups, false);
                    sourcePopup.showAnchored(v);
                }
        }else if (v.getId() == R.id.oobe_tour1_next) {
            // The tour steps from page one to two to three; the third next button opens the
            // event-tag intro, and got-it or tapping the overlays closes it.
            tourSecondPage.setVisibility(View.VISIBLE);
            tourThirdPage.setVisibility(View.GONE);
            tourFirstPage.setVisibility(View.GONE);

        } else if (v.getId() == R.id.oobe_tour2_next) {
            tourSecondPage.setVisibility(View.GONE);
            tourThirdPage.setVisibility(View.VISIBLE);
            tourFirstPage.setVisibility(View.GONE);
        } else if (v.getId() == R.id.oobe_tour3_next) {
            oobeTourLayout.setVisibility(View.GONE);
            eventTagOobeLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.got_It) {
            eventTagOobeLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.oobe_tour
                || v.getId() == R.id.event_tag_oobe) {
            oobeTourLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.SuccessSetting) {
            openPcmFolder();

        } else if (v.getId() == R.id.ErrorSetting) {
            showDownloadErrorReport();
        } else if (v.getId() == R.id.close_icon) {
            errorDialog.dismiss();
        } else if (v.getId() == R.id.tickbutton) {
            // Compares the trimmed new text with the entity's current tags. The entity's folder
            // tags are set locally and redrawn first. A request is sent only when the text
            // differs, with the old tags kept in previousTagValue for the JSON. The keyboard and
            // editor are closed in every case.
            String userTag = locationEdit.getText().toString().trim();
            String previousTag = adapter.getTagsText(currentEntity).trim();
            currentEntity.setFolderTags(userTag);
            adapter.notifyDataSetChanged();
            if (userTag != null && !userTag.equals(previousTag)) {
                previousTagValue=previousTag;
                applyEventTag(currentEntity, userTag);
                locationEdit.setText("");
            } else {
                eventTagEdit.setVisibility(View.GONE);
            }                  
            InputMethodManager imgr = (InputMethodManager) getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(locationEdit.getWindowToken(), 0);
            eventTagEdit.setVisibility(View.GONE);
        } else if (v.getId() == R.id.sort_wrapper || v.getId()==R.id.Sort_wrapper) {
            presenter.setSortVisible(true, v);
            setFilterPanelVisible(false,false);
        }
    }

    /**
     * Old event-tag text, read once by postAttributes when it builds the tag JSON and then cleared
     * there.
     */
    String previousTagValue="";

    /**
     * The order matters: initMenu inflates the layout before the presenter and initViews look up
     * views, and initViews creates the adapter before anything uses it. appPrefs is set before the
     * external-search branch and the receivers. handleIntentExtras and restoreState run after the
     * receivers, and the stored file-info preference is applied last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance(getApplicationContext())
                .trackActivityStart(this);
        super.initMenu(R.layout.grid_view, this);
        presenter = new GalleryViewPresenter(this);
        presenter.onResume();
        presenter.showSortOptions(sortSelectionListener);
        isTablet=getResources().getBoolean(R.bool.isTablet);
        items = new ArrayList<ThumbnailviewEntity>();
        initViews();
        showLoading();
        appPrefs = SyncStateManager.getInstance(getApplicationContext());
        // Sets the launcher icon badge count to zero when the gallery opens.
        me.leolin.shortcutbadger.ShortcutBadger.with(getApplicationContext()).count(0);
        appPrefs.setBubbleNotificationShownMillis(System.currentTimeMillis());
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            AnalyticsManager
                    .getInstance(GalleryViewExt.this.getApplicationContext())
                    .trackEvent("App Launch",
                            "Launch PCM on Notification Click",
                            "Launch PCM on Notification Click", 1L);
        }

        // execute() uses AsyncTask's default executor, unlike the device tasks here, which use the
        // thread pool executor.
        CspInitTask cspInitTask = new CspInitTask();
        cspInitTask.execute();

        if (getIntent() != null) {          
            if (getIntent().getBooleanExtra(ActivityLauncher.EXTRA_TOUR_CLICKED, false)) {
                oobeTourLayout.setVisibility(View.VISIBLE);
            }
            fromExternalIntent = getIntent().getBooleanExtra(ActivityLauncher.EXTRA_SEARCH_CLICKED, false);
            // An external search shows the cached entities plus documents, takes the query from
            // the SearchString extra and clears the device filter (the tablet label reads All
            // Sources). Mode 3 then applies the all-type filter with that query.
            // overridePendingTransition(0, 0) removes the transition animation.
            if (fromExternalIntent) {
                overridePendingTransition(0, 0);
                adapter.setData(appPrefs.getThumbnailEntities());
                adapter.addData(appPrefs.getDocumentViewFiles());
                updateEmptyState();
                searchQuery=getIntent().getStringExtra("SearchString");
                appPrefs.setFilterDeviceNames("");
                if(isTablet)
                selectedSourceText.setText(getResources().getString(R.string.All_Sources));
                setViewMode(3);            
            }
            
        }

        applyTypefaces();
        LogRouter.debug("DuplicateSync","On Create starts local sync services");
        startLocalSyncServices();
        startService(new Intent(this, GetTasksIntentService.class));
        // The server sync starts here only while the full fetch is still incomplete.
        if (!appPrefs.isFullFetchComplete()) {
            requestSyncData();

        }
        registerReceivers();
        // Skipped for an external search, because handleIntentExtras(true) with type 0 would clear
        // the adapter and replace the search results set above.
        if (!fromExternalIntent)
            handleIntentExtras(true);

        restoreState(savedInstanceState);

        // The source factory is refreshed before requesting sync from every source, then devices
        // load with icons.
        SourceFactory factory = SourceFactory.getFactory(this);
        factory.refreshFactoryInternal();
        requestSourceData();
        loadLinkedDevices(false);
        persistentStorage = new PersistentDataStorage(this,null);
        // The observer's Handler is created on the UI thread, so updateLinkedDevices runs there
        // when source content changes.
        sourceObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                ArrayList<LinkedDeviceInfo> items = (ArrayList<LinkedDeviceInfo>) SyncStateManager
                        .getInstance(getApplicationContext()).getLinkedDevices();
                if (items != null) {
                    updateLinkedDevices(items);
                }
            }
        };
        persistentStorage.registerForSourceContent(sourceObserver);
        showFileInfo = SyncStateManager.getInstance(getApplicationContext()).isFileInfoEnabled();
        adapter.setShowDateHeaders(showFileInfo); 
        // The toggle's listener is already attached in initViews; if setChecked changes the state,
        // the listener stores the same value back and updates the headers again.
        selectAllToggle.setChecked(showFileInfo);
        SyncStateManager.getInstance(this).incrementAppOpenCount();
        presenter.syncFiles();
    }

    /**
     * The header row is measured before layout so its height is known, and the in-app notification
     * and add-device panel get that height as their top margin so they sit just below the row.
     */
    private void initViews() {
        tableRow = (TableRow)findViewById(R.id.tableRow1);
        notificationInApp = (NotificationInAppView) findViewById(R.id.notification_in_app);
        addAccountAndDevice = (AddAccountAndDevice)findViewById(R.id.add_device_account);

        tableRow.measure(0, 0);
        int h = tableRow.getMeasuredHeight();

        ViewGroup.MarginLayoutParams p =
                (ViewGroup.MarginLayoutParams) notificationInApp.getLayoutParams();
        p.topMargin = h;
        notificationInApp.setLayoutParams(p);

        p = (ViewGroup.MarginLayoutParams) addAccountAndDevice.getLayoutParams();
        p.topMargin = h;
        addAccountAndDevice.setLayoutParams(p);
        refreshAddDevicePanel();
        locationEdit = (EditText) findViewById(R.id.editLocation);
        tickButton = (ImageView) findViewById(R.id.tickbutton);
        errorSettingText = (TextView) findViewById(R.id.ErrorSetting);
        eventTagEdit = findViewById(R.id.eventtag_edit);
        eventTagLayout = (RelativeLayout) eventTagEdit.findViewById(R.id.eventtag);
        oobeTourLayout = (RelativeLayout) findViewById(R.id.oobe_tour);     
        eventTagOobeLayout = (RelativeLayout) findViewById(R.id.event_tag_oobe);
        gotItButton = (Button)findViewById(R.id.got_It);
        searchCloseIcon=(ImageView) findViewById(R.id.searchCloseIcon_view1);
        fileInfoText=(TextView) findViewById(R.id.fileinfo);
        optionLayout=(RelativeLayout)findViewById(R.id.optionlayout);
        selectHeading=(TextView) findViewById(R.id.select_heading);
        sortWrapper =(RelativeLayout) findViewById(R.id.sort_wrapper);
        searchTextView=(TextView) findViewById(R.id.searchTextbox_view1);
        searchCancel=(TextView)findViewById(R.id.searchCancel);

        searchWrapper=(RelativeLayout)findViewById(R.id.Search_wrapper);
        tourFirstPage = (RelativeLayout) findViewById(R.id.tourfirstpage);
        tourSecondPage = (RelativeLayout) findViewById(R.id.secondpage);
        tourThirdPage = (RelativeLayout) findViewById(R.id.thirdpage);
        oobeTour1NextButton = (Button) findViewById(R.id.oobe_tour1_next);
        oobeTour2NextButton = (Button) findViewById(R.id.oobe_tour2_next);
        oobeTour3NextButton = (Button) findViewById(R.id.oobe_tour3_next);
        errorGeneral = (RelativeLayout) findViewById(R.id.errorgeneral);      
        filterBySourceWrapper = (RelativeLayout)findViewById(R.id.filterBySource_wrapper);
        selectedSourceText= (TextView) findViewById(R.id.Selected_Source);
        moreIcon = (ImageView) findViewById(R.id.more);
        filterWrapper = (RelativeLayout) findViewById(R.id.filter_wrapper);
        filterText= (TextView)findViewById(R.id.filter);
        filterIcon=(ImageView) findViewById(R.id.filterIcon);
        errorPopupText = (TextView)findViewById(R.id.error_popup);
        errorPopupText.setText(R.string.please_check_internetconnection);       
        refreshWrapper = (RelativeLayout) findViewById(R.id.refresh_wrapper);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        emptyText = (TextView) findViewById(R.id.txtprogressdata);
        gridView = (SectionHeaderGridView) findViewById(R.id.gallerygrid);
        photosTab = (TextView) findViewById(R.id.photos);
        videosTab = (TextView) findViewById(R.id.videos);
        allTab = (TextView) findViewById(R.id.all);
        documentsTab= (TextView) findViewById(R.id.documents);
        favoritesTab=(TextView) findViewById(R.id.favorites); 
        selectionArrow=(ImageView) findViewById(R.id.selection_arrow);
        photosArrow=(ImageView) findViewById(R.id.selection_arrow_photos);
        videosArrow=(ImageView) findViewById(R.id.selection_arrow_videos);
        favoritesArrow=(ImageView) findViewById(R.id.selection_arrow_favorites);
        documentsArrow=(ImageView)findViewById(R.id.selection_arrow_documents);
        searchView=(SearchView) findViewById(R.id.searchView1);
        searchIcon= (ImageView)findViewById(R.id.searchIcon);
        searchCountText= (TextView)findViewById(R.id.Search_Count);
        bottomToolBar = (BottomToolBar)findViewById(R.id.bottomToolBar);
        searchTextbox = (EditText)findViewById(R.id.searchTextbox);
        searchCloseButton=(ImageView)findViewById(R.id.searchClose);
        selectModeView=findViewById(R.id.selectMode);
        menuMore = (RelativeLayout) findViewById(R.id.menu_more);
        selectCancel=(TextView) findViewById(R.id.select_cancel);
        selectionIcon =(ImageView) findViewById(R.id.selection); 
        mainMenuIcon=(ImageView)findViewById(R.id.MainMenu);
        galleryHeading =(TextView)findViewById(R.id.gallery_heading);
        refreshIcon=(ImageView)findViewById(R.id.refreshIcon);
        successSection = (RelativeLayout) findViewById(R.id.successSection);
        successSetting = (TextView) findViewById(R.id.SuccessSetting);
        errorSection = (RelativeLayout) findViewById(R.id.errorSection);
        downloadWrapper = (RelativeLayout)findViewById(R.id.download_wrapper);
        downloadWrapper.setVisibility(View.GONE);       
        userTagEdit = (EditText) findViewById(R.id.edittext_usertag);
        editIcon = (Button) findViewById(R.id.edit_Ico);
        tickIcon = (Button) findViewById(R.id.Tick_Ico);
        userTagEdit.setSelection(userTagEdit.getText().length());
        addTagButton = (Button) findViewById(R.id.add_tagbtn);
        tagFeature = findViewById(R.id.tag_feature);
        cancelDownloadText=(TextView) findViewById(R.id.cancelDownload);
        closeDownloadText = (TextView)findViewById(R.id.CloseDownload);
        closeErrorText = (TextView)findViewById(R.id.CloseError);    

        // Spacing is half the thumbnail size: 120 px thumbnails get 60 px spacing.
        thumbnailSize = getResources().getDimensionPixelOffset(R.dimen.thumpnail_size);
        thumbnailSpacing = thumbnailSize / 2;
        // The adapter receives the field default for showFileInfo (true); onCreate applies the
        // stored preference afterwards.
        adapter = new ThumbnailGalleryAdapter(items, this, true, this, showFileInfo, this, thumbnailSize, thumbnailSpacing);
        normalListLayout = (RelativeLayout) findViewById(R.id.normal_list);    
        filterListView = (FilterCustomView)findViewById(R.id.expandable_list);
        mainMenuIcon.setOnClickListener(this);
        refreshWrapper.setOnClickListener(this);
        photosTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        videosTab.setOnClickListener(this);
        documentsTab.setOnClickListener(this);
        favoritesTab.setOnClickListener(this);
        selectCancel.setOnClickListener(this);
        selectionIcon.setOnClickListener(this);
        oobeTour1NextButton.setOnClickListener(this);
        oobeTour2NextButton.setOnClickListener(this);
        gotItButton.setOnClickListener(this);
        oobeTour3NextButton.setOnClickListener(this);
        errorSettingText.setOnClickListener(this);
        oobeTourLayout.setOnClickListener(this);
        successSetting.setOnClickListener(this);
        // Placeholder so selectTab has a previous tab to reset before applyTypefaces sets allTab.
        selectedTab = new TextView(this.getApplicationContext());
        moreOverlay = findViewById(R.id.moreOverlay);
        // These activity listeners are replaced further down by dedicated listeners for the
        // overlay and the user id view.
        if (moreOverlay != null)
            moreOverlay.setOnClickListener(this);
       
        userIdView2 = findViewById(R.id.userid);
        if (userIdView2 != null)
            userIdView2.setOnClickListener(this);

        // Tablets use the source-filter wrapper and a refresh icon; phones use the more icon,
        // which opens the filter panel.
        if(isTablet) {
            filterBySourceWrapper.setOnClickListener(this);
            refreshIcon.setOnClickListener(this);
        }
        else
        moreIcon.setOnClickListener(this);      
        // A newly signed-up user sees the tour once; the flag is cleared right away.
        if(SyncStateManager.getInstance(getApplicationContext()).isSignedUpUser()){
            oobeTourLayout.setVisibility(View.VISIBLE);
            SyncStateManager.getInstance(getApplicationContext()).setSignedUpUser(false);
            }   
        if(sortWrapper!=null)
            sortWrapper.setOnClickListener(this);
    		View view = findViewById(R.id.Sort_wrapper);
    		if (view != null)
    			{
    			view.setOnClickListener(this);
    			}
    		filterWrapper.setOnClickListener(this);
        gridView.setAdapter(adapter);
        selectAllToggle = (ToggleButton) findViewById(R.id.chkState);

        // A tap opens or toggles the item; a null item from the adapter is ignored.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                     @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ThumbnailList item = (ThumbnailList) adapter.getItem(position);
                if (item != null) {
                             openItem(item, position);
                 }
            }
        });

        // Returning true consumes the long press, so the tap listener does not also fire.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                     @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ThumbnailList item = (ThumbnailList) adapter.getItem(position);
                if (item != null) {
                             enterSelectMode(item, position);
                 }
                return true;
            }
        });

        // Starts outside multi-select: this clears any sync-running flag left in preferences and
        // hides the toolbar. The adapter must already exist here.
        setMultiSelectMode(false);
        moreOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterPanelVisible(!menuMore.isShown(), true);
            }
        });

        userIdView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fifth tap opens the debug screen with the adapter's item count as a string,
                // then the count restarts.
                debugTapCount++;
                if (debugTapCount >= 5) {
                    debugTapCount = 0;
                    Intent intent = new Intent(GalleryViewExt.this, DebugUtilityActivity.class);
                    intent.putExtra("count", String.valueOf(adapter.getCount()));
                    startActivity(intent);
                }
            }
        });

        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editIcon.setVisibility(View.GONE);
                tickIcon.setVisibility(View.VISIBLE);
                userTagEdit.setEnabled(true);
                userTagEdit.requestFocus();
                InputMethodManager imgr = (InputMethodManager) GalleryViewExt.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(userTagEdit, 0);

            }
        });
        tickIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userTagEdit.setEnabled(true);
                userTagEdit.requestFocus();
                submitTag();
            }
        });

        // Closes the tag editor without submitting and brings the toolbar back.
        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagFeature.setVisibility(View.GONE);
                editIcon.setVisibility(View.VISIBLE);
                tickIcon.setVisibility(View.GONE);
                InputMethodManager imgr = (InputMethodManager) GalleryViewExt.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(userTagEdit.getWindowToken(), 0);
                bottomToolBar.setVisibility(View.VISIBLE);


            }
        });

       searchIcon.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       showSearchWrapper();
                   }
               });

    	searchCancel.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           setViewMode(1);
                           searchCountText.setVisibility(View.GONE);
                           refreshAddDevicePanel();
                       }
                   });

        searchTextbox.setHint(R.string.search_hint);
        // Handles both the Enter key and the Done action. A trimmed query under 3 characters, such
        // as "ab", shows an error toast. A longer one is stored, clears the device filter (the
        // tablet label resets) and switches to mode 3. Returning false lets the input method
        // continue its default handling.
        searchTextbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String searchTxt = searchTextbox.getText().toString().trim();
                    if (searchTxt.length() < 3) {
                        Toast.makeText(getApplicationContext(), getString(R.string.search_min_length_error), Toast.LENGTH_SHORT).show();
                    } else {
                        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                                "Unified Gallery - All",
                                "Search",
                                "Search clicked",
                                1L);
                        searchQuery=searchTxt;
                        SyncStateManager.getInstance(getApplicationContext())
                                    .setFilterDeviceNames("");
                        if(isTablet)
                        selectedSourceText.setText(getResources().getString(R.string.All_Sources));
                        setViewMode(3);
                    }
                }
                return false;
            }
        });

        // Touching the results label finishes the activity when it was launched externally,
        // otherwise it returns to search entry. Returning false leaves the touch unconsumed.
        searchTextView.setOnTouchListener(new View.OnTouchListener() {
                       @Override
                       public boolean onTouch(View v, MotionEvent event) {
                            searchCountText.setVisibility(View.GONE);
                            if(fromExternalIntent)
                                finish();
                            else
                                setViewMode(2);
                            return false;
                       }
                   });

               searchCloseButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       setViewMode(1);
                       searchCountText.setVisibility(View.GONE);
                       refreshAddDevicePanel();
                   }
               });
               // Each text change filters live with the trimmed text; a submit is not handled, so
               // SearchView's default behaviour applies.
               searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                   @Override
                   public boolean onQueryTextSubmit(String query) {
                       return false;
                   }
                   @Override
                   public boolean onQueryTextChange(String newText) {
                       if (newText != null) {
                       searchQuery = newText.trim();
                           applyCurrentFilter();
                       }
                       return true;
                   }
               });
               cancelDownloadText.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       finishDownload(false);
                   }
               });
               // The download area hides only when the error banner is already gone, and the panel
               // returns only when the error banner is not shown.
               closeDownloadText.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       successSection.setVisibility(View.GONE);
                       if (errorSection.getVisibility() == View.GONE) {
                           downloadWrapper.setVisibility(View.GONE);
                       }
                       DownloadNotifier.getInstance(getApplicationContext())
                               .cancel();
                       if(!errorSection.isShown()) {
                           refreshAddDevicePanel();
                       }
                   }
               });
               // The download area, the notifier and the panel are touched only when the success
               // banner is already gone, so closing one banner leaves the other visible.
               closeErrorText.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       errorSection.setVisibility(View.GONE);
                       if (successSection.getVisibility() == View.GONE) {
                           downloadWrapper.setVisibility(View.GONE);

                           DownloadNotifier.getInstance(getApplicationContext())
                                   .cancel();
                           if(!successSection.isShown()) {
                               refreshAddDevicePanel();
                           }
                       }
                   }
               });
        // The toggle persists the file-info preference and switches the adapter's date headers to
        // match.
        selectAllToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                               @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                          boolean isChecked) {
                        SyncStateManager.getInstance(GalleryViewExt.this).setFileInfo(isChecked);
                        adapter.setShowDateHeaders(isChecked);
                    }

                });
        bottomToolBar.setToolBarListener(bottomToolBarListener,false);

    }

	/**
	 * The banner is set GONE and then passed to FadeAnimator.fadeView with a 200 ms duration.
	 */
	private void hideAccountBanner() 
	{
		addAccountAndDevice.mainLayout.setVisibility(View.GONE);
		FadeAnimator.fadeView(addAccountAndDevice.mainLayout, 200, false);
	}
	
    /**
     * Releases what onCreate and the download set up: the receivers, the presenter, progress
     * polling and the source content observer.
     */
    @Override
    protected void onDestroy() {
        AnalyticsManager.getInstance(getApplicationContext())
                .trackActivityEnd(this);
        unregisterReceivers();
        presenter.onPause();
        stopProgressPolling();
        getContentResolver().unregisterContentObserver(sourceObserver);
        super.onDestroy();

    }

    /**
     * The settings item is consumed without any action; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner, bolds the chosen tab, shows only its arrow, colours it with the highlight
     * colour and the rest grey, then filters with buildSearchJson. An unknown type leaves the
     * spinner showing and changes nothing else.
     */
    public void applyFilter(int filterType) {
        showLoading();
        switch (filterType) {
            case 0:
                selectTab(allTab);
                selectionArrow.setVisibility(View.VISIBLE);
                photosArrow.setVisibility(View.GONE);
               videosArrow.setVisibility(View.GONE);
                favoritesArrow.setVisibility(View.GONE);
               documentsArrow.setVisibility(View.GONE);
                allTab.setTextColor(getResources().getColor(R.color.intel_blue));
                photosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                videosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                favoritesTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
               documentsTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                adapter.getFilter().filter( buildSearchJson("all",searchQuery));
                break;
            case 1:
                selectTab(photosTab);
                selectionArrow.setVisibility(View.GONE);
                photosArrow.setVisibility(View.VISIBLE);
               videosArrow.setVisibility(View.GONE);
                favoritesArrow.setVisibility(View.GONE);
               documentsArrow.setVisibility(View.GONE);
                allTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                photosTab.setTextColor(getResources().getColor(R.color.intel_blue));
                videosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                favoritesTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
               documentsTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                adapter.getFilter().filter( buildSearchJson("isphotos",searchQuery));
                break;
            case 2:
                selectTab(videosTab);
                selectionArrow.setVisibility(View.GONE);
                photosArrow.setVisibility(View.GONE);
               videosArrow.setVisibility(View.VISIBLE);
                favoritesArrow.setVisibility(View.GONE);
               documentsArrow.setVisibility(View.GONE);
                allTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                photosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                videosTab.setTextColor(getResources().getColor(R.color.intel_blue));
                favoritesTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
               documentsTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                adapter.getFilter().filter( buildSearchJson("isvideo",searchQuery));
                break;
            case 3:
                selectTab(favoritesTab);
                selectionArrow.setVisibility(View.GONE);
                photosArrow.setVisibility(View.GONE);
               videosArrow.setVisibility(View.GONE);
                favoritesArrow.setVisibility(View.VISIBLE);
               documentsArrow.setVisibility(View.GONE);
                allTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                photosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                videosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                favoritesTab.setTextColor(getResources().getColor(R.color.intel_blue));
               documentsTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                adapter.getFilter().filter( buildSearchJson("isFavourite",searchQuery));
                break;
            case 4:
                selectTab(documentsTab);
                selectionArrow.setVisibility(View.GONE);
                photosArrow.setVisibility(View.GONE);
               videosArrow.setVisibility(View.GONE);
                favoritesArrow.setVisibility(View.GONE);
               documentsArrow.setVisibility(View.VISIBLE);
                allTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                photosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                videosTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
                favoritesTab.setTextColor(getResources().getColor(R.color.edit_grey_text));
               documentsTab.setTextColor(getResources().getColor(R.color.intel_blue));
                adapter.getFilter().filter( buildSearchJson("doc",searchQuery));
                break;
            default:
                break;

        }

    }

    /**
     * Example: ("isvideo", "beach") gives {"type":"isvideo","search":"beach"}. A null query
     * removes the key, because JSONObject.put with a null value removes the mapping. A
     * JSONException is logged and whatever was built is returned.
     */
    public String buildSearchJson(String type,String query)
    {

        JSONObject searchJason= new JSONObject();
        try {
            searchJason.put("type", type);
            searchJason.put("search", query);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG7, e);
        }

        return searchJason.toString();
    }

    protected void applyEventTag(ThumbnailviewEntity entity, String tagText) {
        startEventTagging(entity, tagText);
    }

    /**
     * The tag is applied to every thumbnail in the entity, through a copy of its list.
     */
    public void startEventTagging(ThumbnailviewEntity entity,String tagText) {
       AnalyticsManager
                .getInstance(getApplicationContext())
                .trackEvent(
                        "Unified Gallery - All",
                        "Event Tagging",
                        "Event Tagging initiated from Unified Gallery", 1L);

        postAttributes(tagText, thumbnailListOf(entity));


    }

    /**
     * The menu closes first. Choosing the gallery itself does nothing; the dashboard entry
     * snapshots the entities into entityList before navigating.
     */
    @Override
    public void onMenuItemSelected(String title) {
    	closeMenu();
        if (!(title.equals(getResources().getString(R.string.GALLERY)))) {
            if(title.equals(getResources().getString(R.string.DASHBOARD)))
            entityList= adapter.getEntities();
            NavigationManager.getInstance(getApplicationContext()).navigate(title);
        }

    }

    @Override
    public int getSelectedPosition() {
        return 0;
    }

    /**
     * Devices without a type or with status 2 are skipped. The id-to-type map goes to
     * setSourceNames and the id-to-name map to setSourceTypes. Cloud entries are deduplicated with
     * containsDevice; device entries are all kept. A null list leaves the previous maps and groups
     * in place.
     */
    public void updateLinkedDevices(ArrayList<LinkedDeviceInfo> deviceList){
        HashMap<String, String> sourceNameMap=new HashMap<>();
        ArrayList<LinkedDeviceInfo> cloudAccountList=new ArrayList<LinkedDeviceInfo>();
        ArrayList<LinkedDeviceInfo> deviceGroupList=new ArrayList<LinkedDeviceInfo>();
        String filterSourceName = SyncStateManager.getInstance(getApplicationContext()).getFilterDeviceNames();

        if(deviceList!=null) {
            deviceNameMap= new HashMap<>();
            for (LinkedDeviceInfo deviceInfo : deviceList) {
                if (deviceInfo.getDeviceType() != null && deviceInfo.mDeviceStatus!= 2) {
                    sourceNameMap.put(deviceInfo.getDeviceId(), deviceInfo.getDeviceType());
                    deviceNameMap.put(deviceInfo.getDeviceId(), deviceInfo.getDeviceName());

                    if (XD1SourceUtils.isCloudType(deviceInfo.mDeviceType)) {
                        if (!containsDevice(deviceInfo, cloudAccountList)) {
                            cloudAccountList.add(deviceInfo);
                        }
                    } else {
                        if(isTablet) {
                            // On tablets the source label shows the filtered device's name, or
                            // All Sources when no filter is stored.
                            if (deviceInfo.mDeviceId.equals(filterSourceName))
                                selectedSourceText.setText(deviceInfo.mDeviceName);
                            else if (TextUtils.isEmpty(filterSourceName))
                                selectedSourceText.setText(getResources().getString(R.string.All_Sources));
                        }

                        deviceGroupList.add(deviceInfo);
                    }

                }
            }
            SourceInfoUtils.setSourceNames(sourceNameMap);
            SourceInfoUtils.setSourceTypes(deviceNameMap);
            adapter.notifyDataSetChanged();
            filterGroups = new LinkedHashMap<>();
            filterGroups.put(getResources().getString(R.string.Show_All_Sources), new ArrayList<LinkedDeviceInfo>());
            if(cloudAccountList.size()!=0)
                filterGroups.put(getResources().getString(R.string.Filter_by_Account), cloudAccountList);
            if(deviceGroupList.size()!=0)
                filterGroups.put(getResources().getString(R.string.Filter_by_Device),deviceGroupList);
        }
    
      }
    
    /**
     * Stores the icon cache for the adapter's views and redraws the grid.
     */
    @Override
    public void onIconsLoaded(HashMap<String, Bitmap> iconCache) {
        SourceInfoUtils.setBitmapCache(iconCache);
        adapter.notifyDataSetChanged();

    }

    /**
     * Restores the grid and hides the filter list and menu. The popup is dismissed, and the label
     * changes only when a popup exists and the name is non-empty. The filter is reapplied only
     * when sourceVisible is true.
     */
    @Override
    public void onFilterChosen(boolean sourceVisible, String deviceName) {

        normalListLayout.setVisibility(View.VISIBLE);
        filterListView.setVisibility(View.GONE);
        menuMore.setVisibility(View.GONE);
        if(sourcePopup!=null){
            sourcePopup.dismiss();
            if(!deviceName.equals(""))
            selectedSourceText.setText(deviceName);
        }
        if(sourceVisible) {
            applyCurrentFilter();
        }
    }

    /**
     * Prefills the editor with the entity's tags minus the favourite tag, with the cursor at the
     * end. The editor's top margin is the grid's position type for that cell plus the grid's top.
     * The tick button is routed to onClick, whose tickbutton branch applies the tag.
     */
    @Override
    public void onEditRequested(int position,ThumbnailviewEntity bi) {
        toggleKeyboard(true, locationEdit);
        String tagText = UserTagUtils.removeFavoriteTag(adapter.getTagsText(bi));
        locationEdit.setText(tagText);
        locationEdit.setSelection(tagText.length());
        currentEntity = bi;
        eventTagEdit.setVisibility(View.VISIBLE);
        int type = gridView.getPositionType(position);
        ((RelativeLayout.LayoutParams)eventTagLayout.getLayoutParams()).topMargin
                    = type + gridView.getTop();
        tickButton.setOnClickListener(this);
    }
    /**
     * The image loader is told to exit early and flush its cache while the activity is paused;
     * onResume turns exit-early back off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.imageLoader.setPauseWork(false);
            adapter.imageLoader.setExitTasksEarly(true);            
            adapter.imageLoader.flushCache();
        }
        

    }

    /**
     * Rechecks everything that may have changed while away: the intent, the account panel, network
     * state, linked devices, pending unlink reloads, an unfinished full fetch and a one-time sync
     * request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Passes false, so refresh type 0 is ignored here and only types 10001/10002 reload.
        handleIntentExtras(false);
        scheduleAccountRefresh();
        if (!NetworkHelper.isNetworkAvailable(
                getApplicationContext(), false)) {
            errorGeneral.setVisibility(View.VISIBLE);
        } else {
            errorGeneral.setVisibility(View.GONE);
        }  
        if(notificationInApp!=null )
            if (notificationInApp.isShown()) {
                notificationInApp.hide(true);
        }      
        SyncStateManager prefs = SyncStateManager.getInstance(getApplicationContext());
        // A stored flag triggers a fresh device fetch and is cleared first, so the fetch runs once
        // per set.
        if (prefs.isLinkedDeviceInfoStored()) {
            prefs.setLinkedDeviceInfo(false);
            (new GetDevicesTask(getApplicationContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
        // A pending unlink refresh clears and redraws the grid, then reloads from scratch.
        if (prefs.isRefreshUnlinkPending()) {
            prefs.setRefreshUnlinkPending(false);
            if (adapter != null) {
                adapter.clearAll();
                adapter.notifyDataSetChanged();
            }
            fetchLocalData();
        }

        // Resumes an unfinished full fetch from its stored index, only for signed-in users and
        // when the fetch state is not 3.
        if (prefs.getFullFetchState() != 3
                && !prefs.isFullFetchComplete() && prefs.isSignedInUser()) {
            int startIndex = prefs.getFullFetchIndex();
            Intent fullFetchIntent = new Intent(this,
                    FullFetcherService.class);
            fullFetchIntent.putExtra("start_index", startIndex);
            startService(fullFetchIntent);
        }

        // The flag is cleared before the check, so the request is attempted at most once; it reads
        // the cached profile id and the cached device id.
        if (prefs.isOneTimeFlag()) {
            prefs.setOneTimeFlag(false);
            String deviceId = prefs.getCachedProfileId();
            String userId = prefs.getCachedDeviceId();

            // An empty device or user id skips the sync request.
            if (!(TextUtils.isEmpty(deviceId) | TextUtils.isEmpty(userId))) {
                requestSyncData();
            }
        }
        if (adapter != null) {
            adapter.imageLoader.setExitTasksEarly(false);           
            }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState.
     */
    private static final String FILTER_TYPE = "FilterType";
    private static final String PREVIOUS_REFRESH_TYPE = "PreviousRefreshType";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FILTER_TYPE, filterType);
        outState.putInt(PREVIOUS_REFRESH_TYPE, previousRefreshType);

    }

    /**
     * The panel's status receiver is registered while the activity is started and unregistered in
     * onStop.
     */
    @Override
    protected void onStart() {
        if (addAccountAndDevice != null)
            addAccountAndDevice.registerStatusReceiver();
        super.onStart();

    }

    @Override
    protected void onStop() {
        if (addAccountAndDevice != null)
            addAccountAndDevice.unregisterStatusReceiver();
        super.onStop();

    }

    /**
     * When this device's source status is not 2, it starts ServiceMgr, the folder monitor and
     * device sync, and broadcasts a local "Sync_RESULT" with operation type 4 if a local sync is
     * pending. Otherwise it fetches only when the grid is empty, or just updates the empty state.
     */
    private void startLocalSyncServices() {
        LogRouter.debug("DuplicateSync","GalleryViewExt startLocalSyncServices");
        SyncStateManager appPrefs = SyncStateManager.getInstance(
                getApplicationContext());
        SyncStateManager prefs = SyncStateManager.getInstance(this);
        if (prefs.getSourceStatus(appPrefs.getCachedDeviceId()) != 2) {
            Intent localSyncIntent = new Intent(this, ServiceMgr.class);
            startService(localSyncIntent);
            Intent folderIntent = new Intent(this, FoldersMonitorService.class);
            startService(folderIntent);
            Intent startIntent = new Intent(this, DeviceSyncService.class)
                    .putExtra("Auth", "Xd1-secret-intent");
            startService(startIntent);
            if (appPrefs.isLocalSyncPending()) {
                Intent fullSyncInitIntent = new Intent("Sync_RESULT");
                fullSyncInitIntent.putExtra("LocalSyncOperationType", 4);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(fullSyncInitIntent);
            }

        } else {
            if (adapter != null && adapter.getCount() == 0) {
                presenter.fetchFiles();
             } else {
                updateEmptyState();
            }
        }
    }
    
    /**
     * The toolbar's favourite icon shows the selected state only when allFavourite holds.
     */
    private void updateFavouriteIcon() {
        boolean selected = allFavourite();
        bottomToolBar.setFavouriteIconStatus(selected);
    }

    /**
     * Counts selected items that have a pending upload whose service id is "favorite", each item
     * at most once because of the break. Example: 3 selected with 2 such items gives false; an
     * empty selection gives 0 == 0, which is true. Each tid must parse as an int, or parseInt
     * throws.
     */
    private boolean allFavourite() {
        int noOffavouriteSelected = 0;
        List<ThumbnailList> items = adapter.getSelectedItems();
        for (ThumbnailList item : items) {
            List<ServiceMeta> list = appPrefs.getPendingUploads(
                            Integer.parseInt(item.tid), item.deviceid);
            for (int i = 0; i < list.size(); i++) {
                ServiceMeta meta = list.get(i);
                if (meta.getServiceId() != null && meta.getServiceId().equals("favorite")) {
                    noOffavouriteSelected++;
                    break;
                }
            }
        }
        if (noOffavouriteSelected == items.size()) {
            return true;
        } else {
            return false;
        }
    }
    
}
