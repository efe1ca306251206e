package com.zenrivio.xd1.ui.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.metadata.PairKey;
import com.zenrivio.storage.FileIndexStore;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts.FileList2;
import com.zenrivio.storage.provider.XD1ContentProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tags given to several files at once, and the per-day tag counts the galleries head with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserTagUtilsTest {

    @Test
    public void eachFileGetsItsTagsOnceSoTheDayCountsOneRowPerFile() throws Exception {
        Field instance = SyncStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(XD1ContentProvider.class, "mcafee.xd1");
        Context context = RuntimeEnvironment.getApplication();
        SyncStateManager storage = SyncStateManager.getInstance(context);
        storage.setOwnerName("owner@example.com");
        storage.storeCredentials("Phone", "profile1", "dev1", "token", "refresh");
        List<PairKey> keys = new ArrayList<PairKey>();
        for (int tid = 7; tid <= 8; tid++) {
            ContentValues file = new ContentValues();
            file.put("fileId", tid);
            file.put("deviceId", "dev1");
            file.put("lastmodified", "2014-05-06T10:00:00");
            context.getContentResolver().insert(FileList2.CONTENT_URI, file);
            PairKey key = new PairKey();
            key.first = String.valueOf(tid);
            key.second = "dev1";
            keys.add(key);
        }

        UserTagUtils.addTagsToItems(context, keys, "beach,sun");

        Cursor counts = new FileIndexStore(context).getUserTagsForDate("2014-05-06");
        assertEquals(2, counts.getCount());
        while (counts.moveToNext()) {
            assertEquals(2, counts.getInt(counts.getColumnIndex("TagCount")));
        }
        counts.close();
    }
}
