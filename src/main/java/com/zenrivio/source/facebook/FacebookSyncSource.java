/*
 * Adapts the generic SyncSource to Facebook: add, delete, rename and getMetaData return -301, and
 * listing by version returns null. Downloads and thumbnails go through one FBAlbumsPhotosFetcher.
 * They run either inline or as a queued job that reports through a SourceResponse, and the same
 * fetcher is handed to the lazily created FBSyncManager. Authentication starts a login activity
 * through an intent and completes when a token is passed to finishAuthentication. Icons are
 * decoded from resources and cached behind soft references.
 */
package com.zenrivio.source.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenrivio.resources.Resources2;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SourceResponse;
import com.zenrivio.source.SyncManager;
import com.zenrivio.source.SyncSource;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.ExceptionLogger;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Facebook specific source which provides access to source specific functionality.
 */
public class FacebookSyncSource extends SyncSource {
	/**
	 * Soft references let the system reclaim the decoded bitmaps under memory pressure; the
	 * getters decode again once a reference is cleared.
	 */
	private SoftReference<Bitmap> mSourceBitmap;
	private SoftReference<Bitmap> mDefaultPlaceHolderBitmap;
	/**
	 * Shared with the sync manager built in getSyncManager; removeSource sets it to null.
	 */
	private FBAlbumsPhotosFetcher mFbSyncHelper;

	/**
	 * Public constructor to create instance of facebook sync source object
	 * @param context android context
	 */
	public FacebookSyncSource(final Context context) {
		super(context);
		this.setPolicy(new FBPolicy());
		mFbSyncHelper = new FBAlbumsPhotosFetcher(this);
	}

	/**
	 * Constructor to create instance of facebook sync source object
	 * @param context android context
	 * @param sourceToken sync source token
	 */
	public FacebookSyncSource(final Context context, final SourceToken sourceToken) {
		super(context, sourceToken);
		this.setPolicy(new FBPolicy());
		// Only this constructor schedules the heartbeat, so a source built from a context alone
		// does not.
		this.scheduleNextHeartBeat();//It'll schedule sync manager HB.
		mFbSyncHelper = new FBAlbumsPhotosFetcher(this);
	}

	@Override
	public int add(final FileEntity fileEntity) {
		return -301;
	}

	@Override
	public int delete(final FileEntity fileEntity) {
		return -301;
	}

	/**
	 * Returns null when the source is not registered. In async mode the method itself returns null
	 * and the file arrives through response, with 204 when a file came back and -202 otherwise; a
	 * null response makes the job do nothing.
	 */
	@Override
	public File downloadFile(final FileEntity fileEntity, boolean async, final SourceResponse response, final String filepath) {
		File file = null;
		if (!this.isRegistered()) {
			return file;
		}

		if (async) {
			addJobForExecution(new Runnable() {
				@Override
				public void run() {
					File file = null;
					if (response != null) {
						try {
							file = mFbSyncHelper.downloadFile(fileEntity, filepath);
						} finally {
							// The finally clause makes the callback fire even when the download
							// throws, then reporting -202 because file is still null.
							response.handleResponse(getSourceToken(), 103,
									file == null ? -202 : 204, file, fileEntity);
						}
					}
				}
			});
		} else {
			file = mFbSyncHelper.downloadFile(fileEntity, filepath);
		}

		return file;
	}

	/**
	 * Same pattern as downloadFile: async mode returns null at once and passes the caller's tag
	 * back with the bitmap, while sync mode returns the fetched bitmap.
	 */
	@Override
	public Bitmap fetchThumbnail(final FileEntity fileEntity, boolean async, final SourceResponse response, final Object tag) {
		Bitmap thumbnailBitmap = null;

		if (!isRegistered()) {
			return thumbnailBitmap;
		}

		if (async) {
			addJobForExecution(new Runnable() {
				@Override
				public void run() {
					Bitmap thumbnailBitmap = null;
					if (response != null) {
						try {
							thumbnailBitmap = mFbSyncHelper.fetchAndStoreThumbnail(fileEntity);
						} finally {
							response.handleResponse(getSourceToken(), 103,
									thumbnailBitmap == null ? -202 : 204, thumbnailBitmap,
									tag);
						}
					}
				}
			});
		} else {
			thumbnailBitmap = mFbSyncHelper.fetchAndStoreThumbnail(fileEntity);
		}

		return thumbnailBitmap;
	}

	/**
	 * A null token gives -202, an unauthenticated token -3 and an authenticated one 2. Only the
	 * last queues the success callback, which runs later as a job, so the return value arrives
	 * before success is signalled. A non-null token is installed even when it is not
	 * authenticated.
	 */
	@Override
	public int finishAuthentication(SourceToken sourceToken) {
		int response;
		if (null == sourceToken) {
			onAuthenticationError();
			response = -202;
		} else {
			//These tokens are locally stored ones so make the flag true
			//here.
			sourceToken.setIsAddedLocally(true);
			setSourceToken(sourceToken);
			if (!sourceToken.isAuthenticated()) {
				onAuthenticationError();
				response = -3;
			} else {
				addJobForExecution(new Runnable() {
					@Override
					public void run() {
						onAuthenticationSuccess(5);
					}
				});
				response = 2;
			}
		}

		return response;
	}

	@Override
	public Bitmap getDefaultPlaceHolderBitmap() {
		Bitmap placeHolderBitmap = null;
		if (mDefaultPlaceHolderBitmap != null && mDefaultPlaceHolderBitmap.get() != null) {
			placeHolderBitmap = mDefaultPlaceHolderBitmap.get();
		} else {
			placeHolderBitmap = BitmapFactory.decodeResource(mContext.getResources(), Resources2.Drawables.facebookiconaccount);
			mDefaultPlaceHolderBitmap = new SoftReference<Bitmap>(placeHolderBitmap);
		}
		return placeHolderBitmap;
	}

	@Override
	public List<FileEntity> getEntityListWithRefVersion(final FileEntity folderEntity, int dirVersion) {
		return null;
	}

	@Override
	public int getMetaData(final FileEntity fileEntity, boolean async, final SourceResponse response) {
		return -301;
	}

	@Override
	public PersistentDataStorage getPersistentStorage() {
		// Builds a new storage instance on each call; nothing is cached here.
		return new FBPersistentDataStorage(mContext, this);
	}

	@Override
	public Bitmap getSourceIcon() {
		Bitmap sourceIcon = null;
		try {
			// A decode failure is logged and yields null, and the cached reference is left as it
			// was.
			if (mSourceBitmap != null && mSourceBitmap.get() != null) {
				sourceIcon = mSourceBitmap.get();
			} else {
				sourceIcon = BitmapFactory.decodeResource(mContext.getResources(), this.getSourceIconResId());
				mSourceBitmap = new SoftReference<Bitmap>(sourceIcon);
			}
		} catch (Exception e) {
			ExceptionLogger.logException("FBSyncSrc", e);
		}

		return sourceIcon;
	}

	@Override
	public int getSourceIconResId() {
		return Resources2.Drawables.facebookiconsource;
	}

	@Override
	protected void getSourceInformation(SourceToken srcToken) {
		getSyncManager().getSourceInformation(srcToken);
	}

	@Override
	public String getSourceName() {
		return "Facebook";
	}

	@Override
	protected SyncManager getSyncManager() {
		// Built on first use and reused afterwards; if mFbSyncHelper is already null by then, the
		// manager builds its own fetcher.
		if (null == mSyncMgr) {
			mSyncMgr = new FBSyncManager(this, mFbSyncHelper);
		}
		return mSyncMgr;
	}

	@Override
	public String getUri(final int type) {
		String uri = null;
		// Type 0 gives the Graph base URI and type 1 the login URI without rerequest, using the
		// policy's permissions; any other type gives null.
		switch (type) {
		case 0:
			uri = FBUrlBuilder.URI_BASE;
			break;
		case 1:
			uri = FBUrlBuilder.getLoginUri(false, ((FBPolicy) getPolicy()).getFbPermissions());
			break;
		default:
			break;
		}
		return uri;
	}

	@Override
	public int invokeAuthentication() {
		// Returns 204 as soon as the activity is started; the outcome of the login is not known
		// here.
		Intent intent = new Intent("com.zenrivio.facebook.login");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.getContext().startActivity(intent);
		return 204;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public boolean isOperationSupported(int operation) {
		boolean result = true;
		// Codes 1 to 3 are refused and every other code is accepted.
		switch (operation) {
		case 1:
		case 2:
		case 3:
			result = false;
			break;
		default:
			result = true;
		}
		return result;
	}

	@Override
	public void removeSource() {
		super.removeSource();
		mFbSyncHelper = null;
	}

	@Override
	public int rename(final FileEntity folderEntity, final String newName) {
		return -301;
	}

	@Override
	public void setSourceToken(SourceToken sourceToken) {
		super.setSourceToken(sourceToken);
		// Every token passed in gets these service key and secret values, overwriting its own; a
		// null token would throw NullPointerException here.
		sourceToken.setServiceKey("YOUR_FACEBOOK_APP_ID");
		sourceToken.setServiceSecret("");
	}
}
