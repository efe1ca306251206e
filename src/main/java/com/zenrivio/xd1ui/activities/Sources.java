/*
 * Shows the user's linked devices and cloud accounts as two fully expanded lists and lets the user
 * act on them. onCreate first renders the list cached in SyncStateManager, then fetches a fresh
 * one with GetDevicesTask, and both paths pass through displayDevices. displayDevices sorts each
 * entry into the device or cloud list, records this device's own entry in linkedDevice, and clears
 * serverUnreachable. Tapping a row opens DeviceUnlink for result. The link button sends an
 * operation request through DeviceUpdateTask, whose success callback updates SyncStateManager and
 * opens the gallery. A local connectivity broadcast shows or hides the error banner.
 */
package com.zenrivio.xd1ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.ResourceIds.StyleRes;
import com.zenrivio.xd1ui.data.SourceAdapter;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class Sources extends MenuBaseActivity implements View.OnClickListener,
		MenuBaseActivity.MenuItemListener, DeviceUpdateTask.DeviceUpdateListener {
	private static final String TAG = Sources.class.getSimpleName();
	private Button linkDeviceButton;
	private RelativeLayout errorLayout;
	private ListView deviceList, cloudList;
	private SourceAdapter deviceAdapter, cloudAdapter;
	private TextView headingView, sizeHeadingView, deviceHeadingView,
			errorTextView;
	private ImageView menuButton;
	private PersistentDataStorage dataStorage;
	private ContentObserver contentObserver;
	private Button addAccountButton;
	/**
	 * This device's own entry: displayDevices sets it when an entry's id equals the cached device
	 * id, and unlinkDevice reads its status to choose the request. It stays null when no listed
	 * entry matches.
	 */
	LinkedDeviceInfo linkedDevice;
	/**
	 * Count of non-cloud entries whose status is neither 2 nor 3. It is reset on each non-null
	 * list and passed to DeviceUnlink as "DeviceCount".
	 */
	int deviceCount;
	/**
	 * Starts true and is set to false only in displayDevices once a non-null list arrives. While
	 * it is true, the link and add-account actions show a toast instead of acting.
	 */
	private boolean serverUnreachable = true;

	/**
	 * Shows the error banner when the boolean extra is true and hides it when it is false or
	 * missing. An intent with no extras leaves the banner as it is.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogRouter.debug(TAG, "onReceive:" + intent);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				boolean isErrorOccurred = bundle.getBoolean(
						"c0nnectst@t", false);
				if (isErrorOccurred) {
					errorLayout.setVisibility(View.VISIBLE);
				} else {
					errorLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Checks whether provided device is already present in the list by
	 * comparing DeviceId and DeviceType
	 */
	private boolean isSameDevice(LinkedDeviceInfo item,
			ArrayList<LinkedDeviceInfo> items) {
		// A null entry or a null list yields false instead of an exception.
		if ((null == item) || (null == items))
			return false;
		for (LinkedDeviceInfo item2 : items) {
			// A match needs the listed entry's type and id to be non-null and equal to the given
			// ones. The comparison is case-sensitive, unlike isSupportedSource.
			if (item2.mDeviceType != null
					&& item2.mDeviceType.equals(item.mDeviceType)
					&& item2.mDeviceId != null
					&& item2.mDeviceId.equals(item.mDeviceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when deviceType equals, ignoring case, the first element of any row in
	 * SourceFactory.SOURCES. displayDevices routes those entries to the cloud list. A null type
	 * matches nothing, because equalsIgnoreCase(null) is false.
	 */
	private boolean isSupportedSource(String deviceType) {
		boolean isCloud = false;
		for (String[] source : SourceFactory.SOURCES) {
			if (source[0].equalsIgnoreCase(deviceType)) {
				isCloud = true;
				break;
			}
		}
		return isCloud;
	}

	private void bindViews() {
		deviceList = (ListView) findViewById(IdRes.devicelist);
		menuButton = (ImageView) findViewById(IdRes.MainMenu);
		headingView = (TextView) findViewById(IdRes.sources_heading);
		deviceHeadingView = (TextView) findViewById(IdRes.heading_device);
		sizeHeadingView = (TextView) findViewById(IdRes.heading_size);
		linkDeviceButton = (Button) findViewById(IdRes.linkDevice);
		addAccountButton = (Button) findViewById(IdRes.addaccount);
		cloudList = (ListView) findViewById(IdRes.cloudlist);
		errorLayout = (RelativeLayout) findViewById(IdRes.errorgeneral);
		errorTextView = (TextView) findViewById(IdRes.error_popup);
		// The banner text is set once here, and afterwards only its visibility changes.
		errorTextView.setText(StringRes.please_check_internetconnection);

		// The add-account button gets its own listener in onCreate, so it is not routed through
		// onClick.
		menuButton.setOnClickListener(this);
		linkDeviceButton.setOnClickListener(this);
	}

	private void applyTypeface() {
		// If the font fails to load and null comes back, every view keeps its default typeface.
		final Typeface robotoLight = FontLoader.loadFont(this,
				StyleRes.intelclear_rg);
		if (robotoLight != null) {

			headingView.setTypeface(robotoLight);
			deviceHeadingView.setTypeface(robotoLight);
			sizeHeadingView.setTypeface(robotoLight);
			linkDeviceButton.setTypeface(robotoLight);
			addAccountButton.setTypeface(robotoLight);
		}

	}

	/**
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside this process arrive.
	 * Any exception is logged rather than thrown. It is paired with unregisterConnectivityReceiver
	 * in onDestroy.
	 */
	private void registerConnectivityReceiver() {
		try {
			LocalBroadcastManager.getInstance(Sources.this)
					.registerReceiver(
							connectivityReceiver,
							new IntentFilter("c0nnect!v!tyst@t"));
		} catch (Exception e) {
			LogRouter.info(TAG, "Error while unregistering mReceiver" + e);
		}
	}

	private void unregisterConnectivityReceiver() {
		try {
			LocalBroadcastManager.getInstance(Sources.this)
					.unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			LogRouter.info(TAG, "Error while unregistering mReceiver" + e);
		}
	}

	/**
	 * Sends an operation request for this device, chosen by its status. It runs only once a device
	 * list has loaded.
	 */
	private void unlinkDevice() {
		if (serverUnreachable) {
			hideProgress();
			Toast.makeText(getApplicationContext(),
					StringRes.server_is_unreachable_please_retry_later,
					Toast.LENGTH_LONG).show();
		} else {
			String request = null;
			SyncStateManager syncStateManager = SyncStateManager
					.getInstance(getApplicationContext());
			String mUserId = syncStateManager.getCachedDeviceId();
			// linkedDevice is null when no entry matched the cached id, so progress is hidden and
			// nothing is sent.
			if (null != linkedDevice) {
				// Status 1 builds a request with code 1 and stops the three services first. Status
				// 2 builds a request with code 0 and leaves the services running.
				if (linkedDevice.mDeviceStatus == 1) {
					request = RequestJsonBuilder.buildOperationRequest(
							getApplicationContext(), 1,
							"XD1", mUserId);
					Intent i = new Intent(Sources.this,
							DeviceSyncService.class);
					stopService(i);
					i = new Intent(Sources.this, FoldersMonitorService.class);
					stopService(i);
					i = new Intent(Sources.this, ServiceMgr.class);
					stopService(i);
				} else if (linkedDevice.mDeviceStatus == 2) {
					request = RequestJsonBuilder.buildOperationRequest(
							getApplicationContext(), 0,
							"XD1", mUserId);
				}
				// The task reports back through DeviceUpdateListener, which reaches
				// onUpdateSucceeded on success.
				new DeviceUpdateTask(getApplicationContext(), Sources.this,
						request).execute(request);
			} else {
				hideProgress();
			}
		}
	}

	@Override
	public int getSelectedPosition() {
		return 3;
	}

	/**
	 * Method to display listview completely with heights of the individual
	 * items.
	 */
	public void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int listHeight = 0;
			int listWidth = listView.getMeasuredWidth();
			for (int pos = 0; pos < listAdapter.getCount(); pos++) {
				// A null convertView is passed, so each row is measured from a fresh view rather
				// than a recycled one.
				View listItem = listAdapter.getView(pos, null, listView);
				// set listItem width and height
				listItem.measure(
						View.MeasureSpec.makeMeasureSpec(listWidth,
								View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				listHeight += listItem.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// For example, rows of 40, 40 and 50 px with a 2 px divider give 130 + 2*2 = 134. For
			// an empty adapter, Math.max keeps the divider term at 0.
			params.height = listHeight
					+ (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

	@Override
	public void onMenuItemSelected(String menu_item) {
		// The menu is closed first. Navigation happens only when the chosen label differs from the
		// SOURCES string, so picking this screen just closes the menu.
		closeMenu();
		String strCurrentSelectedMenu = getResources().getString(
				StringRes.SOURCES);
		if (!menu_item.equals(strCurrentSelectedMenu)) {
			NavigationManager.getInstance(getApplicationContext()).navigate(
					menu_item);
		}
	}

	/**
	 * May run twice per onCreate, once for the cached list and once for the fetched one. Each run
	 * builds new adapters that replace the previous ones.
	 */
	public void displayDevices(ArrayList<LinkedDeviceInfo> deviceInfo) {
		ArrayList<LinkedDeviceInfo> devices = new ArrayList<LinkedDeviceInfo>();
		ArrayList<LinkedDeviceInfo> cloudItems = new ArrayList<LinkedDeviceInfo>();

		final SyncStateManager syncStateManager = SyncStateManager
				.getInstance(getApplicationContext());
		String mUserId = syncStateManager.getCachedDeviceId();
		if (null != deviceInfo) {
			// Any non-null list counts as the server being reachable.
			serverUnreachable = false;
			deviceCount = 0;
			for (LinkedDeviceInfo info : deviceInfo) {
				// Entries with status 3 are dropped from both lists.
				if (info.mDeviceStatus != 3) {
					if (isSupportedSource(info.mDeviceType)) {
						info.mIsCloud = true;
						// Cloud entries with status 2 are left out entirely. Device entries with
						// status 2 are still listed but are not counted.
						if (info.mDeviceStatus != 2) {
							// An id found in NetworkUtil's list, or a "Dropbox" entry whose id is
							// in DropBoxFileFetcher's list, gets status 0. The LinkedDeviceInfo
							// object itself is changed.
							if (NetworkUtil.password_changed_userList != null) {
								if (NetworkUtil.password_changed_userList
										.contains(info.mDeviceId)) {
									info.mDeviceStatus = 0;
								}
							}
							if (null != info.mDeviceType) {
								if (info.mDeviceType
										.equalsIgnoreCase("Dropbox")) {
									if (null != DropBoxFileFetcher.password_changed_DropBox_DeviceIdList
											&& DropBoxFileFetcher.password_changed_DropBox_DeviceIdList
													.contains(info.mDeviceId)) {
										info.mDeviceStatus = 0;
									}
								}
							}

							// The last sync time is set to the current time minus 15 minutes. For
							// example, a clock reading of 14:40:05 is stored as 14:25:05 in
							// MM/dd/yyyy HH:mm:ss form.
							Calendar currentDateTime = Calendar.getInstance();
							currentDateTime.setTime(new Date(System
									.currentTimeMillis()));
							currentDateTime.add(Calendar.MINUTE, -15);
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"MM/dd/yyyy HH:mm:ss");
							info.setLastsynctime(dateFormat
									.format(currentDateTime.getTime()));
							// A cloud entry repeating an earlier type and id is skipped, so the
							// first one is kept. The device list has no such check.
							if (!isSameDevice(info, cloudItems)) {
								cloudItems.add(info);
							}
						}

					} else {
						info.mIsCloud = false;
						if (info.mDeviceStatus != 2) {
							deviceCount++;
						}
						devices.add(info);
						// The link button is hidden when this device's own entry has any status
						// other than 2. Nothing here makes it visible again.
						if (info.getDeviceId().equals(mUserId)) {
							linkedDevice = info;
							if (info.getDeviceStatus() != 2)
								linkDeviceButton.setVisibility(View.GONE);
						}
					}
				}

			}
			deviceAdapter = new SourceAdapter(this, devices, false);
			deviceList.setAdapter(deviceAdapter);
			// Height is computed after the adapter is set, because setListViewHeight reads the
			// rows from that adapter.
			setListViewHeight(deviceList);
			cloudAdapter = new SourceAdapter(this, cloudItems, true);
			cloudList.setAdapter(cloudAdapter);
			setListViewHeight(cloudList);
			hideProgress();
		} else {
			// A null list leaves both lists as they were and only reports that the server is
			// unreachable.
			hideProgress();
			Toast.makeText(getApplicationContext(),
					StringRes.server_is_unreachable_please_retry_later,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onUpdateSucceeded() {
		// This task does not override onDevicesLoaded, unlike the one in onCreate, so its result
		// is not shown on this screen.
		GetDevicesTask devicesTask = new GetDevicesTask(getApplicationContext());
		devicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		SyncStateManager syncStateManager = SyncStateManager
				.getInstance(Sources.this);
		Set<String> unlink = SyncStateManager.getInstance(
				getApplicationContext()).getUnlinkDeviceIds();

		// Removes this device's cached id from the unlink set before writing the set back.
		if (unlink.contains(syncStateManager.getCachedDeviceId())) {
			unlink.remove(syncStateManager.getCachedDeviceId());
		}

		SyncStateManager.getInstance(getApplicationContext()).setUnlinkDeviceIds(
				unlink);
		syncStateManager.setAuthenticated(true);
		String deviceName = syncStateManager.getDeviceName();
		syncStateManager.isDeviceLinked(deviceName);
		SyncStateManager.getInstance(getApplicationContext())
				.setRefreshUnlinkPending(true);
		syncStateManager.setLinkInProgress(true);
		// After the flags are stored, the gallery is opened.
		ActivityLauncher.startGallery(getApplicationContext(), 0, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 20001 is the request code used for both DeviceUnlink launches. Only a result of 30001
		// closes this screen and opens the gallery, and any other result leaves it open.
		if ((requestCode == 20001)
				&& (resultCode == 30001)) {
			finish();
			ActivityLauncher.startGallery(getApplicationContext(), 0, false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.MainMenu)
			openMenu();
		else if (v.getId() == IdRes.linkDevice) {
			// unlinkDevice hides this progress on the paths that send no request.
			showProgress("");
			AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
					"Sources",
					"Link Device clicked",
					"Device linked", 1l);
			unlinkDevice();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsManager.getInstance(getApplicationContext())
				.trackActivityStart(this);
		// initMenu must run before bindViews, because the views it looks up belong to the layout
		// set there. The receiver is registered after bindViews because it uses errorLayout.
		super.initMenu(LayoutRes.sources, this);
		showProgress("");
		bindViews();
		registerConnectivityReceiver();
		// The banner's first state comes from a direct network check rather than waiting for a
		// broadcast.
		if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			errorLayout.setVisibility(View.GONE);
		}
		dataStorage = new PersistentDataStorage(this, null);
		// The observer only logs changes. Keeping it in a field lets onDestroy unregister it.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				LogRouter.verbose(TAG, "ContentObserver onchange()");
			}

		};
		dataStorage.registerForSourceContent(contentObserver);
		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The relogin id is cleared on every tap, even when the server is unreachable.
				SyncStateManager.getInstance(getApplicationContext())
						.setReloginDeviceId("");
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Sources",
						"Sources Link Account clicked",
						"Sources Link Account clicked", 1l);
				if (serverUnreachable) {
					Toast.makeText(getApplicationContext(),
							StringRes.server_is_unreachable_please_retry_later, Toast.LENGTH_LONG)
							.show();
				} else {

					ActivityLauncher.startCloudAccounts(Sources.this, 0,
							true);
				}

			}
		});

		cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes whichever adapter displayDevices installed last.
				LinkedDeviceInfo item = (LinkedDeviceInfo) cloudAdapter
						.getItem(position);

				Intent intent = new Intent(getApplicationContext(),
						DeviceUnlink.class);
				intent.putExtra("DeviceCount", deviceCount);
				intent.putExtra("deviceInfo", item);
				startActivityForResult(intent, 20001);
			}
		});

		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LinkedDeviceInfo item = (LinkedDeviceInfo) deviceAdapter
						.getItem(position);

				Intent intent = new Intent(getApplicationContext(),
						DeviceUnlink.class);
				intent.putExtra("deviceInfo", item);
				intent.putExtra("DeviceCount", deviceCount);
				startActivityForResult(intent, 20001);
			}
		});

		applyTypeface();
		// The cached list is shown first so the screen has content while the fetch runs.
		@SuppressWarnings("unchecked")
		ArrayList<LinkedDeviceInfo> infos = (ArrayList<LinkedDeviceInfo>) SyncStateManager
				.getInstance(getApplicationContext()).getLinkedDevices();
		if (infos != null) {
			displayDevices(infos);
		}

		// The anonymous subclass hands the fetched list to displayDevices. A null result ends in
		// the unreachable-server toast.
		GetDevicesTask devicesTask = new GetDevicesTask(getApplicationContext()) {
			@Override
			protected void onDevicesLoaded(ArrayList<LinkedDeviceInfo> linkedSources) {
				displayDevices(linkedSources);
			}
		};
		// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
		// AsyncTasks on the serial executor.
		devicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		AnalyticsManager.getInstance(getApplicationContext())
				.trackActivityEnd(this);
		unregisterConnectivityReceiver();
		super.onDestroy();
		// The null check and the reset keep the observer from being unregistered twice.
		if (contentObserver != null) {
			dataStorage.unRegisterContentObserver(contentObserver);
			contentObserver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner is checked again on resume so it matches the network state after returning to
		// this screen.
		if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			errorLayout.setVisibility(View.GONE);
		}
	}
}
