package com.zenrivio.source;

import static com.zenrivio.source.SignedInPhone.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.SourceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnlinkSourceReceiverTest {

    @Test
    public void unlinkPushLogsAGoogleDriveAccountOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedInPhone.runSourceService(app);
        // a Drive account another phone linked, as the linked devices list stores it
        SourceToken drive = new SourceToken();
        drive.setSourceName("GoogleDrive");
        drive.setUserName("drive@example.com");
        drive.setDeviceId("drive-device");
        drive.setIsAuthenticated(true);
        new PersistentDataStorage(app).insertSourceToken(drive, false);
        SourceFactory factory = SourceFactory.getFactory(app);
        await(() -> factory.getSourceList().size() == 1);

        Intent unlink = new Intent("com.zenrivio.unlinkcloud");
        unlink.putExtra("DeviceType", SyncStateManager.getInstance(app).lookupDeviceName("drive-device"));
        unlink.putExtra("dserviceid", "drive-device");
        app.sendBroadcast(unlink);

        await(() -> factory.getSourceList().isEmpty());
        try (Cursor c = app.getContentResolver().query(ProviderContracts.Sources.CONTENT_URI, null,
                "DeviceId=?", new String[] {"drive-device"}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
