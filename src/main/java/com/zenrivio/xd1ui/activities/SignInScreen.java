/*
 * Runs the sign-in screen: it checks the email and password fields as the user types, then sends a
 * login request on a background thread and routes the user on once the server replies.
 * attemptSignIn sets sameUser and profileId before it starts SignInTask, and the task reads both
 * when the reply arrives. On success code 0 the reply's key and credentials are stored in
 * SyncStateManager. LinkedDevicesTask then fetches the linked device list and registers cloud
 * tokens, while the user is sent to device management or the gallery. Failure codes are turned
 * into messages by showServerError and showLoginError.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.crypto.AutoKeyCrypto;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.SizeUtils;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.StorageUtils;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1.ui.services.ServerFileSyncService;
import com.zenrivio.xd1Base.AlertDialogView;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1Base.DialogButtonListener;
import com.zenrivio.xd1ui.ResourceIds.BoolRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.ResourceIds.StyleRes;
import com.zenrivio.xd1ui.tasks.DeviceUpdateTask;
import com.zenrivio.xd1ui.tasks.UpdateDeviceInfoTask;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to implement setup activity for sigin in screen.
 */
public class SignInScreen extends BaseActivity implements OnClickListener,
	DeviceUpdateTask.DeviceUpdateListener {

	/**
	 * Log tag passed to every LogRouter and ExceptionLogger call in this class, including those
	 * made from the inner tasks.
	 */
	private static final String TAG9 = SignInScreen.class.getSimpleName();

	private TextView titleText;
	private TextView errorText;

	private Button signInButton;
	private EditText emailField;
	private EditText passwordField;
	private TextView forgotPasswordLink;
	private TextView cancelButton;
	private TextView commonErrorText; // general server messages

	private RelativeLayout emailErrorLayout;
	private ImageView emailCheckIcon;
	/**
	 * Written by the email text watcher, the focus listeners and attemptSignIn; only the value
	 * recomputed in attemptSignIn decides whether a request is sent.
	 */
	private boolean emailValid;
	private RelativeLayout generalErrorLayout;

	/**
	 * Set true just before SignInTask starts and back to false only once a reply parses as JSON.
	 * While true, the password focus check does not flag the email field.
	 */
	private boolean signingIn;
	/**
	 * True when the cached owner name equals the typed email, ignoring case. It chooses sync
	 * service or cache reset, target 10002 or 10001, and whether LinkedDevicesTask collects
	 * tokens.
	 */
	private boolean sameUser;
	/**
	 * Profile id cached before this attempt; it is passed to resetFileCacheData when a different
	 * user signs in successfully.
	 */
	private String profileId;
	/**
	 * Rebuilt from the server's device list on LinkedDevicesTask's background thread.
	 */
	private ArrayList<LinkedDeviceInfo> linkedDevices;

	private Dialog alertDialog = null;// dialog to show password attempts failed
										// message

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showDecryptFailDialog relaunches this activity with this extra, using CLEAR_TASK and
		// NO_HISTORY. Finishing at once, before any view setup, leaves the new task empty.
		if (getIntent().getBooleanExtra("forceFinishApp", false)) {
			// Relaunched from the decrypt failure dialog, so just close
			finish();
			return;
		}

		AnalyticsManager.getInstance(getApplicationContext())
				.trackActivityStart(this);
		setContentView(LayoutRes.signin);

		// Must run before applyTypeface and setupListeners, which both use the view fields it
		// assigns.
		findViews();
		applyTypeface();
		setupListeners();
	}

	@Override
	protected void onDestroy() {
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(
				this);
		super.onDestroy();
	}

	private void findViews() {
		signInButton = (Button) findViewById(IdRes.btnsignin);
		emailField = (EditText) findViewById(IdRes.edtemailid);
		passwordField = (EditText) findViewById(IdRes.edtpassword);
		emailErrorLayout = (RelativeLayout) findViewById(IdRes.email_error);
		titleText = (TextView) findViewById(IdRes.textView1);
		forgotPasswordLink = (TextView) findViewById(IdRes.forgot_password);
		emailCheckIcon = (ImageView) findViewById(IdRes.imgtick);
		cancelButton = (TextView) findViewById(IdRes.cancelButton);
		errorText = (TextView) findViewById(IdRes.error_popup);// error popup
		generalErrorLayout = (RelativeLayout) findViewById(IdRes.errorgeneral);
		commonErrorText = (TextView) findViewById(IdRes.common_error);
	}

	private void applyTypeface() {
		// If the font cannot be loaded, every widget keeps its default typeface.
		Typeface tf = FontLoader.loadFont(this, StyleRes.intelclear_rg);
		if (tf != null) {
			signInButton.setTypeface(tf);
			emailField.setTypeface(tf);
			passwordField.setTypeface(tf);
			titleText.setTypeface(tf);
			forgotPasswordLink.setTypeface(tf);
			cancelButton.setTypeface(tf);
			errorText.setTypeface(tf);
			commonErrorText.setTypeface(tf);
		}
	}

	private void setupListeners() {
		setupEmailListeners();
		setupPasswordListeners();
		signInButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		forgotPasswordLink.setOnClickListener(this);
	}

	private void setupEmailListeners() {

		// This watcher only clears the email error when the text becomes valid and never shows
		// one. Error messages come from focus loss or sign-in; any edit also hides the general
		// server message.
		emailField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (StringUtils.isValidEmail(s.toString())) {
					emailErrorLayout.setVisibility(View.GONE);
					emailCheckIcon.setVisibility(View.VISIBLE);
					emailValid = true;
				} else {
					emailCheckIcon.setVisibility(View.INVISIBLE);
					emailValid = false;
				}

				commonErrorText.setVisibility(View.GONE);
			}
		});
		emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// check the validation only when focus is removed from the
				// email field
				if (!hasFocus) {
					// All whitespace is removed before the length check, so "  a b " counts as 2
					// characters and "   " counts as 0. Blank input gets the account-details
					// message rather than the invalid-email message.
					if (emailField.getText().toString().trim()
							.replaceAll("\\s", "").length() == 0) {
						emailErrorLayout.setVisibility(View.VISIBLE);
						errorText.setText(StringRes.account_details_error);
						emailCheckIcon.setVisibility(View.INVISIBLE);
						emailValid = false;
					} else if (StringUtils.isValidEmail(emailField.getText()
							.toString())) {
						emailCheckIcon.setVisibility(View.VISIBLE);
						emailErrorLayout.setVisibility(View.GONE);
						emailValid = true;
					} else {
						emailErrorLayout.setVisibility(View.VISIBLE);
						errorText.setText(StringRes.invalidemail);
						emailCheckIcon.setVisibility(View.INVISIBLE);
						emailValid = false;
					}
				}
			}
		});
	}

	private void setupPasswordListeners() {
		// Clear the email error while typing a password if the email field
		// value is valid
		passwordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only hides the email error when the email is valid; emailValid is left unchanged
				// while the password is edited.
				if (StringUtils.isValidEmail(emailField.getText().toString())) {
					emailErrorLayout.setVisibility(View.GONE);
					emailCheckIcon.setVisibility(View.VISIBLE);
				}

				commonErrorText.setVisibility(View.GONE);
			}
		});
		passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Perform validation for email box when moving to password
				// field
				if (hasFocus && !signingIn
						&& !StringUtils.isValidEmail(emailField.getText().toString())) {
					// errorText is not set here, so the visible email error shows whichever
					// message errorText last held.
					emailCheckIcon.setVisibility(View.INVISIBLE);
					emailErrorLayout.setVisibility(View.VISIBLE);
					emailValid = false;
				}
			}

		});

	}

	/**
	 * The checks run in a fixed order: empty fields first, then email format, then network, then
	 * the single-owner rule. Only input that passes all of them disables the button and starts
	 * SignInTask.
	 */
	private void attemptSignIn() {
		// Dropping focus runs the email field's validation
		emailField.clearFocus();

		// Recomputed here because clearFocus fires the focus listener only if the email field held
		// focus, so the stored flag could be stale.
		emailValid = StringUtils.isValidEmail(emailField.getText()
				.toString());
		String email = emailField.getText().toString();

		// Either field being blank or whitespace only, for example a password of "  ", shows the
		// account-details message in the general error text.
		if ((emailField.getText().toString().trim().replaceAll("\\s", ""))
				.length() == 0
				|| (passwordField.getText().toString().trim()
				.replaceAll("\\s", "")).length() == 0) {
			commonErrorText.setVisibility(View.VISIBLE);
			commonErrorText.setText(StringRes.account_details_error);
			emailErrorLayout.setVisibility(View.GONE);

		} else if (!emailValid) {
			emailErrorLayout.setVisibility(View.VISIBLE);
			errorText.setText(StringRes.invalidemail);
		} else {
			SyncStateManager syncStateManager = SyncStateManager
					.getInstance(getApplicationContext());
			// Runs before the network and owner checks, so the authenticated flag is false even
			// when the attempt stops early.
			syncStateManager.setAuthenticated(false);// reset the current auth
														// status

			String existingOwner = syncStateManager.getOwnerName();
			profileId = syncStateManager.getCachedProfileId();

			sameUser = !TextUtils.isEmpty(existingOwner)
					&& existingOwner
							.equalsIgnoreCase(email);

			if (!NetworkHelper.isNetworkAvailable(SignInScreen.this, false)) {
				generalErrorLayout.setVisibility(View.VISIBLE);
				errorText
						.setText(StringRes.please_check_internetconnection);
				emailErrorLayout.setVisibility(View.GONE);
				return;
			}

			// A non-empty cached owner that differs from the typed email blocks sign-in. With no
			// cached owner, any email may proceed.
			if (!sameUser && !TextUtils.isEmpty(existingOwner)) {
				// user exists and is not this username, show error message
				commonErrorText.setVisibility(View.VISIBLE);
				commonErrorText
						.setText(StringRes.support_single_user);
				emailErrorLayout.setVisibility(View.GONE);
				return;
			}

			commonErrorText.setVisibility(View.GONE);
			emailErrorLayout.setVisibility(View.GONE);
			generalErrorLayout.setVisibility(View.GONE);

			// Blocks a second concurrent attempt; handleSignInResponse re-enables the button on
			// every reply, including null.
			signInButton.setEnabled(false);
			String password = passwordField.getText()
					.toString();
			signingIn = true;
			AnalyticsManager
					.getInstance(getApplicationContext())
					.trackEvent("Login", "SignIn Screen- SignIn Clicked ",
							"SignIn Successful", 1L);

			// Hide soft keyboard before showing progress dialog
			hideKeyboard();

			// The password goes to the constructor for the key check in handleSignInResponse, and
			// as the execute argument for the request. THREAD_POOL_EXECUTOR keeps it from queuing
			// behind serially executed tasks.
			new SignInTask(password).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, password);
		}
	}

	private void hideKeyboard() {
		// Does nothing when no view has focus, which can happen right after
		// emailField.clearFocus().
		View view = getCurrentFocus();

		if (view != null) {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			inputMgr.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Shows warning dialog displayed decrypt fail.
	 */
	private void showDecryptFailDialog() {
		// The dialog cannot be cancelled, so OK is its only exit; pressing it relaunches this
		// activity in a fresh task and finishes this instance.
		final AlertDialogView alertDiaView = new AlertDialogView(this, -1, "",
				getString(StringRes.sign_in_err_decryt_fail),
				new String[]{getString(StringRes.str_ok)},
				new DialogButtonListener() {

					@Override
					public void onButtonClick(Dialog dialog, int whichButton) {
						if (whichButton == 0) {
							// relaunch with forceFinishApp in a cleared task so
							// the app closes
							Intent intent = new Intent(getApplicationContext(),
									com.zenrivio.xd1ui.activities.SignInScreen.class);
							intent.putExtra("forceFinishApp", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					}

				});
		alertDiaView.setCancelable(false);
		alertDiaView.show();
	}

	/**
	 * Background task that posts a device-id request and fills linkedDevices from the "Items"
	 * array. It updates SyncStateManager for each device and gathers decrypted cloud tokens;
	 * onPostExecute then registers those tokens on the UI thread.
	 */
	class LinkedDevicesTask extends
			AsyncTask<String, Integer, String> {
		/**
		 * Stays null if the reply fails to parse or has no "Items" array, so registerTokens then
		 * does nothing.
		 */
		ArrayList<SourceToken> tokens = null;
		String deviceType = null;
		String placeholder = null;
		@Override
		protected String doInBackground(String... params) {
			return loadLinkedDevices(params);
		}

		protected String loadLinkedDevices(String[] parms) {
			String request = RequestJsonBuilder
					.buildProfileDeviceIdRequest(SignInScreen.this);
			// A null or malformed reply makes the JSONObject constructor or getJSONArray throw,
			// and the outer catch logs it.
			String deviceresponsevalue = NetworkHelper.postBytes(
					SignInScreen.this, NetworkUrlMgr.GET_DEVICES.getUrl(),
					EncodingUtils.getBytes(request, "UTF-8"), false, false);
			LogRouter.debug(TAG9, "Devices response received: " + (deviceresponsevalue != null));
			try {
				JSONObject xJson = new JSONObject(deviceresponsevalue);
				JSONArray xItems = xJson.getJSONArray("Items");
				tokens = new ArrayList<SourceToken>();
				byte[] autoKey = AutoKeyCrypto
						.getAutoKey(getApplicationContext());

				linkedDevices = new ArrayList<LinkedDeviceInfo>();
				SyncStateManager syncStateManager = SyncStateManager
						.getInstance(getApplicationContext());
				String currentDeviceId = syncStateManager.getCachedDeviceId();

				for (int index = 0; index < xItems.length(); index++) {
					try {
					JSONObject xItem = xItems.optJSONObject(index);
					LinkedDeviceInfo linkedDevice = new LinkedDeviceInfo();

					linkedDevice.setDeviceId(xItem.getString("DeviceId"));
					linkedDevice.setDeviceName(xItem.getString("DeviceName"));
					linkedDevice.setDeviceStatus(xItem.getInt("DeviceStatus"));
					linkedDevice.setDeviceType(xItem.getString("DeviceType"));
					linkedDevice.setSize(SizeUtils.formatSize(xItem
							.getLong("Size")));
					linkedDevice.setLastsynctime(xItem
							.getString("lastsynctime"));
					linkedDevice.setServiceAppkey(xItem
							.getString("serviceappkey"));
					linkedDevice.setServiceCallback(xItem
							.getString("servicecallback"));
					String serviceRefreshTokenResponseValue = xItem.getString("servicerefreshtoken");
					linkedDevice.setServiceRefreshToken(serviceRefreshTokenResponseValue);
					linkedDevice.setServiceAccessToken(xItem
							.getString("serviceaccesstoken"));
					linkedDevice.setServiceSecretkey(xItem
							.getString("servicesecretkey"));
					linkedDevice.setServiceUniqueId(xItem
							.getString("serviceuniqueid"));
					linkedDevice
							.setServiceUserid(xItem.getString("serviceuserid"));
					// linkdate is optional, while every other key read here is required and throws
					// if absent.
					if(xItem.has("linkdate"))
					linkedDevice			
							.setLinkdate(xItem.getString("linkdate"));
					linkedDevices.add(linkedDevice);

					deviceType = xItem.getString("DeviceType");
					String serviceAccessTokenResponseValue = xItem
							.getString("serviceaccesstoken");
					int deviceStatus = Integer.parseInt(xItem
							.getString("DeviceStatus"));
					linkedDevice.setServiceAccessToken(xItem
							.getString("serviceaccesstoken"));

					String aDeviceId = xItem.getString("DeviceId");
					String cspclientId = xItem.getString("cspclientid");
					String csphardwareId = xItem.has("csphardwareid") ? xItem
							.getString("csphardwareid") : "";

					// The CSP client id is recorded for every device; the hardware id applies only
					// to the current device.
					syncStateManager.setCspId(aDeviceId, cspclientId);
					// currentDeviceId is read from the cache, and this task starts only after
					// storeCredentials ran in handleSignInResponse.
					if (currentDeviceId.equalsIgnoreCase(aDeviceId)) {
						// This is a single value, so it is set only for the current device.
						syncStateManager.setCspHardwareId(csphardwareId);

						// Verify if cspclientId from server matches the
						// cspclientId cached locally for this device id, else
						// update this to the cloud sync server
						String cachedCspId = syncStateManager.getCspDeviceId();
						// With no cached CSP id the server value is not checked. A mismatch starts
						// an UpdateDeviceInfoTask whose result is not awaited.
						if (cachedCspId != null
								&& !cachedCspId.equalsIgnoreCase(cspclientId)) {
							String request2 = RequestJsonBuilder
									.buildDeviceDetailsRequest(SignInScreen.this.getApplicationContext(), "",
											SignInScreen.this.getResources()
													.getBoolean(BoolRes.isTablet));
							new UpdateDeviceInfoTask(SignInScreen.this.getApplicationContext(), request2)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
						}
					}
					linkedDevice.setCspClientID(cspclientId);

					String device_id = xItem.getString("DeviceId");
					syncStateManager.setDeviceNameFor(device_id,
							xItem.getString("DeviceName"));

					// For the same user, device names and CSP ids are still updated, but no tokens
					// are collected.
					if (sameUser) {
						continue;// Continue if it its a same user
					}

					// Only cloud-type devices whose status is not 2 produce a token; other devices
					// end at the log line.
					if (XD1SourceUtils.isCloudType(deviceType)
							&& (deviceStatus != 2)) {

						// A failure decrypting the access token propagates to the item's catch and
						// skips this item. A refresh-token failure is caught locally and keeps the
						// encrypted value.
						serviceAccessTokenResponseValue = AutoKeyCrypto.decryptAes(
								serviceAccessTokenResponseValue, autoKey);

						// try to decrypt refresh token even if it exists
						String refreshToken = serviceRefreshTokenResponseValue;
						if (refreshToken != null && !refreshToken.isEmpty()) {
							try {
								refreshToken = AutoKeyCrypto.decryptAes(
										refreshToken, autoKey);
							} catch (Exception e) {
								LogRouter.error(TAG9,
										"Error in decryting refreshtoken for "
												+ deviceType);
							}
						}
						// The decrypted access token fills both the access and OAuth slots. The
						// refresh token is decrypted when that works, and otherwise kept as
						// received.
						SourceToken xoDataVault = new SourceToken();
						xoDataVault.setAccessToken(serviceAccessTokenResponseValue);
						xoDataVault.setOAuthToken(serviceAccessTokenResponseValue);
						xoDataVault.setDeviceId(device_id);
						xoDataVault.setIsAuthenticated(true);
						xoDataVault.setUserId(xItem.getString("serviceuserid"));
						xoDataVault.setUserName(xItem.getString("DeviceName"));
						xoDataVault.setSourceName(deviceType);
						xoDataVault.setRefreshToken(refreshToken);
						tokens.add(xoDataVault);
					}
					LogRouter.info(TAG9, "Service/Device Details: serviceName:"
							+ deviceType);
					} catch (Exception e) {
						ExceptionLogger.logException(TAG9, e);
					}
				}
			} catch (Exception e) {
				ExceptionLogger.logException(TAG9, e);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			registerTokens(result);
		}

		/**
		 * Runs on the UI thread. Each token gets a new source instance from the factory, keyed by
		 * its source name. Tokens with no matching source are neither attached nor stored; the
		 * parms value is only passed to super.
		 */
		protected void registerTokens(String parms) {

			if (tokens != null && tokens.size() > 0) {
				for (SourceToken tokenElement : tokens) {
					if (tokenElement != null) {
						ISource source = SourceFactory.getFactory(
								getApplicationContext()).getSourceNewInstance(
								tokenElement.getSourceName());
						if (source != null) {
							source.setSourceToken(tokenElement);

							// A fresh PersistentDataStorage is created for each token before it is
							// inserted.
							PersistentDataStorage persistenDataMgr = new PersistentDataStorage(
									SignInScreen.this.getApplicationContext());
							persistenDataMgr.insertSourceToken(tokenElement,
									false);
						}
					}
				}
			}

			super.onPostExecute(parms);
		}

	}

	/**
	 * Background login request. Its reply is handled on the UI thread, and on success it leads to
	 * storing credentials, starting LinkedDevicesTask and navigating away.
	 */
	private class SignInTask extends AsyncTask<String, Integer, String> {

		private String password;
		private final String userEmail = emailField.getText().toString()
				.toLowerCase(Locale.US);

		public SignInTask(String password) {
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress indicator shown here is hidden in handleSignInResponse, whatever the
			// outcome.
			showProgress("");
		}

		@Override
		protected String doInBackground(String... arg0) {
			return requestSignIn(arg0);
		}

		protected String requestSignIn(String... parms) {
			// If app info cannot be fetched, an error is shown and null is returned.
			// handleSignInResponse then receives null and shows the same server error again.
			if (!CspManager.getInstance(getApplicationContext()).fetchAppInfo(
					true)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showServerError(1002);
					}
				});

				return null;
			}

			CspManager.getInstance(SignInScreen.this.getApplicationContext())
					.registerEventTypes();

			String password = parms[0];

			String requestJson = RequestJsonBuilder.buildLoginRequest(
					SignInScreen.this.getApplicationContext(),
					userEmail,
					password,
					getResources().getBoolean(BoolRes.isTablet));
			String response = NetworkHelper.postBytes(
					SignInScreen.this.getApplicationContext(),
					NetworkUrlMgr.SIGN_IN_URL.getUrl(),
					EncodingUtils.getBytes(requestJson, "UTF-8"), false, false);
			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onProgressValues(values);
		}

		protected void onProgressValues(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			handleSignInResponse(result);
		}

		protected void handleSignInResponse(String response) {
			LogRouter.info(TAG9, "Response is=" + (response == null ? "null" : "received"));
			// Re-enabled before the reply is examined, so any outcome, including lockout, starts
			// from an enabled button. Lockout then disables it again.
			signInButton.setEnabled(true);// Enable the sign in button again
			hideProgress();
			if (response == null) {
				showServerError(1002);
			} else {

				Context applicationContext = SignInScreen.this.getApplicationContext();

				try {
					JSONObject resJson = new JSONObject(response);
					LogRouter.info(TAG9, "Response from Json parsed");
					int code;

					signingIn = false;
					code = Integer.parseInt(resJson.getString("Code"));

					switch (code) {
					case 0:
						String encryptedAuthKey = resJson.getString(
								"cipheraeskey");
						// An empty key skips the password check and key restore and goes straight
						// to storing credentials.
						if (!encryptedAuthKey.equals("")) {
							// The SHA-256 hash of the password is used for a trial decrypt of the
							// key. On failure the decrypt dialog is shown and break leaves the
							// case before anything is stored or restored.
							byte[] userAuthKey = AutoKeyCrypto.sha256(
									password);
							try {
								AutoKeyCrypto.decryptAes(encryptedAuthKey,
										userAuthKey);
							} catch (Exception e) {
								ExceptionLogger.logException(TAG9, e);
								showDecryptFailDialog();
								break;
							}
							AutoKeyCrypto.restoreAutoKey(
									applicationContext, encryptedAuthKey,
									password);
						}

						String email = userEmail;
						SyncStateManager syncStateManager = SyncStateManager
								.getInstance(applicationContext);

						// For the same user, syncing resumes; for a different user, the previous
						// profile's file cache is cleared.
						if (sameUser) {
							Intent syncService = new Intent(
									SignInScreen.this,
									ServerFileSyncService.class);
							startService(syncService);
						} else {
							StorageUtils.resetFileCacheData(
									applicationContext, profileId);
						}
						syncStateManager.setOwnerName(email);
						syncStateManager.setSignedInUser(true);

						String profileIdResponseValue = resJson
								.getString("ProfileId");
						String deviceIdResponseValue = resJson
								.getString("DeviceId");

						AnalyticsManager.getInstance(applicationContext)
								.setUserId(profileIdResponseValue);

						String oAuthTokenResponseValue = resJson
								.getString("OAuthToken");
						String refreshTokenResponseValue = resJson
								.getString("RefreshToken");

						LogRouter.info(TAG9, "ProfileId: "
								+ profileIdResponseValue + "deviceId: "
								+ deviceIdResponseValue);
						LogRouter.info(TAG9, "ProfileId: "
								+ syncStateManager.getCachedProfileId()
								+ " deviceId: "
								+ syncStateManager.getCachedDeviceId());
						// Stored before LinkedDevicesTask starts and before the device name and
						// source status below are read.
						syncStateManager.storeCredentials(email,
								profileIdResponseValue, deviceIdResponseValue,
								oAuthTokenResponseValue,
								refreshTokenResponseValue);

						String DeviceNameResponseValue = SyncStateManager
								.getInstance(getApplicationContext())
								.getLatestStringBySource(
										deviceIdResponseValue);
						LogRouter.info(TAG9, "Devicename "
								+ DeviceNameResponseValue);
						// execute() uses AsyncTask's default serial executor; the task carries on
						// after this activity starts the next screen.
						LinkedDevicesTask tasks = new LinkedDevicesTask();
						tasks.execute();

						int nextTarget = 10001;
						if (sameUser) {
							nextTarget = 10002;
						}

						int sourceStatus = syncStateManager
									.getSourceStatus(deviceIdResponseValue);

						hideProgress();

						// For example, a stored name "Phone" with status 1 marks the user
						// authenticated and opens the gallery. An empty name, or any status other
						// than 1, opens device management.
						if (DeviceNameResponseValue == null
								|| DeviceNameResponseValue.equals("")
								|| sourceStatus != 1) {
							// No device name stored or source status is not 1
							ActivityLauncher.startDeviceManagement(
									SignInScreen.this, nextTarget);
						} else {
							syncStateManager.setAuthenticated(true);
							ActivityLauncher.startGallery(SignInScreen.this,
									nextTarget, false);
						}
						break;
					// These codes map to fixed messages in showServerError.
					case 1001:
					case 1002:
					case 1003:
						hideProgress();
						showServerError(code);
						break;
					// Lockout-related codes. A missing "loginattemptsleft" or "minutesleft"
					// becomes -1, and showLoginError treats that as absent.
					case 1004:
					case 1012:
					case 1049:
						hideProgress();
						int attemptsLeft = resJson
								.has("loginattemptsleft") ? resJson
								.getInt("loginattemptsleft") : -1;
						int minsLeft = resJson.has("minutesleft") ? resJson
								.getInt("minutesleft") : -1;
						showLoginError(attemptsLeft, minsLeft, code);
						break;
					// Any other code shows no message; the progress indicator was already hidden
					// and the button re-enabled.
					default:
						break;
					}
				} catch (JSONException e) {
					// Only JSON errors land here. signingIn stays true, because it is reset only
					// after the reply parses.
					showServerError(1002);// invalid server response
					ExceptionLogger.logException(TAG9, e);
				}
			}

		}

	}

	/**
	 * Shows server error.
	 *
	 * @param errorCode the error code
	 */
	public void showServerError(int errorCode) {
		// Hidden here as well because this method is also called from the background fetch-failure
		// path, through runOnUiThread.
		hideProgress();

		commonErrorText.setVisibility(View.VISIBLE);
		// Any code without its own branch below, such as 1049, falls to the general server
		// message.
		if (errorCode == 1001) {
			// Email already exist
			commonErrorText
					.setText(StringRes.email_id_already_exits);
		}
		else if (errorCode == 1002) {
			// Server error
			commonErrorText
					.setText(StringRes.something_went_wrong_with_server);
		}
		else if (errorCode == 1003) {
			// Email ID is Not Registered
			commonErrorText
					.setText(StringRes.email_id_is_not_registered);
		}
		else if (errorCode == 1004) {
			// Device id doesnt match in profile
			commonErrorText.setText(StringRes.mismatch_of_deviceid);
		}
		else if (errorCode == 1012) {
			// Wrong password
			commonErrorText.setText(StringRes.password_wrong);
		}
		else {
			commonErrorText
					.setText(StringRes.something_went_wrong_with_server);
		}

	}

	/**
	 * This method displays error text which includes account lock and number of
	 * login attempts left.
	 *
	 * @param attemptsLeft the attempts left
	 * @param minutes_left the minutes left
	 * @param errorCode    the error code
	 */
	private void showLoginError(int attemptsLeft, int minutes_left, int errorCode) {
		// Both values absent means the server gave no lockout details. 1049 has no own message in
		// showServerError, so the general server message is shown.
		if (attemptsLeft == -1 && minutes_left == -1) {
			showServerError(errorCode);
		} else {

			commonErrorText.setVisibility(View.VISIBLE);
			String loginMsgToDisplay = null;

			// With attempts left, for example 3, the message is filled with "3". For example,
			// attemptsLeft -1 with minutes_left 5 matches neither branch, so the text is set to
			// null.
			if (attemptsLeft > 0) {
				loginMsgToDisplay = StringUtils.formatTemplate(
						getString(StringRes.incorrect_attempts_left), new String[]{""
								+ attemptsLeft});
			}

			// Zero attempts means a lock, filled with minutes_left. Only this case disables the
			// password field and button and also shows a modal dialog.
			if (attemptsLeft == 0) {
				loginMsgToDisplay = StringUtils.formatTemplate(
						getString(StringRes.incorrect_account_locked), new String[]{"" + minutes_left});
				// Disabling fields, only if locked
				passwordField.setEnabled(false);
				signInButton.setEnabled(false);
				showAlertDialog(loginMsgToDisplay);
			}

			commonErrorText.setText(loginMsgToDisplay);
		}

	}

	/**
	 * This method displays alert dialog while number of login attempts are
	 * failed.
	 *
	 * @param string the message to show
	 */
	private void showAlertDialog(final String string) {
		// A new dialog is built on each call and replaces the field, so only the latest one can be
		// dismissed through it.
		alertDialog = new Dialog(this);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(LayoutRes.alert_settings);
		TextView message = (TextView) alertDialog
				.findViewById(IdRes.alert_note);
		message.setText(string);
		Button cancelbtn = (Button) alertDialog.findViewById(IdRes.cancel);
		// The layout has two buttons: the cancel button is hidden and the other is relabelled OK,
		// and it only dismisses the dialog.
		cancelbtn.setVisibility(View.GONE);
		Button OKBtn = (Button) alertDialog.findViewById(IdRes.delete);
		OKBtn.setText(getResources().getString(StringRes.ok));
		alertDialog.show();
		OKBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Views are matched by id, so the one listener serves the sign-in button, the cancel link
		// and the forgot-password link.
		int vId = v.getId();

		if(vId==IdRes.btnsignin)
		{
			attemptSignIn();
		}else if(vId==IdRes.cancelButton){
			LogRouter.debug(TAG9, "User pressed cancel, finishing");
			finish();
		}else if(vId==IdRes.forgot_password)
		{
			AnalyticsManager
					.getInstance(getApplicationContext())
					.trackEvent("Login", "Forgot password selected",
							"Forgot password link selected ", 1L);

			startActivity(new Intent(this,
					ForgotPasswordScreen.class));
		}
	}

	@Override
	public void onUpdateSucceeded() {
		// Picks the same target values as the success path in handleSignInResponse, but opens the
		// gallery without setting the authenticated flag.
		int nextTarget = 10001;
		if (sameUser) {
			nextTarget = 10002;
		}
		ActivityLauncher.startGallery(SignInScreen.this, nextTarget, false);
	}

}
