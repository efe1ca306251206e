package com.zenrivio.xd1.ui.services;

import static com.zenrivio.xd1.ui.services.ServerFileSyncServiceTest.postAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.CorePhone;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Deleting files selected in the gallery: this device's from its storage, other devices' through the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeleteFilesServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLocalAndTwoRemoteFilesGoOnceWithOneStatus() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        ArrayList<ThumbnailList> selected = new ArrayList<ThumbnailList>();
        File photo = new File(tmp.newFolder("DCIM"), "beach.jpg");
        Files.write(photo.toPath(), "jpeg bytes of the beach".getBytes(StandardCharsets.UTF_8));
        selected.add(indexed(phone, phone.deviceId, "3", photo.getParent(), photo.getName()));
        List<String> others = new ArrayList<String>();
        for (String name : new String[] {"Sam tablet", "Kim laptop"}) {
            String other = phone.post(NetworkUrlMgr.SIGN_IN_URL, new JSONObject().put("EmailId",
                    phone.storage.getOwnerName()).put("Password", "secret").put("DeviceName", name))
                    .getString("DeviceId");
            postAs(other, NetworkUrlMgr.BASIC_INFO_POST_URL, new JSONObject().put("profileid", phone.profileId)
                    .put("deviceid", other).put("Items", new JSONArray().put(new JSONObject().put("tid", "7")
                            .put("fn", "city.jpg").put("fp", "/storage/DCIM/").put("op", "new")))
                    .toString().getBytes(StandardCharsets.UTF_8));
            selected.add(indexed(phone, other, "7", "/storage/DCIM", "city.jpg"));
            others.add(other);
        }
        final List<Intent> statuses = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter("action_file_delete_status"));

        // as the review screen starts it with the selected files
        Robolectric.buildIntentService(DeleteFilesService.class,
                new Intent().putParcelableArrayListExtra("files", selected)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(photo.exists());
        assertEquals(1, statuses.size());
        assertEquals(3, statuses.get(0).getParcelableArrayListExtra("files_deleted").size());
        assertTrue(phone.storage.getFileIdsForDevice(phone.deviceId).isEmpty());
        for (String other : others) {
            assertTrue(phone.storage.getFileIdsForDevice(other).isEmpty());
            assertEquals(0, phone.post(NetworkUrlMgr.GET_FILE_ID_FOR_DEVICE, new JSONObject().put("deviceid", other)
                    .put("profileid", phone.profileId)).getJSONArray("FileIdList").length());
        }
    }

    /** A gallery item and its row in the index. */
    private static ThumbnailList indexed(CorePhone phone, String deviceId, String tid, String dir, String name) {
        ContentValues row = new ContentValues();
        row.put("deviceId", deviceId);
        row.put("fileId", tid);
        row.put("filename", name);
        row.put("path", dir);
        row.put("data1", phone.profileId);
        phone.app.getContentResolver().insert(ProviderContracts.FileList2.CONTENT_URI, row);
        ThumbnailList item = new ThumbnailList();
        item.deviceid = deviceId;
        item.tid = tid;
        item.filePath = dir;
        item.fileName = name;
        return item;
    }
}
