/*
 * Finds photos, videos and documents through MediaStore, queues new ones into the FilesPaths
 * content provider, and reports which known paths were not seen again. scanForFiles runs the
 * photo, video and document scans in that order. Each scan reads a newest-first cursor, skips
 * paths already in excludedPaths or outside the monitored folders, and collects provider rows plus
 * matching FileRecords in pendingFiles. insertAndRefresh flushes each batch: bulk insert, id
 * lookup by resolveFileIds, metadata persistence, then a reload broadcast. Every path read goes
 * into scannedPaths for getUnscannedPaths, and scanForMediaFolders separately groups media into
 * top-level folders that are not yet monitored.
 */
package com.zenrivio.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.FolderEntry;
import com.zenrivio.storage.StorageFolders;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.vault.backup.DataTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalFilesScanner {

    private static final String TAG = LocalFilesScanner.class.getSimpleName();

    /**
     * Holds the current batch of records, kept in step with the ContentValues list being filled.
     * bulkInsertValues and insertAndRefresh read this field rather than a parameter, so it must
     * hold the same batch until a flush finishes; it is null outside a scan.
     */
    private ArrayList<FileRecord> pendingFiles;
    private Context context;

    /**
     * Paths taken from getSyncedFileIds at construction; the find methods skip them, and
     * getUnscannedPaths shrinks and returns this same set.
     */
    private Set<String> excludedPaths;
    /**
     * Every path read from a find cursor, added before any skip check, so excluded and unsupported
     * files also count as seen.
     */
    private Set<String> scannedPaths;

    private ContentResolver resolver;
    private SyncStateManager storage;
    /**
     * Both keys are filled from storage on the first find call and then kept for the life of this
     * instance.
     */
    private String userKey;
    private String deviceKey;

    public LocalFilesScanner(Context context) {
        LogRouter.debug(TAG, "Build LocalFilesScanner");
        this.context = context;
        resolver = context.getContentResolver();
        storage = SyncStateManager.getInstance(this.context);
        // Loaded once, so paths synced after construction are not skipped by this instance.
        excludedPaths = storage.getSyncedFileIds();
        scannedPaths = new HashSet<String>();
    }

    /**
     * Reduces media folders to one entry per top-level folder under each storage root. For every
     * root it merges entries whose path contains the path of an entry already kept, and rewrites
     * nested folders to their first level below the root. It also adds unlisted child directories
     * of the root with count 0 and drops hidden, Android and out-of-root entries. Entries are
     * changed in place, so a later root sees the names and parents set while an earlier root was
     * handled.
     */
    private List<FolderEntry> normalizeFolders(List<FolderEntry> folders) {
        Set<FolderEntry> finalList = new HashSet<FolderEntry>();
        // Prefixes of folders already monitored; a root child directory under one of them is not
        // added.
        List<String> excludedDirectories = storage.getAllFileIds();
        final Set<String> rootDirs = new HashSet<>();
        // The primary external storage is always a root; other volumes qualify only when they hold
        // a DCIM directory.
        rootDirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        String[] directories = StorageFolders.getExternalStorageRoots();
        if (directories != null) {
            for (String str : directories) {
                File rootdir = new File(str, "DCIM");
                LogRouter.info(TAG, "rootdir=" + rootdir + " EXISTS=" + rootdir.exists());
                if (rootdir.exists()) {
                    rootDirs.add(str);
                }
            }
        }

        LogRouter.verbose(TAG, "normalize() rootDirs=" + rootDirs);
        for (String rootDir : rootDirs) {
            Set<FolderEntry> localSet = new HashSet<FolderEntry>();
            for (FolderEntry folder : folders) {
                LogRouter.verbose(TAG, "folder = " + folder.getPath());
                boolean merged = false;

                // Merging is a substring test on paths: an entry whose path contains a kept
                // entry's path adds its count to that entry and is not kept itself. The result
                // depends on input order, since only entries kept earlier in this pass can absorb
                // later ones.
                for (FolderEntry folderEntry : localSet) {
                    merged = folder.getPath().contains(folderEntry.getPath());
                    if (merged) {
                        folderEntry.setCount(folderEntry.getCount() + folder.getCount());
                        break;
                    }
                }

                if (!merged) {
                    // Prefers a root equal to the folder's parent; otherwise the root of this pass
                    // is used.
                    final Iterator<String> iterator = rootDirs.iterator();
                    String rootPath = rootDir;
                    while (iterator.hasNext()) {
                        String candidate = iterator.next();
                        if (folder.getParentPath().equals(candidate)) {
                            rootPath = candidate;
                            break;
                        }
                    }

                    if (folder.getParentPath().equals(rootPath)) {
                        LogRouter.verbose(TAG, "Folder is in root directory.Adding...");
                        localSet.add(folder);
                        // Switching rootDir here also changes the directory listed and the prefix
                        // used by the filter below for the rest of this pass.
                        rootDir = rootPath;
                    } else {
                        // For root /r and parent /r/Pictures/Trips, name becomes Pictures/Trips,
                        // index is 8, and the entry is renamed Pictures with parent /r; a parent
                        // one level down, such as /r/DCIM, simply gives DCIM.
                        final String name = folder.getParentPath().replace(
                                rootPath + File.separator, "");
                        int index = name.indexOf(File.separator);
                        if (index > 0) {
                            folder.setName(name.substring(0, index));
                        } else {
                            folder.setName(name);
                        }
                        folder.setParentPath(rootPath);
                        LogRouter.verbose(TAG, "Folder is NOT in root directory.After Normalizing ..." + folder);
                        localSet.add(folder);
                    }
                }
            }
            File rootDirectory = new File(rootDir);
            // listFiles returns null when the root is not a readable directory, and then no child
            // directories are added.
            final File[] childFiles = rootDirectory.listFiles();

            if (childFiles != null) {
                for (File childFile : childFiles) {
                    if (childFile.isDirectory() &&
                            !isInMonitoredFolder(excludedDirectories, childFile.getAbsolutePath())) {
                        localSet.add(new FolderEntry(childFile.getName(), childFile.getParent(), 0));
                    }
                }
            }
            //drop hidden, Android and out-of-root folders
            Iterator<FolderEntry> iterator = localSet.iterator();
            // The prefix test uses the possibly updated rootDir, so entries from other volumes
            // fall out of this pass and are kept only by the pass for their own root.
            while (iterator.hasNext()) {
                FolderEntry next = iterator.next();
                if (next.getName().startsWith(".") || next.getName().startsWith("Android") || !next.getPath().startsWith(rootDir)) {
                    LogRouter.verbose(TAG, "normalize() removing folder " + next);
                    iterator.remove();
                }
            }

            finalList.addAll(localSet);
        }

        LogRouter.verbose(TAG, "normalize() finalList=" + finalList);
        // The set gives no particular order; scanForMediaFolders sorts the result.
        ArrayList<FolderEntry> result = new ArrayList<FolderEntry>(finalList);
        return result;
    }

    /**
     * Fills in each record's id from FilesPaths by matching its path. It builds one OR'ed equality
     * clause per record, for example FileName = '/a/b''c.jpg' for the path /a/b'c.jpg, and queries
     * _id and FileName. It then sets the id on every record whose path equals a returned name,
     * ignoring case. A null or empty list returns without a query. Records with no matching row
     * keep the id they had, and when several rows match, the last one read wins.
     */
    public static void resolveFileIds(final Context context, final List<FileRecord> records) {
        if (records == null || records.size() == 0) {
            return;
        }

        final StringBuilder selection = new StringBuilder();
        boolean isFirst = true;

        for (FileRecord fileRecord : records) {
            if (!isFirst) {
                selection.append(" OR ");
            }
            isFirst = false;
            selection.append("FileName")
                    .append(" = ")
                    .append(DatabaseUtils.sqlEscapeString(fileRecord.getPath()))
                    .append("");
        }

        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(
                ProviderContracts.FilesPaths.CONTENT_URI,
                new String[]{"_id", "FileName"},
                selection.toString(),
                null,
                null);

        // A null cursor leaves all ids unchanged; the finally block closes the cursor even if a
        // record update throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String name = cursor.getString(1);
                    int id = cursor.getInt(0);
                    for (FileRecord fileRecord : records) {
                        if (fileRecord != null && fileRecord.getPath() != null &&
                                fileRecord.getPath().equalsIgnoreCase(name)) {
                            fileRecord.setId(id);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Order matters: the bulk insert resolves ids into pendingFiles before MediaMetadataStream
     * persists those records, and only then is the reload broadcast sent. A null or empty list,
     * which the find methods pass when nothing was collected, is only logged.
     */
    private void insertAndRefresh(ArrayList<ContentValues> values) {
        if (values != null && values.size() != 0) {
            bulkInsertValues(values);
            new MediaMetadataStream(pendingFiles, context).persistRecords();
            broadcastReload();
        } else {
            LogRouter.debug(TAG, "insertValuesInDBAndRefreshUI() values to insert size is 0");
        }
    }

    /**
     * True when the path starts with any listed entry as a plain string prefix, so /s/DC also
     * matches /s/DCIM/a.jpg. A null list, an empty list, or an exception from the loop such as a
     * null path gives false.
     */
    private boolean isInMonitoredFolder(List<String> monitoredPaths, String fileName) {
        try {
            if (monitoredPaths != null) {
                for (String monitoredPath : monitoredPaths) {
                    if (fileName.startsWith(monitoredPath)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // treated as not monitored
        }

        LogRouter.verbose(TAG, "Not in monitored directory:" + fileName + " folders=" + monitoredPaths);
        return false;
    }

    private int bulkInsertValues(ArrayList<ContentValues> pathWithAction) {
        LogRouter.debug(TAG, "Bulk Insert started " + pathWithAction.size());
        int bulkInsert = context.getContentResolver().bulkInsert(
                ProviderContracts.FilesPaths.CONTENT_URI,
                pathWithAction.toArray(new ContentValues[pathWithAction.size()]));
        // Ids are looked up only when at least one row went in, so a failed insert leaves the
        // records at their initial id.
        if (bulkInsert > 0) {
            resolveFileIds(context, pendingFiles);
        }
        LogRouter.debug(TAG, "Values Inserted = " + bulkInsert);
        return bulkInsert;
    }

    private void broadcastReload() {
        Intent intent = new Intent("reload_local_data");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Asks the sync side to start uploading through a local Sync_RESULT broadcast with operation
     * type 1. This happens only when storage reports an authenticated user and the network is
     * reachable.
     */
    private void notifySyncManager() {
        if (SyncStateManager.getInstance(context).isAuthenticated() &&
                NetworkHelper.isNetworkAvailable(context, false)) {
            Intent intent = new Intent("Sync_RESULT");
            intent.putExtra("LocalSyncOperationType", 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            LogRouter.debug(TAG, "syncmanager not notified as network is down or user is not authenticated");
        }
    }

    /**
     * Runs the photo, video and document scans in that order against the same monitored folder
     * list and returns the number of files queued by all three. The timestamps l1 and l2 take
     * turns as start and end marks, so each step's duration is logged with one fresh reading.
     */
    public int scanForFiles() {
        int fileCount = 0;

        List<String> folderslist = SyncStateManager.getInstance(context).getAllFileIds();
        LogRouter.verbose(TAG, "scanForFiles() folderslist=" + folderslist);
        long l1 = SystemClock.uptimeMillis();
        long l2;

        //find photos
        fileCount += findMediaFiles(DataTypes.PHOTOS_MC, folderslist);
        l2 = SystemClock.uptimeMillis();
        LogRouter.verbose(TAG, " findMediaFileCount(DataTypes.PHOTOS_MC) Excution time: " + (l2 - l1) + " ms");

        fileCount += findMediaFiles(DataTypes.VIDEOS_MC, folderslist);
        l1 = SystemClock.uptimeMillis();
        LogRouter.verbose(TAG, " findMediaFileCount(DataTypes.VIDEOS_MC) Excution time: " + (l1 - l2) + " ms");

        //find files which are basically documents
        fileCount += findDocFiles(DataTypes.DOCS_MC, folderslist);
        l2 = SystemClock.uptimeMillis();
        LogRouter.verbose(TAG, " findFileCount(DataTypes.DOCS_MC) Excution time: " + (l2 - l1) + " ms");

        return fileCount;
    }

    /**
     * Queues photos or videos from the newest-first media cursor and returns how many were queued;
     * any other data type returns 0 without a query. A row is queued only if its path is not
     * excluded, is non-empty, lies in a monitored folder, has an image or video extension and
     * exists on disk.
     */
    public int findMediaFiles(DataTypes dataType, List<String> folderslist) {
        int totalFiles = 0;
        if (dataType == DataTypes.PHOTOS_MC || dataType == DataTypes.VIDEOS_MC) {

            LogRouter.verbose(TAG, "findMediaFileCount, dataType = " + dataType);
            // The batch size starts at 25 and doubles after every flush up to 500, so flushes
            // happen after 25, 75, 175, 375 and 775 queued files, and then every 500 more.
            int optimumPerUnitBatch = 25;
            int itemProcesedInCurrentBatch = 0;
            Cursor strCur = null;
            ArrayList<ContentValues> pathWithAction = null;

            try {

                strCur = resolver.query(dataType.mUri,
                        dataType.mstrColsForHash,
                        null, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"); //newest first
                SyncStateManager storage = SyncStateManager.getInstance(context);
                boolean firstset = false;
                // An initial sync state of 0 marks the first sync, which caps the photo scan
                // below.
                if (storage.getInitialSyncState() == 0) {
                    firstset = true;
                }
                String userName = storage.getOwnerName();
                if (userKey == null) {
                    userKey = storage.getCachedProfileId();
                }
                if (deviceKey == null) {
                    deviceKey = storage.getCachedDeviceId();
                }

                if (strCur != null && strCur.moveToFirst()) {
                    pendingFiles = new ArrayList<FileRecord>();
                    pathWithAction = new ArrayList<ContentValues>();
                    for (; ; ) {
                        if (strCur.isAfterLast()) {
                            break;
                        }

                        // Column 2 is read as the display name, used only for logging, and column
                        // 1 as the full path.
                        final String fileName = strCur.getString(2);

                        final String strfilePath = strCur.getString(1);
                        scannedPaths.add(strfilePath);

                        if (!excludedPaths.contains(strfilePath)) {
                            LogRouter.verbose(TAG, "fileName = " + fileName + ",inside path = " + strfilePath);

                            if (!TextUtils.isEmpty(strfilePath)
                                    && isInMonitoredFolder(folderslist, strfilePath)) {

                                if (MimeTypes.isImageExtension(strfilePath) || MimeTypes.isVideoExtension(strfilePath)) {
                                    final File f = new File(strfilePath);
                                    LogRouter.verbose(TAG,"is supported is true and file exists:"+f.exists());
                                    if (f.exists()) {

                                        final long fileModifiedDate = f.lastModified();
                                        final FileRecord fileRecord = new FileRecord(strfilePath, -1, fileModifiedDate);

                                        pendingFiles.add(fileRecord);
                                        final ContentValues contentvalue = new ContentValues();
                                        contentvalue.put("Action", 256);
                                        contentvalue.put("modifiedDate",
                                                fileModifiedDate);
                                        contentvalue.put("BasicInfo", 0);
                                        contentvalue.put("DelayedInfo", 0);
                                        contentvalue.put("ExtendedInfo", 0);
                                        contentvalue.put("FileName", strfilePath);
                                        contentvalue.put("data1", userName);
                                        pathWithAction.add(contentvalue);
                                        ++itemProcesedInCurrentBatch;
                                        ++totalFiles;
                                        // After a flush both lists are replaced together, which
                                        // keeps pendingFiles aligned with the rows of the next
                                        // batch.
                                        if (itemProcesedInCurrentBatch >= optimumPerUnitBatch) {
                                            insertAndRefresh(pathWithAction);
                                            pendingFiles = new ArrayList<FileRecord>();
                                            pathWithAction = new ArrayList<ContentValues>();
                                            itemProcesedInCurrentBatch = 0;
                                            optimumPerUnitBatch += optimumPerUnitBatch;
                                            optimumPerUnitBatch = Math.min(optimumPerUnitBatch, 500);

                                            // Once more than four times the configured batch size
                                            // has been queued, each further flush also notifies
                                            // the sync manager; with a batch size of 50, that
                                            // starts at the first flush after 200 files.
                                            if (totalFiles > (CoreConfig.getInitializedInstance(context).getBatchSize() * 4)) {
                                                notifySyncManager();
                                            }
                                        }
                                    }
                                }
                            }
                            // Early stop: photos stop at 401 queued files, but only during the
                            // first sync, while videos stop at 51 on every scan. The check sits
                            // inside the not-excluded branch, so it runs only on rows that were
                            // not already synced.
                            if ((firstset && dataType == DataTypes.PHOTOS_MC && totalFiles >= 401) ||
                                    (dataType == DataTypes.VIDEOS_MC && totalFiles >= 51)) {
                                LogRouter.verbose(TAG, "findMediaFile() breaking out of loop");
                                break;
                            }
                        }
                        strCur.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the scan quietly; totalFiles still counts what was queued,
                // and the finally block inserts the partial batch.
                LogRouter.info(TAG, "findMediaFile() scan stopped early, dataType = " + dataType
                        + ", files found = " + totalFiles + ", error = " + ex);
                // whatever was collected is still inserted below
            } finally {
                //inserting the remaining pending files
                insertAndRefresh(pathWithAction);
                // Cleared after the final flush so no stale batch is left between scans.
                pendingFiles = null;
                if (strCur != null) {
                    if (!strCur.isClosed()) {
                        strCur.close();
                    }
                }
            }
        }
        return totalFiles;
    }

    /**
     * Queues document files the same way as findMediaFiles, but with a fixed batch of 50 and no
     * sync notification; data types other than DOCS_MC return 0. The query matches the platform
     * MIME types for txt, htm and pdf, or a path ending in one of the rtf and office extensions.
     * Each row must also pass getDocumentTypeCode and exist on disk.
     */
    public int findDocFiles(DataTypes dataType, List<String> folderslist) {

        int totalFiles = 0;
        if (dataType == DataTypes.DOCS_MC) {
            LogRouter.verbose(TAG, "findFileCount, dataType = " + dataType);
            int optimumPerUnitBatch = 50;
            int itemProcesedInCurrentBatch = 0;
            Cursor strCur = null;
            ArrayList<ContentValues> pathWithAction = null;

            String onlyDocsFilesName = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
            String rtf = "%.rtf";
            String doc = "%.doc";
            String xls = "%.xls";
            String ppt = "%.ppt";
            String docx = "%.docx";
            String excelFormat = "%.xlsx";
            String pptx = "%.pptx";
            String html = MimeTypeMap.getSingleton().getMimeTypeFromExtension("htm");
            String pdf = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");

            // Argument order must follow the placeholders: the first one and the last two bind to
            // MIME_TYPE, and the seven LIKE patterns between them bind to DATA.
            String[] strSelectionArgs = {onlyDocsFilesName,
                    rtf,
                    doc,
                    xls,
                    ppt,
                    docx,
                    excelFormat,
                    pptx,
                    html,
                    pdf
            };
            // With no catch block, a failure propagates to the caller after the finally block has
            // inserted what was collected.
            try {
                strCur = resolver.query(dataType.mUri,
                        dataType.mstrColsForHash,
                        MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"
                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"

                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"
                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"
                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"
                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"
                                + " OR " + MediaStore.Files.FileColumns.DATA
                                + " LIKE ?"
                                + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
                                + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? ",
                        strSelectionArgs,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"); //newest first

                boolean firstset = false;
                if (storage.getInitialSyncState() == 0) {
                    firstset = true;
                }
                String userName = storage.getOwnerName();
                if (userKey == null) {
                    userKey = storage.getCachedProfileId();
                }
                if (deviceKey == null) {
                    deviceKey = storage.getCachedDeviceId();
                }

                if (strCur != null && strCur.moveToFirst()) {
                    pendingFiles = new ArrayList<FileRecord>();
                    pathWithAction = new ArrayList<ContentValues>();
                    for (; ; ) {
                        if (strCur.isAfterLast()) {
                            break;
                        }
                        final String fileName = strCur.getString(2);

                        final String strfilePath = strCur.getString(1);
                        scannedPaths.add(strfilePath);
                        // Here the excluded and monitored-folder checks come first, so the
                        // first-sync cap below is checked only for rows that pass both.
                        if (!excludedPaths.contains(strfilePath)
                                && isInMonitoredFolder(folderslist, strfilePath)) {

                            if (!TextUtils.isEmpty(strfilePath)
                                    && MimeTypes.getDocumentTypeCode(strfilePath) > 0) {
                                final File f = new File(strfilePath);
                                if (f.exists()) {
                                    final long fileModifiedDate = f.lastModified();
                                    final FileRecord fileRecord = new FileRecord(strfilePath, -1, fileModifiedDate);
                                    pendingFiles.add(fileRecord);
                                    final ContentValues contentvalue = new ContentValues();
                                    contentvalue.put("Action", 256);
                                    contentvalue.put("modifiedDate",
                                            fileModifiedDate);
                                    contentvalue.put("BasicInfo", 0);
                                    contentvalue.put("DelayedInfo", 0);
                                    contentvalue.put("ExtendedInfo", 0);
                                    contentvalue.put("FileName", strfilePath);
                                    contentvalue.put("data1", userName);
                                    pathWithAction.add(contentvalue);
                                    ++itemProcesedInCurrentBatch;
                                    ++totalFiles;
                                    if (itemProcesedInCurrentBatch >= optimumPerUnitBatch) {
                                        insertAndRefresh(pathWithAction);
                                        pendingFiles = new ArrayList<FileRecord>();
                                        pathWithAction = new ArrayList<ContentValues>();
                                        itemProcesedInCurrentBatch = 0;
                                    }
                                }
                            }
                            // During the first sync the document scan stops at 51 queued files;
                            // later scans read the whole cursor.
                            if (firstset && totalFiles >= 51) {
                                LogRouter.verbose(TAG, "findDocFile() breaking out of loop");
                                break;
                            }
                        }
                        strCur.moveToNext();
                    }
                }
            } finally {
                //inserting the remaining pending files
                insertAndRefresh(pathWithAction);
                pendingFiles = null;
                if (strCur != null) {
                    if (!strCur.isClosed()) {
                        strCur.close();
                    }
                }
            }
        }
        return totalFiles;
    }

    /**
     * Returns the paths known at construction that no scan by this instance read and that are not
     * among storage's recent file ids. The field itself is changed and returned, so later find
     * calls in this instance skip only the remaining paths.
     */
    public Set<String> getUnscannedPaths() {
        Set<String> recentlyScanned = storage.getRecentFileIds();
        excludedPaths.removeAll(scannedPaths);
        excludedPaths.removeAll(recentlyScanned);
        return excludedPaths;
    }

    /**
     * Lists media folders that are not yet monitored. It makes one entry per parent directory of
     * every photo and video file outside the monitored prefixes, holding the file count and the
     * first file path seen. The entries are then reduced by normalizeFolders and sorted.
     */
    public List<FolderEntry> scanForMediaFolders() {

        final DataTypes[] dataTypes = {DataTypes.PHOTOS_MC, DataTypes.VIDEOS_MC};
        final File rootDir = Environment.getExternalStorageDirectory();
        final List<FolderEntry> sourceFolders = new ArrayList<>();
        final Map<String, FolderEntry> folders = new HashMap<String, FolderEntry>();
        final List<String> excludedDirectories = storage.getAllFileIds();

        for (DataTypes dataType : dataTypes) {
            final Cursor cursor = resolver.query(
                    dataType.mUri,
                    dataType.mstrColsForHash,
                    null,
                    null,
                    null);
            if (cursor == null) {
                continue;
            }

            while (cursor.moveToNext()) {
                final String fileName = cursor.getString(1);
                if (!isInMonitoredFolder(excludedDirectories, fileName)) {
                    final File file = new File(fileName);
                    final File parent = file.getParentFile();
                    if (parent != null) {
                        // Folders are keyed by the parent's absolute path, so photos and videos in
                        // the same directory share one entry and one count.
                        FolderEntry folderEntry = folders.get(parent.getAbsolutePath().trim());

                        if (folderEntry == null) {
                            folderEntry = new FolderEntry(
                                    parent.getName(), parent.getPath(), 0);
                            folderEntry.setFullPath(fileName);
                            folders.put(parent.getAbsolutePath(), folderEntry);
                        }
                        folderEntry.incrementCount();
                    }
                    LogRouter.verbose(TAG, "scanForMediaFolders folder:" + parent + " rootDir=" + rootDir);
                }
            }
            cursor.close();
        }

        final Set<Map.Entry<String, FolderEntry>> entries = folders.entrySet();
        for (Map.Entry<String, FolderEntry> folderEntry : entries) {
            sourceFolders.add(folderEntry.getValue());
        }

        LogRouter.verbose(TAG, "scanForMediaFolders() folders=" + sourceFolders);
        final List<FolderEntry> normalList = normalizeFolders(sourceFolders);
        Collections.sort(normalList);
        LogRouter.verbose(TAG, "scanForMediaFolders() final folders=" + normalList);
        return normalList;
    }
}
