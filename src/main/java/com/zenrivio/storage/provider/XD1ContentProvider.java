/*
 * Serves an SQLite database, reached through XD1DatabaseHelper, as a content provider. A static
 * UriMatcher turns each URI into an integer code, and query, insert, update, delete and bulkInsert
 * each switch on that code to pick a table. The "/#" forms narrow the operation to one row through
 * an id clause built from the last path segment. A few codes, and a few magic selection strings,
 * go instead to private raw-SQL helpers for duplicate-file joins, tag counts, the largest
 * correlation id and cleanup of missed files. Writes to file_list set a dirty flag and a data2
 * timestamp, and successful writes call notifyChange so cursors registered by query can refresh.
 * onCreate must run before any other entry point, because they all read dbHelper.
 */
package com.zenrivio.storage.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class XD1ContentProvider extends ContentProvider {

    private static final String logTag = XD1ContentProvider.class.getSimpleName();
    /**
     * Built with -1 as the no-match code, so any unregistered URI reaches the default branch of
     * each switch below.
     */
    private static UriMatcher uriMatcher = new UriMatcher(-1);
    private XD1DatabaseHelper dbHelper;

    /**
     * Match codes. Most tables have a collection code followed by its "/#" single-row code, one
     * higher. Codes 35 to 38 stand alone and have no row form.
     */
    private static final int FILE_LIST = 1;
    private static final int FILE_LIST_ID = 2;
    private static final int NAMEVALUE = 3;
    private static final int NAMEVALUE_ID = 4;
    private static final int MONITOR_EXT = 7;
    private static final int MONITOR_EXT_ID = 8;
    private static final int WATCH_PATH = 9;
    private static final int WATCH_PATH_ID = 10;
    private static final int FILES_PATHS = 11;
    private static final int FILES_PATHS_ID = 12;
    private static final int SOURCES = 13;
    private static final int SOURCES_ID = 14;
    private static final int SYNC_EMAIL = 15;
    private static final int SYNC_EMAIL_ID = 16;
    private static final int RENAME_ENTRY = 17;
    private static final int RENAME_ENTRY_ID = 18;
    private static final int DATA = 19;
    private static final int DATA_ID = 20;
    private static final int MIMETYPE = 21;
    private static final int MIMETYPE_ID = 22;
    private static final int SOURCES_SYNC_DATA = 23;
    private static final int SOURCES_SYNC_DATA_ID = 24;
    private static final int FILE_METATAG = 25;
    private static final int FILE_METATAG_ID = 26;
    private static final int FILE_USERTAG = 27;
    private static final int FILE_USERTAG_ID = 28;
    private static final int FILE_SCANTAG = 29;
    private static final int FILE_SCANTAG_ID = 30;
    private static final int FILE_CORRELATION_LINKS = 31;
    private static final int FILE_CORRELATION_LINKS_ID = 32;
    private static final int FACEBOOK_MAP = 33;
    private static final int FACEBOOK_MAP_ID = 34;
    private static final int METHOD_DELETE_MISSED_FILES = 35;
    private static final int DUPLICATE_FILE = 36;
    private static final int FILE_LIST_WITH_DUP_COUNT = 37;
    private static final int FILE_DUPLICATE_FILE_ALL = 38;

    static {
        // Every URI shares one authority. The "#" wildcard matches only digits, so the
        // "deleteMissed" and "DupCount" sub paths under file_list never fall into FILE_LIST_ID.
        uriMatcher.addURI("mcafee.xd1", "file_list", FILE_LIST);
        uriMatcher.addURI("mcafee.xd1", "file_list/#", FILE_LIST_ID);
        uriMatcher.addURI("mcafee.xd1", "file_list/deleteMissed", METHOD_DELETE_MISSED_FILES);

        uriMatcher.addURI("mcafee.xd1", "name_value", NAMEVALUE);
        uriMatcher.addURI("mcafee.xd1", "name_value/#", NAMEVALUE_ID);

        uriMatcher.addURI("mcafee.xd1", "monitor_ext", MONITOR_EXT);
        uriMatcher.addURI("mcafee.xd1", "monitor_ext/#", MONITOR_EXT_ID);

        uriMatcher.addURI("mcafee.xd1", "watch_path", WATCH_PATH);
        uriMatcher.addURI("mcafee.xd1", "watch_path/#", WATCH_PATH_ID);

        uriMatcher.addURI("mcafee.xd1", "files_paths", FILES_PATHS);
        uriMatcher.addURI("mcafee.xd1", "files_paths/#", FILES_PATHS_ID);

        uriMatcher.addURI("mcafee.xd1", "sources", SOURCES);
        uriMatcher.addURI("mcafee.xd1", "sources/#", SOURCES_ID);

        uriMatcher.addURI("mcafee.xd1", "sync_email_table", SYNC_EMAIL);
        uriMatcher.addURI("mcafee.xd1", "sync_email_table/#", SYNC_EMAIL_ID);

        uriMatcher.addURI("mcafee.xd1", "rename_entry_table", RENAME_ENTRY);
        uriMatcher.addURI("mcafee.xd1", "rename_entry_table/#", RENAME_ENTRY_ID);

        uriMatcher.addURI("mcafee.xd1", "data", DATA);
        uriMatcher.addURI("mcafee.xd1", "data/#", DATA_ID);

        uriMatcher.addURI("mcafee.xd1", "mimetype", MIMETYPE);
        uriMatcher.addURI("mcafee.xd1", "mimetype/#", MIMETYPE_ID);

        uriMatcher.addURI("mcafee.xd1", "sources_sync_data", SOURCES_SYNC_DATA);
        uriMatcher.addURI("mcafee.xd1", "sources_sync_data/#", SOURCES_SYNC_DATA_ID);

        uriMatcher.addURI("mcafee.xd1", "file_metaTag", FILE_METATAG);
        uriMatcher.addURI("mcafee.xd1", "file_metaTag/#", FILE_METATAG_ID);

        uriMatcher.addURI("mcafee.xd1", "file_userTag", FILE_USERTAG);
        uriMatcher.addURI("mcafee.xd1", "file_userTag/#", FILE_USERTAG_ID);

        uriMatcher.addURI("mcafee.xd1", "file_scanTag", FILE_SCANTAG);
        uriMatcher.addURI("mcafee.xd1", "file_scanTag/#", FILE_SCANTAG_ID);

        uriMatcher.addURI("mcafee.xd1", "correlation_Links", FILE_CORRELATION_LINKS);
        uriMatcher.addURI("mcafee.xd1", "correlation_Links/#", FILE_CORRELATION_LINKS_ID);

        uriMatcher.addURI("mcafee.xd1", "facebook_Map", FACEBOOK_MAP);
        uriMatcher.addURI("mcafee.xd1", "facebook_Map/#", FACEBOOK_MAP_ID);

        // Duplicate_File has no "/#" form. Its collection URI and its "AllDuplicate" sub path lead
        // to different joins in query: one keyed on the duplicate side, one on the source side.
        uriMatcher.addURI("mcafee.xd1", "Duplicate_File", DUPLICATE_FILE);
        uriMatcher.addURI("mcafee.xd1", "file_list/DupCount", FILE_LIST_WITH_DUP_COUNT);
        uriMatcher.addURI("mcafee.xd1", "Duplicate_File/AllDuplicate", FILE_DUPLICATE_FILE_ALL);
    }

    /**
     * Yields one row with the single column correlationId. On an empty correlation_Links table,
     * max() still returns one row, holding NULL.
     */
    private Cursor getMaxCorrelationId(SQLiteDatabase db) {

        String query = "select max(correlation_id) as correlationId from correlation_Links";
        Cursor cursor = db.rawQuery(query, null);
        return cursor;
    }

    /**
     * The projection array carries the argument here, not column names. Its first element is a
     * prefix matched against file_list.lastmodified; a projection of {"abc"} binds LIKE 'abc%'.
     */
    private Cursor getTagCountsForDate(SQLiteDatabase db, String projection[]) {

        // With a null or empty projection, the local stays null, and String.valueOf below binds
        // the four-character text null as the prefix.
        String selectionArgs = (null != projection && 0 < projection.length ? projection[0] : null);
        // Counts user tags per tagValue, only for files whose lastmodified starts with the prefix.
        // A tag row pairs with a file when both deviceId and fileBasicID=fileId match. The most
        // frequent tag comes first.
        String query = "SELECT  mc.tagValue, COUNT(mc.tagValue )  AS TagCount "
                + "FROM file_userTag AS mc "
                + "JOIN file_list AS uc ON mc.deviceId=uc.deviceId"
                + " AND mc.fileBasicID=uc.fileId"
                + " WHERE uc.lastmodified LIKE ? || '%'"
                + " GROUP BY "
                + "mc.tagValue"
                + " ORDER BY  TagCount  DESC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selectionArgs)});
        return cursor;
    }

    /**
     * Source-side duplicate listing: one row per file_list entry that is the source of at least
     * one Duplicate_File record, with its duplicates packed into one text column.
     */
    private Cursor getDuplicateFilesBySource(
            SQLiteDatabase db, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        String columns = "*";
        if (null != projection) {
            // Projection names are joined verbatim with commas. With no projection, every column
            // of both joined tables is selected, followed by the aggregate column.
            columns = StringUtils.joinArray(projection, ",");
        }
        // Each duplicate becomes "deviceId_fileId", and the pairs are joined with commas.
        // Duplicates (d2, 7) and (d3, 9) give duplicate_files = "d2_7,d3_9".
        columns += ",group_concat(duplicateDeviceId || '_' || duplicateFileId,',' ) as duplicate_files";
        String query = "select " + columns + " from file_list fl "
                + "inner join Duplicate_File df on df.srcDeviceId = fl.deviceId and df.srcTid = fl.fileId ";

        if (selection != null && !selection.isEmpty()) {
            query += " where " + selection;
        }
        // The GROUP BY comes after the caller's WHERE, so the selection filters duplicate rows
        // before they are concatenated. The result has one row per source device and file id pair.
        query += " group by df.srcDeviceId,df.srcTid ";

        if (sortOrder != null && !sortOrder.isEmpty()) {
            query += " order by " + sortOrder;
        }

        LogRouter.verbose(logTag, "getDuplicateFiles( query=) " + query);

        Cursor cursor;
        // Any failure in building or running the SQL is printed and turned into a null cursor
        // rather than thrown to the caller.
        try {
            cursor = db.rawQuery(query, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        // getCount makes the query run now; a null cursor is logged with a count of 0.
        LogRouter.verbose(logTag, "getDuplicateFiles() cursor count" + (cursor != null ? cursor.getCount() : 0));
        return cursor;
    }

    /**
     * Method to build a selection query which includes row id
     */
    private String buildIdSelection(Uri uri, String where, String idCol) {
        // Starts empty, and stays empty if the last segment doesn't parse. Because the matcher
        // only lets digits through, parsing fails only when the digits exceed the long range.
        String idString = "";
        try {
            long id = Long.parseLong(uri.getLastPathSegment());
            // Joins the id clause and the caller's where in parentheses, so an OR inside where
            // can't escape the id. An id of 42 with where "deleted = 0" gives "(_id = 42) AND
            // (deleted = 0)".
            if (null != where && !TextUtils.isEmpty(where)) {
                StringBuilder builder = new StringBuilder();
                builder.append("(").append(idCol).append(" = ").append(id).append(") AND (").append(where).append(")");
                idString = builder.toString();
            } else {
                idString = idCol + " = " + id;
            }
        } catch (NumberFormatException e) {
            ExceptionLogger.logException(logTag, e);
        }

        return idString;
    }

    /**
     * Reads column 0 of each row as a file system path and deletes that file, skipping null or
     * empty paths. The method owns the cursor and always closes it, even when a delete throws.
     */
    private void deleteFilesInCursor(Cursor cursor) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(0);
                    // The result of File.delete is ignored, so a path that no longer exists is
                    // simply passed over.
                    if (!TextUtils.isEmpty(filePath)) new File(filePath).delete();
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Absent means false. Android's getBooleanQueryParameter treats "false" and "0" (in any case)
     * as false and any other value as true.
     */
    private boolean isCallerSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
    }

    /**
     * Removes file_list rows for this device whose fileId has no row with the same _id in
     * files_paths. It returns the total number of file_list rows deleted.
     */
    private int deleteMissedFiles(SQLiteDatabase db) {
        final String LEFT_JOIN_FILE_LIST_ADD_SINGLE_COLUMN = "select distinct a.fileId from file_list "
                + "a left join files_paths b on b._id = a.fileId where a.deviceId=? and b._id is null ";

        // Only rows whose deviceId equals the cached device id from SyncStateManager are checked
        // for a missing files_paths entry.
        Cursor cursor = db.rawQuery(LEFT_JOIN_FILE_LIST_ADD_SINGLE_COLUMN,
                new String[]{SyncStateManager.getInstance(getContext()).getCachedDeviceId()});
        int ret = 0;
        while (cursor.moveToNext()) {
            // The delete matches on fileId alone, so every file_list row with that fileId goes,
            // whatever its deviceId. Each per-id count is added to ret.
            ret += db.delete("file_list", "fileId=?", new String[]{cursor.getString(0)});
        }
        // Logs the number of distinct orphan ids found, which can be lower than ret when one
        // fileId appears on several rows.
        LogRouter.debug(logTag, "deleteMissedFiles count=" + cursor.getCount());
        cursor.close();

        return ret;
    }

    /**
     * Lists non-deleted files whose data2 (the millisecond stamp set on insert) is greater than
     * selectionArgs[0], oldest first. The caller must supply at least one argument, because
     * element 0 is read without a length check.
     */
    private Cursor getFilesModifiedAfter(SQLiteDatabase db, String selectionArgs[]) {

        String query = "SELECT deviceId,fileId,mimetype"
                + " FROM file_list WHERE data2 > CAST(? AS NUMERIC)"
                + " AND deleted = 0"
                + " ORDER BY data2 ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selectionArgs[0])});
        return cursor;
    }

    /**
     * Duplicate-side listing: one row per Duplicate_File record, joined to the file_list row it
     * names as the duplicate. There is no grouping, so a file listed as a duplicate of several
     * sources appears once per source.
     */
    private Cursor getDuplicateFilesByDuplicate(
            SQLiteDatabase db, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        String columns = "*";
        if (null != projection) {
            columns = StringUtils.joinArray(projection, ",");
        }
        String query = "select " + columns + " from file_list fl "
                + "inner join Duplicate_File df on df.duplicateDeviceId = fl.deviceId and df.duplicateFileId = fl.fileId  ";
        if (selection != null && !selection.isEmpty()) {
            query += " where " + selection;
        }
        if (sortOrder != null && !sortOrder.isEmpty()) {
            query += " order by " + sortOrder;
        }

        LogRouter.verbose(logTag, "getDuplicateFiles( query=) " + query);

        // As in the source-side helper, SQL errors are swallowed and a null cursor is returned.
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        LogRouter.verbose(logTag, "getDuplicateFiles() cursor count" + (cursor != null ? cursor.getCount() : 0));
        return cursor;
    }

    /**
     * Lists files with their duplicate statistics. Projection, selection and sortOrder are pasted
     * into the SQL unchecked; a null selection or sortOrder is concatenated as the text null.
     */
    private Cursor getFileListWithDupCount(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The left join keeps files that have no duplicates. count() of a column skips NULLs, so
        // such a file gets duplicateCount 0 and srcCount 0 rather than 1. A file with three
        // duplicate rows spread over two devices gets duplicateCount 3 and srcCount 2, and
        // total_size sums sizeinbytes over those joined rows.
        String query = "select " + StringUtils.joinArray(projection, ",") + " "
                + ",count(df.DuplicateDeviceId) as duplicateCount,count(distinct df.DuplicateDeviceId) as srcCount,sum(sizeinbytes) as total_size "
                + " from file_list fl left join Duplicate_File df on df.srcDeviceId = fl.deviceId and df.srcTid = fl.fileId "
                + " where " + selection + " group by fl.deviceId,fl.fileId  order by " + sortOrder;

        LogRouter.verbose(logTag, "getFileListWithDupCount( query=) " + query);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogRouter.verbose(logTag, "getFileListWithDupCount() cursor count=" + (cursor != null ? cursor.getCount() : 0));
        return cursor;
    }

    /**
     * Batch insert for file_list, files_paths and Duplicate_File, each run inside one transaction.
     * Any other URI goes to the framework default, which calls insert once per value.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = 0;

        switch (uriMatcher.match(uri)) {
            case FILE_LIST: {
                LogRouter.debug(logTag, "Bulk Insert FILELIST");
                // All rows of the batch commit together in endTransaction. ret reports the array
                // length, not the rows stored, because db.insert returns -1 on a failed row
                // instead of throwing.
                db.beginTransaction();
                try {
                    int len = values.length;
                    for (int i = 0; i < len; ++i) {
                        // The caller's ContentValues are changed in place. Any client-supplied
                        // dirty value is dropped and replaced, so only the sync-adapter flag
                        // decides it.
                        ContentValues aValues = values[i];
                        // filter unwanted key
                        if (aValues.containsKey("dirty"))
                            aValues.remove("dirty");
                        // insert into db
                        if (isCallerSyncAdapter(uri))
                            aValues.put("dirty", 0);
                        else aValues.put("dirty", 1);
                        // Every row gets the same kind of stamp, in milliseconds.
                        // getFilesModifiedAfter compares data2 against this value.
                        aValues.put("data2", System.currentTimeMillis());
                        db.insert("file_list", null, aValues);
                    }
                    db.setTransactionSuccessful();
                    Context context = getContext();
                    // The notification goes out before endTransaction commits, so an observer that
                    // queries at once may still see the old rows.
                    context.getContentResolver().notifyChange(uri, null);
                    ret = values.length;
                } finally {
                    db.endTransaction();
                }
                break;
            }
            case FILES_PATHS: {
                db.beginTransaction();
                try {
                    int len = values.length;
                    for (int j = 0; j < len; ++j) {
                        db.insert("files_paths", null, values[j]);
                    }
                    db.setTransactionSuccessful();
                    Context context = getContext();
                    context.getContentResolver().notifyChange(uri, null);
                    ret = values.length;
                } finally {
                    db.endTransaction();
                }
                break;
            }
            // Duplicate_File batches store rows without calling notifyChange.
            case DUPLICATE_FILE: {
                db.beginTransaction();
                try {
                    int len = values.length;
                    for (int j = 0; j < len; ++j) {
                        db.insert("Duplicate_File", null, values[j]);
                    }
                    db.setTransactionSuccessful();
                    ret = values.length;
                } finally {
                    db.endTransaction();
                }
                break;
            }
            default: {
                // The default implementation inserts one row at a time through insert and returns
                // the array length.
                ret = super.bulkInsert(uri, values);
            }
        }
        return ret;
    }

    /**
     * Picks the table and clause from the URI and deletes the rows. file_list deletes also remove
     * the files on disk that the rows point to. It returns the number of rows removed and notifies
     * observers only when that number is positive.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        int numRowsDeleted = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            String table = null;
            String selection = where;

            switch (uriMatcher.match(uri)) {
                case FILE_LIST_ID:
                case FILE_LIST: {
                    // For a "/#" URI the caller's where is thrown away and replaced by the id
                    // clause, unlike query and update, which AND the two together. whereArgs are
                    // still passed through.
                    if (FILE_LIST_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    //Get the files URI to be deleted and get their actual value
                    //delete the actual file in a thread
                    final Cursor cursor = db.query("file_list", new String[]{"_data"}, selection, whereArgs, null, null, null);
                    // Runs the path query on this thread, before db.delete below removes those
                    // same rows. Without this, the background thread could run the query after the
                    // rows were already gone.
                    cursor.getCount();
                    // The thread takes ownership of the cursor; deleteFilesInCursor closes it when
                    // done.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deleteFilesInCursor(cursor);
                        }
                    }).start();
                    table = "file_list";
                    break;
                }
                case METHOD_DELETE_MISSED_FILES:
                    // Returns straight away, so this path sends no change notification.
                    return deleteMissedFiles(db);
                case DUPLICATE_FILE:
                    table = "Duplicate_File";
                    break;
                case NAMEVALUE_ID:
                case NAMEVALUE: {
                    if (NAMEVALUE_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    table = "name_value";
                    break;
                }
                case WATCH_PATH_ID:
                case WATCH_PATH: {
                    if (WATCH_PATH_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    LogRouter.error(logTag, "deleting watchpath");
                    table = "watch_path";
                    break;
                }
                case FILES_PATHS_ID:
                case FILES_PATHS: {
                    if (FILES_PATHS_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    table = "files_paths";
                    break;
                }
                case SOURCES_ID:
                case SOURCES: {
                    if (SOURCES_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    table = "sources";
                    break;
                }
                case SYNC_EMAIL_ID:
                case SYNC_EMAIL: {
                    if (SYNC_EMAIL_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        // The single-row column for sync_email_table is "__id", the same one query
                        // and update use for this table.
                        selection = "__id = " + rowId;
                    }
                    table = "sync_email_table";
                    break;
                }
                case RENAME_ENTRY_ID:
                case RENAME_ENTRY: {
                    if (RENAME_ENTRY_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        // rename_entry_table keys single rows on renameID instead of _id.
                        selection = "renameID = " + rowId;
                    }
                    table = "rename_entry_table";
                    break;
                }
                case DATA_ID:
                case DATA: {
                    if (DATA_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    table = "data";
                    break;
                }
                case MIMETYPE_ID:
                case MIMETYPE: {
                    if (MIMETYPE_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    table = "mimetype";
                    break;
                }
                case SOURCES_SYNC_DATA_ID:
                case SOURCES_SYNC_DATA: {
                    if (SOURCES_SYNC_DATA_ID == uriMatcher.match(uri)) {
                        long rowId = Long.parseLong(uri.getLastPathSegment());
                        selection = "_id = " + rowId;
                    }
                    table = "sources_sync_data";
                    break;
                }
                // The tag, correlation and map tables only delete through their collection URI.
                // Their "/#" URIs fall to the default branch and delete nothing.
                case FILE_METATAG: {
                    table = "file_metaTag";
                    break;
                }
                case FILE_USERTAG: {
                    table = "file_userTag";
                    break;
                }
                case FILE_SCANTAG: {
                    table = "file_scanTag";
                    break;
                }
                case FILE_CORRELATION_LINKS: {
                    table = "correlation_Links";
                    break;
                }
                case FACEBOOK_MAP: {
                    table = "facebook_Map";
                    break;
                }
                // Unmatched URIs return 0 without touching the database or notifying.
                default: {
                    return numRowsDeleted;
                }
            }//END OF SWITCH

            // Observers are notified only after at least one row is actually removed.
            numRowsDeleted = db.delete(table, selection, whereArgs);
            if (numRowsDeleted <= 0) {
                return numRowsDeleted;
            }
        } catch (Exception e) {
            LogRouter.error(logTag, "Error in content provider delete() " + uri + " where=" + where);
            ExceptionLogger.logException(logTag, e);
            return 0;
        }
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
        return numRowsDeleted;
    }

    /**
     * Every matched code, including the single-row ones, maps to the ".dir/" form of the prefix
     * followed by the table name. Codes without a case, such as the duplicate and deleteMissed
     * URIs, return null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        String prefix = "vnd.mcafee.cursor";
        String suffix;
        switch (uriMatcher.match(uri)) {
            case FILE_LIST:
            case FILE_LIST_ID: {
                suffix = "file_list";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case NAMEVALUE:
            case NAMEVALUE_ID: {
                suffix = "name_value";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case MONITOR_EXT:
            case MONITOR_EXT_ID: {
                suffix = "monitor_ext";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case WATCH_PATH:
            case WATCH_PATH_ID: {
                suffix = "watch_path";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case FILES_PATHS:
            case FILES_PATHS_ID: {
                suffix = "files_paths";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case SOURCES:
            case SOURCES_ID: {
                suffix = "sources";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case SYNC_EMAIL:
            case SYNC_EMAIL_ID: {
                suffix = "sync_email_table";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case RENAME_ENTRY:
            case RENAME_ENTRY_ID: {
                suffix = "rename_entry_table";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case DATA:
            case DATA_ID: {
                suffix = "data";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case MIMETYPE:
            case MIMETYPE_ID: {
                suffix = "mimetype";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case SOURCES_SYNC_DATA:
            case SOURCES_SYNC_DATA_ID: {
                suffix = "sources_sync_data";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case FILE_METATAG:
            case FILE_METATAG_ID: {
                suffix = "file_metaTag";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case FILE_USERTAG:
            case FILE_USERTAG_ID: {
                suffix = "file_userTag";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case FILE_SCANTAG:
            case FILE_SCANTAG_ID: {
                suffix = "file_scanTag";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case FILE_CORRELATION_LINKS:
            case FILE_CORRELATION_LINKS_ID: {
                suffix = "correlation_Links";
                type = prefix + ".dir/" + suffix;
                break;
            }
            case FACEBOOK_MAP:
            case FACEBOOK_MAP_ID: {
                suffix = "facebook_Map";
                type = prefix + ".dir/" + suffix;
                break;
            }

        }//END OF SWITCH

        return type;
    }

    /**
     * Only collection URIs are accepted; a "/#" URI or an unknown one returns null. The new row
     * URI is built from the contract's CONTENT_URI for that table, not from the incoming URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initValues) {
        long rowId = 0;
        Uri newUri = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = null;
        String table = null;
        Uri baseUri = null;

        switch (uriMatcher.match(uri)) {
            case FILE_LIST:
                table = "file_list";
                baseUri = ProviderContracts.FileList2.CONTENT_URI;
                values = initValues;
                // As in bulkInsert, the caller's values are changed in place. dirty is 0 only for
                // sync-adapter callers, and data2 gets the current time in milliseconds.
                if (values.containsKey("dirty"))
                    values.remove("dirty");

                if (isCallerSyncAdapter(uri)) values.put("dirty", 0);
                else values.put("dirty", 1);
                values.put("data2", System.currentTimeMillis());
                break;
            case NAMEVALUE:
                table = "name_value";
                baseUri = ProviderContracts.NameValue.CONTENT_URI;
                values = initValues;
                break;
            case MONITOR_EXT:
                table = "monitor_ext";
                baseUri = ProviderContracts.MonitorExt.CONTENT_URI;
                values = initValues;
                break;
            case WATCH_PATH:
                table = "watch_path";
                baseUri = ProviderContracts.WatchPath.CONTENT_URI;
                values = initValues;
                break;
            case FILES_PATHS:
                table = "files_paths";
                baseUri = ProviderContracts.FilesPaths.CONTENT_URI;
                values = initValues;
                break;
            case SOURCES:
                table = "sources";
                baseUri = ProviderContracts.Sources.CONTENT_URI;
                values = initValues;
                break;
            case SYNC_EMAIL:
                table = "sync_email_table";
                baseUri = ProviderContracts.SyncEmail.CONTENT_URI;
                values = initValues;
                break;
            case RENAME_ENTRY:
                table = "rename_entry_table";
                baseUri = ProviderContracts.RenameEntry.CONTENT_URI;
                values = initValues;
                break;
            case DATA:
                table = "data";
                baseUri = ProviderContracts.Data.CONTENT_URI;
                values = initValues;
                break;
            case MIMETYPE:
                table = "mimetype";
                baseUri = ProviderContracts.MimeType.CONTENT_URI;
                values = initValues;
                break;
            case SOURCES_SYNC_DATA:
                table = "sources_sync_data";
                baseUri = ProviderContracts.SourcesSyncData.CONTENT_URI;
                values = initValues;
                break;
            case FILE_METATAG:
                table = "file_metaTag";
                baseUri = ProviderContracts.MetaTag.CONTENT_URI;
                values = initValues;
                break;
            case FILE_USERTAG:
                table = "file_userTag";
                baseUri = ProviderContracts.UserTag.CONTENT_URI;
                values = initValues;
                break;
            case FILE_SCANTAG:
                table = "file_scanTag";
                baseUri = ProviderContracts.ScanTag.CONTENT_URI;
                values = initValues;
                break;
            case FILE_CORRELATION_LINKS:
                table = "correlation_Links";
                baseUri = ProviderContracts.CorrelationLink.CONTENT_URI;
                values = initValues;
                break;
            case FACEBOOK_MAP:
                table = "facebook_Map";
                baseUri = ProviderContracts.FacebookMap.CONTENT_URI;
                values = initValues;
                break;
            case DUPLICATE_FILE:
                table = "Duplicate_File";
                baseUri = ProviderContracts.DuplicateFile.CONTENT_URI;
                values = initValues;
                break;
            default:
                return null;

        }//END OF SWITCH

        // db.insert returns -1 on failure. The URI is built either way, so a failed insert still
        // returns a URI ending in "-1", with no notification.
        rowId = db.insert(table, null, values);
        // A rowId of 15 gives the contract's CONTENT_URI with "/15" appended.
        newUri = baseUri.buildUpon().appendPath(String.valueOf(rowId)).build();
        if (rowId > 0) {
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            // Notifies the new row's URI. Cursors registered on the collection URI hear it too,
            // because setNotificationUri also watches descendant URIs.
            contentResolver.notifyChange(newUri, null);
        }

        return newUri;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here. The database itself opens later, the first time another
        // method calls getWritableDatabase.
        dbHelper = new XD1DatabaseHelper(getContext());
        return true;
    }

    /**
     * Opens the file behind a single file_list row. Any other URI returns null.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case FILE_LIST_ID: {
                try {
                    // Goes through this provider's own query, so the row is chosen by the "_id =
                    // n" clause that buildIdSelection builds.
                    cursor = query(uri, new String[]{"_data"},
                            null, null, null);
                    int count = (cursor != null) ? cursor.getCount() : 0;
                    // Exactly one row must match. No row and several rows each throw
                    // FileNotFoundException with their own message.
                    if (count != 1) {
                        // If there is not exactly one result, throw an
                        // appropriate exception.
                        if (count == 0) {
                            throw new FileNotFoundException("No entry for " + uri);
                        }
                        throw new FileNotFoundException("Multiple items at " + uri);
                    }
                    cursor.moveToFirst();
                    int i = cursor.getColumnIndex("_data");
                    // A missing _data column or a null path returns null instead of throwing.
                    String path = (i >= 0 ? cursor.getString(i) : null);
                    if (path == null) {
                        cursor.close();
                        return null;
                    }
                    cursor.close();
                    // openFileHelper looks up "_data" again through query and opens that path in
                    // the requested mode.
                    return openFileHelper(uri, mode);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            default: {
                return null;
            }

        }
    }

    /**
     * Resolves the table and where clause from the URI, or runs a special helper. The result is
     * registered for change notification on the incoming URI, except for the three duplicate URIs,
     * which return their helper's cursor directly.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A writable handle is used even for reads, the same one the write methods get.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        String where = selection;
        String limit;
        Cursor cursor = null;
        final int matchResult = uriMatcher.match(uri);
        // The optional KEY_LIMIT query parameter is passed as the SQL LIMIT; when it is absent,
        // the limit is null and every row is returned.
        limit = uri.getQueryParameter("KEY_LIMIT");
        LogRouter.verbose(logTag, "query match=" + matchResult + " aUri=" + uri + "where" + selection);
        switch (matchResult) {
            // Each "/#" case sets the combined id clause and then falls through, without a break,
            // into its collection case, which picks the table. Adding a break there would leave
            // the table unset.
            case FILE_LIST_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FILE_LIST:
                table = "file_list";
                // The exact selection text "method_get_files_count" is a command, not SQL. It runs
                // getFilesModifiedAfter with selectionArgs[0], and projection, sortOrder and the
                // limit are ignored.
                if (selection != null && selection.equals("method_get_files_count"))
                    cursor = getFilesModifiedAfter(db, selectionArgs);
                break;
            case NAMEVALUE_ID:
                where = buildIdSelection(uri, selection, "_id");
            case NAMEVALUE:
                table = "name_value";
                break;
            case MONITOR_EXT_ID:
                where = buildIdSelection(uri, selection, "_id");
            case MONITOR_EXT:
                table = "monitor_ext";
                break;
            case WATCH_PATH_ID:
                where = buildIdSelection(uri, selection, "_id");
            case WATCH_PATH:
                table = "watch_path";
                break;
            case FILES_PATHS_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FILES_PATHS:
                table = "files_paths";
                break;
            case SOURCES_ID:
                where = buildIdSelection(uri, selection, "_id");
            case SOURCES:
                table = "sources";
                break;
            case SYNC_EMAIL_ID:
                where = buildIdSelection(uri, selection, "__id");
            case SYNC_EMAIL:
                table = "sync_email_table";
                break;
            case RENAME_ENTRY_ID:
                where = buildIdSelection(uri, selection, "renameID");
            case RENAME_ENTRY:
                table = "rename_entry_table";
                break;
            case DATA_ID:
                where = buildIdSelection(uri, selection, "_id");
            case DATA:
                table = "data";
                break;
            case MIMETYPE_ID:
                where = buildIdSelection(uri, selection, "_id");
            case MIMETYPE:
                table = "mimetype";
                break;
            case SOURCES_SYNC_DATA_ID:
                where = buildIdSelection(uri, selection, "_id");
            case SOURCES_SYNC_DATA:
                table = "sources_sync_data";
                break;
            case FILE_METATAG_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FILE_METATAG:
                table = "file_metaTag";
                break;
            case FILE_USERTAG_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FILE_USERTAG:
                table = "file_userTag";
                // The selection "method_get_user_tag_for_date" runs the tag-count query. The date
                // prefix comes from projection[0], not from selectionArgs.
                if (selection != null && selection.equals("method_get_user_tag_for_date"))
                    cursor = getTagCountsForDate(db, projection);
                break;
            case FILE_SCANTAG_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FILE_SCANTAG:
                table = "file_scanTag";
                break;
            case FILE_CORRELATION_LINKS_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FILE_CORRELATION_LINKS:
                // Check for the special conditions
                table = "correlation_Links";
                // The selection "method_get_max_correlation_id" returns the single max row in
                // place of a table query.
                if (selection != null) {
                    if (selection.equals("method_get_max_correlation_id")) {
                        cursor = getMaxCorrelationId(db);
                    }

                }
                break;
            case FACEBOOK_MAP_ID:
                where = buildIdSelection(uri, selection, "_id");
            case FACEBOOK_MAP:
                table = "facebook_Map";
                break;
            // These three return directly, so their cursors have no notification URI, and they can
            // be null if the SQL failed.
            case DUPLICATE_FILE:
                return getDuplicateFilesByDuplicate(db, projection, selection, selectionArgs, sortOrder);
            case FILE_LIST_WITH_DUP_COUNT:
                return getFileListWithDupCount(db, projection, selection, selectionArgs, sortOrder);
            case FILE_DUPLICATE_FILE_ALL:
                return getDuplicateFilesBySource(db, projection, selection, selectionArgs, sortOrder);
            default:
                // Unmatched URIs return null.
                return cursor;
        }//END OF SWITCH

        // A special helper has already set cursor, and the computed where is then unused.
        // Otherwise a plain table query runs with the URI's id clause and limit.
        if (null == cursor) {
            // no special method called
            cursor = db.query(table, projection, where, selectionArgs, null, null, sortOrder, limit);
        }
        // Registers the incoming URI, so a notifyChange on it, or on a row URI beneath it, tells
        // the cursor its data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Updates rows in the table the URI selects. For "/#" URIs the id is ANDed with the caller's
     * where. Observers are notified only when at least one row changes.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table;
        String whereClause = where;
        boolean valuesChanged = true;
        switch (uriMatcher.match(uri)) {
            case FILE_LIST_ID:
                // Same fall-through pattern as in query: the id clause is set first, and the
                // collection case then picks the table.
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case FILE_LIST:
                table = "file_list";
                // Updates from ordinary callers always mark file_list rows dirty. A sync adapter
                // keeps whatever dirty value it sends, and data2 is not re-stamped on update.
                if (!isCallerSyncAdapter(uri)) {
                    if (values.containsKey("dirty"))
                        values.remove("dirty");
                    values.put("dirty", 1);
                }
                break;
            case NAMEVALUE_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case NAMEVALUE:
                table = "name_value";
                break;
            case MONITOR_EXT_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case MONITOR_EXT:
                table = "monitor_ext";
                break;
            case WATCH_PATH_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case WATCH_PATH:
                table = "watch_path";
                break;
            case FILES_PATHS_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case FILES_PATHS:
                table = "files_paths";
                break;
            case SOURCES_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case SOURCES:
                table = "sources";
                break;
            case SYNC_EMAIL_ID:
                whereClause = buildIdSelection(uri, whereClause, "__id");
            case SYNC_EMAIL:
                table = "sync_email_table";
                break;
            case RENAME_ENTRY_ID:
                whereClause = buildIdSelection(uri, whereClause, "renameID");
            case RENAME_ENTRY:
                table = "rename_entry_table";
                break;
            case DATA_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case DATA:
                table = "data";
                break;
            case MIMETYPE_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case MIMETYPE:
                table = "mimetype";
                break;
            case SOURCES_SYNC_DATA_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case SOURCES_SYNC_DATA:
                table = "sources_sync_data";
                break;
            case FILE_CORRELATION_LINKS_ID:
                whereClause = buildIdSelection(uri, whereClause, "_id");
            case FILE_CORRELATION_LINKS:
                table = "correlation_Links";
                break;
            // Duplicate_File can be updated only through its collection URI.
            case DUPLICATE_FILE:
                table = "Duplicate_File";
                break;
            default:
                // Codes without a case here, including the tag and map tables, skip the database
                // call and return 0.
                valuesChanged = false;
                table = null;
        }//END OF SWITCH
        int count = 0;
        if (valuesChanged) count = db.update(table, values, whereClause, whereArgs);

        // A zero count sends no notification, so observers wake only when rows actually changed.
        if (count > 0) {
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.notifyChange(uri, null);
        }
        return count;
    }
}
