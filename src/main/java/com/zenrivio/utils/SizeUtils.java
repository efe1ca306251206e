package com.zenrivio.utils;

import java.text.DecimalFormat;
import java.util.List;

public class SizeUtils {

    /**
     * Converts bytes to megabytes
     * @param src byte size
     * @return in megabytes
     */
    public static long bytesToMegabytes(long src) {
        // Truncating division, so 1,572,864 bytes gives 1.
        return src / 1024 / 1024;
    }

    /**
     * Checks if path are with in folder list provided
     *
     * @param folderList list of folder path prefixes, may be null
     * @param path path to check
     * @return boolean if the path starts with any of path in @param folderList
     */
    public static boolean startsWithAny(List<String> folderList, String path) {
        if (folderList == null)
            return false;

        for (String str : folderList) {
            // Plain string prefix match, so "/a/b" also matches "/a/bc".
            if (path.startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("###.#");
        float newsize = size;
        String suffix = " Bytes";
        // Thresholds are strictly greater than 1024, so exactly 1024 prints "1024 Bytes". GB is
        // the largest unit, so 2 TB prints "2048 GB". At most one decimal is shown, e.g. 1536
        // gives "1.5 KB", and the separator follows the default locale.
        if (size > 1024) {
            newsize = size / 1024f;
            if (newsize > 1024) {
                newsize /= 1024;
                if (newsize > 1024) {
                    newsize /= 1024;
                    suffix = " GB";
                } else {
                    suffix = " MB";
                }
            } else {
                suffix = " KB";
            }

        }
        String str = df.format(newsize) + suffix;

        return String.valueOf(str);
    }
}
