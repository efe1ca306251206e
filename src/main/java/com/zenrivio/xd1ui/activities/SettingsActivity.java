/*
 * Settings screen for the app, shown inside the side-menu base activity. onCreate loads the
 * layout, binds the views, attaches click handlers and registers two local broadcast receivers,
 * then fills toggles and checkboxes from SyncStateManager before attaching their change listeners.
 * Those listeners write each change back to the same store, and the download-status and log
 * toggles also start or stop notification and logging work. A single onClick dispatches on view id
 * for menu items, sub-screens, sign-out and the clear-downloads dialog. onDestroy unregisters the
 * receivers that onCreate registered.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.notification.DownloadNotifier;
import com.zenrivio.csplogging.CspEventLogger;
import com.zenrivio.logging.FileLogger;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.logging.Logger;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FileUtils2;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.xd1.ui.services.XD1UIService;
import com.zenrivio.xd1.ui.utils.NavigationManager;
import com.zenrivio.xd1Base.AppUtils;
import com.zenrivio.xd1Base.FeedbackActivity;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds.ColorRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.view.SettingsItemView;

import java.io.File;

public class SettingsActivity extends MenuBaseActivity implements
		View.OnClickListener, MenuBaseActivity.MenuItemListener {

	/**
	 * Log tag passed to every LogRouter and ExceptionLogger call in this class.
	 */
	private static final String TAG8 = SettingsActivity.class.getSimpleName();
	/**
	 * Holds the most recently shown clear-downloads dialog, so the cancel and delete branches of
	 * onClick can dismiss it.
	 */
	private Dialog dialog;
	private ImageView mainMenuIcon;
	private TextView accountSubtitle, downloadSubtitle, monitorSubtitle,
			downloadTitle;
	/**
	 * Shared between progressReceiver and the download-status listener, and refreshed from
	 * DownloadNotifier before each use.
	 */
	private int totalCount, storedCount;
	private Button cancelButton, deleteButton, clearDownloadButton;
	private CheckBox downloadStatusCheckBox;
	private ToggleButton mobileDataToggle, batteryToggle, logToggle;
	private SettingsItemView accountSettingsItem, signOutItem, aboutItem,
			tourItem, mobileDataItem, batteryItem, monitorLocationItem,
			helpItem, rateItem, shareItem, privacyPolicyItem, enableLogItem,
			feedbackItem;
	/**
	 * Assigned in onCreate before any listener that reads it is attached, so the handlers below
	 * can use it without null checks.
	 */
	private SyncStateManager settingsStore;
	private RelativeLayout errorLayout;
	private TextView errorPopup;

	/**
	 * Shows the connection error banner when the boolean extra is true and hides it when the extra
	 * is false or absent; an intent with no extras leaves the banner as it is.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogRouter.debug(TAG8, "onReceive:" + intent);
			Bundle b = intent.getExtras();
			if (b != null) {
				boolean isConnectivity = b.getBoolean("c0nnectst@t", false);
				if (isConnectivity) {
					errorLayout.setVisibility(View.VISIBLE);
				} else {
					errorLayout.setVisibility(View.GONE);
				}
			}
		}

	};

	/**
	 * Mirrors download progress into the notification; the file total is read from
	 * DownloadNotifier, not from the broadcast.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int progress = intent.getIntExtra("progress", 0);
				totalCount = DownloadNotifier.getInstance(
						getApplicationContext()).getFileCount();
				DownloadNotifier.getInstance(getApplicationContext())
						.updateProgress(progress, totalCount);
				// Only an exact match counts as complete: for example, a total of 12 with progress
				// 12 refreshes the notification, while 11 just updates it.
				if (progress == totalCount) {
					DownloadNotifier.getInstance(getApplicationContext())
							.refresh();
					// The delay is 1000 * 60 * 2 = 120000 ms, so the finished notification stays
					// visible for two minutes before it is cancelled.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							DownloadNotifier.getInstance(
									getApplicationContext()).cancel();
						}
					}, 1000 * 60 * 2);
				}
			}
		}

	};

	/**
	 * Register Receiver
	 */
	private void registerConnectivityReceiver() {
		// Both receivers are registered in one try block, so if the first registration throws, the
		// second is skipped; the exception is only logged.
		try {
			LocalBroadcastManager
					.getInstance(this)
					.registerReceiver(
							connectivityReceiver,
							new IntentFilter("c0nnect!v!tyst@t"));
			LocalBroadcastManager.getInstance(this).registerReceiver(
					progressReceiver, new IntentFilter("progress_status"));

		} catch (Exception e) {
			LogRouter.info(TAG8, "Error while unregistering mReceiver" + e);

		}

	}

	/**
	 * Counterpart of registerConnectivityReceiver, called from onDestroy; any exception is logged
	 * and swallowed so teardown can go on.
	 */
	private void unregisterReceivers() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					connectivityReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					progressReceiver);
		} catch (Exception e) {
			LogRouter.info(TAG8, "Error while unregistering mReceiver" + e);

		}

	}

	/**
	 * Builds a new dialog on every call and overwrites the field, and routes both buttons back to
	 * this activity's onClick, which handles them by id.
	 */
	private void showClearDownloadDialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LayoutRes.alert_settings);
		cancelButton = (Button) dialog.findViewById(IdRes.cancel);
		cancelButton.setText("Cancel");
		cancelButton.setTextColor(getResources().getColor(
				ColorRes.intel_blue));
		deleteButton = (Button) dialog.findViewById(IdRes.delete);
		deleteButton.setText("Delete");
		deleteButton.setTextColor(getResources().getColor(
				ColorRes.intel_blue));
		cancelButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		dialog.show();
	}

	/**
	 * Must run after bindViews, because every field used here is null until then. Only these views
	 * get the shared onClick handler; toggles and the checkbox use their own listeners set in
	 * onCreate.
	 */
	private void setClickListeners() {
		signOutItem.setOnClickListener(this);
		accountSettingsItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		clearDownloadButton.setOnClickListener(this);
		mainMenuIcon.setOnClickListener(this);
		downloadSubtitle.setOnClickListener(this);
		downloadTitle.setOnClickListener(this);
		rateItem.setOnClickListener(this);
		shareItem.setOnClickListener(this);
		helpItem.setOnClickListener(this);
		privacyPolicyItem.setOnClickListener(this);
		tourItem.setOnClickListener(this);
		feedbackItem.setOnClickListener(this);

	}

	private void openDownloadFolder() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("file://"
					+ new CameraFolderPaths().getRootPath());
			intent.setDataAndType(uri, "*/*");
			startActivity(intent);
		} catch (Exception ex) {
			ExceptionLogger.logException(TAG8, ex);
		}

	}

	/**
	 * Fixed position reported to the menu base class for this screen.
	 */
	@Override
	public int getSelectedPosition() {

		return 4;
	}

	

	/**
	 * Deletes files recursively but leaves every directory, including dir itself, in place. The
	 * value returned is the size of the files still left under dir. A null dir returns 0.
	 */
	public long deleteDirectory(File dir) {

		// The size returned by a recursive call is ignored; only the final getSize on the
		// top-level dir counts. Example: if a.txt and sub/b.txt both delete, the result is
		// whatever getSize reports for the now file-free tree.
		if (null != dir) {
			File[] files = dir.listFiles();

			// listFiles gives null when dir is not a readable directory, and then nothing is
			// deleted.
			if (null != files) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);

					} else {
						file.delete();
					}
				}
			}

		}
		return null != dir ? FileUtils2.getSize(dir) : 0;
	}

	/**
	 * Choosing the Settings entry while already here only closes the menu; any other name is
	 * passed to NavigationManager. name must not be null.
	 */
	@Override
	public void onMenuItemSelected(String name) {
		closeMenu();
		if (!name.equals(getResources().getString(StringRes.SETTINGS))) {
			NavigationManager.getInstance(getApplicationContext()).navigate(
					name);
		}

	}

	/**
	 * Must run after initMenu has set the content view. Each toggle is looked up inside its own
	 * SettingsItemView, because every item holds a child with the same indicatorToggle id.
	 */
	public void bindViews() {

		privacyPolicyItem = (SettingsItemView) findViewById(IdRes.privacy_policy);
		accountSettingsItem = (SettingsItemView) findViewById(IdRes.account_settings);
		accountSubtitle = (TextView) accountSettingsItem
				.findViewById(IdRes.tvSettingsTitleSub);
		helpItem = (SettingsItemView) findViewById(IdRes.help_settings);
		signOutItem = (SettingsItemView) findViewById(IdRes.signout);
		clearDownloadButton = (Button) findViewById(IdRes.clear_download);
		mobileDataItem = (SettingsItemView) findViewById(IdRes.mobile_data);
		mobileDataToggle = (ToggleButton) mobileDataItem
				.findViewById(IdRes.indicatorToggle);
		batteryItem = (SettingsItemView) findViewById(IdRes.battery_settings);
		batteryToggle = (ToggleButton) batteryItem
				.findViewById(IdRes.indicatorToggle);
		downloadSubtitle = (TextView) findViewById(IdRes.DownloadTitleSub);
		aboutItem = (SettingsItemView) findViewById(IdRes.about_settings);
		mainMenuIcon = (ImageView) findViewById(IdRes.MainMenu);
		downloadStatusCheckBox = (CheckBox) findViewById(IdRes.download_status_image);
		rateItem = (SettingsItemView) findViewById(IdRes.rate_settings);
		shareItem = (SettingsItemView) findViewById(IdRes.share_settings);
		monitorLocationItem = (SettingsItemView) findViewById(IdRes.monitor_location);
		monitorSubtitle = (TextView) monitorLocationItem
				.findViewById(IdRes.tvSettingsTitleSub);
		monitorSubtitle.setVisibility(View.GONE);
		tourItem = (SettingsItemView) findViewById(IdRes.tour_settings);
		errorLayout = (RelativeLayout) findViewById(IdRes.errorgeneral);
		errorPopup = (TextView) findViewById(IdRes.error_popup);
		errorPopup.setText(StringRes.please_check_internetconnection);
		enableLogItem = (SettingsItemView) findViewById(IdRes.enable_log_settings);
		logToggle = (ToggleButton) enableLogItem
				.findViewById(IdRes.indicatorToggle);
		feedbackItem = (SettingsItemView) findViewById(IdRes.feedback_settings);
		downloadTitle = (TextView) findViewById(IdRes.DownloadTitle);

		// Download size is the sum of the remote cache, document and gallery folders. Example: 0 +
		// 512 + 0 gives 512, so the clear button stays enabled; only a sum of 0 disables it.
		long cachesize = FileUtils2.getSize(CacheManager.getInstance(this)
				.getRemoteDir());
		long documentSize = FileUtils2.getSize(new File(new CameraFolderPaths()
				.getDocumentPath()));
		long gallerySize = FileUtils2.getSize(new File(new CameraFolderPaths()
				.getGalleryPath()));
		long totalDownloadFileSize = cachesize + documentSize + gallerySize;
		if (totalDownloadFileSize == 0) {
			clearDownloadButton.setEnabled(false);
		}
		String downloadSize = SizeUtils.formatSize(totalDownloadFileSize);
		// Replaces the literal text 1.2GB in the resource string, so the subtitle changes only if
		// the string resource contains exactly that text.
		downloadSubtitle.setText(getResources().getString(
				StringRes.Settings_Download_Files_sub).replace("1.2GB",
				downloadSize));

	}

	@Override
	public void onClick(View v) {
		// The flags clear the existing task, so Back from the sign-in screen cannot return here.
		// The service is stopped and this activity finished after the new screen is launched.
		if (v.getId() == IdRes.signout) {
			AnalyticsManager.getInstance(getApplicationContext())
					.trackEvent("Login", "Settings SignOut Clicked",
							"Successful SignOut ", 1);
			SyncStateManager.getInstance(getApplicationContext())
					.setAuthenticated(false);
			Intent signoutIntent = new Intent(this, SignInSignUPScreen.class);
			signoutIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(signoutIntent);
			XD1UIService.stop(this);
			finish();
			return;
		} else if (v.getId() == IdRes.about_settings) {
			startActivity(new Intent(getApplicationContext(), AboutSettings.class));
			return;
		} else if (v.getId() == IdRes.account_settings) {
			startActivity(new Intent(getApplicationContext(),
					AccountSettings.class));
			return;
		} else if (v.getId() == IdRes.clear_download) {
			AnalyticsManager.getInstance(getApplicationContext())
					.trackEvent("Settings", "Clear download folders",
							"Clear download folders initiated.", 1);
			showClearDownloadDialog();
			return;
		} else if (v.getId() == IdRes.MainMenu) {
			openMenu();
			return;
		} else if (v.getId() == IdRes.cancel) {
			dialog.dismiss();
			return;
		} else if (v.getId() == IdRes.delete) {
			// Each deleteDirectory call returns the bytes still left in its folder, so a nonzero
			// total means some file could not be deleted.
			CameraFolderPaths folderpaths = new CameraFolderPaths();
			long documentSize = deleteDirectory(new File(
					folderpaths.getDocumentPath()));
			long gallerySize = deleteDirectory(new File(
					folderpaths.getGalleryPath()));
			long cachesize = deleteDirectory(CacheManager.getInstance(this)
					.getRemoteDir());
			long totalDownloadFileSize = cachesize + gallerySize + documentSize;
			// The subtitle is recomputed from the document and gallery folders only, while the
			// enable check below also counts the cache remainder.
			downloadSubtitle.setText(getResources().getString(
					StringRes.Settings_Download_Files_sub).replace(
					"1.2GB",
					SizeUtils.formatSize(FileUtils2.getSize(new File(
							new CameraFolderPaths().getDocumentPath()))
							+ FileUtils2.getSize(new File(
									new CameraFolderPaths().getGalleryPath())))));
			// The button is disabled only when nothing is left in any of the three folders; a
			// failed delete leaves it enabled for another try.
			if (totalDownloadFileSize == 0) {
				clearDownloadButton.setEnabled(false);
			}
			dialog.dismiss();
			return;
		} else if (v.getId() == IdRes.download_Status) {
			// Flipping the checkbox here also fires its OnCheckedChangeListener from onCreate, so
			// the same two settings are written twice and the notification is started or cancelled
			// there.
			if (downloadStatusCheckBox.isChecked()) {
				downloadStatusCheckBox.setChecked(false);
				settingsStore.setDownloadStatus(false);
				settingsStore.setNotificationEnabled(false);
			} else {
				downloadStatusCheckBox.setChecked(true);
				settingsStore.setDownloadStatus(true);
				settingsStore.setNotificationEnabled(true);
			}
			return;
		} else if (v.getId() == IdRes.rate_settings) {
			AppUtils.openAppStore(this.getApplicationContext());
			return;
		} else if (v.getId() == IdRes.share_settings) {
			AppUtils.shareApp(this, getResources()
					.getString(
							StringRes.Settings_Share_this_app_via),
					getResources().getString(
							StringRes.Settings_Share_this_app_subject),
					getResources().getString(
							StringRes.Settings_Share_this_app_body));
			return;
		} else if (v.getId() == IdRes.feedback_settings) {
			startActivity(new Intent(this.getApplicationContext(),
					FeedbackActivity.class));
			return;
		} else if (v.getId() == IdRes.help_settings) {
			// This branch has no return, but it is the last else-if reached for this id, so
			// control simply leaves the method.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("header",
					getResources().getString(StringRes.Settings_Help));
			intent.putExtra("url", "https://help.example/help.html");
			startActivity(intent);
		} else if (v.getId() == IdRes.tour_settings) {
			ActivityLauncher.startGallery(getApplicationContext(), 0, true);
			return;
		} else if (v.getId() == IdRes.privacy_policy) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("header", getResources().getString(StringRes.Settings_about_Privacy_Policy));
			intent.putExtra("url",
					"http://www.privacy.example/common/privacy/english/index.htm");
			startActivity(intent);
			return;
		} else if (v.getId() == IdRes.DownloadTitleSub
				|| v.getId() == IdRes.DownloadTitle) {
			openDownloadFolder();
			return;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters: initMenu sets the layout that bindViews searches, and setClickListeners
		// needs the bound fields.
		super.onCreate(savedInstanceState);
		super.initMenu(LayoutRes.settings_new, this);
		AnalyticsManager.getInstance(getApplicationContext())
				.trackActivityStart(this);
		bindViews();
		setClickListeners();
		registerConnectivityReceiver();
		settingsStore = SyncStateManager.getInstance(getApplicationContext());
		// Saved states are applied before the change listeners are attached below, so restoring
		// them does not write back to the store or touch the notification.
		mobileDataToggle.setChecked(settingsStore
				.isDownloadOnMobileDataEnabled());
		batteryToggle.setChecked(settingsStore.isDonotSyncLowBattery());
		if (settingsStore.isDownloadStatusEnabled()) {
			downloadStatusCheckBox.setChecked(true);
		} else {
			downloadStatusCheckBox.setChecked(false);
		}
		// Sets the banner from the current network state, since the receiver only reacts to later
		// broadcasts.
		if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			errorLayout.setVisibility(View.GONE);
		}
		logToggle.setChecked(settingsStore.isLoggingEnabled());
		accountSubtitle.setText(settingsStore.getOwnerName());

		// The monitor item gets an arrow and a click handler only when this flag is set; otherwise
		// it shows no indicator and has no click handler.
		if (settingsStore.isFeedbackRecommended()) {
			monitorLocationItem.setIndicatortype("arrow");
			monitorLocationItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingsActivity.this,
							MonitoredFoldersActivity.class);
					startActivity(intent);
				}
			});
		} else {
			monitorLocationItem.setIndicatortype("none");
		}

		mobileDataToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				settingsStore.setDownloadOnMobileData(isChecked);
			}
		});

		batteryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				settingsStore.setDonotSyncLowBattery(isChecked);

			}
		});

		downloadStatusCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						settingsStore.setDownloadStatus(isChecked);
						settingsStore.setNotificationEnabled(isChecked);

						// Unchecking cancels the notification right away. Checking restarts it
						// only for an unfinished run: for example, total 10 and stored 4 call
						// start(10) and then updateProgress(4, 10), while total 10 and stored 10,
						// or total 0, do nothing.
						if (!isChecked) {

							DownloadNotifier.getInstance(
									getApplicationContext()).cancel();

						} else {

							totalCount = DownloadNotifier.getInstance(
									getApplicationContext()).getFileCount();
							storedCount = DownloadNotifier.getInstance(
									getApplicationContext()).getProgress();
							if (!(totalCount == 0)
									&& !(totalCount == storedCount)) {

								DownloadNotifier.getInstance(
										getApplicationContext()).start(
										totalCount);
								DownloadNotifier.getInstance(
										getApplicationContext())
										.updateProgress(storedCount,
												totalCount);
							}

						}

					}
				});
		logToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {

				// The choice is stored on the UI thread first, so the background thread can
				// compare it against the latest stored value.
				settingsStore.setLogEnabled(isChecked);
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Locking on the class object runs logger swaps one at a time, even across
						// activity instances.
						synchronized (SettingsActivity.class) {
							// Only the latest stored choice is applied, so an outdated toggle does nothing.
							if (isChecked != settingsStore.isLoggingEnabled()) {
								return;
							}
							if (isChecked) {
								// Skips the swap when the event logger is already active, so
								// loggers are never wrapped twice.
								if (LogRouter.getLogger() instanceof CspEventLogger) {
									return;
								}
								CspEventLogger logger = new CspEventLogger(
										LogRouter.getLogger(),
										getApplicationContext());
								// 10 * 60 * 60 * 1000 = 36000000 ms, so the alarm interval passed
								// is ten hours.
								logger.scheduleAlarm(10 * 60 * 60 * 1000);
								LogRouter.setLogger(logger);
							} else {
								// Any active event logger is stopped before it is replaced. A new
								// FileLogger is installed even when the current logger was not an
								// event logger.
								Logger currentLogger = LogRouter.getLogger();
								if (currentLogger instanceof CspEventLogger) {
									((CspEventLogger) currentLogger).stop();
								}
								LogRouter.setLogger(new FileLogger(
										getApplicationContext()));
							}
						}
					}

				}).start();

			}
		});

	}

	@Override
	protected void onDestroy() {
		// Unregisters the receivers that onCreate registered, so they get no broadcasts after this
		// activity is gone.
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(
				this);
		unregisterReceivers();
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the banner each time the screen returns to the foreground, using the same
		// check as onCreate.
		if (!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) {
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Only defers to the superclass; this activity adds no start-time work.
	 */
	@Override
	protected void onStart() {

		super.onStart();
	}

}
