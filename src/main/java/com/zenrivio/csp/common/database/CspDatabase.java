/*
 * Shares one static SQLiteDatabase among all CspDatabase instances and counts how many opens are
 * outstanding. openDB increments the count, and only the first open asks CspDbOpenHelper for the
 * connection. closeDB decrements it, and the connection is closed only when the count reaches
 * zero. The record and query methods all use that static connection, so openDB must succeed before
 * any of them is called.
 */
package com.zenrivio.csp.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenrivio.csp.common.Constants;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.utils.FileUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class CspDatabase {
	private static final String TAG = "CspDatabase";
	private static SQLiteDatabase db = null;
	private static AtomicInteger dbOpenCounter = new AtomicInteger();

	/**
	 * To Perform Shut Down of database connection(release db instance)
	 * */
	private static synchronized boolean closeDBConnection() {
		try {
			// With two opens outstanding, the first close leaves the count at 1 and the database
			// open, and the second brings it to 0 and closes it. An extra close drives the count
			// below zero, so it is reset to 0.
			if (dbOpenCounter.decrementAndGet() <= 0) {
				if (null != db && db.isOpen()) {
					db.close();
				}
				dbOpenCounter.set(0);
			}
			return true;
		} catch (Exception e) {
			Tracer.e(TAG, "Exception at closeDBConnection : " + e.getMessage());
			return false;
		}
	}

	/**
	 * To Perform initialisation of database connection
	 * */
	private static synchronized SQLiteDatabase openDBConnection(Context context) {
		try {
			if (dbOpenCounter.incrementAndGet() == 1) {
				db = CspDbOpenHelper.getInstance(context).getWritableDatabase();
			}
		} catch (Exception e) {
			db = null;
			Tracer.e(TAG, "Exception at openDBConnection : " + e.getMessage());
		}
		// A failed first open resets the count to 0. The next openDB then tries again instead of
		// reaching a count of 2 and skipping the open.
		if (db == null) {
			dbOpenCounter.set(0);
		}
		return db;
	}

	public boolean closeDB() {
		return closeDBConnection();
	}

	public long deleteRecord(String tableName, String whereClause,
			String[] whereArgs) {
		return db.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * To Perform Integrity Check() of database, if database file is corrupted
	 * it will be recreated(delete + recreate)
	 * */
	public void doIntegrityCheck(Context context) {
		// Integrity is checked only on API level 11 and later. The file is replaced only if its
		// deletion succeeds, and the open count is left unchanged.
		if (Build.VERSION.SDK_INT >= 11) {
			if (db != null && !db.isDatabaseIntegrityOk()) {
				Tracer.e(TAG, "DB found corrupted, going to recreate");
				String dbFilePath = context.getDatabasePath(
						Constants.CSP_DB).getAbsolutePath();
				if (FileUtils.deleteFile(dbFilePath)) {
					Tracer.d(TAG, "Corrupted DB deleted successfully");
					if (db != null && db.isOpen()) {
						db.close();
					}
					db = CspDbOpenHelper.getInstance(context).getWritableDatabase();
					Tracer.d(TAG, "DB file recreated successfully");
				}
			}
		}
	}

	public void executeSQL(String sql, String args[]) {
		if (args == null) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, args);
		}
	}

	public Cursor getCursor(String selectSql, String[] args) {
		return db.rawQuery(selectSql, args);
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public long insertRecord(String tableName, ContentValues cv) {
		return db.insert(tableName, null, cv);
	}

	public boolean openDB(Context context) {
		openDBConnection(context);
		if (null != db) {
			return true;
		} else {
			Tracer.i(TAG, "openDB Failed");
			return false;
		}
	}

	public long replaceRecord(String tableName, ContentValues cv) {
		return db.replace(tableName, null, cv);
	}

	/**
	 * To Perform shutdown and initialisation of database connection
	 * */
	public void resetDBConnection(Context context) {
		// Also clears the helper singleton, so the next openDB, now counting from zero, builds a
		// new CspDbOpenHelper.
		try {
			CspDbOpenHelper.getInstance(context).reset();
			dbOpenCounter.set(0);
			if (null != db && db.isOpen()) {
				db.close();
			}
			db = null;
		} catch (Exception e) {
			Tracer.e(TAG,
					"Exception at resetDBConnection : " + e.getMessage());
		}
	}

	public long updateRecord(String tableName, ContentValues cv,
			String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}
}
