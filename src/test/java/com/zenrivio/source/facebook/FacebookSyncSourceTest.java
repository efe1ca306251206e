package com.zenrivio.source.facebook;

import static com.zenrivio.source.SignedInPhone.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.zenrivio.source.FileEntity;
import com.zenrivio.source.ISource;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.stubhost.UrlContent;
import com.zenrivio.xd1ui.activities.FacebookLoginFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * A Facebook account on a local folder (its subfolders the albums), linked through the SDK's
 * login, synced, and one of its photos downloaded, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSyncSourceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The stand-in Facebook account's folder (its albums are folders), signed in as user 1001. */
    private File facebookAccount() throws IOException {
        File facebook = tmp.newFolder("facebook");
        System.setProperty("xd1.cloud.dir", facebook.getPath());
        System.setProperty("xd1.facebook.token", "fb-token");
        System.setProperty("xd1.facebook.userid", "1001");
        return facebook;
    }

    @Test
    public void linkSyncAlbumsAndVideosAndDownloadAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File facebook = facebookAccount();
        new File(facebook, "Holiday").mkdirs();
        new File(facebook, "Family").mkdirs();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(facebook, "Holiday/sea.jpg"));
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", new File(facebook, "Family/home.png"));
        Files.write(new File(facebook, "Holiday/waves.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        SignedInPhone.signIn(app, "facebook@example.com");
        SignedInPhone.runSourceService(app);
        UrlContent.install();

        Robolectric.buildActivity(FacebookLoginFragmentActivity.class).setup();

        await(() -> files().keySet().equals(Set.of("sea.jpg", "home.png", "waves.mp4")));
        for (String[] file : files().values()) {
            assertTrue(new File(file[1]).length() > 0);
        }
        await(() -> linked("Facebook") != null);
        ISource source = linked("Facebook");
        assertEquals("facebook@facebook.example", source.getSourceToken().getUserName());

        // the full photo, as VideoPlayView downloads a cloud file through its source
        FileEntity sea = new FileEntity();
        sea.setDownloadLink(files().get("sea.jpg")[0]);
        File target = new File(tmp.getRoot(), "sea.jpg");
        assertEquals(target, source.downloadFile(sea, false, null, target.getPath()));
        assertArrayEquals(Files.readAllBytes(new File(facebook, "Holiday/sea.jpg").toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void theVideosAfterAnAlbumOfAFullBatchAreSyncedToo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File facebook = facebookAccount();
        new File(facebook, "Holiday").mkdirs();
        // 101 photos fill the sync's batch of 100, so the videos, listed last, go in a batch of their own
        Set<String> photos = new HashSet<String>();
        for (int i = 0; i < 101; i++) {
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(facebook, "Holiday/sea" + i + ".jpg"));
            photos.add("sea" + i + ".jpg");
        }
        Files.write(new File(facebook, "Holiday/waves.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        SignedInPhone.signIn(app, "album@example.com");
        SignedInPhone.runSourceService(app);
        UrlContent.install();

        Robolectric.buildActivity(FacebookLoginFragmentActivity.class).setup();

        await(() -> files().keySet().containsAll(photos));
        await(() -> files().containsKey("waves.mp4"));
        assertEquals(102, files().size());
    }

    private static ISource linked(String name) {
        for (ISource source : SourceFactory.getFactory(RuntimeEnvironment.getApplication()).getSourceList()) {
            if (source.getSourceName().equals(name)) {
                return source;
            }
        }
        return null;
    }

    /** The cloud files in the index by name: download link, thumbnail. */
    private static Map<String, String[]> files() {
        Map<String, String[]> files = new HashMap<String, String[]>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.zenrivio.storage.provider.ProviderContracts.FileList2.CONTENT_URI,
                new String[] {"filename", "original_path", "_data"}, "iscloudfile=1 AND isDirectory=0", null, null)) {
            while (c != null && c.moveToNext()) {
                files.put(c.getString(0), new String[] {c.getString(1), c.getString(2)});
            }
        }
        return files;
    }
}
