/*
 * Carries the device id and path of an entry reported as removed, for deleting its stored row.
 */
package com.zenrivio.source.dropbox;

public class DropBoxDeleteSyncFile {
    public String deviceId;
    public String filePath;
}
