package com.zenrivio.xd1ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.SourceToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A cloud account that another device linked, announced by a push. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudBroadCastReceiverTest {

    @Test
    public void aSourceAddedPushStoresTheAccountsToken() {
        Application context = RuntimeEnvironment.getApplication();
        SyncStateManager.getInstance(context).storeCredentials("Alex", "profile", "phone", "token", "refresh");
        SignedInPhone.runSourceService(context);
        Intent push = new Intent("com.zenrivio.cloud").setPackage(context.getPackageName())
                .putExtra("TaskName", "SourceAdded").putExtra("DeviceType", "Dropbox")
                .putExtra("DeviceId", "dropbox-of-alex").putExtra("DeviceName", "Alex")
                .putExtra("ServiceUserId", "alex@example.com").putExtra("serviceaccesstoken", "dropbox-token");

        context.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        SourceToken stored = null;
        for (SourceToken token : new PersistentDataStorage(context).getSourceTokens()) {
            if ("dropbox-of-alex".equals(token.getDeviceId())) {
                stored = token;
            }
        }
        assertNotNull(stored);
        assertEquals("Dropbox", stored.getSourceName());
        assertEquals("dropbox-token", stored.getAccessToken());
        assertEquals("Alex", SyncStateManager.getInstance(context).getDeviceNameFor("dropbox-of-alex"));
    }
}
