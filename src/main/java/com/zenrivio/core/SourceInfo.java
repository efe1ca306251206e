/*
 * Holds one linked service account's identifiers and tokens and turns them into JSON request
 * bodies under fixed lower-case keys. ServerResponse reads a reply's Code and DeviceId, and
 * isSuccess is true only for code 0. toJSonObject builds the full body, updateRequestJson builds
 * the same body without sourcetype and serviceurl, and toJSonString escapes single quotes in the
 * full body. Every String field goes through getDataAsNotNull, so a null field is written as an
 * empty string, and lastsynctime is stamped with the current time at build time rather than
 * stored.
 */
package com.zenrivio.core;

import java.util.concurrent.TimeUnit;

import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfo {

    /**
     * Keys read from a server reply by ServerResponse.parse.
     */
    public static final String RESP_DEVICE_ID = "DeviceId";
    public static final String RESP_CODE = "Code";

    /**
     * Keys used for the request bodies built by toJSonObject and updateRequestJson.
     */
    public static final String DEVICEID = "deviceid";
    public static final String SERVICE_USERID = "serviceuserid";
    public static final String SERVICE_NAME = "servicename";
    public static final String SERVICE_TYPE = "sourcetype";
    public static final String SERVICE_ACCESS_TOKEN = "serviceaccesstoken";
    public static final String SERVICE_REFRESH_TOKEN = "servicerefreshtoken";
    public static final String SERVICE_UNIQE_ID = "serviceuniqueid";
    public static final String LAST_SYNC_TIME = "lastsynctime";
    public static final String SERVICE_APP_KEY = "serviceappkey";
    public static final String SERVICE_SECRET_KEY = "servicesecretkey";
    public static final String SERVICE_URL = "serviceurl";
    public static final String SERVICE_CALLBACK = "servicecallback";
    public static final String PROFILE_ID = "profileid";
    public static final String SERVICE = "serviceinfo";

    private static final String TAG = SourceInfo.class.getSimpleName();

    private String mEmail;
    private String mServiedName;
    private int mSourceTypeId;

    private String mDeviceId;
    private String mServiceUserId;
    private String mServiceUrl;
    private String mServiceCallback;
    private String mServiceUniqeId;
    private String mServiceAppKey;
    private String mServiceAccessToken;
    private String mRefreshToken;
    private String mServiceSecretKey;
    private String mUniqueId;
    
    public static class ServerResponse {
        private String deviceId;
        /**
         * Stays -1 when the reply is null or Code is missing or not a number, so isSuccess is
         * false in those cases.
         */
        private int code = -1;

        /**
         * A null input returns a response with code -1 and no device id, the same as a reply that
         * fails to parse.
         */
        public static ServerResponse parse(JSONObject jsonObj) {
            ServerResponse res = new ServerResponse();
            if (jsonObj == null) {
                return res;
            }
            try {
                // Code is read as a string and then parsed, e.g. "0" gives 0; a failure here jumps
                // to a catch before DeviceId is read, leaving deviceId null.
                res.code = Integer.parseInt(jsonObj.getString(RESP_CODE));
                res.deviceId = jsonObj.getString(RESP_DEVICE_ID);
            } catch (NumberFormatException e) {
                ExceptionLogger.logException(TAG, e);
            } catch (JSONException e) {
                ExceptionLogger.logException(TAG, e);
            }
            return res;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }

    /**
     * Maps null to "" so every string key is present in the JSON output.
     */
    private String getDataAsNotNull(String input) {
        if (input == null) {
            return "";
        }
        return input;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getServiceAccessToken() {
        return mServiceAccessToken;
    }

    public String getServiceAppKey() {
        return mServiceAppKey;
    }

    public String getServiceCallback() {
        return mServiceCallback;
    }

    public String getServiceSecretKey() {
        return mServiceSecretKey;
    }

    public String getServiceUniqeId() {
        return mServiceUniqeId;
    }

    public String getServiceUrl() {
        return mServiceUrl;
    }

    public String getServiceUserId() {
        return mServiceUserId;
    }

    public String getServiedName() {
        return mServiedName;
    }

    public int getSourceTypeId() {
        return mSourceTypeId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public void setServiceAccessToken(String serviceAccessToken) {
        mServiceAccessToken = serviceAccessToken;
    }

    public void setServiceAppKey(String serviceAppKey) {
        mServiceAppKey = serviceAppKey;
    }

    public void setServiceCallback(String serviceCallback) {
        mServiceCallback = serviceCallback;
    }

    public void setServiceSecretKey(String serviceSecretKey) {
        mServiceSecretKey = serviceSecretKey;
    }

    public void setServiceUniqeId(String serviceUniqeId) {
        mServiceUniqeId = serviceUniqeId;
    }

    public void setServiceUrl(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }

    public void setServiceUserId(String serviceUserId) {
        mServiceUserId = serviceUserId;
    }

    public void setServiedName(String servedName) {
        mServiedName = servedName;
    }

    public void setSourceTypeId(int sourceTypeId) {
        mSourceTypeId = sourceTypeId;
    }

    public void setUniqueId(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public JSONObject toJSonObject() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put(DEVICEID, getDataAsNotNull(mDeviceId));
            obj.put(SERVICE_USERID, getDataAsNotNull(mServiceUserId));
            obj.put(SERVICE_NAME, getDataAsNotNull(mServiedName));
            obj.put(SERVICE_ACCESS_TOKEN, getDataAsNotNull(mServiceAccessToken));
            obj.put(SERVICE_REFRESH_TOKEN, getDataAsNotNull(mRefreshToken));
            // The source type is written as a number; every other value here is a string.
            obj.put(SERVICE_TYPE, mSourceTypeId);
            obj.put(SERVICE_UNIQE_ID, getDataAsNotNull(mServiceUniqeId));
            // Current time in whole seconds, truncated, e.g. 5,250 ms becomes "5".
            obj.put(LAST_SYNC_TIME, String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
            obj.put(SERVICE_APP_KEY, getDataAsNotNull(mServiceAppKey));
            obj.put(SERVICE_SECRET_KEY, getDataAsNotNull(mServiceSecretKey));
            obj.put(SERVICE_URL, getDataAsNotNull(mServiceUrl));
            obj.put(SERVICE_CALLBACK, getDataAsNotNull(mServiceCallback));
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }

        return obj;
    }

    public String toJSonString() {
        // Prefixes each single quote with a backslash, e.g. it's becomes it\'s.
        return toJSonObject().toString().replace("'", "\\'");
    }

    /**
     * Same keys and order as toJSonObject, minus sourcetype and serviceurl.
     */
    public JSONObject updateRequestJson() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put(DEVICEID, getDataAsNotNull(mDeviceId));
            obj.put(SERVICE_USERID, getDataAsNotNull(mServiceUserId));
            obj.put(SERVICE_NAME, getDataAsNotNull(mServiedName));
            obj.put(SERVICE_ACCESS_TOKEN, getDataAsNotNull(mServiceAccessToken));
            obj.put(SERVICE_REFRESH_TOKEN, getDataAsNotNull(mRefreshToken));
            obj.put(SERVICE_UNIQE_ID, getDataAsNotNull(mServiceUniqeId));
            obj.put(LAST_SYNC_TIME, String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
            obj.put(SERVICE_APP_KEY, getDataAsNotNull(mServiceAppKey));
            obj.put(SERVICE_SECRET_KEY, getDataAsNotNull(mServiceSecretKey));
            obj.put(SERVICE_CALLBACK, getDataAsNotNull(mServiceCallback));
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }

        return obj;
    }

}
