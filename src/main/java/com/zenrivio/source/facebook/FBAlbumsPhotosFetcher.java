/*
 * Pulls a user's Facebook albums, album photos and videos over HTTP and turns each parsed JSON
 * item into an FBFileEntity. It also downloads thumbnails and whole files into local caches.
 * fetchAlbums builds one folder entity per album and, when the policy allows videos, appends a
 * synthetic folder named "video_album"; fetchAlbumPhotos sends that folder to fetchVideos and the
 * other albums through paged or batched photo requests. Every entity built by the fetch methods
 * gets its id from a static AtomicLong, so onSyncStart must run before any fetch. Thumbnails are
 * saved under the name deviceId_fileId, and storage changes are queued on PersistentDataStorage
 * and written by applyOperations.
 */
package com.zenrivio.source.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.concurrent.TaskQueue;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.Policy;
import com.zenrivio.source.SyncException;
import com.zenrivio.source.debug.SyncLogger;
import com.zenrivio.source.facebook.resp.FBAlbumPhotosParser;
import com.zenrivio.source.facebook.resp.FBAlbumsParser;
import com.zenrivio.source.facebook.resp.FBVideoParser;
import com.zenrivio.source.facebook.resp.FacebookAlbum;
import com.zenrivio.source.facebook.resp.FacebookBasicDetail;
import com.zenrivio.source.facebook.resp.FacebookPhoto;
import com.zenrivio.source.facebook.resp.FacebookVideo;
import com.zenrivio.source.facebook.resp.Paging;
import com.zenrivio.storage.CloudCacheManager;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works for one FacebookSyncSource, from which it reads the token, source name, policy and
 * persistent storage on each use rather than caching them.
 */
public class FBAlbumsPhotosFetcher {
    private static final String TAG = FBAlbumsPhotosFetcher.class.getSimpleName();

    /**
     * Shared by every instance and null until onSyncStart seeds it; setNewFileId increments before
     * reading, so with a stored last id of 40 the first new entity gets "41".
     */
    private static AtomicLong mFileIdCounter;

    private Context mContext;

    private FacebookSyncSource mFbSyncSource;

    private FBPolicy mFbPolicy;

    private SyncLogger mLogger;

    /**
     * Orders entities by download link string; a null entity or null link sorts before any
     * non-null link, and two such nulls compare equal. fetchExtendedDetails sorts with it before
     * saving thumbnails.
     */
    private static Comparator<FileEntity> linkComparator = new Comparator<FileEntity>() {

        @Override
        public int compare(FileEntity lhs, FileEntity rhs) {
            if (lhs == null || lhs.getDownloadLink() == null)
                return (rhs == null || rhs.getDownloadLink() == null) ? 0 : -1;
            if (rhs == null || rhs.getDownloadLink() == null) return 1;
            return lhs.getDownloadLink().compareTo(rhs.getDownloadLink());
        }
    };

    private boolean mCanFetchThumbnail;

    /**
     * Takes the context from the sync source once; every other value is read from the source when
     * it is needed.
     */
    FBAlbumsPhotosFetcher(FacebookSyncSource fbSyncSource) {
        this.mFbSyncSource = fbSyncSource;
        this.mContext = fbSyncSource.getContext();
    }

    public void setCanFetchThumbnail(boolean canFetchThumbnail) {
        this.mCanFetchThumbnail = canFetchThumbnail;
    }

    /**
     * Maps a parsed album to a folder entity. The album's link becomes the download link, and its
     * photo count becomes the child count, which fetchAlbumPhotos later uses as the initial list
     * capacity.
     */
    private static FBFileEntity fillAndGetFileEntity(FacebookAlbum album, String sourceName,
            long sourceId) {
        FBFileEntity fileEntity = new FBFileEntity();
        fileEntity.setName(album.getName());
        fileEntity.setRemoteId(album.getId());
        fileEntity.setIsFolder(true);
        fileEntity.setSourceName(sourceName);
        fileEntity.setDownloadLink(album.getLink());
        fileEntity.setChildCount(album.getCount());
        fileEntity.setPermission(album.getPrivacy());
        fileEntity.setCanUpload(album.isCan_upload());
        fileEntity.setCreatedTime(album.getCreated_time());
        fileEntity.setLastModifiedTime(album.getUpdated_time());
        fileEntity.setDescription(album.getDescription());
        fileEntity.setType(album.getType());
        fileEntity.setFrom(album.getFrom());
        fileEntity.setLocation(album.getLocation());
        fileEntity.setCoverPhoto(album.getCover_photo());
        fileEntity.setSourceId(sourceId);
        fileEntity.setLocation(album.getLocation());
        return fileEntity;
    }

    /**
     * Parses a timestamp with a numeric zone offset (pattern yyyy-MM-dd'T'HH:mm:ssZ) and rewrites
     * it as yyyy-MM-dd HH:mm:ss in the device's default time zone, with the offset dropped. Any
     * failure, including a null input, is caught and returns the input unchanged.
     */
    public static String formatFacebookFileDate(String fileDate) {
        String formatedDate = fileDate;
        DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                Locale.getDefault());
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date parsedDate = inputFormatter.parse(fileDate);
            formatedDate = format.format(parsedDate);

        } catch (Exception e) {}
        return formatedDate;
    }

    /**
     * Parses only up to the seconds field in the default time zone; DateFormat.parse(String) does
     * not need the whole string, so a trailing offset is ignored. An unparseable value gives 0,
     * but only ParseException is caught, so callers must not pass null.
     */
    public static long getTimeInMS(String fileDate) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        long timeInMs = 0L;
        try {
            timeInMs = formatter.parse(fileDate).getTime();
        } catch (ParseException e) {}
        return timeInMs;
    }

    /**
     * Assumes onSyncStart has already created the shared counter.
     */
    private void setNewFileId(FileEntity entity) {
        entity.setFileId(String.valueOf(mFileIdCounter.incrementAndGet()));
    }

    /**
     * Gets a storage iterator over the given entities and runs one thumbnail download task per
     * entity on a TaskQueue built with 4. Each task saves the thumbnail file, stores its path on
     * the entity and queues a thumbnail update in storage. The loop blocks until the queue is
     * empty after every sixth task and calls applyOperations after each task is enqueued, to write
     * out the updates queued so far.
     */
    public void fetchThumbnailsForAllEntities(List<FileEntity> entityFromParser) {
        PersistentDataStorage pds = mFbSyncSource.getPersistentStorage();
        PersistentDataStorage.EntityIterator iterator = pds.getIterator(entityFromParser);

        // hasNext is checked only once, to decide whether to build a queue at all; the loop itself
        // ends when next() returns null.
        if (iterator.hasNext()) {
            TaskQueue queue = new TaskQueue(4);

            NoOpOperationListener listener = new NoOpOperationListener();
            FileEntity entity = null;
            int queueCount = 0;
            while ((entity = iterator.next()) != null) {
                // Final copies so the anonymous Runnable can capture this iteration's entity and
                // storage.
                final FileEntity entity2 = entity;
                final PersistentDataStorage pds2 = pds;

                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        File file = saveThumbnail(entity2);
                        if (file != null) {
                            entity2.setThumbnailPath(file.getAbsolutePath());
                            pds2.addThumbnailUpdateOperation(entity2);
                        }
                    }

                };

                // Each task is keyed by the entity's file id and carries the entity as data; its
                // listener does nothing when the task finishes.
                TaskQueue.Task task = new TaskQueue.Task(entity.getFileId());
                task.addListener(listener);
                task.data = entity;
                task.runnable = run;

                queue.enqueue(task);

                queueCount++;
                // The counter passes 5 on its sixth increment, so with 14 entities the loop waits
                // after tasks 6 and 12, and the wait after the loop covers the last 2.
                if (queueCount > 5) {
                    queueCount = 0;
                    waitForOperationToComplete(queue);
                }

                pds.applyOperations();
            }
            waitForOperationToComplete(queue);
            queue.shutdown();
        }
    }

    /**
     * Processes the caller's entities in groups of up to 100, asking storage which stored entities
     * match each group, and downloads thumbnails for those. With a null or empty list it pages
     * through storage instead: lastId starts at 0 and moves to the last row id seen, so each
     * request continues after the previous page. The method ends when storage returns nothing.
     */
    public void fetchThumbnailsForAllEntities_old(List<FileEntity> entityFromParser) {
        int entityFromParserSize = entityFromParser != null ? entityFromParser.size() : 0;
        PersistentDataStorage pds = mFbSyncSource.getPersistentStorage();
        List<FileEntity> furtherProcess = new ArrayList<FileEntity>();
        int i = 0;
        FileEntity entity = null;
        // -1 is passed when the caller supplies entities; in that mode lastId is never updated.
        long lastId = entityFromParserSize == 0 ? 0L : -1L;
        int bunchSize = 100;

        while (true) {
            if (entityFromParser != null && i < entityFromParserSize) {
                entity = entityFromParser.get(i);
            } else {
                entity = null;
            }
            i++;

            if (entity != null) {
                furtherProcess.add(entity);
                // A group is closed when it reaches 100 entries or when i + 1 is no longer below
                // the size. For example, with 3 entities the groups are the first two, then the
                // third.
                if (furtherProcess.size() < bunchSize && (i + 1) < entityFromParserSize) {
                    continue;
                }
            }

            // Once the caller's list is used up, the method ends; only the storage-paging mode
            // goes on with an empty group.
            if (entity == null && entityFromParserSize > 0) return;

            List<FileEntity> storageEntities = pds.getStorageEntities(furtherProcess, lastId,
                    bunchSize);
            furtherProcess = new ArrayList<FileEntity>();

            // An empty or null result ends the whole method, even if caller entities are still
            // left unprocessed.
            if (storageEntities == null || storageEntities.size() == 0) {
                return;
            }

            TaskQueue queue = new TaskQueue(4);

            NoOpOperationListener listener = new NoOpOperationListener();
            int queueCount = 0;
            LogRouter.debug(TAG, "Started fetch all thumbnails for the albums");
            try {

                FileEntity entity2 = null;
                // The update part of the for statement calls applyOperations after each entity, so
                // queued thumbnail updates are written while downloads continue.
                for (final Iterator<FileEntity> iterator = storageEntities.iterator(); iterator
                        .hasNext(); pds.applyOperations()) {
                    entity2 = iterator.next();

                    // Records the row id only in storage-paging mode, so the next
                    // getStorageEntities call starts after this row.
                    if (entityFromParserSize == 0) {
                        lastId = entity2.getDbRowId();
                    }

                    final FileEntity entity3 = entity2;
                    final PersistentDataStorage pds2 = pds;

                    Runnable run = new Runnable() {

                        @Override
                        public void run() {
                            File file = saveThumbnail(entity3);
                            if (file != null) {
                                entity3.setThumbnailPath(file.getAbsolutePath());
                                pds2.addThumbnailUpdateOperation(entity3);
                            }
                        }

                    };

                    TaskQueue.Task task = new TaskQueue.Task(entity2.getFileId());
                    task.addListener(listener);
                    task.data = entity2;
                    task.runnable = run;

                    queue.enqueue(task);

                    queueCount++;
                    if (queueCount > 5) {
                        queueCount = 0;
                        waitForOperationToComplete(queue);
                    }
                }
                LogRouter.debug(TAG, "Waiting for all photo fetch to complete");
                waitForOperationToComplete(queue);
                LogRouter.debug(TAG, "Completed all photo fetch operation");
            } catch (Exception e) {
                ExceptionLogger.logException(TAG, e);
            } finally {
                pds.applyOperations();
                queue.shutdown();
                LogRouter.debug(TAG, "Completed fetch all thumbnails for the albums");
            }
        }
    }

    /**
     * Fetches one album with no count passed to the URL builder and onlyDelta false.
     */
    public List<FileEntity> fetchAlbumPhotos(FBFileEntity parentFolder, PersistentDataStorage pds)
            throws SyncException {
        return fetchAlbumPhotos(parentFolder, pds, 0, false);
    }

    /**
     * Handles a single album. The "video_album" folder goes to fetchVideos; any other album must
     * be non-null with a non-negative child count, which is used as the list capacity. The method
     * returns null when the policy denies photos. It stops early, keeping what it has, when a
     * request returns null or a page has no photos, and a JSON error becomes SyncException code 5.
     */
    public List<FileEntity> fetchAlbumPhotos(FBFileEntity parentFolder, PersistentDataStorage pds,
            long fetchCount, boolean onlyDelta) throws SyncException {

        List<FileEntity> fileEntityList = null;
        if (parentFolder != null && parentFolder.getName() != null
                && parentFolder.getName().equals("video_album")) {
            fileEntityList = fetchVideos(parentFolder, pds, fetchCount, onlyDelta);

        } else {
            Paging paging = new Paging();
            fileEntityList = new ArrayList<FileEntity>(parentFolder.getChildCount());
            refreshPolicy();
            if (!mFbPolicy.canFetchPhotos()) {
                LogRouter.error(TAG, "Sync: Album Picture no permission to fetch pictures");
                return null;
            }

            // The first page URL is built from the access token, the album's remote id and
            // fetchCount; later pages use the paging link returned by the server.
            String siCuri = FBUrlBuilder.getAlbumPhotosUri(mFbSyncSource.getSourceToken()
                    .getAccessToken(), parentFolder.getRemoteId(), fetchCount);
            String json = null;

            if (mLogger != null) {}
            String sourceName = mFbSyncSource.getSourceName();
            long sourceId = mFbSyncSource.getSourceToken().getId();

            do {
                // The token is read again for each page so the device id sent matches the source's
                // current token.
                SourceToken token = mFbSyncSource.getSourceToken();
                json = NetworkUtil.httpExec(siCuri, mLogger, false, token.getDeviceId(), mContext);

                if (json == null) {
                    break;
                }

                try {
                    FBAlbumPhotosParser albumPhotosParser = new FBAlbumPhotosParser(json);

                    int size = albumPhotosParser.getPhotosCount();
                    if (size == 0) {
                        LogRouter.error(TAG, "Sync: Album Picture is null or empty");
                        break;
                    } else {
                        LogRouter.debug(TAG, "Sync: albums photo size:" + size);
                    }

                    for (int i = 0; i < size; i++) {
                        FacebookPhoto photo = albumPhotosParser.getPhotoAt(i);
                        if (photo == null) {
                            LogRouter.error(TAG, "Sync: Facebook picture parsing went wrong");
                        } else {
                            FBFileEntity fileEntity = fillAndGetAlbumPhoto(photo, parentFolder,
                                    sourceName, sourceId, mContext);
                            // Ids are assigned in parse order across all pages.
                            setNewFileId(fileEntity);
                            // getTagsAt and getCommentsAt take the same index as getPhotoAt, so
                            // the tags and comments belong to this photo.
                            if (mFbPolicy.canFetchTagsAndComments()) {
                                fileEntity.setTags(albumPhotosParser.getTagsAt(i));
                                fileEntity.setComments(albumPhotosParser.getCommentsAt(i));
                            }
                            fileEntityList.add(fileEntity);
                        }
                    }

                    // getPaging fills the previous Paging object from this response. The do-while
                    // loop repeats only while it has a next link, which then replaces the URL.
                    paging = albumPhotosParser.getPaging(paging);
                    if (paging.hasNext()) {
                        siCuri = paging.getNext();
                    }
                } catch (JSONException e) {
                    throw new SyncException(e.getMessage(), 5);
                }
            } while (paging.hasNext());
        }

        return fileEntityList;
    }

    /**
     * Collects photos for several albums. The "video_album" folder is fetched through fetchVideos
     * first, and the other albums are keyed by remote id, so a duplicate id keeps only the last
     * album. One batch request then fetches the first page of every album, and any further pages
     * are fetched one URL at a time. The method returns null when the policy denies photos or when
     * the batch response is null; in the latter case the videos already gathered are discarded.
     */
    public List<FileEntity> fetchAlbumPhotos(List<FileEntity> albumsList,
            PersistentDataStorage pds, long fetchCount, boolean onlyDelta) throws SyncException {
        LogRouter.verbose(TAG, "fetchAlbumPhotos() " + albumsList);
        List<FileEntity> fileEntityList = new ArrayList<FileEntity>();
        Map<String, FileEntity> albumsMap = new HashMap<String, FileEntity>();

        String sourceName = mFbSyncSource.getSourceName();
        long sourceId = mFbSyncSource.getSourceToken().getId();

        refreshPolicy();
        if (!mFbPolicy.canFetchPhotos()) {
            LogRouter.error(TAG, "Sync: Album Picture no permission to fetch pictures");
            return null;
        }

        if (albumsList != null) {
            for (FileEntity albumsFileEntity : albumsList) {
                if (albumsFileEntity.getName() != null
                        && albumsFileEntity.getName().equals("video_album")) {
                    fileEntityList.addAll(fetchVideos((FBFileEntity) albumsFileEntity, pds,
                            fetchCount, onlyDelta));
                } else {
                    albumsMap.put(albumsFileEntity.getRemoteId(), albumsFileEntity);
                }
            }
        }

        LogRouter.verbose(TAG, "albumIds to fetch " + albumsMap);
        // With only the video folder, or no albums at all, no batch request is made.
        if (albumsMap.size() <= 0) {
            return fileEntityList;
        }
        // All remaining album ids go into one request; the string "100" is passed to the URL
        // builder as given.
        String sicuriBatchUrl = FBUrlBuilder.getBatchAlbumPhotosUri(mFbSyncSource.getSourceToken()
                .getAccessToken(), new ArrayList<String>(albumsMap.keySet()), "100");
        SourceToken token = mFbSyncSource.getSourceToken();
        String albumData = NetworkUtil.httpExec(sicuriBatchUrl, mLogger, false, token.getDeviceId(),
                mContext);
        LogRouter.verbose(TAG, "albumData = " + albumData);

        if (albumData == null)
            return null;

        try {
            String photoJsonObject;
            // The batch body is expected to be a JSON object whose keys are album ids and whose
            // values hold each album's first page as a string.
            JSONObject batchJsonObject = new JSONObject(albumData);
            FBFileEntity albumEntity;
            Paging paging;
            List<FileEntity> albumPhotos = new ArrayList<FileEntity>();
            for (String s : albumsMap.keySet()) {
                // A missing key yields null, so the inner loop breaks at once and that album adds
                // no photos.
                photoJsonObject = batchJsonObject.optString(s, null);
                albumEntity = null;
                paging = new Paging();
                String albumnUri = null;
                do {
                    // albumnUri is null on the first pass, so the page taken from the batch
                    // response is parsed without a new request.
                    if (albumnUri != null) {
                        photoJsonObject = NetworkUtil.httpExec(albumnUri, mLogger, false,
                                token.getDeviceId(), mContext);
                    }

                    if (photoJsonObject == null) {
                        break;
                    }

                    try {
                        FBAlbumPhotosParser albumPhotosParser = new FBAlbumPhotosParser(
                                photoJsonObject);

                        int size = albumPhotosParser.getPhotosCount();
                        if (size == 0) {
                            LogRouter.error(TAG, "Sync: Album Picture is null or empty");
                            break;
                        } else {
                            LogRouter.debug(TAG, "Sync: albums photo size:" + size);
                        }

                        for (int i = 0; i < size; i++) {
                            FacebookPhoto photo = albumPhotosParser.getPhotoAt(i);
                            if (photo == null) {
                                LogRouter.error(TAG, "Sync: Facebook picture parsing went wrong");
                            } else {
                                // Each photo's parent is the album stored under the current key,
                                // so fillAndGetAlbumPhoto links it to the right folder.
                                albumEntity = (FBFileEntity) albumsMap.get(s);
                                FBFileEntity fileEntity = fillAndGetAlbumPhoto(photo, albumEntity,
                                        sourceName, sourceId, mContext);
                                setNewFileId(fileEntity);
                                if (mFbPolicy.canFetchTagsAndComments()) {
                                    fileEntity.setTags(albumPhotosParser.getTagsAt(i));
                                    fileEntity.setComments(albumPhotosParser.getCommentsAt(i));
                                }
                                albumPhotos.add(fileEntity);
                                fileEntityList.add(fileEntity);
                            }
                        }

                        paging = albumPhotosParser.getPaging(paging);
                        if (paging.hasNext()) {
                            albumnUri = paging.getNext();
                        }
                    } catch (JSONException e) {
                        throw new SyncException(e.getMessage(), 5);
                    }
                } while (paging.hasNext());
            }
        } catch (JSONException e) {
            // A batch body that is not a JSON object fails the call with SyncException code 5.
            throw new SyncException(e.getMessage(), 5);
        }
        return fileEntityList;
    }

    /**
     * Builds a photo entity under the given album. If the photo has no name, the text after the
     * last slash of its source URL is used, so a source ending "a/b/pic.jpg" gives "pic.jpg"; in
     * that case the source must be non-null. The creation time is kept as received, while the
     * update time is reformatted by formatFacebookFileDate.
     */
    private static FBFileEntity fillAndGetAlbumPhoto(FacebookPhoto photo,
            FBFileEntity parentFolder, String sourceName, long sourceId, Context mContext) {
        FBFileEntity fileEntity = new FBFileEntity();
        fileEntity.setParent(parentFolder);
        String name = photo.getName();
        fileEntity.setName(TextUtils.isEmpty(name) ? photo.getSource().substring(
                photo.getSource().lastIndexOf("/") + 1) : name);
        fileEntity.setRemoteId(photo.getId());
        fileEntity.setSourceName(sourceName);
        fileEntity.setMimeType("image/jpeg");
        fileEntity.setIsFolder(false);

        // The path holds the thumbnail URL chosen by ThumbnailUtil; downloadThumbnailInternal and
        // fetchThumbnail read from this path, while the download link keeps the full image source.
        fileEntity.setPath(ThumbnailUtil.getProperThumbLink(photo.getPicture(), photo));
        fileEntity.setDownloadLink(photo.getSource());
        fileEntity.setCreatedTime(photo.getCreated_time());
        fileEntity.setLastModifiedTime(formatFacebookFileDate(photo.getUpdated_time()));
        fileEntity.setFrom(photo.getFrom());
        fileEntity.setSourceId(sourceId);
        fileEntity.setLocation(photo.getLocation());
        return fileEntity;
    }

    /**
     * Follows paging until there is no next page and returns all albums collected, followed by the
     * video album when the policy allows videos. A page with no albums returns null. A malformed
     * page throws SyncException code 5.
     */
    public List<FileEntity> fetchAlbums() throws SyncException {
        // The first request uses the albums URL; later pages use the paging link.
        String siCuri = FBUrlBuilder.getAlbumsUri(mFbSyncSource.getSourceToken().getAccessToken());
        Paging paging = new Paging();
        String sourceName = mFbSyncSource.getSourceName();
        long sourceId = mFbSyncSource.getSourceToken().getId();
        List<FileEntity> fileEntityList = null;
        do {
            String json = NetworkUtil.httpExec(siCuri, mLogger, true, mFbSyncSource
                    .getSourceToken().getDeviceId(), mContext);
            try {
                FBAlbumsParser albumsParser = new FBAlbumsParser(json);
                int size = albumsParser.getAlbumsCount();
                LogRouter.debug(TAG, "Sync: Albums size:" + size);
                if (size == 0) {
                    return null;
                }
                // Created on the first non-empty page.
                if (fileEntityList == null) {
                    fileEntityList = new ArrayList<FileEntity>();
                }
                FBFileEntity fileEntity;
                for (int i = 0; i < size; i++) {
                    fileEntity = fillAndGetFileEntity(albumsParser.getAlbumAt(i), sourceName,
                            sourceId);
                    setNewFileId(fileEntity);
                    fileEntityList.add(fileEntity);
                }
                paging = albumsParser.getPaging(paging);
                if (paging.hasNext()) {
                    siCuri = paging.getNext();
                }
            } catch (JSONException e) {
                throw new SyncException(e.getMessage(), 5);
            }
            // The video folder is added only after the last page, and the policy is re-read just
            // before the check.
            if (!paging.hasNext()) {
                refreshPolicy();
                if (mFbPolicy.canFetchVideos()) {
                    FBFileEntity videoAlbum = getDefaultVideoAlbum(sourceName, sourceId);
                    setNewFileId(videoAlbum);
                    fileEntityList.add(videoAlbum);
                }
                return fileEntityList;
            }
        } while (true);
    }

    /**
     * Fetches the user's videos as file entities.
     */
    public List<FileEntity> fetchVideos(FBFileEntity parentFolder, PersistentDataStorage pds,
            long fetchCount, boolean onlyDelta) throws SyncException {

        List<FileEntity> fileEntityList = null;
        // Without a token or an access token, the method returns null before any request.
        if (mFbSyncSource.getSourceToken() == null
                || mFbSyncSource.getSourceToken().getAccessToken() == null) {
            return fileEntityList;
        }
        Paging paging = new Paging();
        fileEntityList = new ArrayList<FileEntity>();
        refreshPolicy();
        if (!mFbPolicy.canFetchVideos()) {
            LogRouter.error(TAG, "Sync: Videos no permission to fetch videos");
            return null;
        }

        // The URL comes from the user's video list, not from parentFolder, so every video is
        // returned whichever folder was passed.
        String siCuri = FBUrlBuilder.getUserVideoUri(mFbSyncSource.getSourceToken()
                .getAccessToken());
        String json = null;
        if (mLogger != null) {}

        String sourceName = mFbSyncSource.getSourceName();
        long sourceId = mFbSyncSource.getSourceToken().getId();

        do {
            SourceToken token = mFbSyncSource.getSourceToken();
            json = NetworkUtil.httpExec(siCuri, mLogger, false, token.getDeviceId(), mContext);

            if (json == null) {
                break;
            }
            try {
                FBVideoParser videoParser = new FBVideoParser(json);
                int size = videoParser.getVideoCount();
                if (size == 0) {
                    LogRouter.error(TAG, "Sync: Album Picture is null or empty");
                    break;
                } else {
                    LogRouter.debug(TAG, "Sync: Videos size:" + size);
                }
                for (int i = 0; i < size; i++) {
                    FacebookVideo video = videoParser.getVideoAt(i);

                    if (video == null) {
                        LogRouter.error(TAG, "Sync: Facebook Video parsing went wrong");
                    } else {
                        // Video entities are built without a parent folder.
                        FBFileEntity fileEntity = fillAndGetAlbumVideo(video, sourceName, sourceId,
                                mContext);
                        setNewFileId(fileEntity);
                        fileEntityList.add(fileEntity);
                    }

                }
                LogRouter.info(TAG, "Video files entity done " + fileEntityList);
                paging = videoParser.getPaging(paging);
                if (paging.hasNext()) {
                    siCuri = paging.getNext();
                }
            } catch (JSONException e) {
                throw new SyncException(e.getMessage(), 5);
            }
        } while (paging.hasNext());

        return fileEntityList;
    }

    /**
     * Builds a video entity. Both the thumbnail path and the path are set to the video's picture
     * URL, so saveThumbnail downloads that picture through getPath; the MIME type is fixed as
     * video/mp4.
     */
    private static FBFileEntity fillAndGetAlbumVideo(FacebookVideo video, String sourceName,
            long sourceId, Context mContext) {

        FBFileEntity fileEntity = new FBFileEntity();
        fileEntity.setName(video.getName());
        fileEntity.setRemoteId(video.getId());
        fileEntity.setIsFolder(false);
        fileEntity.setSourceName(sourceName);
        fileEntity.setDownloadLink(video.getSource());
        fileEntity.setCreatedTime(video.getCreated_time());
        fileEntity.setLastModifiedTime(formatFacebookFileDate(video.getUpdated_time()));
        fileEntity.setDescription(video.getDescription());
        fileEntity.setSourceId(sourceId);
        fileEntity.setThumbnailPath(video.getPicture());
        fileEntity.setMimeType("video/mp4");
        fileEntity.setPath(video.getPicture());

        return fileEntity;
    }

    /**
     * Returns the saved cache file, or null when saving failed.
     */
    public File downloadThumbnail(FileEntity fileEntity) {
        return saveThumbnail(fileEntity);
    }

    /**
     * Opens the entity's path through NetworkUtil and copies it into fileTo using a 1 MiB buffer.
     * It returns true only when the copy reaches end of stream without an IOException. If no
     * stream opens, the target file is not written and the result is false. When setLoggerPhase is
     * true, mLogger must be set; its calls mark the start and end of the network phase and the
     * storage phase.
     */
    private boolean downloadThumbnailInternal(FileEntity fileEntity, File fileTo,
            boolean setLoggerPhase) {
        boolean downloadResult = false;

        if (setLoggerPhase)
            mLogger.albumThumbnailFetchStarted();

        InputStream is = NetworkUtil.openInputStream(fileEntity.getPath());

        if (setLoggerPhase)
            mLogger.albumThumbnailFetchCompleted();

        if (is != null) {
            OutputStream os = null;
            if (setLoggerPhase)
                mLogger.albumLocalThumbnailStorageOpStarted();

            try {
                os = new FileOutputStream(fileTo);
                int size = 1024 * 1024;
                byte[] buf = new byte[size];
                int len = 0;
                if (is != null) {
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                    }
                }
                downloadResult = true;
            } catch (IOException e) {
                ExceptionLogger.logException(TAG, e);
            } finally {
                // Both streams are closed here whether or not the copy succeeded.
                NetworkUtil.closeOutputStream(os);
                NetworkUtil.closeInputStream(is);
                if (setLoggerPhase)
                    mLogger.albumLocalThumbnailStorageOpCompleted();
            }
        }
        return downloadResult;
    }

    /**
     * Creates fileName if it does not exist and copies the entity's download link into it with a 1
     * KiB buffer. The file is then stored on the entity. If the URL returns no stream, the empty
     * file is still stored and returned. A malformed URL, a missing file or any other IOException
     * is logged and returns null.
     */
    public File downloadFile(FileEntity fileEntity, String fileName) {
        File albumdir = null;
        FileOutputStream os = null;
        InputStream is = null;
        try {
            albumdir = new File(fileName);
            if (!albumdir.exists()) {
                albumdir.createNewFile();
            }
            // Create the os stream
            os = new FileOutputStream(albumdir);

            // Create the url object
            URL url = new URL(fileEntity.getDownloadLink());
            is = (InputStream) url.getContent();
            int size = 1024;
            byte[] buf = new byte[size];
            int len = 0;
            if (is != null) {
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            }
            fileEntity.setCompleteContent(albumdir);

        } catch (FileNotFoundException e) {
            ExceptionLogger.logException(TAG, e);
            return null;
        } catch (MalformedURLException e) {
            ExceptionLogger.logException(TAG, e);
            return null;
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
            return null;
        } finally {

            NetworkUtil.closeOutputStream(os);
            NetworkUtil.closeInputStream(is);
        }
        return albumdir;
    }

    /**
     * Returns a decoded thumbnail. For an entity with no database row, it decodes straight from
     * the thumbnail path, or returns null if that path is empty. For a stored entity it downloads
     * through saveThumbnail and decodes the local file. If the download fails, it falls back to
     * decoding the thumbnail path.
     */
    public Bitmap fetchAndStoreThumbnail(FileEntity fileEntity) {
        Context context = mFbSyncSource.getContext();
        Bitmap thumbnail = null;
        File albumdir = null;
        String downloadLink = fileEntity.getThumbnailPath();
        if (fileEntity.getDbRowId() <= 0) {
            if (!TextUtils.isEmpty(downloadLink)) {
                thumbnail = ThumbnailUtil.fetchThumbnail(downloadLink, context);
            }

        } else {
            if (TextUtils.isEmpty(downloadLink)) {
                // With no thumbnail path, the cache file name saved earlier for this row is used
                // to decide whether this is the first download.
                downloadLink = mFbSyncSource.getPersistentStorage().getCacheFileName(
                        fileEntity.getDbRowId());
            }
            // The cache file name is stored only when no link is known yet
            boolean bFirstTime = TextUtils.isEmpty(downloadLink);

            albumdir = downloadThumbnail(fileEntity);
            if (albumdir == null) {
                thumbnail = ThumbnailUtil.fetchThumbnail(fileEntity.getThumbnailPath(), context);
            } else {
                // On the first download the entity's path is replaced by the local file, so later
                // calls that read getPath open that file instead of the remote URL.
                if (bFirstTime) {
                    fileEntity.setPath(albumdir.getAbsolutePath());
                    mFbSyncSource.getPersistentStorage().updateCacheFileName(
                            fileEntity.getDbRowId(), albumdir.getAbsolutePath());
                }

                thumbnail = ThumbnailUtil.fetchThumbnail(albumdir.getAbsolutePath(), context);
            }

        }

        return thumbnail;
    }

    /**
     * Saves into the ThumbnailCacheManager file for the cache name and source id, and returns the
     * file only when the download succeeded. Logger phases are recorded only when a logger has
     * been set.
     */
    public File saveThumbnail(FileEntity fileEntity) {
        ThumbnailCacheManager cacheManager = ThumbnailCacheManager.getInstance(mFbSyncSource
                .getContext());
        String cacheFileId = getCacheFile(fileEntity);
        File toFile = cacheManager.getFile(cacheFileId, mFbSyncSource.getSourceToken().getId());
        boolean bResult = false;
        if (cacheFileId != null && toFile != null) {
            bResult = downloadThumbnailInternal(fileEntity, toFile, mLogger != null);
        }

        return bResult ? toFile : null;
    }

    /**
     * Same as saveThumbnail, but the target file comes from CloudCacheManager; a null target file
     * returns null without a download.
     */
    public File saveThumbnailsinCloud(FileEntity fileEntity) {
        CloudCacheManager cacheManager = CloudCacheManager.getInstance(mFbSyncSource.getContext());
        String cacheFileId = getCacheFile(fileEntity);
        File toFile = cacheManager.getFile(cacheFileId, mFbSyncSource.getSourceToken().getId());
        boolean bResult = toFile != null
                && downloadThumbnailInternal(fileEntity, toFile, mLogger != null);

        return bResult ? toFile : null;
    }

    /**
     * Sorts the caller's list in place by download link, so it must be mutable, and saves a
     * thumbnail for each entity. Every entity and parent must be an FBFileEntity because of the
     * casts. Entities whose thumbnail fails are skipped. The others are queued as an update if
     * they have a row id, or an insert if not, and get metadata saved through SyncStateManager.
     * All queued storage operations are written once, at the end.
     */
    public void fetchExtendedDetails(List<FileEntity> fileList, boolean isartistNameEnd) {

        Collections.sort(fileList, linkComparator);
        LogRouter.verbose("NetworkUtil", "fetchExtendedDetails file count = " + fileList.size());
        PersistentDataStorage pds = mFbSyncSource.getPersistentStorage();
        SyncStateManager mgr = SyncStateManager.getInstance(mContext);

        String deviceId = mFbSyncSource.getSourceToken().getDeviceId();
        String sourceName = mFbSyncSource.getSourceName();

        for (FileEntity entity : fileList) {
            File file = saveThumbnail(entity);
            if (file != null) {
                FBFileEntity fe = (FBFileEntity) entity;
                String thumbnailPath = file.getAbsolutePath();
                entity.setThumbnailPath(thumbnailPath);
                if (entity.getDbRowId() > 0) {
                    pds.addUpdateOperation(entity);
                } else {
                    pds.addInsertOperation(entity);
                }

                ArrayList<ServiceToken> memds = new ArrayList<ServiceToken>();
                String locationValue = fe.getLocation();
                ServiceToken mdetail;
                FBFileEntity parent = (FBFileEntity) fe.getParent();
                // An empty own location falls back to the parent album's location.
                if ((locationValue == null || locationValue.isEmpty()) && parent != null) {
                    locationValue = parent.getLocation();
                }
                if (locationValue != null && !locationValue.isEmpty()) {
                    mdetail = getMetaDetail("GEOLOCATION", locationValue, sourceName);
                    memds.add(mdetail);
                }

                if (fe.getName() != null) {
                    mdetail = getMetaDetail("IMAGE_CAPTION", fe.getName(), sourceName);
                    memds.add(mdetail);
                }

                // An album caption is added for every photo that has a parent, even when the
                // parent's description is null.
                if (parent != null) {
                    LogRouter.debug(TAG, "in fb album photo fetch album desc="
                            + parent.getDescription());
                    mdetail = getMetaDetail("ALBUM_CAPTION", parent.getDescription(),
                            sourceName);
                    memds.add(mdetail);

                }

                // Metadata is keyed by the file id together with the cached profile id and device
                // id.
                mgr.saveAndInsertItems(entity.getFileId(), mgr.getCachedProfileId(), deviceId, memds);
            }
        }

        pds.applyOperations();

    }

    /**
     * The counter is static, so only the first call in the process seeds it from storage; later
     * calls, even from other instances, keep the same sequence.
     */
    public void onSyncStart() {
        // File ids continue from the last one stored
        if (mFileIdCounter == null) {
            long startId = mFbSyncSource.getPersistentStorage().getLastFileId();
            mFileIdCounter = new AtomicLong(startId);
        }
    }

    /**
     * Attached to every thumbnail task so the queue has a listener; it does nothing on finish.
     */
    private static class NoOpOperationListener implements TaskQueue.TaskListener {

        public NoOpOperationListener() {}

        @Override
        public void onFinished(TaskQueue.Task task) {}

    }

    /**
     * Polls the queue once a second until isEmpty reports true. An interrupt is logged and polling
     * continues, and there is no time limit.
     */
    private void waitForOperationToComplete(TaskQueue queue) {
        do {
            if (queue.isEmpty()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                ExceptionLogger.logException(TAG, e);
            }
        } while (true);

    }

    /**
     * Joins the device id and file id, so device "d1" and file id 41 give "d1_41"; a null file id
     * gives "d1_null".
     */
    public String getCacheFile(FileEntity entity) {
        return mFbSyncSource.getSourceToken().getDeviceId() + "_" + entity.getFileId();
    }

    /**
     * Builds the folder that fetchAlbumPhotos recognises by the name "video_album". Its child
     * count is -1 and its remote id and link are fixed strings. The second argument is stored as
     * the source id, and fetchAlbums passes the source id there.
     */
    private FBFileEntity getDefaultVideoAlbum(String sourceName, long fetchCount) {
        FBFileEntity fileEntity = new FBFileEntity();
        fileEntity.setName("video_album");
        fileEntity.setRemoteId("@@@@@");
        fileEntity.setIsFolder(true);
        fileEntity.setSourceName(sourceName);
        fileEntity.setDownloadLink("@@@@");
        fileEntity.setChildCount(-1);
        fileEntity.setSourceId(fetchCount);
        return fileEntity;
    }

    /**
     * Packs one metadata pair into a ServiceToken: the type goes into the access token field, the
     * value into the refresh token field and the source name into the token type.
     */
    private ServiceToken getMetaDetail(String type, String value, String sourceName) {

        ServiceToken detail = new ServiceToken();
        detail.setAccessToken(type);
        detail.setRefreshToken(value);
        detail.setTokenType(sourceName);
        return detail;
    }

    /**
     * Re-reads the policy from the source; if it is not an FBPolicy, mFbPolicy becomes null.
     */
    private void refreshPolicy() {
        Policy policy = mFbSyncSource.getPolicy();
        if (policy instanceof FBPolicy) {
            mFbPolicy = (FBPolicy) policy;
        } else {
            mFbPolicy = null;
        }
    }

    /**
     * Returns null when there is no token or access token, or when the request returns null;
     * otherwise the JSON is parsed by FacebookBasicDetail.
     */
    public FacebookBasicDetail fetchBasicDetails() throws SyncException {
        FacebookBasicDetail basicDetails = null;

        SourceToken token = mFbSyncSource.getSourceToken();
        if (token != null && token.getAccessToken() != null) {
            String siCuri = FBUrlBuilder.getMeUri(token.getAccessToken());
            String json = NetworkUtil.httpExec(siCuri, mLogger, true, token.getDeviceId(), mContext);

            if (json != null) {
                basicDetails = FacebookBasicDetail.getBasicDetail(json);
            }
        }

        return basicDetails;
    }

    public void setLogger(SyncLogger logger) {
        mLogger = logger;
    }

    /**
     * Returns null if no sync source is set.
     */
    public Context getContext() {
        return mFbSyncSource == null ? null : mFbSyncSource.getContext();
    }

    /**
     * Returns null if no sync source is set.
     */
    public SourceToken getSourceToken() {
        return mFbSyncSource == null ? null : mFbSyncSource.getSourceToken();
    }

    /**
     * Requests the user's video list and only logs the URL path and the raw response at error
     * level; nothing is returned or stored.
     */
    public void getVideos() {
        String siCuri = FBUrlBuilder.getUserVideoUri(mFbSyncSource.getSourceToken()
                .getAccessToken());

        LogRouter.error("actual url", "" + (siCuri == null ? null : Uri.parse(siCuri).getPath()));

        String json = NetworkUtil.httpExecVideos(siCuri, mLogger);

        LogRouter.error("in videos method", "" + json);

    }

    /**
     * Streams the entity's path to the content URI and keeps an in-memory copy, using a 2 KiB
     * buffer, then decodes the bitmap from that copy. The result is null when the URI is null, the
     * source stream does not open, an IOException occurs or decoding fails.
     */
    public Bitmap fetchThumbnail(FileEntity fileEntity, Uri outFileUri) {
        Bitmap thumbnail = null;
        OutputStream os = null;
        ByteArrayOutputStream oos = null;
        ByteArrayInputStream bis = null;

        if (outFileUri != null) {
            InputStream is = NetworkUtil.openInputStream(fileEntity.getPath());
            if (is != null) {
                oos = new ByteArrayOutputStream();
                try {
                    if (is != null) {
                        os = mFbSyncSource.getContext().getContentResolver()
                                .openOutputStream(outFileUri);
                        int bytesRead = 0;
                        byte[] buffer = new byte[2 * 1024];
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                            oos.write(buffer, 0, bytesRead);
                        }
                    }
                    // The output is closed before decoding so the content URI is fully written,
                    // and os is then cleared so the finally block does not close it again.
                    NetworkUtil.closeOutputStream(os);

                    bis = new ByteArrayInputStream(oos.toByteArray());
                    os = null;
                    thumbnail = BitmapFactory.decodeStream(bis);

                } catch (IOException e) {
                    ExceptionLogger.logException(TAG, e);
                } finally {
                    NetworkUtil.closeInputStream(is, null, bis);
                    NetworkUtil.closeOutputStream(os, oos);
                }
            }
        }
        return thumbnail;
    }
}
