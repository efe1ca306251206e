package com.zenrivio.xd1Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.activities.GalleryViewExt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The survey that a menu screen opens after five downloads, as the start's runner plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class FeedbackActivityNPSTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void theRatingAndCommentReachTheServersAndAnEmptyCommentIsRefused() throws Exception {
        SyncStateManager state = SyncStateManager.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) {
            state.incrementFilesDownloaded(1);
        }
        phone = Phone.start();
        String email = "nps-" + System.nanoTime() + "@example.com";
        phone.signUp(email);
        phone.waitSeconds(3);
        assertTrue(phone.top() instanceof FeedbackActivityNPS);
        phone.click("7");
        phone.click("Submit");

        assertTrue(phone.top() instanceof FeedbackActivityNPSUserInput);
        assertTrue(FeedbackActivityTest.feedbackOnServer(email).isEmpty());

        phone.type("tvInputField", "More cloud accounts, please");
        phone.click("Submit");

        String screen = phone.screen();
        assertTrue(screen, screen.contains("[toast] Thank you for your feedback."));
        assertTrue(phone.top() instanceof GalleryViewExt);
        assertEquals("NPS - More cloud accounts, please",
                FeedbackActivityTest.feedbackOnServer(email).get(0).getString("Content"));
        boolean rated = false;
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAv4")) {
            rated |= hit.msg.contains("&el=NPS Survey value -7");
        }
        assertTrue(rated);
    }
}
