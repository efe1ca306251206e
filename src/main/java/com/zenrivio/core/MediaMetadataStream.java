package com.zenrivio.core;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileUtils2;
import com.zenrivio.utils.MediaThumbnails;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.SizeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Producer and consumer: collectThumbnailsAsync fills chunkQueue on its own thread while nextChunk
 * takes from it. finished is volatile so the consumer sees it once the producer sets it.
 */
public class MediaMetadataStream implements ByteChunkSource {

    private static final String TAG = MediaMetadataStream.class.getSimpleName();
    private List<FileRecord> records;
    private LinkedBlockingQueue<byte[]> chunkQueue = new LinkedBlockingQueue<byte[]>();
    protected volatile boolean finished = false;
    private Context context;
    private String userId;
    private String deviceId;

    /**
     * Wraps a single record in a list.
     */
    public MediaMetadataStream(FileRecord record, Context c) {
        records = new ArrayList<FileRecord>();
        records.add(record);
        context = c;
        final SyncStateManager op = SyncStateManager.getInstance(context);
        deviceId = op.getCachedDeviceId();
        userId = op.getCachedProfileId();
    }

    public MediaMetadataStream(List<FileRecord> records, Context c) {
        context = c;
        this.records = records;
        final SyncStateManager op = SyncStateManager.getInstance(context);
        deviceId = op.getCachedDeviceId();
        userId = op.getCachedProfileId();
    }
    
    /**
     * Returns 0 without touching the resolver when the list is empty.
     */
    private int bulkInsertValues(ArrayList<ContentValues> contentValuesList) {
    	int noofRowsInserted = 0;
    	if(contentValuesList != null && contentValuesList.size()>0){
	    	LogRouter.debug(TAG, "Bulk Insert started "+contentValuesList.size());
	    	noofRowsInserted = context.getContentResolver().bulkInsert(
					ProviderContracts.FileList2.CONTENT_URI, contentValuesList.toArray(new ContentValues[contentValuesList.size()]));
	    	LogRouter.debug(TAG, "Values Inserted = "+noofRowsInserted);
    	}
    	return noofRowsInserted;
    }

    /**
     * The result is always big-endian: ByteBuffer starts big-endian and putInt runs before the
     * order call, e.g. 300 gives 00 00 01 2C.
     */
    private byte[] intToBytes(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.array();
    }

    /**
     * Layout: 4-byte userId length, userId bytes, 4-byte deviceId length, deviceId bytes, then a
     * 4-byte count of records that exist as regular files. Returns null with no records or no
     * context.
     */
    @Override
    public byte[] getHeader() {
        byte[] headerBytes = null;
        if (records != null && !records.isEmpty() && context != null) {
            ByteArrayOutputStream target = new ByteArrayOutputStream(1048576);
            try {
                // write userId length and userid in bytes
                target.write(intToBytes(userId.length()));
                target.write(userId.getBytes());
                // write deviceId length and deviceId in bytes
                target.write(intToBytes(deviceId.length()));
                target.write(deviceId.getBytes());
                // write file count
                int fileCount = 0;
                for (FileRecord r : records) {
                	File file = new File(r.getPath());
                	if(file.exists() && !file.isDirectory()){
                		fileCount++;
                	}
                }
                target.write(intToBytes(fileCount));
            } catch (Exception e) {
                ExceptionLogger.logException(TAG,e);
            }
            headerBytes = target.toByteArray();
            try {
                target.close();
            } catch (IOException e) {
                ExceptionLogger.logException(TAG,e);
            }
        }
        return headerBytes;
    }

    /**
     * Blocks on take while the producer is running, so collectThumbnailsAsync must be started
     * first or this waits forever. Returns null once finished is set and the queue is empty, or
     * when interrupted.
     */
    @Override
    public byte[] nextChunk() {
        byte[] chunkBytes = null;
        if (records == null || records.isEmpty()) {
            // do nothing
        } else if (context == null) {
            // do nothing
        } else if (!chunkQueue.isEmpty() || !finished) {
            try {
                chunkBytes = chunkQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return chunkBytes;
    }

    /**
     * Caches a thumbnail and builds one row per existing file accepted by SizeUtils.startsWithAny.
     * The insert runs in finally, so rows collected before an exception are still written.
     */
    public void saveBasicInfo(){
        if(records != null && !records.isEmpty() && context != null) {
            final SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            final SyncStateManager op = SyncStateManager.getInstance(context);
            String deviceId = op.getCachedDeviceId();
            String userId = op.getCachedProfileId();
            ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
            List<String> fileIds = op.getAllFileIds();
            try {
            	long startTime = SystemClock.uptimeMillis();
	            for(FileRecord r: records) {
	                String path = r.getPath();
	                LogRouter.debug(TAG,"basicInfo filePath="+path);
	                File file = new File(path);
	                if(!file.exists()){
	                	LogRouter.info(TAG, "path = "+path+" doesn't exist, ignore it");
	                	continue;
	                }
	                
	                if(!SizeUtils.startsWithAny(fileIds, file.getAbsolutePath())) {
	                	continue;
	                }
	            	
	                final String lastMofifiedTime = timeformat.format(file.lastModified());
	                final int id = r.getId();
	                final boolean isDir = file.isDirectory();
	                if(isDir){
	                	continue;
	                }
	                String mimeType = MimeTypes.getMimeType(path);
	                
	                // startTime is reset for each file, so the later total timing covers only from
	                // the last file on.
	                startTime = SystemClock.uptimeMillis();
	                byte[] thumbnail = null;
	                thumbnail = MediaThumbnails.getThumbnail(context, path, 256, 256);
	                long endTime = SystemClock.uptimeMillis();
	                LogRouter.debug(TAG,"thumbnail created = " );
	                LogRouter.debug(TAG," creating thumbnail Excution time: "+(endTime - startTime) + " ms");
	                
	                
	                if (thumbnail != null && thumbnail.length > 0) {
	                	// The key is deviceId, "_" and the id, e.g. "dev_42".
	                	// collectThumbnailsAsync reads the same key.
	                	ThumbnailCacheManager.getInstance(context).saveFile(deviceId + "_" + id, thumbnail);
	                }
	                endTime = SystemClock.uptimeMillis();
	                LogRouter.debug(TAG," creating and saving thumbnail Excution time: "+(endTime - startTime) + " ms");
	                
	                String fPath = file.getParent();
		            if(fPath==null)
		            	fPath="";
	                long fileSize = file.length();
	              
	            	ContentValues contentValues = new ContentValues();
	            	contentValues.put("filename", file.getName());
	            	contentValues.put("fileId", ""+id);
	            	contentValues.put("path",fPath+File.separator);
	            	contentValues.put("lastmodified",lastMofifiedTime);
	            	contentValues.put("data1", userId);
	            	contentValues.put("deviceId", deviceId);
	            	contentValues.put("mimetype", mimeType);
	            	contentValues.put("sizeinbytes", fileSize);
	            	contentValuesList.add(contentValues);
	            	LogRouter.debug(TAG,"contentValues ="+contentValues);		            	  
		    	}
	            long endTime = SystemClock.uptimeMillis();
	            LogRouter.debug(TAG," processing basic info list Excution time: "+(endTime - startTime) + " ms");
        	} catch(Exception e) {
        		ExceptionLogger.logException(TAG,e);
        	} finally {
        		long startTime = SystemClock.uptimeMillis();
        		bulkInsertValues(contentValuesList);
            	long endTime = SystemClock.uptimeMillis();
	            LogRouter.debug(TAG," updataDBWithFileDetails Excution time: "+(endTime - startTime) + " ms");
        	}
        }
    }

    /**
     * Stores the current records through SyncStateManager.
     */
    public void persistRecords() {
    	final SyncStateManager db = SyncStateManager.getInstance(context);
    	db.persistRecords(records);
    }
    
    /**
     * Each record enqueues one chunk, in record order: a 4-byte id followed by the encrypted
     * thumbnail, or nothing for a missing file or a directory, which the header does not count.
     * If a step throws, the chunk holds whatever was written so far, possibly nothing.
     */
    public void collectThumbnailsAsync() {
    	final List<FileRecord> myRecords = records;
    	Thread thumbnailCreator = new Thread(new Runnable() {
			@Override
			public void run() {
	    		// The key is the SHA-256 of the stored "auto.key" preference, computed once per
	    		// run.
	    		final byte[] authKey = 
	        			AutoKeyCrypto.sha256(
	        					(SyncStateManager.getInstance(context)).getStringPref2("auto.key", null));
				for (FileRecord r : myRecords) {
					ByteArrayOutputStream target = new ByteArrayOutputStream(1048576);
					try {
						String path = r.getPath();
		                File file = new File(path);
		                if(!file.exists() || file.isDirectory()){
		                	LogRouter.info(TAG, "path = "+path+" doesn't exist, ignore it");
		                	chunkQueue.put(new byte[0]);
		                	continue;
		                }
						
						byte[] thumbnail = null;
						int id = r.getId();
						File thumbnailFile = ThumbnailCacheManager.getInstance(context).getFile(deviceId + "_" + id);
						thumbnail = FileUtils2.readBytes(thumbnailFile);
						// On a cache miss the thumbnail is generated and cached.
						if(thumbnail == null) {
							thumbnail = MediaThumbnails.getThumbnail(context, path, 256, 256);
							ThumbnailCacheManager.getInstance(context).saveFile(deviceId + "_" + id, thumbnail);
						}
						
						LogRouter.debug(TAG,"inside delayed byteinfo collector filpath = "+path
								+" : isbyte null ="+(thumbnail == null));
						// A placeholder image is used when no thumbnail could be made.
						if(thumbnail == null)
							thumbnail = MediaThumbnails.getBrokenThumbnailBytes(context);
							
						target.write(intToBytes(id));
		    			AesFileCrypto.encrypt(context, authKey, thumbnail, target, true, false);
					} catch(Exception ex) {
						ExceptionLogger.logException(TAG,ex);
					}
					try {
						byte[] chunkBytes = target.toByteArray();
						target.close();
		                chunkQueue.put(chunkBytes);
					} catch (Exception e) {
						ExceptionLogger.logException(TAG,e);
					}
				}
				// Set after the last put, so nextChunk returns null only after every chunk has
				// been taken.
				finished = true;
				// An empty chunk wakes a nextChunk that found the queue empty just before
				// finished was set; it adds nothing to the body.
				chunkQueue.offer(new byte[0]);
			}
    	});
    	thumbnailCreator.start();
	}

}
