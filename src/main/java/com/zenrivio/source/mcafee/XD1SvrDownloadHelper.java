/*
 * Parses the server's binary reply to a posted JSON request: an int code and a length-prefixed
 * description, then, when the code is 0, an item count followed by records in fixed field order.
 * Each record fills a FileEntity. Its thumbnail bytes are saved to ThumbnailCacheManager, and the
 * entity is queued in PersistentDataStorage as a delete or an insert. cancel sets a flag that is
 * checked before each item and before each storage write.
 */
package com.zenrivio.source.mcafee;

import android.content.Context;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.FileEntity;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * <p>
 * Utility class to receives all the thumbnail information and stores them into
 * local DB and serializes the thumbnail data to file.
 * </p>
 * 
 */
public class XD1SvrDownloadHelper {

	private static final String TAG = XD1SvrDownloadHelper.class.getSimpleName();

	private PersistentDataStorage mStorage;
	private Context mContext;
	/**
	 * Set only by cancel and never reset, so a later downloadStream on the same helper stops at
	 * its first item.
	 */
	private boolean mCancelled;

	/**
	 * <p>
	 * Constructor
	 * </p>
	 * 
	 * @param context
	 *            context of application.
	 * @param persistentDataStorage
	 *            {@link PersistentDataStorage}
	 */
	public XD1SvrDownloadHelper(Context context,
			PersistentDataStorage persistentDataStorage) {
		mContext = context;
		mStorage = persistentDataStorage;
	}

	private boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, looping because read may return fewer
	 * bytes than asked. A length of 20000 takes at least three reads. A negative length throws
	 * IOException, and an early end of stream throws EOFException.
	 */
	private static byte[] readBytes(DataInputStream in, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		byte[] buffer = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (read < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * <p>
	 * cancel the data receiving task.
	 * </p>
	 */
	public void cancel() {
		mCancelled = true;
	}

	/**
	 * <p>
	 * receive data from server.
	 * </p>
	 * 
	 * @param jsonStr
	 *            basic info data as json format.
	 * @param sourceName
	 *            source name.
	 * @return downloaded data items, or null if cancelled while reading items.
	 */
	protected List<FileEntity> downloadStream(String jsonStr,
			String sourceName) {
		InputStream inputStream = null;
		ArrayList<FileEntity> downloaded = new ArrayList<FileEntity>();
		try {
			String url = NetworkUrlMgr.DEVICE_BYTES_DATA_URL.getUrl();

			byte[] data = EncodingUtils.getBytes(jsonStr, "UTF-8");

			inputStream = NetworkHelper.openPostStream(mContext, url, data,
					false, true);

			if (inputStream != null) {
				DataInputStream dIn = new DataInputStream(inputStream);
				// Every field must be consumed in wire order; skipping or reordering one read
				// shifts all later fields.
				int response = dIn.readInt();
				int descrLen = dIn.readInt();
				byte[] descriptionBytes = readBytes(dIn, descrLen);
				String description = new String(descriptionBytes);

				LogRouter.debug(TAG, "Response = " + response + "Description = "
						+ description);
				if (response == 0) {

					// Any nonzero response skips the items and returns the empty list.
					int itemCount = dIn.readInt();
					SourceFactory factory = SourceFactory.getFactory(mContext);
					long sourceId = factory.getSourceId(sourceName);
					for (int ii = 0; ii < itemCount; ii++) {
						if (isCancelled()) {
							downloaded = null;
							break;
						}

						FileEntity fileEntity = new FileEntity();
						// This first string is read only to advance the stream; its value is not
						// used.
						int stringLen = dIn.readInt();
						byte[] stringBytes = readBytes(dIn, stringLen);

						fileEntity.setFileId(dIn.readInt() + "");

						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);
						fileEntity.setName(new String(stringBytes));

						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);
						fileEntity.setPath(new String(stringBytes));

						// Read and discarded to keep the stream aligned.
						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);

						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);
						String operation = new String(stringBytes);

						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);
						fileEntity.setLastModifiedTime(new String(stringBytes));

						fileEntity.setSizeInBytes(dIn.readLong());

						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);
						fileEntity.setMimeType(new String(stringBytes));

						// Also read and discarded.
						stringLen = dIn.readInt();
						stringBytes = readBytes(dIn, stringLen);

						// Each flag is one byte, and any nonzero value counts as true.
						byte b = (byte) dIn.read();
						boolean ignoreItem = b != 0;

						b = (byte) dIn.read();
						boolean isFolder = b != 0;
						fileEntity.setIsFolder(isFolder);

						int length = dIn.readInt();

						// Ignored items still consume their thumbnail bytes so the next record
						// starts at the right offset.
						if (ignoreItem) {
							LogRouter.info(TAG, "ignore adding any folder");
							if (length > 0) {
								readBytes(dIn, length);
							}
						} else {
							// The cache name joins source and id, so source "drive" and id 42 give
							// "drive_42".
							String baseFileName = sourceName + "_"
									+ fileEntity.getFileId();
							if (length > 0) {
								byte[] bytes = readBytes(dIn, length);
								ThumbnailCacheManager.getInstance(mContext)
										.saveFile(baseFileName, bytes, sourceId);
								fileEntity
										.setThumbnailPath(ThumbnailCacheManager
												.getInstance(mContext)
												.getFile(baseFileName, sourceId)
												.getAbsolutePath());
							}
							fileEntity.setSourceId(sourceId);
							// After cancel, the item being processed is not written to storage.
							if (!isCancelled()) {
								if ("delete".equals(operation)) {
									mStorage.addDeleteOperation(fileEntity,
											true);
								} else {
									boolean isExist = mStorage
											.isEntityExist(fileEntity
													.getFileId());
									// Entities already stored are neither re-inserted nor
									// returned. Deletes are queued without an existence check and
									// never appear in the returned list.
									if (!isExist) {
										downloaded.add(fileEntity);
										mStorage.addInsertOperation(fileEntity);
									}
								}
							}
						}
					}
				}

			}
		} catch (IOException e) {
			// An I/O error, including EOF or a negative length, stops parsing. Items already added
			// stay in the list, and their queued storage operations remain.
			ExceptionLogger.logException(TAG, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					ExceptionLogger.logException(TAG, e);
				}
			}
		}

		// The result is null if cancelled during items. It is empty if no stream opened or the
		// code was nonzero, and may be partial after an I/O error.
		return downloaded;
	}
}
