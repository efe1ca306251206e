package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuView;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.stubserver.StubServer;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.SecondPhone;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The documents screen (side menu DOCS), as the start's runner plays it: a new user with two
 * documents on this phone, one in a Dropbox folder linked at sign-up and, where a job needs it,
 * one on a second phone of the account.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentGalleryViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Phone phone;
    private Application app;
    private String email;
    private SecondPhone other;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
        System.clearProperty("xd1.cloud.dir");
    }

    /** Signs a new user up with documents in Download and in Dropbox, linked on the way. */
    private void signUp() throws Exception {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        write(new File(download, "plan.pdf"), "%PDF-1.4 the plan");
        write(new File(download, "notes.txt"), "notes of the week");
        File cloud = tmp.newFolder("dropbox");
        write(new File(cloud, "Docs/report.pdf"), "%PDF-1.4 the report");
        System.setProperty("xd1.cloud.dir", cloud.getPath());
        app = RuntimeEnvironment.getApplication();
        phone = Phone.start();
        email = "docs-" + System.nanoTime() + "@example.com";
        phone.waitSeconds(1);
        phone.click("btnsignUp");
        phone.type("edtemail", email);
        phone.type("edtpassword", "secret123");
        phone.type("edtconfrmpassword", "secret123");
        phone.click("agreement");
        phone.click("btncreateaccount");
        phone.type("editDeviceName", "Alex phone");
        phone.click("radioLink");
        phone.click("btnNext");
        phone.click("dropboxButton");
        waitFor(() -> SyncStateManager.getInstance(app).isInitialized());
        phone.click("finishButton");
        // the gallery's refresh brings in the phone's own documents; the second phone (which
        // shares this app's data) acts only after that
        refresh(3);
    }

    /** The second phone signs in and reports a document of size bytes, found by its scan. */
    private void otherPhoneHas(String name, long size) throws Exception {
        other = SecondPhone.signIn("secret123", "Sam tablet");
        File file = new File(tmp.newFolder("other"), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(("%PDF-1.4 " + name).getBytes(StandardCharsets.UTF_8));
            out.setLength(Math.max(size, out.length()));
        }
        other.scanned(file);
    }

    /** The gallery's refresh, until the phone holds count documents. */
    private void refresh(int count) throws Exception {
        phone.click("more");
        phone.click("refresh_wrapper");
        waitFor(() -> documents() == count);
    }

    /** DOCS from the side menu, until its list shows count documents. */
    private void openDocs(int count) throws Exception {
        phone.menu();
        phone.click("list", 1);
        waitFor(() -> names().size() == count);
    }

    /** The documents in the phone's file list. */
    private int documents() {
        try (Cursor documents = SyncStateManager.dbHelper.getDocumentFiles()) {
            return documents.getCount();
        }
    }

    /** The names in the list, top to bottom. */
    private List<String> names() {
        ListView list = (ListView) phone.top().findViewById(id("doc_list_view"));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ThumbnailList) list.getItemAtPosition(i)).fileName);
        }
        return names;
    }

    private int row(String name) {
        return names().indexOf(name);
    }

    private Object listItem(String name) {
        return ((ListView) phone.top().findViewById(id("doc_list_view"))).getItemAtPosition(row(name));
    }

    /** Swipes the row to the left and taps its menu item index (0 tag ... 4 delete). */
    private void swipe(String name, int index) {
        ListView list = (ListView) phone.top().findViewById(id("doc_list_view"));
        list.setSelection(row(name));
        phone.settle();
        int position = row(name);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() * 0.3f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list.getWidth() * 0.3f, y, 0));
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            if (((ViewGroup) row).getChildAt(i) instanceof SwipeMenuView) {
                SwipeMenuView menu = (SwipeMenuView) ((ViewGroup) row).getChildAt(i);
                assertEquals(View.VISIBLE, menu.getVisibility());
                menu.a(index).performClick();
            }
        }
        phone.settle();
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * Lets the phone run until done holds: a second of its clock a turn for a minute, then its
     * background threads alone, for two minutes of real time in all.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        for (int i = 0; !done.call() && System.currentTimeMillis() < end; i++) {
            if (i < 60) {
                phone.waitSeconds(1);
            } else {
                Thread.sleep(250);
                phone.settle();
            }
        }
        assertTrue(phone.screen(), done.call());
    }

    /** Waits until the list shows these names, top to bottom. */
    private void assertShown(String... expected) throws Exception {
        waitFor(() -> names().equals(Arrays.asList(expected)));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A field of the stand-in back end's state. */
    @SuppressWarnings("unchecked")
    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The account on the stand-in back end. */
    @SuppressWarnings("unchecked")
    private Object profileOnServer() throws Exception {
        Object backend = ((Map<String, Object>) field(StubServer.class, "HOSTS")).get("api.service.example");
        return ((Map<String, Object>) field(backend, "profilesByEmail")).get(email);
    }

    @Test
    public void theListAndCountShowTheDocumentsOfEveryDeviceAndAccount() throws Exception {
        signUp();
        otherPhoneHas("budget.pdf", 0);
        refresh(4);
        openDocs(4);

        assertEquals("4 documents", phone.text("Total_document_count"));
        List<String> names = names();
        Collections.sort(names);
        assertEquals(Arrays.asList("budget.pdf", "notes.txt", "plan.pdf", "report.pdf"), names);
    }

    @Test
    public void sortFilterTabsAndFavouritesChangeWhatIsShown() throws Exception {
        signUp();
        openDocs(3);

        // sort by name (the panel's fourth group, under the date group's two orders), A to Z
        phone.click("more");
        phone.click("sort_wrapper");
        phone.click("lvSortList", 5);
        phone.click("apply");
        assertShown("notes.txt", "plan.pdf", "report.pdf");

        // the Dropbox account alone, then all sources again
        phone.click("more");
        phone.click("filter_wrapper");
        phone.click("filter_list", 1);
        phone.click("apply");
        assertShown("report.pdf");
        phone.click("more");
        phone.click("filter_wrapper");
        phone.click("filter_list", 0);
        phone.click("apply");
        waitFor(() -> names().size() == 3);

        phone.click("selection");
        phone.click("doc_list_view", row("plan.pdf"));
        phone.click("favouriteConainer");
        phone.click("favorites");
        assertShown("plan.pdf");
        phone.click("all");
        waitFor(() -> names().size() == 3);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSwipesTagFavouriteAndDeleteReachTheServer() throws Exception {
        signUp();
        otherPhoneHas("budget.pdf", 0);
        refresh(4);
        openDocs(4);
        String plan = ((ThumbnailList) listItem("plan.pdf")).tid;
        String notes = ((ThumbnailList) listItem("notes.txt")).tid;

        swipe("plan.pdf", 0);
        phone.type("edittext_usertag", "taxes");
        phone.click("Tick_Ico");
        swipe("notes.txt", 1);
        swipe("budget.pdf", 4);
        phone.click("delete");

        Object profile = profileOnServer();
        Map<String, List<String[]>> tags = (Map<String, List<String[]>>) field(profile, "userTags");
        String own = SyncStateManager.getInstance(app).getCachedDeviceId();
        Object budget = null;
        for (Object device : (List<Object>) field(profile, "devices")) {
            if (field(device, "id").equals(other.deviceId)) {
                budget = ((Map<String, Object>) field(device, "files")).values().iterator().next();
            }
        }
        Object deleted = budget;
        waitFor(() -> tags.containsKey(own + "\n" + plan) && tags.containsKey(own + "\n" + notes)
                && (Boolean) field(deleted, "deleted"));
        assertEquals("taxes", tags.get(own + "\n" + plan).get(0)[0]);
        assertEquals("favorite", tags.get(own + "\n" + notes).get(0)[0]);
    }

    @Test
    public void documentsOfTheOtherPhoneAndOfDropboxDownloadToThisPhone() throws Exception {
        signUp();
        otherPhoneHas("budget.pdf", 0);
        refresh(4);
        openDocs(4);
        File folder = new File(new CameraFolderPaths().getDocumentPath());

        swipe("report.pdf", 2);
        waitFor(() -> phone.screen().contains("Download complete."));
        assertEquals("%PDF-1.4 the report", read(new File(folder, "report.pdf")));
        // leaving select mode when nothing failed shows no error banner
        phone.click("selection");
        phone.click("select_cancel");
        assertEquals(null, phone.text("ErrorDiscription"));

        // the second phone sends the file when it fetches its tasks, through the server
        phone.click("CloseDownload");
        swipe("budget.pdf", 2);
        waitFor(() -> {
            other.fetchTasks();
            return phone.screen().contains("Download complete.");
        });
        assertEquals("%PDF-1.4 budget.pdf", read(new File(folder, "budget.pdf")));

        // with the copy here gone, a second download takes the cached file; the other phone's
        // own path is not on this phone
        new File(folder, "budget.pdf").delete();
        new File(tmp.getRoot(), "other/budget.pdf").delete();
        phone.click("CloseDownload");
        swipe("budget.pdf", 2);
        waitFor(() -> new File(folder, "budget.pdf").length() > 0);
        assertEquals("%PDF-1.4 budget.pdf", read(new File(folder, "budget.pdf")));
    }

    @Test
    public void aFailedDownloadShowsInTheErrorReport() throws Exception {
        signUp();
        otherPhoneHas("scans.pdf", 21L << 20);
        refresh(4);
        openDocs(4);

        phone.click("selection");
        phone.click("doc_list_view", row("scans.pdf"));
        phone.click("downloadContainer");
        waitFor(() -> "1 of 1 files failed to download".equals(phone.text("ErrorDiscription")));
        phone.click("ErrorSetting");
        assertEquals("scans.pdf", phone.text("file_name"));
        assertEquals("The file on Sam tablet is too big to fetch.", phone.text("content"));
        assertEquals("Sam tablet", phone.text("Source"));
    }

    @Test
    public void theSortPanelShowsTheOrderInForceAndATapOnTheSizeRowChoosesSize() throws Exception {
        signUp();
        openDocs(3);

        phone.click("more");
        phone.click("sort_wrapper");
        assertTrue(phone.screen().contains("radioBtn \"Newest first\" [x]"));
        // the radio of the Size row, as a finger on its label taps it
        phone.click("radioBtn", 3);
        phone.click("apply");
        assertEquals("Size", phone.text("Selected_Sort"));
    }

    @Test
    public void tapFiveTapsLostNetworkAndSearchOpenWhatTheyShould() throws Exception {
        signUp();
        openDocs(3);

        phone.click("doc_list_view", row("plan.pdf"));
        assertTrue(phone.top() instanceof VideoPlayView);
        phone.back();

        phone.menu();
        for (int i = 0; i < 5; i++) {
            phone.click("userid");
        }
        assertTrue(phone.top() instanceof DebugUtilityActivity);
        phone.back();
        phone.menu();

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        phone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("Please check your internet connection.", phone.text("error_popup"));
        shadowOf(network).setActiveNetworkInfo(wifi);
        phone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(null, phone.text("error_popup"));

        phone.click("searchIcon");
        phone.type("searchTextbox", "plan");
        phone.enter("searchTextbox");
        assertTrue(phone.top() instanceof GalleryViewExt);
        waitFor(() -> "1 Result for plan".equals(phone.text("Search_Count")));
    }
}
