package com.zenrivio.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.core.CorePhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Token refresh against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenRefresherTest {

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
    public void aRejectedRefreshTokenLeavesTheUserSignedIn() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        phone.storage.setProviderCredentials(phone.storage.getProviderId(), "stale");

        assertFalse(TokenRefresher.getInstance().refreshToken(phone.app));
        assertTrue(phone.storage.isAuthenticated());
    }
}
