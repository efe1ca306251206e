package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.dropbox.client2.DropboxAPI;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.ResourceIds.IdRes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A Dropbox account added from the accounts tab of Sources (CloudAccountsActivity with
 * CloudFragment): it is linked and its photo shows in the gallery, the add-devices card counts it;
 * with no network the banner shows and removing it is refused; removed, its photo leaves the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
        System.clearProperty(DropboxAPI.CLOUD_DIR_PROPERTY);
    }

    @Test
    public void linksDropboxFromSourcesAndRemovesIt() throws Exception {
        File cloud = tmp.newFolder("dropbox");
        new File(cloud, "Photos").mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(cloud, "Photos/lake.jpg"));
        System.setProperty(DropboxAPI.CLOUD_DIR_PROPERTY, cloud.getPath());
        phone = Phone.start();
        phone.signUp("cloud-" + System.nanoTime() + "@example.com");

        phone.menu();
        phone.click("list", 3);
        phone.click("Accounts");
        phone.waitSeconds(1);
        phone.click("linkDevice");
        phone.click("dropbox");
        await(() -> "Your Dropbox account is linked.".equals(phone.text("success_popup")));
        phone.back();
        await(() -> accounts() == 1);
        phone.back();
        await(() -> phone.screen().contains("fileName \"lake.jpg\""));
        phone.click("add_device_acct_header_layout");
        assertTrue(SourcesTabTest.card(phone).toString(), SourcesTabTest.card(phone).contains("1 account added"));

        phone.menu();
        phone.click("list", 3);
        phone.click("Accounts");
        phone.waitSeconds(1);
        SourcesTabTest.network(phone, false);
        assertNotNull(phone.text("error_popup"));
        phone.click("cloudaccremove");
        phone.click("Remove");
        assertEquals(1, accounts());

        SourcesTabTest.network(phone, true);
        phone.click("cloudaccremove");
        phone.click("Remove");
        await(() -> accounts() == 0);
        phone.back();
        await(() -> !phone.screen().contains("fileName \"lake.jpg\""));
    }

    @Test
    public void theFirstGalleryAfterDropboxIsLinkedOnSignUpShowsItsPhotos() throws Exception {
        File cloud = tmp.newFolder("dropbox");
        new File(cloud, "Photos").mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(cloud, "Photos/lake.jpg"));
        System.setProperty(DropboxAPI.CLOUD_DIR_PROPERTY, cloud.getPath());
        phone = Phone.start();
        phone.waitSeconds(1);
        phone.click("btnsignUp");
        phone.type("edtemail", "first-" + System.nanoTime() + "@example.com");
        phone.type("edtpassword", "secret123");
        phone.type("edtconfrmpassword", "secret123");
        phone.click("agreement");
        phone.click("btncreateaccount");
        phone.type("editDeviceName", "Alex phone");
        phone.click("radioLink");
        phone.click("btnNext");
        phone.click("dropboxButton");
        // the account's files are stored before Finish is tapped
        await(() -> {
            try (Cursor files = SyncStateManager.dbHelper.getFilesExcludingMimeTypes()) {
                return files.getCount() > 0;
            }
        });
        phone.click("finishButton");
        await(() -> phone.screen().contains("fileName \"lake.jpg\""));
    }

    private int accounts() {
        return ((ListView) phone.top().findViewById(IdRes.cloudlist)).getChildCount();
    }

    private void await(Callable<Boolean> shown) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!shown.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
            phone.waitSeconds(0.5);
        }
    }
}
