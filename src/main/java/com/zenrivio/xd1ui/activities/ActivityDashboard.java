/*
 * Builds a dashboard with a top storage section, a bar graph and two list fragments, one for
 * required actions and one for recent activity. onCreate sets up the menu layout, the views and
 * the header, then starts LoadDashboardTask on the serial executor. Its background step fills
 * barGraphData and both lists, and onPostExecute, on the main thread, calls showDashboard to bind
 * that data and fade the bottom section in. AsyncTask finishes doInBackground before onPostExecute
 * runs, so the lists are fully written before showDashboard reads them. Tapping a bar opens
 * ActivityDashboardDataView and fades the bottom out, and onResume shows it again once data is
 * loaded.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.BarGraphData;
import com.zenrivio.xd1ui.data.DashboardAction;
import com.zenrivio.xd1ui.data.DashboardActionType;
import com.zenrivio.xd1ui.view.DashBoardGraphContainerView;
import com.zenrivio.xd1ui.view.DashBoardListSectionFragment;
import com.zenrivio.xd1ui.view.DashBoardTopSpaceSection;
import com.zenrivio.xd1ui.view.HeaderView;

import java.util.ArrayList;

public class ActivityDashboard extends AnimatedBaseActivity implements View.OnClickListener, MenuBaseActivity.MenuItemListener {

    private HeaderView headerView;
    private DashBoardTopSpaceSection topSpaceSection;
    private DashBoardGraphContainerView graphContainer;
    /**
     * Replaced by a new list on every load and read by showDashboard once the task has ended.
     */
    private ArrayList<BarGraphData> barGraphData;
    private DashBoardListSectionFragment actionRequiredSection, recentActivitySection;
    private View bottomSection;

    /**
     * Filled in the background and handed to the action fragment by showDashboard; cleared at the
     * start of each load.
     */
    private ArrayList<DashboardAction> actionItems = new ArrayList<>();
    private ArrayList<DashboardAction> recentItems = new ArrayList<>();

    /**
     * The bar is passed as the extra "extra.bar.data", so BarGraphData must be Parcelable or
     * Serializable for putExtra to accept it. The bottom section faded out here is made visible
     * again by onResume on return.
     */
    private DashBoardGraphContainerView.BarClickListener graphClickListener = new DashBoardGraphContainerView.BarClickListener() {
        @Override
        public void onBarClicked(BarGraphData data) {
            Intent intent = new Intent(getApplicationContext(), ActivityDashboardDataView.class);
            intent.putExtra("extra.bar.data", data);
            startActivity(intent);
            topSpaceSection.hide();
            animateFade(bottomSection, false);
        }
    };

    /**
     * Set by showDashboard; onResume checks it so the bottom section is shown only after the lists
     * have been bound.
     */
    private boolean dataLoaded = false;
    private HeaderView.HeaderActionListener headerListener = new HeaderView.HeaderActionListener() {

        @Override
        public void onBackClicked() {
            // On this screen the header's left button opens the side menu rather than closing the
            // activity.
            openMenu();
        }

        @Override
        public void onRightButtonClicked(int imageIndex, View view) {
        }
    };

    private void initViews() {
        headerView = (HeaderView) findViewById(ResourceIds.IdRes.headerView);
        topSpaceSection = (DashBoardTopSpaceSection) findViewById(ResourceIds.IdRes.spaceSection);
        graphContainer = (DashBoardGraphContainerView) findViewById(ResourceIds.IdRes.barGraph);
        bottomSection = findViewById(ResourceIds.IdRes.bottomSection);
        // Each fragment is built with its section title, then added to its own container below.
        actionRequiredSection = new DashBoardListSectionFragment(getString(ResourceIds.StringRes.dashboard_action_required));
        recentActivitySection = new DashBoardListSectionFragment(getString(ResourceIds.StringRes.dashboard_recent_activity));
        addFragment(ResourceIds.IdRes.fragmentContainerAction, actionRequiredSection);
        addFragment(ResourceIds.IdRes.fragmentContainerRecentActivity, recentActivitySection);
        // Hidden until showDashboard runs; INVISIBLE keeps the section's layout space, so the
        // later fade-in does not shift the views around it.
        bottomSection.setVisibility(View.INVISIBLE);
    }

    private void setupHeader() {
        Drawable[] imageArray = new Drawable[1];
        imageArray[0] = loadDrawable(ResourceIds.DrawableRes.nav_icon_more);
        // The array carries a single extra header icon; the left image is the gallery drawable.
        headerView.setHeader(loadDrawable(ResourceIds.DrawableRes.menugallery), getString(ResourceIds.StringRes.dashboard_head_all_source), false, imageArray, headerListener);

    }

    private void showDashboard() {
        dataLoaded = true;
        // Fixed values passed to the top section before the graph and lists are bound.
        topSpaceSection.setValues(328, 120, true);
        graphContainer.setData(barGraphData, graphClickListener);
        // Scales the graph section in while the list fragments receive their items below.
        animateScale(findViewById(ResourceIds.IdRes.graphSection), 900, true);
        actionRequiredSection.setItems(actionItems);
        recentActivitySection.setItems(recentItems);
        bottomSection.setVisibility(View.VISIBLE);
        animateFade(bottomSection, true);
    }

    @Override
    public int getSelectedPosition() {
        return 2;
    }

    @Override
    public void onMenuItemSelected(String name) {
        // Picking the dashboard entry itself is ignored so this screen is not opened again; every
        // other name goes to NavigationManager.
        if(!name.equals(getResources().getString(ResourceIds.StringRes.DASHBOARD))) {
            NavigationManager.getInstance(getApplicationContext()).navigate(name);
        }
    }


    private class LoadDashboardTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Cleared first, so running the task again starts from empty lists instead of
            // appending to the old entries.
            actionItems.clear();
            recentItems.clear();

            try {
                // A short pause before the data is built; an interrupt is swallowed and the data
                // is still built afterwards.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }

            // Five bars, each built from a label, two numbers, a unit and two further labels; the
            // order of the adds is the order passed to the graph.
            barGraphData = new ArrayList<>();
            BarGraphData d1 = new BarGraphData("Alex's iPad", 16, 6, "GB", "Alex", "iPad");
            BarGraphData d2 = new BarGraphData("Alex's iPhone", 32, 28, "GB", "Alex", "iPhone");
            BarGraphData d3 = new BarGraphData("Alex's Laptop", 250, 128, "GB", "Alex", "Laptop");
            BarGraphData d4 = new BarGraphData("Alex's DropBox", 5, 1, "GB", "Alex", "Dropbox");
            BarGraphData d5 = new BarGraphData("Alex's Google Drive", 25, 1.5f, "GB", "Alex", "Google Drive");
            barGraphData.add(d1);
            barGraphData.add(d2);
            barGraphData.add(d3);
            barGraphData.add(d4);
            barGraphData.add(d5);

            // Seven action entries, each with an icon, a message, a DashboardActionType, a flag
            // and a button label read from string resources.
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_info, "We found 25 duplicate photos on Alex's Device. Free up 250MB now",
                    DashboardActionType.DUPLICATE, true, getString(ResourceIds.StringRes.dashboard_manage)));
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_warning, "5 sensitive files found on Alex's Android. Protect them now",
                    DashboardActionType.SENSITIVE_FILES, true, getString(ResourceIds.StringRes.dashboard_protect)));
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_warning, "Authentication failed \ufffd we can\ufffdt link Alex's DropBox",
                    DashboardActionType.DROPBOX_AUTH_FAILED, true, getString(ResourceIds.StringRes.dashboard_retry)));
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_warning, "We can\ufffdt sync 10 files from Alex's Google Drive",
                    DashboardActionType.GOOGLEDRIVE_AUTH_FAILED, true, getString(ResourceIds.StringRes.dashboard_retry)));
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_warning, "We can\ufffdt download from Alex's Google Drive",
                    DashboardActionType.REMOTE_DEV_DOWNLOAD_FAILED, true, getString(ResourceIds.StringRes.dashboard_retry)));
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_info, "We can\ufffdt remove DCIM from Alex's Android",
                    DashboardActionType.MONITOR_REMOVE_FAILED, true, getString(ResourceIds.StringRes.dashboard_retry)));
            actionItems.add(new DashboardAction(ResourceIds.DrawableRes.icon_dashboard_list_info, "We can\ufffdt share IMG403123.JPG from Alex's Google Drive",
                    DashboardActionType.SHARE_FAILED, true, getString(ResourceIds.StringRes.dashboard_retry)));

            // Recent entries use the text-only DashboardAction constructor.
            recentItems.add(new DashboardAction("Linked Alex's Facebook"));
            recentItems.add(new DashboardAction("Synced 100/1000 files from Alex's Drop Box"));
            recentItems.add(new DashboardAction("Synced 10/20 files from Alex's Dropbox account"));
            recentItems.add(new DashboardAction("Shared IMG403123.JPG from Alex's Laptop with WhatsApp"));
            recentItems.add(new DashboardAction("Downloaded 15 files from Alex's Facebook"));
            recentItems.add(new DashboardAction("Screenshots added to monitored locations"));
            recentItems.add(new DashboardAction("Pictures removed from monitored locations"));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so the view updates inside showDashboard are
            // allowed here.
            showDashboard();
        }
    }


    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initMenu receives both the layout and this activity as its MenuItemListener; initViews
        // must come after it so that the layout's views exist.
        super.initMenu(ResourceIds.LayoutRes.activity_dashboard, this);
        initViews();
        setupHeader();
        // The serial executor runs tasks one at a time in submission order, so loads do not
        // overlap.
        new LoadDashboardTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Undoes the fade-out done when a bar was tapped, but only once data exists; before the
        // first load the section stays hidden.
        if(dataLoaded) {
            bottomSection.setVisibility(View.VISIBLE);
        }
    }
}
