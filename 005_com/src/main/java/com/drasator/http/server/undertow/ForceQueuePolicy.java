package com.drasator.http.server.undertow;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Forces a task to be put in the queue rather than getting rejected by the executor.</p>
 * <p>Refer to {@link RejectedExecutionHandler} for general information, and {@link ThreadPoolExecutor} for details regarding {@code ThreadPoolExecutor} implementation</p>
 */
public class ForceQueuePolicy implements RejectedExecutionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ForceQueuePolicy.class);
    /**
     * Puts a task in the queue of {@code theExecutor} when an attempt to execute the task would meet rejection, waiting
     * for space in the queue if needed. If the executor has been shut down or the wait is interrupted, the task is
     * rejected with a {@link RejectedExecutionException}.
     */
    @Override
    public void rejectedExecution(Runnable theRunnable, ThreadPoolExecutor theExecutor) {
        if (theExecutor.isShutdown()) {
            throw new RejectedExecutionException("Executor has been shut down");
        }
        try {
            LOGGER.debug("Queuing task due to thread pool exhaustion");
            // LinkedBlockingQueue.put does not go through offer, so a ScalingQueue that refuses
            // offers still accepts the task here. It blocks the submitting thread only when the
            // queue is at capacity.
            theExecutor.getQueue().put(theRunnable);
        }
        catch (InterruptedException theE) {
            // An interrupted wait surfaces as the executor's usual unchecked rejection, and the
            // task is not queued.
            throw new RejectedExecutionException(theE);
        }
    }
}
