/*
 * Packs thumbnails for a batch of file entities into one binary payload, and separately caches
 * those thumbnails. storeDelayedInfoBytesLocally saves each thumbnail under the key from
 * getCacheFile, and getDelayedInfoBytes reads thumbnails back from those same cache files. The
 * store step must therefore run first for real image bytes to appear. The payload holds the
 * length-prefixed profile id, the length-prefixed id and an item count, then for each counted
 * entity its file id, thumbnail length and thumbnail bytes, with every integer in big-endian
 * order.
 */
package com.zenrivio.source.mcafee;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.FileEntity;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailCacheManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MediaThumbnails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class XD1DelayedByteInfoCollector {
    private Context mContext;
    private List<FileEntity> mEntities;

    private static final String TAG = XD1DelayedByteInfoCollector.class.getSimpleName();

    public XD1DelayedByteInfoCollector(List<FileEntity> entities, Context context) {
        mContext = context;
        mEntities = entities;
    }

    /**
     * Returns the four bytes of value, most significant first, because a newly allocated
     * ByteBuffer starts in big-endian order. For example, 300 becomes 00 00 01 2C.
     */
    private byte[] convertToBigEndianEndiness(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.array();
    }

    public String getCacheFile(FileEntity entity, String id) {
        // Both methods build the cache key this way, so their entries match. For example, id
        // "dev1" and file id "42" give "dev1_42".
        return id + "_" + entity.getFileId();
    }

    public byte[] getDelayedInfoBytes(String id) {
        byte[] out = null;
        if (mEntities == null || mEntities.isEmpty() || mContext == null)
            return null;

        String device2 = SyncStateManager.getInstance(mContext).getCachedProfileId();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 1024);
        try {
            // Length-prefixed profile id and device id, then the file count
            bos.write(convertToBigEndianEndiness(device2.length()));
            bos.write(device2.getBytes());

            bos.write(convertToBigEndianEndiness(id.length()));
            bos.write(id.getBytes());

            // The count uses the same folder and empty-path filter as the skip in the loop below,
            // so it equals the number of records written.
            int itemCount = 0;
            for (FileEntity entity : mEntities) {
                if (!entity.isIsFolder() && !TextUtils.isEmpty(entity.getThumbnailPath())) {
                    ++itemCount;
                }
            }
            bos.write(convertToBigEndianEndiness(itemCount));

            // Per entity: file id, thumbnail length, thumbnail bytes
            for (FileEntity entity : mEntities) {
                String path = entity.getThumbnailPath();
                // A non-numeric file id throws here, which ends the loop; no payload is returned.
                int fileId = Integer.valueOf(entity.getFileId());
                if (entity.isIsFolder() || TextUtils.isEmpty(path))
                    continue;

                File outFile = ThumbnailCacheManager.getInstanceIfPresent(mContext).getFile(
                        getCacheFile(entity, id), entity.getSourceId());
                String thumbNail = outFile.getAbsolutePath();
                // The thumbnail is read from the cache file built from id and file id, not from
                // the entity's own path, and is scaled to 256 by 256.
                byte[] thumbnailBytes = MediaThumbnails.getThumbnail(mContext, thumbNail, 256, 256,
                        true);
                if (thumbnailBytes == null) {
                    LogRouter
                            .error(TAG, "Thumbnail array is null so sending dummy 2 byte data");
                    // Two zero bytes keep the record in place so the item count written earlier
                    // stays correct.
                    thumbnailBytes = new byte[2];
                }
                bos.write(convertToBigEndianEndiness(fileId));
                bos.write(convertToBigEndianEndiness(thumbnailBytes.length));
                bos.write(thumbnailBytes);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
            // Any failure returns null, so callers never get a partial payload.
            return null;
        }
        out = bos.toByteArray();
        return out;
    }

    /**
     * Caches a thumbnail for each non-folder entity in the thumbnail cache.
     */
    public void storeDelayedInfoBytesLocally(String id) {
        if (mEntities == null || mEntities.isEmpty() || mContext == null)
            return;

        try {
            String thumbNail = null;
            for (FileEntity entity : mEntities) {
                String path = entity.getThumbnailPath();

                // An entity without its own thumbnail path falls back to its cache file path, so
                // an earlier cache entry can be reread. Folders are skipped after this step.
                if (TextUtils.isEmpty(path)) {
                    File outFile = ThumbnailCacheManager.getInstanceIfPresent(mContext).getFile(
                            getCacheFile(entity, id), entity.getSourceId());
                    path = outFile.getAbsolutePath();
                }

                if (entity.isIsFolder() || TextUtils.isEmpty(path))
                    continue;

                thumbNail = path;
                byte[] thumbnailBytes = MediaThumbnails.getThumbnail(mContext, thumbNail, 256, 256);
                if (thumbnailBytes != null && thumbnailBytes.length > 0) {
                    // Only non-empty results are saved. The try wraps the whole loop, so one
                    // exception stops caching for the remaining entities.
                    ThumbnailCacheManager.getInstance(mContext).saveFile(getCacheFile(entity, id),
                            thumbnailBytes,
                            entity.getSourceId());
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(TAG, e);
        }
    }
}
