/*
 * Pages through the server's file list in steps of 30, starting at the "start_index" extra, and
 * records progress in the sync store. onHandleIntent sets fetch state 1 and requests the first
 * page through FetchTask on the thread pool, after which fetchCallback drives the loop. onError
 * adds each page's count to startIndex and totalFetched, and a count of 0 ends the fetch through
 * onStart. onResult asks for the next page until fetchEnded is set, then stops the service five
 * seconds later. startIndex, totalFetched and fetchEnded are shared between the callback and the
 * request methods.
 */
package com.zenrivio.xd1.ui.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.FileCountNotifier;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.tasks.FetchTask;
import com.zenrivio.xd1ui.tasks.ThumbnailLoadTask;

import java.util.List;

public class FullFetcherService extends IntentService {

    /**
     * Latest non-null page result, public and static so it outlives the instance; cleared and set
     * to null just before the service stops.
     */
    public static List<ThumbnailviewEntity> fetchedFiles = null;
    private FetchTask fetchTask;
    private SyncStateManager localStore;
    private int startIndex = 0;
    private boolean fetchEnded = false;
    private int totalFetched = 0;

    private ThumbnailLoadTask.ThumbnailListener fetchCallback = new ThumbnailLoadTask.ThumbnailListener() {

        @Override
        public void onStart() {
            LogRouter.debug("fullfetchservice", "inside full fetch service complete:");
            fetchEnded = true;
            localStore.setFullFetchState(3);
            SyncStateManager.getInstance(getApplicationContext()).setFullFetchIndex(startIndex);
            FileCountNotifier.getInstance(getApplicationContext()).updateFileCountNotification();
        }

        @Override
        public void onPartialResult(List<ThumbnailviewEntity>... result) {
        }

        @Override
        public void onError(int result) {
            LogRouter.debug("fullfetchservice", "onSetTotalFetchCount filefetched=" + result);

            // The page count moves the next request's offset; e.g. pages of 30, 30 and then 0 move
            // startIndex from 0 to 30 to 60, and the zero calls onStart, which stores 60 as the
            // full fetch index.
            startIndex = startIndex + result;
            totalFetched += result;
            if (result == 0) {
                onStart();
            }

        }

        @Override
        public void onResult(List<ThumbnailviewEntity> result) {

            LogRouter.debug("fullfetchservice", "onPostExecute isFetchingEnded= :" + fetchEnded);

            // Each result either chains the next request from the updated startIndex or, once an
            // earlier callback has set fetchEnded, schedules the shutdown 5000 ms later.
            if (!fetchEnded) {
                fetchNextPage();
            } else {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (fetchedFiles != null) {
                            fetchedFiles.clear();
                            fetchedFiles = null;
                        }
                        stopSelf();
                    }
                }, 5000);

            }
            // Sent on every result, including the last, with the running total under
            // "TOTAL_FileS".
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent("full.fetch.gallery.receiver").putExtra("TOTAL_FileS", totalFetched));
            if (result != null) {
                fetchedFiles = result;
            }


        }

        @Override
        public void onFinished() {
            // Unlike onStart, this path stores state 2 and saves totalFetched rather than
            // startIndex as the full fetch index; the two differ whenever start_index was not 0.
            fetchEnded = true;
            localStore.setFullFetchState(2);
            SyncStateManager.getInstance(getApplicationContext()).setFullFetchIndex(totalFetched);

        }

    };

    public FullFetcherService() {
        super("FullFetcherService");
    }

    private void fetchNextPage() {
        requestData(startIndex, 30);
    }

    private void requestData(int startIndex1, int xd1DataCount) {
        LogRouter.debug("fullfetchservice", "requestData startIndex= :" + startIndex1);

        fetchTask = new FetchTask(getApplicationContext(), fetchCallback);
        String url = NetworkUrlMgr.DEVICE_BYTES_DATA_URL.getUrl();
        String body = RequestJsonBuilder.buildModifiedDateListRequest(this, startIndex1, xd1DataCount);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, body);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        localStore = SyncStateManager.getInstance(getApplicationContext());
        localStore.setFullFetchState(1);
        if (null != intent) {
            startIndex = intent.getIntExtra("start_index", 0);
        }
        fetchNextPage();
    }

}
