/*
 * Queues file-list and sync-data row changes for one sync source and writes them to content
 * provider tables in batches, and maps provider rows back into FileEntity objects. Pending inserts
 * sit in ContentValues lists guarded by the static lock, while updates and deletes for both tables
 * share one ContentProviderOperation list that is synchronized on itself. The add methods commit a
 * queue only after local sync is reported complete and only once the queue passes MAX_OPERATION;
 * applyOperations forces every queue out. Selection strings are built by hand, quoting text
 * through escapeQuotes. The class also reads and writes source token rows, and EntityIterator
 * pages through file rows in row id order.
 */
package com.zenrivio.source;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.dropbox.DropBoxDeleteSyncFile;
import com.zenrivio.source.util.ColumnIndex;
import com.zenrivio.source.util.ExternalUtils;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.ExceptionLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A source is needed by most of the file-row mapping and filtering, because device id and source
 * id are read from its token.
 */
public class PersistentDataStorage {

    /**
     * Sync-stage selectors for getNonSyncWhereClass; TYPE_ALL, like any value other than the three
     * below, adds no stage filter.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_BASIC = 1;
    public static final int TYPE_DELAYED = 2;
    public static final int TYPE_EXTENDED = 3;

    /**
     * Threshold for commits that are not forced: insert queues commit at 15 or more entries, but
     * the update/delete list commits only above 15, so 15 queued updates wait and a 16th triggers
     * the batch.
     */
    protected static final int MAX_OPERATION = 15;

    private static final String TAG = PersistentDataStorage.class.getSimpleName();

    /**
     * Column order matches COL_INDEX, so position n in a cursor using this projection is the
     * column named by COL_INDEX value n, for example remoteId at 14 is REMOTE_ID.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "fileId",
            "filename",
            "path",
            "lastmodified",
            "sizeinbytes",
            "mimetype",
            "extention",
            "deviceId",
            "_data",
            "dirty",
            "deleted",
            "original_path",
            "sourceId",
            "remoteId"
        };

    /**
     * Static, so one lock covers the insert queues of every instance, not only this one.
     */
    private static final Object mLock = new Object();

    /**
     * File-list rows waiting for applyBatchInsertOperations(boolean); null when the context-only
     * constructor was used.
     */
    protected List<ContentValues> mDbInsertOperations;
    protected List<ContentValues> mDbFolderInsertOperations;
    /**
     * Sync-data rows waiting for applyToSyncBatchInsertOperations.
     */
    protected List<ContentValues> mDbToSyncInsertOperations;
    protected ContentResolver mRes;
    protected SyncSource mSource;
    protected Context mContext;
    /**
     * Updates and deletes for both the file list and the sync-data table, applied together in one
     * applyBatch call.
     */
    private ArrayList<ContentProviderOperation> mDbUpdateAndDelOperation;

    /**
     * Leaves the source and every queue null, so only methods that use just the resolver, such as
     * the token queries, fit an instance built this way.
     */
    public PersistentDataStorage(Context aContext) {
        mContext = aContext;
        mRes = mContext.getContentResolver();
    }

    /**
     * With a null context nothing is assigned and all fields stay null.
     */
    public PersistentDataStorage(Context aContext, SyncSource aSource) {
        if (aContext != null) {
            mSource = aSource;
            mContext = aContext;
            mRes = mContext.getContentResolver();
            mDbInsertOperations = new ArrayList<ContentValues>();
            mDbFolderInsertOperations = new ArrayList<ContentValues>();
            mDbUpdateAndDelOperation = new ArrayList<ContentProviderOperation>();
            mDbToSyncInsertOperations = new ArrayList<ContentValues>();
        }
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String escapeQuotes(Object value) {
        // For example O'Neil becomes O''Neil; a null value becomes the text "null" through
        // String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Routes the entity by its row id: with no stored row it joins the insert queue, otherwise an
     * update on the row's own URI joins the shared list.
     */
    private void addUpdateOperationInternal(FileEntity fileEntity, boolean aIsThumbnailUpdate) {

        if (fileEntity.mId <= 0) {
            addInsertOperation(fileEntity);
        } else {
            synchronized (mDbUpdateAndDelOperation) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(ProviderContracts.FileList2.CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(fileEntity.mId)).build());
                ContentValues values = null;
                if (aIsThumbnailUpdate) {
                    // A thumbnail update writes only _data and sizeinbytes, and the size is
                    // written as given even when zero.
                    values = getFileEntityThumbnailAsContentValues(fileEntity);
                } else {
                    values = getFileEntityAsContentValues(fileEntity);
                    // a size that is not positive does not overwrite the stored one
                    if (fileEntity.getSizeInBytes() <= 0) {

                        values.remove("sizeinbytes");
                    }
                }
                builder.withValues(values);
                mDbUpdateAndDelOperation.add(builder.build());

            }

            // Until local sync completes the update stays queued; a non-forced commit returns -1
            // below the limit, so the gallery is notified only when a batch produced results.
            if (ExternalUtils.isLocalSourceSyncCompleted(mContext)) {
                if (applyOperationOnReachingLimit(false) > 0) {
                    ExternalUtils.notifyGalleryView(mContext);
                }
                applyOperationOnReachingLimit(false);
            }
        }

    }

    /**
     * Returns -1 when not forced and the list holds at most MAX_OPERATION entries, the result
     * count when the batch ran, and 0 when the source is removed or the batch threw.
     */
    private int applyOperationOnReachingLimit(boolean forceCommit) {

        int count = 0;
        ContentProviderResult[] results = null;
        if (isSourceRemoved()) {
            mDbUpdateAndDelOperation.clear();
        } else {
            synchronized (mDbUpdateAndDelOperation) {
                if (!forceCommit && (mDbUpdateAndDelOperation.size() <= MAX_OPERATION))
                    return -1;

                try {
                    // The whole mixed list goes to the provider in one applyBatch call under the
                    // fixed authority string.
                    results = mRes.applyBatch("mcafee.xd1", mDbUpdateAndDelOperation);
                } catch (RemoteException e) {
                    ExceptionLogger.logException(TAG, e);
                } catch (OperationApplicationException e) {
                    ExceptionLogger.logException(TAG, e);
                } finally {
                    // Cleared in finally, so operations from a failed batch are dropped rather
                    // than kept for a retry.
                    mDbUpdateAndDelOperation.clear();
                }

                if (null != results) {
                    count = results.length;
                }
            }
        }
        return count;
    }

    /**
     * A null list yields an empty list; the cloud-file mapping takes device id and source id from
     * each entity instead of from mSource.
     */
    private List<ContentValues> fillAndGetContentValues(List<FileEntity> aFileEntities) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        if (null != aFileEntities) {
            for (FileEntity entity : aFileEntities) {
                list.add(getFileEntityAsContentValuesOfCloudFile(entity));
            }
        }
        return list;
    }

    /**
     * Builds "<where> AND (sourceId = N AND isDirectory = 0 AND deleted = 0)"; for example "(_id >
     * 5)", source 3 and isFolder false give "(_id > 5) AND (sourceId = 3 AND isDirectory = 0 AND
     * deleted = 0)". Returns null if the query gives no cursor, else a possibly empty list.
     */
    private List<FileEntity> getEntitiesInternal(String whereClause, boolean isFolder, int aLimit) {

        List<FileEntity> entities = null;
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(whereClause)) {
            builder.append(whereClause);
            builder.append(" AND ");
        }
        builder.append("(");
        // Without a source the sourceId condition is skipped and rows of every source match.
        if (mSource != null) {
            builder.append("sourceId");
            builder.append(" = ");
            builder.append(mSource.getSourceToken().getId());
            builder.append(" AND ");
        }
        builder.append("isDirectory");
        builder.append(" = ");
        builder.append(isFolder ? "1" : "0");
        builder.append(" AND ");
        builder.append("deleted");
        builder.append(" = ");
        // Need to change the value if and when we need list of deleted entries
        builder.append("0)");

        // Ascending _id order lets EntityIterator continue from the last row id of the previous
        // batch.
        Cursor cursor = ProviderContracts.FileList2.queryLimited(mRes, null, builder.toString(), null,
                "_ID ASC", aLimit);

        if (cursor != null) {
            try {
                entities = new ArrayList<FileEntity>(cursor.getCount());
                while (cursor.moveToNext()) {
                    entities.add(getCursorAsFileEntity(cursor, null));
                }
            } finally {
                cursor.close();
            }
        }

        return entities;
    }

    /**
     * Picks non-folder rows above a row id whose given stage is unsynced while the stage before it
     * is done. For TYPE_DELAYED and row 40 the result is "_id > 40 AND isDirectory = 0 AND
     * (is_basicinfo_synced = 1 AND is_delayedinfo_synced = 0)"; TYPE_BASIC also picks rows whose
     * sync1 is '1'.
     */
    private String getNonSyncWhereClass(int aSycnType, long aLastRowId) {
        StringBuilder builder = new StringBuilder();
        builder.append("_id");
        builder.append(" > ");
        builder.append(aLastRowId);
        builder.append(" AND ");
        builder.append("isDirectory");
        builder.append(" = 0");
        boolean syncField = true;
        switch (aSycnType) {
            case TYPE_BASIC:
                builder.append(" AND (");
                builder.append("sync1");
                builder.append(" = '1' OR ");
                builder.append("is_basicinfo_synced");
                break;
            case TYPE_DELAYED:
                builder.append(" AND (");
                builder.append("is_basicinfo_synced");
                builder.append(" = 1 AND ");
                builder.append("is_delayedinfo_synced");
                break;
            case TYPE_EXTENDED:
                builder.append(" AND (");
                builder.append("is_delayedinfo_synced");
                builder.append(" = 1 AND ");
                builder.append("is_extendedinfo_synced");
                break;
            default:
                syncField = false;
                break;
        }

        // Appends the " = 0)" that completes the comparison and the parenthesis each stage case
        // left open.
        if (syncField) {
            builder.append(" = ");
            builder.append("0)");
        }

        return builder.toString();
    }

    /**
     * Joins the clause with the source filter and queries the sync-data table, not the file list;
     * returns null when the source is removed or no cursor comes back.
     */
    private List<FileEntity> getToSyncEntitiesInternal(String aWhereClause, int aLimit) {

        List<FileEntity> entities = null;
        StringBuilder builder = new StringBuilder();

        // The AND joiner is added only when a source condition follows, so a clause without a
        // source stands alone.
        if (!TextUtils.isEmpty(aWhereClause)) {
            builder.append(aWhereClause);
            if (mSource != null) {
                builder.append(" AND ");
            }
        }
        if (mSource != null) {
            builder.append("(");
            builder.append("sourceId");
            builder.append(" = ");
            builder.append(mSource.getSourceToken().getId());
            builder.append(")");
        }

        if (isSourceRemoved()) {
            LogRouter.error(TAG, "getToSyncEntitiesInternal sourcwe removed");
        } else {
            LogRouter.debug(TAG, "getToSyncEntitiesInternal Where:" + builder.toString());
            Cursor cursor = ProviderContracts.SourcesSyncData.queryLimited(mRes, null,
                    builder.toString(), null, null, aLimit);

            if (cursor != null) {
                LogRouter.error(TAG, "getToSyncEntitiesInternal cursor count:" + cursor.getCount());
                try {
                    entities = new ArrayList<FileEntity>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        entities.add(getToSyncCursorAsFileEntity(cursor, null));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return entities;
    }

    /**
     * For row id 120 and remote ids a and b the result is "(_id > 120) AND (remoteId = 'a' OR
     * remoteId = 'b')". A row id of -1 drops the id part, and a null or empty list drops the
     * remote id group; with both dropped the empty string makes getEntitiesInternal add no extra
     * clause.
     */
    private String getWhereClass(List<FileEntity> aEntities, long aLastRowId) {
        StringBuilder builder = new StringBuilder();
        if (aLastRowId > -1) {
            builder.append("(");
            builder.append("_id");
            builder.append(" > ");
            builder.append(aLastRowId);
            builder.append(")");
        }
        if (null != aEntities && aEntities.size() != 0) {
            boolean flag = false;
            for (FileEntity entity : aEntities) {
                if (flag) {
                    builder.append(" OR ");
                } else {
                    // The first remote id opens the OR group, prefixed by AND only when the row id
                    // condition already precedes it.
                    builder.append(builder.length() > 0 ? " AND (" : "(");
                    flag = true;
                }
                builder.append("remoteId");
                builder.append(" = '");
                builder.append(escapeQuotes(entity.getRemoteId()));
                builder.append("'");
            }
            if (flag)
                builder.append(")");
            return builder.toString();
        }
        return builder.toString();
    }

    /**
     * Without a source nothing counts as removed.
     */
    private boolean isSourceRemoved() {
        return mSource != null ? mSource.isSourceRemoved() : false;
    }

    /**
     * After a bulk insert, DuplicateFile rows that still refer to a file by its device and remote
     * id are pointed at the new fileId, first in the source columns and then in the duplicate
     * columns.
     */
    private void updateDuplicateFileId(ContentValues[] fileValues) {
        for (ContentValues value : fileValues) {
            ContentValues values = new ContentValues();
            values.put("srcTid", value.getAsString("fileId"));
            String[] whereArgs = new String[] {
                    value.getAsString("deviceId"),
                    value.getAsString("remoteId")
            };
            mRes.update(ProviderContracts.DuplicateFile.CONTENT_URI, values,
                    "srcDeviceId=? AND srcTid=?", whereArgs);
            // Cleared so the second update writes only duplicateFileId and does not rewrite srcTid
            // again.
            values.clear();
            values.put("duplicateFileId", value.getAsString("fileId"));
            mRes.update(ProviderContracts.DuplicateFile.CONTENT_URI, values,
                    "duplicateDeviceId=? AND duplicateFileId=?", whereArgs);
        }
    }

    /**
     * Entities without a positive row id are ignored. With aIsUsingMultiplePK the delete targets
     * the table URI with a fileId selection, so every row sharing that fileId goes; otherwise only
     * the row's own URI is deleted.
     */
    public void addDeleteOperation(FileEntity aFileEntity, boolean aIsUsingMultiplePK) {

        if (aFileEntity.mId > 0) {
            synchronized (mDbUpdateAndDelOperation) {
                Uri uri = ProviderContracts.FileList2.CONTENT_URI;
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newDelete(aIsUsingMultiplePK ? uri : uri.buildUpon()
                                .appendPath(String.valueOf(aFileEntity.mId)).build());
                if (aIsUsingMultiplePK) {
                    builder.withSelection("fileId=?",
                            new String[] {
                                    aFileEntity.getFileId()
                            });
                }
                mDbUpdateAndDelOperation.add(builder.build());
            }
            if (ExternalUtils.isLocalSourceSyncCompleted(mContext)) {
                // Any result other than -1 means the batch was attempted or the source was
                // removed, and the gallery is told in both cases.
                if (applyOperationOnReachingLimit(false) != -1) {
                    ExternalUtils.notifyGalleryView(mContext);
                }
                // The insert queue is also flushed here if it has reached its own limit.
                applyBatchInsertOperations(false);
            }
        }
    }

    /**
     * Needs a source, since the mapping reads device id and source id from its token.
     */
    public void addInsertOperation(FileEntity fileEntity) {
        ContentValues values = getFileEntityAsContentValues(fileEntity);
        synchronized (mLock) {
            mDbInsertOperations.add(values);
        }
        // Before local sync completes the row stays queued; applyOperations also refuses to commit
        // until then.
        if (!ExternalUtils.isLocalSourceSyncCompleted(mContext)) {
            LogRouter.debug("NetworkUtil", "owner local daya not synced returning ");
            return;
        }
        applyBatchInsertOperations(false);

    }

    /**
     * Each entity goes through the single-entity path, so a commit can fire partway through once
     * the queue reaches its limit.
     */
    public void addInsertOperation(List<FileEntity> aFileEntities) {
        for (FileEntity entity : aFileEntities) {
            addInsertOperation(entity);
        }
    }

    public void addThumbnailUpdateOperation(FileEntity fileEntity) {

        addUpdateOperationInternal(fileEntity, true);
    }

    /**
     * When the source is removed the sync-data row is deleted outright; otherwise it is kept and
     * marked by setting sync1 to "1", which the TYPE_BASIC filter selects and
     * getToSyncCursorAsFileEntity reads back as mIsDeleted.
     */
    public void addToSyncDeleteOperation(FileEntity aFileEntity, boolean aIsSourceRemoved) {
        synchronized (mDbUpdateAndDelOperation) {
            Uri uri = ProviderContracts.SourcesSyncData.CONTENT_URI;
            ContentProviderOperation.Builder builder = null;
            if (aIsSourceRemoved) {
                builder = ContentProviderOperation.newDelete(uri);
            } else {
                builder = ContentProviderOperation.newUpdate(uri);
                ContentValues contentValues = getToSyncFileEntityAsContentValuesForDelete(
                        aFileEntity, "1");
                builder.withValues(contentValues);
            }

            StringBuilder wherClass = new StringBuilder("remoteId");
            wherClass.append(" = '");
            wherClass.append(escapeQuotes(aFileEntity.getRemoteId()));
            wherClass.append("'");
            // The remote id is embedded as an escaped literal, so no selection arguments are
            // passed.
            builder.withSelection(wherClass.toString(), null);
            mDbUpdateAndDelOperation.add(builder.build());
        }

        // Only the insert queue is flushed here; the queued sync-data operation waits for a later
        // limit check on the shared list or for applyOperations.
        if (ExternalUtils.isLocalSourceSyncCompleted(mContext)) {
            applyBatchInsertOperations(false);
        }
    }

    /**
     * Passing true as the third argument writes the three sync-stage flags into the new sync-data
     * row.
     */
    public void addToSyncInsertOperation(FileEntity aFileEntity, boolean aIsOwnersEntity) {
        ContentValues values = getToSyncFileEntityAsContentValues(aFileEntity, aIsOwnersEntity,
                true);
        synchronized (mLock) {
            mDbToSyncInsertOperations.add(values);
        }

        if (ExternalUtils.isLocalSourceSyncCompleted(mContext)) {
            applyToSyncBatchInsertOperations(false);
        }

    }

    /**
     * Matches sync-data rows by remote id. When aSkipUserSyncFields is true the three stage flags
     * are written; when false they are omitted and keep their stored values.
     */
    public void addToSyncUpdateOperation(FileEntity fileEntity, boolean aSkipUserSyncFields) {

        synchronized (mDbUpdateAndDelOperation) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(ProviderContracts.SourcesSyncData.CONTENT_URI);

            StringBuilder wherClass = new StringBuilder("remoteId");
            wherClass.append(" = '");
            wherClass.append(escapeQuotes(fileEntity.getRemoteId()));
            wherClass.append("'");
            builder.withSelection(wherClass.toString(), null);

            ContentValues values = null;
            values = getToSyncFileEntityAsContentValues(fileEntity, false,
                    aSkipUserSyncFields);
            builder.withValues(values);
            mDbUpdateAndDelOperation.add(builder.build());

        }

        if (ExternalUtils.isLocalSourceSyncCompleted(mContext)) {
            applyOperationOnReachingLimit(false);
        }
    }

    public void addUpdateOperation(FileEntity fileEntity) {

        addUpdateOperationInternal(fileEntity, false);
    }

    /**
     * Inserts at once rather than queueing, without checking source removal or local sync state; a
     * failure is logged and returns 0. Listeners receive the entity list only when rows were
     * inserted.
     */
    public int applyBatchInsertOperations(List<FileEntity> aFileEntities) {
        List<ContentValues> valueList = fillAndGetContentValues(aFileEntities);
        LogRouter.debug(TAG, "Commiting the bulk insert of Dropbox files to the database");
        int count = 0;
        try {
            ContentValues[] fileValues = valueList.toArray(new ContentValues[valueList.size()]);
            count = mRes.bulkInsert(ProviderContracts.FileList2.CONTENT_URI, fileValues);
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
        if (count > 0) {
            ExternalUtils.notifyGalleryView(mContext, aFileEntities);
        }
        return count;
    }

    /**
     * Returns -1 when nothing is queued or, unforced, fewer than MAX_OPERATION rows are queued; 0
     * when the source is removed or insertion threw; otherwise the inserted count. For example 14
     * unforced rows give -1 and a 15th triggers the commit.
     */
    protected int applyBatchInsertOperations(boolean aIsForceCommit) {
        int count = -1;
        if (isSourceRemoved()) {
            count = 0;
            mDbInsertOperations.clear();
        } else {
            int size = mDbInsertOperations.size();
            count = 0;
            if (size == 0)
                return -1;

            if (!aIsForceCommit && size < MAX_OPERATION)
                return -1;

            synchronized (mLock) {
                LogRouter.debug(TAG, "Commiting the bulk insert to the database");
                try {
                    ContentValues[] fileValues = mDbInsertOperations
                            .toArray(new ContentValues[size]);
                    count = mRes.bulkInsert(ProviderContracts.FileList2.CONTENT_URI, fileValues);
                    // Runs inside the same try, so a failure here is logged and count keeps the
                    // insert result.
                    updateDuplicateFileId(fileValues);
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }
                // The queue is cleared even after a failure, so rows that failed to insert are not
                // retried.
                mDbInsertOperations.clear();
            }
            if (count > 0) {
                ExternalUtils.notifyGalleryView(mContext);
            }
        }
        return count;
    }

    /**
     * Does nothing and returns false before local sync completes or after the source is removed.
     * Otherwise forces out file inserts, then the shared update/delete list, then sync-data
     * inserts, and returns true if either file-list commit changed rows.
     */
    public synchronized boolean applyOperations() {
        if (!ExternalUtils.isLocalSourceSyncCompleted(mContext) || isSourceRemoved()) {
            return false;
        }
        boolean inserted = applyBatchInsertOperations(true) > 0;
        boolean updated = applyOperationOnReachingLimit(true) > 0;
        if (inserted || updated) {
            ExternalUtils.notifyGalleryView(mContext);
        }
        // The sync-data result affects neither the notification nor the return value.
        applyToSyncBatchInsertOperations(true);
        return inserted || updated;
    }

    /**
     * Both methods lock the instance; the nested call succeeds because Java monitors are
     * reentrant.
     */
    public synchronized boolean applyOperationsAfterWait() {
        LogRouter.debug(TAG, "applyOperationsAfterWait is waiting resumed and commiting the changes");
        return applyOperations();
    }

    /**
     * Same thresholds as the file-list insert queue: -1 when empty or below the limit unforced, 0
     * when the source is removed or insertion fails, else the inserted count.
     */
    protected int applyToSyncBatchInsertOperations(boolean aIsForceCommit) {
        int count = 0;
        if (isSourceRemoved()) {
            mDbToSyncInsertOperations.clear();
        } else {
            int size = mDbToSyncInsertOperations.size();
            if (size == 0)
                return -1;

            if (!aIsForceCommit && size < MAX_OPERATION)
                return -1;

            synchronized (mLock) {
                LogRouter.debug(TAG, "Commiting the bulk insert to the files path database");

                try {

                    ContentValues[] fileValues = mDbToSyncInsertOperations
                            .toArray(new ContentValues[size]);

                    if (fileValues != null) {
                        count = mRes.bulkInsert(ProviderContracts.SourcesSyncData.CONTENT_URI,
                                fileValues);
                    }
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }
                // Cleared even after a failure, so those rows are dropped.
                mDbToSyncInsertOperations.clear();
            }

        }
        return count;

    }

    /**
     * Compares the stored childrenCount of the first row with this remote id against the number of
     * non-deleted rows naming it as parent. For example a count of 5 with 3 child rows gives true;
     * a count of 0 gives false whatever the rows. Any exception, including from a null cursor,
     * yields false.
     */
    public boolean checkIfMissingChildren(String aParentId) {
        boolean exist = false;
        Cursor lChildrenCount = null;
        Cursor lCountCursor = null;
        try {
            String[] sel = new String[] {
                "remoteId"
            };
            String[] args = new String[] {
                aParentId
            };
            String where = "parentId=? AND deleted = 0";
            lCountCursor = mRes.query(ProviderContracts.FileList2.CONTENT_URI, sel, where, args,
                    null);
            int count = lCountCursor.getCount();

            String[] projection = new String[] {
                "childrenCount"
            };
            String selection = "remoteId=?";
            String[] selectionArgs = new String[] {
                aParentId
            };
            lChildrenCount = mRes.query(ProviderContracts.FileList2.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            if (lChildrenCount.moveToFirst()) {
                int lChildCount = lChildrenCount.getInt(0);
                exist = lChildCount > 0 && lChildCount != count;
            }
        } catch (Exception e) {
            LogRouter.error("Fbsyncmanager", "error in checkmissing " + e);
        } finally {
            if (null != lChildrenCount) {
                lChildrenCount.close();
            }
            if (null != lCountCursor) {
                lCountCursor.close();
            }
        }
        return exist;
    }

    /**
     * Forces all queues out as applyOperations does, dropping its result.
     */
    public void clearBatchOperation() {
        applyOperations();
    }

    /**
     * Deletes every file-list row of the current source when its id is positive; with
     * aIsCallerIsSyncAdapter the table URI gets the provider's sync-adapter flag.
     */
    public void clearFileEntities(boolean aIsCallerIsSyncAdapter) {
        if (mSource != null) {
            long sId = mSource.getSourceToken().getId();
            LogRouter.debug(TAG, " sourceId:" + sId);
            LogRouter.debug(TAG, " aIsCallerIsSyncAdapter:" + aIsCallerIsSyncAdapter);

            if (sId > 0) {
                String where = "sourceId = " + sId;
                LogRouter.debug(TAG, " where:" + where);
                Uri uri = aIsCallerIsSyncAdapter ? ProviderContracts.UriTable
                        .withSyncAdapterFlag(ProviderContracts.FileList2.CONTENT_URI)
                        : ProviderContracts.FileList2.CONTENT_URI;
                int cnt = mRes.delete(uri, where, null);
                LogRouter.debug(TAG, " Deleted all entried in Files List db counts:" + cnt);
            }
        }
    }

    /**
     * Needs a source, since the source id is read from its token; removes that source's sync-data
     * rows.
     */
    public void clearToSyncEntities() {

        StringBuilder changesSelection = new StringBuilder();
        changesSelection.append("sourceId").append(" = ")
                .append(mSource.getSourceToken().getId());
        ProviderContracts.SourcesSyncData.deleteAll(mRes, changesSelection.toString(), null);
    }

    /**
     * Removes every file-list row for the device regardless of source.
     */
    public void deleteAllDropboxFilesBeforeInitialSync(String aDeviceId) {

        if ((null != aDeviceId) && (null != mRes)) {
            String where = "deviceId='" + escapeQuotes(aDeviceId) + "'";
            mRes.delete(ProviderContracts.FileList2.CONTENT_URI, where, null);
        }
    }

    /**
     * Matches the path without regard to case by upper-casing both sides, the stored value in SQL
     * and the given one with Locale.ROOT, so "/Photos/a.jpg" matches a row stored as
     * "/PHOTOS/A.JPG". Returns the deleted count and notifies the gallery when it is positive.
     */
    public int deleteDropBoxFile(DropBoxDeleteSyncFile dropBoxEntity) {
        int status = 0;
        if (null != dropBoxEntity && null != dropBoxEntity.filePath) {
            String where = "deviceId ='"
                    + escapeQuotes(dropBoxEntity.deviceId)
                    + "' AND UPPER(path) ='"
                    + escapeQuotes(dropBoxEntity.filePath.toUpperCase(Locale.ROOT)) + "'";
            status = mRes.delete(ProviderContracts.FileList2.CONTENT_URI, where, null);
            if (status > 0) {
                ExternalUtils.notifyGalleryView(mContext);
            }
        }
        return status;
    }

    /**
     * Deletes at once by row id, bypassing the queue; returns 0 when the source is removed.
     */
    public int deleteFileEntity(FileEntity aFileEntity) {
        LogRouter.verbose(TAG, "deleteFileEntity aEntity=" + aFileEntity);
        if (isSourceRemoved()) {
            return 0;
        }

        return ProviderContracts.FileList2.deleteById(mRes, aFileEntity.mId);
    }

    /**
     * Issues one delete per entity by remote id and cloud device id, without batching.
     */
    public void deleteFiles(List<FileEntity> aFileEntities) {
        for (FileEntity entity : aFileEntities) {
            String where = "remoteId=? AND deviceId=?";
            String[] args = new String[] {
                    entity.getRemoteId(), entity.cloudDeviceID
            };
            mRes.delete(ProviderContracts.FileList2.CONTENT_URI, where, args);
        }
    }

    /**
     * LinkStatus is always written as 1, the user id goes into DisplayName, the cached profile id
     * into data1 and the expiry into data2; fillSourceToken(SourceToken, Cursor) reads these
     * columns back.
     */
    protected void fillSourceToken(ContentValues values, SourceToken token, boolean forUpdate) {

        values.put("OAuthToken", token.getOAuthToken());
        values.put("DeviceId", token.getDeviceId());
        values.put("DisplayName", token.getUserId());
        values.put("isPrimary", token.isPrimaryToken() ? 1 : 0);
        values.put("LinkStatus", 1);
        values.put("SourceType", token.getSourceName());
        values.put("UserName", token.getUserName());

        values.put("data1", SyncStateManager.getInstance(mContext)
                .getCachedProfileId());
        values.put("data2", token.getExpiredOn());
        values.put("RefreshToken", token.getRefreshToken());
    }

    /**
     * Reads columns by name, so the cursor must hold every column used, including is_local.
     * LinkStatus feeds both the authenticated flag and the device status, and the access token is
     * copied from the OAuth token.
     */
    protected void fillSourceToken(SourceToken token, Cursor cursor) {
        token.setDeviceId(cursor.getString(cursor
                .getColumnIndex("DeviceId")));
        token.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        token.setIsAuthenticated(1 == cursor
                .getInt(cursor.getColumnIndex("LinkStatus")));
        token.setIsPrimaryToken(1 == cursor.getInt(cursor
                .getColumnIndex("isPrimary")));
        token.setOAuthToken(cursor.getString(cursor
                .getColumnIndex("OAuthToken")));

        token.setUserName(cursor.getString(cursor
                .getColumnIndex("UserName")));
        token.setSourceName(cursor.getString(cursor
                .getColumnIndex("SourceType")));
        token.setExpiredOn(cursor.getString(cursor.getColumnIndex("data2")));

        token.setAccessToken(token.getOAuthToken());
        token.setUserId(cursor.getString(cursor
                .getColumnIndex("DisplayName")));
        token.setIsAddedLocally(1 == cursor.getInt(cursor
                .getColumnIndex("is_local")));
        token.setDeviceStatus(cursor.getInt(cursor
                .getColumnIndex("LinkStatus")));
        token.setRefreshToken(cursor.getString(cursor
                .getColumnIndex("RefreshToken")));

    }

    /**
     * Returns null when the source is removed; otherwise all non-deleted, non-folder rows of the
     * source in row id order.
     */
    public List<FileEntity> getAllFileEntities() {
        return !isSourceRemoved() ? getEntitiesInternal(null, false, 0) : null;
    }

    public List<FileEntity> getAllFolderEntities() {
        return getEntitiesInternal(null, true, 0);
    }

    /**
     * Not filtered by source or by the deleted flag; repeated remote ids collapse into one set
     * entry.
     */
    public Set<String> getAllRemoteIds(String aDeviceId) {
        LogRouter.verbose(TAG, "getAllRemoteIds() deviceId=" + aDeviceId);
        HashSet<String> remoteIdSet = new HashSet<String>();
        String[] projection = new String[] {
                "remoteId"
        };
        String selection = "deviceId=?";
        String[] selectionArgs = new String[] {
                aDeviceId
        };
        Cursor cursor = mRes.query(ProviderContracts.FileList2.CONTENT_URI, projection, selection,
                selectionArgs, null);
        while (cursor.moveToNext()) {
            remoteIdSet.add(cursor.getString(0));
        }
        cursor.close();
        LogRouter.verbose(TAG, "gatAllRemoteIds() remoteIds=" + remoteIdSet);
        return remoteIdSet;
    }

    /**
     * Returns the _data value of the row with this id, or null when no such row exists.
     */
    public String getCacheFileName(long fileEntityId) {

        String fileName = null;
        Cursor cursor = ProviderContracts.FileList2.query(
                mRes,
                new String[] {
                    "_data"
                },
                "_id = " + fileEntityId, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return fileName;
    }

    /**
     * Copies the COL_INDEX positions into the caller's holder; they match the PROJECTION order.
     */
    public void getColumnIndex(ColumnIndex index) {

        index.DELETED = COL_INDEX.DELETED;
        index.DEVICE_ID = COL_INDEX.DEVICE_ID;
        index.DIRTY = COL_INDEX.DIRTY;
        index.DOWNLOAD_PATH = COL_INDEX.DOWNLOAD_PATH;
        index.EXT = COL_INDEX.EXT;
        index.FILEID = COL_INDEX.FILEID;
        index.FILENAME = COL_INDEX.FILENAME;
        index.ID = COL_INDEX.ID;
        index.LAST_MODIFIED_DATE = COL_INDEX.LAST_MODIFIED_DATE;
        index.MIMETYPE = COL_INDEX.MIMETYPE;
        index.PATH = COL_INDEX.PATH;
        index.SIZE_IN_BYTES = COL_INDEX.SIZE_IN_BYTES;
        index.THUMBNAIL_PATH = COL_INDEX.THUMBNAIL_PATH;
        index.SOURCE_ID = COL_INDEX.SOURCE_ID;
        index.REMOTE_ID = COL_INDEX.REMOTE_ID;
    }

    /**
     * Reads columns by name, so the cursor needs isDirectory, childrenCount, parentId and
     * parentDirectory besides the PROJECTION columns; getEntitiesInternal queries all columns. A
     * passed entity is filled in place, otherwise a new one is made. The source name comes from
     * mSource, not from the row.
     */
    protected FileEntity getCursorAsFileEntity(Cursor cursor, FileEntity entity) {

        FileEntity parentEntity = null;
        entity = (null == entity) ? new FileEntity() : entity;
        entity.mLastModifiedTime = cursor.getString(cursor
                .getColumnIndex("lastmodified"));
        entity.mDownloadLink = cursor.getString(cursor
                .getColumnIndex("original_path"));
        entity.mExt = cursor.getString(cursor
                .getColumnIndex("extention"));
        entity.mFileId = cursor.getString(cursor
                .getColumnIndex("fileId"));
        entity.mRemoteId = cursor.getString(cursor
                .getColumnIndex("remoteId"));
        entity.mId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        entity.mMimeType = cursor.getString(cursor
                .getColumnIndex("mimetype"));
        entity.mName = cursor.getString(cursor
                .getColumnIndex("filename"));
        entity.mPath = cursor.getString(cursor
                .getColumnIndex("path"));
        entity.mSizeInBytes = cursor.getLong(cursor
                .getColumnIndex("sizeinbytes"));
        entity.mSourceName = mSource != null ? mSource.getSourceName() : null;
        entity.mSourceId = cursor.getLong(cursor
                .getColumnIndex("sourceId"));
        entity.mThumbnailPath = cursor.getString(cursor
                .getColumnIndex("_data"));
        entity.mIsFolder = 1 == cursor.getInt(cursor
                .getColumnIndex("isDirectory"));
        entity.mChildCount = cursor.getInt(cursor
                .getColumnIndex("childrenCount"));
        String parentId = cursor.getString(cursor
                .getColumnIndex("parentId"));

        // The parent is a stub entity carrying only the parent's remote id and, below, its path.
        if (!TextUtils.isEmpty(parentId)) {
            parentEntity = new FileEntity();
            parentEntity.setRemoteId(parentId);
            entity.mParent = parentEntity;
        }
        String parentDir = cursor.getString(cursor
                .getColumnIndex("parentDirectory"));

        // A path with no parent id still produces a stub parent that holds only the path.
        if (!TextUtils.isEmpty(parentDir)) {
            if (null == parentEntity) {
                parentEntity = new FileEntity();
                entity.mParent = parentEntity;
            }
            parentEntity.mPath = parentDir;
        }
        return entity;
    }

    /**
     * Needs a source: device id and source id come from its token, not from the entity. remoteId
     * is omitted when null, so an update keeps the stored value, and childrenCount is written only
     * for folders.
     */
    protected ContentValues getFileEntityAsContentValues(FileEntity entity) {

        ContentValues values = new ContentValues();
        values.put("deviceId", mSource.getSourceToken().getDeviceId());
        values.put("lastmodified", entity.mLastModifiedTime);
        values.put("mimetype", entity.mMimeType);
        values.put("filename", entity.mName);
        values.put("path", entity.mPath);
        if (entity.mParent != null) {
            values.put("parentDirectory", entity.mParent.mPath);
            values.put("parentId", entity.mParent.getRemoteId());
        }
        values.put("fileId", entity.mFileId);
        if (entity.mRemoteId != null) {
            values.put("remoteId", entity.mRemoteId);
        }
        values.put("sizeinbytes", Long.valueOf(entity.mSizeInBytes));
        values.put("sourceId", Long.valueOf(mSource.getSourceToken().getId()));
        values.put("original_path", entity.mDownloadLink);
        values.put("extention", entity.mExt);
        values.put("_data", entity.mThumbnailPath);
        values.put("isDirectory", entity.mIsFolder ? 1 : 0);
        values.put("iscloudfile", 1);
        if (entity.mIsFolder) {
            values.put("childrenCount", entity.mChildCount);
        }
        return values;
    }

    /**
     * Unlike the mapping above, device id and source id come from the entity, no parent or
     * childrenCount is written, and remoteId is put even when null.
     */
    protected ContentValues getFileEntityAsContentValuesOfCloudFile(FileEntity entity) {

        ContentValues values = new ContentValues();
        values.put("deviceId", entity.cloudDeviceID);
        values.put("lastmodified", entity.mLastModifiedTime);
        values.put("mimetype", entity.mMimeType);
        values.put("filename", entity.mName);
        values.put("path", entity.mPath);
        values.put("fileId", entity.mFileId);
        values.put("sizeinbytes", Long.valueOf(entity.mSizeInBytes));

        values.put("sourceId", Long.valueOf(entity.mSourceId));
        values.put("original_path", entity.mDownloadLink);
        values.put("extention", entity.mExt);
        values.put("_data", entity.mThumbnailPath);
        values.put("isDirectory", entity.mIsFolder ? 1 : 0);
        values.put("iscloudfile", 1);
        values.put("remoteId", entity.getRemoteId());
        return values;

    }

    protected ContentValues getFileEntityThumbnailAsContentValues(FileEntity aFileEntity) {
        ContentValues values = new ContentValues();
        values.put("_data", aFileEntity.mThumbnailPath);
        values.put("sizeinbytes", Long.valueOf(aFileEntity.mSizeInBytes));
        return values;
    }

    /**
     * Each call returns a fresh iterator with its own batch position.
     */
    public EntityIterator getIterator(List<FileEntity> aFileEntities) {
        return new EntityIterator(aFileEntities);
    }

    /**
     * Reads the first row sorted by fileId descending; returns 0 when the table yields no row.
     */
    public long getLastFileId() {

        long lastfileid = 0l;
        Cursor cursor = ProviderContracts.FileList2.queryLimited(mRes, null, null, null,
                "fileId DESC", 0);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    lastfileid = cursor.getLong(cursor
                            .getColumnIndex("fileId"));
                    return lastfileid;
                }
            } finally {
                cursor.close();
            }
        }
        return lastfileid;
    }

    /**
     * Returns the first lastmodified under descending sort among rows with this parent, including
     * deleted ones, or "0" when none exist; the cursor is closed on both paths.
     */
    public String getLatestModifiedTime(String parentId) {

        String[] projection = new String[] {
                "lastmodified"
        };
        String whereClause = "parentId=?";
        String[] selectionArgs = new String[] {
                parentId
        };
        Cursor cursor = mRes.query(ProviderContracts.FileList2.CONTENT_URI, projection,
                whereClause, selectionArgs,
                "lastmodified DESC");
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                String latest = cursor.getString(0);
                cursor.close();
                return latest;
            }
            cursor.close();
        }
        return "0";
    }

    /**
     * Returns only rows with LinkStatus 1, or null when the query gives no cursor.
     */
    public List<SourceToken> getLinkedSourceTokens() {
        List<SourceToken> tkns = null;

        String selectionStr = "LinkStatus=?";
        String selectionArgs[] = new String[] {
                "1"
        };
        Cursor cursor = ProviderContracts.Sources.query(mRes, null, selectionStr, selectionArgs);
        if (cursor != null) {
            int count = cursor.getCount();
            tkns = new ArrayList<SourceToken>(count);
            try {
                while (cursor.moveToNext()) {
                    SourceToken token = getNewSourceToken();
                    fillSourceToken(token, cursor);
                    tkns.add(token);
                }
            } finally {
                cursor.close();
            }
        }
        return tkns;
    }

    /**
     * Factory used by both token lists, letting a subclass supply its own token type.
     */
    protected SourceToken getNewSourceToken() {
        return new SourceToken();
    }

    public String[] getProjection() {
        return PROJECTION;
    }

    /**
     * mSelectionArgs stays null because getSelection embeds the mime type as an escaped literal.
     */
    public QueryArgs getQueryArguments(String mimeType, boolean ascending) {
        QueryArgs qa = new QueryArgs();
        qa.mUri = getUri();
        qa.mProjection = getProjection();
        qa.mSelection = getSelection(mimeType);
        qa.mSortOrder = getSortOrder(ascending);
        return qa;
    }

    /**
     * For "image/jpeg" the result is "(deleted = 0 AND isDirectory = 0) AND (mimetype =
     * 'image/jpeg')"; an empty or null type drops the mime part. No source filter is applied.
     */
    public String getSelection(String mimeType) {
        StringBuffer buff = new StringBuffer();
        buff.append("(")
                .append("deleted").append(" = 0 AND ")
                .append("isDirectory").append(" = 0").append(")");

        if (!TextUtils.isEmpty(mimeType)) {
            buff.append(" AND (").append("mimetype").append(" = '")
                    .append(escapeQuotes(mimeType)).append("')");
        }
        return buff.toString();
    }

    /**
     * For example true gives "lastmodified ASC".
     */
    public String getSortOrder(boolean ascending) {
        StringBuffer buf = new StringBuffer();
        buf.append("lastmodified");
        buf.append(ascending ? " ASC" : " DESC");
        return buf.toString();
    }

    /**
     * Returns the _id of the first source row with this type and user name, or -1 when none
     * matches or no cursor comes back.
     */
    public long getSourceTokenId(String aSrcType, String aUserName) {
        StringBuilder selection = new StringBuilder();
        selection.append("SourceType").append(" = '").append(escapeQuotes(aSrcType))
                .append("' AND ").append("UserName").append(" = '")
                .append(escapeQuotes(aUserName)).append("'");
        Cursor cursor = ProviderContracts.Sources.query(mRes, null, selection.toString(), null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns every source row regardless of link status, or null when no cursor comes back.
     */
    public List<SourceToken> getSourceTokens() {

        List<SourceToken> tkns = null;
        Cursor cursor = ProviderContracts.Sources.query(mRes, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            tkns = new ArrayList<SourceToken>(count);
            try {
                while (cursor.moveToNext()) {
                    SourceToken token = getNewSourceToken();
                    fillSourceToken(token, cursor);
                    tkns.add(token);
                }
            } finally {
                cursor.close();
            }
        }
        return tkns;
    }

    public List<FileEntity> getStorageEntities(List<FileEntity> aCloudFiles) {
        // A row id of -1 leaves out the lower bound, so only the remote ids and source filter
        // apply.
        return getEntitiesInternal(getWhereClass(aCloudFiles, -1), false, 0);
    }

    public List<FileEntity> getStorageEntities(List<FileEntity> aCloudFiles, int aLimit) {
        return getEntitiesInternal(getWhereClass(aCloudFiles, -1), false, aLimit);
    }

    public List<FileEntity> getStorageEntities(List<FileEntity> aCloudFiles, long aLastRowId,
            int aLimit) {
        return getEntitiesInternal(getWhereClass(aCloudFiles, aLastRowId), false, aLimit);
    }

    /**
     * Differs from getCursorAsFileEntity: lastmodified passes through getCommonDateFormat,
     * mimetype and childrenCount are not read, the three stage flags are, and a sync1 of 1 sets
     * mIsDeleted. An empty sync1 leaves mIsDeleted as it was on the entity.
     */
    protected FileEntity getToSyncCursorAsFileEntity(Cursor cursor, FileEntity entity) {

        FileEntity parentEntity = null;
        entity = (null == entity) ? new FileEntity() : entity;
        entity.mLastModifiedTime = ExternalUtils.getCommonDateFormat(cursor
                .getString(cursor.getColumnIndex("lastmodified")));
        entity.mDownloadLink = cursor.getString(cursor
                .getColumnIndex("original_path"));
        entity.mExt = cursor.getString(cursor
                .getColumnIndex("extention"));
        entity.mFileId = cursor.getString(cursor
                .getColumnIndex("fileId"));
        entity.mRemoteId = cursor.getString(cursor
                .getColumnIndex("remoteId"));
        entity.mId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        entity.mName = cursor.getString(cursor
                .getColumnIndex("filename"));
        entity.mPath = cursor.getString(cursor
                .getColumnIndex("path"));
        entity.mSizeInBytes = cursor.getLong(cursor
                .getColumnIndex("sizeinbytes"));
        entity.mSourceName = mSource != null ? mSource.getSourceName() : null;
        entity.mSourceId = cursor.getLong(cursor
                .getColumnIndex("sourceId"));
        entity.mThumbnailPath = cursor.getString(cursor
                .getColumnIndex("_data"));
        entity.mIsFolder = 1 == cursor.getInt(cursor
                .getColumnIndex("isDirectory"));
        String parentId = cursor.getString(cursor
                .getColumnIndex("parentId"));

        if (!TextUtils.isEmpty(parentId)) {
            parentEntity = new FileEntity();
            parentEntity.setRemoteId(parentId);
            entity.mParent = parentEntity;
        }
        String parentDir = cursor.getString(cursor
                .getColumnIndex("parentDirectory"));

        if (!TextUtils.isEmpty(parentDir)) {
            if (null == parentEntity) {
                parentEntity = new FileEntity();
                entity.mParent = parentEntity;
            }
            parentEntity.mPath = parentDir;
        }

        entity.mBasicInfoSynced = cursor.getInt(cursor
                .getColumnIndex("is_basicinfo_synced"));
        entity.mDelayedInfoSynced = cursor.getInt(cursor
                .getColumnIndex("is_delayedinfo_synced"));
        entity.mExtendedInfoSynced = cursor.getInt(cursor
                .getColumnIndex("is_extendedinfo_synced"));
        String flagVal = cursor.getString(cursor
                .getColumnIndex("sync1"));
        if (!TextUtils.isEmpty(flagVal)) {
            entity.mIsDeleted = Integer.parseInt(flagVal) == 1;
        }
        return entity;
    }

    /**
     * Needs a source for the source id. The stage flags are written only when aSkipUserSyncFields
     * is true, and sync1 mirrors mIsDeleted as 1 or 0.
     */
    protected ContentValues getToSyncFileEntityAsContentValues(FileEntity aFileEntity,
            boolean aIsOwnersEntity, boolean aSkipUserSyncFields) {
        ContentValues values = new ContentValues();
        values.put("_data",
                aFileEntity.getThumbnailPath());
        values.put("lastmodified",
                aFileEntity.mLastModifiedTime);
        values.put("filename", aFileEntity.mName);
        values.put("path", aFileEntity.mPath);

        if (aFileEntity.mParent != null) {
            values.put("parentDirectory",
                    aFileEntity.mParent.mPath);
            values.put("parentId",
                    aFileEntity.mParent.getRemoteId());
        }
        values.put("fileId", aFileEntity.mFileId);
        values.put("remoteId", aFileEntity.mRemoteId);
        values.put("sizeinbytes",
                Long.valueOf(aFileEntity.mSizeInBytes));
        values.put("sourceId", Long.valueOf(mSource.getSourceToken()
                .getId()));
        values.put("original_path",
                aFileEntity.mDownloadLink);
        values.put("extention", aFileEntity.mExt);
        values.put("_data", aFileEntity.mThumbnailPath);
        values.put("isDirectory",
                aFileEntity.mIsFolder ? 1 : 0);
        if (aSkipUserSyncFields) {

            values.put("is_basicinfo_synced",
                    aFileEntity.mBasicInfoSynced);
            values.put("is_delayedinfo_synced",
                    aFileEntity.mDelayedInfoSynced);
            values.put("is_extendedinfo_synced",
                    aFileEntity.mExtendedInfoSynced);
        }
        values.put("sync1",
                aFileEntity.mIsDeleted ? 1 : 0);

        return values;
    }

    /**
     * Writes only sync1, so the rest of the sync-data row is kept.
     */
    protected ContentValues getToSyncFileEntityAsContentValuesForDelete(FileEntity aFileEntity,
            String aFlagVal) {
        ContentValues values = new ContentValues();
        values.put("sync1", aFlagVal);

        return values;
    }

    public Uri getUri() {
        return ProviderContracts.FileList2.CONTENT_URI;
    }

    /**
     * Returns up to limit sync-data rows with row id above aLastXd1RowId that still need the given
     * stage, or null when the source is removed.
     */
    public List<FileEntity> getXD1SvrNonSyncedEntities(int limit, int aSyncType, long aLastXd1RowId) {
        List<FileEntity> entities = null;
        if (isSourceRemoved()) {
            LogRouter.error(TAG, "getXD1SvrNonSyncedEntities sourcwe removed");
        } else
            entities = getToSyncEntitiesInternal(getNonSyncWhereClass(aSyncType, aLastXd1RowId),
                    limit);
        return entities;
    }

    /**
     * Inserts one row at once, bypassing the queue; returns null when the source is removed.
     */
    public Uri insertFileEntity(FileEntity aFileEntity) {
        if (isSourceRemoved())
            return null;
        ContentValues val = getFileEntityAsContentValues(aFileEntity);
        return ProviderContracts.FileList2.insert(mRes, val);
    }

    /**
     * Looks the token up by source name and identifier. An existing row is updated and the result
     * is false; only a fresh insert that returns a URI gives true, and its id is taken from the
     * last path segment, for example 7 from a URI ending in /7.
     */
    public boolean insertSourceToken(SourceToken token, boolean isLocalSourceToken) {
        boolean status = false;
        long tokenId = getSourceTokenId(token.getSourceName(), token.getSourceIdentifier());
        if (tokenId > 0) {
            // Token already exists, hence just update it
            token.setId(tokenId);
            // createIfNotExist is false here, so updateSourceToken cannot call back into this
            // method.
            updateSourceToken(token, tokenId, false, isLocalSourceToken);
            LogRouter.debug(TAG, "TOKEN LREADY EXIST so updating");
        } else {
            ContentValues values = new ContentValues();
            fillSourceToken(values, token, false);
            values.put("is_local", isLocalSourceToken ? 1 : 0);
            Uri uri = ProviderContracts.Sources.insert(mRes, values);
            if (uri != null) {
                token.setId(Long.valueOf(uri.getLastPathSegment()));
                status = true;
            } else
                LogRouter.error(TAG, "Source Insertion failed");
        }

        return status;
    }

    /**
     * Counts only the file-list insert queue and the shared update/delete list, not the sync-data
     * insert queue.
     */
    public boolean isBatchOperationPending() {
        return (mDbInsertOperations.size() > 0 || mDbUpdateAndDelOperation.size() > 0) ? true
                : false;
    }

    /**
     * True when any file-list row has this fileId, which is placed in the selection without
     * quotes.
     */
    public boolean isEntityExist(String aFileId) {
        Cursor cursor = ProviderContracts.FileList2.query(mRes, null,
                "fileId = " + aFileId, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Descendant notification is on, so the observer also fires for changes on any URI beneath the
     * sources URI.
     */
    public void registerForSourceContent(ContentObserver aContentObserver) {
        mRes.registerContentObserver(ProviderContracts.Sources.CONTENT_URI, true, aContentObserver);
    }

    /**
     * Removes the source's rows from the file list, file paths and name-value tables, and its own
     * row in the sources table by id; nothing happens without a source or token.
     */
    public void shutdown() {

        if (mSource == null) {
            LogRouter.debug(TAG, "Shutdown Source is null so nothing is done");
            return;
        }
        SourceToken token = mSource.getSourceToken();

        if (token == null) {
            LogRouter.debug(TAG, "Shutdown Source token is null so nothing is done");
            return;
        }
        LogRouter.debug(TAG, "Shutdown deleting all files");
        String whereClause = "sourceId = " + token.getId();
        ProviderContracts.FileList2.deleteByWhere(mRes, whereClause, null);
        ProviderContracts.FilesPaths.deleteByPath(mRes, whereClause, null);
        ProviderContracts.Sources.deleteById(mRes, token.getId());
        ProviderContracts.NameValue.deletePairs(mRes, whereClause, null);
    }

    public void unRegisterContentObserver(ContentObserver aContentObserver) {
        mRes.unregisterContentObserver(aContentObserver);
    }

    /**
     * Matches on DeviceId, so every source row with that device id is rewritten, including
     * LinkStatus set back to 1.
     */
    public void updateAccessTokenOnReLogIn(SourceToken token) {
        if (token == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        fillSourceToken(cv, token, true);
        String where = "DeviceId='" + escapeQuotes(token.getDeviceId()) + "'";
        int count = mRes.update(ProviderContracts.Sources.CONTENT_URI, cv, where, null);
        LogRouter.debug(TAG, "updated access token count" + count);
    }

    public int updateCacheFileName(long fileEntityId, String downloadedData) {
        int updatedCount = 0;

        ContentValues values = new ContentValues();
        values.put("_data", downloadedData);
        updatedCount = ProviderContracts.FileList2.updateById(mRes, values, fileEntityId);

        return updatedCount;
    }

    /**
     * Writes at once by row id; unlike the queued update, a size of zero overwrites the stored
     * size. Returns 0 when the source is removed or the entity has no row id.
     */
    public int updateFileEntity(FileEntity aFileEntity) {

        int val = 0;
        if (!isSourceRemoved() && aFileEntity.mId > 0) {
            ContentValues values = getFileEntityAsContentValues(aFileEntity);
            val = ProviderContracts.FileList2.updateById(mRes, values, aFileEntity.mId);
        }

        return val;
    }

    /**
     * Updates every row with this fileId on this device.
     */
    public int updateFileSize(String deviceId, String fileId, int fileSize) {

        ContentValues values = new ContentValues();
        values.put("sizeinbytes", fileSize);
        String[] args = new String[] {
                fileId, deviceId
        };

        return mRes.update(ProviderContracts.FileList2.CONTENT_URI, values,
                "fileId=? AND deviceId=?", args);

    }

    /**
     * isLocalSource is used only when no row was updated and a new row is created; the update
     * itself leaves is_local untouched.
     */
    public void updateSourceToken(SourceToken aToken, long aTokenId, boolean createIfNotExist,
            boolean isLocalSource) {
        ContentValues values = new ContentValues();
        fillSourceToken(values, aToken, true);
        int count = ProviderContracts.Sources.updateById(mRes, aTokenId, values);
        if (createIfNotExist && count == 0) {
            // The id is reset before the insert, which sets the new id only when the insert
            // succeeds.
            aToken.setId(0L);
            insertSourceToken(aToken, isLocalSource);
        }
    }

    /**
     * Walks the source's non-deleted file rows in batches of mLimit. Batch k takes entries k*limit
     * up to (k+1)*limit of the given list, then queries rows above the previous batch's last row
     * id matching those remote ids; query rows replace the slice, and if none come back the slice
     * itself is served. A null or empty list drops the remote id filter, so all of the source's
     * rows are paged.
     */
    public class EntityIterator
    {
        private static final int LIMIT = 100;

        private int mLimit;

        private List<FileEntity> mCurrentBatch;
        private List<FileEntity> mEntities;
        private boolean mIterationCompleted;
        private int mTotalCount;
        private long mLastRowId;
        private int mCompletedBatcheCount;
        private int mIteratorIndex;
        private int mCurrBatchCount;

        EntityIterator(List<FileEntity> aFileEntities) {
            mEntities = aFileEntities;
            mTotalCount = mEntities != null ? mEntities.size() : 0;
            mLimit = LIMIT;
            mCurrentBatch = new ArrayList<FileEntity>();
            // Starts at -1 so the first fetch raises it to 0 and takes the first slice.
            mCompletedBatcheCount = -1;
        }

        private boolean fetchNextBatch() {
            boolean hasNext = false;

            // An empty batch gives 0, so the first query asks for rows with _id above 0.
            mLastRowId = getLastRowId();

            // A negative last row id ends the iteration without another query.
            if (mLastRowId < 0) {
                mIterationCompleted = true;
            } else {
                mCompletedBatcheCount++;
                mIterationCompleted = updatedNextBatch();
                hasNext = !mIterationCompleted;
            }
            return hasNext;
        }

        private long getLastRowId() {
            long rowId = 0;
            int size = mCurrentBatch.size();

            if (size > 0) {
                rowId = mCurrentBatch.get(size - 1).getDbRowId();
            }
            return rowId;
        }

        private boolean updatedNextBatch() {

            mCurrentBatch.clear();
            mIteratorIndex = 0;

            // filling the batch with values from local list if any
            if (mTotalCount > 0) {

                int start = mCompletedBatcheCount * mLimit;
                int end = start + mLimit;

                for (int i = start; i < mTotalCount && i < end; i++) {
                    mCurrentBatch.add(mEntities.get(i));
                }

            }

            // updating the list from DB
            List<FileEntity> results = getEntitiesInternal(getWhereClass(mCurrentBatch,
                    mLastRowId),
                    false, mLimit);

            // When the query finds nothing, the batch keeps the local slice entities as they were
            // given.
            if (results != null && results.size() > 0) {
                mCurrentBatch = results;
            }
            mCurrBatchCount = mCurrentBatch.size();
            // An empty batch makes fetchNextBatch mark the iteration completed.
            return mCurrentBatch.size() > 0;
        }

        public boolean hasNext() {
            // Serves the current batch until the index reaches its size, then fetches the next
            // batch; once completed it stays false.
            return mIterationCompleted ? false : mIteratorIndex < mCurrBatchCount ? true : fetchNextBatch();
        }

        /**
         * Returns null instead of throwing when nothing is left.
         */
        public FileEntity next() {
            FileEntity entity = null;
            if (hasNext()) {
                entity = mCurrentBatch.get(mIteratorIndex);
                mIteratorIndex++;
            }
            return entity;
        }

        /**
         * Non-positive values are ignored. The new limit applies from the next fetch, and the
         * slice start is batch number times current limit, so the third batch after a change to 50
         * starts at index 100.
         */
        public void setBatchLimit(int limit) {
            if (limit > 0) {
                mLimit = limit;
            }
        }

    }

    /**
     * Holder for the arguments getQueryArguments builds for a file-list query.
     */
    public static class QueryArgs {
        public Uri mUri;
        public String[] mProjection;
        public String mSelection;
        public String[] mSelectionArgs;
        public String mSortOrder;
    }

    /**
     * Cursor positions of the PROJECTION columns, copied out by getColumnIndex.
     */
    public interface COL_INDEX {

        int ID = 0;
        int FILEID = 1;
        int FILENAME = 2;
        int PATH = 3;
        int LAST_MODIFIED_DATE = 4;
        int SIZE_IN_BYTES = 5;
        int MIMETYPE = 6;
        int EXT = 7;
        int DEVICE_ID = 8;
        int THUMBNAIL_PATH = 9;
        int DIRTY = 10;
        int DELETED = 11;
        int DOWNLOAD_PATH = 12;
        int SOURCE_ID = 13;
        int REMOTE_ID = 14;

    }

}
