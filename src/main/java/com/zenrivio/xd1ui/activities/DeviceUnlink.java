/*
 * Shows the details of one linked device or cloud account, passed in the launching intent as
 * "deviceInfo", and lets the user link, unlink or remove it, or sign in to it again. onCreate
 * binds the views, registers a local connectivity receiver and fills the screen through
 * updateCloudDeviceView or updateLocalDeviceView. Clicks go through onClick, and a confirmation
 * dialog leads to unlinkDevice. For a cloud source it posts the request with the inner UpdateTask;
 * for a local device it uses DeviceUpdateTask, whose success callback onUpdateSucceeded updates
 * SyncStateManager. A Dropbox sign-in starts in onClick, is picked up in onResume and is completed
 * on a worker thread by finishDropboxLogin.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.DateUtils;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;

import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Implements DeviceUpdateListener so that a DeviceUpdateTask started by unlinkDevice reports its
 * result back to onUpdateSucceeded.
 */
public class DeviceUnlink extends BaseActivity implements View.OnClickListener,DeviceUpdateTask.DeviceUpdateListener
{
	private static final String TAG = DeviceUnlink.class.getSimpleName();
	/**
	 * True only for a non-cloud device whose id equals the cached device id. It decides whether
	 * unlinking stops the local sync services, whether onUpdateSucceeded calls unlinkDevice or
	 * removeDeviceLink, and whether the link button stays visible for an unlinked device.
	 */
	private boolean isCurrentDevice = false;
	private Button unlinkButton;
	private TextView headingText,unlinkText,statusText, reAuthContent;
	private ImageView backButton;
	private LinkedDeviceInfo deviceInfo;
	private TextView deviceNameText, linkedDateText,lastSyncText;
	private	ImageView deviceIcon;
	/**
	 * Stays null until showConfirmDialog first runs. onUpdateSucceeded treats a non-null dialog as
	 * the sign that an unlink was confirmed, and a null one as a link request.
	 */
	private Dialog dialog;
	private TextView alertNote;
	private Button cancelButton,deleteButton;
	/**
	 * Holds the string returned by RequestJsonBuilder.buildOperationRequest. UpdateTask encodes it
	 * as UTF-8 bytes and posts it as the request body.
	 */
	private String requestUrl;
	/**
	 * Null until the re-login button is pressed for a Dropbox account. onResume does nothing with
	 * Dropbox while it is null.
	 */
	private DropboxAPI<AndroidAuthSession> dropboxApi;
	private Button removeAccountButton,reLoginButton;
	private RelativeLayout errorLayout;
	private TextView errorPopup;
	private String deviceId;
	private String sourceName;
	private boolean isCloud;
	/**
	 * Handles local broadcasts on the action registered in registerConnectivityReceiver. A true
	 * boolean extra under the checked key shows the error banner and hides the progress indicator,
	 * a false or missing one hides the banner, and an intent without extras is ignored.
	 */
	private BroadcastReceiver connectivityReceiver=new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			LogRouter.debug(TAG, "onReceive:"+arg1);
			Bundle bundle=arg1.getExtras();
			if(bundle!=null)
			{
				if(bundle.getBoolean("c0nnectst@t",false))
				{
					errorLayout.setVisibility(View.VISIBLE);
					hideProgress();
				}
				else errorLayout.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Runs on the thread started in onResume. A non-empty display name replaces the user id and a
	 * non-empty email replaces the user name, both of which onResume first set to the owner name.
	 * After that the token is handed to the source and the activity closes.
	 */
	private void finishDropboxLogin(SourceToken sToken, ISource dropboxSource) {
		// A null token does nothing. On DropboxException the source is still finished with the
		// owner name.
		if (sToken != null) {
			try {
				final DropboxAPI.Account userDetails = dropboxApi.b();
				LogRouter.debug(TAG, "Basic details:"+userDetails);
				if(userDetails!=null)
				{
					if(!TextUtils.isEmpty(userDetails.displayName))
							sToken.setUserId(userDetails.displayName);
					
					if(!TextUtils.isEmpty(userDetails.email))
							sToken.setUserName(userDetails.email);
				}
				
				dropboxSource.finishAuthentication(sToken);
				finish();
			} catch (DropboxException e) {
				ExceptionLogger.logException(TAG, e);
				dropboxSource.finishAuthentication(sToken);
				finish();
			} 
		}
	}
	/**
	 * Set by the search in unlinkDevice to the source whose token carries this device id.
	 * unregisterUpgradeReceiver reads it after the server accepts a removal.
	 */
	ISource source=null;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsManager mgr = AnalyticsManager.getInstance(getApplicationContext());
		mgr.trackActivityStart(this);
		setContentView(ResourceIds.LayoutRes.unlink_device);
		bindViews();
		// Paired with unregisterConnectivityReceiver in onDestroy. Both only log failures.
		registerConnectivityReceiver();
		// The banner's first state comes from a direct check, because the receiver only reacts to
		// broadcasts sent after it is registered.
		if(!NetworkHelper.isNetworkAvailable(getApplicationContext(), false)) errorLayout.setVisibility(View.VISIBLE);
		else errorLayout.setVisibility(View.GONE);
		if(getIntent()!=null)
		{
			// Every later method reads deviceInfo, so this screen depends on the launching intent
			// carrying this extra.
			deviceInfo=(LinkedDeviceInfo)getIntent().getSerializableExtra("deviceInfo");
			isCloud=deviceInfo.mIsCloud;
			deviceId=deviceInfo.getDeviceId();
			try {
				// If the date cannot be parsed, the error is only logged and the text keeps its
				// value from the layout.
				lastSyncText.setText(getResources().getString(ResourceIds.StringRes.sources_last_sync)+" : "+ DateUtils.convertUtcToLocal(deviceInfo.getLastsynctime()));
			} catch (ParseException e) {
				ExceptionLogger.logException(TAG, e);
			}
			if(isCloud)updateCloudDeviceView();
			else{
				// The current-device check is made only for local devices. Cloud accounts always
				// keep isCurrentDevice false.
				if((deviceInfo.getDeviceId()).equals(SyncStateManager.getInstance(getApplicationContext()).getCachedDeviceId()))
					isCurrentDevice=true ;
				linkedDateText.setVisibility(View.VISIBLE);
				
				try {
					String linkedDate;
					// A null link date leaves the linked-date text empty but still visible.
					if(deviceInfo.getLinkdate()!=null){
					linkedDate=DateUtils.convertUtcToLocal(deviceInfo.getLinkdate());
					linkedDateText.setText(getResources().getString(ResourceIds.StringRes.sources_last_Linked_Date)+" "+linkedDate);
					}
				} catch (ParseException e) {
					
					ExceptionLogger.logException(TAG, e);
				}
				updateLocalDeviceView();
			}
			
		}
		// All four buttons share onClick, which tells them apart by view id.
		unlinkButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		removeAccountButton.setOnClickListener(this);
		reLoginButton.setOnClickListener(this);
	}
	/**
	 * Builds a new dialog on each call and replaces the field. Option 1 uses the unlink wording
	 * and option 2 the remove-account wording; any other value keeps the layout's text. Both
	 * dialog buttons are routed back to onClick.
	 */
	private void showConfirmDialog(int option)
	{
	dialog=new Dialog(this);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(ResourceIds.LayoutRes.alert_settings);
	alertNote=(TextView)dialog.findViewById(ResourceIds.IdRes.alert_note);
	deleteButton=(Button)dialog.findViewById(ResourceIds.IdRes.delete);
	deleteButton.setTextColor(getResources().getColor(ResourceIds.ColorRes.intel_blue));
	cancelButton=(Button)dialog.findViewById(ResourceIds.IdRes.cancel);
	cancelButton.setTextColor(getResources().getColor(ResourceIds.ColorRes.intel_blue));
	cancelButton.setText(getResources().getString(ResourceIds.StringRes.cancel));
	switch(option)
	{
	case 1: alertNote.setText(getResources().getString(ResourceIds.StringRes.delete_conformation));
			deleteButton.setText(getResources().getString(ResourceIds.StringRes.unlink)); break;
	case 2: alertNote.setText(getResources().getString(ResourceIds.StringRes.remove_conformation));
	deleteButton.setText(getResources().getString(ResourceIds.StringRes.remove));break;
		
	}
	dialog.show();
	deleteButton.setOnClickListener(this);
	cancelButton.setOnClickListener(this);
	    
	}
	
	/**
	 * The heading joins the account name and type. For example, a name of "Home" with the type
	 * "Dropbox" gives "Home's Dropbox". The unlink button is hidden because cloud accounts are
	 * handled through the remove and re-login buttons.
	 */
	private void updateCloudDeviceView()
	{
		unlinkButton.setVisibility(View.GONE);
		String headingName=(deviceInfo.mDeviceName+"'s "+deviceInfo.mDeviceType);
		headingText.setText(headingName);
		deviceNameText.setText(headingName);
		String text=deviceInfo.mDeviceType;
		// Only the exact type "Dropbox" gets the Dropbox icon. Any other type, including null,
		// gets the Facebook icon.
		if(text!=null && text.equals("Dropbox"))
			deviceIcon.setImageResource(ResourceIds.DrawableRes.dropboxiconaccountpage);
		else
			deviceIcon.setImageResource(ResourceIds.DrawableRes.facebookiconunlink);
		
		// Status 1 is shown as linked online with only the remove button. Status 2 is disconnected
		// with the re-login button. Status 0 is disconnected with both buttons and re-login text.
		// Any other status leaves the layout defaults.
		if(deviceInfo.mDeviceStatus==1)
		{
			removeAccountButton.setVisibility(View.VISIBLE);
			reLoginButton.setVisibility(View.GONE);
			statusText.setText(getResources().getString(ResourceIds.StringRes.linked_online));
			statusText.setTextColor(getResources().getColor(ResourceIds.ColorRes.online_green));
			reAuthContent.setVisibility(View.GONE);

		}
		else if(deviceInfo.mDeviceStatus==2)
		{
			reLoginButton.setVisibility(View.VISIBLE);
			statusText.setText(getResources().getString(ResourceIds.StringRes.Disconnected));
			statusText.setTextColor(getResources().getColor(ResourceIds.ColorRes.offline_grey));
			reAuthContent.setVisibility(View.VISIBLE);
			// The re-authentication hint is filled in only for the types Dropbox and Facebook,
			// matched without regard to case. Other types leave the hint visible but unchanged.
			if(deviceInfo.mDeviceType.equalsIgnoreCase("Dropbox"))reAuthContent.setText(deviceInfo.mDeviceName+"'s "+getResources().getString(ResourceIds.StringRes.sources_reAuth_content_DropBox));
			else if(deviceInfo.mDeviceType.equalsIgnoreCase("Facebook"))reAuthContent.setText(deviceInfo.mDeviceName+"'s "+getResources().getString(ResourceIds.StringRes.sources_reAuth_content));

			// reLogin button enabled
		}
		else if(deviceInfo.mDeviceStatus==0)
		{
			removeAccountButton.setVisibility(View.VISIBLE);
			reLoginButton.setText(getResources().getString(ResourceIds.StringRes.reLogin));
			reLoginButton.setVisibility(View.VISIBLE);
			statusText.setText(getResources().getString(ResourceIds.StringRes.Disconnected));
			statusText.setTextColor(getResources().getColor(ResourceIds.ColorRes.offline_grey));
			reAuthContent.setVisibility(View.VISIBLE);
			if(deviceInfo.mDeviceType.equalsIgnoreCase("Dropbox"))reAuthContent.setText(deviceInfo.mDeviceName+"'s "+getResources().getString(ResourceIds.StringRes.sources_reAuth_content_DropBox));
			else if(deviceInfo.mDeviceType.equalsIgnoreCase("Facebook"))reAuthContent.setText(deviceInfo.mDeviceName+"'s "+getResources().getString(ResourceIds.StringRes.sources_reAuth_content));
			// remove and reLogin button enabled
			// relogin button text change to do reLogin
		}
		
		
	}
	/**
	 * The icon is chosen by device type, matched without regard to case, and unknown types keep
	 * the layout's icon. Status 2 means unlinked and offers a link action; any other status offers
	 * an unlink.
	 */
	private void updateLocalDeviceView()
	{
		
		if(deviceInfo.mDeviceType.equalsIgnoreCase("Tablet"))
			deviceIcon.setImageResource(ResourceIds.DrawableRes.tableticon);
		else if(deviceInfo.mDeviceType.equalsIgnoreCase("Mobile"))
			deviceIcon.setImageResource(ResourceIds.DrawableRes.mobileicon);
		else if(deviceInfo.mDeviceType.equalsIgnoreCase("DeskTop"))
			deviceIcon.setImageResource(ResourceIds.DrawableRes.computericon);
		else if(deviceInfo.mDeviceType.equalsIgnoreCase("LapTop"))
			deviceIcon.setImageResource(ResourceIds.DrawableRes.computericon);
		reAuthContent.setVisibility(View.GONE);
		headingText.setText(deviceInfo.mDeviceName);
		deviceNameText.setText(deviceInfo.mDeviceName);
		// The button text set here is what onClick compares against to choose a direct link over
		// an unlink confirmation. Only the current device keeps the button visible in this state.
		if(deviceInfo.mDeviceStatus==2)
		{
			//link device
			if(!isCurrentDevice)unlinkButton.setVisibility(View.GONE);
			unlinkButton.setText(getResources().getString(ResourceIds.StringRes.link_device));
			
			statusText.setText(getResources().getString(ResourceIds.StringRes.sources_unlinked));
			statusText.setTextColor(getResources().getColor(ResourceIds.ColorRes.offline_grey));
			String linkDeviceContent=StringUtils.formatTemplate(getResources().getString(ResourceIds.StringRes.link_device_content), new String[]{deviceNameText.getText().toString()});
			if(!isCurrentDevice){
			unlinkText.setText(linkDeviceContent);
			unlinkText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			unlinkText.setVisibility(View.GONE);
			unlinkButton.setText(getResources().getString(ResourceIds.StringRes.unlink_device));
			unlinkButton.setBackgroundColor(getResources().getColor(ResourceIds.ColorRes.grey_color));
			// Both status branches show the same linked-online text and colour.
			if(deviceInfo.mDeviceStatus==0)
			{
				
				statusText.setText(getResources().getString(ResourceIds.StringRes.linked_online));
				statusText.setTextColor(getResources().getColor(ResourceIds.ColorRes.online_green));
			}
			else {
				statusText.setText(getResources().getString(ResourceIds.StringRes.linked_online));
				statusText.setTextColor(getResources().getColor(ResourceIds.ColorRes.online_green));
			}
		}
	}
	/**
	 * Must run after setContentView and before registerConnectivityReceiver, because the receiver
	 * and onCreate write to errorLayout straight away.
	 */
	private void bindViews()
	{
		reAuthContent=(TextView)findViewById(ResourceIds.IdRes.reAuth_content);
		linkedDateText=(TextView)findViewById(ResourceIds.IdRes.Linked_Date);
		unlinkText=(TextView)findViewById(ResourceIds.IdRes.ct_unlike_text);
		reLoginButton=(Button)findViewById(ResourceIds.IdRes.re_login);
		unlinkButton=(Button)findViewById(ResourceIds.IdRes.unlink_devices);
		headingText=(TextView)findViewById(ResourceIds.IdRes.unilink_heading);
		backButton=(ImageView)findViewById(ResourceIds.IdRes.back);
		statusText=(TextView)findViewById(ResourceIds.IdRes.status);
		deviceIcon=(ImageView)findViewById(ResourceIds.IdRes.device_icon);
		removeAccountButton=(Button)findViewById(ResourceIds.IdRes.remove_cloud_account);
		deviceNameText=(TextView)findViewById(ResourceIds.IdRes.devicename_textbox);
		lastSyncText=(TextView)findViewById(ResourceIds.IdRes.last_sync);
		errorLayout=(RelativeLayout)findViewById(ResourceIds.IdRes.errorgeneral);
		errorPopup=(TextView)findViewById(ResourceIds.IdRes.error_popup);
		errorPopup.setText(getResources().getString(ResourceIds.StringRes.please_check_internetconnection));
		
	}
	private void registerConnectivityReceiver()
	{
		// A registration failure is only logged. The screen then depends on the direct network
		// check made in onCreate and unlinkDevice.
		try{
			LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, new IntentFilter("c0nnect!v!tyst@t"));	 
		
		}
		catch(Exception e2)
		{
			LogRouter.info(TAG, "Error while unregistering mReceiver"+e2);
		}
		
	}
	private void unregisterConnectivityReceiver()
	{
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
		}
		catch(Exception e2)
		{
			LogRouter.info(TAG, "Error while unregistering mReceiver"+e2);
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==ResourceIds.IdRes.unlink_devices)
		{
			// Chooses between link and unlink by comparing the button text with the link_device
			// string set in updateLocalDeviceView. A link request skips the confirmation dialog.
			if(unlinkButton.getText().toString().equals(getResources().getString(ResourceIds.StringRes.link_device)))
			{
				showProgress("");
				unlinkDevice();
			}
			else showConfirmDialog(1);
		}
		else if(v.getId()==ResourceIds.IdRes.delete)
		{
			// The delete button serves both the unlink dialog (option 1) and the remove-account
			// dialog (option 2), so both end in unlinkDevice.
			dialog.dismiss();
			showProgress("");
			unlinkDevice();
		}
		else if(v.getId()==ResourceIds.IdRes.cancel)dialog.dismiss();
		else if(v.getId()==ResourceIds.IdRes.back)
		{
			// Result code 30002 matches the one onBackPressed sets, so the caller sees both ways
			// of leaving the same.
			setResult(30002);
			finish();
		}
		else if(v.getId()==ResourceIds.IdRes.re_login)
		{
			//do relogin
			SyncStateManager.getInstance(this).setReloginDeviceId(deviceId);
			// Types are matched here with case-sensitive equals, while updateCloudDeviceView
			// ignores case. A type such as "dropbox" shows the re-login button but starts no
			// sign-in.
			if(deviceInfo.mDeviceType.equals("Dropbox"))
			{
				AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
				AndroidAuthSession session = new AndroidAuthSession(appKeys);
				dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
				// The finished sign-in is picked up in onResume, which runs when the activity
				// comes back to the foreground.
				dropboxApi.getSession().a(this);
				
			}
			else if(deviceInfo.mDeviceType.equals("Facebook"))
			{
				// Facebook re-login is passed to another activity, and this screen closes.
				Intent intent=new Intent(this,FacebookLoginFragmentActivity.class);
				startActivity(intent);
				finish();
				
			}
			
			
			
		}
		else if(v.getId()==ResourceIds.IdRes.remove_cloud_account)
		{
			showConfirmDialog(2);
		}
		
	}
	private void unlinkDevice()
	{
		AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Sources", "Sources - Unlinked", "Source - Unlinked Successfully", 1L);
		// Being offline shows the banner and hides the progress indicator, but the method goes on
		// and still builds and sends the request.
		if(!NetworkHelper.isNetworkAvailable(getApplicationContext(), false))
		{
		errorLayout.setVisibility(View.VISIBLE);
		hideProgress();

		}
		else errorLayout.setVisibility(View.GONE);
		
		// The search keeps the first source whose token device id equals deviceId and skips null
		// sources and tokens. An exception during the search is logged and leaves source as it
		// was.
		if(isCloud)
		{
			try
			{
				List<ISource>sourceListValue = SourceFactory.getFactory(this).getSourceList();
				if(sourceListValue!=null)
				{
					for(ISource from : sourceListValue)
					{
						if(from!=null )
						{
							if(from.getSourceToken()!=null)
							{
								if(from.getSourceToken().getDeviceId().equals(deviceId))
								{
									source = from; 
									break;
								}
							}
						}
					}
				}
			}
			catch(IndexOutOfBoundsException e1)
			{
				ExceptionLogger.logException(TAG, e1);
			}
			catch(Exception e2)
			{
				ExceptionLogger.logException(TAG, e2);
			}
			// With no matching source, the progress indicator is hidden and no request is sent.
			if(source==null)hideProgress();
			if(source!=null)
			{
				sourceName=source.getSourceName();
				// Cloud removal sends operation 1 with the source's own name, where local requests
				// use "XD1".
				requestUrl=RequestJsonBuilder.buildOperationRequest(getApplicationContext(), 1, sourceName, deviceId);
				UpdateTask uTask=new UpdateTask();
				uTask.execute(requestUrl);
				dialog.dismiss();
			}
		}
		else
		{
			// Status 2 sends a link. Any other status, shown as linked, sends an unlink.
			if(deviceInfo.mDeviceStatus!=2)
			{
				requestUrl=RequestJsonBuilder.buildOperationRequest(getApplicationContext(), 1, "XD1", deviceId);
				if(isCurrentDevice){
					stopService(new Intent(this,DeviceSyncService.class));
					stopService(new Intent(this,FoldersMonitorService.class));
					stopService(new Intent(this,ServiceMgr.class));

				}
				
			}
			
			else if(deviceInfo.mDeviceStatus==2)requestUrl=RequestJsonBuilder.buildOperationRequest(getApplicationContext(), 0, "XD1", deviceId);
			LogRouter.debug("inside local", "inside local"+requestUrl);
			// This activity is passed as the listener, so a successful result arrives in
			// onUpdateSucceeded.
			DeviceUpdateTask deviceUpdateTask=new DeviceUpdateTask(getApplicationContext(),this,requestUrl);
			deviceUpdateTask.execute(requestUrl);
			
		}
		
		
	}
	
	/**
	 * Posts the cloud removal request on a background thread and handles the reply on the UI
	 * thread in onPostExecute.
	 */
	private class UpdateTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			String result = NetworkHelper.postBytes(getApplicationContext(),NetworkUrlMgr.DEVICE_UPDATE_URL.getUrl(), EncodingUtils.getBytes(params[0], "UTF-8"), false,false);
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			handleUpdateResponse(result);
		}
		
		protected void handleUpdateResponse(String result) {
			try{
			
					// A null result, such as a failed post, hides the progress and shows the
					// server error, as an unparseable reply does below.
					if(result!=null)
					{
						JSONObject response=new JSONObject(result);
						// "Code" is read as a string and parsed. A missing or non-numeric value
						// ends in the catch below.
						Integer code =Integer.parseInt(response.getString("Code"));
						// Code 0 means success: the source is dropped, a pending refresh is
						// flagged, result 30001 is set and the activity closes. Any other code
						// shows a server-error toast and keeps the screen open.
						switch(code)
						{
						case 0: unregisterUpgradeReceiver();
						SyncStateManager.getInstance(getApplicationContext()).setRefreshUnlinkPending(true);
						setResult(30001);
						finish();
						break;
						default:Toast.makeText(getApplicationContext(),getResources().getString(ResourceIds.StringRes.something_went_wrong_with_server),Toast.LENGTH_SHORT).show();
						}
						// This runs after either branch, so the progress indicator and dialog
						// close even after finish().
						hideProgress();
						dialog.dismiss();
					}
					else
					{
						Toast.makeText(getApplicationContext(),getResources().getString(ResourceIds.StringRes.something_went_wrong_with_server),Toast.LENGTH_SHORT).show();
						hideProgress();
					}
				
			}
			catch(Exception e1)
			{
				ExceptionLogger.logException(TAG, e1);
				Toast.makeText(getApplicationContext(),getResources().getString(ResourceIds.StringRes.something_went_wrong_with_server),Toast.LENGTH_SHORT).show();
				hideProgress();
			}
		}
 
	}
	/**
	 * Removes the matched source from the factory, logs it out and deletes its device from
	 * SyncStateManager when the token carries a device id. The progress indicator is hidden even
	 * when source is null.
	 */
	public void unregisterUpgradeReceiver(){
		
		if(source!=null){
		SourceFactory.getFactory(getApplicationContext()).unRegisterSource(source);
		SourceFactory.getFactory(getApplicationContext()).logOut(source);
		if(source.getSourceToken()!=null){
			if(source.getSourceToken().getDeviceId()!=null){
				SyncStateManager.getInstance(getApplicationContext()).removeDevice(source.getSourceToken().getDeviceId());
				}
		}
		}
		hideProgress();
	}
	@Override
	protected void onDestroy() {
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		// Pairs with the registration in onCreate, so the receiver does not outlive this activity.
		unregisterConnectivityReceiver();
	super.onDestroy();
	}
	/**
	 * Runs on every resume, but the Dropbox steps run only after a re-login has created dropboxApi
	 * and the session check passes.
	 */
	@Override
	public void onResume() {

		super.onResume();

		if (dropboxApi != null && dropboxApi.getSession().a()) {
			try {
				showProgress("");
				dropboxApi.getSession().b();
				final String xAuth = dropboxApi.getSession().d();
				final ISource dropboxSource = SourceFactory.getFactory(this)
						.getSourceNewInstance("Dropbox");
				SyncStateManager session = SyncStateManager.getInstance(this);

				// The owner name fills both the user name and user id, and the expiry is empty.
				// finishDropboxLogin may replace the name fields with account details.
				final SourceToken token = new SourceToken();
				token.setAccessToken(xAuth);
				token.setIsAuthenticated(true);
				token.setOAuthToken(xAuth);
				token.setUserName(session.getOwnerName());
				token.setSourceName("Dropbox");
				token.setUserId(session.getOwnerName());
				token.setExpiredOn("");
				token.setDropBoxSessionObj(dropboxApi);

				new Thread(new Runnable() {
					@Override
					public void run() {

						finishDropboxLogin(token, dropboxSource);

					}
				}).start();

			} catch (IllegalStateException e) {
				ExceptionLogger.logException(TAG, e);
			}
		}
		
	}



	/**
	 * The dialog field tells the two cases apart. An unlink adds the device id to the unlink set
	 * and sets its status to 2. A link removes the id from that set, sets status 1 and marks a
	 * link as in progress.
	 */
	@Override
	public void onUpdateSucceeded() {
		SyncStateManager instance=SyncStateManager.getInstance(this);
		if(dialog!=null)
		{
			String userId=instance.getCachedProfileId();
			Set<String> deviceIds=instance.getUnlinkDeviceIds();	
			deviceIds.add(deviceId);
			instance.setUnlinkDeviceIds(deviceIds);
			if(isCurrentDevice)instance.unlinkDevice(deviceId,userId);
			else
				instance.removeDeviceLink(deviceId,userId);
			instance.updateStatusCount(deviceId,2);
			SyncStateManager.getInstance(getApplicationContext()).setRefreshUnlinkPending(false);
		}
		else 
		{
			Set<String> deviceIds=instance.getUnlinkDeviceIds();
			if(deviceIds.contains(deviceId))deviceIds.remove(deviceId);
			instance.setUnlinkDeviceIds(deviceIds);
			instance.updateStatusCount(deviceId, 1);
			instance.setAuthenticated(true);
			instance.setDeviceName(instance.getDeviceName());
			instance.isDeviceLinked(instance.getDeviceName());
			instance.setLinkInProgress(true);
		}
		// Both branches finish by opening the gallery.
		ActivityLauncher.startGallery(getApplicationContext(), 0, false);
		
		
	}


	@Override
	public void onBackPressed() {
		// The result code is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		setResult(30002);
		super.onBackPressed();
	}

	
}
