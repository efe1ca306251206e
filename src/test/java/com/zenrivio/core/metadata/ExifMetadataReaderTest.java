package com.zenrivio.core.metadata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.ExifInterface;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.FileReportBuilder;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** A new photo taken with GPS on is reported with the place its coordinates are geocoded to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExifMetadataReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPhotoWithGpsGetsItsPlaceTag() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        File photo = new File(tmp.newFolder("DCIM"), "tower.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,2952/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,4020/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());

        JSONArray tags = new FileReportBuilder(phone.app, 0).buildOperationJson("new").getJSONObject(0)
                .getJSONObject("fileTags").getJSONArray("metatag");

        String place = null;
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            if (tag.getString("type").equals("GEOLOCATION")) {
                place = URLDecoder.decode(tag.getString("tagvalue"), StandardCharsets.UTF_8.name());
            }
        }
        assertEquals("48.8582 N, 2.2945 W", place);
    }
}
