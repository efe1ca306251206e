package com.zenrivio.xd1ui.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuView;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.storage.ThumbnailList;
import com.zenrivio.storage.ThumbnailviewEntity;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The document list's row actions, reported to the screen as swipe menu items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentListAdapterTest {

    private static ThumbnailviewEntity document(String tid, String name) {
        return document(tid, name, "2024-05-01 10:00:00");
    }

    private static ThumbnailviewEntity document(String tid, String name, String modified) {
        ThumbnailList item = new ThumbnailList();
        item.deviceid = "phone";
        item.tid = tid;
        item.cacheFileName = "phone_" + tid;
        item.fileName = name;
        item.filePath = "/docs/";
        item.mdt = modified;
        item.isDoc = true;
        ThumbnailviewEntity entity = new ThumbnailviewEntity();
        entity.setFilaname(name);
        entity.setFilepath("/docs/");
        entity.thumbnailList.add(item);
        return entity;
    }

    @Test
    public void rowButtonsReportTheirRowAndMenuIndex() {
        Context context = RuntimeEnvironment.getApplication();
        SyncStateManager.getInstance(context).storeCredentials("Alex", "profile", "phone", "token", "refresh");
        final List<int[]> actions = new ArrayList<int[]>();
        DocumentListAdapter adapter = new DocumentListAdapter(new ArrayList<ThumbnailviewEntity>(), context, null,
                new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean a(int position, SwipeMenu menu, int index, SwipeMenuView menuView) {
                        actions.add(new int[] {position, index});
                        return false;
                    }
                });
        adapter.addEntities(Arrays.asList(document("1", "plan.pdf"), document("2", "notes.txt")));

        View row = adapter.getView(1, null, new FrameLayout(context));
        row.findViewById(ResourceIds.IdRes.delete).performClick();
        row.findViewById(ResourceIds.IdRes.share).performClick();
        row.findViewById(ResourceIds.IdRes.download).performClick();

        assertEquals(2, adapter.getCount());
        assertEquals(3, actions.size());
        assertEquals(Arrays.toString(new int[] {1, 4}), Arrays.toString(actions.get(0)));
        assertEquals(Arrays.toString(new int[] {1, 3}), Arrays.toString(actions.get(1)));
        assertEquals(Arrays.toString(new int[] {1, 2}), Arrays.toString(actions.get(2)));
    }

    @Test
    public void dateDescendingStaysNewestFirstWhenTheListIsFilteredAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SyncStateManager.getInstance(context).storeCredentials("Alex", "profile", "phone", "token", "refresh");
        final int[] runs = {0};
        DocumentListAdapter adapter = new DocumentListAdapter(new ArrayList<ThumbnailviewEntity>(), context,
                new DocumentListAdapter.SelectionListener() {
                    @Override
                    public void onItemSelected(int selectedItemCount, ThumbnailList data, boolean value) {
                    }

                    @Override
                    public void onFavoriteClicked(ThumbnailList item) {
                    }

                    @Override
                    public void onCountChanged(int count) {
                        runs[0]++;
                    }
                }, null);
        adapter.addEntities(Arrays.asList(document("1", "plan.pdf", "2024-05-01 10:00:00"),
                document("2", "notes.txt", "2024-05-02 10:00:00")));
        String all = "{\"type\":\"all\",\"search\":\"\"}";

        // the All tab, then the sort by date, descending, then the All tab (or a search) again
        adapter.getFilter().filter(all);
        awaitRuns(runs, 1);
        adapter.setGrouping(GroupingCriteria.DATE, true);
        awaitRuns(runs, 2);
        assertEquals("notes.txt", ((ThumbnailList) adapter.getItem(0)).fileName);
        adapter.getFilter().filter(all);
        awaitRuns(runs, 3);
        assertEquals("notes.txt", ((ThumbnailList) adapter.getItem(0)).fileName);
        assertEquals("plan.pdf", ((ThumbnailList) adapter.getItem(1)).fileName);
    }

    private static void awaitRuns(int[] runs, int count) throws InterruptedException {
        for (int i = 0; i < 250 && runs[0] < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, runs[0]);
    }
}
