package com.zenrivio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenrivio.logging.LogRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The static block loads "common_native" the first time this class is used; it backs
 * getPerceptualHash. If loading fails, the class cannot initialise, so the MD5 methods become
 * unusable as well.
 */
public class HashUtils {

    static {
        System.loadLibrary("common_native");
    }
    /**
     * MD5 over only the first 256 KiB and the last 256 KiB of the file. For a 10 MiB file these
     * are bytes 0 to 262143 and bytes 10223616 to the end. Returns "" on failure.
     */
    private static String computeChunkedMd5(File file) {
        final String TAG = "HashUtils";
        String result = "";
        RandomAccessFile raFile = null;
        MessageDigest messageDigest = null;
        byte[] md5Bytes;
        final int SIZE = 256 * 1024;// 256K
        byte data[] = new byte[SIZE];

        LogRouter.verbose(TAG, "getMD5FromChunks(" + "" + ")" + file);
        try {
            raFile = new RandomAccessFile(file, "r");
            int num = raFile.read(data);
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data, 0, num);

            LogRouter.verbose(TAG, "buffer[0] " + data[0]);

            // generateFileHash2 calls this only for files over 512 KiB, so this offset is always
            // past the first chunk and the two chunks never overlap.
            long offset = file.length() - SIZE;
            raFile.seek(offset);
            num = raFile.read(data);
            LogRouter.verbose(TAG, "buffer[0] " + data[0]);
            messageDigest.update(data, 0, num);

            md5Bytes = messageDigest.digest();
            // BigInteger drops leading zero bytes, so the hex string is padded back to 32 digits.
            // A digest starting 0x0a gives 31 hex digits from toString and gains one "0".
            result = String.format("%32s", new BigInteger(1, md5Bytes).toString(16)).replace(' ', '0');

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (raFile != null) {
                    raFile.close();
                }
            } catch (IOException ioe) {
                // ignore .....
            }
        }
        return result;
    }

    /**
     * This method calculates hash from the given image file by calling
     * getPerceptualHash().
     *
     * @param imagePath
     *            Full path of the image file for which hash needs to be
     *            calculated
     * @return Calculated hash for the image file
     */
    public static String computeImageHash(String imagePath) {
        // Decodes at full resolution, so the pixel array holds width*height ints; a 4000x3000
        // image needs 12,000,000 ints (48 MB). Any failure, including a null bitmap, returns "".
        String hash = "";
        try {
            Bitmap originalImage = BitmapFactory.decodeFile(imagePath);
            int imagewidth = originalImage.getWidth();
            int imageheight = originalImage.getHeight();
            int size = imagewidth * imageheight;

            int pix[] = new int[size];
            Log.v("HashUtils", "reduceSize() getPixel starts");
            originalImage.getPixels(pix, 0, imagewidth, 0, 0, imagewidth, imageheight);
            hash = getPerceptualHash(pix, imageheight, imagewidth);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Takes ARGB pixels row by row, with height passed before width.
     */
    public static native String getPerceptualHash(int[] result,int h,int w);


    /**
     * @description: This method calculates the MD5 checksum of given file
     * @param file: the file object for which md5 'signature' is being computed
     * @throws: RuntimeException if anything goes wrong while reading the file
     */
    public static String computeFileMd5(final File file) {

        // Returns null if MD5 is unavailable or the file cannot be opened. A read error throws
        // RuntimeException instead.
        MessageDigest digest = null;
        String result = null;
        InputStream fin = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("HashUtils", "Exception while getting digest", e);
            return result;
        }

        try {
            fin = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("HashUtils", "Exception while getting FileInputStream", e);
            return result;
        }
        final byte data[] = new byte[80 * 1024];

        int read = 0;

        try {
            // Stops at end of stream, where read returns -1.
            while ((read = fin.read(data)) > 0) {
                digest.update(data, 0, read);
            }
            final byte[] md5Bytes = digest.digest();
            result = String.format("%32s", new BigInteger(1, md5Bytes).toString(16)).replace(' ', '0');

        } catch (IOException ioe) {
            throw new RuntimeException("Unable to process file for MD5", ioe);
        } finally {
            try {
                fin.close();
            } catch (IOException ioe) {
                Log.e("HashUtils", "Exception on closing MD5 input stream", ioe);
            }
        }
        return result;
    }

    /**
     * @description: This method returns the generated tid/file-signature based on the type of file
     * @param path: the path to the file for which the tid needs to be generated
     * @return : Returns tid for all type of files. For image files returns perceptual hash, for
     * large video files an md5 of the first and last chunks and for other files md5
     */
    public static String generateFileHash2(final String path) {

        String tid = "";
        final File file = new File(path);
        final boolean isMedia = MimeTypes.isImageFile(file);
        final String mediaType = MimeTypes.getMimeTypeFromUrl(path);
        LogRouter.verbose("HashUtils", "generateFileHash() mime=" + mediaType + " isImage=" + isMedia);
        if (isMedia) {
            // Decodes a sampled bitmap bounded by about 512x512, so the pixel array stays small
            // whatever the source size.
            Bitmap originalImage = MediaThumbnails.decodeSampledBitmap(path, 512, 512);
            int imagewidth = originalImage.getWidth();
            int imageheight = originalImage.getHeight();
            int size = imagewidth * imageheight;

            int pix[] = new int[size];
            Log.v("HashUtils", "reduceSize() getPixel starts");
            originalImage.getPixels(pix, 0, imagewidth, 0, 0, imagewidth, imageheight);
            tid = getPerceptualHash(pix, imageheight, imagewidth);
        } else if (MimeTypes.isVideoMime(mediaType)) {
            final long size = file.length();
            // 512 KiB is two chunks. Files up to this size are hashed in full, and larger ones use
            // the first and last 256 KiB.
            if (size <= 512 * 1024) {
                tid = computeMd5(path);
            } else {
                tid = computeChunkedMd5(file);
            }
        } else {
            tid = computeMd5(path);
        }

        LogRouter.verbose("HashUtils", "generateFileHash() " + path + " hash=" + tid);
        return tid;
    }

    /**
     * @description: this method prepares and returns the MD5 for file given file path
     * @param path The path in the file system for which MD5 checksum is desired
     * @return String:  The MD5 digest of the file contents
     * @return null:    Returned if there is any error reading the file
     */
    public static String computeMd5(String path) {
        // Catches the RuntimeException from computeFileMd5 as well, so every failure here returns
        // null. computeChunkedMd5 returns "" on failure instead.
        String result = null;

        String methodName = "getMD5()..." + path;
        LogRouter.verbose("HashUtils", methodName);

        try {
            result = computeFileMd5(new File(path));
        } catch (Exception e) {
            ExceptionLogger.logException("HashUtils", e);
        }

        return result;
    }
}
