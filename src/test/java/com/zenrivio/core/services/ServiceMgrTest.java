package com.zenrivio.core.services;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.RenameResolver;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The syncs that ServiceMgr runs for this device's new, deleted and renamed files and for the
 * linked cloud accounts' file lists, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceMgrTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CorePhone phone;
    private File photo;

    @Before
    public void setUp() throws Exception {
        phone = CorePhone.signedIn();
        photo = new File(tmp.newFolder("DCIM"), "beach.jpg");
        Files.write(photo.toPath(), "jpeg bytes of the beach".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aNewFileIsPostedThenItsThumbnail() throws Exception {
        long tid = phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());

        upload();

        assertEquals(listOf(tid), fileIdsOnServer(phone.deviceId));
    }

    @Test
    public void aDeletedFileIsPostedAndItsRowGoes() throws Exception {
        long tid = phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());
        upload();
        assertTrue(photo.delete());

        // as the folder watcher hands a deletion to DeviceSyncService
        Intent deleted = new Intent().putExtra("action", 2).putExtra("filepath", photo.getPath());
        Robolectric.buildIntentService(DeviceSyncService.class, deleted).create().handleIntent();
        assertFalse(phone.storage.getPagedFileCounts(100, 0).isEmpty());
        startSync(2);

        await(() -> phone.storage.getPagedFileCounts(100, 0).isEmpty());
        assertFalse(fileIdsOnServer(phone.deviceId).contains(tid));
    }

    @Test
    public void aRenameIsPostedAndItsRowGoes() throws Exception {
        phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());
        upload();

        // a move within the watched folder, as Xd1RecursiveFolderWatcher reports it
        File renamed = new File(photo.getParentFile(), "sea.jpg");
        RenameResolver.onMovedFrom(photo.getPath(), phone.app);
        assertTrue(photo.renameTo(renamed));
        assertTrue(RenameResolver.onMovedTo(renamed.getPath(), phone.app));
        assertFalse(phone.storage.getPagedSourceRecords(25, 0).isEmpty());
        startSync(3);

        await(() -> phone.storage.getPagedSourceRecords(25, 0).isEmpty());
    }

    @Test
    public void aCloudAccountsFileListIsPostedAndMarkedSynced() throws Exception {
        String account = phone.post(NetworkUrlMgr.ADD_SERVICE, new JSONObject().put("profileid", phone.profileId)
                .put("username", "owner").put("serviceinfo", new JSONObject().put("servicename", "Dropbox")
                        .put("serviceuserid", "owner"))).getString("DeviceId");
        ContentValues row = new ContentValues();
        row.put("deviceId", account);
        row.put("fileId", "77");
        row.put("remoteId", "77");
        row.put("filename", "city.jpg");
        row.put("path", "/Photos");
        row.put("mimetype", "image/jpeg");
        row.put("sizeinbytes", 22);
        row.put("lastmodified", "2024-05-01 10:00:00");
        row.put("iscloudfile", 1);
        row.put("isDirectory", 0);
        row.put("deleted", 0);
        phone.app.getContentResolver().insert(ProviderContracts.FileList2.CONTENT_URI, row);

        startSync(5);

        await(() -> phone.storage.getCloudFilesForSync().isEmpty());
        assertEquals(listOf(77), fileIdsOnServer(account));
    }

    /** Sends the new files' basic info and then their thumbnails. */
    private void upload() throws Exception {
        startSync(1);
        await(() -> phone.storage.getPagedSourceEntries(50, 0).isEmpty()
                && phone.storage.getAllSourceEntries().isEmpty());
    }

    private void startSync(int operationType) {
        Intent intent = new Intent(phone.app, ServiceMgr.class).putExtra("LocalSyncOperationType", operationType);
        Robolectric.buildService(ServiceMgr.class, intent).create().startCommand(0, 1);
    }

    private List<Long> fileIdsOnServer(String deviceId) throws Exception {
        JSONArray ids = phone.post(NetworkUrlMgr.GET_FILE_ID_FOR_DEVICE, new JSONObject()
                .put("deviceid", deviceId).put("profileid", phone.profileId).put("startfileid", -1)
                .put("count", 100)).getJSONArray("FileIdList");
        List<Long> list = new ArrayList<Long>();
        for (int i = 0; i < ids.length(); i++) {
            list.add(ids.getLong(i));
        }
        return list;
    }

    private static List<Long> listOf(long id) {
        List<Long> list = new ArrayList<Long>();
        list.add(id);
        return list;
    }
}
