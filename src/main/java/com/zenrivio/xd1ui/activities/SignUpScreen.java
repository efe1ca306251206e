/*
 * Runs an account sign-up screen that collects an email, a password and a confirmation, and
 * validates them as the user edits and leaves each field. Each check stores its result in one of
 * three boolean flags, and the create-account click reads those flags in a fixed order before any
 * network work starts. Once every check passes, a background task fetches app info, posts a
 * registration JSON request, and parses the reply's code on the UI thread. On success it stores
 * the returned credentials and tokens and opens device management. Known error codes show a
 * message under the email field, the agreement links log analytics before opening a browser, and
 * field text survives recreation through the saved instance state.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.StorageUtils;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpScreen extends BaseActivity implements View.OnClickListener {

	/**
	 * Log tag for every LogRouter and ExceptionLogger call in this screen.
	 */
	private static final String TAG = SignUpScreen.class.getSimpleName();

	private EditText emailField;

	private EditText passwordField;

	private EditText confirmPasswordField;

	private Button createAccountButton;

	private CheckBox agreementCheckBox;

	private ImageView tickImage;

	private TextView emailErrorText;
	
	private TextView passwordErrorText;
	
	private TextView confirmPasswordErrorText;
	
	private RelativeLayout emailErrorLayout;
	
	private RelativeLayout passwordErrorLayout;
	
	private RelativeLayout confirmPasswordErrorLayout;

	private TextView titleText;

	private TextView cancelText;
	
	private TextView errorText;
	
	private ImageView alertImage;

	/**
	 * The three validity flags are written by the field listeners and by restoreFields, and read
	 * only by onClick. They hold the result of the last check, not the current text: the email
	 * flag updates on every keystroke, the password flag only on focus loss or restore.
	 */
	private boolean emailValid = false;

	private boolean passwordValid = false;
	
	private boolean passwordsMatch = false;

	/**
	 * Compared against each link's URL in replaceUrlSpan to choose the analytics event, so it must
	 * stay identical to the href that setupAgreementText inserts.
	 */
	private String licenseUrl = "http://home.vendor.example/root/campaign.aspx?cid=151727";

	/**
	 * Field initializers run in the constructor, which onClick calls on the UI thread. Email and
	 * password are therefore captured before the background work starts, so doInBackground never
	 * reads an EditText. Lowercasing with Locale.US keeps the result the same whatever the device
	 * locale is.
	 */
	private class SignUpTask extends AsyncTask<Void, Integer, String> {

		private final String emailId = emailField.getText().toString().toLowerCase(
				Locale.US);
		private final String password = passwordField.getText().toString();

		/**
		 * Runs on the background thread. If the app-info fetch fails, it posts error 1002 to the
		 * UI and returns null, and handleResponse then shows 1002 again for that null. Otherwise
		 * it returns whatever postBytes returns, which may be null.
		 */
		protected String performSignUp(Void... params) {
			String jsonResult = null;
			if (!CspManager.getInstance(getApplicationContext())
					.fetchAppInfo(true)) {
				// showError changes views, so from this worker thread it has to be posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showError(1002);
					}
				});
				return jsonResult;
			} else {
				// Event types are registered only after a successful app-info fetch.
				CspManager.getInstance(getApplicationContext())
						.registerEventTypes();
			}
			// The request carries the tablet flag from resources along with the lowercased email
			// and the raw password.
			String requestJsonString = RequestJsonBuilder
					.buildRegistrationRequest(getApplicationContext(), emailId,
							password, getResources()
									.getBoolean(
											ResourceIds.BoolRes.isTablet));
			// The JSON string is sent as UTF-8 bytes to the sign-up URL.
			jsonResult = NetworkHelper.postBytes(getApplicationContext(),
					NetworkUrlMgr.SIGN_UP_URL.getUrl(), EncodingUtils.getBytes(
							requestJsonString, "UTF-8"), false, false);
			return jsonResult;
		}

		protected void publishProgressUpdate(Integer... progress) {
		}

		/**
		 * Called on the UI thread through onPostExecute. The progress indicator is hidden and the
		 * button re-enabled before any branch, so every outcome leaves the button usable again.
		 */
		protected void handleResponse(String jsonString) {
			// The response carries tokens, so its body is not logged
			LogRouter.info(TAG, "Response is=" + (jsonString == null ? "null" : "<redacted>"));
			hideProgress();
			createAccountButton.setEnabled(true);
			if (jsonString == null) {
				showError(1002);
			} else {
				Context context = getApplicationContext();
				try {
					JSONObject json = new JSONObject(jsonString);
					LogRouter.info(TAG, "Response from Json Code=" + json.optString("Code"));
					// The code arrives as a string and is parsed to an int. A missing "Code" key,
					// or a missing token key below, throws JSONException, which is logged with no
					// message shown.
					int errorCode = Integer.parseInt(json.getString("Code"));
					switch (errorCode) {
					// Codes 0 and 1013 both take the success path.
					case 0:
					case 1013:
						SyncStateManager syncStateMgr = SyncStateManager
								.getInstance(context);
						// Clears the file cache of the previously cached profile id before the new
						// account's data is stored.
						StorageUtils.resetFileCacheData(context, syncStateMgr
								.getCachedProfileId());
						// The lowercased email doubles as the owner name passed to
						// storeCredentials.
						String deviceName = emailId;
						syncStateMgr.setOwnerName(deviceName);
						syncStateMgr.setSignedInUser(false);
						String responseProfileId = json
									.getString("ProfileId");
						String responseDeviceId = json
								.getString("DeviceId");
						String responseOAuthToken = json
						.getString("OAuthToken");
						String responseRefreshToken = json
						.getString("RefreshToken");
						AnalyticsManager
								.getInstance(context)
								.setUserId(responseProfileId);
						// Track Signup
						AnalyticsManager.getInstance(context).trackEvent(
								"Login",
								"SignUp",
								"Successful SignUp", 1L);
						// Argument order is name, profile id, device id, OAuth token, refresh
						// token.
						syncStateMgr.storeCredentials(deviceName,
								responseProfileId, responseDeviceId, responseOAuthToken, responseRefreshToken);
						syncStateMgr.setSignedUpUser(true);
						ActivityLauncher.startDeviceManagement(SignUpScreen.this,
						10001);
						// Returning here skips the no-response warning below. The activity is left
						// open while device management starts with request code 10001.
						return;
					// These four codes have messages in showError. 1012 also has one there but is
					// not routed to it from this switch.
					case 1001:
					case 1002:
					case 1003:
					case 1004:
						showError(errorCode);
						LogRouter.warn(TAG, "response ="+errorCode);
						break;
					// Any other code shows nothing to the user. Only the warning below is logged.
					default:
						break;
					}
					// Reached for the listed error codes and for unknown codes, never on success.
					LogRouter.warn(TAG, "SignUp no response");
				} catch (JSONException e) {
					ExceptionLogger.logException(TAG, e);
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return performSignUp(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			publishProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String jsonString) {
			handleResponse(jsonString);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows an empty-message progress indicator on the UI thread before doInBackground
			// starts.
			showProgress(""); 
		}
	}

	/**
	 * On first launch the bundle is null, so all three flags stay false. The flags themselves are
	 * not saved, so they are recomputed from the restored text using the same checks the listeners
	 * use. A password rule type of 0 means the password passed.
	 */
	private void restoreFields(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			emailField.setText(savedInstanceState.getString("emailId"));
			confirmPasswordField.setText(savedInstanceState.getString("confrmPassword"));
			passwordField.setText(savedInstanceState.getString("password"));
			emailValid = StringUtils.isValidEmail(emailField.getText().toString());
			passwordValid = StringUtils.checkPasswordRule(
					passwordField.getText().toString()).getType() == 0;
			passwordsMatch = confirmPasswordField.getText().toString()
					.equals(passwordField.getText().toString());
		}
	}
	
	/**
	 * Converts dp to pixels, rounding half up. For example, 5 dp at density 1.5 gives 7.5 + 0.5 =
	 * 8.0, which becomes 8 px.
	 */
	private int dpToPx(int dp) {
	    float density = getResources().getDisplayMetrics().density;
	    return (int) (dp * density + 0.5f);
	}

	/**
	 * Both the button and the cancel text route to onClick(View), which tells them apart by view
	 * id.
	 */
	private void setupListeners() {
		createAccountButton.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		
		setupEmailListeners();
		setupPasswordListeners();
		setupConfirmPasswordListeners();
	}

	private void setupConfirmPasswordListeners() {
		
		// When the confirmation loses focus, it is compared exactly with the password. Two empty
		// fields count as a match, but onClick rejects an empty confirmation before it reads
		// passwordsMatch. The password error is shown again if the password is still invalid.
		confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
					public void onFocusChange(View v, boolean hasFocus) {					
						if (!hasFocus) {
							if (confirmPasswordField.getText().toString()
									.equals(passwordField.getText().toString())) {
								passwordsMatch = true;
								confirmPasswordErrorLayout.setVisibility(View.GONE);
							} else {
								passwordsMatch = false;
								confirmPasswordErrorText.setText(ResourceIds.StringRes.password_should_be_same);
								confirmPasswordErrorLayout.setVisibility(View.VISIBLE);
							}
							if (!passwordValid) {
								passwordErrorLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				});

		confirmPasswordField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			// Any edit hides all three error areas and then shows at most one, with email taking
			// priority. passwordsMatch is not updated here, only on focus loss.
			public void afterTextChanged(Editable s) {
				confirmPasswordErrorLayout.setVisibility(View.GONE);
				emailErrorLayout.setVisibility(View.GONE);
				passwordErrorLayout.setVisibility(View.GONE);
				if (!emailValid) {
					emailErrorLayout.setVisibility(View.VISIBLE);
				} else if (!passwordValid) {
					passwordErrorLayout.setVisibility(View.VISIBLE);
				}
			}
		});

	}
	
	private void setupPasswordListeners() {
		
		// On focus loss the password is checked against the rule. Invalid input shows the error
		// with the alert icon and a 40 dp left inset. On focus gain with an empty field, the same
		// area shows guidance text instead, with the icon hidden and a 10 dp inset.
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					confirmPasswordErrorLayout.setVisibility(View.GONE);
					emailErrorLayout.setVisibility(View.GONE);
					passwordErrorLayout.setVisibility(View.GONE);
					int validationStatus = StringUtils.checkPasswordRule(
							passwordField.getText().toString().toString()).getType();
					if (validationStatus == 0) {
						passwordValid = true;
						passwordErrorLayout.setVisibility(View.GONE);
					} else {
						passwordValid = false;
						passwordErrorText.setText(ResourceIds.StringRes.invalidpassword);
						alertImage.setVisibility(View.VISIBLE);
						passwordErrorLayout.setVisibility(View.VISIBLE);
						passwordErrorText.setPadding(dpToPx(40), dpToPx(5),dpToPx(5), dpToPx(5));
					}
				} else {
					if (TextUtils.isEmpty(passwordField
							.getText().toString())) {
						passwordErrorText.setText(ResourceIds.StringRes.password_guidence);
						passwordErrorText.setPadding(dpToPx(10), dpToPx(5),dpToPx(5), dpToPx(5));
						passwordErrorLayout.setVisibility(View.VISIBLE);
						alertImage.setVisibility(View.GONE);
					}
				}
			}
		});
		
		passwordField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			// Every password edit empties the confirmation, which forces re-entry. passwordsMatch
			// keeps its old value, but onClick's empty-confirmation check catches the cleared
			// field first. This setText also fires the confirmation watcher.
			public void afterTextChanged(Editable s) {
				confirmPasswordField.setText("");
				confirmPasswordErrorLayout.setVisibility(View.GONE);
				emailErrorLayout.setVisibility(View.GONE);
				passwordErrorLayout.setVisibility(View.GONE);
				if (!emailValid) {
					emailErrorLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private void setupEmailListeners() {
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// All whitespace is stripped first, so input made only of spaces counts as
					// empty. That branch shows the error area without changing its text.
					if (emailField.getText().toString().trim().replaceAll("\\s","").length() == 0) {
						emailValid = false;
						tickImage.setVisibility(View.INVISIBLE);
						emailErrorLayout.setVisibility(View.VISIBLE);
					} else if (!(StringUtils.isValidEmail(emailField.getText()
							.toString()))) {
						emailErrorLayout.setVisibility(View.VISIBLE);
						emailErrorText.setText(ResourceIds.StringRes.invalidemail);
						tickImage.setVisibility(View.INVISIBLE);
						// Invalid input turns the text the error color. beforeTextChanged below
						// restores the normal color on the next edit.
						emailField.setTextColor(getResources().getColor(ResourceIds.ColorRes.error_text));
						emailValid = false;
					} else {
						emailValid = true;
						tickImage.setVisibility(View.VISIBLE);
						emailErrorLayout.setVisibility(View.GONE);
					}
				}
			}
		});

		emailField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				emailField.setTextColor(getResources().getColor(ResourceIds.ColorRes.edit_text));
			}

			// Validates on every keystroke but never shows the email error while typing; only the
			// tick toggles. The error appears on focus loss or on the create-account click.
			public void afterTextChanged(Editable s) {
				emailErrorLayout.setVisibility(View.GONE);
				confirmPasswordErrorLayout.setVisibility(View.GONE);
				passwordErrorLayout.setVisibility(View.GONE);
				if (StringUtils.isValidEmail(s.toString())) {
					emailValid = true;
					tickImage.setVisibility(View.VISIBLE);
					emailErrorLayout.setVisibility(View.GONE);
				} else {
					emailErrorLayout.setVisibility(View.GONE);
					tickImage.setVisibility(View.INVISIBLE);
					emailValid = false;
				}
			}
		});
	}

	/**
	 * The agreement sentence is built as HTML with two links. LinkMovementMethod is needed for the
	 * ClickableSpans set by replaceHtmlText to receive taps.
	 */
	private void setupAgreementText() {
		TextView textView = (TextView) findViewById(ResourceIds.IdRes.agreemnet_cont);
		replaceHtmlText(
				textView,
				"By choosing \"Create Account\", you agree to the <a href=\""
						+ licenseUrl
						+ "\">License Agreement</a>"
						+ " and <a href=\"http://www.vendor.example/common/privacy/english/index.htm\">Privacy Notice</a>.",
				getApplicationContext());
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void applyTypeface() {
		// The font goes to these four views only if it loads. A null result leaves the default
		// typeface.
		Typeface typeFace = FontLoader.loadFont(this, ResourceIds.StyleRes.intelclear_rg);
		if (typeFace != null) {
			emailField.setTypeface(typeFace);
			emailErrorText.setTypeface(typeFace);
			createAccountButton.setTypeface(typeFace);
			titleText.setTypeface(typeFace);
		}
	}

	/**
	 * Checks run in order: email empty, email invalid, password empty, password invalid,
	 * confirmation empty, mismatch, agreement unchecked, no network. The first failure shows its
	 * message and stops. For example, a valid email with a blank password focuses the password
	 * field and shows the generic account-details error.
	 */
	@Override
	public void onClick(View view) {
		// Clearing focus lets each field's focus-loss listener re-run its check before the flags
		// are read below.
		emailField.clearFocus();
		confirmPasswordField.clearFocus();
		passwordField.clearFocus();
		int id = view.getId();
		emailErrorLayout.setVisibility(View.GONE);
		confirmPasswordErrorLayout.setVisibility(View.GONE);
		passwordErrorLayout.setVisibility(View.GONE);
		errorText.setVisibility(View.GONE);
		if (id == ResourceIds.IdRes.btncreateaccount) {
			AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
					"Login",
					"Create Account - Clicked",
					"Account Created Moved to device linked Successfully", 1L);
			if (emailField.getText().toString().trim().replaceAll("\\s", "")
					.length() == 0) {
				emailField.requestFocus();
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(ResourceIds.StringRes.account_details_error);
			} else if (!(emailValid)) {
				emailField.requestFocus();
				emailErrorText.setVisibility(View.VISIBLE);
				emailErrorLayout.setVisibility(View.VISIBLE);
				emailErrorText.setText(ResourceIds.StringRes.invalidemail);
			} else if (passwordField.getText().toString().trim()
					.replaceAll("\\s", "").length() == 0) {
				passwordField.requestFocus();
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(ResourceIds.StringRes.account_details_error);
			} else if (!(passwordValid)) {
				passwordField.requestFocus();
				emailErrorText.setVisibility(View.VISIBLE);
				passwordErrorText.setText(ResourceIds.StringRes.invalidpassword);
				passwordErrorLayout.setVisibility(View.VISIBLE);
			} else if (confirmPasswordField.getText().toString().trim()
					.replaceAll("\\s", "").length() == 0) {
				confirmPasswordField.requestFocus();
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(ResourceIds.StringRes.account_details_error);
			} else if (!(passwordsMatch)) {
				confirmPasswordField.requestFocus();
				emailErrorText.setVisibility(View.VISIBLE);
				confirmPasswordErrorText.setText(ResourceIds.StringRes.password_should_be_same);
				confirmPasswordErrorLayout.setVisibility(View.VISIBLE);
			} else if (!agreementCheckBox.isChecked()) {
				confirmPasswordField.requestFocus();
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(ResourceIds.StringRes.accept_eula);
			} else if (!NetworkHelper.isNetworkAvailable(this, false)) {
				emailErrorLayout.setVisibility(View.VISIBLE);
				emailErrorText
						.setText(ResourceIds.StringRes.please_check_internetconnection);
			} else {			
				errorText.setVisibility(View.GONE);
				emailErrorLayout.setVisibility(View.GONE);
				passwordErrorLayout.setVisibility(View.GONE);
				confirmPasswordErrorLayout.setVisibility(View.GONE);
				emailErrorText.setVisibility(View.GONE);
								
				// Disabling the button blocks a second submission until handleResponse enables it
				// again.
				createAccountButton.setEnabled(false);
				// Running on the thread pool keeps this task from queuing behind other AsyncTasks
				// on the default serial executor.
				new SignUpTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}

		} else if (id == ResourceIds.IdRes.cancelButton) {
			LogRouter.debug(TAG, "User pressed cancel, finishing");
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
		
		setContentView(ResourceIds.LayoutRes.signup);
		// Views must be looked up before the typeface, agreement text, restore and listener steps,
		// all of which use the fields.
		findViews();
		applyTypeface();
		setupAgreementText();
		// Fields must be restored before the listeners are attached. Otherwise setting the
		// password text would fire its watcher and blank the restored confirmation. The validity
		// flags are set from the restored text in restoreFields.
		restoreFields(savedInstanceState);
		setupListeners();
	}

	private void findViews() {
		emailField = (EditText) findViewById(ResourceIds.IdRes.edtemail);
		passwordField = (EditText) findViewById(ResourceIds.IdRes.edtpassword);
		confirmPasswordField = (EditText) findViewById(ResourceIds.IdRes.edtconfrmpassword);
		createAccountButton = (Button) findViewById(ResourceIds.IdRes.btncreateaccount);
		tickImage = (ImageView) findViewById(ResourceIds.IdRes.imgtick);
		emailErrorText = (TextView) findViewById(ResourceIds.IdRes.error_popup_email_signup);
		passwordErrorText = (TextView) findViewById(ResourceIds.IdRes.txtpassword_error);
		titleText = (TextView) findViewById(ResourceIds.IdRes.textView1);
		agreementCheckBox = (CheckBox) findViewById(ResourceIds.IdRes.agreement);
		cancelText = (TextView) findViewById(ResourceIds.IdRes.cancelButton);
		emailErrorLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.email_error);
		passwordErrorLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.password_error);
		confirmPasswordErrorLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.confirm_password_error);
		confirmPasswordErrorText = (TextView) findViewById(ResourceIds.IdRes.confirm_password);
		errorText = (TextView) findViewById(ResourceIds.IdRes.txterror);
		alertImage = (ImageView) findViewById(ResourceIds.IdRes.alertImageId);
	}

	@Override
	protected void onDestroy() {
		// Paired with trackActivityStart in onCreate.
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		super.onDestroy();
	}

	/**
	 * Swaps a URLSpan for a ClickableSpan over the same range with the same flags. A tap logs a
	 * license event when the URL equals licenseUrl and a privacy event otherwise, then opens the
	 * URL with ACTION_VIEW.
	 */
	protected void replaceUrlSpan(SpannableStringBuilder strBuilder,
			final URLSpan span, final Context context) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);

		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				if (span.getURL().equals(licenseUrl)) {

					AnalyticsManager.getInstance(context).trackEvent(
							"Login",
							"Create Account Screen - Lic Clicked",
							"Lic Visited", 1L);
				} else {
					AnalyticsManager.getInstance(context).trackEvent(
							"Login",
							"Create Account Screen - Privacy Clicked",
							"Privacy Visited", 1L);
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span
						.getURL()));
				startActivity(intent);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	protected void replaceHtmlText(TextView textView, String html,
			Context context) {
		CharSequence sequence = Html.fromHtml(html);
		// Html.fromHtml's result is copied into a mutable builder so spans can be replaced. The
		// span array is fetched once, before the loop changes it.
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(),
				URLSpan.class);
		for (URLSpan span : urls) {
			replaceUrlSpan(strBuilder, span, context);
		}
		textView.setText(strBuilder);
	}

	/**
	 * Always hides progress and reveals the email error area. A code not listed here leaves
	 * whatever text that area already held.
	 */
	public void showError(int errorCode) {
		hideProgress();
		SignUpScreen.this.emailErrorLayout.setVisibility(View.VISIBLE);
		emailErrorText.setVisibility(View.VISIBLE);
		if (errorCode == 1001) {
			emailErrorText.setText(ResourceIds.StringRes.email_id_already_exits);
		} else if (errorCode == 1002) {
			emailErrorText.setText(ResourceIds.StringRes.something_went_wrong_with_server);
		} else if (errorCode == 1003) {
			emailErrorText.setText(ResourceIds.StringRes.email_id_is_not_registered);
		} else if (errorCode == 1004){
			emailErrorText.setText(ResourceIds.StringRes.mismatch_of_deviceid);
		} else if (errorCode == 1012) {
			emailErrorText.setText(ResourceIds.StringRes.password_wrong);
		} 
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("emailId", emailField.getText().toString());
		outState.putString("password", passwordField.getText().toString());
		outState.putString("confrmPassword", confirmPasswordField.getText()
				.toString());
	}
}
