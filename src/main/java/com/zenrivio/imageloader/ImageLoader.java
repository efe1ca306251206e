/*
 * Loads bitmaps into ImageViews from a memory cache, from local files or by downloading them: over
 * plain HTTP, from Google Drive with a bearer token, or from Dropbox through NetworkHelper. Each
 * public display method first binds the view to a URL in viewUrls. It then shows a cached bitmap
 * at once, or shows a fallback file meanwhile and queues a DownloadTask on a five-thread pool. The
 * task fetches or decodes the image, caches it and posts a DisplayTask to the Handler, which sets
 * the image only if the view is still bound to that URL. Downloads send progress as local
 * broadcasts, stop when LoadListener reports a cancellation and queue a media scan of the saved
 * file.
 */
package com.zenrivio.imageloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.FileCopier;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.network.TransferListener;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncSource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.googledrive.GoogleDriveRESTClient;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileUtils2;
import com.zenrivio.utils.MediaThumbnails;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.xd1Base.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private static final String LOG_TAG = ImageLoader.class.getName();
	/**
	 * Shared by the caller's thread and the pool threads; keys are URLs or, for local files,
	 * absolute paths.
	 */
	MemoryCache memoryCache = new MemoryCache();
	/**
	 * Holds the URL each view was last asked to show. The weak keys let discarded views drop out,
	 * and the synchronized wrapper lets worker threads read it while the caller's thread writes.
	 */
	private Map<ImageView, String> viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private int reqWidth;
	private int reqHeight;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * loader; DisplayTask must run there to touch views.
	 */
	Handler handler = new Handler();
	private int placeholderRes;
	ExecutorService executor;
	private LoadListener listener;
	private Context context;
	/**
	 * Set by the most recent displayDropboxImage call and read later on pool threads by
	 * downloadDropbox, so queued Dropbox tasks use whichever API was stored last.
	 */
	private DropboxAPI<AndroidAuthSession> dropboxApi;

	public ImageLoader(Context context, int placeholderRes, int reqHeight,
			int reqWidth, LoadListener listener) {
		this.placeholderRes = placeholderRes;
		executor = Executors.newFixedThreadPool(5);
		this.reqHeight = reqHeight;
		this.reqWidth = reqWidth;
		this.listener = listener;
		this.context = context;
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			int inSampleSize = 1;
			int MAX_SIZE = 16384;
			// get bitmap dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is allocated.
			options.inJustDecodeBounds = true;
			FileInputStream fi1 = new FileInputStream(f);
			BitmapFactory.decodeStream(fi1, null, options);
			fi1.close();
			int w = options.outWidth;
			int h = options.outHeight;
			// Sizes by whichever dimension is further from its requested size. For a 3000x4000
			// image with a 500x500 request, the height gap of 3500 beats the width gap of 2500, so
			// height is used.
			boolean heightdiff = (Math.abs(h - reqHeight) >= Math.abs(w
					- reqWidth));
			// Images whose pixel count times two is under 16384 are decoded at full size.
			if ((h * w * 2) >= MAX_SIZE) {
				// Picks the largest power of two not above the integer ratio. For a height of 4000
				// and a reqHeight of 500 the ratio is 8, log2 gives 3, and inSampleSize becomes 8.
				// BitmapFactory treats any value of 1 or below as 1.
				if (heightdiff)
					inSampleSize = (int) Math.pow(
							2,
							Math.floor(Math.log(h / reqHeight) / Math.log(2)));
				else
					inSampleSize = (int) Math.pow(2,
							Math.floor(Math.log(w / reqWidth) / Math.log(2)));
			}
			// decode with in sample size
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = inSampleSize;
			// The stream consumed by the bounds pass cannot be reused, so the file is opened
			// again.
			FileInputStream fi2 = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fi2, null, o2);
			fi2.close();
			// A positive EXIF rotation is applied by copying the bitmap through a rotation matrix.
			int rotation = MediaThumbnails.getExifRotation(f);
			if (rotation > 0 && b != null) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				Bitmap orientedBm = Bitmap.createBitmap(b, 0, 0,
						b.getWidth(), b.getHeight(), matrix, true);
				b = orientedBm;
			}
			return b;
		} catch (FileNotFoundException e) {
			LogRouter.error(LOG_TAG, "imageloader file not found:" + f);
		}

		catch (IOException e) {
           LogRouter.error(LOG_TAG, "imageloader io exception:" + f);
		}
		// Reached only after a missing file or a read error; callers treat null as "not decoded".
		return null;
	}

	/**
	 * Streams a URL with a plain GET. If target is non-null, the body goes to disk in 1 MB chunks
	 * and is decoded from the file. If target is null, the bitmap is decoded straight from the
	 * stream and nothing is saved.
	 */
	private Bitmap downloadFacebook(String urlString, File target,
			String deviceid, String tid) {
		Bitmap bitmap = null;
		long downloadedSize = 0;
		int totalSize = 0;
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection connection = null;
		try {
			AnalyticsManager analyticsManager = AnalyticsManager
					.getInstance(context);
			analyticsManager.trackEvent("Unified Gallery - All",
					"Download from Facebook", "Download from Facebook", 1L);
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			is = connection.getInputStream();
			byte[] data = new byte[1048576];
			int length;
			Boolean cancelled = false;
			// Progress broadcasts and cancellation checks happen only when a content length is
			// known and a listener exists.
			totalSize = connection.getContentLength();
			LogRouter.verbose(LOG_TAG, "Content Length=" + totalSize);
			if (target != null) {
				os = new FileOutputStream(target);
				broadcastProgress(urlString, totalSize, 0, deviceid, tid,
						"predownload", true);
				SyncStateManager.getInstance(context).updateSyncFlag(deviceid,
						tid, false);
				while ((length = is.read(data, 0, data.length)) != -1) {
					downloadedSize += length;
					if (totalSize > 0 && listener != null) {
						broadcastProgress(urlString, totalSize,
								downloadedSize, deviceid, tid, "progress", true);
						// Checked before writing, so the chunk just read is dropped; the partial
						// file is deleted below.
						if (listener.isCancelled(deviceid, tid)) {
							cancelled = true;
							break;
						}
					}
					os.write(data, 0, length);
				}
				// Closed before decoding so the whole file is flushed to disk; the finally block
				// closes it again quietly.
				os.close();
				connection.disconnect();
				if (!cancelled) {
					SyncStateManager.getInstance(context).incrementFilesDownloaded(
							1);
					bitmap = decodeFile(target);
					scheduleMediaScan(urlString, target, context);

				} else {
					// A cancelled download leaves no partial file behind.
					target.delete();
				}
				broadcastProgress(urlString, totalSize, downloadedSize, deviceid,tid,
						"downlaodcomplete", !cancelled);
				PersistentDataStorage storage = new PersistentDataStorage(
						context);
				// The recorded size is the server's content length, which may be -1 when none was
				// sent.
				storage.updateFileSize(deviceid, tid, totalSize);
			} else {
				bitmap = BitmapFactory.decodeStream(is);
				connection.disconnect();
			}

		} catch (Throwable e) {
			ExceptionLogger.logException(LOG_TAG, e);
			// A failure is broadcast with the "progress" type and a false success flag.
			broadcastProgress(urlString, totalSize, downloadedSize, deviceid, tid,"progress", false);
			// After running out of memory, the cache is emptied to free memory for later loads.
			if (e instanceof OutOfMemoryError) {
				memoryCache.clear();
			}
			bitmap = null;
		} finally {
			FileUtils2.closeQuietly(os);
			FileUtils2.closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}

		return bitmap;
	}

	/**
	 * Works like downloadFacebook, but sends the token as a Bearer Authorization header,
	 * media-scans under the file name instead of the URL and records no file size.
	 */
	private Bitmap downloadGoogleDrive(String urlString, File target,
			String deviceid, String tid, String token, String fileName) {
		Bitmap bitmap = null;
		long downloadedSize = 0;
		int totalSize = 0;
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection connection = null;

		try {
			AnalyticsManager analyticsManager = AnalyticsManager
					.getInstance(context);
			analyticsManager.trackEvent("Unified Gallery - All",
					"Download from GoogleDrive", "Download from GoogleDrive", 1L);
			URL url = new URL(urlString);

			connection = (HttpURLConnection) url
			        .openConnection();
			connection.addRequestProperty("Authorization", "Bearer " + token);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			is = connection.getInputStream();
			byte[] data = new byte[1048576];
			int length;
			Boolean cancelled = false;
			totalSize = connection.getContentLength();
			LogRouter.verbose(LOG_TAG, "Content Length=" + totalSize);
			if (target != null) {
				os = new FileOutputStream(target);
				broadcastProgress(urlString, totalSize, 0, deviceid, tid,"predownload", true);
				SyncStateManager.getInstance(context).updateSyncFlag(deviceid,tid, false);
				while ((length = is.read(data, 0, data.length)) != -1) {
					downloadedSize += length;
					if (totalSize > 0 && listener != null) {
						broadcastProgress(urlString, totalSize, downloadedSize, deviceid, tid,"progress", true);
						if (listener.isCancelled(deviceid, tid)) {
							cancelled = true;
							break;
						}
					}
					os.write(data, 0, length);
				}
				os.close();
				connection.disconnect();
				if (!cancelled) {
					SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
					bitmap = decodeFile(target);
					// The leading slash makes the file name the last path segment, which is the
					// part scheduleMediaScan takes.
					scheduleMediaScan("/" + fileName, target, context);
				} else {
					target.delete();
				}
				broadcastProgress(urlString, totalSize, downloadedSize, deviceid,tid, "downlaodcomplete", !cancelled);
				analyticsManager.trackEvent("Download","Download completed from GoogleDrive", "Download completed from GoogleDrive", 1L);

			} else {
				bitmap = BitmapFactory.decodeStream(is);
				connection.disconnect();
			}

		} catch (Throwable e) {
			ExceptionLogger.logException(LOG_TAG, e);
			// bitmap could not be downloaded from url
			broadcastProgress(urlString, totalSize, downloadedSize, deviceid,tid,"downlaodcomplete", false);
			if (e instanceof OutOfMemoryError) {

				memoryCache.clear();

			}
			bitmap = null;
		} finally {
			FileUtils2.closeQuietly(os);
			FileUtils2.closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Tries the local copy first. It decodes target when one is given, otherwise it treats the URL
	 * itself as a file path, so a file downloaded earlier is reused without a network call.
	 */
	private Bitmap loadBitmap(String imageUrl, File target, boolean download,
			String deviceid, String tid) {
		File f = new File(imageUrl);

		// from SD cache
		Bitmap b = decodeFile(target != null ? target : f);
		if (b != null)
			return b;

		// from web
		if (download) {
			// The download flag chooses Dropbox before any URL check. Without it, only URLs
			// starting with "http" are fetched, and any other URL that fails to decode locally
			// yields null.
			b = downloadDropbox(imageUrl, target, deviceid, tid);
		} else if (imageUrl.startsWith("http")) {
			b = downloadFacebook(imageUrl, target, deviceid, tid);
		}

		return b;
	}

	// true when the view has since been bound to another url
	boolean imageViewReused(ImageRequest request) {
		// A missing entry counts as reused, so a view with no binding never receives a late
		// result.
		String tag = viewUrls.get(request.view);
		if (tag == null || !tag.equals(request.url)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the handler's thread. It checks reuse again because the view may have been rebound
	 * between posting and running.
	 */
	class DisplayTask implements Runnable {
		Bitmap bitmap;
		ImageRequest request;
		File file;

		public DisplayTask(Bitmap bitmap, ImageRequest request, File file) {
			this.bitmap = bitmap;
			this.request = request;
			this.file = file;
		}

		public void run() {
			if (imageViewReused(request))
				return;
			if (request.loaderView != null) {
				request.loaderView.setVisibility(View.GONE);
			}
			if (bitmap != null) {
				setBitmapToView(bitmap, request.view, request.touchEnabled);
			} else
				showFile(file, request.view);
		}
	}

	/**
	 * A placeholder always turns touch handling off on a TouchImageView.
	 */
	private void setPlaceholder(int placeholderRes, ImageView view,
			boolean enable) {
		if (view instanceof TouchImageView) {
			((TouchImageView) view).touchEnabled = false;
		}
		view.setImageResource(placeholderRes);
	}

	private void setBitmapToView(Bitmap bitmap, ImageView view, boolean enable) {
		if (view instanceof TouchImageView) {
			((TouchImageView) view).touchEnabled = enable;
		}
		view.setImageBitmap(bitmap);
	}

	/**
	 * The thumbnail constructor of DownloadTask takes the device id and tid from the thumbnail
	 * itself.
	 */
	private void submitTask(ThumbnailList thumbnail, ImageView view,
			View loaderView, boolean touchEnabled, File f,
			File fallbackFile, boolean download) {
		ImageRequest imageRequest = new ImageRequest(thumbnail, view,
				loaderView, touchEnabled);
		executor.submit(new DownloadTask(imageRequest, f, fallbackFile,
				download));
	}

	/**
	 * A null file, or one that fails to decode, shows the placeholder. A decoded file is cached
	 * under its absolute path so the next call skips decoding.
	 */
	private void showFile(File f, ImageView view) {
		if (f != null) {
			Bitmap b = memoryCache.get(f.getAbsolutePath());
			if (b == null) {
				b = decodeFile(f);
			}
			if (b == null) {
				setPlaceholder(placeholderRes, view, false);
			} else {
				setBitmapToView(b, view, false);
			}
			memoryCache.put(f.getAbsolutePath(), b);
		} else {
			setPlaceholder(placeholderRes, view, false);
		}
	}

	/**
	 * Sends a local broadcast with a type of "predownload", "progress" or "downlaodcomplete";
	 * receivers must match these strings exactly. It does nothing while the context is null.
	 */
	private void broadcastProgress(String path, long totalSize,
			long downloadedSize, String deviceId, String tid,
			String broadcastSend, boolean isDownloadSuccess) {
		if (context != null) {
			Intent intent = new Intent("com.xd1.progress.download.receiver");
			intent.putExtra("broadcastType", broadcastSend);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("url", path);
			intent.putExtra("tid", tid);
			intent.putExtra("totalSize", totalSize);
			intent.putExtra("downloadedSize", downloadedSize);
			intent.putExtra("isSuccess", isDownloadSuccess);
			// A pre-download event also clears the sync flag for the item.
			if (broadcastSend.equals("predownload")) {
				SyncStateManager.getInstance(context).updateSyncFlag(deviceId,tid, false);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Never downloads, because the task gets download=false; only a local decode of target, or an
	 * HTTP fetch for "http" paths, can fill the view.
	 */
	public void displayThumbnail(ThumbnailList thumbnail, ImageView view,
			View loaderView, boolean touchEnabled, File target,
			File fallbackFile) {
		// Registered before the cache lookup so that any task still running for this view's
		// previous URL sees the rebinding and discards its result.
		viewUrls.put(view, thumbnail.mDownloadPath);
		Bitmap bitmap = memoryCache.get(thumbnail.mDownloadPath);
		LogRouter.verbose(LOG_TAG, "DisplayImage() url="
				+ thumbnail.mDownloadPath + " bitmap=" + bitmap);
		if (bitmap != null) {
			LogRouter.verbose(LOG_TAG, "DisplayImage() loaderView=" + loaderView);
			if (loaderView != null) {
				loaderView.setVisibility(View.GONE);
			}
			setBitmapToView(bitmap, view, touchEnabled);
		} else {
			showFile(fallbackFile, view);
			submitTask(thumbnail, view, loaderView, touchEnabled, target,
					fallbackFile, false);
		}
	}

	/**
	 * Always queues with download=true, so a cache miss that target cannot satisfy goes to
	 * Dropbox. Video thumbnails are shown with touch disabled.
	 */
	public void displayDropboxImage(String imageUrl, ImageView imageView,
			View loaderView, File target, File fallbackFile,
			ThumbnailList thumbnail,
			DropboxAPI<AndroidAuthSession> dropboxApi, String deviceid, String tid) {
		this.dropboxApi = dropboxApi;
		boolean touchEnabled = true;
		if (thumbnail.isvideo) {
			touchEnabled = false;
		}
		viewUrls.put(imageView, imageUrl);
		Bitmap bitmap = memoryCache.get(imageUrl);
		if (bitmap != null) {
			if (loaderView != null) {
				loaderView.setVisibility(View.GONE);
			}
			setBitmapToView(bitmap, imageView, touchEnabled);

		} else {
			showFile(fallbackFile, imageView);
			submitTaskWithIds(imageUrl, imageView, loaderView, touchEnabled,
					target, fallbackFile, true, deviceid, tid);
		}
	}

	public void displayUrlImage(String imageUrl, ImageView imageView,
			View loaderView, boolean enableTouch, File target, File fallbackFile, String deviceId, String tid) {
		viewUrls.put(imageView, imageUrl);
		Bitmap bitmap = memoryCache.get(imageUrl);
		LogRouter.verbose(LOG_TAG, "DisplayImage() url=" + imageUrl + " bitmap="
				+ bitmap);
		if (bitmap != null) {
			LogRouter.verbose(LOG_TAG, "DisplayImage() loaderView=" + loaderView);
			if (loaderView != null) {
				loaderView.setVisibility(View.GONE);
			}
			setBitmapToView(bitmap, imageView, enableTouch);
		} else {
			showFile(fallbackFile, imageView);
			submitTaskWithIds(imageUrl, imageView, loaderView, enableTouch,
					target, fallbackFile, false, deviceId, tid);
		}
	}

	/**
	 * Unlike submitTask, the request carries no thumbnail, so DownloadTask never takes the Google
	 * Drive branch for these requests.
	 */
	private void submitTaskWithIds(String imageUrl, ImageView imageView,
			View loaderView, boolean enableTouch, File target,
			File fallbackFile, boolean download, String deviceid, String tid) {
		ImageRequest imageRequest = new ImageRequest(imageUrl, imageView,
				loaderView, enableTouch);
		executor.submit(new DownloadTask(imageRequest, target, fallbackFile,
				download,deviceid,tid));

	}

	private class ImageRequest {
		public String url;
		public ImageView view;
		public View loaderView;
		private boolean touchEnabled;
		/**
		 * Null for requests built from a plain URL.
		 */
		ThumbnailList thumbnail;

		public ImageRequest(ThumbnailList thumbnail, ImageView view,
				View loaderView, boolean touchEnabled) {
			this.url = thumbnail.mDownloadPath;
			this.view = view;
			this.loaderView = loaderView;
			this.touchEnabled = touchEnabled;
			this.thumbnail = thumbnail;
		}

		public ImageRequest(String imageUrl, ImageView view, View loaderView,
				boolean touchEnabled) {
			this.url = imageUrl;
			this.view = view;
			this.loaderView = loaderView;
			this.touchEnabled = touchEnabled;
		}
	}

	/**
	 * Runs on the pool: it fetches or decodes, caches, then hands display to the main thread.
	 */
	class DownloadTask implements Runnable {
		ImageRequest request;

		File target;
		File fallbackFile;
		boolean download;
		String deviceId;
		String tid;

		public DownloadTask(ImageRequest request, File file,
				File fallbackFile, boolean download) {
			this.request = request;
			this.target = file;
			this.fallbackFile = fallbackFile;
			this.download = download;
			// This constructor needs a request built from a thumbnail; a URL-only request has a
			// null thumbnail here.
			this.deviceId = request.thumbnail.deviceid;
			this.tid = request.thumbnail.tid;
		}

		DownloadTask(ImageRequest imageRequest, File target,
				File fallbackFile, boolean download, String deviceid, String tid) {
			this.request = imageRequest;
			this.target = target;
			this.fallbackFile = fallbackFile;
			this.download = download;
			this.deviceId = deviceid;
			this.tid = tid;
		}

		public void run() {
			try {
				LogRouter.verbose(LOG_TAG, "run() ");
				Bitmap bitmap = null;
				ThumbnailList thumbnail = request.thumbnail;
				String url = request.url;
				// Google Drive items first resolve a download link through the REST client for the
				// item's source and remote id, then download it with the item's cloud token.
				if (thumbnail != null && thumbnail.sourceName != null
						&& thumbnail.sourceName.equalsIgnoreCase("GoogleDrive")) {

					// getting the download link using google rest api

					SourceFactory sourceFactory = SourceFactory
							.getFactory(context);
					SyncSource source = (SyncSource) sourceFactory
							.getSource(thumbnail.mSourceId);
					GoogleDriveRESTClient googleDriveClient = new GoogleDriveRESTClient(
							source);
					String downloadLink = googleDriveClient
							.getDownloadLink(thumbnail.remoteId);
					LogRouter.verbose(LOG_TAG, "ImageLoader googledrive downloadlink= "+downloadLink);
					bitmap = downloadGoogleDrive(downloadLink, target,
							thumbnail.deviceid, thumbnail.tid,
							thumbnail.cloudToken, thumbnail.fileName);

				} else {
					bitmap = loadBitmap(url, target, download, deviceId, tid);
				}
				// Store it in cache for future use
				memoryCache.put(url, bitmap);
				// Check for the view
				if (!imageViewReused(request)) {
					// Show the loaded bitmap
					DisplayTask task = new DisplayTask(bitmap, request,
							fallbackFile);
					handler.post(task);
				}

			} catch (Throwable th) {
				// The Future returned by submit is discarded, so a failure would go unseen unless
				// it is logged here.
				ExceptionLogger.logException(LOG_TAG, th);
			}
		}
	}

	/**
	 * Adapts NetworkHelper's transfer callbacks into the same local broadcasts the HTTP downloads
	 * send, for one device id and tid.
	 */
	private class DownloadCallback implements TransferListener {

		private String deviceId;
		private String tid;

		public DownloadCallback(String deviceId, String tid) {
			this.deviceId = deviceId;
			this.tid = tid;
		}

		@Override
		public void onProgress(int transfered) {

		}

		@Override
		public void reportProgress(long downloadedSize, long totalSize) {
			// Dropbox progress broadcasts carry an empty URL, so receivers must identify the item
			// by device id and tid.
			broadcastProgress("", totalSize, downloadedSize, deviceId, tid,
					"progress", true);

		}

		@Override
		public void onFinished(boolean downloadFinished, String remote,
				String local) {
			broadcastProgress(null, 0, 0, deviceId, tid, "downlaodcomplete",
					downloadFinished);
		}

		@Override
		public boolean isCancelled() {
			if (listener != null) {
				return listener.isCancelled(deviceId, tid);
			}
			return false;
		}

		@Override
		public void onCancel() {
			broadcastProgress(null, 0, 0, deviceId, tid, "predownload", true);
			SyncStateManager.getInstance(context).updateSyncFlag(deviceId, tid, false);
		}

	}

	/**
	 * Needs a non-null target, because its absolute path is the download destination. Success
	 * means NetworkHelper returned a file that exists, and the listener is told the result whether
	 * it succeeded or not.
	 */
	private Bitmap downloadDropbox(String url, File target, String deviceid,
			String tid) {
		TransferListener transferListener = new DownloadCallback(deviceid, tid);
		boolean result = false;
		Bitmap bitmap = null;
		File file = NetworkHelper.downloadDropboxFile(url,
				target.getAbsolutePath(), dropboxApi, transferListener);
		if (file != null && file.exists()) {
			result = true;
		}
		if (result) {
			AnalyticsManager analyticsManager = AnalyticsManager
					.getInstance(context);
			analyticsManager.trackEvent("Unified Gallery - All",
					"Download from Dropbox", "Download from Dropbox", 1L);
			SyncStateManager.getInstance(context).incrementFilesDownloaded(1);
			scheduleMediaScan(url, target, context);
			bitmap = decodeFile(file);
		}
		if (listener != null) {
			listener.onDownloadFinished(result, url, deviceid, tid);
		}
		return bitmap;
	}

	/**
	 * Runs later on the shared thread pool. Only the last "/"-separated segment of path is passed
	 * on; for example "/Photos/a.jpg" gives "a.jpg".
	 */
	private void scheduleMediaScan(final String path, final File file, Context context) {
		ThreadPools.execute(new Runnable() {
			
			@Override
			public void run() {
				try{
                String pathArray[] = path.split("/");
                final String parent = pathArray[pathArray.length - 1];
                // A file counts as media when its document type code is positive.
                boolean isMedia = MimeTypes.getDocumentTypeCode(file.getAbsolutePath())>0;
				scanMedia(file.getAbsolutePath(), isMedia, parent);
				} catch (Exception e){
					// Errors are logged here so a failed scan never reaches the downloading
					// thread.
					ExceptionLogger.logException(LOG_TAG, e);
				}
				
			}
		});

    }

	private void scanMedia(String newFileAbsolutePath, boolean isMediaFile, String parent) {
		FileCopier fileCopier = new FileCopier();
		fileCopier.copyToStorage(newFileAbsolutePath, isMediaFile, parent);
	}
}
