package com.zenrivio.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zenrivio.core.CorePhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The per-user key that encrypts thumbnails and peer transfers: made at sign-up, sent to the server
 * under the password, and restored from it at sign-in on another install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoKeyCryptoTest {

    @Test
    public void theKeySentAtSignUpIsRestoredAtSignInWithThePassword() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        String cipherKey = AutoKeyCrypto.encryptWithRandomKey(phone.app, "secret");
        assertNotNull(cipherKey);
        byte[] key = AutoKeyCrypto.getAutoKey(phone.app);

        phone.storage.setStringPref2("auto.key", null);
        assertNull(AutoKeyCrypto.getAutoKey(phone.app));
        AutoKeyCrypto.restoreAutoKey(phone.app, cipherKey, "secret");

        assertArrayEquals(key, AutoKeyCrypto.getAutoKey(phone.app));
    }
}
