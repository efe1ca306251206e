package com.zenrivio.core.services.p2p;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.CorePhone;
import com.zenrivio.core.FileReportBuilder;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.FileStreamingService;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CloudFileInfo;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1ui.R;
import com.zenrivio.xd1ui.activities.GalleryViewExt;
import com.zenrivio.xd1ui.activities.VideoPlayView;
import com.zenrivio.xd1.ui.services.XD1UIService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Files of the user's other phone downloaded to this one. The peer-to-peer transport never reaches
 * a peer here, so each download goes the server-streaming way: a pull request, the owning phone's
 * push when it fetches its tasks, a "stream ready" task, and the download from its URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerStreamedDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CorePhone phone;
    private OtherDevice other;
    private ThumbnailList beach;
    private ThumbnailList city;

    @Before
    public void setUp() throws Exception {
        phone = CorePhone.signedIn();
        other = OtherDevice.of(phone);
        // on Wi-Fi, with a charged battery, as streaming requests need
        SignedInPhone.connectWifi(phone.app);
        phone.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the other phone's scan finds two photos and it posts them, as its NewFilesSyncTask does
        other.act(() -> {
            beach = otherPhonesPhoto("beach.jpg");
            city = otherPhonesPhoto("city.jpg");
            JSONArray files = new FileReportBuilder(phone.app, 0).buildOperationJson("new");
            return phone.post(NetworkUrlMgr.BASIC_INFO_POST_URL,
                    new JSONObject(RequestJsonBuilder.buildBasicInfoSyncRequest(phone.app, files)));
        });
    }

    @Test
    public void oneFileOfTheOtherPhoneIsFetchedForTheViewer() throws Exception {
        // as the gallery opens an item in the viewer, and a tap on it asks for the file
        ThumbnailviewEntity day = new ThumbnailviewEntity();
        day.thumbnailList.add(beach);
        GalleryViewExt.entityList = new ArrayList<ThumbnailviewEntity>(Collections.singletonList(day));
        VideoPlayView viewer = Robolectric.buildActivity(VideoPlayView.class,
                new Intent().putExtra("position", 0)).setup().get();
        viewer.findViewById(R.id.playControl).performClick();

        // this phone's P2P request is answered, the connect fails, and it asks the server to stream
        runStreamingRequests(1);
        // the other phone fetches its tasks and pushes the file; this phone gets "stream ready"
        other.act(OtherDevice::fetchTasks);
        OtherDevice.fetchTasks();

        File cached = CacheManager.getInstance(phone.app).getFile(other.deviceId + "_" + beach.tid);
        await(() -> Arrays.equals(bytesOf("beach.jpg"), cached.exists() ? Files.readAllBytes(cached.toPath()) : null));
    }

    @Test
    public void severalFilesOfTheOtherPhoneReachTheGallery() throws Exception {
        // as the gallery starts a download of the selected files
        phone.storage.setSyncRunning(true);
        phone.storage.setGalleryReady(false);
        DownloadTask.downloadEntries = new ArrayList<CloudFileInfo>();
        DownloadTask.downloadedPaths = new ArrayList<String>();
        DownloadTask.resetDownloadProgress();
        DownloadTask.downloadCount = 0;
        DownloadTask.failedCount = 0;
        Robolectric.buildService(XD1UIService.class).create();

        ThreadPools.execute(new DownloadTask(phone.app, Arrays.asList(beach, city)));
        runStreamingRequests(2);
        other.act(OtherDevice::fetchTasks);
        OtherDevice.fetchTasks();

        await(() -> DownloadTask.downloadCount == 2);
        assertEquals(0, DownloadTask.failedCount);
        assertEquals(2, DownloadTask.downloadedPaths.size());
        for (String path : DownloadTask.downloadedPaths) {
            File got = new File(path);
            assertArrayEquals(bytesOf(got.getName()), Files.readAllBytes(got.toPath()));
        }
    }

    /** A photo in the other phone's storage, indexed there, as its scan does, and as a gallery item here. */
    private ThumbnailList otherPhonesPhoto(String name) throws Exception {
        File photo = new File(tmp.getRoot(), name);
        Files.write(photo.toPath(), bytesOf(name));
        long tid = phone.storage.insertSyncStatus(photo.getPath(), 256, photo.lastModified());
        ThumbnailList item = new ThumbnailList();
        item.tid = String.valueOf(tid);
        item.deviceid = other.deviceId;
        item.cacheFileName = item.deviceid + "_" + item.tid;
        item.fileName = name;
        item.filePath = tmp.getRoot().getPath() + "/";
        item.size = photo.length();
        item.isPhoto = true;
        return item;
    }

    private static byte[] bytesOf(String name) {
        return ("jpeg bytes of " + name).getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the streaming requests that this phone starts, as the phone runs a started service. */
    private void runStreamingRequests(int count) throws Exception {
        int[] run = {0};
        await(() -> {
            Intent started = shadowOf(phone.app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(FileStreamingService.class.getName())) {
                Robolectric.buildIntentService(FileStreamingService.class, started).create().handleIntent();
                run[0]++;
            }
            return run[0] == count;
        });
    }
}
