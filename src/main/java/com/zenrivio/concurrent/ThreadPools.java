/*
 * Provides one lazily built shared pool whose threads are named, non-daemon and normal priority,
 * and which log any throwable that escapes them. execute runs work inline unless it is called on
 * the main thread; executeBackground always uses the pool.
 */
package com.zenrivio.concurrent;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenrivio.logging.LogRouter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools
{
    private static final String TAG = ThreadPools.class.getSimpleName();
    private static ThreadPoolExecutor executor = null;
    private static Handler[] handlers = new Handler[3];
    private static int handlerIndex = 0;
    
    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private final String namePrefix;

        public NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        public Thread newThread(Runnable r) {
            // Numbers count up from 1 per factory, so the second thread is named "ThreadPools -
            // Thread-2".
            Thread t = new NamedThread(r, namePrefix + " - Thread-" + threadNumber.getAndIncrement());
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (Thread.NORM_PRIORITY != t.getPriority()) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    private static class NamedThread extends Thread {

        public NamedThread(Runnable runnable, String name) {
            super(runnable, name);
        }

        public void run() {
            try {
                super.run();
            } catch (Throwable t) {
                LogRouter.warnWithThrowable(TAG, getName() + " died.", t);
            }
        }
    }
    
    private ThreadPools()
    {
    }
    
    /**
     * Synchronized so racing first calls still create one executor.
     */
    public synchronized static ThreadPoolExecutor getExecutor()
    {
        if(executor == null)
        {
            if (Build.VERSION.SDK_INT >= 9) {
                // allow unused core thread to be timeout
                executor = new ThreadPoolExecutor(20, 20, 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(TAG));
                // Twenty core threads with an unbounded queue keep the pool at twenty threads at
                // most; core timeout lets idle ones exit after 60 seconds.
                executor.allowCoreThreadTimeOut(true);
            } else {
                // Zero core threads with a SynchronousQueue hand each task to an idle thread or to
                // a new one, with no upper bound; idle threads exit after 60 seconds.
                executor = new ThreadPoolExecutor(
                	    0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                	    new SynchronousQueue<Runnable>(), new NamedThreadFactory(TAG));
            }
        }
        
        return executor;
    }
    
    public static void execute(Runnable r)
    {
        // Any thread other than the main looper's runs r synchronously and blocks until it
        // returns.
        if(Thread.currentThread() != Looper.getMainLooper().getThread())
        {
            r.run();
        }
        else
        {
            getExecutor().execute(r);
        }
    }

    /**
     * Always runs the runnable on the pool, whatever the calling thread.
     */
    public static void executeBackground(Runnable r)
    {
        getExecutor().execute(r);
    }
}
