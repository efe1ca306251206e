/*
 * Shows one download progress notification under a fixed id, so each notify replaces the one
 * already shown. start must run first, because it creates the static manager and builder that
 * refresh and updateProgress reuse. Until then, those calls and cancel do nothing.
 */
package com.zenrivio.core.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zenrivio.resources.Resources2;

public class DownloadNotifier {
	private Context context;
	
	// ID of the download notification
	private int notificationId = 2001;
	private static NotificationManager notificationManager;
	private static DownloadNotifier instance = null;
	
	private int fileCount;
	private int progress;
	
	private static android.support.v4.app.NotificationCompat.Builder builder;
	
	private DownloadNotifier() {
		
	}
	
	public static DownloadNotifier getInstance(Context context) {
		if(instance == null) {
			instance = new DownloadNotifier();
		}
		instance.context = context;
		return instance;
	}
	
	public void refresh() {
		if (notificationManager != null) {
			notificationManager.notify(notificationId, builder.build());
		}
	}
	
	public void start(int fileCount) {
		this.fileCount = fileCount;
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// distinct request code per call, taken from the current time
		final int requestCode = (int) System.currentTimeMillis();
		
		// FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code before
		// this one is created.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("Downloading ("+fileCount+") files")
        .setContentIntent(pendingIntent)
        .setSmallIcon(Resources2.Drawables.ic_launcher);
		// The bar starts at 0 of fileCount: start(5) shows "Downloading (5) files" with progress 0
		// of 5.
		builder.setProgress(fileCount,0,false);
		notificationManager.notify(notificationId, builder.build());
	}
	
	/**
	 * The progress is stored even before start has run. The maximum comes from the caller rather
	 * than from fileCount, so updateProgress(2, 5) shows 2 of 5.
	 */
	public void updateProgress(int progress, int max) {
		this.progress = progress;
		if (notificationManager != null && builder != null) {
			builder.setProgress(max,progress,false);;
			notificationManager.notify(notificationId, builder.build());
		}
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}
	
	public int getFileCount() {
		return fileCount;
	}
	
	/**
	 * The builder is kept, so a later refresh or updateProgress shows the notification again.
	 */
	public void cancel() {
		if (notificationManager != null) {
			notificationManager.cancel(this.notificationId);
		}
	}
}
