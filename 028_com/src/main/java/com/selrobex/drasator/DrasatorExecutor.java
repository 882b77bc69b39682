package com.selrobex.drasator;

import com.selrobex.common.util.concurrent.SharedExecutor;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Singleton;

import java.util.concurrent.Callable;

/**
 * An executor for Drasator worker threads
 *
 */
@Singleton
public final class DrasatorExecutor {
    /**
     * Execute the task
     *
     * @param theTask the task
     * @return the future result
     */
    public static <T> ListenableFuture<T> execute(Callable<T> theTask) {
        // Tasks run on the process-wide shared pool, so long work here competes with every other
        // user of SharedExecutor.
        return get().submit(theTask);
    }

    /**
     * The returned future yields null on success.
     */
    public static ListenableFuture<?> execute(Runnable theTask) {
        return get().submit(theTask);
    }

    public static ListeningExecutorService get() {
        return MoreExecutors.listeningDecorator(SharedExecutor.get());
    }
}
