package com.zenrivio.core;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * Environment settings for the back-end connections.
 */
public class EnvWriter {

	/**
	 * Nothing to write: the back-end addresses are the ones NetworkUrlMgr holds.
	 */
	public static void writeEnvConfig(Context context) {
	}

	/**
	 * Asks for the connection to be closed after the reply instead of kept for reuse.
	 */
	public static void discardConnection(HttpURLConnection conn) {
		conn.setRequestProperty("Connection", "close");
	}
}
