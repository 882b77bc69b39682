package com.drasator.http.server.undertow;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ThreadPoolExecutor} implementation that keeps its own count of active threads.
 */
public class ScalingThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Counts tasks between beforeExecute and afterExecute. ScalingQueue reads it through
     * getActiveCount.
     */
    private final AtomicInteger mActiveCount = new AtomicInteger();

    public ScalingThreadPoolExecutor(int theCorePoolSize, int theMaxPoolSize, long theKeepAliveTime, TimeUnit theTimeUnit, BlockingQueue theWorkQueue, ThreadFactory theThreadFactory) {
        super(theCorePoolSize, theMaxPoolSize, theKeepAliveTime, theTimeUnit, theWorkQueue, theThreadFactory);
    }

    /**
     * Return the number of tasks currently executing, as counted by this executor.
     */
    @Override
    public int getActiveCount() {
        // This exact atomic count replaces the base class's estimate, and ScalingQueue's decision
        // to queue or grow depends on it.
        return mActiveCount.get();
    }

    /**
     * We are only hooking into the before and after execution to keep track of the active count.
     */
    @Override
    protected void beforeExecute(Thread theThread, Runnable theRunnable) {
        // Runs on the worker just before the task. afterExecute runs even when the task throws, so
        // the increment and decrement stay paired.
        mActiveCount.incrementAndGet();
    }

    @Override
    protected void afterExecute(Runnable theRunnable, Throwable theThrowable) {
        mActiveCount.decrementAndGet();
    }
}
