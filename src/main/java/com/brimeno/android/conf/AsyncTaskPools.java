/*
 * Two shared thread pools, one for downloads and one for general background work, which are
 * exposed as interface constants so every user submits to the same instances. Each pool keeps 50
 * core threads and queues up to 128 tasks. It adds threads, up to 500, only once its queue is
 * full. Both pools use one factory, so their thread numbers share one sequence.
 */
package com.brimeno.android.conf;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask 执行线程池
 */
public interface AsyncTaskPools {
    final int CORE_POOL_SIZE = 50;  
    final int MAXIMUM_POOL_SIZE = 500;  
    final int KEEP_ALIVE = 1;
    final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    final static BlockingQueue sPoolDownloadQueue = new LinkedBlockingQueue(128);
    final static BlockingQueue sPoolWorkQueue = new LinkedBlockingQueue(128);
    
    final static ThreadFactory sThreadFactory = new AsyncTaskThreadFactory();
    /**
     * With the default rejection policy, a task submitted while all 500 threads are busy and the
     * 128-slot queue is full is rejected with RejectedExecutionException.
     */
    final static Executor sDownloadExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,  
            TimeUnit.SECONDS, sPoolDownloadQueue , sThreadFactory);
    /**
     * Uses a separate queue from the download pool, so queued downloads cannot fill the slots for
     * work tasks.
     */
    final static Executor sThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,  
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory); 

    /** Names the pool threads "AsyncTask #1", "AsyncTask #2", ... */
    static final class AsyncTaskThreadFactory implements ThreadFactory {
        /**
         * The counter is atomic because both pools may create threads concurrently through this
         * one factory.
         */
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());  
        } 
    }
}
