package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sign-in and the forgotten password, as the start's runner plays them, for an existing account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class SignInScreenTest {

    private Phone phone;
    private String email;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    /** Starts the phone with an account that another device made, and opens the sign-in page. */
    private void startAtSignIn() throws Exception {
        phone = Phone.start();
        email = "known-" + System.nanoTime() + "@example.com";
        String signUp = RequestJsonBuilder.buildRegistrationRequest(RuntimeEnvironment.getApplication(),
                email, "secret123", false);
        NetworkHelper.postBytes(RuntimeEnvironment.getApplication(), NetworkUrlMgr.SIGN_UP_URL.getUrl(),
                signUp.getBytes(StandardCharsets.UTF_8), false, false);
        phone.waitSeconds(1);
        phone.click("btnsignin");
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneGoesOn() throws Exception {
        startAtSignIn();
        phone.type("edtemailid", email);
        phone.type("edtpassword", "wrong1234");
        phone.click("btnsignin");

        assertEquals("The email address or password is wrong.", phone.text("common_error"));
        assertTrue(phone.top() instanceof SignInScreen);

        phone.type("edtpassword", "secret123");
        phone.click("btnsignin");

        assertTrue(phone.top() instanceof DeviceMangement);
    }

    @Test
    public void anUnlinkedPhoneSignsInAgainAsTheSameDevice() throws Exception {
        startAtSignIn();
        phone.type("edtemailid", email);
        phone.type("edtpassword", "secret123");
        phone.click("btnsignin");
        phone.type("editDeviceName", "Sam phone");
        phone.click("radioNoLink");
        phone.click("btnNext");
        phone.click("cancel");
        String device = SyncStateManager.getInstance(RuntimeEnvironment.getApplication()).getCachedDeviceId();
        phone.click("finishButton");
        phone.click("cancel");
        phone.menu();
        phone.click("list", 4);
        phone.click("signout");

        phone.click("btnsignin");
        phone.type("edtemailid", email);
        phone.type("edtpassword", "secret123");
        phone.click("btnsignin");
        assertTrue(phone.top() instanceof DeviceMangement);
        assertEquals(device, SyncStateManager.getInstance(RuntimeEnvironment.getApplication()).getCachedDeviceId());
    }

    @Test
    public void forgotPasswordSendsTheResetAndReturns() throws Exception {
        startAtSignIn();
        phone.click("forgot_password");
        assertTrue(phone.top() instanceof ForgotPasswordScreen);
        phone.type("forgotpasswordfield", email);
        phone.click("resetpassword");

        assertTrue(phone.screen().contains("[toast] We've emailed you instructions to reset your password."));
        assertTrue(phone.top() instanceof SignInScreen);
    }
}
