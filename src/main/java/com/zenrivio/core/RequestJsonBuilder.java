/*
 * Turns cached session identifiers and caller arguments into JSON request bodies, one static
 * method per request. Each method reads the profile, device and messaging IDs it needs from the
 * SyncStateManager singleton, fills a JSONObject and returns it as a string; buildTagRequest alone
 * returns the object itself. Many methods replace a missing cached ID with an empty string so the
 * key is still sent. Others pass null straight to put, which in org.json drops the key. Most
 * bodies are logged through LogRouter after building, but the login, registration and
 * refresh-token bodies log only a fixed message, and three methods undo the \/ escaping that
 * Android's org.json applies to slashes.
 */
package com.zenrivio.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.HashUtils;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON request bodies sent to the server
 */
public class RequestJsonBuilder {

    /**
     * Tag used with LogRouter and ExceptionLogger throughout; getAppVersionInfo logs its
     * missing-package case under the literal "AppVersion" instead.
     */
    private static final String TAG = RequestJsonBuilder.class.getSimpleName();

    /**
     * build json device profile request
     *
     * @param mContext
     * @return
     */
    public static String buildProfileDeviceRequest(final Context mContext) {

        JSONObject json = null;

        String deviceId = "";
        String profileId = "";
        // Null cached IDs become empty strings, so both keys are always present; with nothing
        // cached the body is {"deviceid":"","profileid":""}.
        profileId = SyncStateManager.getInstance(mContext).getCachedProfileId();

        if (profileId == null) {
            profileId = "";
        }

        deviceId = SyncStateManager.getInstance(mContext).getCachedDeviceId();

        if (deviceId == null) {
            deviceId = "";
        }
        try {

            json = new JSONObject();
            json.put("deviceid",deviceId);
            json.put("profileid",profileId);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);

        return jsonString;
    }

    /**
     * Unlike the methods around it, this returns null instead of substituting empty IDs when
     * either cached ID is missing, so callers must check for null before sending. sessionType goes
     * in as a JSON number, e.g. 2 becomes "sessiontype":2.
     */
    public static String buildSessionInfoRequest(Context context, int sessionType) {
        String deviceId;
        String profileId;
        profileId = SyncStateManager.getInstance(context).getCachedProfileId();
        deviceId = SyncStateManager.getInstance(context).getCachedDeviceId();

        if (profileId != null && deviceId != null) {
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("profileid", profileId);
                json.put("deviceid", deviceId);
                json.put("sessiontype", sessionType);
            } catch (JSONException e) {
                ExceptionLogger.logException(TAG, e);
            }

            final String jsonString = json.toString();
            LogRouter.info(TAG, jsonString);
            return jsonString;
        } else {
            LogRouter.debug(TAG, "Session info is ignored if deviceId or profileId is null");
            return null;
        }
    }

    /**
     * build json modified date request
     *
     * @param mContext
     * @param startindex
     * @param count
     * @return
     */
    public static String buildModifiedDateListRequest(final Context mContext, final int startindex,
                                                      final int count) {

        JSONObject json = null;

        String deviceId = "";
        String profileId = "";
        profileId = SyncStateManager.getInstance(mContext).getCachedProfileId();

        if (profileId == null) {
            profileId = "";
        }
        deviceId = SyncStateManager.getInstance(mContext).getCachedDeviceId();
        if (deviceId == null) {
            deviceId = "";
        }
        try {

            json = new JSONObject();
            json.put("deviceid",deviceId);
            json.put("profileid",profileId);
            // mdt and mtype are sent as empty strings and filtertype is fixed to modifieddate.
            // startindex and count go in as JSON numbers, e.g. 0 and 50 give
            // "startindex":0,"count":50, whereas buildDeviceModifiedDateRequest sends them as
            // strings.
            json.put("mdt","");
            json.put("mtype","");
            json.put("filtertype","modifieddate");
            json.put("startindex",startindex);
            json.put("count",count);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);

        return jsonString;
    }

    /**
     * Build Json operationType request
     *
     * @param context
     * @param operationType
     * @return
     */
    public static String buildOperationRequest(final Context context,
                                               final int operationType, final String serviceType,
                                               final String deviceId) {

        JSONObject json = null;

        String did = "";
        String pid = "";
        // The profile ID comes from the cache, but the device ID comes from the caller's argument,
        // with null mapped to an empty string.
        pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }
        if (deviceId == null) {
            did = "";
        } else {
            did = deviceId;
        }
        try {
            json = new JSONObject();
            json.put("ProfileId", pid);
            json.put("DeviceId", did);
            // OperationType is sent as a string: an operationType of 3 becomes "3". ServiceType is
            // put as given, so a null serviceType leaves that key out of the body.
            json.put("OperationType", operationType + "");
            json.put("ServiceType", serviceType);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        return jsonString;

    }

    /**
     * Build Json filtertype request for startfileid
     *
     * @param context
     * @param startfileid
     * @param deviceId
     * @return
     */
    public static String buildStartFileIdRequest(Context context, long startfileid, int count, String deviceId) {
        String filteredJsonStr = "";
        final JSONObject jsonObject = new JSONObject();
        final SyncStateManager stateManager = SyncStateManager.getInstance(context);
        try {
            // deviceId and the cached profile ID are put without null checks. org.json's put
            // removes a key whose value is null, so a missing ID leaves that key out instead of
            // sending an empty string.
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("profileid", stateManager.getCachedProfileId());
            jsonObject.put("startfileid", startfileid);
            jsonObject.put("count", count);
            // The string is taken inside the try, so if any put fails the method logs the
            // exception and returns the empty string set above.
            filteredJsonStr = jsonObject.toString();
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        LogRouter.debug(TAG, filteredJsonStr);
        return filteredJsonStr;
    }

    /**
     * Wraps the transfer endpoint fields of transferInfo in a portdetails object and adds the
     * deviceid argument at the top level as peerdeviceid. The profile and device IDs inside
     * portdetails come from the cache and are not null-checked.
     */
    public static String buildPortDetailsRequest(Context context, UDTTransferInfo transferInfo, String deviceid) {
        final SyncStateManager stateManager = SyncStateManager.getInstance(context);
        String portRequest = null;
        final String profileId = stateManager.getCachedProfileId();
        final String userId = stateManager.getCachedDeviceId();
        JSONObject jsonRequest = null; // parent
        try {
            JSONObject portObject = new JSONObject();
            portObject.put("profileid", profileId);
            portObject.put("deviceid", userId);
            portObject.put("localip", transferInfo.getHost());
            // Both port values are turned into strings by appending an empty string, e.g. 9000
            // becomes "9000".
            portObject.put("localport", transferInfo.getPort() + "");
            portObject.put("publicip", transferInfo.getFileName());
            portObject.put("publicport", transferInfo.getFileSize() + "");
            portObject.put("gatewayip", transferInfo.getTransferKey());
            portObject.put("subnetmask", transferInfo.getUserId());

            jsonRequest = new JSONObject(); // parent
            jsonRequest.put("portdetails", portObject);
            jsonRequest.put("peerdeviceid", deviceid);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        portRequest = jsonRequest.toString();
        LogRouter.info(TAG, portRequest);
        return portRequest;
    }

    /**
     * Build Json email request
     *
     * @param context
     * @param email
     * @return
     */
    public static String buildEmailRequest(final Context context, final String email) {

        JSONObject json = null;

        try {

            json = new JSONObject();

            // Only EmailId carries data; ProfileId and DeviceId are always empty strings, so this
            // body does not depend on any cached session state.
            json.put("ProfileId", "");
            json.put("EmailId", email);
            json.put("DeviceId", "");

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        return jsonString;

    }

    /**
     * Build Json deviceid request
     *
     * @param context
     * @return
     */
    public static String buildDeviceIdListRequest(final Context context, final String deviceId,
                                                  final int startindex, final int count) {

        JSONObject json = null;

        String did = "";
        String pid = "";
        pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }
        // The device ID comes from the argument rather than the cache, and null becomes an empty
        // string.
        if (deviceId == null) {
            did = "";
        } else {
            did = deviceId;
        }
        try {
            json = new JSONObject();
            json.put("deviceid", did);
            json.put("profileid", pid);
            json.put("mdt", "");
            json.put("mtype", "");
            // Same shape and number handling as buildModifiedDateListRequest; only filtertype
            // differs, set to deviceid here.
            json.put("filtertype", "deviceid");
            json.put("startindex", startindex);
            json.put("count", count);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        return jsonString;

    }

    /**
     * Build Json filedtransfer request
     *
     * @param context
     * @param tid
     * @param deviceid
     * @return
     */
    public static String buildFileTransferRequest(final Context context, final String tid,
                                                  final String deviceid) {

        JSONObject json = null; // parent

        String profileid = "";
        profileid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (profileid == null) {
            profileid = "";
        }
        String destdeviceid = "";
        // destdeviceid is this device's cached ID, while the deviceid argument is sent as
        // srcdeviceid inside the file entry.
        destdeviceid = SyncStateManager.getInstance(context).getCachedDeviceId();
        if (destdeviceid == null) {
            destdeviceid = "";
        }

        try {

            json = new JSONObject(); // parent

            json.put("destdeviceid", destdeviceid);
            json.put("profileid", profileid);

            // files always holds exactly one entry, pairing tid with its source device ID.
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonobject = new JSONObject();

            jsonobject.put("tid", tid);
            jsonobject.put("srcdeviceid", deviceid);

            jsonArray.put(jsonobject);
            json.put("files", jsonArray);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        // Android's org.json writes each forward slash as \/, and the replace turns them back. For
        // example, a tid of "a/b" serialises as "a\/b" and is sent as "a/b".
        String jsonString = json.toString().replace("\\/", "/");
        LogRouter.info(TAG, jsonString);
        return jsonString;

    }

    /**
     * build json modified date request for other device
     *
     * @param mContext
     * @param profileid
     * @param deviceId
     * @param startindex
     * @param count
     * @return
     */
    public static String buildDeviceModifiedDateRequest(final Context mContext,
                                                        final String profileid, final String deviceId,
                                                        final int startindex, final int count) {

        JSONObject json = null;

        String pid = "";
        // Only the profile ID falls back to the cache when its argument is null. deviceId is put
        // as given, so a null value drops the deviceid key.
        if (profileid == null) {
            pid = SyncStateManager.getInstance(mContext).getCachedProfileId();
        } else {
            pid = profileid;
        }
        try {

            json = new JSONObject();
            json.put("deviceid", deviceId);
            json.put("profileid", pid);
            json.put("mdt", "");
            json.put("mtype", "");
            json.put("filtertype", "modifieddate");
            // startindex and count are sent as strings here, e.g. 20 becomes "20", unlike the
            // numeric fields in buildModifiedDateListRequest.
            json.put("startindex",String.valueOf(startindex));
            json.put("count",String.valueOf(count));

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);

        return jsonString;
    }

    /**
     * Sends the feedback texts under a fixed Subject. The cached IDs are put unchecked, so a
     * missing one drops its key. The body is returned without being logged, and an empty string
     * comes back if any put fails.
     */
    public static String buildFeedbackRequest(Context context, String content, String usualFeedback,
                                              String performanceFeedback) {
        String feedbackRequest = "";
        final JSONObject jsonObject = new JSONObject();
        final SyncStateManager stateManager = SyncStateManager.getInstance(context);

        try {
            jsonObject.put("DeviceId", stateManager.getCachedDeviceId());
            jsonObject.put("ProfileId", stateManager.getCachedProfileId());
            jsonObject.put("Subject", "XD1_Feedback");
            jsonObject.put("Content", content);
            jsonObject.put("PerformanceFeedback", performanceFeedback);
            jsonObject.put("UsualFeedback", usualFeedback);
            feedbackRequest = jsonObject.toString();
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        return feedbackRequest;
    }

    public static String buildCloudBasicInfoSyncRequest(Context context, String cloudDeviceId, String ProfileID,
                                                        List<ThumbnailList> cloudFiles) {
        JSONObject json = new JSONObject();

        // With a null or empty list nothing is put, and the method still returns a string: the
        // empty object {}, with neither IDs nor Items.
        if (cloudFiles != null && cloudFiles.size() > 0) {
            try {
                json.put("clouddeviceid", cloudDeviceId);
                json.put("profileid", ProfileID);

                JSONArray jsonArray = new JSONArray();
                // The cache manager is fetched once before the loop and reused for every file.
                final ThumbnailCacheManager cacheManager = ThumbnailCacheManager.getInstance(context);
                for (ThumbnailList file : cloudFiles) {
                    JSONObject json_data = new JSONObject();
                    json_data.put("tid", file.remoteId);
                    json_data.put("fn", file.fileName);
                    json_data.put("fp", file.filePath);
                    json_data.put("op", "new");
                    // The file's mdt value fills both mdt and cdt. op is always new, and isDir,
                    // dname, isfavorite and deletestatus are fixed, so each item is reported as a
                    // new, plain, non-deleted file.
                    json_data.put("mdt", file.mdt);
                    json_data.put("cdt", file.mdt);
                    json_data.put("size", file.size);
                    json_data.put("mtype", file.mime);
                    json_data.put("isDir", false);
                    json_data.put("dname", "");
                    json_data.put("isfavorite", false);
                    json_data.put("deletestatus", 0);

                    // The cached copy is looked up by the cloud device ID joined to file.tid with
                    // an underscore, e.g. "cloud7_42", together with mSourceId.
                    File receivedfile = cacheManager.getFile(cloudDeviceId + "_" + file.tid, file.mSourceId);
                    // A hash is computed only when the cached file exists on disk; otherwise
                    // filehash is an empty string, so the key is present on every item.
                    if (receivedfile.exists()) {
                        String fileHash = HashUtils.computeImageHash(receivedfile.getAbsolutePath());
                        LogRouter.verbose(TAG, "cloud fileID " + file.remoteId + " filename="
                                + file.fileName + " fileHash=" + fileHash);
                        json_data.put("filehash", fileHash);
                    } else {
                        json_data.put("filehash", "");
                    }
                    jsonArray.put(json_data);
                }

                json.put("Items", jsonArray);
            } catch (JSONException e) {
                // On a JSONException the stack trace is printed, and whatever was put so far is
                // still serialised and returned.
                e.printStackTrace();
            }

        }
        String jsonString = json.toString();
        LogRouter.verbose(TAG, "createCloudBasicInfoSyncRequest() request " + jsonString);
        return jsonString;
    }

    /**
     * Build Json login request
     *
     * @param context
     * @param userName
     * @param password
     * @param isTablet
     * @return
     */
    public static String buildLoginRequest(final Context context, final String userName,
                                           final String password, final boolean isTablet) {
        LogRouter.info(TAG, "username" + userName);
        JSONObject json = null;
        try {
            // The profile ID is looked up from the latest source recorded for this user name, not
            // from the cached profile ID used by the other methods.
            String pid = SyncStateManager.getInstance(context)
                    .getLatestSourceName(userName);

            String did = SyncStateManager.getInstance(context)
                    .getCachedDeviceId();
            if (did == null) {
                did = "";
            }

            // Device name
            String devicename = null;
            // A device name is looked up only when a profile ID was found and a device ID is
            // cached; if either is missing, devicename stays null.
            if (null == pid) {
                pid = "";
            } else if (!did.equals("")) {
                devicename = SyncStateManager.getInstance(context)
                        .getLatestStringBySource(did);
            }
            String msgregid = SyncStateManager.getInstance(context).getGcmRegId();
            if (msgregid == null) {
                msgregid = "";
            }

            // cspclientid
            String cspclientid = SyncStateManager.getInstance(context).getCspDeviceId();
            if (cspclientid == null) {
                cspclientid = "";
            }

            String csphardwareid = SyncStateManager.getInstance(context).getCspHardwareId();
            if (csphardwareid == null) {
                csphardwareid = "";
            }

            // Without a device name, the profile and device IDs are cleared too, so all three go
            // out empty. For example, a login with no cached device ID sends DeviceName, ProfileId
            // and DeviceId as empty strings.
            if (devicename == null || devicename.equals("")) {
                devicename = "";
                pid = "";
                did = "";
            }

            json = new JSONObject();

            json.put("EmailId", userName);
            // The password is sent as its MD5 hex digest in upper case; Locale.US keeps the case
            // mapping independent of the device locale.
            final String md5Password = new String(AutoKeyCrypto.md5Hex(password)).toUpperCase(Locale.US);
            json.put("Password", md5Password);

            json.put("DeviceType", isTablet ? "Tablet" : "Mobile");
            json.put("DeviceName", devicename);
            json.put("PlatForm", "android");
            json.put("ProfileId", pid);
            json.put("DeviceId", did);
            // Version is the Android API level as a string, e.g. "33"; AppVersion and ServiceType
            // are fixed values.
            String androidAPILevel = android.os.Build.VERSION.SDK_INT + "";
            json.put("Version", androidAPILevel);
            json.put("AppVersion", "1.0");
            json.put("ServiceType", "XD1");
            json.put("cspclientid", cspclientid);
            json.put("csphardwareid", csphardwareid);
            json.put("MsgRegId", msgregid);
            String cipherAesKey = AutoKeyCrypto.decryptWithAutoKey(context, password);
            // cipheraeskey is added only when the crypto call returns a non-empty value, so the
            // key may be absent, whereas registration always sends it.
            if (null != cipherAesKey && !cipherAesKey.isEmpty()) {
                json.put("cipheraeskey", cipherAesKey);
            }

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        // the request holds the password hash and key, so it is not logged
        LogRouter.info(TAG, "login request built");
        return jsonString;
    }

    /**
     * Build Json file tid list request
     *
     * @param context
     * @param tidList
     * @param deviceId
     * @return
     */
    public static String buildFileTidListRequest(Context context, String deviceId, Collection<String> tidList) {
        String filteredJsonStr = "";
        final JSONObject jsonObject = new JSONObject();
        final SyncStateManager stateManager = SyncStateManager.getInstance(context);
        try {
            // deviceId and the cached profile ID are put without null checks, so a null value
            // removes its key.
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("profileid", stateManager.getCachedProfileId());
            // The collection's strings are placed into a JSON array in the collection's iteration
            // order.
            jsonObject.put("filetidlist", new JSONArray(tidList));
            filteredJsonStr = jsonObject.toString();
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        LogRouter.debug(TAG, filteredJsonStr);
        return filteredJsonStr;
    }

    /**
     * Build Json basic info request marking the given files as deleted
     *
     * @param context
     * @param deviceId
     * @param files
     * @return null if there are no files
     */
    public static String buildDeleteItemsRequest(final Context context, String deviceId,
                                                 List<DeleteItem> files) {
        // jsonString stays null when files is null or empty, which is the documented return for
        // that case.
        String jsonString = null;
        JSONArray jsonArray = new JSONArray();

        if (files != null && !files.isEmpty()) {
            JSONObject json_data = null;
            for (DeleteItem record : files) {
                String path = record.getPath();
                // The name and parent folder name are derived from the record's path. For example,
                // "/sdcard/DCIM/a.jpg" gives fn a.jpg and dname DCIM, and a path with no parent
                // gives an empty dname.
                File file = new File(path);
                String name = file.getName();
                try {
                    json_data = new JSONObject();
                    json_data.put("tid", "" + record.getId());
                    json_data.put("fn", name);
                    json_data.put("fp", "/storage/some/test");
                    if (file.getParentFile() != null) {
                        json_data.put("dname", file.getParentFile().getName());
                    } else {
                        json_data.put("dname", "");
                    }
                    // Each item is marked op delete, with size "0", empty dates and empty rename
                    // fields; the MIME type is taken from the path.
                    json_data.put("op", "delete");
                    json_data.put("mdt", "");
                    json_data.put("size", "0");
                    json_data.put("mtype", MimeTypes.getMimeType(path));
                    json_data.put("cdt", "");
                    json_data.put("isdir", "false");
                    json_data.put("oldname", "");
                    json_data.put("newname", "");
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG, e);
                }
                jsonArray.put(json_data);
            }

            JSONObject json = new JSONObject();
            try {
                String pid = SyncStateManager.getInstance(context).getCachedProfileId();
                if (pid == null) {
                    pid = "";
                }
                if (deviceId == null) {
                    deviceId = "";
                }

                // Reaching this point means files was non-empty, so Items is always added; a
                // length is never negative, so the check does not exclude it.
                if (jsonArray != null && jsonArray.length() >= 0) {
                    json.put("Items", jsonArray);
                }

                json.put("profileid", pid);
                json.put("deviceid", deviceId);
                json.put("infotype", "basic");
            } catch (JSONException e) {
                ExceptionLogger.logException(TAG, e);
            }
            LogRouter.debug(TAG, json.toString());
            jsonString = json.toString();
        }
        return jsonString;
    }

    /**
     * Build Json device details request
     *
     * @param context
     * @param deviceName
     * @param isTablet
     * @return
     */
    public static String buildDeviceDetailsRequest(final Context context, final String deviceName,
                                                   final boolean isTablet) {

        JSONObject json = null;
        try {
            // Sends the cached device, profile and messaging IDs with the caller's deviceName.
            // Unlike login, the profile ID here comes from the cache and csphardwareid is not
            // sent.
            String did = SyncStateManager.getInstance(context).getCachedDeviceId();
            if (did == null) {
                did = "";
            }

            String msgregid = SyncStateManager.getInstance(context).getGcmRegId();
            if (msgregid == null) {
                msgregid = "";
            }

            String pid = SyncStateManager.getInstance(context).getCachedProfileId();
            if (pid == null) {
                pid = "";
            }

            String cspclientid = SyncStateManager.getInstance(context).getCspDeviceId();
            if (cspclientid == null) {
                cspclientid = "";
            }

            json = new JSONObject();
            json.put("DeviceId", did);
            json.put("profileid", pid);
            json.put("MsgRegId", msgregid);
            json.put("DeviceName", deviceName);
            if (isTablet) {
                json.put("DeviceType", "Tablet");
            } else {
                json.put("DeviceType", "Mobile");
            }
            // The key is Platform with value Android, while login and registration use PlatForm
            // with android; DeviceIp is always empty.
            json.put("Platform", "Android");
            json.put("AppVersion", "1.0");
            json.put("DeviceIp", "");
            json.put("cspclientid", cspclientid);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        return jsonString;
    }

    /**
     * Build Json for tag add request
     *
     * @param serviceType
     * @param fileId
     * @param tag
     * @return
     */
    public static JSONObject buildTagRequest(final Context context, final String serviceType,
                                             final String fileId, final String tag, final boolean isDevice) {
        JSONObject json = null;

        // tag must be non-null, since contains is called on it. A trailing comma is appended when
        // there is none, so split always sees at least one delimiter.
        String tags = tag;
        if (!tags.contains(",")) {
            tags = tag + ",";
        }

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonobject = null;

            // split drops trailing empty strings. "a,b" gives [a, b]; "a" becomes "a," and gives
            // [a]; an empty tag becomes "," and gives an empty array.
            String[] commatag = tags.split(",");

            // The empty-array case still sends one entry for the file, with an empty tagcomment,
            // so the files array is never empty.
            if (commatag != null && commatag.length == 0) {
                jsonobject = new JSONObject();
                jsonobject.put("tid", fileId);

                JSONObject jsonobject1 = new JSONObject();
                jsonobject1.put("tagcomment", "");
                // tagbyuser is the stored owner name, and tagdate is the current time in the
                // default locale's date-time format, so the text varies with device locale.
                jsonobject1.put("tagbyuser", SyncStateManager.getInstance(context).getOwnerName());
                jsonobject1.put("tagdate",
                        DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
                jsonobject.put("commontag", jsonobject1);
                jsonArray.put(jsonobject);
            } else {
                for (int i = 0; i < commatag.length; i++) {
                    jsonobject = new JSONObject();
                    jsonobject.put("tid", fileId);

                    JSONObject jsonobject1 = new JSONObject();
                    jsonobject1.put("tagcomment", commatag[i]);
                    jsonobject1.put("tagbyuser", SyncStateManager.getInstance(context).getOwnerName());
                    jsonobject1.put("tagdate",
                            DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
                    jsonobject.put("commontag", jsonobject1);
                    jsonArray.put(jsonobject);
                }
            }

            json = new JSONObject();

            // isDevice is sent as a JSON boolean and the serviceType argument goes under
            // deviceserviceid.
            json.put("isDevice", isDevice);
            json.put("deviceserviceid", serviceType);
            json.put("files", jsonArray);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
            // On a JSONException the partial object is discarded and null is returned, so callers
            // must handle a null result.
            json = null;
        }

        return json;
    }

    /**
     * Build Json profile,deviceid request
     *
     * @param context
     * @return
     */
    public static String buildProfileDeviceIdRequest(final Context context) {
        JSONObject json = null;

        String did = "";
        String pid = "";
        // Carries the same two IDs as buildProfileDeviceRequest, with the same empty-string
        // fallback, but under the capitalised keys ProfileId and DeviceId, so the two bodies
        // differ.
        pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }
        did = SyncStateManager.getInstance(context).getCachedDeviceId();
        if (did == null) {
            did = "";
        }
        try {
            json = new JSONObject();
            json.put("ProfileId", pid);
            json.put("DeviceId", did);

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        return jsonString;

    }

    /**
     * The caller's text goes under Content, while Subject holds the fixed literal "Subject"; null
     * IDs become empty strings.
     */
    public static String buildFeedbackSubjectRequest(final Context context, final String subject) {

        JSONObject json = null;

        String pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }

        String did = SyncStateManager.getInstance(context).getCachedDeviceId();
        if (did == null) {
            did = "";
        }
        try {
            json = new JSONObject();
            json.put("ProfileId", pid);
            json.put("DeviceId", did);
            json.put("Subject", "Subject");
            json.put("Content", subject);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        return jsonString;
    }

    /**
     * Builds a one-item files list naming the source device and tid, with this device's cached ID
     * as destdeviceid. It matches buildFileTransferRequest except that null cached IDs drop their
     * keys and slashes stay escaped.
     */
    public static String buildFileMoveRequest(Context context, String srcDeviceId, String tid) {
        final SyncStateManager stateManager = SyncStateManager.getInstance(context);
        String fileMoveRequest = "";
        final String profileId = stateManager.getCachedProfileId();
        final String deviceId = stateManager.getCachedDeviceId();
        final JSONObject json = new JSONObject();

        try {
            JSONObject json_data = new JSONObject();

            json_data.put("srcdeviceid", srcDeviceId);
            json_data.put("tid", tid);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(json_data);

            json.put("files", jsonArray);
            json.put("profileid", profileId);
            json.put("destdeviceid", deviceId);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        fileMoveRequest = json.toString();
        LogRouter.debug(TAG, fileMoveRequest);
        return fileMoveRequest;
    }

    /**
     * Build Json for registration request
     *
     * @param context
     * @param userName
     * @param password
     * @param isTablet
     * @return
     */
    public static String buildRegistrationRequest(final Context context, final String userName,
                                                  final String password, final boolean isTablet) {

        JSONObject json = null;
        try {

            json = new JSONObject();

            // Unlike login, no profile or device ID is sent and DeviceName is always empty; only
            // the messaging and CSP identifiers come from stored state.
            String gcmregid = SyncStateManager.getInstance(context).getGcmRegId();
            if (gcmregid == null) {
                gcmregid = "";
            }

            String cspclientid = SyncStateManager.getInstance(context).getCspDeviceId();
            if (cspclientid == null) {
                cspclientid = "";
            }

            String csphardwareid = SyncStateManager.getInstance(context).getCspHardwareId();
            if (csphardwareid == null) {
                csphardwareid = "";
            }

            json.put("EmailId", userName);
            final String md5Password = new String(AutoKeyCrypto.md5Hex(password)).toUpperCase(Locale.US);
            json.put("Password", md5Password);

            json.put("DeviceName", "");
            json.put("DeviceType", isTablet ? "Tablet" : "Mobile");
            json.put("PlatForm", "android");
            String androidAPILevel = android.os.Build.VERSION.SDK_INT + "";
            json.put("Version", androidAPILevel);
            json.put("AppVersion", "1.0");
            json.put("ServiceType", "XD1");

            // app ID
            json.put("MsgRegId", gcmregid);
            // cspclientid
            json.put("cspclientid", cspclientid);
            json.put("csphardwareid", csphardwareid);
            // The key comes from encryptWithRandomKey, and a null result becomes an empty string,
            // so cipheraeskey is present in every registration body.
            String cipherAesKey = AutoKeyCrypto.encryptWithRandomKey(context, password);
            if (null == cipherAesKey) {
                cipherAesKey = "";
            }

            json.put("cipheraeskey", cipherAesKey);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        // the request holds the password hash and key, so it is not logged
        LogRouter.info(TAG, "registration request built");
        return jsonString;
    }

    /**
     * services is included whenever items is non-null, empty arrays included, and the IDs fall
     * back to empty strings. Any exception, not only JSONException, is caught and logged.
     */
    public static String buildServicesRequest(final Context context, JSONArray items) {
        JSONObject json = null;

        String pid = "";
        pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }

        String did = "";
        did = SyncStateManager.getInstance(context).getCachedDeviceId();
        if (did == null) {
            did = "";
        }
        try {
            json = new JSONObject();

            if (items != null && items.length() >= 0) {
                json.put("services", items);
            }

            json.put("deviceid", did);
            json.put("profileid", pid);

        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        LogRouter.info(TAG, jsonString);
        LogRouter.info(TAG, jsonString);

        return jsonString;
    }


    /**
     * Build Json for refresh token request
     *
     * @param context
     * @return
     */
    public static String buildRefreshTokenRequest(final Context context) {
        JSONObject json = null;

        final SyncStateManager syncStateManager = SyncStateManager.getInstance(context);
        // None of the three values is null-checked, so a missing token or ID is simply absent from
        // the body.
        final String profileid = syncStateManager.getCachedProfileId();
        final String deviceId = syncStateManager.getCachedDeviceId();
        final String refreshToken = syncStateManager.getProviderToken();

        try {
            json = new JSONObject();
            json.put("ProfileId", profileid);
            json.put("DeviceId", deviceId);
            json.put("RefreshToken", refreshToken);
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        String jsonString = json.toString();
        // the request holds the refresh token, so it is not logged
        LogRouter.info(TAG, "refresh token request built");
        return jsonString;
    }


    /**
     * Build Json buildProfileIdRequest
     *
     * @param context
     * @return
     */


    public static String buildProfileIdRequest(final Context context) {

        // Starts from an empty object, so the method returns {} rather than null when no profile
        // ID is cached.
        JSONObject json = new JSONObject();

        String profileId = SyncStateManager.getInstance(context).getCachedProfileId();
        String deviceId = SyncStateManager.getInstance(context).getCachedDeviceId();

        if (profileId != null) {
            try {
                json.put("ProfileId", profileId);
                // DeviceId is not null-checked; a null cached device ID leaves ProfileId as the
                // only key.
                json.put("DeviceId", deviceId);
            } catch (JSONException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
        LogRouter.info(TAG, json.toString());

        return json.toString();
    }

    /**
     * build json for version
     *
     * @param context
     * @param
     * @return
     */
    public static String getAppVersionInfo(final Context context) {


        String version = "";

        String jsonString = "";
        JSONObject json = new JSONObject();

        PackageInfo info = null;
        try {
            // Flag 0 asks PackageManager for basic package data, and versionName is the only field
            // read from it.
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e1) {
            // A missing package returns the empty string before any JSON is built.
            ExceptionLogger.logException("AppVersion", e1);

            return jsonString;
        }

        try {
            json.put("CurrentVersion", version);
            json.put("PlatForm", "Android");
            jsonString = json.toString();
        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        return jsonString;
    }

    /**
     * Build Json basic info request for a device
     *
     * @param context
     * @return
     */
    public static String buildBasicInfoRequest(final Context context, JSONArray items, final String deviceId) {

        JSONObject json = null;

        String did = "";
        String pid = "";

        pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }
        // The caller chooses the device ID here, while buildBasicInfoSyncRequest always uses the
        // cached one; otherwise the two bodies are built the same way.
        if (deviceId == null) {
            did = "";
        } else {
            did = deviceId;
        }
        try {
            json = new JSONObject();

            // Items is included for any non-null array, empty ones too, because a length is never
            // negative; a null items leaves the key out.
            if (items != null && items.length() >= 0) {
                json.put("Items", items);
            }

            json.put("profileid", pid);
            json.put("deviceid", did);
            json.put("infotype", "basic");

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        // Slashes in paths inside items are unescaped as in buildFileTransferRequest, e.g.
        // "DCIM\/a.jpg" is sent as "DCIM/a.jpg".
        String jsonString = json.toString().replace("\\/", "/");
        LogRouter.info(TAG, jsonString);
        return jsonString;
    }

    /**
     * Build Json basic info sync request
     *
     * @param context
     * @return
     */
    public static String buildBasicInfoSyncRequest(final Context context, JSONArray items) {

        JSONObject json = null;

        String did = "";
        String pid = "";

        pid = SyncStateManager.getInstance(context).getCachedProfileId();
        if (pid == null) {
            pid = "";
        }

        did = SyncStateManager.getInstance(context).getCachedDeviceId();
        if (did == null) {
            did = "";
        }

        try {
            json = new JSONObject();

            if (items != null && items.length() >= 0) {
                json.put("Items", items);
            }

            json.put("profileid", pid);
            json.put("deviceid", did);
            json.put("infotype", "basic");

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }

        // As in buildBasicInfoRequest, the \/ escapes are removed so file paths inside items go
        // out with plain slashes.
        String jsonString = json.toString().replace("\\/", "/");
        LogRouter.info(TAG, jsonString);
        return jsonString;
    }

    /**
     * Build Json sync type request
     *
     * @param context
     * @return
     */
    public static String buildSyncTypeRequest(final Context context, final boolean isComplete) {
        JSONObject json = new JSONObject();

        final SyncStateManager syncStateManager = SyncStateManager.getInstance(context);

        try {
            json.put("profileid", syncStateManager.getCachedProfileId());
            json.put("deviceid", syncStateManager.getCachedDeviceId());
            // The three IDs are put unchecked, so any that is missing is left out. synctype is
            // complete when isComplete is true and batch otherwise.
            json.put("cspclientid", syncStateManager.getCspDeviceId());

            if (isComplete) {
                json.put("synctype", "complete");
            }
            else {
                json.put("synctype", "batch");
            }
        } catch (final JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        LogRouter.info(TAG, json.toString());

        return json.toString();
    }

    /**
     * Build Json search request
     *
     * @param type
     * @param search
     * @return
     */
    public static String buildSearchRequest(final String type, final String search) {

        JSONObject json = new JSONObject();

        try {
            // Both values are put as given, so a null type or search term drops its key; with both
            // null the body is {}.
            json.put("type", type);
            json.put("search", search);
        } catch (final JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        LogRouter.info(TAG, json.toString());

        return json.toString();
    }

    /**
     * Build Json early time request
     *
     * @param profileId
     * @param deviceId
     * @param threshhold
     * @return
     */
    public static String buildEarlyTimeRequest(final String profileId, final String deviceId,final String earlytime, final int threshhold) {

        // Takes its IDs from the caller rather than the cache and needs no Context. earlytime
        // passes through unchanged, and threshhold goes in as a JSON number, e.g. 10 gives
        // "threshold":10.
        JSONObject json = new JSONObject();

        try {
            json.put("profileid", profileId);
            json.put("deviceid", deviceId);
            json.put("earlytime", earlytime);
            json.put("threshold", threshhold);

        } catch (final JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        LogRouter.debug(TAG, json.toString());

        return json.toString();
    }
}
