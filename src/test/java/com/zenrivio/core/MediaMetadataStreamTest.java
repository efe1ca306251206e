package com.zenrivio.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The thumbnail upload body that DelayedInfoTask streams to SaveThumbnailDataStream. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaMetadataStreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theBodyHoldsAsManyThumbnailsAsItsHeaderCounts() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        phone.storage.setStringPref2("auto.key", "an auto key");
        File dir = tmp.newFolder("DCIM");
        File photo = new File(dir, "beach.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        MediaMetadataStream stream = new MediaMetadataStream(Arrays.asList(
                new FileRecord(photo.getPath(), 7, 0L),
                new FileRecord(new File(dir, "gone.jpg").getPath(), 8, 0L),
                new FileRecord(tmp.newFolder("DCIM", "Camera").getPath(), 9, 0L)), phone.app);

        stream.collectThumbnailsAsync();
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(stream.getHeader()));
        header.skipBytes(header.readInt());
        header.skipBytes(header.readInt());
        int counted = header.readInt();
        int thumbnails = 0;
        byte[] chunk;
        while ((chunk = stream.nextChunk()) != null) {
            if (chunk.length > 0) {
                thumbnails++;
                assertEquals(7, new DataInputStream(new ByteArrayInputStream(chunk)).readInt());
            }
        }

        assertEquals(1, counted);
        assertEquals(1, thumbnails);
    }
}
