package com.zenrivio.core.csp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;

/**
 * Broadcast Receiver for client id changes, this receiver will hit if the csp client id of any app changes.
 * this receiver will register all the event types based on the new csp client id.
 * 
 */
public class ClientIdChangeReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = ClientIdChangeReceiver.class.getSimpleName();
	
	/**
	 * A single instance lets CspManager register it once, and the same object receives every
	 * callback.
	 */
	private static final ClientIdChangeReceiver INSTANCE = new ClientIdChangeReceiver();
	
	/**
	 * private constructor of ClientIdChangeReceiver
	 */
	private ClientIdChangeReceiver() {
		
	}
	
	/**
	 * get the singleton instance of ClientIdChangeReceiver
	 * @return
	 */
	public static ClientIdChangeReceiver getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			// Without a "deviceid" extra the comparison below throws. The catch logs it and
			// nothing is re-registered.
			final String cspClientIdNew = intent.getStringExtra("deviceid");
			// Re-registration runs only when the reported id differs from this stored one. This
			// receiver never stores the new id itself.
			final String cspClientIdOld = SyncStateManager.getInstance(context).getCspDeviceId();
			
			LogRouter.debug(TAG,
					"CSP client id change callback old csp client id = " + cspClientIdNew
							+ ": New csp client id =" + cspClientIdOld);
			
			// comparing client id
			if (!cspClientIdNew.equals(cspClientIdOld)) {
				final ClientIdChangeTask task = new ClientIdChangeTask(context);
				task.execute();
			}
		} catch (final Exception e) {
			ExceptionLogger.logException(TAG, e);
		}
	}

	/**
	 * Event type registration task when client id changes
	 * 
	 */
	private static class ClientIdChangeTask extends AsyncTask<Void, Void, Void> {
		private Context context;

		public ClientIdChangeTask(final Context context) {
			this.context = context;
		}
		/**
		 * Registers the event types again when the client-id has changed
		 * 
		 * @param params
		 * 
		 * @return Void
		 */
		protected Void refreshClientId(final Void... params) {
			// Runs on the background thread because registerEventTypes makes several service
			// calls, each retried on failure.
			final CspManager cspManager = CspManager.getInstance(context);
			cspManager.registerEventTypes();			
			return null;
		}

		/**
		 * After registering the event types on client-id changes a local
		 * broadcast announces the client id change.
		 * 
		 * @param result
		 * 		
		 */
		protected void onClientIdRefreshed(final Void result) {
			// Runs on the main thread after registration. The broadcast goes out even if some
			// registrations failed.
			super.onPostExecute(result);

			final Intent intentSendToAgentClient = new Intent("com.zenrivio.xd1ui.receiver");
			intentSendToAgentClient.putExtra("broadCastType", "task.csp.client.id.change");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intentSendToAgentClient);
		}

		@Override
		protected Void doInBackground(final Void... params) {

			return refreshClientId(params);
		}

		@Override
		protected void onPostExecute(final Void result) {
			onClientIdRefreshed(result);
		}
	}
}
