/*
 * Shows the results of cleaning a device. onCreate sets up the menu layout, the views and the
 * header, then runs LoadCleanDataTask on the serial executor, which builds cleanStats and the
 * action and recent lists in the background. onPostExecute calls showCleanResults on the main
 * thread to bind the lists, fade the graph section's background from transparent to a color
 * resource, and fade the bottom section in. After a 900 ms delay it shows cleanDeviceView with the
 * stats. Both the header back button and the view's previous arrow finish the activity.
 */
package com.zenrivio.xd1ui.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.CleanDeviceData;
import com.zenrivio.xd1ui.data.DashboardAction;
import com.zenrivio.xd1ui.data.DashboardActionType;
import com.zenrivio.xd1ui.view.DashBoardCleanDeviceView;
import com.zenrivio.xd1ui.view.DashBoardListSectionFragment;
import com.zenrivio.xd1ui.view.DashBoardTopSpaceSection;
import com.zenrivio.xd1ui.view.HeaderView;

import java.util.ArrayList;

public class ActivityDashboardCleanView extends AnimatedBaseActivity implements View.OnClickListener, MenuBaseActivity.MenuItemListener {

    private HeaderView headerView;
    private DashBoardTopSpaceSection topSpaceSection;
    private DashBoardListSectionFragment actionRequiredSection, recentActivitySection;
    private View bottomSection;
    private DashBoardCleanDeviceView cleanDeviceView;
    private View graphSection;
    /**
     * Written in the background task and read only by the delayed runnable in showCleanResults.
     */
    private CleanDeviceData cleanStats;
    /**
     * Cleared and refilled on each load, then handed to the fragments in showCleanResults.
     */
    private ArrayList<DashboardAction> actionItems = new ArrayList<>();
    private ArrayList<DashboardAction> recentItems = new ArrayList<>();

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private boolean dataLoaded = false;
    private HeaderView.HeaderActionListener headerListener = new HeaderView.HeaderActionListener() {

        @Override
        public void onBackClicked() {
            finish();
        }

        @Override
        public void onRightButtonClicked(int imageIndex, View view) {

        }
    };

    private void initViews() {
        headerView = (HeaderView) findViewById(ResourceIds.IdRes.headerView);
        topSpaceSection = (DashBoardTopSpaceSection) findViewById(ResourceIds.IdRes.spaceSection);
        cleanDeviceView = (DashBoardCleanDeviceView) findViewById(ResourceIds.IdRes.cleanView);
        bottomSection = findViewById(ResourceIds.IdRes.bottomSection);
        graphSection = findViewById(ResourceIds.IdRes.graphSection);
        actionRequiredSection = new DashBoardListSectionFragment(getString(ResourceIds.StringRes.dashboard_action_required));
        recentActivitySection = new DashBoardListSectionFragment(getString(ResourceIds.StringRes.dashboard_recent_activity));
        addFragment(ResourceIds.IdRes.fragmentContainerAction, actionRequiredSection);
        addFragment(ResourceIds.IdRes.fragmentContainerRecentActivity, recentActivitySection);
        bottomSection.setVisibility(View.INVISIBLE);
        topSpaceSection.show();
        // arrowPrev is reached directly as a field of the custom view; like the header back
        // button, it finishes the activity.
        cleanDeviceView.arrowPrev.setOnClickListener(backClickListener);
    }

    private void setupHeader() {
        Drawable[] imageArray = new Drawable[1];
        imageArray[0] = loadDrawable(ResourceIds.DrawableRes.nav_icon_more);
        headerView.setHeader(loadDrawable(ResourceIds.DrawableRes.backarrowheading), getString(ResourceIds.StringRes.dashboard_head_all_source), false, imageArray, headerListener);

    }

    private void showCleanResults() {
        dataLoaded = true;
        // Fixed values passed to the top section before the lists are bound.
        topSpaceSection.setValues(14, 4, true);
        actionRequiredSection.setItems(actionItems);
        recentActivitySection.setItems(recentItems);
        bottomSection.setVisibility(View.VISIBLE);
        cleanDeviceView.setVisibility(View.INVISIBLE);


        // ObjectAnimator calls setBackgroundColor on graphSection for each frame. ArgbEvaluator
        // blends each color channel separately, because plain integer steps between two packed
        // colors would give wrong colors in between.
        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(graphSection, "backgroundColor", Color.TRANSPARENT,
                getResources().getColor(ResourceIds.ColorRes.dash_graph_section_bg));
        colorAnimator.setDuration(900);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.start();

        animateFade(bottomSection, true);

        // Kept invisible until the delayed runnable below shows it and passes cleanStats to it.
        cleanDeviceView.setVisibility(View.INVISIBLE);
        // The Handler is created on the main thread, so the runnable runs there. Its 900 ms delay
        // matches the color animation's duration, so the view appears as the fade ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cleanDeviceView.setVisibility(View.VISIBLE);
                cleanDeviceView.setData(cleanStats);
            }
        }, 900);
    }

    @Override
    public int getSelectedPosition() {
        return 3;
    }

    @Override
    public void onMenuItemSelected(String name) {
        // Unlike the dashboard, every menu name is forwarded, including the name of this screen.
        NavigationManager.getInstance(getApplicationContext()).navigate(name);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.initMenu(ResourceIds.LayoutRes.activity_dashboard_clean_view, this);
        initViews();
        setupHeader();
        new LoadCleanDataTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the bottom section on return, but only after showCleanResults has bound data.
        if (dataLoaded) {
            bottomSection.setVisibility(View.VISIBLE);
        }
    }

    private class LoadCleanDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Set before the sleep, so cleanStats exists even if the sleep is interrupted.
                cleanStats = new CleanDeviceData(36, 4.8f, 2.3f, 236);

                actionItems.clear();
                recentItems.clear();

                // If interrupted, the catch skips the adds that follow, leaving the lists empty,
                // but onPostExecute still calls showCleanResults.
                Thread.sleep(400);

                actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_info, "Duplicates found on Alex's iPhone",
                        DashboardActionType.DUPLICATE, true, getString(ResourceIds.StringRes.dashboard_manage)));
                actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_warning, "Sync failed from Alex's Dropbox due to authentication failure.",
                        DashboardActionType.DROPBOX_AUTH_FAILED, true, getString(ResourceIds.StringRes.dashboard_retry)));
                actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_info, "Top Backup and Duplicate info",
                        DashboardActionType.DUPLICATE, true, getString(ResourceIds.StringRes.dashboard_get)));
                recentItems.add(new DashboardAction("1.5 GB of data added to Alex's Dropbox account"));

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showCleanResults();
        }
    }
}
