/*
 * Shows a Devices tab and an Accounts tab over a ViewPager backed by SourcePagerAdapter, and keeps
 * the two in step. Swiping the pager selects the matching tab, and choosing a tab moves the pager
 * with a slide animation. highlightTab colours the current tab. A local connectivity broadcast
 * hides progress and toggles the error banner. onCreate also starts a GetDevicesTask, whose result
 * is not handled in this class.
 */
package com.zenrivio.xd1ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;
import com.zenrivio.xd1ui.view.SourcePagerAdapter;

public class SourcesTab extends MenuBaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, TabHost.OnTabChangeListener,
		TabHost.TabContentFactory, MenuBaseActivity.MenuItemListener {
	private static final String TAG = SourcesTab.class.getSimpleName();
	private ViewPager viewPager;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private SourcePagerAdapter pagerAdapter;
	private ImageView menuButton;
	private RelativeLayout errorLayout;
	private TextView errorTextView;

	/**
	 * Works like the receiver in Sources, but it hides progress on every broadcast, including one
	 * without extras.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogRouter.debug(TAG, "onReceive:" + intent);
			Bundle bundle = intent.getExtras();
			hideProgress();
			if (bundle != null) {
				boolean isErrorOccurred = bundle.getBoolean(
						"c0nnectst@t", false);
				if (isErrorOccurred) {
					errorLayout.setVisibility(View.VISIBLE);
				} else {
					errorLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Gives an animation a 1000 ms duration that speeds up as it runs.
	 */
	private Animation applyAnimationSettings(final Animation anime) {
		anime.setDuration(1000);
		anime.setInterpolator(new AccelerateInterpolator());
		return anime;
	}

	private void addTab(final SourcesTab activity, final TabHost host,
			final TabHost.TabSpec spec) {
		// This activity is the TabContentFactory, so each tab's content comes from
		// createTabContent.
		spec.setContent(this);
		host.addTab(spec);
	}

	/**
	 * The tab at index gets the colour resource and every other tab gets #2F4F4F. All caps is
	 * turned off for every tab. Each tab child must contain an android.R.id.title TextView.
	 */
	private void highlightTab(final int index) {
		for (int i = 0; i < tabWidget.getChildCount(); ++i) {
			TextView textView = (TextView) tabWidget.getChildAt(i)
					.findViewById(android.R.id.title);
			textView.setAllCaps(false);
			if (index == i)
				textView.setTextColor(getResources().getColor(
						ResourceIds.ColorRes.intel_blue));
			else
				textView.setTextColor(Color.parseColor("#2F4F4F"));
		}
	}

	private void bindViews() {
		viewPager = (ViewPager) findViewById(IdRes.viewpager);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		tabHost.setup(); // Call to setup() is a must before adding tabs

		addTab(this, tabHost, tabHost.newTabSpec("Devices")
				.setIndicator("Devices"));
		addTab(this, tabHost, tabHost.newTabSpec("Accounts").setIndicator(
				"Accounts"));

		tabHost.setOnTabChangedListener(this);
		// Tab 0 is highlighted at start to match the pager's first page.
		highlightTab(0);

		menuButton = (ImageView) findViewById(IdRes.MainMenu);
		menuButton.setOnClickListener(this);
		errorLayout = (RelativeLayout) findViewById(IdRes.errorgeneral);
		errorTextView = (TextView) findViewById(IdRes.error_popup);
		errorTextView.setText(StringRes.please_check_internetconnection);
	}

	/**
	 * Moves the view from one parent width to the right back to its own position.
	 */
	private Animation slideInAnimation() {
		return applyAnimationSettings(new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f));
	}

	/**
	 * Moves the view from its own position to one parent width to the left.
	 */
	private Animation slideOutAnimation() {
		return applyAnimationSettings(new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f));
	}

	/**
	 * Sets the banner from a direct network check and hides any progress.
	 */
	private void updateErrorView() {
		hideProgress();
		if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			errorLayout.setVisibility(View.GONE);
		}
	}

	private void registerConnectivityReceiver() {
		try {
			LocalBroadcastManager
					.getInstance(getApplicationContext())
					.registerReceiver(
							connectivityReceiver,
							new IntentFilter("c0nnect!v!tyst@t"));
		} catch (Exception e) {
			LogRouter.info(TAG, "Error while registering mReceiver" + e);
		}
	}

	private void unregisterConnectivityReceiver() {
		try {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			LogRouter.info(TAG, "Error while unregistering mReceiver" + e);
		}
	}

	@Override
	public int getSelectedPosition() {
		return 3;
	}

	@Override
	public void onMenuItemSelected(String menu_item) {
		closeMenu();
		String strCurrentSelectedMenu = getResources().getString(
				StringRes.SOURCES);
		if (!menu_item.equals(strCurrentSelectedMenu)) {
			NavigationManager.getInstance(getApplicationContext()).navigate(
					menu_item);
		}
	}

	@Override
	public View createTabContent(final String tag) {
		// Returns a new TextView for each tag. The tag itself is not used.
		final TextView textView = new TextView(this);
		textView.setText("Content for tab with tag " + "HI");
		return textView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same handling as in Sources: only result 30001 for request 20001 closes this screen and
		// opens the gallery.
		if ((requestCode == 20001)
				&& (resultCode == 30001)) {
			finish();
			ActivityLauncher.startGallery(getApplicationContext(), 0, false);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.MainMenu)
			openMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsManager.getInstance(getApplicationContext())
				.trackActivityStart(this);
		super.initMenu(LayoutRes.sources_tab, this);
		bindViews();
		pagerAdapter = new SourcePagerAdapter(getSupportFragmentManager());

		// The adapter and listener go on after bindViews, because bindViews is where viewPager is
		// found.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		updateErrorView();
		registerConnectivityReceiver();
		GetDevicesTask devicesTask = new GetDevicesTask(getApplicationContext());
		// This task is not subclassed, so this screen does not receive its result.
		devicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterConnectivityReceiver();
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	/**
	 * On each scroll callback the tab is set to the pager's current item. That call triggers
	 * onTabChanged, which moves the pager to the same index.
	 */
	@Override
	public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
		int selectedItem = viewPager.getCurrentItem();
		tabHost.setCurrentTab(selectedItem);
	}

	@Override
	public void onPageSelected(final int position) {
		// The tab highlight follows the selected page.
		highlightTab(position);
	}

	@Override
	public void onTabChanged(final String tabId) {
		// Tab 0 (Devices) slides out and the other tab (Accounts) slides in. The pager is then
		// moved to the same index, so choosing a tab switches the page.
		int selectedItem = tabHost.getCurrentTab();
		if (0 == selectedItem) {
			tabHost.getCurrentView().setAnimation(slideOutAnimation());
		} else {
			tabHost.getCurrentView().setAnimation(slideInAnimation());
		}

		viewPager.setCurrentItem(selectedItem);

	}
}
