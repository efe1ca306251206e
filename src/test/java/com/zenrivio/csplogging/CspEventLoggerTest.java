package com.zenrivio.csplogging;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.core.CorePhone;
import com.zenrivio.logging.FileLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The event logging that the app turns on for a debug session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspEventLoggerTest {

    @Test
    public void aLoggedErrorIsReportedToTheMessagingPlatform() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        CspEventLogger logger = new CspEventLogger(new FileLogger(phone.app), phone.app);
        try {
            logger.error("Sync", "upload failed");

            final String[] reported = new String[1];
            await(() -> {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CspSDK")) {
                    if (item.msg.startsWith("event ") && item.msg.contains("upload failed")) {
                        reported[0] = item.msg.substring("event ".length());
                    }
                }
                return reported[0] != null;
            });
            JSONObject event = new JSONObject(reported[0]).getJSONObject("event");
            assertEquals("Sync", event.getJSONObject("event_data").getString("component"));
            assertEquals(true, event.getJSONObject("event_data").getString("message").endsWith("upload failed"));
        } finally {
            logger.stop();
        }
    }
}
