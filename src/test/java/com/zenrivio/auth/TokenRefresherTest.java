package com.zenrivio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.core.CorePhone;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Token refresh against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenRefresherTest {

    private Phone phone;

    @After
    public void quit() {
        System.clearProperty("stubserver.tokenSeconds");
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void aRefreshStoresTheNewTokensAndTheNextRefreshUsesThem() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        String accessToken = phone.storage.getProviderId();

        assertTrue(TokenRefresher.getInstance().refreshToken(phone.app));
        assertNotEquals(accessToken, phone.storage.getProviderId());
        // the server takes only the latest refresh token
        assertTrue(TokenRefresher.getInstance().refreshToken(phone.app));
        assertTrue(phone.storage.isAuthenticated());
    }

    @Test
    public void requestsThatMeetAnExpiredTokenTogetherAllGetAValidPair() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        ExecutorService requests = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> refreshes = new ArrayList<Future<Boolean>>();
        for (int i = 0; i < 4; i++) {
            refreshes.add(requests.submit(() -> TokenRefresher.getInstance().refreshToken(phone.app)));
        }
        for (Future<Boolean> refresh : refreshes) {
            assertTrue(refresh.get());
        }
        requests.shutdown();
        assertTrue(phone.storage.isAuthenticated());
    }

    @Test
    public void aRejectedRefreshTokenLeavesTheUserSignedIn() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        phone.storage.setProviderCredentials(phone.storage.getProviderId(), "stale");

        assertFalse(TokenRefresher.getInstance().refreshToken(phone.app));
        assertTrue(phone.storage.isAuthenticated());
    }

    @Test
    @Config(application = PhoneApplication.class)
    public void theGalleryRefreshesAnExpiredTokenAndItsRequestThenSucceeds() throws Exception {
        String email = "expiry-" + System.nanoTime() + "@example.com";
        phone = Phone.start();
        phone.signUp(email);
        Application app = RuntimeEnvironment.getApplication();
        SyncStateManager storage = SyncStateManager.getInstance(app);
        // the app's token now lasts a second; the next one the server gives lasts an hour
        System.setProperty("stubserver.tokenSeconds", "1");
        assertTrue(TokenRefresher.getInstance().refreshToken(app));
        System.clearProperty("stubserver.tokenSeconds");
        String expired = storage.getProviderId();
        // meanwhile the user's tablet joins the account
        String tablet = new JSONObject(NetworkHelper.postBytes(app, NetworkUrlMgr.SIGN_IN_URL.getUrl(),
                new JSONObject().put("EmailId", email).put("Password", AutoKeyCrypto.md5Hex("secret123").toUpperCase())
                        .put("DeviceName", "Sam tablet").toString().getBytes(StandardCharsets.UTF_8), false, false))
                .getString("DeviceId");
        Thread.sleep(1500);

        // the gallery's refresh asks for the devices with the expired token (again, as a user does,
        // until the tablet shows)
        for (long end = System.currentTimeMillis() + 60000;
                storage.getDeviceNameFor(tablet).isEmpty() && System.currentTimeMillis() < end; ) {
            phone.click("more");
            phone.click("refresh_wrapper");
            phone.waitSeconds(2);
        }
        assertNotEquals(expired, storage.getProviderId());
        assertEquals("Sam tablet", storage.getDeviceNameFor(tablet));
        assertTrue(storage.isAuthenticated());
    }
}
