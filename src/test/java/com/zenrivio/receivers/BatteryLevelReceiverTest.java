package com.zenrivio.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.Phone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The battery events: no sync of new photos while the battery is low, and syncs again once it is okay. */
@RunWith(RobolectricTestRunner.class)
public class BatteryLevelReceiverTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void aLowBatteryStopsTheSyncAndOkayResumesIt() throws Exception {
        phone = Phone.start();
        phone.signUp("battery-" + System.nanoTime() + "@example.com");
        final SyncStateManager storage = SyncStateManager.getInstance(RuntimeEnvironment.getApplication());
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "beach.jpg"));

        phone.broadcast(Intent.ACTION_BATTERY_LOW);
        // the boot's scan finds the photo and asks for its sync, which the low battery holds back
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        await(() -> storage.isLocalSyncPending());
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            phone.settle();
        }
        assertTrue(storage.isLocalSyncPending());

        // the next sync asked for (here by the network's event) goes through
        phone.broadcast(Intent.ACTION_BATTERY_OKAY);
        phone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        await(() -> !storage.isLocalSyncPending());
        assertFalse(storage.isLocalSyncPending());
    }

    /** Lets the phone run, with real time for its background work, until cond holds (a minute at most). */
    private void await(Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !cond.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            phone.settle();
        }
    }
}
