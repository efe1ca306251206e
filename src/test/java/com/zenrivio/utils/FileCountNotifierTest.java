package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.xd1.ui.services.XD1UIService;
import com.zenrivio.xd1ui.ActivityTracker;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.SecondPhone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The count of files new since the last bubble, shown in the status bar and on the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class FileCountNotifierTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void theOtherPhonesNewPhotosShowAsANotificationAndOnTheBadgeWhileTheAppIsAway() throws Exception {
        phone = Phone.start();
        phone.signUp("count-" + System.nanoTime() + "@example.com");
        final Application app = RuntimeEnvironment.getApplication();
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam tablet");
        // the user leaves the gallery: no screen of the app in front
        phone.back();
        File folder = new File(Environment.getExternalStorageDirectory(), "Sam tablet");
        sam.scanned(photo(folder, "sea.jpg"), photo(folder, "lake.jpg"));
        // its sync is complete, as its ServiceRequest tells the server
        sam.act(() -> NetworkHelper.postBytes(app, NetworkUrlMgr.UPDATE_SYNC_STATUS.getUrl(),
                RequestJsonBuilder.buildSyncTypeRequest(app, true).getBytes(StandardCharsets.UTF_8), false, false));

        String screen = phone.screen();
        for (long end = System.currentTimeMillis() + 90000; !screen.contains("[launcher badge]")
                && System.currentTimeMillis() < end; screen = phone.screen()) {
            Thread.sleep(200);
            phone.waitSeconds(1);
        }
        assertTrue(screen, screen.contains("[notification] New files: 2 new photos added to your gallery.\n"));
        assertTrue(screen, screen.contains("[launcher badge] 1\n"));
    }

    private static File photo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, name.hashCode());
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The count's wording and the badge's count of devices, for files of two devices. */
    @Test
    @Config(application = Application.class)
    public void newFilesShowAsANotificationAndOnTheBadge() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        Field instance = FileCountNotifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the app's process: its activity tracker, no screen in front, and its UI service
        new ActivityTracker();
        Robolectric.buildService(XD1UIService.class).create();
        // as the server sync indexes them: two photos of one phone and a document of a laptop
        phone.app.getContentResolver().bulkInsert(ProviderContracts.FileList2.CONTENT_URI, new ContentValues[] {
                file("phone-b", 1, "beach.jpg", "image/jpeg"), file("phone-b", 2, "city.jpg", "image/jpeg"),
                file("laptop", 1, "notes.pdf", "application/pdf")});

        FileCountNotifier.getInstance(phone.app).updateFileCountNotification();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager bar = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("3 new photos and documents added to your gallery.",
                shadowOf(shadowOf(bar).getNotification(501)).getContentText());
        Intent badge = null;
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(2, badge.getIntExtra("badge_count", 0));
    }

    private static ContentValues file(String deviceId, int tid, String name, String mimetype) {
        ContentValues row = new ContentValues();
        row.put("deviceId", deviceId);
        row.put("fileId", tid);
        row.put("filename", name);
        row.put("mimetype", mimetype);
        return row;
    }
}
