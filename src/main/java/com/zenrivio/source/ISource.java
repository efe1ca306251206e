package com.zenrivio.source;

import android.graphics.Bitmap;

import com.zenrivio.utils.SourceToken;

import java.io.File;
import java.util.List;

/**
 * ISource defines the contract for the different file sources.
 */
public interface ISource {

	/**
	 * Interface fields are implicitly static and final, so these are constants.
	 * ACTION_AUTHENTICATION is 1.
	 */
	public static int ACTION_BASE =0;
	public static int ACTION_AUTHENTICATION =ACTION_BASE+1;
	
	/**
	 * Values 0, 1 and 2 are passed as the mode to requestSynchronization and
	 * requestSynchronizeNextBatch.
	 */
	public static int SYNCMODE_COMPLETE =0;
	public static int SYNCMODE_DIFFERENCE =SYNCMODE_COMPLETE+1;
	public static int SYNCMODE_THUMBNAIL =SYNCMODE_DIFFERENCE+1;

	/**
	 * Values 1 to 3 are checked with isOperationSupported before add, delete or rename is called.
	 */
	public static int OPERATION_ADD =1;
	public static int OPERATION_DELETE =2;
	public static int OPERATION_RENAME =3;

	/**
	 * Adds entity locally and sends it to be synced with the source it corresponds to.
	 * @param fileEntity: file entity to add to the database and the source server.
	 * @return : status of the operation.
	 */
	int add(FileEntity fileEntity);

	/**
	 * Adds the folder path to the watch list so that any changes in the folder will be transferred to the db
	 * @param folderPath
	 */
	public void addFolderForWatch(String folderPath);

	/**
	 * Deletes file entity from the source server and from the local database.
	 * @param fileEntity: file entity to delete.
	 * @return : status of the operation.
	 */
	int delete(FileEntity fileEntity);

	/**
	 * This will download the file set under fileEntity to the specified path
	 * @param fileEntity : Entity of the file which needs to be download.
	 * @param async : whether the download happens asynchronously or blocks till it is complete.
	 * @param sourceResponseObserver : To get the callback after download is complete. This will be used if async flag is set to true. 
	 * @param downloadPath : file will be downloaded at this path.
	 * @return : File object which is pointing to downloaded data.
	 */
	File downloadFile(FileEntity fileEntity,boolean async,SourceResponse sourceResponseObserver, String downloadPath);

	/**
	 * This will fetch the thumbnail for the provided file entity and update the thumbnail path of the file entity. 
	 * @param fileEntity : Entity of the file needed to fetch thumbnail.
	 * @param async: If thumbnail fetched ASynchronously or not.
	 * @param sourceResponseObserver : Callback will be called on this once operation is got complete if async is set to true.  
	 * @return : Return the bitmap of the thumbnail file
	 */
	Bitmap fetchThumbnail(FileEntity fileEntity,boolean async, SourceResponse sourceResponseObserver,Object refrence);

	/**
	 * Completes the authentication with the given token.
	 * @return : status of the operation.
	 */
	int finishAuthentication(SourceToken token);
	/**
	 * Asynchronous form of finishAuthentication. It returns nothing, so any outcome has to come
	 * back through the registered callback.
	 */
	public void finishAuthenticationASync(SourceToken token);

	Bitmap getDefaultPlaceHolderBitmap();

	/**
	 * Will provide the List of FileEntity(s) those have been changed in source for source id reference point. 
	 * @param: file entity for the change need to be taken, For example if folder not provided then it should give list of all the changes happen in the source server. 
	 * @param: refVersion: source id get provide for checking the changes happening in the source.
	 * @return : List of FileEntity(s).
	 */
	List<FileEntity> getEntityListWithRefVersion(FileEntity fileEntity,int refVersion);

	/**
	 * Fetches the metadata of the given file entity.
	 * @return : status of the operation. 
	 */
	int getMetaData(FileEntity fileEntity,boolean async,SourceResponse sourceResponseObserver);

	PersistentDataStorage getPersistentStorage();

	Policy getPolicy();

	Bitmap getSourceIcon();

	/**
	 * @return : resource id of the source icon.
	 */
	int getSourceIconResId();

	/**
	 * This will the identifier of the source in string format.
	 * This will provide the unique identifier for the source type Dropbox,Google Drive and other sources.
	 * @return : String identifier of the source.
	 */
	String getSourceIdentifier();

	String getSourceName();

	SourceToken getSourceToken();

	SyncStatus getSyncStatus();

	String getUri(int purpose);

	int invokeAuthentication();
	
	boolean isAddedLocally();
	
	boolean isAuthenticated();
	
	/**
	 * The argument is the sync reference a caller last stored locally for the list. It pairs with
	 * the refVersion passed to getEntityListWithRefVersion.
	 */
	boolean isEntityListChanged(int sourceIdLocalSyncedForList);

	boolean isLocal();

	boolean isOperationSupported(int operation);

	boolean isRegistered();

	/**
	 * This is the response of the source token which we are got added
	 * @param success : true/false if token added successfully on not
	 */
	void onSourceTokenRegisteration(boolean success,String accountName);

	void removeSource();

	/**
	 * Rename is one of the operations whose support is reported by isOperationSupported with
	 * OPERATION_RENAME.
	 */
	int rename(FileEntity fileEntity,String newname);

	/**
	 * Requests synchronization with the source server.
	 * @return number of item which are synchronized. 
	 */
	int requestSynchronization(int mode);

	/**
	 * Requests synchronization of the next batch with the source server.
	 * @return number of item which are synchronized. 
	 */
	int requestSynchronizeNextBatch(int mode);

	/**
	 * Sets the observer for the callback events to the application.
	 * @param sourceResponse : Callback will be called on this once operation is got complete if async is set to true. 
	 */
	void setCallback(SourceResponse sourceResponse);

	void setPolicy(Policy policy);

	void setSourceToken(SourceToken sourceToken);
	
	/**
	 * Counterpart of setCallback. It takes the same observer instance that was registered.
	 */
	void unregisterCallback(SourceResponse sourceResponse);
	
}
