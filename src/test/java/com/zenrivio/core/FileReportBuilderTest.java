package com.zenrivio.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The basic info of new files, with the metadata tags read from them, as NewFilesSyncTask posts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileReportBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPhotoIsReportedWithItsExifTagsAndAMissingFileIsLeftOut() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        File photo = new File(tmp.newFolder("DCIM"), "beach.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:00:00");
        exif.saveAttributes();
        long tid = phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());
        phone.storage.insertSyncStatus(new File(photo.getParentFile(), "gone.jpg").getPath(), 256, 1000L);

        JSONArray items = new FileReportBuilder(phone.app, 0).buildOperationJson("new");

        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("" + tid, item.getString("tid"));
        assertEquals("beach.jpg", item.getString("fn"));
        assertEquals("DCIM", item.getString("dname"));
        assertEquals("" + photo.length(), item.getString("size"));
        Map<String, String> tags = new HashMap<String, String>();
        JSONArray metaTags = item.getJSONObject("fileTags").getJSONArray("metatag");
        for (int i = 0; i < metaTags.length(); i++) {
            JSONObject tag = metaTags.getJSONObject(i);
            tags.put(tag.getString("tagkey"), tag.getString("type") + " " + tag.getString("tagvalue"));
        }
        assertEquals("EXIF 2024%3A05%3A01+10%3A00%3A00", tags.get("DateTime"));
    }
}
