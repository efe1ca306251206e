package com.zenrivio.xd1ui.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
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
        ThumbnailList item = new ThumbnailList();
        item.deviceid = "phone";
        item.tid = tid;
        item.cacheFileName = "phone_" + tid;
        item.fileName = name;
        item.filePath = "/docs/";
        item.mdt = "2024-05-01 10:00:00";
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
}
