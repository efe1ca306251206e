package com.zenrivio.source.mcafee;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.BackgroundTagsFetchTask;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SourceToken;

import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Utility functions to be used for communicating content information like
 * thumbnail data to server.
 * </p>
 * 
 */
public class XD1SourceUtils {

	private static final String TAG = XD1SourceUtils.class.getSimpleName();

	// Codes: -1: Invalid response from server
	public static final int SUCCESS = 0;

	private static final String OPERATION_NEW = "new";
	private static final String OPERATION_DELETE = "delete";

	private static final String RESP_CODE = "Code";

	/**
	 * <p>
	 * fetch tags for app data items from server in background.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 * @param localDeviceId
	 *            device id.
	 * @param localDataId
	 *            file id.
	 * @param itemCount
	 *            item count of one batch.
	 */
	public static void fetchTagsInBackground(String localDeviceId,
			Context context, int localDataId, int itemCount) {

		// sources[0] is the endpoint address and sources[1] the request built for this batch; the
		// task receives them in that order.
		BackgroundTagsFetchTask task = new BackgroundTagsFetchTask(context,
				localDeviceId, itemCount);

		String data = NetworkUrlMgr.DEVICE_BYTES_DATA_URL.getUrl();
		String url = RequestJsonBuilder.buildDeviceIdListRequest(context,
				localDeviceId, localDataId, itemCount);
		String[] sources = new String[] { data, url };
		// The shared thread pool lets this fetch run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sources);
	}

	/**
	 * <p>
	 * create json array from a file entity list.
	 * </p>
	 * 
	 * @param cloudObjects
	 *            a file entity list.
	 * @return a json array.
	 */
	public static JSONArray getAsJSonArray(List<FileEntity> cloudObjects) {
		// A null or empty list gives null, not an empty array, so callers must check for null.
		if (cloudObjects == null || cloudObjects.size() == 0)
			return null;

		JSONArray array = new JSONArray();
		JSONObject obj = null;

		for (FileEntity cloudFile : cloudObjects) {
			if (cloudFile.isDeleted()) {
				// If delete operation happens before basic info is even
				// synced then just discard this item.
				if (cloudFile.getBasicInfoSynced() == 0) {
					LogRouter
							.debug(TAG,
									"getAsJSonArray basic info not synced but is deleted so discard this item to be send");
					continue;
				}
				// Deletes are sent with op "delete", size "0" and an empty cdt.
				obj = getAsJSonObjectForDelete(cloudFile);
			} else {
				obj = getAsJSonObject(cloudFile);
			}

			if (obj != null)
				array.put(obj);
		}

		// This can be an empty array when every item was a delete whose basic info was never
		// synced.
		return array;
	}

	/**
	 * <p>
	 * create json object from a file entity.
	 * </p>
	 * 
	 * @param cloudObject
	 *            a file entity.
	 * @return a json object.
	 */
	public static JSONObject getAsJSonObject(FileEntity cloudObject) {
		// On JSONException the partly filled object is still returned, never null.
		JSONObject jsonObject = new JSONObject();
		try {
			boolean isFolder = cloudObject.isIsFolder();

			// tid and size are sent as strings, not JSON numbers.
			jsonObject.put("tid", "" + cloudObject.getFileId());
			jsonObject.put("fn",
					getNonNullValue(cloudObject.getDownloadLink()));
			jsonObject.put("fp", "");
			jsonObject.put("dname", "");

			jsonObject.put("op", OPERATION_NEW);
			jsonObject.put("mdt",
					getNonNullValue(cloudObject.getLastModifiedTime()));
			// Folders report their child count as size: a folder with 12 children sends "12".
			jsonObject.put("size", "" + (isFolder ? cloudObject.getChildCount()
					: cloudObject.getSizeInBytes()));

			if (TextUtils.isEmpty(cloudObject.getMimeType())) {
				// the entity's mime type is not used; every item is sent as image/jpeg
			}
			jsonObject.put("mtype", "image/jpeg");

			jsonObject.put("isdir", (cloudObject.isIsFolder()) ? "true"
					: "false");
			// cdt carries the same last modified time as mdt.
			jsonObject.put("cdt",
					getNonNullValue(cloudObject.getLastModifiedTime()));
			jsonObject.put("oldname", "");
			jsonObject.put("newname", "");
		} catch (JSONException je) {
			ExceptionLogger.logException(TAG, je);
		}

		return jsonObject;
	}

	/**
	 * Builds the delete entry with the same keys as getAsJSonObject, so the server always sees one
	 * field set.
	 */
	public static JSONObject getAsJSonObjectForDelete(FileEntity cloudObject) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("tid", "" + cloudObject.getFileId());
			jsonObject.put("fn",
					getNonNullValue(cloudObject.getDownloadLink()));
			jsonObject.put("fp", "");
			jsonObject.put("dname", "");

			jsonObject.put("op", OPERATION_DELETE);
			jsonObject.put("mdt",
					getNonNullValue(cloudObject.getLastModifiedTime()));
			jsonObject.put("size", "0");

			if (TextUtils.isEmpty(cloudObject.getMimeType())) {
				// the entity's mime type is not used; every item is sent as image/jpeg
			}
			jsonObject.put("mtype", "image/jpeg");

			jsonObject.put("isdir", (cloudObject.isIsFolder()) ? "true"
					: "false");
			jsonObject.put("cdt", "");
			jsonObject.put("oldname", "");
			jsonObject.put("newname", "");
		} catch (JSONException je) {
			ExceptionLogger.logException(TAG, je);
		}

		return jsonObject;
	}

	/**
	 * org.json drops a key when put is given null, so mapping null to "" keeps every field
	 * present.
	 */
	public static String getNonNullValue(String value) {
		if (value == null)
			return "";
		return value;
	}

	/**
	 * <p>
	 * check if a data item is cloud source type.
	 * </p>
	 * 
	 * @param deviceId
	 *            a data item's source device id.
	 * @param context
	 *            context of application.
	 * @return true if is a cloud source type data item, else false.
	 */
	public static boolean isCloudDeviceId(String deviceId, Context context) {
		// The first token whose device id equals deviceId decides the result and later tokens are
		// not checked. A null deviceId never matches.
		for (Map.Entry<String, SourceToken> entry : SourceFactory
				.getFactory(context).sourceTokenMap().entrySet()) {
			SourceToken storedToken = entry.getValue();
			if (storedToken == null) {
				continue;
			}

			String sourceType = storedToken.getSourceName();
			String datastoreDeviceId = storedToken.getDeviceId();
			if (sourceType != null && datastoreDeviceId != null
					&& datastoreDeviceId.equals(deviceId)) {
				return isCloudType(sourceType);
			}
		}

		return false;
	}

	/**
	 * <p>
	 * check if a data item is cloud source type.
	 * </p>
	 * 
	 * @param mappedSourceName
	 *            source name.
	 * @return true if is cloud type, else false.
	 */
	public static boolean isCloudType(String mappedSourceName) {
		// Only the first column of each row is compared, ignoring case.
		String[][] supportedSources = SourceFactory.SOURCES;
		for (String[] subs : supportedSources) {
			if (subs[0].equalsIgnoreCase(mappedSourceName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * <p>
	 * post basic info to server.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 * @param jsonStr
	 *            basic info data as json format.
	 * @param isWifiNetwork
	 *            true if wifi network, else false.
	 * @return post basic info result. success: 0.
	 */
	public static int sendBasicInfoToNextWork(Context context, String jsonStr,
			boolean isWifiNetwork) {
		String url = NetworkUrlMgr.BASIC_INFO_POST_URL.getUrl();

		byte[] data = EncodingUtils.getBytes(jsonStr, "UTF-8");

		return processResponse(NetworkHelper.postBytes(context, url, data,
				isWifiNetwork, false));
	}

	/**
	 * <p>
	 * Process response from server.
	 * </p>
	 * 
	 * @param response
	 *            response from server.
	 * @return handle result. success: 0.
	 */
	public static int processResponse(String response) {
		// Stays -1 when the response is null, Code is missing or unparseable JSON, or Code is the
		// string "null".
		int errorCode = -1;
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// getString turns a numeric value into text, so {"Code":0} gives "0" and then 0. A
				// missing Code throws JSONException.
				String code = jsonObject.getString(RESP_CODE);
				if (code != null && !"null".equalsIgnoreCase(code)) {
					errorCode = Integer.parseInt(code);
				}
			} catch (JSONException je) {
				ExceptionLogger.logException(TAG, je);
				errorCode = -1;
			}
		}

		return errorCode;
	}

	/**
	 * <p>
	 * post delayed info (thumbnail data) to server.
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 * @param cloudThumbnail
	 *            delayed info data.
	 * @return post delayed info result. success: 0.
	 */
	public static int sendDelayedInfoToNextWork(Context context,
			byte[] cloudThumbnail) {
		// Always passes true for the network flag, where sendBasicInfoToNextWork passes the
		// caller's isWifiNetwork.
		String url = NetworkUrlMgr.THUMBNAIL_BYTES_POST_URL.getUrl();

		return processResponse(NetworkHelper.postBytes(context, url,
				cloudThumbnail, true, false));
	}
}
