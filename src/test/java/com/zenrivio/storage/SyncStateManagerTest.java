package com.zenrivio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.core.FileRecord;
import com.zenrivio.metadata.ServiceDetails;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.storage.provider.XD1ContentProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The local file index behind the basic-info and delayed-info uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncStateManagerTest {

    private SyncStateManager storage;

    @Before
    public void freshStore() throws Exception {
        // the singleton outlives the test that made it; each test starts from its own application
        Field instance = SyncStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(XD1ContentProvider.class, "mcafee.xd1");
        Context context = RuntimeEnvironment.getApplication();
        storage = SyncStateManager.getInstance(context);
        storage.setOwnerName("owner@example.com");
    }

    @Test
    public void aNewFileWaitsForBasicInfoThenForDelayedInfoThenForNothing() {
        long id = storage.insertSyncStatus("/sdcard/DCIM/a.jpg", 256, 1000L);

        List<FileRecord> basic = storage.getPagedSourceEntries(50, 0);
        assertEquals(1, basic.size());
        assertEquals("/sdcard/DCIM/a.jpg", basic.get(0).getPath());
        assertEquals(id, basic.get(0).getId());
        assertEquals(1000L, basic.get(0).getModifiedTime());

        storage.insertSourceEntries(basic);
        assertTrue(storage.getPagedSourceEntries(50, 0).isEmpty());
        List<FileRecord> delayed = storage.getAllSourceEntries();
        assertEquals(1, delayed.size());

        storage.deleteSourceEntries(delayed);
        assertTrue(storage.getAllSourceEntries().isEmpty());
    }

    @Test
    public void aPairAcrossTwoCorrelationGroupsMergesThem() {
        ArrayList<ServiceDetails> pairs = new ArrayList<ServiceDetails>();
        pairs.add(pair("1", "dev1", "2", "dev2"));
        pairs.add(pair("3", "dev3", "4", "dev4"));
        storage.insertItems(pairs);
        pairs.clear();
        pairs.add(pair("1", "dev1", "3", "dev3"));
        storage.insertItems(pairs);

        Cursor links = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderContracts.CorrelationLink.CONTENT_URI, new String[] {"DISTINCT correlation_id"},
                null, null, null);
        assertEquals(1, links.getCount());
        links.close();
    }

    /** A correlation pair as the server stream hands it on: file and device of each side. */
    private static ServiceDetails pair(String file1, String device1, String file2, String device2) {
        ServiceDetails details = new ServiceDetails();
        details.setUser(file1);
        details.setToken(device1);
        details.setUrl(file2);
        details.setSecret(device2);
        return details;
    }
}
