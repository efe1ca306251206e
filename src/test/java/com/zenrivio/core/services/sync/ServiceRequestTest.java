package com.zenrivio.core.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.CorePhone;
import com.zenrivio.utils.NetworkUrlMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One request to the back end as the sync tasks and McAfeeSyncHelper send it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceRequestTest {

    @Test
    public void aRegisteredAccountIsReportedOnceWithTheWholeReply() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        final List<String> statuses = new ArrayList<String>();
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("code"));
            }
        }, new IntentFilter("cloudaccountstatus"));
        final List<Object> results = new ArrayList<Object>();
        final byte[] body = new JSONObject().put("profileid", phone.profileId).put("username", "owner")
                .put("serviceinfo", new JSONObject().put("servicename", "Dropbox").put("serviceuserid", "owner"))
                .toString().getBytes(StandardCharsets.UTF_8);

        SyncCallback listener = new SyncCallback() {
            @Override
            public void onThreadComplete(Object param) {
                results.add(param);
            }
        };

        new ServiceRequest(phone.app, NetworkUrlMgr.ADD_SERVICE.getUrl(), body, false, listener, null, true, 2,
                false, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(((JSONObject) results.get(0)).has("DeviceId"));
        assertEquals(1, statuses.size());
        assertEquals("Success", statuses.get(0));

        // the same account again
        new ServiceRequest(phone.app, NetworkUrlMgr.ADD_SERVICE.getUrl(), body, false, listener, null, true, 2,
                false, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertEquals(1034, ((JSONObject) results.get(1)).getInt("Code"));
        assertEquals("Exists", statuses.get(1));
    }
}
