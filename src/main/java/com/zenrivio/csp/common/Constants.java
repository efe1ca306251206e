/*
 * Holds the constants shared across the library: API call names, database names and SQL,
 * delimiters, device and battery labels, intent actions and token field names.
 */
package com.zenrivio.csp.common;

/**
 * Constants used in the library
 *
 */
public class Constants {

	/**
	 * Native API call names all end in "_android". Each web name further down is its native
	 * counterpart with "_web" added, so getTokens_android becomes getTokens_android_web.
	 */
	public static final String API_CDC_GETDATA = "getData_android";
	public static final String API_CDC_GETDISCOVEREDDEVICES = "getDiscoveredDevices_android";
	public static final String API_CDC_INITIALIZE = "cdcInitialize_android";
	public static final String API_CDC_RESET_TTL_FOR_SERVICE = "resetTTLForService_android";
	public static final String API_CDC_SETDATA = "setData_android";
	public static final String API_CDC_STARTDISCOVERY = "startDiscovery_android";
	public static final String API_CDC_STOPDISCOVERY = "stopDiscovery_android";
	public static final String API_CDC_SUBSCRIBE = "subscribe_android";
	public static final String API_CDC_UNSUBSCRIBE = "unsubscribe_android";
	public static final String API_DAUPLOAD = "daUpload_android";

	public static final String API_GETAPPINFO = "getAppInfo_android";
	public static final String API_GETPOLICY = "getPolicy_android";
	public static final String API_GET_SECURITY_TOKENS = "getSecurityTokens_android";
	public static final String API_GET_TOKENS = "getTokens_android";

	public static final String API_REGISTER_MESSAGING = "registerMessaging_android";
	public static final String API_REPORTEVENT = "reportEvent_android";
	public static final String API_SEND_ENROLLMENT_DATA = "sendenrollmentdata_android";
	public static final String API_SEND_MESSAGING_EVENT = "sendMessagingEvent_android";
	public static final String API_UNREGISTER_MESSAGING = "unregisterMessaging_android";

	public static final String API_UPDATE_MESSAGING_EVENT = "updateMessagingEvent_android";

	// Web based API calls
	public static final String API_WEB_GETAPPINFO = "getAppInfo_android_web";
	public static final String API_WEB_GET_SECURITY_TOKENS = "getSecurityTokens_android_web";
	public static final String API_WEB_GET_TOKENS = "getTokens_android_web";
	public static final String API_WEB_REGISTER_MESSAGING = "registerMessaging_android_web";
	public static final String API_WEB_REPORTEVENT = "reportEvent_android_web";
	public static final String API_WEB_SEND_MESSAGING_EVENT = "sendMessagingEvent_android_web";
	public static final String API_WEB_UNREGISTER_MESSAGING = "unregisterMessaging_android_web";
	public static final String API_WEB_UPDATE_MESSAGING_EVENT = "updateMessagingEvent_android_web";

	public final static String CDC_ApplicationId = "YOUR_CDC_APPLICATION_ID";
	public static final String CDC_DISCOVEREDDEVICE = "CDC_DiscoveredDevice";
	public static final String CDC_UPDATEDEVICE = "CDC_UpdateDevice";

	/**
	 * Creates tb_servicediscovery with four TEXT columns: appid, routing_params, sdjson and ttl.
	 */
	public static final String CREATE_DUMMY_TABLE = "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);";

	public final static String CSP_ApplicationId = "YOUR_CSP_APPLICATION_ID";
	/**
	 * CspDbOpenHelper opens or creates the database under this file name, and CspDatabase deletes
	 * this file when its integrity check fails.
	 */
	public static final String CSP_DB = "csp.db";
	public static final String CSP_DB_TEMP = "csptemp.db";

	/**
	 * Given to SQLiteOpenHelper only when the database file is missing. CspDbOpenHelper opens an
	 * existing file directly and its onUpgrade is empty, so raising this number alone changes no
	 * existing database.
	 */
	public static final int CSP_DB_VERSION = 1;

	/**
	 * Newline and colon separators; the header delimiter is a single line feed, not a carriage
	 * return plus line feed pair.
	 */
	public static final String DELIMITER_HEADER = "\n";
	public static final String DELIMITER_TOKEN = ":";
	public static final String DEVICE_BATTERY_STATUS_CHARGING = "Charging";
	public static final String DEVICE_BATTERY_STATUS_DISCHARGING = "Discharging";
	public static final String DEVICE_BATTERY_STATUS_FULL = "Full";
	public static final String DEVICE_BATTERY_STATUS_NOT_CHARGING = "Not charging";
	public static final String DEVICE_BATTERY_STATUS_UNKNOWN = "Unknown";
	/**
	 * Lower-case device labels: the OS type and the two device form factors.
	 */
	public static final String DEVICE_OS_TYPE = "android";
	public static final String DEVICE_TYPE_MOBILE = "mobile";
	public static final String DEVICE_TYPE_TABLET = "tablet";

	/**
	 * Reads the name of every table from the SQLite schema table, one row per table.
	 */
	public static final String GET_ALL_TABLE_NAMES = "SELECT name FROM sqlite_master WHERE type='table'";

	public static final String INTENT_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String INTENT_EXTRA_STARTED_BY_KEY = "sb";
	public static final String INTENT_EXTRA_STARTED_BY_WATCHDOG = "sbwd";

	public static final int JSON_INDENT_SPACE = 3;

	public static final int MAX_RETRIAL_COUNT = 50;
	public static final String MESSAGE_TYPE_GCM = "1";

	public static final int RETRIAL_DURATION_MILLISECONDS = 100;

	/**
	 * Unlike every other field here this one is not final, so its value can be reassigned at
	 * runtime.
	 */
	public static String SDK_VERSION_NAME = "1.7.177.0";
	public static final String SCHEDULER_INTENT = "com.zenrivio.csp.intent.action.SCHEDULER";

	/**
	 * Active state is kept as the text "1" and inactive as "0", not as booleans or integers.
	 */
	public static final String STATE_ACTIVE = "1";
	public static final String STATE_NOT_ACTIVE = "0";

	public static final String TOKEN_APPKEY = "AppKey";

	/**
	 * Two-letter short forms, alongside the full-name tokens such as AppKey and IPAddress.
	 */
	public static final String TOKEN_APPLICATION_KEY_SHORTID = "ak";
	public static final String TOKEN_AUTH_CONTEXT_SHORTID = "ac";

	public static final String TOKEN_CLIENT_ID_SHORTID = "cd";
	public static final String TOKEN_IPADDRESS = "IPAddress";
	public static final String TOKEN_MACHINENAME = "MachineName";
	public static final String TOKEN_REQUESTDATE = "RequestDate";
	public static final String TOKEN_SECURITY_TYPE_SHORTID = "st";
	public static final String TOKEN_SECURITY_VERSION_SHORTID = "sv";

	public static final String TOKEN_VENDORID = "VendorId";
	public static final String TOKEN_VERIFICATIONTOKEN = "VerificationToken";
}
