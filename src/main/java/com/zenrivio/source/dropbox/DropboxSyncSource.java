/*
 * Dropbox sync source. Both constructors install DropboxPolicy, and the token constructor also
 * builds the API session and schedules the heartbeat. Sync work goes to a DropBoxSyncManager that
 * is created on first request and reused. finishAuthentication stores the token and reports the
 * outcome through the base callbacks. delete acts on the remote path through the session, then on
 * the local record. Icons sit in soft references, so the garbage collector may reclaim them and
 * they are decoded again on demand.
 */
package com.zenrivio.source.dropbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.SourceResponse;
import com.zenrivio.source.SyncManager;
import com.zenrivio.source.SyncSource;
import com.zenrivio.utils.DropboxSessions;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

public class DropboxSyncSource extends SyncSource {

    /**
     * Used as the log tag when decoding the source icon fails.
     */
    public static final String TAG = DropboxSyncSource.class.getSimpleName();

    /**
     * Soft reference: once the collector clears it, getSourceIcon decodes the resource again.
     */
    private SoftReference<Bitmap> mSourceBitmap;
    private Context mContext;
    /**
     * Stays null with the context-only constructor until delete creates it from the current token.
     */
    private DropboxAPI<AndroidAuthSession> mDropboxSessionObj;
    private SoftReference<Bitmap> mDefaultPlaceHolderBitmap = null;

    /**
     * Constructor
     */
    public DropboxSyncSource(Context context) {
        super(context);
        mContext = context;
        setPolicy(new DropboxPolicy());
    }

    /**
     * Constructor
     */
    public DropboxSyncSource(Context context, SourceToken token) {
        super(context, token);
        mContext = context;
        setPolicy(new DropboxPolicy());

        /*
         * get Session obj and save it
         */
        mDropboxSessionObj = DropboxSessions.createDropboxApi(token);

        /*
         * schedule Heart Beat
         */
        scheduleNextHeartBeat();
    }

    @Override
    public int add(final FileEntity item) {
        /*
         * Add functionality is not supported
         */
        return -301;
    }

    @Override
    public File downloadFile(FileEntity arg0, boolean arg1,
            SourceResponse arg2, String arg3) {
        return null;
    }

    @Override
    public Bitmap fetchThumbnail(final FileEntity item, final boolean bySize,
            final SourceResponse arg2, final Object cookie) {
        return null;
    }

    @Override
    public int finishAuthentication(final SourceToken sToken) {

        int errorType;

        // A null token fires the error callback and returns -202 without touching the stored
        // token.
        if (sToken == null) {
            onAuthenticationError();
            errorType = -202;
        } else {

            // mark the account as added locally
            sToken.setIsAddedLocally(true);

            /* Update the source token data */
            setSourceToken(sToken);

            // The token has already been stored at this point, so even an unauthenticated token
            // replaces the previous one before -3 is returned.
            if (!sToken.isAuthenticated()) {
                onAuthenticationError();
                errorType = -3;
            } else {
                // Notify Authentication success through a queued job
                addJobForExecution(new Runnable() {
                    @Override
                    public void run() {
                        // Success is reported through the job queue rather than inside this call,
                        // and the return value of 2 does not wait for it.
                        onAuthenticationSuccess(6);
                    }
                });

                errorType = 2;
            }
        }
        return errorType;
    }

    /**
     * returns the place holder bitmap object, null if none is held
     */
    @Override
    public Bitmap getDefaultPlaceHolderBitmap() {
        // Returns null both when no reference exists and when the collector has cleared its
        // referent.
        if (mDefaultPlaceHolderBitmap != null
                && mDefaultPlaceHolderBitmap.get() != null) {
            return mDefaultPlaceHolderBitmap.get();
        } else {
            return null;
        }
    }

    /**
     * returns the Dropbox session object, null if none was created
     */
    public DropboxAPI<AndroidAuthSession> getDropBoxSessionObject() {
        if (null != mDropboxSessionObj) {
            return mDropboxSessionObj;
        } else {
            return null;
        }
    }

    @Override
    public List<FileEntity> getEntityListWithRefVersion(final FileEntity arg0,
            final int arg1) {
        return null;
    }

    @Override
    public int getMetaData(final FileEntity fromItem, final boolean showHidden,
            final SourceResponse callBackObj) {
        return 0;
    }

    @Override
    public Bitmap getSourceIcon() {
        Bitmap bitmap = null;

        try {
            // Reuses the cached bitmap only while the collector has not cleared it. If
            // decodeResource returns null, that null is wrapped, so the next call takes the decode
            // branch again. Exceptions are logged and give a null result.
            if (mSourceBitmap != null && mSourceBitmap.get() != null) {
                bitmap = mSourceBitmap.get();
            } else {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        getSourceIconResId());
                mSourceBitmap = new SoftReference<Bitmap>(bitmap);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }

        return bitmap;
    }

    @Override
    public int getSourceIconResId() {
        return 0;
    }

    @Override
    public String getSourceName() {
        return "Dropbox";
    }

    @Override
    protected SyncManager getSyncManager() {
        // Created lazily on first request and kept in the inherited field, so every caller shares
        // one manager.
        if (mSyncMgr == null) {
            mSyncMgr = new DropBoxSyncManager(this, mContext);
        }
        return mSyncMgr;
    }

    @Override
    public String getUri(final int restrictFlag) {
        return null;
    }

    @Override
    public int invokeAuthentication() {
        return 0;
    }

    @Override
    public boolean isLocal() {
        // not a local source
        return false;
    }

    @Override
    public void removeSource() {

        /*
         * super class implementation to be called
         */
        super.removeSource();

    }

    @Override
    public int rename(final FileEntity item, final String newName) {
        /*
         * Rename functionality is not supported
         */
        return -301;
    }

    @Override
    public int delete(final FileEntity item) {
        int errorCode;
        try {
            // Sources built without a token have no session, so one is built here from the token
            // held at delete time.
            if (mDropboxSessionObj == null) {
                mDropboxSessionObj = DropboxSessions
                        .createDropboxApi(getSourceToken());
            }

            // The remote call comes before the local removal. If it throws, the stored entity is
            // kept and -202 is returned.
            mDropboxSessionObj.a(item.getPath());

            // Storage is fetched lazily and cached in the inherited field.
            if (mStorage == null) {
                mStorage = getPersistentStorage();
            }

            mStorage.deleteFileEntity(item);

            // 204 is returned only after both the remote and the local step finish without an
            // exception.
            errorCode = 204;
        } catch (Exception ex) {
            // Any exception, whether from session creation, the remote call or storage, is mapped
            // to the same -202.
            ex.printStackTrace();
            errorCode = -202;
        }

        return errorCode;
    }

    @Override
    public void setSourceToken(SourceToken source) {
        /*
         * super class implementation to be called
         */
        super.setSourceToken(source);
    }
}
