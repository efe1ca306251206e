package com.zenrivio.core;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.core.services.DeviceSyncService;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * A FileObserver sees only one directory, not its subdirectories, so this class keeps one
 * RecursiveFileObserver per directory in watchedDirs and passes itself to each one.
 */
public class Xd1RecursiveFolderWatcher extends FileObserver {

	private static final String TAG = Xd1RecursiveFolderWatcher.class.getSimpleName();
	
	/**
	 * MODIFY is not in this mask, so the MODIFY case in onEvent is reached only when a caller
	 * passes a mask that includes it.
	 */
	public static int DEFAULT_EVENT_MASK = FileObserver.MOVED_FROM
			| FileObserver.MOVED_TO | FileObserver.CREATE
			| FileObserver.DELETE | FileObserver.MOVE_SELF;

	
	protected Context context;
	public String watchPath;
	protected Set<RecursiveFileObserver> watchedDirs;
	protected int eventMask;
	protected Set<String> watchedExtensions;
	
	
	
	/**
	 * This constructor only swaps the argument order and delegates.
	 */
	public Xd1RecursiveFolderWatcher(final String argPath, int eventMask, Context ctx) {
		this(argPath, ctx, eventMask);
	}
	
	public Xd1RecursiveFolderWatcher(final String argPath, Context ctx) {
		this(argPath, ctx, DEFAULT_EVENT_MASK);
	}
	
	/**
	 * The application context is kept so the watcher does not hold on to a shorter-lived context.
	 * watchedExtensions merges the stored source ids with the fixed list below, and the
	 * LinkedHashSet drops duplicates.
	 */
	public Xd1RecursiveFolderWatcher(final String argPath, Context ctx, int eventMask) {
		super(argPath, eventMask);
		watchPath = argPath;
		this.eventMask = eventMask;
		context = ctx.getApplicationContext();
		watchedExtensions = new LinkedHashSet<String>();
		final SyncStateManager op = SyncStateManager.getInstance(context);
		// Add stored extensions
		List<String> trustedExtenstion =  op.getAllSourceIds();
		watchedExtensions.addAll(trustedExtenstion);
		// Add configured extensions
		String[] configuredExtensions = { "txt", "rtf", 
				"doc", "docx", 
				"xls", "xlsx", 
				"ppt", "pptx", 
				"pdf",
				"htm", "html"};
		watchedExtensions.addAll(Arrays.asList(configuredExtensions));
	}
	
	/**
	 * Returns the text after the last dot, e.g. "dir/a.pdf" gives "pdf". With no dot, lastIndexOf
	 * gives -1 and the whole path comes back. The match is case-sensitive, so "PDF" is not found
	 * in watchedExtensions. A null path is logged and gives "".
	 */
	protected String extensionOf(String path) {
		String result = "";
		try {
			int index = path.lastIndexOf(".");
	        result = path.substring(index + 1);
		} catch (Exception e) {
			ExceptionLogger.logException(TAG, e);
		} 
		return result;
	}
	
	protected static enum XD1Operation {
		XD1Operation_Create,
		XD1Operation_Delete,
		XD1Operation_Rename
	};
	
	/**
	 * Nothing is sent unless the user is authenticated. Create maps to 1, delete to 2 and rename
	 * to 3 in "LocalSyncOperationType". The broadcast stays inside this process.
	 */
	protected void broadcastSyncOperation(XD1Operation operationType) {
		if (SyncStateManager.getInstance(context).isAuthenticated()) {
			Intent localSyncIntent = new Intent("Sync_RESULT");
			int code = 1;
			switch (operationType) {
				case XD1Operation_Delete:
					code = 2;
					break;
				case XD1Operation_Rename:
					code = 3;
					break;
				case XD1Operation_Create:
				default:
					break;
			}
			localSyncIntent.putExtra("LocalSyncOperationType", code);
			LocalBroadcastManager.getInstance(context).sendBroadcast(localSyncIntent);
		}
	}
	
	/**
	 * Scans dir recursively and registers observers for its subdirectories even when
	 * causesPropagation is false. In that case nothing is inserted. All found files share one
	 * timestamp and go in a single insert.
	 */
	protected void syncDirectory(File dir, int direction, boolean causesPropagation) {
    	if (!dir.isDirectory())
    		// Nothing to do
    		return;
    	
    	final long now = System.currentTimeMillis();
    	final ArrayList<String> files = new ArrayList<String>();
    	collectFiles(dir, files);
    	if (!files.isEmpty() && causesPropagation) {
            SyncStateManager.getInstance(context).insertSyncStatusForList(files, direction, now);
    	}
    }

    /**
     * Depth-first. listFiles gives null for an unreadable directory, and that directory is then
     * skipped. watchedDirs must already be non-null, which startWatching sets up.
     */
    protected void collectFiles(File dir, List<String> files) {
    	File[] list = dir.listFiles();
    	if (list != null) {
	    	for (File f : list) {
		    	if (f.isFile()) {
		    		files.add(f.getAbsolutePath());
		    	} else if (f.isDirectory()) {
		    		collectFiles(f, files);
		    		// register this directory
	                RecursiveFileObserver observer = new RecursiveFileObserver(f.getAbsolutePath(), this);
	                if (watchedDirs.add(observer)) {
	                	// Directory was not present already, we start observing
		                observer.startWatching();
	                }
		    	}
	    	}
    	}
    }
    
    /**
     * The extension is the last dot-separated token, so "a.tar.gz" checks "gz". Images, videos and
     * files with a positive document type code count as media.
     */
    protected boolean isMediaFile(String path) {
    	boolean isMedia = false;
    	final String[] tokens = path.split("\\.");
    	final String extension = tokens[tokens.length - 1];
    	final MimeTypes mimeTypes = new MimeTypes();
    	final String mime = MimeTypes.getMimeType(extension);
    	isMedia = mime.startsWith("image") || 
    			  mime.startsWith("video") ||
    			  MimeTypes.getDocumentTypeCode(path) > 0;
    	return isMedia;
    }
	
	/**
	 * Returns true (ignore) unless the path exists and is a directory, a media file or has a
	 * watched extension. Null or empty paths, temp-like suffixes and names starting with "." are
	 * always ignored.
	 */
	protected boolean shouldIgnorePath(String path) {
		boolean shouldIgnore = true;
		if(path == null || path.isEmpty()) {
			LogRouter.debug(TAG, "Path passed is invalid. Path: " + path);
		}else if (path.matches(".*\\.tmp$") || path.endsWith("temp_video")
				|| path.endsWith(".probe") || path.endsWith(".enc")
				|| path.endsWith(".log")) {
			// ignore tmp/download/encrypted files
			LogRouter.debug(TAG,"Ignoring tmp::"+path);
		} else {
			// ignore . files
			final int pos = path.lastIndexOf(File.separatorChar);
			// Only the last path segment is tested for a leading dot.
			if ((pos != -1) && (path.substring(pos + 1).startsWith(".") )) {
				LogRouter.debug(TAG,"Ignoring systemfile::"+path);
			} else {					
				final File file = new File(path);
				// The file can be gone by the time the event is handled.
				if(!file.exists()) {
					LogRouter.debug(TAG,"misEvent ignore it");
				} else {					
					if(file.isDirectory()){
						LogRouter.debug(TAG,"this is directory ,Don't check for extension");
						shouldIgnore = false;
					} else if (isMediaFile(path)) {
						LogRouter.debug(TAG,"its media file"+path);
						shouldIgnore = false;
					} else if (watchedExtensions.contains(extensionOf(path))) {
						LogRouter.debug(TAG,"this is in watched extension");
						shouldIgnore = false;
					}
				}
			}
		}
		return shouldIgnore;
	}

    @Override
    protected void finalize() {
    	LogRouter.debug(TAG,"finalizing CustomFilewatcher " + watchPath);
    	super.finalize();
    }
    
	/**
	 * Event values are masked with ALL_EVENTS before comparing, so flag bits outside that mask do
	 * not break the equality tests.
	 */
	@Override
	public void onEvent(final int event, final String path) {
		LogRouter.debug(TAG, "Event= " + event + " & path= " + path);
		final boolean isDeletedOrMoved;
		boolean isDeleted = ((event & FileObserver.ALL_EVENTS) == FileObserver.DELETE);
		boolean isMoved = ((event & FileObserver.ALL_EVENTS) == FileObserver.MOVED_FROM);

		if (isDeleted || isMoved) {
			isDeletedOrMoved = true;
		} else {
			isDeletedOrMoved = false;
		}

		// A deleted or moved-away path no longer exists, so shouldIgnorePath would always ignore
		// it. Only the suffix filter is applied here.
		if (isDeleted || isMoved) {
			if (path.matches(".*\\.tmp$") || path.endsWith("temp_video") || path.endsWith(".probe")
					|| path.endsWith(".enc") || path.endsWith(".log")) {
				LogRouter.debug(TAG, "Ignoring tmp::" + path);
				return;
			}
		} else if(!isDeletedOrMoved) {
			if (shouldIgnorePath(path)) {
				return;
			}
		}
		
		final File f = new File(path);
		// Applies to every event type, e.g. "astro1test.txt" is dropped.
		if (f.getName().matches("astro.*\\d*test.*") ) {
			return;
		}
		
		switch (event & FileObserver.ALL_EVENTS) {
		case FileObserver.MODIFY:
			LogRouter.info(TAG, "MODIFY: " + path);
			break;

		case FileObserver.DELETE:
			LogRouter.info(TAG, "DELETE: " + path);
            if (f.isDirectory()) {
                RecursiveFileObserver observer = new RecursiveFileObserver(path, this);
                if (watchedDirs.remove(observer))
                	observer.stopWatching();
            }
			Intent deletedIntent = new Intent(context,
					DeviceSyncService.class);
			// Action 2 is sent for deletes and 1 for creates.
			deletedIntent.putExtra("action", 2);
			deletedIntent.putExtra("filepath", path);
			context.startService(deletedIntent);
			break;

		case FileObserver.MOVED_FROM:
			LogRouter.info(TAG, "MOVED_FROM: " + path);
			// When RenameResolver.onMovedFrom returns false, the move is reported as a delete.
			if (!RenameResolver.onMovedFrom(path, context))
				broadcastSyncOperation(XD1Operation.XD1Operation_Delete);
			break;

		case FileObserver.MOVED_TO: {
			LogRouter.info(TAG, "MOVED_TO: " + path);
			// A resolved rename is broadcast as a rename, and the moved directory's contents are
			// not inserted again, hence !causesPropagation below.
			final boolean causesPropagation = RenameResolver.onMovedTo(path,
					context);
			if (f.isDirectory()) {
				// register this directory
	            RecursiveFileObserver observer = new RecursiveFileObserver(path, this);
                // Unlike CREATE, the observer is started even if the set already held an equal
                // one.
                watchedDirs.add(observer);
                observer.startWatching();
				syncDirectory(f, 256, !causesPropagation);
			}

			broadcastSyncOperation(causesPropagation ? XD1Operation.XD1Operation_Rename
					: XD1Operation.XD1Operation_Create);
		}
			break;

		// Files written into a new directory before its observer starts raise no events, so
		// syncDirectory scans what is already there.
		case FileObserver.CREATE: {
			LogRouter.info(TAG, "CREATE: " + path);
			if (f.isDirectory()) {
				// We need to register this directory
                RecursiveFileObserver observer = new RecursiveFileObserver(path, this);
                if (watchedDirs.add(observer))
                	observer.startWatching();
				syncDirectory(f, 256, true);
			}
			Intent intent = new Intent(context, DeviceSyncService.class);
			intent.putExtra("action", 1);
			intent.putExtra("filepath", path);
			// lastModified returns 0 if the file has vanished meanwhile.
			intent.putExtra("modified_date", f.lastModified());
			context.startService(intent);

			break;
		}

		// Other event types are only logged.
		default:
			LogRouter.debug("RecursiveFileWatcher",
					"DEFAULT(" + (event & FileObserver.ALL_EVENTS) + ") : "
							+ path);
			// just ignore ;
			break;
		}

	}

	/**
	 * The tree is built once. Later calls do nothing until stopWatching sets watchedDirs back to
	 * null. super.startWatching is never called, so the root is watched through its own
	 * RecursiveFileObserver like any subdirectory.
	 */
	@Override
	public void startWatching() {
		LogRouter.debug(TAG,"starts Watching.");
        if (watchedDirs == null) {
        	// If not available, we initialize everything
	        watchedDirs =  new LinkedHashSet<RecursiveFileObserver>();
	        // An explicit stack avoids recursion depth on deep trees. Directories whose names
	        // start with "." are skipped, but the root is always added.
	        Stack<String> stack = new Stack<String>();
	        stack.push(watchPath);
	
	        while (!stack.isEmpty()) {
	        	String parent = String.valueOf(stack.pop());
	        	LogRouter.debug(TAG,"Adding directory:::"+parent);
	        	watchedDirs.add(new RecursiveFileObserver(parent, eventMask, this));
	        	File parentDir = new File(parent);
	        	
	        	File[] files = parentDir.listFiles();
	        	// listFiles returns null for unreadable paths or paths that are not directories.
	        	if (files == null)
	        		continue;
	        	
	        	for (File f : files) {
	        		if (f.isDirectory()) {
	        			String name = f.getName();
	        			if (!name.startsWith("."))
	        				stack.push(f.getPath());
	        		}
	        	}
	        }
	       
	        // Observers start only after the whole tree is collected.
	        for(RecursiveFileObserver rfo : watchedDirs)
	        	rfo.startWatching();
        }
	}
	
	/**
	 * watchedDirs is set to null so the next startWatching rescans the tree from disk.
	 */
	@Override
	public void stopWatching() {
		if (watchedDirs != null) {
	        for(RecursiveFileObserver rfo : watchedDirs)
	        	rfo.stopWatching();
	        
	        watchedDirs.clear();
	        watchedDirs = null;
		}
    }
	
	
	@Override
	public String toString() {
		// Shows "null" for the set after stopWatching.
		return watchPath +  " [ " + watchedDirs + " ]";
	}

}
