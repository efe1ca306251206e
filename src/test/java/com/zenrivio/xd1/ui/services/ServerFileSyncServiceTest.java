package com.zenrivio.xd1.ui.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.activities.GalleryViewExt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The other device's new files, brought into this device's gallery by the server file sync. */
@RunWith(RobolectricTestRunner.class)
public class ServerFileSyncServiceTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void theOtherDevicesPhotoArrivesWithItsThumbnailAndTag() throws Exception {
        String email = "sync-" + System.nanoTime() + "@example.com";
        phone = Phone.start();
        phone.signUp(email);
        assertTrue(phone.top() instanceof GalleryViewExt);
        Application app = RuntimeEnvironment.getApplication();
        SyncStateManager storage = SyncStateManager.getInstance(app);

        // the other device signs in to the account and posts a photo, its thumbnail and a tag
        String profile = storage.getCachedProfileId();
        String other = new JSONObject(NetworkHelper.postBytes(app, NetworkUrlMgr.SIGN_IN_URL.getUrl(),
                new JSONObject().put("EmailId", email).put("Password", AutoKeyCrypto.md5Hex("secret123").toUpperCase())
                        .put("DeviceName", "Sam tablet").toString().getBytes(StandardCharsets.UTF_8), false, false))
                .getString("DeviceId");
        postAs(other, NetworkUrlMgr.BASIC_INFO_POST_URL, new JSONObject().put("profileid", profile)
                .put("deviceid", other).put("infotype", "basic").put("Items", new JSONArray().put(new JSONObject()
                        .put("tid", "7").put("fn", "beach.jpg").put("fp", "/storage/DCIM/Camera/")
                        .put("dname", "Camera").put("op", "new").put("mdt", "2024-05-01 10:00:00")
                        .put("size", "2048").put("mtype", "image/jpeg"))).toString().getBytes(StandardCharsets.UTF_8));
        byte[] thumbnail = "thumbnail of the beach".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        writeString(out, profile);
        writeString(out, other);
        out.writeInt(1);
        out.writeInt(7);
        AesFileCrypto.encrypt(app, AutoKeyCrypto.sha256(storage.getStringPref2("auto.key", null)), thumbnail, out,
                true, false);
        postAs(other, NetworkUrlMgr.THUMBNAIL_BYTES_POST_URL, stream.toByteArray());
        postAs(other, NetworkUrlMgr.MULTIPLE_FILE_ATTRIBUTES_POST_URL, new JSONObject().put("profileid", profile)
                .put("services", new JSONArray().put(new JSONObject().put("deviceserviceid", other)
                        .put("files", new JSONArray().put(new JSONObject().put("tid", "7").put("commontag",
                                new JSONObject().put("tagcomment", "holiday").put("tagbyuser", email)
                                        .put("tagdate", "2024-05-02")))))).toString().getBytes(StandardCharsets.UTF_8));

        // its sync is complete, which the back end tells this device through the messaging platform
        postAs(other, NetworkUrlMgr.UPDATE_SYNC_STATUS, new JSONObject().put("profileid", profile)
                .put("deviceid", other).put("synctype", "complete").toString().getBytes(StandardCharsets.UTF_8));

        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ThumbnailList shown = null;
        for (long end = System.currentTimeMillis() + 90000;
                (shown == null || shadowOf(bar).getNotification(501) == null) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            phone.settle();
            for (ThumbnailviewEntity day : ((GalleryViewExt) phone.top()).getAdapter().getEntities()) {
                for (ThumbnailList item : day.getThumbnailList()) {
                    if (other.equals(item.deviceid) && "7".equals(item.tid)) {
                        shown = item;
                    }
                }
            }
        }
        assertEquals("beach.jpg", shown.fileName);
        assertArrayEquals(thumbnail, Files.readAllBytes(
                ThumbnailCacheManager.getInstance(app).getFile(other + "_7").toPath()));
        Cursor tags = app.getContentResolver().query(ProviderContracts.UserTag.CONTENT_URI,
                new String[] {"tagValue"}, "deviceId=? AND fileBasicID=?", new String[] {other, "7"}, null);
        assertTrue(tags.moveToFirst());
        assertEquals("holiday", tags.getString(0));
        tags.close();
        // the sync was complete: the new-file count shows in the status bar
        assertEquals("1 new photo added to your gallery.",
                shadowOf(shadowOf(bar).getNotification(501)).getContentText());
    }

    /** A request of the other device, which the back end tells apart by its deviceid header. */
    static void postAs(String deviceId, NetworkUrlMgr endpoint, byte[] body) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(endpoint.getUrl()).openConnection();
        request.setDoOutput(true);
        request.setRequestProperty("deviceid", deviceId);
        try (OutputStream sent = request.getOutputStream()) {
            sent.write(body);
        }
        assertEquals(200, request.getResponseCode());
        request.getInputStream().close();
    }

    private static void writeString(DataOutputStream out, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
