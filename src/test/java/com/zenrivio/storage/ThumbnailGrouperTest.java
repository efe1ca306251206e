package com.zenrivio.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gallery's month groups and the part of each that shows before "more". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailGrouperTest {

    @Test
    public void daysOfOneMonthFormOneGroupThatShowsUpToTheLimit() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            List<ThumbnailviewEntity> days = new ArrayList<ThumbnailviewEntity>();
            days.add(day("Mar 05, 2020", 0, 5));
            days.add(day("Mar 20, 2020", 5, 8));
            days.add(day("Feb 11, 2020", 13, 2));

            List<ThumbnailviewEntity> months = new ThumbnailGrouper().groupByMonth(days, 10);

            assertEquals(2, months.size());
            assertEquals("March 2020", months.get(0).getDate());
            assertEquals(13, months.get(0).getThumbnailList().size());
            assertEquals(10, months.get(0).visibleList.size());
            assertEquals("February 2020", months.get(1).getDate());
            assertEquals(2, months.get(1).visibleList.size());
        } finally {
            Locale.setDefault(saved);
        }
    }

    private static ThumbnailviewEntity day(String date, int firstTid, int count) {
        ThumbnailviewEntity entity = new ThumbnailviewEntity();
        entity.setDate(date);
        for (int tid = firstTid; tid < firstTid + count; tid++) {
            ThumbnailList file = new ThumbnailList();
            file.deviceid = "dev1";
            file.tid = String.valueOf(tid);
            file.cacheFileName = file.deviceid + "_" + file.tid;
            entity.getThumbnailList().add(file);
        }
        return entity;
    }
}
