package com.zenrivio.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.List;

import com.zenrivio.storage.FolderEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The folder picker's scan on a phone whose media provider gives no cursor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalFilesScannerTest {

    @Test
    public void withoutMediaStoreTheRootFoldersAreStillOffered() {
        new File(Environment.getExternalStorageDirectory(), "Trips").mkdirs();

        List<FolderEntry> folders = new LocalFilesScanner(RuntimeEnvironment.getApplication()).scanForMediaFolders();

        assertEquals(1, folders.size());
        assertEquals("Trips", folders.get(0).getName());
    }
}
