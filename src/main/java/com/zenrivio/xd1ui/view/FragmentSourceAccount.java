/*
 * A Fragment that lists linked cloud accounts taken from SyncStateManager in a ListView through
 * SourceAccountAdapter. The list reloads on onStart() and whenever a content observer fires; the
 * observer is registered in onStart() and unregistered in onStop(). Removing an account runs a
 * fixed sequence. A confirm dialog leads to unlinkDevice(), which finds the matching ISource by
 * device id. DeviceUpdateTask then posts the request in the background. A response code of 0 leads
 * to unlinkSource(), which unregisters the source, logs it out, removes the device and reloads.
 * The fields host, dataStorage and cloudSource carry state between these steps.
 */
package com.zenrivio.xd1ui.view;

import android.app.Dialog;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1Base.AlertDialogView;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1Base.DialogButtonListener;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.ActivityLauncher;
import com.zenrivio.xd1ui.data.SourceAccountAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class FragmentSourceAccount extends Fragment {
	private View rootView;
	private ListView cloudList;
	private SourceAccountAdapter deviceAdapter;
	private ImageView linkDeviceButton;
	/**
	 * Set by unlinkDevice() and read by unlinkSource() after the server replies. It stays null
	 * when no source matched.
	 */
	ISource cloudSource = null;
	private ProgressBar progressBar;
	private PersistentDataStorage dataStorage;
	private ContentObserver sourceObserver;
	/**
	 * Assigned in loadDevices(). Every later host.hideProgress() call depends on loadDevices()
	 * having run first, which onStart() ensures.
	 */
	private BaseActivity host;
	int deviceIndex;
	/**
	 * Starts true and only showDevices() changes it, setting it to false on the first non-null
	 * list. Until then the link button shows the unreachable toast.
	 */
	private boolean serverUnreachable = true;
	private String deviceId;
	
	/**
	 * Devices count as the same when both type and name are non-null and equal; the device id is
	 * not compared. For example, two "Dropbox" entries with the same name but different ids count
	 * as the same.
	 */
	private boolean isSameDevice(LinkedDeviceInfo info, ArrayList<LinkedDeviceInfo> list) {
		if (info == null || list == null) {
			return false;
		}
		
		for (LinkedDeviceInfo device : list) {
			if (null != device.mDeviceType && device.mDeviceType.equals(info.mDeviceType)) {
				if (null != device.mDeviceName && device.mDeviceName.equals(info.mDeviceName)) {
					return true;
				} 
			}
		}
		return false;
	}

	/**
	 * The cast requires the hosting activity to be a BaseActivity. A new PersistentDataStorage is
	 * created on each call, and onStart() relies on it when it registers the observer.
	 */
	public void loadDevices() {
		dataStorage = new PersistentDataStorage(getActivity(), null);
		host = (BaseActivity) getActivity();
		host.showProgress("");

		ArrayList<LinkedDeviceInfo> deviceList = (ArrayList<LinkedDeviceInfo>) SyncStateManager
				.getInstance(getActivity().getApplicationContext())
				.getLinkedDevices();

		// showDevices hides the progress, and shows the unreachable toast for a null list.
		showDevices(deviceList);
	}
	
	/**
	 * Unlink a certain device by 
	 * building a request to the server.
	 */
	public void unlinkDevice(LinkedDeviceInfo info) {
		// cloudSource is cleared so that a match from an earlier removal is never reused.
		deviceId = info.mDeviceId;
		cloudSource = null;
		// Only cloud devices go on to the server request; the remove listener forces mIsCloud to
		// true before calling.
		if (info.mIsCloud) {
			try {
				/* Get the cloud source from device id */
				List<ISource> sourceList = SourceFactory.getFactory(
						getActivity()).getSourceList();
				if (sourceList != null) {
					for (ISource tmpSource : sourceList) {
						// The first source whose token's device id equals deviceId wins.
						if (tmpSource != null && tmpSource.getSourceToken() != null && tmpSource.getSourceToken().getDeviceId().equals(deviceId)) {
							cloudSource = tmpSource;
							break;
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
				ExceptionLogger.logException("FragmentSourceAccount", e);
			} catch (Exception e) {
				ExceptionLogger.logException("FragmentSourceAccount", e);
			}
			// Without a matching source, both progress indicators are hidden and no request is
			// sent.
			if (cloudSource == null) {
				hideProgress();
				host.hideProgress();
			} else {
				String sourceName = cloudSource.getSourceName();
				String operationRequest = RequestJsonBuilder
						.buildOperationRequest(getActivity(), 1, 
								sourceName, deviceId);
				// The network call runs off the main thread; the reply is handled in
				// onPostExecute().
				new DeviceUpdateTask().execute(new String[] { operationRequest });
			}
			
		}

	}

	/**
	 * Entries with status 3 are skipped, and cloud entries with status 2 are left out. A cloud
	 * device whose id is in a password-changed list gets status 0. Each kept device has its last
	 * sync time set to 15 minutes before now; at 10:30:00 this gives "…10:15:00" in MM/dd/yyyy
	 * HH:mm:ss. The method changes the passed objects directly.
	 */
	public void showDevices(ArrayList<LinkedDeviceInfo> deviceList) {
		ArrayList<LinkedDeviceInfo> cloudDevicesList = new ArrayList<LinkedDeviceInfo>();
		SyncStateManager.getInstance(getActivity().getApplicationContext()).getCachedDeviceId();
		
		if(deviceList != null){
			serverUnreachable = false;
			deviceIndex = 0;
			for (LinkedDeviceInfo device : deviceList) {
				if(device.mDeviceStatus == 3){
					continue;
				}
				if (XD1SourceUtils.isCloudType(device.mDeviceType)) {
					device.mIsCloud = true;
					if (device.mDeviceStatus != 2) {
						//Check re-login required status 
						if (NetworkUtil.password_changed_userList != null
								&& NetworkUtil.password_changed_userList.contains(device.mDeviceId)) {
							device.mDeviceStatus = 0;
						}
						if (device.mDeviceType != null && device.mDeviceType.equalsIgnoreCase("Dropbox")
								&& DropBoxFileFetcher.password_changed_DropBox_DeviceIdList != null 
								&& DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.contains(device.mDeviceId)) {
							device.mDeviceStatus = 0;
						}					
						Calendar cal = Calendar.getInstance();
						Date now = new Date(System.currentTimeMillis());
						cal.setTime(now);
						cal.add(Calendar.MINUTE, -15);
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						device.setLastsynctime(sdf.format(cal.getTime()));
						// Duplicates by type and name are dropped, and the first occurrence is
						// kept.
						if (!isSameDevice(device, cloudDevicesList)) {
							cloudDevicesList.add(device);
						}
					}
				}
			}
					
			// A new adapter is built on every call, so the list always reflects only this call's
			// input.
			deviceAdapter = new SourceAccountAdapter(getActivity(),
					cloudDevicesList, true, this, removeListener);
			
			cloudList.setAdapter(deviceAdapter);
			host.hideProgress();
		} else {
			host.hideProgress();
			Toast.makeText(getActivity().getApplicationContext(),
					ResourceIds.StringRes.server_is_unreachable_please_retry_later,
					Toast.LENGTH_LONG).show();
		}
	}

	public void hideProgress() {
		// This is the fragment's own bar, separate from the host activity's progress indicator.
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The list reloads even when cloudSource is null. The device is removed from SyncStateManager
	 * only when the token carries a device id.
	 */
	public void unlinkSource() {
		if (cloudSource != null) {
			SourceFactory.getFactory(getActivity()).unRegisterSource(
					cloudSource);
			SourceFactory.getFactory(getActivity()).logOut(cloudSource);
			if (cloudSource.getSourceToken() != null && cloudSource.getSourceToken().getDeviceId() != null) {
				SyncStateManager.getInstance(getActivity()).removeDevice(cloudSource.getSourceToken().getDeviceId());
			}
		}
		
		loadDevices();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(
				ResourceIds.LayoutRes.fragment_source_account,
				null);

		cloudList = (ListView) rootView
				.findViewById(ResourceIds.IdRes.cloudlist);

		linkDeviceButton = (ImageView) rootView
				.findViewById(ResourceIds.IdRes.linkDevice);
		progressBar = (ProgressBar) rootView
				.findViewById(ResourceIds.IdRes.progressbar);
		linkDeviceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets the relogin device id before the user starts linking a new account.
				SyncStateManager.getInstance(
						getActivity().getApplicationContext())
						.setReloginDeviceId("");
				AnalyticsManager.getInstance(
						getActivity().getApplicationContext()).trackEvent(
						"Sources",
						"Sources Link Account clicked",
						"Sources Link Account clicked", 1L);

				if (serverUnreachable) {
					Toast.makeText(getActivity().getApplicationContext(),
							ResourceIds.StringRes.server_is_unreachable_please_retry_later,
							Toast.LENGTH_LONG).show();
				} else {
					ActivityLauncher.startCloudAccounts(getActivity(),
							0, true);
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		loadDevices();

		// The Handler is created on the thread that runs onStart(), so onChange() runs there and
		// can update the list. A null list is ignored here with no toast, unlike in loadDevices().
		sourceObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				try{
					ArrayList<LinkedDeviceInfo> deviceList = (ArrayList<LinkedDeviceInfo>) SyncStateManager
							.getInstance(getActivity().getApplicationContext())
							.getLinkedDevices();
	
					if (deviceList != null) {
						showDevices(deviceList);
					}
				} catch(Exception e){
					LogRouter.error("FragmentSourceAccount", "Exception in onChange "+e.getMessage());
				}
			}
		};

		// dataStorage was just assigned by loadDevices() above, so this must come after that call.
		dataStorage.registerForSourceContent(sourceObserver);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The null check and the reset keep a second onStop() from unregistering the same observer
		// twice.
		if (sourceObserver != null) {
			dataStorage.unRegisterContentObserver(sourceObserver);
			sourceObserver = null;
		}
	}
	
	/**
	 * Button 0 only closes the dialog. Button 1 closes it, shows the host's progress and starts
	 * the unlink.
	 */
	private SourceAccountAdapter.OnDeviceRemoveListener removeListener = new SourceAccountAdapter.OnDeviceRemoveListener() {
		@Override
		public void onRemove(int position, final LinkedDeviceInfo device) {
			new AlertDialogView(
					getActivity(), -1,
					null,
					getActivity().getResources().getString(
							ResourceIds.StringRes.remove_conformation),
					new String[] {
							getActivity().getResources().getString(
									ResourceIds.StringRes.cancel),
							getActivity().getResources().getString(
									ResourceIds.StringRes.remove) },
					new DialogButtonListener() {
						@Override
						public void onButtonClick(Dialog dialog,
								int whichButton) {
							switch (whichButton) {
							case 0:
								dialog.cancel();
								break;
							case 1:
									dialog.cancel();
									host.showProgress(" ");
									device.mIsCloud = true;
									unlinkDevice(device);
								break;
							default:
								break;
							}
						}
					}).show();			
		}
	};

	/**
	 * A raw AsyncTask: doInBackground() posts the first string as UTF-8 bytes to
	 * DEVICE_UPDATE_URL, and onPostExecute() handles the string reply on the main thread.
	 */
	private class DeviceUpdateTask extends AsyncTask {
		protected String requestDeviceUpdate(String... params) {
			return NetworkHelper.postBytes(getActivity(),
					NetworkUrlMgr.DEVICE_UPDATE_URL.getUrl(), EncodingUtils.getBytes(params[0], "UTF-8"), false, false);
		}

		/**
		 * A null reply shows the unreachable toast. {"Code":"0"} unlinks the source, while any
		 * other number, such as {"Code":"5"}, shows the server error toast. A parse failure is
		 * logged and shows the same error toast.
		 */
		protected void handleUpdateResponse(String response) {
			if(response != null){
				try {
					JSONObject jsonObj = new JSONObject(response);
					String responseCode = jsonObj
							.getString("Code");
					// "Code" must be a numeric string. A missing or non-numeric code throws, is
					// logged and shows an error message.
					int codeInt = Integer.parseInt(responseCode);
					switch (codeInt) {
					case 0:
						unlinkSource();
						SyncStateManager.getInstance(getActivity())
								.setRefreshUnlinkPending(true);
						// The code 0 path does not hide the host's progress directly;
						// unlinkSource() reloads, and showDevices() hides it.
						getActivity().setResult(30001);
						break;
					default:
						Toast.makeText(
								getActivity(),
								getActivity().getResources().getString(
										ResourceIds.StringRes.something_went_wrong_with_server),
								Toast.LENGTH_SHORT).show();
						host.hideProgress();
						break;
					}
					// Reached after either switch branch, so the fragment's own bar is hidden in
					// both.
					hideProgress();
				} catch (Exception e) {
					ExceptionLogger.logException("FragmentSourceAccount", e);
					hideProgress();
					host.hideProgress();
					Toast.makeText(host,
							ResourceIds.StringRes.something_went_wrong_with_server,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				hideProgress();
				host.hideProgress();
				Toast.makeText(host,
						ResourceIds.StringRes.server_is_unreachable_please_retry_later,
						Toast.LENGTH_LONG).show();
			}
			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestDeviceUpdate((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleUpdateResponse((String) result);
		}
	}
}
