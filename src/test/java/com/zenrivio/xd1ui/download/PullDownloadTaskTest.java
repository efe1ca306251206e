package com.zenrivio.xd1ui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.services.p2p.DownloadTask;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.stubserver.StubServer;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A file another device streamed through the back end, pulled to this device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullDownloadTaskTest {

    private static JSONObject post(Context context, NetworkUrlMgr url, byte[] body) throws Exception {
        return new JSONObject(NetworkHelper.postBytes(context, url.getUrl(), body, false, false));
    }

    private static void writeString(DataOutputStream out, String value) throws Exception {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Test
    public void aPulledFileIsDecryptedCopiedAndCountedOnceAsDone() throws Exception {
        StubServer.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        SyncStateManager.getInstance(context).setStringPref2("auto.key", "pull-test-key");
        byte[] account = new JSONObject().put("EmailId", "pull-" + System.nanoTime() + "@example.com")
                .put("Password", "secret").toString().getBytes(StandardCharsets.UTF_8);
        JSONObject me = post(context, NetworkUrlMgr.SIGN_UP_URL, account);
        JSONObject other = post(context, NetworkUrlMgr.SIGN_IN_URL, account);

        // The other device streams tid 7 to this one, encrypted with the auto key.
        byte[] photo = "the photo's bytes".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        writeString(out, me.getString("ProfileId"));
        writeString(out, other.getString("DeviceId"));
        out.writeInt(1);
        writeString(out, me.getString("DeviceId"));
        out.writeInt(7);
        AesFileCrypto.encrypt(context, AutoKeyCrypto.getAutoKey(context), photo, out, true, true);
        post(context, NetworkUrlMgr.TASKSTREAMING_PUSH_URL, body.toByteArray());
        JSONObject task = post(context, NetworkUrlMgr.GET_TASK_DATA_URL, new JSONObject()
                .put("deviceid", me.getString("DeviceId")).put("profileid", me.getString("ProfileId"))
                .toString().getBytes(StandardCharsets.UTF_8)).getJSONArray("taskdetails").getJSONObject(0);

        DownloadTask.downloadedPaths = new ArrayList<String>();
        DownloadTask.downloadCount = 0;
        DownloadTask.failedCount = 0;
        final List<Intent> progress = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("doc_progress_status");
        filter.addAction("progress_status");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                progress.add(intent);
            }
        }, filter);
        Intent pull = new Intent("com.zenrivio.xd1ui.receiver").putExtra("broadCastType", "Pull_Done_Multiple_Download")
                .putExtra("fileurl", task.getString("fileurl")).putExtra("srcdeviceid", other.getString("DeviceId"))
                .putExtra("tid", 7);

        new PullDownloadTask(context, pull).run();
        for (int i = 0; i < 250 && progress.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, progress.size());
        assertEquals(1, progress.get(0).getIntExtra("progress", -1));
        assertEquals(0, progress.get(0).getIntExtra("failed_count", -1));
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(progress.get(0).getStringExtra("filePath"))));
    }
}
