/*
 * Runs the screen for linking Dropbox, Facebook and Google Drive accounts and shows each link
 * result and the network state on it. onCreateView binds the views and registers two local
 * broadcast receivers, which onDestroyView unregisters. One receiver shows a success or failure
 * banner and logs analytics for each account status message; the other shows or hides the
 * connectivity error banner. Each button click shows a progress indicator, and the receivers and
 * onResume hide it again. Dropbox login runs in two steps: the click builds the API object and
 * sets a flag, and the next onResume passes that object to the host, which must be a
 * CloudAccountsActivity.
 */
package com.zenrivio.xd1ui.view;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.dropbox.DropboxSyncSource;
import com.zenrivio.source.facebook.FacebookSyncSource;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.activities.ActivityLauncher;
import com.zenrivio.xd1ui.activities.CloudAccountsActivity;
import com.zenrivio.xd1ui.activities.FacebookLoginFragmentActivity;
import com.zenrivio.xd1ui.activities.GoogleDriveLoginActivity;
import com.zenrivio.xd1ui.ResourceIds.ColorRes;
import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;

/**
 * 
 * CloudAccountsFragment - Cloud account main fragment. This is a starting point
 * for linking Dropbox, Facebook and Google Drive accounts; displays failure,
 * success and connectivity errors.
 * 
 */
public class CloudAccountsFragment extends Fragment {
	private LinearLayout messageLayout;
	private ImageView successTick;
	private ImageView mainMenuIcon;
	private RelativeLayout errorLayout;
	private TextView errorPopup;

	private TextView successPopup;
	private Button dropboxButton;
	private Button facebookButton;
	private Button finishButton;
	/**
	 * Holds the "code" extra of the most recent account status broadcast; only the receiver reads
	 * it.
	 */
	private String resultCode;
	private Button driveButton;
	/**
	 * Set by the Dropbox click and cleared in onResume, so the API object goes to the activity
	 * once per click.
	 */
	private boolean dropboxLoginStarted = false;

	/**
	 * Lets onResume hide a progress indicator that a button click left showing before the fragment
	 * was paused.
	 */
	boolean wasPaused;

	/**
	 * Pairs of display name and sync source class name, one row per source.
	 */
	public static final String[][] syncSources = { { "Facebook", FacebookSyncSource.class.getName() }, { "Dropbox", DropboxSyncSource.class.getName() } };

	/**
	 * Built on the Dropbox click, cleared on the Facebook click, and passed to the activity in
	 * onResume.
	 */
	private DropboxAPI<AndroidAuthSession> dropboxApi;

	/**
	 * Kept in a field so the dialog's button listeners can dismiss it.
	 */
	private Dialog alertDialog;

	private BroadcastReceiver accountStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			((BaseActivity) getActivity()).hideProgress();
			// Every status broadcast marks the state initialized, whatever its extras or code, so
			// the Finish button then skips the link warning dialog.
			SyncStateManager.getInstance(getActivity()).markInitialized();
			if (b != null) {
				resultCode = b.getString("code");
				// getInt gives 0 when the extra is absent, and 0 falls to the Facebook branch. For
				// example, code "success" with cloudType 10 shows the Google Drive text, because
				// the match ignores case.
				int cloudType = b.getInt("cloudType");
				try {
					if (resultCode != null) {
						if (resultCode.equalsIgnoreCase("Success")) {
							messageLayout.setVisibility(View.VISIBLE);

							if (cloudType == 6) {
								successPopup.setText(StringRes.DropBox_account_Success);
								AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Login", "Dropbox Added",
										"Dropbox Added Successfully", 1L);
							} else if (cloudType == 10) {
								successPopup.setText(getActivity().getResources().getString(StringRes.google_drive_account_Success));
								AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Login", "GoogleDrive Added",
										"GoogleDrive Added Successfully", 1L);
							} else {
								successPopup.setText(StringRes.Cloud_account_success);
								AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Login", "Facebook Added",
										"Facebook Added Successfully", 1L);
							}
							successTick.setImageResource(DrawableRes.tick);
						} else if (resultCode.equalsIgnoreCase("Exists")) {
							messageLayout.setVisibility(View.VISIBLE);
							successPopup.setText(StringRes.Cloud_account_fail);
							successTick.setImageResource(DrawableRes.alert_icon);

							if (cloudType == 6) {
								AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Login", "Dropbox Addition fail",
										"Dropbox Addition unsuccessfully", 1L);
							} else if (cloudType == 10) {
								AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Login", "GoogleDrive Addition failed",
										"GoogleDrive Addition unsuccessful", 1L);
							} else {
								AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Login", "Facebook Addition failed",
										"Facebook Addition unsuccessful", 1L);
							}

						} else {
							// Any other non-null code hides the banner, while a null code leaves
							// it unchanged.
							messageLayout.setVisibility(View.INVISIBLE);
						}
					}

				} catch (Exception e) {
					// Exceptions from the view and analytics calls are logged and are not thrown
					// out of onReceive.
					ExceptionLogger.logException("CloudAccountsFragment", e);
				}
			}
		}
	};

	/**
	 * Fills the privacy text view with HTML whose anchor opens the privacy page and records an
	 * analytics event.
	 */
	private void setupPrivacyText(View parent) {
		TextView tv = (TextView) parent.findViewById(IdRes.privacy_heading_sub);
		String htmlString = "We do not copy, sync, or store unencrypted files or content thumbnails on our servers.  The files streamed from your connected sources to our servers employs client-side encryption to protect them.  We use tough security policies to protect you and your content. \n<a href=\"http://www.vendor.example/common/privacy/english/index.htm\">Click here for information.</a> ";

		setHtmlWithLinks(tv, htmlString, getActivity().getApplicationContext());
		// Without a link movement method, taps on the clickable span would not reach its onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Hides the progress indicator, then shows the error banner only while NetworkHelper reports
	 * no network.
	 */
	private void updateErrorVisibility() {
		((BaseActivity) getActivity()).hideProgress();

		if (NetworkHelper.isNetworkAvailable(getActivity(), false) != true) {
			errorLayout.setVisibility(View.VISIBLE);
		} else {
			errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Failures are logged and not rethrown, so the screen still opens if registration fails.
	 */
	private void registerReceivers() {
		try {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountStatusReceiver,
					new IntentFilter("cloudaccountstatus"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver,
					new IntentFilter("c0nnect!v!tyst@t"));
		} catch (Exception e) {
			LogRouter.info("CloudAccountsFragment", "Error while registering mReceiver" + e);
		}
	}

	private void unregisterReceivers() {
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountStatusReceiver);
		} catch (Exception e) {
			LogRouter.info("CloudAccountsFragment", "Error while unregistering mReceiver" + e);
		}
	}

	/**
	 * Warns that no account is linked yet. "OK, link account" only dismisses the dialog and keeps
	 * the user here, while "Not now" leaves for the gallery.
	 */
	private void showLinkAlertDialog() {
		alertDialog = new Dialog(getActivity());
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(LayoutRes.alert_settings);
		TextView alertNote = (TextView) alertDialog.findViewById(IdRes.alert_note);
		Button notnow = (Button) alertDialog.findViewById(IdRes.cancel);
		Button linkAccount = (Button) alertDialog.findViewById(IdRes.delete);
		alertNote.setText(getResources().getString(StringRes.link_account_alert_message));
		notnow.setText(getResources().getString(StringRes.not_now));
		linkAccount.setText(getResources().getString(StringRes.ok_link_account));
		notnow.setTextColor(getResources().getColor(ColorRes.intel_blue));
		linkAccount.setTextColor(getResources().getColor(ColorRes.intel_blue));
		alertNote.setPadding(0, 20, 0, 20);
		alertDialog.show();
		linkAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

			}
		});
		notnow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// Stops status updates before the activity is finished and the gallery is started.
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountStatusReceiver);
				returnToMenu();
			}
		});
	}

	/*
	 * Connectivity state receiver
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent arg1) {
			LogRouter.debug("CloudAccountsFragment", "onReceive:" + arg1);
			((BaseActivity) getActivity()).hideProgress();
			Bundle extras = arg1.getExtras();
			if (extras != null) {
				boolean status = extras.getBoolean("c0nnectst@t", false);
				if (status == true) {
					errorLayout.setVisibility(View.VISIBLE);
				} else {
					errorLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Starts the gallery with the refresh type from the launching intent, or 10001 when that extra
	 * is absent, then finishes the host activity.
	 */
	public void returnToMenu() {
		ActivityLauncher.startGallery(getActivity(),
				getActivity().getIntent().getIntExtra(ActivityLauncher.EXTRA_REFRESH_TYPE, 10001), false);
		getActivity().finish();
	}

	/**
	 * Copies the start, end and flags of a URLSpan onto a ClickableSpan, then removes the URLSpan
	 * so only the new handler runs on a tap.
	 */
	protected void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span, final Context context) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				AnalyticsManager.getInstance(context).trackEvent("Login", "Visited Privacy from Link Account Screen", "Privacy Visited", 1L);
				// The URL is read from the original span when the user taps, and the link opens in
				// whatever app handles ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
				startActivity(intent);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * Parses the HTML, then swaps every URLSpan in the whole text for an analytics-tracking
	 * clickable span before setting the text.
	 */
	protected void setHtmlWithLinks(TextView textView, String html, Context context) {
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			replaceUrlSpan(strBuilder, span, context);

		}
		textView.setText(strBuilder);
	}

	/*
	 * Main fragment of the activity, initial view
	 */

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutRes.cloud_accounts, container, false);
		setupPrivacyText(v);

		
		// Clears the relogin device id each time the view is created.
		SyncStateManager.getInstance(getActivity()).setReloginDeviceId(""); // reset

		dropboxButton = (Button) v.findViewById(IdRes.dropboxButton);
		messageLayout = (LinearLayout) v.findViewById(IdRes.message);
		successPopup = (TextView) v.findViewById(IdRes.success_popup);
		successTick = (ImageView) v.findViewById(IdRes.success_tick);
		errorLayout = (RelativeLayout) v.findViewById(IdRes.errorgeneral);
		errorPopup = (TextView) v.findViewById(IdRes.error_popup);
		errorPopup.setText(StringRes.please_check_internetconnection);
		// The views the receivers update are bound above this call, so a broadcast that arrives
		// right away finds them set.
		registerReceivers();
		updateErrorVisibility();

		dropboxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((BaseActivity) getActivity()).showProgress(" ");
				AnalyticsManager.getInstance(getActivity()).trackEvent("Login", "Link Accounts - Add Dropbox Clicked",
						"Dropbox login API called", 1L);
				messageLayout.setVisibility(View.GONE);
				// onResume checks this flag to finish the Dropbox login after the fragment comes
				// back to the foreground.
				dropboxLoginStarted = true;
				// The key pair and session are built again on each click, so each attempt starts
				// from a new session.
				AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
				AndroidAuthSession session = new AndroidAuthSession(appKeys);
				dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
				dropboxApi.getSession().a(getActivity());

			}

		});

		facebookButton = (Button) v.findViewById(IdRes.facebook_button);
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((BaseActivity) getActivity()).showProgress(" ");
				AnalyticsManager.getInstance(getActivity()).trackEvent("Login", "Link Accounts - Add Facebook Clicked",
						"Facebook login API called", 1L);
				messageLayout.setVisibility(View.GONE);
				// Drops any pending Dropbox API object, so a later onResume with the flag still
				// set passes null.
				dropboxApi = null;
				// When Facebook is already linked, no login screen opens, so the click shows the
				// failure banner and hides the progress here.
				if (!SyncStateManager.getInstance(getActivity().getApplicationContext()).isFacebookLinked("isUserLoggedin")) {
					Intent intent = new Intent(getActivity(), FacebookLoginFragmentActivity.class);
					startActivity(intent);
				} else {
					messageLayout.setVisibility(View.VISIBLE);
					successPopup.setText(StringRes.Cloud_account_fail);
					successTick.setImageResource(DrawableRes.alert_icon);
					((BaseActivity) getActivity()).hideProgress();

				}
			}
		});

		driveButton = (Button) v.findViewById(IdRes.driveButton);
		driveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((BaseActivity) getActivity()).showProgress(" ");
				AnalyticsManager.getInstance(getActivity()).trackEvent("Login", "Link Accounts - Add GoogleDrive Clicked",
						"GoogleDrive login API called", 1L);

				// Unlike the other two buttons, this one leaves the message banner as it is.
				Intent intent = new Intent(getActivity(), GoogleDriveLoginActivity.class);
				startActivity(intent);
			}
		});

		finishButton = (Button) v.findViewById(IdRes.finishButton);
		finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Asks for confirmation only while no status broadcast has marked the sync state
				// initialized.
				if(!SyncStateManager.getInstance(getActivity()).isInitialized()) {
					showLinkAlertDialog();
				} else {
					LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountStatusReceiver);
					returnToMenu();
				}
			}
		});

		// Leaves without unregistering here; onDestroyView unregisters both receivers when the
		// view is torn down.
		mainMenuIcon = (ImageView) v.findViewById(IdRes.MainMenu);
		mainMenuIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				returnToMenu();
			}
		});

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		wasPaused = true;
	}

	@Override
	public void onResume() {
		// Checks the network again on each resume, because connectivity may have changed while the
		// screen was hidden.
		super.onResume();
		updateErrorVisibility();
		if (dropboxLoginStarted) {
			((CloudAccountsActivity) getActivity()).startDropboxAuth(dropboxApi);
			dropboxLoginStarted = false;
		}
		if (wasPaused) {
			wasPaused = false;
			((BaseActivity) getActivity()).hideProgress();
		}
	}

}
