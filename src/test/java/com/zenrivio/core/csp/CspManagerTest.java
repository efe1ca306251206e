package com.zenrivio.core.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.core.CorePhone;
import com.zenrivio.gcm.GetTasksIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Registration with the messaging platform and the routing of its commands to this device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CspManagerTest {

    @Test
    public void aGetTasksCommandForThisDeviceStartsTheTaskFetch() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        CspManager csp = CspManager.getInstance(phone.app);
        assertTrue(csp.fetchAppInfo(true));
        String clientId = phone.storage.getCspDeviceId();
        assertFalse(clientId.isEmpty());
        assertFalse(phone.storage.getCspHardwareId().isEmpty());
        csp.registerEventTypes();
        csp.registerReceivers();

        assertTrue(csp.sendMessage(command(phone.profileId + "#" + phone.deviceId, clientId)));
        assertTrue(csp.sendMessage(command("another-profile#" + phone.deviceId, clientId)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(GetTasksIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(null, shadowOf(phone.app).getNextStartedService());
    }

    private static String command(String commandString, String clientId) throws Exception {
        return new JSONObject().put("command_string", commandString).put("command_source", "")
                .put("command_type", CSPEventType.EVENT_GET_TASKS.getEventType())
                .put("client_id", clientId).toString();
    }
}
