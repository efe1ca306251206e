package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.SecondPhone;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Review and free up (side menu): the same pictures on this phone and on the user's second phone,
 * matched by the back end's perceptual hashes, shown as duplicate groups, sorted and freed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ActivityManageDuplicatesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Phone phone;
    private Application app;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void duplicatesOfBothPhonesAreGroupedSortedAndFreed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = Phone.start();
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File beach = picture(new File(camera, "beach.jpg"), true, 1280, 960);
        File city = picture(new File(camera, "city.jpg"), false, 160, 120);
        phone.signUp("dup-" + System.nanoTime() + "@example.com");
        SyncStateManager storage = SyncStateManager.getInstance(app);
        String own = storage.getCachedDeviceId();
        refresh();
        for (long end = System.currentTimeMillis() + 60000; serverFiles(own) < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            phone.waitSeconds(1);
        }
        // the second phone holds the same beach picture and two copies of the city one
        SecondPhone other = SecondPhone.signIn("secret123", "Sam tablet");
        File sam = tmp.newFolder("sam");
        other.scanned(copy(beach, new File(sam, "beach.jpg")), copy(city, new File(sam, "city.jpg")),
                copy(city, new File(sam, "city (1).jpg")));
        refresh();
        // five minutes on, the gallery asks the back end for duplicates again
        long due = System.currentTimeMillis() - 5 * 60 * 1000 - 1;
        storage.setLastDupInfoRunTime(due);
        refresh();
        // the reply is handled on a pool thread, which stamps the run time when it is done
        for (long end = System.currentTimeMillis() + 60000; storage.getLastDupInfoRunTime() == due
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            phone.waitSeconds(1);
        }
        phone.menu();
        phone.click("list", 2);
        phone.waitSeconds(1);

        // large to small (what removing the copies frees): the big beach, then the small city
        assertEquals(Arrays.asList("beach.jpg", "beach.jpg", "city (1).jpg", "city.jpg", "city.jpg"), sorted(names()));
        assertTrue(names().get(0).startsWith("beach"));
        phone.click("tvVideos");
        assertEquals(0, names().size());
        assertEquals("No duplicates found", phone.text("tvNoDuplicates"));
        phone.click("tvPhotos");
        assertEquals(5, names().size());
        sortBy(3, 3);
        assertEquals("city", names().get(0).substring(0, 4));
        sortBy(0, 1);
        assertTrue(names().get(0).startsWith("beach"));

        // one copy of each group is kept: this phone's beach and the second phone's cities go
        phone.longClick("gvDuplicates", position(own, "beach.jpg"));
        phone.click("gvDuplicates", position(other.deviceId, "city.jpg"));
        phone.click("gvDuplicates", position(other.deviceId, "city (1).jpg"));
        phone.click("btnDelete");
        phone.click("delete");
        phone.waitSeconds(2);

        assertEquals(0, names().size());
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.tvNoDuplicates).getVisibility());
        assertFalse(beach.exists());
        assertTrue(city.exists());
        // the phone tells the back end of its deleted file ten seconds after the deletion
        for (long end = System.currentTimeMillis() + 60000; serverFiles(own) > 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            phone.waitSeconds(1);
        }
        assertEquals(1, serverFiles(own));
        assertEquals(1, serverFiles(other.deviceId));
    }

    /** The gallery's refresh, from its more menu. */
    private void refresh() {
        phone.click("more");
        phone.click("refresh_wrapper");
        phone.waitSeconds(10);
    }

    /** Opens the sort panel, taps the row at group, then the row at option, and applies. */
    private void sortBy(int group, int option) {
        phone.click("ivBtn", 1);
        phone.click("lvSortList", group);
        phone.click("lvSortList", option);
        phone.click("apply");
    }

    private GridView grid() {
        return (GridView) phone.top().findViewById(R.id.gvDuplicates);
    }

    /** The file names in the grid, group after group. */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid().getCount(); i++) {
            names.add(((ThumbnailList) grid().getItemAtPosition(i)).fileName);
        }
        return names;
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<String>(names);
        java.util.Collections.sort(copy);
        return copy;
    }

    private int position(String deviceId, String name) {
        for (int i = 0; i < grid().getCount(); i++) {
            ThumbnailList item = (ThumbnailList) grid().getItemAtPosition(i);
            if (deviceId.equals(item.deviceid) && name.equals(item.fileName)) {
                return i;
            }
        }
        throw new AssertionError("no " + name + " of " + deviceId + " in the grid");
    }

    /** How many files of the device the back end holds. */
    private int serverFiles(String deviceId) throws Exception {
        SyncStateManager storage = SyncStateManager.getInstance(app);
        byte[] body = new JSONObject().put("deviceid", deviceId).put("profileid", storage.getCachedProfileId())
                .toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(NetworkHelper.postBytes(app, NetworkUrlMgr.GET_FILE_ID_FOR_DEVICE.getUrl(), body,
                false, false)).getJSONArray("FileIdList").length();
    }

    /** A photo: a beach (sky, sand and sun) or a city (towers), of that size. */
    private static File picture(File file, boolean isBeach, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (isBeach) {
            canvas.drawColor(Color.rgb(30, 90, 200));
            paint.setColor(Color.rgb(240, 220, 150));
            canvas.drawRect(0, height * 0.6f, width, height, paint);
            canvas.drawCircle(width * 0.8f, height * 0.25f, height * 0.12f, paint);
        } else {
            canvas.drawColor(Color.rgb(250, 250, 240));
            paint.setColor(Color.rgb(40, 40, 50));
            for (int i = 0; i < 4; i++) {
                canvas.drawRect(width * i / 4f, height * (0.2f + 0.15f * i), width * (i + 0.5f) / 4f, height, paint);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File copy(File from, File to) throws Exception {
        Files.copy(from.toPath(), to.toPath());
        return to;
    }
}
