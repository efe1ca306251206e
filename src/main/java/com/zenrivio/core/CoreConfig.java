package com.zenrivio.core;

import android.content.Context;

import com.zenrivio.storage.SyncStateManager;

/**
 * Sync settings of the core: the basic-info batch size and the duplicate-info retry count, read
 * from the stored settings by initialize.
 */
public class CoreConfig {

	private static final int DEFAULT_BATCH_SIZE = 50;
	private static final int DEFAULT_RETRY_COUNT = 3;

	private static CoreConfig instance;

	private final Context context;
	private boolean initialized;
	private int batchSize = DEFAULT_BATCH_SIZE;
	private int retryCount = DEFAULT_RETRY_COUNT;

	private CoreConfig(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CoreConfig getInstance(Context context) {
		if (instance == null) {
			instance = new CoreConfig(context);
		}
		return instance;
	}

	/**
	 * Like getInstance, with the stored settings read once.
	 */
	public static synchronized CoreConfig getInitializedInstance(Context context) {
		CoreConfig config = getInstance(context);
		if (!config.initialized) {
			config.initialize();
		}
		return config;
	}

	/**
	 * Reads the settings again; missing ones keep their defaults.
	 */
	public void initialize() {
		SyncStateManager ssm = SyncStateManager.getInstance(context);
		batchSize = ssm.getBasicInfoBatchSize(DEFAULT_BATCH_SIZE);
		retryCount = ssm.getDupThresholdValue(DEFAULT_RETRY_COUNT);
		initialized = true;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getRetryCount() {
		return retryCount;
	}
}
