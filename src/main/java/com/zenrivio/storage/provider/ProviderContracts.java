/*
 * Gathers a content provider's table URIs together with static helpers that turn typed arguments
 * into ContentResolver insert, query, update and delete calls. Each nested class stands for one
 * table through its CONTENT_URI. UriTable adds a way to mark a URI as coming from a sync adapter.
 * The queryLimited helpers send a row limit as a KEY_LIMIT query parameter. Cursors from the query
 * helpers belong to the caller, who must close them.
 */
package com.zenrivio.storage.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ProviderContracts {

    public static class ContractBase {

    }

    public static class UriTable {

        /**
         * Null stays null. Any other URI gets caller_is_syncadapter=true appended, for example
         * .../file_list?caller_is_syncadapter=true.
         */
        public static Uri withSyncAdapterFlag(Uri uri) {
            if (uri != null) {
                uri = uri
                                .buildUpon()
                                .appendQueryParameter(
                                                "caller_is_syncadapter",
                                                String.valueOf(true)).build();
            }
            return uri;
        }
    }

    public static class ProviderTable extends UriTable {

    }

    /**
     * Name-value rows scoped by a numeric sourceId, with an optional type column.
     */
    public static class NameValue extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/name_value");

        /**
         * type is put into the values only for a non-null callerPkg. Returns the new row's URI, or
         * null if the insert failed.
         */
        public static Uri insertPair(ContentResolver cr, long sourceid,
                        String name, String value, String callerPkg) {
            ContentValues values = new ContentValues();

            values.put("sourceId", sourceid);
            values.put("name", name);
            values.put("value", value);
            if (callerPkg != null) {
                values.put("type", callerPkg);
            }

            return cr.insert(CONTENT_URI, values);
        }

        /**
         * The id is written into the selection text while name is bound to the placeholder, so id
         * 7 gives "sourceId = 7 AND name = ?". Returns the first row's value, or defaultValue when
         * the cursor is null or empty. The cursor is closed in finally in both cases.
         */
        public static String getValue(ContentResolver cr, long sourceid,
                        String name, String defaultValue) {
            String ret = defaultValue;
            StringBuilder where = new StringBuilder();
            where.append("sourceId").append(" = ")
                            .append(sourceid);
            where.append(" AND ").append("name").append(" = ?");

            Cursor cur = cr.query(CONTENT_URI,
                            new String[] { "value" },
                            where.toString(), new String[] { name }, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        ret = cur.getString(0);
                    }
                } finally {
                    cur.close();
                }
            }

            return ret;
        }

        public static void deletePairs(ContentResolver cr, String where,
                        String[] whereArgs) {
            cr.delete(CONTENT_URI, where, whereArgs);
        }

        /**
         * Tries an update first and inserts only when no row changed. The result is the update
         * count, or 1 or 0 depending on whether the insert returned a URI.
         */
        public static int upsertPair(ContentResolver cr, long sourceid,
                        String name, String value) {

            int rc = 0;
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);

            StringBuilder where = new StringBuilder();
            where.append("sourceId").append(" = ")
                            .append(sourceid);
            where.append(" AND ").append("name").append("= ?");

            rc = cr.update(CONTENT_URI, values, where.toString(), new String[] { name });

            if (rc <= 0) {
                values.put("sourceId", sourceid);

                Uri uri = insertPair(cr, sourceid, name, value, null);
                if (uri != null) {
                    rc = 1;
                } else {
                    rc = 0;
                }

            }

            return rc;

        }
    }

    public static class WatchPath extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/watch_path");

    }

    public static class MimeType extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/mimetype");
    }

    public static class MonitorExt {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/monitor_ext");
    }

    public static class Data extends ProviderTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/data");
    }

    public static class FileList2 extends ProviderTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/file_list");

        public final static Uri DUP_COUNT_URI = Uri
                        .parse("content://mcafee.xd1/file_list/DupCount");

        /**
         * Addresses the row by appending its id as a path segment, so id 42 targets
         * .../file_list/42, with no selection.
         */
        public static int deleteById(ContentResolver cr, long id) {
            Uri uri = CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                            .build();
            int rc = cr.delete(uri, null, null);
            return rc;
        }

        /**
         * The row is chosen by the id path segment, so no selection is passed.
         */
        public static int updateById(ContentResolver cr, ContentValues values,
                        long id) {
            Uri uri = CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                            .build();
            return cr.update(uri, values, null, null);
        }

        /**
         * Unlike the other FileList2 helpers, this one marks the delete as coming from the sync
         * adapter.
         */
        public static int deleteByWhere(ContentResolver cr, String where,
                        String[] whereArgs) {
            int res = cr.delete(withSyncAdapterFlag(CONTENT_URI), where,
                            whereArgs);
            return res;
        }

        public static Cursor query(ContentResolver cr, String[] projection,
                        String selection, String[] selectionArgs) {
            Cursor cur = null;

            cur = cr.query(CONTENT_URI, projection, selection, selectionArgs,
                            null);

            return cur;
        }

        public static Cursor queryLimited(ContentResolver cr,
                        String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, int limit) {
            Cursor cur = null;

            Uri uri = CONTENT_URI;

            // A limit of 0 or less leaves the URI unchanged, so no limit is sent; a limit of 50
            // appends KEY_LIMIT=50.
            if (limit > 0) {
                uri = uri.buildUpon()
                                .appendQueryParameter(
                                                "KEY_LIMIT",
                                                String.valueOf(limit)).build();
            }

            cur = cr.query(uri, projection, selection, selectionArgs, sortOrder);

            return cur;
        }

        public static Uri insert(ContentResolver cr, ContentValues values) {
            return cr.insert(CONTENT_URI, values);
        }
    }

    public static class FilesPaths extends ProviderTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/files_paths");

        /**
         * Splits path on commas into selection arguments, so "a,b" gives ["a", "b"] and where
         * needs one placeholder for each part. A null path sends no arguments.
         */
        public static void deleteByPath(ContentResolver cr, String where,
                        String path) {
            String[] whereArgs = null;
            if (path != null) {
                whereArgs = path.split(",");
            }
            cr.delete(CONTENT_URI, where, whereArgs);
        }

    }

    public static class SyncEmail {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/sync_email_table");
    }

    public static class SourcesSyncData extends ProviderTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/sources_sync_data");

        /**
         * Deletes a list in the DB
         * 
         * @return the numbers of rows affected.
         */
        public static int deleteAll(ContentResolver cr, String where,
                        String[] whereArgs) {
            int res;
            res = cr.delete(CONTENT_URI, where, whereArgs);
            return res;
        }

        public static Cursor queryLimited(ContentResolver cr,
                        String[] projection, String where, String[] whereArgs,
                        String sortOrder, int limit) {
            Cursor cur = null;

            Uri uri = CONTENT_URI;

            // Adds KEY_LIMIT in the same way as FileList2.queryLimited, only for a positive limit.
            if (limit > 0) {
                uri = uri.buildUpon()
                                .appendQueryParameter(
                                                "KEY_LIMIT",
                                                String.valueOf(limit)).build();
            }

            cur = cr.query(uri, projection, where, whereArgs, sortOrder);

            return cur;
        }
    }

    public static class Sources extends ContractBase {
        public static final Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/sources");

        public static int updateById(ContentResolver cr, long id,
                        ContentValues values) {
            int res = 0;

            // Updates only for a positive id, addressed as a path segment; any other id returns 0
            // without calling the resolver.
            if (id > 0) {
                Uri uri = CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(id)).build();
                res = cr.update(uri, values, null, null);
            }

            return res;
        }

        public static Cursor query(ContentResolver cr, String[] projection,
                        String where, String[] whereArgs) {
            Cursor cur = null;

            cur = cr.query(CONTENT_URI, projection, where, whereArgs, null);

            return cur;
        }

        public static Uri insert(ContentResolver cr, ContentValues values) {
            return cr.insert(CONTENT_URI, values);

        }

        public static void deleteById(ContentResolver cr, long id) {

            // The id goes straight into the selection, such as "_id = 7", with no bound arguments.
            // The deleted row count is not returned.
            String where = "_id = " + id;

            cr.delete(CONTENT_URI, where, null);
        }
    }

    public static class RenameEntry extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/rename_entry_table");
    }

    public static class MetaTag extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/file_metaTag");
    }

    public static class UserTag extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/file_userTag");
    }

    public static class ScanTag extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/file_scanTag");
    }

    public static class CorrelationLink extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/correlation_Links");

    }

    public static class FacebookMap extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/facebook_Map");
    }

    public static class DuplicateFile extends UriTable {
        public final static Uri CONTENT_URI = Uri
                        .parse("content://mcafee.xd1/Duplicate_File");

        public final static Uri ALL_DUPLICATES_URI = Uri
                        .parse("content://mcafee.xd1/Duplicate_File/AllDuplicate");

    }

}
