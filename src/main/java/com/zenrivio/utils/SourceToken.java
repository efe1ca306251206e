package com.zenrivio.utils;

import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/**
 * The Class SourceToken.
 */
public class SourceToken {

	/** The m source name. */
	private String mSourceName;

	/** The m user id. */
	private String mUserId;

	/** The m user uame. */
	private String mUserUame;

	/** The m password. */
	private String mPassword;

	/** The m o auth token. */
	private String mOAuthToken;

	/** The m service key. */
	private String mServiceKey;

	/** The m service secret. */
	private String mServiceSecret;

	/** The m id. */
	private long mId = 0;

	/** The m device id. */
	private String mDeviceId;

	/** The m expired on. */
	private String mExpiredOn;

	/** The m is primary token. */
	private boolean mIsPrimaryToken;

	/** The m is authenticated. */
	private boolean mIsAuthenticated;

	/** The m is locally loged in. */
	private boolean mIsLocallyLogedIn;

	/** The device status. */
	private int deviceStatus;

	/** The m access token. */
	private String mAccessToken;

	/** The m data1. */
	private String mData1;

	/** The m data2. */
	private Object mData2;
	
	/** The dropbox obj. */
	private DropboxAPI<AndroidAuthSession> dropBoxSessionObj;

	/** The refresh token. */
	private String refreshToken;
	
	/**
	 * Gets the access token.
	 *
	 * @return the access token
	 */
	public String getAccessToken() {
		return this.mAccessToken;
	}
	
	/**
	 * Sets the access token.
	 *
	 * @param aToken the new access token
	 */
	public void setAccessToken(String aToken) {
		// The access token and the OAuth token are separate fields, and createDropboxApi() reads
		// only the access token.
		this.mAccessToken = aToken;
	}
	
	/**
	 * Gets the refresh token.
	 *
	 * @return the refresh token
	 */
	public String getRefreshToken() {
		return refreshToken;
	}
	
	/**
	 * Sets the refresh token.
	 *
	 * @param refreshToken the new refresh token
	 */
	public void setRefreshToken(String refreshToken) {
		// Stored here only; createDropboxApi() does not read it.
		this.refreshToken = refreshToken;
	}
	
	/**
	 * Gets the drop box session obj.
	 *
	 * @return the drop box session obj
	 */
	public DropboxAPI<AndroidAuthSession> getDropBoxSessionObj() {
		// Not built by this class. DropboxSessions.createDropboxApi() can build one from this
		// token's access token.
		return dropBoxSessionObj;
	}
	
	/**
	 * Sets the drop box session obj.
	 *
	 * @param dropBoxSessionObj the new drop box session obj
	 */
	public void setDropBoxSessionObj(DropboxAPI<AndroidAuthSession> dropBoxSessionObj) {
		this.dropBoxSessionObj = dropBoxSessionObj;
	}

	/**
	 * Gets the service secret.
	 *
	 * @return the service secret
	 */
	public String getServiceSecret() {
		return mServiceSecret;
	}
	
	/**
	 * Sets the service secret.
	 *
	 * @param aServiceSecret the new service secret
	 */
	public void setServiceSecret(String aServiceSecret) {
		this.mServiceSecret = aServiceSecret;
	}
	
	/**
	 * Gets the service key.
	 *
	 * @return the service key
	 */
	public String getServiceKey() {
		return mServiceKey;
	}

	/**
	 * Sets the service key.
	 *
	 * @param aServiceKey the new service key
	 */
	public void setServiceKey(String aServiceKey) {
		this.mServiceKey = aServiceKey;
	}

	/**
	 * Checks if is authenticated.
	 *
	 * @return true, if is authenticated
	 */
	public boolean isAuthenticated() {
		return mIsAuthenticated;
	}

	/**
	 * Sets the checks if is authenticated.
	 *
	 * @param isAuthenticated the new checks if is authenticated
	 */
	public void setIsAuthenticated(boolean isAuthenticated) {
		// Only this setter changes the flag. Setting tokens or credentials does not update it.
		this.mIsAuthenticated = isAuthenticated;
	}

	/**
	 * Gets the source name.
	 *
	 * @return the source name
	 */
	public String getSourceName() {
		return mSourceName;
	}

	/**
	 * Sets the source name.
	 *
	 * @param aSourceName
	 *            the new source name
	 */
	public void setSourceName(String aSourceName) {
		this.mSourceName = aSourceName;
	}

	/**
	 * Gets the user id.
	 *
	 * @return the user id
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * Sets the user id.
	 *
	 * @param aUserId
	 *            the new user id
	 */
	public void setUserId(String aUserId) {
		this.mUserId = aUserId;
	}

	/**
	 * Gets the user name.
	 *
	 * @return the user name
	 */
	public String getUserName() {
		return mUserUame;
	}

	/**
	 * Sets the user name.
	 *
	 * @param aUserUame
	 *            the new user name
	 */
	public void setUserName(String aUserUame) {
		this.mUserUame = aUserUame;
	}

	/**
	 * Gets the username/userid - first is preferred and fallback.
	 *
	 * @return String
	 */
	public String getSourceIdentifier() {
		// Returns the user name unless it is null or empty, and the user id otherwise. The user id
		// is not checked, so it may itself be null or empty.
		return TextUtils.isEmpty(mUserUame)? mUserId: mUserUame;
	}
	
	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Sets the password.
	 *
	 * @param aPassword
	 *            the new password
	 */
	public void setPassword(String aPassword) {
		this.mPassword = aPassword;
	}

	/**
	 * Gets the o auth token.
	 *
	 * @return the o auth token
	 */
	public String getOAuthToken() {
		return mOAuthToken;
	}

	/**
	 * Sets the o auth token.
	 *
	 * @param aAuthToken
	 *            the new o auth token
	 */
	public void setOAuthToken(String aAuthToken) {
		this.mOAuthToken = aAuthToken;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId() {
		// Stays 0 until setId() is called.
		return mId;
	}

	/**
	 * Sets the id.
	 *
	 * @param aId
	 *            the new id
	 */
	public void setId(long aId) {
		this.mId = aId;
	}
	
	/**
	 * Checks if is primary token.
	 *
	 * @return true, if is primary token
	 */
	public boolean isPrimaryToken() {
		return this.mIsPrimaryToken;
	}
	
	/**
	 * Sets the checks if is primary token.
	 *
	 * @param aIsPrimary the new checks if is primary token
	 */
	public void setIsPrimaryToken(boolean aIsPrimary) {
		this.mIsPrimaryToken = aIsPrimary;
	}

	/** 
	 * Is added locally.
	 *
	 * @return true, if is added locally
	 */
	public boolean isAddedLocally() {
		// isAddedLocally() and setIsAddedLocally() are the only members that read and write
		// mIsLocallyLogedIn.
		return this.mIsLocallyLogedIn;
	}
	
	/**
	 * Sets the checks if is added locally.
	 *
	 * @param aIsLocallyLogedIn the new checks if is added locally
	 */
	public void setIsAddedLocally(boolean aIsLocallyLogedIn) {
		this.mIsLocallyLogedIn = aIsLocallyLogedIn;
	}
	
	/** 
	 * Gets the expired on.
	 *
	 * @return the expired on
	 */
	public String getExpiredOn() {
		return this.mExpiredOn;
	}
	
	/**
	 * Sets the expired on.
	 *
	 * @param aExpOn the new expired on
	 */
	public void setExpiredOn(String aExpOn) {
		this.mExpiredOn = aExpOn;
	}
	
	/**
	 * Gets the device id.
	 *
	 * @return the device id
	 */
	public String getDeviceId() {
		return this.mDeviceId;
	}
	
	/**
	 * Sets the device id.
	 *
	 * @param aDevId the new device id
	 */
	public void setDeviceId(String aDevId) {
		this.mDeviceId = aDevId;
	}
	
	/**
	 * Gets the device status.
	 *
	 * @return the device status
	 */
	public int getDeviceStatus() {
		return this.deviceStatus;
	}
	
	/**
	 * Sets the device status.
	 *
	 * @param aDevStatus the new device status
	 */
	public void setDeviceStatus(int aDevStatus) {
		this.deviceStatus = aDevStatus;
	}
	
	/**
	 * Sets the extra.
	 *
	 * @param aData1 the a data1
	 * @param aData2 the a data2
	 */
	public void setExtra (String aData1, Object aData2) {
		// Both extras are replaced together, so passing null for one clears it. mData2 has no
		// fixed type, and callers of getExtraData2() must cast it to whatever was stored.
		this.mData1 = aData1;
		this.mData2 = aData2;
	}
	
	/**
	 * Gets the extra data1.
	 *
	 * @return the extra data1
	 */
	public String getExtraData1(){
		return this.mData1;
	}
	
	/**
	 * Gets the extra data2.
	 *
	 * @return the extra data2
	 */
	public Object getExtraData2(){
		return this.mData2;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only the id, source name, user name, device id and two flags are printed, and the
		// password, tokens, service key and secret are left out. Fields that are null print as
		// "null", for example SourceName=null.
		sb.append("SourceId=").append(mId).append(",SourceName=").append(mSourceName).append(",USERNAME=").append(mUserUame)
		.append(",DEVID=").append(mDeviceId).append(",ISPRIMARY").append(mIsPrimaryToken).append(",ISATUHENTICATED=")
		.append(mIsAuthenticated);
		return sb.toString();
	}
}
