/*
 * Download progress, completion, cancellation and pre-download callbacks, each keyed by device id
 * and tid.
 */
package com.zenrivio.imageloader;

public interface LoadListener {

	void onDownloadProgress(long totalSize, long downloadedSize,String path,String deviceId,String tid);
	void onDownloadFinished(boolean result,String url,String deviceid,String  tid);
	boolean isCancelled(String deviceId,String tid);
	void onPredownload(String deviceId, String tid);
}
