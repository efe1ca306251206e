/*
 * Reads file metadata from a Dropbox account into local storage. fetchMetaData does a full sync:
 * it deletes the device's stored Dropbox files and walks the folder tree from "/". It stores
 * supported files in batches of ten, downloads thumbnails for files flagged as having one, and
 * then saves a delta cursor. fetchDiffSyncMetaData pages through changes from the saved cursor,
 * batching deletions and additions, and saves the cursor again at the end. Cursors are kept in
 * SharedPreferences per user name, and new file ids continue from the last stored id. A lost link
 * adds the device id to a static set and throws SyncException with SYNC_STATE_AUTH_ERROR.
 */
package com.zenrivio.source.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncException;
import com.zenrivio.source.SyncStatus;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.DropboxSessions;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.SourceToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DropBoxFileFetcher {

    private static final String TAG            = DropBoxFileFetcher.class.getSimpleName();
    private Context             mContext;
    private DropboxSyncSource   mDropBoxSyncSource;

    private SourceToken         mSourceToken;
    /**
     * The next file id to assign; both fetch methods seed it with the last stored id plus one, and
     * it grows by one for each file added.
     */
    private long                mFileIdCounter;
    /**
     * Static and shared by all instances; gathers the device ids whose Dropbox calls failed as
     * unlinked or with a "401" message.
     */
    public static Set<String>   password_changed_DropBox_DeviceIdList = new HashSet<String>();

    private MimeTypes           mimeUtils;
    private static final String DROPBOX_SYNC_PREFS        = "dropbox_sync_preference";
    /**
     * The user name is appended to this prefix, so each account keeps its own cursor, for example
     * "key_dropbox_diff_cursor" plus "u1".
     */
    private static final String DROPBOX_PREFS_KEY_CURSOR  = "key_dropbox_diff_cursor";
    /**
     * Deletions waiting to be written; created only by fetchDiffSyncMetaData.
     */
    private List<DropBoxDeleteSyncFile> allDeletedFiles;
    private PersistentDataStorage  mStorageObj;
    /**
     * The number of files in the current full-sync batch; a flush happens at 10 and resets it to
     * 0.
     */
    private int fileCounter;
    /**
     * Constructor.
     */
    public DropBoxFileFetcher(final Context context, final SourceToken token) {
        mContext = context;
        mSourceToken = token;
        // Used for the last stored file id and for writing thumbnail paths onto rows.
        mStorageObj = new PersistentDataStorage(mContext);
        mimeUtils = new MimeTypes();
    }

    /**
     * The pending batch shared by the recursive walk and the delta loop; each fetch method must
     * create it before use.
     */
    private List<FileEntity> allDropboxFiles;

    /**
     * Pages through delta calls from the saved cursor, discarding their entries and only advancing
     * the cursor. It repeats while res.d is true, so the saved cursor ends past everything already
     * stored. A DropboxException saves the cursor reached so far and stops the loop.
     */
    private void cacheDropBoxInitialCursor() {
        String cursor = getPreviousCursorFromPreference(mSourceToken);
        while (true) {
            try {
                DropboxAPI.b res = mSourceToken.getDropBoxSessionObj().b(cursor);
                if (res != null) {
                    cursor = res.b;
                }
                if (res.d) {
                    continue;
                }
            } catch (DropboxException e) {
                ExceptionLogger.logException(TAG, e);
                saveDBCursorToPrefrences(cursor, mSourceToken);
            }
            break;
        }
        saveDBCursorToPrefrences(cursor, mSourceToken);
    }

    /**
     * The cache file is named by getCacheFileName under the token's id. The method returns that
     * file only when the download reports success, otherwise null.
     */
    private File downloadDropBoxFileThumbnail(final FileEntity fileEntity) {
        File downloadedFile = null;
        ThumbnailCacheManager cacheManager = ThumbnailCacheManager.getInstance(mContext);
        String fileName = getCacheFileName(fileEntity);
        File cacheFile = cacheManager.getFile(fileName, mSourceToken.getId());
        boolean bFetched = false;
        if (fileName != null && cacheFile != null) {
            bFetched = downloadThumbnailInternal(cacheFile, fileEntity.getPath());
        }
        if (bFetched) {
            downloadedFile = cacheFile;
        }
        return downloadedFile;
    }

    /**
     * Streams a best-fit 320x240 JPEG thumbnail into the file through a 1 MiB buffer. The result
     * is false only when an IOException escapes. A DropboxException is logged in the inner block
     * and still leads to true.
     */
    private boolean downloadThumbnailInternal(final File downloadedFile, final String path) {
        boolean bFetched = false;

        try {
            try {
                DropboxAPI.DropboxInputStream thumbRequest = mSourceToken.getDropBoxSessionObj().a(path,
                                DropboxAPI.ThumbSize.BESTFIT_320x240, DropboxAPI.ThumbFormat.JPEG);
                FileOutputStream thumbOutput = new FileOutputStream(downloadedFile);
                int symbol;
                byte[] temp = new byte[1024 * 1024];
                if (thumbRequest != null) {
                    while ((symbol = thumbRequest.read(temp)) != -1) {
                        thumbOutput.write(temp, 0, symbol);
                    }
                }
                thumbOutput.close();
            } catch (DropboxException e) {
                ExceptionLogger.logException(TAG, e);
                LogRouter.info(TAG, e.toString());
            }
            bFetched = true;

        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
            LogRouter.info(TAG, e.toString());
        }
        return bFetched;
    }

    /**
     * Rewrites a Dropbox timestamp into the storage format in the default time zone. In a UTC zone
     * with an English locale, "Sat, 21 Aug 2010 22:31:20 +0000" gives "2010-08-21 22:31:20". Any
     * parse failure is logged and yields an empty string.
     */
    public static String formateDropBoxFileDate(final String inputDate) {
        SimpleDateFormat inputDateFormatter = new SimpleDateFormat(DropBoxConstants.DROPBOXFILE_DATE_FORMAT, Locale.getDefault());
        SimpleDateFormat requiredDateFormatter = new SimpleDateFormat(DropBoxConstants.DROPBOXFILE_REQUIRED_DATE_FORMAT, Locale.getDefault());
        String formatedDate = "";
        try {
            Date dt = inputDateFormatter.parse(inputDate);
            formatedDate = requiredDateFormatter.format(dt);
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
        return formatedDate;
    }

    /**
     * Joins the cloud device id and file id, for example "d1" and "15" give "d1_15".
     */
    private String getCacheFileName(final FileEntity fileEntity) {
        String fileName = fileEntity.cloudDeviceID + "_" + fileEntity.getFileId();
        return fileName;
    }

    /**
     * Lists one folder with its children and walks it depth first. Entries with n set are skipped,
     * folders (d set) are recursed into by path, and unsupported files are ignored. Supported
     * files get ids, join the shared batch and are flushed every ten. The finally block flushes
     * the remainder, so each level returns with the batch empty. For example, 23 supported files
     * in one folder are stored as 10, 10, then 3.
     */
    private void getDropBoxMetadata(final String path) throws SyncException {
        try {
            DropboxAPI.e res = mSourceToken.getDropBoxSessionObj().a(path, 0, null, true, null);
             if (res.o == null) {
                return;
             }
            MimeTypes mimeTypes = new MimeTypes();
            for (DropboxAPI.e ent : res.o) {
                if (ent.n) {
                    continue;
                } else if (ent.d) {
                    // Flushing before recursing lets the subfolder start with an empty shared list
                    // and a zero counter.
                    if (fileCounter > 0) {
                        setDropBoxDataInCache(allDropboxFiles, mSourceToken);
                        allDropboxFiles.clear();
                        fileCounter = 0;
                    }
                    getDropBoxMetadata(ent.g);
                } else {
                    if (MimeTypes.isSupportedFile(ent.g)) {
                        FileEntity fileEntity = fillAndGetFileEntity(ent, mFileIdCounter);
                        allDropboxFiles.add(fileEntity);
                        mFileIdCounter += 1;
                        fileCounter += 1;
                        // Thumbnails are fetched before the entity's batch is stored.
                        if (ent.m) {
                            fetchAndStoreThumbnail(fileEntity);
                        }
                        if (fileCounter == 10) {
                            setDropBoxDataInCache(allDropboxFiles, mSourceToken);
                            allDropboxFiles.clear();
                            fileCounter = 0;
                        }
                    }
                }
            }
        } catch (DropboxUnlinkedException e) {
            ExceptionLogger.logException(TAG, e);
            if (mSourceToken != null) {
                password_changed_DropBox_DeviceIdList.add(mSourceToken.getDeviceId());
            }
            throw new SyncException(e.getMessage(), SyncStatus.SYNC_STATE_AUTH_ERROR);
        } catch (DropboxException e) {
            ExceptionLogger.logException(TAG, e);
            LogRouter.info(TAG, e.toString());
            throw new SyncException();
        } finally {
            if (fileCounter > 0) {
                setDropBoxDataInCache(allDropboxFiles, mSourceToken);
                allDropboxFiles.clear();
                fileCounter = 0;
            }
        }
    }

    /**
     * Returns null when this user has no saved cursor, and the delta calls then start with a null
     * cursor.
     */
    private String getPreviousCursorFromPreference(final SourceToken srcToken) {
        SharedPreferences dropBoxSharedPreference = mContext.getSharedPreferences(DROPBOX_SYNC_PREFS, Context.MODE_PRIVATE);
        String cursorKey = DROPBOX_PREFS_KEY_CURSOR + srcToken.getUserName();
        String cursor = dropBoxSharedPreference.getString(cursorKey, null);
        return cursor;
    }

    /**
     * commit writes synchronously, so the cursor is on disk before the method returns.
     */
    private void saveDBCursorToPrefrences(final String cursor, final SourceToken srcToken) {
        String cursorKey = DROPBOX_PREFS_KEY_CURSOR + srcToken.getUserName();
        SharedPreferences dropBoxSharedPreference = mContext.getSharedPreferences(DROPBOX_SYNC_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = dropBoxSharedPreference.edit();
        prefEditor.putString(cursorKey, cursor);
        prefEditor.commit();
    }

    /**
     * Does nothing for a null or empty list; otherwise it inserts the whole batch in one call
     * through a new storage object.
     */
    private void setDropBoxDataInCache(final List<FileEntity> files, final SourceToken sourceToken) {
        if (files != null && files.size() > 0) {
            PersistentDataStorage storage = new PersistentDataStorage(mContext, mDropBoxSyncSource);
            storage.applyBatchInsertOperations(files);

        }
    }
    /**
     * Deletes the stored row for each entry in turn.
     */
    private void updateDeletedFilesInDB(List<DropBoxDeleteSyncFile> deletedFiles){
        if (deletedFiles != null && deletedFiles.size() > 0) {
            PersistentDataStorage storage = new PersistentDataStorage(mContext, mDropBoxSyncSource);
            for (DropBoxDeleteSyncFile deleteSyncFile : deletedFiles) {
                storage.deleteDropBoxFile(deleteSyncFile);
            }
        }
    }

    /**
     * Walks delta pages from the saved cursor, turning null metadata into deletions and supported
     * files into new entities. Folders are skipped. Both pending lists are flushed every ten
     * entries and once more after the last page. The cursor is advanced for each page and saved in
     * the finally block even when an auth error is thrown.
     */
    private void updateDiffSyncMetaData() throws SyncException {
        String cursor = getPreviousCursorFromPreference(mSourceToken);
        try {
            while (true) {
                try {
                    DropboxAPI.b res = mSourceToken.getDropBoxSessionObj().b(cursor);
                    if (res != null) {
                        // Entries are only applied when a previous cursor exists.
                        if (cursor != null) {
                            List<DropboxAPI.a_2> mDropBoxFileArtifact = res.c;
                            MimeTypes mimeTypes = new MimeTypes();
                            for (DropboxAPI.a_2 fileArtifact : mDropBoxFileArtifact) {
                                DropboxAPI.e mDropBoxMetaData = (DropboxAPI.e) fileArtifact.b;
                                if (mDropBoxMetaData == null) {
                                    // delete part
                                    DropBoxDeleteSyncFile deletedFile = new DropBoxDeleteSyncFile();
                                    deletedFile.deviceId = mSourceToken.getDeviceId();
                                    deletedFile.filePath = fileArtifact.a;
                                    allDeletedFiles.add(deletedFile);
                                }
                                // Checked for every entry, so deletions are written in groups of
                                // ten as they arrive.
                                if ((allDeletedFiles != null) && (allDeletedFiles.size() >= 10 )) {
                                    updateDeletedFilesInDB(allDeletedFiles);
                                    allDeletedFiles.clear();
                                }
                                // Deletions and folders go no further than this point.
                                if (mDropBoxMetaData == null || mDropBoxMetaData.d) {
                                    continue;
                                }

                                if (MimeTypes.isSupportedFile(mDropBoxMetaData.g)) {
                                    FileEntity fileEntity = fillAndGetFileEntity(mDropBoxMetaData, mFileIdCounter);
                                    allDropboxFiles.add(fileEntity);
                                    mFileIdCounter += 1;
                                    if (mDropBoxMetaData.m) {
                                        fetchAndStoreThumbnail(fileEntity);
                                    }
                                    if (allDropboxFiles.size() >= 10) {
                                        setDropBoxDataInCache(allDropboxFiles, mSourceToken);
                                        allDropboxFiles.clear();
                                    }
                                }
                            }
                        }
                        cursor = res.b;
                    }
                    // Fetches the next page with the cursor just advanced; the final flush happens
                    // only after the last page.
                    if (res.d) {
                        continue;
                    }
                    updateDeletedFilesInDB(allDeletedFiles );
                    setDropBoxDataInCache(allDropboxFiles, mSourceToken);
                    allDeletedFiles.clear();
                    allDropboxFiles.clear();
                    break;
                } catch (DropboxUnlinkedException e) {
                     ExceptionLogger.logException(TAG, e);
                    if (mSourceToken != null) {
                        password_changed_DropBox_DeviceIdList.add(mSourceToken.getDeviceId());
                    }
                    throw new SyncException(e.getMessage(), SyncStatus.SYNC_STATE_AUTH_ERROR);
                } catch (DropboxException e) {
                    ExceptionLogger.logException(TAG, e);
                    break;
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().contains("401")) {
                        if (mSourceToken != null) {
                            password_changed_DropBox_DeviceIdList.add(mSourceToken.getDeviceId());
                        }
                        throw new SyncException(e.getMessage(), SyncStatus.SYNC_STATE_AUTH_ERROR);
                    }
                    break;
                }
            }
        } finally {
            saveDBCursorToPrefrences(cursor, mSourceToken);
        }
    }

    /**
     * Downloads a thumbnail only when the entity has no thumbnail path yet. On success it stores
     * the cache file's absolute path on the entity and on the row named by getDbRowId. Entities
     * built by fillAndGetFileEntity start with an empty path, so they always qualify.
     */
    public void fetchAndStoreThumbnail(final FileEntity fileEntity) {

        String thumbPath = fileEntity.getThumbnailPath();
        boolean networkFetchRequired = TextUtils.isEmpty(thumbPath);
        boolean bThumbDownloaded = TextUtils.isEmpty(thumbPath);
        if (networkFetchRequired) {
            File cacheFile = null;
            cacheFile = downloadDropBoxFileThumbnail(fileEntity);
            if (cacheFile != null) {
                if (bThumbDownloaded) {
                    fileEntity.setThumbnailPath(cacheFile.getAbsolutePath());
                    mStorageObj.updateCacheFileName(fileEntity.getDbRowId(), cacheFile.getAbsolutePath());
                }
            }

        }

    }

    /**
     * Copies Dropbox metadata into a new entity. The path doubles as the download link, the date
     * is rewritten by formateDropBoxFileDate, and the given id becomes the file id.
     */
    public FileEntity fillAndGetFileEntity(final DropboxAPI.e ent, final long id) {
        FileEntity fileEntity = new FileEntity();
        fileEntity.cloudDeviceID = mSourceToken.getDeviceId();
        fileEntity.setLastModifiedTime(formateDropBoxFileDate(ent.e));
        fileEntity.setMimeType(mimeUtils.getMimeType(ent.a()));
        fileEntity.setName(ent.a());
        fileEntity.setPath(ent.g);
        fileEntity.setDownloadLink(ent.g);
        fileEntity.setFileId(String.valueOf(id));
        fileEntity.setSizeInBytes(ent.a);
        fileEntity.setSourceId(mSourceToken.getId());
        fileEntity.setDownloadLink(ent.g);
        fileEntity.setThumbnailPath("");
        fileEntity.setIsFolder(ent.d);
        fileEntity.setSourceName(mSourceToken.getSourceName());
        fileEntity.setIsThumbExists(ent.m);
        fileEntity.setCreatedTime(ent.f);
        return fileEntity;
    }

    /**
     * Method to fetch metadata from source.
     */
    public int fetchMetaData() throws SyncException {
        // Stays 3 when there is no token; becomes 2 only when the walk and cursor caching finish
        // without throwing.
        int returnValue = 3;
        if (mSourceToken != null) {
            PersistentDataStorage persistentDataStorage = new PersistentDataStorage(mContext);
            // A full sync starts from an empty set of this device's Dropbox rows.
            persistentDataStorage.deleteAllDropboxFilesBeforeInitialSync(mSourceToken.getDeviceId());
            fileCounter = 0;
            mFileIdCounter = mStorageObj.getLastFileId();
            mFileIdCounter = mFileIdCounter + 1;
            if (mSourceToken != null) {
                if (mSourceToken.getDropBoxSessionObj() == null) {
                    mSourceToken.setDropBoxSessionObj(DropboxSessions.createDropboxApi(mSourceToken));
                }
                allDropboxFiles = new ArrayList<>();
                // The walk throws SyncException on Dropbox errors, which skips the tag fetch and
                // the cursor caching below.
                getDropBoxMetadata("/");
                if (mSourceToken.getDeviceId() != null) {
                    XD1SourceUtils.fetchTagsInBackground(mSourceToken.getDeviceId(), mContext, 0, 10);
                }
                returnValue = 2;
                // Runs after the walk, so the next diff sync starts from the state the walk has
                // just stored.
                cacheDropBoxInitialCursor();
            }
        }
        return returnValue;
    }

    /**
     * Unlike fetchMetaData, this keeps existing rows and applies only changes. It returns 2 with a
     * token and 3 without one.
     */
    public int fetchDiffSyncMetaData() throws SyncException {
        fileCounter = 0;
        int returnValue = 3;
        mFileIdCounter = mStorageObj.getLastFileId();
        mFileIdCounter = mFileIdCounter + 1;
        if (mSourceToken != null) {
            if (mSourceToken.getDropBoxSessionObj() == null) {
                mSourceToken.setDropBoxSessionObj(DropboxSessions.createDropboxApi(mSourceToken));
            }
            allDropboxFiles = new ArrayList<>();
            // Both lists must exist before updateDiffSyncMetaData, which adds to them and clears
            // them.
            allDeletedFiles = new ArrayList<>();
            updateDiffSyncMetaData();
            if (mSourceToken.getDeviceId() != null) {
                XD1SourceUtils.fetchTagsInBackground(mSourceToken.getDeviceId(), mContext, 0, 10);
            }
            returnValue = 2;
        }
        return returnValue;
    }

}
