/*
 * Fetches the user's linked devices and cloud accounts from the server and refreshes the local
 * cache with them. fetchDevices builds the request, posts it and parses the reply under a
 * class-wide lock, so fetches from any instance run one at a time. parseResponse handles the reply
 * code: on success parseDevices turns each Items entry into a LinkedDeviceInfo, and on token
 * expiry it refreshes and fetches again. The list is written to SyncStateManager and then handed
 * to the onDevicesLoaded hook on the main thread.
 */
package com.zenrivio.xd1ui.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GetDevicesTask
 * A task that fetch source instance list from server
 */
public class GetDevicesTask extends AsyncTask<Void, Void, ArrayList<LinkedDeviceInfo>> {

	private final static String TAG = GetDevicesTask.class.getSimpleName();
	/**
	 * Counts refreshes for this instance and is never reset. Repeated fetchDevices calls on one
	 * instance therefore share the limit of two.
	 */
	private int retryCount;
	private Context context;

	public GetDevicesTask(Context context) {
		this.context = context;
	}

	private ArrayList<LinkedDeviceInfo> parseResponse(String response, Void... params) {

		// Stays null for a null reply, a non-zero code other than 1031, an exhausted retry or a
		// parse failure.
		ArrayList<LinkedDeviceInfo> deviceInfos = null;

		if (response != null) {
			try {
				JSONObject obj = new JSONObject(response);
				int rspCode = Integer.parseInt(obj.getString("Code"));
				switch (rspCode) {

				case 0:

					deviceInfos = parseDevices(obj);

					break;

				case 1031:
					LogRouter.info(TAG, "Auth token is invalid refresh it");

					// Trace: the first two 1031 replies each refresh and refetch, raising
					// retryCount to 1 and then 2. The third breaks here with null.
					if (retryCount >= 2) {
						break;
					}

					TokenRefresher tokenRefresher = TokenRefresher.getInstance();
					if (tokenRefresher.refreshToken(context)) {
						retryCount++;
						// The retry re-enters fetchDevices on the same thread; the class lock is
						// reentrant, so this does not deadlock. Its result is this call's result.
						deviceInfos = fetchDevices(params);
					}

					break;

				default:
					// NO OP
					break;
				}
			} catch (Exception jsonException) {
				ExceptionLogger.logException(TAG, jsonException);
			}
		}

		return deviceInfos;
	}

	/**
	 * Returns null when Items is empty. An exception partway through the loop is caught below, and
	 * the devices added before it are still returned.
	 */
	private ArrayList<LinkedDeviceInfo> parseDevices(JSONObject jsonObject) {
		ArrayList<LinkedDeviceInfo> linkedSources = null;

		try {
			JSONArray resultSet = jsonObject.getJSONArray("Items");

			if (resultSet.length() <= 0) {

				LogRouter.info(TAG, "No source returning back");
				return null;
			}

			linkedSources = new ArrayList<LinkedDeviceInfo>();

			// The key is read once per response and used for every cloud row's token decryption.
			byte[] autoKey = AutoKeyCrypto.getAutoKey(context);
			SourceFactory sourceFactory = SourceFactory.getFactory(context);
			final SyncStateManager syncStateManager = SyncStateManager.getInstance(context);
			// The cached device id identifies this device's own row, which is matched by the
			// cspclientid check below.
			String userId = syncStateManager.getCachedDeviceId();

			for (int i = 0; i < resultSet.length(); i++) {

				JSONObject jsonDevice = resultSet.optJSONObject(i);

				LinkedDeviceInfo deviceInfo = new LinkedDeviceInfo();

				String deviceId = jsonDevice.getString("DeviceId");
				deviceInfo.setDeviceId(deviceId);

				deviceInfo.setDeviceName(jsonDevice.getString("DeviceName"));
				// The name is stored for every row before the cloud-status filter, so skipped
				// cloud accounts still get their name recorded.
				SyncStateManager.getInstance(context).setDeviceNameFor(deviceId, jsonDevice.getString("DeviceName"));

				int status = jsonDevice.getInt("DeviceStatus");
				deviceInfo.setDeviceStatus(status);

				String deviceType = jsonDevice.getString("DeviceType");
				deviceInfo.setDeviceType(deviceType);

				long tmpSize = jsonDevice.getLong("Size");
				// Size arrives as a byte count and is stored as display text.
				deviceInfo.setSize(SizeUtils.formatSize(tmpSize));

				deviceInfo.setLastsynctime(jsonDevice.getString("lastsynctime"));
				String serviceAppKey = jsonDevice.getString("serviceappkey");
				deviceInfo.setServiceAppkey(serviceAppKey);
				String serviceCallback = jsonDevice.getString("servicecallback");
				deviceInfo.setServiceCallback(serviceCallback);
				String serviceRefreshToken = jsonDevice.getString("servicerefreshtoken");
				deviceInfo.setServiceRefreshToken(serviceRefreshToken);
				serviceRefreshToken = jsonDevice.optString("servicerefreshtoken");
				String serviceAccessToken = jsonDevice.getString("serviceaccesstoken");



				// Only cloud types are filtered by status and have their tokens decrypted. Other
				// rows keep their tokens as received.
				if (XD1SourceUtils.isCloudType(deviceType)) {
					//Unlinked cloud accounts are skipped; one unlinked elsewhere (status 2) is
					//logged out here first, as its row goes with the list below
					if (status != 1) {
						LogRouter.verbose(TAG, "Ignoring unlinked cloud accounts " + deviceId);
						if (status == 2) {
							sourceFactory.unRegisterSource(deviceId);
						}
						continue;
					}

					//Decrypt for only specific types
					serviceAccessToken = AutoKeyCrypto.decryptAes(serviceAccessToken, autoKey);
					// A blank refresh token is not decrypted. If decryption fails, the error is
					// logged and the still-encrypted value is kept.
					if ((serviceRefreshToken != null) && (serviceRefreshToken.trim().length() > 0)){
						try {
							serviceRefreshToken = AutoKeyCrypto.decryptAes(serviceRefreshToken, autoKey);
						} catch (Exception e) {
							LogRouter.error(TAG, "Error in decryting refreshtoken for " + deviceType
									+ " exception:" + e.getMessage());
						}
					}
				}

				deviceInfo.setServiceAccessToken(serviceAccessToken);
				deviceInfo.setServiceRefreshToken(serviceRefreshToken);
				deviceInfo.setServiceSecretkey(jsonDevice.getString("servicesecretkey"));
				deviceInfo.setServiceUniqueId(jsonDevice.getString("serviceuniqueid"));
				deviceInfo.setServiceUserid(jsonDevice.getString("serviceuserid"));
				// linkdate and cspclientid are optional. The other fields are read with getString,
				// and a missing one aborts the rest of the list.
				if (jsonDevice.has("linkdate")) {
					deviceInfo.setLinkdate(jsonDevice.getString("linkdate"));
				}

				if (jsonDevice.has("cspclientid")) {
					String clientId = jsonDevice.getString("cspclientid");
					SyncStateManager.getInstance(context).setCspId(deviceId, clientId);
					if (userId.equalsIgnoreCase(deviceId)) {
						String existingClientId = syncStateManager.getCspDeviceId();
						// A null stored client id does not trigger the resend, only a different
						// one does.
						if (existingClientId != null && !existingClientId.equalsIgnoreCase(clientId)) {
							//Re-send the device info when the client id has changed
							String payload = RequestJsonBuilder.buildDeviceDetailsRequest(context, "",
									context.getResources().getBoolean(ResourceIds.BoolRes.isTablet));
							// Runs on the thread pool so it starts at once instead of queuing on
							// the default serial executor behind this task.
							new UpdateDeviceInfoTask(context, payload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}

				linkedSources.add(deviceInfo);

				LogRouter.info(TAG, "deviceNames" + deviceInfo.getDeviceName() + "deviceStatus:" + deviceInfo.getDeviceStatus());

			}
		} catch (Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
		return linkedSources;
	}

	public ArrayList<LinkedDeviceInfo> fetchDevices(Void... params) {
		// The lock is on the class, so fetches from all instances run one at a time.
		synchronized (GetDevicesTask.class) {
			ArrayList<LinkedDeviceInfo> linkedSources = null;

			try {

				String requestString = RequestJsonBuilder.buildProfileDeviceIdRequest(context);
				String getDevicesUrl = NetworkUrlMgr.GET_DEVICES.getUrl();
				String response = NetworkHelper.postBytes(context, getDevicesUrl, EncodingUtils.getBytes(requestString, "UTF-8"), false, false);
				LogRouter.verbose(TAG, "GetDevices: response " + (response == null ? "missing" : "received"));
				linkedSources = parseResponse(response, params);

				final SyncStateManager syncStateManager = SyncStateManager.getInstance(context);
				// The cache is updated only for a non-empty list. An empty or failed fetch only
				// sets the linked-device flag to true.
				if ((linkedSources != null) && (linkedSources.size() > 0)) {
					//Update the local cache
					syncStateManager.updateSourceInfoInCache(linkedSources);
					syncStateManager.setLinkedDeviceInfo(false);
				} else {
					syncStateManager.setLinkedDeviceInfo(true);
				}
			} catch (Exception ex) {
				ExceptionLogger.logException(TAG, ex);
				linkedSources = null;
				SyncStateManager.getInstance(context).setLinkedDeviceInfo(true);
			}

			return linkedSources;
		}
	}

	/**
	 * An empty hook called on the main thread. Subclasses override it to receive the list, which
	 * is null when nothing was fetched.
	 */
	protected void onDevicesLoaded(ArrayList<LinkedDeviceInfo> linkedSources) {

	}

	@Override
	public ArrayList<LinkedDeviceInfo> doInBackground(Void... params) {
		return fetchDevices(params);
	}

	@Override
	protected void onPostExecute(ArrayList<LinkedDeviceInfo> result) {
		onDevicesLoaded(result);
	}
}
