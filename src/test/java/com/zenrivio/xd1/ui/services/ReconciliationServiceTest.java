package com.zenrivio.xd1.ui.services;

import static com.zenrivio.xd1.ui.services.ServerFileSyncServiceTest.postAs;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.zenrivio.core.CorePhone;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The refresh's reconciliation of this device's index with the other devices' files on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReconciliationServiceTest {

    @Test
    public void theOtherDevicesMissingFilesComeAndItsGoneOnesGo() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        String other = phone.post(NetworkUrlMgr.SIGN_IN_URL, new JSONObject().put("EmailId",
                phone.storage.getOwnerName()).put("Password", "secret")).getString("DeviceId");
        postAs(other, NetworkUrlMgr.UPDATE_DEVICE_INFO_URL, new JSONObject().put("DeviceId", other)
                .put("profileid", phone.profileId).put("DeviceName", "Sam tablet").toString()
                .getBytes(StandardCharsets.UTF_8));
        JSONArray items = new JSONArray();
        for (String name : new String[] {"beach.jpg", "city.jpg"}) {
            items.put(new JSONObject().put("tid", String.valueOf(items.length() + 1)).put("fn", name)
                    .put("fp", "/storage/DCIM/Camera/").put("dname", "Camera").put("op", "new")
                    .put("mdt", "2024-05-01 10:00:00").put("size", "2048").put("mtype", "image/jpeg"));
        }
        postAs(other, NetworkUrlMgr.BASIC_INFO_POST_URL, new JSONObject().put("profileid", phone.profileId)
                .put("deviceid", other).put("Items", items).toString().getBytes(StandardCharsets.UTF_8));
        new GetDevicesTask(phone.app).fetchDevices();
        // a sync whose answer was lost, and a file of the other device that it has since deleted
        NetworkHelper.postBytes(phone.app, NetworkUrlMgr.DEVICE_BYTES_SYNC_URL.getUrl(), new JSONObject()
                .put("deviceid", phone.deviceId).put("profileid", phone.profileId).toString()
                .getBytes(StandardCharsets.UTF_8), false, false);
        ContentValues gone = new ContentValues();
        gone.put("deviceId", other);
        gone.put("fileId", 9);
        gone.put("data1", phone.profileId);
        phone.app.getContentResolver().insert(ProviderContracts.FileList2.CONTENT_URI, gone);

        // as the gallery's refresh starts it
        Robolectric.buildIntentService(ReconciliationService.class, new Intent().putExtra("is_refresh", true))
                .create().handleIntent();

        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), phone.storage.getFileIdsForDevice(other));
    }
}
