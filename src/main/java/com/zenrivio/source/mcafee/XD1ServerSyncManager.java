/*
 * Pushes locally stored file entities to a backend server in batches of BATCH_LIMIT. Each batch is
 * read from PersistentDataStorage starting after the last row id of the previous batch.
 * syncBasicInfo sends JSON metadata, and syncDelayedInfo sends the thumbnail payload built by
 * XD1DelayedByteInfoCollector. Both record their result in storage through applyOperations only
 * after the server call returns 0. mIsCancelSync is checked between steps through isCancelled,
 * which aborts by throwing SyncException. sync resets that flag and goes further only for a source
 * registered with the server.
 */
package com.zenrivio.source.mcafee;

import android.content.Context;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncException;
import com.zenrivio.source.SyncSource;
import com.zenrivio.source.util.ExternalUtils;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ExceptionLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class XD1ServerSyncManager {
    private Context mContext;
    private SyncSource mSource;
    private PersistentDataStorage mStorage;
    private boolean mIsCancelSync;

    private final static int BATCH_LIMIT = 25;
    private final static String TAG = XD1ServerSyncManager.class.getSimpleName();

    public XD1ServerSyncManager(SyncSource source) {
        mSource = source;
        mContext = mSource.getContext();
        mStorage = mSource.getPersistentStorage();
    }

    /**
     * Storage receives limitnumber, then limit, then rowId. Callers pass 1 for limit in the basic
     * pass and 2 in the delayed-only pass. An empty result becomes null, which tells callers to
     * stop.
     */
    private List<FileEntity> getNextBatch(int limit, long rowId, int limitnumber) {
        List<FileEntity> entities = mStorage.getXD1SvrNonSyncedEntities(limitnumber, limit, rowId);
        if (entities == null || entities.size() == 0) {
            LogRouter.error(TAG, "No more items to sync so finishing");
            return null;
        }

        LogRouter.debug(TAG, "Starting XD1 Server upload handling batch count : " + entities.size());
        return entities;
    }

    private void isCancelled() throws SyncException {
        if (mIsCancelSync)
            throw new SyncException("Cancelled", 0);
    }

    private boolean syncBasicInfo(List<FileEntity> entities) throws SyncException {
        boolean result = false;
        if (entities == null)
            return result;

        JSONArray jsonArray = XD1SourceUtils.getAsJSonArray(entities);
        LogRouter.debug(TAG,
                "syncBasicInfo sending count:" + (jsonArray != null ? jsonArray.length() : 0));

        if (jsonArray == null || jsonArray.length() == 0)
            return result;

        String jsonRequest = RequestJsonBuilder.buildBasicInfoRequest(mContext, jsonArray, mSource
                .getSourceToken().getDeviceId());

        // Only a return of 0 counts as success. On failure nothing is marked, so the entities stay
        // non-synced and are returned by a later batch query.
        result = (XD1SourceUtils.sendBasicInfoToNextWork(mContext, jsonRequest, false) == 0);
        if (result) {
            // Cancellation is checked after sending but before marking; a cancel at this point
            // leaves the sent entities unmarked.
            isCancelled();
            for (FileEntity entity : entities) {
                // A deleted entity becomes a delete operation and its cached thumbnail is removed.
                // Every other entity is flagged as basic-synced with 1.
                if (entity.isDeleted()) {
                    mStorage.addToSyncDeleteOperation(entity, true);
                    ThumbnailCacheManager.getInstanceIfPresent(mContext).deleteFile(
                            ExternalUtils.getCacheFileName(entity, mSource.getSourceToken()
                                    .getDeviceId()), entity.getSourceId());
                } else {
                    entity.setBasicInfoSynced(1);
                    mStorage.addToSyncUpdateOperation(entity, true);
                }

            }
            mStorage.applyOperations();
        }

        return result;
    }

    private boolean syncDelayedInfo(List<FileEntity> entities) throws SyncException {
        boolean result = false;
        if (entities == null)
            return result;

        XD1DelayedByteInfoCollector collector = new XD1DelayedByteInfoCollector(entities, mContext);
        String deviceId = mSource.getSourceToken().getDeviceId();
        byte[] requestBytes = collector.getDelayedInfoBytes(deviceId);

        // A null payload comes from an empty list, a missing context or a failure while packing;
        // it returns false without a network call.
        if (requestBytes == null) {
            return result;
        }

        result = (XD1SourceUtils.sendDelayedInfoToNextWork(mContext, collector
                .getDelayedInfoBytes(deviceId)) == 0);
        if (result) {
            isCancelled();
            for (FileEntity entity : entities) {
                // Every entity in the batch is marked, including those left out of the payload for
                // lacking a thumbnail path.
                entity.setDelayedInfoSynced(1);
                mStorage.addToSyncUpdateOperation(entity, true);
            }
            mStorage.applyOperations();
        }

        return result;
    }

    private void syncToXD1ServerInternal() throws SyncException {
    }

    @SuppressWarnings("unused")
    private void syncToXD1ServerSendBasicInfo() throws SyncException {
        List<FileEntity> entities;
        long rowId = 0;
        // The cursor advances to the last row id of each batch. The loop ends on an empty batch,
        // on a failed step, or by a SyncException on cancel.
        while (rowId >= 0) {
            entities = getNextBatch(1, rowId,
                    BATCH_LIMIT);
            if (entities == null) {
                LogRouter.debug(TAG, "Got empty entities so no basic data to send");
                break;
            }

            isCancelled();
            rowId = entities.get(entities.size() - 1).getDbRowId();
            if (!syncBasicInfo(entities)) {
                LogRouter.error(TAG, "Basic info sync has failed");
                break;
            }
            LogRouter.info(TAG, "Basic info sync is successful");

            isCancelled();

            // Only entities that are not deleted get delayed info, since deleted ones were already
            // queued for deletion.
            List<FileEntity> nonDeletedEntities = new ArrayList<FileEntity>();
            for (FileEntity entity : entities) {
                if (!entity.isDeleted()) {
                    nonDeletedEntities.add(entity);
                }
            }
            if (nonDeletedEntities.size() > 0) {
                if (!syncDelayedInfo(nonDeletedEntities)) {
                    LogRouter.error(TAG, "Basic success but Delayed info sync has failed");
                    break;
                }
            } else {
                LogRouter.debug(TAG, "No entried for sending delayed info");
            }

            LogRouter.info(TAG, "Sending Meta and delayed info success");
        }
    }

    @SuppressWarnings("unused")
    private void syncToXD1ServerSendDelayedInfo() throws SyncException {
        LogRouter.debug(TAG, "Sending only Delayed info sync called");
        List<FileEntity> entities;
        long rowId = 0;
        while (rowId >= 0) {
            isCancelled();
            entities = getNextBatch(2, rowId,
                    BATCH_LIMIT);
            // The cursor is set to -1 before the null check; a non-null batch overwrites it with
            // its own last row id.
            rowId = -1;

            isCancelled();
            if (entities == null) {
                break;
            }

            rowId = entities.get(entities.size() - 1).getDbRowId();

            if (!syncDelayedInfo(entities)) {
                LogRouter.error(TAG, "sending only Delayed info sync has failed");
                break;
            }
            LogRouter.info(TAG, "Sending only delayed info success");
        }

        LogRouter.debug(TAG, "Sending only Delayed info sync completed");
    }

    public void cancel() {
    }

    public long getSourceId() {
        // The id comes from the source token, so a token must be set before this is called.
        return mSource.getSourceToken().getId();
    }

    public void sync() {
        if (!mSource.isRegisteredWithMcafeeServer()) {
            LogRouter.error(TAG, "Not regisgtered with McAfeeServer");
            return;
        }

        mIsCancelSync = false;
        // Only sources added locally take the upload path; all others just log.
        if (mSource.isAddedLocally()) {
            LogRouter.debug(TAG, "Starting XD1 Server upload synchronization");
            try {
                syncToXD1ServerInternal();
            } catch (SyncException e) {
                ExceptionLogger.logException(TAG, e);
            }
        } else {
            LogRouter.debug(TAG, "Starting XD1 Server download synchronization");
        }
    }
}
