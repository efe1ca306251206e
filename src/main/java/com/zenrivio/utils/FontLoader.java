package com.zenrivio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.zenrivio.logging.LogRouter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a font from a raw resource by copying it to a temporary file in the cache directory.
 */
public class FontLoader {
	private static final String logTag = FontLoader.class.getSimpleName();

	private FontLoader() {
		// do nothing, just to hide the public constructor.
	}

	public static Typeface loadFont(Context context, int resId) {
		InputStream inputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		String tempPath = null;

		try {
			// Load the font.
			inputStream = context.getResources().openRawResource(resId);

			tempPath = context.getCacheDir() + "/fontmp"
					+ System.currentTimeMillis() + ".raw";

			// Write the contents from the file into a temporary name.
			byte[] buffer = new byte[inputStream.available()];

			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(tempPath));

			int l = 0;

			while ((l = inputStream.read(buffer)) > 0) {
				bufferedOutputStream.write(buffer, 0, l);
			}
			bufferedOutputStream.flush();

			// Load the TypeFace from the temp file.
			Typeface tf = Typeface.createFromFile(tempPath);

			// Delete the file.
			File fTemp = new File(tempPath);

			fTemp.delete();

			LogRouter.debug(logTag, "font loaded successfully.");
			return tf;
		} catch (Resources.NotFoundException ex) {
			ExceptionLogger.logException(logTag, ex);
		} catch (IOException ex) {
			ExceptionLogger.logException(logTag, ex);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ExceptionLogger.logException(logTag, ex);
				}
			}

			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException ex) {
					ExceptionLogger.logException(logTag, ex);
				}
			}
		}

		return null;
	}
}
