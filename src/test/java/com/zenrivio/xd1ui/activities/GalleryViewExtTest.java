package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.SecondPhone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The unified gallery as a new user meets it from the start, with the files of this phone and of
 * the account's second phone (a Dropbox folder's files in the gallery: CloudAccountsActivityTest),
 * driven through the screen as the start's runner drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class GalleryViewExtTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void everySourceShowsByDateAfterARefreshAndTheSourceFilterNarrowsIt() throws Exception {
        // the camera folder is there before the app watches it: the files of a folder that comes
        // later are dated when the app finds them
        camera().mkdirs();
        phone = Phone.start();
        phone.signUp("sources-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");
        sam.scanned(photo(samsFolder(), "sea.jpg", "2020-06-01"));
        photo(camera(), "beach.jpg", "2021-07-04");

        refreshUntil("July 4, 2021: beach.jpg | June 1, 2020: sea.jpg");
        photo(camera(), "city.jpg", "2021-07-04");
        refreshUntil("July 4, 2021: beach.jpg city.jpg | June 1, 2020: sea.jpg");

        // the more menu's filter, by device: Sam's phone only
        phone.click("more");
        phone.click("filter_wrapper");
        phone.click("filter_list", 1);
        phone.click("filter_list", 3);
        phone.click("apply");
        await(() -> shown().equals("June 1, 2020: sea.jpg"));
        phone.click("more");
        assertEquals("1 filter applied", phone.text("filter"));
        phone.click("filter_wrapper");
        phone.click("filter_list", 0);
        phone.click("apply");
        await(() -> shown().equals("July 4, 2021: beach.jpg city.jpg | June 1, 2020: sea.jpg"));
    }

    @Test
    public void tabsSearchAndGroupingChangeWhatIsShown() throws Exception {
        photo(camera(), "beach.jpg", "2021-07-04");
        photo(camera(), "city.jpg", "2021-07-20");
        video(camera(), "clip.mp4", "2020-01-05");
        phone = Phone.start();
        phone.signUp("tabs-" + System.nanoTime() + "@example.com");
        refreshUntil("July 20, 2021: city.jpg | July 4, 2021: beach.jpg | January 5, 2020: clip.mp4");

        phone.click("photos");
        await(() -> shown().equals("July 20, 2021: city.jpg | July 4, 2021: beach.jpg"));
        phone.click("videos");
        await(() -> shown().equals("January 5, 2020: clip.mp4"));
        phone.click("favorites");
        await(() -> shown().isEmpty());
        phone.click("all");

        phone.click("searchIcon");
        phone.type("searchTextbox", "beach");
        phone.enter("searchTextbox");
        await(() -> shown().equals("July 4, 2021: beach.jpg"));
        assertEquals("1 Result for beach", phone.text("Search_Count"));
        phone.click("MainMenu");
        phone.click("searchIcon");
        phone.type("searchTextbox", "mountains");
        phone.enter("searchTextbox");
        await(() -> shown().isEmpty());
        assertEquals("No files match your search.", phone.text("Search_Count"));
        phone.click("MainMenu");

        sortBy(1);
        await(() -> shown().equals("July 2021: beach.jpg city.jpg | January 2020: clip.mp4"));
        assertEquals(4, grid().getNumColumns());
        sortBy(2);
        await(() -> shown().equals("2021: beach.jpg city.jpg | 2020: clip.mp4"));
        sortBy(0);
        await(() -> shown().equals("July 20, 2021: city.jpg | July 4, 2021: beach.jpg | January 5, 2020: clip.mp4"));
        assertEquals(2, grid().getNumColumns());
    }

    @Test
    public void aDeletedSelectionLeavesTheGridThePhoneAndTheServer() throws Exception {
        File beach = photo(camera(), "beach.jpg", "2021-07-04");
        File city = photo(camera(), "city.jpg", "2021-07-04");
        phone = Phone.start();
        phone.signUp("delete-" + System.nanoTime() + "@example.com");
        refreshUntil("July 4, 2021: beach.jpg city.jpg");
        String cityTid = item("city.jpg").tid;

        phone.longClick("gallerygrid", position("city.jpg"));
        phone.click("deleteContainer");
        phone.click("delete");

        await(() -> shown().equals("July 4, 2021: beach.jpg"));
        assertFalse(city.exists());
        assertTrue(beach.exists());
        // after its first sync the phone reports deletions with a scan that waits for the charger
        phone.broadcast(android.content.Intent.ACTION_BATTERY_CHANGED, "status=2", "plugged=1", "level=80", "scale=100");
        refreshUntil(() -> !serverFile(item("beach.jpg").deviceid, cityTid).contains("city.jpg"));
    }

    @Test
    public void aPhotoRenamedOrDeletedOnThePhoneChangesTheGrid() throws Exception {
        File beach = photo(camera(), "beach.jpg", "2021-07-04");
        File city = photo(camera(), "city.jpg", "2021-07-04");
        phone = Phone.start();
        phone.signUp("moved-" + System.nanoTime() + "@example.com");
        refreshUntil("July 4, 2021: beach.jpg city.jpg");
        String cityTid = item("city.jpg").tid;

        assertTrue(city.renameTo(new File(camera(), "town.jpg")));
        assertTrue(beach.delete());
        await(() -> shown().equals("July 4, 2021: town.jpg"));
        // a rename keeps the file's id
        assertEquals(cityTid, item("town.jpg").tid);
    }

    @Test
    public void aFileDeletedInTheViewerLeavesTheGrid() throws Exception {
        photo(camera(), "beach.jpg", "2021-07-04");
        photo(camera(), "city.jpg", "2021-07-04");
        phone = Phone.start();
        phone.signUp("viewer-" + System.nanoTime() + "@example.com");
        refreshUntil("July 4, 2021: beach.jpg city.jpg");

        // the day's first file, where the viewer starts its pages
        TextView first = (TextView) grid().getChildAt(2).findViewById(R.id.fileName);
        final File opened = new File(camera(), first.getText().toString());
        String kept = opened.getName().equals("beach.jpg") ? "city.jpg" : "beach.jpg";
        phone.click("gallerygrid", 2);
        assertTrue(phone.top() instanceof VideoPlayView);
        assertEquals(opened.getName(), phone.text("image_info"));
        phone.click("deleteContainer");
        phone.click("delete");
        await(() -> !opened.exists());
        phone.back();

        assertTrue(phone.top() instanceof GalleryViewExt);
        await(() -> shown().equals("July 4, 2021: " + kept));
    }

    @Test
    public void aFileOfTheOtherPhoneDownloadsToThisOne() throws Exception {
        phone = Phone.start();
        phone.signUp("download-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");
        File sea = photo(samsFolder(), "sea.jpg", "2020-06-01");
        sam.scanned(sea);
        refreshUntil("June 1, 2020: sea.jpg");

        phone.longClick("gallerygrid", position("sea.jpg"));
        phone.click("downloadContainer");
        assertEquals("Downloading (1) files (" + com.zenrivio.utils.SizeUtils.formatSize(sea.length()) + ")",
                phone.text("downloadDiscription"));
        // the peer is out of reach, so the file streams through the server: Sam's phone pushes it
        // when it fetches its tasks, and this one gets it with its own tasks on a refresh
        File got = new File(new CameraFolderPaths().getGalleryPath(), "sea.jpg");
        long end = System.currentTimeMillis() + 120000;
        while (!(got.exists() && "Download complete.\nThe files were added to your favorites."
                .equals(phone.text("SuccessDiscription")))) {
            assertTrue(phone.screen(), System.currentTimeMillis() < end);
            Thread.sleep(2000);
            sam.fetchTasks();
            phone.click("more");
            phone.click("refresh_wrapper");
        }
        assertArrayEquals(Files.readAllBytes(sea.toPath()), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void theRunningGalleryLearnsOfAPhoneLinkedAfterIt() throws Exception {
        phone = Phone.start();
        phone.signUp("joined-" + System.nanoTime() + "@example.com");
        final SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");
        // the messaging id that this phone answers Sam's phone on, with no visit to Sources
        await(() -> SyncStateManager.getInstance(RuntimeEnvironment.getApplication()).getCspId(sam.deviceId) != null);
    }

    @Test
    public void favouriteAndTagsReachTheServerAndShow() throws Exception {
        photo(camera(), "beach.jpg", "2021-07-04");
        photo(camera(), "city.jpg", "2021-07-04");
        phone = Phone.start();
        phone.signUp("tags-" + System.nanoTime() + "@example.com");
        refreshUntil("July 4, 2021: beach.jpg city.jpg");
        ThumbnailList beach = item("beach.jpg");

        phone.longClick("gallerygrid", position("beach.jpg"));
        phone.click("favouriteConainer");
        phone.click("favorites");
        await(() -> shown().equals("July 4, 2021: beach.jpg"));
        awaitOnServer(beach, "favorite");
        phone.click("all");

        phone.longClick("gallerygrid", position("beach.jpg"));
        phone.click("tagConainer");
        phone.type("edittext_usertag", "holiday");
        phone.click("Tick_Ico");
        assertTrue(phone.screen().contains("[toast] Tagged Successfully"));
        awaitOnServer(beach, "holiday");
        // the tag request leaves the favourite out, and the server keeps it
        assertTrue(serverFile(beach.deviceid, beach.tid).contains("favorite"));

        // the tag editor of a date header tags the whole day
        phone.click("editbutton");
        phone.type("editLocation", "Lisbon");
        phone.click("tickbutton");
        assertEquals("Lisbon", phone.text("location"));
        awaitOnServer(beach, "Lisbon");
        awaitOnServer(item("city.jpg"), "Lisbon");
    }

    /** Waits until the server holds tag for the file. */
    private void awaitOnServer(final ThumbnailList file, final String tag) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!serverFile(file.deviceid, file.tid).contains(tag)) {
            assertTrue("the server holds " + serverFile(file.deviceid, file.tid), System.currentTimeMillis() < end);
            Thread.sleep(500);
            phone.waitSeconds(1);
        }
    }

    @Test
    public void anUnlinkAfterTheDownloadErrorReportShowsTheUnlinkAlert() throws Exception {
        phone = Phone.start();
        phone.signUp("unlink-" + System.nanoTime() + "@example.com");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");
        sam.scanned(photo(samsFolder(), "sea.jpg", "2020-06-01"));
        refreshUntil("June 1, 2020: sea.jpg");

        // a download cancelled half way is reported as failed
        phone.longClick("gallerygrid", position("sea.jpg"));
        phone.click("downloadContainer");
        phone.click("cancelDownload");
        assertEquals("1 of 1 files failed to download", phone.text("ErrorDiscription"));
        phone.click("ErrorSetting");
        assertTrue(phone.screen().contains("sea.jpg"));
        phone.click("close_icon");

        // Sam unlinks his phone; this one hears of it by a message, or else with its next tasks
        sam.act(() -> NetworkHelper.postBytes(RuntimeEnvironment.getApplication(),
                NetworkUrlMgr.DEVICE_UPDATE_URL.getUrl(), RequestJsonBuilder.buildOperationRequest(
                        RuntimeEnvironment.getApplication(), 1, "XD1", sam.deviceId)
                        .getBytes(StandardCharsets.UTF_8), false, false));
        refreshUntil(() -> phone.text("alert_note") != null);
        assertTrue(phone.text("alert_note").contains("Sam phone"));
        phone.click("delete");
        await(() -> shown().isEmpty());
    }

    @Test
    public void theFirstRunTourFileInfoAndTheDebugReportFromTheMenu() throws Exception {
        photo(camera(), "beach.jpg", "2021-07-04");
        phone = Phone.start();
        phone.signUp("tour-" + System.nanoTime() + "@example.com");
        refreshUntil("July 4, 2021: beach.jpg");

        phone.click("oobe_tour1_next");
        phone.click("oobe_tour2_next");
        phone.click("oobe_tour3_next");
        phone.click("got_It");
        assertFalse(phone.screen().contains("oobe"));

        assertEquals("beach.jpg", phone.text("fileName"));
        phone.click("chkState");
        assertEquals(null, phone.text("fileName"));
        phone.click("chkState");
        assertEquals("beach.jpg", phone.text("fileName"));

        phone.click("MainMenu");
        for (int tap = 0; tap < 5; tap++) {
            phone.click("userid");
        }
        assertTrue(phone.top() instanceof DebugUtilityActivity);
        phone.back();
        phone.click("MainMenu");
        phone.click("list", 1);
        assertTrue(phone.top() instanceof DocumentGalleryView);
    }

    @Test
    public void twoPhotosAddedAfterRefreshesAreTwoNewPhotosOfOneRowEach() throws Exception {
        camera().mkdirs();
        phone = Phone.start();
        phone.signUp("added-" + System.nanoTime() + "@example.com");
        phone.broadcast(android.content.Intent.ACTION_BATTERY_CHANGED, "status=2", "plugged=1", "level=80", "scale=100");
        // each Refresh watches the folders anew
        for (int refresh = 0; refresh < 2; refresh++) {
            phone.click("more");
            phone.click("refresh_wrapper");
            phone.waitSeconds(2);
        }

        photo(camera(), "beach.jpg", "2021-07-04");
        photo(camera(), "city.jpg", "2021-07-04");
        await(() -> phone.screen().contains("[notification] New files: "));
        assertTrue(phone.screen(), phone.screen().contains("[notification] New files: 2 new photos added to your gallery.\n"));
        for (String name : new String[] {"beach.jpg", "city.jpg"}) {
            android.database.Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                    ProviderContracts.FileList2.CONTENT_URI, new String[] {"fileId"}, "filename=?", new String[] {name}, null);
            assertEquals(name, 1, rows.getCount());
            rows.close();
        }
    }

    @Test
    public void theFirstGalleryShowsThePhonesScannedPhotosWithoutARefresh() throws Exception {
        photo(camera(), "beach.jpg", "2021-07-04");
        photo(camera(), "city.jpg", "2021-07-20");
        phone = Phone.start();
        phone.signUp("scanned-" + System.nanoTime() + "@example.com");
        await(() -> shown().equals("July 20, 2021: city.jpg | July 4, 2021: beach.jpg"));
    }

    /** Taps the n-th grouping (date, month, year) in the more menu's sort panel and applies it. */
    private void sortBy(int grouping) {
        phone.click("more");
        phone.click("sort_wrapper");
        phone.click("lvSortList", grouping);
        phone.click("apply");
    }

    /** Taps Refresh in the more menu until the grid shows expected. */
    private void refreshUntil(final String expected) throws Exception {
        refreshUntil(() -> shown().equals(expected));
    }

    /** Taps Refresh in the more menu until cond holds. */
    private void refreshUntil(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 240000;
        while (!cond.call()) {
            assertTrue("timed out on:\n" + phone.screen(), System.currentTimeMillis() < end);
            phone.click("more");
            try {
                phone.click("refresh_wrapper");
            } catch (IllegalArgumentException covered) {
                // a dialog came up meanwhile
            }
            Thread.sleep(3000);
            phone.waitSeconds(1);
        }
    }

    /** Lets the phone run, with real time for its background work, until cond holds. */
    private void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!cond.call()) {
            assertTrue("timed out on:\n" + phone.screen(), System.currentTimeMillis() < end);
            Thread.sleep(500);
            phone.waitSeconds(1);
        }
    }

    private GalleryViewExt gallery() {
        return (GalleryViewExt) phone.top();
    }

    private GridView grid() {
        return (GridView) gallery().findViewById(R.id.gallerygrid);
    }

    /** The grid's date headers, each with the names of its files: "July 4, 2021: a.jpg b.jpg | ...". */
    private String shown() {
        StringBuilder out = new StringBuilder();
        for (ThumbnailviewEntity day : gallery().getAdapter().getEntities()) {
            TreeSet<String> names = new TreeSet<String>();
            for (ThumbnailList item : day.getThumbnailList()) {
                names.add(item.fileName);
            }
            out.append(out.length() == 0 ? "" : " | ").append(day.getDate()).append(':');
            for (String name : names) {
                out.append(' ').append(name);
            }
        }
        return out.toString();
    }

    private ThumbnailList item(String name) {
        for (ThumbnailviewEntity day : gallery().getAdapter().getEntities()) {
            for (ThumbnailList item : day.getThumbnailList()) {
                if (item.fileName.equals(name)) {
                    return item;
                }
            }
        }
        throw new AssertionError("no " + name + " in the grid");
    }

    /** The grid position of the file named name, as the screen numbers the grid's cells. */
    private int position(String name) {
        GridView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.fileName);
            if (text != null && text.getText().toString().equals(name)) {
                return grid.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no " + name + " on the screen");
    }

    /** What the server holds of one file of deviceId, as the app asks for it. */
    private static String serverFile(String deviceId, String tid) {
        String reply = NetworkHelper.postBytes(RuntimeEnvironment.getApplication(), NetworkUrlMgr.GET_FILE_DATA.getUrl(),
                RequestJsonBuilder.buildFileTidListRequest(RuntimeEnvironment.getApplication(), deviceId,
                        Collections.singletonList(tid)).getBytes(StandardCharsets.UTF_8), false, false);
        return reply == null ? "" : reply;
    }

    private static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** Sam's phone's own folder; both phones share the storage here (SecondPhone). */
    private static File samsFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Sam phone");
    }

    private static File photo(File dir, String name, String date) throws Exception {
        File file = staged(name);
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, name.hashCode());
        ImageIO.write(image, "jpg", file);
        return moveIn(file, dir, date);
    }

    private static File video(File dir, String name, String date) throws Exception {
        File file = staged(name);
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        return moveIn(file, dir, date);
    }

    /** A place for a new file in a hidden folder of the storage, which no scan or watcher takes. */
    private static File staged(String name) {
        File hidden = new File(Environment.getExternalStorageDirectory(), ".staged");
        hidden.mkdirs();
        return new File(hidden, name);
    }

    /**
     * Dates the file and then moves it into dir, so that it arrives there with its date, as a
     * photo copied with its date does: a watched folder's app reads the date as the file comes.
     */
    private static File moveIn(File file, File dir, String date) throws Exception {
        file.setLastModified(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
        dir.mkdirs();
        return Files.move(file.toPath(), new File(dir, file.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING).toFile();
    }
}
