package com.zenrivio.xd1ui;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.core.FileReportBuilder;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.gcm.GetTasksIntentService;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The user's second phone, played in the same test JVM as the Phone: it signs in to the same
 * profile with the stand-in server (which gives it its own device id and tokens) and registers
 * this app's messaging client, so both phones are this one app. act runs a turn of the second
 * phone with its ids and tokens stored as sign-in stores them, then stores the Phone's again;
 * app data is shared. A second run of the start (another -Dxd1.imei, -Dxd1.data.dir) against
 * the same running server plays it the whole way instead.
 */
public final class SecondPhone {

    public final String deviceId;
    private final Application app;
    private final String token;
    private final String refreshToken;

    private SecondPhone(Application app, JSONObject signedIn) throws Exception {
        this.app = app;
        this.deviceId = signedIn.getString("DeviceId");
        this.token = signedIn.getString("OAuthToken");
        this.refreshToken = signedIn.getString("RefreshToken");
    }

    /**
     * Signs the Phone's account in on a second phone, as SignInScreen sends the password, and
     * names and links it, as DeviceMangement does.
     */
    public static SecondPhone signIn(String password, final String name) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        SyncStateManager state = SyncStateManager.getInstance(app);
        final SecondPhone other = new SecondPhone(app, post(app, NetworkUrlMgr.SIGN_IN_URL, new JSONObject()
                .put("EmailId", state.getOwnerName())
                .put("Password", new String(AutoKeyCrypto.md5Hex(password)).toUpperCase(Locale.US))
                .put("cspclientid", state.getCspDeviceId())));
        other.act(() -> post(app, NetworkUrlMgr.UPDATE_DEVICE_INFO_URL,
                new JSONObject(RequestJsonBuilder.buildDeviceDetailsRequest(app, name, false))));
        return other;
    }

    /**
     * Files in the second phone's storage, found by its scan and reported as its NewFilesSyncTask
     * does. Both phones share one storage folder here: the files must lie outside the watched
     * folders (DCIM, Download), where the Phone's own scan sees them but takes none as its own.
     */
    public void scanned(final File... files) throws Exception {
        act(() -> {
            SyncStateManager state = SyncStateManager.getInstance(app);
            for (File file : files) {
                state.insertSyncStatus(file.getPath(), 256, file.lastModified());
            }
            FileReportBuilder report = new FileReportBuilder(app, 0);
            JSONObject reply = post(app, NetworkUrlMgr.BASIC_INFO_POST_URL, new JSONObject(
                    RequestJsonBuilder.buildBasicInfoSyncRequest(app, report.buildOperationJson("new"))));
            report.deleteRecords();
            return reply;
        });
    }

    /** Fetches and runs the server's tasks as the second phone does when its gallery opens. */
    public void fetchTasks() throws Exception {
        act(() -> {
            Robolectric.buildIntentService(GetTasksIntentService.class, new Intent()).create().handleIntent();
            return null;
        });
    }

    /** Runs step as the second phone. */
    public <T> T act(Callable<T> step) throws Exception {
        SyncStateManager state = SyncStateManager.getInstance(app);
        String email = state.getOwnerName();
        String profileId = state.getCachedProfileId();
        String ownDevice = state.getCachedDeviceId();
        String ownToken = state.getProviderId();
        String ownRefresh = state.getProviderToken();
        state.storeCredentials(email, profileId, deviceId, token, refreshToken);
        try {
            return step.call();
        } finally {
            state.storeCredentials(email, profileId, ownDevice, ownToken, ownRefresh);
        }
    }

    private static JSONObject post(Application app, NetworkUrlMgr endpoint, JSONObject body) throws Exception {
        return new JSONObject(NetworkHelper.postBytes(app, endpoint.getUrl(),
                body.toString().getBytes(StandardCharsets.UTF_8), false, false));
    }
}
