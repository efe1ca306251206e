/*
 * Pairs each dashboard action constant with a plain or dotted string key, stored once in its
 * private action field when the constant is created.
 */
package com.zenrivio.xd1ui.data;

/**
 * Dashboard action types with their action keys.
 */
public enum DashboardActionType {
    DUPLICATE("duplicate"),
    DROPBOX_AUTH_FAILED("db.auth.failed"),
    GOOGLEDRIVE_AUTH_FAILED("google.drive.auth.failed"),
    REMOTE_DEV_DOWNLOAD_FAILED("remote.device.download.failed"),
    MONITOR_REMOVE_FAILED("remote.device.download.failed"),
    SHARE_FAILED("share.failed"),
    SENSITIVE_FILES("sensitivefiles");

    private String action;

    private DashboardActionType(String action) {
        this.action = action;
    }
}
