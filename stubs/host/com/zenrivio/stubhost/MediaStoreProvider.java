package com.zenrivio.stubhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the phone's media provider (authority "media"), which Robolectric lacks: a table
 * of the files under the storage folder (Environment.getExternalStorageDirectory() and the public
 * folders), brought in line with the folder before each query or insert, queried with real SQL
 * through the external images, video, audio and files URIs, with the MediaStore columns _id,
 * _data, _display_name, title, mime_type, media_type, _size and date_modified (seconds).
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int AUDIO = 5;
    private static final int AUDIO_ID = 6;
    private static final int FILES = 7;
    private static final int FILE_ID = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/file/#", FILE_ID);
    }

    private SQLiteDatabase db;

    /**
     * Registers a new provider for the "media" authority of the running Robolectric application.
     */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER,"
                + " _size INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        refresh();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        int mediaType = mediaTypeOf(match);
        if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            builder.appendWhere("media_type=" + mediaType);
        }
        if (match % 2 == 0) {
            if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
                builder.appendWhere(" AND ");
            }
            builder.appendWhere("_id=" + ContentUris.parseId(uri));
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        String path = values == null ? null : values.getAsString(MediaStore.MediaColumns.DATA);
        if (match == UriMatcher.NO_MATCH || match % 2 == 0 || path == null) {
            return null;
        }
        refresh();
        long id = index(new File(path));
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int mediaTypeOf(int match) {
        switch (match) {
            case IMAGES:
            case IMAGE_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case VIDEO:
            case VIDEO_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case AUDIO:
            case AUDIO_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    /**
     * Indexes every file under the storage folder and drops the rows of files that are gone. The
     * public folders (DCIM, Download, ...) count as part of it even where the host keeps them
     * apart, as Robolectric does.
     */
    private void refresh() {
        Set<String> present = new HashSet<String>();
        Set<File> roots = new HashSet<File>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile());
        for (File root : roots) {
            if (root != null) {
                walk(root, present);
            }
        }
        Cursor rows = db.query("files", new String[] {"_id", "_data"}, null, null, null, null, null);
        try {
            while (rows.moveToNext()) {
                if (!present.contains(rows.getString(1))) {
                    db.delete("files", "_id=?", new String[] {rows.getString(0)});
                }
            }
        } finally {
            rows.close();
        }
    }

    private void walk(File dir, Set<String> present) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, present);
            } else if (child.isFile()) {
                present.add(child.getAbsolutePath());
                index(child);
            }
        }
    }

    /**
     * Inserts or updates the row of one existing file; returns its _id, or -1 if there is no such
     * file.
     */
    private long index(File file) {
        if (!file.isFile()) {
            return -1;
        }
        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mime != null && mime.startsWith("image/")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mime != null && mime.startsWith("video/")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mime != null && mime.startsWith("audio/")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", dot < 0 ? name : name.substring(0, dot));
        values.put("mime_type", mime);
        values.put("media_type", mediaType);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        if (db.update("files", values, "_data=?", new String[] {path}) == 0) {
            return db.insert("files", null, values);
        }
        Cursor row = db.query("files", new String[] {"_id"}, "_data=?", new String[] {path},
                null, null, null);
        try {
            return row.moveToFirst() ? row.getLong(0) : -1;
        } finally {
            row.close();
        }
    }
}
