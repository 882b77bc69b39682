package com.drasator.http.server.undertow;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Refusing offers makes ThreadPoolExecutor add threads up to its maximum instead of queueing.
 */
public class ScalingQueue extends LinkedBlockingQueue {

    private ThreadPoolExecutor mExecutor;

    public ScalingQueue() {
        super();
    }

    public ScalingQueue(int theCapacity) {
        super(theCapacity);
    }

    /**
     * This must be set before the executor receives any task, because offer dereferences it.
     */
    public void setThreadPoolExecutor(ThreadPoolExecutor theExecutor) {
        mExecutor = theExecutor;
    }

    /**
     * Only accepts the element while active and queued tasks are fewer than the pool's threads, so that the executor
     * starts a new thread instead of queueing.
     */
    @Override
    public boolean offer(Object theObject) {
        // With pool size 4, 2 active and 1 queued gives 3 < 4, so the task is queued. At 3 active
        // and 1 queued, the offer is refused.
        int aAllWorkingThreads = mExecutor.getActiveCount() + super.size();
        return aAllWorkingThreads < mExecutor.getPoolSize() && super.offer(theObject);
    }
}
