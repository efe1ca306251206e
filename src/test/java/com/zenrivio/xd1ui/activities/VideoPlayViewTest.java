package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.provider.ProviderContracts;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1.ui.services.ThumbnailSyncer;
import com.zenrivio.xd1.ui.utils.UserTagUtils;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.SecondPhone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewer and the screens it opens, as a new user reaches them: photos, videos and documents
 * in the phone's camera folder, a sign-up, the gallery (or the documents), and a tap on an item.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayViewTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Phone phone;
    private File camera;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void pagingShowsEachItemsCounterDeviceAndSize() throws Exception {
        signUpWith("beach.jpg", "city.jpg");
        open("beach.jpg");
        assertEquals("File: 1 of 2", phone.text("filecount"));
        assertEquals("Alex phone . " + sizeOf("beach.jpg"), phone.text("devicetypenamefilesize"));

        phone.click("imagefront");
        assertEquals("city.jpg", phone.text("image_info"));
        assertEquals("File: 2 of 2", phone.text("filecount"));
        assertEquals("Alex phone . " + sizeOf("city.jpg"), phone.text("devicetypenamefilesize"));
        // turned, the viewer stays on the page it showed
        phone.turn();
        assertEquals("city.jpg", phone.text("image_info"));
        assertEquals("Alex phone . " + sizeOf("city.jpg"), phone.text("devicetypenamefilesize"));
    }

    @Test
    public void nextOnTheOnlyPhotoStaysOnIt() throws Exception {
        signUpWith("beach.jpg");
        open("beach.jpg");
        // on the only page the next arrow still shows; a tap keeps the photo
        phone.click("imagefront");
        assertEquals("beach.jpg", phone.text("image_info"));
        assertEquals("File: 1 of 1", phone.text("filecount"));
    }

    @Test
    public void aPhotoOfTheOtherPhoneIsFetchedAndShown() throws Exception {
        signUpWith("beach.jpg");
        SecondPhone sam = SecondPhone.signIn("secret123", "Sam phone");
        File sea = new File(new File(Environment.getExternalStorageDirectory(), "Sam phone"), "sea.jpg");
        sea.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", sea);
        sam.scanned(sea);
        waitForGallery(2);
        ThumbnailList item = item("sea.jpg");
        open("sea.jpg");
        assertEquals("Sam phone . " + SizeUtils.formatSize(sea.length()), phone.text("devicetypenamefilesize"));

        // "See full view" asks for the photo; the peer is out of reach, so it streams through the
        // server once Sam's phone fetches its tasks, and the page then shows it (fitted to the screen)
        phone.waitSeconds(1);
        phone.click("btnSeeFullView");
        ImageView page = (ImageView) phone.top().findViewById(R.id.previewViewPager)
                .findViewWithTag(item.deviceid + "_" + item.tid).findViewById(R.id.gridimg);
        long end = System.currentTimeMillis() + 120000;
        while (!(page.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 320
                && ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight() == 240)) {
            assertTrue(phone.screen(), System.currentTimeMillis() < end);
            sam.fetchTasks();
            phone.waitSeconds(2);
        }
        assertFalse(phone.screen().contains("playControl"));
    }

    @Test
    public void aLocalVideoPlaysAndKeepsItsPositionWhenTurned() throws Exception {
        signUpWith("party.mp4");
        open("party.mp4");
        // the viewer starts a video that is on the phone by itself
        phone.waitSeconds(1);
        VideoView video = (VideoView) phone.top().findViewById(R.id.xd1videoview);
        assertEquals(new File(camera, "party.mp4").getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // the user drags the player's bar to 0:42 and turns the phone
        video.seekTo(42000);
        phone.turn();
        video = (VideoView) phone.top().findViewById(R.id.xd1videoview);
        assertEquals(42000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aDocumentOpensInAnOutsideApp() throws Exception {
        signUpWith("plan.pdf");
        // the user refreshes, and once the phone tells of the new document, opens the documents
        long end = System.currentTimeMillis() + 90000;
        while (!phone.screen().contains("1 new document added")) {
            assertTrue(System.currentTimeMillis() < end);
            phone.click("more");
            phone.click("refresh_wrapper");
            phone.waitSeconds(5);
            Thread.sleep(500);
        }
        phone.menu();
        phone.click("list", 1);
        // the documents list shows once its loading dialog is gone
        end = System.currentTimeMillis() + 60000;
        while (phone.screen().contains("[dialog]")) {
            assertTrue(System.currentTimeMillis() < end);
            phone.waitSeconds(1);
            Thread.sleep(500);
        }
        phone.click("doc_list_view", 0);
        assertTrue(phone.screen().contains("[outside the app] android.intent.action.VIEW file://"
                + new File(camera, "plan.pdf").getPath()));
    }

    @Test
    public void tagAndFavouriteReachTheServer() throws Exception {
        signUpWith("beach.jpg");
        open("beach.jpg");
        ThumbnailList beach = ((VideoPlayView) phone.top()).getSummary().getItem(0);
        tag("sea");
        assertTrue(phone.screen().contains("[toast] Tagged Successfully"));
        phone.click("favouriteConainer");

        // what the server keeps: the file's details fetched as the app fetches them for a file it lacks
        Context app = phone.top().getApplicationContext();
        app.getContentResolver().delete(ProviderContracts.UserTag.CONTENT_URI, "deviceId=? AND fileBasicID=?",
                new String[] {beach.deviceid, beach.tid});
        assertEquals("", UserTagUtils.getDeviceIdsForTag(app, beach.tid, beach.deviceid));
        new ThumbnailSyncer(app).syncFiles(NetworkUrlMgr.GET_FILE_DATA.getUrl(),
                RequestJsonBuilder.buildFileTidListRequest(app, beach.deviceid, Collections.singleton(beach.tid)));
        assertEquals("sea,favorite,", UserTagUtils.getDeviceIdsForTag(app, beach.tid, beach.deviceid));
    }

    @Test
    public void deleteRemovesThePageAndTheFileAndTellsTheGallery() throws Exception {
        signUpWith("beach.jpg", "city.jpg", "park.jpg");
        open("beach.jpg");
        phone.click("deleteContainer");
        phone.click("delete");
        assertFalse(new File(camera, "beach.jpg").exists());
        assertEquals("city.jpg", phone.text("image_info"));
        assertEquals("File: 1 of 2", phone.text("filecount"));
        // the pages left are the ones shown
        phone.click("imagefront");
        assertEquals("park.jpg", phone.text("image_info"));
        assertEquals("File: 2 of 2", phone.text("filecount"));

        phone.back();
        assertEquals(Arrays.asList("city.jpg", "park.jpg"), galleryNames());
    }

    @Test
    public void fileInfoShowsNameSizeSourcePathDatesAndTags() throws Exception {
        signUpWith("beach.jpg");
        open("beach.jpg");
        tag("sea");
        phone.click("favouriteConainer");
        phone.click("infoIcon");
        assertEquals("beach.jpg (" + sizeOf("beach.jpg") + ")", phone.text("filename"));
        assertEquals("Alex phone", phone.text("locatedOn"));
        assertEquals(camera.getPath() + "/", phone.text("filepath"));
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new File(camera, "beach.jpg")
                .lastModified()));
        assertEquals("Created:  " + date, phone.text("created_date"));
        assertEquals("Modified: " + date, phone.text("modified_date"));
        // the favourite is no tag of its own
        assertEquals("sea", phone.text("tags").trim());
    }

    @Test
    public void theDuplicatesScreenDeletesTheChosenCopies() throws Exception {
        signUpWith("beach.jpg", "beach copy.jpg", "city.jpg");
        ThumbnailList beach = item("beach.jpg");
        // five minutes on, the gallery asks the server again which files are alike
        SyncStateManager storage = SyncStateManager.getInstance(phone.top());
        storage.setLastDupInfoRunTime(0);
        phone.click("more");
        phone.click("refresh_wrapper");
        long end = System.currentTimeMillis() + 60000;
        while (storage.getDuplicateFiles(beach.tid, beach.deviceid).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // the user opens the app again
        phone.quit();
        phone = Phone.start();
        phone.waitSeconds(2);
        waitForGallery(3);

        open("beach.jpg");
        phone.waitSeconds(1);
        phone.click("btnSeeDuplicate");
        assertEquals("beach.jpg", phone.text("tvFileName"));
        phone.click("filelist", 1);
        assertTrue(phone.screen().contains("TextView tvFileName \"beach copy.jpg\""));
        phone.click("btnDelete");
        phone.click("delete");

        assertTrue(phone.top() instanceof VideoPlayView);
        assertFalse(new File(camera, "beach copy.jpg").exists());
        assertTrue(new File(camera, "beach.jpg").exists());
        assertEquals("File: 1 of 2", phone.text("filecount"));
        phone.click("imagefront");
        assertEquals("city.jpg", phone.text("image_info"));
    }

    /**
     * Puts the files in the phone's camera folder, newest first in the order given (photos of their
     * own looks, "x copy.jpg" a copy of x.jpg), signs a new user up and waits until the gallery
     * shows the photos and videos, refreshing it as a user does.
     */
    private void signUpWith(String... names) throws Exception {
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        int media = 0;
        for (int i = 0; i < names.length; i++) {
            File file = new File(camera, names[i]);
            if (names[i].endsWith(".pdf")) {
                Files.write(file.toPath(), ("%PDF-1.4 " + names[i]).getBytes(StandardCharsets.UTF_8));
                media--;
            } else if (names[i].endsWith(".mp4")) {
                Files.write(file.toPath(), new byte[4096 + i]);
            } else if (names[i].contains(" copy")) {
                Files.copy(new File(camera, names[i].replace(" copy", "")).toPath(), file.toPath());
            } else {
                BufferedImage image = new BufferedImage(320 + 80 * i, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D pen = image.createGraphics();
                pen.setColor(Color.WHITE);
                pen.fillRect(40 * i, 0, 40, 240);
                pen.dispose();
                ImageIO.write(image, "jpg", file);
            }
            media++;
            file.setLastModified(System.currentTimeMillis() - i * DAY);
        }
        phone = Phone.start();
        phone.signUp("viewer-" + System.nanoTime() + "@example.com");
        waitForGallery(media);
    }

    /** Refreshes the gallery, as a user does, until it shows count photos and videos. */
    private void waitForGallery(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (galleryNames().size() < count && System.currentTimeMillis() < end) {
            phone.click("more");
            phone.click("refresh_wrapper");
            phone.waitSeconds(5);
            Thread.sleep(500);
        }
    }

    /** The names of the photos and videos that the gallery shows, in its order. */
    private List<String> galleryNames() {
        AdapterView<?> grid = (AdapterView<?>) phone.top().findViewById(R.id.gallerygrid);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i) instanceof ThumbnailList) {
                names.add(((ThumbnailList) grid.getItemAtPosition(i)).fileName);
            }
        }
        return names;
    }

    /** Taps the named item in the gallery, which opens the viewer on it. */
    private void open(String name) {
        ThumbnailList item = item(name);
        AdapterView<?> grid = (AdapterView<?>) phone.top().findViewById(R.id.gallerygrid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (grid.getItemAtPosition(i) == item) {
                phone.click("gallerygrid", i);
                return;
            }
        }
    }

    /** The gallery's item of the named file. */
    private ThumbnailList item(String name) {
        AdapterView<?> grid = (AdapterView<?>) phone.top().findViewById(R.id.gallerygrid);
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof ThumbnailList && name.equals(((ThumbnailList) item).fileName)) {
                return (ThumbnailList) item;
            }
        }
        throw new AssertionError(name + " is not in the gallery\n" + phone.screen());
    }

    /** Tags the viewer's file in its tag panel. */
    private void tag(String text) {
        phone.click("tagConainer");
        phone.click("edit_Ico");
        phone.type("edittext_usertag", text);
        phone.click("Tick_Ico");
    }

    private String sizeOf(String name) {
        return SizeUtils.formatSize(new File(camera, name).length());
    }
}
