package com.zenrivio.source;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.stubserver.StubServer;
import com.zenrivio.utils.NetworkUrlMgr;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The phone the source tests run on: a user signed up with the stand-in server and signed in, as
 * SignUpScreen and SignInScreen leave it, and the source service running, as the phone runs the
 * service that the sources bind.
 */
public final class SignedInPhone {

    private SignedInPhone() {
    }

    /** Signs email up with the server and stores the credentials; returns the profile id. */
    public static String signIn(Application app, String email) throws Exception {
        StubServer.ensureRunning();
        String reply = NetworkHelper.postBytes(app, NetworkUrlMgr.SIGN_UP_URL.getUrl(),
                new JSONObject().put("EmailId", email).put("Password", "secret").toString()
                        .getBytes(StandardCharsets.UTF_8), false, false);
        JSONObject signedUp = new JSONObject(reply);
        SyncStateManager state = SyncStateManager.getInstance(app);
        state.setOwnerName(email);
        state.storeCredentials(email, signedUp.getString("ProfileId"), signedUp.getString("DeviceId"),
                signedUp.getString("OAuthToken"), signedUp.getString("RefreshToken"));
        state.setAuthenticated(true);
        return signedUp.getString("ProfileId");
    }

    /** Creates the source service and hands its binder to whoever binds it. */
    public static void runSourceService(Application app) {
        SourceService service = Robolectric.buildService(SourceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SourceService.class), service.onBind(null));
    }

    public static void connectWifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until cond holds; background work goes on meanwhile. */
    public static void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
