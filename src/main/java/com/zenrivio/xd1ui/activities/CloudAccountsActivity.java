/*
 * Hosts either CloudFragment or CloudAccountsFragment, chosen by the EXTRA_FROM_SOURCE intent
 * flag, and completes a Dropbox sign-in handed to startDropboxAuth. startDropboxAuth builds a
 * SourceToken from the session's access token and the owner name on the calling thread.
 * finishDropboxAuth then runs on a new thread to add account details and pass the token to a new
 * Dropbox ISource. When the flag is false, the back key is swallowed so this screen cannot be left
 * that way.
 */
package com.zenrivio.xd1ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.ISource;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.view.CloudAccountsFragment;
import com.zenrivio.xd1ui.view.CloudFragment;

public class CloudAccountsActivity  extends BaseActivity {
	
	private static final String logTag	= CloudAccountsActivity.class.getSimpleName();
	
	/**
	 * Read once in onCreate and used by both key handlers; it stays false unless the launching
	 * intent sets the extra.
	 */
	private boolean useCloudFragment;
	private DropboxAPI<AndroidAuthSession> dropboxApi;			
	
	/**
	 * Acts only on a non-null token. The display name replaces the user id and the email replaces
	 * the user name, each only when non-empty; if a DropboxException is thrown, it is logged and
	 * authentication still finishes with the owner-name values.
	 */
	private void finishDropboxAuth(final SourceToken token, final ISource source) {
		if(token != null) {
			try {	
				if (false) {
					throw (DropboxException) null;
				}
				DropboxAPI.Account account = this.dropboxApi.b();
				LogRouter.debug(logTag, "Basic details:" + account);
				
				if(account != null) {
					if(!TextUtils.isEmpty(account.displayName)) {
						token.setUserId(account.displayName);
					}
					
					if(!TextUtils.isEmpty(account.email)) {
						token.setUserName(account.email);
					}
				}
				
			} catch (DropboxException e) {
				ExceptionLogger.logException(logTag, e);
			}
			// Called whether or not the account lookup succeeded.
			source.finishAuthentication(token);
		}
	}
	
	public void startDropboxAuth(DropboxAPI<AndroidAuthSession> api) {
		// Stored so finishDropboxAuth, on the other thread, uses the same API object; a null api
		// leaves nothing to do.
		this.dropboxApi = api;
		
		if(dropboxApi != null) {
			if(dropboxApi.getSession().a()) {
				try {					
					dropboxApi.getSession().b();
					final String accessToken = dropboxApi.getSession().d();
					SourceFactory factory = SourceFactory.getFactory(getApplicationContext());
					final ISource source = factory.getSourceNewInstance("Dropbox");
					final SyncStateManager stateManager = SyncStateManager.getInstance(getApplicationContext());
					
					// The token starts authenticated, with the access token as both the access and
					// the OAuth token, the owner name as both user name and user id, and an empty
					// expiry.
					final SourceToken token = new SourceToken();
					token.setAccessToken(accessToken);
					token.setIsAuthenticated(true);
					token.setOAuthToken(accessToken);
					token.setUserName(stateManager.getOwnerName());
					token.setSourceName("Dropbox");
					token.setUserId(stateManager.getOwnerName());
					token.setExpiredOn("");					
					token.setDropBoxSessionObj(dropboxApi);
					
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							finishDropboxAuth(token, source);
						}
					});
					t.start();					
				} catch (IllegalStateException e) {
					ExceptionLogger.logException(logTag, e);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with trackActivityEnd in onDestroy.
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
		hideProgress();
		setContentView(LayoutRes.cloud_accounts_activity);
		
		if(getIntent() != null) {
			// Without an intent the flag stays false and no fragment is added.
			this.useCloudFragment = getIntent().getBooleanExtra(ActivityLauncher.EXTRA_FROM_SOURCE, false);
			if(savedInstanceState != null) {
				// The fragment manager restores the existing fragment.
			} else if(this.useCloudFragment) {
				getFragmentManager().beginTransaction()
					.add(IdRes.cloud_accounts_fragment, new CloudFragment()).commit();
			} else {
				getFragmentManager().beginTransaction()
					.add(IdRes.cloud_accounts_fragment, new CloudAccountsFragment()).commit();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key on both down and up keeps the default handling from seeing either
		// half, so with the flag false the key does nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!useCloudFragment) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!useCloudFragment) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
