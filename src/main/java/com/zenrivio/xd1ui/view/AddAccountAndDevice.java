/*
 * Draws a collapsible card that shows how far the user has got in linking devices and accounts,
 * placing five category icons and their connector views around a progress circle. refreshAll turns
 * the linked-device list from SyncStateManager into five sorted category lists and binds them to
 * the icons. onGlobalLayout then positions the icons, connectors and tooltips from the circle's
 * measured size. setExpanded drives a chain of delayed Handler posts and a Timer that reveal the
 * icons one by one, then the connectors, status text and tooltips. Taps on icons open link,
 * download, Facebook or Dropbox flows, and a Dropbox login finishes when the host calls onResume.
 */
package com.zenrivio.xd1ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.dropbox.DropBoxFileFetcher;
import com.zenrivio.source.facebook.NetworkUtil;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1ui.activities.FacebookLoginFragmentActivity;
import com.zenrivio.xd1ui.activities.SourcesTab;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.AddAccountType;
import com.zenrivio.xd1ui.data.ItemListComparator;
import com.zenrivio.xd1ui.data.AddAccountItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AddAccountAndDevice extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final String TAG = AddAccountAndDevice.class.getSimpleName();

	/**
	 * Public so the host can read them; collapseLayout.isShown() is also the check every delayed
	 * step makes before it goes on animating.
	 */
	public RelativeLayout collapseLayout;
	public RelativeLayout mainLayout;

	private RelativeLayout remindLaterLayout;
	private RelativeLayout headerLayout;
	/**
	 * Set by startDropboxLogin and read once by onResume, so the session is only checked after a
	 * login was started here.
	 */
	private boolean mDropboxAuthPending;
	private AppKeyPair mAppKeyInfo;
	private DropboxAPI<AndroidAuthSession> mApi;

	RelativeLayout deviceLayout;

	private ImageView downArrow, upArrow;
	private TextView pcTipText, phoneTipText, tabletTipText;

	private View rightView, belowView, leftOneView, leftTopOneView,
			leftTwoView, leftTopTwoView, topView, topRightView;

	AddDeviceIcon belowIcon, rightIcon, topIcon, leftOneIcon, leftTwoIcon;

	AddAccountItem pcItem, mobileItem, tabletItem, facebookItem, dropboxItem,
			driveItem;

	/**
	 * Five category lists in ItemListComparator order; index i is bound to deviceIcons index i,
	 * which also picks the positionTip case and the reveal step in showNextIcon.
	 */
	private ArrayList<ArrayList<AddAccountItem>> mItemCategories = new ArrayList<ArrayList<AddAccountItem>>();
	private ArrayList<AddDeviceIcon> deviceIcons = new ArrayList<AddDeviceIcon>();

	private AddAccountCircleView circleView;

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Pixel nudges added to connector margins in onGlobalLayout.
	 */
	private int leftOffset = -4, topOffset = 4;

	/**
	 * Starts true and stays so until buildDeviceCards recomputes it; updateVisibility hides the
	 * card while it is true.
	 */
	private boolean  multipleDevices = true;
	/**
	 * Reset to false and recomputed on every buildDeviceCards; onGlobalLayout and animateTooltips
	 * use them to decide which tooltips appear.
	 */
	boolean mobileDone = false, pcDone = false, tabletDone=false, hasPc = false, hasTablet = false, hasMobile = false;

	TextView statusText;
	ImageView smileyIcon;
	/**
	 * Index of the last category, in sorted order, that holds an added item; 0 when none does. It
	 * selects both the circle progress step and the status text.
	 */
	int progressIndex;
	TranslateAnimation tooltipAnimation;
	ScaleAnimation scaleAnimation;
	AlphaAnimation alphaAnimation;

	/**
	 * Only the Timer stored here may advance the reveal sequence; replaced or cancelled timers
	 * stop themselves on their next tick.
	 */
	Timer timer;
	int timerStep;

	ArrayList<AddAccountItem> mobileList, pcList, tabletList, cloudList, facebookList;

	private AddDeviceIcon.DeviceActionListener iconListener = new AddDeviceIcon.DeviceActionListener() {
		
		private String[] downloadUrls = new String[] { "https://download-portal.example/Download.aspx" };
		private String[] pcDownloadUrls = downloadUrls;
		
		// An added item that is linkable opens the link screen; every other case, added or not,
		// shows the download dialog with the given URLs.
		private void handleItemClick(AddAccountItem item, String[] urls) {
			if (item.isAdded()) {
				if (item.isLinkable()) {
					openLinkDevice();
				} else {
					showDownloadDialog(context, urls);
				}
			} else {
				showDownloadDialog(context, urls);
			}
		}

		@Override
		public void onTablet(AddAccountItem item) {
			handleItemClick(item, downloadUrls);
		}

		@Override
		public void onPc(AddAccountItem item) {
			handleItemClick(item, pcDownloadUrls);
		}

		@Override
		public void onMobile(AddAccountItem item) {
			handleItemClick(item, downloadUrls);
		}

		@Override
		public void onFacebook(AddAccountItem item) {
			startFacebookLogin();
		}

		@Override
		public void onDropbox(AddAccountItem item) {
			// Toggles the card closed (or open) before the Dropbox auth screen starts, as
			// startFacebookLogin does for Facebook.
			setExpanded(!collapseLayout.isShown(), true);
			startDropboxLogin();
		}

	};
	/**
	 * Set by onGlobalLayout once positions have been computed on a pass that began with a nonzero
	 * circleLeft.
	 */
	private boolean circlePositionSet = false;
	int circleLeft;

	private  BroadcastReceiver cloudStatusReceiver = new BroadcastReceiver() {
		
		private void showToast(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			Bundle extras = intent.getExtras();
			if(extras!=null){
				String code = extras.getString("code");
				int cloudType = extras.getInt("cloudType");
				try {
					if(code !=null){
						if(code.equalsIgnoreCase("Success")){
							
							// 6 is the Dropbox cloud type
							if(cloudType == 6){
								showToast(AddAccountAndDevice.this.context.getResources().getString(ResourceIds.StringRes.DropBox_account_Success));
							}
							
						}else if(code.equalsIgnoreCase("Exists")){
							LogRouter.debug(AddAccountAndDevice.TAG, "Dropbox account exists");
							showToast(AddAccountAndDevice.this.context.getResources().getString(ResourceIds.StringRes.Cloud_account_fail));
						}
					}else{
						showToast(AddAccountAndDevice.this.context.getResources().getString(ResourceIds.StringRes.DropBox_account_error));
					}
					
				} catch (Exception e) {
					ExceptionLogger.logException(TAG, e);
				}
				
			}else{
				showToast(AddAccountAndDevice.this.context.getResources().getString(ResourceIds.StringRes.DropBox_account_error));
			}
			
		}
	};

	public AddAccountAndDevice(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		context = ctx;
		// Counts a screen view each time the view is built, including from layout inflation.
		com.zenrivio.analytics.google.AnalyticsManager.getInstance(ctx.getApplicationContext())
		.trackScreenView("Add Device progress");
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates with attachToRoot true, so the layout's children become children of this
		// RelativeLayout and findViewById below searches them.
		inflater.inflate(ResourceIds.LayoutRes.add_account_device_layout, this,
				true);

		downArrow = (ImageView) findViewById(ResourceIds.IdRes.add_device_acct_downarrow);	
		
		phoneTipText = (TextView) findViewById(ResourceIds.IdRes.add_device_tool_tip_text_phone);
		pcTipText = (TextView) findViewById(ResourceIds.IdRes.add_device_tool_tip_text_pc);
		tabletTipText = (TextView) findViewById(ResourceIds.IdRes.add_device_tool_tip_text_tablet);
		statusText = (TextView) findViewById(ResourceIds.IdRes.add_device_acct_status);
		smileyIcon = (ImageView) findViewById(ResourceIds.IdRes.add_device_acct_smiley);
		// The view lookups, listeners and data load below run only on a device, so the layout
		// editor preview shows just the inflated XML.
		if (!isInEditMode()) {

			 downArrow = (ImageView) findViewById(ResourceIds.IdRes.add_device_acct_downarrow);
			upArrow = (ImageView) findViewById(ResourceIds.IdRes.add_device_acct_uparrow);

			collapseLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.add_device_acct_collapse_layout);
			remindLaterLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.add_device_acct_remind_later_layout);
			headerLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.add_device_acct_header_layout);
			mainLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.add_device_acct_main_layout);
			deviceLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.add_device_acct_relative);

			headerLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The header and the down arrow only toggle while the remind-later row is
					// visible, which setExpanded leaves true only after a collapse; the up arrow
					// below toggles unconditionally.
					if (remindLaterLayout.getVisibility() == View.VISIBLE) {
						setExpanded(!collapseLayout.isShown(), true);
						refreshAll();
					}
					
				}
			});	
			TextView remindTextView = (TextView) findViewById(ResourceIds.IdRes.add_device_acct_remind_later);
			remindTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					collapseCard();
					// Stores the click time; updateVisibility later uses it to hide the card for
					// part of each week.
					SyncStateManager.getInstance(context).setLastReminderClick();
				}
			});


			// Connector views start invisible and are revealed by showFinalViews according to
			// progress.
			rightView = findViewById(ResourceIds.IdRes.add_device_acct_view_right);
			rightView.setVisibility(View.INVISIBLE);
			belowView = findViewById(ResourceIds.IdRes.add_device_acct_view_below);
			belowView.setVisibility(View.INVISIBLE);
			leftOneView = findViewById(ResourceIds.IdRes.add_device_acct_view_left_one);
			leftOneView.setVisibility(View.INVISIBLE);
			leftTopOneView = findViewById(ResourceIds.IdRes.add_device_acct_view_left_top_one);
			leftTopOneView.setVisibility(View.INVISIBLE);
			leftTwoView = findViewById(ResourceIds.IdRes.add_device_acct_view_left_two);
			leftTwoView.setVisibility(View.INVISIBLE);
			leftTopTwoView = findViewById(ResourceIds.IdRes.add_device_acct_view_left_top_two);
			leftTopTwoView.setVisibility(View.INVISIBLE);
			topView = findViewById(ResourceIds.IdRes.add_device_acct_view_top);
			topView.setVisibility(View.INVISIBLE);
			topRightView = findViewById(ResourceIds.IdRes.add_device_acct_view_top_right);
			topRightView.setVisibility(View.INVISIBLE);

			circleView = (AddAccountCircleView) findViewById(ResourceIds.IdRes.add_device_acct_circle);
			// Icon and tooltip positions depend on the circle's measured size, so they are set in
			// onGlobalLayout rather than here.
			circleView.getViewTreeObserver().addOnGlobalLayoutListener(this);

			belowIcon = (AddDeviceIcon) findViewById(ResourceIds.IdRes.add_device_acct_icon_below);
			rightIcon = (AddDeviceIcon) findViewById(ResourceIds.IdRes.add_device_acct_icon_right);
			topIcon = (AddDeviceIcon) findViewById(ResourceIds.IdRes.add_device_acct_icon_top);
			leftOneIcon = (AddDeviceIcon) findViewById(ResourceIds.IdRes.add_device_acct_icon_left_one);
			leftTwoIcon = (AddDeviceIcon) findViewById(ResourceIds.IdRes.add_device_acct_icon_left_two);

			downArrow.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (remindLaterLayout.getVisibility() == View.VISIBLE) {
						setExpanded(!collapseLayout.isShown(), true);
						refreshAll();
					}
					
				}
			});
			
			upArrow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setExpanded(!collapseLayout.isShown(), true);
				}
			});

			// Builds mItemCategories and the pc, mobile and tablet lists before the first layout
			// pass; onGlobalLayout looks these lists up by identity for tooltips, so refreshAll
			// must have run first.
			refreshAll();
		}

	}


	/**
	 * Adds only one parent level: a view at left 20 inside a parent at left 100 gives 120;
	 * ancestors further up are not counted.
	 */
	private int getAbsoluteLeft(View myView) {
		int absLeft = 0;
		if (myView.getParent() == myView.getRootView()) {
			absLeft = myView.getLeft();
		} else {
			int relLeft = myView.getLeft();
			int parentLeft = ((View) myView.getParent()).getLeft();
			absLeft = relLeft + parentLeft;
		}
		return absLeft;
	}

	private String getStringRes(int res) {
		return context.getResources().getString(res);
	}
	

	
	/**
	 * Picks a string by count: 1 uses addedRes with "1", 3 uses addedMoreRes with "3", and 0 or
	 * below uses defaultRes filled with deviceName.
	 */
	private String getDeviceCountText(int addedRes, int addedMoreRes, int defaultRes, String deviceName, int deviceCount) {
		String text = "";
		if (deviceCount > 0) {
			if (deviceCount == 1) {
				text = StringUtils.formatTemplate(getStringRes(addedRes), new String[]{""+deviceCount});
			} else {
				text = StringUtils.formatTemplate(getStringRes(addedMoreRes), new String[]{""+deviceCount});
			}
		} else {
			text = StringUtils.formatTemplate(getStringRes(defaultRes), new String[]{deviceName});
		}
		return text;
	}


	/**
	 * Same one-level sum as getAbsoluteLeft, for the top edge.
	 */
	private int getAbsoluteTop(View myView) {
		int absTop = 0;
		if (myView.getParent() == myView.getRootView()) {
			absTop = myView.getTop();
		} else {
			int relTop = myView.getTop();
			int parentTop = ((View) myView.getParent()).getTop();
			absTop = relTop + parentTop;
		}
		return absTop;
	}
	

	/**
	 * Slides the header up by its own height over 700 ms, then sets it GONE after the same 700 ms
	 * so it does not snap back when the animation ends.
	 */
	private void animateHeaderOut(float start, float end) {
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, start,
				Animation.RELATIVE_TO_SELF, end);
		anim.setDuration(700);
		anim.setInterpolator(new AccelerateInterpolator());
		headerLayout.startAnimation(anim);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				headerLayout.setVisibility(GONE);
			}
		}, 700);
	}

	/**
	 * Offsets are fractions of the card's own height: -1 to 0 slides it down into place, 0 to -1
	 * slides it up out of view.
	 */
	private void animateCollapseLayout(float start, float end) {
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, start,
				Animation.RELATIVE_TO_SELF, end);
		anim.setDuration(700);
		anim.setInterpolator(new AccelerateInterpolator());
		RelativeLayout collapseCard = (RelativeLayout) findViewById(ResourceIds.IdRes.add_device_acct_collapse_layout);
		collapseCard.startAnimation(anim);

	}

	
	/**
	 * deviceTypeIndex is the category's position in mItemCategories, so the switch cases 0 to 4
	 * follow the initDeviceIcons order top, right, below, leftOne, leftTwo. The tip is placed one
	 * tip-height above that icon's margins and left invisible; animateTooltips shows it.
	 */
	private void positionTip(int deviceTypeIndex, TextView tv, String tip) {
		
		MarginLayoutParams lp = (MarginLayoutParams) tv.getLayoutParams();
		tv.setText(tip);
		
		switch (deviceTypeIndex) {
			case 0:
				// Uses the icon margins set earlier in the same onGlobalLayout pass; before that
				// pass these fields are null.
				lp.setMargins(topIconMargins.leftMargin, topIconMargins.topMargin- tv.getHeight(), 0, 0);
				break;
			case 1:
				lp.setMargins(rightIconMargins.leftMargin, rightIconMargins.topMargin - tv.getHeight(), 0, 0);
				break;
			case 2:
				lp.setMargins(belowIconMargins.leftMargin + tv.getWidth()/3*2 , belowIconMargins.topMargin
						- tv.getHeight(), 0, 0);
				break;
			case 3:
				lp.setMargins(leftOneIconMargins.leftMargin, leftOneIconMargins.topMargin
						- tv.getHeight(), 0, 0);
				break;
			case 4:
				lp.setMargins(leftTwoIconMargins.leftMargin, leftTwoIconMargins.topMargin
						- tv.getHeight(), 0, 0);
				break;
			default:
				break;
			
		}
		tv.setVisibility(View.INVISIBLE);
	}
	

	
	/**
	 * A match needs the same type ignoring case and an equal non-null name, so two Dropbox entries
	 * with the same account name count once.
	 */
	private static boolean containsDevice(LinkedDeviceInfo query, ArrayList<LinkedDeviceInfo> devices) {
		
		if (query == null || devices==null) {
			return false;
		}
			
		for (LinkedDeviceInfo device : devices) {
			if (device.mDeviceType.toLowerCase(Locale.US) != null) {
				if (device.mDeviceType.toLowerCase(Locale.US).equals(query.mDeviceType.toLowerCase(Locale.US))) {
					if (device.mDeviceName != null && device.mDeviceName.equals(query.mDeviceName)) {
						return true;
					}
				}
			}
		}
		return false;	
	}

	
	/**
	 * Matches the first column of each SourceFactory.SOURCES row, ignoring case.
	 */
	private static boolean isCloudSource(String device) {
		boolean result = false;
		final String[][] SOURCES = SourceFactory.SOURCES;
			for (String[] source : SOURCES) {
			if (source[0].equalsIgnoreCase(device)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void refreshDeviceList() {
		buildDeviceCards();
	}
	
	/**
	 * Replaces the owner-name user id and name with the account's display name and email when
	 * those are non-empty. On a DropboxException, the exception is logged and finishAuthentication
	 * is still called with the owner-name values.
	 */
	private void finishDropboxAuth(SourceToken credentials, ISource source) {
		
		
		// Nothing happens when credentials is null, so finishAuthentication is not called at all.
		if (credentials != null) {
			try {
				
				// Runs on the worker thread started by handleDropboxSession, not on the UI thread.
				DropboxAPI.Account dbAccount = mApi.b();

				if (dbAccount != null) {
					if (!TextUtils.isEmpty(dbAccount.displayName)) {
						credentials.setUserId(dbAccount.displayName);
					}
					if (!TextUtils.isEmpty(dbAccount.email)) {
						credentials.setUserName(dbAccount.email);
					}
				}
				source.finishAuthentication(credentials);

			} catch (DropboxException e) {
				ExceptionLogger.logException(TAG, e);
				source.finishAuthentication(credentials);
			}
		}
	}    
	
	/**
	 * Rebuilds every category list from scratch, so items created by an earlier call are replaced
	 * and the flags re-derived.
	 */
	private void buildDeviceCards() {
		
		mItemCategories.clear();
		hasMobile = hasPc = hasTablet = mobileDone = pcDone = tabletDone = false;
		SyncStateManager syncState = SyncStateManager.getInstance(context);
		boolean hasDropbox = false;
		boolean hasGoogleDrive = false;
		int mobileCount = 0;
		int facebookCount = 0;
		int tabletCount = 0;
		
		HashMap<String, Integer> deviceSizes = new HashMap<String, Integer>();
		HashMap<String, Integer> deviceStatuses = new HashMap<String, Integer>();
		HashMap<String, Boolean> deviceTypeIsCurrentDevice = new HashMap<String,Boolean>();
		HashMap<String, String> deviceTypeToDescription = new HashMap<String,String>();
		
		// Cast to ArrayList: getLinkedDevices must return an ArrayList or this throws
		// ClassCastException.
		ArrayList<LinkedDeviceInfo> devices = (ArrayList<LinkedDeviceInfo>) syncState.getLinkedDevices();
		ArrayList<LinkedDeviceInfo> filteredDevices = new ArrayList<LinkedDeviceInfo>();
		ArrayList<LinkedDeviceInfo> cloudDevices = new ArrayList<LinkedDeviceInfo>();
		int nonCloudPendingDeviceCount = 0;
		int cloudPendingDeviceCount = 0;
		
		for (LinkedDeviceInfo info : devices) {
			
			// Status 3 entries are skipped entirely: they are not counted, listed or given a
			// tooltip.
			if(info.mDeviceStatus == 3){
				continue;
			}
			
			//CloudSource Devices
			if (isCloudSource(info.mDeviceType)) {
				info.mIsCloud = true;
				
				if(info.mDeviceStatus == 2){
					//show only pending, hide linked
					continue;
					
				}else{
					cloudPendingDeviceCount++;
					
					// Devices on either password-changed list have their status forced to 0 before
					// counting, so the stored status for that type becomes 0.
					if(NetworkUtil.password_changed_userList !=null && NetworkUtil.password_changed_userList.contains(info.mDeviceId)){
							info.mDeviceStatus = 0;
						}
						
					if(info.mDeviceType!=null && info.mDeviceType.equalsIgnoreCase("Dropbox") && DropBoxFileFetcher.password_changed_DropBox_DeviceIdList!=null && DropBoxFileFetcher.password_changed_DropBox_DeviceIdList.contains(info.mDeviceId)){
						info.mDeviceStatus = 0;
					}
						
					
					// Cloud entries are deduplicated by type and name; the per-type status kept is
					// that of the last distinct entry seen.
					if (!containsDevice(info, cloudDevices)) {
						cloudDevices.add(info);
						int size = 0;
						if (deviceSizes.containsKey(info.mDeviceType.toLowerCase(Locale.US))) {
							size = deviceSizes.get(info.mDeviceType.toLowerCase(Locale.US));
						}
						deviceSizes.put(info.mDeviceType.toLowerCase(Locale.US), size + 1);
						deviceStatuses
								.put(info.mDeviceType
										.toLowerCase(Locale.US),
										info.mDeviceStatus);
					}
				}		
			}
			// Non Cloud Devices
			else {
				info.mIsCloud = false;
				filteredDevices.add(info);
				
				// The entry for this device with status 2 always sets the type's description to
				// the tooltip text, overwriting any link text set by an earlier entry of that
				// type.
				if (info.mDeviceStatus == 2
						&& info.mDeviceId.equalsIgnoreCase(syncState
								.getCachedDeviceId())) {

					deviceTypeToDescription.put(
							info.mDeviceType.toLowerCase(Locale.US), 
							getResources().getString(ResourceIds.StringRes.add_device_tooltip_text));
				} else {
					if(info.mDeviceStatus == 1){
						nonCloudPendingDeviceCount++;
					}
					
					// Other entries set the link-device text only if the type has no description
					// yet, so it never overwrites.
					if (!deviceTypeToDescription.containsKey(info.mDeviceType.toLowerCase(Locale.US))) {
						deviceTypeToDescription.put(
								info.mDeviceType.toLowerCase(Locale.US), 
								getResources().getString(ResourceIds.StringRes.feedback_link_device));
					}
				}
				
				int size = 0;
				if (deviceSizes.containsKey(info.mDeviceType.toLowerCase(Locale.US))) {
					size = deviceSizes.get(info.mDeviceType.toLowerCase(Locale.US));
				}
				deviceSizes.put(info.mDeviceType.toLowerCase(Locale.US), size + 1);
				
				// The first entry of a type fixes its status, and any later status 2 overrides it.
				// Example: mobile entries with statuses 1 then 2 store 2, so mobileDone stays
				// false; 1 then 1 stores 1 and mobileDone becomes true.
				if (deviceStatuses.containsKey(info.mDeviceType.toLowerCase(Locale.US))) {
					if (info.mDeviceStatus == 2) {
						deviceStatuses
								.put(info.mDeviceType
										.toLowerCase(Locale.US),
										info.mDeviceStatus);
					}
				} else {
					deviceStatuses.put(info.mDeviceType.toLowerCase(Locale.US), info.mDeviceStatus);
				}
				
				String currentDeviceId = info.mDeviceId;
				String type = info.mDeviceType.toLowerCase(Locale.US);
				if (!deviceTypeIsCurrentDevice.containsKey(type) && currentDeviceId.equals(syncState.getCachedDeviceId())) {
					deviceTypeIsCurrentDevice.put(type, true);
				}
			}

		}
		
		// True only when both counts exceed one, e.g. two pending cloud accounts and two status-1
		// devices; one of each leaves it false.
		multipleDevices = cloudPendingDeviceCount > 1 && nonCloudPendingDeviceCount > 1;

		String mobileTip=null, pcTip=null, tabletTip=null;
		
		if (deviceSizes.containsKey("mobile")) {
			// hasMobile, mobileDone and the matching pc and tablet flags are only ever set to true
			// in this method. They are reset to false at the start of each refresh.
			hasMobile = true;
			mobileCount = deviceSizes.get("mobile");
			if (deviceStatuses.get("mobile") == 1) {
				mobileDone = true;
			}
			mobileTip = deviceTypeToDescription.get("mobile");
		}
		
		boolean facebookEnabled = true;
		boolean addFacebookItem = false;
		// Facebook stays enabled when no Facebook entry exists; with one, it is enabled only while
		// isFacebookLinked reports false.
		if (deviceSizes.containsKey("facebook")) {
			addFacebookItem = true;
			facebookCount = deviceSizes.get("facebook");
			facebookEnabled = false;
			if(!SyncStateManager.getInstance(context).isFacebookLinked("isUserLoggedin")){
				facebookEnabled = true;	
			}
		}

		int cloudCount = 0;
		// Dropbox and Google Drive counts are summed into one cloudCount, and both items below
		// show the same cloudText.
		if (deviceSizes.containsKey("Dropbox".toLowerCase(Locale.US))) {
			cloudCount = deviceSizes.get("Dropbox".toLowerCase(Locale.US));
			hasDropbox = true;
			
		}

		if (deviceSizes.containsKey("googledrive")) {
			cloudCount += deviceSizes.get("googledrive");
			hasGoogleDrive = true;
			
		}

		int pcCount = 0;
		if (deviceSizes.containsKey("desktop")) {
			pcCount = deviceSizes.get("desktop");
			hasPc = true;
			if (deviceStatuses.get("desktop") == 1) {
					pcDone = true;
			}
			
			pcTip = deviceTypeToDescription.get("desktop");
		}
		
		
		// Laptops add to the desktop count as one PC category; if both types exist, the laptop
		// tooltip replaces the desktop one, and a status of 1 on either sets pcDone.
		if (deviceSizes.containsKey("laptop")) {
			pcCount = pcCount + deviceSizes.get("laptop");
			hasPc = true;
			if (deviceStatuses.get("laptop") == 1) {
					pcDone = true;
			}
			
			pcTip = deviceTypeToDescription.get("laptop");
		}
		
		// True only when this device's cached id matched an entry of that type.
		boolean isTablet = deviceTypeIsCurrentDevice.containsKey("tablet") ? deviceTypeIsCurrentDevice.get("tablet") : false;
		boolean isMobile = deviceTypeIsCurrentDevice.containsKey("mobile") ? deviceTypeIsCurrentDevice.get("mobile") : false;
		
		
		if (deviceSizes.containsKey("tablet")) {
			tabletCount = tabletCount + deviceSizes.get("tablet");
			hasTablet = true;
			
			if (deviceStatuses.get("tablet") == 1) {
				tabletDone = true;
			}
			
			tabletTip = deviceTypeToDescription.get("tablet");
		}
		

		
		String mobileText = getDeviceCountText(
				ResourceIds.StringRes.add_device_mobile_added,
				ResourceIds.StringRes.add_device_mobile_added_more,
				ResourceIds.StringRes.add_device_default_devices, 
				"Phone",
				mobileCount);
		
		String pcText = getDeviceCountText(
				ResourceIds.StringRes.add_device_pc_added,
				ResourceIds.StringRes.add_device_pc_added_more,
				ResourceIds.StringRes.add_device_default_devices, 
				"PC",
				pcCount);
		
		String tabletText = getDeviceCountText(
				ResourceIds.StringRes.add_device_ipad_added,
				ResourceIds.StringRes.add_device_ipad_added_more,
				ResourceIds.StringRes.add_device_default_devices, 
				"Tablet",
				tabletCount);
		
		String cloudText = getDeviceCountText(
				ResourceIds.StringRes.add_device_dropbox_added,
				ResourceIds.StringRes.add_device_dropbox_added_more,
				ResourceIds.StringRes.add_device_default_cloud, 
				"Accounts",
				cloudCount);
		
		String facebookText = getDeviceCountText(
				ResourceIds.StringRes.add_device_fb_added,
				ResourceIds.StringRes.add_device_fb_added_more,
				ResourceIds.StringRes.add_device_default_cloud, 
				"Facebook",
				facebookCount);

		mobileItem = new AddAccountItem(mobileDone ? false : true, 25, hasMobile, mobileText, mobileTip, true, AddAccountType.MOBILE, isMobile);
		pcItem = new AddAccountItem(pcDone ? false : true, 150, hasPc, pcText, pcTip, true, AddAccountType.PC, false);
		tabletItem = new AddAccountItem(tabletDone ? false : true, 200, hasTablet, tabletText, tabletTip, true, AddAccountType.TABLET, isTablet );
		facebookItem = new AddAccountItem(false, 80, addFacebookItem, facebookText, "tool tip", facebookEnabled, AddAccountType.FACEBOOK, false);
		
		dropboxItem = new AddAccountItem(false, 270, hasDropbox, cloudText, "tool tip", true, AddAccountType.DROPBOX, false);
	
		driveItem = new AddAccountItem(false, 270, hasGoogleDrive, cloudText, "tool tip", true, AddAccountType.DRIVE, false);

		mobileList = new ArrayList<AddAccountItem>();
		facebookList = new ArrayList<AddAccountItem>();
		pcList = new ArrayList<AddAccountItem>();
		tabletList = new ArrayList<AddAccountItem>();
		cloudList = new ArrayList<AddAccountItem>();

		mobileList.add(mobileItem);
		
		cloudList.add(dropboxItem);
		cloudList.add(driveItem);
		
		facebookList.add(facebookItem);
		pcList.add(pcItem);
		tabletList.add(tabletItem);
		

		mItemCategories.add(mobileList);
		mItemCategories.add(facebookList);
		mItemCategories.add(cloudList);
		mItemCategories.add(tabletList);
		mItemCategories.add(pcList);

		// The order set by ItemListComparator decides which icon slot each category gets in
		// updateIconsAndProgress.
		Collections.sort(mItemCategories, new ItemListComparator());
	}

	private void startFacebookLogin() {
		SyncStateManager syncState = SyncStateManager.getInstance(context);

		// Opens the Facebook login only when not already logged in; otherwise it only shows the
		// account-exists toast and leaves the card as it is.
		if (!syncState.isFacebookLinked("isUserLoggedin")) {
			setExpanded(!collapseLayout.isShown(), true);
			Intent cloudActivity = new Intent(context, FacebookLoginFragmentActivity.class);
			context.startActivity(cloudActivity);
		}else{
			Toast.makeText(context, getStringRes(ResourceIds.StringRes.Cloud_account_fail), Toast.LENGTH_SHORT).show();
		}
	}


	private void startDropboxLogin() {          	

    	// Marks the login as pending so the next onResume completes it through
    	// handleDropboxSession.
    	mDropboxAuthPending = true;
    	 // The key pair, session and API object are created once and reused by later logins.
    	 if (mAppKeyInfo == null) {
			mAppKeyInfo = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			
			AndroidAuthSession session = new AndroidAuthSession(mAppKeyInfo);
			mApi = new DropboxAPI<AndroidAuthSession>(session);
    	}
		 mApi.getSession().a(context);
	}



	ViewGroup.MarginLayoutParams topIconMargins; 

	ViewGroup.MarginLayoutParams leftTwoIconMargins;

	ViewGroup.MarginLayoutParams leftOneIconMargins; 

	ViewGroup.MarginLayoutParams rightIconMargins; 

	ViewGroup.MarginLayoutParams belowIconMargins; 

	/**
	 * The order here is the slot order shared with mItemCategories, positionTip and showNextIcon;
	 * reordering it moves categories between icons.
	 */
	private void initDeviceIcons() {
		deviceIcons = new ArrayList<AddDeviceIcon>();
		deviceIcons.add(topIcon);
		deviceIcons.add(rightIcon);
		deviceIcons.add(belowIcon);
		deviceIcons.add(leftOneIcon);
		deviceIcons.add(leftTwoIcon);
	}

	/**
	 * Binds category i to icon i and keeps the highest i with an added item. Example: if only
	 * categories 0 and 2 have added items, progressIndex ends at 2 and the circle gets
	 * sizeSteps[2].
	 */
	private void updateIconsAndProgress() {
		
		progressIndex = 0;
		
		for (int i = 0; i < mItemCategories.size(); i++) {
			deviceIcons.get(i).setAccounts(mItemCategories.get(i), iconListener);
			ArrayList<AddAccountItem> tmpList = mItemCategories.get(i);

			if (tmpList.size() == 1) {
				if (tmpList.get(0).isAdded()) {
					progressIndex = i;
				}
			} else {
				for (int j = 0; j < tmpList.size(); j++) {
					if (tmpList.get(j).isAdded()) {
						progressIndex = i;
					}
				}
			}
		}
		circleView.setProgress(AddAccountItem.sizeSteps[progressIndex]);
	}

	
	/**
	 * Starts the sources screen with FLAG_ACTIVITY_NEW_TASK, so it can also be launched from a
	 * context that is not an Activity.
	 */
	private void openLinkDevice() 
	{		
		com.zenrivio.analytics.google.AnalyticsManager.getInstance(context).trackEvent("Add device progress",
				"Link device clicked", "Link device clicked", 1L);
		Intent cloudActivity = new Intent(context, SourcesTab.class);
		cloudActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(cloudActivity);
		
	}
	
	@Override
	public void onGlobalLayout() {
		// circleLeft is 0 on the first pass, so positions are computed at least twice; a later
		// pass that starts with a nonzero circleLeft sets the flag and later passes skip the work.
		if (!circlePositionSet) {
			final int center = circleView.getWidth() / 2;
			LogRouter.debug("", "left before: " + circleLeft);
			if (circleLeft != 0) {
				circlePositionSet = true; // positions are computed once more after the first pass, then frozen
			}
			circleLeft = getAbsoluteLeft(circleView);
			int circleTop = getAbsoluteTop(circleView);
			LogRouter.debug("", "left after: " + circleLeft);

			// Each call returns an x,y offset for an angle on a circle of the given width, added
			// below to the circle's center in parent coordinates.
			int[] pcPos = AddAccountCircleView.toPointOnCircle(
					circleView.getWidth(), 25.0f);
			int[] belowPos = AddAccountCircleView.toPointOnCircle(
					circleView.getWidth(), 80.0f);
			int[] leftOnePos = AddAccountCircleView.toPointOnCircle(
					circleView.getWidth(), 150.0f);								
			int[] leftTwoPos = AddAccountCircleView.toPointOnCircle(
					circleView.getWidth(), 200.0f);
			int[] topPos = AddAccountCircleView.toPointOnCircle(
					circleView.getWidth(), 270.0f);

			int rightViewLeft = (circleLeft + center + pcPos[0]);
			int rightViewTop = (circleTop + center + pcPos[1]);

			ViewGroup.MarginLayoutParams rightViewLp = (MarginLayoutParams) rightView
					.getLayoutParams();
			rightViewLp.leftMargin = rightViewLeft + leftOffset;
			rightViewLp.topMargin = rightViewTop;
			rightView.setLayoutParams(rightViewLp);

			// belowView
			ViewGroup.MarginLayoutParams belowViewLp = (MarginLayoutParams) belowView
					.getLayoutParams();
			belowViewLp.leftMargin = (circleLeft + center + belowPos[0]);
			belowViewLp.topMargin = (circleTop + center + belowPos[1])
					+ leftOffset;
			belowView.setLayoutParams(belowViewLp);

			// leftTopOneView
			ViewGroup.MarginLayoutParams leftTopOneViewLp = (MarginLayoutParams) leftTopOneView
					.getLayoutParams();
			leftTopOneViewLp.leftMargin = (circleLeft + center + leftOnePos[0]);
			leftTopOneViewLp.topMargin = (circleTop + center + leftOnePos[1])
					+ leftOffset;

			leftTopOneView.setLayoutParams(leftTopOneViewLp);

			// leftTwoView
			ViewGroup.MarginLayoutParams leftTwoViewLp = (MarginLayoutParams) leftTwoView
					.getLayoutParams();
			// Subtracting the view's own width puts its right edge at the circle point, so it
			// extends to the left.
			leftTwoViewLp.leftMargin = (circleLeft + center + leftTwoPos[0]
					- leftTwoView.getWidth() + topOffset);
			leftTwoViewLp.topMargin = (circleTop + center + leftTwoPos[1]);
			leftTwoView.setLayoutParams(leftTwoViewLp);

			// topView
			ViewGroup.MarginLayoutParams topViewLp = (MarginLayoutParams) topView
					.getLayoutParams();
			topViewLp.leftMargin = circleLeft + center + topPos[0];
			topViewLp.topMargin = circleTop + center + topPos[1]
					- topView.getHeight() + topOffset;
			topView.setLayoutParams(topViewLp);

			ViewGroup.MarginLayoutParams topRightViewLp = (MarginLayoutParams) topRightView
					.getLayoutParams();
			// The top-right connector shares the top connector's position.
			topRightViewLp.leftMargin = topViewLp.leftMargin;
			topRightViewLp.topMargin = topViewLp.topMargin;
			topRightView.setLayoutParams(topRightViewLp);

			// leftOneView
			ViewGroup.MarginLayoutParams leftOneViewLp = (MarginLayoutParams) leftOneView
					.getLayoutParams();
			// leftOneView hangs below leftTopOneView and is shifted left by its own width.
			leftOneViewLp.leftMargin = leftTopOneViewLp.leftMargin
					- leftOneView.getWidth() + topOffset;
			leftOneViewLp.topMargin = leftTopOneViewLp.topMargin
					+ leftTopOneView.getHeight();
			leftOneView.setLayoutParams(leftOneViewLp);

			// leftTopTwoView
			ViewGroup.MarginLayoutParams leftTopTwoViewLp = (MarginLayoutParams) leftTopTwoView
					.getLayoutParams();
			leftTopTwoViewLp.leftMargin = leftTwoViewLp.leftMargin;
			leftTopTwoViewLp.topMargin = leftTwoViewLp.topMargin
					- leftTopTwoView.getHeight();
			leftTopTwoView.setLayoutParams(leftTopTwoViewLp);

			// The icon margins are stored in fields because positionTip reads them to place
			// tooltips above the icons.
			belowIconMargins = (MarginLayoutParams) belowIcon.getLayoutParams();
			belowIconMargins.leftMargin = belowViewLp.leftMargin
					- belowIcon.getWidth()/2 + 10;
			belowIconMargins.topMargin = belowViewLp.topMargin
					+ belowView.getHeight();
			belowIcon.setLayoutParams(belowIconMargins);

			rightIconMargins = (MarginLayoutParams) rightIcon.getLayoutParams();
			rightIconMargins.leftMargin = rightViewLp.leftMargin
					+ rightView.getWidth() - rightIcon.getWidth()/3;
			rightIconMargins.topMargin = rightViewLp.topMargin
					- rightIcon.getHeight() / 2 + 10;
			rightIcon.setLayoutParams(rightIconMargins);

			topIconMargins = (MarginLayoutParams) topIcon.getLayoutParams();
			topIconMargins.leftMargin = topViewLp.leftMargin
					+ topRightView.getWidth() - topIcon.getWidth()/3;
			topIconMargins.topMargin = topViewLp.topMargin
					- topIcon.getHeight() / 2;
			topIcon.setLayoutParams(topIconMargins);

			leftOneIconMargins = (MarginLayoutParams) leftOneIcon
					.getLayoutParams();
			leftOneIconMargins.leftMargin = leftOneViewLp.leftMargin
					- leftOneIcon.getWidth()*2/3;
			leftOneIconMargins.topMargin = leftOneViewLp.topMargin
					- leftOneIcon.getHeight() / 2;
			leftOneIcon.setLayoutParams(leftOneIconMargins);

			leftTwoIconMargins = (MarginLayoutParams) leftTwoIcon
					.getLayoutParams();
			leftTwoIconMargins.leftMargin = leftTopTwoViewLp.leftMargin
					- leftTwoIcon.getWidth() /2 ;
			leftTwoIconMargins.topMargin = leftTopTwoViewLp.topMargin
					- leftTwoIcon.getHeight() ;
			leftTwoIcon.setLayoutParams(leftTwoIconMargins);
			
			((LayoutParams)belowIcon.imageContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			((LayoutParams)leftTwoIcon.imageContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			((LayoutParams)leftOneIcon.imageContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			((LayoutParams)topIcon.imageContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			// A tooltip is placed only for device types that exist and are not done, matching the
			// checks in animateTooltips.
			if (hasPc && !pcDone) {
				positionTip(mItemCategories.indexOf(pcList), pcTipText, pcItem.getToolTip());
			}
			if (hasMobile && !mobileDone) {
				positionTip(mItemCategories.indexOf(mobileList), phoneTipText, mobileItem.getToolTip());
			}
			if (hasTablet && !tabletDone) {
				positionTip(mItemCategories.indexOf(tabletList), tabletTipText, tabletItem.getToolTip());
			}
			
			// Decides on every computing pass whether the whole card is shown.
			updateVisibility();
		}
	}


	/**
	 * Resets to the collapsed state so the next expand reveals everything again from scratch.
	 */
	private void hideAllViews() {

		deviceLayout.setVisibility(View.INVISIBLE);
		topIcon.setVisibility(View.INVISIBLE);
		rightIcon.setVisibility(View.INVISIBLE);
		belowIcon.setVisibility(View.INVISIBLE);
		leftOneIcon.setVisibility(View.INVISIBLE);
		leftTwoIcon.setVisibility(View.INVISIBLE);

		phoneTipText.setVisibility(View.INVISIBLE);
		pcTipText.setVisibility(View.INVISIBLE);
		tabletTipText.setVisibility(View.INVISIBLE);
		
		topView.setVisibility(View.INVISIBLE);
		topRightView.setVisibility(View.INVISIBLE);
		rightView.setVisibility(View.INVISIBLE);
		belowView.setVisibility(View.INVISIBLE);
		leftOneView.setVisibility(View.INVISIBLE);
		leftTopOneView.setVisibility(View.INVISIBLE);
		leftTwoView.setVisibility(View.INVISIBLE);
		leftTopTwoView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Waits 700 ms for the collapse-layout slide, scales the device layout in over 700 ms, then
	 * starts the icon timer if the card is still open.
	 */
	private void animateDeviceLayoutIn() {
		topIcon.setVisibility(View.INVISIBLE);
		rightIcon.setVisibility(View.INVISIBLE);
		belowIcon.setVisibility(View.INVISIBLE);
		leftOneIcon.setVisibility(View.INVISIBLE);
		leftTwoIcon.setVisibility(View.INVISIBLE);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				deviceLayout.setVisibility(View.VISIBLE);

				ScaleAnimation scaleIn = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, 
				    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleIn.setDuration(700);
				scaleIn.setInterpolator(new AccelerateInterpolator());
				deviceLayout.startAnimation(scaleIn);
				

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (collapseLayout.isShown()) {
							startIconTimer();
						}
					}

				}, 700);
			}
		}, 700);
	}

	/**
	 * Cancels any earlier timer and restarts from step 0, firing every 300 ms from now.
	 */
	private void startIconTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timerStep = 0;
		final Timer iconTimer = new Timer();
		timer = iconTimer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// The identity check lets a replaced timer cancel itself on its next tick
						// instead of running the steps twice.
						if (timer == iconTimer && collapseLayout.isShown()) {
							showNextIcon();
						} else if (timer != iconTimer) {
							iconTimer.cancel();
						}
					}
				});
			}
		}, 0, 300);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Steps 0 to 4 reveal one icon each in slot order with a bounce; step 5 stops the timer and
	 * posts showFinalViews, so icons appear 300 ms apart and the final views at about 1.5 s.
	 */
	private void showNextIcon() {

		scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(700);
		scaleAnimation.setInterpolator(new BounceInterpolator());
		switch (timerStep) {
		case 0:
			topIcon.setVisibility(View.VISIBLE);
			topIcon.startAnimation(scaleAnimation);
			break;

		case 1:
			rightIcon.setVisibility(View.VISIBLE);
			rightIcon.startAnimation(scaleAnimation);
			break;
		case 2:
			belowIcon.setVisibility(View.VISIBLE);
			belowIcon.startAnimation(scaleAnimation);
			break;
		case 3:
			leftOneIcon.setVisibility(View.VISIBLE);
			leftOneIcon.startAnimation(scaleAnimation);
			break;
		case 4:
			leftTwoIcon.setVisibility(View.VISIBLE);
			leftTwoIcon.startAnimation(scaleAnimation);
			break;

		case 5:
			timer.cancel();
			timer.purge();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (collapseLayout.isShown()) {
						showFinalViews();
					}
				}
			}, 0);
			break;
		}

		timerStep++;
	}

	private void showFinalViews() {

		alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(700);

		topView.setVisibility(View.VISIBLE);
		topRightView.setVisibility(View.VISIBLE);
		topView.startAnimation(alphaAnimation);
		topRightView.startAnimation(alphaAnimation);

		// On the last progress step the smiley replaces the status text and all connectors appear;
		// lower steps show a message and progressively more connectors.
		if (progressIndex == AddAccountItem.sizeSteps.length - 1) {
			statusText.setVisibility(View.INVISIBLE);
			smileyIcon.setVisibility(View.VISIBLE);

			rightView.setVisibility(View.VISIBLE);
			belowView.setVisibility(View.VISIBLE);
			leftOneView.setVisibility(View.VISIBLE);
			leftTopOneView.setVisibility(View.VISIBLE);
			leftTwoView.setVisibility(View.VISIBLE);
			leftTopTwoView.setVisibility(View.VISIBLE);
			rightView.startAnimation(alphaAnimation);
			belowView.startAnimation(alphaAnimation);
			leftOneView.startAnimation(alphaAnimation);
			leftTopOneView.startAnimation(alphaAnimation);
			leftTwoView.startAnimation(alphaAnimation);
			leftTopTwoView.startAnimation(alphaAnimation);

		} else {

			statusText.setVisibility(View.VISIBLE);
			smileyIcon.setVisibility(View.INVISIBLE);
			// Progress 0 shows no connectors, 1 adds the right one, 2 adds the below one, 3 adds
			// both left-one views; any other index only shows the status text unchanged.
			switch (progressIndex) {
			case 0:
				statusText
						.setText(getStringRes(ResourceIds.StringRes.add_device_keep_going));
				break;
			case 1:
				statusText
						.setText(getStringRes(ResourceIds.StringRes.add_device_add_more));
				rightView.setVisibility(View.VISIBLE);
				rightView.startAnimation(alphaAnimation);
				break;
			case 2:
				statusText
						.setText(getStringRes(ResourceIds.StringRes.add_device_connect_more));
				rightView.setVisibility(View.VISIBLE);
				belowView.setVisibility(View.VISIBLE);
				rightView.startAnimation(alphaAnimation);
				belowView.startAnimation(alphaAnimation);
				break;
			case 3:
				statusText
						.setText(getStringRes(ResourceIds.StringRes.add_device_carry_on));
				rightView.setVisibility(View.VISIBLE);
				belowView.setVisibility(View.VISIBLE);
				leftOneView.setVisibility(View.VISIBLE);
				leftTopOneView.setVisibility(View.VISIBLE);
				rightView.startAnimation(alphaAnimation);
				belowView.startAnimation(alphaAnimation);
				leftOneView.startAnimation(alphaAnimation);
				leftTopOneView.startAnimation(alphaAnimation);

				break;
			default:
				break;
			}
		}

		// Tooltips start after the 700 ms fade, and only if the card is still expanded.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (collapseLayout.isShown()) {
					animateTooltips();
				}

			}

		}, 700);
	}
	
	/**
	 * Each tooltip starts five times its own height above its spot and bounces down over 1500 ms;
	 * the same animation object is shared by all three.
	 */
	protected void animateTooltips() {
		tooltipAnimation  = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,  
				Animation.RELATIVE_TO_SELF,  0.0f, 
				Animation.RELATIVE_TO_SELF, -5.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f);
		tooltipAnimation .setDuration(1500);
		tooltipAnimation .setInterpolator(new BounceInterpolator());
		
		if (hasPc && !pcDone) {
			pcTipText.setVisibility(View.VISIBLE);
			pcTipText.startAnimation(tooltipAnimation );
		}
		
		if (hasMobile &&!mobileDone) {
			phoneTipText.setVisibility(View.VISIBLE);
			phoneTipText.startAnimation(tooltipAnimation);
		}
		
		if (hasTablet && !tabletDone) {
			tabletTipText.setVisibility(View.VISIBLE);
			tabletTipText.startAnimation(tooltipAnimation);
		}
	}

	public void showDownloadDialog(Context context, String[] urls) {

		// Dialog.onTouchEvent receives touches no view in the window handled, so a tap outside the
		// content dismisses the dialog.
		final Dialog dialog = new Dialog(context) {

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				dismiss();
				return true;
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);

		dialog.setContentView(ResourceIds.LayoutRes.add_account_device_dialog);
		dialog.show();
		RelativeLayout rl = (RelativeLayout)dialog.findViewById(ResourceIds.IdRes.rl_add_device_dialog);
		// The empty listener makes the content consume its taps so they do not reach onTouchEvent
		// and dismiss the dialog.
		rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Do nothing
			}
		});
		TextView link = (TextView) dialog
				.findViewById(ResourceIds.IdRes.add_device_dialog_download_link);
		String downloadUrls = "";
		// Each URL is followed by a newline, so the text ends with one as well.
		for (String str : urls) {
			downloadUrls += str + "\n";
		}
		link.setText(downloadUrls);
		ImageView cancelButton = (ImageView) dialog
				.findViewById(ResourceIds.IdRes.add_device_dialog_cancel);
		ImageView shareButton = (ImageView) dialog
				.findViewById(ResourceIds.IdRes.add_device_dialog_share);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Dismisses first, then opens the share flow with the subject template filled with
				// the download URL.
				dialog.dismiss();
				String shareText = StringUtils.formatTemplate(
						AddAccountAndDevice.this.context.getResources().getString(ResourceIds.StringRes.add_device_dialog_share_subject),
						new String[] {"https://download-portal.example/Download.aspx"});
				com.zenrivio.xd1Base.AppUtils.shareApp(AddAccountAndDevice.this.context,
						AddAccountAndDevice.this.context.getResources().getString(ResourceIds.StringRes.Settings_Share_this_app_via),
						"Add device", shareText);
			}
		});

	}



	public void handleDropboxSession(DropboxAPI<AndroidAuthSession> dropBoxApi) {
		mApi = dropBoxApi;
		// Does nothing when the API is null or the session's a() is false; an
		// IllegalStateException from the session calls is only logged.
		if(mApi!=null && mApi.getSession().a()){
			try{		
				mApi.getSession().b();
				String oAuthToken = mApi.getSession().d();
				ISource source = SourceFactory.getFactory(context)
						.getSourceNewInstance("Dropbox");
				SyncStateManager syncState = SyncStateManager.getInstance(context);
				SourceToken credentials = new SourceToken();

				credentials.setAccessToken(oAuthToken);
				credentials.setIsAuthenticated(true);
				credentials.setOAuthToken(oAuthToken);
				// The owner name is the initial user id and name; finishDropboxAuth replaces them
				// with the account's display name and email when those are present.
				credentials.setUserName(syncState.getOwnerName());
				credentials.setSourceName("Dropbox");
				credentials.setUserId(syncState.getOwnerName());
				credentials.setExpiredOn("");
				credentials.setDropBoxSessionObj(mApi);
				final SourceToken tmpCredentials = credentials;
				final ISource dropBoxSource = source;
				// finishDropboxAuth runs on a new thread so its Dropbox call stays off the UI
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						finishDropboxAuth(tmpCredentials, dropBoxSource);	
					}
				}).start();
				

			}catch(IllegalStateException e){
				ExceptionLogger.logException(TAG, e);
			}
			
		}
	}

	/**
	 * The final visibilities are applied 700 ms later, after the slide and fade finish.
	 */
	public void setExpanded(final boolean isExpanded, boolean animate) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				collapseLayout.setVisibility(isExpanded ? View.VISIBLE: View.GONE);
				remindLaterLayout.setVisibility(isExpanded ? View.INVISIBLE: View.VISIBLE);
				
			}
		}, 700); 

		// The collapse layout is made visible right away so its slide animation can be seen even
		// when collapsing.
		collapseLayout.setVisibility(VISIBLE);

		if (isExpanded) {
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(700); 
			remindLaterLayout.startAnimation(alpha);
		} else {
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(700); 
			remindLaterLayout.startAnimation(alpha);
			// Collapsing stops the icon reveal sequence; the views are reset 1500 ms later by
			// hideAllViews.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}

		animateCollapseLayout(isExpanded ? -1.0f : 0.0f, !isExpanded ? -1.0f :0.0f);
		if (isExpanded) {
			animateDeviceLayoutIn();
			
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					hideAllViews();
				}
			}, 1500); 
		}

	}

	/**
	 * Order matters: the lists must exist before the icons are bound and progress is computed.
	 */
	public void refreshAll() {
		refreshDeviceList();
		initDeviceIcons();
		updateIconsAndProgress();
	}

	/**
	 * The host has to call this from its resume path; the pending flag is cleared whether or not
	 * the session completed.
	 */
	public void onResume() {
		if (mDropboxAuthPending) {
			handleDropboxSession(mApi);
		}
		mDropboxAuthPending = false;		
	}


	/**
	 * Must be paired with unregisterStatusReceiver; registration errors are logged and not
	 * rethrown.
	 */
	public void registerStatusReceiver() {
		IntentFilter cloudFilter = null;
		try{
			cloudFilter = new IntentFilter("cloudaccountstatus"); 
			LocalBroadcastManager.getInstance(context).registerReceiver(cloudStatusReceiver,cloudFilter);
		}catch(IllegalArgumentException e){
			ExceptionLogger.logException(TAG, e);
		}
	}
	public void unregisterStatusReceiver() {
		try{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(cloudStatusReceiver);
		}catch(IllegalArgumentException e){
			ExceptionLogger.logException(TAG, e);
		}
	}

	public void collapseCard() {
		animateHeaderOut(0.0f, -1.0f);
	}


	public void updateVisibility() {
	
		SyncStateManager syncState = SyncStateManager.getInstance(context);

		long lastResetTime = syncState.getLastReminderClick();

		// Whole days since the last remind-later click, truncated. The card is hidden on days 0 to
		// 2 of each 7-day cycle: 1 day or 9 days (9 % 7 = 2) hide it, while 3 days or 8 days...
		// wait, 8 % 7 = 1, so 8 days also hides it; 3 days shows it. A stored time of 0 skips this
		// rule.
		int diff = (int) ((System.currentTimeMillis() - lastResetTime) / (1000 * 60 * 60 * 24));
		boolean result = true;

		if (diff % 7 <= 2 && lastResetTime != 0) {
			result = false;
		}
		
		// Also hidden while multipleDevices is set or no network is available.
		if(multipleDevices){
			result = false;
		}
		
		if(!NetworkHelper.isNetworkAvailable(context, false)){
			result = false;
		}
		
		if (result) {
			AddAccountAndDevice.this.setVisibility(VISIBLE);
		} else {
			AddAccountAndDevice.this.setVisibility(GONE);
			com.zenrivio.analytics.google.AnalyticsManager.getInstance(context.getApplicationContext())
			.trackFragmentView("Add Device progress");
		}
	}

	/**
	 * Applies the same rules as updateVisibility, but toggles only mainLayout, fading it over 200
	 * ms instead of changing this view's visibility.
	 */
	public void updateVisibilityAnimated() {
	
		SyncStateManager syncState = SyncStateManager.getInstance(context);

		long lastResetTime = syncState.getLastReminderClick();

		int diff = (int) ((System.currentTimeMillis() - lastResetTime) / (1000 * 60 * 60 * 24));
		boolean result = true;

		if (diff % 7 <= 2 && lastResetTime != 0) {
			result = false;
		}
		
		if(multipleDevices){
			result = false;
		}
		
		if(!NetworkHelper.isNetworkAvailable(context, false)){
			result = false;
		}
		
		if (result) {
			mainLayout.setVisibility(VISIBLE);
			com.zenrivio.xd1.ui.utils.FadeAnimator.fadeView(mainLayout, 200, true);
		} else {
			mainLayout.setVisibility(GONE);
			com.zenrivio.xd1.ui.utils.FadeAnimator.fadeView(mainLayout, 200, false);
			com.zenrivio.analytics.google.AnalyticsManager.getInstance(context.getApplicationContext())
			.trackFragmentView("Add Device progress");
		}
	}
}
