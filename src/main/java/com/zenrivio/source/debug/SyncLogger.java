/*
 * Measures how long a sync spends on each phase by pairing each *Started call with its *Completed
 * call. Each Completed adds the time since its Started to a running total, so repeated pairs
 * accumulate. dumpCurrentState and stopLogger turn the totals into a report and write it with
 * LogRouter.debug. stopLogger also returns the report. reset zeroes every total and restarts the
 * clock, while startLogger restarts only the clock. A Completed call with no Started since
 * construction or reset subtracts a start of 0, so it adds the whole current epoch time.
 */
package com.zenrivio.source.debug;

import com.zenrivio.logging.LogRouter;

public class SyncLogger {

    private long             mStartTimeMillis;
    private long             mEndTimeMillis;
    private long             mAlbumNWFetchStartedTimeMilliS;
    private long             mAlbumNWTimeMilliS;
    private long             mAlbumPhotosNWFetchStartedTimeMilliS;
    private long             mAlbumPhotosNWTimeMilliS;
    private long             mAlbumThumbNWFetchStartedTimeMilliS;
    private long             mAlbumThumbnailNWtimeMilliS;
    private long             mAlbumStorageOpStartedTimeMilliS;
    private long             mStorageTimeMilliS;
    private long             mAlbumThumbLocalStorageStartedMilliS;
    private long             mAlbumThumbLocalStorageTimeMilliS;
    /**
     * Reused for every report; setLength(0) clears it before each build, so no text carries over
     * between dumps.
     */
    private StringBuffer     mBuilder;
    private String           mTag;
    private String           mSourceName;

    public SyncLogger(final String sourceName, final String tag) {
        mTag = tag;
        mSourceName = sourceName;
        mBuilder = new StringBuffer();
        mStartTimeMillis = System.currentTimeMillis();
    }

    /**
     * Algorithm time is whatever part of the total is not counted as network or storage time. For
     * example, a total of 10000 ms with network 6000, storage 1500 and thumbnail storage 500 gives
     * 2000 ms.
     */
    private String dumpCurrentStateInternal(final long endTimeMilliS) {
        long totalSyncTime = endTimeMilliS - mStartTimeMillis;
        long totalNetworkTime = mAlbumNWTimeMilliS + mAlbumPhotosNWTimeMilliS + mAlbumThumbnailNWtimeMilliS;
        long algorithmTime = totalSyncTime - totalNetworkTime - mStorageTimeMilliS - mAlbumThumbLocalStorageTimeMilliS;
        mBuilder.setLength(0);
        mBuilder.append(mSourceName).append(" SyncManager: [Total Time Taken:").append(getTime(totalSyncTime)).append("]\n [Network time:")
                .append(getTime(totalNetworkTime)).append("]\n [Storage Time:").append(getTime(mStorageTimeMilliS)).append("]\n [Algorithm Time:")
                .append(getTime(algorithmTime)).append("]\n [Thumbnail Storage Time:").append(getTime(mAlbumThumbLocalStorageTimeMilliS)).append("]");
        String log = mBuilder.toString();
        LogRouter.debug(mTag, log);
        return log;
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and milliseconds with no zero padding:
     * 3723045 ms is 3723 s and 45 ms, then 62 min and 3 s, then 1 h and 2 min, giving
     * "(HH:MM:SS:MS) 1:2:3:45".
     */
    private String getTime(final long timeMilliS) {
        StringBuffer buffer = new StringBuffer();
        long seconds = timeMilliS / 1000;
        long milliseconds = timeMilliS % 1000;
        long minutes = seconds / 60;
        long remSeconds = seconds % 60;
        long hours = minutes / 60;
        long remMinutes = minutes % 60;
        buffer.append("(HH:MM:SS:MS) ").append(hours).append(":").append(remMinutes).append(":").append(remSeconds).append(":")
                .append(milliseconds);
        return buffer.toString();
    }

    public void albumFetchCompleted() {
        mAlbumNWTimeMilliS += (System.currentTimeMillis() - mAlbumNWFetchStartedTimeMilliS);
    }

    public void albumFetchStarted() {
        mAlbumNWFetchStartedTimeMilliS = System.currentTimeMillis();
    }

    public void albumLocalThumbnailStorageOpCompleted() {
        mAlbumThumbLocalStorageTimeMilliS += (System.currentTimeMillis() - mAlbumThumbLocalStorageStartedMilliS);
    }

    public void albumLocalThumbnailStorageOpStarted() {
        mAlbumThumbLocalStorageStartedMilliS = System.currentTimeMillis();
    }

    public void albumPhotosFetchCompleted() {
        mAlbumPhotosNWTimeMilliS += (System.currentTimeMillis() - mAlbumPhotosNWFetchStartedTimeMilliS);
    }

    public void albumPhotosFetchStarted() {
        mAlbumPhotosNWFetchStartedTimeMilliS = System.currentTimeMillis();
    }

    public void albumStorageOpCompleted() {
        mStorageTimeMilliS += (System.currentTimeMillis() - mAlbumStorageOpStartedTimeMilliS);
    }

    public void albumStorageOpStarted() {
        mAlbumStorageOpStartedTimeMilliS = System.currentTimeMillis();
    }

    public void albumThumbnailFetchCompleted() {
        mAlbumThumbnailNWtimeMilliS += (System.currentTimeMillis() - mAlbumThumbNWFetchStartedTimeMilliS);
    }

    public void albumThumbnailFetchStarted() {
        mAlbumThumbNWFetchStartedTimeMilliS = System.currentTimeMillis();
    }

    /**
     * Logs against the current time without recording an end time, so totals keep accumulating and
     * later dumps cover the whole span from the start.
     */
    public void dumpCurrentState() {
        long endTimeMilliS = System.currentTimeMillis();
        dumpCurrentStateInternal(endTimeMilliS);
    }

    public void reset() {
        mBuilder.setLength(0);
        mStartTimeMillis = System.currentTimeMillis();
        mEndTimeMillis = 0;

        // Album times.
        mAlbumNWFetchStartedTimeMilliS = 0;
        mAlbumNWTimeMilliS = 0;
        mAlbumPhotosNWFetchStartedTimeMilliS = 0;
        mAlbumPhotosNWTimeMilliS = 0;
        mAlbumThumbNWFetchStartedTimeMilliS = 0;
        mAlbumThumbnailNWtimeMilliS = 0;
        mAlbumStorageOpStartedTimeMilliS = 0;
        mStorageTimeMilliS = 0;
        mAlbumThumbLocalStorageStartedMilliS = 0;
        mAlbumThumbLocalStorageTimeMilliS = 0;
    }

    public void startLogger() {
        mStartTimeMillis = System.currentTimeMillis();
    }

    /**
     * Unlike dumpCurrentState, this records the end time and returns the report text besides
     * logging it.
     */
    public String stopLogger() {
        mEndTimeMillis = System.currentTimeMillis();
        return dumpCurrentStateInternal(mEndTimeMillis);
    }

}
