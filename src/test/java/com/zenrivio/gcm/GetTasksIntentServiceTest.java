package com.zenrivio.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zenrivio.core.CorePhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** The task fetch that a GetTasks command starts while holding a wake lock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GetTasksIntentServiceTest {

    @Test
    public void theWakeLockIsReleasedWhenTheFetchIsDone() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        WakefulBroadcastReceiver.startWakefulService(phone.app, new Intent(phone.app, GetTasksIntentService.class));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent started = shadowOf(phone.app).getNextStartedService();
        Robolectric.buildIntentService(GetTasksIntentService.class, started).create().handleIntent();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
