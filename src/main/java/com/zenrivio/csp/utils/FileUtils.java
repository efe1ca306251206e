package com.zenrivio.csp.utils;

import android.content.Context;

import java.io.File;

/**
 * File helpers of the CSP client.
 */
public class FileUtils {

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static boolean renameFile(String fromPath, String toPath) {
		return new File(fromPath).renameTo(new File(toPath));
	}

	public static boolean isFileExist(Context context, File file) {
		return file != null && file.exists();
	}
}
