/*
 * Fetches a binary file-list response from a POST endpoint and applies it locally: it broadcasts
 * gallery entries, deletes and inserts file_list rows, writes encrypted thumbnails to the cache,
 * deletes this device's own files from disk and saves per-file service records. syncFiles drives
 * all of it. It opens the stream, holds FILE_LIST_LOCK while it parses each item and flushes
 * database batches, and then saves the collected responses and details after releasing the lock.
 * publishProgress and applyDatabaseChanges run at each batch boundary: after 10 gallery entries
 * for the first batch, then after every 25. One instance carries batchSize, authRetryCount and
 * insertedCount across calls, and a response code of 1031 makes syncFiles call itself again.
 */
package com.zenrivio.xd1.ui.services;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.metadata.ServiceConfig;
import com.zenrivio.metadata.ServiceDetails;
import com.zenrivio.metadata.ServiceResponse;
import com.zenrivio.metadata.ServiceMeta;
import com.zenrivio.metadata.ServiceToken;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.DataHolder;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.DateBuckets;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;
import com.zenrivio.utils.SizeUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class ThumbnailSyncer {
	
	private static final String TAG = ThumbnailSyncer.class.getSimpleName();
	private Context context;
	/**
	 * Counts token-refresh retries for result code 1031. Only the increment in syncFiles changes
	 * it, so the limit of two applies per ThumbnailSyncer instance rather than per call.
	 */
	private int authRetryCount = 0;
	/**
	 * Number of gallery entries gathered before a flush. syncFiles sets it to 10 at the start,
	 * raises it to 25 after the first flush and sets it back to 10 when it finishes.
	 */
	private int batchSize = 10;
	/**
	 * Gallery entities queued by the most recent syncFiles call. It is zeroed at the start of each
	 * call and incremented alongside count, but batch flushes never reset it.
	 */
	public int insertedCount = 0;
	/**
	 * Held from reading a file list to writing its rows, by this sync and by the full fetch
	 * (FetchTask): each inserts only the rows that file_list lacks, so run at once both would
	 * insert the same ones.
	 */
	public static final ReentrantLock FILE_LIST_LOCK = new ReentrantLock();
	
	
	public ThumbnailSyncer(Context c) {
		this.context = c;
	}
	
	
	/**
	 * Called when processing fails; currently does nothing.
	 */
	private void reset(){
		
	}
	
	private void handleItem(ThumbnailList item) {

	}
	
	/**
	 * Sends one local broadcast per non-empty batch. A null or empty list sends nothing.
	 */
	private void publishProgress(
        ArrayList<ThumbnailviewEntity> result) {
		
		if((result != null) && (result.size() > 0)) {
			LogRouter.debug(TAG, "publishProgress result=" + result);

			Intent processItemIntent = new Intent("update_gallery_view");
			processItemIntent.putExtra("action_type", 3);
			// The list goes through DataHolder, and only the returned key travels in the Intent.
			// syncFiles then starts a new list instead of clearing this one.
			processItemIntent.putExtra("data_key", DataHolder.put(result));
			LocalBroadcastManager.getInstance(context).sendBroadcast(processItemIntent);
		}
	}
	
	
	
	/**
	 * Applies queued operations first and bulk inserts second, so a batch's deletes run before its
	 * inserts. Either list may be null or empty, and that step is then skipped.
	 */
	private void applyDatabaseChanges(
            ArrayList<ContentValues> insertValuesList,
            ArrayList<ContentProviderOperation> operationList) {
	    
		try {
			if((operationList != null) && (operationList.size() > 0)) {
				// An exception thrown here also skips the bulk insert below for this call. Both
				// exception types are logged and not rethrown, so syncFiles goes on parsing.
				ContentProviderResult[] res = context.getContentResolver()
				        .applyBatch("mcafee.xd1", operationList);
				
				// res.length is the number of operations applied. Each delete item adds two of
				// them, one for file_list and one for the duplicate table.
				LogRouter.debug(TAG, "Values Deleted = " + res.length);
			}
			
			if((insertValuesList != null) && (insertValuesList.size() > 0)) {
				LogRouter.debug(TAG, "Bulk Insert started size=" + insertValuesList.size());
				int i = context.getContentResolver().bulkInsert(ProviderContracts.FileList2.CONTENT_URI, 
						insertValuesList.toArray(new ContentValues[insertValuesList.size()]));
				LogRouter.debug(TAG, "Values Inserted = " + i);
			}
		} catch (RemoteException e) {
			ExceptionLogger.logException(TAG, e);
		} catch (OperationApplicationException e) {
			ExceptionLogger.logException(TAG, e);
		}
    }
	
	/**
	 * Zero and negative ids count as primary, as does the factory's primary id. For example, both
	 * 0 and -1 return true, so the thumbnail cache stores those items under source id 0.
	 */
	private boolean isPrimarySourceId(long n) {
		return (n <= 0) || (n == SourceFactory.getFactory(context).getPrimarySourceId());
	}
	
	/**
	 * Accepts a file for deletion only when its name is a single plain path component and its
	 * directory has no parent step. A name of "..", "", "a/b" or null fails, as does a dir such as
	 * "/sdcard/x/../y".
	 */
	private static boolean isInSyncedFolder(List<String> folders, String dir, String name) {
		if ((dir == null) || (name == null) || (name.length() == 0)
				|| ".".equals(name) || "..".equals(name) || !name.equals(new File(name).getName())) {
			return false;
		}
		// Splits dir on the quoted separator, so a separator that is also a regex character still
		// splits literally.
		for (String part : dir.split(Pattern.quote(File.separator))) {
			if ("..".equals(part)) {
				return false;
			}
		}
		// After the path checks, the decision rests on SizeUtils.startsWithAny over the
		// synced-folder list from getAllFileIds.
		return SizeUtils.startsWithAny(folders, dir);
	}
	
	/**
	 * Save Each entries
	 * @param serviceResponses
	 */
	private void saveEntries(ArrayList<ServiceResponse> serviceResponses) {
	    
		if(serviceResponses != null) {
			SyncStateManager ss = SyncStateManager.getInstance(context);
			for(ServiceResponse response : serviceResponses) {
				// Tokens and configs are saved only when the list is non-empty. Metas are saved
				// for every response, even when the list is empty.
				if(response.getTokens().size() > 0){
					ss.saveAndInsertItems(response.getStatus(), ss.getCachedProfileId(), response.getMessage(), response.getTokens());
				}
				ss.saveAndInsertTransfers(response.getStatus(), ss.getCachedProfileId(), response.getMessage(), response.getMetas());
				if(response.getConfigs().size() > 0) {
					ss.saveAndInsertEntries(response.getStatus(), ss.getCachedProfileId(), response.getMessage(), response.getConfigs());
				}
			}
		}
	}
	
	/**
	 * Checks the stored state of an entry, depending on whether it belongs to the primary source.
	 * @param item
	 * @return 
	 */
	private boolean isRemoved(ThumbnailList item){
		
		boolean removed = false;
		// Only source id 0 or the primary id counts as primary here, while isPrimarySourceId also
		// accepts negative ids.
		boolean isPrimaryDrive =  ((0L == item.mSourceId ) || 
		        (SourceFactory.getFactory(context).getPrimarySourceId() == item.mSourceId));
		SyncStateManager ss = SyncStateManager.getInstance(context);
		
		if (isPrimaryDrive) {
			String cachedProfileId = ss.getCachedProfileId();
			removed = ss.hasEntry(item.tid, item.deviceid, cachedProfileId);
		} else {
			ISource source = SourceFactory.getFactory(context).getSource(item.mSourceId);
			if(null != source) {
				// Items from a source added locally never count as removed, so they stay eligible
				// for insert.
				if(!source.isAddedLocally()) {
					removed = ss.isSourceMatch(item.tid, item.deviceid);
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Returns the folder count read from the response, or the nested call's result after a 1031
	 * retry. It returns -1 when no stream opens or parsing throws, and 0 for any other non-zero
	 * result code.
	 */
	public int syncFiles(String requestUrl, String requestJson ) {
		
		LogRouter.debug(TAG, requestUrl + " requestJson=" + requestJson);
		ArrayList<ThumbnailviewEntity> contents = null;
		int folderCount = 0;
		int count = 0;
		InputStream inputStream = null;
		// Sets the batch to 10 so that the first gallery update arrives sooner than the later
		// batches of 25.
		batchSize = 10;
		
		// The JSON body is sent as UTF-8 bytes. A null stream takes the else branch at the end and
		// returns -1.
		inputStream = NetworkHelper.openPostStream(
		        context,
		        requestUrl,
		        EncodingUtils.getBytes(requestJson, "UTF-8"), false, false);
		
		ArrayList<ContentProviderOperation> dbOperations = null;
		ArrayList<ContentValues> dbInsertOperations = null;
		ArrayList<ServiceResponse> responseServiceCollector = null;
		ArrayList<ServiceDetails> responseDetailsCollector = null;
		insertedCount = 0;
		
		if (inputStream != null) {
		    
			contents = new ArrayList<ThumbnailviewEntity>();
			// Taken before the try and released in finally, so the lock covers all parsing and
			// every batch write. Being reentrant, it also lets the 1031 retry lock again on the
			// same thread, and each nested finally then releases once.
			FILE_LIST_LOCK.lock();
			try {
				DataInputStream dataInputStream = new DataInputStream(inputStream);
				
				// Layout: an int result code, then a length-prefixed description. When the code is
				// 0, a folder count, the item records and a trailing details section follow.
				int result = dataInputStream.readInt();
				
				int desLen = dataInputStream.readInt();
				byte[] byData = new byte[desLen];
				dataInputStream.readFully(byData, 0, desLen);
				// This string and the ones below are decoded with the platform default charset,
				// although the request was encoded as UTF-8.
				String desc = new String(byData);
				
				LogRouter.debug(TAG, "Response = " + result + "Description = " + desc);
				
				// Only code 0 carries items. Any other code except 1031 leaves folderCount at 0.
				if (result == 0) {
				    
					SyncStateManager ss = SyncStateManager.getInstance(context);
				    List<String> fileList = ss.getAllFileIds();
					String userId = ss.getCachedDeviceId();
					// photoKey stays null when no auto.key preference exists, and then no
					// thumbnail is written to the cache.
					String accountKey = ss.getStringPref2("auto.key", null);
					byte[] photoKey = null;
					
					if (accountKey != null) {
						// The cache key is the SHA-256 digest of the stored key string, so writes
						// use the same key for the same preference value.
						photoKey = AutoKeyCrypto.sha256(accountKey);
					}
					
					String cachedProfileId = ss.getCachedProfileId();
					folderCount = dataInputStream.readInt();
					LogRouter.debug(TAG, getClass().getSimpleName() + ":fileCount = "
					        + folderCount);

                    // The lists are created only when items follow. With a count of 0 they stay
                    // null, and the later flush and save calls handle null.
                    if (0 < folderCount) {
                        dbOperations = new ArrayList<ContentProviderOperation>();
                        dbInsertOperations = new ArrayList<ContentValues>();
                        responseServiceCollector = new ArrayList<ServiceResponse>();
                    }
					
					for (int z = 0; z < folderCount; z++) {
					    
					    ThumbnailList item = new ThumbnailList();
					    
						byte[] temp = null;
						int bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						item.deviceid  = new String(byData);
						// An item is treated as cloud when its device id is recognised as cloud or
						// its tid is -1.
						boolean isCloud = XD1SourceUtils.isCloudDeviceId(item.deviceid, context);
						int tidLen = dataInputStream.readInt();
						// The tid arrives as an int and is stored as its decimal string, for
						// example 42 becomes "42". It forms part of the cache name and of the row
						// keys.
						item.tid  = tidLen + "";// int to string conversion.

						if((item.tid != null) && (Integer.parseInt(item.tid) == -1)) {
						    isCloud = true;
						}
						
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						item.fileName = new String(byData);

						LogRouter.debug(TAG, getClass().getSimpleName() + ":: tid="
						        + item.tid + ":fileName=" + item.fileName);
						
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						item.filePath = new String(byData);
						
						// Record fields are read in a fixed order. This length-prefixed field is
						// read only to advance the stream, and its bytes are not stored.
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						item.operation = new String(byData);
						
						LogRouter.verbose(TAG, "operation=" + item.operation);
						
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						item.mdt = new String(byData);
						
						// The size is an 8-byte long, not length-prefixed, unlike the string
						// fields around it.
						item.size = dataInputStream.readLong();
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						String mimetype = new String(byData);
						
						// Video is checked first, then image, then document type by path plus
						// name, so a file gets at most one type flag.
						if(MimeTypes.isVideoMime(mimetype)) {
							item.setVideo(true);
						} else if(MimeTypes.isImageMime(mimetype)) {
							item.setPhoto(true);
						} else if(MimeTypes.getDocumentTypeCode(item.filePath + item.fileName) > 0){
							item.setDoc(true);
						}
						
						// Another positional field that is consumed but not stored.
						bLen = dataInputStream.readInt();
						byData = new byte[bLen];
						dataInputStream.readFully(byData);
						
						// A single raw byte in which any non-zero value marks the item to be
						// ignored.
						bLen = dataInputStream.read();
						boolean ignoreFolder = false;
						if (bLen != 0) {
						    ignoreFolder = true;
						}
						
						// Length of the thumbnail bytes, read before the ignore check.
						int byteHeaderLength = dataInputStream.readInt();

						if(ignoreFolder) {
						    
						    LogRouter.info(TAG, "ignore adding any folder");
						    
						} else {
						    
							// The source id is resolved from the device id, and isPrimarySourceId
							// and isRemoved then use it.
							item.mSourceId = SourceFactory.getFactory(context).getSourceId(item.deviceid);
							
							// The cache key joins device id and tid, for example "devA_42". It is
							// also stored as cacheFileName.
							String fileItemId = item.deviceid + "_" + item.tid;
                            
							// Thumbnail bytes are always consumed when present, even when they are
							// not written, so that the next field stays aligned.
							if (byteHeaderLength > 0) {
								byData = new byte[byteHeaderLength];
								dataInputStream.readFully(byData);
								
								// Cloud items never write thumbnails. Items from this device are
								// skipped too, by the device-id check below.
								if (!isCloud) {
									long itemSrcId =
											isPrimarySourceId(item.mSourceId) ? 0L : item.mSourceId;
									
									if ((photoKey != null) && 
											!ss.getCachedDeviceId().equals(item.deviceid)) {
										ThumbnailCacheManager.getInstance(context).writeFile(
										        context, itemSrcId, fileItemId, photoKey, byData);
									}
								}
							}
							
							item.cacheFileName = fileItemId;
						    DateBuckets.Bucket dateBucket = DateBuckets.bucketForString(item.mdt);
							
                            // The variable is reused here as the count of config records that
                            // follow. Each record is four length-prefixed strings.
                            byteHeaderLength = dataInputStream.readInt();
							ArrayList<ServiceConfig> configList = new ArrayList<ServiceConfig>();
							
							for (int j = 0; j < byteHeaderLength; j++) {
								ServiceConfig config = new ServiceConfig();
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String appKey = new String(temp);
								config.setAppKey(appKey);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String appSecret = new String(temp);
								config.setAppSecret(appSecret);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String callBackUrl = new String(temp);
								config.setCallbackUrl(callBackUrl);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String endPointUrl = new String(temp);
								config.setEndpoint(endPointUrl);
								
								configList.add(config);
							}
							
							// Each tag is three length-prefixed strings.
							int tagCount  = dataInputStream.readInt();
							ArrayList<ServiceMeta> tagList = new ArrayList<ServiceMeta>();
							Map<String, String> tagMap = new HashMap<String, String>();
							
							for (int k = 0; k < tagCount; k++) {
								ServiceMeta tag = new ServiceMeta();
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String serviceId = new String(temp);
								tag.setServiceId(serviceId);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String serviceName = new String(temp);
								tag.setServiceName(serviceName);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String serviceType = new String(temp);
								tag.setServiceType(serviceType);
								
								tagList.add(tag);
								
								// Only service ids are kept in tagMap, deduplicated. The gallery
								// tag list below therefore holds each id once, in HashMap order.
								if(!tagMap.containsKey(tag.getServiceId())) {
									tagMap.put(tag.getServiceId(), tag.getServiceId());
								}
								
                                LogRouter.info(TAG,
                                        "Tag Received for file:" + item.fileName + " is " + tag.getServiceId());
							}
							
							// Each token is three length-prefixed strings.
							int tokenCount  = dataInputStream.readInt();
							ArrayList<ServiceToken> tokenList = new ArrayList<ServiceToken>();
							
							for (int k = 0; k < tokenCount; k++) {
								ServiceToken token = new ServiceToken();
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String accessToken = new String(temp);
								token.setAccessToken(accessToken);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String refreshToken = new String(temp);
								token.setRefreshToken(refreshToken);
								
								bLen = dataInputStream.readInt();
								temp = new byte[bLen];
								dataInputStream.readFully(temp);
								
								String tokenType = new String(temp);
								token.setTokenType(tokenType);
								
								tokenList.add(token);
							}
							    
							ServiceResponse responses = new ServiceResponse();
							responses.setMessage(item.deviceid);
							// For cloud items the status is the file id looked up by device and
							// path instead of the wire tid. The delete-table queries use this fId
							// as well.
							String fId = item.tid;
							
							// A response is collected for every non-ignored item, cloud or not,
							// and saved after the lock is released.
							if(isCloud) {
							    fId = ss.lookupFileId(item.deviceid, item.filePath);
							}
							
							responses.setStatus(fId);
							responses.setConfigs(configList);
							responses.setMetas(tagList);
							responses.setTokens(tokenList);
							responseServiceCollector.add(responses);
							
							// Cloud items stop here: no gallery entry, no batch flush, no row
							// delete or insert.
							if(!isCloud) {
								ArrayList<String> tagNames = new ArrayList<String>();
								
								for(Map.Entry<String, String> row : tagMap.entrySet()) {
									tagNames.add(row.getKey());
								}
								
								// Items from other devices are always shown. This device's own
								// items are shown only when isSourceMatch holds for their tid.
								if(!item.deviceid.equals(userId) || ss.isSourceMatch(item.tid, userId)) {
									ThumbnailviewEntity contentEntity = new ThumbnailviewEntity();
									contentEntity.setFolderTagList(tagNames);
									contentEntity.date = dateBucket.label;
									contentEntity.startDate = dateBucket.startMillis;
									contentEntity.getThumbnailList().add(item);
									contents.add(contentEntity);
									count ++;
									insertedCount++;
								}
							
								// This check runs for every non-cloud item, including ones not
								// added to the gallery. With batch sizes 10 and then 25, flushes
								// happen after entries 10, 35, 60 and so on.
								if(count >= batchSize) {
								    
								    if(contents.size() > 0){
										publishProgress(contents);
									}
								    
									// Later batches are larger, so fewer broadcasts and database
									// writes occur after the first.
									batchSize = 25;
									
									// A fresh list is used because the previous one was handed to
									// DataHolder.
									contents = new ArrayList<ThumbnailviewEntity>();
									count = 0;
									
									// Flushes before the current item's delete or insert is
									// queued, so that work goes into the new lists.
									applyDatabaseChanges(dbInsertOperations, dbOperations);
									
									dbOperations = new ArrayList<ContentProviderOperation>();
									dbInsertOperations = new ArrayList<ContentValues>();
								}
								
								// Only the exact lowercase "delete" takes this path. Any other
								// operation value goes to the insert check.
								if("delete".equals(item.operation)) {
									
									String bulkFileId = item.tid;
									String bulkDeviceId = item.deviceid;
									String deletingCachedProfileId = cachedProfileId;
									String[] deleteBulkSelectArgs = new String[] {
											bulkFileId, bulkDeviceId, deletingCachedProfileId
									};
									
									// The device id is compared case-insensitively here and in the
									// insert check, but case-sensitively in the gallery and
									// thumbnail checks.
									if(userId.equalsIgnoreCase(item.deviceid)) { //Delete from locally.
										File delteFile = new File(item.filePath+File.separator+item.fileName);
										// The local file is deleted only if it lies in a synced
										// folder, exists on disk and isSourceMatch holds for fId.
										// Otherwise its rows are also kept.
										if(isInSyncedFolder(fileList, item.filePath, item.fileName)
												&& delteFile.exists() && ss.isSourceMatch(fId, userId)) {
										    LogRouter.verbose(TAG, "Delete the file");
										    // Rows are queued only after a successful disk delete,
										    // so a failed delete leaves file_list and the
										    // duplicate table unchanged.
										    if (delteFile.delete()) {
												dbOperations.add(
												        ContentProviderOperation.newDelete(ProviderContracts.FileList2.CONTENT_URI)
												        .withSelection("fileId=? AND deviceId=? AND data1=?",
												                deleteBulkSelectArgs)
		                                                .build());

                                                //deleting the entries from duplicate database
										        dbOperations.add(
                                                        ContentProviderOperation.newDelete(ProviderContracts.DuplicateFile.CONTENT_URI)
                                                        .withSelection("srcTid=? AND srcDeviceId=? OR (duplicateFileId=? AND duplicateDeviceId=? )",
                                                                new String[]{fId, userId, fId, userId})
                                                        .build());
										    } else {
												handleItem(item);
										    }
										} else {
										    LogRouter.verbose(TAG, "NOT DELETING");
										}
									} else {
									    // For other devices, rows are removed unconditionally. The
									    // duplicate-table selection relies on AND binding tighter
									    // than OR, so it matches either the source pair or the
									    // duplicate pair.
									    dbOperations.add(
									            ContentProviderOperation.newDelete(ProviderContracts.FileList2.CONTENT_URI)
											.withSelection(
											        "fileId=? AND deviceId=? AND data1=?",
											        deleteBulkSelectArgs)
                                            .build());

                                        //deleting the entries from duplicate database
									    dbOperations.add(ContentProviderOperation.newDelete(ProviderContracts.DuplicateFile.CONTENT_URI)
                                                .withSelection("srcTid=? AND srcDeviceId=? OR (duplicateFileId=? AND duplicateDeviceId=? )",
                                                        new String[]{fId, item.deviceid, fId, item.deviceid})
                                                .build());
									}
								} else if(!isRemoved(item)) {
								    
									// Other devices' items are always inserted if not removed.
									// This device's items are inserted only when the path matches
									// a synced folder.
									if(!userId.equalsIgnoreCase(item.deviceid) || SizeUtils.startsWithAny(fileList, item.filePath)) {
										
										ContentValues initialValues = new ContentValues();
										initialValues.put("filename", item.fileName);
										initialValues.put("fileId", item.tid);
										initialValues.put("path", item.filePath);
										initialValues.put("lastmodified", item.mdt);
										initialValues.put("data1", cachedProfileId);
										initialValues.put("deviceId", item.deviceid);
										initialValues.put("sizeinbytes", item.size);
										initialValues.put("mimetype", mimetype);
										// Rows inserted here are always marked as non-cloud, since
										// cloud items never reach this point.
										initialValues.put("iscloudfile", 0);
										dbInsertOperations.add(initialValues);
									}
								}
							}
						}
					}
					
					// A trailing section of details records, read once after all items. Each
					// record is an int url, a length-prefixed user, an int token and a
					// length-prefixed secret.
					int byteHeaderLength = dataInputStream.readInt();
					
					if (0 < byteHeaderLength) {
					    
						responseDetailsCollector = new ArrayList<ServiceDetails>();
						
						for (int j = 0; j < byteHeaderLength; j++) {
						    
							ServiceDetails detail = new ServiceDetails();
							// The int is stored as its decimal string, and the same is done for
							// the token below.
							detail.setUrl(dataInputStream.readInt() + "");
							
							int bLen = dataInputStream.readInt();
							byte[] temp = new byte[bLen];
							dataInputStream.readFully(temp);
							
							String userName = new String(temp);
							detail.setUser(userName);
							
							detail.setToken(dataInputStream.readInt() + "");
							
							bLen = dataInputStream.readInt();
							temp = new byte[bLen];
							dataInputStream.readFully(temp);
							
							String appSecret = new String(temp);
							detail.setSecret(appSecret);
							
							responseDetailsCollector.add(detail);
						}
					}
				} else if (result == 1031) {
					// The token is refreshed and the whole request repeated recursively. The retry
					// runs only while fewer than two retries have been counted and the refresh
					// reports success, and its result replaces folderCount.
					LogRouter.info(TAG, "Auth token is invalid refresh it");
					// Retry a limited number of times after refreshing the token
					if (authRetryCount < 2 && TokenRefresher.getInstance().refreshToken(context)) {
						authRetryCount++;
						folderCount = syncFiles(requestUrl, requestJson);
					}
				}
			} catch (Exception e) {
				// The caller sees -1 on any parse or read failure, including a truncated stream.
				this.reset();
				folderCount = -1;
				ExceptionLogger.logException(TAG, e);
			} finally {
				
				// This also runs after a failure, so entries and rows gathered before the error
				// are still broadcast and written.
				if(contents.size() > 0){
					publishProgress(contents);
				}
				
				// Last flush of the pending deletes and inserts, still under the lock.
				applyDatabaseChanges(dbInsertOperations, dbOperations);
				// The lock is released before service records are saved, so those saves do not
				// block a concurrent file-list fetch.
				FILE_LIST_LOCK.unlock();
				
				// Runs after the lock is released, for every response collected, including those
				// from items processed before any failure.
				saveEntries(responseServiceCollector);
				
				if (responseDetailsCollector != null) {
					SyncStateManager.getInstance(context).insertItems(responseDetailsCollector);
				}
				
				// The stream is always non-null here, and close errors are only logged.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e1) {
						ExceptionLogger.logException(TAG, e1);
					}
				}
				
				// Restored so that the next call starts from the smaller first batch.
				batchSize = 10;
			}

		} else {
		    
		    this.reset();
			// -1 reports that no response stream could be opened, and the SyncStateManager
			// one-time flag is set to true.
			folderCount = -1;
			
			SyncStateManager.getInstance(context).setOneTimeFlag(true);
			publishProgress(null);
			
			applyDatabaseChanges(null, null);
			
            saveEntries(responseServiceCollector);
			
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					ExceptionLogger.logException(TAG, e1);
				}
			}
			
			batchSize = 10;
		}

		// When the retry ran, this holds the nested call's result, not this call's count.
		return folderCount;
	}
	

}
