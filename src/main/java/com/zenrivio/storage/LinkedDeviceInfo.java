package com.zenrivio.storage;

import java.io.Serializable;

/**
 * Linked Device information object.
 * 
 */
public class LinkedDeviceInfo implements Serializable {
	/**
	 * Changing this value makes instances serialized with the current value unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String cspClientID;
	/**
	 * Fields are public, so callers may bypass the setters; the setters add no checks and accept
	 * null.
	 */
	public boolean mIsCloud;
	public String mServiceAppkey;
	public String mServiceCallback;
	public String mServiceAccessToken;
	/**
	 * Read and written through getServiceRefreshToken and setServiceRefreshToken.
	 */
	public String mServiceRefershToken;
	public String mServiceSecretkey;
	public String mServiceUserid;
	public String mServiceUniqueId; // service unique id
	public String mServiceUrl;
	public boolean isAddedLocally;
    public String mSize;

	/**
	 * Stored as raw text; nothing here parses or checks its format.
	 */
	public String lastsynctime;
	private String linkdate;
	public String mDeviceId;
	public String mDeviceType;
	public String mDeviceName;
	/**
	 * Only the value 1 counts as active in isActive(); 0, negatives and every other value are
	 * inactive.
	 */
	public int mDeviceStatus;
	
	
    /**
     * gets the service refresh token
     *
     * @return String Service refresh token
     */
	public String getServiceRefreshToken() {
		return mServiceRefershToken;
	}
	
	
	/**
     * sets the device status
     *
     * @return none
     */
	
	public void setDeviceStatus(int status){
		mDeviceStatus = status;
	}
	
	
	
	/**
     * set the refresh token
     *
     * @return none
     */
	
	public void setServiceRefreshToken(String serviceRefershToken) {
		this.mServiceRefershToken = serviceRefershToken;
	}
	
	 /**
     * gets the service access token
     *
     * @return String Service access token
     */
	
	public String getServiceAccessToken() {
		return mServiceAccessToken;
	}

	 /**
     * set the service unique id
     *
     * @return none
     */
	
	public void setServiceUniqueId(String mServiceUniqueId) {
		this.mServiceUniqueId = mServiceUniqueId;
	}


	 /**
     * gets the Size of device
     *
     * @return String Size
     */
	public String getSize() {
		return mSize;
	}


	 /**
     * set the service access token
     *
     * @return none
     */
	
	public void setServiceAccessToken(String mServiceAccessToken) {
		this.mServiceAccessToken = mServiceAccessToken;
	}

	 /**
     * gets the deviceid
     *
     * @return String DeviceId
     */
	public String getDeviceId() {
		return mDeviceId;
	}


	/**
     * sets the size
     *
     * @return none
     */
	public void setSize(String size) {
		this.mSize = size;
	}

	/**
     * gets the device type
     *
     * @return String Device type
     */
	public String getDeviceType() {
		return mDeviceType;
	}

	/**
     * sets the device id
     *
     * @return none
     */
	public void setDeviceId(String mDeviceId) {
		this.mDeviceId = mDeviceId;
	}

	
	/**
     * gets the device name
     *
     * @return String Device Name
     */
	
	public String getDeviceName() {
		return mDeviceName;
	}
	
	 /**
     * sets the device type
     *
     * @return none
     */

	public void setDeviceType(String mDeviceType) {
		this.mDeviceType = mDeviceType;
	}

	 /**
     * gets the device status
     *
     * @return int device status
     */
	
	public int getDeviceStatus() {
		return mDeviceStatus;
	}


	 /**
     * sets the device name
     *
     * @return none
     */
	
	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}


	 /**
     * gets the service user id
     *
     * @return String service user id
     */
	
	public String getServiceUserid() {
		return mServiceUserid;
	}

	 /**
     * set app key
     *
     * @return none
     */
	public void setServiceAppkey(String mServiceAppkey) {
		this.mServiceAppkey = mServiceAppkey;
	}

	/**
     * gets the lastsynctime
     *
     * @return String last sync time
     */
	public String getLastsynctime() {
		return lastsynctime;
	}

	 /**
     * sets the service call back
     *
     * @return none
     */
	public void setServiceCallback(String serviceCallback) {
		this.mServiceCallback = serviceCallback;
	}

	

	/**
     * gets the link date
     *
     * @return String link date
     */
	
	public String getLinkdate() {
		return linkdate;
	}


	/**
     * sets the service secret key
     *
     * @return none
     */
	
	public void setServiceSecretkey(String serviceSecretkey) {
		this.mServiceSecretkey = serviceSecretkey;
	}
	
	 /**
     * sets the service user id
     *
     * @return none
     */

	public void setServiceUserid(String serviceUserid) {
		this.mServiceUserid = serviceUserid;
	}
	
	
	 /**
     * gets the status of the device
     *
     * @return boolean true if the device status is 1
     */
	
	
	public boolean isActive() {
		if (mDeviceStatus == 1)
			return true;
		else
			return false;
	}

	
    /**
     * sets the CSP client id
     *
     * @return none
     */
	public void setCspClientID(String mCspClientID) {
		this.cspClientID = mCspClientID;
	}


	 /**
     * sets the last sync time
     *
     * @return none
     */
	
	public void setLastsynctime(String lastsynctime) {
		this.lastsynctime = lastsynctime;
	}

	 /**
     * sets the link date
     *
     * @return none
     */

	public void setLinkdate(String linkdate) {
		this.linkdate = linkdate;
	}

	
	
	 /**
     * gets the name and status of the device
     *
     * @return String Device name and status
     */
	 
	@Override
	public String toString(){
		// Unset fields print as "null", e.g. a new instance gives "null status:0".
		return mDeviceName+" status:"+mDeviceStatus;
	}


}
