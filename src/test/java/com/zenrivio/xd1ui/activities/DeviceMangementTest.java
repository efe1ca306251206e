package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Naming and linking this device after sign-up, as the start's runner plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class DeviceMangementTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    private void signUp(String email) {
        phone.waitSeconds(1);
        phone.click("btnsignUp");
        phone.type("edtemail", email);
        phone.type("edtpassword", "secret123");
        phone.type("edtconfrmpassword", "secret123");
        phone.click("agreement");
        phone.click("btncreateaccount");
    }

    @Test
    public void theDeviceIsNamedAndLinkedAndTheNextLaunchSkipsSignIn() throws Exception {
        phone = Phone.start();
        signUp("link-" + System.nanoTime() + "@example.com");
        phone.type("editDeviceName", "Alex phone");
        phone.click("radioLink");
        phone.click("btnNext");

        assertTrue(phone.top() instanceof CloudAccountsActivity);
        SyncStateManager state = SyncStateManager.getInstance(RuntimeEnvironment.getApplication());
        List<LinkedDeviceInfo> devices = new GetDevicesTask(RuntimeEnvironment.getApplication()).fetchDevices();
        assertEquals(1, devices.size());
        assertEquals("Alex phone", devices.get(0).getDeviceName());
        assertEquals(1, devices.get(0).getDeviceStatus());
        assertTrue(state.isAuthenticated());

        phone.quit();
        phone = Phone.start();
        phone.waitSeconds(1);

        assertTrue(phone.top() instanceof GalleryViewExt);
    }

    @Test
    public void aNameThatAnotherDeviceHasShowsTheError() throws Exception {
        phone = Phone.start();
        String email = "taken-" + System.nanoTime() + "@example.com";
        String signUp = new JSONObject(RequestJsonBuilder.buildRegistrationRequest(
                RuntimeEnvironment.getApplication(), email, "secret123", false))
                .put("DeviceName", "Alex phone").toString();
        NetworkHelper.postBytes(RuntimeEnvironment.getApplication(), NetworkUrlMgr.SIGN_UP_URL.getUrl(),
                signUp.getBytes(StandardCharsets.UTF_8), false, false);
        phone.waitSeconds(1);
        phone.click("btnsignin");
        phone.type("edtemailid", email);
        phone.type("edtpassword", "secret123");
        phone.click("btnsignin");
        phone.type("editDeviceName", "Alex phone");
        phone.click("radioLink");
        phone.click("btnNext");

        assertEquals("A device with this name already exists.", phone.text("txterror"));
        assertTrue(phone.top() instanceof DeviceMangement);
    }
}
