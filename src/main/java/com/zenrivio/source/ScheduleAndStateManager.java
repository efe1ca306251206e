/*
 * Routes system and alarm broadcasts to sync sources, and keeps each source's alarms and saved
 * key-value state. ScheduleManagerReceiver passes every broadcast to onReceive on the single
 * instance. sActionMap turns the intent action into a small action id, which either wakes one
 * source for its heartbeat or scheduled alarm, or sends a generic EVENT_ code to every source in
 * the factory. Wi-Fi, mobile, airplane and shutdown status are cached in fields that init() seeds
 * at construction, so an event fires only when a value changes. Alarm intents carry the source id,
 * name and identifier so getSource can find the source again.
 */
package com.zenrivio.source;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.provider.ProviderContracts.NameValue;
import com.zenrivio.utils.SourceToken;

import java.util.HashMap;
import java.util.List;

/**
 * This is the singleton class which provides APIs to schedule a synchronization
 * process and also persists the intermediate states of synchronization.
 */
public class ScheduleAndStateManager {

    /**
     * Event codes passed to SyncSource.onHandleEvent, numbered from 1000: heartbeat is 1000,
     * schedule 1001, up to airplane-off at 1007. In this class the first two go to the one source
     * named by an alarm, and the rest go to every source.
     */
    public static final int EVENT_HEARTBEAT = 1000;
    public static final int EVENT_SCHEDULE = EVENT_HEARTBEAT+1;
    public static final int EVENT_WIFI_CONNECTED = EVENT_SCHEDULE+1;
    public static final int EVENT_MOBILE_DATA_CONNECTED = EVENT_WIFI_CONNECTED+1;
    public static final int EVENT_BATTERY_LOW = EVENT_MOBILE_DATA_CONNECTED+1;
    public static final int EVENT_BATTERY_OKAY = EVENT_BATTERY_LOW+1;
    public static final int EVENT_SHUTDOWN = EVENT_BATTERY_OKAY+1;
    public static final int EVENT_AIRPLANE_OFF = EVENT_SHUTDOWN+1;

    private static final String TAG = ScheduleAndStateManager.class.getSimpleName();
    
    /**
     * Extra keys that fillIntenetForSourceToken and the PendingIntent builders write into alarm
     * intents. getSource and notifyAlarmResponse read them back when the alarm broadcast arrives.
     */
    private static final String KEY_ACTION = "action";
    private static final String KEY_SOURCE_NAME = "sourcename";
    private static final String KEY_SOURCE_IDENTIFIER = "sourceidentifier";
    private static final String KEY_SOURCE_ID = "sourceid";
    
    /*
     * Private action that is triggered when the alarm is rung.
     */
    private static final int ACTION_HEARTBEAT = 1;
    /**
     * Both alarm kinds share one intent action, so this value under KEY_ACTION is what tells
     * notifyAlarmResponse whether to raise EVENT_HEARTBEAT or EVENT_SCHEDULE.
     */
    private static final int ACTION_SCHEDULE = ACTION_HEARTBEAT +1;
    /**
     * Maps a broadcast action string to the id that handleReceiverAction switches on; actions not
     * in the map are ignored. Two keys may map to one id, as the battery entries do. The map is
     * filled only in the static block and only read afterwards.
     */
    private static HashMap<String, Integer> sActionMap = new HashMap<String, Integer>(9);
     
    static {
        // The alarm action maps to ACTION_HEARTBEAT (1) for both alarm kinds. The scheduled alarm
        // is told apart later by its KEY_ACTION extra, not here.
        sActionMap.put("com.zenrivio.xd1.alarm.RESPONSE"
                , ACTION_HEARTBEAT);
        sActionMap.put("android.net.wifi.STATE_CHANGE", 2);
        sActionMap.put(Intent.ACTION_AIRPLANE_MODE_CHANGED, 3);
        sActionMap.put(ConnectivityManager.CONNECTIVITY_ACTION, 4);
        sActionMap.put(Intent.ACTION_BATTERY_LOW, 5);
        sActionMap.put(Intent.ACTION_BATTERY_OKAY, 6);
        sActionMap.put("android.intent.action.ACTION_BATTERY_LOW", 5);
        sActionMap.put("android.intent.action.ACTION_BATTERY_OKAY", 6);
        sActionMap.put(Intent.ACTION_SHUTDOWN, 7);
        sActionMap.put("com.zenrivio.source.START_SYNC", 8);
    }
    
    /*
     * Durations in milliseconds.
     */
    private static final long MILLISECONDS = 1;
    /**
     * Each unit builds on the one before. For example, HOURS = 60 * 60 * 1000 = 3,600,000 ms and
     * WEEK = 7 * 24 * 3,600,000 = 604,800,000 ms.
     */
    private static final long SECONDS = 1000 * MILLISECONDS;
    private static final long MINITES = 60*SECONDS;
    private static final long HOURS = 60*MINITES;
    private static final long DAY = 24 * HOURS;
    private static final long WEEK = 7 * DAY;

    /**
     * Cached device status, seeded by init() and afterwards updated only in handleReceiverAction.
     * isDeviceIsHealthy reads these two flags to answer canStartSynchronization.
     */
    private boolean mIsAirplaneModeOn;
    private boolean mIsShutdown;
    
    private PersistentStateStorge mStateStorage;
    private Context mContext;
    /**
     * Last seen network states. They are compared with the live state so that EVENT_WIFI_CONNECTED
     * and EVENT_MOBILE_DATA_CONNECTED fire only on a change into CONNECTED, not on every repeated
     * broadcast.
     */
    private NetworkInfo.State mWifiNetworkState;
    private NetworkInfo.State mMobileNetworkState;
    
    /**
     * The singleton instance of this class
     */
    private static ScheduleAndStateManager sInstance;
    /**
     * Lock that guards the creation of sInstance in getInstance.
     */
    private static final Object sLock = new Object();
    
    /**
     * Puts the source token details into the intent.
     */
    private void fillIntenetForSourceToken(SourceToken aToken, final Intent aIntent) {
        // The id travels as a long; getSource reads it back and treats -1 as missing.
        aIntent.putExtra(KEY_SOURCE_ID, aToken.getId());
        aIntent.putExtra(KEY_SOURCE_IDENTIFIER, aToken.getSourceIdentifier());
        aIntent.putExtra(KEY_SOURCE_NAME, aToken.getSourceName());
    }
    
    private PendingIntent getHeartbeatPendingIntent(final SourceToken aToken) {
        
        final Intent intent = new Intent("com.zenrivio.xd1.alarm.RESPONSE");

        intent.putExtra(KEY_ACTION, ACTION_HEARTBEAT);
        fillIntenetForSourceToken(aToken, intent);
        LogRouter.debug(TAG, "getHeartbeatPendingIntent() token =" + aToken);
        // The request code is the token id cast to int, so each source gets its own heartbeat
        // PendingIntent. FLAG_UPDATE_CURRENT keeps that one PendingIntent and replaces its extras.
        // A freshly built intent can cancel it, because PendingIntent matching ignores extras.
        return PendingIntent.getBroadcast(this.mContext, (int)aToken.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private PendingIntent getSchedulePendingIntent(final SourceToken aToken, final Bundle anArgs) {
        
        final Intent intent = new Intent("com.zenrivio.xd1.alarm.RESPONSE");

        intent.putExtra(KEY_ACTION, ACTION_SCHEDULE);
        if(anArgs != null) {
            // Caller arguments go in before the token extras. A caller key equal to sourceid,
            // sourcename or sourceidentifier is therefore overwritten by the token's value.
            intent.putExtras(anArgs);
        }
        
        fillIntenetForSourceToken(aToken, intent);
        LogRouter.debug(TAG, "getSchedulePendingIntent() token =" + aToken);
        // A request code apart from the heartbeat's (the token id), so the two alarms do not
        // replace or cancel each other.
        return PendingIntent.getBroadcast(this.mContext, -1 - (int)aToken.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Turns a policy interval into milliseconds. HOURLY gives 3,600,000 and EVERY15MIN gives
     * 900,000, while CUSTOM returns aCustomDurationInMillis unchanged. A null or unlisted type
     * leaves -1, which sheduleHeartbeatCallback rejects.
     */
    public static long getIntervalInMillis(Policy.SYNC_INTERVAL anIntervalType, long aCustomDurationInMillis){
        
        long intervalInMills = -1;
        
        if(Policy.SYNC_INTERVAL.DAILY == anIntervalType) {
            intervalInMills = DAY;
        } else if(Policy.SYNC_INTERVAL.EVERY10MIN == anIntervalType) {
            intervalInMills = 10*MINITES;
        }else if(Policy.SYNC_INTERVAL.EVERY15MIN == anIntervalType) {
            intervalInMills = 15*MINITES;
        }else if(Policy.SYNC_INTERVAL.HOURLY == anIntervalType) {
            intervalInMills = HOURS;
        } else if(Policy.SYNC_INTERVAL.WEEKLY == anIntervalType) {
            intervalInMills = WEEK;
        } else if(Policy.SYNC_INTERVAL.CUSTOM == anIntervalType) {
            intervalInMills = aCustomDurationInMillis;
        }
        
        return intervalInMills;
    }
    
    /**
     * Private so that instances are only obtained through getInstance().
     */
    private ScheduleAndStateManager(Context aContext){
        // The application context is kept, so the long-lived singleton does not hold on to
        // whichever component first called getInstance.
        this.mContext = aContext.getApplicationContext();
        this.mStateStorage = new PersistentStateStorge(this.mContext);
        init();
    }
    
    /**
     * The intent is not read; the current Wi-Fi state is queried from ConnectivityManager instead.
     * Example: with DISCONNECTED cached and CONNECTED live, the cache updates and all sources are
     * notified once. A second CONNECTED broadcast then finds no change and does nothing.
     */
    private void handleWifiStateChange(final Intent anIntent) {
        ConnectivityManager connectionManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectionManager == null) {
            return;
        }

        NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo == null) {
            return;
        }

        final NetworkInfo.State currentState = networkInfo.getState();
        LogRouter.debug(TAG, "handleWifiStateChange wifi State:" + currentState 
                + ", previous statu:" + mWifiNetworkState);
        if(mWifiNetworkState != currentState) {
            mWifiNetworkState = currentState;

            if(NetworkInfo.State.CONNECTED == mWifiNetworkState) {
                LogRouter.debug(TAG, "handleMobileConectivityChange Wifi data is enabled");
                notifyGenericEventToSources(EVENT_WIFI_CONNECTED, null);
            }
        }

    }
    
    /**
     * Same pattern as handleWifiStateChange, for the mobile network. Any connectivity broadcast
     * triggers a query of the mobile state, and only a change into CONNECTED notifies sources.
     */
    private void handleMobileConectivityChange(final Intent anIntent) {
        
        ConnectivityManager connectionManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectionManager == null) {
            return;
        }

        NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(networkInfo == null) {
            return;
        }

        final NetworkInfo.State currentState = networkInfo.getState();
        LogRouter.debug(TAG, "handleWifiStateChange wifi State:" + currentState 
                + ", previous statu:" + mWifiNetworkState);
        if(mMobileNetworkState != currentState) {
            mMobileNetworkState = currentState;

            if(NetworkInfo.State.CONNECTED == mMobileNetworkState) {
                LogRouter.debug(TAG, "handleMobileConectivityChange Mobile data is enabled");
                notifyGenericEventToSources(EVENT_MOBILE_DATA_CONNECTED, null);
            }
        }
    }
    
    private void handleReceiverAction(final Intent anIntent) {

        final String action = anIntent.getAction();
        LogRouter.debug(TAG, "handleReceiverAction action:" + action);
        // A null action, or one missing from sActionMap, ends handling here, before the switch
        // unboxes the id.
        final Integer actionId = (action != null) ? sActionMap.get(action) : null;
        if(actionId == null) {
            return;
        }
        switch(actionId) {
        case ACTION_HEARTBEAT:
            notifyAlarmResponse(anIntent);
            break;
            
        case 2:// Wifi connection
            handleWifiStateChange(anIntent);
            break;
            
        case 3:// Airplane state
            // The "state" extra is true when airplane mode turns on, and a missing extra reads as
            // off. Only the change from on to off notifies sources; a repeat of the cached value
            // is ignored.
            final boolean aeroModeOn =anIntent.getBooleanExtra("state", false); 
            if(aeroModeOn != mIsAirplaneModeOn) {
                mIsAirplaneModeOn = aeroModeOn;
                if(!mIsAirplaneModeOn) {
                    notifyGenericEventToSources(EVENT_AIRPLANE_OFF, null);
                }
            }
            break;
            
        case 4:
            handleMobileConectivityChange(anIntent);
            break;
            
        case 5:
            notifyGenericEventToSources(EVENT_BATTERY_LOW, null);
            break;
            
        case 6:
            notifyGenericEventToSources(EVENT_BATTERY_OKAY, null);
            break;
            
        case 7:
            // This flag is set here and cleared only by init(). Once a shutdown broadcast arrives,
            // isDeviceIsHealthy returns 0 for the rest of this instance's life.
            mIsShutdown = true;
            notifyGenericEventToSources(EVENT_SHUTDOWN, null);
            break;
            
        case 8:
            // Creates a new source instance by a fixed name from the factory and starts its
            // authentication. This instance is separate from the sources held in the factory list.
            ISource source = SourceFactory.getFactory(mContext).getSourceNewInstance("Facebook");
            source.invokeAuthentication(); 
            break;
            
        default:
            break;
        }
        
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void init(){
        mIsShutdown = false;
        ConnectivityManager connectionManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectionManager == null) {
            return;
        }

        NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if(networkInfo != null) {
            mMobileNetworkState = networkInfo.getState();
        }
        
        networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(networkInfo != null) {
            mWifiNetworkState = networkInfo.getState();
        }
        
        // Both branches read the same System setting. Airplane mode counts as on only when the
        // stored value is 1, and an unset value defaults to 0.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mIsAirplaneModeOn = (Settings.System.getInt(mContext.getContentResolver(), 
                    Settings.System.AIRPLANE_MODE_ON,  0)
                    == 1);
        } else {
            mIsAirplaneModeOn = (Settings.System.getInt(mContext.getContentResolver(), 
                    Settings.System.AIRPLANE_MODE_ON, 0) 
                    == 1);
        }
        
    }
    
    /**
     * Checks whether the device is shut down or in airplane mode.
     * Returns 0 on shutdown, 12 in airplane mode and 9 when synchronization can start.
     */
    private int isDeviceIsHealthy() {
        if(mIsShutdown) {
            return 0;
        }
        
        if(mIsAirplaneModeOn) {
            return 12;
        }
        
        return 9;
    }
    
    private void notifyAlarmResponse(final Intent anIntent) {
        // An alarm intent is dropped when it has no source id, or when neither a stored source nor
        // a waiting source matches it.
        SyncSource source = getSource(anIntent);
        LogRouter.debug(TAG, "notifyAlarmResponse intent="+anIntent + " source="+source);
        if(source != null) {
            // Alarms are passed on only while NetworkHelper.isWifiConnected reports true;
            // otherwise the ring is dropped without notifying the source.
            if(!NetworkHelper.isWifiConnected(mContext)) {
                return;
            }
            
            final int action = anIntent.getIntExtra(KEY_ACTION, -1);
            if (ACTION_HEARTBEAT == action) {
                // The source receives all intent extras as the event bundle, including the token
                // fields and any scheduleCallback arguments.
                source.onHandleEvent(EVENT_HEARTBEAT, anIntent.getExtras());
            } else if (ScheduleAndStateManager.ACTION_SCHEDULE == action) {
                source.onHandleEvent(EVENT_SCHEDULE, anIntent.getExtras());
            }
            
        }
    }
    
    private void notifyGenericEventToSources(int eventType, Bundle eventData){
        List<ISource> srcList = SourceFactory.getFactory(mContext).getSourceList();
        LogRouter.debug(TAG, "notifyGenericEventToSources for event type:" + eventType);
        
        // Every source in the factory list must be a SyncSource, or the cast throws
        // ClassCastException. Sources are notified one after another on the calling thread.
        for (final ISource source : srcList) {
            SyncSource syncSrc = (SyncSource) source;
            syncSrc.onHandleEvent(eventType, eventData);
        }
    }
    
    /**
     * Finds the alarm's source by its stored id first. If the factory has none, it looks among
     * sources waiting for registration, using a token built from the name and identifier extras.
     * Returns null when the id extra is absent.
     */
    private SyncSource getSource(final Intent anIntent) {
        
        long id = anIntent.getLongExtra(KEY_SOURCE_ID, -1);
        LogRouter.debug(TAG, "getSource sourceId="+id);
        if(-1 == id) {
            return null;
        }
        
        ISource source = SourceFactory.getFactory(mContext).getSource(id);
        if(source == null) {
            // A source whose registration is retried has no stored token yet; it waits in the
            // factory under its name and identifier.
            final SourceToken token = new SourceToken();
            token.setSourceName(anIntent.getStringExtra(KEY_SOURCE_NAME));
            // For this lookup, the identifier extra is stored as the token's user name.
            token.setUserName(anIntent.getStringExtra(KEY_SOURCE_IDENTIFIER));
            source = SourceFactory.getFactory(mContext).getSourceWaitingForRegistration(token);
        }
        return (SyncSource) source;
    }
    
    /**
     * Called before initiating a synchronization
     */
    public int canStartSynchronization(final SourceToken aSourceToken
            , final Policy aPolicy) {
        // The result depends only on the shutdown and airplane flags; neither the token nor the
        // policy is consulted.
        return isDeviceIsHealthy();
    }
    
    /**
     * Clear all the synchronization persistent state from storage.
     */
    public void clearAllStates(final SourceToken aToken) {
        LogRouter.debug(TAG, "clearing all key value pairs for source:"
                + aToken.getSourceName() + ", id:" + aToken.getId());
        // Removes every stored key-value pair for the token's source id.
        mStateStorage.clearAllState(aToken.getId());
    }
    
    /**
     * Gets the value for key as an int type
     * @param aToken the token of the source
     * @param aKey the value for this is needed
     * @return the persistent state. if value is not found then
     * returns -1.
     */
    public int getIntState(final SourceToken aToken, final String aKey) {
        int val = -1;
        if (aToken != null) {
            String stateVal = mStateStorage.getState(aToken.getId(), aKey, null);
            if (stateVal != null) {
                // A stored value that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException. A null token or a missing key returns -1.
                val = Integer.valueOf(stateVal);
            }
        }

        return val;
    }

    /**
     * Gets the value for key as an String type
     * @param aToken the token of the source
     * @param aKey the value for this is needed
     * @return the persistent state. if value is not found then
     * returns null
     */
    public String getState(final SourceToken aToken, final String aKey) {
        return mStateStorage.getState(aToken.getId(), aKey, null);
    }
    
    /**
     * Gets the value for key as an String type
     * @param aToken the token of the source
     * @param aKey the value for this is needed
     * @param aDefVal the default return value, if no value found.
     * @return the persistent state. Else returns aDefVal.
     */
    public String getState(final SourceToken aToken, final String aKey, final String aDefVal) {
        return mStateStorage.getState(aToken.getId(), aKey, aDefVal);
    }
    
    /**
     * This method will be invoked from the schedule and state manager receiver when
     * a broadcast comes.
     * 
     * @param anIntent which is sent to invoke this method.
     */
    public void onReceive(Intent anIntent) {
        // ScheduleManagerReceiver calls this for every broadcast it receives, and all dispatch to
        // sources happens synchronously within this call.
        handleReceiverAction(anIntent);
    }
    
    /**
     * Remove the schedule for an particular source
     */
    public void removeScheduledCallback(final SourceToken aToken) {
        LogRouter.debug(TAG, "removeScheduledCallback for :" + aToken.getSourceName());
        final AlarmManager service = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        // Builds the schedule PendingIntent with no arguments. It still matches the one that
        // scheduleCallback set, because matching uses the action and request code, not the extras.
        final PendingIntent operation = getSchedulePendingIntent(aToken, null);
        service.cancel(operation);
    }
    
    /**
     * Remove the heart-beat schedule for an particular source
     */
    public void removescheduledHeartbeatCallback(final SourceToken aToken) {
        LogRouter.debug(TAG, "removescheduledHeartbeatCallback for :" + aToken.getSourceName());
        final AlarmManager service = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        final PendingIntent operation = getHeartbeatPendingIntent(aToken);
        // The rebuilt heartbeat PendingIntent matches the armed one by action and request code, so
        // cancel removes it.
        service.cancel(operation);
    }
    
    /**
     * Schedule an alarm with the given attributes
     */
    public void scheduleCallback(final SourceToken aToken
            , long aCallbackinDurationinSecs
            , Bundle anArgs) {
        LogRouter.debug(TAG, "scheduleCallback for :" + aToken.getSourceName()
                + ", interval:" + aCallbackinDurationinSecs);
        final AlarmManager service = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        final PendingIntent operation = getSchedulePendingIntent(aToken, anArgs);
        // Cancelling first and then setting leaves at most one scheduled alarm per source. The
        // duration is added unchanged to System.currentTimeMillis(), so it is treated as
        // milliseconds. RTC alarms do not wake a sleeping device; they are delivered once it
        // wakes.
        service.cancel(operation);
        service.set(AlarmManager.RTC, System.currentTimeMillis()+aCallbackinDurationinSecs, operation);
    }
    
    /**
     * Save synchronization persistent states.
     * 
     * @param aToken
     * @param aKey
     * @param aVal
     */
    public void setState(final SourceToken aToken, final String aKey, final int aVal) {
        // An int is stored as its decimal string, which getIntState parses back.
        mStateStorage.saveState(aToken.getId(), aKey, String.valueOf(aVal));
        LogRouter.debug(TAG, "setState sourcename:"
                + aToken.getSourceName() + ", " + aKey + "=" + aVal);
    }
    
    /**
     * Save synchronization persistent states.
     * 
     * @param aToken
     * @param aKey
     * @param aVal
     */
    public void setState(final SourceToken aToken, final String aKey, final String aVal) {
        mStateStorage.saveState(aToken.getId(), aKey, aVal);
        LogRouter.debug(TAG, "setState sourcename:"
                + aToken.getSourceName() + ", " + aKey + "=" + aVal);
    }
        
    /**
     * Schedules the heart beat call back after the given interval. Any pending
     * heart beat alarm for the source is cancelled first; an interval that is not
     * positive is rejected.
     * 
     * @param aToken
     * @param anInterval
     * @param aCustomInterVal
     */
    public void sheduleHeartbeatCallback(final SourceToken aToken, Policy.SYNC_INTERVAL anInterval
            , long aCustomInterVal){

        LogRouter.debug(TAG, "sheduleHeartbeatCallback for :" + aToken.getSourceName()
                + ", interval:" + anInterval
                + ", custom value:" + aCustomInterVal);
        final AlarmManager service = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        final PendingIntent operation = getHeartbeatPendingIntent(aToken);
        // The old alarm is cancelled before the interval is checked, so a rejected interval still
        // leaves the source with no heartbeat alarm.
        service.cancel(operation);

        final long intervalInMills = getIntervalInMillis(anInterval, aCustomInterVal);
        
        if(intervalInMills <= 0) {
            LogRouter.debug(TAG, "sheduleHeartbeatCallback interval is not valid "
                + "to schedule an alarm so rejected the request" );
            return;
        }
         
        // Sets a one-shot alarm one interval from now; for example, HOURLY rings 3,600,000 ms
        // later. Each ring is delivered once, so a further heartbeat needs another call here.
        service.set(AlarmManager.RTC, intervalInMills+System.currentTimeMillis(), operation);
        
    }

    /**
     * Gets the singleton instance of scheduler
     */
    public static ScheduleAndStateManager getInstance(final Context aContext) {
        
        // Double-checked creation. The unsynchronized check skips the lock once the instance
        // exists. The second check under sLock stops two racing first callers from building two
        // instances. Only the first caller's context is used.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new ScheduleAndStateManager(aContext);
                }
            }
        }
        
        return sInstance;
    }
    
    /**
     * Thin wrapper over NameValue content-provider calls that stores every value as a string,
     * keyed by source id and key. getState returns aDefValue when the pair is absent, and
     * saveState inserts or replaces the pair.
     */
    public static class PersistentStateStorge {
        
        private Context mContext;
        private ContentResolver mRes;
        
        private PersistentStateStorge(Context aContext) {
            this.mContext = aContext;
            this.mRes = this.mContext.getContentResolver();
        }
        
        public void clearAllState(long aSouceId) {
            // The source id is a long, so the where clause holds only digits and an optional minus
            // sign.
            String where = "sourceId = " + aSouceId;
            NameValue.deletePairs(mRes, where, null);
        }
        
        public String getState(long aSouceId, final String aKey, final String aDefValue) {
            return NameValue.getValue(mRes, aSouceId, aKey, aDefValue);
        }

        public void saveState(long aSouceId, final String aKey, final String aValue) {
            NameValue.upsertPair(mRes, aSouceId, aKey, aValue);
        }
    }
}
