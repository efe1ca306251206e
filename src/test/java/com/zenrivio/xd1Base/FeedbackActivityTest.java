package com.zenrivio.xd1Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.stubserver.StubServer;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.activities.SettingsActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The in-app feedback form from the settings, as the start's runner plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class FeedbackActivityTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    /** The feedback that the stand-in back end has kept for the account email. */
    @SuppressWarnings("unchecked")
    static List<JSONObject> feedbackOnServer(String email) throws Exception {
        Object backend = ((Map<String, Object>) field(StubServer.class, null, "HOSTS")).get("api.service.example");
        Object profile = ((Map<String, Object>) field(backend.getClass(), backend, "profilesByEmail")).get(email);
        return (List<JSONObject>) field(profile.getClass(), profile, "feedback");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void sentFeedbackReachesTheServerAndThanksTheUser() throws Exception {
        phone = Phone.start();
        String email = "feedback-" + System.nanoTime() + "@example.com";
        phone.signUp(email);
        phone.menu();
        phone.click("list", 4);
        phone.click("feedback_settings");
        phone.click("btnSendFeedback");
        // what the form page's getFormValues() logs
        phone.console("{\"userFeedback\":\"Love the one gallery\",\"radioEasyToUse\":\"1\",\"radioFeatureLove\":\"2\"}");

        assertTrue(phone.screen().contains("[toast] Thank you for your feedback."));
        assertTrue(phone.top() instanceof SettingsActivity);
        JSONObject sent = feedbackOnServer(email).get(0);
        assertEquals("Love the one gallery", sent.getString("Content"));
        assertEquals("1", sent.getString("UsualFeedback"));
        assertEquals("2", sent.getString("PerformanceFeedback"));
    }
}
