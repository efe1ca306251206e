/*
 * Builds and posts notifications that open a given activity on top of its parent back stack. show
 * sets the shared manager, builder and id. cancel works only after show has run at least once,
 * because the manager is created there.
 */
package com.zenrivio.core.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

	private int notificationId;
	private NotificationManager notificationManager;
	private static NotificationHelper instance = null;
	
	private Context context;
	private PendingIntent pendingIntent;
	private Intent intent;
	
	private TaskStackBuilder stackBuilder;
	private NotificationCompat.Builder builder;

	private NotificationHelper() {
	}
	
	public static NotificationHelper getInstance(Context context) {
		if(instance == null) {
			instance = new NotificationHelper();
		}
		instance.context = context;
		return instance;
	}
	
	/**
	 * The given id replaces the stored one, so this can cancel any id the manager posted, not only
	 * the last one shown.
	 */
	public void cancel(int notificationId) {
		this.notificationId = notificationId;
		if (notificationManager != null) {
			notificationManager.cancel(this.notificationId);
		}
	}
	
	public void show (Class activityClass, String contentTitle, String msg, String tickerText, int smallIcon, boolean autoCancel, int id) {
		notificationId = id;
		builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(contentTitle);
		builder.setContentText(msg);
		builder.setTicker(tickerText);
		builder.setSmallIcon(smallIcon);
		stackBuilder = TaskStackBuilder.create(context);
		
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(activityClass);

		// Adds the Intent that starts the Activity to the top of the stack
		intent = new Intent(context, activityClass);
		intent.putExtra("fromNotification", true);
		stackBuilder.addNextIntent(intent);
		// Request code 0 with FLAG_UPDATE_CURRENT makes calls for the same activity share one
		// PendingIntent and update its extras, instead of creating a new one each time.
		pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The branch has the same effect as setAutoCancel(autoCancel); with auto cancel on,
		// tapping the notification dismisses it.
		if (autoCancel) {
			builder.setAutoCancel(true);
		}else {
			builder.setAutoCancel(false);
		}
		notificationManager.notify(notificationId,builder.build());
	}
}
