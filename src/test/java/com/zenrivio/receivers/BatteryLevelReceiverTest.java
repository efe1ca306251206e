package com.zenrivio.receivers;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.CorePhone;
import com.zenrivio.core.services.ServiceMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The battery events: no sync while the battery is low, and syncs again once it is okay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryLevelReceiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLowBatteryStopsTheSyncAndOkayResumesIt() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        Robolectric.buildService(ServiceMgr.class).create();
        File photo = new File(tmp.newFolder("DCIM"), "beach.jpg");
        Files.write(photo.toPath(), "jpeg bytes of the beach".getBytes(StandardCharsets.UTF_8));
        phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());

        phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        long tasks = ThreadPools.getExecutor().getTaskCount();
        askForNewFilesSync(phone);
        assertEquals(tasks, ThreadPools.getExecutor().getTaskCount());
        assertTrue(phone.storage.isLocalSyncPending());

        phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(Looper.getMainLooper()).idle();
        askForNewFilesSync(phone);
        await(() -> !phone.storage.isLocalSyncPending());
    }

    /** As the scan does when it has found new files. */
    private static void askForNewFilesSync(CorePhone phone) {
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(
                new Intent("Sync_RESULT").putExtra("LocalSyncOperationType", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
