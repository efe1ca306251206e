package com.zenrivio.storage;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zenrivio.core.FileRecord;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.Credentials;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceConfig;
import com.zenrivio.metadata.ServiceDetails;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides interface for getting,inserting data into file index
 * store(database) pertained to clouds
 */
public final class FileIndexStore {
    /**
     * Methods that return a Cursor hand it to the caller, who must close it. The private finders
     * and the boolean checks close their own cursors. syncOwner scopes every FilesPaths and
     * SyncEmail query through the data1 or sync_owner column.
     */
    private static final String TAG =  FileIndexStore.class.getSimpleName();
    private final Context context;
    int pendingCount = 0;
    private String syncOwner;
    private long lastRowId = -1;
    
    /**
     * Creates FileIndexStore instance
     * @param context
     */
    public FileIndexStore(Context context) {
        this.context = context;
        // SyncStateManager must already have an instance. The owner read here may still be blank
        // and is retried by getSyncOwner.
        syncOwner = SyncStateManager.getExistingInstance(this.context)
                .getOwnerName();
    }
    
    /**
     * Builds a LIKE clause on the column, OR-ed for each parameter, or on the whole filter
     * when there are no parameters
     * @param filter
     * @param params
     * @param columnName
     * @return
     */
    private String buildLikeClause(String filter, ArrayList<String> params, String columnName) {
        // When params is non-empty, filter is ignored and one LIKE term per param is OR-ed
        // together. For example, params ["tax", "report"] on filename gives "filename like '%tax%'
        // or filename like '%report%'". Single quotes are doubled, so a filter of "it's" becomes
        // '%it''s%'.
        StringBuilder sB = new StringBuilder("");
        int i = 0;
        if (params != null && params.size() > 0) {
            for (i = 0; i < params.size(); i++) {
                // single quotes are doubled so the value stays inside the SQL literal
                sB.append(columnName).append(" like '%").append(params.get(i).replace("'", "''")).append("%'");
                if (i < (params.size() - 1)) {
                    sB.append(" or ");
                }
            }
            return sB.toString();
        }
        
        // This is the fallback when there are no params. The whole filter is matched as a single
        // substring.
        return columnName + " LIKE '%" + filter.replace("'", "''") + "%'";
    }
    
    /**
     * Finds files whose file name matches the criterion or which belong to a linked device
     * whose display name matches it
     * @param filter
     * @param params
     * @return
     */
    private List<PairKey> findFilesByName(String filter, ArrayList<String> params) {
        List<PairKey> list = new ArrayList<PairKey>();
        String devicesInString = "";
        String query = "(" + buildLikeClause(filter, params, "DisplayName") + ") AND LinkStatus = 1";
        // get the linked devices with name matching with filter
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI, new String[] {
                    "DeviceId"
                }, query, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                List<String> deviceIds = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    deviceIds.add(cursor.getString(0));
                }
                
                // Device ids whose display name matched are OR-ed into the file query. Every file
                // of such a device is returned whatever its file name. For example, ids d1 and d2
                // give " OR deviceId IN (<quoted d1>, <quoted d2>)".
                String instring = StringUtils.quoteAndJoin(deviceIds);
                // This stays empty when no linked device matched. The file query is then the plain
                // LIKE clause.
                devicesInString = " OR deviceId IN (" + instring + ")";
            }
            cursor.close();
            cursor = null;
        }
        
        // Get the files with filename matching criterion
        query = buildLikeClause(filter, params, "filename");
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI, new String[] {
                        "DISTINCT fileId",
                        "deviceId"
                }, query + " " + devicesInString, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int i = cursor.getColumnIndex("fileId");
                    String str1 = cursor
                            .getString(i);
                    int j = cursor.getColumnIndex("deviceId");
                    String str2 = cursor.getString(j);
                    // Rows missing either id are skipped. Throughout this class, PairKey.first is
                    // the file id and PairKey.second is the device id.
                    if ((str1 != null) && (str2 != null)) {
                        PairKey tPair = new PairKey();
                        tPair.second = str2;
                        tPair.first = str1;
                        list.add(tPair);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return list;
    }
    
    /**
     * Finds files whose meta tag value matches the criterion
     * @param filter
     * @param params
     * @return
     */
    private List<PairKey> findByMetaTagValue(String filter, ArrayList<String> params) {
        List<PairKey> list = new ArrayList<PairKey>();
        
        // Get the files which matches the criterion
        String query = buildLikeClause(filter, params, "metaTagValue");
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.MetaTag.CONTENT_URI, new String[] {
                    "DISTINCT fileBasicID",
                    "deviceId"
                }, query, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String str1 = cursor.getString(cursor
                                .getColumnIndex("fileBasicID"));
                        String str2 = cursor.getString(cursor
                                .getColumnIndex("deviceId"));
                        if ((str1 != null) && (str2 != null)) {
                            PairKey tPair = new PairKey();
                            tPair.second = str2;
                            tPair.first = str1;
                            list.add(tPair);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return list;
    }
    
    /**
     * Removes duplicate entries from the list
     * @param list
     * @return
     */
    private List<PairKey> removeDuplicates(List<PairKey> list) {
        Set<PairKey> values = new HashSet<PairKey>();
        // A duplicate is decided by PairKey's equals and hashCode, and the result's order is
        // arbitrary.
        values.addAll(list);
        return new ArrayList<PairKey>(values);
    }
    
    /**
     * Inserts correlation id and related ids in database
     * @param correlationId
     * @param fileId
     * @param deviceId
     */
    private void insertCorrelation(int correlationId, String fileId, String deviceId) {
        if (fileId != null && deviceId != null) {
            ContentValues vs = new ContentValues();
            vs.put("correlation_id", correlationId);
            vs.put("deviceId", deviceId);
            vs.put("fileBasicID", fileId);
            // Nothing is written when either id is null.
            this.context.getContentResolver().insert(
                    ProviderContracts.CorrelationLink.CONTENT_URI, vs);
        }
    }
    
    /**
     * Finds files corresponding to user criterion of tag
     * @param filter
     * @param params
     * @return
     */
    private List<PairKey> findByTagValue(String filter, ArrayList<String> params) {
        List<PairKey> list = new ArrayList<PairKey>();
        
        // Get the files which matches the criterion
        String query = buildLikeClause(filter, params, "tagValue");
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.UserTag.CONTENT_URI, new String[] {
                    "DISTINCT fileBasicID",
                    "deviceId"
                }, query, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String str1 = cursor.getString(cursor
                                .getColumnIndex("fileBasicID"));
                        String str2 = cursor.getString(cursor
                                .getColumnIndex("deviceId"));
                        if ((str1 != null) && (str2 != null)) {
                            PairKey tPair = new PairKey();
                            tPair.second = str2;
                            tPair.first = str1;
                            list.add(tPair);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return list;
    }
    
    /**
     * Finds files whose scan dat version matches the criterion
     * @param filter
     * @param params
     * @return
     */
    private List<PairKey> findByScanVersion(String filter, ArrayList<String> params) {
        List<PairKey> list = new ArrayList<PairKey>();
        
        // Get the files which matches the criterion
        String query = buildLikeClause(filter, params, "scanDatVersion");
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.ScanTag.CONTENT_URI, new String[] {
                    "DISTINCT fileBasicID",
                    "deviceId"
                }, query, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String str1 = cursor.getString(cursor
                                .getColumnIndex("fileBasicID"));
                        String str2 = cursor.getString(cursor
                                .getColumnIndex("deviceId"));
                        if ((str1 != null) && (str2 != null)) {
                            PairKey tPair = new PairKey();
                            tPair.second = str2;
                            tPair.first = str1;
                            list.add(tPair);
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return list;
    }
    
    /**
     * Updates correlation Ids
     * @param correlationId
     * @param existingCorrelation_id
     */
    private void updateCorrelation(int correlationId, int existingCorrelation_id) {
        ContentValues vs = new ContentValues();
        // The rows of the existing group move into the group correlationId.
        vs.put("correlation_id", correlationId);
        
        String where = "correlation_id = " + existingCorrelation_id;
        this.context.getContentResolver().update(
                ProviderContracts.CorrelationLink.CONTENT_URI, vs, where, null);
    }
    
    /**
     * Retrieves the correlation id for a device id and file id, or -1 if there is none
     * @param deviceId
     * @param tokenId
     * @return
     */
    private int getCorrelationId(String deviceId, String tokenId) {
        String where = "deviceId=? AND fileBasicID=?";
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.CorrelationLink.CONTENT_URI, new String[] {
                    "correlation_id"
                }, where, new String[] {
                        deviceId, tokenId
                },
                null);
        try {
            // The first matching row wins. The result is -1 when the file and device pair has no
            // correlation row.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("correlation_id"));
            } else {
                return -1;
            }
        } finally {
            cursor.close();
            cursor = null;
        }
        
    }
    
    /**
     * Retrives the correlation information corresponding to fileId and deviceId
     * @param fileId
     * @param deviceId
     * @return
     */
    private List<PairKey> getCorrelatedFiles(String fileId, String deviceId) {
        List<PairKey> list = new ArrayList<PairKey>();
        // When the pair has no correlation, the lookup id is -1. The query below then selects rows
        // whose correlation_id is -1.
        int correlation_id = getCorrelationId(deviceId, fileId);
        String where = "correlation_id=" + correlation_id;
        
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.CorrelationLink.CONTENT_URI, new String[] {
                        "deviceId",
                        "fileBasicID"
                }, where, null, null);
        
        try {
            int deviceIdIndex = cursor
                    .getColumnIndex("deviceId");
            int fileBaseIdIndex = cursor
                    .getColumnIndex("fileBasicID");
            while (cursor.moveToNext()) {
                PairKey pair = new PairKey();
                String dId = cursor.getString(deviceIdIndex);
                // fileBasicID is read as an integer and turned back into text. The pairs produced
                // here therefore carry the decimal form of the file id.
                int fId = cursor.getInt(fileBaseIdIndex);
                pair.second = dId;
                pair.first = fId + "";
                list.add(pair);
            }
        } finally {
            cursor.close();
            cursor = null;
        }
        
        return list;
    }
    
    /**
     * Gets the next correlationId from the database
     * @return
     */
    private int nextCorrelationId() {
        // The selection string names a provider-side method rather than a SQL clause. The provider
        // answers with a row holding correlationId.
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.CorrelationLink.CONTENT_URI, null,
                "method_get_max_correlation_id", null, null);
        
        try {
            if (cursor.moveToFirst()) {
                int i = cursor.getInt(cursor
                        .getColumnIndex("correlationId"));
                // The provider returns the current maximum, and this adds one. For example, a
                // maximum of 41 gives 42. When no row comes back, the result is -1.
                return i + 1;
            }
        } finally {
            cursor.close();
            cursor = null;
        }
        
        return -1;
    }
    
    /**
     * Gets the sync owner
     * @return
     */
    private String getSyncOwner() {
        // The owner is fetched again while it is null or blank. A constructor call made before the
        // owner was known recovers on first use.
        if (syncOwner == null || syncOwner.trim().isEmpty()) {
            syncOwner = SyncStateManager.getExistingInstance(this.context)
                    .getOwnerName();
        }
        return syncOwner;
    }
    
    /**
     * Updates sync status of the user
     * @param newStatus
     * @return
     */
    public int updateSyncStatus(int newStatus) {
        ContentValues values = new ContentValues();
        values.put("sync_status", newStatus);
        int count = this.context.getContentResolver().update(
                ProviderContracts.SyncEmail.CONTENT_URI, values, "sync_owner=?",
                new String[] {
                    getSyncOwner()
                });
        // When no row exists for the owner, a row is inserted. The return value is then the new
        // row id rather than a count.
        if (count <= 0) {
            values.put("sync_owner", getSyncOwner());
            return Integer.valueOf(this.context.getContentResolver()
                    .insert(ProviderContracts.SyncEmail.CONTENT_URI, values).getLastPathSegment());
        }
        return count;
    }
    
    /**
     * Updates or inserts the action performed for a particular file; data2 is the modified date
     * @param fileName
     * @param action
     * @param data2
     * @param runnType
     * @return
     */
    public long upsertFileAction(String fileName, int action, long data2, SyncStatus.status runnType) {
        if (TextUtils.isEmpty(fileName)) {
            LogRouter.error(TAG, "path can't be empty returning.");
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("Action", action);
        
        // For action 512, an existing row keeps its modifiedDate. A newly inserted row always gets
        // data2 as its modifiedDate.
        if (action != 512) {
            values.put("modifiedDate", data2);
        }
        // The three info flags are reset to 0 on every update and insert. This puts the file back
        // into the pending BasicInfo, DelayedInfo and extended-info queries.
        values.put("BasicInfo", 0);
        values.put("DelayedInfo", 0);
        values.put("ExtendedInfo", 0);
        // The file name is embedded as an escaped SQL literal, and only the owner is bound as an
        // argument. sqlEscapeString wraps the name in quotes and doubles any quote inside it.
        final String fileNameString = DatabaseUtils.sqlEscapeString(fileName);
        final String where = "data1=? AND FileName=" + fileNameString;
        int count = this.context.getContentResolver().update(ProviderContracts.FilesPaths.CONTENT_URI, values, where,
                new String[] {
                    getSyncOwner()
                });
        // This returns the id of the row that matched, or else the id of the new row, parsed from
        // the last segment of the insert URI. An empty name returns 0 and writes nothing.
        long row_id = count;
        if (count > 0) {
            Cursor cursor = this.context.getContentResolver().query(ProviderContracts.FilesPaths.CONTENT_URI,
                    new String[] {"_id"}, where, new String[] {getSyncOwner()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    row_id = cursor.getLong(0);
                }
                cursor.close();
            }
        } else {
            values.put("data1", getSyncOwner());
            values.put("FileName", fileName);
            values.put("modifiedDate", data2);
            Uri uri = this.context.getContentResolver()
                    .insert(ProviderContracts.FilesPaths.CONTENT_URI, values);
            String rowId = uri.getLastPathSegment();
            row_id = Long.valueOf(rowId);
        }
        
        return row_id;
    }
    
    /**
     * Retrieves rename entries after the given row id
     * @param limit
     * @param latestRowId
     * @return
     */
    public Cursor getRenamesAfter(int limit, int latestRowId) {
        // The rename entries are paged by renameID. The caller passes the last id it saw, and the
        // provider applies KEY_LIMIT from the URI.
        String clause = "renameID>"
                + Integer.toString(latestRowId);

        Cursor cursor = null;
        Uri uri = ProviderContracts.RenameEntry.CONTENT_URI.buildUpon()
                .appendQueryParameter("KEY_LIMIT", "" + limit).build();

        cursor = this.context.getContentResolver().query(
                uri,
                new String[] {
                    "oldPath",
                    "newPath",
                    "renameID"
                }, clause, null, null);

        return cursor;
    }
    
    /**
     * Retrieves fileName corresponding to a fileId from database
     * @param fileId
     * @return
     */
    public Cursor getFileNameById(long fileId) {
        Cursor cursor = null;
        String where = "data1=? AND _id=" + fileId;
        
        cursor = this.context.getContentResolver().query(ProviderContracts.FilesPaths.CONTENT_URI,
                new String[] {
                    "FileName"
                }, where, new String[] {
                    getSyncOwner()
                }, null);
        return cursor;
    }
    
    /**
     * Retrieves display_name corresponding to deviceId
     * @param deviceId
     * @return
     */
    public Cursor getDeviceDisplayName(String deviceId) {
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI, new String[] {
                    "DisplayName"
                },
                "DeviceId=?",
                new String[] {
                    deviceId
                }, null);
        return cursor;
    }
    
    /**
     * Reads the deviceInfo and retrieves the values corresponding to them
     * @param deviceInfo
     * @param cursor
     * @return
     */
    protected LinkedDeviceInfo readDeviceInfo(LinkedDeviceInfo deviceInfo,
            Cursor cursor) {
        deviceInfo.setDeviceId(cursor.getString(cursor
                .getColumnIndex("DeviceId")));
        String tmpStr = cursor
                .getString(cursor.getColumnIndex("SourceType"));
        // A missing source type is stored as an empty string, so callers never see null here.
        if (tmpStr != null) {
            deviceInfo.setDeviceType(tmpStr);
        } else {
            deviceInfo.setDeviceType("");
        }
        tmpStr = cursor.getString(cursor.getColumnIndex("LinkStatus"));
        // LinkStatus must hold a numeric string. A null or non-numeric value makes parseInt throw
        // NumberFormatException.
        deviceInfo.setDeviceStatus(Integer.parseInt(tmpStr));
        
        tmpStr = cursor
                .getString(cursor.getColumnIndex("DisplayName"));
        deviceInfo.setDeviceName(tmpStr);
        tmpStr = cursor.getString(cursor.getColumnIndex("lastUpdatedDate"));
        deviceInfo.setLastsynctime(tmpStr);
        tmpStr = cursor.getString(cursor.getColumnIndex("lastLinkedDate"));
        deviceInfo.setLinkdate(tmpStr);
        
        /* For locally Added Devices */
        int isLocaldeviceadded = cursor.getInt(cursor
                .getColumnIndex("is_local"));
        // Only the value 1 marks a device as added locally.
        deviceInfo.isAddedLocally = (1 == isLocaldeviceadded);
        
        return deviceInfo;
    }
    
    /**
     * Retrieves the user tags of a file based on file id, profileId and deviceId
     * @param fileId
     * @param profileId
     * @param deviceId
     * @return
     */
    public List<ServiceMeta> getTags(int fileId, String profileId, String deviceId) {
        List<ServiceMeta> metaList = new ArrayList<ServiceMeta>();
        String query = "fileBasicID=? AND deviceId=? AND ProfileId=?";
        final String[] selectionArgs = new String[] {
                String.valueOf(fileId), deviceId, profileId
        };
        
        final String projection[] = new String[] {
                "tagValue",
                "tagDate",
                "tagUserName"
        };
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.UserTag.CONTENT_URI, projection, query, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                ServiceMeta metadata = new ServiceMeta();
                // The tag columns are carried in ServiceMeta fields: tagUserName goes to
                // ServiceName, tagValue to ServiceId and tagDate to ServiceType. insertTag writes
                // the same mapping, and the two must stay in step.
                metadata.setServiceName(cursor.getString(cursor
                        .getColumnIndex("tagUserName")));
                metadata.setServiceId(cursor.getString(cursor
                        .getColumnIndex("tagValue")));
                metadata.setServiceType(cursor.getString(cursor
                        .getColumnIndex("tagDate")));
                metaList.add(metadata);
            }
        } finally {
            cursor.close();
            cursor = null;
        }
        
        return metaList;
    }
    
    /**
     * Inserts device
     * @param values
     */
    public void insertDevice(ContentValues values) {
        // Null values are ignored, so nothing is inserted.
        if (values != null) {
            this.context.getContentResolver().insert(
                    com.zenrivio.storage.provider.ProviderContracts.Sources.CONTENT_URI, values);
        }
    }
    
    /**
     * Updates device details in database
     * @param values
     * @param deviceId
     */
    public void updateDevice(ContentValues values, String deviceId) {
        // Null values are ignored, so nothing is updated.
        if (values != null) {
            this.context.getContentResolver().update(
                    com.zenrivio.storage.provider.ProviderContracts.Sources.CONTENT_URI, values,
                    "DeviceId=?", new String[] {
                        deviceId
                    });
        }
    }
    
    /**
     * Links the correlation ids of the two files described by the details
     * @param details
     */
    public void linkCorrelation(ServiceDetails details) {
        // The first file is keyed by getUser() on device getToken(). The second is keyed by
        // getUrl() on device getSecret(). Each lookup yields its correlation id, or -1 when it has
        // none.
        int i = getCorrelationId(details.getToken(), details.getUser());
        int j = getCorrelationId(details.getSecret(), details.getUrl());
        // Only the first file has a group, so the second file joins that group.
        if ((i > 0) && (j == -1)) {
            insertCorrelation(i, details.getUrl(), details.getSecret());
            return;
        } else if ((i == -1)
                && (j == -1)) {
            i = nextCorrelationId();
            insertCorrelation(i, details.getUser(), details.getToken());
            insertCorrelation(i, details.getUrl(), details.getSecret());
            return;
        } else if ((i == -1) && (j > 0)) {
            insertCorrelation(j, details.getUser(), details.getToken());
        } else if ((i > 0) && (j > 0) && (i != j)) {
            updateCorrelation(i, j);
        }
    }
    
    /**
     * Inserts a facebook file link for a device and profile
     * @param service
     * @param deviceId
     * @param profileId
     */
    public void insertFacebookLink(Credentials service, String deviceId, String profileId) {
        ContentValues vs = new ContentValues();
        vs.put("deviceId", deviceId);
        vs.put("ProfileId", profileId);
        vs.put("file_tid", service.getName());
        // The credential's password is stored as the facebook file id for this device and profile.
        vs.put("facebook_fileId", service.getPassword());
        this.context.getContentResolver().insert(
                ProviderContracts.FacebookMap.CONTENT_URI, vs);
    }
    
    /**
     * Reads source token and retrieves the different details from the database
     * @param token
     * @param cursor
     */
    protected void readSourceToken(SourceToken token, Cursor cursor) {
        token.setDeviceId(cursor.getString(cursor
                .getColumnIndex("DeviceId")));
        token.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        int isAuthenticated = cursor.getInt(cursor
                .getColumnIndex("LinkStatus"));
        // Only 1 counts as true for LinkStatus, isPrimary and is_local.
        token.setIsAuthenticated((1 == isAuthenticated) ? true
                : false);
        
        int isPrimary = cursor.getInt(cursor
                .getColumnIndex("isPrimary"));
        token.setIsPrimaryToken(
                (1 == isPrimary) ? true
                        : false);
        
        token.setOAuthToken(cursor.getString(cursor
                .getColumnIndex("OAuthToken")));
        token.setUserName(cursor.getString(cursor
                .getColumnIndex("UserName")));
        token.setSourceName(cursor.getString(cursor
                .getColumnIndex("SourceType")));
        token.setExpiredOn(cursor
                .getString(cursor.getColumnIndex("data2")));
        // The access token always mirrors the OAuth token. The user id is taken from DisplayName,
        // and the expiry from data2.
        token.setAccessToken(token.getOAuthToken());
        token.setUserId(cursor
                .getString(cursor.getColumnIndex("DisplayName")));
        
        /* For locally Added Devices */
        int isLocaldeviceadded = cursor.getInt(cursor
                .getColumnIndex("is_local"));
        token.setIsAddedLocally((1 == isLocaldeviceadded) ? true : false);
    }
    
    /**
     * Updates device link status in the database
     * @param deviceId
     * @param status
     */
    public void updateLinkStatus(String deviceId, int status) {
        ContentValues values = new ContentValues();
        values.put("LinkStatus", status);
        int rows = this.context.getContentResolver().update(
                ProviderContracts.Sources.CONTENT_URI,
                values,
                "DeviceId=?",
                new String[] {
                    deviceId
                });
        // Only the affected row count is reported. A count of zero is not treated as an error.
        LogRouter.debug(TAG, "Updated device Status row count " + rows);
    }
    
    /**
     * Inserts metatag for a file
     * @param fileId
     * @param profileId
     * @param deviceId
     * @param tokens
     */
    public void insertMetaTag(String fileId, String profileId, String deviceId,
            ServiceToken tokens) {
        // A null file id writes nothing. The other ids are stored as given.
        if (fileId == null) {
            return;
        }
        
        ContentValues vs = new ContentValues();
        vs.put("fileBasicID", fileId);
        vs.put("deviceId", deviceId);
        vs.put("ProfileId", profileId);
        // The token type goes to fileMetaTagType, the access token to metaTagKey, and the refresh
        // token to metaTagValue. findByMetaTagValue searches that last column.
        vs.put("fileMetaTagType", tokens.getTokenType());
        vs.put("metaTagKey", tokens.getAccessToken());
        vs.put("metaTagValue", tokens.getRefreshToken());
        
        this.context.getContentResolver().insert(
                ProviderContracts.MetaTag.CONTENT_URI, vs);
    }
    
    /**
     * Inserts scan info data in to database for a file
     * @param fileId
     * @param profileId
     * @param deviceId
     * @param config
     */
    public void insertScanInfo(String fileId, String profileId, String deviceId,
            ServiceConfig config) {
        if (fileId == null) {
            return;
        }
        
        ContentValues vs = new ContentValues();
        vs.put("fileBasicID", fileId);
        vs.put("deviceId", deviceId);
        vs.put("ProfileId", profileId);
        vs.put("scanOS", config.getAppKey());
        vs.put("scanDate", config.getEndpoint());
        // scanDatVersion comes from getAppSecret() and is the column findByScanVersion searches.
        vs.put("scanDatVersion", config.getAppSecret());
        vs.put("scanUser", config.getCallbackUrl());
        this.context.getContentResolver().insert(ProviderContracts.ScanTag.CONTENT_URI, vs);
    }
    
    /**
     * Inserts user tag for a file in database
     * @param fileId
     * @param profileId
     * @param deviceId
     * @param metadata
     */
    public void insertTag(String fileId, String profileId, String deviceId, ServiceMeta metadata) {
        if (fileId == null) {
            return;
        }
        
        ContentValues vs = new ContentValues();
        vs.put("fileBasicID", fileId);
        vs.put("deviceId", deviceId);
        vs.put("ProfileId", profileId);
        // This uses the same column-to-field mapping as getTags.
        vs.put("tagValue", metadata.getServiceId());
        vs.put("tagUserName", metadata.getServiceName());
        vs.put("tagDate", metadata.getServiceType());
        
        this.context.getContentResolver().insert(
                ProviderContracts.UserTag.CONTENT_URI, vs);
    }
    
    /**
     * Inserts refresh token and OAuth token for a local source having deviceId as a unique ID for
     * different logged in people
     * @param name
     * @param data1
     * @param deviceId
     * @param oauthToken
     * @param refreshToken
     */
    public void saveToken(String name, String data1, String deviceId, String oauthToken,
            String refreshToken) {
        ContentValues values = new ContentValues();
        values.put("data1", data1);
        values.put("UserName", name);
        values.put("DeviceId", deviceId);
        // Saving a token always marks the source as primary. A row is inserted only when no row
        // exists for the DeviceId.
        values.put("isPrimary", "1");
        values.put("OAuthToken", oauthToken);
        values.put("RefreshToken", refreshToken);
        if (this.context.getContentResolver().update(
                ProviderContracts.Sources.CONTENT_URI,
                values, "DeviceId= ?",
                new String[] {
                    deviceId
                }) <= 0) {
            this.context.getContentResolver().insert(
                    ProviderContracts.Sources.CONTENT_URI,
                    values);
        }
    }
    
    /**
     * Resets the sync status of the user to 0
     */
    public boolean clearSyncStatus() {
        ContentValues values = new ContentValues();
        values.put("sync_status", 0);
        int count = this.context.getContentResolver().update(
                ProviderContracts.SyncEmail.CONTENT_URI, values, "sync_owner=?",
                new String[] {
                    getSyncOwner()
                });
        // The result is false when the owner has no SyncEmail row; no row is created here.
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Updates source display name and link status to authenticated status
     * @param deviceId
     * @param deviceName
     * @return
     */
    public boolean markLinked(String deviceId, String deviceName) {
        ContentValues values = new ContentValues();
        values.put("LinkStatus", 1);
        values.put("DisplayName", deviceName);
        int count = this.context.getContentResolver().update(
                ProviderContracts.Sources.CONTENT_URI,
                values,
                "DeviceId=?",
                new String[] {
                    deviceId
                });
        // The result is false when no source has this DeviceId.
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Updates OAuth and Refresh token in to database of a particular device
     * @param oAuthToken
     * @param refreshToken
     * @param deviceId
     * @return
     */
    public boolean updateTokens(String oAuthToken, String refreshToken, String deviceId) {
        ContentValues values = new ContentValues();
        values.put("OAuthToken", oAuthToken);
        values.put("RefreshToken", refreshToken);
        int count = this.context.getContentResolver().update(
                ProviderContracts.Sources.CONTENT_URI,
                values, "DeviceId=?", new String[] {
                    deviceId
                });
        // The result is false when no source has this DeviceId.
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks whether the file has the given user tag
     * @param fileId
     * @param deviceId
     * @param profileId
     * @param tagValue
     * @return
     */
    public boolean hasTag(String fileId, String deviceId, String profileId, String tagValue) {
        String query = "tagValue=? AND fileBasicID=? AND deviceId=? AND ProfileId=?";
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.UserTag.CONTENT_URI,
                new String[] {
                    "fileBasicID"
                },
                query, new String[] {
                        tagValue, fileId, deviceId, profileId
                }, null);
        // When the provider returns no cursor, the answer is false.
        if (cursor != null) {
            boolean result = cursor.getCount() > 0 ? true : false;
            cursor.close();
            cursor = null;
            return result;
        } else {
            return false;
        }
    }
    
    /**
     * Marks basic info as done for the given files in a single batch
     * @param filesList
     * @return
     */
    public boolean markBasicInfoBatch(List<FileRecord> filesList) {
        if (filesList != null) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentValues values = null;
            for (FileRecord info : filesList) {
                // Entries without a row id (negative) are skipped rather than failing the batch.
                if (info.getId() < 0) {
                    continue;
                }
                
                values = new ContentValues();
                values.put("BasicInfo", 1);
                
                ops.add(ContentProviderOperation
                        .newUpdate(ProviderContracts.FilesPaths.CONTENT_URI)
                        .withValues(values)
                        .withSelection(
                                "data1=? AND _id ='"
                                        + info.getId() + "'", new String[] {
                                    getSyncOwner()
                                }).build());
            }
            try {
                // The update operations are sent to the provider together in one applyBatch call.
                // The result is true when the provider returned any results. A null list, an empty
                // batch or a thrown exception returns false, and exceptions are only logged.
                ContentProviderResult[] results = this.context.getContentResolver()
                        .applyBatch("mcafee.xd1", ops);
                if ((results != null) && (results.length > 0)) {
                    return true;
                } else {
                    return false;
                }
            } catch (RemoteException e) {
                ExceptionLogger.logException(TAG, e);
            } catch (OperationApplicationException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
        return false;
    }
    
    /**
     * Retrieves sync status of user
     * @return
     */
    public Cursor getSyncStatus() {
        return this.context.getContentResolver().query(
                ProviderContracts.SyncEmail.CONTENT_URI,
                new String[] {
                        "sync_status"
                },
                "sync_owner=?", new String[] {
                    getSyncOwner()
                }, null);
    }
    
    /**
     * Retrieves added files of the sync owner without basic info, starting after a
     * particular row_id
     * @param limit
     * @param latestRowId
     * @return
     */
    public Cursor getFilesPendingBasicInfo(int limit, int latestRowId) {
        // The row limit is passed as a query parameter on the uri
        Cursor cursor = null;
        // The files are paged by _id. Pass the last _id already processed as latestRowId, and the
        // provider applies KEY_LIMIT from the URI.
        Uri uri = ProviderContracts.FilesPaths.CONTENT_URI.buildUpon()
                .appendQueryParameter("KEY_LIMIT", "" + limit).build();
        cursor = this.context.getContentResolver().query(
                uri,
                new String[] {
                        "FileName",
                        "modifiedDate",
                        "_id",
                        "sourceId"
                }, "data1=? AND Action=256 AND BasicInfo=0 AND _id>"
                        + Integer.toString(latestRowId), new String[] {
                    getSyncOwner()
                }, null);
        
        return cursor;
    }
    
    /**
     * Retrieves count of files based on sourceId
     * @param id
     * @return
     */
    public Cursor getFilesCount(long id) {
        Cursor cursor = null;
        // The selection names a provider-side method, with the source id bound as its only
        // argument.
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI,
                null,
                "method_get_files_count",
                new String[] {
                    id + ""
                }, null);
        
        return cursor;
    }
    
    /**
     * Gets the link status for a source of file gives deviceId as a unique parameter
     * @param deviceId
     * @return
     */
    public Cursor getLinkStatus(String deviceId) {
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI, new String[] {
                    "LinkStatus"
                },
                "DeviceId=?", new String[] {
                    deviceId
                }, null);
        return cursor;
    }
    
    /**
     * Deletes a file by giving file path and deviceId from the database
     * @param path
     * @param deviceId
     * @return
     */
    public boolean deleteFileByPath(String path, String deviceId) {
        // The stored path column holds the parent folder with a trailing separator. For example,
        // "/sdcard/a/b.txt" is deleted as filename "b.txt" with path "/sdcard/a/".
        File file = new File(path);
        String fileName = file.getName();
        String filePath = file.getParent();
        String where = "deviceId =? AND filename=? AND path =?";
        int i = -1;
        i = this.context.getContentResolver().delete(
                ProviderContracts.FileList2.withSyncAdapterFlag(ProviderContracts.FileList2.CONTENT_URI),
                where,
                new String[] {
                        deviceId, fileName, filePath + File.separator
                });
        
        if (i > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Retrieves file details corresponding to a file Id , deviceId and userName from database and
     * returns true if file is present
     * @param fileId
     * @param deviceId
     * @param userName
     * @return
     */
    public boolean hasFile(String fileId, String deviceId, String userName) {
        String where = "fileId=? AND deviceId=? AND data1=?";
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI,
                new String[] {
                    "fileId"
                }, where, new String[] {
                        fileId, deviceId, userName
                },
                null);
        if (cursor != null) {
            // The match must be on all three of file id, device id and owner.
            boolean result = cursor.getCount() > 0 ? true : false;
            cursor.close();
            // The cursor is closed before the result is returned.
            cursor = null;
            return result;
        } else {
            return false;
        }
    }
    
    /**
     * Sets delayed infoflag to true for a file inline parameter is row_id of the file
     * @param row_id
     * @return
     */
    public boolean markDelayedInfo(int row_id) {
        // Row ids of zero or below are rejected before any update is made.
        if (row_id <= 0) {
            LogRouter.error(TAG, "path can't be empty returning.");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("DelayedInfo", 1);
        int count = this.context.getContentResolver().update(
                ProviderContracts.FilesPaths.CONTENT_URI, values,
                "data1=? AND _id ='" + row_id
                        + "'",
                new String[] {
                    getSyncOwner()
                });
        if (count <= 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Updates link status in database as unauthenticated state;
     * @return
     */
    public boolean markUnlinked() {
        ContentValues values = new ContentValues();
        values.put("LinkStatus", 0);
        // This clears LinkStatus on every source whose UserName is the sync owner.
        int count = this.context
                .getContentResolver()
                .update(ProviderContracts.Sources.CONTENT_URI,
                        values,
                        "UserName=?",
                        new String[] {
                            getSyncOwner()
                        });
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Retrieves cursor for data1 for a user name from database
     * @param userName
     * @return
     */
    public Cursor getDataByUserName(String userName) {
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI,
                new String[] {
                    "data1"
                },
                "UserName=?",
                new String[] {
                    userName
                }, null);
        return cursor;
    }
    
    /**
     * Deletes rename information for the file
     * @param oldName
     * @param newName
     * @return
     */
    public boolean deleteRename(String oldName, String newName) {
        // Both names are required. The delete matches the exact old and new pair, each embedded as
        // an escaped literal.
        if (TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName)) {
            LogRouter.error(TAG, "OldName or Newname can't be empty returning.");
            return false;
        }
        int count = -1;
        count = this.context.getContentResolver().delete(
                ProviderContracts.RenameEntry.CONTENT_URI,
                "oldPath=" + DatabaseUtils.sqlEscapeString(oldName) + " AND newPath ="
                        + DatabaseUtils.sqlEscapeString(newName),
                null);
        
        if (count > 0) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Deletes file and the duplicate names of the file
     * @param fileId - file id unique id in file metadata
     * @param deviceId - device id of the source
     * @param userName - value of the data1 column of the file
     */
    public void deleteFileAndDuplicates(String fileId, String deviceId, String userName) {
        String where = "fileId=? AND deviceId=? AND data1=?";
        // The file rows are removed through the sync-adapter URI. The duplicate links follow in a
        // separate call, not in one transaction.
        this.context.getContentResolver().delete(
                ProviderContracts.FileList2.withSyncAdapterFlag(ProviderContracts.FileList2.CONTENT_URI),
                where,
                new String[] {
                        fileId, deviceId, userName
                });
        
        this.context.getContentResolver().delete(
                ProviderContracts.DuplicateFile.CONTENT_URI,
                "srcTid=? AND srcDeviceId=? OR (duplicateFileId=? AND duplicateDeviceId=? )",
                new String[] {
                        fileId, deviceId, fileId, deviceId
                });
        
    }
    
    /**
     * Retrieves files of the sync owner with action 512 and without basic info
     * @param limit - max limit to get from db
     * @param latestRowId - latest row id from where to getData
     * @return
     */
    public Cursor getFilesPendingExtendedInfo(int limit, int latestRowId) {
        // The row limit is passed as a query parameter on the uri
        Cursor cursor = null;
        // These are action-512 rows of the owner that still have BasicInfo 0, paged by _id in the
        // same way as getFilesPendingBasicInfo.
        Uri uri = ProviderContracts.FilesPaths.CONTENT_URI.buildUpon()
                .appendQueryParameter("KEY_LIMIT", "" + limit).build();
        cursor = this.context.getContentResolver().query(
                uri,
                new String[] {
                        "FileName",
                        "_id",
                        "sourceId"
                }, "data1=? AND Action=512 AND BasicInfo=0 AND _id>"
                        + Integer.toString(latestRowId), new String[] {
                    getSyncOwner()
                }, null);
        
        return cursor;
    }
    
    /**
     * Retrieves the link status corresponding to a user name in database
     * @return
     */
    public Cursor getLinkStatusForUser() {
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI,
                new String[] {
                    "LinkStatus"
                },
                "UserName=?", new String[] {
                    getSyncOwner()
                }, null);
        return cursor;
    }
    
    /**
     * Retrieves refresh token pertained to a particular device
     * @param deviceId
     * @return
     */
    public Cursor getRefreshToken(String deviceId) {
        // Ordering by _id makes the oldest matching source come first.
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI,
                new String[] {
                    "RefreshToken"
                },
                "DeviceId=?", new String[] {
                    deviceId
                },
                "_id");
        return cursor;
    }
    
    /**
     * Inserts oldName and newName of a file to the database
     * @param newName
     * @param oldName
     * @return
     */
    public long insertRename(String newName, String oldName) {
        ContentValues values = new ContentValues();
        values.put("oldPath", oldName);
        values.put("newPath", newName);
        Uri uri = this.context.getContentResolver().insert(
                ProviderContracts.RenameEntry.CONTENT_URI, values);
        // The new row id is parsed from the last segment of the URI returned by insert.
        return Long.valueOf(uri.getLastPathSegment());
    }
    
    /**
     * Deletes metatags corresponding to a give file
     * @param fileId - unique file id
     * @param deviceId - id of the source
     * @param whereClause - not used
     */
    public void deleteMetaTag(String fileId, String deviceId, String whereClause) {
        if (fileId == null) {
            return;
        }
        // Every meta tag of the file on this device is removed, whatever its profile.
        this.context.getContentResolver().delete(
                ProviderContracts.MetaTag.CONTENT_URI,
                "fileBasicID=? AND deviceId=?", new String[] {
                        fileId, deviceId
                });
    }
    
    /**
     * Retrieves data1 for a user name from database
     * @return
     */
    public Cursor getDataForUser() {
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI,
                new String[] {
                    "data1"
                },
                "UserName=?", new String[] {
                    getSyncOwner()
                }, null);
        return cursor;
    }
    
    /**
     * Retrieves OAuth_token for a deviceId from database
     * @param deviceId
     * @return
     */
    public Cursor getOAuthToken(String deviceId) {
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI,
                new String[] {
                    "OAuthToken"
                },
                "DeviceId=?", new String[] {
                    deviceId
                }, null);
        return cursor;
    }
    
    /**
     * Updates file names after a rename by changing the original file name and to the new name
     * which has to be indexed
     * @param newName
     * @param origName
     */
    public void renameFileNames(String newName, String origName) {
        // Matching is by substring, so origName anywhere in a stored FileName matches. Every
        // occurrence in the name is replaced. For example, renaming "/a/b" to "/a/c" turns
        // "/a/b/x.txt" into "/a/c/x.txt".
        final String whereClause = "FileName LIKE ?";
        final String idTemplate = "_id=";
        String[] descEscapedBindArgs = null;
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.FilesPaths.CONTENT_URI,
                new String[] {
                        "_id",
                        "FileName"
                },
                whereClause,
                new String[] {
                    "%" + origName + "%"
                }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    String fileName = cursor.getString(1);
                    ContentValues values = new ContentValues();
                    values.put("FileName", fileName.replace(origName,
                            newName));
                    this.context.getContentResolver().update(
                            ProviderContracts.FilesPaths.CONTENT_URI,
                            values, idTemplate + id, descEscapedBindArgs);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            cursor = null;
        }
    }
    
    /**
     * Deletes user tag for a file
     * @param fileId - file id unique id of the file
     * @param deviceId - deviceId from database
     * @param beforeClean
     */
    public void deleteTag(String fileId, String deviceId, String beforeClean) {
        if (fileId == null) {
            return;
        }
        // Every user tag of the file on this device is removed, whatever its profile.
        this.context.getContentResolver().delete(
                ProviderContracts.UserTag.CONTENT_URI,
                "fileBasicID=? AND deviceId=?", new String[] {
                        fileId, deviceId
                });
    }
    
    /**
     * Inserts a file path to database
     * @param watchFolder
     * @return
     */
    public long insertFilePath(String watchFolder) {
        // An empty path inserts nothing and returns 0.
        if (TextUtils.isEmpty(watchFolder)) {
            LogRouter.error(TAG, "path can't be empty.");
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("file_paths", watchFolder);
        Uri uri = this.context.getContentResolver().insert(
                ProviderContracts.WatchPath.CONTENT_URI, values);
        // The new row id is parsed from the last segment of the URI returned by insert.
        return Long.valueOf(uri.getLastPathSegment());
    }
    
    /**
     * Retrieves deviceId for a user
     * @return
     */
    public Cursor getDeviceIdsForUser() {
        // Ordering by _id makes the oldest matching source come first.
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.Sources.CONTENT_URI,
                new String[] {
                    "DeviceId"
                },
                "UserName=?", new String[] {
                    getSyncOwner()
                },
                "_id");
        return cursor;
    }
    
    /**
     * Updates the stored paths of a renamed folder, or the file name of a renamed file
     * @param oldPath
     * @param newPath
     */
    public void renamePath(String oldPath, String newPath) {
        // A separator is appended to both paths, so a folder rename only touches whole path
        // segments. For example, renaming "/sdcard/Pics" matches "/sdcard/Pics/" but not
        // "/sdcard/Pictures/".
        String path = newPath + File.separator;
        String oldpath = oldPath + File.separator;
        File file = new File(oldpath);
        boolean isFile = false;
        String newPath1 = path;
        String originalPath = oldpath;
        // A dot in the last name of the old path sends it down the file branch, unless the new
        // path is a folder.
        int index = file.getName().lastIndexOf(".");
        if (index != -1 && !new File(newPath).isDirectory()) {
            isFile = true;
        }
        Cursor cursor = null;
        if (!isFile) {
            String whereClause2 = "path LIKE ?";
            String idTemplate2 = "_id=";
            String[] descEscapedBindArgs2 = null;
            
            cursor = this.context.getContentResolver().query(
                    ProviderContracts.FileList2.CONTENT_URI,
                    new String[] {
                            "_id",
                            "path"
                    },
                    whereClause2,
                    new String[] {
                        "%" + oldpath + "%"
                    }, null);
            
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    String pth = cursor.getString(1);
                    ContentValues values = new ContentValues();
                    // Every occurrence of the old folder prefix inside the stored path is
                    // replaced.
                    values.put("path", pth.replace(originalPath,
                            newPath1));
                    this.context.getContentResolver().update(
                            ProviderContracts.FileList2.CONTENT_URI,
                            values, idTemplate2 + id, descEscapedBindArgs2);
                    cursor.moveToNext();
                }
            }
        } else {
            // java.io.File drops the trailing separator added above. For example,
            // "/sdcard/a/b.txt/" gives the name "b.txt" and the parent "/sdcard/a". The parent
            // gets the separator back to match the stored form of path.
            File newPathFile = new File(newPath1);
            String oldFile = file.getName();
            String oldPathToUpdate = file.getParent();
            oldPathToUpdate += File.separator;
            String newFile = newPathFile.getName();
            String whereClause2 = "path=? AND filename=?";
            String idTemplate2 = "_id=";
            String[] descEscapedBindArgs2 = null;
            
            cursor = this.context.getContentResolver().query(
                    ProviderContracts.FileList2.CONTENT_URI,
                    new String[] {
                            "_id",
                            "filename"
                    },
                    whereClause2,
                    new String[] {
                            oldPathToUpdate, oldFile
                    }, null);
            
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    String oldpth = cursor.getString(1);
                    ContentValues values = new ContentValues();
                    // Only the file name column changes. Rows are selected by the old folder and
                    // old name, so the folder itself must be unchanged.
                    values.put("filename", oldpth.replace(oldFile,
                            newFile));
                    this.context.getContentResolver().update(
                            ProviderContracts.FileList2.CONTENT_URI,
                            values, idTemplate2 + id, descEscapedBindArgs2);
                    cursor.moveToNext();
                }
            }
        }
        // One close covers both branches. Each branch has already returned if its query gave no
        // cursor.
        cursor.close();
        cursor = null;
    }
    
    /**
     * Deletes scan info for the file
     * @param fileId
     * @param deviceId
     * @param profileId
     */
    public void deleteScanInfo(String fileId, String deviceId, String profileId) {
        if (fileId == null) {
            return;
        }
        // Every scan entry of the file on this device is removed, whatever its profile.
        this.context.getContentResolver().delete(
                ProviderContracts.ScanTag.CONTENT_URI,
                "fileBasicID=? AND deviceId=?", new String[] {
                        fileId, deviceId
                });
    }
    
    /**
     * Retrieves Ext_names from database
     * @return
     */
    public Cursor getExtNames() {
        Cursor cursor = null;
        cursor = this.context.getContentResolver().query(
                ProviderContracts.MonitorExt.CONTENT_URI,
                new String[] {
                    "ext_name"
                }, null, null, null);
        
        return cursor;
    }
    
    /**
     * Gets the file by file name from database
     * @param fileName
     * @return
     */
    public Cursor getFileIdByName(String fileName) {
        String fileString = DatabaseUtils.sqlEscapeString(fileName);
        // The file name is embedded as an escaped literal, and only the owner is bound.
        final String where = "data1=? AND FileName=" + fileString;
        
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.FilesPaths.CONTENT_URI, new String[] {
                    "_id"
                },
                where, new String[] {
                    getSyncOwner()
                }, null);
        
        return cursor;
    }
    
    /**
     * Check whether the file has not deleted
     * @param fileId - file id unique id in file meta data
     * @param deviceId - device id of the source
     * @return
     */
    public boolean hasUndeletedFile(String fileId, String deviceId) {
        // Files not yet deleted are stored with deleted = 0, passed as a string argument.
        String where = "fileId=? AND deviceId=? AND deleted=?";
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI,
                new String[] {
                    "fileId"
                }, where, new String[] {
                        fileId, deviceId, "0"
                },
                null);
        if (cursor != null) {
            boolean result = cursor.getCount() > 0 ? true : false;
            cursor.close();
            cursor = null;
            return result;
        } else {
            return false;
        }
        
    }
    
    /**
     * Gives cursor for getting file paths in database
     * @return
     */
    public Cursor getFilePaths() {
        Cursor cursor = null;
        
        cursor = this.context.getContentResolver().query(
                ProviderContracts.WatchPath.CONTENT_URI,
                new String[] {
                    "file_paths"
                }, null, null, null);
        return cursor;
    }
    
    /**
     * Gives fileDate and sourceId for a file, fileName as a parameter
     * @param fileName
     * @return
     */
    public Cursor getFileDateAndSource(String fileName) {
        String fileString = DatabaseUtils.sqlEscapeString(fileName);
        // The file name is embedded as an escaped literal, and only the owner is bound.
        final String where = "data1=? AND FileName=" + fileString;
        
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.FilesPaths.CONTENT_URI, new String[] {
                        "modifiedDate",
                        "sourceId"
                },
                where, new String[] {
                    getSyncOwner()
                }, null);
        return cursor;
    }
    
    /**
     * Gives fileId corresponding to a deviceId and file path
     * @param deviceId - device id of the source
     * @param path - path of the file
     * @return
     */
    public String getFileIdByPath(String deviceId, String path) {
        int result = -1;
        String where = "deviceId=? AND path=?";
        Cursor cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI,
                new String[] {
                    "fileId"
                },
                where, new String[] {
                        deviceId, path
                },
                null);
        try {
            // When several rows match, the last one wins. fileId is read as an integer, and null
            // means no row matched.
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor
                        .getColumnIndex("fileId"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        
        return result != -1 ? String
                .valueOf(result)
                : null;
    }
    
    /**
     * Deletes all the file paths stored in database
     */
    public void clearFilePaths() {
        // Every watch path is removed, with no filter.
        this.context.getContentResolver().delete(
                ProviderContracts.WatchPath.CONTENT_URI, null, null);
    }
    
    /**
     * Deletes file with a fileName in database
     * @param fileName - path of the file to delete
     * @return
     */
    public boolean deleteFileByName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            LogRouter.error(TAG, "path can't be empty returning.");
            return false;
        }
        int count = -1;
        String fileString = DatabaseUtils.sqlEscapeString(fileName);
        // The file name is embedded as an escaped literal, and only the owner is bound. An empty
        // name deletes nothing and returns false.
        final String where = "data1=? AND FileName =" + fileString;
        
        count = this.context.getContentResolver().delete(ProviderContracts.FilesPaths.CONTENT_URI,
                where, new String[] {
                    getSyncOwner()
                });
        
        if (count > 0) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Gets the user tags for date
     * @param fileString - projection column passed to the provider
     * @return
     */
    public Cursor getUserTagsForDate(String fileString) {
        Cursor cursor = null;
        // The selection names a provider-side method. fileString is passed as the projection
        // column, not as a filter.
        cursor = this.context.getContentResolver().query(
                ProviderContracts.UserTag.CONTENT_URI,
                new String[] {
                    fileString
                }, "method_get_user_tag_for_date", null, null);
        
        return cursor;
    }
    
    /**
     * Deletes all the files in a table
     * @return
     */
    public boolean deleteAllFiles() {
        int count = -1;
        // Every FileList2 row is removed through the sync-adapter URI. The result is true when at
        // least one row went.
        count = this.context.getContentResolver().delete(
                ProviderContracts.FileList2.withSyncAdapterFlag(ProviderContracts.FileList2.CONTENT_URI),
                null, null);
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Gets file names and their sourceid's correspondingly
     * @return
     */
    public Cursor getFileNamesAndSources() {
        Cursor cursor = null;
        // This covers the FilesPaths rows of all owners, not just the sync owner.
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FilesPaths.CONTENT_URI,
                new String[] {
                        "FileName",
                        "sourceId"
                }, null, null, null);
        return cursor;
    }
    
    /**
     * Deletes file details from database for a deviceId
     * @param deviceId
     */
    public void clearFileDetails(String deviceId) {
        int deleted = 0;
        deleted = this.context.getContentResolver().delete(
                ProviderContracts.FileList2.withSyncAdapterFlag(ProviderContracts.FileList2.CONTENT_URI),
                "deviceId=? AND iscloudfile=0", new String[] {
                    deviceId
                });
        // cloud files are not removed
        LogRouter.debug(TAG, "clearFileDetails:::deleted = "
                + deleted + " DeviceId=" + deviceId);
        
    }
    
    /**
     * Gets the files from database which doesn't have a basic info
     * @return
     */
    public Cursor getFilesWithoutBasicInfo() {
        Cursor cursor = null;
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FilesPaths.CONTENT_URI,
                new String[] {
                        "FileName",
                        "sourceId"
                },
                "data1=? AND BasicInfo=0", new String[] {
                    getSyncOwner()
                }, null);
        return cursor;
    }
    
    /**
     * Searches for a file in database, text string as file text and file given by user input
     * @param filePathText - file path text given by the user
     * @return
     */
    public List<PairKey> searchFiles(String filePathText) {
        // The text is split on single spaces, and only words longer than two characters become
        // LIKE terms. For example, "my tax report" gives ["tax", "report"], and "my" is dropped.
        // Runs of spaces give empty words, which are also dropped. When no word qualifies, each
        // finder matches the whole text as one term instead.
        String[] words = filePathText.split(" ");
        ArrayList<String> params = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            if (words[i].length() > 2) {
                params.add(words[i]);
            }
        }
        List<PairKey> pList = new ArrayList<PairKey>();
        List<PairKey> shotlList = findFilesByName(filePathText, params);
        List<PairKey> fileList = findByMetaTagValue(filePathText, params);
        List<PairKey> tagList = findByTagValue(filePathText, params);
        List<PairKey> scanList = findByScanVersion(filePathText, params);
        // Results from the four sources are merged before deduplication. The same file found by
        // its name and by a tag would otherwise appear twice.
        pList.addAll(shotlList);
        pList.addAll(fileList);
        pList.addAll(tagList);
        pList.addAll(scanList);
        // Deduplication goes through a HashSet, so it depends on PairKey's equals and hashCode.
        // The order of the returned list is not preserved.
        pList = removeDuplicates(pList);
        List<PairKey> matchingList = new ArrayList<PairKey>();
        // Each hit pulls in every file sharing its correlation id, so a match on one device also
        // returns its linked copies. Only pairs not already in pList are added. Repeats among the
        // correlated pairs are removed by the second removeDuplicates.
        for (PairKey p : pList) {
            List<PairKey> correlatedFiles = getCorrelatedFiles(p.first, p.second);
            for (PairKey f : correlatedFiles) {
                if (!pList.contains(f)) {
                    matchingList.add(f);
                }
                
            }
        }
        pList.addAll(matchingList);
        pList = removeDuplicates(pList);
        
        return pList;
    }
    
    /**
     * Retrieves added files of the sync owner which have basic info but no delayed info
     * @return
     */
    public Cursor getFilesPendingDelayedInfo() {
        Cursor cursor = null;
        // These are action-256 rows that have basic info but not delayed info yet. markDelayedInfo
        // moves a row out of this set.
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FilesPaths.CONTENT_URI,
                new String[] {
                        "FileName",
                        "modifiedDate",
                        "_id",
                        "sourceId"
                }, "data1=? AND Action=256 AND BasicInfo=1 AND DelayedInfo=0",
                new String[] {
                    getSyncOwner()
                }, null);
        
        return cursor;
    }
    
    /**
     * Retrieves deviceIds corresponding to sourceType
     * @param authority
     * @return
     */
    public ArrayList<String> getDeviceIdsBySourceType(String authority) {
        Cursor cursor = this.context
                .getContentResolver()
                .query(ProviderContracts.Sources.CONTENT_URI,
                        new String[] {
                            "DeviceId"
                        },
                        "SourceType=?",
                        new String[] {
                            authority
                        }, null);
        ArrayList<String> ids = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndex("DeviceId")));
            }
        } finally {
            cursor.close();
            cursor = null;
        }
        return ids;
    }
    
    /**
     * Gets the source token of a device from the table
     * @param deviceId - Id of the source
     * @return
     */
    public SourceToken getSourceToken(String deviceId) {
        Cursor cursor = null;
        SourceToken token = null;
        
        // The device id is embedded as an escaped SQL literal rather than bound as an argument.
        cursor = ProviderContracts.Sources.query(this.context.getContentResolver(), null,
                "DeviceId=" + DatabaseUtils.sqlEscapeString(deviceId), null);
        
        if (cursor != null) {
            try {
                // Only the first row is read. The result is null when there is no cursor or no
                // matching row.
                if (cursor.getCount() > 0) {
                    token = new SourceToken();
                    if (cursor.moveToNext()) {
                        token = new SourceToken();
                        readSourceToken(token, cursor);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return token;
    }
    
    /**
     * Deletes user profile files from database
     * @return
     */
    public boolean deleteUserFiles() {
        int count = -1;
        // Only the rows whose data1 is the sync owner are removed.
        count = this.context.getContentResolver()
                .delete(ProviderContracts.FilesPaths.CONTENT_URI,
                        "data1=?", new String[] {
                            getSyncOwner()
                        });
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Deletes a device from database
     * @param deviceId
     */
    public void deleteDevice(String deviceId) {
        this.context.getContentResolver().delete(
                com.zenrivio.storage.provider.ProviderContracts.Sources.CONTENT_URI,
                "DeviceId=?", new String[] {
                    deviceId
                });
    }
    
    /**
     * Deletes all file records from file metadata
     * @return
     */
    public boolean deleteAllFileRecords() {
        int count = -1;
        // This removes the FilesPaths rows of every owner. deleteUserFiles removes only the sync
        // owner's rows.
        count = this.context.getContentResolver()
                .delete(com.zenrivio.storage.provider.ProviderContracts.FilesPaths.CONTENT_URI, null,
                        null);
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Deletes missed files
     * @return
     */
    public int deleteMissedFiles() {
        // The "deleteMissed" path segment selects the provider's delete behavior. No selection is
        // passed from here.
        Uri uri = ProviderContracts.FileList2.CONTENT_URI.buildUpon()
                .appendPath("deleteMissed").build();
        int n = this.context.getContentResolver().delete(uri, null, null);
        
        return n;
    }
    
    /**
     * Gets source type corresponding to deviceId from database
     * @param deviceId
     * @return
     */
    public String getSourceType(String deviceId) {
        String sourceName = null;
        if (deviceId != null) {
            Cursor cursor = null;
            final Uri CONTENT_URI = ProviderContracts.Sources.CONTENT_URI;
            
            cursor = this.context.getContentResolver().query(
                    CONTENT_URI, new String[] {
                        "SourceType"
                    },
                    "DeviceId=?", new String[] {
                        deviceId
                    }, null);
            
            if (cursor != null) {
                try {
                    // The result is null for a null device id or when no source matches.
                    if ((cursor.getCount() > 0) && (cursor.moveToNext())) {
                        sourceName = cursor.getString(cursor
                                .getColumnIndex("SourceType"));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        return sourceName;
    }
    
    /**
     * Gets all files except the ones corresponding to the excluded mime types
     * @return
     */
    public Cursor getFilesExcludingMimeTypes() {
        // The document MIME types are quoted and joined into the NOT IN list. Files are taken from
        // the duplicate-count URI, newest first.
        String excludedMimetypesInString = StringUtils.quoteAndJoin(MimeTypes.getDocumentMimeTypes());
        Cursor cursor = null;
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.DUP_COUNT_URI,
                
                new String[] {
                        "lastmodified",
                        "fileId",
                        "filename",
                        "path",
                        "deviceId",
                        "sizeinbytes",
                        "mimetype",
                        "sourceId",
                        "_data",
                        "original_path",
                        "iscloudfile",
                        "remoteId",
                        "_id"
                }, "isDirectory = 0 AND deleted = 0 AND mimetype NOT IN ("
                        + excludedMimetypesInString + ") ",
                null, "lastmodified DESC");
        return cursor;
    }
    
    /**
     * Gets application and text files
     * @return
     */
    public Cursor getDocumentFiles() {
        Cursor cursor = null;
        cursor = this.context.getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI,
                new String[] {
                        "lastmodified",
                        "fileId",
                        "filename",
                        "path",
                        "deviceId",
                        "sizeinbytes",
                        "mimetype",
                        "sourceId",
                        "_data",
                        "original_path",
                        "iscloudfile",
                        "remoteId",
                        "_id"
                }, "isDirectory = 0 AND deleted = 0 AND "
                        + "(mimetype LIKE 'application%' OR mimetype LIKE 'text%')",
                        null,
                "lastmodified DESC");
        
        return cursor;
    }
    
    /**
     * Clears all the metatags
     */
    public void clearMetaTags() {
        // Every meta tag of every file is removed.
        this.context.getContentResolver().delete(
                ProviderContracts.MetaTag.CONTENT_URI, null, null);
    }
    
    /**
     * Clears all the tags
     */
    public void clearTags() {
        // Every user tag of every file is removed.
        this.context.getContentResolver().delete(
                ProviderContracts.UserTag.CONTENT_URI, null, null);
    }
    
    /**
     * Gets all the tokens
     * @return
     */
    public List<SourceToken> getAllTokens() {
        Cursor cursor = null;
        final Uri CONTENT_URI = ProviderContracts.Sources.CONTENT_URI;
        
        cursor = this.context.getContentResolver().query(CONTENT_URI,
                null, null, null, null);
        
        ArrayList<SourceToken> result = null;
        // The result is null only when the provider returns no cursor. Otherwise it holds one
        // token per source row.
        if (cursor != null) {
            int size = cursor.getCount();
            result = new ArrayList<SourceToken>(size);
            try {
                while (cursor.moveToNext()) {
                    SourceToken token = new SourceToken();
                    readSourceToken(token, cursor);
                    result.add(token);
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }
    
    /**
     * Gets linked devices on Relevance of user
     * @return
     */
    public List<LinkedDeviceInfo> getLinkedDevices() {
        // Sources are filtered by data1 against the cached device id from SyncStateManager.
        String userName = SyncStateManager.getInstance(this.context).getCachedProfileId();
        Cursor cursor = null;
        final Uri CONTENT_URI = ProviderContracts.Sources.CONTENT_URI;
        final String where = "data1=?";
        cursor = this.context.getContentResolver().query(CONTENT_URI, null, where,
                new String[] {
                    userName
                }, null);
        
        ArrayList<LinkedDeviceInfo> result = null;
        // The result is null only when the provider returns no cursor. When no device matches, the
        // list is empty.
        if (cursor != null) {
            int size = cursor.getCount();
            result = new ArrayList<LinkedDeviceInfo>(size);
            try {
                while (cursor.moveToNext()) {
                    result.add(readDeviceInfo(new LinkedDeviceInfo(), cursor));
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        
        return result;
    }
}
