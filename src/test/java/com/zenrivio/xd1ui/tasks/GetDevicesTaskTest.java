package com.zenrivio.xd1ui.tasks;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.services.p2p.OtherDevice;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.stubserver.StubServer;
import com.zenrivio.utils.NetworkUrlMgr;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The linked-devices fetch against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GetDevicesTaskTest {

    @Test
    public void fetchDevicesListsTheProfilesDevicesAndKeepsTheirNames() throws Exception {
        StubServer.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        SyncStateManager storage = SyncStateManager.getInstance(context);
        String signUp = new JSONObject().put("EmailId", "devices-" + System.nanoTime() + "@example.com")
                .put("Password", "secret").put("DeviceName", "Alex's Phone").put("DeviceType", "Mobile")
                .put("cspclientid", storage.getCspDeviceId()).toString();
        JSONObject reply = new JSONObject(NetworkHelper.postBytes(context, NetworkUrlMgr.SIGN_UP_URL.getUrl(),
                signUp.getBytes("UTF-8"), false, false));
        String deviceId = reply.getString("DeviceId");
        storage.storeCredentials("Alex's Phone", reply.getString("ProfileId"), deviceId,
                reply.getString("OAuthToken"), reply.getString("RefreshToken"));

        ArrayList<LinkedDeviceInfo> devices = new GetDevicesTask(context).fetchDevices();

        assertEquals(1, devices.size());
        assertEquals(deviceId, devices.get(0).getDeviceId());
        assertEquals("Alex's Phone", devices.get(0).getDeviceName());
        assertEquals("Alex's Phone", storage.getDeviceNameFor(deviceId));
    }

    @Test
    public void aCloudAccountUnlinkedOnTheOtherPhoneIsLoggedOutHere() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        OtherDevice other = OtherDevice.of(phone);
        SignedInPhone.runSourceService(phone.app);
        SourceFactory sources = SourceFactory.getFactory(phone.app);
        String account = other.linkDropbox("dropbox-token");
        OtherDevice.fetchTasks();
        await(() -> sources.getSourceList().size() == 1);
        int unbound = shadowOf(phone.app).getUnboundServiceConnections().size();
        other.unlinkDropbox(account);
        // the device list comes before the server's task for the unlink
        new GetDevicesTask(phone.app).fetchDevices();

        assertTrue(shadowOf(phone.app).getUnboundServiceConnections().size() > unbound);
        await(() -> sources.getSourceList().isEmpty());
    }
}
