/*
 * Shows a list of gallery items one page at a time in a full-screen pager, and fetches each remote
 * item into a local cache before it is played, opened or shared. The grouped entities come from
 * saved state or from GalleryViewExt.entityList. They are flattened into one list, and
 * currentPosition indexes that list and the pager adapter alike. Server, peer, progress and
 * failure events arrive as local broadcasts and lead into onFileDownloaded and updateOverlay,
 * which read the downloader queues and SyncStateManager flags to choose the spinner, progress bar,
 * play button and status text. Receivers are registered in onCreate and unregistered in onDestroy,
 * and the static isVisible flag, set in onResume and onPause, gates polling, progress display and
 * playback.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.concurrent.MainThreadPoster;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.p2p.P2PConnection;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.imageloader.ImageLoader;
import com.zenrivio.imageloader.LoadListener;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.P2PStreamError;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1.ui.services.XD1UIService;
import com.zenrivio.xd1.ui.utils.DepthPageTransformer;
import com.zenrivio.xd1.ui.utils.DialogUtils;
import com.zenrivio.xd1.ui.utils.ShareUriHelper;
import com.zenrivio.xd1.ui.utils.SourceInfoUtils;
import com.zenrivio.xd1.ui.utils.UserTagUtils;
import com.zenrivio.xd1Base.AppShareAdapter;
import com.zenrivio.xd1Base.ExtendedViewPager;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.presenter.view.DataPresenter;
import com.zenrivio.xd1ui.data.ImagePreviewAdapter;
import com.zenrivio.xd1ui.data.ThumbnailDownloader;
import com.zenrivio.xd1ui.presenter.FileListPresenter;
import com.zenrivio.xd1ui.presenter.VideoViewPresenterImpl;
import com.zenrivio.xd1ui.tasks.ActionRequestTask;
import com.zenrivio.xd1ui.view.BottomToolBar;
import com.zenrivio.xd1ui.view.FullViewPlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DataPresenter lets the VideoViewPresenterImpl created in onCreate call back into this screen
 * through getContext, getSummary, setTitle, setTitleResource and setProgressVisible, while
 * ActionListener receives the outcome of the tag requests sent by fetchFileAttributes.
 */
public class VideoPlayView extends Activity implements DataPresenter,
        ActionRequestTask.ActionListener {
    private static final String LOG_TAG = VideoPlayView.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this screen; it is true only between onResume
     * and onPause, and the receivers, the progress poller and playRemoteVideo check it so nothing
     * updates progress or starts playback while the screen is paused.
     */
    private static boolean isVisible = false;
    private ExtendedViewPager viewPager;
    private ImageView nextArrow;
    private ImageView prevArrow;
    private BottomToolBar bottomToolBar;
    private ImageView backButton;
    private RelativeLayout controlsLayout;
    private TextView fileCountText;
    private TextView fileNameView;
    private FullViewPlay playControl;
    private View overlay;
    private ArrayList<ThumbnailviewEntity> thumbnailEntities;
    private ArrayList<ThumbnailList> thumbnailLists;
    private ImageLoader mediaLoader;
    private View tagFeature;
    private Button editIcon;
    private Button tickIcon;
    /**
     * Index into the flattened thumbnailLists and into the pager; it starts from the "position"
     * extra or saved state and is then moved by page callbacks, the arrow buttons and
     * openFullScreen, so every lookup through pagerAdapter.getItem(currentPosition) depends on it
     * being in range.
     */
    int currentPosition;
    /**
     * Number of items across all groups; countFiles sets it from the entities, and it is reset
     * from pagerAdapter.getCount() whenever items are removed, so the arrows and the "File: x of
     * y" text follow removals.
     */
    int totalCount;
    boolean isVideo = false;
    boolean isRemote = false;
    /**
     * Saved and restored under remoteFlagKey; the tag-4 click and onRemoteFileReady for videos set
     * it to true.
     */
    boolean needsRefresh = false;

    /**
     * Bundle keys shared by onSaveInstanceState and restoreFromBundle; a key changed in one place
     * and not the other silently restores a default value.
     */
    private final String mimeTypeKey = "mime_type";
    private final String contentPathKey = "content_path";
    private final String fileNameKey = "file_name";
    private final String remoteCacheKey = "from_remote_cache";
    private final String remoteFlagKey = "hasR@mot@U#L";

    private String contentPath;
    private String fileName;
    private String cacheFileName;
    private String remoteCacheKeyValue;
    private Button addTagButton;
    private Button seeFullViewButton;
    private EditText tagEditText;
    private FileListPresenter fileActionHandler;
    private TextView errorMessage;
    private ImageView infoIcon;
    private ImagePreviewAdapter pagerAdapter = null;
    private boolean hasFavourite = false;
    private Button duplicateButton;
    private ResolveInfo selectedApp;
    private TextView deviceInfoText;
    /**
     * Static map of shares asked for while the file still had to be downloaded, keyed by deviceid
     * and tid joined with no separator; resumePendingShare removes an entry and performs the share
     * once the download reports completion.
     */
    private static HashMap<String, Boolean> pendingShareMap = new HashMap<String, Boolean>();
    private String appName;

    /**
     * A tap on a page toggles the controls with animation; an item click selects the item and
     * starts playback from its local or cached path.
     */
    private ImagePreviewAdapter.ImagePreviewListener pageListener = new ImagePreviewAdapter.ImagePreviewListener() {

        @Override
        public void onTap() {
            toggleControls(true);
        }

        @Override
        public void onItemClick(ThumbnailList item) {
            selectItem(item);
            playRemoteVideo(getVideoFilePath(item));
        }
    };

    /**
     * Taps on the play control are ignored while the see-full-view button is showing, so that
     * button's own listener is the only one that starts the action in that state.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!seeFullViewButton.isShown()) {
                handlePlayClick();
            }
        }
    };
    /**
     * Hides the controls with animation before starting the same download or play action as a tap
     * on the play control.
     */
    private View.OnClickListener seeFullViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setControlsVisible(false, true);
            handlePlayClick();
        }
    };
    /**
     * Translates the "broadcastType" of a progress broadcast into calls on downloadListener,
     * passing no URL; unknown types are ignored. Missing size extras default to a total of 1 and a
     * downloaded size of 0, which shows as 0 percent, and nothing is handled while the screen is
     * paused.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible) {
                String brodcastType = intent
                        .getStringExtra("broadcastType");
                long totalSize = intent.getLongExtra(
                        "totalSize", 1L);
                long downloadedSize = intent.getLongExtra(
                        "downloadedSize", 0L);
                String deviceId = intent
                        .getStringExtra("deviceId");
                String tid = intent.getStringExtra("tid");
                if (brodcastType
                        .equals("downlaodcomplete")) {
                    // A completion broadcast without an "isSuccess" extra counts as successful.
                    boolean downloadCompleted = intent.getBooleanExtra(
                            "isSuccess", true);
                    downloadListener.onDownloadFinished(downloadCompleted, null,
                            deviceId, tid);
                } else if (brodcastType
                        .equals("predownload")) {
                    downloadListener.onPredownload(deviceId, tid);
                } else if (brodcastType
                        .equals("progress")) {
                    downloadListener.onDownloadProgress(totalSize,
                            downloadedSize, null, deviceId, tid);
                }
            }
        }
    };

    /**
     * Receives load events both from the ImageLoader built in bindViews and from progressReceiver,
     * so every callback must be able to run off the main thread and posts its view work to it.
     */
    private LoadListener downloadListener = new LoadListener() {
        @Override
        public void onDownloadProgress(final long total, final long progress,
                                       String url, final String deviceId, final String tid) {
            if (isVisible) {
                ThumbnailList thumbnail = pagerAdapter
                        .getItem(currentPosition);
                // Progress is drawn only when the event's device and tid match the item on the
                // current page; events for other items are dropped, and their progress is shown
                // later through updatePlayControl when that page is selected.
                if (thumbnail.deviceid.equals(deviceId)
                        && thumbnail.tid.equals(tid)) {
                    // Percentage of bytes received, for example 250 of 1000 bytes gives 25.0.
                    float downloadProgress = ((float) progress / (float) total) * 100;
                    LogRouter.debug(LOG_TAG,
                            "inside video on image download progress ="
                                    + downloadProgress);
                    final float p = downloadProgress;

                    // The view updates are posted through MainThreadPoster so they run on the main
                    // thread whatever thread delivered the event.
                    MainThreadPoster.post(new Runnable() {
                        @Override
                        public void run() {
                            playControl.showDownloadProgress();
                            updateDownloadProgress(p, deviceId, "" + tid);
                        }
                    });
                }
            }
        }

        @Override
        public void onDownloadFinished(boolean completed, String filepath,
                                       String deviceId, String tid) {
            LogRouter.debug(LOG_TAG, "Image URL after download complition=="
                    + filepath);
            // The completed flag is not consulted: any pending share for the current page is
            // resumed, the syncing and feature flags for the finished item are cleared, and
            // onFileDownloaded refreshes the overlay and may start playback.
            ThumbnailList thumbnail = pagerAdapter.getItem(currentPosition);
            resumePendingShare(thumbnail);
            ThumbnailDownloader.setSyncing(deviceId, tid, false);
            SyncStateManager.getInstance(getApplicationContext())
                    .setFeatureFlag(deviceId, tid, false);
            onFileDownloaded(deviceId, tid);
        }

        @Override
        public boolean isCancelled(String deviceId, String tid) {
            // Reports a load as cancelled as soon as its syncing flag is cleared, which is how
            // cancelDownload stops a transfer that is still running.
            return !ThumbnailDownloader.isSyncing(deviceId, tid);
        }

        @Override
        public void onPredownload(final String deviceId, final String tid) {
            // A cloud pre-download clears the item's sync flag, then the overlay is rebuilt on the
            // UI thread so the status reflects the new state.
            SyncStateManager.getInstance(getApplicationContext())
                    .updateSyncFlag(deviceId, tid, false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateOverlay(null, false);
                }
            });
        }

    };
    /**
     * Created while the activity is constructed on the main thread, so the polling runnable posted
     * to it always runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Re-posts itself every 2000 ms while the screen is visible; once isVisible turns false the
     * chain ends at its next run, and onResume or startProgressPolling starts a new one.
     */
    private Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            if (isVisible) {
                pollProgress();
                handler.postDelayed(this, 2000L);
            }
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        // Tracks the page being dragged so taps and toolbar actions during a swipe act on that
        // page; onPageSelected then fixes the final index.
        @Override
        public void onPageScrolled(int pos, float arg1, int arg2) {
            currentPosition = pos;
        }

        @Override
        public void onPageSelected(int pos) {
            currentPosition = pos;
            ThumbnailList thumbnail = pagerAdapter.getItem(pos);
            selectItem(thumbnail);
            boolean hasMore = ThumbnailDownloader.getDisplayedCount() == 0
                    && pagerAdapter.showWaitIndicator(thumbnail);

            // selectItem runs first so currentThumbnail is the new page's item before
            // loadFavouriteState reads it; then the arrows, device info, overlay, poller and this
            // item's stored progress are refreshed in that order.
            updateNavArrows(true);
            showDeviceInfo(thumbnail);
            loadFavouriteState();
            updateOverlay(null, false);
            startProgressPolling();
            updatePlayControl(thumbnail);
        }
    };
    private View.OnClickListener duplicatesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the duplicates screen for the current item with request code 1000; the deleted
            // and updated lists it returns are handled in onActivityResult.
            Intent duplicateIntent = new Intent(VideoPlayView.this,
                            DuplicateFilesActivity.class);
            duplicateIntent.putExtra("filedetails", (Parcelable) currentThumbnail);
            startActivityForResult(
                    duplicateIntent, 1000);
        }
    };
    /**
     * Maps the bottom toolbar's actions onto the tag panel, sharing, the favourite toggle, copying
     * to device storage and delete confirmation.
     */
    private BottomToolBar.ToolBarListener toolBarListener = new BottomToolBar.ToolBarListener() {
        @Override
        public void onTag() {
            showTagPanel();
        }

        @Override
        public void onShare() {
            shareCurrent();
        }

        @Override
        public void onFavourite() {
            toggleFavourite();
        }

        @Override
        public void onDownload() {
            copyFile();
        }

        @Override
        public void onDelete() {
            confirmDelete();
        }
    };
    /**
     * Last non-document item passed through selectItem, also reassigned in onCreate and saveTags;
     * the tag, favourite, info, copy and duplicates actions all read it rather than the pager.
     */
    private ThumbnailList currentThumbnail;

    // Clicks are dispatched by the integer tag set in setupListeners()
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every view given this listener must carry an Integer tag from setupListeners,
            // because the tag is unboxed here. With the tags set there, 5 belongs to the tag text
            // field, 7 to the add-tag button, 12 to the edit icon and 13 to the tick icon.
            switch ((Integer) view.getTag()) {
                case 1:
                    nextItem();
                    break;
                case 2:
                    previousItem();
                    break;
                case 3:
                    onBackPressed();
                    break;
                case 4:
                    needsRefresh = true;
                    break;
                case 5:
                    addTagButton.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    hideTagEditor();
                    break;
                case 12:
                    showTagEditor();
                    break;
                case 13:
                    saveTags();
                    break;
                case 14:
                    showFileInfo();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches one remote file into the cache on a background thread and then updates the pager
     * item, copies the file into device storage and refreshes the overlay on the main thread. The
     * flags choose between a source API download, a plain HTTP download and an HTTP download
     * followed by AES decryption.
     */
    private class DownloadTask extends AsyncTask<String, Long, Void> {
        long sourceId;
        boolean useLocalCopy = false;
        boolean useSourceApi = false;
        private String localPath = null;
        String cacheName;
        private String deviceId;
        private int tid;

        /**
         * sourceId is looked up only when fromGDrive is true and otherwise stays 0; isDocFile
         * becomes useLocalCopy, which both picks the undecrypted HTTP path and is forwarded as the
         * isDoc argument of updateItemState.
         */
        public DownloadTask(String cacheFileName, boolean fromGDrive,
                            boolean isDocFile, String deviceId, int tid) {
            this.cacheName = cacheFileName;
            this.useSourceApi = fromGDrive;
            if (fromGDrive) {
                this.sourceId = SourceFactory.getFactory(getApplicationContext()).getSourceId(deviceId);
            }
            this.useLocalCopy = isDocFile;
            this.deviceId = deviceId;
            this.tid = tid;
        }

        protected Void downloadInBackground(String... params) {
            // params[0] is the download URL and params[1] the cache key deviceId_tid, which
            // CacheManager turns into the destination path.
            String url = params[0];
            String localPath = params[1];
            String filePath = CacheManager.getInstance(getApplicationContext())
                    .getCachePath(localPath);
            try {
                // Without the source API the body is written to the cache path over HTTP, and
                // decrypted with the device's auto key unless useLocalCopy is set; with the source
                // API the file comes from downloadFromSource.
                if (!useSourceApi) {
                    if (!useLocalCopy) {
                        File downloadFile = new File(filePath);
                        File encFile = new File(filePath + ".enc");
                        LogRouter
                                .debug(LOG_TAG,
                                        "inside imagedownload before download file stored in ="
                                                + encFile.getAbsolutePath());
                        downloadToFile(url, filePath);
                        LogRouter.debug(LOG_TAG,
                                "inside imagedownload after download complete");
                        // The .enc sibling of the cache path is decrypted with AutoKeyCrypto's key
                        // into the cache path; afterwards the cache path file is deleted and the
                        // .enc file is renamed onto that name.
                        AesFileCrypto
                                .decryptFile(
                                        encFile,
                                        AutoKeyCrypto
                                                .getAutoKey(getApplicationContext()),
                                        filePath);
                        LogRouter.debug(LOG_TAG,
                                "File downloaded via server streaming.");
                        downloadFile.delete();
                        encFile.renameTo(downloadFile);
                    } else {
                        downloadToFile(url, filePath);
                    }
                } else {
                    // A null result from the source, meaning no source was found for sourceId,
                    // keeps the cache path as the reported location.
                    File xd1SourceDownloadedFile = downloadFromSource(sourceId,
                            url);
                    if (null != xd1SourceDownloadedFile) {
                        filePath = xd1SourceDownloadedFile.getAbsolutePath();
                    }
                }
                // This is set only when nothing threw. A failed download throws an IOException and
                // leaves localPath null.
                this.localPath = filePath;
            } catch (IOException e) {
                ExceptionLogger.logException(LOG_TAG, e);
            }
            return null;
        }

        /**
         * Throws an IOException on any status other than HTTP_OK, on an error inside the body, or
         * when fewer bytes arrive than the stated length. Errors inside the body are logged first.
         */
        public void downloadToFile(String urlString, String destination)
                throws IOException {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 stops the download before a destination file is
                // opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(destination);
                // Reads in 1 MiB chunks (1024 × 1024 bytes).
                byte data[] = new byte[1048576];
                // values[1] holds the stated content length for the whole download and values[0]
                // is refreshed with the running total before each publish; getContentLength
                // returns -1 when the length is unknown, and then no progress is published.
                Long total = Long.valueOf(0L), count = Long.valueOf(fileLength), values[] = new Long[]{
                        total, count};
                int ret = 0;
                while ((ret = input.read(data, 0, data.length)) != -1) {
                    total += ret;
                    if (fileLength > 0) {
                        values[0] = total;
                        publishProgress(values);
                    }
                    output.write(data, 0, ret);
                }
                // Example: a stated length of 5000 with the stream ending after 3000 bytes throws,
                // so handleResult gets no local path for a truncated file.
                if (fileLength > 0 && total < fileLength) {
                    throw new IOException("Incomplete download");
                }
            } catch (Exception e) {
                // Every exception, including the two thrown above and malformed URLs, is wrapped
                // in an IOException so the caller handles one exception type.
                ExceptionLogger.logException(LOG_TAG, e);
                throw new IOException(e);
            } finally {
                // The connection and both streams are released on success and on failure; an
                // exception from close here propagates to the caller as an IOException.
                if (connection != null)
                    connection.disconnect();
                if (input != null)
                    input.close();
                if (output != null) {
                    output.close();
                }
            }
        }

        /**
         * Runs on the main thread after the download. The feature flag is cleared in every case;
         * only a non-null localPath, meaning the download did not throw, leads to the adapter
         * update, the storage copy and the analytics event.
         */
        protected void handleResult(Void result) {
            SyncStateManager.getInstance(getApplicationContext())
                    .setFeatureFlag(deviceId, String.valueOf(tid), false);
            if (localPath != null) {
                updateItemState(deviceId, String.valueOf(tid), localPath,
                        useLocalCopy);
                // A document type code above 0 marks the file as a document, which decides both
                // the storage copy mode and the "Document" or "Media" analytics label.
                boolean hasDocument = MimeTypes.getDocumentTypeCode(localPath) > 0;
                startCoreTask(localPath, hasDocument, cacheName);
                String type = hasDocument ? "Document" : "Media";
                AnalyticsManager
                        .getInstance(getApplicationContext())
                        .trackEvent("Download", "Server", type, 5L);
            }
            // Reached on failure too, so the queue entry is removed and the overlay of the current
            // page is refreshed either way.
            onFileDownloaded(deviceId, "" + tid);
            ThumbnailList thumbnail = pagerAdapter.getItem(currentPosition);
            resumePendingShare(thumbnail);
            // Records the URL's last path segment, passed to the constructor as the cache name.
            remoteCacheKeyValue = cacheName;
        }

        /**
         * progress[0] is the bytes so far and progress[1] the stated length, as published by
         * downloadToFile. Example: 262144 of 1048576 gives 25.0, truncated to 25, and only the
         * matching current page is updated while the screen is visible.
         */
        protected void reportProgress(Long... progress) {
            super.onProgressUpdate(progress);
            if (isVisible) {
                long progVal = progress[0];
                ThumbnailList thumbnail = pagerAdapter
                        .getItem(currentPosition);
                if (thumbnail.deviceid.equals(deviceId)
                        && thumbnail.tid.equals(String.valueOf(tid))) {
                    float percent = ((float) progVal / (float) progress[1]) * 100;
                    long percentVal = (long) percent;
                    updateDownloadProgress(percentVal, deviceId, "" + tid);
                }
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // The AsyncTask callbacks below only forward to the named helpers, so the work of each
            // phase lives in one place.
            return downloadInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            reportProgress(progress);
        }
    }

    /**
     * Handles a server-side file URL: the download is skipped with no network or when a non-empty
     * cached copy already exists; otherwise it is marked started through the feature flag, which
     * updateOverlay reads, and run by a DownloadTask.
     */
    private BroadcastReceiver pullTaskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            LogRouter
                    .debug(LOG_TAG,
                            "inside onReceive of image url received from pull task:"
                                    + extras);
            LogRouter.debug(LOG_TAG,
                    "Received File URL from server stream");
            if (extras != null) {
                final String url = intent.getStringExtra("fileurl");
                // The last path segment becomes the cache file name, for example
                // ".../media/clip.mp4" gives "clip.mp4"; the cache key itself is deviceId_tid.
                String[] values = url.split("/");
                int size = values.length;
                final String localPath = values[size - 1];
                final String deviceId = intent
                        .getStringExtra("srcdeviceid");
                final boolean useSourceApi = XD1SourceUtils
                        .isCloudDeviceId(deviceId, context);
                // A missing tid defaults to 0, so the key becomes deviceId_0.
                final int tid = intent.getIntExtra("tid", 0);
                String key = deviceId + "_" + tid;
                resetDownloading(key);
                if (!NetworkHelper.isNetworkAvailable(
                        getApplicationContext(), false)) {
                    LogRouter.info(LOG_TAG,
                            "No network, ignore download.");
                } else {
                    final File destFile = CacheManager.getInstance(context)
                            .getFile(key);

                    String mimeType = MimeTypes.getMimeType(url);
                    // A video URL is passed as the task's isDocFile flag, which makes the task
                    // skip decryption and hide the wait indicator instead of calling showImage.
                    boolean isVideo = MimeTypes.isVideoMime(mimeType);
                    if (destFile.exists() && destFile.length() > 0) {
                    } else {
                        SyncStateManager.getInstance(
                                getApplicationContext()).setFeatureFlag(
                                deviceId, "" + tid, true);
                        ThumbnailList thumbnail = pagerAdapter
                                .getItem(currentPosition);
                        if (thumbnail.deviceid.equals(deviceId)
                                && thumbnail.tid.equals("" + tid)) {
                            // The progress bar is shown at once only if the broadcast is for the
                            // page on screen.
                            playControl.showDownloadProgress();
                        }

                        DownloadTask dlTask = new DownloadTask(localPath,
                                useSourceApi, isVideo, deviceId, tid);
                        // The thread-pool executor lets several downloads run at the same time
                        // instead of waiting in the default serial AsyncTask queue.
                        dlTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, url, key);
                    }
                    // Runs whether or not a download was started, so the loader picks up any
                    // remaining queued downloads.
                    registerMediaListener();
                }
            }
        }
    };

    private BroadcastReceiver p2pStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A started peer stream only needs the status rebuilt; the overlay reads the new
            // connection state itself.
            updateOverlay(null, false);
        }
    };

    private BroadcastReceiver p2pFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A missing "failureReason" counts as UNABLE_PROCESS_FILE; a user cancellation clears
            // the message so the overlay shows no error text.
            String deviceId = intent.getStringExtra("deviceId");
            String tid = intent.getStringExtra("tid");
            String errMessage = intent
                    .getStringExtra("errorMessage");
            int reason = intent.getIntExtra("failureReason",
                    P2PStreamError.UNABLE_PROCESS_FILE.getId());
            boolean info = intent.getBooleanExtra(
                    "isInfo", false);
            if (reason == P2PStreamError.CANCELLED.getId()) {
                errMessage = null;
                LogRouter.debug(LOG_TAG,
                        "inside stream p2p error failure reason user cancelled");
            }
            // Informational events only update the text; real failures drop the item from the
            // queue and touch the overlay only when the failed item is on the current page.
            if (info) {
                updateOverlay(errMessage, false);
            } else {
                ThumbnailList thumbnail = pagerAdapter
                        .getItem(currentPosition);
                // Both sides are compared as deviceId_tid strings, for example "dev1_23".
                String current = thumbnail.deviceid + "_" + thumbnail.tid;
                String failed = deviceId + "_" + tid;
                ThumbnailDownloader.removeQueued(deviceId, tid);
                if (current.equals(failed)) {
                    updateOverlay(errMessage, false);
                }
                registerMediaListener();
            }
        }
    };

    /**
     * Handles a file delivered by a peer: it is marked downloaded and any pending share resumed.
     * Documents are opened externally if they are on screen, and other files are handed to the
     * adapter.
     */
    private BroadcastReceiver peerDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            LogRouter
                    .debug(LOG_TAG,
                            "inside onReceive of file downloaded from p2p:"
                                    + extras);

            if (extras != null) {
                final String deviceId = intent
                        .getStringExtra("srcdeviceid");
                final int tid = intent.getIntExtra("tid", 0);
                String filePath = intent
                        .getStringExtra("filePath");
                MimeTypes mimeTypes = new MimeTypes();
                String key = deviceId + "_" + tid;
                // onFileDownloaded runs before the share resumes, so a finished video may begin
                // playing as well as being shared.
                onFileDownloaded(deviceId, "" + tid);
                resetDownloading(key);
                ThumbnailList thumbnail = pagerAdapter
                        .getItem(currentPosition);

                resumePendingShare(thumbnail);
                // When the finished file is the current page's document, onFileDownloaded has
                // already scheduled opening it; returning here also skips registerMediaListener at
                // the end.
                if (thumbnail.deviceid.equals(deviceId)
                        && thumbnail.tid.equals("" + tid)
                        && thumbnail.isDoc) {
                    return;
                }
                // The document check uses the delivered path's type code, and the external viewer
                // opens the cached copy under the deviceId_tid key rather than the delivered path.
                if (MimeTypes.getDocumentTypeCode(filePath) > 0) {
                    String mimeType = MimeTypes
                            .getMimeTypeFromUrl(filePath);
                    File file = CacheManager
                            .getInstance(getApplicationContext()).getFile(
                                    key);
                    if (thumbnail.deviceid.equals(deviceId)
                            && thumbnail.tid.equals("" + tid)) {
                        openWithExternalApp(file.getAbsolutePath(), mimeType);
                    }
                } else {
                    // Anything that is not recognised as an image file is treated as video for the
                    // adapter update.
                    boolean isVideo = false;
                    if (!MimeTypes.isImageFile(new File(filePath))) {
                        isVideo = true;
                    }
                    updateItemState(deviceId, String.valueOf(tid), filePath,
                            isVideo);
                }
            }
            registerMediaListener();
        }
    };
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();

    @Override
    public Context getContext() {
        // The presenter uses this activity as its context.
        return this;
    }

    @Override
    public ImagePreviewAdapter getSummary() {
        // Gives the presenter access to the pager adapter so it can read or change the displayed
        // items.
        return pagerAdapter;
    }

    /**
     * Removes the item at position and re-selects the same index on the UI thread, so the
     * following item moves into view (the previous one when the last page was removed).
     */
    @Override
    public void setTitleResource(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.removeItem(position);
                totalCount = pagerAdapter.getCount();
                // Called directly so the header, arrows and overlay refresh for whichever item now
                // sits at the current index.
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            }
        });
    }

    /**
     * Documents are opened straight away and leave the current fields untouched. For other items
     * the path, name and remote flag are recorded. An item from this device uses its own path; a
     * remote item uses its cache key when cached, otherwise a stored cached path if one exists. A
     * null item is ignored.
     */
    public void selectItem(ThumbnailList thumbnail) {
        if (thumbnail != null && thumbnail.isDoc) {
            playDocument(thumbnail);
        } else {
            if (thumbnail != null) {
                currentThumbnail = thumbnail;
                SyncStateManager stateManager = SyncStateManager
                        .getInstance(this);
                // The owner device id stored in SyncStateManager marks items that live on this
                // device.
                if (thumbnail.getDeviceid().equals(
                        stateManager.getCachedDeviceId())) {
                    isRemote = false;
                    contentPath = thumbnail.filePath
                            + thumbnail.fileName;
                    fileName = thumbnail.fileName;
                    remoteCacheKeyValue = null;
                    isVideo = thumbnail.isvideo;
                    cacheFileName = thumbnail.cacheFileName;
                    updateFileName();

                } else {
                    CacheManager manager = CacheManager.getInstance(this);
                    File f = manager.getFile(thumbnail.deviceid + "_"
                            + thumbnail.tid);
                    if (f.exists()) {
                        isRemote = true;
                        contentPath = thumbnail.filePath
                                + thumbnail.fileName;
                        fileName = thumbnail.fileName;
                        isVideo = thumbnail.isvideo;
                        remoteCacheKeyValue = thumbnail.deviceid + "_"
                                + thumbnail.tid;
                        updateFileName();

                    } else {
                        isRemote = true;
                        contentPath = thumbnail.filePath
                                + thumbnail.fileName;
                        fileName = thumbnail.fileName;
                        isVideo = thumbnail.isvideo;
                        cacheFileName = thumbnail.cacheFileName;
                        // A remote item with no cached file may still have a stored path recorded
                        // under tid$deviceId; if none exists only the name is shown.
                        String path = getCachedPath(thumbnail.getDeviceid(),
                                thumbnail.tid);
                        if (path != null) {
                            onRemoteFileReady(
                                    path,
                                    thumbnail.getDeviceid() + "_"
                                            + thumbnail.tid);
                        } else {
                            ignoreDownloadEvent(thumbnail.getDeviceid(),
                                    thumbnail.tid);
                            updateFileName();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // false here means showErrorMessage shows the alert icon next to presenter
                // messages.
                showErrorMessage(title, false);
            }
        });
    }

    /**
     * The second flag chooses the icon: true shows the text without the alert icon. updateOverlay
     * passes its showErrorMessage value, so status messages appear without the icon while plain
     * errors such as "no internet" carry it.
     */
    public void showErrorMessage(String title, boolean shouldShowAllRemotePage) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(title);
        Drawable alertImg = shouldShowAllRemotePage ? null : getResources()
                .getDrawable(R.drawable.alert_icon);
        errorMessage.setCompoundDrawablesWithIntrinsicBounds(alertImg, null,
                null, null);
    }

    public void startCoreTask(final String contentPath,
                              final boolean isDocument, final String fileName) {
        // The copy runs on a ThreadPools worker and callers do not wait for it to finish.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                FileCopier copier = new FileCopier();
                copier.copyToStorage(contentPath, isDocument, fileName);
            }
        });
    }

    private ProgressDialog progressDialog = null;

    @Override
    public void setProgressVisible(final boolean visible) {
        // The presenter may call this from any thread, so the dialog is changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    showProgress("");
                } else {
                    hideProgress();
                }
            }
        });
    }

    private void hideProgress() {
        // hide keeps the dialog object for reuse; it is dismissed and released only in onDestroy.
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    private void showProgress(String msg) {
        // One dialog is created lazily and reused, and it cannot be cancelled by the user while
        // shown.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            progressDialog
                    .setContentView(R.layout.progress_dialog_layout);

        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Downloads through the source registered for sourceId into the app cache directory, named
     * after the current fileName field, so selectItem must have set that name first. Returns the
     * source's file, or null when no source matches the id.
     */
    private File downloadFromSource(long sourceId, String fileId) {
        // Download via source API
        SourceFactory factory = SourceFactory.getFactory(this);
        ISource source = factory.getSource(sourceId);
        File targetFile = null;
        if (null != source) {
            targetFile = new File(getCacheDir(), fileName);
            FileEntity fileEntity = new FileEntity();
            fileEntity.setDownloadLink(fileId);
            fileEntity.setThumbnailPath(this.contentPathKey);
            fileEntity.setName(fileName);
            fileEntity.setSourceName(source.getSourceName());
            targetFile = source.downloadFile(fileEntity, false, null,
                    targetFile.getAbsolutePath());
        }
        return targetFile;

    }

    /**
     * Builds where a shared remote file sits in device storage: the document folder for documents,
     * the gallery folder otherwise, with any query string removed. Example: "photo.jpg?x=1"
     * becomes gallery path + "/photo.jpg".
     */
    private String buildRemotePath(ThumbnailList item, String remoteFileName) {
        if (remoteFileName.contains("?")) {
            remoteFileName = remoteFileName.substring(0,
                    remoteFileName.indexOf("?"));

        }
        LogRouter.debug(LOG_TAG, "Remote file name==" + remoteFileName);
        return (item.isDoc ? new CameraFolderPaths().getDocumentPath()
                : new CameraFolderPaths().getGalleryPath()) + File.separator
                + remoteFileName;
    }

    /**
     * Values are fractions of each view's own height. The top bar moves from befY to aftY and the
     * toolbar moves the mirror-image way, so showing (-1 to 0) slides the top bar down from above
     * and the toolbar up from one height below.
     */
    private void animateControls(float befY, float aftY) {
        TranslateAnimation initial = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, befY,
                Animation.RELATIVE_TO_SELF, aftY);
        initial.setDuration(300);
        initial.setInterpolator(decelerateInterpolator);
        controlsLayout.startAnimation(initial);
        TranslateAnimation botInitial = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, -befY,
                Animation.RELATIVE_TO_SELF, -aftY);
        botInitial.setDuration(300);
        botInitial.setInterpolator(decelerateInterpolator);
        bottomToolBar.startAnimation(botInitial);

    }

    private void animateView(float befY, float aftY, View view) {
        // The two arguments are absolute X offsets in pixels, not Y values, so the view slides
        // sideways over 300 ms.
        TranslateAnimation initial = new TranslateAnimation(befY, aftY, 0, 0);
        initial.setDuration(300);
        initial.setInterpolator(decelerateInterpolator);
        view.startAnimation(initial);
    }

    private void updateDownloadProgress(float progress, String deviceId,
                                        String tid) {
        // The play control keeps progress per device and tid, which updatePlayControl later reads
        // back.
        playControl.setProgress(progress, deviceId, tid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 is the share chooser and 1000 the duplicates screen; any other outcome,
        // including a cancelled duplicates screen, is recorded as a cancelled share.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            SyncStateManager.getInstance(getApplicationContext())
                    .incrementFilesShared();
            LogRouter.verbose(LOG_TAG, "File Shared Successfully");
            AnalyticsManager
                    .getInstance(getApplicationContext())
                    .trackEvent(
                            "Sharing",
                            "Share with " + appName,
                            "Share with " + appName + " successful ",
                            1L);
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // When the duplicates screen deleted files, they are removed from the pager, the count
            // is refreshed, the current page is re-selected and both lists are passed to the
            // presenter, the deleted list first and then the updated one.
            ArrayList<ThumbnailList> filesToBeDeleted = data
                    .getParcelableArrayListExtra("files_deleted");
            if (filesToBeDeleted.size() > 0) {
                ArrayList<ThumbnailList> filesToBeUpdated = data
                        .getParcelableArrayListExtra("files_updated");
                pagerAdapter.removeItems(filesToBeDeleted);
                totalCount = pagerAdapter.getCount();
                pageChangeListener.onPageSelected(viewPager.getCurrentItem());
                fileActionHandler.setFiles(filesToBeDeleted);
                fileActionHandler.setFiles(filesToBeUpdated);
            }

        } else {
            LogRouter.verbose(LOG_TAG, "File Shared Canceled");
            AnalyticsManager
                    .getInstance(getApplicationContext())
                    .trackEvent(
                            "Sharing",
                            "Share with " + appName + " cancelled",
                            "Share with " + appName + " cancelled ",
                            1L);
        }

    }

    @Override
    public void onBackPressed() {
        // An open tag panel is closed instead of leaving the screen.
        if (tagFeature.getVisibility() == View.VISIBLE) {
            tagFeature.setVisibility(View.GONE);
            tagEditText.setText("");
            bottomToolBar.setVisibility(View.VISIBLE);
        } else {
            // The caller gets the count plus each deleted item under "file0", "file1" and so on;
            // for example two deletions give noOfFilesDeleted=2, file0 and file1.
            Intent resultIntent = new Intent();
            List<ThumbnailList> deletedFiles = fileActionHandler.getFiles();
            resultIntent.putExtra("noOfFilesDeleted", deletedFiles.size());
            int index = 0;
            for (ThumbnailList deletedFile : deletedFiles) {
                resultIntent.putExtra("file" + index, (Serializable) deletedFile);
                index++;
            }
            setResult(Activity.RESULT_OK, resultIntent);
            super.onBackPressed();
        }
    }

    private void showFileInfo() {
        Intent infoIntent = new Intent(this, FileInfoActivity.class);
        // Uses currentThumbnail, so the info shown is that of the last selected item.
        infoIntent.putExtra("filedetails", (Serializable) currentThumbnail);
        startActivity(infoIntent);
    }

    private void confirmDelete() {
        try {
            LogRouter.verbose(LOG_TAG, "confirmDelete() ");
            List<ThumbnailList> filesToDelete = new ArrayList<ThumbnailList>();
            // Only the item on the current page is offered for deletion; on confirmation
            // currentPosition is handed to the presenter through setSortOrder.
            filesToDelete.add(pagerAdapter.getItem(currentPosition));
            DialogUtils.showDeleteConfirm(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fileActionHandler.setSortOrder(currentPosition);
                }
            }, filesToDelete);
        } catch (Exception e) {
            ExceptionLogger.logException(LOG_TAG, e);
        }
    }

    private void shareWithApp(ResolveInfo app, ThumbnailList thumbnail) {
        // selectItem runs first so fileName is this item's name when the remote path is built
        // below.
        selectItem(thumbnail);
        LogRouter.debug(LOG_TAG, "selected image m file name==" + fileName);
        String localPath = getVideoFilePath(thumbnail);
        // Nothing is shared when the item has no local original or cached copy, or when that path
        // does not exist on disk.
        if (localPath != null) {
            String key = thumbnail.getDeviceid() + "_" + thumbnail.tid;
            File file = CacheManager.getInstance(this).getFile(key);
            File f = new File(localPath);
            if (f.exists()) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The intent targets the chosen activity directly, so the chooser is shown around
                // an intent that already names its target.
                sendIntent.setClassName(app.activityInfo.packageName,
                        app.activityInfo.name);
                // Get the Application Name....
                appName = (String) getBaseContext().getPackageManager()
                        .getApplicationLabel(app.activityInfo.applicationInfo);
                LogRouter.error(LOG_TAG, "App Name : " +appName);
                sendIntent
                        .putExtra(
                                Intent.EXTRA_SUBJECT,
                                StringUtils
                                        .formatTemplate(
                                                getResources()
                                                        .getString(
                                                                R.string.share_content_subject),
                                                new String[] { SyncStateManager
                                                        .getInstance(this)
                                                        .getOwnerName() }));
                if (thumbnail.isDoc) {
                    sendIntent.setType("text/plain");
                } else {
                    sendIntent.setType(thumbnail.isvideo ? "video/*" : "image/*");
                }
                Uri path = null;
                String remoteFilePath = buildRemotePath(thumbnail, fileName);
                LogRouter.debug(LOG_TAG, "selected remote file path = "
                        + remoteFilePath);
                // When a cached copy exists the shared URI points at the storage copy built by
                // buildRemotePath; otherwise a content URI for the local original is looked up
                // through ShareUriHelper for the item's kind.
                if (thumbnail.isPhoto) {
                    if (file.exists()) {
                        path = Uri.fromFile(new File(remoteFilePath));
                    } else {
                        path = ShareUriHelper
                                .getImageContentUri(getApplicationContext(),
                                        localPath);
                    }
                } else if (thumbnail.isvideo) {
                    if (file.exists()) {
                        path = Uri.fromFile(new File(remoteFilePath));
                    } else {
                        path = ShareUriHelper
                                .getVideoContentUri(getApplicationContext(),
                                        localPath);
                    }
                } else if (thumbnail.isDoc()) {
                    if (file.exists()) {
                        path = Uri.fromFile(new File(remoteFilePath));
                        LogRouter.debug(LOG_TAG,
                                "selected Document file URI = " + path);
                    } else {
                        path = ShareUriHelper
                                .getDocumentContentUri(getApplicationContext(),
                                        localPath);
                        LogRouter.debug(LOG_TAG,
                                "else selected Documrnt file URI = " + path);
                    }
                }
                LogRouter.debug(LOG_TAG, "selected file URI = " + path);
                sendIntent.putExtra(Intent.EXTRA_STREAM, path);
                // Request code 11 ties the result to the share analytics in onActivityResult.
                startActivityForResult(Intent.createChooser(sendIntent,
                        getResources().getString(R.string.share_content_via)),
                        11);
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // Saved state takes priority; otherwise the entities come from GalleryViewExt's static
        // list and the start index from the "position" extra, defaulting to 0.
        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        } else {
            if (getIntent() != null) {
                thumbnailEntities = (ArrayList<ThumbnailviewEntity>) GalleryViewExt.entityList;
                countFiles();
                currentPosition = getIntent().getIntExtra("position", 0);
            }
        }
    }

    private void fetchFileAttributes(ThumbnailList thumbnail, String tags,
                                     boolean isSilent) {
        // Cloud items are addressed by filePath and flagged as not peer-to-peer; others by tid. A
        // null listener for silent requests means no toast appears, and any failure while building
        // or starting the request is only logged.
        if (thumbnail != null) {
            boolean isP2p = true;
            String tid = thumbnail.tid;
            try {
                if (XD1SourceUtils.isCloudDeviceId(thumbnail.deviceid,
                        getApplicationContext())) {
                    tid = thumbnail.filePath;
                    isP2p = false;
                }
                JSONObject payload = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(RequestJsonBuilder.buildTagRequest(
                        getApplicationContext(), thumbnail.deviceid, tid, tags,
                        isP2p));
                String json = RequestJsonBuilder.buildServicesRequest(
                        getApplicationContext(), array);
                // The tid and device pair identifies which file the tag request refers to.
                List<PairKey> item = new ArrayList<PairKey>();
                PairKey pk1 = new PairKey();
                pk1.first = thumbnail.tid;
                pk1.second = thumbnail.deviceid;
                item.add(pk1);
                ActionRequestTask task = new ActionRequestTask(
                        this,
                        NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL
                                .getUrl(), json, (isSilent) ? null : this, item,
                        tags, true, false);
                task.execute();
            } catch (Exception e) {
                ExceptionLogger.logException(LOG_TAG, e);
            }
        }
    }

    private void showShareDialog(final ThumbnailList thumbnail,
                                 final boolean lauchDirect) {
        // Lists the apps that accept a plain-text ACTION_SEND; the chosen entry is kept in
        // selectedApp.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> installedAppInfo = getPackageManager()
                .queryIntentActivities(shareIntent, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.share_content_via));
        final AppShareAdapter adapter = new AppShareAdapter(this,
                R.layout.share_app_list, installedAppInfo.toArray());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo app = (ResolveInfo) adapter.getItem(which);
                // handlePlayClick runs for either choice, starting the download when the file is
                // not local yet; with lauchDirect true the share waits for resumePendingShare,
                // otherwise it happens now.
                handlePlayClick();
                selectedApp = app;
                if (!lauchDirect) {
                    shareWithApp(selectedApp, thumbnail);
                }
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the finished item from the queue; if it is the current page, the overlay is
     * refreshed on the main thread and a video starts playing or a document opens, so a finished
     * download is shown without another tap.
     */
    private void onFileDownloaded(String deviceId, String tid) {
        ThumbnailDownloader.removeQueued(deviceId, tid);
        if (pagerAdapter != null) {
            final ThumbnailList item = pagerAdapter.getItem(currentPosition);
            // tid is compared as a string, so numeric tids from broadcasts are converted before
            // this call.
            if (item != null && item.deviceid.equals(deviceId)
                    && item.tid.equals("" + tid)) {
                MainThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        updateOverlay(null, false);
                        if (item.isvideo) {
                            selectItem(item);
                            playRemoteVideo(getVideoFilePath(item));
                        } else if (item.isDoc) {
                            playDocument(item);
                        }

                    }
                });
            }
        }

    }

    /**
     * Callers pass the tid as the second argument and the local path as the third; a true last
     * argument only hides the wait indicator, while false hands the path to the adapter for
     * display.
     */
    private void updateItemState(String deviceId, String filePath,
                                 String fileName, boolean isDoc) {
        if (isDoc) {
            pagerAdapter.hideWaitIndicator(deviceId, filePath);
        } else {
            pagerAdapter.showImage(deviceId, filePath, fileName, isDoc);
        }

    }

    private void setControlsVisible(boolean visible, boolean animate) {
        // The arrows are recomputed first; hiding then forces both arrows off, and the toolbar
        // becomes INVISIBLE so it keeps its space in the layout.
        updateNavArrows(animate);
        if (visible) {
            controlsLayout.setVisibility(View.VISIBLE);
            bottomToolBar.setVisibility(View.VISIBLE);

        } else {
            controlsLayout.setVisibility(View.GONE);
            prevArrow.setVisibility(View.GONE);
            nextArrow.setVisibility(View.GONE);
            bottomToolBar.setVisibility(View.INVISIBLE);
        }
        if (animate) {
            // -1 to 0 slides the bars in when showing; 0 to -1 slides them out.
            float from = visible ? -1f : 0;
            float to = visible ? 0 : -1f;
            animateControls(from, to);
        }
    }

    // This method is used to play the video...
    private void playRemoteVideo(String filePath) {
        // Nothing starts while the screen is paused; the path may be null when neither an original
        // nor a cached copy exists, and isRemote tells the player whether it came from another
        // device.
        if (isVisible) {
            AnalyticsManager
                    .getInstance(getApplicationContext())
                    .trackEvent("Full Screen",
                            "Clicked to play",
                            "Remote file viewed ",
                            1L);
            Intent intent = new Intent(this, VideoPlayBackActivity.class);
            intent.putExtra("xd1ui.extra.filepath", filePath);
            intent.putExtra("isFromServer", isRemote);

            startActivity(intent);
        }
    }

    private void openWithExternalApp(String path, String mimeType) {
        // A document with no viewer installed gives a toast naming its MIME type instead of
        // failing.
        try {
            File documentFile = new File(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(documentFile), mimeType);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ExceptionLogger.logException(LOG_TAG, ex);
            Toast.makeText(
                    getApplicationContext(),
                    StringUtils.formatTemplate(
                            getResources().getString(
                                    R.string.no_app_found_msg),
                            new String[] { mimeType }), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Rebuilds the current page's status overlay from the downloader queues, the feature flag that
     * marks a server download as started, and the sync flag for cloud pre-downloads. infoMessage
     * may come from the caller and is replaced by the status text chosen here; autoPlay lets a
     * cached video start at once.
     */
    private void updateOverlay(String infoMessage, boolean autoPlay) {
        boolean showOverlay = false;
        boolean showErrorMessage = false;
        final ThumbnailList thumbnail = pagerAdapter.getItem(currentPosition);
        updateDuplicateButton(thumbnail);
        boolean isDownloadInProgress = ThumbnailDownloader.isThumbnailQueued(
                getApplicationContext(), thumbnail);
        String deviceId = thumbnail.getDeviceid();
        String tid = thumbnail.tid;
        SyncStateManager stateManager = SyncStateManager
                .getInstance(getApplicationContext());
        boolean isDownloadStarted = stateManager.getFeatureFlag(deviceId, tid);
        boolean hasPreDownloadCloudFile = false;
        boolean isConnectionCreated = false;
        int isCloudFile = thumbnail.isCloudFile;
        // isCloudFile equal to 1 marks a file fetched from a cloud source, which changes the
        // progress text and skips the peer-connected spinner.
        boolean isOfflineCopy = (isCloudFile == 1);
        if (isDownloadStarted || isDownloadInProgress
                || ThumbnailDownloader.isQueued(thumbnail)) {
            isDownloadStarted = stateManager.getFeatureFlag(deviceId, tid);
            hasPreDownloadCloudFile = stateManager.hasSyncFlag(deviceId, tid);
            isConnectionCreated = P2PConnection.hasActiveFolder(
                    getApplicationContext(), deviceId);

            LogRouter
                    .debug(LOG_TAG,
                            "In display overlay isDownloadStarted="
                                    + isDownloadStarted + ":"
                                    + "hasPreDownloadCloudFile="
                                    + hasPreDownloadCloudFile + ":"
                                    + "isDownloadInProgress="
                                    + isDownloadInProgress + ":"
                                    + "isConnectionCreated="
                                    + isConnectionCreated);
            // Neither a server download nor a cloud pre-download has begun: a spinner is shown,
            // with the connected message when the item is queued on a live connection, else a
            // connecting, stream-start or queued message.
            if (!isDownloadStarted && !hasPreDownloadCloudFile) {
                if (isDownloadInProgress && isConnectionCreated
                        && !isDownloadStarted && !isOfflineCopy) {
                    showOverlay = true;
                    showErrorMessage = true;
                    playControl.showSpinner();
                    infoMessage = XD1UIService.getErrorMessage(
                            getApplicationContext(),
                            P2PStreamError.INFO_P2P_CONNECTED.getId(),
                            deviceId);
                } else {
                    showOverlay = true;
                    playControl.showSpinner();
                    if (P2PConnection.isResponseWaiting(deviceId, tid)) {
                        infoMessage = XD1UIService.getErrorMessage(
                                getApplicationContext(),
                                P2PStreamError.INFO_CONNECTING_TO_DEVICE
                                        .getId(), deviceId);
                        showErrorMessage = true;
                    } else if (P2PConnection.isStreamTimedOut(deviceId, tid)) {
                        infoMessage = XD1UIService
                                .getErrorMessage(getApplicationContext(),
                                        P2PStreamError.INFO_STREAM_START.getId(),
                                        deviceId);
                        showErrorMessage = true;
                    } else if ((infoMessage == null || infoMessage.equals(""))
                            && !isDownloadInProgress) {
                        // The queued message is used only when the caller gave no text and the
                        // item is not in the downloader queue.
                        infoMessage = XD1UIService.getErrorMessage(
                                getApplicationContext(),
                                P2PStreamError.INFO_FILE_QUEUED.getId(),
                                deviceId);
                        showErrorMessage = true;
                    }
                }
            } else {
                // A server download or pre-download is under way, so the progress bar is shown
                // with a cloud fetch message or the peer-connected message.
                showOverlay = true;
                showErrorMessage = true;
                playControl.showDownloadProgress();
                if (isOfflineCopy) {
                    // A pending cloud pre-download adds the spinner on top of the progress bar.
                    if (hasPreDownloadCloudFile) {
                        playControl.showSpinner();
                    }
                    String cloudMs = ThumbnailDownloader.getSourceName(
                            thumbnail, getApplicationContext());
                    infoMessage = StringUtils.formatTemplate(getString(
                            R.string.please_wait_to_fetch_cloud),
                            new String[] { cloudMs });
                } else {
                    infoMessage = XD1UIService.getErrorMessage(getApplicationContext(),
                            P2PStreamError.INFO_P2P_CONNECTED.getId(),
                            deviceId);
                }
            }
        } else if (ThumbnailDownloader.needsDownload(getApplicationContext(),
                thumbnail)) {
            // Not queued but not local either: photos and documents offer the full-view button and
            // videos the play button.
            showOverlay = true;
            if (thumbnail.isPhoto || thumbnail.isDoc) {
                playControl.showFullView();
            } else if (thumbnail.isvideo) {
                playControl.showPlayButton();
            }
        } else if (thumbnail.isvideo && autoPlay) {
            // Only the first refresh after setupPager passes autoPlay true, so a cached video
            // starts playing when the screen opens.
            playRemoteVideo(getVideoFilePath(thumbnail));
        } else if (thumbnail.isvideo) {
            playControl.showPlayButton();
        }

        // Runs after the branches above, so a video in neither downloader queue ends with the play
        // button even if the feature flag led to the progress branch.
        if (!isDownloadInProgress && thumbnail.isvideo
                && !ThumbnailDownloader.isQueued(thumbnail)) {
            playControl.showPlayButton();
        }

        if (infoMessage != null) {
            showErrorMessage(infoMessage, showErrorMessage);
            // Status messages also hide the duplicates button so the two do not overlap.
            if (showErrorMessage) {
                duplicateButton.setVisibility(View.GONE);
            }
        } else {
            errorMessage.setVisibility(View.GONE);
        }

        if (!showOverlay) {
            seeFullViewButton.setVisibility(View.GONE);
        }

        // Videos keep the overlay so the play button stays reachable; other items lose it once
        // nothing needs showing.
        if (!showOverlay && !thumbnail.isvideo) {
            overlay.setVisibility(View.GONE);
        } else {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    private void resetDownloading(String key) {
        LogRouter.debug(LOG_TAG, "inside reset downloading");
    }

    private String getCachedPath(String deviceId, String tid) {
        // Cached paths are stored under tid$deviceId, for example tid "42" on device "abc" gives
        // "42$abc"; null means no entry.
        String key = tid + "$" + deviceId;
        return SyncStateManager.getInstance(getApplicationContext())
                .getCachedToken(key);
    }

    private void cancelDownload(ThumbnailList thumbnail) {
        // If the item has left the queue the overlay is refreshed; if it is still queued but
        // syncing, clearing the syncing flag makes downloadListener.isCancelled report true so the
        // running load stops.
        ThumbnailDownloader.cancelDownload(getApplicationContext(), thumbnail);
        if (!ThumbnailDownloader.isThumbnailQueued(getApplicationContext(),
                thumbnail)) {
            XD1UIService.getErrorMessage(getApplicationContext(),
                    P2PStreamError.CANCELLED.getId(), thumbnail.deviceid);
            updateOverlay(null, false);
        } else if (ThumbnailDownloader.isSyncing(thumbnail.deviceid,
                thumbnail.tid)) {
            ThumbnailDownloader
                    .setSyncing(thumbnail.deviceid, thumbnail.tid, false);
            updateOverlay(null, false);
        }
    }

    /**
     * Maps a device type label to an icon choice; matching ignores case.
     */
    private static enum mEnumDeviceType {
        Mobile("mobile"), Tablet("Tablet"), DeskTop("DeskTop"), Laptop(
                "Laptop"), Facebook("Facebook"), Dropbox("Dropbox"), GoogleDrive(
                "GoogleDrive");
        private String deviceType;

        mEnumDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public static mEnumDeviceType fromLabel(String deviceType) {
            mEnumDeviceType[] values = values();
            for (mEnumDeviceType device : values) {
                if (device.deviceType.equalsIgnoreCase(deviceType)) {
                    return device;
                }
            }
            // Unknown labels, and null since equalsIgnoreCase(null) is false, fall back to Mobile.
            return Mobile;
        }
    };

    private Bitmap getDeviceIcon(String deviceType) {
        Bitmap bitmap = null;
        mEnumDeviceType enumDevice = mEnumDeviceType.fromLabel(deviceType);
        // Desktop and laptop share one icon; each call decodes a fresh bitmap from resources.
        switch (enumDevice) {
            case Mobile:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.iphoneiconwhite);
                break;
            case Tablet:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ipadiconwhite);
                break;
            case DeskTop:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.laptopiconwhite);
                break;
            case Laptop:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.laptopiconwhite);
                break;
            case Facebook:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.facebookiconwhite);
                break;
            case Dropbox:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.dropboxiconwhite);
                break;
            case GoogleDrive:
                bitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.googledriveiconwhite);
                break;

        }

        return bitmap;
    }

    private void updatePlayControl(ThumbnailList thumbnail) {
        // Re-applies the progress stored for this item so the progress view shows its value, not
        // the previous page's.
        if (thumbnail != null) {
            float progress = playControl.getProgress(thumbnail.getDeviceid(),
                    thumbnail.tid);
            updateDownloadProgress(progress, thumbnail.getDeviceid(),
                    thumbnail.tid);
        }
    }

    private void ignoreDownloadEvent(String deviceId, String tid) {

    }

    private void toggleControls(boolean animate) {
        // Shows the controls when the top bar is hidden and hides them when it is visible.
        setControlsVisible((controlsLayout.getVisibility() != View.VISIBLE),
                animate);
    }

    private void buildVideoList() {
        // Flattens the groups in order, so position n here is the same item countFiles and
        // getCurrentThumbnail count to.
        thumbnailLists = new ArrayList<ThumbnailList>();
        for (ThumbnailviewEntity entity : thumbnailEntities) {
            for (ThumbnailList item : entity.getThumbnailList()) {
                thumbnailLists.add(item);
            }
        }

    }

    private void updateDuplicateButton(ThumbnailList thumbnail) {
        // Example: dupCount 1 uses the singular label, 3 the plural, and 0 hides the button.
        if (thumbnail.dupCount > 0) {
            String msg = thumbnail.dupCount > 1 ? getApplicationContext()
                    .getResources().getString(R.string.label_see_duplicates)
                    : getApplicationContext().getResources().getString(
                    R.string.label_see_duplicate);
            duplicateButton.setText(msg);
            duplicateButton.setVisibility(View.VISIBLE);
        } else {
            duplicateButton.setVisibility(View.GONE);
        }
    }

    private void onRemoteFileReady(String filePath, String cacheKey) {
        // A video's cached path replaces contentPath; other items just make the pager visible.
        if (isVideo) {
            needsRefresh = true;
            contentPath = filePath;
        } else {
            if (viewPager != null) {
                viewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateNavArrows(boolean animate) {
        // The previous visibility of each arrow is saved so only arrows whose visibility changes
        // are animated below.
        int prevVis = nextArrow.getVisibility();
        int nextVis = prevArrow.getVisibility();
        // Example with totalCount 5: position 0 shows only the next arrow, position 4 only the
        // previous arrow, and positions 1 to 3 show both.
        if (currentPosition == 0) {
            nextArrow.setVisibility(View.VISIBLE);
            prevArrow.setVisibility(View.GONE);
        } else {

            if (currentPosition == totalCount - 1) {
                nextArrow.setVisibility(View.GONE);
                prevArrow.setVisibility(View.VISIBLE);
            } else {
                nextArrow.setVisibility(View.VISIBLE);
                prevArrow.setVisibility(View.VISIBLE);
            }
        }
        // Example: position 2 of 5 shows "File: 3 of 5"; the text is not updated when the position
        // equals the count.
        if (currentPosition != totalCount) {
            fileCountText.setText("File: " + (currentPosition + 1) + " of "
                    + totalCount);
        }

        if (prevVis != nextArrow.getVisibility()) {
            boolean visible = nextArrow.getVisibility() == View.VISIBLE;
            // The next arrow slides 100 px in from the right, or out to it; the previous arrow
            // below mirrors this on the left.
            float from = visible ? 100f : 0f;
            float to = visible ? 0f : 100f;
            animateView(from, to, nextArrow);
        }

        if (nextVis != prevArrow.getVisibility()) {
            boolean visible = prevArrow.getVisibility() == View.VISIBLE;
            float from = visible ? -100f : 0f;
            float to = visible ? 0f : -100f;
            animateView(from, to, prevArrow);
        }
    }

    private void setupPager() {
        // The adapter is built once over the flattened list; later calls only refresh its data.
        if (pagerAdapter == null) {
            pagerAdapter = new ImagePreviewAdapter(viewPager, this,
                    thumbnailLists, pageListener, mediaLoader);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPosition);
            viewPager.setOnPageChangeListener(pageChangeListener);
            Handler handler = new Handler();
            // The first overlay refresh and the poller start after 400 ms, and this is the call
            // that passes autoPlay true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPagerReady();
                    updateOverlay(null, true);
                    startProgressPolling();
                }
            }, 400);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void playDocument(ThumbnailList item) {
        // Items from this device open from their original path. Remote items need a non-empty
        // cached copy, which is copied into the document folder unless a file of that name is
        // already there, and that folder path is opened. Without either nothing opens.
        if (item != null) {
            fileName = item.fileName;
            fileNameView.setText(fileName);
            String cacheKey = item.getDeviceid() + "_" + item.tid;
            File file = CacheManager.getInstance(getApplicationContext())
                    .getFile(cacheKey);
            String filePath = item.filePath + item.fileName;
            String mimeType = MimeTypes.getMimeTypeFromUrl(filePath);
            String ownerName = SyncStateManager
                    .getInstance(getApplicationContext()).getCachedDeviceId();
            if (item.getDeviceid().equals(ownerName)) {
                openWithExternalApp(filePath, mimeType);
            } else if (file.exists() && file.length() > 0) {
                File newFile = new File(new CameraFolderPaths()
                        .getDocumentPath()
                        + File.separator
                        + item.fileName);
                if (!newFile.exists()) {
                    startCoreTask(file.getAbsolutePath(), true, item.fileName);
                }
                openWithExternalApp(newFile.getAbsolutePath(), mimeType);
            }
        }

    }

    private void setFavouriteIcon(boolean isFavourite) {
        bottomToolBar.setFavouriteIconStatus(isFavourite);
    }

    private void handlePlayClick() {
        // A queued item is cancelled instead. Otherwise an item that still needs downloading
        // starts loading when a network is available, or shows the no-connection message, and a
        // local video starts playing.
        ThumbnailList thumbnail = pagerAdapter.getItem(currentPosition);
        boolean needsCancel = false;
        needsCancel = ThumbnailDownloader.isThumbnailQueued(
                getApplicationContext(), thumbnail)
                || ThumbnailDownloader.isQueued(thumbnail);
        if (!needsCancel) {
            if (ThumbnailDownloader.needsDownload(getApplicationContext(),
                    thumbnail)) {
                if (NetworkHelper.isNetworkAvailable(getApplicationContext(),
                        false)) {
                    playControl.showSpinner();
                    errorMessage.setVisibility(View.GONE);
                    startProgressPolling();
                    // The adapter's downloader and the page's image view are passed so the loaded
                    // content appears in place.
                    ThumbnailDownloader.loadThumbnail(getApplicationContext(),
                            thumbnail, pagerAdapter.getDownloader(),
                            pagerAdapter.findImageView(thumbnail));
                    updateOverlay(null, false);
                } else {
                    updateOverlay(getResources().getString(
                            R.string.no_internet_connection), false);
                }
            } else if (thumbnail.isvideo) {
                selectItem(thumbnail);
                playRemoteVideo(getVideoFilePath(thumbnail));
            }
        } else {
            LogRouter.debug(LOG_TAG,
                    "inside video play on click of cancel");
            cancelDownload(thumbnail);
        }
    }

    private void loadTags(ThumbnailList thumbnail) {
        // A missing or empty tid is looked up as -1. A "favorite" entry only sets hasFavourite,
        // which is not cleared here; other entries are trimmed and added once with a trailing
        // comma.
        if (thumbnail != null) {
            String tid = thumbnail.tid;
            int tidValue = (tid == null || tid.isEmpty()) ? -1 : Integer
                    .parseInt(tid);
            List<ServiceMeta> serviceMetas = SyncStateManager.getInstance(
                    getApplicationContext()).getPendingUploads(tidValue,
                    thumbnail.deviceid);
            String tags = "";
            List<String> originalList = new ArrayList<String>();
            for (ServiceMeta meta : serviceMetas) {
                if (meta.getServiceId() != null
                        && meta.getServiceId().equals("favorite")) {
                    hasFavourite = true;
                } else {
                    boolean flag = true;
                    for (String actualTag : originalList) {
                        if (meta.getServiceId().trim().isEmpty()
                                || actualTag.trim().equals(
                                meta.getServiceId())) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        // Example: entries "cats", "favorite", "cats", "dogs" give "cats,dogs,"
                        // and set hasFavourite.
                        tags += meta.getServiceId().trim() + ",";
                        originalList.add(meta.getServiceId());
                    }
                }
            }

            if (tags != null && !tags.equals(",")) {
                String mergedString = UserTagUtils.mergeTags(tags, null);
                tagEditText.setText(mergedString);
            }
            // The cursor goes to the end of the text and the field takes focus so typing continues
            // the list.
            tagEditText.setSelection(tagEditText.getText().length());
            tagEditText.requestFocus();
        }
    }

    private void shareCurrent() {

        ThumbnailList thumbnail = pagerAdapter.getItem(currentPosition);
        LogRouter.debug(LOG_TAG, "Share button Clicked");
        boolean needsCancel = false;
        needsCancel = ThumbnailDownloader.isThumbnailQueued(
                getApplicationContext(), thumbnail)
                || ThumbnailDownloader.isQueued(thumbnail);
        AnalyticsManager
                .getInstance(getApplicationContext())
                .trackEvent("Full Screen",
                        "Clicked to play",
                        "Remote file viewed ",
                        1L);
        // A queued item is cancelled instead. An item that still needs downloading is remembered
        // in pendingShareMap and its share is finished later by resumePendingShare; a local item
        // is shared right after the app is chosen.
        if (!needsCancel) {
            if (ThumbnailDownloader.needsDownload(getApplicationContext(),
                    thumbnail)) {
                pendingShareMap.put(thumbnail.deviceid + thumbnail.tid, true);
                showShareDialog(thumbnail, true);
            } else {
                showShareDialog(thumbnail, false);
            }
        } else {
            LogRouter.debug(LOG_TAG,
                    "inside video play on click of cancel");
            cancelDownload(thumbnail);
        }
    }

    private void showDeviceInfo(ThumbnailList thumbnail) {
        try {
            // getSourceName picks the icon and getSourceType supplies the text, shown as "<type> .
            // <formatted size>"; nothing changes when either is null, and any failure is only
            // logged.
            String srcDeviceType = SourceInfoUtils
                    .getSourceName(thumbnail.deviceid);
            String srcDeviceName = SourceInfoUtils
                    .getSourceType(thumbnail.deviceid);
            if (srcDeviceType != null && srcDeviceName != null) {
                Bitmap b = getDeviceIcon(srcDeviceType);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), b);
                deviceInfoText.setCompoundDrawablesWithIntrinsicBounds(drawable,
                        null, null, null);
                deviceInfoText.setText(srcDeviceName + " . "
                        + SizeUtils.formatSize(thumbnail.size));
            }
        } catch (Exception e) {
            ExceptionLogger.logException(LOG_TAG, e);
        }

    }

    private void startProgressPolling() {
        // Removing first keeps a single 2-second chain running however often this is called.
        handler.removeCallbacks(progressPoller);
        handler.post(progressPoller);
    }

    private void resumePendingShare(final ThumbnailList thumbnail) {
        // Example: device "dev1" and tid "23" give the key "dev123", matching what shareCurrent
        // stored.
        String key = thumbnail.deviceid + thumbnail.tid;
        if (pendingShareMap.containsKey(key)
                && pendingShareMap.get(key).booleanValue()) {
            // The entry is removed before the share is posted, so one download completion triggers
            // at most one share, using the app chosen in the share dialog.
            pendingShareMap.remove(thumbnail.deviceid + thumbnail.tid);
            MainThreadPoster.post(new Runnable() {
                @Override
                public void run() {
                    shareWithApp(selectedApp, thumbnail);
                }
            });
        }
    }

    private void pollProgress() {
        // The bounds check matters because items can be removed while the poll is scheduled.
        if (currentPosition < pagerAdapter.getCount()) {
            ThumbnailList thumbnail = pagerAdapter.getItem(currentPosition);
            if (ThumbnailDownloader.isThumbnailQueued(getApplicationContext(),
                    thumbnail)) {
                // Progress is read from the shared P2PConnection only when it is active for this
                // exact item.
                P2PConnection connection = P2PConnection.instance;
                if (connection != null
                        && connection.isActive(thumbnail.deviceid,
                        thumbnail.tid)) {
                    float progress = connection.getProgress();
                    if (isVisible) {
                        updateDownloadProgress(progress, thumbnail.deviceid,
                                thumbnail.tid);
                    }
                }
            }
        }
    }

    private void setupListeners() {
        prevArrow.setOnClickListener(controlClickListener);
        nextArrow.setOnClickListener(controlClickListener);
        backButton.setOnClickListener(controlClickListener);
        tagEditText.setOnClickListener(controlClickListener);
        addTagButton.setOnClickListener(controlClickListener);
        editIcon.setOnClickListener(controlClickListener);
        tickIcon.setOnClickListener(controlClickListener);
        playControl.setOnClickListener(contentClickListener);
        seeFullViewButton.setOnClickListener(seeFullViewClickListener);
        duplicateButton.setOnClickListener(duplicatesClickListener);
        // These tags must match the cases in controlClickListener.
        prevArrow.setTag(Integer.valueOf(2));
        nextArrow.setTag(Integer.valueOf(1));
        backButton.setTag(Integer.valueOf(3));
        tagEditText.setTag(Integer.valueOf(5));
        addTagButton.setTag(Integer.valueOf(7));
        editIcon.setTag(Integer.valueOf(12));
        tickIcon.setTag(Integer.valueOf(13));
        infoIcon.setTag(Integer.valueOf(14));
        infoIcon.setOnClickListener(controlClickListener);
        bottomToolBar.setToolBarListener(toolBarListener, true);
    }

    /**
     * Moves forward while below the last item, then pages and reselects.
     */
    private void nextItem() {
        // Example with totalCount 5: from position 4 the index stays 4 and the same page is
        // reselected.
        if (currentPosition >= 0 && currentPosition < totalCount - 1) {
            currentPosition++;
        }
        openFullScreen(currentPosition);
    }

    private void hideTagEditor() {
        // The keyboard is dismissed along with the panel and the toolbar returns.
        tagFeature.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
        bottomToolBar.setVisibility(View.VISIBLE);
    }
    private void showTagEditor() {
        // The edit icon gives way to the tick icon, which saves through tag 13.
        editIcon.setVisibility(View.GONE);
        tickIcon.setVisibility(View.VISIBLE);
        tagEditText.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tagEditText, 0);
        tagEditText.requestFocus();
    }

    private void previousItem() {
        // At position 0 the index stays 0 and the page is still reselected.
        if (currentPosition != 0) {
            currentPosition--;
        }
        openFullScreen(currentPosition);
    }

    private void showTagPanel() {
        AnalyticsManager.getInstance(getApplicationContext())
                .trackEvent("Unified Gallery - All",
                        "Tag selected files",
                        "Tagged selected files",
                        1L);
        // The toolbar is hidden while the panel is open; onBackPressed and saveTags bring it back.
        tagFeature.setVisibility(View.VISIBLE);
        bottomToolBar.setVisibility(View.GONE);
        loadTags(currentThumbnail);
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tagEditText, 0);
        tagEditText.setEnabled(true);
        tagEditText.requestFocus();
    }
    private void copyFile() {
        // Only items stored on this device are copied, using the path and name from the last
        // selectItem, and the copy is not treated as a document.
        if (SyncStateManager.getInstance(getApplicationContext())
                .getCachedDeviceId().equals(currentThumbnail.deviceid)) {
            LogRouter.info(LOG_TAG, ">>> inside copy >>" + contentPath + ">>>"
                    + fileName);
            startCoreTask(contentPath, false, fileName);
        }
    }
    /**
     * The favourite tag is appended because the editor never shows it. Example: "cats" is sent as
     * "cats,favorite", and empty text as ",favorite". currentThumbnail is re-resolved from the
     * pager's list by position before the request.
     */
    private void saveTags() {
        String tagText = tagEditText.getText().toString();
        bottomToolBar.setVisibility(View.VISIBLE);
        if (hasFavourite) {
            tagText = (tagText == null) ? "" : tagText + ",";
            tagText += "favorite";
        }
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
        if (tagText != null) {
            currentThumbnail = pagerAdapter.getItem(currentPosition);
            fetchFileAttributes(currentThumbnail, tagText, false);
        } else {
            Toast.makeText(getApplicationContext(),
                    "Please add tag and click on Done", Toast.LENGTH_SHORT)
                    .show();
        }

        // INVISIBLE keeps the panel's layout space, unlike the GONE used by hideTagEditor and
        // onBackPressed.
        tagFeature.setVisibility(View.INVISIBLE);
        bottomToolBar.setVisibility(View.VISIBLE);
    }

    private int countFiles() {
        // Example: groups of 3 and 2 items give 5.
        totalCount = 0;
        for (ThumbnailviewEntity entity : thumbnailEntities) {
            int count = totalCount;
            totalCount = count + entity.getThumbnailList().size();

        }
        return totalCount;

    }

    private void updateFileName() {
        if (fileNameView != null) {
            fileNameView.setText(fileName);
        }
    }

    /**
     * Maps currentPosition to an item without the flattened list. Example: group sizes 3 and 2
     * with position 4: the first group is skipped (count becomes 3), then within the second group
     * count 3 becomes 4 and its second item is returned. Returns null when the position is beyond
     * all groups.
     */
    private ThumbnailList getCurrentThumbnail() {
        ThumbnailList thumbnail = null;
        int count = 0;
        for (int i = 0; i < thumbnailEntities.size(); i++) {
            int thumbnailListSize = thumbnailEntities.get(i).thumbnailList
                    .size();

            if (currentPosition - count >= thumbnailListSize) {
                count = count + thumbnailListSize;
                continue;
            } else {
                for (ThumbnailList list : thumbnailEntities.get(i)
                        .getThumbnailList()) {
                    if (count == currentPosition) {
                        thumbnail = list;
                        return thumbnail;

                    } else {
                        count = count + 1;
                    }
                }
            }

        }
        return thumbnail;
    }

    private void bindViews() {
        // Must run after setContentView; the ImageLoader is sized to the screen and reports its
        // load events to downloadListener.
        bottomToolBar = (BottomToolBar) findViewById(R.id.bottomToolBar);
        controlsLayout = (RelativeLayout) findViewById(R.id.relativeback);
        fileNameView = (TextView) findViewById(R.id.image_info);
        backButton = (ImageView) findViewById(R.id.previewbackbutton);
        fileCountText = (TextView) findViewById(R.id.filecount);
        prevArrow = (ImageView) findViewById(R.id.imageback);
        overlay = findViewById(R.id.overlay);
        playControl = (FullViewPlay) findViewById(R.id.playControl);
        seeFullViewButton = (Button) findViewById(R.id.btnSeeFullView);
        playControl.setShowFullViewButton(seeFullViewButton);
        viewPager = (ExtendedViewPager) findViewById(R.id.previewViewPager);
        nextArrow = (ImageView) findViewById(R.id.imagefront);
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        infoIcon = (ImageView) findViewById(R.id.infoIcon);
        tagEditText = (EditText) findViewById(R.id.edittext_usertag);
        addTagButton = (Button) findViewById(R.id.add_tagbtn);
        tagFeature = findViewById(R.id.tag_feature);
        editIcon = (Button) findViewById(R.id.edit_Ico);
        tickIcon = (Button) findViewById(R.id.Tick_Ico);
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        mediaLoader = new ImageLoader(getApplicationContext(),
                ImagePreviewAdapter.placeholderRes, height, width,
                downloadListener);
        deviceInfoText = (TextView) findViewById(R.id.devicetypenamefilesize);
        duplicateButton = (Button) findViewById(R.id.btnSeeDuplicate);
    }

    private void registerMediaListener() {
        // Lets the downloader continue its queued work through this screen's loader.
        ThumbnailDownloader.resumeDownloads(this, mediaLoader);
    }

    private void onPagerReady() {
    }

    private void toggleFavourite() {
        // Uses the current tag string from UserTagUtils and updates the icon before the silent tag
        // request goes out. Removing deletes every "favorite," from that string, for example
        // "cats,favorite," becomes "cats,"; adding appends "favorite", for example "cats," becomes
        // "cats,favorite", or sends "favorite" alone when the string is empty or null.
        if (currentThumbnail != null) {
            SyncStateManager.getInstance(getApplicationContext())
                    .incrementFavoriteClicked();
            String deviceId = UserTagUtils.getDeviceIdsForTag(
                    getApplicationContext(), currentThumbnail.tid,
                    currentThumbnail.deviceid);

            String newTags = "favorite";
            if (hasFavourite) {
                hasFavourite = false;
                setFavouriteIcon(hasFavourite);
                newTags = deviceId.replace("favorite" + ",", "");
            } else {
                hasFavourite = true;
                setFavouriteIcon(hasFavourite);
                if (deviceId != null && !deviceId.equals("")) {
                    newTags = deviceId + "favorite";
                }
            }
            fetchFileAttributes(currentThumbnail, newTags, true);
        }

    }

    private void loadFavouriteState() {
        if (currentThumbnail != null) {
            SyncStateManager stateManager = SyncStateManager
                    .getInstance(getApplicationContext());
            // The icon follows whether SyncStateManager records a "favorite" entry for this item.
            boolean isFavourite = stateManager.checkFileExists(
                    currentThumbnail.tid, currentThumbnail.deviceid, "favorite");
            if (isFavourite) {
                hasFavourite = true;
                setFavouriteIcon(hasFavourite);
            } else {
                hasFavourite = false;
                setFavouriteIcon(hasFavourite);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The presenter exists before any callback that may use fileActionHandler, such as
        // onBackPressed or the delete confirmation.
        fileActionHandler = new VideoViewPresenterImpl(this);
        fileActionHandler.onStart();
        AnalyticsManager.getInstance(getApplicationContext())
                .trackActivityStart(this);
        // State is restored before the list is flattened, and views are bound before the first
        // item is selected.
        restoreState(savedInstanceState);
        setContentView(R.layout.video_player);
        buildVideoList();
        bindViews();

        // currentPosition must be a valid index into the flattened list here, or this lookup
        // throws.
        selectItem(thumbnailLists.get(currentPosition));

        LogRouter.info(LOG_TAG, "filepath=" + contentPath);

        viewPager.setPageTransformer(true, new DepthPageTransformer());
        updateFileName();
        setControlsVisible(true, false);
        updateNavArrows(true);
        setupListeners();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                pullTaskReceiver,
                new IntentFilter("pull_task_done"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                p2pStartedReceiver,
                new IntentFilter("receiver.p2p.started"));

        setupPager();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                peerDownloadReceiver,
                new IntentFilter("peer_download_done"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                p2pFailedReceiver,
                new IntentFilter("p2p.stream.failed"));
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        progressReceiver,
                        new IntentFilter(
                                "com.xd1.progress.download.receiver"));
        // Device info is filled in here only when the screen was launched with extras; later pages
        // get it from onPageSelected.
        if(getIntent().getExtras()!=null)
        	showDeviceInfo(pagerAdapter.getItem(currentPosition));
        // Resolved from the grouped entities, replacing the value set by selectItem just above.
        currentThumbnail = getCurrentThumbnail();
        loadFavouriteState();
    }

    @Override
    protected void onDestroy() {
        AnalyticsManager.getInstance(getApplicationContext())
                .trackActivityEnd(this);
        // Each receiver registered in onCreate is removed here; the poller stops on its own
        // because onPause has already cleared isVisible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                pullTaskReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                p2pStartedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                peerDownloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                p2pFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                progressReceiver);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops progress updates and playback starts from broadcasts until the screen returns.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // Restarts the poller that ends while the screen is paused.
        startProgressPolling();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(mimeTypeKey, isVideo);
        outState.putString(remoteCacheKey, remoteCacheKeyValue);
        outState.putString(contentPathKey, contentPath);
        outState.putBoolean("is_remote", isRemote);
        outState.putString(fileNameKey, fileName);
        outState.putString("cacheFileName", cacheFileName);
        outState.putInt("listSize", totalCount);
        // The entity list is saved so a restored screen rebuilds its items without
        // GalleryViewExt's static list.
        outState.putSerializable("thumbnailsDataList", thumbnailEntities);
        outState.putInt("selectedPosition",
                currentPosition);
        outState.putBoolean(remoteFlagKey, needsRefresh);
    }

    private void restoreFromBundle(Bundle savedInstanceState) {
        // Reads the same keys onSaveInstanceState writes; a missing key restores false, 0 or null.
        isVideo = savedInstanceState.getBoolean(mimeTypeKey);
        contentPath = savedInstanceState.getString(contentPathKey);
        isRemote = savedInstanceState.getBoolean("is_remote");
        needsRefresh = savedInstanceState.getBoolean(remoteFlagKey);
        remoteCacheKeyValue = savedInstanceState.getString(remoteCacheKey);
        fileName = savedInstanceState.getString(fileNameKey);
        cacheFileName = savedInstanceState.getString("cacheFileName");
        totalCount = savedInstanceState.getInt("listSize");
        thumbnailEntities = (ArrayList<ThumbnailviewEntity>) savedInstanceState
                .getSerializable("thumbnailsDataList");
        currentPosition = savedInstanceState
                .getInt("selectedPosition");
    }


    /**
     * Pages to pos, then reselects the pager's item at pos.
     */
    private void openFullScreen(int pos) {
        currentPosition = pos;
        AnalyticsManager
                .getInstance(getApplicationContext())
                .trackEvent(
                        "Unified Gallery - All",
                        "Clicked to see full screen mode",
                        "Opened Full Screen",
                        1L);
        // Changes the page and then reselects its item, so the path and name fields follow the new
        // page even before onPageSelected arrives.
        viewPager.setCurrentItem(currentPosition);
        selectItem(pagerAdapter.getItem(currentPosition));
        updateNavArrows(false);
    }

    private String getVideoFilePath(ThumbnailList item) {
        String filePath = null;
        // Example key "dev1_23". Items from this device use their original path; remote items use
        // the cached file only if it exists, otherwise null.
        String cacheKey = item.getDeviceid() + "_" + item.tid;
        CacheManager cacheManager = CacheManager.getInstance(this);
        File file = cacheManager.getFile(cacheKey);
        if (SyncStateManager.getInstance(this).getCachedDeviceId().equals(
                item.deviceid)) {
            filePath = item.filePath + item.fileName;
        } else {
            if (file.exists()) {
                String fileName = file.getName();
                LogRouter.debug(LOG_TAG,
                        "getVideoFilePath :get file name=" + fileName);
                filePath = file.getAbsolutePath();
            }
        }
        return filePath;
    }

    @Override
    public void onResult(boolean isSuccess) {
        // Called only for non-silent requests, meaning tags saved from the editor; success clears
        // the editor text.
        if (isSuccess) {
            Toast.makeText(getBaseContext(), "Tagged Successfully",
                    Toast.LENGTH_LONG).show();
            tagEditText.setText("");
        } else
            Toast.makeText(getBaseContext(), "Tagging Failed",
                    Toast.LENGTH_SHORT).show();

    }

	/**
	 * Favourite toggles use silent requests, so their results produce no feedback.
	 */
	@Override
	public void onSilentResult(boolean success) {
	}
}
