/*
 * Connects the generic SyncManager to Drive by passing sync requests to a GoogleDriveRESTClient
 * built from the source's token, context and storage. Reason 0 runs a full listing, but only when
 * the token has a device id. Reason 1 and differential syncs run the change feed. Other reasons,
 * and a reason-0 call without a device id, return 3.
 */
package com.zenrivio.source.googledrive;

import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SyncManager;
import com.zenrivio.source.SyncSource;
import com.zenrivio.utils.SourceToken;

import java.util.List;

public class GoogleDriveSyncManager extends SyncManager
{
	SourceToken sourceToken;
	GoogleDriveRESTClient fileFetcher;

	public GoogleDriveSyncManager(SyncSource source)
	{
		super(source);
		sourceToken = source.getSourceToken();
		fileFetcher = new GoogleDriveRESTClient(sourceToken, source.getContext(), source.getPersistentStorage());
	}

	@Override
	protected List<FileEntity> getRootItems()
	{
		return null;
	}

	@Override
	public void cleanUp()
	{
		// Drops the client; sync calls made after cleanUp would call a method on null, so cleanUp
		// must come last.
		fileFetcher = null;
		super.cleanUp();
	}

	@Override
	protected List<FileEntity> getChildrens(FileEntity parent,
			PersistentDataStorage persistentStorage)
	{
		return null;
	}

	@Override
	public boolean isOperationSupported(int operation)
	{
		// Operation 102 is supported here; all others defer to the base class.
		if(102 == operation)
		{
			return true;
		}

		return super.isOperationSupported(operation);
	}

	@Override
	protected int onPerformDifferentialSync()
	{
		return fileFetcher.fetchDiffSyncMetaData();
	}

	@Override
	protected int startSynchronization(int reason)
	{
		int rv = 3;
		if(reason == 0)
		{
			if(sourceToken != null && sourceToken.getDeviceId() != null)
			{
				rv = fileFetcher.fetchMetaData();
			}
		}
		else if(reason == 1)
		{
			rv = fileFetcher.fetchDiffSyncMetaData();
		}

		return rv;
	}

}
