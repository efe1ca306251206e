/*
 * Talks to the Drive v2 REST API on behalf of one sync source and turns Drive files into
 * FileEntity rows in the source's persistent storage. fetchMetaData lists every non-trashed owned
 * file. syncGoogleDriveFiles reads the change feed and keeps the largest change id per user in
 * SharedPreferences, so the next run starts after it. Each Drive file is mapped through
 * fillAndGetFileEntity, which picks a mime type, numbers the entity from a process-wide counter,
 * fills in a missing size and caches thumbnails. When an error message contains "401", the public
 * calls refresh the access token and call themselves again as long as a new token comes back.
 */
package com.zenrivio.source.googledrive;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncSource;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.MimeTypes;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class GoogleDriveRESTClient {

    private static final String TAG = "GoogleDrive";

    private Drive service;
    private Context context;

    private SourceToken token;
    private static final String GOOGLE_DRIVE_SYNC_PREFS = "google_drive_sync_pref";
    private static final String GOOGLE_PREFS_KEY_PAGE_TOKEN = "google_drive_page_token";
    private static final CharSequence UNAUTHORIZED_ERROR_CODE = "401";
    /**
     * Static, so every client in the process shares one sequence; it is seeded once, by whichever
     * constructor runs first.
     */
    private static AtomicLong mFileIdCounter;
    private String accessToken;
    /**
     * Google-native types have no file extension, so this gives the local mime type used when the
     * file name yields none.
     */
    private static final HashMap<String, String> mimeMaps = new HashMap<String, String>();
    /**
     * Maps a Google-native type to the key looked up in a file's export links when Drive offers no
     * direct download URL.
     */
    private static final HashMap<String, String> exportMimeMap = new HashMap<String, String>();

    static {
        mimeMaps.put("application/vnd.google-apps.photo", "image/jpeg");
        mimeMaps.put("application/vnd.google-apps.video", "video/mp4");
        mimeMaps.put("application/vnd.google-apps.document", "application/docx");
        mimeMaps.put("application/vnd.google-apps.presentation", "application/pptx");
        mimeMaps.put("application/vnd.google-apps.spreadsheet", "application/xlsx");

        exportMimeMap.put("application/vnd.google-apps.document",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        exportMimeMap.put("application/vnd.google-apps.presentation",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        exportMimeMap.put("application/vnd.google-apps.spreadsheet",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    }

    private PersistentDataStorage storage;

    /**
     * Copies the token, context and storage out of the source and takes the current access token
     * at construction time.
     */
    public GoogleDriveRESTClient(SyncSource source) {
        token = source.getSourceToken();
        context = source.getContext();
        storage = source.getPersistentStorage();
        accessToken = token.getAccessToken();
        // Only the first client created in the process seeds the counter from storage; later
        // clients reuse it even if their storage holds a higher last id.
        if (mFileIdCounter == null) {
            long val = source.getPersistentStorage().getLastFileId();
            mFileIdCounter = new AtomicLong(val);
        }
    }

    /**
     * Unlike the other constructor, this one leaves the accessToken field unset, and it skips
     * seeding when storage is null.
     */
    public GoogleDriveRESTClient(final SourceToken token, final Context context,
            final PersistentDataStorage storage) {
        this.token = token;
        this.context = context;
        this.storage = storage;
        if (mFileIdCounter == null && storage != null) {
            long val = storage.getLastFileId();
            mFileIdCounter = new AtomicLong(val);
        }
    }

    /**
     * Saves the Drive thumbnail under the name device-id_fileId in the thumbnail cache for this
     * token's id. The entity's thumbnail path is set only after the whole stream is written; any
     * failure is printed and leaves the path unset.
     */
    private void fetchAndStoreThumbnail(File file, FileEntity entity) {
        ThumbnailCacheManager thumbCacheManager = ThumbnailCacheManager.getInstance(context);
        String cacheFileName = getCacheFileName(entity);
        java.io.File thumbFile = thumbCacheManager.getFile(cacheFileName, token.getId());

        LogRouter.verbose(TAG, "fetchAndStorethumbnail :" + thumbFile);
        // Nothing is fetched when the cache cannot supply a target file.
        if (cacheFileName == null || thumbFile == null) {
            return;
        }
        try {
            String lstr = file.getThumbnailLink();
            if (lstr != null) {

                final InputStream inputstream = (InputStream) new URL(lstr).getContent();
                try {
                    final FileOutputStream fos = new FileOutputStream(thumbFile);
                    try {
                        // Copies in 1 KB chunks until read returns -1; the nested finally blocks
                        // close both streams even if a write fails.
                        byte[] byteChunk = new byte[1024]; // Or whatever size you
                                                           // want to read in at a time.
                        int n;

                        while ((n = inputstream.read(byteChunk)) != -1) {
                            fos.write(byteChunk, 0, n);
                        }
                    } finally {
                        fos.close();
                    }
                } finally {
                    inputstream.close();
                }
                LogRouter.verbose(TAG, "fetchAndStorethumbnail : thumbnail created :::" + thumbFile);
                entity.setThumbnailPath(thumbFile.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts the "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" form to "yyyy-MM-dd HH:mm:ss", dropping the T,
     * the milliseconds and the Z. The Z is matched as a literal, so no offset is applied. Input
     * that fails to parse is returned unchanged.
     */
    static public String formatDate(String driveDate) {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        String formatted = driveDate;
        try {
            formatted = outputDateFormat.format(inputDateFormat.parse(driveDate));
        } catch (Exception e) {
        }
        LogRouter.verbose(TAG, "driveDate=" + driveDate + " formatted date=" + formatted);
        return formatted;
    }

    private Set<String> getAllRemoteIds() {
        return new HashSet<String>();
    }

    private String getCacheFileName(FileEntity entity) {
        return entity.cloudDeviceID + "_" + entity.getFileId();
    }

    /**
     * Returns null when the token is null or the build throws, so callers calling methods on the
     * result end up in their catch blocks.
     */
    private Drive getDriveService(final String tokenToUse) {
        final String accessToken = tokenToUse;
        Drive drive = null;
        System.out.println("getDriveService() hasToken=" + (accessToken != null));
        try {
            if (accessToken != null) {
                GoogleCredential credentials = new GoogleCredential();
                credentials.setAccessToken(accessToken);
                Drive.Builder transport = getDriveServiceBuilder(credentials);
                // Runs on every request, attaching the API key and this access token to each Drive
                // call.
                transport.setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {

                    @Override
                    public void initialize(AbstractGoogleClientRequest<?> request) throws IOException {
                        DriveRequest<?> driver = (DriveRequest<?>) request;
                        driver.setPrettyPrint(true);
                        driver.setKey("YOUR_CLIENT_ID.apps.googleusercontent.com");
                        driver.setOauthToken(accessToken);
                    }
                });

                drive = transport.build();
            } else {
                LogRouter.error(TAG, "ServiceDrive: getDriveService: service is null");
            }
        } catch (Exception e) {
            LogRouter.error(TAG, "ServiceDrive: getDriveService: ERROR " + e.toString());
        }

        return drive;
    }

    private Drive.Builder getDriveServiceBuilder(GoogleCredential credentials) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credentials);
    }

    /**
     * Returns the feed's largest change id, or 0 on any failure.
     */
    private long getLastChangeId() {
        long lastChangeId = 0;
        String accessToken = token.getAccessToken();
        try {
            service = getDriveService(accessToken);
            return service.changes().list().execute().getLargestChangeId();
        } catch (Exception e) {
        }
        return lastChangeId;
    }

    /**
     * The key is the prefix plus the account's user name, so each account keeps its own change id;
     * 0 when none is stored, which makes the next sync read the whole change feed.
     */
    private long getPageTokenFromPreference(SourceToken token) {
        String key = GOOGLE_PREFS_KEY_PAGE_TOKEN + token.getUserName();
        LogRouter.verbose(TAG, "getPageTokenFromPreference key=" + key);
        SharedPreferences prefs = context.getSharedPreferences(GOOGLE_DRIVE_SYNC_PREFS,
                Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    /**
     * Null or empty lists are skipped; otherwise all entities go to storage in one batch.
     */
    private void saveInCache(List<FileEntity> files, SourceToken token) {
        if (files != null && files.size() > 0) {
            storage.applyBatchInsertOperations(files);
        }
    }

    private void savePageTokenToPrefrences(long lastChangeId, SourceToken token) {
        LogRouter.verbose(TAG, "savePageToken lastchangeid=" + lastChangeId + " name="
                + token.getUserName());
        String key = GOOGLE_PREFS_KEY_PAGE_TOKEN + token.getUserName();
        SharedPreferences.Editor editor = context.getSharedPreferences(GOOGLE_DRIVE_SYNC_PREFS,
                Context.MODE_PRIVATE).edit();
        LogRouter.verbose(TAG, "savePageTokenToPrefrences key=" + key);
        editor.putLong(key, lastChangeId);
        // commit writes synchronously, so the id is on disk before the sync returns.
        editor.commit();
    }

    /**
     * Persists the token with its current access token so later sources built from storage reuse
     * it.
     */
    private void updateSourceToken(SourceToken token) {
        storage.insertSourceToken(token, token.isAddedLocally());
    }

    /**
     * Deletes the remote file. A 401 triggers a refresh and a retry; any other failure is only
     * printed.
     */
    public void delete(String remoteId) {

        try {
            service = getDriveService(accessToken);
            service.files().delete(remoteId).execute();
            LogRouter.verbose(TAG, "Deleted GoogleDrive file " + remoteId);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null && ex.getMessage().contains(UNAUTHORIZED_ERROR_CODE)) {
                accessToken = refreshAccessToken(token.getRefreshToken());
                if (accessToken != null) {
                    delete(remoteId);
                }
            }
        }
    }

    /**
     * Returns 2 no matter how the change sync went.
     */
    public int fetchDiffSyncMetaData() {
        LogRouter.debug(TAG, "fetchDiffSyncMetaDAta");
        syncGoogleDriveFiles(context);
        return 2;
    }

    /**
     * Lists all files on the account page by page and stores any whose remote id is not yet known
     * for this device. Returns 2 when no service could be built or the listing finishes, 3 when
     * the request cannot be built or a page fails with a non-401 error, and after a 401 the result
     * of a fresh nested run.
     */
    public int fetchMetaData() {
        LogRouter.debug(TAG, "fetchMetaData ---");
        if (token != null) {
            accessToken = token.getAccessToken();
        }
        service = getDriveService(accessToken);
        List<FileEntity> entities = new ArrayList<FileEntity>();
        int result;
        if (service == null) {
            result = 2;
        } else {
            Drive.Files.List request;
            try {
                // Limits the listing to files that are not in the trash and that this account
                // owns.
                request = service.files().list().setQ("trashed=false and 'me' in owners");
                request.setOauthToken(accessToken);
            } catch (IOException e1) {
                e1.printStackTrace();
                return 3;
            }

            // Read once before paging; ids inserted during this run are not added, so only
            // duplicates already in storage are skipped.
            Set<String> remoteids = storage.getAllRemoteIds(token.getDeviceId());
            result = 2;

            do {
                FileList files = null;
                try {
                    LogRouter.debug(TAG, "ServiceDrive: getDriveFiles: " + request.toString()
                            + " DriveService: " + service);
                    files = request.execute();
                } catch (Exception ex) {
                    if (ex.getMessage() != null && ex.getMessage().contains(UNAUTHORIZED_ERROR_CODE)) {
                        String expiredtoken = token.getRefreshToken();
                        LogRouter.verbose(TAG, "getDownloadLink() token expired");
                        // A refresh that returns null still overwrites the token's access token
                        // with null; the loop then stops and the method returns 2.
                        accessToken = refreshAccessToken(expiredtoken);
                        LogRouter.verbose(TAG, "getDownloadLink() new token=" + (accessToken != null));
                        token.setAccessToken(accessToken);
                        if (accessToken != null) {
                            // The nested run starts over with a new remote-id set, so this run's
                            // unsaved entities are cleared to keep them from being inserted twice.
                            result = fetchMetaData();
                            entities.clear();
                        }
                    } else {
                        // Entities gathered since the last flush are not saved on this path.
                        return 3;
                    }
                }
                if (files == null) {
                    // The request failed and was retried (or could not be) above
                    break;
                }
                List<File> items = files.getItems();
                LogRouter.debug(TAG, "Files found: " + files.getItems().size());
                for (final File file : items) {
                    try {
                        if (remoteids.contains(file.getId())) {
                            /**
                             * Ignore when the file exists in local list
                             */
                            continue;
                        }
                        FileEntity fentity = fillAndGetFileEntity(file);
                        if (fentity != null) {
                            entities.add(fentity);
                        }
                        // Flushes once the list passes 10 items, so batches hold 11 entities; the
                        // rest are saved after the loop.
                        if (entities.size() > 10) {
                            saveInCache(entities, token);
                            entities = new ArrayList<FileEntity>();
                        }
                        LogRouter.debug(TAG, "File " + file.getTitle());
                    } catch (Exception ex) {
                        LogRouter.error(TAG, "SomeDrive Exception: " + ex.toString()
                                + " File details: " + file);
                    }
                } // for
                request.setPageToken(files.getNextPageToken());

            } while (request.getPageToken() != null && request.getPageToken().length() >= 0);

            if (entities.size() > 0) {
                saveInCache(entities, token);
            }
        }
        LogRouter.verbose(TAG, "fetchMetaData() response=" + result);
        return result;

    }

    /**
     * Builds a FileEntity for a Drive file, or returns null when no mime type can be found. The
     * type comes from the original file name first and otherwise from mimeMaps, so a native
     * spreadsheet becomes "application/xlsx". Types outside both sources are dropped.
     */
    public FileEntity fillAndGetFileEntity(final File file) {
        String mime = null;
        mime = MimeTypes.getMimeType(file.getOriginalFilename());
        if (mime == null || mime.isEmpty()) {
            mime = mimeMaps.get(file.getMimeType());
        }
        LogRouter.verbose(TAG, file.getOriginalFilename() + " mimetype=" + mime);
        if (mime == null) {
            return null;
        }

        // The Drive id serves as both the path and the remote id.
        String path = file.getId();

        FileEntity afile = new FileEntity();
        afile.cloudDeviceID = token.getDeviceId();
        afile.setLastModifiedTime(formatDate(file.getModifiedDate().toString()));
        afile.setMimeType(mime);
        LogRouter.verbose(TAG, " filetitle=" + file.getTitle());
        afile.setName(file.getTitle());
        afile.setPath(path);
        afile.setDownloadLink(file.getDownloadUrl());
        // Local ids are sequential across all clients; with a counter at 40 this file gets "41".
        afile.setFileId(String.valueOf(mFileIdCounter.incrementAndGet()));
        afile.setRemoteId(file.getId());
        // A missing or zero size is replaced by the content length reported for the download link,
        // which costs one metadata call and one network request per file.
        long size = (file.getFileSize() != null) ? file.getFileSize() : 0;
        if (size == 0) {
            String link = getDownloadLink(file.getId());
            size = NetworkHelper.getContentLength(accessToken, link);
            LogRouter.verbose(TAG, "size from content header = " + size);
        }
        afile.setSizeInBytes(size);
        afile.setSourceId(token.getId());
        // Only images and videos get a cached thumbnail.
        if (MimeTypes.isImageMime(mime) || MimeTypes.isVideoMime(mime))
            fetchAndStoreThumbnail(file, afile);
        afile.setSourceName(token.getSourceName());
        afile.setCreatedTime(file.getCreatedDate().toString());

        return afile;
    }

    /**
     * Returns the direct download URL, or for Google-native files the export link for the format
     * in exportMimeMap, so a document yields its Word-format export link. Native types without a
     * map entry, and failures other than 401, return null. A 401 stores the refreshed token on the
     * SourceToken and retries.
     */
    public String getDownloadLink(String fileid) {
        String downloadLink = null;
        File file;
        try {
            LogRouter.verbose(TAG, "getDownloadLink() remoteId= " + fileid);
            service = getDriveService(accessToken);
            file = service.files().get(fileid).execute();
            LogRouter.verbose(TAG, "file =" + file);

            LogRouter.verbose(TAG, "downloadUrl=" + file.getDownloadUrl());
            LogRouter.verbose(TAG, "webviewlink=" + file.getWebViewLink());
            LogRouter.verbose(TAG, "webcontentlink=" + file.getWebContentLink());

            downloadLink = file.getDownloadUrl();
            if (downloadLink == null) {
                // No direct download; use the export link for the mapped format
                String mime = file.getMimeType();
                LogRouter.verbose(TAG, "Trying to export file with mimetype " + mime);
                downloadLink = exportMimeMap.get(mime);
                downloadLink = file.getExportLinks().get(downloadLink);
            }
        } catch (Exception e) {
            LogRouter.error(TAG, "Exception in getDownloadLink() " + e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains(UNAUTHORIZED_ERROR_CODE)) {
                String expiredtoken = token.getRefreshToken();
                LogRouter.verbose(TAG, "getDownloadLink() token expired");
                accessToken = refreshAccessToken(expiredtoken);
                LogRouter.verbose(TAG, "getDownloadLink() new token=" + (accessToken != null));
                token.setAccessToken(accessToken);
                if (accessToken != null) {
                    downloadLink = getDownloadLink(fileid);
                }
            }
        }

        LogRouter.verbose(TAG, "returning downloadLink=" + downloadLink);
        return downloadLink;
    }

    /**
     * Uses the token passed in rather than the stored one, so a caller can check a token before it
     * is saved. After a 401 it retries with the refreshed token, which refreshAccessToken also
     * stores on the source token.
     */
    public User getUserInfo(final String tokenToUse) {
        User userInfo = null;
        try {
            final String accessToken = tokenToUse;
            service = getDriveService(accessToken);
            About about = service.about().get().execute();
            LogRouter.verbose(TAG, "getUserInfo() about=" + about);
            userInfo = about.getUser();
            LogRouter.verbose(TAG, "getUserInfo() user=" + userInfo + " email="
                    + about.getUser().get("emailAddress"));
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null && e.getMessage().contains(UNAUTHORIZED_ERROR_CODE)) {
                String expiredtoken = token.getRefreshToken();
                String temptoken = refreshAccessToken(expiredtoken);
                if (temptoken != null) {
                    userInfo = getUserInfo(temptoken);
                }
            }
        }
        return userInfo;
    }

    /**
     * Posts a form-encoded refresh_token grant to the token endpoint and reads access_token from
     * the JSON reply. On success the new value becomes both the access and the OAuth token and is
     * persisted. Any failure returns null and leaves the token as it was.
     */
    public String refreshAccessToken(String refreshToken) {
        String response = null;
        String accessToken = null;
        try {
            String requestParam = "client_secret="
                    + "YOUR_CLIENT_SECRET" + "&grant_type="
                    + "refresh_token" + "&refresh_token=" + refreshToken + "&client_id="
                    + "YOUR_CLIENT_ID.apps.googleusercontent.com";
            LogRouter.verbose(TAG, "requestParam for refresh prepared");
            response = NetworkHelper.postBytes(context, GoogleDriveConstants.TOKEN_URL,
                    requestParam.getBytes(), true, false);
            LogRouter.verbose(TAG, "refresh token: response received");
            JSONObject json = new JSONObject(response);
            accessToken = json.getString("access_token");
            token.setAccessToken(accessToken);
            token.setOAuthToken(accessToken);
            updateSourceToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Synchronized, so two change syncs on the same client cannot interleave their paging or their
     * stored change id. A token refresh runs first on every call, whether or not the current token
     * still works.
     */
    public synchronized void syncGoogleDriveFiles(Context context) {
        accessToken = refreshAccessToken(token.getRefreshToken());

        try {
            service = getDriveService(accessToken);
            Drive.Changes.List cList = service.changes().list();
            // Leaves subscribed files out of the change feed, so only the account's own items
            // appear.
            cList.setIncludeSubscribed(false);
            long startChangeId = getPageTokenFromPreference(token);
            LogRouter.verbose(TAG, "startChangeId = " + startChangeId);
            // Resumes after the stored id; a stored 500 starts the feed at 501. With 0 the whole
            // feed is read.
            if (startChangeId > 0) {
                cList.setStartChangeId(startChangeId + 1);
            }
            List<FileEntity> entitiesToInsert = new ArrayList<FileEntity>();
            List<FileEntity> entitiesToDelete = new ArrayList<FileEntity>();
            long lastChangeId = 0;
            // Remote ids already stored for this device; changes to these are skipped, so edits to
            // known files are not applied here.
            Set<String> listOfExistingFiles = storage.getAllRemoteIds(token.getDeviceId());
            do {
                try {
                    ChangeList changeList = cList.execute();
                    LogRouter.verbose(TAG, "changelist = " + changeList);
                    lastChangeId = changeList.getLargestChangeId();
                    LogRouter.verbose(TAG, "largestchangeId=" + lastChangeId);
                    List<Change> changes = changeList.getItems();
                    for (Change change : changes) {
                        File file = change.getFile();
                        // getDeleted is checked first, so the file labels are only read when the
                        // change is not a deletion.
                        if (change.getDeleted()
                                || (file.getLabels() != null && file.getLabels().getTrashed())) {
                            FileEntity entity = new FileEntity();
                            entity.cloudDeviceID = token.getDeviceId();
                            entity.setRemoteId(change.getFileId());
                            entitiesToDelete.add(entity);
                        } else {
                            LogRouter.verbose(TAG, "filename " + file.getTitle());
                            if (listOfExistingFiles.contains(change.getFileId())) {
                                LogRouter.verbose(TAG, " Ignoring existing file update");
                                continue;
                            }
                            FileEntity fileEntity = fillAndGetFileEntity(file);
                            if (fileEntity != null) {
                                entitiesToInsert.add(fileEntity);
                            }
                        }
                    }
                    // Each page's inserts and deletes are written before the next page is fetched,
                    // so work already saved survives a later failure.
                    saveInCache(entitiesToInsert, token);
                    storage.deleteFiles(entitiesToDelete);
                    entitiesToInsert = new ArrayList<FileEntity>();
                    entitiesToDelete = new ArrayList<FileEntity>();
                    cList.setPageToken(changeList.getNextPageToken());
                } catch (IOException e) {
                    LogRouter.error(TAG, "An error occurred: " + e);
                    // Stop paging and keep the earlier stored change id
                    lastChangeId = 0;
                    cList.setPageToken(null);
                }
                LogRouter.verbose(TAG, "pageToken = " + cList.getPageToken());
            } while (cList.getPageToken() != null && cList.getPageToken().length() > 0);
            LogRouter.verbose(TAG, "saving largest change id in pref: " + lastChangeId);
            // Only a positive change id is stored, once every page has been read, so a failed
            // page keeps the earlier value.
            if (lastChangeId > 0) {
                savePageTokenToPrefrences(lastChangeId, token);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogRouter.error(TAG, "Error in syncing : " + e.getMessage());
            // A 401 here triggers a refresh and a full rerun from the stored change id.
            if (e.getMessage() != null && e.getMessage().contains(UNAUTHORIZED_ERROR_CODE)) {
                String expiredtoken = token.getRefreshToken();
                System.out.println("sync() token expired");
                accessToken = refreshAccessToken(expiredtoken);
                System.out.println("sync() newtoken=" + (accessToken != null));
                if (accessToken != null) {
                    syncGoogleDriveFiles(context);
                }
            }
        }
        LogRouter.verbose(TAG, "syncGoogleDriveFiles END");
    }

}
