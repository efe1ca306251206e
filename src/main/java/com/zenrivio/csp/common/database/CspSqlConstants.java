package com.zenrivio.csp.common.database;

import com.zenrivio.csp.common.Constants;

/**
 * Statements that create csp.db, run in order by CspDbOpenHelper.onCreate.
 */
public class CspSqlConstants {

	public static final String[] sql = { Constants.CREATE_DUMMY_TABLE };
}
