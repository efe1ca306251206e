/*
 * Lets the user link Facebook, Dropbox and Google Drive accounts and shows the result of each
 * attempt in a message banner. Each click shows progress and logs an analytics event. Facebook and
 * Google Drive start a login activity, and Dropbox builds a session whose API object is handed to
 * the host activity on the next onResume. Results come back as local broadcasts that
 * statusReceiver turns into banner text and icons. Connectivity broadcasts and NetworkHelper
 * toggle the error banner. Both receivers are registered in onCreateView and onResume and removed
 * in onStop, and the host must be a BaseActivity because every handler casts to it.
 */
package com.zenrivio.xd1ui.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.activities.CloudAccountsActivity;
import com.zenrivio.xd1ui.activities.FacebookLoginFragmentActivity;
import com.zenrivio.xd1ui.activities.GoogleDriveLoginActivity;
import com.zenrivio.xd1ui.ResourceIds;

public class CloudFragment extends Fragment {

    private static final String TAG = CloudFragment.class.getSimpleName();
    private LinearLayout messageLayout;
    private TextView successText;
    private ImageView successIcon;
    /**
     * Holds the "code" extra from the latest status broadcast. It is null until one arrives, and
     * it is only read within the same receiver call.
     */
    private String statusCode;
    private RelativeLayout errorLayout;
    private TextView errorText;
    
    /**
     * Set when the Dropbox entry is clicked, and the next onResume passes dropboxApi to the host
     * activity once.
     */
    private boolean linkingDropbox = false;
    /**
     * Rebuilt on each Dropbox click and set to null by a Facebook click. onResume passes it to the
     * host only while linkingDropbox is set.
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    AppKeyPair dropboxKeyPair;

    /**
     * Method to register BroadcastReceiver
     */
    public void registerReceivers() {
        // Any exception is logged and swallowed. If it happens partway through, the caller carries
        // on and one or both receivers may be left unregistered.
        try {
            // Any earlier registration is removed first, so each receiver is registered once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                    new IntentFilter("cloudaccountstatus"));
            // Each receiver only sees intents broadcast locally with exactly this action string.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver,
                    new IntentFilter("c0nnect!v!tyst@t"));
        } catch (Exception e) {
            LogRouter.info(TAG, "Error while registering mReceiver" + e);
        }
    }

    /**
     * Method to unregister BroadcastReceiver
     */
    public void unregisterReceivers() {
        // An IllegalArgumentException is printed and not rethrown. If the first call throws, the
        // second unregister is skipped.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.LayoutRes.cloud_accounts_source, container, false);
        ImageView goBack = (ImageView) view.findViewById(ResourceIds.IdRes.back);
        TextView facebookAccount = (TextView) view.findViewById(ResourceIds.IdRes.facebook);
        TextView dropboxAccount = (TextView) view.findViewById(ResourceIds.IdRes.dropbox);
        messageLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.message);
        successText = (TextView) view.findViewById(ResourceIds.IdRes.success_popup);
        successIcon = (ImageView) view.findViewById(ResourceIds.IdRes.success_tick);
        errorLayout = (RelativeLayout)view.findViewById(ResourceIds.IdRes.errorgeneral);
        errorText = (TextView)view.findViewById(ResourceIds.IdRes.error_popup);
        // The error banner always shows the connectivity message; later code only changes its
        // visibility.
        errorText.setText(ResourceIds.StringRes.please_check_internetconnection);


        // Registration also runs again in onResume; the unregister step inside keeps one
        // registration per receiver across both calls.
        registerReceivers();
        // Sets the error banner from the current network state before any connectivity broadcast
        // has arrived.
        refreshConnectivityState();

        /**
         * Go back to previous screen
         */
        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity is finished first and only statusReceiver is removed here.
                // connectivityReceiver is left for onStop to remove.
                getActivity().finish();
                try {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });

        /**
         * Facebook account linking clicked
         */
        facebookAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                messageLayout.setVisibility(View.GONE);
                // Drops any Dropbox API object from an earlier Dropbox click.
                dropboxApi = null;
                ((BaseActivity)getActivity()).showProgress(" ");
                AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Sources", 
                        "Link Accounts - Add Facebook Clicked", 
                        "Facebook login API called", 
                        1L);
                // When isFacebookLinked returns false, the login activity starts and progress
                // stays visible until a receiver or the next onResume hides it. When it returns
                // true, the banner shows the Cloud_account_fail text with the alert icon and
                // progress is hidden at once.
                if (!SyncStateManager.getInstance(getActivity().getApplicationContext()).isFacebookLinked("isUserLoggedin")) {
                    Intent facebookLoginIntent = new Intent(getActivity(), FacebookLoginFragmentActivity.class);
                    startActivity(facebookLoginIntent);
                } else {
                    messageLayout.setVisibility(View.VISIBLE);
                    successText.setText(ResourceIds.StringRes.Cloud_account_fail);
                    successIcon.setImageResource(ResourceIds.DrawableRes.alert_icon);
                    ((BaseActivity)getActivity()).hideProgress();
                }
            }
        });

        /**
         * Dropbox account linking clicked
         */
        dropboxAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showProgress(" ");
                AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent("Sources", 
                        "Link Accounts - Add Dropbox Clicked", 
                        "Dropbox login API called", 
                        1L);
                linkingDropbox = true;
                // Hides any earlier result banner before the new attempt.
                messageLayout.setVisibility(View.GONE);
                // Each click builds a new key pair, session and API object, replacing any earlier
                // ones.
                dropboxKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
                AndroidAuthSession session = new AndroidAuthSession(dropboxKeyPair);
                dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
                ((AndroidAuthSession)(dropboxApi.getSession())).a(getActivity());
            }
        });

        TextView googleDrive = (TextView)view.findViewById(ResourceIds.IdRes.google_drive);
        googleDrive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).showProgress(" ");
                // Unlike the other two handlers, this one neither hides the message banner nor
                // touches dropboxApi. Any result comes back through statusReceiver.
                AnalyticsManager.getInstance(getActivity()).trackEvent("Sources", "Link Accounts - Add GoogleDrive Clicked", "GoogleDrive login API called", 1L);
                Intent i = new Intent(getActivity(), GoogleDriveLoginActivity.class);
                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Called from onCreateView and onResume. It also hides progress, so resuming clears a spinner
     * left by a click.
     */
    private void refreshConnectivityState(){
        ((BaseActivity)getActivity()).hideProgress();
        if(!NetworkHelper.isNetworkAvailable(getActivity(), false)){
            errorLayout.setVisibility(View.VISIBLE);
        }else{
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides progress, then shows the error banner when the boolean extra is true and hides it when
     * the extra is false or absent. An intent without extras leaves the banner unchanged.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogRouter.debug(TAG,"onReceive:"+intent);
            ((BaseActivity)getActivity()).hideProgress();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean connStat = extras.getBoolean("c0nnectst@t", false);
                if (connStat) {
                    errorLayout.setVisibility(View.VISIBLE);
                } else {
                    errorLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Receives the cloud account status after login and shows a success/error message.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress is hidden both before and after handling, so a broadcast without extras or
            // code still clears it.
            Bundle extras = intent.getExtras();
            ((BaseActivity)getActivity()).hideProgress();
            if (extras != null) {
                statusCode = extras.getString("code");
                LogRouter.debug(TAG, "inside CloudFragment ,statuscode is=" + statusCode);
                // getInt yields 0 when the extra is missing, which leads to the generic success
                // text.
                int cloudType = extras.getInt("cloudType");
                try {
                    // A null code leaves the banner unchanged.
                    if (statusCode != null) {
                        // The comparison ignores case, so "SUCCESS" and "success" both match.
                        if (statusCode.equalsIgnoreCase("Success")) {
                            messageLayout.setVisibility(View.VISIBLE);
                            // cloudType 6 picks the Dropbox text and event, and 10 the Google
                            // Drive text and event. Any other value, such as 0, shows the generic
                            // success text and logs no event.
                            if (cloudType == 6) {
                                successText.setText(getActivity().getResources().getString(
                                        ResourceIds.StringRes.DropBox_account_Success));
                                AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent( "Sources", 
                                        "Dropbox Added", 
                                        "Dropbox Added Successfully", 
                                        1L);
                            } else if (cloudType == 10) {
                                successText.setText(getActivity().getResources().getString( ResourceIds.StringRes.google_drive_account_Success));
                                AnalyticsManager.getInstance(getActivity().getApplicationContext()).trackEvent( "Sources", 
                                        "GoogleDrive Added", 
                                        "GoogleDrive Added Successfully", 
                                        1L);
                            } else {
                                successText.setText(getActivity().getResources().getString( ResourceIds.StringRes.Cloud_account_success));
                            }
                            successIcon.setImageResource(ResourceIds.DrawableRes.tick);
                        } else if (statusCode.equalsIgnoreCase("Exists")) {
                            messageLayout.setVisibility(View.VISIBLE);
                            successText.setText(getActivity().getResources().getString( ResourceIds.StringRes.Cloud_account_fail));
                            successIcon.setImageResource(ResourceIds.DrawableRes.alert_icon);
                        } else {
                            // INVISIBLE hides the banner but keeps its space in the layout, unlike
                            // the GONE used by the click handlers.
                            messageLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from reading resources or updating views are logged and not
                    // rethrown, so the trailing hideProgress still runs.
                    ExceptionLogger.logException(TAG,e);
                }
            }
            ((BaseActivity)getActivity()).hideProgress();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the receivers that onStop removed. It also refreshes the error banner for
        // any network change made while the fragment was stopped.
        registerReceivers();
        refreshConnectivityState();
        // Here the host must be a CloudAccountsActivity, since the cast throws for any other
        // activity.
        if(linkingDropbox){
            ((CloudAccountsActivity)getActivity()).startDropboxAuth(dropboxApi);
            // Cleared after the hand-off, so later resumes do not pass dropboxApi again.
            linkingDropbox = false;
        }
    }

    @Override
    public void onStop() {
        // Removal happens before super.onStop and pairs with the registration in onResume.
        unregisterReceivers();
        super.onStop();
    }

}
