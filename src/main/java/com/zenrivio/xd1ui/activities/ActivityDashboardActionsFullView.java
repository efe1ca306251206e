/*
 * Shows the required dashboard actions in a full-screen list. The static actionItems list is
 * wrapped in a DashboardActionAdapter and shown in a ListView under a header whose back button
 * finishes the activity. One custom transition is set on open, and another is set in onPause for
 * the close.
 */
package com.zenrivio.xd1ui.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.DashboardAction;
import com.zenrivio.xd1ui.view.HeaderView;

import java.util.ArrayList;

public class ActivityDashboardActionsFullView extends BaseActivity {


    private HeaderView headerView;
    private ListView listView;
    /**
     * Public and static, so other code fills it before starting this activity; the adapter is
     * built on this same list object in initViews.
     */
    public static ArrayList<DashboardAction> actionItems = new ArrayList<>();
    private com.zenrivio.xd1ui.data.DashboardActionAdapter adapter;
    private HeaderView.HeaderActionListener headerListener = new HeaderView.HeaderActionListener() {
        @Override
        public void onBackClicked() {
            finish();
        }

        @Override
        public void onRightButtonClicked(int i, View view) {
        }
    };

    private void initViews() {
        headerView = (HeaderView) findViewById(ResourceIds.IdRes.headerView);
        listView = (ListView) findViewById(ResourceIds.IdRes.lvItems);
        adapter = new com.zenrivio.xd1ui.data.DashboardActionAdapter(getApplicationContext(), actionItems);
        listView.setAdapter(adapter);
    }

    private void setupHeader() {
        // An empty array means the header gets no right-side icons.
        Drawable[] imageArray = new Drawable[0];
        headerView.setHeader(loadDrawable(ResourceIds.DrawableRes.backarrowheading), getString(ResourceIds.StringRes.dashboard_head_actions_required), true, imageArray, headerListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.activity_actions_full_view);
        initViews();
        setupHeader();
        // Set right after creation, so this animation pair replaces the default opening
        // transition.
        overridePendingTransition(ResourceIds.AnimRes.activity_open_translate, ResourceIds.AnimRes.activity_close_scale);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set in onPause, so the reverse animation pair is in place while the activity is leaving.
        overridePendingTransition(ResourceIds.AnimRes.activity_open_scale, ResourceIds.AnimRes.activity_close_translate);

    }
}
