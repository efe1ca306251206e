package com.zenrivio.utils;

import java.util.Hashtable;

/**
 * List of Android intents used by the Xd1 app
 *
 */
public enum Xd1AndroidIntents {
	/** BOOT_COMPLETE fired at end of boot process */
    SYS_BOOT_COMPLETED("android.intent.action.BOOT_COMPLETED"),
    /** QuickBoot power-on completed */
    SYS_QUICK_BOOT_COMPLETE("android.intent.action.QUICKBOOT_POWERON"),
    /** QuickBoot complete on HTC device */
    HTC_QUICK_BOOT_COMPLETE("com.htc.intent.action.QUICKBOOT_POWERON"),
    /** ACTION_SHUTDOWN intent on device shutdown */
	SHUTDOWN_DEVICE("android.intent.action.ACTION_SHUTDOWN"),
	/** QuickBoot power-off */
	HTC_SHUTDOWN_DEVICE("android.intent.action.QUICKBOOT_POWEROFF"),
	/** WifiManager.NETWORK_STATE_CHANGED_ACTION intent on Wifi Network Change  */
    SYS_WIFI_NETWORK_CHANGE("android.net.wifi.STATE_CHANGE"),
    /** Airplane mode enabled/disabled */
    ACTION_AIRPLANE_MODE_CHANGED("android.intent.action.AIRPLANE_MODE"),
	/** ConnectivityManager.CONNECTIVITY_ACTION intent on connectivity change */
   CONNECTIVITY_CHANGE("android.net.conn.CONNECTIVITY_CHANGE"),
   /** AC power connected */
   ACTION_POWER_CONNECTED("android.intent.action.ACTION_POWER_CONNECTED"),
   /** The charging state, or charge level of the battery has changed. */
   ACTION_BATTERY_CHANGED("android.intent.action.BATTERY_CHANGED"),
   /** AC power disconnected */
   ACTION_BATTERY_DISCONNECTED("android.intent.action.ACTION_POWER_DISCONNECTED"),
   /** Indicates low battery condition on the device */
   ACTION_BATTERY_LOW("android.intent.action.BATTERY_LOW"),
   /** Indicates the battery is okay again after being low */
   ACTION_BATTERY_OKAY("android.intent.action.BATTERY_OKAY"),
   /** Alternative low battery action string */
   ACTION_BATTERY_DOC_LOW("android.intent.action.ACTION_BATTERY_LOW"),
   /** Alternative battery okay action string */
   ACTION_BATTERY_DOC_OKAY("android.intent.action.ACTION_BATTERY_OKAY"),
   /** The device system time has changed. */
   ACTION_TIME_CHANGED("android.intent.action.TIME_SET"),
   /** The device system timezone has changed. */
   ACTION_TIMEZONE_CHANGED("android.intent.action.TIMEZONE_CHANGED"),
   /**
    * Every intent string must be distinct, because the lookup map keeps only the last constant for
    * a repeated string.
    */
   MEDIA_MOUNTED("android.intent.action.MEDIA_MOUNTED");


    /** The Constant intentsByString. */
    private static Hashtable<String, Xd1AndroidIntents> intentsByString = new Hashtable<String, Xd1AndroidIntents>(20);

    /**
     * static block to populate the hash
     */
    static {
        // Keys are toString(), which returns the intent string rather than the constant name. This
        // block must stay below the map declaration, because static initializers run in text order
        // and the map would otherwise still be null.
        for (Xd1AndroidIntents value: Xd1AndroidIntents.values()) {
             intentsByString.put(value.toString(), value);
         }
    }

    /**
     * Internal string representation of the object
     */
    private final String intentString;

    /**
     * Return Xd1AndroidIntents equivalent of the given Intent String
     * @param intentString
     * @return Xd1AndroidIntents
     */
    public static Xd1AndroidIntents fromIntentString(String intentString) {
        // Returns null for an unknown string. A null argument throws NullPointerException, because
        // Hashtable does not accept null keys.
        return Xd1AndroidIntents.intentsByString.get(intentString);
    }

    /**
     * Sets the intent string
     *
     * @param intentString the intent string
     */
    private Xd1AndroidIntents(String intentString) {
        this.intentString = intentString;
    }

    /* (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        // Returns the intent string, so valueOf(x.toString()) does not find the constant. Use
        // fromIntentString() for that lookup.
        return intentString;
    }
}
