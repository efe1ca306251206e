package com.zenrivio.csp.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database helpers of the CSP client.
 */
public class DBUtils {

	/**
	 * Creates (or opens) the database name in the app's database folder, runs the statements in
	 * order and closes it.
	 */
	public static void createTempDB(Context context, String name, String[] sql) {
		SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		try {
			for (String statement : sql) {
				db.execSQL(statement);
			}
		} finally {
			db.close();
		}
	}
}
