package com.zenrivio.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.zenrivio.utils.AesFileCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The thumbnail cache that the server sync fills and a source's removal empties. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailCacheManagerTest {

    @Test
    public void serverThumbnailsAreDecryptedPerSourceAndASourceResetLeavesTheOthers() throws Exception {
        Field instance = ThumbnailCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        ThumbnailCacheManager cache = ThumbnailCacheManager.getInstance(context);
        byte[] key = new byte[32];
        byte[] thumbnail = "jpeg bytes".getBytes("UTF-8");
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        AesFileCrypto.encrypt(context, key, thumbnail, encrypted, false, true);

        cache.writeFile(context, 5, "dev5_1", key, encrypted.toByteArray());
        cache.saveFile("dev1_1", thumbnail, 0);

        File cloud = cache.getFile("dev5_1", 5);
        File local = cache.getFile("dev1_1");
        assertArrayEquals(thumbnail, Files.readAllBytes(cloud.toPath()));
        assertTrue(local.exists());
        cache.reset(5);
        assertFalse(cloud.exists());
        assertTrue(local.exists());
    }
}
