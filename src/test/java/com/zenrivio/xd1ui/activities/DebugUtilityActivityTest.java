package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.SecondPhone;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug report that five taps on the user name in the gallery's menu open. */
@RunWith(RobolectricTestRunner.class)
public class DebugUtilityActivityTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void theReportCountsTheIndexedFilesOfEachDevice() throws Exception {
        phone = Phone.start();
        phone.signUp("report-" + System.nanoTime() + "@example.com");
        SyncStateManager storage = SyncStateManager.getInstance(RuntimeEnvironment.getApplication());
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam tablet");
        // the second phone's own folder (both phones share the storage here)
        File folder = new File(Environment.getExternalStorageDirectory(), "Sam tablet");
        sam.scanned(photo(folder, "sea.jpg"), photo(folder, "lake.jpg"));
        for (long end = System.currentTimeMillis() + 120000;
                storage.getFileIdsForDevice(sam.deviceId).size() < 2 && System.currentTimeMillis() < end; ) {
            phone.click("more");
            try {
                phone.click("refresh_wrapper");
            } catch (IllegalArgumentException covered) {
                // a dialog came up meanwhile
            }
            Thread.sleep(2000);
            phone.waitSeconds(1);
        }

        phone.click("MainMenu");
        for (int tap = 0; tap < 5; tap++) {
            phone.click("userid");
        }

        assertTrue(phone.top() instanceof DebugUtilityActivity);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("| 2 Sam tablet " + sam.deviceId + " "));
        assertTrue(screen, screen.contains("| 0 Alex phone " + storage.getCachedDeviceId() + " "));
    }

    private static File photo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, name.hashCode());
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
