package com.dropbox.client2;

/**
 * Stand-in for the Dropbox v1 Android SDK's download progress callback (see DropboxAPI).
 */
public abstract class ProgressListener {

    /**
     * @param bytes bytes transferred so far
     * @param total size of the whole file
     */
    public abstract void onProgress(long bytes, long total);
}
