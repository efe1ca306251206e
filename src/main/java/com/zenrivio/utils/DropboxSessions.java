package com.zenrivio.utils;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.zenrivio.storage.SyncStateManager;

/**
 * The Class DropboxSessions.
 */
public class DropboxSessions {

	/**
	 * Creates the dropbox api.
	 *
	 * @param token the token
	 * @return the dropbox api
	 */
	public static DropboxAPI<AndroidAuthSession> createDropboxApi(SourceToken token){
		// A null token yields null rather than an API object.
		if (token == null)
			return null;
		// The key pair is built from the literals here, not from the token's service key and
		// secret.
		AppKeyPair keyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		AndroidAuthSession session = new AndroidAuthSession(keyPair);
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		// Only the access token is copied into the session, and the token's other fields are not
		// read.
		api.getSession().setOAuth2AccessToken(token.getAccessToken());
		return api;
	}
	
	/**
	 * Load token.
	 *
	 * @param aSoueceName the a souece name
	 * @param context the context
	 * @return the source token
	 */
	public static SourceToken loadToken(String aSoueceName,Context context) {
		SyncStateManager mgr = SyncStateManager.getInstance(context);
		return mgr.getSourceToken(aSoueceName);
    }
}
