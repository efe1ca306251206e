package com.zenrivio.xd1ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1.ui.services.ReconciliationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Plugging the phone in: a sync of this device, or the reconciliation once the first sync is done. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PowerStatusReceiverTest {

    @Test
    public void powerConnectedStartsTheSyncOrTheReconciliation() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(DeviceSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("Xd1-secret-intent", sync.getStringExtra("Auth"));

        SyncStateManager storage = SyncStateManager.getInstance(app);
        int state = storage.getInitialSyncState();
        storage.setInitialSyncState(4);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        storage.setInitialSyncState(state);
        assertEquals(ReconciliationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
