/*
 * Runs the OAuth authorization-code flow for Google Drive inside a WebView. It loads the consent
 * page, catches the navigation to the redirect URI to pull out the code, then exchanges the code
 * for tokens on a background task. The access token, refresh token and expiry are packed into a
 * SourceToken and handed to a new GoogleDrive source to finish authentication. The activity closes
 * as soon as the redirect is seen, so the exchange completes after the screen is gone and reports
 * failure only through analytics and a toast.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.googledrive.GoogleDriveConstants;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.xd1ui.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveLoginActivity extends Activity
{

	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.activity_googledrive_login);

		WebView oauthWebView = (WebView) findViewById(ResourceIds.IdRes.webView1);
		// access_type=offline together with approval_prompt=force asks the server for a refresh
		// token on each sign-in; onPostExecute requires it as refresh_token.
		String OAUTH_URL = GoogleDriveConstants.OAUTH_URL + "?scope=" + GoogleDriveConstants.OAUTH_SCOPE + "&redirect_uri="
		        + GoogleDriveConstants.REDIRECT_URI
		        + "&access_type=offline&approval_prompt=force&response_type=code&client_id=YOUR_CLIENT_ID";
		oauthWebView.setWebViewClient(new OAuthWebViewClient());
		// The consent page relies on script, and the cache is cleared before the page loads.
		oauthWebView.getSettings().setJavaScriptEnabled(true);
		oauthWebView.clearCache(true);
		oauthWebView.loadUrl(OAUTH_URL);

	}

	

	private class OAuthWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String aUri)
		{
			LogRouter.debug("GoogleDriveLoginActivity", "shouldOverrideUrlLoading() aUri=" + aUri);

			// Every URL, the redirect included, still returns the default result, so the WebView
			// is not told to stop; finish() closes the screen while the exchange task runs.
			if (aUri.startsWith(GoogleDriveConstants.REDIRECT_URI))
			{
				Uri uri = Uri.parse(aUri);
				// Holds the code query parameter, or null if the redirect carries none.
				String access_token = uri.getQueryParameter("code");
				TokenExchangeTask token_exchange_task = new TokenExchangeTask();
				token_exchange_task.execute(access_token);
				finish();
			}

			return super.shouldOverrideUrlLoading(view, aUri);
		}

	}

	private class TokenExchangeTask extends AsyncTask<String, Void, String>
	{

		protected String doInBackground(String... tokens)
		{
			String response = null;
			try
			{

				StringBuilder content = new StringBuilder();

				// Form body for the token endpoint: the code, redirect URI, client credentials and
				// grant type, joined with ampersands.
				content.append("code=" + tokens[0]);
				content.append("&redirect_uri=" + GoogleDriveConstants.REDIRECT_URI);
				content.append("&client_secret=YOUR_CLIENT_SECRET");
				content.append("&client_id=YOUR_CLIENT_ID");
				content.append("&grant_type=" + GoogleDriveConstants.GRANT_TYPE);

				response = NetworkHelper.postBytes(getApplicationContext(), GoogleDriveConstants.TOKEN_URL, content.toString().getBytes(), true, false);
			}
			catch (Exception e)
			{
				// Any failure leaves response null, which onPostExecute reports as a network
				// error.
				e.printStackTrace();
			}

			return response;
		}

		protected void onPostExecute(String response)
		{
			if (response != null)
			{
				try
				{

					JSONObject jsonAccess = new JSONObject(response);
					// getString throws JSONException if any of the three keys is missing, so a
					// reply without refresh_token is tracked as a failed addition.
					String access_token = jsonAccess.getString("access_token");
					String expire_in = jsonAccess.getString("expires_in");
					String referesh_token = jsonAccess.getString("refresh_token");
					Log.d("Expire", expire_in);
					ISource source = SourceFactory.getFactory(getApplicationContext()).getSourceNewInstance("GoogleDrive");
					SyncStateManager m_syncStateManager = SyncStateManager.getInstance(getApplicationContext());
					SourceToken m_currentSourceToken = new SourceToken();
					m_currentSourceToken.setAccessToken(access_token);
					// The device id is the current time in milliseconds, so each sign-in gets a
					// new one.
					m_currentSourceToken.setDeviceId(String.valueOf(System.currentTimeMillis()));
					m_currentSourceToken.setIsAuthenticated(true);
					m_currentSourceToken.setOAuthToken(access_token);
					m_currentSourceToken.setUserName(m_syncStateManager.getOwnerName());
					m_currentSourceToken.setSourceName("GoogleDrive");
					m_currentSourceToken.setUserId(m_syncStateManager.getOwnerName());
					// expires_in is stored as the raw string from the reply, a lifetime in seconds
					// rather than an absolute time.
					m_currentSourceToken.setExpiredOn(expire_in);
					m_currentSourceToken.setRefreshToken(referesh_token);
					source.finishAuthentication(m_currentSourceToken);

				}
				catch (JSONException e)
				{
					AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Sources", "GoogleDrive Addition fail", "GoogleDrive Addition unsuccessfully", 1L);
					e.printStackTrace();
				}
			}
			else
			{
			    AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Sources", "GoogleDrive Addition fail", "GoogleDrive Addition unsuccessfully", 1L);
                Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
			}

		}

	}


}
