package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

/** The size text that the file info and download screens show. */
public class SizeUtilsTest {

    @Test
    public void formatSizeStepsUpAUnitPast1024() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1024 Bytes", SizeUtils.formatSize(1024));
            assertEquals("1.5 KB", SizeUtils.formatSize(1536));
            assertEquals("3 MB", SizeUtils.formatSize(3L * 1024 * 1024));
            assertEquals("2048 GB", SizeUtils.formatSize(2L * 1024 * 1024 * 1024 * 1024));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
