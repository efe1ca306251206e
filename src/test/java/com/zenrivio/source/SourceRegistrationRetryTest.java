package com.zenrivio.source;

import static com.zenrivio.source.SignedInPhone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SourceToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A cloud account whose registration the server missed is registered again when the retry alarm
 * rings.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceRegistrationRetryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void failedRegistrationIsRetriedByTheAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(DropboxAPI.CLOUD_DIR_PROPERTY, tmp.newFolder("dropbox").getPath());
        SignedInPhone.signIn(app, "retry@example.com");
        SignedInPhone.runSourceService(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SourceFactory factory = SourceFactory.getFactory(app);
        ISource source = factory.getSourceNewInstance("Dropbox");
        SourceToken credentials = new SourceToken();
        credentials.setAccessToken("dropbox-access-token");
        credentials.setOAuthToken("dropbox-access-token");
        credentials.setIsAuthenticated(true);
        credentials.setUserName("retry@example.com");
        credentials.setSourceName("Dropbox");

        String addService = NetworkUrlMgr.ADD_SERVICE.mUrl;
        NetworkUrlMgr.ADD_SERVICE.mUrl = addService.replace("AddService", "Unavailable");
        try {
            source.finishAuthentication(credentials);
            await(() -> !alarms.getScheduledAlarms().isEmpty());
        } finally {
            NetworkUrlMgr.ADD_SERVICE.mUrl = addService;
        }
        assertEquals(null, source.getSourceToken().getDeviceId());

        SignedInPhone.connectWifi(app);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        await(() -> source.getSourceToken().getDeviceId() != null && factory.getSourceList().contains(source));
    }
}
