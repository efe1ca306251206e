package com.zenrivio.gcm;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zenrivio.core.CorePhone;
import com.zenrivio.core.services.p2p.OtherDevice;
import com.zenrivio.resources.jni.data.UDTTransferInfo;
import com.zenrivio.source.ISource;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.source.factory.SourceFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The server's tasks for this phone, as the task services fetch and run them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTasksTest {

    @Test
    public void anAccountLinkedOnTheOtherPhoneComesHereAndGoesWhenItIsUnlinked() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        OtherDevice other = OtherDevice.of(phone);
        SignedInPhone.runSourceService(phone.app);
        SourceFactory sources = SourceFactory.getFactory(phone.app);
        // the other phone registers a Dropbox account
        String account = other.linkDropbox("dropbox-token");
        OtherDevice.fetchTasks();

        await(() -> sources.getSourceList().size() == 1);
        List<ISource> linked = sources.getSourceList();
        assertEquals(account, linked.get(0).getSourceToken().getDeviceId());
        assertEquals("dropbox-token", linked.get(0).getSourceToken().getAccessToken());

        int unbound = shadowOf(phone.app).getUnboundServiceConnections().size();
        // the other phone unlinks it
        other.unlinkDropbox(account);
        OtherDevice.fetchTasks();

        await(() -> sources.getSourceList().isEmpty());
        // and logged out: whichever instance the factory holds lets go of the source service
        await(() -> shadowOf(phone.app).getUnboundServiceConnections().size() > unbound);
    }

    @Test
    public void aPeersRequestOpensThisPhonesEndpointForThePeersAddress() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        JSONObject peer = new JSONObject().put("deviceid", "peer-phone").put("localip", "192.0.2.7")
                .put("localport", "9000").put("publicip", "198.51.100.7").put("publicport", "9001")
                .put("subnetmask", "255.255.255.0").put("gatewayip", "192.0.2.1");
        JSONObject task = new JSONObject().put("taskname", "P2PRequest").put("srcdeviceid", "peer-phone")
                .put("tid", "0").put("fullfilepath", "").put("fileurl", "").put("peerdetails", peer.toString());
        GCMIntentService service = Robolectric.buildIntentService(GetTasksIntentService.class).create().get();

        service.processTasks(service.parseTasks(new JSONObject().put("Code", "0")
                .put("taskdetails", new JSONArray().put(task)).toString()));

        await(() -> phone.storage.getActiveFileTask("peer-phone") != null);
        UDTTransferInfo requester = phone.storage.getPendingFolderTask("peer-phone");
        assertEquals("192.0.2.7", requester.getHost());
        assertEquals(9000, requester.getPort());
        assertEquals("192.0.2.1", requester.getTransferKey());
        assertEquals("255.255.255.0", requester.getUserId());
    }
}
