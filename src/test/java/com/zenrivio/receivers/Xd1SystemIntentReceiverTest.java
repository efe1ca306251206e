package com.zenrivio.receivers;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone's boot and connectivity events, as the signed-in app takes them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Xd1SystemIntentReceiverTest {

    @Test
    public void bootStartsTheScanAndSyncServicesAndANetworkAsksForEverySync() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        // the first scan is done, as DeviceSyncService leaves it
        phone.storage.updateSyncStatus(1);
        final List<Integer> syncs = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent.getIntExtra("LocalSyncOperationType", 0));
            }
        }, new IntentFilter("Sync_RESULT"));

        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        final List<Intent> started = new ArrayList<Intent>();
        await(() -> {
            for (Intent next; (next = shadowOf(phone.app).getNextStartedService()) != null; ) {
                started.add(next);
            }
            return started.size() == 3;
        });
        List<String> names = new ArrayList<String>();
        for (Intent intent : started) {
            names.add(intent.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(ServiceMgr.class.getName(), FoldersMonitorService.class.getName(),
                DeviceSyncService.class.getName()), names);
        assertEquals("Xd1-secret-intent", started.get(2).getStringExtra("Auth"));

        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !syncs.isEmpty());
        assertEquals(Arrays.asList(4), syncs);
    }
}
