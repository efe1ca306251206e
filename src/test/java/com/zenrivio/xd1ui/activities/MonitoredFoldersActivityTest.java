package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.GridView;

import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.FolderEntry;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Adding and removing a monitored folder from the settings, as the start's runner plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class MonitoredFoldersActivityTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    private static File photo(File folder, String name) throws Exception {
        File file = new File(folder, name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The paths in the app's file index. */
    private static List<String> indexed(Context app) {
        List<String> paths = new ArrayList<String>();
        Cursor rows = app.getContentResolver().query(ProviderContracts.FilesPaths.CONTENT_URI,
                new String[] {"FileName"}, null, null, null);
        while (rows.moveToNext()) {
            paths.add(rows.getString(0));
        }
        rows.close();
        return paths;
    }

    @Test
    public void anAddedFolderIsIndexedSentAndWatchedUntilRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SyncStateManager state = SyncStateManager.getInstance(app);
        phone = Phone.start();
        phone.signUp("folders-" + System.nanoTime() + "@example.com");
        File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
        trips.mkdirs();
        File beach = photo(trips, "beach.jpg");
        phone.menu();
        phone.click("list", 4);
        phone.click("monitor_location");
        phone.click("btn_add_folder");
        phone.waitSeconds(1);
        GridView grid = (GridView) phone.top().findViewById(R.id.folders_grid_view);
        int at = 0;
        while (!((FolderEntry) grid.getAdapter().getItem(at)).getName().equals("Trips")) {
            at++;
        }
        phone.click("folders_grid_view", at);
        phone.waitSeconds(5);

        assertTrue(state.getAllFileIds().contains(trips.getPath()));
        assertTrue(indexed(app).contains(beach.getPath()));
        JSONObject onServer = new JSONObject(NetworkHelper.postBytes(app, NetworkUrlMgr.GET_FILE_ID_FOR_DEVICE.getUrl(),
                new JSONObject().put("deviceid", state.getCachedDeviceId()).put("profileid", state.getCachedProfileId())
                        .toString().getBytes(StandardCharsets.UTF_8), false, false));
        assertEquals(1, onServer.getJSONArray("FileIdList").length());
        File dunes = photo(trips, "dunes.jpg");
        phone.waitSeconds(5);
        assertTrue(indexed(app).contains(dunes.getPath()));

        phone.click("ivRemove", state.getAllFileIds().indexOf(trips.getPath()));
        phone.click("Continue");
        File sunset = photo(trips, "sunset.jpg");
        phone.waitSeconds(5);

        assertFalse(state.getAllFileIds().contains(trips.getPath()));
        assertFalse(indexed(app).contains(sunset.getPath()));
    }
}
