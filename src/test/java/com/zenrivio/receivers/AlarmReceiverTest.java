package com.zenrivio.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zenrivio.core.CorePhone;
import com.zenrivio.csplogging.CspEventLogger;
import com.zenrivio.logging.FileLogger;
import com.zenrivio.logging.LogRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The timer that ends a debug logging session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmReceiverTest {

    @Test
    public void theLoggingTimerTurnsEventLoggingOff() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        // as the settings' logging switch turns it on for ten hours
        phone.storage.setLogEnabled(true);
        CspEventLogger logger = new CspEventLogger(new FileLogger(phone.app), phone.app);
        logger.scheduleAlarm(10 * 60 * 60 * 1000);
        LogRouter.setLogger(logger);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LogRouter.getLogger() instanceof FileLogger);
        assertFalse(phone.storage.isLoggingEnabled());
    }
}
