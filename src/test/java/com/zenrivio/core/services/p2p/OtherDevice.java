package com.zenrivio.core.services.p2p;

import android.content.Intent;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.gcm.GetTasksIntentService;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A second phone of the signed-in user. Both phones are this one app: the other phone signs in to
 * the same profile with the stand-in server, which gives it its own device id and tokens, and both
 * register this app's messaging client, so a message to either comes back to this app and is
 * answered by the same code (under this phone's stored ids, as messages arrive outside a turn).
 * act runs a turn of the other phone with its ids and tokens stored as sign-in stores them, then
 * stores this phone's again; app data and storage folder are shared.
 */
public final class OtherDevice {

    public final String deviceId;
    private final CorePhone phone;
    private final String token;
    private final String refreshToken;

    private OtherDevice(CorePhone phone, JSONObject signedIn) throws Exception {
        this.phone = phone;
        this.deviceId = signedIn.getString("DeviceId");
        this.token = signedIn.getString("OAuthToken");
        this.refreshToken = signedIn.getString("RefreshToken");
    }

    /**
     * The account's file key made as sign-up makes it, messaging registered as the app does at
     * sign-in, the other phone signed in, and the devices fetched.
     */
    public static OtherDevice of(CorePhone phone) throws Exception {
        AutoKeyCrypto.encryptWithRandomKey(phone.app, "secret");
        CspManager csp = CspManager.getInstance(phone.app);
        csp.fetchAppInfo(true);
        csp.registerEventTypes();
        csp.registerReceivers();
        phone.post(NetworkUrlMgr.UPDATE_DEVICE_INFO_URL_2,
                new JSONObject(RequestJsonBuilder.buildDeviceDetailsRequest(phone.app, "", false)));
        OtherDevice other = new OtherDevice(phone, phone.post(NetworkUrlMgr.SIGN_IN_URL, new JSONObject()
                .put("EmailId", phone.storage.getOwnerName()).put("Password", "secret")
                .put("cspclientid", phone.storage.getCspDeviceId())));
        new GetDevicesTask(phone.app).fetchDevices();
        return other;
    }

    /** Runs step as the other phone. */
    public <T> T act(Callable<T> step) throws Exception {
        String email = phone.storage.getOwnerName();
        String ownToken = phone.storage.getProviderId();
        String ownRefresh = phone.storage.getProviderToken();
        phone.storage.storeCredentials(email, phone.profileId, deviceId, token, refreshToken);
        try {
            return step.call();
        } finally {
            phone.storage.storeCredentials(email, phone.profileId, phone.deviceId, ownToken, ownRefresh);
        }
    }

    /**
     * Registers a Dropbox account of a new user with accessToken as the other phone, as
     * McAfeeSyncHelper does; returns the account's device id.
     */
    public String linkDropbox(String accessToken) throws Exception {
        String user = UUID.randomUUID() + "@example.com";
        String encrypted = AutoKeyCrypto.encryptAes(accessToken, AutoKeyCrypto.getAutoKey(phone.app));
        return act(() -> phone.post(NetworkUrlMgr.ADD_SERVICE, new JSONObject()
                .put("profileid", phone.profileId).put("username", user).put("serviceinfo", new JSONObject()
                        .put("servicename", "Dropbox").put("serviceuserid", user).put("serviceaccesstoken", encrypted))))
                .getString("DeviceId");
    }

    /** Unlinks the Dropbox account as the other phone, as DeviceUnlink does. */
    public void unlinkDropbox(String account) throws Exception {
        act(() -> phone.post(NetworkUrlMgr.DEVICE_UPDATE_URL,
                new JSONObject(RequestJsonBuilder.buildOperationRequest(phone.app, 1, "Dropbox", account))));
    }

    /** Fetches and runs the server's tasks, as the gallery or a GetTasks message starts it. */
    public static Void fetchTasks() {
        Robolectric.buildIntentService(GetTasksIntentService.class, new Intent()).create().handleIntent();
        return null;
    }
}
