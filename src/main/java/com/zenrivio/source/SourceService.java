/*
 * Runs source synchronization jobs on a thread pool, and XD1 server syncs on their own handler
 * thread. Requests come from a start intent built by getIntent, or from a bound client using
 * LocalBinder. requestSynchronization asks the source's sync manager whether it may start; if so,
 * it wraps the source in a SyncJob, adds it to mJobList and submits it to the executor. Each job
 * raises the foreground flag when it starts and removes itself when done, and the flag drops once
 * the list is empty. isSyncRequestNotInQueue reads the same list to spot duplicates.
 */
package com.zenrivio.source;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1ServerSyncManager;
import com.zenrivio.utils.ThreadPoolUtils;

import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Service that runs the synchronization jobs of the sources.
 * - A source submits its job instead of starting a service of its own.
 * - Jobs run on a thread pool, so a synchronization request does not block
 *   the caller and can be made from the main thread.
 * - XD1 server synchronization runs on a separate background handler thread.
 */
public class SourceService extends Service{

    /**
     * Values for the KEY_ACTION extra read in onStartCommand. Any other value, including the
     * default of -1, does nothing.
     */
    public static final int ACTION_REQ_SYNC= 1;
    public static final int ACTION_REQ_FOREGRND_OR_BKGRND = 2;
    public static final String KEY_ACTION = "req_action";
    public static final String ARG_SOURCE_KEY = "source_key";
    public static final String ARG_IS_FOREGROUND = "isAppForeground";
    public static final String ARG_SYNCMODE = "sync_mode";
    
    private static final String TAG = SourceService.class.getSimpleName();
    
    private LocalBinder mLocalBinder;
    private boolean mIsForegroundService;
    private ThreadPoolExecutor mExecutor;
    /**
     * Jobs that are submitted and not yet finished. A Vector is used so that add and remove are
     * synchronized across pool threads, and it is also locked explicitly while iterating in
     * isSyncRequestNotInQueue.
     */
    private Vector<SyncJob> mJobList;
    /**
     * mXd1SyncMgr is non-null only while handleMessage is running a sync, so cleanUp can cancel
     * that sync from another thread.
     */
    private BackgroundHdlr mXd1ServerSyncHdlr;
    private XD1ServerSyncManager mXd1SyncMgr;
    
    private static final int NOTIFICATION_ID = 10;
    
    private class SyncJob implements Runnable {
        
        private SyncSource source;
        private int syncMode;
        
        private SyncJob(final SyncSource aSource, int aSyncMode) {
            this.source = aSource;
            this.syncMode = aSyncMode;
        }
        
        @Override
        public void run() {
            // A job with no source or no sync manager does nothing.
            if(this.source != null) {
               final SyncManager mgr = this.source.getSyncManager();
               if(mgr != null) {
                   onSyncForSourceStarted(this.source);
                   try {
                       mgr.onPerformSync(this.syncMode);
                   } finally {
                       onSyncForSourceCompleted(this, this.source);
                   }
               }
            }
        }
            
    }
    
    public class LocalBinder extends Binder {
        
        public SourceService getService() {
            return SourceService.this;
        }
    }
    
    public class BackgroundHdlr extends Handler {
        
        public BackgroundHdlr(Looper aLooper) {
            super(aLooper);
        }

        @Override
        public void handleMessage(android.os.Message aMsg) {
            // The message's what is the source id and its obj is the source, as set by
            // requestXD1SvrSync. Messages run one at a time on the handler thread, so only one XD1
            // sync is active at once.
            final SyncSource src = (SyncSource)aMsg.obj;
            mXd1SyncMgr = new XD1ServerSyncManager(src);
            mXd1SyncMgr.sync();
            mXd1SyncMgr = null;
        }
    }
    
    /**
     * Builds an explicit intent that names this service by package and class, so it resolves
     * without an intent filter.
     */
    public static Intent getIntent(final Context aContext) {
        final Intent intent = new Intent();
        final String pName = aContext.getPackageName();
        final String cName = SourceService.class.getName();
        intent.setClassName(pName , cName);
        return intent;
    }
    
    public static Intent getIntent(final Context aContext
            , final int anAction
            , final int aSyncMode
            , final String aSyncSource) {
        final Intent intent = getIntent(aContext);
        intent.putExtra(SourceService.KEY_ACTION, anAction);
        intent.putExtra(SourceService.ARG_SYNCMODE, aSyncMode);
        intent.putExtra(ARG_SOURCE_KEY, aSyncSource);
        return intent;
    }
    
    private void onSyncForSourceCompleted(SyncJob aJob, final SyncSource aSrc) {
        
        LogRouter.info(TAG, "Synchronization Completed for the source:"
                + aSrc.getSourceName() +"_" +aSrc.getSourceIdentifier());
       
        // The foreground flag is cleared only when no job remains. With two jobs running, it stays
        // set until the second one completes.
        removeJob(aJob);
        if(0 == mJobList.size()) {
            bringServiceToBackground();
        }
    }
    
    private void onSyncForSourceStarted(final SyncSource aSrc) {
        
        LogRouter.info(TAG, "Starting Synchronization for the source:"
                + aSrc.getSourceName() +"_" +aSrc.getSourceIdentifier());
       
        bringServiceToForeground();
    }
    
    private void removeJob(final SyncJob aJob) {
        LogRouter.debug(TAG, "Removing the completed Job for :"
                + (aJob.source != null ? (aJob.source.getSourceName()) : null));
        // Removal is by object identity, because SyncJob does not override equals.
        mJobList.remove(aJob);
    }
    
    private void submitJob(final SyncJob aJob) {
        LogRouter.debug(TAG, "Submitting a new Sync Job for :"
                +(aJob.source != null ? (aJob.source.getSourceName()) : null));
        mJobList.add(aJob);
        // The job is listed before it is submitted, so a duplicate check made right after
        // submitJob already sees it.
        mExecutor.submit(aJob);
    }
    
    /**
     * Only the boolean flag changes here; isServiceIsForeground reports it.
     */
    public void bringServiceToBackground() {
        if(mIsForegroundService) {
            mIsForegroundService = false;
        }
    }
    
    public void bringServiceToForeground() {
        if(!mIsForegroundService) {
            mIsForegroundService = true;
        }
    }
    
    /**
     * Do clean up work.
     */
    public void cleanUp(long aSiuceId) {
        // The fields are copied to locals first, because the handler thread can set mXd1SyncMgr to
        // null at any moment.
        final XD1ServerSyncManager mgr = mXd1SyncMgr;
        final BackgroundHdlr hdlr = mXd1ServerSyncHdlr;
        if(hdlr != null) {
            // Drops any delayed request for this source, that is, any message whose what equals
            // the id cast to int.
            hdlr.removeMessages((int)aSiuceId);
        }
        if(mgr != null) {
            if(mgr.getSourceId() == aSiuceId) {
                mgr.cancel();
            }
        }
    }
    
    public boolean isServiceIsForeground() {
        return mIsForegroundService;
    }
    
    /**
     * Checks for the given source synchronization obj is already in queue or not.
     * @param src
     * @return status of the synchronization. {@link SourceStatus#STATUS_SUCCESS} if not Queued
     * {@link SourceStatus#STATUS_REQ_QUEUED} if it is in queue.
     */
    public synchronized int isSyncRequestNotInQueue(final SyncSource src) {
        synchronized (mJobList) {
            for (final SyncJob job : mJobList) {
                // A match is either the same object or the same source name and identifier. A
                // second instance for one source is therefore also reported as queued.
                if(src == job.source || (src.getSourceName().equals(job.source.getSourceName()) &&
                        src.getSourceIdentifier().equals(job.source.getSourceIdentifier()))) {
                    return SourceStatus.STATUS_REQ_QUEUED;
                }
            }
        }
        return SourceStatus.STATUS_SUCCESS;
    }
    
    @Override
    public IBinder onBind(Intent aIntent) {
        LogRouter.debug(TAG , "SERVICE onBIND for a client");
        return mLocalBinder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mLocalBinder = new LocalBinder();
        // The pool size is the number of sources, with a floor of 4: two sources give 4 threads,
        // and six give 6.
        int poolSz = SourceFactory.getFactory(this).getSourceList().size();
        if(poolSz <= 4) {
            poolSz = 4;
        }
        
        mExecutor = ThreadPoolUtils.createThreadPool(poolSz, TAG, 5, 0L);
        mJobList = new Vector<SourceService.SyncJob>();
       
        // XD1 syncs get their own looper thread, so they never take pool threads away from source
        // jobs.
        final HandlerThread ht = new HandlerThread("Source:XD1ServerSyncHdlr");
        ht.start();
        mXd1ServerSyncHdlr = new BackgroundHdlr(ht.getLooper());
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocalBinder = null;
        
        if(mExecutor != null) {
            // shutdown() lets running and queued jobs finish but accepts no new ones. Quitting the
            // looper discards any XD1 messages still waiting.
            mExecutor.shutdown();
            mExecutor = null;
        }
        
        if(mXd1ServerSyncHdlr != null) {
            mXd1ServerSyncHdlr.getLooper().quit();
            mXd1ServerSyncHdlr = null;
        }
    }
    
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        super.onStartCommand(aIntent, aFlags, aStartId);
        
        // A null intent arrives when the system restarts this sticky service, and there is nothing
        // to do then.
        if(aIntent == null) {
            return START_STICKY;
        }
        
        final int action = aIntent.getIntExtra(KEY_ACTION, -1);
        LogRouter.debug(TAG , "onStartCommand action: "+action);
        
        if(ACTION_REQ_SYNC == action) {
            final int syncMode = aIntent.getIntExtra(ARG_SYNCMODE, -1);
            LogRouter.debug(TAG , "onStartCommand sync mode: "+syncMode);
            // A request needs a sync mode other than -1 and a non-empty source key that the
            // factory can resolve. Otherwise it is dropped without any reply.
            if(-1 != syncMode) {
                final String srcKey = aIntent.getStringExtra(ARG_SOURCE_KEY);
                LogRouter.debug(TAG , "onStartCommand Source Key: "+srcKey);
                if(!TextUtils.isEmpty(srcKey)) {
                    final SyncSource src = (SyncSource)SourceFactory.getFactory(this)
                            .getSource(srcKey);
                    if(src != null) {
                        requestSynchronization(src, syncMode);
                    }
                }
            }
        } else if(ACTION_REQ_FOREGRND_OR_BKGRND == action) {
            final boolean to_foregrnd = aIntent.getBooleanExtra(ARG_IS_FOREGROUND, false);
            if(to_foregrnd) {
                bringServiceToForeground();
            } else {
                bringServiceToBackground();
            }
        }
        
        return START_STICKY;
    }
    
    /**
     * 
     * This method will invoke sync manager's on perform sync request with the given sync mode.
     * {@link SyncManager} should have the logic, what to do in onPerformSync().
     * </br>
     * The request for synchronization and queueing of the job are handled
     * in one synchronized block.
     * @param aSource
     * @param aSyncMode
     * @return the status returned by the sync manager's canStartSynchronization();
     * the job is only submitted when it is 9.
     */
    public synchronized int requestSynchronization(final SyncSource aSource, final int aSyncMode) {
        
        // aSource must have a sync manager, because it is dereferenced here without a null check.
        int returnv = aSource.getSyncManager().canStartSynchronization();
        LogRouter.debug(TAG, "aSource is added locally..requestSynchronization called and current status:"+returnv);
        if(9 == returnv) {
            SyncJob job = new SyncJob(aSource, aSyncMode);
            submitJob(job);
        }
        return returnv;
    }
    
    /**
     * Synchronizing the next batch is not supported.
     * 
     * @return {@link SourceStatus#STATUS_OP_NOT_SUPPORTED}
     */
    public int requestSynchronizeNextBatch(int aSyncMode) {
        return SourceStatus.STATUS_OP_NOT_SUPPORTED;
    }
    
    public void requestXD1SvrSync(final SyncSource aSourceXDI){
        
        if(mXd1ServerSyncHdlr != null) {
            // The message's what is the source id cast to int, which cleanUp uses to remove
            // pending requests. The one-second delay leaves a window in which cleanUp can still
            // drop the request. Once onDestroy has cleared the handler, requests are ignored.
            final Message msg = mXd1ServerSyncHdlr.obtainMessage((int)aSourceXDI.
                    getSourceToken().getId());
            msg.obj = aSourceXDI;
            mXd1ServerSyncHdlr.sendMessageDelayed(msg, 1000);//1 Second
        }
    }
}
