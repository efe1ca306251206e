package com.zenrivio.utils;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {
	
	/**
	 * This method is used to provide the operator for a thread pool of the platform specifies
	 * 
	 * @param nCoreThreadCount core thread count
	 * @param strThreadNamePrefix the component name which used to identify the thread pool
	 * @param nPriority the priority for thread created by this thread pool
	 * @param nIdleTimeSeconds the maximum time for this thread pool as idle
	 * @return ThreadPoolExecutor created
	 */
	public static ThreadPoolExecutor createThreadPool(int nCoreThreadCount,
			String strThreadNamePrefix,
			int nPriority,
			long nIdleTimeSeconds) {
		
		// Keep-alive must be positive here, since allowCoreThreadTimeOut rejects a zero
		// keep-alive.
		if(nIdleTimeSeconds <= 0) {
			final int ONE_MINUTE = 60; // in second
			nIdleTimeSeconds = ONE_MINUTE;
		}
		
		ThreadPoolExecutor threadPoolExcutor = null;
		
		// allowCoreThreadTimeOut is available from API 9. There the pool is fixed at
		// nCoreThreadCount with an unbounded queue, and idle threads, core ones included, exit
		// after the keep-alive.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) {
			threadPoolExcutor = new ThreadPoolExecutor(nCoreThreadCount, nCoreThreadCount,
								nIdleTimeSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue(),
								new NamedThreadFactory(strThreadNamePrefix, nPriority));
			threadPoolExcutor.allowCoreThreadTimeOut(true);
		} else {
			// Before API 9 core threads never time out. The SynchronousQueue hands each task
			// straight to a thread, and extra threads start without limit when all are busy.
			threadPoolExcutor = new ThreadPoolExecutor(nCoreThreadCount, Integer.MAX_VALUE,
								nIdleTimeSeconds, TimeUnit.SECONDS, new SynchronousQueue(),
								new NamedThreadFactory(strThreadNamePrefix, nPriority));
		}
		
		return threadPoolExcutor;
	}
	
	/**
	 *	the thread factory for thread pool
	 */
	 private static class NamedThreadFactory implements ThreadFactory {
		    private final AtomicInteger counter = new AtomicInteger(1);
		    private final String namePrefix;
		    private final int priority;

		    /**
		     * NamedThreadFactory constructor
		     * 
		     * @param namePrefix used to name the thread
		     * @param priority priority for created threads, -1 to keep the default
		     */
		    public NamedThreadFactory(String namePrefix, int priority) {
		        this.namePrefix = namePrefix;
		        this.priority = priority;
		    }

		    @Override
		    public Thread newThread(Runnable runnable) {
		        // Names run prefix_1, prefix_2 and so on. Each pool gets its own factory, so
		        // numbering restarts per pool.
		        Thread thread = new Thread(runnable, namePrefix + "_" + counter.getAndIncrement());
		        // New threads inherit daemon status and priority from the creating thread, so this
		        // forces them to be non-daemon.
		        if (thread.isDaemon()) {
		            thread.setDaemon(false);
		        }

		        // -1 keeps the inherited priority. Other values must lie within
		        // Thread.MIN_PRIORITY to Thread.MAX_PRIORITY or setPriority throws.
		        if (priority != thread.getPriority() && -1 != priority) {
		            thread.setPriority(priority);
		        }
	            
	            return thread;
	        }
	    }
}
