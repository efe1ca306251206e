package com.zenrivio.source.factory;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.ISource;
import com.zenrivio.source.PersistentDataStorage;
import com.zenrivio.source.dropbox.DropboxSyncSource;
import com.zenrivio.source.facebook.FacebookSyncSource;
import com.zenrivio.source.googledrive.GoogleDriveSyncSource;
import com.zenrivio.source.mcafee.XD1SourceUtils;
import com.zenrivio.storage.LinkedDeviceInfo;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.utils.ExceptionLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Represents source factory. The source factory creates and keeps track of all source objects representing third 
 * party services. Source objects provide access to a third party service's API and user information.
 */
public class SourceFactory extends ContentObserver
{
	/**
	 * Index of the Facebook entry in SOURCES
	 */
    public static final int INDEX_FACEBOOK = 0;

    /**
     * log tag
     */
    private static final String TAG = SourceFactory.class.getSimpleName();

    /**
     * Contains concrete form of ISource such as DropboxSyncSource, FacebookSyncSource etc
     */
    public static final String[][] SOURCES = {
        { "Facebook", FacebookSyncSource.class.getName() },
        { "Dropbox", DropboxSyncSource.class.getName() },
        { "GoogleDrive", GoogleDriveSyncSource.class.getName() },
    };

    /**
     * Singleton instance of SourceFactory
     */
    private static SourceFactory sInstance = null;

    /**
     * Provides access to database operation
     */
    private PersistentDataStorage mStorge;

    /**
     * Sources which are pending for registration, Source will be placed in 
     * this collection if they are initialized but not registered yet.
     */
    private ArrayList<ISource> mSourcesBeforeRegistration = new ArrayList<ISource>();

    /**
     * Holds the gloabl application context, having the lifetime of process
     */
    private Context mContext = null;

    /**
     * Holds the brand account's source token
     */
    private SourceToken mPrimaryToken = null;//Saves Brand account information

    /**
     * List of all currently registered ISource object.
     */
    private Hashtable<String, ISource> mRegisteredSources = new Hashtable<String, ISource>();
    
    /**
     * Source tokens keyed by source id for fast access
     */
    private Hashtable<String, SourceToken> mSourceTokenMap = new Hashtable<String, SourceToken>(0);

    private static Object sLock=new Object();

    /**
     * source thread handler
     */
    private Handler mHandler;


    private SourceFactory(final Context context)
    {
        // A null handler means onChange runs on whatever thread delivers the notification; it only
        // posts a message, and the real work happens elsewhere.
        super(null);

        mContext = context.getApplicationContext();

        //create new PersistentDataStorage instance
        mStorge = new PersistentDataStorage(mContext, null);

        HandlerThread handlerThread = new HandlerThread("SourceFactory");
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {    
                // The message content is ignored; any change notice triggers a refresh, which is
                // handed on to the thread pool so the handler thread is never blocked by the
                // synchronized refresh.
                refreshFactory(true);
            }
        };

        // Registered before the first refresh, so a change stored while that refresh runs still
        // triggers another one.
        mStorge.registerForSourceContent(this);
    }

    public static SourceFactory getFactory(Context context)
    {
        synchronized (sLock)
        {
            if(sInstance == null)
            {
                sInstance = new SourceFactory(context);
                // Synchronous here so that the first caller already sees the stored sources.
                sInstance.refreshFactory(false);
            }
            return sInstance;
        }
    }

    /**
     * Builds the table key, e.g. ("Dropbox", " abc ") gives "Dropbox#_#abc". Returns null if
     * either part is null or the identifier is blank after trimming; the name is not trimmed.
     */
    public static String getKey(String sourceName, String sourceIdentifier)
    {
        String key = null;

        if (sourceName != null 
                && sourceIdentifier != null) {
            sourceIdentifier = sourceIdentifier.trim();

            if (!"".equals(sourceIdentifier)) {
                key = sourceName + "#_#" + sourceIdentifier;
            }
        }

        return key;
    }

    /**
     * Returns the source tokens of the linked devices from storage
     * @return list of linked source tokens
     */
    private List<SourceToken> getLinkedSourceTokens()
    {
        return mStorge.getLinkedSourceTokens();
    }

    /**
     * Return the corresponding implementation class of the
     * service.
     *
     * @param sourcename Name of the service implemented as ISource
     *
     * @return implementation class, or null if not found
     */
    private Class<?> getSourceClass(String sourcename)
    {
        Class<?> cls = null;

        final String[][] sourcesArray = SOURCES;
        for (int i = 0, len = sourcesArray.length; i < len; i++)
        {
            final String[] sources = sourcesArray[i];
            // Names match without regard to case, and only the first matching entry is tried; an
            // unlisted name or a class that cannot be loaded gives null.
            if (sources[0].equalsIgnoreCase(sourcename))
            {
                try
                {
                    cls = Class.forName(sources[1]);
                }
                catch (ClassNotFoundException e)
                {
                    ExceptionLogger.logException(TAG, e);
                }
                break;
            }
        }

        return cls;
    }

    public ISource getSourceWaitingForRegistration(SourceToken token)
    {
        ISource retSource = null;
        SourceToken curToken = null;
        // Matching uses exact, case-sensitive name and identifier; a token lacking either never
        // matches, so such a source is never found here.
        if (token != null 
                && token.getSourceName() != null 
                && token.getSourceIdentifier() != null) {
            Iterator<ISource> iSourceIter = mSourcesBeforeRegistration.iterator();

            ISource source = null;
            while (iSourceIter.hasNext()) {
                source = iSourceIter.next();

                curToken = source.getSourceToken();

                if ((curToken != null)
                        && (curToken.getSourceName() != null)
                        && (curToken.getSourceIdentifier() != null)
                        && (curToken.getSourceName().equals(token.getSourceName()))
                        && (curToken.getSourceIdentifier().equals(token.getSourceIdentifier()))) {
                    retSource = source;
                    break;
                }
            }
        }

        return retSource;
    }

    /**
     * Create an instance of ISource using reflection
     *
     * @param constructor constructor of the source class
     * @param token source token, or null to use the context-only constructor
     *
     * @return the created source, or null on failure
     */
    private ISource invokeConstructor(Constructor<?> constructor, SourceToken token)
    {
        ISource source = null;

        if (constructor != null)
        {
            try
            {
                // The constructor must have been looked up for the same argument list: (Context)
                // when the token is null, (Context, SourceToken) otherwise. Any reflection failure
                // is logged and gives null.
                source = token == null 
                        ? (ISource) constructor.newInstance(mContext) 
                        : (ISource) constructor.newInstance(mContext, token);
            }
            catch (InstantiationException e)
            {
                ExceptionLogger.logException(TAG, e);
            }
            catch (IllegalAccessException e)
            {
                ExceptionLogger.logException(TAG, e);
            }
            catch (IllegalArgumentException e)
            {
                ExceptionLogger.logException(TAG, e);
            }
            catch (InvocationTargetException e)
            {
                ExceptionLogger.logException(TAG, e);
            }
        }

        return source;
    }

    private void refreshFactory(boolean aIsAsync)
    {
        if (aIsAsync)
        {
            ThreadPools.execute(new Runnable()
            {
                @Override
                public void run()
                {
                	 refreshFactoryInternal();
                }
            });
        }
        else
        {
            refreshFactoryInternal();
        }
    }
    
    /**
     * Method filterCloudDevices filters the cloud devices out of the list of linked devices.
     *
     * @param devices the devices
     * @param filterStatus not used
     * @return the non cloud devices; null or the empty list itself is returned unchanged
     */
    public ArrayList<LinkedDeviceInfo> filterCloudDevices(
    		ArrayList<LinkedDeviceInfo> devices,
    		boolean filterStatus)
    {
        ArrayList<LinkedDeviceInfo> finaldevList = devices;

        // A null or empty list is returned as the same reference; otherwise a new list without
        // cloud-type devices.
        if (devices != null && devices.size() != 0)
        {
            finaldevList = new ArrayList<LinkedDeviceInfo>();
            ArrayList<LinkedDeviceInfo> cloudDevices = new ArrayList<LinkedDeviceInfo>();
            for (final LinkedDeviceInfo device : devices)
            {
            	LogRouter.debug(TAG," device status "+device.getDeviceStatus());
                if (XD1SourceUtils.isCloudType(device.mDeviceType))
                {
                    cloudDevices.add(device);
                    continue;
                }
                finaldevList.add(device);
            }
        }

        return finaldevList;
    }
   
    public String getPrimaryDeviceId()
    {
        return mPrimaryToken != null ? mPrimaryToken.getDeviceId() : null;
    }
    
    public long getPrimarySourceId()
    {
        return mPrimaryToken != null ? mPrimaryToken.getId() : 0;
    }

    /**
     * Returns source token associated with brand account
     * @return the primary token
     */
    public SourceToken getPrimaryToken()
    {
        return mPrimaryToken;
    }

    /**
     * Linear scan by token id; null when no registered source has that id.
     */
    public ISource getSource(long aSourceId)
    {
    	LogRouter.verbose(TAG,"getSource() aSourceId= " + aSourceId+" mRegisteredSource:"+mRegisteredSources);
        ISource source = null;
        SourceToken sourceToken = null;
        final Collection<ISource> colSource = mRegisteredSources.values();
        if (colSource != null)
        {
            for (final ISource srcCurrent : colSource)
            {
            	sourceToken = srcCurrent.getSourceToken();
            	if (sourceToken != null)
            	{
            		LogRouter.verbose(TAG,"getSource() sourceToken=" + sourceToken);
            		if (aSourceId == srcCurrent.getSourceToken().getId())
                    {
	                	source = srcCurrent;
	                	break;
                    }
            	}
            }
        }
        return source;
    }
    
    /**
     * The argument is the table key built by getKey, not the numeric token id.
     */
    public ISource getSource(String aSourceId)
    {
    	ISource objISource=null;
        if (aSourceId != null)
        {
        	objISource=mRegisteredSources.get(aSourceId);
        }
        return objISource;
    }

    /**
     * Method getSource.
     * Returns the instance of the source associated with specified account reference
     * @param sourceName
     * @param sourceIdentifier
     * @return the source object from the factory
     */
    public ISource getSource(String sourceName, String sourceIdentifier)
    {
        final String key = getKey(sourceName, sourceIdentifier);

        // A null or blank part makes the key null, which finds no source.
        return key == null ? null : mRegisteredSources.get(key);
    }

    /**
     * Method getSourceIconMap.
     * returns the Map containing icons of the sources associated with the account
     * @return HashMap sourceMap containing icons of associate sources
     */
    public HashMap<String, Bitmap> getSourceIconMap()
    {
        final HashMap<String, Bitmap> sourceMap = new HashMap<String, Bitmap>();

        Collection<ISource> sources = mRegisteredSources.values();

        if (sources != null)
        {
            for (ISource src : sources)
            {
                // Keyed by service name, so several accounts of one service leave a single icon.
                sourceMap.put(src.getSourceName(), src.getSourceIcon());
            }
        }

        return sourceMap;
    }
    
    /**
     * aDeviceId must not be null. Device ids match without regard to case; with no match the brand
     * account's id is returned, or 0 without one.
     */
    public long getSourceId(String aDeviceId)
    {
        long primaryToken = mPrimaryToken != null ? mPrimaryToken.getId() : 0;
    	Collection<ISource> colSource = mRegisteredSources.values();
        if (colSource != null)
        {
        	for (ISource src : colSource)
        	{
        		if (src.getSourceToken() != null
	                	&& aDeviceId.equalsIgnoreCase(src.getSourceToken().getDeviceId()))
	            {    
	                primaryToken = src.getSourceToken().getId();
	                break;
	            }
        	}
        }
        
    	return primaryToken;
    }

    /**
     * Method getSourceList.
     * returns the list of sources associated with the account
     * @return List containing the registered sources
     */
    public List<ISource> getSourceList()
    {
        // A copy, so callers can iterate while a refresh replaces the table.
        return new ArrayList<ISource>(mRegisteredSources.values());
    }

    /**
     * Method getSourceNewInstance.
     * Creates a new instance of the named source and adds it to the sources waiting for registration
     * @param sourceName The name of source for which new instance will be created
     *
     * @return null on failure otherwise a valid source object
     */
    public synchronized ISource getSourceNewInstance(String sourceName)
    {
        ISource source = null;
        final Class<?> sourceClass = getSourceClass(sourceName);

        if (sourceClass != null)
        {
            Constructor<?> constructor = null;

            try
            {
                constructor = sourceClass.getConstructor(new Class[] { Context.class });
            }
            catch (NoSuchMethodException e)
            {
                ExceptionLogger.logException(TAG, e);
            }

            source = invokeConstructor(constructor, null);
            registerSource(source);
        }

        return source;
    }

    /**
     * Create a new source with the corresponding source token. Make sure to register it to the
     * source factory (at least) before using
     *
     * @param sourceName source name
     * @param token      source token
     *
     * @return null on failure or Valid object on success.
     */
    public ISource getSourceNewInstance(String sourceName, SourceToken token)
    {
        ISource source = null;

        if (token != null)
        {
            final Class<?> sourceClass = getSourceClass(sourceName);

            if (sourceClass != null)
            {
                Constructor<?> constructor = null;

                //get constructor of the designated source
                try
                {
                    constructor = sourceClass.getConstructor(new Class[] { Context.class, SourceToken.class });
                }
                catch (NoSuchMethodException e)
                {
                    ExceptionLogger.logException(TAG, e);
                }

                source = invokeConstructor(constructor, token);
            }
        }

        return source;
    }

    /**
     * Gets correct source token matching with the application source id
     * @param aSourceId Applciaton source id
     * @return SourceToken source token or null if source token doesn't exist
     */
    public SourceToken getSourceToken(long aSourceId)
    {
        // Ids are stored as decimal strings, e.g. 42 is looked up as "42". The brand account's
        // token is never in this map.
        return mSourceTokenMap.get(String.valueOf(aSourceId));
    }

    public PersistentDataStorage getStorage() {
        return mStorge;
    }//end getStorage()

    /**
     * Log out from all sources and remove all records
     */
    public void logOut()
    {
        final Collection<ISource> sources = mRegisteredSources.values();
        LogRouter.debug(TAG,"Logout the sources values:"+sources);
        if (sources != null)
        {
            for (final ISource source : sources)
            {
            	LogRouter.debug(TAG,"Logout source:"+source.getSourceToken());
                source.removeSource();
            }
        }
    }

    /**
     * Log out from the source and remove corresponding records
     *
     * @param source source to log out
     */
    public void logOut(ISource source)
    {
        source.removeSource();
    }

    @Override
    public void onChange(boolean selfChange)
    {
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Runs on the caller's thread when first built and on a pool thread after content changes;
     * synchronized so two refreshes, or a refresh and getSourceNewInstance(String), never
     * interleave on the pending list.
     */
    public synchronized void refreshFactoryInternal()
    {
        ISource registeredSource = null;

        //get linked devices
        final List<SourceToken> tokens = getLinkedSourceTokens();

        // With no token list from storage, the current table is cleared in place, while the token
        // map and primary token keep their last values.
        if (tokens == null)
        {
            if (mRegisteredSources != null)
            {
                mRegisteredSources.clear();
            }

            return;
        }

        //create new hashtable
        final Hashtable<String, ISource> sources = new Hashtable<String, ISource>(tokens.size() + 1);
        // Starts from the current sources so that ones whose token is still listed keep their
        // instance; the new table replaces the field only at the end, so readers see either the
        // old or the new set, never a half-built one.
        sources.putAll(mRegisteredSources);//copy the currently registered sources

        // Keys still in this set after the loop had no token this round and are dropped from the
        // new table.
        final Set<String> keys = new HashSet<String>(sources.keySet());
        
        //Primary token present but without a valid id
        final boolean shouldSyncLocalContent = mPrimaryToken != null && mPrimaryToken.getId() <= 0;
        
        //Initialize source token map that would be used for fast access of Source tokens
        final Hashtable<String, SourceToken> tokenMap = new Hashtable<String, SourceToken>();
        
        String key = null;
        for (SourceToken token : tokens)
        {
            key = getKey(token.getSourceName(), token.getSourceIdentifier());

            // A token with a missing or blank name or identifier is taken as the brand account; if
            // several appear, the last one wins. It goes into neither the token map nor the
            // sources.
            if (TextUtils.isEmpty(key))
            {
                //source name or source identifier is missing
                mPrimaryToken = token;
            }
            else
            {
                tokenMap.put(String.valueOf(token.getId()), token);
                
                // A source still listed keeps its instance but gets the fresh token, so changed
                // token fields reach it without rebuilding it.
                if (keys.contains(key))
                {
                    keys.remove(key);
                    
                    //found the source
                    registeredSource = sources.get(key);
                    //refresh sourceToken
                    registeredSource.setSourceToken(token);
                }
                else
                {
                    // A source created by getSourceNewInstance(String) waits in the pending list
                    // until storage reports a token with the same name and identifier; it is moved
                    // into the table here rather than creating a second instance.
                    registeredSource = getSourceWaitingForRegistration(token);
                    
                    if (registeredSource == null){
                        registeredSource = getSourceNewInstance(token.getSourceName(), token);
                        if (registeredSource != null && !shouldSyncLocalContent)
            		    {
            			    LogRouter.verbose(TAG, "requesting synchronization source=" + token);
            		    }
                    	
                    }else{
                        //found it, remove it from waiting list
                        mSourcesBeforeRegistration.remove(registeredSource);
                    }
                    
                    if (registeredSource != null)
                    {
                    	sources.put(key, registeredSource);
                    }
                }
            }
        }

        //remove missing sources
        String sourceKey = null;
        for (Iterator<String> it = keys.iterator(); it.hasNext();)
        {
            sourceKey = it.next();
            sources.remove(sourceKey);
        }
        
        mSourceTokenMap = tokenMap;
        mRegisteredSources = sources;
        LogRouter.verbose(TAG, "mSourceTokenMap=" + mSourceTokenMap);
        LogRouter.verbose(TAG, "mRegisteredSources=" + mRegisteredSources);
        
    	LogRouter.debug(TAG,"Source Initialized current size:"+mRegisteredSources.size());
    }

    /**
     * Registers a source
     * @param source the source
     * @return true, if register source
     */
    protected boolean registerSource(ISource source)
    {
        boolean isRegistered = false;
        SourceToken token = null;

        if (source != null)
        {
            isRegistered = true;

            //get source token associated with current object
            token = source.getSourceToken();
            
            //check if already registered then
            if (getSourceWaitingForRegistration(token) == null) {//not yet, go to do registration
                // A source whose token lacks a name or identifier is never found as pending, so it
                // is added each time it is registered. The method returns true for any non-null
                // source, even when it was already pending.
                mSourcesBeforeRegistration.add(source);//add the registered source
            }

        }

        return isRegistered;
    }

    public void shutdown(){
    	
    	synchronized (sLock) {
    		
    		 if (mHandler!=null)
    		 {
    			 mHandler.getLooper().quit();
    			 mHandler = null;
    		 }
    		 if (mStorge!=null)
    		 {
    			 mStorge.unRegisterContentObserver(this);
    		 }
    		 // The next getFactory call builds a new factory and reloads from storage.
    		 sInstance = null;
    		 mContext = null;
    		 mStorge = null;		
		}
    }
  
    public Hashtable<String, SourceToken> sourceTokenMap()
    {
        // Returns the current map itself; a later refresh swaps in a new map, so a held reference
        // keeps the earlier tokens.
        return mSourceTokenMap;
    }
    
    /**
     * Un-Register a source from this source factory.
     *
     * @param source source to unregister.
     *
     * @return null on failure, unregistered source otherwise.
     */
    public ISource unRegisterSource(ISource source)
    {
        ISource unregisteredSource = null;

        // Only the pending list is affected; a source already in the table stays there until a
        // refresh finds its token gone.
        if (source != null)
        {
            synchronized (this)
            {
            //check exist again
            unregisteredSource = getSourceWaitingForRegistration(source.getSourceToken());
            if (unregisteredSource != null)
            {
                mSourcesBeforeRegistration.remove(unregisteredSource);
            }
            }
        }

        return unregisteredSource;
    }
    /**
     * Method unRegisterSource.
     * Method unRegisters the source from cache if it is there.
     * @param deviceId device id of the source to unregister
     * @return true if device is unregistered from cache otherwise false
     *
     * Also goes on to remove the associated sync state for the device.
     */
    public boolean unRegisterSource(String deviceId)
    {
    	boolean isDeviceUnRegistered = false;
    	List<ISource> lstsource = getSourceList();
    	if(lstsource != null){
	        try
	        {
	        	 Iterator<ISource> iterator = lstsource.iterator();
	        	 ISource storedSource = null;
	             while (iterator.hasNext())
	             {
	             	storedSource = iterator.next();
	                 // Only the first source with this device id is handled.
	                 if(storedSource!=null && storedSource.getSourceToken()!=null && 
	                	storedSource.getSourceToken().getDeviceId().equals(deviceId))
	                 {
        	        	 // Goes through the current singleton; the steps run in order, and any
        	        	 // exception leaves the result false even if earlier steps already took
        	        	 // effect.
        	        	 SourceFactory.getFactory(mContext).unRegisterSource(storedSource);
        	             // unlink
        	             SourceFactory.getFactory(mContext).logOut(storedSource);
        	             SyncStateManager.getInstance(mContext).removeDevice(deviceId);
        	             isDeviceUnRegistered = true;
        	             break;
	                 }
	             }
	        }
	        catch(Exception ex)
	        {
	        	LogRouter.error(TAG, "Error in unregistering source device id "+deviceId);
	        }
    	}
    	return isDeviceUnRegistered;
    }
}//end SourceFactory class
