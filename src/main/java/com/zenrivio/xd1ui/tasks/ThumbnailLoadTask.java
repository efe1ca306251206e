/*
 * Streams a JSON reply from a POST and turns each item into a ThumbnailviewEntity while the reply
 * is still being read. fetchThumbnails opens the stream, reads the reply code, and on success
 * hands the item array to parseThumbnails, which calls parseThumbnail per element. Each item's
 * thumbnail image is decoded and cached, a one-entry list is published as progress, and the item's
 * row in the file-list provider is inserted or deleted. The full list reaches the listener's
 * onResult through onPostExecute, and partial lists reach onPartialResult.
 */
package com.zenrivio.xd1ui.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.DateBuckets;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * ThumbnailLoadTask
 * A task that load contents from server.
 */
public class ThumbnailLoadTask extends AsyncTask<String, List<ThumbnailviewEntity>, List<ThumbnailviewEntity>> {
    private final static String TAG = ThumbnailLoadTask.class.getSimpleName();

    /**
     * Holds the application context, used for the cache, the settings store and the content
     * resolver throughout parsing.
     */
    protected Context appContext = null;
    protected ThumbnailListener listener = null;

    /**
     * Common constructor of ThumbnailLoadTask.
     *
     * @param context  The context; its application context is kept.
     * @param listener The listener to get the result.
     */
    public ThumbnailLoadTask(Context context, ThumbnailListener listener) {
        appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Parse a thumbnail object from server.
     *
     * @param reader      The JsonReader instance to be used for response.
     * @param entityList  The entity list of the caller.
     * @return The thumbnail object parsed from server.
     * @see com.zenrivio.storage.ThumbnailList
     */
    private ThumbnailList parseThumbnail(JsonReader reader, List<ThumbnailviewEntity> entityList) {

        // Fields default to empty strings, so a missing key in an item leaves an empty value
        // rather than null.
        String mdt = "";
        String name;
        String thumbnailString = "";
        String tid = "";
        String filename = "";
        String videoMime = "";
        String deviceName = "";
        String cspDeviceId = null;
        ThumbnailList thumbnail = new ThumbnailList();
        // entities holds only this item for publishing, while entityList is the caller's running
        // list of all items.
        List<ThumbnailviewEntity> entities = new ArrayList<ThumbnailviewEntity>();
        // At most one row ends up in each list, so provider writes happen once per item rather
        // than once per reply.
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        ArrayList<ContentProviderOperation> valuesToDelete = new ArrayList<ContentProviderOperation>();
        try {
            reader.beginObject();
            SyncStateManager syncStateManager = SyncStateManager.getInstance(appContext);
            // The cached profile id is stored in the data1 column and used to scope the lookups
            // for duplicates and deletes.
            cspDeviceId = syncStateManager.getCachedProfileId();
            MimeTypes mimeType = new MimeTypes();
            while (reader.hasNext() && reader.peek() != JsonToken.NULL) {
                name = reader.nextName();
                if (name.equals("mdt")) {
                    mdt = reader.nextString();
                } else if (name.equals("fn")) {
                    filename = reader.nextString();
                    LogRouter.info(TAG, "FileName rx= " + filename);
                } else if (name.equals("ltnail")) {
                    // A null thumbnail is consumed with skipValue, and an empty byte array is
                    // later saved in its place.
                    if (reader.peek() != JsonToken.NULL){
                        thumbnailString = reader.nextString();
                    } else {
                        reader.skipValue();
                        thumbnailString = null;
                    }
                } else if (name.equals("tid")) {
                    tid = reader.nextString();
                } else if (name.equals("mtype")) {
                    videoMime = reader.nextString();
                } else if (name.equals("deviceid")) {
                    deviceName = reader.nextString();
                } else if (name.equals("fp")) {
                    thumbnail.filePath = reader.nextString();
                    LogRouter.info(TAG, "FileNamePath rx= " + thumbnail.filePath);
                } else if (name.equals("size")) {
                    // Size is sent as a numeric string and parsed to a long.
                    long fileSize = Long.parseLong(reader.nextString());
                    thumbnail.size = fileSize;
                } else if (name.equals("operation") && reader.peek() != JsonToken.NULL) {
                    thumbnail.operation = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            DateBuckets.Bucket bucket = DateBuckets.bucketForString(mdt);

            // Classification order: video MIME first, then image MIME, otherwise a document if
            // path plus file name yields a positive type code.
            if (MimeTypes.isVideoMime(videoMime)) {
                thumbnail.setVideo(true);
            } else if (MimeTypes.isImageMime(videoMime)) {
                thumbnail.setPhoto(true);
            } else {
                String path = thumbnail.filePath + filename;
                if (MimeTypes.getDocumentTypeCode(path) > 0) {
                    thumbnail.setDoc(true);
                }
            }
            byte[] data = new byte[0];
            if (thumbnailString != null){
                data = Base64.decode(thumbnailString, android.util.Base64.DEFAULT);
            }

            thumbnail.mSourceId = SourceFactory.getFactory(appContext).getSourceId(deviceName);
            // The cache file name joins the device id and item id, for example device "abc" and
            // tid "42" give "abc_42".
            String filenameWithSource = deviceName + "_" + tid;
            ThumbnailCacheManager.getInstance(appContext).saveFile(filenameWithSource,data,
                    isPrimarySource(thumbnail.mSourceId)? 0 : thumbnail.mSourceId);
            thumbnail.cacheFileName = filenameWithSource;
            thumbnail.setDeviceid(deviceName);
            thumbnail.fileName = filename;
            thumbnail.tid = tid;
            thumbnail.mdt = mdt;
            ThumbnailviewEntity entity = new ThumbnailviewEntity();
            entity.date = bucket.label;
            entity.startDate = bucket.startMillis;
            entity.getThumbnailList().add(thumbnail);
            entities.add(entity);
            entityList.add(entity);

            // A "delete" operation removes the matching row. Any other item is inserted only if no
            // row with the same id, device and profile exists yet.
            if ("delete".equals(thumbnail.operation)) {
                String selection = "fileId=? AND deviceId=? AND data1=?";
                String[] selectionArgs = { thumbnail.tid, thumbnail.deviceid, cspDeviceId };
                ContentProviderOperation entry = ContentProviderOperation.newDelete(ProviderContracts.FileList2.CONTENT_URI)
                        .withSelection(selection, selectionArgs).build();
                valuesToDelete.add(entry);
            } else if (!syncStateManager.hasEntry(thumbnail.tid, thumbnail.deviceid, cspDeviceId)) {
                ContentValues value = new ContentValues();
                value.put("filename", thumbnail.fileName);
                value.put("fileId", thumbnail.tid);
                value.put("path", thumbnail.filePath);
                value.put("lastmodified", thumbnail.mdt);
                value.put("data1", cspDeviceId);
                value.put("deviceId", thumbnail.deviceid);
                value.put("sizeinbytes", thumbnail.size);
                value.put("mimetype", videoMime);
                values.add(value);
            }
            // The object is closed only after the item is built, so the reader sits at the next
            // array element when this returns.
            reader.endObject();
        } catch (IOException e) {
            // An IOException is logged, and the item, possibly incomplete, is still published and
            // its provider changes still applied.
            ExceptionLogger.logException(TAG, e);
        }
        // Publishing per item lets the listener show results on the main thread before the whole
        // reply is read.
        publishProgress(entities);

        try {
            if (values != null && values.size() > 0) {
                int result = appContext.getContentResolver().bulkInsert(ProviderContracts.FileList2.CONTENT_URI,
                        values.toArray(new ContentValues[values.size()]));
                LogRouter.debug(TAG, "Values Inserted = " + result);
            }
            if (valuesToDelete != null && valuesToDelete.size() > 0) {
                // Deletes go through a batch against the provider authority, while inserts use
                // bulkInsert on the file-list URI.
                ContentProviderResult[] result = appContext.getContentResolver().applyBatch(
                        "mcafee.xd1", valuesToDelete);
                LogRouter.debug(TAG, "Values Deleted = " + result.length);
            }
        } catch (RemoteException e) {
            ExceptionLogger.logException(TAG, e);
        } catch (OperationApplicationException e) {
            ExceptionLogger.logException(TAG, e);
        }

        LogRouter.debug(TAG, "parsing thumbnail completes. thumbnail = " + thumbnail);
        return thumbnail;
    }

    /**
     * Parse a ThumbnailviewEntity object from server.
     *
     * @param reader The JsonReader instance to be used for response.
     * @return The ThumbnailviewEntity object parsed from server.
     */
    private List<ThumbnailviewEntity> parseThumbnails(final JsonReader reader) throws IOException {
        List<ThumbnailviewEntity> records = new ArrayList<ThumbnailviewEntity>();
        reader.beginArray();
        // Items are appended to records by parseThumbnail. Null array elements are skipped.
        while (reader.hasNext()) {
            // Cancel the task directly if task is cancelled.
            if (isCancelled()) {
                // A cancelled task returns null at once and leaves the reader inside the array.
                records = null;
                return records;
            } else if (reader.peek() != JsonToken.NULL) {
                parseThumbnail(reader, records);
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
        return records;
    }

    /**
     * Post a request and fetch files or thumbnails from server.
     *
     * @param params The url and payload
     * @return The result parsed from server.
     */
    protected List<ThumbnailviewEntity> fetchThumbnails(final String... params) {
        InputStream instream = null;
        List<ThumbnailviewEntity> result = null;
        // params[0] is the URL and params[1] the request body, and both must be present. A null
        // stream skips parsing, and the result stays null.
        instream = NetworkHelper.openPostStream(appContext, params[0], EncodingUtils.getBytes(params[1], "UTF-8"), false, false);
        String state = null;

        if (instream != null) {
            try {
                JsonReader reader = new JsonReader(new InputStreamReader(instream));
                reader.beginObject();
                // The first member is taken as the code and the second as a state string, without
                // checking their names. The code must be a numeric string.
                String name = reader.nextName();
                LogRouter.debug(TAG, "name:" + name);
                String code = reader.nextString();
                name = reader.nextName();
                state = reader.nextString();
                LogRouter.debug(TAG, "name:" + state);
                // Only code 0 reads the third member as the item array. Any other code leaves
                // result null.
                switch (Integer.parseInt(code)) {
                case 0:
                    name = reader.nextName();
                    LogRouter.debug(TAG, "name:" + name);
                    result = parseThumbnails(reader);
                    break;
                default:
                    // NO OP
                    break;
                }
                // Remaining members are skipped so that endObject sees the end of the top-level
                // object.
                while (reader.hasNext()) {
                    name = reader.nextName();
                    reader.skipValue();
                }
                reader.endObject();

                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in every case once it was opened, including after a parse
                // error.
                if (null != instream) {
                    try {
                        instream.close();
                    } catch (IOException e) {
                        ExceptionLogger.logException(TAG, e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Notify listener for the result of thumbnails/files.
     *
     * @param contents The files or thumbnails.
     * @see ThumbnailList
     */
    protected void deliverResult(final List<ThumbnailviewEntity> contents) {
        // The result may be null, which happens after a failed request or a non-zero code.
        if (listener != null)
            listener.onResult(contents);
    }

    /**
     * Notify listener for the current result of thumbnails/files.
     *
     * @param contents The files or thumbnails.
     * @see ThumbnailList
     */
    protected void deliverProgress(final List<ThumbnailviewEntity>... contents) {
        // Each published value is a list holding a single entity, one per parsed item.
        if (listener != null)
            listener.onPartialResult(contents);
    }

    /**
     * The async task to fetch content from server.
     *
     * @params String[] The url and payload.
     *
     * @see ThumbnailLoadTask#fetchThumbnails(String...)
     */
    @Override
    protected List<ThumbnailviewEntity> doInBackground(final String... url) {
        return fetchThumbnails(url);
    }

    /**
     * Deliver the result to listener.
     *
     * @see ThumbnailLoadTask#deliverResult(List)
     */
    @Override
    protected void onPostExecute(final List<ThumbnailviewEntity> result) {
        deliverResult(result);
    }

    /**
     * Deliver the partial result to listener.
     *
     * @see ThumbnailLoadTask#deliverProgress(List[])
     */
    @Override
    protected void onProgressUpdate(final List<ThumbnailviewEntity>... values) {
        deliverProgress(values);
    }

    /**
     * Compares source ID to primary source ID
     *
     * @param sourceId, source id
     *
     * @return true if source ID is not positive or matches the primary source Id. false otherwise
     */
    protected boolean isPrimarySource(long sourceId) {
        // Ids of 0 or below count as primary, like the configured primary source id, which keeps
        // their cache files under 0.
        return sourceId <= 0
                || sourceId == SourceFactory.getFactory(appContext).getPrimarySourceId();
    }

    /**
     * Listener of the result from ThumbnailLoadTask.
     */
    public interface ThumbnailListener {
        /**
         * Called on task started.
         */
        public void onStart();

        /**
         * Called on task finished.
         */
        public void onFinished();

        /**
         * Called on receive a part of result.
         */
        public void onPartialResult(List<ThumbnailviewEntity>... contents);

        /**
         * Called on receive whole result.
         *
         * @param result The result of ThumbnailviewEntity.
         * @see ThumbnailviewEntity
         */
        public void onResult(List<ThumbnailviewEntity> result);

        /**
         * Called when an error occurs.
         */
        public void onError(int errorCode);
    }
}
