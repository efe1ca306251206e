package com.zenrivio.core.services;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.core.CorePhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The watchers that FoldersMonitorService keeps on the monitored folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoldersMonitorServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileCreatedInASubfolderOfAWatchedFolderGoesToDeviceSyncService() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        File watched = tmp.newFolder("Pictures");
        File holidays = new File(watched, "Holidays");
        holidays.mkdirs();
        // as AddMonitoredFolderActivity stores a folder
        phone.storage.removeEntryById(watched.getPath());
        Robolectric.buildService(FoldersMonitorService.class).create().startCommand(0, 1);
        Thread.sleep(500);

        File photo = new File(holidays, "beach.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));

        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(phone.app).getNextStartedService()) != null);
        assertEquals(DeviceSyncService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(1, started[0].getIntExtra("action", 0));
        assertEquals(photo.getPath(), started[0].getStringExtra("filepath"));
    }
}
