/*
 * Walks a source's remote folder tree, queues insert, update and delete operations on persistent
 * storage, then applies them. onPerformSync chooses a full or differential run from the stored
 * initial-sync status, runs it, and always finishes in onPerformSyncEnd, which records the outcome
 * and last sync time. startSynchronization takes the root items and descends a stack of folders in
 * batches, in concurrent jobs or one at a time, sending every child through
 * updateToPersistentStorage. On non-initial runs the diff analyzer chooses insert or update, and
 * entities it never matched are deleted afterward. Subclasses supply getRootItems and
 * getChildrens.
 */
package com.zenrivio.source;

import android.util.Log;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.debug.SyncLogger;
import com.zenrivio.source.mcafee.McAfeeSyncHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileCountNotifier;
import com.zenrivio.utils.SourceToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public abstract class SyncManager
{

    private static final String TAG = SyncManager.class.getSimpleName();
    /**
     * Current state is 1 while a sync runs and 2 after it ends; canStartSynchronization reads it.
     */
    protected SyncStatus mStatus = new SyncStatus();
    /**
     * Set by cancelSync; while true, isCancelled throws with status 3.
     */
    protected boolean mIsSyncCancelled;
    protected List<FileEntity> mRootEntities;
    protected SyncSource mSource;
    protected SyncDiffAnalyzer mSyncAnalyzer;
    protected PersistentDataStorage mStorage;
    protected SyncLogger mLogger;
    protected boolean mIsLoggerEnabled;
    /**
     * Every file entity seen in the current walk; startSynchronization replaces it with a new
     * list, and it is passed to performExtendedDataSync.
     */
    protected List<FileEntity> mAllFiles;
    protected ScheduleAndStateManager mStateMgr;
    protected McAfeeSyncHelper mXd1SvrSyncHelper;
    /**
     * True only when the policy fetches all thumbnails; new or changed files then go to
     * downloadThumbnail.
     */
    protected boolean mCanFetchThumbnail;
    protected static final int SERVER_REMOTE = 0;
    protected static final int SERVER_XD1 = 1;

    /**
     * Codes passed to isOperationSupported; the base class reports none of them, so the walk is
     * sequential and differential sync is off unless a subclass opts in.
     */
    protected static final int OP_BATCH_REQ = 100;
    protected static final int OP_CONCURRENT_REQ = 101;
    protected static final int OP_DIFF_SYNC_SUPPORTED = 102;

    public SyncManager( SyncSource aSource )
    {
        mSource = aSource;
        mStorage = mSource.getPersistentStorage();
        mSyncAnalyzer = mSource.getSyncDiffAnalyzer();
        mAllFiles = new ArrayList<FileEntity>();
        mStateMgr = ScheduleAndStateManager.getInstance( mSource.mContext );
        mXd1SvrSyncHelper = new McAfeeSyncHelper( mSource );
    }

    /**
     * Returns the direct children of one folder; aDataStorage is the storage during an initial
     * sync and null otherwise. Callers log a null result and skip it.
     */
    abstract protected List<FileEntity> getChildrens(
            FileEntity aRootEntity , PersistentDataStorage aDataStorage )
            throws SyncException;

    /**
     * Batch form, used only when OP_BATCH_REQ is supported; the base version returns null, which
     * the batch walk logs and skips.
     */
    protected List<FileEntity> getChildrens(
            List<FileEntity> aRequestList , PersistentDataStorage aDataStorage )
    {
        return null;
    }

    protected SyncLogger getLogger()
    {
        return mLogger;
    }

    /**
     * Child-count ceiling for one batched request in performBatchMultiLevelSync.
     */
    protected int getMaxBatchItemToQueue()
    {
        return 25;
    }

    abstract protected List<FileEntity> getRootItems() throws SyncException;

    public void getSourceInformation( SourceToken aToken )
    {

    }

    public SyncStatus getSyncStatus()
    {
        return mStatus;
    }

    /**
     * Only when debug logging is enabled for TAG does it create the logger on first use or reset
     * the existing one; otherwise it returns null and leaves mLogger as it was.
     */
    protected SyncLogger initLogger()
    {
        boolean lIsLoggable = LogRouter.isLoggable( TAG , Log.DEBUG );
        if ( lIsLoggable )
        {
            if ( mLogger == null )
            {
                mLogger = new SyncLogger( mSource.getSourceName() + "_"
                        + mSource.getSourceIdentifier() , TAG );
            }
            else
            {
                mLogger.reset();
            }
            return mLogger;
        }
        else
        {
            return null;
        }
    }

    public void isCancelled() throws SyncException
    {
        if ( mIsSyncCancelled )
        {
            throw new SyncException( "Cancelled" , 3 );
        }
    }

    protected boolean isOperationSupported( int aOperationName )
    {
        return false;
    }

    /**
     * Default result when a subclass has no differential sync.
     */
    protected int onPerformDifferentialSync() throws SyncException
    {
        return -301;
    }

    /**
     * Returns the status from canStartSynchronization when it is not 9; otherwise returns 204
     * whether the run succeeded or failed. The real outcome travels in lnSyncStatus to
     * onPerformSyncEnd. The finally block also covers the early return, so onPerformSyncEnd runs
     * then too, with the default status 3.
     */
    public synchronized int onPerformSync( int aSyncMode )
    {
        LogRouter.debug( TAG , "onPerformSync() aSyncMode=" + aSyncMode );
        int lnSyncStatus = 3;
        try
        {
            int lnStatus = canStartSynchronization();
            if ( 9 != lnStatus )
            {
                return lnStatus;
            }
            mStatus.setCurrentSyncState( 1 );
            LogRouter.debug( "syncsource" , "onPerformSync syncMgr = " + this
                    + " mstatus=" + mStatus );
            // A full walk is forced until the stored initial-sync status equals 2. Example: a full
            // walk returns 2 from startSynchronization, onPerformSyncEnd stores 2, and the next
            // call keeps its requested mode. A cancelled full walk stores 3, so the next call runs
            // mode 0 again.
            int lnIntState = mStateMgr.getIntState( mSource.mToken,
                    mSource.getKey( "initial_sync_status" ) );
            boolean lbDiffSync = ( 2 != lnIntState );
            if (lbDiffSync) {
                aSyncMode=0;
            }
            onPerformSyncStart( aSyncMode );
            // Modes other than 0 take the subclass's differential path only when
            // OP_DIFF_SYNC_SUPPORTED is reported; otherwise they fall back to a walk compared
            // against the stored snapshot.
            if ( aSyncMode != 0
                    && isOperationSupported( OP_DIFF_SYNC_SUPPORTED ) )
            {

                // Mode 2 runs only the extended-data step with no file list, and lnSyncStatus
                // keeps its default of 3.
                if ( 2 == aSyncMode )
                {
                    performExtendedDataSync( null , aSyncMode );
                }
                else
                {
                    lnSyncStatus = onPerformDifferentialSync();
                }
            }
            else
            {
                lnSyncStatus = startSynchronization( aSyncMode );
                // The file-count notification is refreshed only after full walks.
                if ( aSyncMode == 0 )
                {
                    FileCountNotifier lNotifier = FileCountNotifier
                            .getInstance( mSource.getContext() );
                    lNotifier.updateFileCountNotification();
                }
            }
            return 204;
        }
        catch ( SyncException lSyncExp )
        {
            ExceptionLogger.logException( TAG , lSyncExp );
            // A cancellation arrives here with status 3 from isCancelled, and onPerformSyncEnd
            // records that status.
            lnSyncStatus = lSyncExp.getStatus();
            return 204;
        }
        catch ( Exception lExp )
        {
            ExceptionLogger.logException( TAG , lExp );
            return 204;
        }
        finally
        {
            onPerformSyncEnd( aSyncMode , lnSyncStatus , 0 );
        }
    }

    protected void onPerformSyncEnd( int aSyncMode , int aSyncStatus ,
            int aStatus )
    {
        // Only a full walk stores its result as the initial-sync status that onPerformSync checks
        // next time.
        if ( aSyncMode == 0 )
        {
            mStateMgr.setState( mSource.mToken,
                    mSource.getKey( "initial_sync_status" ) ,
                    aSyncStatus );
        }
        mStatus.setCurrentSyncState( 2 );
        mStatus.setLastSyncStatus( aSyncStatus , System.currentTimeMillis() );
        LogRouter.debug( "syncsource" , "onPerformSyncEND syncMgr = " + this
                + " mstatus=" + mStatus );
        // Stored as a string of the milliseconds just recorded in mStatus.
        mStateMgr.setState( mSource.mToken,
                mSource.getKey( "last_sync_time" ),
                String.valueOf( mStatus.getLastSyncTimeInMS() ) );
        mSource.onPerformSyncEnd( aSyncMode , mStatus );

        if ( mIsLoggerEnabled )
        {
            mLogger.stopLogger();
        }
    }

    /**
     * For a full walk, the initial-sync status is set to 0 first. A run that never reaches
     * onPerformSyncEnd therefore leaves a value other than 2 and forces another full walk.
     */
    protected void onPerformSyncStart( int aSyncMode )
    {
        if ( aSyncMode == 0 )
        {
            mStateMgr.setState( mSource.mToken,
                    mSource.getKey( "initial_sync_status" ) ,
                    0 );
        }
        mSource.onPerformSyncStart( aSyncMode );
        mCanFetchThumbnail = mSource.getPolicy().getThumbFetch() == Policy.THUMBNAIL_FETCH.FETCH_ALL;
        SyncLogger lLogger = initLogger();
        mIsLoggerEnabled = ( lLogger == null ) ? false : true;
        if ( mIsLoggerEnabled )
        {
            mLogger.startLogger();
        }
    }

    /**
     * Pops folders into one request until the next folder's child count would bring the total to
     * getMaxBatchItemToQueue, then fetches all their children at once. Example with a ceiling of
     * 25 and child counts 10, 8, 9 from the top: 10 is always taken; 18 is below 25, so 8 joins;
     * 27 is not, so the request holds two folders and 9 starts the next batch. Child folders that
     * need walking are pushed back, and queued operations are applied once the stack is empty.
     */
    protected void performBatchMultiLevelSync( Stack<FileEntity> lFolderQueue ,
            boolean aIsInitialSync )
    {

        int lnTotalBatchCount = 0;
        final int lBatchCount = getMaxBatchItemToQueue();
        // Fill the list of folders to reduce the number of requests
        List<FileEntity> lReqFolders = new ArrayList<FileEntity>();

        while ( !lFolderQueue.isEmpty() )
        {
            if ( lnTotalBatchCount == 0 )
            {
                // The first folder of a batch is always taken, whatever its
                // child count
                FileEntity lEntity = lFolderQueue.pop();
                lReqFolders.add( lEntity );
                lnTotalBatchCount = lnTotalBatchCount + lEntity.mChildCount;
                // With more folders waiting, loop again to try adding them; with none left, fall
                // through and send the single-folder request.
                if ( !lFolderQueue.isEmpty() )
                {
                    continue;
                }
            }

            // Check for the next entity in the queue
            int lnChildCount = lFolderQueue.isEmpty() ? 0 : lFolderQueue.peek().mChildCount;

            // Checks the count so far plus the next folder's. A folder whose own count exceeds the
            // ceiling still goes alone, as the first of a batch.
            if ( !lFolderQueue.isEmpty() && ( lnTotalBatchCount + lnChildCount ) < lBatchCount )
            {
                FileEntity lEntity = lFolderQueue.pop();
                lReqFolders.add( lEntity );
                lnTotalBatchCount = lnTotalBatchCount + lEntity.mChildCount;
                if ( !lFolderQueue.isEmpty() )
                {
                    continue;
                }
            }

            // Storage is passed only on an initial sync. The request list is cleared straight
            // after, so the next batch starts empty.
            List<FileEntity> lChildrens = getChildrens( lReqFolders,
                    aIsInitialSync ? mStorage : null );
            lReqFolders.clear();
            if ( lChildrens == null )
            {
                LogRouter.error( TAG , "Sync: batched children entity is NULL"
                        + ", Might be an error" );
                // Resetting the count starts a new batch on the next pass; the folders of the
                // failed request are not retried.
                lnTotalBatchCount = 0;
                continue;
            }
            LogRouter.debug( TAG , "Sync: Got batched Childrent with size:"
                    + lChildrens.size() );
            for ( FileEntity lChild : lChildrens )
            {
                if ( lChild.isIsFolder() )
                {
                    // A child folder is pushed only when it needs walking: always on an initial
                    // sync, and on later syncs only when the analyzer did not find it SAME.
                    if ( updateToPersistentStorage( lChild , aIsInitialSync ) )
                    {
                        lFolderQueue.push( lChild );
                    }
                }
                else
                {
                    mAllFiles.add( lChild );
                    // During an initial sync, getChildrens received the storage and files are only
                    // collected here; otherwise each file goes through the analyzer.
                    if ( !aIsInitialSync )
                    {
                        addFileEntityToOperation( lChild );
                    }
                }
            }

            lnTotalBatchCount = 0;
        }
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        // Everything queued during the walk is applied in one step after the stack empties.
        mStorage.applyOperations();
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }

    }
    
    /**
     * Runnable that fetches one folder's children and passes either the list or the caught
     * SyncException to the callback; with no callback it does nothing.
     */
    private class SyncJob implements Runnable
    {
        private SyncJobCallback callback;
        private FileEntity entity;
        private PersistentDataStorage storage;

        private SyncJob( FileEntity aEntity , PersistentDataStorage aStorage , SyncJobCallback aCallback )
        {
            entity = aEntity;
            storage = aStorage;
            callback = aCallback;
        }

        @Override
        public void run()
        {
            if ( callback != null )
            {
                SyncException lEx = null;
                List<FileEntity> lChildrens = null;

                try
                {
                    lChildrens = getChildrens( entity , storage );
                }
                catch ( SyncException e )
                {
                    ExceptionLogger.logException( TAG , e );
                    lEx = e;
                }

                // Called after both success and failure, so the waiting walk can drop this job
                // from its pending set.
                callback.onChildrenFetched( this , lChildrens , lEx );
            }
        }
    }

    /**
     * Receives the job itself so the walk can read its entity and know which pending id to remove.
     */
    interface SyncJobCallback
    {
        void onChildrenFetched( SyncJob aJob , List<FileEntity> aList ,
                SyncException aEx );
    }
    
    private void submitSyncJob( FileEntity aEntity , PersistentDataStorage aStorage , SyncJobCallback aCallback )
    {
        
        SyncJob lJob = new SyncJob( aEntity , aStorage , aCallback );
        mSource.addJobForExecution( lJob );
    }
    
    /**
     * Submits one job per folder popped from the stack. It then waits until the stack is empty and
     * no job is pending, with folder ids in lProcessList marking the pending jobs. Callbacks push
     * child folders back, so the loop keeps going while any job may still add work, and callback
     * updates to the stack, file list and storage hold the stack's lock. Once everything finishes,
     * the first recorded error is rethrown with its message and status; otherwise queued
     * operations are applied.
     */
    private void performConcurrentMultiLevelSync( final Stack<FileEntity> aFolderQueue ,
        final boolean aIsInitialSync ) throws SyncException
    {

        // Vector's synchronized methods let callbacks remove ids while this thread adds them and
        // checks the size.
        final Vector<Object> lProcessList = new Vector<Object>();
        final Object lCond = new Object();
        final List<SyncException> lErrors = new ArrayList<SyncException>();
        
        LogRouter.debug( TAG , "Sync: performConcurrentMultiLevelSync is called" );
        while ( !aFolderQueue.isEmpty() || lProcessList.size() > 0 )
        {
            if ( !aFolderQueue.isEmpty() )
            {
                FileEntity lFileEntity = null;
                synchronized ( aFolderQueue )
                {
                    lFileEntity = aFolderQueue.pop();
                }

                // Marked pending before submission, so the loop condition cannot see zero pending
                // jobs before the callback has run.
                lProcessList.add( lFileEntity.getFileId() );

                LogRouter.debug( TAG , "Sync: performConcurrentMultiLevelSync Submiting a Job" );
                submitSyncJob( lFileEntity , aIsInitialSync ? mStorage : null ,
                    new SyncJobCallback()
                {

                    @Override
                    public void onChildrenFetched( SyncJob aJob , List<FileEntity> aList ,
                            SyncException aEx )
                    {
                        try
                        {
                            if ( aEx != null )
                            {
                                lErrors.add( aEx );
                            }
                            else if ( aList == null )
                            {
                                LogRouter.error( TAG ,
                                    "Sync: children entity is NULL, Might be an error" );
                            }
                            else
                            {
                                LogRouter.debug( TAG , "Sync: Got Childrent with size:"
                                        + aList.size() );

                                for ( FileEntity lChild : aList )
                                {
                                    if ( lChild.isIsFolder() )
                                    {
                                        synchronized ( aFolderQueue )
                                        {
                                            if ( updateToPersistentStorage( lChild ,
                                                    aIsInitialSync ) )
                                            {
                                                aFolderQueue.push( lChild );
                                            }
                                        }
                                    }
                                    else
                                    {
                                        synchronized ( aFolderQueue )
                                        {
                                            mAllFiles.add( lChild );
                                            if ( !aIsInitialSync )
                                            {
                                                addFileEntityToOperation( lChild );
                                            }
                                        }
                                    }
                                }

                                if ( mIsLoggerEnabled )
                                {
                                    mLogger.dumpCurrentState();
                                }
                            }
                        }
                        finally
                        {
                            LogRouter.debug( TAG , "Sync: performConcurrentMultiLevelSync Removing a completed Job" );
                            // Removal and notification sit in finally, so a failed or empty fetch
                            // still releases the waiting loop.
                            lProcessList.remove( aJob.entity.getFileId() );
                            synchronized ( lCond )
                            {
                                lCond.notifyAll();
                            }
                        }
                    }
                } );

            }

            // If there are no more folders and some folders are still
            // being checked for their children then wait for the
            // notification and continue the loop
            if ( aFolderQueue.isEmpty() && lProcessList.size() > 0 )
            {
                try
                {
                    LogRouter.debug( TAG , "Sync: performConcurrentMultiLevelSync Goging to WAIT" );
                    synchronized ( lCond )
                    {
                        // The 5-second timeout makes the loop recheck its condition even if a
                        // notification came between the check and the wait.
                        lCond.wait( 5*1000 );
                    }
                }
                catch ( InterruptedException lEx )
                {
                    ExceptionLogger.logException( TAG , lEx );
                }
                catch ( Exception lEx )
                {
                    ExceptionLogger.logException( TAG , lEx );
                }
            }
            LogRouter.debug( TAG , "Sync: performConcurrentMultiLevelSync completed a loop" );
        }

        // Only the first error is rethrown, wrapped in a new exception with the same message and
        // status; by then every other folder has been processed.
        if ( lErrors.size() > 0 )
        {
            SyncException lEx = lErrors.get( 0 );
            throw new SyncException( lEx.getMessage() , lEx.getStatus() );
        }

        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        mStorage.applyOperations();
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }
    }

    /**
     * Depth-first walk on the calling thread: it pops one folder, fetches its children, pushes
     * folders that need walking and collects files, until the stack is empty, then applies the
     * queued operations. isCancelled after each fetch and each file stops the walk by throwing,
     * and applyOperations here is then not reached.
     */
    private void performMultiLevelSync( Stack<FileEntity> aFolderQueue ,
            boolean aIsInitialSync ) throws SyncException
    {

        while ( !aFolderQueue.isEmpty() )
        {
            FileEntity lFileEntity = aFolderQueue.pop();
            List<FileEntity> lChildrens = getChildrens( lFileEntity ,
                    aIsInitialSync ? mStorage : null );
            isCancelled();
            if ( lChildrens == null )
            {
                LogRouter.error( TAG , "Sync: children entity is NULL"
                        + ", Might be an error" );
                continue;
            }
            LogRouter.debug( TAG , "Sync: Got Childrent with size:"
                    + lChildrens.size() );
            for ( FileEntity lChild : lChildrens )
            {
                if ( lChild.isIsFolder() )
                {
                    if ( updateToPersistentStorage( lChild , aIsInitialSync ) )
                    {
                        aFolderQueue.push( lChild );
                    }
                }
                else
                {
                    mAllFiles.add( lChild );
                    isCancelled();
                    if ( !aIsInitialSync )
                    {
                        addFileEntityToOperation( lChild );
                    }
                }
            }
            if ( mIsLoggerEnabled )
            {
                mLogger.dumpCurrentState();
            }
        }
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        mStorage.applyOperations();
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }
    }

    /**
     * Returns whether a folder should be descended into. On an initial sync it always returns true
     * and the entity is queued for insertion without comparison; otherwise it returns the result
     * of addFileEntityToOperation.
     */
    private boolean updateToPersistentStorage( FileEntity aFileEntity ,
            boolean aIsInitialSync )
    {
        boolean lbExistIfSyncIsPartial = true;

        if ( aIsInitialSync )
        {
            addInsertOperation( aFileEntity );
        }
        else
        {
            lbExistIfSyncIsPartial = addFileEntityToOperation( aFileEntity );
        }

        return lbExistIfSyncIsPartial;
    }

    protected void addDeleteOperation( FileEntity aFileEntity )
    {
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        mStorage.addDeleteOperation( aFileEntity , false );

        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }
    }

    /**
     * Classifies the entity with the diff analyzer, then queues an update for NOT_SAME, an insert
     * for NEW and nothing for SAME. Returns true unless the entity was SAME; failures while
     * queuing are logged and leave the result unchanged.
     */
    protected boolean addFileEntityToOperation( FileEntity aFileEntity )
    {
        int lnState = mSyncAnalyzer.checkEntityOperationState( aFileEntity );

        boolean result = (lnState != SyncDiffAnalyzer.SAME );

        // For files, if necessary, download the thumbnail
        if ( mCanFetchThumbnail && result && aFileEntity.isIsFile() )
        {
            downloadThumbnail( aFileEntity );
        }

        try
        {
            if ( SyncDiffAnalyzer.NOT_SAME == lnState )
            {
                addUpdateOperation( aFileEntity );
            }
            else if ( SyncDiffAnalyzer.NEW == lnState )
            {
                addInsertOperation( aFileEntity );
            }
        }
        catch ( Exception lExp )
        {
            ExceptionLogger.logException( TAG , lExp );
        }
        return result;
    }

    protected void addInsertOperation( FileEntity aFileEntity )
    {
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        try
        {
            mStorage.addInsertOperation( aFileEntity );
        }
        catch ( Exception ex )
        {
            ExceptionLogger.logException( TAG , ex );
        }
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }
    }

    protected void addUpdateOperation( FileEntity aFileEntity )
    {
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        mStorage.addUpdateOperation( aFileEntity );
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }
    }

    /**
     * Returns 9 when no sync is in progress, meaning the caller may start, and 1 while state 1 is
     * set; a null status also counts as idle.
     */
    public int canStartSynchronization()
    {
        if ( mStatus == null
                || 1 != mStatus.getCurrentSyncState() )
        {
            return 9;
        }
        return 1;
    }

    public void cancelSync()
    {
        LogRouter.debug( TAG , "Cancel sync request is received" );
        mIsSyncCancelled = true;
    }

    /**
     * Sets the cancel flag, so later isCancelled calls throw, and empties the collected file list.
     */
    public void cleanUp()
    {
        cancelSync();
        mAllFiles.clear();
    }

    protected void clearAllEntities()
    {
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpStarted();
        }
        mStorage.clearFileEntities(true);
        mStorage.clearToSyncEntities();
        if ( mIsLoggerEnabled )
        {
            mLogger.albumStorageOpCompleted();
        }
    }

    protected void downloadThumbnail( FileEntity aThumbnailFile )
    {
    }

    /**
     * Queues a delete for every file, then every folder, left unmatched in the analyzer snapshot,
     * and returns them in that order. Both lists are null-checked because the analyzer releases
     * them in onOperationCompleted.
     */
    protected List<FileEntity> performDeleteRemainingFileEntity()
    {
        List<FileEntity> lRemainingFiles = new ArrayList<FileEntity>();

        List<FileEntity> lRemainingFileEntities = mSyncAnalyzer
                .getRemainingFileEntitiesForDeletion();
        LogRouter.info( TAG , "deleting cloud files " + lRemainingFileEntities );
        if ( lRemainingFileEntities != null && lRemainingFileEntities.size() > 0 )
        {
            for ( FileEntity lRemovedFileEntity : lRemainingFileEntities )
            {
                lRemainingFiles.add( lRemovedFileEntity );
                addDeleteOperation( lRemovedFileEntity );
            }
        }
        List<FileEntity> lRemainingfoldersEntities = mSyncAnalyzer
                .getRemainingFolderEntitiesForDeletion();
        if ( lRemainingfoldersEntities != null
                && lRemainingfoldersEntities.size() > 0 )
        {
            for ( FileEntity lFileEntity : lRemainingfoldersEntities )
            {
                lRemainingFiles.add( lFileEntity );
                addDeleteOperation( lFileEntity );
            }
        }
        return lRemainingFiles;
    }

    /**
     * The base version does no work and only reports whether the policy asks for metadata first
     * and extended data later; both callers here ignore the result.
     */
    protected boolean performExtendedDataSync(
            List<FileEntity> aAllRemoteFiles , int aSyncMode )
    {
        return mSource.getPolicy().getThumbFetch() == Policy.THUMBNAIL_FETCH.FETCH_META_DATA_THEN_EXT;
    }

    /**
     * Returns 2 after a completed walk or when the source has no root items. An initial sync (mode
     * 0) clears stored entities and inserts everything; any other mode loads the analyzer snapshot
     * and compares each entity against it.
     */
    protected int startSynchronization( int aSyncMode ) throws SyncException
    {
        LogRouter.debug( TAG , "Sync: is starting for the SOURCE :"
                + mSource.getSourceName() + ", aSyncMode:" + aSyncMode );

        mAllFiles = new ArrayList<FileEntity>();
        boolean lbIsInitialSync = aSyncMode == 0;
        if ( lbIsInitialSync )
        {
            clearAllEntities();
        }
        else
        {
            // Must come before the root loop, because updateToPersistentStorage on each root
            // already reads the analyzer lists.
            mSyncAnalyzer.onOperationStart();
        }

        boolean lbWalkCompleted = false;
        try
        {
            mRootEntities = getRootItems();

            if ( mRootEntities == null || mRootEntities.size() == 0 )
            {
                LogRouter.error( TAG , "Sync: Root folder is empty"
                        + " so returing from sync Root Entity: "
                        + mRootEntities );
                lbWalkCompleted = true;
                // An empty root still counts as a completed walk, so on non-initial syncs the
                // finally block deletes every stored entity, since none was matched.
                return 2;
            }

            final Stack<FileEntity> lFolderQueue = new Stack<FileEntity>();

            // Reverse the root list so that the stack pops the folders in
            // their original order
            Collections.reverse( mRootEntities );
            for ( FileEntity entity : mRootEntities )
            {
                boolean lbExistIfSyncIsPartial = updateToPersistentStorage(
                        entity , lbIsInitialSync );

                // Checked once per root entity; a cancellation throws, skips the descent, and the
                // finally block then releases the snapshot without deleting.
                isCancelled();

                if ( entity.isIsFolder() )
                {
                    if ( lbExistIfSyncIsPartial )
                    {
                        lFolderQueue.push( entity );
                    }
                }
                else
                {
                    mAllFiles.add( entity );
                }

            }

            // Batch support takes precedence over concurrent support when a subclass reports both.
            if ( isOperationSupported( OP_BATCH_REQ ) )
            {
                performBatchMultiLevelSync( lFolderQueue , lbIsInitialSync );
            }
            else if ( isOperationSupported( OP_CONCURRENT_REQ ) )
            {
                performConcurrentMultiLevelSync( lFolderQueue , lbIsInitialSync );
            }
            else
            {
                performMultiLevelSync( lFolderQueue , lbIsInitialSync );
            }

            performExtendedDataSync( mAllFiles , aSyncMode );

            // Operations the storage still holds after the walk are committed here, after one more
            // cancellation check.
            if ( mStorage.isBatchOperationPending() )
            {
                LogRouter.debug( TAG , "Batch operation commit "
                        + "is pending yet" );
                isCancelled();
                mStorage.applyOperationsAfterWait();
            }
            lbWalkCompleted = true;
        }
        finally
        {
            // Runs on every exit, including cancellation and exceptions. Entities not matched are
            // queued for deletion only when the walk completed, and the snapshot is released.
            if ( !lbIsInitialSync )
            {
                if ( lbWalkCompleted )
                {
                    performDeleteRemainingFileEntity();
                }
                mSyncAnalyzer.onOperationCompleted();
            }
            LogRouter.debug( TAG , "Sync: completed the synchronization" );
        }
        return 2;
    }

    /**
     * Hands the request straight to the source.
     */
    public void startXd1ServerSync()
    {
        mSource.requestXD1Synchronization();
    }
}
