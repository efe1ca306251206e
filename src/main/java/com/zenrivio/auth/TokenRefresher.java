/*
 * Renews the provider access token by posting a refresh request built from the stored credentials,
 * and on success saves the returned access and refresh tokens through SyncStateManager. One shared
 * instance comes from the synchronized getInstance, and refreshToken is synchronized on that
 * instance, so concurrent callers such as NetworkRequest's resend path refresh in turn, not in
 * parallel. Codes 1032 and 1033 can also clear the authenticated flag.
 */
package com.zenrivio.auth;

import android.content.Context;

import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for refreshing providertoken 
 *
 */
public class TokenRefresher {

	private static TokenRefresher instance = null;
	private static final String TAG = TokenRefresher.class.getSimpleName();

	protected TokenRefresher() {
	}

	/**
	 * Lazily creates the single instance; the class lock stops two threads from each building
	 * their own.
	 */
	public static synchronized TokenRefresher getInstance() {
		if (instance == null) {
			instance = new TokenRefresher();
		}
		return instance;
	}

	/**
	 * Returns true only on code 0, after the new access and refresh tokens are saved. A null
	 * reply, an unknown code or a JSON error returns false. Callers refresh one after another, so
	 * a later one sends the refresh token that an earlier one stored.
	 */
	public synchronized boolean refreshToken(Context context) {
		boolean refreshSuccess = false;


		String json = RequestJsonBuilder.buildRefreshTokenRequest(context);

		byte jsonBytes[] = EncodingUtils.getBytes(json, "UTF-8");

		String response = NetworkHelper.postBytes(context, NetworkUrlMgr.UPDATE_TOKEN_URL.getUrl(), jsonBytes, false,false);
		
		// A null reply skips parsing and leaves every stored value unchanged.
		if(null != response) {
			try {
				JSONObject responseFromJson = new JSONObject(response);
				LogRouter.info(TAG, "Response from Json received");
				int statusCode = Integer.parseInt(responseFromJson.getString("Code"));
				SyncStateManager settingsStore = SyncStateManager.getInstance(context);
				// This is read before the switch, so the checks for 1032 and 1033 see the token as
				// it was stored before this call.
				String providerToken = settingsStore.getProviderToken();

				switch (statusCode) {

					case 0:
						String newAccessToken = responseFromJson.getString("OAuthToken");
						String newRefreshToken = responseFromJson.getString("RefreshToken");
						SyncStateManager.getInstance(context).setProviderCredentials(newAccessToken, newRefreshToken);
						refreshSuccess = true;
						break;

					case 1032:
						LogRouter.warn(TAG, "token is invalid, refresh failed");
						// The authenticated flag is cleared only when the stored provider token is
						// null, empty or equals XD1 ignoring case; any other token keeps the user
						// signed in despite the failure.
						if(providerToken == null || providerToken.isEmpty() || "XD1".equalsIgnoreCase(providerToken)){
							settingsStore.setAuthenticated(false);
						}
						break;
					case 1033:
						LogRouter.warn(TAG, "token refrsh failed, server error");
						if(providerToken == null || providerToken.isEmpty() || "XD1".equalsIgnoreCase(providerToken)){
							settingsStore.setAuthenticated(false);
						}
						break;

					default:
						break;
						
				}

			} catch (JSONException e) {
				ExceptionLogger.logException(TAG, e);
			}

		}
		return refreshSuccess;
	}
}
