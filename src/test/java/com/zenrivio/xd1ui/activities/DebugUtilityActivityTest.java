package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrivio.core.CorePhone;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The debug report that five taps on the user name in the gallery open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugUtilityActivityTest {

    @Test
    public void theReportCountsTheIndexedFilesOfEachDevice() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        String other = phone.post(NetworkUrlMgr.SIGN_IN_URL, new JSONObject().put("EmailId",
                phone.storage.getOwnerName()).put("Password", "secret").put("DeviceName", "Sam tablet"))
                .getString("DeviceId");
        new GetDevicesTask(phone.app).fetchDevices();
        phone.app.getContentResolver().bulkInsert(ProviderContracts.FileList2.CONTENT_URI, new ContentValues[] {
                file(other, 1), file(other, 2), file(phone.deviceId, 1)});

        DebugUtilityActivity report = Robolectric.buildActivity(DebugUtilityActivity.class,
                new Intent().putExtra("count", "3")).setup().get();

        ViewGroup screen = (ViewGroup) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) screen.getChildAt(0);
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html, html.contains("<td>2</td><td>Sam tablet</td><td>" + other + "</td>"));
        assertTrue(html, html.contains("<td>1</td><td></td><td>" + phone.deviceId + "</td>"));
        assertTrue(html, html.contains("Gallery Count = 3"));
    }

    private static ContentValues file(String deviceId, int tid) {
        ContentValues row = new ContentValues();
        row.put("deviceId", deviceId);
        row.put("fileId", tid);
        row.put("filename", tid + ".jpg");
        row.put("mimetype", "image/jpeg");
        return row;
    }
}
