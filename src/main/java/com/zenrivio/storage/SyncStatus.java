/*
 * Names five file sync states, each paired with a fixed int code from 0 to 4.
 */
package com.zenrivio.storage;

/**
 * SyncStatus Details
 * 
 */
public class SyncStatus {
	public static enum status {
		FILE_READ(0),
		FILE_READY(1),
		FILE_SYNCING(2),
        FILE_SYNCED(3),
		FILE_UNKNOWN(4);

		private final int _value;
		private status(int value){
			this._value = value;
		}
	}

}
