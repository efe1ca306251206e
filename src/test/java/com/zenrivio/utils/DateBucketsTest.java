package com.zenrivio.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The day headers of the galleries, from the server's two date formats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateBucketsTest {

    @Test
    public void bothServerFormatsLandInTheSameNamedDay() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            DateBuckets.Bucket morning = DateBuckets.bucketForDate(DateBuckets.parseDate("2014-05-06T10:00:00"));
            DateBuckets.Bucket evening = DateBuckets.bucketForDate(DateBuckets.parseDate("2014-05-06 08:30:00"));
            assertEquals("May 6, 2014", morning.label);
            assertEquals(morning.label, evening.label);
            assertEquals("May 7, 2014", DateBuckets.bucketForDate(DateBuckets.parseDate("2014-05-07T00:00:00")).label);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
