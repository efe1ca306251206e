package com.zenrivio.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenrivio.logging.LogRouter;

/**
 * The Class DeviceIdentifiers.
 */
public class DeviceIdentifiers {

	/** The Constant logTag. */
	private static final String logTag = DeviceIdentifiers.class.getSimpleName();
	public static final byte [] keyBytes = "REPLACE_ME".getBytes();

	/**
	 * Hex digit.
	 *
	 * @param value the value
	 * @return the char
	 */
	private static char hexDigit(int value) {
	   // Any value outside 1..15, including 0 and negatives, yields '0'. Letters are uppercase.
	   char digit = '0';
	   // only look for 0..f
	   switch (value) {
	   case 1: digit = '1'; break;
	   case 2: digit = '2'; break;
	   case 3: digit = '3'; break;
	   case 4: digit = '4'; break;
	   case 5: digit = '5'; break;
	   case 6: digit = '6'; break;
	   case 7: digit = '7'; break;
	   case 8: digit = '8'; break;
	   case 9: digit = '9'; break;
	   case 10: digit = 'A'; break;
	   case 11: digit = 'B'; break;
	   case 12: digit = 'C'; break;
	   case 13: digit = 'D'; break;
	   case 14: digit = 'E'; break;
	   case 15: digit = 'F'; break;
	   default: // return 0
	   }
	   return digit;
	}
	
	/**
	 * Gets the device identifier.
	 *
	 * @param context the context
	 * @return the device identifier
	 */
	public static String getDeviceIdentifier (Context context) {
        String uniqueName = null;
        uniqueName = DeviceIdentifiers.getImei(context);
        // Falls back to the Wi-Fi MAC only when no IMEI was obtained. Both can be null, and then
        // so is the result.
        if (uniqueName == null) {
            uniqueName = DeviceIdentifiers.getMacAddress(context);
        }

        return uniqueName;
	}

	/**
	 * Encode with key.
	 *
	 * @param unencoded the unencoded
	 * @param key3 the key3
	 * @param context the context
	 * @return the string
	 */
	public static String encodeWithKey(String unencoded, String key3, Context context) {
		// The output has one hex digit per input char and keeps only four bits of each sum, so
		// different inputs can encode alike.
		StringBuffer sb = new StringBuffer(unencoded.length());
		// algorithm is to add the key to the unencoded
		// then divide by 16 - value is in remainder
		int idx = 0;
		for (char unChar: unencoded.toCharArray()) {
			// get the key, repeating through,
			// and add to unencoded char
			int keyChar = unChar + key3.charAt(idx % key3.length());
			// Chars are unsigned, so the sum is never negative and the remainder stays in 0..15.
			// 163 % 16 = 3 gives '3'.
			keyChar = keyChar % 16;
			char encodedChar = DeviceIdentifiers.hexDigit(keyChar);
			sb.append(encodedChar);
			idx += 1;
		}
		String encoded = sb.toString();
		return encoded;
	}


	/**
	 * Gets the IMEI.
	 *
	 * @param context the context
	 * @return the imei
	 */
	private static String getImei(Context context) {
		String imei = null;

		try {
			TelephonyManager tm = (TelephonyManager )
					context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			LogRouter.debug(logTag,"imei = " + imei);
		} catch (Exception e) {
			ExceptionLogger.logException(logTag, e);
		}

		// Only a model named "sdk", in any case, gets this substitute, and only after the lookup
		// gave null or failed.
		if ((imei == null) && (Build.MODEL.equalsIgnoreCase("sdk"))) {
			// fake a device ID for the emulator
			imei = "000000000000000";
		}

		return imei;
	}

	/**
	 * Gets the Mac address.
	 *
	 * @param context the context
	 * @return the mAC address
	 */
	private static String getMacAddress(Context context) {
		String mac = null;

		try {
			WifiManager wifiManager = (WifiManager)
					context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				mac = wifiInfo.getMacAddress();
				LogRouter.debug(logTag, "mac = " + mac);
			}
		} catch (Exception e) {
			ExceptionLogger.logException(logTag, e);
		}

		return mac;
	}

}
