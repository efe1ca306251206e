/*
 * Keeps the app's sync state in one process-wide instance. Account identifiers and tokens are
 * cached in fields, settings live in the "Xd1AndroidAppConfig" SharedPreferences file, and the
 * file index is read and written through the static FileIndexStore helper and several
 * content-provider URIs. getInstance must run first: it sets the application context, builds
 * dbHelper and seeds default preferences, and most other methods use context or dbHelper. Most
 * preferences are stored as strings, so booleans, ints and longs are parsed back from text. The
 * gallery and document loaders send rows to the UI as local broadcasts, in batches whose size
 * doubles after each one.
 */
package com.zenrivio.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenrivio.core.CloudServices;
import com.zenrivio.core.DeleteItem;
import com.zenrivio.core.FileRecord;
import com.zenrivio.core.MediaMetadataStream;
import com.zenrivio.core.RenameItem;
import com.zenrivio.crypto.XorStringDecoder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.Credentials;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.metadata.ServiceConfig;
import com.zenrivio.metadata.ServiceDetails;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.resources.jni.UDTJNI;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.provider.ProviderContracts.DuplicateFile;
import com.zenrivio.storage.provider.ProviderContracts.FileList2;
import com.zenrivio.storage.provider.ProviderContracts.FilesPaths;
import com.zenrivio.storage.provider.ProviderContracts.Sources;
import com.zenrivio.storage.provider.ProviderContracts.WatchPath;
import com.zenrivio.utils.DateBuckets;
import com.zenrivio.utils.DateUtils;
import com.zenrivio.utils.DeviceIdentifiers;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.SourceToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Only the flag maps, the thumbnail-entity list, the native handle accessors and getInstance are
 * synchronized. The task maps, timing maps, token maps and cached id fields are read and written
 * without locking.
 */
public class SyncStateManager {

    private static final String logTag = SyncStateManager.class.getSimpleName();

    /**
     * Created lazily by getInstance. getExistingInstance never creates it, so it returns null
     * until getInstance has run once.
     */
    private static SyncStateManager instance = null;
    private String pendingToken = null;
    /**
     * Set to the application context on first creation. getExistingInstance and later getInstance
     * calls replace it only while it is null.
     */
    public Context context = null;

    /**
     * An empty string means "not loaded yet". getCachedProfileId then queries the database and
     * stores any non-null result here, and setAuthenticated(false) resets it to empty.
     */
    private String cachedProfileId = "";

    /**
     * Follows the same empty-means-unloaded rule as cachedProfileId. getCachedDeviceId fills it
     * from the first database row, and many queries in this class use it as the current device's
     * id.
     */
    private String cachedDeviceId = "";

    /**
     * Unlike the profile and device ids, getProviderId does not write a database result back here.
     * Only storeCredentials and setProviderCredentials fill it, so until then every getProviderId
     * call queries the database.
     */
    private String cachedProviderId = "";

    /**
     * Filled only by storeCredentials and setProviderCredentials. getProviderToken falls back to a
     * database read on every call while this is empty.
     */
    private String cachedProviderToken = "";

    private int statusCode = -1;

    /**
     * The age of each entry is tracked in tokenTimestamps, which is keyed by the token value
     * rather than by this map's key.
     */
    private HashMap<String, String> tokenByKey = new HashMap<String, String>(); // key -> token

    /**
     * Keyed by token string. If two keys cache the same token, they share one timestamp, and the
     * latest cacheToken call refreshes it for both. getCachedToken removes expired entries here
     * but leaves tokenByKey untouched.
     */
    private HashMap<String, Long> tokenTimestamps = new HashMap<String, Long>();

    /**
     * Transfer info keyed by file path. clearPendingFileTasks empties this map and activeFileTasks
     * together.
     */
    private HashMap<String, UDTTransferInfo> pendingFileTasks = new HashMap<String, UDTTransferInfo>();

    /**
     * Keyed by the same file paths as pendingFileTasks. It is cleared together with that map.
     */
    private HashMap<String, UDTTransferInfo> activeFileTasks = new HashMap<String, UDTTransferInfo>();

    /**
     * Folder transfers keyed by folder path. clearPendingFolderTasks empties this map and
     * activeFolderTasks together.
     */
    private HashMap<String, UDTTransferInfo> pendingFolderTasks = new HashMap<String, UDTTransferInfo>();

    private HashMap<String, UDTTransferInfo> activeFolderTasks = new HashMap<String, UDTTransferInfo>();

    /**
     * getFeatureFlag reads a missing key as false, so clearing a flag and never setting it look
     * the same.
     */
    private HashMap<String, Boolean> featureFlags = new HashMap<String, Boolean>(); // Keys are deviceId + "_" + feature

    /**
     * Keyed by deviceId + "_" + source type, for example "D1_Dropbox". A missing key reads as
     * false in getSyncFlag and hasSyncFlag.
     */
    private HashMap<String, Boolean> syncFlags = new HashMap<String, Boolean>();

    /**
     * updateSyncFlag removes keys from this map when an event is reported as cleared. It does not
     * touch syncFlags in that case.
     */
    private HashMap<String, Boolean> pendingSyncFlags = new HashMap<String, Boolean>();

    private HashMap<String, String> deviceNameCache = new HashMap<String, String>();

    /**
     * Static, and built once on the first getInstance call from the context argument as passed.
     * Every database helper call in this class goes through it.
     */
    public static FileIndexStore dbHelper = null; // Database helper

    /**
     * The syncRunning, galleryReady, cloudEnabled and documentsReady flags live only in memory,
     * are not persisted and start false in each new process.
     */
    private boolean syncRunning = false;

    private boolean galleryReady = false;

    private boolean cloudEnabled = false;
    private boolean documentsReady = false;

    /**
     * Stays null until the first fetchDocumentViewFiles. getDocumentViewFiles uses that null to
     * decide whether to load. Later fetches clear and refill the same list object.
     */
    private List<ThumbnailviewEntity> documentViewCache=null;

    /**
     * Only markInitialized changes this, and only to true. Nothing in this class sets it back to
     * false.
     */
    private boolean initialized = false;

    /**
     * One native UDT handle shared by all callers. getNativeUdt creates it lazily, and
     * resetNativeUdt clears its sockets and replaces it.
     */
    private static UDTJNI nativeUdt = null;

    /**
     * Values per transfer id. getServerFileTransferTime returns 0 for an id that was never stored.
     */
    private HashMap<String, Long> serverFileTransferTimes = new HashMap<String, Long>();

    /**
     * Same layout as serverFileTransferTimes. getCspResponseTime returns 0 for a missing id.
     */
    private HashMap<String, Long> cspResponseTimes = new HashMap<String, Long>();

    // Placeholder key material
    public static final byte[] cryptoKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Written by loadEncryptionKey. While it is null or empty, every later getInstance call
     * retries loading it.
     */
    public static String decryptedKey = null;

    /**
     * The device identifier read at key load. When it is null or empty, loading stops and
     * decryptedKey is set to null.
     */
    public static String deviceSecret = null;

    /**
     * Replaced as a whole by setThumbnailEntities. Both accessors are synchronized on this
     * instance.
     */
    private List<ThumbnailviewEntity> thumbnailEntities;

    // Supported source device types
    public static final String supportedSourceTypes[] = {
     "Facebook",
     "Dropbox",
    };
    
    /**
     * Kept only in memory. setLastRequestId and getLastRequestId are its only accessors.
     */
    private String lastRequestId;
    /**
     * Reads a value stored with putInt, as written by writeIntPref, and falls back to 2 when the
     * key is absent. Keys written through setIntPref hold strings, and getInt would throw
     * ClassCastException on them.
     */
    private int readIntPref(String key){
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);
         int value = 2;
         // Only keys written with putInt, through writeIntPref, are read here.
         // getDocumentSortingType and setDocumentSortingType are the pair that use it.
         if (setting.contains(key)) {
          value = setting.getInt(key, value);
         }
         return value;
     
        
       }
    /**
     * Used by the TreeSet in groupThumbnailsByName. Copies from the current device sort first, and
     * the rest sort by cacheFileName. For example, with the current device "D1", "D1_9" comes
     * before "D2_5", and "D2_5" before "D3_1". Each comparison may call getCachedDeviceId, which
     * queries the database while the cached id is empty.
     */
    private Comparator<ThumbnailList> thumbnailComparator = new Comparator<ThumbnailList>() {
        @Override
        public int compare(ThumbnailList lhs, ThumbnailList rhs) {
            // Starts at -1, so a comparison involving a null item returns -1 rather than 0.
            int retValue = -1;
            if (lhs != null && rhs != null) {
                if (rhs.deviceid.equals(getCachedDeviceId())) {
                    retValue = 1;
                } else if (lhs.deviceid.equals(getCachedDeviceId())) {
                    retValue = -1;
                } else {
                    retValue = lhs.cacheFileName.compareTo(rhs.cacheFileName);
                }
            }
            return retValue;
        }
    };

    /**
     * Synchronized on the class, so concurrent first calls still build one instance. Order matters
     * on first creation: context is set before loadEncryptionKey and initPreferences, because both
     * read it.
     */
    public static synchronized SyncStateManager getInstance(Context context) {
        if (instance == null) {
            LogRouter.debug(logTag, "mInstance is null");
            instance = new SyncStateManager();
            instance.context = context.getApplicationContext();
            // Runs before dbHelper is built, because key loading needs only the context.
            instance.loadEncryptionKey();
            dbHelper = new FileIndexStore(context);
            instance.initPreferences();
        } else {
            // A failed or empty key from an earlier load is retried here. Preferences are reseeded
            // only if this retry produces a non-empty key.
            if (decryptedKey == null || (decryptedKey != null && decryptedKey.length() == 0)) {
                instance.loadEncryptionKey();
                if (decryptedKey != null && decryptedKey.length() > 0) {
                    instance.initPreferences();
                }
            }
            // Only a null context is replaced, so a later caller's context never overrides the
            // application context set on creation.
            if (instance.context == null) {
                instance.context = context;
            }
        }
        return instance;
    }

    protected SyncStateManager() {
    }

    /**
     * Returns the tags with the highest count from the cursor. Tags that tie
     * for the highest count are all kept, in cursor order.
     * 
     * @param cursor
     * @return List<String>
     */
    private List<String> getMostFrequentTags(Cursor cursor) {
        // Keeps every tag that ties for the highest count, in cursor order, without duplicates.
        // Example: rows (a,3),(b,5),(c,5),(d,2) give [b,c]. "a" is dropped when 5 beats 3, "c"
        // joins the tie and "d" is below it. If every count is 0, all tags are kept, since 0 is
        // not below the starting maximum. A null or empty cursor gives an empty list. The cursor
        // is not closed here; callers close it.
        List<String> tagList = new ArrayList<String>();
        int maxCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String ntag = cursor.getString(cursor.getColumnIndex("tagValue"));
                int tagCount = cursor.getInt(cursor.getColumnIndex("TagCount"));
                // A strictly higher count clears earlier tags before the new maximum is recorded.
                // An equal count keeps them.
                if (tagCount >= maxCount) {
                    if (tagCount > maxCount) {
                        tagList.clear();
                    }
                    maxCount = tagCount;
                }

                // This is checked after the maximum is updated, so the row that set a new maximum
                // is added too.
                if (tagCount == maxCount && !tagList.contains(ntag)) {
                    tagList.add(ntag);
                }
                LogRouter.debug("statemanager", "event tag =" + ntag + " - count=" + tagCount);
            } while (cursor.moveToNext()); // go through all tags.
        }
        return tagList;
    }

    /**
     * Fills the full row used for inserts. isPrimary is always 0, and data1 takes the cached
     * profile id, which may trigger a database read. A null deviceinfo leaves values empty.
     */
    private void putDeviceInfoValues(LinkedDeviceInfo deviceinfo, ContentValues values) {
        if (deviceinfo != null) {
            values.put("OAuthToken", deviceinfo.getServiceAccessToken());
            values.put("DeviceId", deviceinfo.getDeviceId());
            values.put("DisplayName", deviceinfo.getDeviceName());
            values.put("isPrimary", 0);
            values.put("LinkStatus", deviceinfo.getDeviceStatus());
            values.put("SourceType", deviceinfo.getDeviceType());
            values.put("UserName", deviceinfo.getServiceUserid());
            values.put("data1", getCachedProfileId());
            values.put("lastLinkedDate", deviceinfo.getLinkdate());
            values.put("lastUpdatedDate", deviceinfo.getLastsynctime());
            values.put("RefreshToken", deviceinfo.getServiceRefreshToken());
        }
    }

    /**
     * When a token row already exists, only the columns from putUpdatableDeviceInfo are updated
     * for that device id. Tokens, user name, data1 and isPrimary keep their stored values.
     * Otherwise a full new row is inserted.
     */
    private void saveDeviceInfo(LinkedDeviceInfo deviceInfo, boolean datadb_updation) {
        ContentValues values = new ContentValues();
        LogRouter.debug(logTag,"isRecordExist="+datadb_updation+" "+deviceInfo);
        if (!datadb_updation) {
            putDeviceInfoValues(deviceInfo, values);
            dbHelper.insertDevice(values);
        } else {
            putUpdatableDeviceInfo(deviceInfo, values);
            dbHelper.updateDevice(values, deviceInfo.getDeviceId());
        }
    }

    /**
     * The list is not put in the intent directly. DataHolder.put stores it and returns a key,
     * which goes in the "data_key" extra. A null list sends nothing, but an empty list is still
     * broadcast.
     */
    private void broadcastEntities(String action, List<ThumbnailviewEntity> entities) {
        if (entities != null) {
            Intent intent = new Intent(action);
            intent.putExtra("action_type", 5);
            intent.putExtra("data_key", DataHolder.put(entities));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Linear scan by device id. A null device or list gives false, and tokens with a null device
     * id never match.
     */
    private boolean containsDeviceToken(LinkedDeviceInfo deviceInfo, List<SourceToken> tokenList) {
        boolean isExists = false;
        if (deviceInfo != null && tokenList != null) {
            for (SourceToken token : tokenList) {
                if (token.getDeviceId() != null && (token.getDeviceId().equals(deviceInfo.getDeviceId()))) {
                    isExists = true;
                    break;
                }
            }
        }
        return isExists;
    }

    /**
     * A missing device identifier sets decryptedKey to null and returns, so getInstance retries
     * later. Otherwise the decoded parts are combined with the device identifier through
     * encodeWithKey.
     */
    private void loadEncryptionKey() {

        deviceSecret = DeviceIdentifiers.getDeviceIdentifier(context);
        if (deviceSecret == null || deviceSecret.length() == 0) {
            decryptedKey = null;
            return;
        }
        XorStringDecoder decoder = new XorStringDecoder();
        String dKey = null;
        try {
            dKey = decoder.decodeParts(DeviceIdentifiers.keyBytes, cryptoKey, 3);
        } catch (IllegalArgumentException e) {
            // DeviceIdentifiers.keyBytes holds placeholder key material, which is not Base64.
            ExceptionLogger.logException(logTag, e);
        }
        // If decoding threw, dKey stays null and decryptedKey keeps whatever value it had before
        // this call.
        if (dKey != null) {
            decryptedKey = DeviceIdentifiers.encodeWithKey(dKey, deviceSecret, context);
        }
    }

    /**
     * Writes defaults only for keys that are absent, so values already stored survive every call.
     * Booleans are stored as the strings "true" and "false", matching what getBooleanPref parses.
     */
    private void initPreferences() {
        LogRouter.debug(logTag, "init stateManager");
        SharedPreferences setting = context
         .getSharedPreferences(
                "Xd1AndroidAppConfig",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        if (!setting.contains("OwnerName")) {
            this.putStringPref(editor, "OwnerName", "");
        }

        if (!setting.contains("VersionCode")) {
            this.putStringPref(editor, "VersionCode", "");
        }

        if (!setting.contains("Authenticated")) {
            this.putBooleanPref(editor, "Authenticated", false);
        }

        if (!setting.contains("ServerAuth")) {
            this.putBooleanPref(editor, "ServerAuth", false);
        }

        if (!setting.contains("InDEVICEMGMTSCREEN")) {
            boolean flag = false;
            // setBooleanPref commits through its own editor at once, separately from the batched
            // editor committed below.
            this.setBooleanPref("InDEVICEMGMTSCREEN", flag);
        }

        // commit writes synchronously on the calling thread. The defaults are on disk before
        // getInstance returns.
        editor.commit();
        LogRouter.debug(logTag, "init stateManager finished");
    }

    /**
     * Never creates the instance, unlike getInstance. It only fills a missing context on an
     * existing one.
     */
    public static SyncStateManager getExistingInstance(Context context) {
        if (instance != null)
        {
            if (instance.context == null) {
                instance.context = context;
            }
        }
        return instance;
    }

    /**
     * Holds the subset of columns refreshed when a device row already exists. Credentials and
     * ownership columns are left out so an update does not overwrite them.
     */
    private void putUpdatableDeviceInfo(LinkedDeviceInfo deviceinfo, ContentValues values) {
        if (deviceinfo != null) {
            values.put("DeviceId", deviceinfo.getDeviceId());
            values.put("DisplayName", deviceinfo.getDeviceName());
            values.put("LinkStatus", deviceinfo.getDeviceStatus());
            values.put("SourceType", deviceinfo.getDeviceType());
            values.put("lastLinkedDate", deviceinfo.getLinkdate());
            values.put("lastUpdatedDate", deviceinfo.getLastsynctime());
        }
    }

    /**
     * Clears rows before saveAndInsertItems adds new ones. It passes its arguments to
     * dbHelper.deleteMetaTag in the order received.
     */
    private void saveEntryD(String deviceId, String tid, String type) {
        dbHelper.deleteMetaTag(deviceId, tid, type);
    }

    /**
     * Clears rows through dbHelper.deleteTag before saveAndInsertTransfers inserts new ones.
     */
    private void saveEntryE(String deviceId, String tid, String type) {
        dbHelper.deleteTag(deviceId, tid, type);
    }

    /**
     * Clears rows through dbHelper.deleteScanInfo before saveAndInsertEntries inserts new ones.
     */
    private void saveEntryF(String deviceId, String tid, String type) {
        dbHelper.deleteScanInfo(deviceId, tid, type);
    }

    /**
     * With no cached token, it reads the first column of the first row from
     * dbHelper.getRefreshToken for the current device id. The result is not cached, so each call
     * queries again. It returns null when there is no row or the cursor is null.
     */
    public String getProviderToken() {
        Cursor c = null;
        String token = null;
        if (cachedProviderToken.equals("")) {
            String userid = getCachedDeviceId();
            c = dbHelper.getRefreshToken(userid);
            if (c != null) {
                if (c.moveToFirst() == true) {
                    token = c.getString(0);
                }
                c.close();
            }
        } else {
            token = cachedProviderToken;
        }
        return token;
    }

    public void removePendingFileTask(String filepath) {
        pendingFileTasks.remove(filepath);
    }

    public UDTTransferInfo getActiveFileTask(String filepath) {
        return activeFileTasks.get(filepath);
    }

    /**
     * Reads the first column of dbHelper.getOAuthToken's first row while cachedProviderId is
     * empty. Like getProviderToken, it leaves the cache unchanged.
     */
    public String getProviderId() {
        String providerId = null;
        if (cachedProviderId.equals("")) {
            String userid = getCachedDeviceId();
            // before the first sign-in there is no device id, and SQLite refuses a null argument
            Cursor c = (userid == null) ? null : dbHelper.getOAuthToken(userid);
            if (c != null) {
                if (c.moveToFirst()) {
                    providerId = c.getString(0);
                }
                c.close();
            }
        } else {
            providerId = cachedProviderId;
        }
        return providerId;
    }

    public void clearLocalData() {
        dbHelper.clearFilePaths();
    }

    public void removeActiveFileTask(String filepath) {
        activeFileTasks.remove(filepath);
    }

    public UDTTransferInfo getPendingFolderTask(String folderpath) {
        return pendingFolderTasks.get(folderpath);
    }

    /**
     * A null cursor returns null, while a cursor with no rows returns an empty list. Callers can
     * tell "query failed" apart from "no ids".
     */
    public List<String> getAllFileIds() {
        List<String> fileids = new ArrayList<String>();
        Cursor c = dbHelper.getFilePaths();
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                fileids.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return fileids;
    }

    /**
     * Collects the first column of every dbHelper.getExtNames row. Like getAllFileIds, it returns
     * null for a null cursor and an empty list for no rows.
     */
    public List<String> getAllSourceIds() {
        List<String> sourceids = new ArrayList<String>();
        Cursor c = dbHelper.getExtNames();
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                sourceids.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return sourceids;
    }

    public void removePendingFolderTask(String folderPath) {
        pendingFolderTasks.remove(folderPath);
    }

    public UDTTransferInfo getActiveFolderTask(String folderPath) {
        return activeFolderTasks.get(folderPath);
    }

    /**
     * Collected into a set, so repeated ids from the cursor appear once. A null cursor gives null
     * rather than an empty set.
     */
    public Set<String> getSyncedFileIds() {
        Set<String> fileIds = new HashSet<String>();
        Cursor c = dbHelper.getFileNamesAndSources();
        if (c == null) {
            return null;
        } else {
            while (c.moveToNext()) {
                fileIds.add(c.getString(0));
            }
            c.close();
        }
        return fileIds;
    }

    /**
     * Uses the same query as getPagedFileCounts, with one page of up to 10000 rows from offset 0.
     * Only the first column is kept.
     */
    public Set<String> getRecentFileIds() {
        Set<String> fileIds = new HashSet<String>();
        Cursor c = dbHelper.getFilesPendingExtendedInfo(10000, 0);
        if (c == null) {
            return null;
        }
        while (c.moveToNext()) {
            fileIds.add(c.getString(0));
        }
        c.close();
        return fileIds;
    }

    public void removeActiveFolderTask(String folderPath) {
        activeFolderTasks.remove(folderPath);
    }

    /**
     * Returns whatever dbHelper.getSourceType gives for the id.
     */
    public String lookupDeviceName(String deviceId) {
        return dbHelper.getSourceType(deviceId);
    }

    /**
     * Each row maps to a FileRecord: column 0 the device id, column 1 the last-modified value,
     * column 2 the file count. A null cursor gives an empty list, unlike the paged readers, which
     * return null.
     */
    public List<FileRecord> getAllSourceEntries()
    {
        List<FileRecord> fileStatsEntities = new ArrayList<FileRecord>();
        Cursor cursor = dbHelper.getFilesPendingDelayedInfo();
        if(cursor!=null){
            while(cursor.moveToNext()){
                String deviceId = cursor.getString(0);
                long last_modified = cursor.getLong(1);
                int fileCount = cursor.getInt(2);
                FileRecord fileRecord = new FileRecord(deviceId,fileCount,last_modified);
                fileStatsEntities.add(fileRecord);
            }
            cursor.close();
        }
        
        return fileStatsEntities;
    }

    /**
     * A missing id makes get return null, and unboxing that into a long throws
     * NullPointerException. That is caught and logged, and 0 is returned.
     */
    public long getServerFileTransferTime(String id) {
        long transferTime = 0;
        try {
            transferTime = serverFileTransferTimes.get(id);
        } catch (Exception nullexception) {
            LogRouter.error(logTag, "GetServerFileTransferTime with null : " + nullexception);
        }
        return transferTime;
    }

    public void clearSyncState() {
        dbHelper.deleteAllFileRecords();
    }

    public String getGcmRegId() {
        return getStringPref("GCMRegId", "");
    }

    public void removeServerFileTransferTime(String id) {
        try {
            serverFileTransferTimes.remove(id);
        } catch (Exception nullexception) {
            LogRouter.error(logTag, "RemoveServerFileTransfer with null : " + nullexception);
        }
    }

    /**
     * Works like getServerFileTransferTime: an id with no entry comes back as 0 after a logged
     * exception.
     */
    public long getCspResponseTime(String id) {
        long responseTime = 0;
        try {
            responseTime = cspResponseTimes.get(id);
        } catch (Exception nullexception) {
            LogRouter.error(logTag, "GetCSPResponseTime with null : " + nullexception);
        }
        return responseTime;
    }

    /**
     * setInitialSyncDone stores the string "true" or "false", and getBooleanPref compares it
     * ignoring case.
     */
    public boolean isInitialSyncDone() {
        return getBooleanPref("int_sync_done", false);
    }

    public void setInitialSyncDone(boolean done) {
        if (done) {
            setStringPref("int_sync_done", "true");
        } else {
            setStringPref("int_sync_done", "false");
        }
    }

    public String getFilterDeviceNames() {
        return getStringPref("FilterDeviceNames", "");
    }

    public void removeCspResponseTime(String id) {
        try {
            cspResponseTimes.remove(id);
        } catch (Exception nullexception) {
            LogRouter.error(logTag, "RemoveCSPResponseTime with null : " + nullexception);
        }
    }

    public String getFilterDocs() {
        return getStringPref("filterDocs", "");
    }

    public void setFilterDocs(String filterDocs) {
        setStringPref("filterDocs", filterDocs);
    }

    /**
     * Queries the FileList2 provider directly, not dbHelper. A null cursor yields an empty set.
     */
    public Set<String> getFileIdsForDevice(String deviceId) {
        Set<String> fileIds = new HashSet<String>();
        Cursor c = context.getContentResolver().query(
         FileList2.CONTENT_URI,
         new String[] {"fileId"},
         "deviceId = ?",
         new String[] {deviceId}, null);
        if (c != null) {

            while (c.moveToNext()) {
                fileIds.add(c.getString(0));
            }
            c.close();
        }
        return fileIds;
    }

    /**
     * Must use readIntPref because setDocumentSortingType stores a real int with writeIntPref. It
     * returns 2 when nothing has been stored.
     */
    public int getDocumentSortingType() {
         return readIntPref("DocumentSortingType");

    }

    /**
     * Runs an exact match on SourceType. A null cursor gives an empty set.
     */
    public Set<String> getDeviceIdsBySourceType(String type) {
        Cursor c = context
         .getContentResolver()
         .query(Sources.CONTENT_URI,
          new String[] {"DeviceId"},
          "SourceType = ?", new String[] {type}, null);
        Set<String> deviceIds = new HashSet<String>();
        if (c != null) {

            while (c.moveToNext()) {
                deviceIds.add(c.getString(0));
            }
            c.close();
        }
        return deviceIds;
    }

    /**
     * Creates the shared handle on first use. If the constructor throws an Exception, it is
     * logged, null is returned and nativeUdt stays null, so the next call tries again. The method
     * is synchronized on the singleton instance, which guards the static field because there is
     * one instance.
     */
    public synchronized UDTJNI getNativeUdt() {
        UDTJNI retVal = null;
        try {
            // Create only if null.
            if (nativeUdt == null) {
                nativeUdt = new UDTJNI();
            }
            retVal = nativeUdt;
        } catch (Exception nativeException) {
            Log.e(logTag, "getNativeUDT ..." + nativeException);
        }
        return retVal;
    }

    /*
     * Deletes the files under the folder for the current user and, if any were
     * deleted, marks the folder's paths deleted.
     */
    public void deleteFolderAndMark(String folderPath) {
        // Example: if three rows under "/a/b" are deleted for the current device, the folder's
        // file paths are then marked deleted. If none are deleted, markFolderDeleted is not
        // called.
        int filesUpdated = deleteFolderFiles(getCachedDeviceId(), folderPath);
        if (filesUpdated > 0) {
            markFolderDeleted(folderPath);
        }
    }

    /**
     * Clears all sockets on the old handle before dropping it. A fresh handle is created even when
     * none existed before.
     */
    public synchronized UDTJNI resetNativeUdt() {
        if (nativeUdt != null) {
            nativeUdt.jniClearAllUDTSocket();
            nativeUdt = null;
        }
        nativeUdt = new UDTJNI();
        return nativeUdt;
    }

    /**
     * Marks every file path under the folder as deleted instead of removing
     * the records.
     * 
     * @param folderPath
     */

    public void markFolderDeleted(String folderPath) {
        // Rows are kept and only updated: Action is set to 512 and BasicInfo to 0.
        ContentValues cv = new ContentValues();
        cv.put("Action", 512);
        cv.put("BasicInfo", 0);

        String where = "FileName LIKE ?";
        String whereArg[] = new String[1];
        // The trailing % makes this a prefix match. For example, "/a/b" becomes "/a/b%" and
        // matches "/a/b/c.jpg".
        whereArg[0] = folderPath + "%";
        int count = context.getContentResolver().update(FilesPaths.CONTENT_URI, cv, where, whereArg);
        LogRouter.verbose(logTag, "markFilePathdeleted() folderPath=" + folderPath + " updated="
         + count);
    }

    /**
     * Returns the count that dbHelper.deleteMissedFiles reports.
     */
    public int getPendingCount() {
        return dbHelper.deleteMissedFiles();
    }

    public void setDupInfoRequestServerTime(String serverTime) {
        setStringPref("dup_info_request_server_time", serverTime);
    }

    public String getLatestAppVersion(String defaultValue) {
        return getStringPref("app.version.latest.server", defaultValue);
    }

    /**
     * Loads document files, broadcasting them in batches of growing size.
     */
    public List<ThumbnailviewEntity> fetchDocumentViewFiles() {
        // Rows go out in growing batches: the first broadcast after 100 items, then after 200, 400
        // and so on. Example: 750 documents produce broadcasts of 100, 200 and 400, then a final
        // 50 from the finally block. Each document gets its own entity with no grouping by date.
        // documentViewCache ends up holding all entities, while the returned list holds only the
        // last batch.
        int step = 100;
        int count = 0;
        List<ThumbnailviewEntity> tempData = new ArrayList<ThumbnailviewEntity>();
        // The same list object is reused, so references handed out by getDocumentViewFiles see the
        // new contents.
        if (documentViewCache == null) {
            documentViewCache = new ArrayList<ThumbnailviewEntity>();
        } else {
            documentViewCache.clear();
        }
        Cursor cursor = dbHelper.getDocumentFiles();
        if (cursor != null) {
            LogRouter.debug(logTag, "fetchDocumentViewFiles::cursor count:" + cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    String mdt = cursor.getString(0);
                    // A "T" separator in the timestamp is replaced by a space before parsing. The
                    // bucket supplies the entity's date label and its start time.
                    DateBuckets.Bucket bucket = DateBuckets.bucketForDate(DateBuckets.parseDate(mdt.replace("T", " ")));
                    ThumbnailList thlist = new ThumbnailList();
                    thlist._id = cursor.getLong(cursor.getColumnIndex("_id"));
                    thlist.mdt = mdt;
                    thlist.tid = cursor.getString(1);
                    thlist.fileName = cursor.getString(2);
                    thlist.filePath = cursor.getString(3);
                    thlist.deviceid = cursor.getString(4);
                    // hide unlinked device.
                    if (getInstance(context).getUnlinkDeviceIds().contains(thlist.deviceid)) {
                        continue;// handle for unlink device
                    }
                    thlist.size = cursor.getLong(5);
                    thlist.mime = cursor.getString(6);
                    thlist.mSourceId = cursor.getLong(7);
                    thlist.mPath = cursor.getString(8);
                    thlist.mDownloadPath = cursor.getString(9);
                    thlist.isCloudFile = cursor.getInt(cursor.getColumnIndex("iscloudfile"));
                    // Builds the cache key, for example device "D1" and tid "42" give "D1_42".
                    // groupThumbnailsByName and refreshCloudFiles use it as a map key.
                    thlist.cacheFileName = thlist.deviceid + "_" + thlist.tid;
                    thlist.remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
                    thlist.setDoc(true);

                    ThumbnailviewEntity tvl = new ThumbnailviewEntity();
                    tvl.date = bucket.label;
                    tvl.startDate  = bucket.startMillis;
                    tvl.getThumbnailList().add(thlist);
                    String dateStr = null;
                    // An empty timestamp skips the tag lookup. Tags are loaded only when
                    // getOnlyDate returns a date.
                    if (!mdt.isEmpty()) {
                        dateStr = DateUtils.getOnlyDate(mdt);
                    }

                    if (dateStr != null) {
                        Cursor cursor3 = dbHelper.getUserTagsForDate(dateStr);
                        tvl.setFolderTagList(getMostFrequentTags(cursor3));
                        // getMostFrequentTags does not close its cursor, so it is closed here.
                        cursor3.close();
                    }
                    tvl.filaname = thlist.fileName;
                    tvl.filepath = thlist.filePath;
                    tempData.add(tvl);
                    documentViewCache.add(tvl);
                    count++;
                    // After a broadcast, the batch list is replaced, not cleared, because the
                    // broadcast data holder may still reference the old list.
                    if (count >= step) {
                        broadcastEntities("update_doc_view", tempData);
                        tempData = new ArrayList<ThumbnailviewEntity>();
                        count = 0;
                        step = step * 2;
                    }

                }
            } catch (Exception e) {
                LogRouter.error(logTag, "Error in processing galleryview records: " + e.getMessage());
            } finally {
                // Always runs, even after an exception. An empty, non-null batch still produces a
                // broadcast, which marks the end of the load.
                broadcastEntities("update_doc_view", tempData);
                cursor.close();
            }
        }
        return tempData;
    }

    public String getForceUpgradeVersion(String defaultValue) {
        return getStringPref("app.forceupgarde.version.latest.server", defaultValue);
    }

    /**
     * Loads gallery files of linked devices grouped by date, broadcasting them
     * in batches of growing size.
     */
    public void fetchGalleryViewFiles() {
        // Groups rows into one entity per date label, but only within the current batch. Once a
        // batch is broadcast, tempData starts fresh, so the same date can appear in two
        // consecutive batches. The linked-device set is loaded once before the loop, unlike the
        // document loader, which reads preferences per row.
        List<ThumbnailviewEntity> tempData = new ArrayList<ThumbnailviewEntity>();
        Cursor cursor = dbHelper.getFilesExcludingMimeTypes();

        if (cursor != null) {
            Set<String> linkedDeviceIds = getLinkedDeviceIdSet();
            LogRouter.debug(logTag, "fetchGalleryViewFiles::cursor count:" + cursor.getCount());
            try {
                int step = 100;
                int count = 0;
                while (cursor.moveToNext()) {

                    String mdt = cursor.getString(0);

                    // Same parsing as the document loader. Only the bucket's label and start time
                    // are used.
                    DateBuckets.Bucket bucket = DateBuckets.bucketForDate(DateBuckets.parseDate(mdt.replace("T", " ")));
                    ThumbnailList item = new ThumbnailList();

                    item._id = cursor.getLong(cursor.getColumnIndex("_id"));
                    item.mdt = mdt;
                    item.tid = cursor.getString(cursor.getColumnIndex("fileId"));
                    item.fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    item.filePath = cursor.getString(cursor.getColumnIndex("path"));
                    item.deviceid = cursor.getString(cursor.getColumnIndex("deviceId"));
                    item.dupCount = cursor.getInt(cursor.getColumnIndex("duplicateCount"));
                    item.dupSrcCount = cursor.getInt(cursor.getColumnIndex("srcCount"));
                    item.totalDupSize = cursor.getLong(cursor.getColumnIndex("total_size"));

                    // hide unlinked device.
                    if (!linkedDeviceIds.contains(item.deviceid))
                        continue;

                    item.size = cursor.getLong(cursor.getColumnIndex("sizeinbytes"));
                    String mime = cursor.getString(cursor.getColumnIndex("mimetype"));
                    item.mSourceId = cursor.getLong(cursor.getColumnIndex("sourceId"));
                    item.mPath = cursor.getString(cursor.getColumnIndex("_data"));
                    item.mDownloadPath = cursor.getString(cursor.getColumnIndex("original_path"));
                    item.isCloudFile = cursor.getInt(cursor.getColumnIndex("iscloudfile"));
                    item.cacheFileName = item.deviceid + "_" + item.tid;
                    item.remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
                    // The checks run in order: video, then image, then a document type code above
                    // 0 from filePath plus fileName. A file matching none of them gets no type
                    // flag.
                    if (MimeTypes.isVideoMime(mime)) {
                        item.setVideo(true);
                    } else if (MimeTypes.isImageMime(mime)) {
                        item.setPhoto(true);
                    } else if (MimeTypes.getDocumentTypeCode(item.filePath + item.fileName) > 0) {
                        item.setDoc(true);
                    }

                    // Linear search over the date groups in this batch. An existing group with the
                    // same label takes the item.
                    boolean found = false;
                    for (int i = 0; i < tempData.size(); i++) {
                        if (tempData.get(i).getDate()
                         .equals(bucket.label)) {
                            tempData.get(i).getThumbnailList()
                             .add(item);
                            found = true;
                            break;
                        }
                    }
                    // A new date group triggers one tag query. Later rows for the same date reuse
                    // the group's tags.
                    if (!found) {
                        ThumbnailviewEntity tvl = new ThumbnailviewEntity();
                        tvl.date = bucket.label;
                        tvl.startDate = bucket.startMillis;
                        tvl.getThumbnailList().add(item);
                        String dateStr = null;
                        if (!mdt.isEmpty()) {
                            dateStr = DateUtils.getOnlyDate(mdt);
                        }
                        if (dateStr != null) {
                            Cursor cursor3 = dbHelper.getUserTagsForDate(dateStr);
                            tvl.setFolderTagList(getMostFrequentTags(cursor3));
                            cursor3.close();
                        }
                        tempData.add(tvl);
                    }
                    // Counts items, not date groups, so a batch of 100 items may hold far fewer
                    // entities.
                    count++;
                    if (count >= step) {
                        broadcastEntities("update_gallery_view", tempData);
                        tempData = new ArrayList<ThumbnailviewEntity>();
                        count = 0;
                        step = step * 2;
                    }

                }
            } catch (Exception e) {
                LogRouter.error(logTag, "Error in processing galleryview records: " + e.getMessage());
            } finally {
                // Sends the remainder, or an empty list, then closes the cursor, whether or not an
                // exception occurred.
                broadcastEntities("update_gallery_view", tempData);
                cursor.close();
            }
        }
    }

    /**
     * A full-fetch state of exactly 1 means complete. Any other stored value, including the
     * default 0, means incomplete.
     */
    public boolean isFullFetchComplete() {
        return getFullFetchState() == 1;
    }

    public int getFullFetchIndex() {
        return getIntPref("full_fetch_index", 0);
    }

    public int getFullFetchState() {
        return getIntPref("full_fetch_state", 0);
    }

    public boolean isSignedInUser() {
        return getBooleanPref("isSignedInUser", false);
    }

    public boolean isSignedUpUser() {
        return getBooleanPref("isSignedUpUser", false);
    }

    public List<LinkedDeviceInfo> getLinkedDevices() {
        return dbHelper.getLinkedDevices();
    }

    /**
     * Synchronized with setThumbnailEntities, so a reader never sees a half-published reference.
     */
    public synchronized List<ThumbnailviewEntity> getThumbnailEntities() {
        return thumbnailEntities;
    }

    /**
     * 
     * @param filepath
     * @param fileaction
     * @param timestamp
     */
    public long insertSyncStatus(String filepath, int fileaction, long timestamp) {
        // Convenience overload that records the status as FILE_READ.
        return insertSyncStatus(filepath, fileaction, timestamp, SyncStatus.status.FILE_READ);
    }

    public long insertSyncStatus(String filepath, int fileaction, long timestamp,
     SyncStatus.status status) {

        // Returns the value from dbHelper.upsertFileAction, which inserts or updates the row for
        // the path.
        return dbHelper.upsertFileAction(filepath, fileaction, timestamp, status);
    }

    public String getOwnerName() {
        return getStringPref("OwnerName", "");
    }

    /**
     * Walks every row and keeps the last row's first column. It returns null when there are no
     * rows or the cursor is null.
     */
    public String getDeviceNameByTime(long time) {
        String deviceName = null;
        Cursor c = dbHelper.getFileNameById(time);
        if (c != null) {

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    deviceName = c.getString(0);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return deviceName;
    }

    /**
     * Each row becomes a RenameItem of old id (column 0), new id (column 1) and status (column 2).
     * A null cursor returns null.
     */
    public List<RenameItem> getPagedSourceRecords(int pageSize, int startIndex) {
        List<RenameItem> sourceFiles = new ArrayList<RenameItem>();
        Cursor c = dbHelper.getRenamesAfter(pageSize, startIndex);
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String oldId = c.getString(0);
                String newId = c.getString(1);
                int status = c.getInt(2);
                RenameItem renameItem = new RenameItem(oldId, newId, status);
                sourceFiles.add(renameItem);
                c.moveToNext();
            }
        }
        c.close();
        return sourceFiles;
    }

    /**
     * Uses the same query as getRecentFileIds. Column 0 becomes the item's path and column 1 its
     * count, one DeleteItem per row.
     */
    public List<DeleteItem> getPagedFileCounts(int pageSize, int startIndex) {
        List<DeleteItem> sourceFiles = new ArrayList<DeleteItem>();
        Cursor c = dbHelper.getFilesPendingExtendedInfo(pageSize, startIndex);
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String parentId = c.getString(0);
                int deleteCount = c.getInt(1);
                DeleteItem delItem = new DeleteItem(parentId, deleteCount);
                sourceFiles.add(delItem);
                c.moveToNext();
            }
        }
        c.close();
        return sourceFiles;
    }

    /**
     * Scopes the lookup to the cached profile id, which may be read from the database first.
     */
    public List<ServiceMeta> getPendingUploads(int limit, String type) {
        return dbHelper.getTags(limit, getCachedProfileId(), type);
    }

    public void updateSyncStatus(int state) {
        dbHelper.updateSyncStatus(state);
    }

    /**
     * Writes to the caller's editor without committing. The caller, as initPreferences does,
     * commits once for the whole batch.
     */
    protected void putStringPref(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value);
    }

    /**
     * Stores the boolean as text so getBooleanPref can read it back.
     */
    public void putBooleanPref(SharedPreferences.Editor editor, String key, boolean value) {
        putStringPref(editor, key, value ? "true" : "false");
    }

    public void setOwnerName(String ownername) {
        this.setStringPref("OwnerName", ownername);
    }

    /**
     * Stores the value as a decimal string, for example 7 becomes "7". getIntPref parses it back,
     * but readIntPref cannot read it.
     */
    public void setIntPref(String key, int value) {
        setStringPref(key, String.valueOf(value));
    }

    /**
     * Stores the value as a decimal string for getLongPref.
     */
    public void setLongPref(String key, long value) {
        setStringPref(key, String.valueOf(value));
    }

    public void putPendingFileTask(String filepath, UDTTransferInfo transferInfo) {
        pendingFileTasks.put(filepath, transferInfo);
    }

    public void putServerFileTransferTime(String id, Long filesize) {
        serverFileTransferTimes.put(id, filesize);
    }

    /**
     * Builds the key from the hardware id, for example "H1" becomes "H1.csp.id". getCspId reads
     * the same key.
     */
    public void setCspId(String hardwareId, String cspid) {
        setStringPref(hardwareId + ".csp.id", cspid);
    }

    public void insertTransfer(String tid, String type, ServiceMeta TagListItem) {
        dbHelper.insertTag(tid, getCachedProfileId(), type, TagListItem);
    }

    /**
     * Clears existing rows first, then inserts one row per tag. An empty list therefore only
     * clears.
     */
    public void saveAndInsertItems(String deviceId, String tid, String type, List<ServiceToken> tags) {
        saveEntryD(deviceId, type, tid);
        for (ServiceToken tag : tags) {
            dbHelper.insertMetaTag(deviceId, tid, type, tag);
        }
    }

    /**
     * Caches the token under the key together with the time it was stored.
     * 
     * @param token
     * @param key
     */
    public void cacheToken(String token, String key) {
        // The timestamp is keyed by the token, not the key. getCachedToken looks it up through the
        // token this map returns.
        tokenByKey.put(key, token);
        tokenTimestamps.put(token, System.currentTimeMillis());
    }

    public synchronized void setFeatureFlag(String deviceId, String feature, boolean flag) {
        featureFlags.put(deviceId + "_" + feature, flag);
    }

    /**
     * Stores a native string set, not a string. Only getStringSetPref can read it back. commit
     * writes synchronously.
     */
    public void setStringSetPref(String key, Set<String> value) {
        SharedPreferences setting = context.getSharedPreferences("Xd1AndroidAppConfig",
         Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    public void setBooleanPref(String key, boolean value) {
        setStringPref(key, value ? "true" : "false");
    }

    /**
     * Each ServiceDetails entry is passed to dbHelper.linkCorrelation. An empty list does nothing.
     */
    public void insertItems(ArrayList<ServiceDetails> deviceDetails) {
        if (deviceDetails.size() > 0) {
            for (ServiceDetails dd : deviceDetails) {
                dbHelper.linkCorrelation(dd);
            }
        }
    }

    /**
     * Each name is passed to dbHelper.insertFilePath. removeEntryById does the same for a single
     * id.
     */
    public void deleteIds(Collection<String> fileNames) {
        for (String currentFile : fileNames) {
            dbHelper.insertFilePath(currentFile);
        }
    }

    /**
     * Each pair is passed to dbHelper.deleteRename. A null or empty list only logs.
     */
    public void insertSourceRecords(List<RenameItem> sourceFiles) {
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            LogRouter.info(logTag, "Empty list");
        } else {
            for (RenameItem sourceFile : sourceFiles) {
                dbHelper.deleteRename(sourceFile.getOldName(), sourceFile.getNewName());
            }
        }
    }

    /**
     * Records every path with the same action, timestamp and FILE_READ status. A null or empty
     * list only logs.
     */
    public void insertSyncStatusForList(List<String> list, int fileaction, long timestamp) {
        if (list == null || list.isEmpty()) {
            LogRouter.info(logTag, "Empty list");
        } else {
            for (String filepath : list) {
                dbHelper.upsertFileAction(filepath, fileaction, timestamp, SyncStatus.status.FILE_READ);
            }
        }
    }

    /**
     * Replaces the whole stored set. updateSourceInfoInCache writes it, and the thumbnail loaders
     * read it to hide devices.
     */
    public void setUnlinkDeviceIds(Set<String> unLinkDevices) {
        setStringSetPref("unlink_deviceIds", unLinkDevices);
    }

    public void setDownloadOnMobileData(boolean download) {
        setBooleanPref("download_on_mobiledata_too", download);
    }

    public boolean hasEntry(String deviceId, String tid, String type) {
        return dbHelper.hasFile(deviceId, tid, type);
    }
    
    
    /**
     * Nothing is cached or saved unless all four values are non-null. The name argument is passed
     * only to the database.
     */
    public boolean storeCredentials(String name, String profileId, String deviceId, String cachedProviderId,
     String cachedProviderToken) {
        // The in-memory fields are set before the database write, so getters return the new values
        // at once. The returned true does not reflect the outcome of the database write.
        if (profileId == null || deviceId == null || cachedProviderId == null
         || cachedProviderToken == null) {
            return false;
        }
        cachedDeviceId = deviceId;
        cachedProfileId = profileId;
        this.cachedProviderId = cachedProviderId;
        this.cachedProviderToken = cachedProviderToken;
        dbHelper.saveToken(name, profileId, deviceId, cachedProviderId, cachedProviderToken);
        return true;
    }

    /**
     * Narrower than getLinkedDeviceIdSet: a linked row counts only if its SourceType is in
     * CloudServices.KNOWN_SERVICES.
     */
    public Set<String> getLinkedDeviceIds() {
        Set<String> resultSet = new HashSet<String>();

        String[] mProjection = new String[] {"DeviceId", "SourceType"};
        String mSelectionClause = "LinkStatus=1";

        ContentResolver mContentResolver = context.getContentResolver();

        Cursor mCursor = mContentResolver.query(Sources.CONTENT_URI, mProjection, mSelectionClause, null,
         null);
        while (mCursor.moveToNext()) {
            String deviceType = mCursor.getString(mCursor.getColumnIndex("SourceType"));
            if (CloudServices.KNOWN_SERVICES.contains(deviceType)) {
                resultSet.add(mCursor.getString(mCursor.getColumnIndex("DeviceId")));
            }

        }
        mCursor.close();

        return resultSet;

    }

    public String getDupInfoRequestServerTime() {
        return getStringPref("dup_info_request_server_time", "");
    }

    /**
     * Loads only when the cache is still null. Later calls return the list that the last fetch
     * left, with no reload.
     */
    public List<ThumbnailviewEntity> getDocumentViewFiles() {
        if (documentViewCache == null) {
            fetchDocumentViewFiles();
        }
        return documentViewCache;
    }

    /**
     * True as soon as dbHelper.getFilesWithoutBasicInfo returns any row.
     */
    public boolean isLocalSyncPending() {
        Cursor c = dbHelper.getFilesWithoutBasicInfo();
        boolean isBasicInfoMissing = c.getCount() > 0;
        c.close();
        LogRouter.debug(logTag, "isLocalSyncPending = " + isBasicInfoMissing);
        return isBasicInfoMissing;
    }

    /**
     * Stores the current time in milliseconds as a string, read back by getLastReminderClick.
     */
    public void setLastReminderClick() {
        setLongPref("xd1.last.reminder.click", System.currentTimeMillis());
    }

    public long getLastReminderClick() {
        return getLongPref("xd1.last.reminder.click", 0);
    }

    public int getFilesDownloadedCount() {
        return getIntPref("files_downloaded_count", 0);
    }

    /**
     * Read-modify-write on a string preference. A missing key counts as 0, so the first call
     * stores "1", and "4" becomes "5".
     */
    public void incrementAppOpenCount() {
        int currentCount = getIntPref("app_open_count", 0);
        setIntPref("app_open_count", (currentCount + 1));
    }

    /**
     * Resets four feedback flags to false and four usage counters to "0". Each setter commits
     * separately.
     */
    public void resetCounters() {
        setNfsStatusShown(false);
        setFeedbackRating(false);
        setFeedbackPromote(false);
        setFeedbackRecommend(false);
        setIntPref("files_downloaded_count", 0);
        setIntPref("app_open_count", 0);
        setIntPref("files_shared_count", 0);
        setIntPref("favorite_clicked_count", 0);
    }

    public String getLastRequestId() {
        return lastRequestId;
    }

    public boolean isNfsStatusShown() {
        return getBooleanPref("nfs.status.shown", false);
    }

    public void incrementFilesShared() {
        int currentCount = getIntPref("files_shared_count", 0);
        setIntPref("files_shared_count", (currentCount + 1));
    }

    public int getFilesSharedCount() {
        return getIntPref("files_shared_count", 0);
    }

    public void incrementFavoriteClicked() {
        int currentCount = getIntPref("favorite_clicked_count", 0);
        setIntPref("favorite_clicked_count", (currentCount + 1));
    }

    public int getFavoriteClickedCount() {
        return getIntPref("favorite_clicked_count", 0);
    }

    /**
     * Empties both the pending and the active file-task maps.
     */
    public void clearPendingFileTasks() {
        pendingFileTasks.clear();
        activeFileTasks.clear();
    }

    /**
     * Empties both the pending and the active folder-task maps.
     */
    public void clearPendingFolderTasks() {
        pendingFolderTasks.clear();
        activeFolderTasks.clear();
    }

    public void markInitialized() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getBubbleNotificationShownMillis() {
        return getLongPref("bubble.notification.shown.millis", 0);
    }

    /**
     * All three conditions must hold on one device: type "Facebook" in any case, added locally and
     * active. A null device list gives false.
     */
    public boolean hasLocallyAddedFacebook() {
        // True if a locally added Facebook source is active
        ArrayList<LinkedDeviceInfo> devices = (ArrayList<LinkedDeviceInfo>) getLinkedDevices();
        if (devices != null) {
            for (LinkedDeviceInfo deviceInfo : devices) {
                if ("Facebook".equalsIgnoreCase(deviceInfo.getDeviceType())) {
                    if (deviceInfo.isAddedLocally) {
                        if (deviceInfo.isActive()) {
                            return true;
                        }
                    }
               }

            }
        }

        return false;
    }

    /**
     * Includes every row with LinkStatus 1, whatever its source type. The gallery loader uses it
     * to filter rows.
     */
    public Set<String> getLinkedDeviceIdSet() {
        Set<String> deviceidset = new HashSet<String>();
        Cursor c = context
         .getContentResolver()
         .query(Sources.CONTENT_URI,
          new String[] {"DeviceId"},
          "LinkStatus = 1", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                deviceidset.add(c.getString(0));
            }
            c.close();
        }
        return deviceidset;
    }

    public long getLastReconRunTime() {
        return getLongPref("last_recon_run_time", 0l);
    }

    /**
     * Due when more time than the interval has passed since the last run. The interval defaults to
     * 5*60*1000 = 300000 ms unless "dup_task_run_interval" is set. Example: last run at t, now
     * t+200000, gives not due. A never-stored last run reads as 0, so the first check is always
     * due.
     */
    public boolean isDupInfoRunDue() {
        long lastRunTime = getLastDupInfoRunTime();
        long curTime = System.currentTimeMillis();
        return ((curTime - lastRunTime) > getDupTaskRunInterval(5 * 60 * 1000));
    }

    public long getLastDupInfoRunTime() {
        return getLongPref("last_dup_info_runtime", 0);
    }

    /**
     * Reads the key spelled "inital_sync_state", the same spelling setInitialSyncState writes.
     */
    public int getInitialSyncState() {
        return getIntPref("inital_sync_state", 0);
    }

    /**
     * Builds one ThumbnailList per row of the all-duplicates URI, then hands them to
     * groupThumbnailsByName. The result holds groups, largest first.
     */
    public ArrayList<ThumbnailviewEntity> getAllThumbnailEntities() {
        List<ThumbnailList> list = new ArrayList<ThumbnailList>();
        String[] projection = new String[] {"lastmodified", "fileId",
         "filename", "path", "deviceId", "sizeinbytes",
         "mimetype", "sourceId", "_data",
         "original_path", "iscloudfile", "remoteId",
         "_id",};

        ContentResolver contentResolver = context.getContentResolver();

        Cursor c = contentResolver.query(DuplicateFile.ALL_DUPLICATES_URI, projection, null, null, null);
        while (c.moveToNext()) {
            ThumbnailList item = new ThumbnailList(c);
            list.add(item);
        }
        c.close();
        return groupThumbnailsByName(list);
    }

    /**
     * Selects non-directory, undeleted cloud files whose sync_status is null or not 1, newest
     * first. The LinkedHashMap keeps devices in order of first appearance, so the device with the
     * newest file comes first, and each device's list is newest first. markSyncPending sets
     * sync_status 1 to drop rows from later results.
     */
    public LinkedHashMap<String, ArrayList<ThumbnailList>> getCloudFilesForSync() {
        LinkedHashMap<String, ArrayList<ThumbnailList>> list = new LinkedHashMap<String, ArrayList<ThumbnailList>>();
        String someWhere = "isDirectory = 0 AND iscloudfile = 1 AND deleted = 0 AND (sync_status IS NULL OR sync_status != 1 )";
        Cursor c = context.getContentResolver().query(
         FileList2.CONTENT_URI,
         new String[] {"lastmodified", "fileId",
          "filename", "path", "deviceId",
          "sizeinbytes", "mimetype", "sourceId", "_data",
          "original_path", "iscloudfile", "remoteId",
          "_id"},
         someWhere,
         null, // selectionArgs
         "lastmodified DESC");
        LogRouter.verbose(logTag, "getCloudFilesForSync() count=" + c.getCount());
        while (c.moveToNext()) {
            ThumbnailList item = new ThumbnailList(c);
            ArrayList<ThumbnailList> deviceList = list.get(item.deviceid);
            if (deviceList == null) {
                deviceList = new ArrayList<ThumbnailList>();
                list.put(item.deviceid, deviceList);
            }
            deviceList.add(item);
        }
        c.close();
        return list;
    }

    /**
     * Values are stored as decimal strings, and an unparsable one falls back to the default. A key
     * written by writeIntPref holds a real int, and getStringPref then throws ClassCastException
     * before the try is reached.
     */
    public int getIntPref(String key, int defaultValue) {
        // Example: a stored "12" gives 12, while "abc" throws NumberFormatException, which is
        // caught and logged, and the default is returned.
        String s = getStringPref(key, String.valueOf(defaultValue));
        int result = defaultValue;
        try {
            result = Integer.valueOf(s);
        } catch (Exception ex) {
            ExceptionLogger.logException(logTag, ex);
            LogRouter.errorWithThrowable(logTag, "error in parsing long pref value " + key, ex);
        }
        return result;
    }

    /**
     * A stored decimal string is parsed with Long.valueOf. An unparsable value logs the error and
     * returns the default.
     */
    public long getLongPref(String key, long defaultValue) {
        String s = getStringPref(key, String.valueOf(defaultValue));
        long result = defaultValue;
        try {
            result = Long.valueOf(s);
        } catch (Exception ex) {
            LogRouter.errorWithThrowable(logTag, "error in parsing long pref value " + key, ex);
            ExceptionLogger.logException(logTag, ex);
        }
        return result;
    }

    public String getDeviceName() {
        return getStringPref("deviceName", "");
    }

    /**
     * Deletes the device's files whose path starts with the folder path.
     * 
     * @return Number of files deleted
     */
    public int deleteFolderFiles(String deviceId, String folderpath) {
        // Prefix match on path within one device, for example "/a/b" matches "/a/b/c.jpg" only for
        // that deviceId. Rows are removed, not marked.
        String whr = "path LIKE ? AND deviceId =?";
        String whrArg[] = new String[2];
        whrArg[0] = folderpath + "%";
        whrArg[1] = deviceId;
        int count = context.getContentResolver().delete(FileList2.CONTENT_URI, whr, whrArg);
        LogRouter.verbose(logTag, "deleteFolder() " + folderpath + " deleted=" + count);
        return count;
    }

    public void setDocumentSortingType(int type) {

        // Stored as a real int, so getDocumentSortingType reads it with readIntPref.
        writeIntPref("DocumentSortingType", type);

    }

    public void setLastLocalFilesScannedTime(long lastLocalScannedTime) {
        // Converted to whole seconds by integer division, for example 1500 ms becomes "1".
        setStringPref("getLastLocalFilesScannedTime", String.valueOf(lastLocalScannedTime / 1000));// stored in seconds

    }

    public void setDeviceName(String deviceNickname) {
        setStringPref("deviceName", deviceNickname);
    }

    public void putActiveFileTask(String filepath, UDTTransferInfo transferInfo) {
        activeFileTasks.put(filepath, transferInfo);
    }

    public void putCspResponseTime(String id, Long filesize) {
        cspResponseTimes.put(id, filesize);
    }

    public void setDeviceNameFor(String deviceId, String deviceName) {
        // The key is the device id followed by "device_Name" with no separator, for example
        // "D1device_Name". getDeviceNameFor reads the same key.
        setStringPref(deviceId + "device_Name", deviceName);
    }

    public void deleteFileDetails(String tid, String deviceId, String type) {
        LogRouter.debug(logTag, "deleteFileDetails tid=" + tid + " deviceId=" + deviceId);
        dbHelper.deleteFileAndDuplicates(tid, deviceId, type);
    }

    /**
     * Clears existing rows first, then inserts one row per tag. An empty list only clears.
     */
    public void saveAndInsertTransfers(String deviceId, String tid, String type, List<ServiceMeta> taglist) {
        saveEntryE(deviceId, type, tid);
        for (ServiceMeta tag : taglist) {
            dbHelper.insertTag(deviceId, tid, type, tag);
        }
    }

    /**
     * Overwrites the flag in either direction, unlike updateSyncFlag, which only ever sets it to
     * true.
     */
    public synchronized void setSyncFlag(String deviceId, String sourcetype, boolean isHavingEvent) {
        syncFlags.put(deviceId + "_" + sourcetype, isHavingEvent);
    }

    /**
     * Every credential is linked to the first device id of type "Facebook" from getDuplicateIds.
     * At least one such id must exist, or get(0) throws.
     */
    public void insertItemsWithSource(ArrayList<Credentials> credList) {
        String deviceId = getCachedProfileId();
        List<String> fbirdlist = getDuplicateIds("Facebook");
        for (Credentials cred : credList) {
            dbHelper.insertFacebookLink(cred, fbirdlist.get(0), deviceId);
        }
    }

    public void insertSourceEntries(List<FileRecord> sourceFiles) {
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            LogRouter.info(logTag, "Empty list");
        } else {
            // The whole list goes to dbHelper in a single batch call, not row by row.
            dbHelper.markBasicInfoBatch(sourceFiles);
        }
    }

    public void setDownloadStatus(boolean status) {
        setBooleanPref("download_status", status);
    }

    /**
     * Only "true" in any case counts as true; any other stored text, such as "yes", is false. The
     * default is first turned into its string form.
     */
    public boolean getBooleanPref(String key, boolean defaultValue) {
        String s = getStringPref(key, defaultValue ? "true" : "false");
        return (s.equalsIgnoreCase("true"));
    }

    /**
     * Each row becomes a FileRecord of device id, file count and last-modified value. A null
     * cursor returns null, and no rows return an empty list.
     */
    public List<FileRecord> getPagedSourceEntries(int pageSize, int startIndex) {
        List<FileRecord> sourceFiles = new ArrayList<FileRecord>();
        Cursor c = dbHelper.getFilesPendingBasicInfo(pageSize, startIndex);
        if (c == null) {
            return null;
        }
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String deviceId = c.getString(0);
                long last_modified = c.getLong(1);
                int fileCount = c.getInt(2);
                FileRecord unsyncedSource = new FileRecord(deviceId, fileCount, last_modified);
                sourceFiles.add(unsyncedSource);
                c.moveToNext();
            }
        }
        c.close();
        return sourceFiles;
    }

    /**
     * Returns an empty set when the key was never written.
     */
    public Set<String> getUnlinkDeviceIds() {
        return getStringSetPref("unlink_deviceIds");
    }

    public void setFullFetchIndex(int index) {
        setIntPref("full_fetch_index", index);
    }

    public void setBubbleNotificationShownMillis(long time) {
        setLongPref("bubble.notification.shown.millis", time);
    }

    public void setReloginDeviceId(String deviceId) {
        this.setStringPref("reloginDeviceID", deviceId);

    }

    /**
     * Uses putInt rather than a string. Reading this key through getIntPref or getStringPref
     * fails, so readIntPref is its only reader.
     */
    public void writeIntPref(String key, int value) {
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = setting.edit();

        editor.putInt(key, value);
        editor.commit();

    }

    public void putPendingFolderTask(String folderPath, UDTTransferInfo transferInfo) {
        pendingFolderTasks.put(folderPath, transferInfo);
    }

    /**
     * commit writes synchronously on the calling thread. Most setters in this class go through
     * here.
     */
    public void setStringPref(String key, String value) {
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Clears existing rows first, then inserts one row per scan entry. An empty list only clears.
     */
    public void saveAndInsertEntries(String deviceId, String tid, String type, List<ServiceConfig> scanlist) {
        saveEntryF(deviceId, type, tid);
        for (ServiceConfig scan : scanlist) {
            dbHelper.insertScanInfo(deviceId, tid, type, scan);
        }
    }

    /**
     * Reporting an event sets the flag to true in syncFlags. Reporting none only removes the key
     * from pendingSyncFlags and leaves syncFlags unchanged.
     */
    public synchronized void updateSyncFlag(String deviceId, String sourcetype, boolean isHavingEvent) {
        String key = deviceId + "_" + sourcetype;
        if (isHavingEvent) {
            syncFlags.put(key, true);
        } else {
            if (pendingSyncFlags.containsKey(key)) {
                pendingSyncFlags.remove(key);
            }
        }

    }

    /**
     * Reconciles local device rows with the list given. Each listed device is updated if a token
     * row exists and inserted otherwise. Local devices missing from the list are deleted along
     * with their file details. The unlinked set in preferences is then replaced. Example: local D1
     * and D2, list [D1 with status 2] gives D1 updated, D2 removed and unlinked = {D1}. A null
     * list does nothing, while an empty list removes every local device.
     */
    public void updateSourceInfoInCache(ArrayList<LinkedDeviceInfo> deviceinfoList) {
        if (deviceinfoList != null) {
            List<SourceToken> datadb_list = dbHelper.getAllTokens();
            boolean datadb_updation = false;
            Set<String> unLinkDevices = new HashSet<String>();
            Set<String> serverDeviceIdSet = new HashSet<String>();
            for (LinkedDeviceInfo deviceinfo : deviceinfoList) {
                // The token rows are read once before the loop. Devices inserted during this loop
                // are not in that snapshot.
                datadb_updation = containsDeviceToken(deviceinfo, datadb_list);
                saveDeviceInfo(deviceinfo, datadb_updation);
                // Devices with status 2 are collected into the set stored at the end of the
                // method.
                if (deviceinfo.getDeviceStatus() == 2) {
                    unLinkDevices.add(deviceinfo.mDeviceId);
                }
                serverDeviceIdSet.add(deviceinfo.mDeviceId);

            }
            if (datadb_list != null) {
                for (SourceToken datadb_listitem : datadb_list) {
                    String deviceId = datadb_listitem.getDeviceId();
                    if (!serverDeviceIdSet.contains(deviceId)) {
                        LogRouter.debug(logTag, "UpdateSourceInfoInCache() removing " + deviceId);
                        // Removes the device row first, then its file details, so no file details
                        // are left for a device that is gone.
                        removeDevice(deviceId);
                        dbHelper.clearFileDetails(deviceId);
                    }
                }
            }
            LogRouter.debug(logTag, "UpdateSourceInfoInCache() unlinkedDevices =" + unLinkDevices);
            setUnlinkDeviceIds(unLinkDevices);

        }

    }

    /**
     * Each record's id is passed to dbHelper.markDelayedInfo. A null or empty list only logs.
     */
    public void deleteSourceEntries(List<FileRecord> sourceFiles) {
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            LogRouter.info(logTag, "Empty list");
        } else {
            for (FileRecord source : sourceFiles) {
                dbHelper.markDelayedInfo(source.getId());
            }
        }
    }

    /**
     * Records whose basic info is not sent yet and that have no gallery row of this device (a
     * scan's batch, ids resolved) are stored as the galleries' rows, as
     * MediaMetadataStream.saveBasicInfo stores a new file; the others (their delayed info was just
     * uploaded) leave the pending delayed-info set.
     */
    public void persistRecords(List<FileRecord> records) {
        // Paths are compared with column 0 of the rows still lacking basic info. A null records
        // list leaves both lists empty, so deleteSourceEntries only logs and saveBasicInfo gets an
        // empty list.
        Set<String> unsent = new HashSet<String>();
        Cursor c = dbHelper.getFilesWithoutBasicInfo();
        while (c.moveToNext()) {
            unsent.add(c.getString(0));
        }
        c.close();
        List<FileRecord> sent = new ArrayList<FileRecord>();
        List<FileRecord> scanned = new ArrayList<FileRecord>();
        if (records != null) {
            for (FileRecord r : records) {
                (unsent.contains(r.getPath()) && !hasEntry("" + r.getId(), getCachedDeviceId(), getCachedProfileId())
                        ? scanned : sent).add(r);
            }
        }
        deleteSourceEntries(sent);
        new MediaMetadataStream(scanned, context).saveBasicInfo();
    }

    public void setNotificationEnabled(boolean enable) {
        setBooleanPref("notification_enable", enable);
    }

    /**
     * Scoped to the cached profile id, which may be loaded from the database first.
     */
    public boolean checkFileExists(String tid, String deviceId, String type) {
        return dbHelper.hasTag(tid, deviceId, getCachedProfileId(), type);
    }

    public String getReloginDeviceId() {
        return getStringPref("reloginDeviceID", "");

    }

    /**
     * Only the seconds within the minute are bucketed. Example: 125400 ms is 125 s, and 125 % 60 =
     * 5, giving "[5-10]s". Negative input gives a negative remainder that matches no bucket, so
     * the result is just "s".
     */
    public String getTimeBucket(long timems) {
        long time = timems / 1000;
        String timeBucket = "";
        int second = (int) time % 60;

        if (second >= 0 && second < 5) {
            timeBucket = "[0-5]";
        } else if (second >= 5 && second < 10) {
            timeBucket = "[5-10]";
        } else if (second >= 10 && second < 15) {
            timeBucket = "[10-15]";
        } else if (second >= 15 && second < 20) {
            timeBucket = "[15-20]";
        } else if (second >= 20 && second < 30) {
            timeBucket = "[20-30]";
        } else if (second >= 30 && second < 50) {
            timeBucket = "[30-50]";
        } else if (second >= 50) {
            timeBucket = "[50+]";
        }
        return timeBucket + "s";
    }

    /**
     * Defaults to null rather than "", so callers can detect a hardware id with no stored CSP id.
     */
    public String getCspId(String hardwareId) {
        return getStringPref(hardwareId + ".csp.id", null);
    }

    /**
     * The contains check returns the default without calling getString for absent keys.
     */
    public String getStringPref(String key, String defaultValue) {
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);

        String value = defaultValue;
        if (setting.contains(key)) {
            value = setting.getString(key, defaultValue);
        }
        return value;
    }

    public void setFullFetchState(int state) {
        setIntPref("full_fetch_state", state);
    }

    public void updateStatusCount(String filename, int status) {
        dbHelper.updateLinkStatus(filename, status);

    }

    public void putActiveFolderTask(String folderPath, UDTTransferInfo transferInfo) {
        activeFolderTasks.put(folderPath, transferInfo);
    }

    /**
     * Each item's path is passed to dbHelper.deleteFileByName. A null or empty list only logs.
     */
    public void deleteFileCounts(List<DeleteItem> sourceFiles) {
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            LogRouter.info(logTag, "Empty list");
        } else {
            for (DeleteItem source : sourceFiles) {
                dbHelper.deleteFileByName(source.getPath());
            }
        }
    }

    public void setDonotSyncLowBattery(boolean flag) {
        setBooleanPref("DonotSyncLowBattery", flag);

    }

    /**
     * The file id is matched as text, for example 42 becomes "42". The size column is read as a
     * string and parsed. No matching row gives 0. A null cursor or an unparsable size throws,
     * which is caught, so the result is also 0. The cursor is closed in finally either way.
     */
    public long getFileSize(String deviceId, int fileActionId) {
        Cursor c = null;
        long fileSize = 0;
        try {
            Uri uri = FileList2.CONTENT_URI;

            String[] projection = {"sizeinbytes"};
            String selection = "deviceId=? AND fileId=?";
            String[] selectionArgs = {deviceId, Integer.toString(fileActionId)};

            c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            fileSize = c.moveToFirst() ? Long
             .parseLong(c.getString(c.getColumnIndex("sizeinbytes"))) : 0;

        } catch (Exception e) {
            LogRouter.error(logTag, "Exception while retreiving fileSize from Database " + e);
            fileSize = 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return fileSize;
    }

    /**
     * The value is bucketed as given; no unit conversion is done before "MB" is appended. Example:
     * 30 gives "[21-50]MB", 250 gives "200+MB", and a negative size gives just "MB".
     */
    public String getSizeBucket(long size) {
        String sizeBucket = "";
        if (size >= 0 && size <= 5) {
            sizeBucket = "[0-5]";
        } else if (size >= 6 && size <= 10) {
            sizeBucket = "[6-10]";
        } else if (size >= 11 && size <= 20) {
            sizeBucket = "[11-20]";
        } else if (size >= 21 && size <= 50) {
            sizeBucket = "[21-50]";
        } else if (size >= 51 && size <= 75) {
            sizeBucket = "[51-75]";
        } else if (size >= 76 && size <= 100) {
            sizeBucket = "[76-100]";
        } else if (size >= 101 && size <= 200) {
            sizeBucket = "[101-200]";
        } else if (size >= 201) {
            sizeBucket = "200+";
        }
        return sizeBucket + "MB";
    }

    public String getDeviceNameFor(String deviceId) {
        return getStringPref(deviceId + "device_Name", "");
    }

    /**
     * Adds one per call, whatever the file size.
     */
    public void incrementFilesDownloaded(int fileSize) {
        int currentCount = getIntPref("files_downloaded_count", 0);
        setIntPref("files_downloaded_count", (currentCount + 1));
    }

    /**
     * Same effect as setStringPref: the value is committed under the key at once.
     */
    public void setStringPref2(String key, String value) {
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = setting.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public synchronized void setThumbnailEntities(List<ThumbnailviewEntity> refinedEntities) {
        thumbnailEntities = refinedEntities;
    }

    public void setLogEnabled(boolean enabled) {
        setBooleanPref("enable_log", enabled);
    }

    public boolean isDownloadOnMobileDataEnabled() {
        return getBooleanPref("download_on_mobiledata_too", false);
    }

    /**
     * Replaces the whole table. All rows are deleted, then the new rows are bulk-inserted, as two
     * separate resolver calls. A null or empty list returns 0 and leaves existing rows in place.
     */
    public int insertDuplicateFilesInfo(List<ContentValues> values) {

        if (values == null || values.size() == 0) {
            return 0;
        }
        int delCount = context.getContentResolver().delete(DuplicateFile.CONTENT_URI, null, null);
        LogRouter.verbose(logTag, "insertDuplicateFilesInfo() deleted=" + delCount);
        LogRouter.verbose(logTag, "insertDuplicateFilesInfo() Bulk Insert started size=" + values.size());
        int numInserted = context.getContentResolver().bulkInsert(DuplicateFile.CONTENT_URI,
         values.toArray(new ContentValues[values.size()]));
        LogRouter.verbose(logTag, "insertDuplicateFilesInfo() Values Inserted = " + numInserted);
        return numInserted;
    }

    /**
     * Unlike getStringPref, it has no contains check and relies on getString's default for absent
     * keys.
     */
    public String getStringPref2(String key, String defaultValue) {
        String value = defaultValue;
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);

        value = setting.getString(key, defaultValue);
        return value;
    }

    public void setInitialSyncState(int state) {
        setIntPref("inital_sync_state", state);
    }

    public void setLastReconRunTime(long currTime) {
        setLongPref("last_recon_run_time", currTime);
    }

    public void setCspDeviceId(String cspDevice) {
        setStringPref("csp.device_id", cspDevice);

    }

    public void setStatusBatteryLevel(boolean disableSync) {
        setBooleanPref("statusBatterylevel", disableSync);
    }

    /**
     * False while the battery is low (BatteryLevelReceiver).
     */
    public boolean isSyncEnabled() {
        return !getBooleanPref("statusBatterylevel", false);
    }

    public boolean isDownloadStatusEnabled() {
        return getBooleanPref("download_status", true);
    }

    public int getBasicInfoBatchSize(int size) {
        return getIntPref("basic_info_batch_size", size);
    }

    /**
     * Re-reads each row by device and file id from the duplicate-count URI. Found rows are rebuilt
     * and marked "update", and rows no longer present are dropped. Results are keyed by
     * cacheFileName, so repeated inputs collapse into one. Example: inputs D1_1, D1_1, D2_3 with
     * D2_3 gone return one D1_1. The order comes from a HashMap and is unspecified.
     */
    public ArrayList<ThumbnailList> refreshCloudFiles(List<ThumbnailList> rows) {

        Map<String, ThumbnailList> map = new HashMap<String, ThumbnailList>();
        String projection[] = {"lastmodified", "fileId",
         "filename", "path", "deviceId", "sizeinbytes",
         "mimetype", "sourceId", "_data",
         "original_path", "iscloudfile", "remoteId",
         "_id"};
        for (ThumbnailList row : rows) {
            Cursor c = context.getContentResolver().query(FileList2.DUP_COUNT_URI, projection,
             "deviceId = ? AND fileId = ?",
             new String[] {row.deviceid, row.tid}, null);
            if (c.moveToFirst()) {
                ThumbnailList item = new ThumbnailList(c);
                item.operation = "update";
                map.put(item.cacheFileName, item);
            }
            c.close();
        }
        return new ArrayList<ThumbnailList>(map.values());
    }

    public void setLastDupInfoRunTime(long currTime) {
        setLongPref("last_dup_info_runtime", currTime);
    }

    public void setCspHardwareId(String cspHardware) {
        setStringPref("csp.hardware_id", cspHardware);
    }

    public void setRefreshUnlinkPending(boolean pending) {
        setBooleanPref("RefreshUnLinkPending", pending);
    }

    public boolean isNotificationEnabled() {
        return getBooleanPref("notification_enable", true);
    }

    /**
     * Runs only with a non-null token; otherwise it returns false and changes nothing. The steps
     * run in this order: clear sync status, mark unlinked, delete user files, clear the device's
     * file details, clear local file paths, reset the initial sync state to 0. The result is only
     * that of deleteUserFiles.
     */
    public boolean unlinkDevice(String deviceId, String accessToken) {
        boolean deleted = false;
        if (accessToken != null) {

            dbHelper.clearSyncStatus();
            LogRouter.info(logTag, "Step 0 unlink  done");
            boolean updated = dbHelper.markUnlinked();
            LogRouter.info(logTag, "Step 1 unlink  done =" + updated);

            deleted = dbHelper.deleteUserFiles();

            LogRouter.info(logTag, "Step 2 unlink  done =" + deleted);

            dbHelper.clearFileDetails(deviceId);
            LogRouter.info(logTag, "Step 3 unlink  done" + deleted);
            clearLocalData();

            setInitialSyncState(0);
        }

        return deleted;
    }

    public int getDelayedInfoBatchSize(int size) {
        return getIntPref("delayed_info_batch_size", size);
    }

    public long getDupTaskRunInterval(long defaultValue) {
        return getLongPref("dup_task_run_interval", defaultValue);
    }

    /**
     * Groups items under the cacheFileName of the first item seen. A later item joins a group if
     * its own name, or one of its duplicateFiles names, already keys one. Example: A "D1_1" with
     * dups ["D2_7"] starts a group, then B "D2_7" with dups ["D1_1"] joins it through "D1_1". Each
     * group's sizes are summed and its members ordered by thumbnailComparator. Groups are then
     * sorted largest first.
     */
    public ArrayList<ThumbnailviewEntity> groupThumbnailsByName(List<ThumbnailList> allThunbnails) {
        Map<String, HashSet<ThumbnailList>> map = new HashMap<String, HashSet<ThumbnailList>>();
        for (ThumbnailList item : allThunbnails) {
            HashSet<ThumbnailList> itemList = map.get(item.cacheFileName);
            // Duplicate names are checked only when the item's own name has no group yet. The
            // first duplicate name that has a group wins.
            if (itemList == null && item.duplicateFiles != null) {
                for (String duplicate : item.duplicateFiles) {
                    if (map.get(duplicate) != null) {
                        itemList = map.get(duplicate);
                        break;
                    }
                }
            }
            if (itemList == null) {
                itemList = new HashSet<ThumbnailList>();
                itemList.add(item);
                // The group is stored only under the first item's name. Members that join later
                // add no keys of their own.
                map.put(item.cacheFileName, itemList);
            } else if (!itemList.contains(item)) {
                itemList.add(item);
            }
        }

        ArrayList<ThumbnailviewEntity> sortedList = new ArrayList<ThumbnailviewEntity>();
        for (Set<ThumbnailList> thumbnaillist : map.values()) {
            ThumbnailviewEntity entity = new ThumbnailviewEntity();
            long totalSpace = 0;
            for (ThumbnailList list : thumbnaillist) {
                totalSpace += list.size;
            }
            // Orders members with thumbnailComparator, so the current device's copy comes first.
            TreeSet<ThumbnailList> orderedList = new TreeSet<ThumbnailList>(thumbnailComparator);
            orderedList.addAll(thumbnaillist);
            entity.setThumbnailList(orderedList);
            entity.setTotalSize(totalSpace);
            sortedList.add(entity);
        }

        // Sorts by member count, descending. Collections.sort is stable, so groups of equal size
        // keep the HashMap's unspecified order.
        Collections.sort(sortedList, new Comparator<ThumbnailviewEntity>() {
            public int compare(ThumbnailviewEntity lhs, ThumbnailviewEntity rhs) {
                if (rhs.thumbnailList.size() > lhs.thumbnailList.size()) {
                    return 1;
                } else if (rhs.thumbnailList.size() < lhs.thumbnailList.size()) {
                    return -1;
                }
                return 0;
            }

        });
        return sortedList;

    }

    /**
     * Absent keys give a new empty set. Present keys return the set stored by setStringSetPref.
     */
    public Set<String> getStringSetPref(String key) {
        SharedPreferences setting = context
         .getSharedPreferences(
          "Xd1AndroidAppConfig",
          Context.MODE_PRIVATE);
        if (!setting.contains(key)) {
            return new HashSet<String>(); // Empty set, default value
        }
        Set<String> value = setting.getStringSet(key, new HashSet<String>());
        return value;
    }

    public void setLinkedDeviceInfo(boolean datastored) {
        setBooleanPref("linkedDeviceInfo", datastored);
    }

    public boolean isDonotSyncLowBattery() {
        return getBooleanPref("DonotSyncLowBattery", true);
    }

    /**
     * Clears the device's file details only when accessToken is non-null.
     */
    public boolean removeDeviceLink(String deviceId, String accessToken) {
        boolean updated = false;
        if (accessToken != null) {
            dbHelper.clearFileDetails(deviceId);
            LogRouter.info(logTag, "Step 3 unlink  done" + updated);
        }

        return updated;
    }

    public int getDupThresholdValue(int defaultValue) {
        return getIntPref("dup_threshold_value", defaultValue);
    }

    /**
     * Setting sync_status to 1 removes these rows from later getCloudFilesForSync results. _id is
     * a long, so it is concatenated into the clause without quoting.
     */
    public int markSyncPending(List<ThumbnailList> thumbnaillist) {

        ContentValues cv = new ContentValues();
        cv.put("sync_status", 1);

        int count = 0;

        for (ThumbnailList thumbnail : thumbnaillist) {
            count += context.getContentResolver().update(FileList2.CONTENT_URI, cv,
             "_id=" + thumbnail._id, null);
        }
        return count;
    }

    /**
     * Walks all rows and keeps the last row's first column. It returns null when there are none.
     */
    public String getLatestStringBySource(String sourceType) {
        String userID = null;
        Cursor c = dbHelper.getDeviceDisplayName(sourceType);
        if (c != null) {

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    userID = c.getString(0);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return userID;
    }

    public void setFileInfo(boolean fetched) {
        setBooleanPref("fileInfo", fetched);

    }

    public boolean isLoggingEnabled() {
        return getBooleanPref("enable_log", false);
    }

    /**
     * The cached fields change before the database update, and the return value is the database
     * result. A null in either argument returns false and leaves both the cache and the database
     * unchanged.
     */
    public boolean setProviderCredentials(String providerId, String providerToken) {
        if (providerId == null || providerToken == null) {
            return false;
        }
        cachedProviderId = providerId;
        cachedProviderToken = providerToken;
        return dbHelper.updateTokens(providerId, providerToken, getCachedDeviceId());
    }

    /**
     * A null or empty id returns 2 without a query. A missing row returns 0. A non-numeric status
     * throws NumberFormatException after the finally block closes the cursor.
     */
    public int getSourceStatus(String deviceId) {
        int status = 0;
        if (deviceId != null && !deviceId.equals("")) {
            Cursor c = dbHelper.getLinkStatus(deviceId);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String statusStr = c.getString(0);
                        status = Integer.parseInt(statusStr);
                    }
                } finally {
                    c.close();
                }
            }
        } else {
            status = 2;
        }
        return status;
    }

    /**
     * Records a rename row, then applies it to stored file names and paths through three separate
     * dbHelper calls.
     */
    public void removeDeviceData(String target, String replacement) {
        dbHelper.insertRename(replacement, target);
        dbHelper.renameFileNames(replacement, target);
        dbHelper.renamePath(target, replacement);
    }

    public void setOneTimeFlag(boolean flag) {
        setBooleanPref("c@a$l!l+S9y0n1c", flag);
    }

    public boolean isRefreshUnlinkPending() {
        return getBooleanPref("RefreshUnLinkPending", false);
    }

    /**
     * Returns the cached token for the key, or null if there is none or it is
     * older than a day.
     * 
     * @param key
     * @return
     */
    public String getCachedToken(String key) {
        // The age limit is 24*60*60*1000 = 86400000 ms. Example: a token stored 25 hours ago is
        // expired. Its timestamp is removed but the key stays in tokenByKey, so later calls find
        // no timestamp and keep returning null until cacheToken stores it again.
        String result = tokenByKey.get(key);
        if (result != null) {
            Long timeStamp = tokenTimestamps.get(result);
            if (timeStamp == null || (System.currentTimeMillis() - timeStamp) > 24 * 60 * 60 * 1000) {
                tokenTimestamps.remove(result);
                result = null;
            }
        }
        return result;
    }

    public void setLocalFileInfoStored(boolean fetched) {
        setBooleanPref("LocalFileInfoStored", fetched);
    }

    public boolean isLinkedDeviceInfoStored() {
        return getBooleanPref("linkedDeviceInfo", false);
    }

    /**
     * The answer comes from dbHelper.markLinked for the current device id and the given id. A null
     * id gives false without a call.
     */
    public boolean isDeviceLinked(String deviceId) {
        boolean isDeviceLinked = false;
        if (deviceId != null) {
            isDeviceLinked = dbHelper.markLinked(getCachedDeviceId(), deviceId);
        }
        return isDeviceLinked;
    }

    public String getLatestSourceName(String sourceType) {
        String userID = null;
        Cursor c = dbHelper.getDataByUserName(sourceType);
        if (c != null) {

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    userID = c.getString(0);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return userID;
    }

    /**
     * Logging out clears all four cached ids, so the next getters reload them from the database.
     * Logging in leaves them as they are.
     */
    public void setAuthenticated(boolean authenticated) {
        if (authenticated == false) {
            this.cachedDeviceId = "";
            this.cachedProfileId = "";
            cachedProviderId = "";
            cachedProviderToken = "";
        }
        this.setBooleanPref("Authenticated", authenticated);
    }

    public boolean isFileInfoEnabled() {
        return getBooleanPref("fileInfo", true);
    }

    public boolean isSourceMatch(String srcFeederId, String srcTid) {
        return dbHelper.hasUndeletedFile(srcFeederId, srcTid);
    }

    /**
     * Exact match on the stored path, unlike the prefix matches used for folder deletion.
     */
    public void deleteFolderToWatch(String folderpath) {
        LogRouter.verbose(logTag, "deleteFolderToWatch() folderpath=" + folderpath);
        int count = context.getContentResolver().delete(WatchPath.CONTENT_URI,
         "file_paths=?", new String[] {folderpath});
        LogRouter.verbose(logTag, "deleted = " + count);
    }

    public void setLinkInProgress(boolean inProgress) {
        setBooleanPref("LINKINPROGRESS", inProgress);
    }

    public boolean isOneTimeFlag() {
        return getBooleanPref("c@a$l!l+S9y0n1c", false);
    }

    /**
     * Deletes the file data of the given path for the device.
     * 
     * @param filePath
     */
    public boolean deleteFileData(String filePath, String deviceId) {
        LogRouter.debug(logTag, "deleteFileData filePath=" + filePath + " deviceId=" + deviceId);
        return dbHelper.deleteFileByPath(filePath, deviceId);
    }

    /**
     * @param filepath
     * @param deviceId
     * @return
     */
    public String lookupFileId(String filepath, String deviceId) {
        return dbHelper.getFileIdByPath(filepath, deviceId);
    }

    /**
     * @param fileActionId
     */
    public void removeEntryById(String fileActionId) {
        dbHelper.insertFilePath(fileActionId);
    }

    public void setInDeviceMgmtScreen(boolean active) {
        setBooleanPref("InDEVICEMGMTSCREEN", active);
    }

    public boolean isAuthenticated() {
        return getBooleanPref("Authenticated", false);
    }

    /**
     * Returns -1 when there is no row. Otherwise it returns the last row's first column.
     */
    public long getSourceTimestamp(String deviceId) {
        long timeStamp = -1;
        Cursor c = null;
        c = dbHelper.getFileDateAndSource(deviceId);
        if (c != null) {

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    timeStamp = c.getLong(0);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return timeStamp;
    }

    public void setSyncRunning(boolean running) {
        syncRunning = running;
    }

    public boolean isSyncRunning() {
        return syncRunning;
    }

    public boolean isInDeviceMgmtScreen() {
        return getBooleanPref("InDEVICEMGMTSCREEN", false);
    }

    /**
     * A key that was never set reads as false.
     */
    public synchronized boolean getFeatureFlag(String deviceId, String feature) {
        boolean flag = false;
        if (featureFlags.containsKey(deviceId + "_" + feature)) {
            flag = featureFlags.get(deviceId + "_" + feature);
        }
        return flag;
    }

    /**
     * Returns -1 when there is no row. Otherwise it returns the last row's first column as an int.
     */
    public int getSyncStatusCount(String spaceId) {
        int count = -1;
        Cursor c = dbHelper.getFileIdByName(spaceId);
        if (c != null) {

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    count = c.getInt(0);
                    c.moveToNext();
                }
            }
            c.close();
        }

        return count;
    }

    /**
     * Falls back to "test" when no CSP device id is stored.
     */
    public String getCspDeviceId() {
        return getStringPref("csp.device_id", "test");
    }

    public void setGalleryReady(boolean ready) {
        galleryReady = ready;
    }

    public synchronized boolean getSyncFlag(String deviceId, String sourcetype) {
        boolean flag = false;
        if (syncFlags.containsKey(deviceId + "_" + sourcetype)) {
            flag = syncFlags.get(deviceId + "_" + sourcetype);
        }
        return flag;

    }

    public String getCspHardwareId() {
        return getStringPref("csp.hardware_id", "");
    }

    public void setFilterDeviceNames(String deviceNames) {
        setStringPref("FilterDeviceNames", deviceNames);
    }

    public void setCloudEnabled(boolean val) {
        cloudEnabled = val;
    }

    /**
     * Same result as getSyncFlag: true only if the key exists and its value is true.
     */
    public synchronized boolean hasSyncFlag(String deviceId, String sourceType) {
        boolean has = false;

        String key = deviceId + "_" + sourceType;

        has = syncFlags.containsKey(key);
        if (has) {
            has = syncFlags.get(key);
        }

        return has;
    }

    public boolean isGalleryReady() {
        return galleryReady;
    }

    /**
     * Clears all files, then all meta tags, then all tags through dbHelper.
     */
    public void resetDatabase(String key) {
        dbHelper.deleteAllFiles();
        dbHelper.clearMetaTags();
        dbHelper.clearTags();
    }

    public void setSignedInUser(boolean isUserSignedIn) {
        setBooleanPref("isSignedInUser", isUserSignedIn);

    }

    public boolean isCloudEnabled() {
        return cloudEnabled;
    }

    /**
     * Counts only rows not marked deleted. Every column is fetched only so that the row count can
     * be read.
     */
    public boolean fileExists(String deviceId, String filenameTid) {
        Cursor cursor = context.getContentResolver().query(
         FileList2.CONTENT_URI, null, // projection = all columns
         "deviceId=? AND fileId=? AND deleted=0",
         new String[] {deviceId, filenameTid},
          null // sortOrder
        );
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Takes the first matching row's fileId. It returns null when none matches.
     */
    public String getFileIdByRemoteId(String deviceId, String remoteId) {
        Cursor cursor = context.getContentResolver().query(
         FileList2.CONTENT_URI,
         new String[] {"fileId"},
         "deviceId=? AND remoteId=?",
         new String[] {deviceId, remoteId},
         null // sortOrder
        );
        String fileId = null;
        if (cursor.moveToFirst()) {
            fileId = cursor.getString(cursor.getColumnIndex("fileId"));
        }
        cursor.close();
        return fileId;
    }

    /**
     * Returns the duplicates recorded for one source file, leaving out copies on unlinked devices.
     * Size and sourceId are read by position, at indexes 5 and 6 of the projection.
     */
    public List<ThumbnailList> getDuplicateFiles(String srcTid, String srcDeviceId) {
        String[] projection = {"lastmodified", "fileId", "filename", "path", "deviceId", "sizeinbytes", "sourceId",
         "iscloudfile"};
        Cursor c = context.getContentResolver().query(
         DuplicateFile.CONTENT_URI, projection,
         "srcDeviceId=? AND srcTid=?",
         new String[] {srcDeviceId, srcTid}, null);
        List<ThumbnailList> duplicates = new ArrayList<ThumbnailList>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String mdt = c.getString(0);
                ThumbnailList item = new ThumbnailList();
                item.mdt = mdt;
                item.tid = c.getString(1);
                item.fileName = c.getString(2);
                item.filePath = c.getString(3);
                item.deviceid = c.getString(4);
                item.isCloudFile = c.getInt(c.getColumnIndex("iscloudfile"));
                // hide unlinked device.
                if (getInstance(context).getUnlinkDeviceIds().contains(item.deviceid)) {
                    // The cursor must advance before continue, or the loop would read the same
                    // skipped row forever.
                    c.moveToNext();
                    continue;
                }
                item.size = c.getLong(5);
                item.mSourceId = c.getLong(6);
                item.cacheFileName = item.deviceid + "_" + item.tid;
                duplicates.add(item);
                c.moveToNext();
            }
        }
        c.close();
        return duplicates;
    }

    public List<PairKey> getFilesForSync(String sourceType) {
        return dbHelper.searchFiles(sourceType);
    }

    public void setSignedUpUser(boolean isUserSignedUp) {
        setBooleanPref("isSignedUpUser", isUserSignedUp);

    }

    public boolean isDocumentsReady() {
        return documentsReady;
    }

    public void setDocumentsReady(boolean ready) {
        documentsReady = ready;
    }

    /**
     * Returns the device ids that dbHelper.getDeviceIdsBySourceType finds for the type.
     */
    public ArrayList<String> getDuplicateIds(String sourceType) {
        return dbHelper.getDeviceIdsBySourceType(sourceType);
    }

  public void setFeedbackRating(boolean i) {

    setBooleanPref("feedback_rating", i);

  }

  /**
   * Only the last row's first column decides: a value of 1 or 2 gives false, and anything else
   * gives true. No rows or a null cursor gives true.
   */
  public boolean shouldShowFeedback() {
    boolean status = true;
    Cursor syncstatuscursor = dbHelper.getSyncStatus();
    if (syncstatuscursor != null) {
      if (syncstatuscursor.moveToLast()) {
        int syncstatus = syncstatuscursor.getInt(0);
        if ((syncstatus == 2
         || syncstatus == 1)) {
          status = false;
        }
      }
      syncstatuscursor.close();

    }

    return status;

  }

  public SourceToken getSourceToken(String userId) {
    return dbHelper.getSourceToken(userId);
  }

  public void setFeedbackPromote(boolean i) {

    setBooleanPref("feedback_promote", i);

  }

  /**
   * Each row overwrites the result, so only the last row's value matters: 1 gives true, anything
   * else false.
   */
  public boolean isFeedbackPromoted() {
    boolean status = false;
    Cursor linkstatuscursor = dbHelper.getSyncStatus();
    if (linkstatuscursor != null) {
      if (linkstatuscursor.moveToFirst()) {
        while (!linkstatuscursor.isAfterLast()) {

          status = (linkstatuscursor.getInt(0) == 1) ? true : false;
          linkstatuscursor.moveToNext();
        }
      } else {
        status = false;
      }
      linkstatuscursor.close();
    }
    return status;

  }

  public void removeDevice(String deviceId) {
    dbHelper.deleteDevice(deviceId);
  }

  public void setFeedbackRecommend(boolean i) {

    setBooleanPref("feedback_recommend", i);

  }

  /**
   * Any row with value 1 makes the result true, whatever comes after it.
   */
  public boolean isFeedbackRecommended() {
    boolean status = false;
    Cursor rateStatus = dbHelper.getLinkStatusForUser();
    if (rateStatus != null) {
      if (rateStatus.moveToFirst()) {
        while (!rateStatus.isAfterLast()) {
          if (rateStatus.getInt(0) == 1) {
            status = true;
          }
          rateStatus.moveToNext();

        }
      } else {
        status = false;
      }
      rateStatus.close();
    }

    return status;

  }

  /**
   * 
   * @return cached profile id, loaded from the database when not cached yet
   */
  public String getCachedProfileId() {
    // Takes the last row's first column from the database and caches it only if it is non-null.
    // While there is no row, every call queries again and returns null.
    String profileId = null;

    if (cachedProfileId.equals("")) {
      Cursor c = null;
      c = dbHelper.getDataForUser();
      if (c != null) {

        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            profileId = c.getString(0);
            c.moveToNext();
          }
        }
        c.close();
        if (profileId != null) {
          cachedProfileId = profileId;
        }

      }
    } else {
      profileId = cachedProfileId;
    }
    return profileId;
  }

  public void setNfsStatusShown(boolean showNFSStatus) {
    setBooleanPref("nfs.status.shown", showNFSStatus);

  }

  public boolean isFacebookLinked(String deviceid) {
    return hasLocallyAddedFacebook();
  }

  /**
   * 
   * @return cached device id, loaded from the database when not cached yet
   */
  public String getCachedDeviceId() {
    // Uses the first row, unlike getCachedProfileId, which takes the last. The moveToNext after
    // reading does not affect the result.
    String retVal = null;
    if (cachedDeviceId.equals("")) {
      Cursor cursor = dbHelper.getDeviceIdsForUser();
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          retVal = cursor.getString(0);
          cursor.moveToNext();
        }
        cursor.close();
      }
      if (retVal != null) {
        cachedDeviceId = retVal;
      }
    } else {
      retVal = cachedDeviceId;
    }
    return retVal;
  }

  public void setLastRequestId(String requestId) {
    lastRequestId = requestId;
  }

}
