package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.core.CorePhone;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.xd1.ui.services.XD1UIService;
import com.zenrivio.xd1ui.ActivityTracker;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The count of files new since the last bubble, shown in the status bar and on the launcher icon. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileCountNotifierTest {

    @Test
    public void newFilesShowAsANotificationAndOnTheBadge() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        Field instance = FileCountNotifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the app's process: its activity tracker, no screen in front, and its UI service
        new ActivityTracker();
        Robolectric.buildService(XD1UIService.class).create();
        // as the server sync indexes them: two photos of one phone and a document of a laptop
        phone.app.getContentResolver().bulkInsert(ProviderContracts.FileList2.CONTENT_URI, new ContentValues[] {
                file("phone-b", 1, "beach.jpg", "image/jpeg"), file("phone-b", 2, "city.jpg", "image/jpeg"),
                file("laptop", 1, "notes.pdf", "application/pdf")});

        FileCountNotifier.getInstance(phone.app).updateFileCountNotification();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager bar = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("3 new photos and  documents added to your gallery.",
                shadowOf(shadowOf(bar).getNotification(501)).getContentText());
        Intent badge = null;
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                badge = sent;
            }
        }
        assertEquals(2, badge.getIntExtra("badge_count", 0));
    }

    private static ContentValues file(String deviceId, int tid, String name, String mimetype) {
        ContentValues row = new ContentValues();
        row.put("deviceId", deviceId);
        row.put("fileId", tid);
        row.put("filename", name);
        row.put("mimetype", mimetype);
        return row;
    }
}
