package com.zenrivio.core.csp;

import static com.zenrivio.core.CorePhone.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.services.FileStreamingService;
import com.zenrivio.core.services.p2p.OtherDevice;
import com.zenrivio.gcm.GetTasksIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server's word, through the messaging platform, that tasks wait for this phone. */
@RunWith(RobolectricTestRunner.class)
public class TaskNoticeTest {

    @Test
    public void aFileThatTheOtherPhoneAsksForMakesThisPhoneFetchItsTasks() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        OtherDevice other = OtherDevice.of(phone);
        // a charged battery, as streaming requests need
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // the other phone asks the server to stream a file of this phone, as its download does
        other.act(() -> {
            Robolectric.buildIntentService(FileStreamingService.class, new Intent()
                    .putExtra("tid", "7").putExtra("deviceId", phone.deviceId)).create().handleIntent();
            return null;
        });

        await(() -> {
            Intent started = shadowOf(phone.app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(GetTasksIntentService.class.getName());
        });
    }
}
