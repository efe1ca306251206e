package com.zenrivio.source;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataStorageTest {

    @Test
    public void sizesOver2GiBAreReadBackWhole() {
        Application app = RuntimeEnvironment.getApplication();
        FileEntity video = new FileEntity();
        video.cloudDeviceID = "drive-device";
        video.setName("film.mp4");
        video.setPath("/film.mp4");
        video.setFileId("1");
        video.setLastModifiedTime("2024-05-01 10:00:00");
        video.setSizeInBytes(3L << 30);
        PersistentDataStorage storage = new PersistentDataStorage(app, null);

        storage.applyBatchInsertOperations(Collections.<FileEntity>singletonList(video));

        assertEquals(3L << 30, storage.getAllFileEntities().get(0).getSizeInBytes());
    }
}
