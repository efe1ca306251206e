/*
 * Connects Dropbox to the shared sync framework. The source passes itself and a context to the
 * constructor, which builds a DropBoxSyncManager's fetcher from the source's token. Later sync
 * requests from the superclass are all routed to that fetcher. A full sync (type 0) needs a token
 * that has a device id. A differential sync (type 1) and onPerformDifferentialSync both call the
 * fetcher's diff method directly. cleanUp drops the fetcher, so it must be the last call on this
 * object.
 */
package com.zenrivio.source.dropbox;

import android.content.Context;

import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncException;
import com.zenrivio.source.SyncManager;
import com.zenrivio.utils.SourceToken;

import java.util.List;

public class DropBoxSyncManager extends SyncManager {

    private DropBoxFileFetcher mDBoxFileFetcher;
    private DropboxSyncSource mDropBoxSyncSource = null;
    /**
     * The token is read once, here. startSynchronization checks this captured reference, not
     * whatever token the source holds later.
     */
    private SourceToken mSourceToken = null;

    /**
     * Constructor
     */
    public DropBoxSyncManager(DropboxSyncSource source, Context context) {
        super(source);
        mDropBoxSyncSource = source;
        mSourceToken = mDropBoxSyncSource.getSourceToken();
        mDBoxFileFetcher = new DropBoxFileFetcher(context,
                mDropBoxSyncSource.getSourceToken());
    }

    /**
     * Cleanup the resources for this object.
     */
    @Override
    public void cleanUp() {
        // After this, onPerformDifferentialSync and startSynchronization would dereference null.
        mDBoxFileFetcher = null;
        super.cleanUp();
    }

    @Override
    protected List<FileEntity> getChildrens(final FileEntity arg0,
            final PersistentDataStorage arg1) {
        return null;
    }

    /*
     * specific implementation of super class
     */
    @Override
    protected List<FileEntity> getRootItems() {
        return null;
    }

    @Override
    public boolean isOperationSupported(final int what) {
        // operation 102 is always supported by this source
        if (what == 102) {
            return true;
        }

        return super.isOperationSupported(what);
    }

    /*
     * specific implementation of super class
     */
    @Override
    protected int onPerformDifferentialSync() throws SyncException {
        // This is the same fetcher call as the type 1 branch of startSynchronization.
        return mDBoxFileFetcher.fetchDiffSyncMetaData();
    }

    /*
     * specific implementation of super class
     */
    @Override
    protected int startSynchronization(final int type) throws SyncException {

        // This default is returned for any type other than 0 or 1. It is also returned for a full
        // sync with no token or no device id. For example, type 0 with a null device id returns 3
        // without contacting the fetcher.
        int errorCode = 3;

        if (type == 0) {
            // full sync
            if (mSourceToken != null && mSourceToken.getDeviceId() != null) {
                errorCode = mDBoxFileFetcher.fetchMetaData();
            }
        } else if (type == 1) {
            // differential sync
            errorCode = mDBoxFileFetcher.fetchDiffSyncMetaData();
        }

        return errorCode;
    }

}
