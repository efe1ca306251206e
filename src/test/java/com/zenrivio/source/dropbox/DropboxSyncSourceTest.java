package com.zenrivio.source.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenrivio.source.SignedInPhone.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dropbox.client2.DropboxAPI;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SourceToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * A Dropbox account on a local folder, linked, synced, edited and unlinked through the sources as
 * the program joins them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncSourceTest {

    private static final String OWNER = "owner@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File cloud;
    private String profileId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = tmp.newFolder("dropbox");
        System.setProperty(DropboxAPI.CLOUD_DIR_PROPERTY, cloud.getPath());
        write("Photos/beach.jpg", "jpeg bytes of the beach");
        write("Photos/city.jpg", "jpeg bytes of the city");
        write("Docs/notes.pdf", "%PDF-1.4 the notes");
        profileId = SignedInPhone.signIn(app, OWNER);
        SignedInPhone.runSourceService(app);
    }

    @Test
    public void linkSyncDeleteDownloadAndUnlink() throws Exception {
        // link: as AddAccountAndDevice hands the finished Dropbox sign-in to the new source
        final SourceFactory factory = SourceFactory.getFactory(app);
        ISource source = factory.getSourceNewInstance("Dropbox");
        SourceToken credentials = new SourceToken();
        credentials.setAccessToken("dropbox-access-token");
        credentials.setIsAuthenticated(true);
        credentials.setOAuthToken("dropbox-access-token");
        credentials.setUserName(OWNER);
        credentials.setSourceName("Dropbox");
        credentials.setUserId(cloud.getName());
        credentials.setExpiredOn("");
        assertEquals(2, source.finishAuthentication(credentials));

        await(() -> names().equals(set("beach.jpg", "city.jpg", "notes.pdf")));
        final String deviceId = source.getSourceToken().getDeviceId();
        assertTrue(devicesOnServer().contains(deviceId));
        await(() -> factory.getSourceList().contains(source));

        // second sync, once the first has ended: the heartbeat alarm on Wi-Fi
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        await(() -> !alarms.getScheduledAlarms().isEmpty() && source.getSyncStatus().getCurrentSyncState() != 1);
        write("Photos/park.jpg", "jpeg bytes of the park");
        assertTrue(new File(cloud, "Photos/city.jpg").delete());
        SignedInPhone.connectWifi(app);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        await(() -> names().equals(set("beach.jpg", "park.jpg", "notes.pdf")));

        // delete, as DeleteFilesService does for a cloud file
        FileEntity beach = new FileEntity();
        beach.setId(rowId("beach.jpg"));
        beach.setPath("/Photos/beach.jpg");
        assertEquals(204, source.delete(beach));
        assertFalse(new File(cloud, "Photos/beach.jpg").exists());
        assertEquals(set("park.jpg", "notes.pdf"), names());

        // document download, as DocumentGalleryView starts it
        ThumbnailList notes = new ThumbnailList();
        notes.deviceid = deviceId;
        notes.tid = fileId("notes.pdf");
        notes.filePath = "/Docs/notes.pdf";
        notes.fileName = "notes.pdf";
        notes.isDoc = true;
        Thread download = new Thread(new DropBoxFileDownloadRunnable(app, notes));
        download.start();
        download.join();
        final File landed = new File(new CameraFolderPaths().getDocumentPath(), "notes.pdf");
        await(() -> landed.length() > 0);
        assertEquals("%PDF-1.4 the notes", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.UTF_8));

        // the server's unlink push, as GCMIntentService hands it on
        Intent unlink = new Intent("com.zenrivio.unlinkcloud");
        unlink.putExtra("DeviceType", SyncStateManager.getInstance(app).lookupDeviceName(deviceId));
        unlink.putExtra("dserviceid", deviceId);
        app.sendBroadcast(unlink);
        await(() -> names().isEmpty() && factory.getSourceList().isEmpty());
        assertEquals(0, count(ProviderContracts.Sources.CONTENT_URI, "DeviceId=?", deviceId));
    }

    private void write(String path, String content) throws Exception {
        File file = new File(cloud, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private Set<String> devicesOnServer() throws Exception {
        String reply = NetworkHelper.postBytes(app, NetworkUrlMgr.GET_DEVICES.getUrl(),
                new JSONObject().put("ProfileId", profileId).toString().getBytes(StandardCharsets.UTF_8),
                false, false);
        Set<String> ids = new HashSet<String>();
        org.json.JSONArray items = new JSONObject(reply).getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("DeviceId"));
        }
        return ids;
    }

    /** Names of the cloud files in the index. */
    private Set<String> names() {
        Set<String> names = new HashSet<String>();
        try (Cursor c = resolver().query(ProviderContracts.FileList2.CONTENT_URI, new String[] {"filename"},
                "iscloudfile=1 AND isDirectory=0", null, null)) {
            while (c != null && c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private long rowId(String name) {
        return Long.parseLong(column("_id", name));
    }

    private String fileId(String name) {
        return column("fileId", name);
    }

    private String column(String column, String name) {
        try (Cursor c = resolver().query(ProviderContracts.FileList2.CONTENT_URI, new String[] {column},
                "filename=?", new String[] {name}, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private int count(android.net.Uri uri, String where, String arg) {
        try (Cursor c = resolver().query(uri, null, where, new String[] {arg}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(java.util.Arrays.asList(names));
    }
}
