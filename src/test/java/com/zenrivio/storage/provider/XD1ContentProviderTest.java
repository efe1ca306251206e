package com.zenrivio.storage.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zenrivio.storage.provider.ProviderContracts.FileList2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The file index served at content://mcafee.xd1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XD1ContentProviderTest {

    @Test
    public void insertStampsTheRowAndOnlyTheSyncAdapterLeavesItClean() {
        Robolectric.setupContentProvider(XD1ContentProvider.class, "mcafee.xd1");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long before = System.currentTimeMillis() - 1;

        resolver.insert(FileList2.CONTENT_URI, file(1, "a.jpg"));
        resolver.insert(ProviderContracts.UriTable.withSyncAdapterFlag(FileList2.CONTENT_URI), file(2, "b.jpg"));

        Cursor rows = resolver.query(FileList2.CONTENT_URI, new String[] {"filename", "dirty", "data2"},
                null, null, "fileId");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("a.jpg", rows.getString(0));
        assertEquals(1, rows.getInt(1));
        assertTrue(rows.getLong(2) > before);
        rows.moveToNext();
        assertEquals(0, rows.getInt(1));
        rows.close();

        // the "new files" count of the notification bubble: rows stamped after a given time
        Cursor newer = resolver.query(FileList2.CONTENT_URI, null, "method_get_files_count",
                new String[] {String.valueOf(before)}, null);
        assertEquals(2, newer.getCount());
        newer.close();
        Cursor none = resolver.query(FileList2.CONTENT_URI, null, "method_get_files_count",
                new String[] {String.valueOf(System.currentTimeMillis() + 1000)}, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    private static ContentValues file(int fileId, String name) {
        ContentValues values = new ContentValues();
        values.put("fileId", fileId);
        values.put("filename", name);
        values.put("deviceId", "dev1");
        values.put("dirty", 1);
        return values;
    }
}
