/*
 * Plain mutable record for one remotely stored file: title, remote id and path, local path, MIME
 * type, checksum, an int status and an uploaded flag. Nothing is validated, and every field keeps
 * its Java default until set.
 */
package com.zenrivio.storage;

/**
 * Cloud File Information
 * 
 */
public class CloudFileInfo {

	private String title;
	private String remoteId;
	private String mimeType;
	private String remotePath;
	private String localPath;
	private String checksum;
	private int status;
	private boolean isUploaded;

	public void setStatus(int status){
		this.status   = status;
	}
	
	public void setMimeType(String mimeType){
		this.mimeType = mimeType;
	}
	
	public void setUploaded(boolean isUploaded){
		this.isUploaded = isUploaded;
	}
	
	public boolean isUploaded(){
		return isUploaded;
	}
	
	public int getStatus(){
		return status;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getTitle(){
		return title;
	}
	public void setRemoteId(String remoteId){
		this.remoteId = remoteId;
	}
	
	public String getRemoteId(){
		return remoteId;
	}
	
	public void setRemotePath(String remotePath){
		this.remotePath=remotePath;
	}
	
	public String getRemotePath(){
		return remotePath;
	}
	
	public void setLocalPath(String localPath){
		this.localPath=localPath;
	}
	
	public String getLocalPath(){
		return localPath;
	}
	
	/**
	 * The checksum and MIME type have setters only; no getter in this class reads them back.
	 */
	public void setChecksum(String checksum){
		this.checksum=checksum;
	}
}
