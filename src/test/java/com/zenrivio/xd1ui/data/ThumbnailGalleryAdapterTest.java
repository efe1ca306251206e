package com.zenrivio.xd1ui.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Filter;

import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.xd1ui.activities.GalleryViewExt;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gallery's model: the JSON filter of the tabs and the grouping by date or month. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailGalleryAdapterTest {

    private final ThumbnailGalleryAdapter.ThumbnailActionListener listener =
            new ThumbnailGalleryAdapter.ThumbnailActionListener() {
        @Override
        public void onEditRequested(int position, ThumbnailviewEntity thumb) {
        }

        @Override
        public void onSelectedCountChanged(int count) {
        }

        @Override
        public void onDataChanged() {
        }
    };

    private static ThumbnailviewEntity day(String date, long start, ThumbnailList... items) {
        ThumbnailviewEntity entity = new ThumbnailviewEntity();
        entity.setDate(date);
        entity.startDate = start;
        for (ThumbnailList item : items) {
            item.mdt = date;
            entity.thumbnailList.add(item);
        }
        return entity;
    }

    private static ThumbnailList file(String tid, String name, boolean photo, boolean video, boolean doc) {
        ThumbnailList item = new ThumbnailList();
        item.deviceid = "phone";
        item.tid = tid;
        item.cacheFileName = "phone_" + tid;
        item.fileName = name;
        item.isPhoto = photo;
        item.isvideo = video;
        item.isDoc = doc;
        return item;
    }

    private static void filter(ThumbnailGalleryAdapter adapter, String type) throws Exception {
        final boolean[] done = {false};
        adapter.getFilter().filter("{\"type\":\"" + type + "\",\"search\":\"\"}", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        for (int i = 0; i < 250 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tabsFilterByTypeAndGroupingMergesDaysIntoMonths() throws Exception {
        List<ThumbnailviewEntity> days = new ArrayList<ThumbnailviewEntity>();
        days.add(day("May 02, 2024", 3L, file("1", "beach.jpg", true, false, false)));
        days.add(day("May 01, 2024", 2L, file("2", "park.jpg", true, false, false),
                file("3", "notes.pdf", false, false, true)));
        days.add(day("Apr 30, 2024", 1L, file("4", "party.mp4", false, true, false)));
        GalleryViewExt activity = Robolectric.buildActivity(GalleryViewExt.class).get();
        ThumbnailGalleryAdapter adapter = new ThumbnailGalleryAdapter(days, activity, true, null, true,
                listener, 100, 50);

        filter(adapter, "all");
        assertEquals(3, adapter.getCount());
        assertEquals(3, adapter.getGroupCount());

        filter(adapter, "isphotos");
        assertEquals(2, adapter.getCount());
        assertEquals(2, adapter.getGroupCount());

        adapter.setGrouping(GroupingCriteria.MONTH);
        for (int i = 0; i < 250 && adapter.getGroupCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, adapter.getGroupCount());
        assertEquals("May 2024", adapter.getSectionHeaders()[0]);
        assertEquals(2, adapter.getGroupType(0));
    }
}
