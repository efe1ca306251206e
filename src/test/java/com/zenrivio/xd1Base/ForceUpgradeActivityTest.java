package com.zenrivio.xd1Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.activities.SignInSignUPScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The upgrade screen that the launch's version check opens, as the start's runner plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ForceUpgradeActivityTest {

    private Phone phone;

    @After
    public void quit() {
        System.clearProperty("stubserver.newVersion");
        System.clearProperty("stubserver.newVersionForced");
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void aForcedUpgradeFromTheServerOpensTheUpgradeScreenWhichStays() throws Exception {
        System.setProperty("stubserver.newVersion", "2.0.0");
        System.setProperty("stubserver.newVersionForced", "true");
        phone = Phone.start();

        assertTrue(phone.top() instanceof ForceUpgradeActivity);
        assertEquals("This version is no longer supported. Please upgrade to continue.", phone.text("tvTitle"));

        phone.click("buttonYes");
        assertTrue(phone.screen().contains("[outside the app] android.intent.action.VIEW market://details?id=com.zenrivio.xd1ui"));
        phone.back();
        assertTrue(phone.top() instanceof ForceUpgradeActivity);
    }

    @Test
    public void anOptionalUpgradeStaysPastTheSplashsRoutingUntilNotNowThenTheAppGoesOn() throws Exception {
        System.setProperty("stubserver.newVersion", "2.0.0");
        phone = Phone.start();
        phone.waitSeconds(2);

        assertTrue(phone.top() instanceof ForceUpgradeActivity);
        assertEquals("A new version is available.", phone.text("tvTitle"));
        phone.click("buttonCancel");
        phone.waitSeconds(2);
        assertTrue(phone.top() instanceof SignInSignUPScreen);
    }
}
