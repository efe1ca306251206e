package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.SecondPhone;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older Sources list and DeviceUnlink, with a second phone of the same account. Nothing in the
 * app opens Sources, so the test opens it by its intent: the other phone, unlinked from its
 * detail screen, is unlinked on the server and in the list; linked again from its own side, the
 * fresh list shows it again; with no network the banner shows and unlinking is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUnlinkTest {

    private Phone phone;
    private Application app;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void unlinksTheOtherPhoneAndRefusesWithoutNetwork() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.start();
        phone.signUp("unlink-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");

        openSources("[Alex phone Online, Sam phone Online]");
        phone.click("devicelist", 1);
        assertEquals("Sam phone", phone.text("devicename_textbox"));
        phone.click("unlink_devices");
        phone.click("delete");
        assertEquals(2, SourcesTabTest.statusOnServer(sam.deviceId));
        openSources("[Alex phone Online, Sam phone Unlinked]");

        // Sam phone links itself again, as its own Sources screen sends it
        sam.act(() -> {
            String request = RequestJsonBuilder.buildOperationRequest(app, 0, "XD1", sam.deviceId);
            return new DeviceUpdateTask(app, () -> { }, request).execute(request).get();
        });
        phone.back();
        openSources("[Alex phone Online, Sam phone Online]");

        SourcesTabTest.network(phone, false);
        phone.back();
        openSources("[Alex phone Online, Sam phone Online]");
        assertNotNull(phone.text("error_popup"));
        phone.click("devicelist", 1);
        phone.click("unlink_devices");
        phone.click("delete");
        assertEquals(DeviceUnlink.class, phone.top().getClass());
        assertNotNull(phone.text("error_popup"));
        SourcesTabTest.network(phone, true);
        assertEquals(1, SourcesTabTest.statusOnServer(sam.deviceId));
    }

    @Test
    public void unlinksAPhoneListedWithStatusZero() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.start();
        phone.signUp("zero-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");

        openSources("[Alex phone Online, Sam phone Online]");
        // status 0, which the device lists show as online, as status 1 is
        ListView list = (ListView) phone.top().findViewById(IdRes.devicelist);
        ((LinkedDeviceInfo) list.getItemAtPosition(1)).mDeviceStatus = 0;
        phone.click("devicelist", 1);
        phone.click("unlink_devices");
        phone.click("delete");
        assertEquals(2, SourcesTabTest.statusOnServer(sam.deviceId));
    }

    /** Opens Sources by its intent and waits for its device list to read rows. */
    private void openSources(String rows) throws Exception {
        app.startActivity(new Intent(app, Sources.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        long end = System.currentTimeMillis() + 60000;
        phone.waitSeconds(0.5);
        while (!rows.equals(phones().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            phone.waitSeconds(0.5);
        }
        assertEquals(rows, phones().toString());
        assertTrue(phone.top() instanceof Sources);
    }

    private List<String> phones() {
        List<String> rows = new ArrayList<String>();
        if (phone.top() instanceof Sources) {
            ListView list = (ListView) phone.top().findViewById(IdRes.devicelist);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                rows.add(((TextView) row.findViewById(IdRes.device_name)).getText() + " "
                        + ((TextView) row.findViewById(IdRes.status)).getText());
            }
        }
        return rows;
    }

}
