package com.zenrivio.core.services;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.FileRecord;
import com.zenrivio.storage.provider.ProviderContracts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device scan that DeviceSyncService runs over MediaStore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceSyncServiceTest {

    @Test
    public void aFullScanIndexesThePhotosOfTheWatchedFoldersAndAsksForASync() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        // this device, linked, as GetDevicesTask stores it
        ContentValues device = new ContentValues();
        device.put("DeviceId", phone.deviceId);
        device.put("LinkStatus", 1);
        phone.app.getContentResolver().insert(ProviderContracts.Sources.CONTENT_URI, device);
        File camera = write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/beach.jpg");
        write(Environment.getExternalStorageDirectory(), "Other/city.jpg");
        final List<Integer> syncs = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent.getIntExtra("LocalSyncOperationType", 0));
            }
        }, new IntentFilter("Sync_RESULT"));

        Robolectric.buildIntentService(DeviceSyncService.class, new Intent().putExtra("action", 3))
                .create().handleIntent();

        List<String> indexed = new ArrayList<String>();
        for (FileRecord record : phone.storage.getPagedSourceEntries(50, 0)) {
            indexed.add(record.getPath());
        }
        assertEquals(Collections.singletonList(camera.getPath()), indexed);
        await(() -> syncs.contains(1));
    }

    private static File write(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
