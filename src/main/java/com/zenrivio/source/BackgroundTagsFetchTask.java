/*
 * Fetches one page of file tags for a device on a background thread and stores them locally.
 * doInBackground posts params[1] to the URL params[0] and reads a big-endian binary reply made of
 * ints and length-prefixed strings. It builds a ServiceResponse for each non-stream file record
 * and a ServiceDetails for each correlation pair, then in its finally block fetches the tid map
 * and writes everything through SyncStateManager. onPostExecute starts the next page from the
 * advanced rank whenever this page reported records, so the chain ends at a page with zero records
 * or a failed read. A 1031 code in either the binary or the JSON reply refreshes the token and
 * retries, limited by the shared mRetry counter.
 */
package com.zenrivio.source;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.Credentials;
import com.zenrivio.metadata.ServiceConfig;
import com.zenrivio.metadata.ServiceDetails;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.metadata.ServiceResponse;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundTagsFetchTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = BackgroundTagsFetchTask.class.getSimpleName();
    /**
     * Counts successful token refreshes for this task; doInBackground and parseFacebookTidMapJSON
     * both read and increment it, so together they retry only while it is below 2.
     */
    private int mRetry = 0;
    private Context mContext = null;
    private String deviceId = null;
    /**
     * Rank where this page starts; after a page with records it is advanced by 10 and passed to
     * the next fetch.
     */
    private int count = 0;
    /**
     * Value of count before it was advanced, passed along with it to the next fetch.
     */
    private int startIndex = 0;
    /**
     * Records reported by the server for this page; it stays 0 unless a count above 0 was read,
     * and while it is 0 onPostExecute starts no further page.
     */
    private int fileCountFromServer = 0;

    /**
     * startRank seeds count; deviceId is kept only to pass to the next page's fetch.
     */
    public BackgroundTagsFetchTask(Context context, String deviceId, int startRank) {
        super();
        mContext = context;
        this.deviceId = deviceId;
        count = startRank;
    }

    /**
     * Reads the "map" array, and each entry yields one Credentials with tid as its name and stid
     * as its password. An entry missing either key is logged and skipped while the others are
     * kept, and a missing "map" gives an empty list.
     */
    private ArrayList<Credentials> createFacebookTidMapFromJSON(JSONObject obj) {
        ArrayList<Credentials> tidMaps = new ArrayList<Credentials>();
        try {
            JSONArray mapArray = obj.getJSONArray("map");
            for (int i = 0; i < mapArray.length(); i++) {
                try {
                    JSONObject tidmapObj = mapArray.getJSONObject(i);
                    Credentials tidMap = new Credentials();
                    tidMap.setName(tidmapObj.getString("tid")); // FBTID
                    tidMap.setPassword(tidmapObj.getString("stid")); // STID
                    tidMaps.add(tidMap);
                } catch (JSONException jsonex) {
                    ExceptionLogger.logException(TAG, jsonex);
                }
            }
        } catch (JSONException jsonex) {
            ExceptionLogger.logException(TAG, jsonex);
        }
        return tidMaps;
    }

    /**
     * Returns an empty list for null input, a missing or non-numeric "Code", a JSON parse error,
     * or any code other than 0.
     */
    private ArrayList<Credentials> parseFacebookTidMapJSON(String jsondata) {
        ArrayList<Credentials> tidMaps = new ArrayList<Credentials>();
        try {
            if (jsondata != null) {
                JSONObject completeResponse = new JSONObject(jsondata);
                int errorCode = Integer.parseInt(completeResponse.getString("Code"));
                switch (errorCode) {
                    case 0:
                        tidMaps = createFacebookTidMapFromJSON(completeResponse);
                        break;
                    // On 1031 the token is refreshed and updateFacebookIdMap runs again, saving
                    // its own results; this call still returns the empty list, so the outer caller
                    // saves nothing more. The case then falls through to default, which only
                    // breaks.
                    case 1031: {
                        LogRouter.info(TAG, "Auth token is invalid refresh it");
                        if (mRetry < 2) {
                            if (TokenRefresher.getInstance().refreshToken(mContext)) {
                                mRetry++;
                                updateFacebookIdMap();
                            }
                        }
                    }
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
        return tidMaps;
    }

    /**
     * Reads exactly length bytes in reads of at most 8192, because one read may return fewer bytes
     * than asked. For length 20000 the buffer is 8192 bytes and, with full reads, the loop copies
     * 8192, 8192 and 3616. Length 0 returns an empty array without reading; a negative length
     * throws IOException, and reaching the end of the stream before length bytes throws
     * EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length in response: " + length);
        }
        final int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Writes nothing for an empty list.
     */
    private void saveFacebookTidMapDatabase(ArrayList<Credentials> results) {
        if (results.size() > 0) {
            SyncStateManager syncStateManager = SyncStateManager.getInstance(mContext);
            syncStateManager.insertItemsWithSource(results);
        }
    }

    /**
     * Null means no pair count above 0 was read; a non-null list is passed to insertItems even if
     * a read failed partway through it.
     */
    private void updateDBWithCorrelationPairs(ArrayList<ServiceDetails> results) {
        if (results != null) {
            SyncStateManager syncStateManager = SyncStateManager.getInstance(mContext);
            syncStateManager.insertItems(results);
        }
    }

    /**
     * For each response, the tokens, metas and configs lists each go to their own SyncStateManager
     * call with the response's status and message and the cached profile id, and an empty list is
     * skipped. doInBackground always sets all three to new lists.
     */
    private void updateDBWithFileTags(ArrayList<ServiceResponse> results) {
        if (results != null) {
            SyncStateManager syncStateManager = SyncStateManager.getInstance(mContext);
            for (ServiceResponse response : results) {
                if ((response.getTokens()).size() > 0) {
                    syncStateManager.saveAndInsertItems(response.getStatus(), syncStateManager.getCachedProfileId(),
                            response.getMessage(), response.getTokens());
                }
                if ((response.getMetas()).size() > 0) {
                    syncStateManager.saveAndInsertTransfers(response.getStatus(), syncStateManager.getCachedProfileId(),
                            response.getMessage(), response.getMetas());
                }
                if ((response.getConfigs()).size() > 0) {
                    syncStateManager.saveAndInsertEntries(response.getStatus(), syncStateManager.getCachedProfileId(),
                            response.getMessage(), response.getConfigs());
                }
            }
        }
    }

    /**
     * Posts the profile id request body as UTF-8 to the tid map URL, parses the JSON reply and
     * saves any pairs found. It runs on the calling thread, here the background thread, and may
     * call itself again through parseFacebookTidMapJSON after a token refresh.
     */
    private void updateFacebookIdMap() {
        final String postData = RequestJsonBuilder.buildProfileIdRequest(mContext);
        String response = NetworkHelper.postBytes(mContext, NetworkUrlMgr.FACEBOOK_TID_MAP_GET_URL.getUrl(),
                EncodingUtils.getBytes(postData, "UTF-8"), false, false);
        LogRouter.debug(TAG, "GetCorrelationLinksAsyncTask:" + response);
        ArrayList<Credentials> results = parseFacebookTidMapJSON(response);
        if (!results.isEmpty()) {
            saveFacebookTidMapDatabase(results);
        }
    }

    /**
     * Expects params[0] to be the URL and params[1] the request body.
     */
    @Override
    protected Void doInBackground(String... params) {
        LogRouter.debug(TAG, "inside do in background BackgroundTagsfetchTask");
        DataInputStream readStream = null;
        ArrayList<ServiceResponse> results = null;
        ArrayList<ServiceDetails> detailsList = null;
        SyncStateManager syncStateManager = null;
        InputStream responseStream = null;
        try {
            final String url = params[0];
            final String postData = params[1];
            responseStream = NetworkHelper.openPostStream(mContext, url, EncodingUtils.getBytes(postData, "UTF-8"), false,
                    false);

            int c = 0;
            int j = 0;
            // A null stream skips all parsing; the finally block then writes nothing and
            // fileCountFromServer stays 0, so no further page is fetched.
            if (null != responseStream) {
                readStream = new DataInputStream(responseStream);
                // The reply header is a status int c followed by a length-prefixed description
                // that is only logged. Strings throughout are decoded with the platform default
                // charset.
                c = readStream.readInt();
                j = readStream.readInt();
                byte[] fbytes = readBytes(readStream, j);
                final String description = new String(fbytes);
                LogRouter.debug(TAG, "Response = " + c + "Description = " + description);
                if (c == 0) {
                    String status = null;
                    syncStateManager = SyncStateManager.getInstance(mContext);
                    // This local count shadows the field, which is reached as this.count.
                    int count = readStream.readInt();
                    // nothing to fetch: correlation pairs are not read either
                    if (count <= 0) {
                        // The finally block still runs and writes nothing, since results and
                        // detailsList are null, and fileCountFromServer stays 0, so paging ends.
                        return null;
                    }
                    if (count > 0) {
                        results = new ArrayList<ServiceResponse>();
                        // The page step is a fixed 10 whatever the record count: with startRank 0
                        // and 7 records, startIndex becomes 0 and this.count becomes 10.
                        fileCountFromServer = count;
                        startIndex = this.count;
                        this.count += 10;
                    }
                    for (int i = 0; i < count; i++) {
                        // On cancel the finally block still writes the records parsed so far, and
                        // AsyncTask skips onPostExecute, so no next page starts.
                        if (isCancelled()) {
                            return null;
                        }
                        // A record's fields carry no tags, so every read must stay in this wire
                        // order; skipping or reordering one misaligns all later reads.
                        j = readStream.readInt();
                        byte[] sresponse = readBytes(readStream, j);
                        final String message = new String(sresponse);
                        // isCloud is decided from the record's leading string before status is
                        // read.
                        final boolean isCloud = com.zenrivio.source.mcafee.XD1SourceUtils.isCloudDeviceId(message,
                                mContext);
                        status = (readStream.readInt()) + "";
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String name = new String(sresponse);
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String sourceId = new String(sresponse);
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String fbCorrelationId = new String(sresponse);
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String fbCreatedDate = new String(sresponse);
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String sourceCreatedDate = new String(sresponse);
                        // An 8-byte field is read and dropped only to move past it.
                        readStream.readLong();
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String author = new String(sresponse);
                        j = readStream.readInt();
                        sresponse = readBytes(readStream, j);
                        final String fileHash = new String(sresponse);
                        // read() returns -1 at the end of the stream, which counts as a set flag;
                        // the readInt that follows then throws EOFException.
                        final boolean fIsStream = (readStream.read() == 0) ? false : true;
                        j = readStream.readInt();
                        // A record with the flag set has its length-prefixed payload skipped and
                        // ends there, adding nothing to results; a zero flag means configs, metas
                        // and tokens follow.
                        if (fIsStream) {
                            if (j > 0) {
                                readBytes(readStream, j);
                            }
                            LogRouter.info(TAG, "ignore adding any folder");
                        } else {
                            if (j > 0) {
                                sresponse = readBytes(readStream, j);
                            }
                            // Each config is four length-prefixed strings, stored as app key, app
                            // secret, callback URL and endpoint.
                            int configSize = readStream.readInt();
                            final ArrayList<ServiceConfig> svcConfigs = new ArrayList<ServiceConfig>();
                            for (int k = 0; k < configSize; k++) {
                                final ServiceConfig config = new ServiceConfig();
                                byte[] byteBuffer = null;
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String appKey = new String(byteBuffer);
                                config.setAppKey(appKey);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String appSecret = new String(byteBuffer);
                                config.setAppSecret(appSecret);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String appUrl = new String(byteBuffer);
                                config.setCallbackUrl(appUrl);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String appToken = new String(byteBuffer);
                                config.setEndpoint(appToken);
                                svcConfigs.add(config);
                            }
                            // Each meta is three strings: service id, name and type.
                            final int metaSize = readStream.readInt();
                            final ArrayList<ServiceMeta> svcMetas = new ArrayList<ServiceMeta>();
                            for (int k = 0; k < metaSize; k++) {
                                final ServiceMeta meta = new ServiceMeta();
                                byte[] byteBuffer = null;
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String svcId = new String(byteBuffer);
                                meta.setServiceId(svcId);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String svcName = new String(byteBuffer);
                                meta.setServiceName(svcName);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String svcType = new String(byteBuffer);
                                meta.setServiceType(svcType);
                                svcMetas.add(meta);
                                LogRouter.info(TAG, "Tag Received for file:" + name + " is " + meta.getServiceId());
                            }
                            // Each token is three strings: access token, refresh token and token
                            // type.
                            final int tokenSize = readStream.readInt();
                            final ArrayList<ServiceToken> svcTokens = new ArrayList<ServiceToken>();
                            for (int k = 0; k < tokenSize; k++) {
                                final ServiceToken token = new ServiceToken();
                                byte[] byteBuffer = null;
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String accessToken = new String(byteBuffer);
                                token.setAccessToken(accessToken);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String refreshToken = new String(byteBuffer);
                                token.setRefreshToken(refreshToken);
                                byteBuffer = readBytes(readStream, readStream.readInt());
                                final String tokenType = new String(byteBuffer);
                                token.setTokenType(tokenType);
                                svcTokens.add(token);
                            }
                            final ServiceResponse svcResponse = new ServiceResponse();
                            svcResponse.setMessage(message);
                            // set the source file id when device is
                            // cloud
                            if (isCloud) {
                                status = syncStateManager.lookupFileId(message, sourceId);
                            }
                            // status is the record's int as text, or for a cloud device the result
                            // of lookupFileId.
                            svcResponse.setStatus(status);
                            svcResponse.setConfigs(svcConfigs);
                            svcResponse.setMetas(svcMetas);
                            svcResponse.setTokens(svcTokens);
                            results.add(svcResponse);
                        }
                    }
                    detailsList = null;
                    // Correlation pairs follow all file records; each is an int, a string, an int
                    // and a string, stored as url, user, token and secret.
                    int corrPairCount = readStream.readInt();
                    if (corrPairCount > 0) {
                        detailsList = new ArrayList<ServiceDetails>();
                        for (int i = 0; i < corrPairCount; i++) {
                            byte[] sresponse = null;
                            ServiceDetails details = new ServiceDetails();
                            status = readStream.readInt() + "";
                            details.setUrl("" + status);
                            sresponse = readBytes(readStream, readStream.readInt());
                            final String mediaUrl = new String(sresponse);
                            details.setUser(mediaUrl);
                            status = "" + readStream.readInt();
                            details.setToken(status);
                            sresponse = readBytes(readStream, readStream.readInt());
                            final String correlationUrl = new String(sresponse);
                            details.setSecret(correlationUrl);
                            detailsList.add(details);
                        }
                    }
                } else if (c == 1031) {
                    LogRouter.info(TAG, "Auth token is invalid refresh it");
                    if (mRetry < 2) {
                        if (TokenRefresher.getInstance().refreshToken(mContext)) {
                            mRetry++;
                            doInBackground(params);
                        }
                    }
                }
            }
        } catch (IOException e) {
            ExceptionLogger.logException(TAG, e);
        } finally {
            try {
                // The tid map is fetched only when this page produced file records or pairs, and
                // before they are stored. The writes run even after an IOException partway
                // through, keeping whatever was parsed.
                if (((results != null && !results.isEmpty()) || (detailsList != null && !detailsList.isEmpty()))) {
                    updateFacebookIdMap();
                }
                updateDBWithFileTags(results);
                updateDBWithCorrelationPairs(detailsList);
                // The stream is closed last, after the network call in updateFacebookIdMap.
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground. A page with at least one record starts the
     * next fetch with this page's startIndex and the advanced count, while a zero or unread count
     * ends the chain.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (fileCountFromServer > 0) {
            XD1SourceUtils.fetchTagsInBackground(deviceId, mContext, startIndex, count);
        }
    }

}
