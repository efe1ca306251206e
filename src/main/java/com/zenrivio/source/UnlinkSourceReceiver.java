/*
 * Handles a broadcast that unlinks a device. For a device type listed in SOURCES, it finds the
 * source whose token has that device id, unregisters and logs it out, and removes the device. For
 * any other type, it unlinks the device or removes its link through SyncStateManager. In both
 * cases it then sets the refresh-pending and linked-device flags and sends a local "unlinkRefresh"
 * broadcast carrying the device id.
 */
package com.zenrivio.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.source.dropbox.DropboxSyncSource;
import com.zenrivio.source.facebook.FacebookSyncSource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.googledrive.GoogleDriveSyncSource;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;

import java.util.List;

public class UnlinkSourceReceiver extends BroadcastReceiver {

	private static final String			TAG			= UnlinkSourceReceiver.class.getSimpleName();
	private Context						mContext;

	/**
	 * Only the first column is read here, compared case-insensitively with the DeviceType extra.
	 */
	public static final String[][]		SOURCES	= { { "Facebook", FacebookSyncSource.class.getName() },
														{ "Dropbox", DropboxSyncSource.class.getName() },
														{ "GoogleDrive", GoogleDriveSyncSource.class.getName() } };

	private boolean isCloudDeviceType(String deviceType) {
		boolean result = false;
		for (String[] item : SOURCES) {
			if (item[0].equalsIgnoreCase(deviceType)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Stops at the first source whose token device id matches. Exceptions are logged and not
	 * rethrown, so the flags and broadcast below still go out.
	 */
	private void refreshGalleryAfterUnlink(String DeviceId, String deviceType) {
		if (isCloudDeviceType(deviceType)) {
			try {
				List<ISource> list = SourceFactory.getFactory(mContext).getSourceList();
				if (null != list) {
					for (ISource item : list) {
						if (null != item) {
							SourceToken srcToken = item.getSourceToken();
							if (null != srcToken && srcToken.getDeviceId().equals(DeviceId)) {
								SourceFactory.getFactory(mContext).unRegisterSource(item);
								SourceFactory.getFactory(mContext).logOut(item);
								SyncStateManager.getInstance(mContext).removeDevice(DeviceId);
								break;
							}
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
				ExceptionLogger.logException(TAG, e);
			} catch (Exception ex) {
				ExceptionLogger.logException(TAG, ex);
			}
		} else {
			// If the id equals the cached device id, the device is unlinked; otherwise only its
			// link is removed. Both calls use the cached profile id.
			String reLogDeviceId = SyncStateManager.getInstance(mContext).getCachedProfileId();
			String cachedDeviceId = SyncStateManager.getInstance(mContext).getCachedDeviceId();
			if (DeviceId.equals(cachedDeviceId)) {
				SyncStateManager.getInstance(mContext).unlinkDevice(DeviceId, reLogDeviceId);
			} else {
				SyncStateManager.getInstance(mContext).removeDeviceLink(DeviceId, reLogDeviceId);
			}
		}
		SyncStateManager.getInstance(mContext).setRefreshUnlinkPending(true);
		SyncStateManager.getInstance(mContext).setLinkedDeviceInfo(true);
		final Intent mIntent = new Intent("unlinkRefresh");
		mIntent.putExtra("deviceId", DeviceId);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The context is kept so refreshGalleryAfterUnlink can use it; the ids come from the
		// "dserviceid" and "DeviceType" extras.
		this.mContext = context;
		if (intent.getExtras() != null && intent != null) {
			refreshGalleryAfterUnlink(intent.getStringExtra("dserviceid"), intent.getStringExtra("DeviceType"));
		}
	}
}
