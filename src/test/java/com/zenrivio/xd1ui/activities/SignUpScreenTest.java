package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sign-up, as the start's runner plays it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class SignUpScreenTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void aBadPasswordShowsTheRuleAndAGoodOneCreatesTheAccount() throws Exception {
        String email = "new-" + System.nanoTime() + "@example.com";
        phone = Phone.start();
        phone.waitSeconds(1);
        phone.click("btnsignUp");
        phone.type("edtemail", email);
        phone.type("edtpassword", "short");
        phone.type("edtconfrmpassword", "short");
        phone.click("agreement");
        phone.click("btncreateaccount");

        assertEquals("Please enter a valid password.", phone.text("txtpassword_error"));
        assertTrue(phone.top() instanceof SignUpScreen);

        phone.type("edtpassword", "secret123");
        phone.type("edtconfrmpassword", "secret123");
        phone.click("btncreateaccount");

        assertTrue(phone.top() instanceof DeviceMangement);
        String again = RequestJsonBuilder.buildRegistrationRequest(RuntimeEnvironment.getApplication(),
                email, "secret123", false);
        JSONObject reply = new JSONObject(NetworkHelper.postBytes(RuntimeEnvironment.getApplication(),
                NetworkUrlMgr.SIGN_UP_URL.getUrl(), again.getBytes(StandardCharsets.UTF_8), false, false));
        assertEquals("1001", reply.getString("Code"));
    }

    @Test
    public void aValidSignUpTurnedBeforeTheTapStillCreatesTheAccount() throws Exception {
        phone = Phone.start();
        phone.waitSeconds(1);
        phone.click("btnsignUp");
        phone.type("edtemail", "turned-" + System.nanoTime() + "@example.com");
        phone.type("edtpassword", "secret123");
        phone.type("edtconfrmpassword", "secret123");
        phone.click("agreement");
        phone.turn();
        phone.click("btncreateaccount");

        assertTrue(phone.screen(), phone.top() instanceof DeviceMangement);
    }
}
