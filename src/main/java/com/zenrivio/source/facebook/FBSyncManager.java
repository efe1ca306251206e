/*
 * Drives Facebook album and photo synchronisation on top of the generic SyncManager, and makes
 * every remote call through an FBAlbumsPhotosFetcher. onPerformSyncStart hands the fetcher its
 * thumbnail flag and logger. onPerformDifferentialSync then fetches the albums and asks the sync
 * analyzer which ones changed. For those albums it fetches photos, starting from the stored latest
 * modified time unless a full sync is due, and queues insert or update operations in storage.
 * Changed photos collect in the shared mAllFiles list and get extended details before the
 * operations are applied; a full sync also deletes leftover entities and records its completion
 * time in the state manager.
 */
package com.zenrivio.source.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncException;
import com.zenrivio.source.SyncManager;
import com.zenrivio.source.facebook.resp.FacebookBasicDetail;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.DateUtils;
import com.zenrivio.utils.ExceptionLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FBSyncManager extends SyncManager {
    private static final String TAG = FBSyncManager.class.getSimpleName();
    /**
     * Fetcher shared with the owning source; cleanUp sets it to null, so no method that uses it
     * may run after cleanUp.
     */
    private FBAlbumsPhotosFetcher mFbSyncHelper;

    public FBSyncManager(FacebookSyncSource fbSrc, FBAlbumsPhotosFetcher helper) {
        super(fbSrc);
        // A null helper makes the manager build its own fetcher for the same source;
        // FacebookSyncSource passes its own instance, so both use one fetcher.
        mFbSyncHelper = helper == null ? new FBAlbumsPhotosFetcher(fbSrc) : helper;
    }

    /**
     * Returns true for any non-zero analyzer state, even when queueing the operation throws,
     * because the exception is only logged; a state other than 0, 1 or 2 returns true without
     * queueing anything.
     */
    @Override
    protected boolean addFileEntityToOperation(FileEntity itemEntity) {
        boolean modified = false;
        int opType = mSyncAnalyzer.checkEntityOperationState(itemEntity);
        if (0 != opType) {
            modified = true;
        }
        // 1 = update, 2 = insert
        if (1 == opType) {
            try {
                addUpdateOperation(itemEntity);
            } catch (Exception e) {
                ExceptionLogger.logException(TAG, e);
            }
        } else if (2 == opType) {
            try {
                addInsertOperation(itemEntity);
            } catch (Exception e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
        return modified;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        mFbSyncHelper = null;
    }

    /**
     * Leaves the thumbnail path unchanged when the fetcher returns no file.
     */
    @Override
    protected void downloadThumbnail(FileEntity fe) {
        File thumbnailFile = mFbSyncHelper.downloadThumbnail(fe);
        if (null != thumbnailFile)
            fe.setThumbnailPath(thumbnailFile.getAbsolutePath());
    }

    /**
     * Only FBFileEntity parents are expanded through fetchAlbumPhotos; any other entity yields
     * null rather than an empty list.
     */
    @Override
    protected List<FileEntity> getChildrens(FileEntity parentEntity, PersistentDataStorage storage) throws SyncException {
        if (parentEntity instanceof FBFileEntity) {
            return mFbSyncHelper.fetchAlbumPhotos((FBFileEntity) parentEntity, storage);
        }
        return null;
    }

    /**
     * Batch variant: requests photos for all given entities with a since value of 0, and returns
     * null when the fetch throws SyncException, which is printed instead of going through
     * ExceptionLogger.
     */
    @Override
    protected List<FileEntity> getChildrens(List<FileEntity> entityList, PersistentDataStorage storage) {
        LogRouter.verbose(TAG, "getChildrens list=" + entityList);
        List<FileEntity> childrens = null;
        try {
            childrens = mFbSyncHelper.fetchAlbumPhotos(entityList, storage, 0, false);
        } catch (SyncException e) {
            e.printStackTrace();
        }
        return childrens;
    }

    /**
     * Caps the entities the base class queues per batch at 100, the same value as the page limit
     * FBUrlBuilder requests.
     */
    @Override
    protected int getMaxBatchItemToQueue() {
        return 100;
    }

    @Override
    protected List<FileEntity> getRootItems() throws SyncException {
        return mFbSyncHelper.fetchAlbums();
    }

    /**
     * Copies the profile name into the token's user id and the email into its user name, each only
     * when non-empty, so a missing field keeps the token's previous value; a fetch failure is
     * logged and leaves the token untouched.
     */
    @Override
    public void getSourceInformation(SourceToken srcToken) {
        if (srcToken != null) {
            FacebookBasicDetail dtls = null;
            try {
                dtls = mFbSyncHelper.fetchBasicDetails();
                LogRouter.debug(TAG, "Basic details:" + dtls);
                if (dtls != null) {
                    if (!TextUtils.isEmpty(dtls.getName())) {
                        srcToken.setUserId(dtls.getName());
                    }
                    if (!TextUtils.isEmpty(dtls.getEmail())) {
                        srcToken.setUserName(dtls.getEmail());
                    }
                }
            } catch (SyncException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
    }

    /**
     * Codes 100 and 102 are allowed and 101 is refused here; every other code falls through to the
     * base class.
     */
    @Override
    protected boolean isOperationSupported(int operation) {
        switch (operation) {
            case 101:
                return false;
            case 100:
            case 102:
                return true;
            default:
        }

        return super.isOperationSupported(operation);
    }

    /**
     * Returns 2 on every normal exit, including an empty album list; a SyncException from
     * getRootItems or fetchAlbumPhotos propagates after the finally block has run.
     */
    @Override
    protected int onPerformDifferentialSync() throws SyncException {
        boolean isFullSync = false;
        try {
            // A missing state defaults to "0", so on the first run the elapsed time is the whole
            // current time and the sync is full; e.g. a stored 1000 ms, a current 90000 ms and an
            // interval below 89000 ms also give a full sync. A parse failure or a policy that is
            // not an FBPolicy is only logged and leaves isFullSync false.
            long lastSyncTime = Long.parseLong(mStateMgr.getState(mSource.getSourceToken(), "last_complete_sync_time", "0"));
            FBPolicy policy = (FBPolicy) mSource.getPolicy();
            if ((System.currentTimeMillis() - lastSyncTime) > policy.getFullSyncInterval()) {
                isFullSync = true;
            }
        } catch (Exception e) {
            LogRouter.error(TAG, "Error in parsing lastfulsynctime " + e);
        }
        List<FileEntity> updatedAlbums = new ArrayList<FileEntity>();
        // Reset on each run; by the end it holds only the photos the analyzer reports as changed.
        mAllFiles = new ArrayList<FileEntity>();
        List<FileEntity> lst = getRootItems();
        // A null or empty album list ends the sync before onOperationStart and outside the try, so
        // nothing is applied and no deletion runs.
        if(lst == null || lst.size() == 0) {
            LogRouter.error(TAG, "Sync: Root folder is empty so returing from sync Root Entity: " + mRootEntities);
            return 2;
        }

        isCancelled();
        // Must come before the checkEntityOperationState calls; the finally block calls
        // onOperationCompleted, but only when the sync was not cancelled.
        mSyncAnalyzer.onOperationStart();
        try {
            // Albums with analyzer state 2 are remembered here, so they later get an insert
            // instead of an update.
            List<String> missingChildAlbumIds = new ArrayList<String>();
            for (FileEntity albumEntity : lst) {
                isCancelled();
                int opType = mSyncAnalyzer.checkEntityOperationState(albumEntity);
                if (0 != opType) {
                    LogRouter.debug(TAG, "Found Updated Album:" + albumEntity.getName()
                            + ", id:" + albumEntity.getFileId() + ", op Type:" + opType);
                    updatedAlbums.add(albumEntity);
                    if (2 == opType) {
                        missingChildAlbumIds.add(albumEntity.getFileId());
                    }
                }
            }
        /*
        Iterating over list of albums and fetching photos associated with it and putting them in a list.
         */
            isCancelled();
            for (FileEntity album : updatedAlbums) {
                String lastModifiedTime = "0";
                long since = 0;
                // Unless a full sync is due or storage reports missing children for the album,
                // photos are requested from the album's latest stored modified time in epoch
                // seconds; otherwise since stays 0 and FBUrlBuilder leaves the since parameter
                // out, so the whole album is fetched.
                if (!isFullSync && !mStorage.checkIfMissingChildren(album.getRemoteId())) {
                    lastModifiedTime = mStorage.getLatestModifiedTime(album.getRemoteId());
                    since = DateUtils.toEpochSeconds(lastModifiedTime);
                }
                LogRouter.info(TAG, "Album name = " + album.getName() + " albumId=" + album.getRemoteId() + " lastModifiedTime " + lastModifiedTime);
                LogRouter.info(TAG, "since=" + since);
                List<FileEntity> albumPhotos = mFbSyncHelper.fetchAlbumPhotos((FBFileEntity) album, null, since, true);
                isCancelled();
                // An album whose fetch returns no photos is skipped entirely, so its own insert or
                // update is not queued either; an incremental fetch with no new photos takes this
                // path.
                if (albumPhotos == null || albumPhotos.size() == 0) {
                    LogRouter.error(TAG, "Got an empty album list");
                    continue;
                }

                if (missingChildAlbumIds.contains(album.getFileId())) {
                    addInsertOperation(album);
                } else {
                    addUpdateOperation(album);
                }

                // Only photos with a non-zero analyzer state are kept; unchanged photos are
                // dropped here.
                for (FileEntity entity : albumPhotos) {
                    boolean isUpdated = false;
                    int EntityOperationStatus = mSyncAnalyzer.checkEntityOperationState(entity);
                    if (0 != EntityOperationStatus) {
                        isUpdated = true;
                    }
                    LogRouter.info(TAG, " albumPhotos=" + entity.getRemoteId() + " time:" + entity.getLastModifiedTime() + " name:" + entity.getName() +
                            " isUpdated=" + isUpdated);
                    if (isUpdated) {
                        mAllFiles.add(entity);
                    }
                }
            }
            // When the base class accepts the list, the fetcher adds extended details to the
            // changed photos before the queued operations are applied.
            performExtendedDataSync(mAllFiles, 1);
            mStorage.applyOperations();
            // Deletion of leftover entities and the new timestamp happen only on a full sync, and
            // only if every step above completed, so a run that throws keeps the old timestamp and
            // the next run is again full.
            if (isFullSync) {
                performDeleteRemainingFileEntity();
                mStateMgr.setState(mSource.getSourceToken(), "last_complete_sync_time", String.valueOf(System.currentTimeMillis()));
            }
        } finally {
            // Runs on normal and exceptional exit unless cancelled: it applies any operations
            // queued before a failure, closes the analyzer session and starts a background tag
            // fetch when the fetcher has a token with a device id and a context.
            if(!mIsSyncCancelled) {
                mStorage.applyOperations();
                mSyncAnalyzer.onOperationCompleted();
                SourceToken accoutToken = mFbSyncHelper.getSourceToken();
                Context appContext = mFbSyncHelper.getContext();
                if (null != accoutToken && accoutToken.getDeviceId() != null && appContext != null) {
                    XD1SourceUtils.fetchTagsInBackground(accoutToken.getDeviceId(), appContext, 0, 10);
                }
            }
        }
        return 2;
    }

    @Override
    protected void onPerformSyncEnd(int entityType, int deletedItemCount, int syncStatus) {
        super.onPerformSyncEnd(entityType, deletedItemCount, syncStatus);
    }

    /**
     * Passes the current thumbnail flag and logger to the fetcher at each sync start, so it must
     * run before any fetch in that sync.
     */
    @Override
    protected void onPerformSyncStart(int entityType) {
        super.onPerformSyncStart(entityType);
        mFbSyncHelper.onSyncStart();
        mFbSyncHelper.setCanFetchThumbnail(mCanFetchThumbnail);
        mFbSyncHelper.setLogger(getLogger());
    }

    @Override
    protected void performBatchMultiLevelSync(Stack<FileEntity> entityStack, boolean firstLevel) {
        super.performBatchMultiLevelSync(entityStack, firstLevel);
    }

    /**
     * Extended details are fetched only when the base class accepts the list, and the return value
     * mirrors that decision.
     */
    @Override
    protected boolean performExtendedDataSync(List<FileEntity> entityList, int ino) {
        if (super.performExtendedDataSync(entityList, ino)) {
            mFbSyncHelper.fetchExtendedDetails(entityList, false);
            return true;
        }
        return false;
    }
}
