package com.zenrivio.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.XD1ContentProvider;
import com.zenrivio.stubserver.StubServer;
import com.zenrivio.utils.NetworkUrlMgr;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing up, signing in and naming this device, as the sign-up, sign-in and device screens post them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    @Test
    public void signsUpSignsInAndRegistersTheDevice() throws Exception {
        // the singleton outlives the test that made it
        Field instance = SyncStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(XD1ContentProvider.class, "mcafee.xd1");
        StubServer.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        SyncStateManager state = SyncStateManager.getInstance(context);
        String email = UUID.randomUUID() + "@example.com";

        JSONObject signedUp = post(context, NetworkUrlMgr.SIGN_UP_URL,
                RequestJsonBuilder.buildRegistrationRequest(context, email, "Secret#1", false));
        assertEquals(0, signedUp.getInt("Code"));

        JSONObject signedIn = post(context, NetworkUrlMgr.SIGN_IN_URL,
                RequestJsonBuilder.buildLoginRequest(context, email, "Secret#1", false));
        assertEquals(0, signedIn.getInt("Code"));
        assertEquals(signedUp.getString("ProfileId"), signedIn.getString("ProfileId"));
        // the key made at sign-up comes back, opened by the password
        assertEquals(state.getStringPref2("auto.key", null), AutoKeyCrypto.decryptAes(
                signedIn.getString("cipheraeskey"), AutoKeyCrypto.sha256("Secret#1")));
        state.storeCredentials(email, signedIn.getString("ProfileId"), signedIn.getString("DeviceId"),
                signedIn.getString("OAuthToken"), signedIn.getString("RefreshToken"));

        assertEquals(0, post(context, NetworkUrlMgr.UPDATE_DEVICE_INFO_URL,
                RequestJsonBuilder.buildDeviceDetailsRequest(context, "Pixel", false)).getInt("Code"));
        JSONArray devices = post(context, NetworkUrlMgr.GET_DEVICES,
                RequestJsonBuilder.buildProfileDeviceIdRequest(context)).getJSONArray("Items");
        JSONObject device = null;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("DeviceId").equals(signedIn.getString("DeviceId"))) {
                device = devices.getJSONObject(i);
            }
        }
        assertEquals("Pixel", device.getString("DeviceName"));
        assertEquals(1, device.getInt("DeviceStatus"));
    }

    private static JSONObject post(Context context, NetworkUrlMgr endpoint, String body) throws Exception {
        return new JSONObject(NetworkHelper.postBytes(context, endpoint.getUrl(),
                body.getBytes(StandardCharsets.UTF_8), false, false));
    }
}
