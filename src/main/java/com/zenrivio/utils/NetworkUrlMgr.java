/*
 * Maps each server operation to a fixed numeric type and an endpoint string. Callers pick a
 * constant and read its endpoint through getUrl, as UpdateDeviceSession does with
 * UPDATE_DEVICE_SESSION when posting session events. Most entries are operations on the same
 * XD1Service host. The two TASKSTREAMINGPULL/PUSH entries target a separate streaming host, and
 * GOOGLE_LOCATION_GET_URL points at the public Google geocoding API.
 */
package com.zenrivio.utils;

/**
 * this is the url manager, each entry holds the url type and the url to be hit
 */
public enum NetworkUrlMgr {

    /**
     * The first argument becomes mType and the second becomes mUrl. Each constant gets its pair
     * once, when the enum class is initialized.
     */
    SIGN_UP_URL						(0, "https://api.service.example/XD1Service.svc/SignUp"),
    SIGN_IN_URL						(1, "https://api.service.example/XD1Service.svc/SignIn"),
    BASIC_INFO_POST_URL				(2, "https://api.service.example/XD1Service.svc/SetDeviceData"),
    THUMBNAIL_POST_URL				(3, "https://api.service.example/XD1Service.svc/SaveThumbnailData"),
    DEVICE_DATA_URL					(4, "https://api.service.example/XD1Service.svc/GetDeviceData"),
    DEVICE_SYNC_URL					(5, "https://api.service.example/XD1Service.svc/GetSyncData"),
    GET_TASK_DATA_URL				(6, "https://api.service.example/XD1Service.svc/GetTaskData"),
    /**
     * This entry and TASKSTREAMING_PUSH_URL differ only in the last path segment, pull or push.
     * Their look-alike counterparts without the underscore use the streaming host instead.
     */
    TASKSTREAMING_PULL_URL			(7, "https://api.service.example/XD1Service.svc/DoTaskStreaming/pull"),
    TASKSTREAMING_PUSH_URL			(8, "https://api.service.example/XD1Service.svc/DoTaskStreaming/push"),
    THUMBNAIL_BYTES_POST_URL		(9, "https://api.service.example/XD1Service.svc/SaveThumbnailDataStream"),
    DEVICE_BYTES_DATA_URL			(10, "https://api.service.example/XD1Service.svc/GetDeviceDataStream"),
    DEVICE_BYTES_SYNC_URL			(11, "https://api.service.example/XD1Service.svc/GetSyncDataStream"),
    FORGOT_PASSWORD_URL				(12, "https://api.service.example/XD1Service.svc/ForgotPassword"),
    UPDATE_DEVICE_INFO_URL			(13, "https://api.service.example/XD1Service.svc/UpdateDeviceInfo"),
    DEVICE_UPDATE_URL				(14, "https://api.service.example/XD1Service.svc/DeviceUpdate"),
    GET_DEVICES						(15, "https://api.service.example/XD1Service.svc/GetDevices"),
    IN_APP_FEEDBACK					(16, "https://api.service.example/XD1Service.svc/UpdateFeedback"),
    UPDATE_DEVICE_SESSION			(17, "https://api.service.example/XD1Service.svc/UpdateDeviceSession"),
    ADD_SERVICE						(18, "https://api.service.example/XD1Service.svc/AddService"),
    UPDATE_TOKEN_URL				(19, "https://api.service.example/XD1Service.svc/ValidateToken"),
    P2P_PULL_FILE_URL               (20, "https://api.service.example/XD1Service.svc/P2PPullFile"),
    CONNECT_PEER_URL                (21, "https://api.service.example/XD1Service.svc/connecttopeer"),
    PEER_UPDATE_URL                 (22, "https://api.service.example/XD1Service.svc/PeerDataUpdate"),
    CLOUD_UPDATE_URL                 (23, "https://api.service.example/XD1Service.svc/UpdateServiceInfo"),
    DEVICE_FILE_ATTRIBUTES_POST_URL (24, "https://api.service.example/XD1Service.svc/setFileAttribute"),
    DEVICE_FILE_ATTRIBUTES_GET_URL  (25, "https://api.service.example/XD1Service.svc/fileAttributes"),
    CORRELATION_DATA_GET_URL        (26, "https://api.service.example/XD1Service.svc/getCorrelation"),
    MULTIPLE_FILE_ATTRIBUTES_POST_URL (27, "https://api.service.example/XD1Service.svc/setMultipleFileAttribute"),
    FACEBOOK_TID_MAP_GET_URL        (28, "https://api.service.example/XD1Service.svc/getFacebookMap"),
    /**
     * This endpoint ends at the '?' query separator, so a query string appended to getUrl's result
     * forms the geocoding request.
     */
    GOOGLE_LOCATION_GET_URL        (29, "https://maps.googleapis.com/maps/api/geocode/json?"),
    UPDATE_SYNC_STATUS              (30, "https://api.service.example/XD1Service.svc/UpdateSyncStatus"),
    UPADTE_FEEDBACK                 (31, "https://api.service.example/XD1Service.svc/UpdateFeedback"),
    FORCE_UPGRADE                   (32, "https://api.service.example/XD1Service.svc/CheckUpdate"),
    GET_FILE_ID_FOR_DEVICE          (32, "https://api.service.example/XD1Service.svc/GetFileIdForDevice"),
    GET_FILE_DATA                   (33, "https://api.service.example/XD1Service.svc/GetFileData"),
    TASKSTREAMINGPULL_URL           (33, "https://stream.service.example/XD1Service.svc/DoTaskStreaming/pull"),
    TASKSTREAMINGPUSH_URL           (34, "https://stream.service.example/XD1Service.svc/DoTaskStreaming/push"),
    UPDATE_DEVICE_INFO_URL_2        (35, "https://api.service.example/XD1Service.svc/UpdateDeviceInfo2"),
    GET_DUPLICATE_FILE_INFO         (36, "https://api.service.example/XD1Service.svc/GetDuplicate"),
    SET_CLOUD_DEVICE_DATA           (37, "https://api.service.example/XD1Service.svc/SetCloudDeviceData");

    /**
     * Both fields are public and not final, and each enum constant exists only once per class
     * loader. An assignment from anywhere therefore changes the value that every user of that
     * constant sees.
     */
    public int mType;
    public String mUrl;

    NetworkUrlMgr(int type, String url){
        this.mType = type;
        this.mUrl = url;
    }

    /**
     * Returns the current mUrl field, so the result reflects any assignment made to that public
     * field.
     */
    public String getUrl(){
        return mUrl;
    }
}
