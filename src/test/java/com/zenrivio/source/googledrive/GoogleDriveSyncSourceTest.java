package com.zenrivio.source.googledrive;

import static com.zenrivio.source.SignedInPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.webkit.WebView;

import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.source.SyncStatus;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.stubhost.UrlContent;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.GoogleDriveLoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A Google Drive account on a local folder, linked through its sign-in screen, synced, and its
 * files deleted and downloaded, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linkSyncDeleteAndDownloadWithAnExpiredToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File drive = tmp.newFolder("drive");
        System.setProperty("xd1.cloud.dir", drive.getPath());
        new File(drive, "Photos").mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(drive, "Photos/beach.jpg"));
        Files.write(new File(drive, "notes.pdf").toPath(), "%PDF-1.4 the notes".getBytes(StandardCharsets.UTF_8));
        SignedInPhone.signIn(app, "drive@example.com");
        SignedInPhone.runSourceService(app);
        UrlContent.install();

        // the consent page redirects to the app's redirect URI with a code
        GoogleDriveLoginActivity login = Robolectric.buildActivity(GoogleDriveLoginActivity.class).setup().get();
        WebView page = login.findViewById(ResourceIds.IdRes.webView1);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, GoogleDriveConstants.REDIRECT_URI + "/?code=4/consent");
        assertTrue(login.isFinishing());

        await(() -> files().keySet().equals(java.util.Set.of("beach.jpg", "notes.pdf")));
        assertTrue(new File(files().get("beach.jpg")[2]).length() > 0);
        await(() -> linked("GoogleDrive") != null);
        ISource source = linked("GoogleDrive");
        assertEquals("drive@drive.example", source.getSourceToken().getUserName());

        // deleted from the gallery, as DeleteFilesService hands it to the source
        FileEntity beach = new FileEntity();
        beach.setId(Long.parseLong(files().get("beach.jpg")[0]));
        beach.setRemoteId(files().get("beach.jpg")[1]);
        assertEquals(204, source.delete(beach));
        assertFalse(new File(drive, "Photos/beach.jpg").exists());
        assertFalse(files().containsKey("beach.jpg"));

        // downloaded from the document gallery once the access token has expired
        source.getSourceToken().setAccessToken("expired");
        ThumbnailList notes = new ThumbnailList();
        notes.deviceid = source.getSourceToken().getDeviceId();
        notes.tid = "7";
        notes.remoteId = files().get("notes.pdf")[1];
        notes.mSourceId = source.getSourceToken().getId();
        notes.fileName = "notes.pdf";
        notes.isDoc = true;
        new GoogleDriveFileDownloadRunnable(app, notes).run();
        File landed = new File(new CameraFolderPaths().getDocumentPath(), "notes.pdf");
        await(() -> landed.length() > 0);
        assertEquals("%PDF-1.4 the notes", new String(Files.readAllBytes(landed.toPath()), StandardCharsets.UTF_8));
        assertFalse("expired".equals(source.getSourceToken().getAccessToken()));
    }

    @Test
    public void aChangeListOfTwoPagesIsIndexedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File drive = tmp.newFolder("drive");
        System.setProperty("xd1.cloud.dir", drive.getPath());
        Files.write(new File(drive, "first.pdf").toPath(), "%PDF-1.4 first".getBytes(StandardCharsets.UTF_8));
        SignedInPhone.signIn(app, "pages@example.com");
        SignedInPhone.runSourceService(app);
        GoogleDriveLoginActivity login = Robolectric.buildActivity(GoogleDriveLoginActivity.class).setup().get();
        WebView page = login.findViewById(ResourceIds.IdRes.webView1);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, GoogleDriveConstants.REDIRECT_URI + "/?code=4/consent");
        await(() -> linked("GoogleDrive") != null && files().containsKey("first.pdf"));
        ISource source = linked("GoogleDrive");

        // 110 files added at once: with first.pdf, the server's change list runs to two pages of 100
        for (int i = 0; i < 110; i++) {
            Files.write(new File(drive, String.format("scan%03d.pdf", i)).toPath(), ("%PDF-1.4 " + i).getBytes(StandardCharsets.UTF_8));
        }
        // asked as the gallery asks, until the source takes it (the linking sync may still be on)
        await(() -> source.requestSynchronization(1) == SyncStatus.SYNC_STATE_OK);
        await(() -> files().containsKey("scan109.pdf"));
        assertEquals(111, files().size());
        assertEquals(111, rows());
    }

    /** The number of cloud file rows in the index, a file listed twice counted twice. */
    private static int rows() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI, new String[] {"_id"}, "iscloudfile=1 AND isDirectory=0", null, null)) {
            return c.getCount();
        }
    }

    private static ISource linked(String name) {
        for (ISource source : SourceFactory.getFactory(RuntimeEnvironment.getApplication()).getSourceList()) {
            if (source.getSourceName().equals(name)) {
                return source;
            }
        }
        return null;
    }

    /** The cloud files in the index by name: row id, remote id, thumbnail. */
    private static Map<String, String[]> files() {
        Map<String, String[]> files = new HashMap<String, String[]>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ProviderContracts.FileList2.CONTENT_URI, new String[] {"filename", "_id", "remoteid", "_data"},
                "iscloudfile=1 AND isDirectory=0", null, null)) {
            while (c != null && c.moveToNext()) {
                files.put(c.getString(0), new String[] {c.getString(1), c.getString(2), c.getString(3)});
            }
        }
        return files;
    }
}
