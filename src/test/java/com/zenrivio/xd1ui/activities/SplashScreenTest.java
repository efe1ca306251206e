package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launch, as the start's runner plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class SplashScreenTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void launchShowsTheSplashAndAfterOneSecondTheLandingPages() throws Exception {
        phone = Phone.start();
        assertTrue(phone.top() instanceof SplashScreen);

        phone.waitSeconds(1);

        assertTrue(phone.top() instanceof SignInSignUPScreen);
        assertEquals("Sign up", phone.text("btnsignUp"));
    }

    @Test
    public void aNewerVersionResetsTheFeedbackCountersAndIsKept() throws Exception {
        SyncStateManager state = SyncStateManager.getInstance(RuntimeEnvironment.getApplication());
        state.setStringPref("app.version.previous", "0.9.9");
        state.incrementAppOpenCount();

        phone = Phone.start();

        assertEquals(0, state.getIntPref("app_open_count", -1));
        assertEquals("1.0.0", state.getStringPref("app.version.previous", null));
    }
}
