/*
 * Posts a request body to a URL, reads the binary reply as length-prefixed fields, and turns each
 * file record into a ThumbnailviewEntity that is handed out in batches through publishProgress.
 * While parsing, it queues delete operations and insert rows for the provider's FileList2 table,
 * writes thumbnail bytes to ThumbnailCacheManager, and gathers per-file configs, metas and tokens
 * plus a trailing list of service details. Parsing and every database flush run while
 * ThumbnailSyncer.FILE_LIST_LOCK is held. After the lock is released, the collected service data
 * goes to SyncStateManager and correlation links are fetched again. A reply code of 1031 refreshes
 * the auth token and retries, with the retry budget shared through retryCount.
 */
package com.zenrivio.xd1ui.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.metadata.Credentials;
import com.zenrivio.metadata.ServiceConfig;
import com.zenrivio.metadata.ServiceDetails;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.metadata.ServiceResponse;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.DateBuckets;
import com.zenrivio.xd1.ui.services.ThumbnailSyncer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchTask extends ThumbnailLoadTask{

    private static final String TAG = FetchTask.class.getSimpleName();
    /**
     * Counts successful token refreshes from both parseResponse and fetchThumbnails; nothing here
     * resets it, so at most two refresh-and-retry rounds succeed over this task's lifetime.
     */
    private int retryCount = 0;
    /**
     * Entities collected before a batch is published and the database is flushed: the first batch
     * holds 10, fetchThumbnails raises it to 25 after the first flush, and finally sets it back to
     * 10.
     */
    private int batchSize = 10;
    /**
     * Set to 0 at the start of each fetchThumbnails run, incremented once per entity built, and
     * passed to the listener in deliverResult.
     */
    public  int fetchedCount = 0;

    /**
     * The context and listener go to ThumbnailLoadTask, which supplies the appContext and listener
     * fields used throughout this class.
     */
    public FetchTask(Context context, ThumbnailListener listener) {
        super(context, listener);
    }

    /**
     * Returns the credentials in a JSON reply, or an empty list when the reply is null, cannot be
     * parsed, carries a code other than 0, or carries 1031. On 1031 the retry in
     * refreshCorrelationLinks saves its own results, so this call still returns an empty list.
     */
    private ArrayList<Credentials> parseResponse(final String response){
        ArrayList<Credentials> credentialList = new ArrayList<Credentials>();

        if(response != null){
            try{
                JSONObject jsonObject = new JSONObject(response);
                // A missing "Code" key or a non-numeric value throws here; the catch below logs it
                // and the empty list is returned.
                String jsonCode = jsonObject.getString("Code");
                int responseErrorCode = Integer.parseInt(jsonCode);
                switch ((responseErrorCode)){
                    // The retry calls back into this method through refreshCorrelationLinks, and
                    // recursion stops once retryCount reaches 2 or a refresh fails.
                    case 1031:
                        LogRouter.info(TAG, "Auth token is invalid refresh it");
                        if(retryCount < 2){
                            TokenRefresher refresher = TokenRefresher.getInstance();
                            boolean isRefreshed = refresher.refreshToken(appContext);
                            if(isRefreshed){
                                retryCount = retryCount + 1;
                                refreshCorrelationLinks();
                            }
                        }
                        break;
                    case 0:
                        credentialList = parseCredentials(jsonObject);
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                ExceptionLogger.logException(TAG, e);
            }
        }

        return  credentialList;
    }

    /**
     * Builds one Credentials per element of the "map" array, with "tid" as the name and "stid" as
     * the password. A malformed element is logged and skipped, so a three-element map whose second
     * entry lacks "stid" yields two credentials, and a missing "map" yields an empty list.
     */
    private ArrayList<Credentials> parseCredentials(final JSONObject jsonObject){
        ArrayList<Credentials> credentialList = new ArrayList<Credentials>();

        try{
            JSONArray mapList = jsonObject.getJSONArray("map");

            for(int i = 0; i < mapList.length(); i++){
                try{
                    JSONObject mapObj = mapList.getJSONObject(i);
                    Credentials credentials = new Credentials();
                    credentials.setName(mapObj.getString("tid"));
                    credentials.setPassword(mapObj.getString("stid"));
                    credentialList.add(credentials);
                }catch (JSONException e){
                    ExceptionLogger.logException(TAG, e);
                }
            }

        }catch (JSONException e){
            ExceptionLogger.logException(TAG, e);
        }
        return credentialList;
    }

    /**
     * Posts the profile-id request as UTF-8 bytes to the correlation-map URL from NetworkUrlMgr
     * and stores any credentials found. It runs after fetchThumbnails receives service data, and
     * again from parseResponse after a token refresh.
     */
    private void refreshCorrelationLinks(){
        String xmlString = RequestJsonBuilder.buildProfileIdRequest(appContext);

        String response = NetworkHelper.postBytes(appContext,
                NetworkUrlMgr.FACEBOOK_TID_MAP_GET_URL.getUrl(), EncodingUtils.getBytes(xmlString, "UTF-8"), false, false);
        LogRouter.debug(TAG, "GetCorrelationLinksAsyncTask:"+response);
        ArrayList<Credentials> credentialList = parseResponse(response);

        // An empty list covers a failed post, a non-zero code and the 1031 retry path; in each
        // case nothing is written.
        if(!credentialList.isEmpty()){
            saveCorrelationLinks(credentialList);
        }
    }

    /**
     * Passes the whole list to SyncStateManager.insertItemsWithSource in one call; an empty list
     * writes nothing.
     */
    private void saveCorrelationLinks(final ArrayList<Credentials> credentialList){
        /*
        Update the Fb Correlation links
         */
        if(credentialList.size() > 0){
            SyncStateManager syncStateManager1 = SyncStateManager.getInstance(appContext);
            syncStateManager1.insertItemsWithSource(credentialList);
        }
    }

    /**
     * Flushes one batch: queued delete operations run as a single applyBatch first, then the
     * insert rows go through one bulkInsert. Null or empty lists are skipped. A RemoteException or
     * OperationApplicationException is logged and swallowed, so the caller carries on, and that
     * batch is not tried again once the lists are replaced.
     */
    private void applyDatabaseChanges(ArrayList<ContentValues> listOfCVs, ArrayList<ContentProviderOperation>operations){
        try {
            if(null != operations) {
                if(operations.size() > 0 ) {
                    // Only delete operations are ever queued, so the result count logged is the
                    // number of deletes applied.
                    ContentProviderResult[] results = appContext.getContentResolver().applyBatch("mcafee.xd1", operations);
                    LogRouter.debug(TAG, "Values Deleted = "+results.length);
                }
            }

            if(null != listOfCVs ) {
                if (listOfCVs.size() > 0 ) {
                    LogRouter.debug(TAG, "Bulk Insert started size="+listOfCVs.size());
                    // bulkInsert returns how many rows the provider accepted, which may differ
                    // from listOfCVs.size().
                    int insetCount = appContext.getContentResolver().bulkInsert(
                            ProviderContracts.FileList2.CONTENT_URI, listOfCVs
                            .toArray(new ContentValues[listOfCVs.size()]));
                    LogRouter.debug(TAG, "Values Inserted = "+insetCount);
                }
            }
        } catch (RemoteException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (OperationApplicationException e) {
            ExceptionLogger.logException(TAG, e);
        }
    }

    /**
     * Reads exactly length bytes, looping because read may return fewer than asked. For example,
     * 20000 bytes arrive as chunks of at most 8192, 8192 and 3616. Zero returns an empty array
     * without reading, a negative length throws IOException, and an early end of stream throws
     * EOFException.
     */
    private static byte[] readBytes(final DataInputStream in, final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // Starting capacity is capped at 8192, so a large declared length only grows the buffer as
        // bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Decides whether a FileList2 row already exists for the record, so that only new records are
     * queued for insert. Records from source 0 or the primary source are matched on tid, device id
     * and cached profile id. Records from a known source that was not added locally go through
     * isSourceMatch. An unknown or locally added source returns false.
     */
    private boolean isEntryPresent(final ThumbnailList thumbnailList){
        boolean searchPrimary = 0L == thumbnailList.mSourceId;
        if (!searchPrimary) {
            searchPrimary = SourceFactory.getFactory(appContext).getPrimarySourceId() == thumbnailList.mSourceId;
        }
        final SyncStateManager syncStateManager = SyncStateManager.getInstance(appContext);
        if (searchPrimary) {
            // deviceId here holds the cached profile id, the same value written to the data1
            // column on insert.
            final String deviceId = syncStateManager.getCachedProfileId();
            return syncStateManager.hasEntry(thumbnailList.tid, thumbnailList.deviceid, deviceId);
        } else {
            final SourceFactory sourceFactory = SourceFactory.getFactory(appContext);
            final ISource source = sourceFactory.getSource(thumbnailList.mSourceId);
            if (null != source && !source.isAddedLocally()) {
                return syncStateManager.isSourceMatch(thumbnailList.tid, thumbnailList.deviceid);
            }
        }
        return false;
    }

    /**
     * A null list means the reply had no trailing service-detail records; otherwise all of them
     * are inserted in one call.
     */
    private void saveServiceDetails (final ArrayList<ServiceDetails> serviceDetailsList){
        if(serviceDetailsList != null){
            SyncStateManager syncStateManager = SyncStateManager.getInstance(appContext);
            syncStateManager.insertItems(serviceDetailsList);
        }

    }
    /**
     * For each response, tokens are saved only when present, metas always, and configs only when
     * present. Each call is keyed by the response status (a tid or looked-up file id), the cached
     * profile id and the message (the device id), as set in fetchThumbnails.
     */
    private void saveServiceResponses(final ArrayList<ServiceResponse> serviceResponseList){
        if(serviceResponseList != null){
            SyncStateManager syncStateManager = SyncStateManager.getInstance(appContext);

            for (ServiceResponse items : serviceResponseList){
                if(items.getTokens().size() > 0){
                    syncStateManager.saveAndInsertItems(items.getStatus() , syncStateManager.getCachedProfileId(), items.getMessage(), items.getTokens());
                }
                syncStateManager.saveAndInsertTransfers(items.getStatus() , syncStateManager.getCachedProfileId(), items.getMessage(), items.getMetas());
                if(items.getConfigs().size() > 0 ){
                    syncStateManager.saveAndInsertEntries(items.getStatus() , syncStateManager.getCachedProfileId(), items.getMessage(), items.getConfigs());
                }
            }
        }
    }

    /**
     * params[0] is the URL and params[1] the request body; both must be present because params[1]
     * is logged first. The method always returns null, and entities reach the caller only through
     * publishProgress. The reply starts with an int code, then an int length and that many bytes
     * of description.
     */
    @Override
    public List<ThumbnailviewEntity> fetchThumbnails(String... params) {
        LogRouter.debug(TAG,this.getClass().getSimpleName()+":inside do in background backgroundbytesfetch task "+params[1]);
        int count = 0;
        int requestCode = 0;
        InputStream post_response_stream = null;
        ArrayList<ThumbnailviewEntity> thumbnailviewEntityList = null;
        ArrayList<ServiceResponse> serviceResponseList = null;
        ArrayList<ServiceDetails> serviceDetailsList = null;
        batchSize = 10;
        ArrayList<ContentValues> listOfCVs = null;
        String cachedProfileId;
        ArrayList<ContentProviderOperation>operations= null ;
        // Returns null when the request fails, which leads to the else branch below.
        post_response_stream = NetworkHelper.openPostStream(appContext, params[0],
                EncodingUtils.getBytes(params[1], "UTF-8"), false, false);
        fetchedCount = 0;

        new MimeTypes();
        // The lock is taken before the try so that the unlock in finally always pairs with it,
        // even when parsing throws or the task is cancelled.
        ThumbnailSyncer.FILE_LIST_LOCK.lock();
        try {
            if (null != post_response_stream) {
                thumbnailviewEntityList = new ArrayList<ThumbnailviewEntity>();
                DataInputStream dataInStream = new DataInputStream(post_response_stream);
                requestCode = dataInStream.readInt();
                byte[] errorDescription;
                String errorDesc = null;
                int length;
                length = dataInStream.readInt();
                errorDescription = readBytes(dataInStream, length);
                // This string and every later one is decoded with the platform default charset.
                errorDesc = new String(errorDescription);
                LogRouter.debug(TAG,"Response = "+requestCode+"Description = "+errorDesc);

                switch (requestCode) {
                    // A success body holds an int file count, that many file records, then an int
                    // count of service-detail records and those records.
                    case 0:
                        SyncStateManager syncStateManager = SyncStateManager.getInstance(appContext);
                        cachedProfileId = syncStateManager.getCachedProfileId();
                        String deviseId = null;
                        int fileCount = 0;
                        fileCount = dataInStream.readInt();
                        LogRouter.debug(TAG,this.getClass().getSimpleName()+":fileCount = "+fileCount);

                        // listener.onStart is called only when the reply lists no files.
                        if(fileCount <= 0) {
                            listener.onStart();
                        }

                        // Without files, listOfCVs, operations and serviceResponseList stay null,
                        // and the flush and save methods skip null lists.
                        if (fileCount > 0) {
                            listOfCVs = new ArrayList<ContentValues>() ;
                            operations=new ArrayList<ContentProviderOperation>();
                            serviceResponseList = new ArrayList<ServiceResponse>();

                        }
                        ThumbnailList thumbnailListdata;
                        byte[] fileData = null;
                        int fileNameLen = 0;
                        String fileName = null;
                        String filePath = null;
                        String tid = null;
                        String mdt = null;
                        long size = 0;
                        String cacheFileName;
                        String mimetype = null;
                        String mOperation = null;
                        int deviceIdSize = 0;
                        int filePathSize = 0;
                        int cacheSize = 0;
                        int mdtlen = 0;
                        DateBuckets.Bucket bucket;
                        boolean isFolder = false;
                        boolean isBoxPlugin = false;
                        // Record layout: device id, int tid, file name, file path, one
                        // length-prefixed field read only to advance, operation, mdt, long size,
                        // mimetype, etag, a one-byte folder flag and an int cache size. Non-folder
                        // records then carry the cache bytes, configs, metas and tokens.
                        for (int i = 0; i < fileCount; i++) {
                            // Returning null still runs finally, so entities already parsed are
                            // published, queued changes are applied and the lock is released.
                            if(isCancelled()){
                                return null;
                            }
                            thumbnailListdata = new ThumbnailList();
                            deviceIdSize = dataInStream.readInt();
                            fileData = readBytes(dataInStream, deviceIdSize);
                            deviseId = new String(fileData);
                            thumbnailListdata.deviceid = deviseId;
                            // A record counts as isBoxPlugin when XD1SourceUtils recognises the
                            // device id or when the tid is -1.
                            isBoxPlugin = XD1SourceUtils.isCloudDeviceId(thumbnailListdata.deviceid, appContext);

                            // The int is stored as its decimal string, so -1 becomes "-1" and
                            // parses back to -1 below.
                            tid = (dataInStream.readInt()) + "";
                            thumbnailListdata.tid = tid;
                            if(tid != null && (Integer.parseInt(tid) == -1)){
                                isBoxPlugin = true;
                            }

                            fileNameLen = dataInStream.readInt();
                            fileData = readBytes(dataInStream, fileNameLen);
                            fileName = new String(fileData);

                            thumbnailListdata.fileName = fileName;
                            LogRouter.debug(TAG,this.getClass().getSimpleName()+":: tid="+tid+":fileName="+fileName);

                            filePathSize = dataInStream.readInt();
                            fileData = readBytes(dataInStream, filePathSize);
                            filePath = new String(fileData);
                            thumbnailListdata.filePath = filePath;

                            mdtlen = dataInStream.readInt();
                            fileData = readBytes(dataInStream, mdtlen);

                            int operationSize = dataInStream.readInt();
                            fileData = readBytes(dataInStream, operationSize);
                            mOperation = new String(fileData);
                            thumbnailListdata.operation = mOperation;

                            int mdtsize = dataInStream.readInt();
                            fileData = readBytes(dataInStream, mdtsize);
                            mdt = new String(fileData);
                            thumbnailListdata.mdt = mdt;

                            size = dataInStream.readLong();
                            thumbnailListdata.size = size;

                            int mimetypeSize = dataInStream.readInt();
                            fileData = readBytes(dataInStream, mimetypeSize);
                            mimetype = new String(fileData);

                            // Video is checked first, then image; otherwise a positive document
                            // code for path plus name marks a document. If none match, no type
                            // flag is set.
                            if (MimeTypes.isVideoMime(mimetype)) {
                                thumbnailListdata.setVideo(true);
                            }else if (MimeTypes.isImageMime(mimetype)) {
                                thumbnailListdata.setPhoto(true);
                            } else if (MimeTypes.getDocumentTypeCode(thumbnailListdata.filePath+thumbnailListdata.fileName)> 0){
                                thumbnailListdata.setDoc(true);
                            }
                            int etagSize = dataInStream.readInt();
                            // The etag bytes are read only to keep the stream aligned.
                            fileData = readBytes(dataInStream, etagSize);

                            isFolder = dataInStream.read() == 0 ? false : true;
                            cacheSize = dataInStream.readInt();

                            // Folder records end after the cache size int, so none of the later
                            // fields are read, no entity is built and nothing is queued.
                            if(isFolder){
                                LogRouter.info(TAG, "ignore adding any folder");
                            } else {
                                thumbnailListdata.mSourceId = SourceFactory.getFactory(appContext).getSourceId(deviseId);
                                // For example, device id "abc" and tid "42" give "abc_42".
                                cacheFileName=deviseId+"_"+tid;
                                // The cache bytes are always consumed when cacheSize is positive,
                                // even if they are then not written, so the next field lines up.
                                if (cacheSize > 0) {
                                    fileData = readBytes(dataInStream, cacheSize);

                                    if (!isBoxPlugin) {
                                        // writeFile gets source id 0 for the primary source and
                                        // the record's own source id otherwise.
                                        long srcId = 0L;
                                        if (!isPrimarySource(thumbnailListdata.mSourceId)) {
                                            srcId = thumbnailListdata.mSourceId;
                                        }
                                        // Without the "auto.key" preference the bytes are dropped.
                                        // With it, writeFile receives the SHA-256 digest of that
                                        // key string.
                                        String key = SyncStateManager.getInstance(appContext).getStringPref2("auto.key", null);
                                        if (key != null) {
                                            byte[] digKey = AutoKeyCrypto.sha256(key);
                                            ThumbnailCacheManager.getInstance(appContext)
                                                    .writeFile(appContext, srcId, cacheFileName, digKey, fileData);
                                        }
                                    }

                                }
                                // The name is stored even when no bytes were written for it.
                                thumbnailListdata.cacheFileName = cacheFileName;
                                // The bucket's label and start time from mdt become the entity's
                                // date and startDate.
                                bucket = DateBuckets.bucketForString(mdt);
                                // i1 is reused as the count for configs, then metas, then tokens.
                                // Each config is four length-prefixed strings: appKey, appSecret,
                                // callbackUrl and endpoint.
                                int i1 = dataInStream.readInt();

                                ArrayList<ServiceConfig> serviceConfigs = new ArrayList<ServiceConfig>();

                                for (int k = 0; k < i1; k++) {
                                    int configLen = dataInStream.readInt();
                                    ServiceConfig serviceConfig = new ServiceConfig();
                                    fileData = readBytes(dataInStream, configLen);
                                    serviceConfig.setAppKey(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceConfig.setAppSecret(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceConfig.setCallbackUrl(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceConfig.setEndpoint(new String(fileData));
                                    serviceConfigs.add(serviceConfig);
                                }

                                // Each meta is three strings. tagNames removes repeated service
                                // ids, so ids A, B, A give the tags A and B, in HashMap order
                                // rather than stream order.
                                i1 = dataInStream.readInt();
                                ArrayList<ServiceMeta> serviceMetas = new ArrayList<ServiceMeta>();
                                HashMap<String,String> tagNames =new HashMap<String, String>();

                                for (int k = 0; k < i1; k++) {
                                    int metaLen = dataInStream.readInt();
                                    ServiceMeta serviceMeta = new ServiceMeta();
                                    fileData = readBytes(dataInStream, metaLen);
                                    serviceMeta.setServiceId(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceMeta.setServiceName(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceMeta.setServiceType(new String(fileData));
                                    serviceMetas.add(serviceMeta);
                                    if(!tagNames.containsKey(serviceMeta.getServiceId())){
                                        tagNames.put(serviceMeta.getServiceId(), serviceMeta.getServiceId());
                                    }
                                    LogRouter.info(TAG,"Tag Received for file:"+thumbnailListdata.fileName+" is "+serviceMeta.getServiceId());
                                }

                                // Each token is three strings: access token, refresh token and
                                // token type.
                                i1 = dataInStream.readInt();
                                ArrayList<ServiceToken> serviceTokens = new ArrayList<ServiceToken>();
                                for (int k = 0; k < i1; k++) {
                                    int tokenLen = dataInStream.readInt();
                                    ServiceToken serviceToken = new ServiceToken();
                                    fileData = readBytes(dataInStream, tokenLen);
                                    serviceToken.setAccessToken(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceToken.setRefreshToken(new String(fileData));
                                    fileData = readBytes(dataInStream, dataInStream.readInt());
                                    serviceToken.setTokenType(new String(fileData));
                                    serviceTokens.add(serviceToken);
                                }
                                // A ServiceResponse is built for every non-folder record,
                                // isBoxPlugin ones included. For those, the status is the file id
                                // looked up from device id and path instead of the tid.
                                ServiceResponse serviceResponse = new ServiceResponse();
                                serviceResponse.setMessage(deviseId);
                                String statusStr = tid;
                                if(isBoxPlugin){
                                    statusStr = syncStateManager.lookupFileId(thumbnailListdata.deviceid, thumbnailListdata.filePath);
                                }
                                serviceResponse.setStatus(statusStr);
                                serviceResponse.setConfigs(serviceConfigs);
                                serviceResponse.setMetas(serviceMetas);
                                serviceResponse.setTokens(serviceTokens);
                                serviceResponseList.add(serviceResponse);
                                // Only records that are not isBoxPlugin and whose device is not in
                                // the unlink list produce an entity and a database change.
                                if (!isBoxPlugin) {
                                    if(!SyncStateManager.getInstance(appContext).getUnlinkDeviceIds().contains(thumbnailListdata.deviceid)){
                                        List<String> tags = new ArrayList<String>();
                                        for (Map.Entry<String,String> entry : tagNames.entrySet()){
                                            tags.add(entry.getKey());
                                        }
                                        ThumbnailviewEntity thumbnailviewEntityData = new ThumbnailviewEntity();
                                        thumbnailviewEntityData.setFolderTagList(tags);
                                        thumbnailviewEntityData.date = bucket.label;
                                        thumbnailviewEntityData.startDate = bucket.startMillis;
                                        thumbnailviewEntityData.getThumbnailList().add(
                                                thumbnailListdata);
                                        thumbnailviewEntityList.add(thumbnailviewEntityData);
                                        ++count;
                                        ++fetchedCount;
                                        // The flush runs before this record's delete or insert is
                                        // queued, so that change lands in the next batch. With 60
                                        // entities, flushes happen at 10, 35 and 60, and finally
                                        // publishes the empty list that follows.
                                        if (count >= batchSize) {
                                            if(thumbnailviewEntityList.size() > 0) {
                                                publishProgress(thumbnailviewEntityList);
                                            }
                                            batchSize = 25;
                                            thumbnailviewEntityList = new ArrayList<>();
                                            applyDatabaseChanges(listOfCVs, operations);
                                            operations = new ArrayList<ContentProviderOperation>();
                                            listOfCVs = new ArrayList<ContentValues>();
                                            count = 0;
                                        }
                                        // After cancellation the entity is still published, but no
                                        // database change is queued for it.
                                        if(!isCancelled()){
                                            // A delete removes rows matching tid, device id and
                                            // cached profile id. Any other operation inserts a row
                                            // only when isEntryPresent finds none; when a row
                                            // exists, nothing is queued.
                                            if("delete".equals(thumbnailListdata.operation)){
                                                String whereClause="fileId=? AND deviceId=? AND data1=?";
                                                operations.add(ContentProviderOperation.newDelete(ProviderContracts.FileList2.CONTENT_URI)
                                                        .withSelection(whereClause, new String[]{thumbnailListdata.tid,thumbnailListdata.deviceid,cachedProfileId})
                                                        .build());
                                            } else if (!isEntryPresent(thumbnailListdata)) {
                                                ContentValues cv = new ContentValues();
                                                cv.put("filename", thumbnailListdata.fileName);
                                                cv.put("fileId", thumbnailListdata.tid);
                                                cv.put("path", thumbnailListdata.filePath);
                                                cv.put("lastmodified", thumbnailListdata.mdt);
                                                cv.put("data1", cachedProfileId);
                                                cv.put("deviceId", thumbnailListdata.deviceid);
                                                cv.put("sizeinbytes", thumbnailListdata.size);
                                                cv.put("mimetype", mimetype);
                                                // Rows from this path are stored with iscloudfile 0,
                                                // and the raw mimetype string is kept.
                                                cv.put("iscloudfile", 0);
                                                listOfCVs.add(cv);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Each service-detail record is an int url, a user string, an int token
                        // and a secret string; both ints are stored as decimal strings.
                        fileCount = dataInStream.readInt();

                        if (fileCount > 0) {
                            serviceDetailsList = new ArrayList<ServiceDetails>();
                            for (int i = 0; i < fileCount; i++) {
                                ServiceDetails serviceDetails = new ServiceDetails();
                                byte[] dataBytes;
                                serviceDetails.setUrl(dataInStream.readInt() + "");
                                dataBytes = readBytes(dataInStream, dataInStream.readInt());
                                serviceDetails.setUser(new String(dataBytes));
                                serviceDetails.setToken(dataInStream.readInt() + "");
                                dataBytes = readBytes(dataInStream, dataInStream.readInt());
                                serviceDetails.setSecret(new String(dataBytes));
                                serviceDetailsList.add(serviceDetails);
                            }
                        }

                        break;
                    // The retry reruns this method with the same params. It resets fetchedCount
                    // and runs its own finally, and its return value is not used.
                    case 1031:
                        LogRouter.info(TAG, "Auth token is invalid refresh it");
                        if(retryCount < 2){
                            TokenRefresher refresher = TokenRefresher.getInstance();
                            boolean isRefreshed = refresher.refreshToken(appContext);
                            if(isRefreshed){
                                retryCount = retryCount + 1;
                                fetchThumbnails(params);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // thumbnailListEntityList is still null here, so this call and the one in finally
                // both publish null.
                publishProgress(thumbnailviewEntityList);
                listener.onFinished();
            }
        } catch (Exception e) {
            // Any parse or I/O failure, including an early end of stream, ends the loop. Entities
            // and changes gathered so far are still handled in finally.
            listener.onFinished();
            ExceptionLogger.logException(TAG, e);
        } finally {
            // Publishing the remainder, applying the last batch and unlocking come before the
            // correlation request and the service saves, so that network call and those writes run
            // without the lock.
            publishProgress(thumbnailviewEntityList);
            applyDatabaseChanges(listOfCVs,operations);
            ThumbnailSyncer.FILE_LIST_LOCK.unlock();

            // Correlation links are fetched again only when the reply carried service responses or
            // service details.
            if((null != serviceResponseList && !serviceResponseList.isEmpty()) || (null != serviceDetailsList && !serviceDetailsList.isEmpty())){
                refreshCorrelationLinks();
            }

            saveServiceResponses(serviceResponseList);
            saveServiceDetails(serviceDetailsList);

            if (post_response_stream != null) {
                try {
                    post_response_stream.close();
                } catch (final IOException e) {
                    ExceptionLogger.logException(TAG, e);
                }
            }
            // Resetting here makes the next run's first batch hold 10 again.
            batchSize = 10;
        }
        return null;
    }

    /**
     * fetchedCount is passed to the listener's onError before the superclass delivers the data.
     * After a 1031 retry it holds the nested run's count.
     */
    @Override
    protected void deliverResult(List<ThumbnailviewEntity> data) {
        listener.onError(fetchedCount);
        super.deliverResult(data);
    }
}
