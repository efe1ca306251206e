/*
 * Provides a single SQLiteOpenHelper for the CSP database file. An existing file is opened
 * directly with NO_LOCALIZED_COLLATORS, which skips the helper's version handling. A missing file
 * is created through the helper, whose onCreate runs each statement of CspSqlConstants.sql in
 * array order.
 */
package com.zenrivio.csp.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.common.Constants;
import com.zenrivio.csp.common.logging.Tracer;

import java.io.File;

public class CspDbOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "CspDbOpenHelper";
	private static CspDbOpenHelper instance = null;

	static Context mContext;

	private CspDbOpenHelper(Context context) {
		super(context, Constants.CSP_DB, null, Constants.CSP_DB_VERSION);
	}

	public static CspDbOpenHelper getInstance(Context context) {
		// Each call replaces the stored context. getWritableDatabase uses this latest context even
		// though the helper was built with the first one.
		mContext = context;
		if (instance == null) {
			instance = new CspDbOpenHelper(context);
		}

		return instance;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase sqliteDatabase = null;
		File databaseFile = mContext.getDatabasePath(Constants.CSP_DB);
		if (databaseFile != null && databaseFile.exists()) {
			sqliteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			try {
				sqliteDatabase = super.getWritableDatabase();
			} catch (RuntimeException e) {
				// onCreate failed: the file left behind would be opened above as complete.
				mContext.deleteDatabase(Constants.CSP_DB);
				throw e;
			}
		}

		return sqliteDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The first failing statement skips the rest; the exception is logged and rethrown.
		try {
			String sql[] = CspSqlConstants.sql;
			if (sql != null && sql.length > 0) {
				int len = sql.length;
				for (int i = 0; i < len; i++) {
					db.execSQL(sql[i]);
				}
			}
		} catch (Exception e) {
			Tracer.e(TAG, "Exception in onCreate :" + e.getMessage());
			throw new RuntimeException(e);
		}

	}

	/**
	 * Left empty; an existing file is opened without the helper, so getWritableDatabase never
	 * reaches this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Lets the next getInstance build a fresh helper; CspDatabase.resetDBConnection calls it.
	 */
	public void reset() {
		instance = null;
	}

}
