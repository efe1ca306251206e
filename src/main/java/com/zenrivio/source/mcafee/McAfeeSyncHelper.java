/*
 * Builds a SourceInfo describing the current source's account, posts it to a backend service and
 * passes the reply back to the source. The registration method fills SourceInfo from the source
 * token for source types 5, 6 and 10 and encrypts tokens with the AutoKeyCrypto key. It then
 * queues a ServiceRequest on ThreadPools with this helper as its SyncCallback. When the request
 * completes, onThreadComplete parses the JSON reply and passes the success flag and device id to
 * onSourceTokenRegisteration. A relogin device id found on either password-changed list turns the
 * request into an update instead of an add.
 */
package com.zenrivio.source.mcafee;

import android.content.Context;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.SourceInfo;
import com.zenrivio.core.services.sync.ServiceRequest;
import com.zenrivio.core.services.sync.SyncCallback;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.SyncSource;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.FBUrlBuilder;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.facebook.resp.FacebookBasicDetail;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SourceToken;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class McAfeeSyncHelper implements SyncCallback {
    private SyncSource mSource;

    private final static String TAG = McAfeeSyncHelper.class.getSimpleName();

    public McAfeeSyncHelper(SyncSource source) {
        mSource = source;
    }

    /**
     * Returns 300 as soon as the request is queued; the real outcome arrives later through
     * onThreadComplete. Any dataSrcId other than 5, 6 or 10 leaves token null and yields -101.
     */
    public int registerSourceToMcAfeeServer(int dataSrcId) {
        LogRouter.debug("SyncSource", "AddService to mcafee server is handled");
        Context ctx = mSource.getContext();
        SourceToken token = null;
        //Update JSon information as per server request
        SourceInfo sourceInfo = new SourceInfo();
        switch (dataSrcId) {
            case 5:
            {
                token = mSource.getSourceToken();
                // The Facebook id and email come from a live call to the me endpoint. When parsing
                // yields null, an empty FacebookBasicDetail is used so the later getters have an
                // object to read from.
                FacebookBasicDetail facebookbasic = FacebookBasicDetail.getBasicDetail(
                        NetworkUtil.httpExecUserID(FBUrlBuilder.getMeUri(token.getAccessToken())));
                if (facebookbasic == null) {
                    facebookbasic = new FacebookBasicDetail();
                }

                sourceInfo.setDeviceId(SyncStateManager.getInstance(mSource.getContext()).getCachedDeviceId());
                // For Facebook, the refresh token comes from the provider token held by
                // SyncStateManager, not from the source token.
                String refreshToken = SyncStateManager.getInstance(ctx).getProviderToken();
                String accessToken = token.getAccessToken();
                try {
                    byte[] key = AutoKeyCrypto.getAutoKey(ctx);
                    accessToken = AutoKeyCrypto.encryptAes(accessToken, key);
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }

                // The encrypted access token fills both the app key and the access token fields.
                sourceInfo.setServiceAppKey(accessToken);
                sourceInfo.setRefreshToken(refreshToken);
                sourceInfo.setServiceUniqeId(facebookbasic.getId());
                sourceInfo.setServiceAccessToken(accessToken);
                sourceInfo.setServiceSecretKey(token.getUserId());
                sourceInfo.setServiceUrl(mSource.getUri(0));
                sourceInfo.setServiceUserId(token.getUserName());
                sourceInfo.setServiedName(token.getSourceName());
                // source type will be 5 for facebook
                sourceInfo.setSourceTypeId(dataSrcId);
                sourceInfo.setServiceCallback(token.getUserName());
                sourceInfo.setUniqueId(token.getDeviceId());
                sourceInfo.setEmail(facebookbasic.getEmail());
            }
                break;
            case 6:
            {
                token = mSource.getSourceToken();

                sourceInfo.setDeviceId(SyncStateManager.getInstance(mSource.getContext()).getCachedDeviceId());
                String accessToken = token.getAccessToken();
                try {
                    byte[] key = AutoKeyCrypto.getAutoKey(ctx);
                    accessToken = AutoKeyCrypto.encryptAes(accessToken, key);
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }

                sourceInfo.setServiceAppKey(accessToken);
                // Dropbox sends an empty refresh token. Its user name also serves as the unique
                // id, user id, callback and email.
                sourceInfo.setRefreshToken("");
                sourceInfo.setServiceUniqeId(token.getUserName());
                sourceInfo.setServiceAccessToken(accessToken);
                sourceInfo.setServiceSecretKey(token.getServiceSecret());
                sourceInfo.setServiceUrl(null);
                sourceInfo.setServiceUserId(token.getUserName());
                sourceInfo.setServiedName(token.getSourceName());
                // source type will be 6 for dropbox
                sourceInfo.setSourceTypeId(dataSrcId);
                sourceInfo.setServiceCallback(token.getUserName());
                sourceInfo.setUniqueId(token.getDeviceId());
                sourceInfo.setEmail(token.getUserName());
            }
                break;
            case 10:
            {
                token = mSource.getSourceToken();

                sourceInfo.setDeviceId(SyncStateManager.getInstance(mSource.getContext()).getCachedDeviceId());
                // For Google Drive, the access token and the refresh token are both encrypted with
                // the same auto key.
                String refreshToken = token.getRefreshToken();
                String accessToken = token.getAccessToken();
                try {
                    byte[] key = AutoKeyCrypto.getAutoKey(ctx);
                    accessToken = AutoKeyCrypto.encryptAes(accessToken, key);
                    refreshToken = AutoKeyCrypto.encryptAes(refreshToken, key);
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }

                sourceInfo.setServiceAppKey(accessToken);
                sourceInfo.setRefreshToken(refreshToken);
                sourceInfo.setServiceUniqeId(token.getUserName());
                sourceInfo.setServiceAccessToken(accessToken);
                sourceInfo.setServiceSecretKey(token.getServiceSecret());
                sourceInfo.setServiceUrl(null);
                sourceInfo.setServiceUserId(token.getUserName());
                sourceInfo.setServiedName(token.getSourceName());
                // source type will be 10 for google drive
                sourceInfo.setSourceTypeId(dataSrcId);
                sourceInfo.setServiceCallback(token.getUserName());
                sourceInfo.setUniqueId(token.getDeviceId());
                sourceInfo.setEmail(token.getUserName());
            }
                break;
        }
        if (token == null)
            return -101;

        String updateJsonData = null;
        // The relogin device id is looked up in two static lists. On a match, the request goes to
        // the update URL, with the relogin id replacing the cached device id and the profile id
        // added. Otherwise, an add-service body is built.
        if (NetworkUtil.password_changed_userList.contains(SyncStateManager
                .getInstance(ctx).getReloginDeviceId()) || DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.contains(SyncStateManager
                        .getInstance(ctx).getReloginDeviceId())) {

            sourceInfo.setDeviceId(SyncStateManager.getInstance(ctx).getReloginDeviceId());
            JSONObject jsonObject = sourceInfo.updateRequestJson();
            String device2 = SyncStateManager.getInstance(ctx)
                    .getCachedProfileId();
            try {
                jsonObject.put("profileid", device2);
            } catch (JSONException e) {
                ExceptionLogger.logException(TAG, e);
            }
            updateJsonData = jsonObject.toString();

            LogRouter.info(TAG, "json data length" + updateJsonData.length());
            // Both branches run the request off the calling thread with this helper as callback
            // and the source type id attached, so the reply comes back to onThreadComplete.
            ThreadPools
                    .execute(new ServiceRequest(
                            ctx,
                            NetworkUrlMgr.CLOUD_UPDATE_URL.getUrl(),
                            EncodingUtils.getBytes(updateJsonData, "UTF-8"),
                            false, this, 0, true, dataSrcId, true, false));
        } else {
            updateJsonData = CreateAddserviceRequest(ctx, sourceInfo);
            ThreadPools
                    .execute(new ServiceRequest(
                            ctx,
                            NetworkUrlMgr.ADD_SERVICE.getUrl(),
                            EncodingUtils.getBytes(updateJsonData, "UTF-8"),
                            false, this, 0, true, dataSrcId, true, false));
        }

        // nothing is started in fore ground
        return 300;
    }

    /**
     * Wraps the cached profile id, the source token's user id as username and the serviceinfo
     * object. The JSONObject is created before any put, so a failing put still serializes whatever
     * was added. After serialization, each single quote gets a backslash: O'Brien becomes
     * O\'Brien.
     */
    public String CreateAddserviceRequest(Context ctx, SourceInfo sourceinfo) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            String device2 = SyncStateManager.getInstance(ctx)
                    .getCachedProfileId();
            String userName = mSource.getSourceToken().getUserId();
            jsonObject.put("profileid", device2);
            jsonObject.put("username", userName);
            jsonObject.put("serviceinfo", sourceinfo.toJSonObject());
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
        return jsonObject.toString().replace("\'", "\\'");
    }

    @Override
    public void onThreadComplete(Object response) {
        LogRouter.debug("SyncSource", "Response for addService is received:" + response + " mSource=" + mSource);
        // The response is cast to JSONObject; a response of any other type throws on the callback
        // thread.
        JSONObject responseJson = (JSONObject) response;
        SourceInfo.ServerResponse parseresponse = SourceInfo.ServerResponse
                .parse(responseJson);
        // The parsed success flag and device id go back to the source, which completes
        // registration.
        mSource.onSourceTokenRegisteration(parseresponse.isSuccess(),
                parseresponse.getDeviceId());
    }

    public void sendSourceDataToXd1Server() {
    }
}
