/*
 * Shows a dashboard screen for one device. onCreate builds the layout and side menu, finds the
 * views, titles the header from a BarGraphData passed in the intent, and then runs
 * LoadDashboardTask on the serial executor. The task fills actionItems and recentItems on a
 * background thread. Back on the UI thread, showContent hands those lists to the two list
 * fragments, fades in the bottom section and the graph background, and shows the pie chart 900 ms
 * later. The dataShown flag records that content was shown, so onResume can restore the bottom
 * section that the pie chart's next arrow hides when it opens the clean view.
 */
package com.zenrivio.xd1ui.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds.ColorRes;
import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.data.BarGraphData;
import com.zenrivio.xd1ui.data.DashboardAction;
import com.zenrivio.xd1ui.data.DashboardActionType;
import com.zenrivio.xd1ui.view.DashBoardListSectionFragment;
import com.zenrivio.xd1ui.view.DashBoardPieChartView;
import com.zenrivio.xd1ui.view.DashBoardTopSpaceSection;
import com.zenrivio.xd1ui.view.HeaderView;

import java.util.ArrayList;

public class ActivityDashboardDataView extends AnimatedBaseActivity implements OnClickListener, MenuBaseActivity.MenuItemListener {

	private HeaderView headerView;
	private DashBoardTopSpaceSection topSpaceSection;
	private DashBoardListSectionFragment actionSection;
	private DashBoardListSectionFragment recentActivitySection;
	private View bottomSection;
	private DashBoardPieChartView pieChart;
	private View graphSection;
	
	/**
	 * Filled by LoadDashboardTask on a worker thread and read by showContent on the UI thread
	 * afterwards; the task clears both lists first, so a rerun does not duplicate entries.
	 */
	private ArrayList<DashboardAction> actionItems = new ArrayList<DashboardAction>();
	private ArrayList<DashboardAction> recentItems = new ArrayList<DashboardAction>();
	/**
	 * Read from the "extra.bar.data" intent extra in initViews, and setupHeader dereferences it
	 * with no null check, so the launching intent must carry it.
	 */
	private BarGraphData barGraphData = null;
	
	private void initViews() {
		barGraphData = (BarGraphData)getIntent().getSerializableExtra("extra.bar.data");
		headerView = (HeaderView) findViewById(IdRes.headerView);
		
		topSpaceSection = (DashBoardTopSpaceSection) findViewById(IdRes.spaceSection);
		pieChart = (DashBoardPieChartView) findViewById(IdRes.pieChartContainer);
		bottomSection = findViewById(IdRes.bottomSection);
		graphSection = findViewById(IdRes.graphSection);
		
		// Both list sections are created in code with their section titles and attached to their
		// containers here, but they get items only later, in showContent.
		actionSection = new DashBoardListSectionFragment(
				getString(StringRes.dashboard_action_required));
		recentActivitySection = new DashBoardListSectionFragment(
				getString(StringRes.dashboard_recent_activity));
		
		addFragment(IdRes.fragmentContainerAction, actionSection);
		addFragment(IdRes.fragmentContainerRecentActivity, recentActivitySection);
		
		// The bottom section stays invisible until data loads, so that showContent can fade it in.
		bottomSection.setVisibility(View.INVISIBLE);
		topSpaceSection.show();
		// The chart's next arrow opens the clean view through cleanClickListener.
		pieChart.arrowNext.setOnClickListener(cleanClickListener);
	}
	
	private void setupHeader() {
		Drawable[] rightButtons = new Drawable[]{loadDrawable(DrawableRes.nav_icon_more)};
		// The device name is filled into the title template, then "'s " and the device type name
		// are appended, so a template result X gives "X's " followed by the type name.
		String title = StringUtils.formatTemplate(
				getString(StringRes.dashboard_head_pie_chart),
				new String[]{barGraphData.getDeviceName()}
				) + "'s " + barGraphData.getDeviceTypeName();
		headerView.setHeader(
				loadDrawable(DrawableRes.backarrowheading), 
				title, 
				false, 
				rightButtons, headerListener);
	} 
	
	/**
	 * Opens the clean view, then hides the top space and fades out the bottom section; when the
	 * user returns, onResume makes the bottom section visible again if data had been shown.
	 */
	private OnClickListener cleanClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), ActivityDashboardCleanView.class);
			startActivity(intent);
			
			topSpaceSection.hide();
			animateFade(bottomSection, false);
		}
	};
	
	private void showContent() {
		// Set before the animations start, so onResume can restore the bottom section even if the
		// activity pauses while they run.
		dataShown = true;
		
		topSpaceSection.setValues(5, 1, true);
		actionSection.setItems(actionItems);
		recentActivitySection.setItems(recentItems);
		bottomSection.setVisibility(View.VISIBLE);
		
		// The chart is hidden while the section background animates from 0 (fully transparent) to
		// the theme colour over 900 ms; ArgbEvaluator interpolates each colour channel rather than
		// the packed integer, which would flash unrelated colours.
		pieChart.setVisibility(View.INVISIBLE);
		
		ObjectAnimator anim = ObjectAnimator.ofInt(graphSection, "backgroundColor",
			0, getResources().getColor(ColorRes.dash_graph_section_bg));
		anim.setDuration(900);
		anim.setEvaluator(new ArgbEvaluator());
		anim.start();
		
		animateFade(bottomSection, true);
		pieChart.showSelectedDevice();
		
		Handler handler = new Handler();

        // Create runnable for posting
        final Runnable r = new Runnable() {
            public void run() {
            	pieChart.setVisibility(View.VISIBLE);
            	pieChart.showChart();
            }
        };

        // The 900 ms delay matches the background animation, so the chart appears once the colour
        // has settled.
        handler.postDelayed(r, 900);
	}
	
	
	/**
	 * doInBackground routes to loadDashboardData and onPostExecute routes to onLoaded, so the
	 * lists are filled off the UI thread and the views are updated on it.
	 */
	private class LoadDashboardTask extends AsyncTask<Void, Void, Void> {

		protected Void loadDashboardData(Void... page) {
			try {
				actionItems.clear();
				recentItems.clear();
				
				// getting dashboard action items
				Thread.sleep(100);
				actionItems.add(new DashboardAction(
						  DrawableRes.icon_dashboard_list_info, 
						  "Duplicates found on Alex's iPhone",
						  DashboardActionType.DUPLICATE, 
						  true,
						  getString(StringRes.dashboard_manage)
						));
				actionItems.add(new DashboardAction(
						  DrawableRes.icon_dashboard_list_warning, 
						  "Sync failed from Alex's Dropbox " + 
						  "due to authentication failure.", 
						  DashboardActionType.DROPBOX_AUTH_FAILED,
						  true,
						  getString(StringRes.dashboard_retry)
						));
				actionItems.add(new DashboardAction(
						  DrawableRes.icon_dashboard_list_info, 
						  "Top Backup and Duplicate info",		
						  DashboardActionType.DUPLICATE,
						  true,
						  getString(StringRes.dashboard_get)
						));
				
				// getting dashboard recent actions
				recentItems.add(new DashboardAction(
						"1.5 GB of data added to Alex's Dropbox account"
						));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onLoaded(Void result) {
			// Calls the AsyncTask base onPostExecute directly, because this class's own
			// onPostExecute override is what routes here.
			super.onPostExecute(result);
			showContent();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadDashboardData(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onLoaded(result);
		}		
	}
	
	private HeaderView.HeaderActionListener headerListener = new HeaderView.HeaderActionListener() {
		
		@Override
		public void onBackClicked() {
			finish();
		}
		
		@Override
		public void onRightButtonClicked(int index, View v) {}
	};
	

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initMenu(LayoutRes.activity_dashboard_data_view,this);
		initViews();
		setupHeader();
		
		// SERIAL_EXECUTOR makes this task wait behind any other tasks already queued on the shared
		// serial executor.
		new LoadDashboardTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	private boolean dataShown = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the bottom section hidden by cleanClickListener, but only once content has
		// loaded; before that it stays invisible so showContent can fade it in.
		if(dataShown) {
			bottomSection.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public int getSelectedPosition() {
		// Reported to the menu base as this screen's selected position.
		return 3;
	}

	@Override
	public void onMenuItemSelected(String selection) {		
		// Menu choices are passed by their text to NavigationManager.
		NavigationManager.getInstance(getApplicationContext()).navigate(selection);
	}
}
