package com.zenrivio.analytics.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.core.CorePhone;
import com.zenrivio.report.CampaignReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Analytics as the screens report it, through to the Google Analytics tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsManagerTest {

    @Test
    public void theInstallCampaignGoesOutOnceAndEventsFollow() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        // the campaign is sent once per install; this test's application is a new install
        Field reported = CampaignReport.class.getDeclaredField("reported");
        reported.setAccessible(true);
        reported.set(null, false);
        // the Play Store's install referrer
        new AnalyticsReceiver().onReceive(phone.app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dmail%26utm_medium%3Demail%26utm_campaign%3Dspring"));

        AnalyticsManager analytics = AnalyticsManager.getInstance(phone.app);
        analytics.trackEvent("Download", "Download completed", "from a device", 3);

        List<String> hits = hits();
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).contains("&cs=mail") && hits.get(0).contains("&cm=email")
                && hits.get(0).contains("&cn=spring"));
        assertTrue(hits.get(1), hits.get(1).contains("&ec=Download") && hits.get(1).contains("&ea=Download completed")
                && hits.get(1).contains("&el=from a device") && hits.get(1).contains("&ev=3"));
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
