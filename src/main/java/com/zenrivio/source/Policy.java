package com.zenrivio.source;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of policy that will be followed for account. 
 */
public class Policy 
{
	/**
	 * Defaults are auto sync on, any network, the CUSTOM interval with a 0 ms custom time, and no
	 * thumbnail fetching.
	 */
	protected boolean mIsAutoSyncEnabled=true;
	protected SYNC mSyncOnWhichNetwork=SYNC.SYNC_ON_ALL_NETWORK;
	protected SYNC_INTERVAL mSyncInterval=SYNC_INTERVAL.CUSTOM; 
	/**
	 * Only meaningful when the interval is CUSTOM. It stays 0 until setCustomIntervalTimeInMs is
	 * called.
	 */
	protected long mCustomIntervalTimeInMS; 
	protected Policy.THUMBNAIL_FETCH mThumbnailFetch=THUMBNAIL_FETCH.FETCH_NONE;
	private List<Object> mSyncEntityTypes=new ArrayList<Object>(); 
	
	public void addSyncEntity(Object entityType)
	{
		// Any object is accepted, including null and duplicates.
		mSyncEntityTypes.add(entityType); 
	}
	
	/**
	 * Returns the custom interval set for auto sync, in milliseconds.
	 */
	public long getCustomIntervalTimeInMs()
	{
		return mCustomIntervalTimeInMS; 
	}

	public List<Object> getSyncEntity() 
	{
		// Returns the live list, so changes made by callers alter this policy.
		return mSyncEntityTypes; 
	}
	
	/**
	 * Return the time interval set for the auto sync
	 * @return SYNC interval value will be returned.
	 */
	public SYNC_INTERVAL getSyncInterval()
	{
		return mSyncInterval; 
		
	}

	/**
	 * Returns the network enum set for the auto sync. 
	 * @return SYNC network is returned, which is set for mobile & WI_FI 
	 */
	public SYNC getSyncOnWhichNetwork()
	{
		return mSyncOnWhichNetwork; 
	}

	public Policy.THUMBNAIL_FETCH getThumbFetch() 
	{
		return mThumbnailFetch;
	}
	/**
	 * Returns whether auto sync is enabled.
	 */
	public boolean isAutoSyncEnabled()
	{
		return mIsAutoSyncEnabled; 
	}

	public void setAutoSyncEnabled(boolean isEnabled)
	{
		mIsAutoSyncEnabled=isEnabled; 
	}

	/**
	 * Set the interval time for sync
	 * @param intervalTimeInMs: set intervalTimeInMs 
	 */
	public void setCustomIntervalTimeInMs (long intervalTimeInMs)
	{
		// No range check, so zero and negative values are stored as given.
		mCustomIntervalTimeInMS = intervalTimeInMs; 
	}

	/**
	 * Set the time in interval that will sync the data at the configuration 
	 * @param intervalTime: 
	 */
	public void setSyncInterval(SYNC_INTERVAL intervalTime)
	{
		mSyncInterval = intervalTime; 
	}
	
	/**
	 * Set the parameters for the conditions needed to sync data. 
	 * @param network to which sync will me made work. For example - synchronization on only WI_FI etc. 
	 */
	public void setSyncOnWhichNetwork(SYNC network)
	{
		mSyncOnWhichNetwork = network; 
	}
	public static enum SYNC 
	{
		SYNC_ON_ALL_NETWORK,
		SYNC_ONLY_ON_MOBILE,
		SYNC_ONLY_ON_WIFI, 
	}

	public static enum SYNC_INTERVAL
	{
		DAILY, 
		HOURLY, 
		EVERY10MIN, 
		EVERY15MIN, 
		WEEKLY,
		CUSTOM,  //User should provide the custom time interval after doing that.
		NONE, 
	}
	
	/**
	 * Read through getThumbFetch, but the field has no setter, so it keeps FETCH_NONE unless a
	 * subclass writes the protected field.
	 */
	public static enum THUMBNAIL_FETCH
	{
		FETCH_NONE, 
		FETCH_ALL, 
		FETCH_META_DATA_THEN_EXT, 
	}
	
	
}
