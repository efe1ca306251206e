package com.zenrivio.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.XD1ContentProvider;
import com.zenrivio.stubhost.MediaStoreProvider;
import com.zenrivio.stubserver.StubServer;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The phone the core tests run on: the app's singletons made afresh for this test's application,
 * the app's provider and the media provider, and a user signed up with the stand-in server and
 * signed in, as SignUpScreen and SignInScreen leave it.
 */
public final class CorePhone {

    public final Application app;
    public final SyncStateManager storage;
    public final String profileId;
    public final String deviceId;

    private CorePhone(Application app, String profileId, String deviceId) {
        this.app = app;
        this.storage = SyncStateManager.getInstance(app);
        this.profileId = profileId;
        this.deviceId = deviceId;
    }

    public static CorePhone signedIn() throws Exception {
        // the singletons outlive the test that made them; each test starts from its own application
        Phone.forgetProcess();
        Robolectric.setupContentProvider(XD1ContentProvider.class, "mcafee.xd1");
        MediaStoreProvider.register();
        StubServer.ensureRunning();

        Application app = RuntimeEnvironment.getApplication();
        String email = UUID.randomUUID() + "@example.com";
        JSONObject signedUp = new JSONObject(NetworkHelper.postBytes(app, NetworkUrlMgr.SIGN_UP_URL.getUrl(),
                new JSONObject().put("EmailId", email).put("Password", "secret").toString()
                        .getBytes(StandardCharsets.UTF_8), false, false));
        SyncStateManager state = SyncStateManager.getInstance(app);
        state.setOwnerName(email);
        state.storeCredentials(email, signedUp.getString("ProfileId"), signedUp.getString("DeviceId"),
                signedUp.getString("OAuthToken"), signedUp.getString("RefreshToken"));
        state.setAuthenticated(true);
        return new CorePhone(app, signedUp.getString("ProfileId"), signedUp.getString("DeviceId"));
    }

    /** Posts body to the back end as this device; returns the parsed reply. */
    public JSONObject post(NetworkUrlMgr endpoint, JSONObject body) throws Exception {
        return new JSONObject(NetworkHelper.postBytes(app, endpoint.getUrl(),
                body.toString().getBytes(StandardCharsets.UTF_8), false, false));
    }

    /** Runs the main looper until cond holds; background work goes on meanwhile. */
    public static void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
