/*
 * Stores files under a root folder that each subclass sets in init, split into per-device
 * subfolders: ids of 1 or less share a folder named local, larger ids get a folder named after the
 * id, and each lookup creates its folder when missing. rootDir starts null, so a subclass must set
 * context and call init before any file call.
 */
package com.zenrivio.storage;

import android.content.Context;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.utils.AesFileCrypto;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class CacheBase {

	private static final String LOG_TAG = CacheBase.class.getSimpleName();
	protected Context context = null;
	protected File rootDir = null;

	protected abstract void init();

	/**
	 * Removes the local folder tree; getLocalDir recreates it empty on next use, and init makes
	 * sure the root still exists.
	 */
	public void reset() {
		deleteRecursive(getLocalDir());
		init();
	}

	/**
	 * For ids of 1 or less this clears the same local folder as reset().
	 */
	public void reset(long deviceId) {
		deleteRecursive(getDirFor(deviceId));
		init();
	}

	public void writeFile(Context context, long deviceId, String fileName,
			byte[] data, byte[] encKey) {
		File file = new File(getDirFor(deviceId), fileName);
		AesFileCrypto.decryptBytes(file, data, encKey);

	}

	public void saveFile(String fileName, byte[] data) {
		saveFile(fileName, data, 0);
	}

	public void saveFile(String fileName, byte[] data, long deviceId) {
		// Null or empty data returns early, so an existing file with that name is left untouched.
		if (data == null || data.length == 0) {
			LogRouter.debug(LOG_TAG, "Received 0 byte array , leaving..");
			return;
		}
		File file = new File(getDirFor(deviceId), fileName);
		LogRouter.debug(LOG_TAG, "Trying to save file " + file.getAbsolutePath()
				+ "of size= " + data.length + "bytes");
		FileOutputStream fos = null;
		try {
			// FileOutputStream truncates an existing file, so a save replaces the old content.
			fos = new FileOutputStream(file);
			fos.write(data);
			LogRouter.debug(LOG_TAG,
					"Writing to disk completed:" + file.getAbsolutePath());
			fos.close();
		} catch (FileNotFoundException e) {
			ExceptionLogger.logException(LOG_TAG, e);
		} catch (IOException e) {
			ExceptionLogger.logException(LOG_TAG, e);
		} finally {
			// The second close covers the paths where opening or writing threw before the explicit
			// close.
			FileUtils2.closeQuietly(fos);
		}
	}

	/**
	 * Children go first because File.delete fails on a non-empty folder; a failed child delete is
	 * ignored rather than stopping the walk.
	 */
	protected boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (children[i].isDirectory()) {
						deleteRecursive(children[i]);
					} else {
						children[i].delete();
					}
				}
			} else {
				return true;
			}
		}
		return fileOrDirectory.delete();
	}

	public boolean deleteFile(String fileName) {
		return deleteFile(fileName, 0);
	}

	public boolean deleteFile(String fileName, long deviceId) {
		File file = new File(getDirFor(deviceId) + File.separator + fileName);
		return file.delete();

	}

	protected File getLocalDir() {
		File dir = new File(rootDir, "local");
		if (!dir.exists()) {
			// mkdir makes one level only, so this relies on init having created rootDir.
			dir.mkdir();
		}
		return dir;
	}

	// Ids up to 1 share the local folder, others get a folder of their own
	protected File getDirFor(final long deviceId) {

		File dir;
		if (deviceId <= 1) {
			dir = getLocalDir();
		} else {
			dir = new File(rootDir, String.valueOf(deviceId));
			if (!dir.exists()) {
				dir.mkdir();
			}
		}
		return dir;
	}

	public File getFile(String fileName) {
		File file = new File(getLocalDir(), fileName);
		return file;
	}

	public File getFile(String fileName, long deviceId) {
		File file = new File(getDirFor(deviceId), fileName);
		return file;
	}

}
