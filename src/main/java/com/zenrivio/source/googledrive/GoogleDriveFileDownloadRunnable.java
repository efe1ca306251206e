/*
 * Fetches one Drive file into the local cache, copies it into app storage and then tells local
 * listeners through a progress broadcast. The cache key, Drive client and download link are all
 * derived from the ThumbnailList entry, and the access token comes from the matching SyncSource.
 * The broadcast is sent only after the download and the copy both finish; an IOException on the
 * way skips the broadcast, the counter increment and the copy.
 */
package com.zenrivio.source.googledrive;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.concurrent.MainThreadPoster;
import com.zenrivio.core.FileCopier;
import com.zenrivio.core.services.p2p.DownloadTask;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.SyncSource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;

import java.io.IOException;

/**
 * Downloads one remote file into the cache, copies it to storage on this thread, then broadcasts
 * on the main thread. Nothing happens when the file to download is null.
 */
public class GoogleDriveFileDownloadRunnable implements Runnable {

	private static final String TAG = "GoogleDriveFileDownloadRunnable";
	private Context mContext = null;
	private ThumbnailList mFileToDownload = null;
	private Intent intent = null;

	public GoogleDriveFileDownloadRunnable(Context context,
			ThumbnailList file2download) {
		mContext = context;
		mFileToDownload = file2download;

	}

	@Override
	public void run() {
		if (mFileToDownload != null) {
			String devId = mFileToDownload.deviceid;
			String tid = mFileToDownload.tid;

			// Same device-id_tid shape as the cache names elsewhere, so "d1" and "42" give the key
			// "d1_42" and one cache file per item per device.
			String key = devId + "_" + tid;
			CacheManager cm = CacheManager.getInstance(mContext);
			String cPath = cm.getCachePath(key);

			SourceFactory f = SourceFactory.getFactory(mContext);
			SyncSource source = (SyncSource) f.getSource(mFileToDownload.mSourceId);

			GoogleDriveRESTClient client = new GoogleDriveRESTClient(source);
			String downloadLink = client.getDownloadLink(mFileToDownload.remoteId);

			try {

				// Writes straight to the cache path; the steps below read that path, so they must
				// stay after this call.
				NetworkHelper.downloadGoogleDriveFile(downloadLink, source.getSourceToken().getAccessToken(), cPath, null, mContext);
				intent = new Intent("doc_progress_status");
				intent.putExtra("filePath",
						mFileToDownload.filePath);
				intent.putExtra("srcdeviceid",
						mFileToDownload.deviceid);
				intent.putExtra("progress", 1);

				// Receivers get "tid" as an int when it is numeric ("42" gives 42) and as the raw
				// String otherwise, so they must accept both types.
				try {
					int iTid = Integer.parseInt(tid);
					intent.putExtra("tid", iTid);
				} catch (NumberFormatException nfe) {
					ExceptionLogger.logException(TAG, nfe);
					intent.putExtra("tid", tid);
				}

				// Shared static counter, bumped once per successful download before the copy runs.
				DownloadTask.downloadCount++;

				String fname = mFileToDownload.fileName;
				String mime = mFileToDownload.mime;
				// indexOf <= 0 catches both no dot (-1) and a leading dot (0), so "report" and
				// ".notes" both get an extension if the mime type maps to one.
				if (fname.indexOf(".") <= 0) {
					// File name has no extension. Append one from the mime type
					String docExtension = MimeTypes
							.getDocumentExtension(mime);
					if (docExtension != null) {
						fname = fname.concat(".").concat(docExtension);
					}
				}
				new FileCopier().copyToStorage(cPath, mFileToDownload.isDoc, fname);
				// The broadcast goes through the main thread; the intent field is read when the
				// posted Runnable runs, not when it is posted.
				MainThreadPoster.post(new Runnable() {
					public void run() {
						LocalBroadcastManager.getInstance(mContext)
								.sendBroadcast(intent);
					}
				});

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
