package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.SecondPhone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The side menu's Sources with a second phone of the same account: the devices tab lists both
 * phones with their state, the add-devices card counts them, and the other phone's switch unlinks
 * it on the server and in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTabTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void listsBothPhonesAndUnlinksTheOtherOne() throws Exception {
        phone = Phone.start();
        phone.signUp("tabs-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");

        phone.menu();
        phone.click("list", 3);
        assertEquals("[Alex phone on, Sam phone on]", phones().toString());

        phone.back();
        phone.click("add_device_acct_header_layout");
        assertTrue(card(phone).toString(), card(phone).contains("2 phones added"));

        phone.menu();
        phone.click("list", 3);
        phone.click("status", 1);
        phone.click("Unlink");
        assertEquals("[Alex phone on, Sam phone off]", phones().toString());
        assertEquals(2, statusOnServer(sam.deviceId));
    }

    @Test
    public void aDeviceRowOpensDeviceUnlinkWhoseUnlinkReturnsToTheGallery() throws Exception {
        phone = Phone.start();
        phone.signUp("row-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");

        phone.menu();
        phone.click("list", 3);
        phone.click("devicelist", 1);
        assertEquals("DeviceUnlink", phone.top().getClass().getSimpleName());
        phone.click("unlink_devices");
        phone.click("delete");
        assertEquals("GalleryViewExt", phone.top().getClass().getSimpleName());
        assertEquals(2, statusOnServer(sam.deviceId));
    }

    private List<String> phones() {
        ListView list = (ListView) phone.top().findViewById(IdRes.devicelist);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(IdRes.device_name)).getText() + " "
                    + (((ToggleButton) row.findViewById(IdRes.status)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    /** Wi-Fi on or off, as the phone tells the app. */
    static void network(Phone phone, boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(on ? wifi : null);
        phone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /** The texts of the add-devices card's icons, shown or not yet shown. */
    static List<String> card(Phone phone) {
        List<String> texts = new ArrayList<String>();
        for (int icon : new int[] {IdRes.add_device_acct_icon_top, IdRes.add_device_acct_icon_right,
                IdRes.add_device_acct_icon_below, IdRes.add_device_acct_icon_left_one, IdRes.add_device_acct_icon_left_two}) {
            texts.add(((TextView) phone.top().findViewById(icon).findViewById(IdRes.tv_device_status)).getText().toString());
        }
        return texts;
    }

    /** The device's DeviceStatus as the server lists it to this phone (1 linked, 2 unlinked). */
    static int statusOnServer(String deviceId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String reply = NetworkHelper.postBytes(app, NetworkUrlMgr.GET_DEVICES.getUrl(),
                RequestJsonBuilder.buildProfileDeviceIdRequest(app).getBytes(StandardCharsets.UTF_8), false, false);
        JSONArray items = new JSONObject(reply).getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("DeviceId").equals(deviceId)) {
                return items.getJSONObject(i).getInt("DeviceStatus");
            }
        }
        return -1;
    }
}
