/*
 * Facebook storage that reuses the base persistence. Its only change is that every source token
 * filled from a cursor receives the app id and secret from FBConstants.CONFIG. The other two
 * overrides delegate unchanged.
 */
package com.zenrivio.source.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.utils.SourceToken;

/*
 * Persistent storage for facebook
 */
public class FBPersistentDataStorage extends PersistentDataStorage {

	public FBPersistentDataStorage(Context context, FacebookSyncSource source) {
		super(context, source);
	}

	@Override
	protected void fillSourceToken(SourceToken sToken, Cursor c) {
		// The base fill runs first, so the configured id and secret overwrite any values it read
		// from the cursor.
		super.fillSourceToken(sToken, c);
		sToken.setServiceKey(FBConstants.CONFIG.APP_ID);
		sToken.setServiceSecret(FBConstants.CONFIG.APP_SECREAT);
	}

	@Override
	protected FileEntity getCursorAsFileEntity(Cursor c, FileEntity file) {
		return super.getCursorAsFileEntity(c, file);
	}

	@Override
	protected ContentValues getFileEntityAsContentValues(FileEntity file) {
		return super.getFileEntityAsContentValues(file);
	}
}
