package com.zenrivio.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.zenrivio.utils.SourceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAndStateManagerTest {

    @Test
    public void heartbeatAndRetryAlarmsOfOneSourceAreKeptApart() {
        Context app = RuntimeEnvironment.getApplication();
        SourceToken token = new SourceToken();
        token.setId(7);
        token.setSourceName("Dropbox");
        ScheduleAndStateManager manager = ScheduleAndStateManager.getInstance(app);

        manager.sheduleHeartbeatCallback(token, Policy.SYNC_INTERVAL.HOURLY, 0);
        manager.scheduleCallback(token, 5000L, new Bundle());

        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
    }
}
