package com.zenrivio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.xd1ui.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's boot and connectivity events, as the signed-up app takes them. */
@RunWith(RobolectricTestRunner.class)
public class Xd1SystemIntentReceiverTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void bootStartsTheScanAndSyncServicesAndANetworkAsksForEverySync() throws Exception {
        phone = Phone.start();
        phone.signUp("boot-" + System.nanoTime() + "@example.com");
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> syncs = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncs.add(intent.getIntExtra("LocalSyncOperationType", 0));
            }
        }, new IntentFilter("Sync_RESULT"));

        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // the services start three seconds after the boot, on the receiver's timer: seen as asked
        // for, before the phone runs them
        List<String> expected = Arrays.asList(ServiceMgr.class.getName(), FoldersMonitorService.class.getName(),
                DeviceSyncService.class.getName());
        List<String> started = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 60000; started.size() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            started.clear();
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if (intent.getComponent() != null && expected.contains(intent.getComponent().getClassName())) {
                    started.add(intent.getComponent().getClassName());
                }
            }
        }
        assertEquals(expected, started);
        phone.settle();

        syncs.clear();
        phone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        for (long end = System.currentTimeMillis() + 60000; !syncs.contains(4) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            phone.settle();
        }
        assertTrue(String.valueOf(syncs), syncs.contains(4));
    }
}
