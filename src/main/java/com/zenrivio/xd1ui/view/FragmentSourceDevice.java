/*
 * Lists the linked devices cached by SyncStateManager and lets the user link or unlink this
 * device. onStart calls loadDevices, which shows the host's progress and passes the cached list to
 * onDevicesLoaded. onDevicesLoaded splits the list into cloud and non-cloud entries, puts the
 * non-cloud ones in the list view, and picks selectedDevice by matching the cached device id. A
 * ContentObserver registered in onStart reruns onDevicesLoaded whenever the source content
 * changes, until onStop unregisters it. The link button calls linkOrUnlinkDevice, which runs a
 * DeviceUpdateTask with this fragment as listener, so a successful update reaches
 * onUpdateSucceeded.
 */
package com.zenrivio.xd1ui.view;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.ActivityLauncher;
import com.zenrivio.xd1ui.activities.DeviceUnlink;
import com.zenrivio.xd1ui.data.SourceDeviceAdapter;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class FragmentSourceDevice extends Fragment implements
        DeviceUpdateTask.DeviceUpdateListener {

    private ProgressBar progressBar;
    private PersistentDataStorage storage;
    private LinkedDeviceInfo selectedDevice;
    private SourceDeviceAdapter deviceAdapter;
    private ContentObserver sourceObserver;
    private ListView deviceListView;
    private ImageButton linkDeviceButton;
    /**
     * Count of non-cloud devices whose status is not 2, rebuilt on each onDevicesLoaded call and
     * passed to DeviceUnlink as "DeviceCount".
     */
    int deviceCount;
    private View rootView;
    /**
     * Starts true, so the link button only shows a toast until a non-null device list has arrived;
     * nothing in this class sets it back to true.
     */
    private boolean serverUnreachable = true;

    /**
     * Assigned in loadDevices; onDevicesLoaded calls hideProgress on it, so loadDevices has to run
     * before any observer callback, as onStart ensures.
     */
    private BaseActivity host;

    /**
     * Method to Determine whether a device is a duplicate device
     */
    private boolean isDuplicateDevice(LinkedDeviceInfo device,
            ArrayList<LinkedDeviceInfo> devices) {

        // A null device or list is reported as not a duplicate.
        if (device == null || devices == null) {
            return false;
        }
        Iterator<LinkedDeviceInfo> iterator = devices.iterator();
        while (iterator.hasNext()) {
            LinkedDeviceInfo item = iterator.next();
            // Only type and name are compared, not the device id, so two "Dropbox" entries both
            // named "Home" with different ids count as duplicates; a list item with a null type or
            // name never matches.
            if (item.mDeviceType != null
                    && item.mDeviceType.equals(device.mDeviceType)
                    && item.mDeviceName != null
                    && item.mDeviceName.equals(device.mDeviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to link or unlink this device with the cloud server.
     */
    private void linkOrUnlinkDevice() {
        // Before the first non-null list arrives this branch always runs.
        if (serverUnreachable) {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    ResourceIds.StringRes.server_is_unreachable_please_retry_later,
                    Toast.LENGTH_LONG).show();
        } else {
            String request = null;
            String deviceId = SyncStateManager.getInstance(
                    getActivity().getApplicationContext()).getCachedDeviceId();
            // With no selected device, nothing is built or sent.
            if (selectedDevice != null) {
                if (selectedDevice.mDeviceStatus == 1) {
                    // It is linked it has to be unlinked now
                    request = RequestJsonBuilder.buildOperationRequest(
                            getActivity().getApplicationContext(),
                            1, "XD1",
                            deviceId);
                    // The sync, folder-monitor and manager services are stopped before the unlink
                    // request is even sent, so they stay stopped whatever the server replies.
                    getActivity().stopService(
                            new Intent(getActivity(), DeviceSyncService.class));
                    getActivity().stopService(
                            new Intent(getActivity(),
                                    FoldersMonitorService.class));
                    getActivity().stopService(
                            new Intent(getActivity(), ServiceMgr.class));
                 } else if (selectedDevice.mDeviceStatus == 2) {
                    // It is Unlinked it has to be Linked now
                    request = RequestJsonBuilder.buildOperationRequest(
                            getActivity().getApplicationContext(),
                            0, "XD1",
                            deviceId);
                }
                // Runs whenever a device is selected; for a status other than 1 or 2 the request
                // passed is still null. Passing this as listener routes success to
                // onUpdateSucceeded.
                new DeviceUpdateTask(getActivity().getApplicationContext(),
                        this, request).execute(new String[]{request});
            }
        }
    }

    /**
     * Called when devices are loaded
     */
    public void onDevicesLoaded(final ArrayList<LinkedDeviceInfo> devices) {
        final ArrayList<LinkedDeviceInfo> nonClouds = new ArrayList<LinkedDeviceInfo>();
        final ArrayList<LinkedDeviceInfo> cloud = new ArrayList<LinkedDeviceInfo>();
        // Used below to recognise this device's own entry among the non-cloud devices.
        String deviceId = SyncStateManager.getInstance(
                getActivity().getApplicationContext()).getCachedDeviceId();
        if (devices != null) {

            serverUnreachable = false;
            // Reset because the content observer can call this method many times.
            deviceCount = 0;
            for (final LinkedDeviceInfo item : devices) {
                // status 3 devices are skipped
                if (item.mDeviceStatus == 3) {
                    continue;
                }
                // Status 2 cloud entries are dropped without being collected; every other cloud
                // entry gets the adjustments below.
                if (XD1SourceUtils.isCloudType(item.mDeviceType)) {
                    item.mIsCloud = true;
                    if (item.mDeviceStatus != 2) {
                        if (NetworkUtil.password_changed_userList != null
                                && NetworkUtil.password_changed_userList
                                        .contains(item.mDeviceId)) {
                            // A cloud account whose id is in the password-changed list is shown
                            // with status 0.
                            item.mDeviceStatus = 0;
                        }
                        // The Dropbox match ignores case, so "DROPBOX" and "dropbox" both qualify.
                        if (item.mDeviceType != null
                                && item.mDeviceType.equalsIgnoreCase(
                                        "Dropbox")
                                && DropBoxFileFetcher.password_changed_DropBox_DeviceIdList != null
                                && DropBoxFileFetcher.password_changed_DropBox_DeviceIdList
                                        .contains(item.mDeviceId)) {
                            item.mDeviceStatus = 0;
                        }
                        // Last sync time is overwritten with now minus 15 minutes; at 10:30:00 on
                        // 03/14/2024 the stored string is "03/14/2024 10:15:00".
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(System.currentTimeMillis()));
                        calendar.add(Calendar.MINUTE, -15);
                        String format = "MM/dd/yyyy HH:mm:ss";
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                format);
                        item.setLastsynctime(dateFormat.format(calendar
                                .getTime()));

                        // Dedup keeps the first entry for each type and name pair.
                        if (isDuplicateDevice(item, cloud) == false) {
                            cloud.add(item);
                        }
                      }
                } else {
                    item.mIsCloud = false;
                    // Every non-cloud entry except status 3 is listed, but only those not in
                    // status 2 are counted.
                    if (item.mDeviceStatus != 2) {
                        deviceCount++;
                    }
                    nonClouds.add(item);
                    // A non-cloud entry with a null device id throws here.
                    if (item.getDeviceId().equals(deviceId)) {
                        selectedDevice = item;
                        if(item.getDeviceStatus() == 2){
                            // The button shows only when this device's own entry has status 2; if
                            // no entry matches, its visibility is left as it was.
                            linkDeviceButton.setVisibility(View.VISIBLE);
                        } else {
                            linkDeviceButton.setVisibility(View.GONE);
                        }                     
                    }
                }

            }
            // A new adapter over the non-cloud list replaces the old one on every call.
            deviceAdapter = new SourceDeviceAdapter(getActivity(), nonClouds,
                    false, this);
            deviceListView.setAdapter(deviceAdapter);

            host.hideProgress();

        } else {
            // A null list leaves serverUnreachable unchanged, so an earlier successful load still
            // allows linking.
            host.hideProgress();
            Toast.makeText(getActivity().getApplicationContext(),
                    ResourceIds.StringRes.server_is_unreachable_please_retry_later,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Method to load the connected devices.
     */
    public void loadDevices() {
        // storage must exist before onStart registers the observer on it, which is why it is
        // created here.
        storage = new PersistentDataStorage(getActivity(), null);
        // get the host activity.
        host = (BaseActivity) getActivity();
        host.showProgress("");
        // The cached list is read synchronously, so the progress shown above is hidden within this
        // same call.
        ArrayList<LinkedDeviceInfo> devices = (ArrayList<LinkedDeviceInfo>) SyncStateManager
                .getInstance(getActivity().getApplicationContext())
                .getLinkedDevices();
        // onDevicesLoaded hides the progress, and shows the unreachable toast for a null list.
        onDevicesLoaded(devices);
    }

    /**
     * use this method to show the progress view for the activity.
     */
    public void showProgress() {
        // Uses this fragment's own bar, separate from the host progress that device loading uses.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the device update request succeeded
     */
    @Override
    public void onUpdateSucceeded() {
        // Refreshes the device list in the background on the shared thread pool; the UI updates
        // later through the content observer.
        new GetDevicesTask(getActivity().getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        SyncStateManager syncStateManager = SyncStateManager
                .getInstance(getActivity());
        // This device's id is taken out of the pending-unlink set, and the set is written back
        // even when it did not contain the id.
        Set<String> unLinkDeviceIds = SyncStateManager.getInstance(
                getActivity().getApplicationContext()).getUnlinkDeviceIds();
        if (unLinkDeviceIds.contains(syncStateManager.getCachedDeviceId())) {
            unLinkDeviceIds.remove(syncStateManager.getCachedDeviceId());
        }
        SyncStateManager.getInstance(getActivity().getApplicationContext())
                .setUnlinkDeviceIds(unLinkDeviceIds);
        syncStateManager.setAuthenticated(true);
        syncStateManager.isDeviceLinked(syncStateManager.getDeviceName());
        syncStateManager.setRefreshUnlinkPending(true);
        // we are doing initial linking here
        syncStateManager.setLinkInProgress(true);
        // These flags mark the start of an initial sync after linking, before the gallery and sync
        // service are started.
        syncStateManager.setInitialSyncState(0);
        ActivityLauncher.startGallery(getActivity().getApplicationContext(),
                0, false);

            // Starts the sync service with the "Auth" extra it receives alongside the intent.
            Intent intent = new Intent(getActivity().getApplicationContext(),
                    DeviceSyncService.class);
            intent.putExtra("Auth", "Xd1-secret-intent");
            getActivity().startService(intent);

    }

    /**
     * Use this method to hide any progress view
     *
     */
    public void hideProgress() {
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        rootView = inflater
        		.inflate(ResourceIds.LayoutRes.fragment_source_device, null);
        deviceListView = (ListView) rootView.findViewById(ResourceIds.IdRes.devicelist);
        linkDeviceButton = (ImageButton) rootView
        		.findViewById(ResourceIds.IdRes.linkDevice);
        progressBar = (ProgressBar) rootView.findViewById(ResourceIds.IdRes.progressbar);
        linkDeviceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkOrUnlinkDevice();
            }
        });
        // A tap on a device row opens DeviceUnlink, as Sources does; SourcesTab takes its result.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's device and the current deviceCount go to DeviceUnlink; because
                // the activity starts it with code 20001, the result goes to the activity rather
                // than this fragment.
                Intent intent = new Intent(getActivity(), DeviceUnlink.class);
                intent.putExtra("deviceInfo", (LinkedDeviceInfo) deviceAdapter.getItem(position));
                intent.putExtra("DeviceCount", deviceCount);
                getActivity().startActivityForResult(intent, 20001);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Needs the fragment still attached, since getActivity supplies both the context and the
        // tracked activity.
        AnalyticsManager.getInstance(getActivity().getApplicationContext())
                .trackActivityEnd(getActivity());
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // fetch the LinkedDevices when fragment is loaded
        loadDevices();
        // register the sorceObserver to know when there is a change in device
        // status
        sourceObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    // On change the list is re-read; a null list is skipped, so observer updates
                    // never show the unreachable toast.
                    ArrayList<LinkedDeviceInfo> devices = (ArrayList<LinkedDeviceInfo>) SyncStateManager
                            .getInstance(
                                    getActivity().getApplicationContext())
                            .getLinkedDevices();
                    if (devices != null) {
                        onDevicesLoaded(devices);
                    }
                } catch (Exception e) {
                    // Any failure, such as getActivity returning null after detach, is only
                    // logged.
                    LogRouter.error("FragmentSourceDevice",
                            "Exception in onChange " + e.getMessage());
                }
            }
        };
        // Registered after loadDevices because that call creates storage.
        storage.registerForSourceContent(sourceObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // UnRegister the sorceObserver data.
        if (sourceObserver != null) {
            // Cleared after unregistering so a second onStop does nothing and the next onStart
            // registers a fresh observer.
            storage.unRegisterContentObserver(sourceObserver);
            sourceObserver = null;
        }
    }

}
