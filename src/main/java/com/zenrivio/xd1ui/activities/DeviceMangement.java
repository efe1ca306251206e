/*
 * Lets the user name this device and choose whether to link it, then posts the device details to
 * the update-device-info URL on a background task. The numeric Code in the JSON reply decides the
 * next step. Code 0 completes sign-in on either the link or the non-link path, 1031 refreshes the
 * auth token and posts requestJson again, and 1056 shows a name-taken error. The screen sets the
 * in-device-management flag when created and clears it on the paths that move on to cloud
 * accounts. The back key does nothing here.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.services.FoldersMonitorService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.ViewDrawableUtils;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds.BoolRes;
import com.zenrivio.xd1ui.ResourceIds.ColorRes;
import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;
import com.zenrivio.xd1ui.tasks.GetDevicesTask;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class DeviceMangement extends BaseActivity implements
        DeviceUpdateTask.DeviceUpdateListener {
    private Button nextButton;
    private EditText deviceNameInput;
    private RadioGroup radioGroup;
    private RadioButton linkDeviceRadio;
    /**
     * Holds the device-details request sent by DeviceInfoUploadTask. TokenRefreshTask resends this
     * same value after a 1031 reply. The non-link success path later overwrites it with an
     * operation request.
     */
    private String requestJson;
    private Dialog linkDeviceDialog;
    private final static String TAG3 = DeviceMangement.class.getSimpleName();
    private TextView errorText;
    /**
     * Any change of selection enables Next and swaps its background while keeping its padding.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener =
            new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group,
                                             int checkedId) {
                    ViewDrawableUtils
                            .setBackgroundKeepPadding(getResources()
                                            .getDrawable(
                                                    DrawableRes.button_icon_property),
                                    nextButton);
                    nextButton.setEnabled(true);
                }
            };
    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only an empty string triggers the toast; a name of spaces passes.
            if (deviceNameInput.getText().toString().isEmpty()) {
                Toast.makeText(getApplicationContext(), StringRes.forgot_to_enter_a_device_name,
              Toast.LENGTH_LONG).show();
            } else {
                // With the link option checked, registration starts at once. Otherwise the user is
                // asked to confirm linking first.
                if (linkDeviceRadio.isChecked()) {
                    registerDevice();
                } else {
                    showLinkDeviceAlert();

                }
            }

        }
    };
    private View.OnClickListener privacyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The visit is recorded before the page opens in an external viewer through
            // ACTION_VIEW.
            AnalyticsManager
                    .getInstance(getApplicationContext())
                    .trackEvent("Login",
                            "Visited Privacy from Device Link Screen",
                            "Privacy Visited", 1);
            Intent privacy = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://privacy.example/common/privacy/english/index.htm"));
            startActivity(privacy);

        }
    };

    /**
     * Must run after setContentView, because every lookup reads the inflated layout.
     */
    private void bindViews() {
        radioGroup = (RadioGroup) findViewById(IdRes.radioGroups);
        nextButton = (Button) findViewById(IdRes.btnNext);
        linkDeviceRadio = (RadioButton) findViewById(IdRes.radioLink);
        deviceNameInput = (EditText) findViewById(IdRes.editDeviceName);
        errorText = (TextView) findViewById(IdRes.txterror);
        View privacy = findViewById(IdRes.learnMore);
        privacy.setOnClickListener(privacyClickListener);
        nextButton.setOnClickListener(nextClickListener);
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);

    }

    private void showLinkDeviceAlert() {
        linkDeviceDialog = new Dialog(this);
        linkDeviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        linkDeviceDialog.setContentView(LayoutRes.alert_settings);
        TextView note = (TextView) linkDeviceDialog
                .findViewById(IdRes.alert_note);
        Button cancel = (Button) linkDeviceDialog
                .findViewById(IdRes.cancel);
        Button retry = (Button) linkDeviceDialog
                .findViewById(IdRes.delete);
        note.setText(this.getResources().getString(
                StringRes.link_device_alert_message));
        cancel.setText(this.getResources().getString(
                StringRes.not_now));
        retry.setText(this.getResources().getString(
                StringRes.ok_link_device));

        cancel.setTextColor(this.getResources().getColor(
                ColorRes.intel_blue));
        retry.setTextColor(this.getResources().getColor(
                ColorRes.intel_blue));
        // The 20-pixel top and bottom padding is applied directly, independent of the layout file.
        note.setPadding(0, 20, 0, 20);
        linkDeviceDialog.show();

        // Checking the link option before registering sends the reply down the link branch of
        // onPostExecute.
        retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkDeviceDialog.dismiss();
                linkDeviceRadio.setChecked(true);
                registerDevice();

            }
        });

        // Declining still registers, but with the link option unchecked, so a success takes the
        // non-link branch.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                linkDeviceDialog.dismiss();
                registerDevice();

            }
        });
    }

    private void registerDevice() {
        // The progress stays visible and the name field stays disabled until DeviceInfoUploadTask
        // finishes.
        showProgress("");
        deviceNameInput.setEnabled(false);
        // The request combines the typed name with the isTablet resource flag.
        requestJson = RequestJsonBuilder
                .buildDeviceDetailsRequest(
                        getApplicationContext(), deviceNameInput
                                .getText().toString(), getResources()
                                .getBoolean(BoolRes.isTablet));
        LogRouter.info(TAG3,
                " creatingUpdateDeviceInfoRequest jsonString "
                        + requestJson);
        new DeviceInfoUploadTask().execute(requestJson);
    }

    private class DeviceInfoUploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... request) {
            final String uri = NetworkUrlMgr.UPDATE_DEVICE_INFO_URL.getUrl();
            // Sends the request string as UTF-8 bytes and returns the raw response body, which may
            // be null.
            final String response = NetworkHelper.postBytes(getApplicationContext(), uri,
                    EncodingUtils.getBytes(request[0], "UTF-8"), false, false);
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            int statusCode = 0;
            // Re-enabled on every reply so the name can be edited after an error such as 1056.
            deviceNameInput.setEnabled(true);
            // A null response re-enables the name field and hides the progress.
            if (response != null) {
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    // "Code" arrives as a string and is parsed to int. A missing or non-numeric
                    // value throws, is logged, and the progress is hidden.
                    String value = jsonObject.getString("Code");
                    statusCode = Integer.parseInt(value);
                    switch (statusCode) {

                        case 0:
                            final SyncStateManager stateManager = SyncStateManager
                                    .getInstance(DeviceMangement.this);
                            stateManager.setAuthenticated(true);
                            stateManager.setDeviceName(deviceNameInput
                                    .getText().toString());

                            if (linkDeviceRadio.isChecked()) {
                                AnalyticsManager
                                        .getInstance(
                                                getApplicationContext())
                                        .trackEvent(
                                                "Login",
                                                "Login flow Next with device link",
                                                "Login with Device linked Successfully", 1);

                                // Logs a rename event only when the name differs from both default
                                // names. For example, a name equal to the default phone name takes
                                // the else branch and is only logged.
                                if (!(deviceNameInput
                                        .getText()
                                        .toString()
                                        .equals(getString(StringRes.default_phone_name)) || deviceNameInput
                                        .getText()
                                        .toString()
                                        .equals(getString(StringRes.default_tablet_name)))) {
                                    AnalyticsManager
                                            .getInstance(
                                                    getApplicationContext())
                                            .trackEvent(
                                                    "Login",
                                                    "Login flow Rename device while link",
                                                    "Device renamed successfully",
                                                    1);
                                } else {
                                    LogRouter.info(
                                            TAG3,
                                            "Login flow without renaming device while link");
                                }

                                stateManager.isDeviceLinked(deviceNameInput
                                        .getText().toString());

                                // Stores the typed name against the cached device id.
                                stateManager.setDeviceNameFor(stateManager
                                        .getCachedDeviceId(), deviceNameInput
                                        .getText().toString());

                                // Runs on the thread pool so the device list fetch is not queued
                                // behind other serially executed AsyncTasks.
                                new GetDevicesTask(getApplicationContext())
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                // Passes on the refresh type from the launching intent, or 10001
                                // when it is absent.
                                ActivityLauncher
                                        .startCloudAccounts(
                                                DeviceMangement.this,
                                                getIntent()
                                                        .getIntExtra(
                                                                ActivityLauncher.EXTRA_REFRESH_TYPE,
                                                                10001),
                                                false);
                                // The flag is cleared after cloud accounts is started. The
                                // progress is not hidden on this branch.
                                stateManager.setInDeviceMgmtScreen(false);

                            } else {
                                AnalyticsManager
                                        .getInstance(
                                                getApplicationContext())
                                        .trackEvent(
                                                "Login",
                                                "Login flow Next without device link",
                                                "Login without Device linked Successfully", 1);
                                // On the non-link path the folder monitor service is stopped
                                // before the operation request is sent.
                                stopService(new Intent(
                                        getApplicationContext(),
                                        FoldersMonitorService.class));
                                String userId = SyncStateManager
                                        .getInstance(
                                                getApplicationContext())
                                        .getCachedDeviceId();
                                // Builds an operation request with the value 1, the "XD1" label
                                // and the cached device id.
                                requestJson = RequestJsonBuilder
                                        .buildOperationRequest(
                                                getApplicationContext(),
                                                1,
                                                "XD1",
                                                userId);
                                // This activity is the listener, so a successful update continues
                                // in onUpdateSucceeded.
                                new DeviceUpdateTask(getApplicationContext(),
                                        DeviceMangement.this, requestJson)
                                        .execute(requestJson);
                            }
                            break;

                        // Refreshes the token and then resends whatever requestJson holds. If the
                        // refresh fails, it is logged and the progress is hidden.
                        case 1031:
                            LogRouter
                                    .info(TAG3,
                                            "Auth token is invalid refresh it");
                            new TokenRefreshTask().execute((Void) null);
                            break;
                        case 1056:
                            LogRouter.verbose(TAG3,
                                    "Device name already exists");
                            // The message stays visible, and the field is already re-enabled
                            // above, so the user can pick another name.
                            errorText.setText(getResources().getString(
                                    StringRes.err_device_name_already_exists));
                            errorText.setVisibility(View.VISIBLE);
                            hideProgress();
                            break;
                        // Any other code is ignored and the progress is hidden.
                        default:
                            hideProgress();
                            break;
                    }
                } catch (Exception e) {
                    ExceptionLogger.logException(TAG3, e);
                    hideProgress();
                }
            } else {
                hideProgress();
            }
        }
    }

    public class TokenRefreshTask extends
            AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            final Boolean status =
                    TokenRefresher.getInstance().refreshToken(
                            getApplicationContext());
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // A null result changes nothing, so the progress stays shown.
            if (status != null) {
                if (status == true) {
                    // Starts a fresh upload with the same requestJson, which goes through the same
                    // code handling again.
                    new DeviceInfoUploadTask().execute(requestJson);
                } else {
                    LogRouter.warn(TAG3,
                            "Unable to refresh token, retry aborted");
                    hideProgress();
                }
            }

        }

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AnalyticsManager tracker = AnalyticsManager
                .getInstance(this);
        tracker.trackActivityStart(this);
        final SyncStateManager stateMgr = SyncStateManager.getInstance(this);
        // Marks that this screen is showing. Both success paths clear the flag before leaving.
        stateMgr.setInDeviceMgmtScreen(true);
        setContentView(LayoutRes.device_management_new);
        // Bound after setContentView so the lookups find the inflated views.
        bindViews();

    }

    @Override
    protected void onDestroy() {
        final AnalyticsManager tracker = AnalyticsManager
                .getInstance(getApplicationContext());
        tracker.trackActivityEnd(this);
        super.onDestroy();
    }

    @Override
    public void onUpdateSucceeded() {
        final SyncStateManager stateManager = SyncStateManager
                .getInstance(getApplicationContext());

        // The cached profile id goes into deviceId and the cached device id into userId, and
        // unlinkDevice receives them in that order.
        final String deviceId = stateManager.getCachedProfileId();
        final String userId = stateManager.getCachedDeviceId();
        stateManager.unlinkDevice(userId, deviceId);

        // The device list is then fetched again on the thread pool, and the screen moves on to
        // cloud accounts with the same refresh-type default as the link path.
        new GetDevicesTask(getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        stateManager.setInDeviceMgmtScreen(false);
        ActivityLauncher.startCloudAccounts(DeviceMangement.this, getIntent()
                .getIntExtra(ActivityLauncher.EXTRA_REFRESH_TYPE,
                        10001), false);
    }
}
