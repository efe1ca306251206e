/*
 * Lets a user request a password-reset email. A click on the reset button checks the typed
 * address, builds a request and posts it on a background task. The reply code then decides whether
 * to show success and close, or to refresh the auth token once and resend. The request string and
 * a one-shot refresh flag are kept in fields so that the refresh task can resend the same request.
 * Cancel and the remember-it link just close the screen.
 */
package com.zenrivio.xd1ui.activities;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.utils.StringUtils;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class ForgotPasswordScreen extends BaseActivity implements View.OnClickListener
{
	/**
	 * Last request body built by onClick. TokenRefreshTask resends this exact string after a
	 * successful refresh, so a later click replaces it.
	 */
	private String	requestToken;
	/**
	 * Reset to false on each valid click and set on the first 1031 reply, so at most one token
	 * refresh runs per click.
	 */
	private boolean	isTokenRefreshed;
	
	private TextView	customCancelButton;
	private Button		resetPasswordButton;
	private EditText	editEmail;
	private TextView	errorText;
	private RelativeLayout email_error_view;
	private RelativeLayout success_alert;
	private TextView remeberItNow;
	
	private void applyFonts()
	{
		Typeface customFont = FontLoader.loadFont(this, ResourceIds.StyleRes.intelclear_rg);
		// When the font cannot be loaded, every view keeps its default typeface.
		if (customFont != null)
		{
			editEmail.setTypeface(customFont);
			customCancelButton.setTypeface(customFont);
			resetPasswordButton.setTypeface(customFont);
			errorText.setTypeface(customFont);
			remeberItNow.setTypeface(customFont);
		}
	}

	public void initViews()
	{
		editEmail = (EditText) findViewById(ResourceIds.IdRes.forgotpasswordfield);
		customCancelButton = (TextView) findViewById(ResourceIds.IdRes.cancelButton);
		resetPasswordButton = (Button) findViewById(ResourceIds.IdRes.resetpassword);
		email_error_view = (RelativeLayout) findViewById(ResourceIds.IdRes.email_error);
		errorText = (TextView) findViewById(ResourceIds.IdRes.error_popup);
		success_alert = (RelativeLayout) findViewById(ResourceIds.IdRes.successAlert);
		remeberItNow = (TextView) findViewById(ResourceIds.IdRes.rememberitnow);
		resetPasswordButton.setOnClickListener(this);
		customCancelButton.setOnClickListener(this);
		remeberItNow.setOnClickListener(this);
		
		// Any edit hides both the error and success banners and restores the normal text colour,
		// so a stale message never sits next to changed input.
		editEmail.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				email_error_view.setVisibility(View.GONE);
				success_alert.setVisibility(View.GONE);
				editEmail.setTextColor(getResources().getColor(ResourceIds.ColorRes.edit_text));
			}
		});

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == ResourceIds.IdRes.resetpassword)
		{
			// Blank or whitespace-only input shows the missing-address message but keeps the
			// normal colour; only a malformed address switches the text to the error colour.
			if (editEmail.getText().toString().trim().length() == 0)
			{
				email_error_view.setVisibility(View.VISIBLE);
				errorText.setText(getResources().getString(ResourceIds.StringRes.forgot_password_error));
				editEmail.setTextColor(getResources().getColor(ResourceIds.ColorRes.edit_text));
			}
			else if (!StringUtils.isValidEmail(editEmail.getText().toString().trim()))
			{
				email_error_view.setVisibility(View.VISIBLE);
				errorText.setText(getResources().getString(ResourceIds.StringRes.invalidemail));
				editEmail.setTextColor(getResources().getColor(ResourceIds.ColorRes.error_text));
			}
			else
			{
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Login", "Reset Password", "Reset password email sent", 1L);
				// The request is stored in the field before the task starts, so a later token
				// refresh can resend it without reading the email field again.
				this.requestToken = RequestJsonBuilder.buildEmailRequest(this, editEmail.getText().toString());
				this.isTokenRefreshed = false;
				new PasswordResetTask().execute(this.requestToken);
			}
		}
		else if (v.getId() == ResourceIds.IdRes.cancelButton || v.getId() == ResourceIds.IdRes.rememberitnow)
		{
			if(v.getId() == ResourceIds.IdRes.rememberitnow){
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Login", "I remember it", "I remember it", 1L);
			}
			finish();
		}
	}
	
	private class PasswordResetTask extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... tokens)
		{
			// Runs off the main thread. The request string is sent as UTF-8 bytes, and the
			// returned body, which may be null, goes to onPostExecute.
			return NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.FORGOT_PASSWORD_URL.getUrl(), EncodingUtils.getBytes(tokens[0], "UTF-8"), false, false);
		}

		protected void onPostExecute(String responseString)
		{
			// A null body ends the exchange with no message to the user.
			if (responseString != null)
			{
				try
				{
					JSONObject response = new JSONObject(responseString);
					String resultCode = response.getString("Code");
					// Code arrives as a string; a non-numeric value throws NumberFormatException,
					// which the catch below logs the same way as a JSON parse error.
					switch (Integer.parseInt(resultCode))
					{
						// Codes 0 and 1003 are both handled as success: the banner and toast show
						// and the screen closes.
						case 0:
						case 1003:
							success_alert.setVisibility(View.VISIBLE);
							Toast.makeText(getApplicationContext(), ResourceIds.StringRes.we_ve_emailed_you_instructions_to_reset_your_password, Toast.LENGTH_LONG).show();;
							finish();
							break;
						case 1031:
							LogRouter.info("forgPass", "Auth token is invalid refresh it");
							// After the refresh, TokenRefreshTask resends the stored requestToken,
							// not a newly built request. A 1031 to that resend ends it.
							if (isTokenRefreshed)
								break;
							isTokenRefreshed = true;
							TokenRefreshTask token_refresh_task = new TokenRefreshTask();
							token_refresh_task.execute();
							break;
						// Any other code leaves the screen as it is, with no message shown.
						default:
							break;
					}
				}
				catch (Exception e)
				{
					ExceptionLogger.logException(ForgotPasswordScreen.class.getSimpleName(), e);
				}
			}
		}
	}
	
	private class TokenRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		
		protected Boolean doInBackground(Void... voids)
		{
			// A false result logs a warning below; a null result is dropped without any log.
			return TokenRefresher.getInstance().refreshToken(getApplicationContext());
		}
		
		protected void onPostExecute(Boolean token)
		{
			if (token != null)
			{
				if (token.booleanValue())
				{
					// isTokenRefreshed is already true at this point, so a 1031 reply to this
					// resend cannot start another refresh.
					new PasswordResetTask().execute(requestToken);
				}
				else
				{
					LogRouter.warn("refresh", "Unable to refresh token, retry aborted");
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with trackActivityEnd in onDestroy.
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
		setContentView(ResourceIds.LayoutRes.forgot_password);
		
		// initViews must come before applyFonts, because applyFonts dereferences the view fields
		// it assigns.
		initViews();
		applyFonts();
	}
	
	@Override
	protected void onDestroy()
	{
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		super.onDestroy();
	}
}
